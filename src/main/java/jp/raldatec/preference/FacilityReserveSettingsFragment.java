/*
 * Builds and drives the settings screen for cloud-based facility reservation: cloud connection
 * fields, the admission timeclock terminal code and text size, a header image, and two dependent
 * list settings for a position and a product. newInstance packs the layout resource, title and
 * root key into arguments; the base fragment builds the screen from them, and initScreen attaches
 * input types, summary providers and listeners to whatever the current screen contains. The two
 * lists are filled from the local database on start and after any rebuild. When the client ID or
 * the position ID is changed, onSharedPreferenceChanged clears dependent local data and stored
 * IDs, fetches fresh lists from the cloud, and then rebuilds the screen through refreshData.
 * mRootKey and mDialog are the state shared across these steps.
 */
package jp.raldatec.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceXFragment;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PreferenceXUtils;
import jp.raldatec.facilityreserve.CloudUtils;
import jp.raldatec.facilityreserve.data.PositionInfo;
import jp.raldatec.facilityreserve.data.ProductInfo;
import jp.raldatec.localdb.FacilityReserveUtils;
import jp.raldatec.management.ImageFileUtils;

/**
 * mRootKey is kept so that refreshData can inflate the same sub-screen again, and mDialog holds
 * the single image dialog so that it can be replaced or closed on destroy.
 */
