package jp.dranorel.preference;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import java.util.Locale;
import jp.dranorel.HashEncodeUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.dranorel.management.CheckAnnounceManager;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.smartentrance.EntranceData;

public class MotSettings extends PreferenceActivity implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {

	public enum MakeCallAccountType {
		PRIMARY, SECONDARY, ASK;

		public String getValue() {
			return this.name().toUpperCase();
		}
	}

	public static class PhoneAppli {

		protected static final String PREF_ENABLE = "corpApp_phoneAppli_enable";
		protected static final String PREF_ACCOUNT = "corpApp_phoneAppli_account";
		protected static final String PREF_PASSWORD = "corpApp_phoneAppli_passwd";
		protected static final String PREF_SERVER = "corpApp_phoneAppli_server";
		protected static final String PREF_DEVICE_ID = "corpApp_phoneAppli_deviceId";
		private static final String PREF_API_KEY = "corpApp_phoneAppli_apiKey";

		private static final boolean DEFAULT_ENABLE = false;
		private static final String DEFAULT_ACCOUNT = "";
		private static final String DEFAULT_PASSWORD = "";
		private static final String DEFAULT_SERVER = "";
		private static final String DEFAULT_DEVICE_ID = "";
		private static final String DEFAULT_API_KEY = "";

		public static final boolean isEnabled() {
			return getSharedPreferences().getBoolean(PREF_ENABLE, DEFAULT_ENABLE);
		}

		public static String getAccount() {
			return getSharedPreferences().getString(PREF_ACCOUNT, DEFAULT_ACCOUNT);
		}

		public static String getPassword() {
			return getSharedPreferences().getString(PREF_PASSWORD, DEFAULT_PASSWORD);
		}

		public static void setPassword(String password) {
			getSharedPreferences().edit().putString(PREF_PASSWORD, password).apply();
		}

		public static String getServer() {
			return getSharedPreferences().getString(PREF_SERVER, DEFAULT_SERVER);
		}

		public static String getDeviceId() {
			return getSharedPreferences().getString(PREF_DEVICE_ID, DEFAULT_DEVICE_ID);
		}

		// apiKeyセット
		public static void setApiKey(String apiKey) {
			getSharedPreferences().edit().putString(PREF_API_KEY, apiKey).apply();
		}

		// apiKey取得
		public static String getApiKey() {
			return getSharedPreferences().getString(PREF_API_KEY, DEFAULT_API_KEY);
		}

	}

	public static class SmartLock {
		public  static final String DEFAULT_BLESCAN_TIMEOUT	= "10";

		public static final String PREF_BLESCAN_TIMEOUT = "smartlock_ble_scan_timeout";
		public static int getBLEScanTimeout() {
			String strTimeout = getSharedPreferences().getString(PREF_BLESCAN_TIMEOUT, DEFAULT_BLESCAN_TIMEOUT);
			if(TextUtils.isEmpty(strTimeout)) {
				strTimeout = DEFAULT_BLESCAN_TIMEOUT;
			}
			return Integer.valueOf(strTimeout);
		}
	}

	public static class AnnounceInfo {
		// お知らせの取得間隔
		public static final long INTERVAL_CHECK_ANNOUNCE = 600 * 1000L;

		// アラームタイマーでのお知らせチェック間隔
		public static final int INTERVAL_ALARMTIMER_CHECK_ANNOUNCE = 60 * 60;

		// お知らせをポップアップ表示するかの初期値
		public static final boolean DEFAULT_SHOW_ANNOUNCE_POPUP = true;

		/* ダイアログでのお知らせを表示するかのPreference */
		public static final String PREF_SHOW_ANNOUNCE_POPUP = "announceShowPopup";

		public static final String URL_GET_ANNOUNCEINFO = "https://www.vendor.example/category/news/feed";

		private static final String PREF_LAST_SERVER_UPDATE_TIME = "announce_lastUpdateTime";
		private static final String PREF_LAST_CHECK_ANNOUNCE_PAGE_TIME = "announce_lastCheckPageTime";

		// お知らせHPのURL
		private static final String URL_ANNOUNCE_PAGE = "https://www.vendor.example/info";

		public static boolean isShowPopup() {

			// 設定で許可されていて、かつ新着ダイアログを表示する場合のみtrueとする
			return getSharedPreferences().getBoolean(PREF_SHOW_ANNOUNCE_POPUP, DEFAULT_SHOW_ANNOUNCE_POPUP)
					&& CheckAnnounceManager.isShowNewAnnounceDialog();
		}

