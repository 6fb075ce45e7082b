/*
 * Defines the phone app's settings screen and, in the nested Phone class, the string keys and
 * default values for its stored settings. The code here holds no instance state and runs no logic
 * beyond two small enum helpers. Most settings come as a PREF_ key with a matching DEFAULT_ value.
 * Account settings repeat per account: keys with no suffix belong to the first account, keys
 * ending in "2" or "_2" to the second, and keys containing "_3g" to the global (mobile network)
 * side. MakeCallAccountType selects which of those accounts places an outgoing call.
 */
package jp.dranorel.preference;
import android.preference.PreferenceActivity;
import jp.dranorel.PackageUtils;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import org.dratevan.sip.provider.SipStack;

/**
 * Settings screen built on PreferenceActivity; it also takes callbacks from the chat server
 * settings dialog through the listener interface it implements.
 */
public class MotSettings extends PreferenceActivity
		implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {

	/** アカウント指定選択タイプの定義 */
	public enum MakeCallAccountType {
		/** プライマリアカウント(1系の固定) */
		PRIMARY,
		/** セカンダリアカウント(2系の固定) */
		SECONDARY,
		/** 発信時に選択 */
		ASK;

		/**
		 * Every constant name is already upper case, so the result always equals name(), for
		 * example ASK gives "ASK".
		 */
		public String getValue() {
			return name().toUpperCase();
		}
	}

	/**
	 * Static holder of setting keys and defaults only; nothing in it needs an instance.
	 */
	public static class Phone {

		/** 着信拒否の方式 */
		public enum CallRejectMode {
			/**
			 * PBX comes first and is also the fallback value of fromValue.
			 */
			PBX,
			MOBILE;

			/** 文字列を判別して返す(不明な値は PBX) */
			public static CallRejectMode fromValue(String s) {
				// Matches case-insensitively against each constant name, so "mobile" gives MOBILE.
				// A null or unmatched string such as "abc" fails every equalsIgnoreCase test and
				// falls through to PBX.
				for (CallRejectMode mode : values()) {
					if (mode.name().equalsIgnoreCase(s)) {
						return mode;
					}
				}
				return PBX;
			}
		}

		/**
		 * PREF_ONETOUCH_KEY_PREFIX is declared further down, but the qualified name makes this
		 * forward reference legal. Both values are constant expressions, so this one folds to
		 * "onetouch_type_" at compile time and is never left null.
		 */
		public static final String PREF_ONETOUCH_TYPE_PREFIX = Phone.PREF_ONETOUCH_KEY_PREFIX + "type_";
		public static final String PREF_ONETOUCH_MANUAL_PREFIX = Phone.PREF_ONETOUCH_KEY_PREFIX + "manual_num_";
		public static final String PREF_ONETOUCH_MANUAL_NAME_PREFIX = Phone.PREF_ONETOUCH_KEY_PREFIX + "manual_name_";
		public static final String PREF_ONETOUCH_PICKUP_PREFIX = Phone.PREF_ONETOUCH_KEY_PREFIX + "pickup_";
		public static final String PREF_ONETOUCH_REC_PREFIX = Phone.PREF_ONETOUCH_KEY_PREFIX + "rec_";
		/**
		 * Read together with DEFAULT_PUSH_HEARTBEAT_PERIOD, which is stored as the string "0"
		 * rather than an int.
		 */
		public static final String PREF_PUSH_HEARTBEAT_PERIOD = "heartbeat_period";
		/** 発信処理に使用する SIP アカウント */
		protected static final String PREF_MAKECALL_ACCOUNT = "phone_makecall_account";
		private static final String PREF_CHECK_MAKECALL_ACCOUNT_REGSTAT = "phone_makecall_check_regStat";

		/** デフォルト値: 発信用 WiFi [強制使用/自動選択] */
		private static final boolean DEFAULT_FORCE_LOCALWIFI2 = false;
		/** デフォルト値: ジッタバッファサイズ */
		static final String DEFAULT_JITTERBUF_SIZE = "0";

		/** デフォルト値: プッシュのハートビート周期 */
		public static final String DEFAULT_PUSH_HEARTBEAT_PERIOD = "0";

		/** コーデック */
		public static final String PREF_CODECS = "codecs_new";
		/**
		 * Credentials and server keys come in four variants: first account, second account ("2"),
		 * first account global ("_3g"), and second account global ("_3g2"). Any new account
		 * setting needs all four keys to stay consistent.
		 */
		public static final String PREF_USERNAME = "username";
		protected static final String PREF_USERNAME_2 = "username2";
		public static final String PREF_USERNAME_3G = "username_3g";
		protected static final String PREF_USERNAME_3G_2 = "username_3g2";
		public static final String PREF_PASSWORD = "password";
		protected static final String PREF_PASSWORD_2 = "password2";
		public static final String PREF_PASSWORD_3G = "password_3g";
		protected static final String PREF_PASSWORD_3G_2 = "password_3g2";
		public static final String PREF_SERVER = "server";
		protected static final String PREF_SERVER_2 = "server2";
		public static final String PREF_SERVER_3G = "server_3g";
		protected static final String PREF_SERVER_3G_2 = "server_3g2";
		private static final String PREF_DOMAIN = "domain";
		private static final String PREF_DOMAIN_3G = "domain_3g";
		private static final String PREF_FROMUSER = "fromuser";
		private static final String PREF_FROMUSER_3G = "fromuser_3g";
		public static final String PREF_TENANTCODE = "tenantCode";
		protected static final String PREF_TENANTCODE_2 = "tenantCode_2";
		/**
		 * Enable flags for the global and local paths of each account. With the defaults further
		 * down, only the first account's global path ("3g") is on at start.
		 */
		public static final String PREF_GLOBAL1 = "3g";
		public static final String  PREF_LOCAL1 = "wlan";
		protected static final String PREF_GLOBAL2 = "3g2";
		protected static final String PREF_LOCAL2 = "wlan2";

		public static final String PREF_OUTGOING_FROM_MOBILEPHONE_APP = "pref";

		public static final String PREF_FORCE_LOCALWIFI = "force_localwifi";

		public static final String PREF_DBVOLUME = "dbvolume";
		public static final String PREF_EARGAIN = "eargain";
		public static final String PREF_HEARGAIN = "heargain";
		public static final String PREF_MICGAIN =  "micgain";
		public static final String PREF_HMICGAIN = "hmicgain";
		/**
		 * A float default, unlike most defaults here, which are strings or booleans.
		 */
		public static final float DEFAULT_MICGAIN = 20.0f;

		/** デフォルト値 */
		protected static String DEFAULT_ANSWER_WHILE_IP_TALKING;
		/**
		 * Stored under PREF_PUSHCALL_CALLING_TIMEOUT on the next line.
		 */
		private static final int DEFAULT_PUSHCALL_CALLING_TIMEOUT = 150;
		protected static final String PREF_PUSHCALL_CALLING_TIMEOUT = "pushcallCallingTimeout";

		/** デフォルト値: 発信時に選択 */
		public static final MakeCallAccountType DEFAULT_MAKECALL_ACCOUNT = MakeCallAccountType.ASK;

		protected static final String PREF_DISPLAYNAME = "displayName";
		protected static final String PREF_DISPLAYNAME_2 = "displayName2";
		protected static final String PREF_PORT = "port";
		protected static final String PREF_PORT_2 = "port2";
		protected static final String PREF_PORT_3G = "port_3g";
		protected static final String PREF_PORT_3G_2 = "port_3g2";
		protected static final String PREF_PORT_HTTP = "port_http";
		protected static final String PREF_PORT_HTTP_2 = "port_http_2";
		protected static final String PREF_PORT_HTTP_3G = "port_http_3g";
		protected static final String PREF_PORT_HTTP_3G_2 = "port_http_3g2";
		protected static final String PREF_PROTOCOL_1 = "protocol_1";
		protected static final String PREF_PROTOCOL_2 = "protocol_2";
		protected static final String PREF_PROTOCOL_HTTP = "protocol_http";
		protected static final String PREF_PROTOCOL_HTTP_2 = "protocol_http_2";
		protected static final String PREF_PROTOCOL_HTTP_3G = "protocol_http_3g";
		protected static final String PREF_PROTOCOL_HTTP_3G_2 = "protocol_http_3g2";

		/** セットモードの利用可否 */
		private static final String PREF_SETMODE = "setmode";
		/**
		 * The OLD* keys below keep the ringer, vibration and silent-mode state from before set
		 * mode is switched, so that state can be put back later. Their defaults are all false or
		 * 0.
		 */
		private static final boolean DEFAULT_SETMODE = false;
		/** セットモード利用可否の旧フラグ */
		public static final String PREF_OLDVALID = "oldvalid";
		/** セットモード切替前の着信動作 */
		public static final String PREF_OLDRING = "oldring";
		/** セットモード切替前のバイブレーション動作 */
		public static final String PREF_OLDVIBRATE = "oldvibrate";
		/** セットモード切替前のバイブレーション動作2 */
		public static final String PREF_OLDVIBRATE2 = "oldvibrate2";
		/** セットモード切替前のサイレントモード設定 */
		public static final String PREF_OLDPOLICY = "oldpolicy";
		/**
		 * The default values for the saved pre-set-mode state.
		 */
		public static final boolean DEFAULT_OLDVALID = false;
		public static final int DEFAULT_OLDRING = 0;
		public static final int DEFAULT_OLDVIBRATE = 0;
		public static final int DEFAULT_OLDVIBRATE2 = 0;
		public static final int DEFAULT_OLDPOLICY = 0;

		public static final String PREF_SIPRINGTONE = "sipringtone";
		/** 内線着信時の呼び出し音 */
		public static final String PREF_SIPRINGTONE_EXT = "sipringtone_ext";

		// 内線番号別の呼び出し音設定
		public static final int SIPRINGTONE_EXTNUM_CNT = 6;
		/**
		 * Per-extension ringtones pair an "ext_num_" key with a "sipringtone_ext_" key.
		 * SIPRINGTONE_EXTNUM_CNT is the number of such entries, and an empty default number means
		 * no extension is assigned.
		 */
		static final String PREF_SIPRINGTONE_EXTNUM_NUMBER_PREFIX = "ext_num_";
		public static final String PREF_SIPRINGTONE_EXTNUM_RINGTONE_PREFIX = "sipringtone_ext_";
		static final String DEFAULT_SIPRINGTONE_EXTNUM_NUMBER = "";

		private static final String PREF_RINGTONE_FROM_BT_HEADSET = "ringtone_from_bt_headset";
		private static final boolean DEFAULT_RINGTONE_FROM_BT_HEADSET = false;
		private static final String PREF_USE_CUSTOM_RINGTONE = "useCustomeRingtone";
		private static final boolean DEFAULT_USE_CUSTOM_RINGTONE = false;
		private static final String PREF_CHECK_POLICY_TO_SILENCE_RINGTONE = "checkPolicyToSilenceRingtone";

		/** ワンタッチボタン設定キーの接頭辞 */
		public static final String PREF_ONETOUCH_KEY_PREFIX = "onetouch_";
		/**
		 * These prefixes repeat the literal "onetouch_" instead of building on
		 * PREF_ONETOUCH_KEY_PREFIX. Changing that prefix would move the type, manual, pickup and
		 * rec keys but not these two.
		 */
		private static final String PREF_ONETOUCH_RECNUM_PREFIX = "onetouch_rec_number_";
		private static final String PREF_ONETOUCH_FWDNUM_PREFIX = "onetouch_forward_number_";

		/**
		 * Number of one-touch buttons; it has the same value as SIPRINGTONE_EXTNUM_CNT but is set
		 * separately.
		 */
		public static final int ONETOUCH_KEY_COUNT = 6;

		/** ライン機能 */
		protected static final String PREF_LINEKEY_ENABLED = "LINEKEY_enabled";
		public static final boolean DEFAULT_LINEKEY_ENABLED = false;
		protected static final String PREF_MWI_ENABLED = "MWI_enabled";

		private static final String PREF_PHONE_ON = "on";
		private static final boolean DEFAULT_PHONE_ON = false;

		/** OPTIONS 送信周期 */
		public static final String PREF_OPTION_PERIOD = "option_period";
		/** REGISTER 周期 */
		protected static final String PREF_REGISTER_PERIOD = "register_period";
		/** SUBSCRIBE 周期 */
		protected static final String PREF_SUBSCRIBE_PERIOD = "subscribe_period";
		// 再登録/再購読の周期は1200秒毎とする
		protected static final String DEFAULT_REGISTER_PERIOD = "1200";
		/**
		 * Both periods are kept as the string "1200" (seconds, per the comment above), matching
		 * string-valued storage rather than int.
		 */
		protected static final String DEFAULT_SUBSCRIBE_PERIOD = "1200";

		protected static final String PREF_AUTO_HEADSET = "auto_headset";
		protected static final String PREF_AUTO_ON = "auto_on";
		protected static final String PREF_ANSWER_MOTION = "answer_motion";
		protected static final String PREF_ENDCALL_MOTION = "endcall_motion";
		protected static final String PREF_ANSWER_WHILE_IP_TALKING = "answer_while_ip_talking";
		protected static final String PREF_ANSWER_WHILE_PSTN_TALKING = "answer_while_pstn_talking";
		protected static final String PREF_ERASE_AFTER_CALL = "erase_after_call";

		/**
		 * Keys for automatically cancelling call rejection and for how long to wait before doing
		 * so.
		 */
		private static final String PREF_CALLREJECT_AUTO_CANCEL_ENABLE = "callReject_enable_autoCancel";
		private static final String PREF_CALLREJECT_AUTO_CANCEL_INTERVAL = "callReject_autoCancel_interval";
		static final String PREF_CALLREJECT_MODE = "reject_mode";
		/**
		 * A blank static final, so Java requires it to be assigned exactly once in a static
		 * initializer of Phone before the class can be used.
		 */
		static final CallRejectMode DEFAULT_CALLREJECT_MODE;

		public static final String PREF_ENABLED_PUSH = "enabled_pushcall";
		public static final String PREF_ACTIVATE_WHEN_PUSHCALL_RECEIVED = "activate_when_incoming_pushcall";
		public static final String PREF_IGNORE_INVITE_WHEN_USING_PUSHCALL = "ignore_invite_packet_when_using_pushcall";
		/**
		 * Push-call handling ignores incoming INVITE packets by default.
		 */
		private static final boolean DEFAULT_IGNORE_INVITE_WHEN_USING_PUSHCALL = true;

		/** 外線着信拒否可否 */
		private static final boolean DEFAULT_REJECT_CALL = false;
		private static final String PREF_REJECT_ANONYMOUS = "reject_anonymous";
		/**
		 * Reject number and reject type are prefixes, so each listed entry gets its own derived
		 * key.
		 */
		protected static final String PREF_REJECT_NUM_PREFIX = "reject_number";
		protected static final String PREF_REJECT_TYPE_PREFIX = "reject_type";
		static final String PREF_SHOW_REJECTCALL_BTN = "showRejectCallBtn";

		/** 話中ログ保存の可否 */
		static final String PREF_SAVE_BUSYLOG = "saveBusyLog";
		/** 着信拒否ログ保存の可否 */
		static final String PREF_SAVE_REJECTEDLOG = "saveRejectedLog";
		/** 着信拒否ログ保存の可否フラグ */
		private static final boolean DEFAULT_SAVE_REJECTEDLOG = false;
		/** 話中ログ保存の可否フラグ */
		private static final boolean DEFAULT_SAVE_BUSYLOG = false;
		protected static final String PREF_SAVE_MOT_CALLLOG_ONLY = "saveMotCallLogOnly";
		/**
		 * By default only the app's own call log entries are saved.
		 */
		private static final boolean DEFAULT_SAVE_MOT_CALLLOG_ONLY = true;

		/** 近接センサーによる画面消灯 */
		protected static final String PREF_PROXIMITY_SCREEN_OFF_WAKE_LOCK = "proximityScreenOffWakeLock";
		/**
		 * The key names ("search", "caller_name") do not match the constant names; the stored data
		 * is found by the string value.
		 */
		public static final String PREF_DIAL_PREFIX = "search";
		public static final String PREF_ADD_DIAL_PREFIX_LENGTH = "search_length";
		public static final String PREF_CALLER_NUMBER_PREFIX = "caller_name";
		protected static final String PREF_CALLERSELECT_LENGTH = "caller_select_length";
		private static final String PREF_DISP_CALLERSELECT = "caller_select";
		private static final String PREF_DISP_PSTNCALL = "pstn_call";
		static final String PREF_FORCE_LOCALWIFI2 = "force_localwifi2";
		protected static final String PREF_USE_LANDSCAPE_SCREEN = "useLandscapeScreen";
		private static final boolean DEFAULT_USE_LANDSCAPE_SCREEN = false;
		private static final String PREF_SHOW_SETTINGS = "showSettings";
		private static final boolean DEFAULT_SHOW_SETTINGS = true;
		private static final String PREF_L_SCREENON = "l_screen_on";
		private static final boolean DEFAULT_L_SCREENON = false;
		/**
		 * Unlike the other PREF_ constants, this holds a value in the same "*2x" form as the
		 * forwarding codes below, not a storage key.
		 */
		private static final String PREF_CALLREJECT_PREFIX = "*28";
		public static final String PREF_ONETOUCH_REJECT_EXT_ACCOUNT_PREFIX = "reject_ext_acc_";
		/**
		 * Kept as the string "0" to match how the per-button reject account value is read.
		 */
		public static final String DEFAULT_ONETOUCH_REJECTEXT_ACCOUNT = "0";
		public static final String PREF_ONETOUCH_FWDTYPE_PREFIX = "onetouch_forward_type_";
		public static final String PREF_ONETOUCH_FWDCOND_PREFIX = "onetouch_forward_cond_";
		public static final String PREF_REJECT_EXTCALL_LOCAL = "reject_extcall_local";
		public static final String PREF_REJECT_EXTCALL_GLOBAL = "reject_extcall_global";
		public static final String PREF_REJECT_EXTCALL_LOCAL2 = "reject_extcall_local2";
		public static final String PREF_REJECT_EXTCALL_GLOBAL2 = "reject_extcall_global2";
		public static final String PREF_NOTIFY_WIFI_DISCONNECTION = "notifyWifiDisconn";
		private static final boolean DEFAULT_NOTIFY_WIFI_DISCONNECTION = false;
		static final String PREF_NOTIFY = "notify";
		private static final String PREF_INCOMING_NOTIFY_DISPTYPE = "incomingCallNotificationDisplayType";
		private static final String PREF_CHECK_USE_FULLSCREEN_INTENT = "checkUseFullscreenIntent";
		private static final String PREF_CHECK_ROLE_FOR_BLOCK_PSTNCALL = "checkRoleForBlockPstnCall";

		/**
		 * Defaults for the account path flags: only the first account's global path is enabled.
		 */
		public static final boolean DEFAULT_GLOBAL1 = true;
		public static final boolean DEFAULT_LOCAL1 = false;
		private static final boolean DEFAULT_GLOBAL2 = false;
		private static final boolean DEFAULT_LOCAL2 = false;

		/** デフォルト値: エコーキャンセラーの使用 */
		public static final boolean DEFAULT_USE_ECHO_CANCELLER = true;
		public static final String PREF_USE_ECHO_CANCELLER = "useEchoCanceller";
		/** デフォルト値: PCPI 番号の表示 */
		private static final boolean DEFAULT_VISIBLE_PCPI = false;
		protected static final String PREF_VISIBLE_PCPI = "visible_pcpinumber";

		/** デフォルト値: 外線発信プレフィックス */
		private static final String DEFAULT_PREFIX_PSTNCALL = "";
		protected static final String PREF_PREFIX_PSTNCALL = "prefix_pstn_call";
		/** デフォルト値: パークのプレフィックス */
		protected static final String DEFAULT_PREFIX_PARK = "6";
		protected static final String PREF_PREFIX_PARK = "prefix_park";
		/**
		 * Default feature codes: "*21" to "*24" for forwarding (unconditional, busy, no answer, no
		 * reply), and "*31" and "*32" for pickup.
		 */
		public static final String DEFAULT_PREFIX_FWD_UNCOND = "*21";
		public static final String DEFAULT_PREFIX_FWD_BUSY = "*22";
		public static final String DEFAULT_PREFIX_FWD_NOANS = "*23";
		public static final String DEFAULT_PREFIX_FWD_NOREPLY = "*24";
		public static final String DEFAULT_PREFIX_PICKUP_EXT = "*31";
		public static final String DEFAULT_PREFIX_PICKUP_OUT = "*32";

		private static final String PREF_DNS = "dns";
		private static final String PREF_DNS_STUN = "dns_stun";
		private static final String PREF_STUN_SERVER = "stun_server";
		private static final String PREF_STUN_SERVER_PORT = "stun_server_port";
		public static final String PREF_STUN = "stun";
		public static final String PREF_STUN_SELECT = "stun_select";

		public static final String PREF_SIPNAT_SELECT = "sipnat_select";
		/**
		 * Option values for PREF_SIPNAT_SELECT despite the DEFAULT_ names. DEFAULT_SIPNAT_SELECT
		 * is 0, which is the same value as DEFAULT_SIPNAT_NONE.
		 */
		public static final int DEFAULT_SIPNAT_NONE = 0;
		public static final int DEFAULT_SIPNAT_LTEONLY = 1;
		public static final int DEFAULT_SIPNAT_WIFIONLY = 2;
		public static final int DEFAULT_SIPNAT_ALWAYS = 3;
		public static final int DEFAULT_SIPNAT_SELECT = 0;

		private static final String PREF_MOVEHOME = "moveHome";

		protected static final String PREF_HIDEMENU = "hideMenuTab";
		private static final boolean DEFAULT_HIDEMENU = true;
		protected static final String PREF_UNACTIVATEMENU = "unactivateMenuButton_blueTheme";
		private static final boolean DEFAULT_UNACTIVATEMENU = false;
		static final String PREF_THEME = "theme";
		private static final String PREF_USE_VIAHEADER_RECEIVED = "useViaReceived";
		private static final boolean DEFAULT_USE_VIAHEADER_RECEIVED = true;

		protected static final String DEFAULT_TENANTCODE = "";
		protected static final String PREF_INCAMERA = "camera_type";
		private static final boolean DEFAULT_INCAMERA = false;
		protected static final String PREF_VIDEOMODE = "videoMode";

		/**
		 * Transport defaults: SIP uses "udp", and HTTP or HTTPS go with ports "18080" or "18090"
		 * respectively.
		 */
		private static final String DEFAULT_PROTOCOL_3G = "udp";
		public static final String DEFAULT_PROTOCOL_SIP = "udp";
		public static final String DEFAULT_PROTOCOL_HTTP = "http";
		public static final String DEFAULT_PROTOCOL_HTTPS = "https";
		public static final String DEFAULT_PORT_HTTP = "18080";
		public static final String DEFAULT_PORT_HTTPS = "18090";

		/**
		 * Concatenating with "" turns SipStack's default port into the String form used by the
		 * other port defaults.
		 */
		public static final String DEFAULT_PORT_SIP = ""
				+ SipStack.default_port;
		private static final String DEFAULT_PORT_3G = "" + SipStack.default_port;

		private static final String DEFAULT_USERNAME = "";
		private static final String DEFAULT_USERNAME_3G = "";
		private static final String DEFAULT_PASSWORD = "";
		private static final String DEFAULT_PASSWORD_3G = "";
		private static final String DEFAULT_FROMUSER = "";
		private static final String DEFAULT_FROMUSER_3G = "";

		/**
		 * Flag for handling a PSTN call-waiting situation; off by default.
		 */
		private static final String PREF_PSTN_CALLWAITING_HANDLING_FLG = "pstnCallWaitingHandlingFlg";
	    private static final boolean DEFAULT_PSTN_CALLWAITING_HANDLING_FLG = false;

		private static final boolean DEFAULT_STUN_SERVER_PORT_PLACEHOLDER_UNUSED = false;

	}

}
