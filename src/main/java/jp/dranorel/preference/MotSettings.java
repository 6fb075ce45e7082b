/*
 * Builds the app's header-based settings screen on top of PreferenceActivity, using the theme
 * colors and the default SharedPreferences that it also exposes to the rest of the app through
 * static members. Class loading reads the theme colors and the debug-log default once per process,
 * and getSharedPreferences caches the preferences object on first use. onBuildHeaders picks a
 * header XML for the package type and adds a menu footer, onHeaderClick sends one header to
 * PreferenceHomeActivity for some package types, and isValidFragment limits which fragments the
 * headers may open. A LogoutReceiver is registered in onCreate and unregistered in onDestroy.
 */
package jp.dranorel.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.List;
import jp.brariro.fragment.SelectMenuSettingsFragment;
import jp.brariro.fragment.TerminalSettingsFragment;
import jp.dranorel.FileUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.activity.LogoutReceiver;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.dranorel.sipua.R;

public class MotSettings extends PreferenceActivity implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {

	/**
	 * Single-method callback for a settings change; the activity holds at most one, in mListener,
	 * which starts as null.
	 */
	public interface OnChangeListener {
		void onSettingsChanged();
	}

	private static final int DEFAULT_BOOTED_VERSION_CODE = 0;
	private static final boolean DEFAULT_CHECK_DATASEVER_RESTRICTION = true;
	private static final String DEFAULT_EMPTY = "";
	static final boolean DEFAULT_FIRST_ASK_PERMISSION = true;
	public static final String DEFAULT_LOG_GENERATIONS = "3";
	private static final String PREF_BOOTED_VERSION_CODE = "boot_version_code";
	private static final String PREF_CHECK_DATASEVER_RESTRICTION = "checkDataSaverRestriction";
	public static final String PREF_DELETE_DEBUGLOG = "deleteDebugLogs";
	/**
	 * Keys for one first-ask flag per permission group, whose named default is
	 * DEFAULT_FIRST_ASK_PERMISSION (true); they are package-private so other classes in this
	 * package can share them.
	 */
	static final String PREF_FIRST_ASK_PERMISSION_BLUETOOTH = "firstAskPermission_BLUETOOTH";
	static final String PREF_FIRST_ASK_PERMISSION_CAMERA = "firstAskPermission_CAMERA";
	static final String PREF_FIRST_ASK_PERMISSION_CONTACT = "firstAskPermission_CONTACT";
	static final String PREF_FIRST_ASK_PERMISSION_LOCATION = "firstAskPermission_LOCATION";
	static final String PREF_FIRST_ASK_PERMISSION_MICROPHONE = "firstAskPermission_MIC";
	static final String PREF_FIRST_ASK_PERMISSION_NOTIFICATION = "firstAskPermission_NOTIFICATION";
	static final String PREF_FIRST_ASK_PERMISSION_PHONE = "firstAskPermission_PHONE";
	static final String PREF_FIRST_ASK_PERMISSION_STORAGE = "firstAskPermission_STRAGE";
	/**
	 * The generation count is stored as a string, so readers get "3" by default and must parse it
	 * themselves.
	 */
	public static final String PREF_LOG_GENERATIONS = "debugLogGenerations";
	public static final String PREF_OUTPUT_DEBUGLOG = "outputDebugLog";
	private static final String PREF_PUSH_TOKEN = "pushDeviceToken";
	public static final String PREF_UPLOAD_DEBUGLOG = "uploadDebugLogs";
	private static final int REQEUEST_PERMISSION = 1;
	protected static final int REQUEST_CALL_SCREENING = 2;
	protected static final int REQUEST_CHECK_POLICY_FOR_SILENT_MODE = 1;
	private static final int REQUEST_GET_FILE_FOR_EXPORT = 10;
	private static final int REQUEST_GET_PROFILE_FOR_DELETE = 12;
	private static final int REQUEST_GET_PROFILE_FOR_IMPORT = 11;
	private static final int REQUEST_PERMISSION_DEL_PREFS = 2;

