/*
 * Static helpers used across the app: cleaning up dialled numbers and SIP strings, opening call,
 * mail, SMS and account-choice dialogs, replacing the top fragment, choosing bitmap sample sizes,
 * looking up contacts, sending multipart POST requests and building the account list. Most helpers
 * reach resources and the content resolver through DranoRelApp.getInstance(), so the application
 * instance must exist before they run. Each dialog helper removes any dialog already shown under
 * its own tag and adds the new one in the same transaction, so at most one dialog per tag is
 * attached. sendPostRequest builds the request and passes it to getHttpResponseStream, which sets
 * the timeouts on the caller's client and runs it.
 */
package jp.alrinor;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.obdafen.fragment.CallConfirmationDialog;
import jp.alrinor.data.AccountData;
import jp.alrinor.data.SimpleContactData;
import jp.alrinor.ui.AlertDialogFragment;
import jp.alrinor.ui.CallDialogFragment;
import jp.alrinor.ui.SelectAccountDialogFragment;
import jp.alrinor.ui.SendMailDialogFragment;
import jp.alrinor.ui.SendSMSDialogFragment;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Holds only static members and state-free helpers, apart from the compile-time DEBUG switch that
 * turns on extra logging.
 */
public class Utility {
	/**
	 * When true, the HTTP and account code also logs request fields, response status lines and
	 * every account row, including values that may be personal.
	 */
	private static boolean DEBUG = false;

	/**
	 * Used by getRawNumber: only numbers whose part before the first '*' or '#' is longer than
	 * this many digits are checked for a dialling prefix.
	 */
	public static final int LENGTH_EXTERNAL_NUMBER = 9; // 外線発信番号の桁数
	public static final String INTENT_EXTRA_PHONENUM = "phone";
	public static final String INTENT_EXTRA_EMAIL = "email";
	public static final String INTENT_EXTRA_GROUPID = "groupId";
	public static final String DIALOG_ARG_LIST = "list";

	public static final String ARG_INTENT_ACTION = "action";
	public static final String ARG_INTENT_EXTRAS = "extras";

	public static final String ARG_LOOKUP_KEY  = "lookupKey";
	public static final String ARG_OLD_LOOKUP_KEY  = "oldLookupKey";
	public static final String ARG_CONTACT_ID  = "contactId";
	public static final String ARG_CONTACT_URI = "uri";
	public static final String ARG_GROUP_ID = "groupId";

	public static final String	DIALOG_ACCOUNT_SELECT = "accountSelect";
	private static final String DIALOG_CALL = "call";
	private static final String DIALOG_SMS_SELECT = "smsSelect";
	private static final String DIALOG_MAIL_SELECT = "mailSelect";

	public static final String WEBSEARCH_URI = "https://www.google.com/search?q=";

	/**
	 * Evaluated when this class is first loaded, so DranoRelApp.getInstance() must already return
	 * the application at that point. The value must equal the authority the file provider is
	 * registered under.
	 */
	public static final String FILE_PROVIDER_AUTHORITY = (DranoRelApp.getInstance().getPackageName() + ".files");

	/**
	 * Thin wrapper over android.util.Log that builds the tag from a fixed prefix plus the caller's
	 * simple class name, so every log line carries its class without a hand-written tag.
	 */
	public static class Log {
		public static void v(Class<?> clazz, String message) {
			android.util.Log.v("MOTC/"+clazz.getSimpleName(), message);
		}
		public static void d(Class<?> clazz, String message) {
			android.util.Log.d("MOTC/"+clazz.getSimpleName(), message);
		}
		public static void i(Class<?> clazz, String message) {
			android.util.Log.i("MOTC/"+clazz.getSimpleName(), message);
		}
		public static void w(Class<?> clazz, String message) {
			android.util.Log.w("MOTC/"+clazz.getSimpleName(), message);
		}
		public static void e(Class<?> clazz, String message) {
			android.util.Log.e("MOTC/"+clazz.getSimpleName(), message);
		}
	}