		public static long getLastServerUpdateTime() {
			return getSharedPreferences().getLong(PREF_LAST_SERVER_UPDATE_TIME, 0L);
		}

		public static void setLastServerUpdateTime(long time) {
			getSharedPreferences().edit().putLong(PREF_LAST_SERVER_UPDATE_TIME, time).apply();
		}

		// 前回お知らせページを見た時間の取得
		public static long getCheckAnnouncePageTime() {
			return getSharedPreferences().getLong(PREF_LAST_CHECK_ANNOUNCE_PAGE_TIME, 0L);
		}

		// お知らせページを見た時間をセットする
		public static void setCheckAnnouncePageTime(long time) {
			getSharedPreferences().edit().putLong(PREF_LAST_CHECK_ANNOUNCE_PAGE_TIME, time).apply();
		}

		/**
		 * お知らせダイアログに表示するURLの取得
		 *
		 * @return url
		 */
		public static String getAnnouncePageUrl() {

            StringBuilder url = new StringBuilder();
            url.append(URL_ANNOUNCE_PAGE);
            url.append("?lang=").append(Locale.getDefault().getLanguage());

			return url.toString();
		}
	}

	public static class VersionInfo{
		// アプリのバージョン情報画面ののPreference
		public static final String PREF_FIRMUP 				= "autoupdate";
		public static final String PREF_FIRMUP_MANUAL		= "firmup";
		public static final String PREF_VERSION				= "firm_version";
		public static final String PREF_INITIALIZE			= "initialize";

		public static final String PREF_PRIVACY_POLICY = "showPrivacyPolicy";
		public static final String PREF_TERMS_OF_SERVICE = "showTermsOfService";

		public static final String PREF_APP_INFO			= "appinfo";
		public static final String PREF_PHONE_INFO			= "phoneinfo";

		public static final String PREF_MODEL				= "unit_model";

		// アプリファームアップの自動チェックに関する設定
		protected static final String PREF_FIRMUP_CHECK = "auto_firmcheck";

		// ファームアップ有効時のみ初期値有効
		private static final boolean DEFAULT_FIRMUP_CHECK = isFirmupAvailable();

		// ファームアップ有効判定
		public static boolean isFirmupAvailable() {

			boolean result = false;

			if (PackageUtils.isPackageTypeOEM()) {
				if (PackageUtils.getPackageType() == PackageUtils.PackageType.OEM_FAVHOTEL) {
					result = true;
				}
			} else {
				switch (PackageUtils.getPackageType()) {
				default:
					break;
				}
			}


			return result;
		}

		// 自動チェックの有効無効状態取得
		public static boolean isAutoFirmwareCheck() {

			if (!isFirmupAvailable()) {
				// 無効
				return false;
			}

			return getSharedPreferences().getBoolean(PREF_FIRMUP_CHECK, DEFAULT_FIRMUP_CHECK);
		}

		// 自動チェックの有効無効設定
		public static void setAutoFirmwareCheck(boolean isEnabled) {
			getSharedPreferences().edit().putBoolean(PREF_FIRMUP_CHECK, isEnabled).apply();
		}
	}

	/**
	 * 社内通達機能
	 */
	public static class NoticeInCompany {
		protected static final String PREF_SERVER = "noticeInCompany_server";
		protected static final String PREF_USER_ID = "noticeInCompany_userId";
		protected static final String PREF_PASSWD = "noticeInCompany_passwd";
		// 未読数
		private static final String PREF_UNREAD_CNT = "noticeInCompany_unreadCnt";

		private static final String DEFAULT_SERVER = "";
		private static final String DEFAULT_USER_ID = "";
		private static final String DEFAULT_PASSWD = "";

		// ServerURL
		public static String getServer() {
			StringBuilder url = new StringBuilder();
			String serverUrl = getSharedPreferences().getString(PREF_SERVER, DEFAULT_SERVER);
			if (!TextUtils.isEmpty(serverUrl)) {
				if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
					url.append("https://");
				}
				url.append(serverUrl);
			}
			return url.toString();
		}

		// UserIdの取得
		public static String getUserId() {
			return getSharedPreferences().getString(PREF_USER_ID, DEFAULT_USER_ID);
		}

		// パスワード取得
		public static String getPassword() {
			return getSharedPreferences().getString(PREF_PASSWD, DEFAULT_PASSWD);
		}