	private static final String TAG = MotSettings.class.getSimpleName();
	/**
	 * Evaluated when the class loads, so DranoRelApp.getInstance() must already return the
	 * application by then; the "_preferences" suffix is the name Android's PreferenceManager gives
	 * the default preferences file.
	 */
	private static final String FILENAME_SHARED_PREFERNCE = DranoRelApp.getInstance().getPackageName() + "_preferences";
	private static SharedPreferences sPreferences = null;
	/**
	 * Lazily caches the default preferences of the application context, so the object outlives any
	 * single activity; the check is not synchronized, so two threads may both create it, though
	 * both get the same default preferences.
	 */
	public static SharedPreferences getSharedPreferences() {
		if(sPreferences == null) {
			sPreferences = PreferenceManager.getDefaultSharedPreferences(DranoRelApp.getInstance());
		}
		return sPreferences;
	}
	/** API29(Android10)以降でスコープドストレージを利用するかどうか. */
	public static final boolean USE_SAF = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
	/**
	 * Process-wide caches filled on first demand by getSharedPrefsFilePath and onStart.
	 */
	private static String DIR_SHARED_PREFERENCE;
	private static String DIR_EXPORTED_FILES;
	private LogoutReceiver mLogoutReceiver;
	private AlertDialog mDialog = null;
	private SparseIntArray mPermissionRationaleMsgId = new SparseIntArray();
	private List<PreferenceActivity.Header> mHeaders = null;
	private HeaderAdapter mAdapter = null;
	private OnChangeListener mListener = null;

	private static final boolean DEFAULT_OUTPUT_DEBUGLOG;

	// TextColor
	private static final int TEXT_COLOR_TITLE;
	private static final int TEXT_COLOR_SUMMRY;
	private static final int TEXT_COLOR_TITLE_DISABLED;
	private static final int TEXT_COLOR_SUMMRY_DISABLED;
	static {
		TypedArray a = DranoRelApp.getInstance().obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
		TEXT_COLOR_TITLE = a.getColor(496, 0);
		TEXT_COLOR_SUMMRY = a.getColor(494, 0);
		TEXT_COLOR_TITLE_DISABLED = a.getColor(497, 0);
		TEXT_COLOR_SUMMRY_DISABLED = a.getColor(495, 0);
		a.recycle();
		// OEM版ではデバッグログ出力を既定で無効にする
		DEFAULT_OUTPUT_DEBUGLOG = !PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON);
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Every Context call made by this activity goes through the wrapped UI context instead of
		// the raw base.
		super.attachBaseContext(DranoRelApp.getUIContext(base));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onCreate(savedInstanceState);
		GlobalParam.setScreenOrientation(this);

		// Theme
		setTheme(GlobalParam.getThemeId());

		// The list background comes from the same theme as setTheme; a missing attribute yields 0,
		// a fully transparent color.
		TypedArray a = obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
		final int backgroundColor = a.getColor(491, 0);
		a.recycle();
		getListView().setBackgroundColor(backgroundColor);