	/**
	 * 電話番号の生データを取得する<br>
	 * 電話番号以外のものを取り除く('-', スペース、括弧等) かつ
	 * 外線発信番号が付与されている場合はそれを取り除く
	 *
	 * @param number 元の番号
	 * @return ナンバー
	 */
	public static String getRawNumber(String number) {
		// The conversion runs before the null check, so a null input is passed through here and
		// must come back null or empty to reach the early return below.
		String result = DranoRelApp.toHalfChar(number);

		// 先頭の"#*"は無視する
		if( result != null ) {
			if(result.startsWith("#*")) {
				result = result.substring(2);
			}
		}

		// Null or empty input, or input that was only "#*", gives an empty string rather than
		// null.
		if (TextUtils.isEmpty(result)) {
			return "";
		}

		final Context context = DranoRelApp.getInstance();

		// 電子メールアドレスが含まれる場合はそのまま
		if(result.contains("@")) {
			return result;
		}

		// SIP URIの場合はそのまま
		if(result.contains("/")) {
			return result;
		}

		// Androidが非表示番号として設定してくる数字は非通知扱い
		if(result.startsWith("-")) {
			// Returns the localized anonymous label instead of a number; isPhoneNumber rejects
			// that same label, so callers can tell the two apart.
			return context.getString(R.string.history_anonymous);
		}
		if(result.equalsIgnoreCase("anonymous")) {
			return context.getString(R.string.history_anonymous);
		}
		// 数字と"+*#"以外を除去する
		result = result.replaceAll("[^\\d\\+\\*#]", "");
		// 記号が見つかった位置を取得
		if(!result.startsWith("+") && !result.startsWith("*") && !result.startsWith("#")) {
			int	plusPos = result.indexOf("#");
			int	asterisk = result.indexOf("*");
			// cut only decides whether the prefix check runs; the returned string is never
			// truncated at cut.
			int	cut = 0;
			// ダイアルできない記号が入力されていた場合はダイアルできない記号以前の番号を対象とする
			if( plusPos < 0 ) {
				// 記号が入力されていない場合は全体が対象
				if( asterisk < 0 ) {
					cut = result.length();
				}
				// #が入力されておらず、*が入力されていた場合は*以前が対象
				else {
					cut = asterisk;
				}
			}
			// #が入力されていた場合
			else {
				// *が#より前にある場合は*以前が対象
				if( asterisk >= 0 && plusPos > asterisk ) {
					cut = asterisk;
				}
				// それ以外は#以前が対象
				else {
					cut = plusPos;
				}
			}
			// 記号以前の桁数が外線発信番号の桁数を超える場合はプレフィックスを取り除く
			if (cut > LENGTH_EXTERNAL_NUMBER) {
				String[] prefix_values =  context.getResources().getStringArray(R.array.dialog_call_select_prefix_values);
				for (String prefix : prefix_values) {
					// Empty entries in the prefix array are skipped, because every string starts
					// with "". The first matching prefix in array order wins and is removed from
					// the whole string.
					if (prefix.length() > 0) {
						if (result.startsWith(prefix)) {
							return result.substring(prefix.length());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Expects a value already passed through getRawNumber; it returns false for empty input, mail
	 * addresses, SIP strings, hidden-number values and both forms of anonymous, and true
	 * otherwise, even for text with no digits.
	 */
	public static boolean isPhoneNumber(String result) {
		if (TextUtils.isEmpty(result)) {
			return false;
		}
		final DranoRelApp context = DranoRelApp.getInstance();

		// 電子メールアドレスが含まれる場合は電話番号ではない
		if(result.contains("@")) {
			return false;
		}

		// SIP URIの場合は電話番号ではない
		if(result.contains("/")) {
			return false;
		}

		// Androidが非表示番号として設定してくる数字は電話番号ではない
		if(result.startsWith("-")) {
			return false;
		}
		return (!result.equalsIgnoreCase("anonymous") && !result.equals(context.getString(R.string.history_anonymous)));
	}



	/**
	 * Takes the user part of a SIP header value, for example "<sip:1234;user=phone@host>" gives
	 * "1234". Null input and input lacking either "<sip:" or "@" come back unchanged.
	 */
	public static String getNumberFromSipUri(String number) {

		if( number != null ) {
			int	top = number.indexOf("<sip:");
			int	bottom = number.indexOf("@");
			if( top >= 0 && bottom >= 0 ) {
				// The 5 skips the length of "<sip:"; the result then runs up to the first '@'.
				number = number.substring(top + 5, bottom);
				int		point = number.indexOf(";");
				if( point >= 0 ) {
					number = number.substring(0, point);
				}
			}
		}
		return number;
	}

	public static void showFragmentToTop(FragmentActivity act, Fragment destination) {
		Utility.showFragmentToTop(act, destination, null);
	}

	/**
	 * Replaces whatever sits in R.id.root and puts the change on the back stack, so Back shows the
	 * previous fragment again. commitAllowingStateLoss lets this run after the activity saved its
	 * state, but the change can be lost if the activity is then recreated.
	 */
	public static void showFragmentToTop(FragmentActivity act, Fragment destination, Bundle args) {
		if(args != null) {
			destination.setArguments(args);
		}
		FragmentManager fm = act.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.root, destination);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	public static void showCallDialog(final Fragment fragment, String uri) {
		showCallDialog(fragment, uri, null);
	}

	/**
	 * An empty label sends a null label list, not a list holding an empty string.
	 */
	public static void showCallDialog(final Fragment fragment, String uri, String label) {
		ArrayList<String> uriList = new ArrayList<String>(1);
		uriList.add(uri);		
		ArrayList<String> labelList = null;
		if (!TextUtils.isEmpty(label)) {
			labelList = new ArrayList<String>(1);
			labelList.add(label);		
		}
		showCallDialog(fragment, uriList, labelList);
	}

	public static void showCallDialog(final Fragment fragment, SimpleContactData data) {
		if (data == null) {
			return;
		}
		showCallDialog(fragment, data.getContactId(), data.getLookupKey());
	}
	
	/**
	 * Runs the contact queries on a new thread and shows the dialog later on the main thread.
	 * Nothing is shown if READ_CONTACTS is not granted, if the contact lookup returns no cursor,
	 * or if the contact has no phone numbers.
	 */
	public static void showCallDialog(final Fragment fragment, final long contactId, final String lookupKey) {
		Thread getInfoThread = new Thread(new Runnable(){
			@Override
			public void run() {
				Cursor cursor_get = null;
				// Starts with the given id; when the lookup cursor holds a row its _ID replaces
				// it, so the lookup key decides which contact is used. An empty cursor keeps the
				// passed id.
				long id = contactId;
				if (PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)) {
					// アクセス許可が与えられている場合
					Uri	uri = Contacts.getLookupUri(id, lookupKey);
					ContentResolver resolver = DranoRelApp.getInstance().getContentResolver();
					String[] project = new String[] {Contacts._ID};
					cursor_get = resolver.query(uri, project,
							null, null, null);
				}
				if( cursor_get != null) {
					if( cursor_get.moveToFirst() ) {
						id = cursor_get.getLong(0);
					}
					cursor_get.close();
					cursor_get = null;

					// 連絡先に登録済みの電話番号があるかを取得
					String selection = Phone.CONTACT_ID + "=?";
					// 種別、番号の順に並べる
					String sortOrderNumber = Phone.TYPE + "," + Phone.NUMBER;
					ContentResolver	resolver = DranoRelApp.getInstance().getContentResolver();
					cursor_get = resolver.query(Phone.CONTENT_URI,
						null, selection, new String[] { String.valueOf(id) }, sortOrderNumber);

					if( cursor_get != null ) {
						int	numberIndex = cursor_get.getColumnIndex(Phone.NUMBER);
						int	labelIndex = cursor_get.getColumnIndex(Phone.LABEL);
						int	typeIndex = cursor_get.getColumnIndex(Phone.TYPE);
						int numbers = cursor_get.getCount();
						if (numbers > 0 && cursor_get.moveToFirst()) {
							String number = null;
							String label = null;
							int type = 0;
	
							final ArrayList<String> numberList = new ArrayList<String>(numbers);
							final ArrayList<String> labelList = new ArrayList<String>(numbers);
							do {
								number = cursor_get.getString(numberIndex);
								type = cursor_get.getInt(typeIndex);
								label = cursor_get.getString(labelIndex);
								numberList.add(number);
								// The label shown is the stock text for the type, or the contact's
								// own label for a custom type.
								labelList.add(Phone.getTypeLabel(DranoRelApp.getInstance().getResources(), type, label).toString());
							} while(cursor_get.moveToNext());

							// 音声電話番号がある場合、メニューを出す
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									// The fragment may have been detached while the queries ran;
									// without this check the dialog code would use a fragment that
									// is no longer attached.
									if (fragment.isAdded()) {
										showCallDialog(fragment, numberList, labelList);
									}
								}
							});
						}
						cursor_get.close();
						cursor_get = null;
					}
				}
			}
		});
		getInfoThread.start();
	}

	/**
	 * Empty or null lists show nothing. The BRARIRO_LITE package type uses a different
	 * confirmation dialog under the fragment's child manager and returns before the tag handling
	 * below.
	 */
	private static void showCallDialog(final Fragment fragment, ArrayList<String> numberList, ArrayList<String> labelList) {
		if( numberList == null || numberList.size() <= 0 ) {
			return;
		}
		
		if (PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO_LITE)) {
			CallConfirmationDialog
					.newInstance(numberList)
					.show(fragment.getChildFragmentManager(), "CallConfirmationDialog");	
			return;
		}
		
		
		// ダイアログ領域を作成する

        CallDialogFragment.Builder builder = new CallDialogFragment.Builder();
        builder.setTargetFragment(fragment, 0);
        builder.setPhoneList(numberList);
        builder.setPhoneLabelList(labelList);

		DialogFragment dlg = builder.create();
		
		// すでに表示してるDialogFragmentを削除
		FragmentManager fm = fragment.getFragmentManager();
		FragmentTransaction fragTrans = fm.beginTransaction();
		if (fm.findFragmentByTag(DIALOG_CALL) != null){
			fragTrans.remove(fm.findFragmentByTag(DIALOG_CALL));
		}
		fragTrans.add((DialogFragment)dlg, DIALOG_CALL);
		fragTrans.commitAllowingStateLoss();
	}

	/**
	 * A single address opens a send-to mail intent directly, and nothing happens if no app can
	 * handle it. Two or more addresses open a choice dialog that also gets the full list in its
	 * params under DIALOG_ARG_LIST.
	 */
	public static void showEmailDialog(final Fragment fragment, ArrayList<String> emails ) {
		if( emails == null || emails.size() <= 0 ) {
			return;
		}
		if( emails.size() == 1 ) {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:" + emails.get(0)));
			if( DranoRelApp.existsIntentReceiver(intent) ) {
				fragment.startActivity(intent);
			}
		}
		else {
			Bundle	args = new Bundle();
			args.putSerializable(DIALOG_ARG_LIST, emails);
			AlertDialogFragment.Builder builder = new SendMailDialogFragment.Builder();
			builder.setTargetFragment(fragment, 0);
			builder.setTitle(R.string.dialog_ttl_mail);
			builder.setItems(emails.toArray(new String[0]));
			builder.setNegativeText(R.string.cmd_cancel);
			builder.setParams(args);
			
			DialogFragment dlg = builder.create();
			
			// すでに表示してるDialogFragmentを削除
			FragmentManager fm = fragment.getFragmentManager();
			FragmentTransaction fragTrans = fm.beginTransaction();
			if (fm.findFragmentByTag(DIALOG_MAIL_SELECT) != null){
				fragTrans.remove(fm.findFragmentByTag(DIALOG_MAIL_SELECT));
			}
			fragTrans.add((DialogFragment)dlg, DIALOG_MAIL_SELECT);
			fragTrans.commitAllowingStateLoss();
		}
	}

	/**
	 * Works like showEmailDialog but with an smsto: intent for one number and the SMS choice
	 * dialog for several.
	 */
	public static void showSMSDialog(final Fragment fragment, ArrayList<String> numbers ) {
		if( numbers == null || numbers.size() <= 0 ) {
			return;
		}
		if( numbers.size() == 1 ) {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("smsto:" + numbers.get(0)));
			if( DranoRelApp.existsIntentReceiver(intent) ) {
				fragment.startActivity(intent);
			}
		}
		else {
			Bundle	args = new Bundle();
			args.putSerializable(DIALOG_ARG_LIST, numbers);
			AlertDialogFragment.Builder builder = new SendSMSDialogFragment.Builder();
			builder.setTargetFragment(fragment, 0);
			builder.setTitle(R.string.dialog_ttl_sms);
			builder.setItems(numbers.toArray(new String[0]));
			builder.setNegativeText(R.string.cmd_cancel);
			builder.setParams(args);
			
			DialogFragment dlg = builder.create();
			
			// すでに表示してるDialogFragmentを削除
			FragmentManager fm = fragment.getFragmentManager();
			FragmentTransaction fragTrans = fm.beginTransaction();
			if (fm.findFragmentByTag(DIALOG_SMS_SELECT) != null){
				fragTrans.remove(fm.findFragmentByTag(DIALOG_SMS_SELECT));
			}
			fragTrans.add((DialogFragment)dlg, DIALOG_SMS_SELECT);
			fragTrans.commitAllowingStateLoss();
		}
	}