		public static int getUnreadCnt () {
			return getSharedPreferences().getInt(PREF_UNREAD_CNT, 0);
		}

		public static void setUnreadCnt(int unreadCount) {
			getSharedPreferences().edit().putInt(PREF_UNREAD_CNT, unreadCount).apply();
		}

		/**
		 * 社内通達の設定が完了しているかチェックする
		 * @return Config true : 設定済 false : 未設定
		 */
		public static boolean checkConfig() {
			String server = getServer();
			String userId = getUserId();
			String password = getPassword();

			return !TextUtils.isEmpty(server) &&
					!TextUtils.isEmpty(userId) &&
					!TextUtils.isEmpty(password);
		}
	}

	/**
	 * Bcp
	 */
	public static class Bcp {
		protected static final String PREF_URL = "bcp_url";
		protected static final String PREF_EMAIL = "bcp_emailAddr";
		protected static final String PREF_PASSWD = "bcp_passwd";

		private static final String DEFAULT_URL = "https://bcp.vendor.example/cloud/api/client/ClientUserBarcode.aspx";
		// ServerURL
		public static String getUrl() {
			StringBuilder url = new StringBuilder();
			String serverUrl = getSharedPreferences().getString(PREF_URL, DEFAULT_URL);
			if (!TextUtils.isEmpty(serverUrl)) {
				if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
					url.append("https://");
				}
				url.append(serverUrl);
			}
			return url.toString();
		}

		// メールアドレス取得
		protected static String getMailAddr() {
			return getSharedPreferences().getString(PREF_EMAIL, "");
		}

		// パスワード取得
		protected static String getPasswd() {
			return getSharedPreferences().getString(PREF_PASSWD, "");
		}

		public static String getLoginUrl() {
			StringBuilder url = new StringBuilder();

			String mailAddr = getMailAddr();
			String passwd = getPasswd();

			if(!TextUtils.isEmpty(mailAddr)
					&& !TextUtils.isEmpty(passwd)){

				url.append(getUrl());

				// ？以降の値
				String value = mailAddr + ":" + passwd;

				// ハッシュ値をだす
				url.append("?p=").append(HashEncodeUtils.sha256Hex(value));
			}
			return url.toString();
		}
	}

	/**
	 * MotExpense
	 */
	public static class MotExpense {
		protected static final String PREF_URL = "motexpense_url";
		protected static final String PREF_ID = "motexpense_id";
		protected static final String PREF_CUSTOMER_CODE = "motexpense_cid";
		protected static final String PREF_PASSWD = "motexpense_passwd";

		private static final String DEFAULT_URL = "https://expense.vendor.example/spn/expense/";
		// ServerURL
		public static String getUrl() {
			StringBuilder url = new StringBuilder();
			String serverUrl = getSharedPreferences().getString(PREF_URL, DEFAULT_URL);
			if (!TextUtils.isEmpty(serverUrl)) {
				if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
					url.append("https://");
				}
				url.append(serverUrl);
			}
			return url.toString();
		}

		// 企業CDを取得
		protected static String getCustomerCode() {
			return getSharedPreferences().getString(PREF_CUSTOMER_CODE, "");
		}

		// IDを取得
		protected static String getUserId() {
			return getSharedPreferences().getString(PREF_ID, "");
		}

		// パスワード取得
		protected static String getPasswd() {
			return getSharedPreferences().getString(PREF_PASSWD, "");
		}

		public static String getLoginUrl() {
			StringBuilder url = new StringBuilder();
			url.append(getUrl());

			String cCode = getCustomerCode(); // 企業コード
			String uID = getUserId();	// ログインID
			String pWord = getPasswd(); // パスワード

			url.append("?").append("ccd").append("=").append(cCode)
					.append("&").append("uid").append("=").append(uID)
					.append("&").append("pw").append("=").append(pWord)
			;
			return url.toString();

		}
	}

	public static class QRCode{
		public enum Type {ATTENDANCE, MANUAL}

		static final String PREF_TARGET_STRING = "qrcode_targetStr";
		static final String PREF_TYPE = "qrcode_type";

		private static final Type DEFAULT_TYPE = Type.ATTENDANCE;

		public static Type getType() {
			Type result = DEFAULT_TYPE;
			try {
				Type[] qrType = Type.values();

				String strServer = getSharedPreferences().getString(
						PREF_TYPE, String.valueOf(DEFAULT_TYPE.ordinal()));
				int value = Integer.parseInt(strServer);
				if (value >= 0  && value < qrType.length ) {
					result = qrType[value];
				}
			} catch (Exception e) {
			}
			return result;
		}

		public static void setType(Type type) {
			getSharedPreferences().edit().putString(PREF_TYPE, String.valueOf(type.ordinal())).apply();
		}

		public static String getTargetString() {
			return getSharedPreferences().getString(PREF_TARGET_STRING, "");
		}

		public static void setTargetString(String targetURI) {
			getSharedPreferences().edit().putString(PREF_TARGET_STRING, targetURI).apply();
		}
	}

	/**
	 * エントランス開錠機能
	 */
	public static class EntranceUnlock{

    	/* 最大登録件数 */
        public static final int MAX_DOOR_COUNT = 5;

		protected static final String PREF_UNLOCK_CALL_PREFIX 			= "entranceUnlock_call_prefix";
		protected static final String PREF_MAKECALL_ACCOUNT 			= "entranceUnlock_makecall_account";
		protected static final String PREF_ABSENCE_ACTION 				= "entranceUnlock_absence_action";
		private static final String PREF_SAVE_CALL_LOG					= "entranceUnlock_save_call_log";
		protected static final String PREF_ABSENCE_ACTION_ON			= "entranceUnlock_absence_action_on";
		protected static final String PREF_ENTRANCE_NAME_PREFIX 		= "entranceUnlock_door_name_";
		protected static final String PREF_ENTRANCE_EXTNUM_PREFIX 		= "entranceUnlock_door_extnum_";

		private static final String FMT_CALLNUM_ANSWERPHONE_ON 			= "*21*91%s***%s"; // 留守電あり
		private static final String FMT_CALLNUM_ANSWERPHONE_OFF 		= "*21***%s"; 	   // 留守電なし

		protected static final MakeCallAccountType DEFAULT_MAKECALL_ACCOUNT 	= MakeCallAccountType.PRIMARY;
		private static final String DEFAULT_UNLOCK_CALL_PREFIX 			= "*11";
		protected static final AbsenceAction DEFAULT_ABSENCE_ACTION 			= AbsenceAction.IGNORE;
		private static final boolean DEFAULT_SAVE_CALL_LOG 				= false;
		private static final boolean DEFAULT_ABSENCE_ACTION_ON 			= false;

		public enum AbsenceAction {
			IGNORE,
			ANSWERPHONE;

			private static String[] ABSENCEACTION_NAMES = DranoRelApp.getInstance()
					.getResources().getStringArray(jp.dranorel.R.array.settings_entranceUnlockAbsenceAction_names);

			public String getDisplayName() {
				if (ordinal() < ABSENCEACTION_NAMES.length) {
					return ABSENCEACTION_NAMES[ordinal()];
				} else {
					return "";
				}
			}
		}

		public static boolean isEnable() {
		    return (PackageUtils.isFunctionEnabled(PackageUtils.Function.ENTRANCE_UNLOCK)
                    && !TextUtils.isEmpty(getPrefix()));
		}

		public static String getAnswerPhoneNumber(String num, boolean useAnswerPhone) {
			String result = useAnswerPhone ? FMT_CALLNUM_ANSWERPHONE_ON : FMT_CALLNUM_ANSWERPHONE_OFF;
			return String.format(result, num, num);
		}

		public static String getPrefix() {
            return getSharedPreferences().getString(PREF_UNLOCK_CALL_PREFIX, DEFAULT_UNLOCK_CALL_PREFIX);
		}

		public static MakeCallAccountType getMakeCallAccount() {
			return MakeCallAccountType.valueOf(getSharedPreferences().getString(
					PREF_MAKECALL_ACCOUNT,	DEFAULT_MAKECALL_ACCOUNT.getValue()));
		}


		public static void execFromUnlockUa(final Context context, final jp.dranorel.asynctask.ResultListener<UserAgent> listener) {

			final SipdroidEngine engine = Receiver.engine();

			if (engine == null) {
				return; // engine 未取得
			}

			MakeCallAccountType makeCallType = getMakeCallAccount();
			switch(makeCallType){
			case ASK: {
				final UserAgent primaryUa 	= engine.getActivePrimaryUa();
				final UserAgent secondaryUa = engine.getActiveSecondaryUa();

				// ダイアログでアカウント選択後にlistener呼び出し
				StringBuilder sb = new StringBuilder();
				sb.append(context.getString(jp.dranorel.R.string.settings_call1st_account));
				if (primaryUa != null && primaryUa.getUaProfile() != null) {
					sb.append("(").append(primaryUa.getUaProfile().username).append(")");
				}
				final String account1str = sb.toString();

				sb.setLength(0);
				sb.append(context.getString(jp.dranorel.R.string.settings_call2nd_account));
				if (secondaryUa != null && secondaryUa.getUaProfile() != null) {
					sb.append("(").append(secondaryUa.getUaProfile().username).append(")");
				}
				final String account2str = sb.toString();

				new AlertDialog.Builder(context)
						.setTitle(jp.dranorel.R.string.dialog_ttl_select_account)
						.setItems(new CharSequence[] {account1str, account2str}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UserAgent ua = null;
								switch (which) {
									case 0:
										ua = primaryUa;
										break;
									case 1:
										ua = secondaryUa;
										break;
								}
								listener.onResultsSucceded(ua);
							}
						})
						.create().show();
				break;
			}
			case PRIMARY:
				listener.onResultsSucceded(engine.getActivePrimaryUa());
				break;
			case SECONDARY:
				listener.onResultsSucceded(engine.getActiveSecondaryUa());
				break;
			}
		}

		/**
		 * 応答なし時のアクション設定
		 * ※ 設定値が不正なときは初期値(無視)
		 *
		 * @return AbsenceAction
		 */
		public static AbsenceAction getAbsenceAction() {
			String actionName = getSharedPreferences().getString(PREF_ABSENCE_ACTION, DEFAULT_ABSENCE_ACTION.name());
			try{
				return AbsenceAction.valueOf(actionName);
			}catch (Exception e) {
				return DEFAULT_ABSENCE_ACTION;
			}
		}

		public static boolean isAbsenceActionOn() {
			return getSharedPreferences().getBoolean(PREF_ABSENCE_ACTION_ON, DEFAULT_ABSENCE_ACTION_ON);
		}

		public static void setAbsenceActionOn(boolean on) {
			getSharedPreferences().edit().putBoolean(PREF_ABSENCE_ACTION_ON, on).apply();
		}

		/**
		 * 開錠番号通話の履歴を保存するか
		 * @return true is save.
		 */
		public static boolean isSaveCallLog() {
			return getSharedPreferences().getBoolean(PREF_SAVE_CALL_LOG, DEFAULT_SAVE_CALL_LOG);
		}

		/**
		 * ドア情報の取得
		 *
		 * @param index 登録対象No
		 * @return      ドア情報
		 */
		public static EntranceData getEntranceData(final int index) {
			final Context ctx = DranoRelApp.getInstance();
			final SharedPreferences pref = getSharedPreferences();
			final String BLANK = "";
			final String DEF_NAME = ctx.getString(jp.dranorel.R.string.entranceUnlockDoorName, index);

			String name, extNum;

			name   = pref.getString(PREF_ENTRANCE_NAME_PREFIX + index,   DEF_NAME);
			extNum = pref.getString(PREF_ENTRANCE_EXTNUM_PREFIX + index, BLANK);

			return new EntranceData(name, extNum);
		}

		/**
		 * ドア情報の取得
		 *
		 * @param extNum 内線番号
		 * @return 　　　ドア情報
		 */
		public static EntranceData getEntranceData(String extNum) {
			if (TextUtils.isEmpty(extNum)) {
				return null;
			}
			EntranceData data;
			for (int i = 1; i <= MAX_DOOR_COUNT; i++) {
				data = getEntranceData(i);
				if (data == null) {
					continue;
				}
				if (extNum.equals(data.getExtNum())) {
					return data;
				}
			}
			return null;
		}

        /**
         * 設定にある開錠番号か判定
         *
         * @param number 発信番号
         * @return true is 設定値と一致する
         */
        public static boolean isEntranceUnlockCall(String number) {
            //機能が無効のとき
            if(!isEnable()) {
                return false;
            }

            //番号が空のとき
            if(TextUtils.isEmpty(number)){
                return false;
            }

            //prefixと一致しない
            if (!number.startsWith(getPrefix())) {
                return false;
            }

            //内線番号で一致しない(エントランス開錠の登録内線番号に入ってないとき)
            EntranceData entranceData = getEntranceData(number.substring(getPrefix().length()));

            if (entranceData == null || TextUtils.isEmpty(entranceData.getExtNum())) {
                return false;
            }

            return true;
        }
    }

}