		// The receiver is created once per instance and registered on each onCreate; onDestroy
		// unregisters it.
		if(mLogoutReceiver == null) {
			mLogoutReceiver = new LogoutReceiver(this);
		}
		mLogoutReceiver.register();
	}
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		int res_id;
		// For example, MOT_ENTRANCE_CLIENT loads the mansion headers, while MY_SEMINAR falls to
		// the default header file.
		switch (PackageUtils.getPackageType()) {
		case RESERVE_CHECK:
		case BOOTH_IN:
		case OEM_REBITA:
		case OEM_TREEBASE:
		case OEM_LIBPORT:
		case OEM_KAWATA:
			res_id = jp.dranorel.R.xml.preferences_header_melrinor;
			break;

		case MOT_ENTRANCE:
		case MOT_ENTRANCE_CLIENT:
			res_id = jp.dranorel.R.xml.preferences_header_mansion;
			break;
		
		default:
			res_id = jp.dranorel.R.xml.preferences_header;
			break;
		}
		loadHeadersFromResource(res_id, target);
		// OEM版ではフッタを表示しない
		if(!PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON) && hasHeaders()) {
			Button ok = new Button(this);
			ok.setText(jp.dranorel.R.string.cmd_showMenu);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
			setListFooter(ok);
		}
	}
	@Override
	public void onHeaderClick(Header header, int position) {
		// 予約確認アプリでのヘッダ選択時の画面遷移
		if(PackageUtils.isMelriNorApp()) {
			// Only this single fixed header id is redirected, and returning here skips super, so
			// that header's own fragment is never shown.
			if(header.id == 2131296312L) {
				Intent intent = new Intent(this, PreferenceHomeActivity.class);
				startActivity(intent);
				return;
			}
		} else {
			// MY_SEMINARアプリでのヘッダ選択時の画面遷移
			switch (PackageUtils.getPackageType()) {
			case MY_SEMINAR:
				// Same redirect as for the reserve-check app, but only for MY_SEMINAR; every other
				// header and package type takes the default handling below.
				if(header.id == 2131296312L) {
					Intent intent = new Intent(this, PreferenceHomeActivity.class);
					startActivity(intent);
					return;
				}
				break;
			default:
				break;
			}
		}
		super.onHeaderClick(header, position);
	}

	/** SharedPreferencesの保存先ディレクトリを取得する(見つからなければnull). */
	private static String getSharedPrefsFilePath() {
		// A null result is never really cached, because TextUtils.isEmpty(null) is true, so a
		// failed lookup is retried on every call.
		if(TextUtils.isEmpty(DIR_SHARED_PREFERENCE)) {
			Context context = DranoRelApp.getInstance();
			String filesDir = context.getFilesDir().toString();
			// For a files directory of "/data/data/pkg/files", cutting at the last slash gives
			// "/data/data/pkg", so the candidate becomes "/data/data/pkg/shared_prefs".
			File dir = new File(filesDir.substring(0, filesDir.lastIndexOf("/")), "/shared_prefs/");
			if(!dir.isDirectory()) {
				dir = new File("/dbdata/databases/" + context.getPackageName(), "/shared_prefs/");
			}
			if(dir.isDirectory()) {
				DIR_SHARED_PREFERENCE = dir.getAbsolutePath();
			} else {
				DIR_SHARED_PREFERENCE = null;
			}
		}
		return DIR_SHARED_PREFERENCE;
	}

	@Override
	protected void onStart() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onStart();
		// The storage path is looked up once per process and then reused by every later instance.
		if(TextUtils.isEmpty(DIR_EXPORTED_FILES)) {
			DIR_EXPORTED_FILES = FileUtils.getStorageDirPath();
		}
		SharedPreferences pref = getSharedPreferences();
		pref.getBoolean("showDorleRiaTab", SelectApp.DEFAULT_SHOW_MOTCHA);
		pref.getBoolean("showAttendanceTab", SelectApp.DEFAULT_SHOW_ATTENDANCE);
		pref.getBoolean("showEntranceUnlockTab", SelectApp.DEFAULT_SHOW_ENTRANCE_UNLOCK);
		// Defaults and the title are applied on every start, so changes made in sub-screens appear
		// on return; the header adapter, if one was set, is then redrawn with the new values.
		setDefaultValues();
		setSettingsTitle();
		HeaderAdapter adapter = mAdapter;
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onResume();
	}

	@Override
	protected void onStop() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onDestroy();
		// The field is copied to a local before the null check, so the check and the call use the
		// same reference.
		LogoutReceiver receiver = mLogoutReceiver;
		if(receiver != null) {
			receiver.unregister();
		}
	}

	@Override
	public boolean isValidFragment(String fragmentName) {
		return PhoneSettings.class.getName().equals(fragmentName) || ContactSettings.class.getName().equals(fragmentName)
				|| SelectAppSettings.class.getName().equals(fragmentName) || ChatSettings.class.getName().equals(fragmentName)
				|| FaxSettings.class.getName().equals(fragmentName) || PbxSettings.class.getName().equals(fragmentName)
				|| CloudSettings.class.getName().equals(fragmentName) || AttendanceSettings.class.getName().equals(fragmentName)
				|| VersionInfoFragment.class.getName().equals(fragmentName) || CodecSettings.class.getName().equals(fragmentName)
				|| OnetouchKeySettings.class.getName().equals(fragmentName) || SmartLockSettings.class.getName().equals(fragmentName)
				|| EntranceUnlockSettings.class.getName().equals(fragmentName) || CooperateAppSettings.class.getName().equals(fragmentName)
				|| SelectMenuSettingsFragment.class.getName().equals(fragmentName)
				|| TerminalSettingsFragment.class.getName().equals(fragmentName);
	}

}