	/**
	 * Unlike the mail and SMS helpers there is no empty-list check; the list holds indexes, not
	 * addresses, and goes both into the params bundle and to setIndexList.
	 */
	public static void showSelectAccountDialog(final Fragment fragment, ArrayList<Integer> emails ) {

		Bundle	args = new Bundle();
		args.putSerializable(DIALOG_ARG_LIST, emails);
		SelectAccountDialogFragment.Builder builder = new SelectAccountDialogFragment.Builder();
		builder.setTargetFragment(fragment, 0);
		builder.setTitle(R.string.dialog_title_select_account);
		builder.setIndexList(emails);
		builder.setNegativeText(R.string.cmd_cancel);
		builder.setParams(args);
		
		DialogFragment dlg = builder.create();
		dlg.setTargetFragment(fragment, 0);
		
		// すでに表示してるDialogFragmentを削除
		FragmentManager fm = fragment.getFragmentManager();
		FragmentTransaction fragTrans = fm.beginTransaction();
		if (fm.findFragmentByTag(DIALOG_ACCOUNT_SELECT) != null){
			fragTrans.remove(fm.findFragmentByTag(DIALOG_ACCOUNT_SELECT));
		}
		fragTrans.add((DialogFragment)dlg, DIALOG_ACCOUNT_SELECT);
		fragTrans.commitAllowingStateLoss();
	}