public class FacilityReserveSettingsFragment
		extends BasePreferenceXFragment {

	// 店舗・商品リスト再読込み設定のキー
	private static final String PREF_RELOAD_LIST_DATA = "facilityReserve_reloadListData";
	// 親画面設定のキー
	private String mRootKey;

	// アラートダイアログ
	private AlertDialog mDialog = null;

	/**
	 * インスタンスを生成します。
	 * <p>
	 * ※ルートかカテゴリ画面の設定構築に使用します。
	 *
	 * @return	FacilityReserveSettingsFragment
	 */
	public static FacilityReserveSettingsFragment newInstance() {
		// A null root key makes the fragment show the whole preference XML from its top screen.
		return newInstance(null);
	}

	/**
	 * インスタンスを生成します。
	 * <p>
	 * ※親画面設定を渡します。
	 *
	 * @param rootKey	親画面設定(null=ルート画面)
	 * @return	FacilityReserveSettingsFragment
	 */	
	private static FacilityReserveSettingsFragment newInstance(String rootKey) {

		// インスタンスを生成
		FacilityReserveSettingsFragment instance = new FacilityReserveSettingsFragment();
		// The root key is stored under the argument key that PreferenceFragmentCompat itself reads
		// for its root screen, so a non-null key limits the inflated hierarchy to that nested
		// screen.
		Bundle bundle = new Bundle();

		// 引数を設定
		// ・PreferenceXXX系表示設定ファイルのリソースID
		final int resId = R.xml.preferences_facility_reserve;
		bundle.putInt("layoutFileResId", resId);
		// ・画面タイトル
		String title = DranoRelApp.getInstance()
				.getString(R.string.facilityReserve_prefs);
		bundle.putString("title", title);
		// ・親画面設定
		bundle.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);

		// フラグメントに引数を設定
		instance.setArguments(bundle);

		return instance;
	}


	/*
	 *	フラグメントライフサイクルメソッドのオーバーライド
	 */

	@Override
	public void onCreatePreferences(Bundle savedInstanceState,
			String rootKey) {

		// 親画面設定を保持する
		mRootKey = rootKey;

		// 画面要素を初期化
		super.onCreatePreferences(savedInstanceState, rootKey);
	}

	/**
	 * Every lookup below is null-checked because, on a nested screen, findPreference only sees the
	 * preferences of that subtree. refreshData calls this method again after reloading the XML, so
	 * the listeners are installed again on the new objects.
	 */
	@Override
	protected void initScreen() {
		/*
		 * 画面要素を初期化します。
		 */

		// 要約プロバイダの設定
		setSummaryProviders();

		// ・クラウド通信設定
		PreferenceXUtils.setEditTextInputType(this,
				"facilityReserve_cloudUrl",
				InputType.TYPE_CLASS_TEXT);
		PreferenceXUtils.setEditTextInputType(this,
				"facilityReserve_cloudClientId",
				InputType.TYPE_CLASS_TEXT);
		PreferenceXUtils.setEditTextInputType(this,
				"facilityReserve_cloudCheckReserveApi",
				InputType.TYPE_CLASS_TEXT);

		// ・入退管理タイムクロック設定
		final int MAX_TERMID_LEN = 4;
		// The cap of 3 digits fits the upper bound of 120 that the range listener further down
		// enforces on the same key.
		final int MAX_TEXTSIZE_DIGITS = 3;
		PreferenceXUtils.setEditTextInputType(this,
				"pref_admissionTimeclock_terminalCode",
				InputType.TYPE_CLASS_NUMBER, MAX_TERMID_LEN);
		PreferenceXUtils.setEditTextInputType(this,
				"pref_admissionTimeclock_endCall_message_textsize",
				InputType.TYPE_CLASS_NUMBER, MAX_TEXTSIZE_DIGITS);

		/*
		 *	各種設定のリスナを登録
		 */

		// ・店舗・商品リスト再読込み
		Preference reloadPref = findPreference(PREF_RELOAD_LIST_DATA);
		// The reload button is enabled only when a client ID is stored; getListDataFromLocalDB
		// sets this on every list refresh.
		if (reloadPref != null) {
			// クリック
			reloadPref.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {

						// The client ID is read from storage at click time, so a value saved since
						// the screen was built is used.
						@Override
						public boolean onPreferenceClick(
								Preference preference) {

							// 店舗情報・商品リストを非同期処理で取得
							// ・クライアントID
							String clientId = PreferenceUtils.FacilityReserve.Cloud
									.getClientId();
							// ・コールバック
							// ・実行中のアクティビティ
							boolean started = CloudUtils
									.updatePositionAndProductListAsync(
											clientId,
											new ResultListener<Boolean>() {

												@Override
												public void onResultsSucceded(
														Boolean result) {

													// データ取得成功
													final int resId =
															R.string.facilityReserve_msg_reload_listData_success;
													// The success callback only shows a toast and does
													// not rebuild the screen. The refreshed lists appear
													// on the next onStart or on the next refreshData.
													showMessage(resId);
												}

												@Override
												public void onResultsFail(
														Exception e) {

													LogUtils.put("RCPT",
															"reloadListData() failed: "
															+ e);

													// データ取得失敗
													final int resId =
															R.string.facilityReserve_msg_reload_listData_failed;
													showMessage(resId);
												}
											},
											getActivity(),
											true,
											getString(R.string.facilityReserve_msg_connecting_to_server));
							// When the call reports that it could not start, this toast is the
							// only feedback the click gives.
							if (!started) {
								// ※取得処理を開始できなかった場合

								// データ取得不可
								final int resId =
										R.string.facilityReserve_msg_cannot_connect_to_cloud;
								showMessage(resId);
							}

							// Returning false reports the click as unhandled, so the preference's
							// default click handling still runs.
							return false;
						}
					});
		}

		// ・入退管理ヘッダー
		Preference headerImgPref = findPreference(
				"pref_admissionTimeclock_headerImg");
		if (headerImgPref != null) {
			// クリック
			headerImgPref.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(
								Preference preference) {

							// 画像読込みダイアログを表示
							showImageSelectDialog(
									preference,
									getAdmissionTimeclockHeaderImgResult);

							// Returning true marks the click as consumed once the dialog is shown.
							return true;
						}
					});
		}

		// ・入退管理タイムクロック端末コード
		EditTextPreference termCdPref = (EditTextPreference) findPreference(
				"pref_admissionTimeclock_terminalCode");
		if (termCdPref != null) {

			termCdPref.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							boolean changing = false;

							String termIdStr = (String)newValue;
							// A null or empty value is always accepted, which lets the user clear
							// the code. Any other value must be exactly 4 characters: "123" shows
							// the invalid-value toast and is rejected, while "1234" is saved.
							if (termIdStr != null && ! termIdStr.isEmpty()) {
								// 入力値あり

								if (termIdStr.length()
										!= MAX_TERMID_LEN) {
									// 文字数が規定の数でない場合

									// エラーメッセージを表示
									DranoRelApp.showCustomToast(
											R.string.reception_prefs_admissionTimeclock_terminalCode_value_is_invalid,
											Toast.LENGTH_SHORT);

									// 設定変更禁止
								} else {
									// 文字数が規定の数と等しい場合

									changing = true;
								}

							} else {
								// 入力値なし

								// 設定変更許可
								changing = true;
							}

							// Returning false leaves the stored value as it was, so a rejected
							// entry is never written.
							return changing;
						}
					});
		}

		// ・入退管理サンクス画面文言サイズ
		Preference thankTextsizePref = findPreference(
				"pref_admissionTimeclock_endCall_message_textsize");
		if (thankTextsizePref != null) {

			// Values outside 6 to 120 are checked by the shared range listener, so a size such as
			// 3 or 500 is handled there rather than here.
			thankTextsizePref.setOnPreferenceChangeListener(
					new PreferenceXUtils.CheckValueRangeListener(
							// ・最小値
							6,
							// ・最大値
							120));
		}
	}

	/**
	 * 環境設定要素要約プロバイダを設定します。
	 */
	private void setSummaryProviders() {
		/*
		 * 環境設定要素要約プロバイダを設定します。
		 */

		// 入退管理タイムクロックURL
		Preference urlPref = findPreference(
				"facilityReserve_cloudUrl");
		// The summary is display only. When nothing is stored, CloudUtils.CLOUD_HOST is shown, but
		// it is not written into the setting.
		if (urlPref != null) {
			urlPref.setSummaryProvider(
					new Preference.SummaryProvider() {

						@Override
						public CharSequence provideSummary(
								Preference preference) {

							// 入力値を取得
							EditTextPreference edtPref
									= (EditTextPreference) preference;

							// The cast assumes the XML declares this key as an EditTextPreference;
							// any other type would throw here.
							String inputtedVal = edtPref.getText();
							if (TextUtils.isEmpty(inputtedVal)) {
								// ※まだ入力されていない場合

								// デフォルト値を設定
								inputtedVal = CloudUtils.CLOUD_HOST;
							}

							return inputtedVal;
						}
					});
		}

		// 入退管理タイムクロック問合せAPI
		Preference apiPref = findPreference(
				"facilityReserve_cloudCheckReserveApi");
		if (apiPref != null) {
			apiPref.setSummaryProvider(
					new Preference.SummaryProvider() {

						@Override
						public CharSequence provideSummary(
								Preference preference) {

							// 入力値を取得
							EditTextPreference edtPref
									= (EditTextPreference) preference;

							String inputtedVal = edtPref.getText();
							// As with the URL, a fixed fallback literal is shown when the field is
							// empty, and the stored value stays empty.
							if (TextUtils.isEmpty(inputtedVal)) {
								// ※まだ入力されていない場合

								// デフォルト値を設定
								inputtedVal = "http://192.168.10.201:18080/entranceset";
							}

							return inputtedVal;
						}
					});
		}

		// 入退管理完了画面文言
		Preference msgPref = findPreference(
				"pref_admissionTimeclock_endCall_message_text");
		if (msgPref != null) {
			msgPref.setSummaryProvider(
					new Preference.SummaryProvider() {

						@Override
						public CharSequence provideSummary(
								Preference preference) {

							// サンクス画面文言を取得
							String thankTxt = PreferenceUtils.AdmissionTimeclock
									.getEndCallText();

							// The summary is read through PreferenceUtils rather than from the
							// preference's own text, so it shows whatever that helper returns for
							// the stored message.
							return thankTxt;
						}
					});
		}
	}

	@Override
		public void onStart() {
			super.onStart();
	
			// The lists are rebuilt each time the fragment becomes visible, so local data written
			// while another screen was shown is picked up.
			getListDataFromLocalDB();
		}

	@Override
	public void onDestroy() {
		// 表示中のダイアログを閉じる
		if (mDialog != null && mDialog.isShowing()) {
			// Dismissing before the fragment goes away keeps the dialog window from outliving its
			// host; mDialog is cleared afterwards so no stale reference remains.
			mDialog.dismiss();
		}
		mDialog = null;
		super.onDestroy();
	}


	/**
	 * 画面表示を更新します。
	 */
	private void refreshData() {
		/*
		 * 画面表示を更新します。
		 */

		// ・画面要素
		setPreferencesFromResource(
				R.xml.preferences_facility_reserve,
				// 親画面設定
				mRootKey);

		// 画面要素を初期化
		initScreen();

		// 画面表示を更新
		getListDataFromLocalDB();
	}

	/**
	 * ローカルDBから店舗・商品リストを取得します。
	 */
	private void getListDataFromLocalDB() {
		/*
		 * ローカルDBから店舗・商品リストを取得します。
		 */

		/*
		 * 店舗と商品のリストが編集可能かどうかを設定します。
		 */
		// クライアントIDの設定有無を確認
		String clientId = PreferenceUtils.FacilityReserve.Cloud
				.getClientId();
		// Both lists and the reload button start from this flag, and each list is then disabled
		// again if it ends up empty. A list is editable only when a client ID is stored and at
		// least one entry was loaded.
		boolean isAcceptingInput = ! TextUtils.isEmpty(clientId);

		// カテゴリマスタを追加
		ListPreference posInfoPref = (ListPreference) findPreference(
				"facilityReserve_positionId");
		// ・カテゴリマスタ
		if (posInfoPref != null) {
			// ※カテゴリマスタが表示できている場合

			// カテゴリマスタを編集可能かどうかを設定
			posInfoPref.setEnabled(isAcceptingInput);

			// リストを作成
			// ・リスト
			List<String> nameList = new ArrayList<>();
			// Names and IDs are collected into two parallel lists, so entry i shown to the user
			// maps to stored value i.
			List<String> idList = new ArrayList<>();
			// ポジションの一覧を取得
			List<PositionInfo> posInfoList =
					FacilityReserveUtils.getPositionList();

			// 取得したカテゴリマスタをセット
			Iterator<PositionInfo> inPosInfoIt =
					posInfoList.iterator();
			for (; inPosInfoIt.hasNext(); ) {
				// 取得したカテゴリマスタ情報を出力
				PositionInfo outPositionInfo =
						inPosInfoIt.next();

				// 出力データを分配
				String name = outPositionInfo.getName();
				String id = outPositionInfo.getId();

				// リストに追加
				nameList.add(name);
				idList.add(id);
			}

			// カテゴリマスタをリストに設定
			// ・名前リスト
			String[] nameArray = nameList.toArray(new String[0]);
			// setEntries and setEntryValues receive arrays built from the same loop, which keeps
			// their lengths and order equal as ListPreference expects.
			posInfoPref.setEntries(nameArray);
			// ・ID配列
			String[] idArray = idList.toArray(new String[0]);
			posInfoPref.setEntryValues(idArray);
			// 取得件数に応じて編集可否を変更
			int numOfRecords = nameList.size();
			// With a client ID stored but no positions in the local database, the list is still
			// disabled here, because there is nothing to choose.
			if (numOfRecords <= 0) {
				// ※取得できた件数がない場合

				// カテゴリマスタを編集不可にする
				posInfoPref.setEnabled(false);
			}
		}

		// プロダクトマスタを追加
		ListPreference productInfoPref = (ListPreference) findPreference(
				"facilityReserve_productId");
		// ・商品マスタ
		if (productInfoPref != null) {
			// ※商品マスタが表示できている場合

			// 商品マスタを編集可能かどうかを設定
			productInfoPref.setEnabled(isAcceptingInput);

			// リストを作成
			// ・リスト
			List<String> nameList = new ArrayList<>();
			List<String> idList = new ArrayList<>();
			// カテゴリーのIDを取得
			String posId = PreferenceUtils.FacilityReserve.Position.getId();
			// Products depend on a chosen position. With no position ID stored, both arrays stay
			// empty and the check below disables the product list.
			if (! TextUtils.isEmpty(posId)) {
				// ※カテゴリーIDが設定できている場合

				// 商品の一覧を取得
				List<ProductInfo> productInfoList =
						FacilityReserveUtils.getProductList(posId);

				// 取得した商品マスタをセット
				Iterator<ProductInfo> procInfoIt =
						productInfoList.iterator();
				for (; procInfoIt.hasNext(); ) {
					// 取得した商品マスタ情報を出力
					ProductInfo outProductInfo =
							procInfoIt.next();

					// 出力データを分配
					String name = outProductInfo.getName();
					String id = outProductInfo.getId();

					// リストに追加
					nameList.add(name);
					idList.add(id);
				}
			}

			// 商品マスタをリストに設定
			// ・名前リスト
			String[] nameArray = nameList.toArray(new String[0]);
			productInfoPref.setEntries(nameArray);
			// ・ID配列
			String[] idArray = idList.toArray(new String[0]);
			productInfoPref.setEntryValues(idArray);
			// 取得件数に応じて編集可否を変更
			int numOfRecords = nameList.size();
			// The same rule as for positions applies: an empty product list is never left enabled,
			// whatever the client ID flag says.
			if (numOfRecords <= 0) {
				// ※取得できた件数がない場合

				// 商品マスタを編集不可にする
				productInfoPref.setEnabled(false);
			}
		}

		// 店舗・商品リスト再読込みボタン
		Preference reloadPref = findPreference(PREF_RELOAD_LIST_DATA);
		// ・ボタン
		if (reloadPref != null) {
			// ※ボタンが表示できている場合

			// ボタンを編集可能かどうかを設定
			reloadPref.setEnabled(isAcceptingInput);
		}
	}

	// アクティビティからの結果取得を受け取るためのコールバック宣言
	// 	・入退管理ヘッダー画像選択コールバック
	private ActivityResultLauncher<String>
			getAdmissionTimeclockHeaderImgResult =
					registerForActivityResult(
							new ActivityResultContracts.GetContent(),
							new ActivityResultCallback<Uri>() {
								// The launcher is created in a field initializer because
								// registerForActivityResult has to run while the fragment is being
								// created, not later from a click.
								@Override
								public void onActivityResult(Uri result) {
									// The picked content is handed to saveImageFile. Only a
									// non-empty path it returns is stored, so a cancelled pick or
									// a failed save leaves the current header setting unchanged.
									String filePath =
											ImageFileUtils.saveImageFile(result);
									if (!(TextUtils.isEmpty(filePath))) {
										// ※選択画像が取得できている場合

										// ファイルパスを画像パス設定へ保存
										PreferenceUtils.AdmissionTimeclock
												.setHeaderImg(filePath);
									}
								}
							});

	/**
	 * 画像選択画面を開くアラートダイアログを表示します。
	 * <p>
	 * ※画像選択コールバックの委譲が必要
	 * @param pref Preference
	 * @param imgRst ActivityResultLauncher<String>
	 */
	private void showImageSelectDialog(
			Preference pref,
			ActivityResultLauncher<String> imgRst) {
		/*
		 * 画像選択画面を開くアラートダイアログを表示します。
		 * ※呼び出し元から画像選択コールバックの委譲が必要
		 */

		// イメージを表示
		ImageView imageView = new ImageView(getActivity());
		// ・選択済みの画像があれば取得する
		String filePath = MotSettings.getSharedPreferences()
				.getString(pref.getKey(), "");
		// The stored path defaults to "", and the image is shown only when getDrawableFromFilePath
		// returns a drawable; otherwise the dialog shows an empty ImageView.
		if (filePath != null) {
			Drawable drawable = ImageFileUtils
					.getDrawableFromFilePath(filePath);
			if (drawable != null) {
				// ・選択した画像を表示
				imageView.setImageDrawable(drawable);
			}
		}

		// ダイアログ作成
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		// The dialog has three buttons: the positive one opens the picker, the negative one
		// deletes the stored image and clears its path, and the neutral one only closes the
		// dialog.
		builder.setTitle(pref.getTitle())
				.setView(imageView)
				// [画像選択] ボタン
				.setPositiveButton(
						R.string.cmd_reception_select_img,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int which) {

								// イメージを読み込む
								imgRst.launch("image/*");
							}
						})
				// [画像クリア] ボタン
				.setNegativeButton(
						R.string.cmd_reception_clear_img,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								// 画像のパスをクリア

								// SharedPreferencesの情報を取得
								final String prefKey = pref.getKey();
								// prefKey is read from the Preference before the name pref is
								// reused for the SharedPreferences object inside this callback.
								final SharedPreferences pref =
										MotSettings.getSharedPreferences();
								String oldFilePath = pref
										.getString(prefKey, "");
								// 以前設定したファイルがある場合
								if (!TextUtils.isEmpty(oldFilePath)) {
									// 設定したファイルを削除
									File file = new File(oldFilePath);
									// Only a regular file at the old path is deleted, and the
									// result of delete is not checked. The stored path is cleared
									// afterwards in either case.
									if (file.isFile()) {
										file.delete();
									}
								}
								// 画像ファイルパスをSharedPreferencesから削除
								pref.edit().putString(
										prefKey, "").apply();
							}
						})
				// [中止] ボタン
				.setNeutralButton(
						R.string.cmd_cancel,
						null);

		// 他のダイアログを削除
		if (mDialog != null && mDialog.isShowing()) {
			// Only one dialog is kept: an open one is dismissed before a new one replaces it, so
			// onDestroy has a single dialog to close.
			mDialog.dismiss();
			mDialog = null;
		}

		// ダイアログ表示
		mDialog = builder.create();
		mDialog.show();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences,
			String key) {

		super.onSharedPreferenceChanged(sharedPreferences, key);

		// SharedPreferences can report a null key when the whole file is cleared; there is then no
		// single setting to react to.
		if (key == null) {
			// ※キーがない場合

			// 処理なし
			return;
		}

		// クライアントIDの設定有無を確認
		String clientId = PreferenceUtils
				.FacilityReserve.Cloud.getClientId();
		// The client ID is read once here, before any case branch changes stored values.
		boolean hasClientId = (! TextUtils.isEmpty(clientId));

		// 設定変更されたキーによって処理を分ける
		switch (key) {
		// A new client ID invalidates everything below it: the local positions are cleared and the
		// stored position and product IDs are reset.
		case "facilityReserve_cloudClientId":

			// ローカルDBの店舗リストを削除
			FacilityReserveUtils.clearPositionList();

			// 店舗IDと商品IDを削除
			// (削除による変更通知を受けないようリスナを一時解除)
			MotSettings.getSharedPreferences()
						.unregisterOnSharedPreferenceChangeListener(
								this);
			// With the listener removed, these writes do not re-enter this method. Otherwise,
			// resetting the position ID would run the position branch, which clears products and
			// starts a second fetch.
			PreferenceUtils.FacilityReserve.Position
								.setId(null);
			PreferenceUtils.FacilityReserve.Product
								.setId(null);
			MotSettings.getSharedPreferences()
						.registerOnSharedPreferenceChangeListener(
								this);

			// There are three outcomes. With a client ID and a network, the fetch starts and its
			// callback refreshes the screen. With no network, a toast is shown and the screen
			// refreshes at once. With a network but no client ID, the screen only refreshes, which
			// leaves the lists disabled.
			if (hasClientId
					&& NetworkMonitor
							.hasNetworkConnection()) {
				// ※ネットワーク接続が確認できた場合

				// 店舗リストを非同期処理で取得
				// ・クライアントID
				// ・コールバック
				// ・実行中のアクティビティ
				CloudUtils.getPositionListAsync(
						PreferenceUtils
								.FacilityReserve.Cloud
								.getClientId(),
						new ResultListener<List<PositionInfo>>() {

							@Override
							public void onResultsSucceded(
									List<PositionInfo>
											posList) {

								// ポジションリスト取得成功
								if (posList != null
										&& posList.size() > 0) {

									// A successful call that returns a null or empty list still
									// shows the failure message, because the user has nothing to
									// choose from.
									showMessage(R.string
											.facilityReserve_msg_get_positionList_success);
								} else {

									showMessage(R.string
											.facilityReserve_msg_get_positionList_failed);
								}

								// リストを更新
								refreshData();
							}

							@Override
							public void onResultsFail(
									Exception e) {

								LogUtils.put("RCPT",
										"getPositionList failed: "
												+ e);

								// ポジションリスト取得失敗
								showMessage(R.string
										.facilityReserve_msg_get_positionList_failed);
								// リストを更新
								refreshData();
							}
						}, getActivity(), true);

				// リストの更新はコールバックで行う
				break;

			} else if (! NetworkMonitor
					.hasNetworkConnection()) {
				// ※ネットワーク接続が確認できない場合

				// メッセージ表示
				final int resId = R.string
						.facilityReserve_msg_cannot_connect_to_cloud;
				showMessage(resId);
			}

			// リストを更新
			refreshData();

			break;

		// A new position invalidates its products: their local list is cleared, the stored product
		// ID is reset, and the reservation expiration is set to 0.
		case "facilityReserve_positionId":

			// 所属店舗IDを取得
			String positionId = PreferenceUtils
					.FacilityReserve.Position.getId();

			// ローカルDBの商品リストを削除
			FacilityReserveUtils.clearProductList(
					positionId);

			// 商品IDを削除
			// (削除による変更通知を受けないようリスナを一時解除)
			MotSettings.getSharedPreferences()
						.unregisterOnSharedPreferenceChangeListener(
								this);
			PreferenceUtils.FacilityReserve.Product
								.setId(null);
			// 予約期限に0設定
			PreferenceUtils.FacilityReserve.Product.setReserveExpirationTime(0L);
			MotSettings.getSharedPreferences()
						.registerOnSharedPreferenceChangeListener(
								this);

			// Here the fetch also needs a non-empty position ID. Clearing the position with a
			// network available shows no toast and only refreshes the screen, which leaves the
			// product list empty and disabled.
			if (hasClientId
					&& ! TextUtils.isEmpty(
							positionId)
					&& NetworkMonitor
							.hasNetworkConnection()) {
				// ※ネットワーク接続が確認できた場合

				// 商品リストを非同期処理で取得
				// ・クライアントID
				// ・所属店舗ID
				// ・コールバック
				// ・実行中のアクティビティ
				CloudUtils.getProductListAsync(
						PreferenceUtils
								.FacilityReserve.Cloud
								.getClientId(),
						positionId,
						new ResultListener<List<ProductInfo>>() {

							@Override
							public void onResultsSucceded(
									List<ProductInfo> prodList) {

								// プロダクトリスト取得成功
								if (prodList != null
										&& prodList.size() > 0) {

									showMessage(R.string
											.facilityReserve_msg_get_productList_success);
								} else {

									showMessage(R.string
											.facilityReserve_msg_get_productList_failed);
								}

								// リストを更新
								refreshData();
							}

							@Override
							public void onResultsFail(
									Exception e) {

								// positionId is captured by the callback, so the log names the
								// position that was requested, even if the setting has changed
								// since.
								LogUtils.put("RCPT",
										"getProductList("
												+ positionId
												+ ") failed: "
												+ e);

								// プロダクトリスト取得失敗
								showMessage(R.string
										.facilityReserve_msg_get_productList_failed);
								// リストを更新
								refreshData();
							}
						}, getActivity(), true);

				// リストの更新はコールバックで行う
				break;

			} else if (! NetworkMonitor
					.hasNetworkConnection()) {
				// ※ネットワーク接続が確認できない場合

				// メッセージ表示
				final int resId = R.string
						.facilityReserve_msg_cannot_connect_to_cloud;
				showMessage(resId);
			}

			// リストを更新
			refreshData();

			break;

		// Choosing another product resets the reservation expiration to 0, as the position branch
		// also does.
		case "facilityReserve_productId":
			// 予約期限をクリア
			PreferenceUtils.FacilityReserve.Product.setReserveExpirationTime(0L);
			break;
		default:
			break;
		}
	}

	/**
	 * Each nested screen is opened as a new instance of this fragment rooted at the target
	 * screen's key, so its preferences get the same listeners through initScreen.
	 */
	@Override
	public void onNavigateToScreen(
			PreferenceScreen preferenceScreen) {

		// The new fragment's arguments start as a copy of this fragment's arguments, so the layout
		// resource carries over. Only the root key and the title are replaced with the target
		// screen's values.
		super.onNavigateToScreen(preferenceScreen);

		// ※preferenceScreen：移動先の画面

		// 次画面のインスタンスを生成
		Fragment fragment = FacilityReserveSettingsFragment
				.newInstance(preferenceScreen.getKey());

		// ・画面遷移のための各種設定項目を取得する
		Bundle args = new Bundle(getArguments());

		// 画面設定と引数を再設定する
		// ・次画面の親画面設定
		args.putString(
				// (表示中の引数をそのまま引き継ぐ)
				"androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT",
				preferenceScreen.getKey());
		// ・次画面のタイトル
		args.putString(
				"title",
				preferenceScreen.getTitle().toString());

		// 次画面の生成オプションを変更
		fragment.setArguments(args);

		// 次画面に遷移する
		changeFragment(fragment, preferenceScreen.getKey());
	}

	/**
	 * 要約の更新は不要
	 */
	@Override
	protected void updateSummaries() {

	}

	/**
	 * Toastで文字列リソースを通知します。
	 * @param resId 文字列リソースID
	 */
	protected void showMessage(int resId) {
		// All async results and validation failures on this screen are reported through this long
		// toast, with a string resource ID as input.
		DranoRelApp.showToast(resId, Toast.LENGTH_LONG);
	}
}