	public static Uri getSilentTone(Context con){
		return Uri.parse(getRawDirResourcePath(con, "silence"));
	}

	private static String getRawDirResourcePath(Context con, String id){
		return String.format("android.resource://%s/raw/%s", con.getPackageName(), id);
	}

	/**
	 * Reads only the image bounds, then divides the shorter side by its matching requested size.
	 * Example: 4000x3000 with 1000x1000 requested gives round(3000/1000) = 3. Decoding bounds
	 * reads from the stream, so decoding the pixels later needs the stream back at its start.
	 */
	public static int getImageSampleSize(InputStream in, float reqWidth, float reqHeight){
		int samp = 1;
		BitmapFactory.Options bmp = new BitmapFactory.Options();
		bmp.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, bmp);

		if(bmp.outHeight > reqHeight || bmp.outWidth > reqWidth){
			if(bmp.outWidth > bmp.outHeight){
				samp = Math.round((float)bmp.outHeight/reqHeight);
			}else{
				samp = Math.round((float)bmp.outWidth/reqWidth);
			}
		}
		return samp;
	}

	/**
	 * Same rule as the stream version, applied to an in-memory encoded image; a null array throws
	 * when its length is read.
	 */
	public static int getImageSampleSize(byte[] data, float reqWidth, float reqHeight){
		int samp = 1;
		BitmapFactory.Options bmp = new BitmapFactory.Options();
		bmp.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bmp);

		if(bmp.outHeight > reqHeight || bmp.outWidth > reqWidth){
			if(bmp.outWidth > bmp.outHeight){
				samp = Math.round((float)bmp.outHeight/reqHeight);
			}else{
				samp = Math.round((float)bmp.outWidth/reqWidth);
			}
		}
		return samp;
	}

	/**
	 * Returns the raw cursor; the caller must close it and must handle null.
	 */
	public static Cursor sharedContactLookUp(String num) {
		Context con = DranoRelApp.getInstance();
		Uri uri = PhoneLookupUtils.getLookupUri(con, num);
		ContentResolver resolver = con.getContentResolver();
		return 	resolver.query(uri, null, null, null, null);
	}

	/**
	 * サーバにPOSTリクエストを送信する
	 * @param httpClient
	 * @param scheme
	 * @param encodedAuthority
	 * @param path
	 * @param nameList
	 * @param fileList
	 * @return
	 */
	public static InputStream sendPostRequest(final HttpClient httpClient, final String scheme, final String encodedAuthority, final String path, final List<NameValuePair> nameList, final List<NameValuePair> fileList) throws ConnectTimeoutException {
		Uri.Builder logUri = new Uri.Builder();

		logUri.scheme(scheme);                                      // https / http
		logUri.encodedAuthority(encodedAuthority);
		logUri.path(path);

		// Make the post request.
		HttpPost httpPostRequest = new HttpPost(logUri.build().toString());

		if (DEBUG) {
			Log.v(Utility.class, "sendPost: "+logUri.build().toString());
			for (NameValuePair nameValue : nameList) {
				Log.d(Utility.class, "    "+nameValue.getName()+": "+nameValue.getValue());
			}
		}
		try {
			MultipartEntity multipartContent = new MultipartEntity();

			if (fileList != null) {
				for (NameValuePair fileName : fileList) {
					// Each value in fileList is a file path; paths that do not exist are skipped
					// with no error, so the request can go out without them.
					final File file = new File(fileName.getValue());
					if (file.exists()) {
						multipartContent.addPart(fileName.getName(), new FileBody(file));
					}
				}
			}
			if (nameList != null) {
				for (NameValuePair nameValue : nameList) {
					// Text parts are always sent as UTF-8.
					multipartContent.addPart(nameValue.getName(), new StringBody(nameValue.getValue(), Charset.forName("UTF-8")));
				}
			}

			// An empty multipart body is not attached, so a request with no parts goes out with no
			// entity.
			if (multipartContent.getContentLength() > 0) {
				httpPostRequest.setEntity(multipartContent);
			}
		} catch (Exception e) {
			Log.e(Utility.class, "sendPostRequest(): "+e);
		}

		return getHttpResponseStream(httpClient, httpPostRequest);

	}

	/**
	 * Both timeouts are in milliseconds: 10 seconds to connect and 180 seconds of idle time while
	 * reading.
	 */
	private static final int CONN_TIMEOUT = 10000;
	private static final int GET_CONTENT_TIMEOUT = 180000;

	/**
	 * The timeouts are written into the passed client's shared parameters, so they also apply to
	 * later requests on that client. Only a 200 response returns its body stream, which the caller
	 * must close. Any other status, no entity or any exception gives null, except a connect
	 * timeout, which is rethrown.
	 */
	private static InputStream getHttpResponseStream(final HttpClient httpClient, final HttpUriRequest httpRequest) throws ConnectTimeoutException{
		//set connection timeout
		httpClient.getParams().setParameter("http.connection.timeout", CONN_TIMEOUT);
		//set get content timeout
		httpClient.getParams().setParameter("http.socket.timeout", GET_CONTENT_TIMEOUT);
		
		InputStream result = null;
		try {
			// Execute the request.
			HttpResponse httpResponse = httpClient.execute(httpRequest);
		    if (DEBUG && httpResponse != null) {
		    	Log.d(Utility.class, "===> response: "+httpResponse.getStatusLine());
		    }
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Extract data from the response.
				HttpEntity httpResponseEntity = httpResponse.getEntity();
				if (httpResponseEntity != null) {
					result = httpResponseEntity.getContent();
				}

			// エラー時は何かしら通知するべき。
			// HTTPステータスとか、ストリーム取り出すとかなど。
			} else if( httpResponse != null ) {
				Log.e(Utility.class, "getHttpResponseStream[" + httpRequest.getURI() + "]===> response: "+httpResponse.getStatusLine());
				if (httpResponse.getEntity() != null) {
					// Draining the body of a rejected response releases the connection so the
					// client can reuse it.
					httpResponse.getEntity().consumeContent();
				}
			}
		} catch(ConnectTimeoutException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Synchronized so concurrent callers do not run the queries at the same time. The returned
	 * order is local and SIM accounts read from the contacts database first, then other valid
	 * AccountManager accounts in manager order, then "com.google" accounts sorted by name.
	 */
	public static synchronized List<AccountData> loadAccounts(Context con) {
		List<AccountData> accounts = new ArrayList<AccountData>();
		// Index 0 is set when a local account comes from the database and index 1 when any other
		// row does; the AccountManager loop uses these flags to skip accounts already added.
		boolean contactsAccountShift[] = {false /* local */, false /* SIM */};

		if (PhoneUtils.isNeedToGetAccountFromDB()) {
			// 連絡先データベースからSIMとローカルのアカウントを取得する
			String[] projection = new String[] {
					RawContacts.ACCOUNT_TYPE,
					RawContacts.ACCOUNT_NAME
			};
			String[] types = null;
			String selection = null;
			// With both type constants set, both types are read in one IN query; with only one
			// set, only that type is read; with neither, types stays null and the database step is
			// skipped.
			if (!TextUtils.isEmpty(AccountData.ACCOUNT_TYPE_LOCAL) &&
					!TextUtils.isEmpty(AccountData.ACCOUNT_TYPE_SIM)) {
				types = new String[] {
						PhoneUtils.getAccountType_Local(),
						PhoneUtils.getAccountType_SIM(),
				};
				selection = RawContacts.ACCOUNT_TYPE + " IN (? , ?) ";
			} else {
				if (!TextUtils.isEmpty(AccountData.ACCOUNT_TYPE_LOCAL)) {
					types = new String[] {
						AccountData.ACCOUNT_TYPE_LOCAL,
					};
				} else if (!TextUtils.isEmpty(AccountData.ACCOUNT_TYPE_SIM)) {
					types = new String[] {
						AccountData.ACCOUNT_TYPE_SIM,
					};
				}
				selection = RawContacts.ACCOUNT_TYPE + "=?";
			}
			if (types != null) {
				Cursor cursor = con.getContentResolver().query(ContactsContract.Settings.CONTENT_URI,
						projection, // 取得するカラムを指定する
						selection, types, // 取得するレコードの条件を指定する
						null);

				while (cursor != null && cursor.moveToNext()) {
					final String type = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.ACCOUNT_TYPE));
					final String name = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.ACCOUNT_NAME));
					accounts.add(new AccountData(con, type, name));
					// Any row whose type is not the local type counts as SIM, because only these
					// two types were selected.
					if (type.equals(AccountData.ACCOUNT_TYPE_LOCAL)) {
						contactsAccountShift[0] = true;
					} else {
						contactsAccountShift[1] = true;
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// AccountManagerから他のアカウントを取得する
		List<AccountData> tmp = new ArrayList<AccountData>();
		Account[] array = AccountManager.get(con).getAccounts();
		for (Account account : array) {
			AccountData a = new AccountData(con, account);
			if (DEBUG) {
				Log.d(Utility.class, " getFromManager: type="+a.getType()+" / name="+a.getName());
			}
			final String type = a.getType();
			if (AccountData.isValidAccount(type, a.getName())) {
				if ("com.google".equals(type)) {
					tmp.add(a);
				} else if ( (contactsAccountShift[0] && AccountData.ACCOUNT_TYPE_LOCAL.equals(type)) // DBから取得済みのローカルアカウント
						|| (contactsAccountShift[1] && AccountData.ACCOUNT_TYPE_SIM.equals(type)) ) {         // DBから取得済みのSIMアカウント
				} else {
					accounts.add(a);
				}
			}
		}
		// Only the "com.google" accounts are sorted, by name with String.compareTo, so the order
		// is case-sensitive; a null name would throw here.
		Collections.sort(tmp, new Comparator<AccountData>() {
			@Override
			public int compare(AccountData lhs, AccountData rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}});
		for (AccountData a : tmp) {
			accounts.add(a);
		}

		// Debug-only dump of every account row in contact settings, ordered by type then name; it
		// does not change the result.
		if (DEBUG) {
			String[] projection = new String[] {
					RawContacts.ACCOUNT_TYPE,
					RawContacts.ACCOUNT_NAME
			};

			Cursor rawContactCursor = con.getContentResolver().query(ContactsContract.Settings.CONTENT_URI,
					projection, // 取得するカラムを指定する
					null, null, // 取得するレコードの条件を指定する
					RawContacts.ACCOUNT_TYPE + ", " + RawContacts.ACCOUNT_NAME);
			try {
				while (rawContactCursor.moveToNext()) {
					String type = rawContactCursor.getString(rawContactCursor.getColumnIndexOrThrow(RawContacts.ACCOUNT_TYPE));
					String name = rawContactCursor.getString(rawContactCursor.getColumnIndexOrThrow(RawContacts.ACCOUNT_NAME));
					Log.d(Utility.class, " get account from DB: type="+type+" | name="+name);
				}
			} finally {
				if (rawContactCursor != null) {
					rawContactCursor.close();
				}
			}
		}
		return accounts;
	}
}
