/*
 * Keeps the chat feature's saved settings as static getters and setters over one SharedPreferences
 * store, so any code can read or write them without an Activity instance. Each getter pairs a key
 * with a default that is returned when nothing is stored, and each setter writes through apply().
 * The chat server URL is chosen in a fixed order: a reserve-check build, then the package type,
 * then the activation flag, then a stored address, and last the chosen ServerSelect entry.
 * MotCha's default server and ServerSelect's list are both fixed in static initializers from
 * PackageUtils.getPackageType(), and the list is built from the default server.
 */
package jp.dranorel.preference;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.dialog.ChatServerSettingsDialog;

/**
 * The Activity holds no state here; all settings access goes through the static nested MotCha
 * class, which reads and writes the shared store directly.
 */
public class MotSettings extends PreferenceActivity implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {

    /**
     * チャット設定
     */
    public static class MotCha {
        /** 設定キー: 認証時のユーザID */
        public static final String PREF_USER_ID = "motcha_userId";
        /** 設定キー: 認証時のユーザトークン */
        public static final String PREF_USER_TOKEN = "motcha_userToken";
        /** 設定キー: SMS認証時の国コード */
        private static final String PREF_USER_COUNTRY_CODE = "motcha_userCountryCode";
        /**
         * Resolved once, when MotCha is first loaded, so DranoRelApp.getInstance() must already
         * return the application at that point; a later resource change is not picked up until the
         * process restarts.
         */
        private static final String DEFAULT_USER_COUNTRY_CODE = DranoRelApp.getInstance().getString(jp.dranorel.R.string.DEFAULT_COUNTRY_CODE); // デフォルトの国コード
        /** 設定キー: SMS認証時の電話番号 */
        private static final String PREF_USER_TELNUM = "motcha_userTelNumber";
        /** 設定キー: ユーザ名 */
        private static final String PREF_USER_NAME = "motcha_userName";
        /** 設定キー: クラウドチャット認証時のユーザトークン */
        public static final String PREF_CLOUDUSER_TOKEN = "motcha_cloudUserToken";
        /** 設定キー: クラウドチャット認証時のユーザID */
        public static final String PREF_CLOUDUSER_ID = "motcha_cloudUserId";
        /** 設定キー: クラウドチャット認証時のユーザ名 */
        private static final String PREF_CLOUDUSER_NAME = "motcha_cloudUserName";
        /** 設定キー: サーバアドレス */
        protected static final String PREF_SERVER = "motchaServer";
        /** 設定キー: サーバ選択種別 */
        public static final String PREF_SERVER_SELECT = "motchaServerSelect";
        /** 設定キー: サーバタイムアウト */
        protected static final String PREF_SERVER_TIMEOUT = "motchaServerTimeout";
        /** 設定キー: プッシュ通知のトークン */
        private static final String PREF_USER_PUSH_TOKEN = "motcha_userPushToken";
        /** 設定: 通知関連の設定 */
        private static final String PREF_NOTIFICATION_LED = "motcha_notification_led";
        private static final String PREF_NOTIFICATION_VIBERATE = "motcha_notification_vibrate";
        private static final String PREF_NOTIFICATION_SOUND = "motcha_notification_sound";

        /** 設定キー: 最後に開いていた絵文字グループの番号 */
        private static final String PREF_EMOTICON_SELECTED_GROUPIDX = "motcha_emoticon_selectedGroupIdx";

        /** 設定キー: 利用アカウントを選択しているか */
        private static final String PREF_HAS_ACTIVATED = "motcha_hasActivated";
        /**
         * Until setHasActivatedFlg(true) is called, getChatServerUrl ignores any stored address or
         * server choice and uses DEFAULT_SERVER, outside the reserve-check and
         * OEM_ISLENET/OEM_TAYORERU branches.
         */
        private static final boolean DEFAULT_HAS_ACTIVATED = false;

        /**
         * 現在チャット機能ONにしているアカウントのタイプを格納する
         * どの種類のアカウントも選択されていない場合は
         * DEFAULT_ACTIVE_ACCOUNT_TYPE が採用される
         */
        private static final String PREF_ACTIVE_ACCOUNT_TYPE = "motcha_activeAccountType";
        /**
         * 0 is returned whenever the key has never been written, so callers cannot tell an unset
         * value from an explicit 0.
         */
        private static final int DEFAULT_ACTIVE_ACCOUNT_TYPE = 0;

        /**
         * apply() updates the in-memory values at once and writes to disk in the background, so a
         * read right after this call already sees the new flag.
         */
        public static void setHasActivatedFlg(boolean value) {
            getSharedPreferences().edit().putBoolean(PREF_HAS_ACTIVATED, value).apply();
        }

        public static boolean hasActiveted() {
            return getSharedPreferences().getBoolean(PREF_HAS_ACTIVATED, DEFAULT_HAS_ACTIVATED);
        }

        public static int getActiveAccountType() {
            return getSharedPreferences().getInt(PREF_ACTIVE_ACCOUNT_TYPE, DEFAULT_ACTIVE_ACCOUNT_TYPE);
        }

        public static void setActiveAccountType(int type) {
            getSharedPreferences().edit().putInt(PREF_ACTIVE_ACCOUNT_TYPE, type).apply();
        }

        /**
         * Defaults to group 0 when nothing was saved; no range check is made, so a stored index
         * larger than the current group count is returned unchanged.
         */
        public static int getLastEmoticonGroupIdx() {
            return getSharedPreferences().getInt(PREF_EMOTICON_SELECTED_GROUPIDX, 0);
        }

        public static void setLastEmoticonGroupIdx(int idx) {
            getSharedPreferences().edit().putInt(PREF_EMOTICON_SELECTED_GROUPIDX, idx).apply();
        }
        
        /**
         * Returns an empty string, not null, when no token has been stored, so callers should test
         * with isEmpty rather than a null check.
         */
        public static String getPushToken() {
            return getSharedPreferences().getString(PREF_USER_PUSH_TOKEN, "");
        }

        public static void setPushToken(String token) {
            getSharedPreferences().edit().putString(PREF_USER_PUSH_TOKEN, token).apply();
        }

        /**
         * The SMS, PBX and cloud chat authentication flags are stored under separate keys; setting
         * one never clears the others.
         */
        private static final boolean DEFAULT_SMS_SUCCESS_AUTH = false;
        /** 設定キー: SMS認証に成功したか */
        private static final String PREF_SMS_SUCCESS_AUTH = "sms_success_auth";
        /**
         * SMS認証に成功したか
         * @return
         *  true=認証済み false=未認証
         */
        public static boolean isSmsAuthSuccess() {
            return getSharedPreferences().getBoolean(PREF_SMS_SUCCESS_AUTH, DEFAULT_SMS_SUCCESS_AUTH);
        }

        /**
         * SMS認証の成功/失敗を設定する
         * @param flg
         *  true=認証成功 false=認証失敗
         */
        public static void setSmsAuthSuccess(boolean flg) {
            getSharedPreferences().edit().putBoolean(PREF_SMS_SUCCESS_AUTH, flg).apply();
        }

        /**
         * IP-PBX移行処理を行ったか
         */
        private static final boolean DEFAULT_SMS_MIGRATED_TO_PBX = false;
        /** 設定キー: IP-PBX移行処理を実行したか */
        private static final String PREF_SMS_MIGRATED_TO_PBX = "sms_migrated_to_pbx";
        /**
         * Reads false until setSmsMigratedToPbx(true) has been called once, and the value persists
         * across restarts like every other key here.
         */
        public static boolean isSmsMigratedToPbx() {
            return getSharedPreferences().getBoolean(PREF_SMS_MIGRATED_TO_PBX, DEFAULT_SMS_MIGRATED_TO_PBX);
        }
        public static void setSmsMigratedToPbx(boolean flag) {
            getSharedPreferences().edit().putBoolean(PREF_SMS_MIGRATED_TO_PBX, flag).apply();
        }

        private static final boolean DEFAULT_PBX_SUCCESS_AUTH = false;
        /** 設定キー: PBX認証に成功したか */
        private static final String PREF_PBX_SUCCESS_AUTH = "pbx_success_auth";
        /**
         * PBX認証に成功したか
         * @return
         *  true=認証済み false=未認証
         */
        public static boolean isPbxAuthSuccess() {
            return getSharedPreferences().getBoolean(PREF_PBX_SUCCESS_AUTH, DEFAULT_PBX_SUCCESS_AUTH);
        }

        /**
         * PBX認証の成功/失敗を設定する
         * @param flg
         *  true=認証成功 false=認証失敗
         */
        public static void setPbxAuthSuccess(boolean flg) {
            getSharedPreferences().edit().putBoolean(PREF_PBX_SUCCESS_AUTH, flg).apply();
        }

        private static final boolean DEFAULT_CLOUD_SUCCESS_AUTH = false;
        /** 設定キー: クラウドチャット認証に成功したか */
        private static final String PREF_CLOUD_SUCCESS_AUTH = "cloud_success_auth";
        /**
         * クラウドチャット認証に成功したか
         * @return
         *  true=認証済み false=未認証
         */
        public static boolean isCloudAuthSuccess() {
            return getSharedPreferences().getBoolean(PREF_CLOUD_SUCCESS_AUTH, DEFAULT_CLOUD_SUCCESS_AUTH);
        }

        /**
         * クラウドチャット認証の成功/失敗を設定する
         * @param flg
         *  true=認証成功 false=認証失敗
         */
        public static void setCloudAuthSuccess(boolean flg) {
            getSharedPreferences().edit().putBoolean(PREF_CLOUD_SUCCESS_AUTH, flg).apply();
        }

        /** ユーザトークン */
        public static String getUserToken() {
            // The account string getters in MotCha return "" instead of null for an absent key,
            // except getCountryCode, which falls back to DEFAULT_USER_COUNTRY_CODE.
            return getSharedPreferences().getString(PREF_USER_TOKEN, "");
        }
        /** ユーザトークン */
        public static void setUserToken(String token) {
            getSharedPreferences().edit().putString(PREF_USER_TOKEN, token).apply();
        }
        /** ユーザID(チャット用) */
        public static String getUserId() {
            return getSharedPreferences().getString(PREF_USER_ID, "");
        }
        /** ユーザID(チャット用) */
        public static void setUserId(String userId) {
            getSharedPreferences().edit().putString(PREF_USER_ID, userId).apply();
        }
        /** ユーザ名 */
        public static String getUserName() {
            return getSharedPreferences().getString(PREF_USER_NAME, "");
        }
        /** ユーザ名 */
        public static void setUserName(String name) {
            getSharedPreferences().edit().putString(PREF_USER_NAME, name).apply();
        }

        /** 国コード */
        public static String getCountryCode() {
            return getSharedPreferences().getString(PREF_USER_COUNTRY_CODE, DEFAULT_USER_COUNTRY_CODE);
        }

        /** 国コード */
        public static void setCountryCode(String countryCode) {
            getSharedPreferences().edit().putString(PREF_USER_COUNTRY_CODE, countryCode).apply();
        }

        /** SMSユーザの電話番号 */
        public static String getSmsTelNum() {
            return getSharedPreferences().getString(PREF_USER_TELNUM, "");
        }
        /** SMSユーザの電話番号 */
        public static void setSmsTelNum(String number) {
            getSharedPreferences().edit().putString(PREF_USER_TELNUM, number).apply();
        }
        /** クラウドチャットユーザトークン */
        public static String getCloudUserToken() {
            return getSharedPreferences().getString(PREF_CLOUDUSER_TOKEN, "");
        }
        /** クラウドチャットユーザトークン */
        public static void setCloudUserToken(String token) {
            getSharedPreferences().edit().putString(PREF_CLOUDUSER_TOKEN, token).apply();
        }
        /** ユーザID(クラウドチャット用) */
        public static String getCloudUserId() {
            return getSharedPreferences().getString(PREF_CLOUDUSER_ID, "");
        }
        /** ユーザID(クラウドチャット用) */
        public static void setCloudUserId(String userId) {
            getSharedPreferences().edit().putString(PREF_CLOUDUSER_ID, userId).apply();
        }
        /** クラウドチャットユーザ名 */
        public static String getCloudUserName() {
            return getSharedPreferences().getString(PREF_CLOUDUSER_NAME, "");
        }
        /** クラウドチャットユーザ名 */
        public static void setCloudUserName(String name) {
            getSharedPreferences().edit().putString(PREF_CLOUDUSER_NAME, name).apply();
        }
        /** サーバ選択種別 */
        public static void setServerSelect(ServerSelect select) {
            // Stores the entry's key, such as "#2", not its URI, so the URI is looked up again
            // from SELECTABLE_LIST on each read; select must not be null.
            getSharedPreferences().edit().putString(PREF_SERVER_SELECT, select.getKey()).apply();
        }
        /**
         * With no stored key, the default key comes from the entry whose URI equals
         * DEFAULT_SERVER. In the default package branch, DEFAULT_SERVER is MOTCHA_SRV_2 and the
         * list holds #1 and #2, so "#2" is used. A stored key that is no longer in the list falls
         * back to the first entry.
         */
        public static ServerSelect getServerSelect() {
            SharedPreferences pref = getSharedPreferences();
            return ServerSelect.fromKey(
                    pref.getString(PREF_SERVER_SELECT, getDefaultServerSelect().getKey()));
        }
        /**
         * fromUri returns the first list entry when no URI matches, so this never returns null;
         * for OEM_ADJUST_ONE or OEM_MEGA, DEFAULT_SERVER is MOTCHA_SRV_1, which matches entry #1.
         */
        public static ServerSelect getDefaultServerSelect() {
            return ServerSelect.fromUri(DEFAULT_SERVER);
        }
        /** サーバアドレス */
        public static void setServerAddress(String server) {
            getSharedPreferences().edit().putString(PREF_SERVER, server).apply();
        }
        /**
         * An empty result means no explicit address, and getChatServerUrl then uses the selected
         * ServerSelect URI instead.
         */
        public static String getServerAddress() {
            return getSharedPreferences().getString(PREF_SERVER, "");
        }
        /** デフォルトのサーバ */
        private static String DEFAULT_SERVER;
        /**
         * Used both as a default server and as the URI of selectable entry #1, so changing it
         * changes both.
         */
        public static final String MOTCHA_SRV_1 = "chat1.example:443";
        private static final String MOTCHA_SRV_2 = "chat2.example";

        static {
            // パッケージ毎にデフォルトのサーバを決める
            switch (PackageUtils.getPackageType()) {
                // Only OEM_ADJUST_ONE and OEM_MEGA get MOTCHA_SRV_1; OEM_BELLTECHNOS and every
                // unlisted package type get MOTCHA_SRV_2.
                case OEM_ADJUST_ONE:
                case OEM_MEGA:
                    DEFAULT_SERVER = MOTCHA_SRV_1;
                    break;
                case OEM_ISLENET:
                case OEM_TAYORERU:
                    DEFAULT_SERVER = "push.example:443";
                    break;
                case OEM_BELLTECHNOS:
                    DEFAULT_SERVER = MOTCHA_SRV_2;
                    break;
                default:
                    DEFAULT_SERVER = MOTCHA_SRV_2;
            }
        }
        /**
         * Returns a full URL or "". Reserve-check builds use MelriNor's address. OEM_ISLENET
         * and OEM_TAYORERU always use DEFAULT_SERVER. Other builds use DEFAULT_SERVER before
         * activation, and after activation the stored address, or the selected entry's URI if no
         * address is stored.
         */
        public static String getChatServerUrl() {
            String host;
            // In this branch, MelriNor's address is used regardless of activation or stored
            // settings, and only the scheme prefix below is added to it.
            if (PackageUtils.isMelriNorApp()) {
                host = MelriNor.getChatServerAddr();
            } else {
                switch (PackageUtils.getPackageType()) {
                    case OEM_ISLENET:
                    case OEM_TAYORERU:
                        host = DEFAULT_SERVER;
                        break;
                    default:
                        // アカウント未選択ならデフォルトのサーバ
                        if (!hasActiveted()) {
                            host = DEFAULT_SERVER;
                            break;
                        }

                        // サーバアドレスが設定されていればそれを使う
                        SharedPreferences pref = getSharedPreferences();
                        // A non-empty stored address overrides the server selection entirely, even
                        // if it differs from every selectable URI.
                        host = getServerAddress();
                        // TextUtils.isEmpty treats null and "" alike, so either one falls through
                        // to the selection.
                        if (TextUtils.isEmpty(host)) {
                            // 選んだ種別に対応するサーバアドレスを出す
                            host = getServerSelect().getUri();
                        }
                        break;
                }
            }

            StringBuilder buf = new StringBuilder();
            if (!TextUtils.isEmpty(host)) {
                // The prefix test is case-sensitive and checks only these two lowercase schemes.
                if (!(host.startsWith("https://") || host.startsWith("http://"))) {
                    // スキームがない場合は https:// を先頭に付ける
                    buf.append("https").append("://");
                }

                buf.append(host);
            }
            return buf.toString();
        }
        /** サーバタイムアウトのデフォルト値 */
        protected static final int DEFAULT_SERVER_TIMEOUT = 20;
        /** サーバのタイムアウト */
        public static int getChatServerTimeout() {
            SharedPreferences pref = getSharedPreferences();
            // The timeout is stored as a string, so it is parsed here; a missing key yields "20",
            // which parses to 20.
            String value = pref.getString(PREF_SERVER_TIMEOUT, String.valueOf(DEFAULT_SERVER_TIMEOUT));
            int timeout = DEFAULT_SERVER_TIMEOUT;
            try {
                // Any value that does not parse as an int, such as "" or "abc", leaves timeout at
                // DEFAULT_SERVER_TIMEOUT. No range check is applied, so 0 or a negative number is
                // returned as stored.
                timeout = Integer.valueOf(value);
            } catch (Exception e) {

            }
            return timeout;
        }

        /**
         * Evaluated once at class load: "1" when the CHAT function is unavailable, otherwise "0".
         * It is kept as a string to match the string value stored under PREF_FIRST_ACCOUNT_TYPE.
         */
        protected static final String DEFAULT_FIRST_ACCOUNT_TYPE = !PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT) ?
                String.valueOf(1) : String.valueOf(0);
        /** 設定キー: 最初に利用するアカウント種別 */
        public static final String PREF_FIRST_ACCOUNT_TYPE = "motcha_firstAccountType";
        /**
         * 最初に利用したいサービスの種別を取得する
         * チャットとクラウドチャットの両方が利用可能な場合のみ設定値を返す
         * @return アカウント種別の文字列。それ以外はDEFAULT_FIRST_ACCOUNT_TYPEを返す。
         */
        public static String getFirstAccountType() {
            // Counts how many of CHAT and CLOUD_CHAT are available. The saved choice is read only
            // when the count is 2, because only then are there two services to choose between.
            int accountNum = 0;
            if (PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT)) {
                accountNum++;
            }

            if (PackageUtils.isFunctionAvailable(PackageUtils.Function.CLOUD_CHAT)) {
                accountNum++;
            }

            if (accountNum == 2) {
                return getSharedPreferences().getString(PREF_FIRST_ACCOUNT_TYPE, DEFAULT_FIRST_ACCOUNT_TYPE);
            }

            // With one or no functions available, the stored value is ignored; for example, a
            // build with only CLOUD_CHAT gets "1" even if "0" was saved.
            return DEFAULT_FIRST_ACCOUNT_TYPE;
        }

        /**
         * All three notification switches default to true, so LED, vibration and sound are all on
         * until the user turns them off.
         */
        public static boolean isNotificationLedOn() {
            return getSharedPreferences().getBoolean(PREF_NOTIFICATION_LED, DEFAULT_NOTIFICATION_LED);
        }

        public static boolean isNotificationVibrateOn() {
            return getSharedPreferences().getBoolean(PREF_NOTIFICATION_VIBERATE, DEFAULT_NOTIFICATION_VIBRATE);
        }

        public static boolean isNotificationSoundOn() {
            return getSharedPreferences().getBoolean(PREF_NOTIFICATION_SOUND, DEFAULT_NOTIFICATION_SOUND);
        }

        /**
         * These are compile-time constants, so the getters above can use them even though they are
         * declared later in the class.
         */
        private static final boolean DEFAULT_NOTIFICATION_LED   = true;
        private static final boolean DEFAULT_NOTIFICATION_VIBRATE  = true;
        private static final boolean DEFAULT_NOTIFICATION_SOUND  = true;
        /**
         * PBX用アカウント
         */
        public static class PbxAccount {
            /** 設定キー: 本番号 */
            public static final String PREF_MAIN_NUMBER = "main_number";
            /**
             * Main number, extension and password default to "", so an unconfigured PBX account
             * reads as empty strings rather than null.
             */
            protected static final String DEFAULT_MAIN_NUMBER = "";
            /** 設定キー: 内線 */
            public static final String PREF_EXTENSION_NUMBER = "extension_number";
            protected static final String DEFAULT_EXTENSION_NUMBER = "";
            /** 設定キー: パスワード */
            public static final String PREF_PASSNO = "passno";
            protected static final String DEFAULT_PASSNO = "";
            /** 設定キー: かんたんモード */
            public static final String PREF_EASY_MODE = "easy_mode";
            private static final String DEFAULT_EASY_MODE = "off";

            public static String getMainNumber() {
                return getSharedPreferences().getString(PREF_MAIN_NUMBER, DEFAULT_MAIN_NUMBER);
            }

            public static void setMainNumber(String mainNumber) {
                getSharedPreferences().edit().putString(PREF_MAIN_NUMBER, mainNumber).apply();
            }

            public static String getExtensionNumber() {
                return getSharedPreferences().getString(PREF_EXTENSION_NUMBER, DEFAULT_EXTENSION_NUMBER);
            }

            public static void setExtensionNumber(String extensionNumber) {
                getSharedPreferences().edit().putString(PREF_EXTENSION_NUMBER, extensionNumber).apply();
            }

            public static String getPassword() {
                return getSharedPreferences().getString(PREF_PASSNO, DEFAULT_PASSNO);
            }

            public static void setPassword(String password) {
                getSharedPreferences().edit().putString(PREF_PASSNO, password).apply();
            }

            /**
             * Only the exact string "on" counts; the default "off", any other text, or a different
             * case such as "On" reads as false.
             */
            public static boolean isEasyMode() {
                return "on".equals(getSharedPreferences().getString(PREF_EASY_MODE, DEFAULT_EASY_MODE));
            }

            /**
             * Takes the raw string rather than a boolean, so callers must pass "on" to enable;
             * anything else makes the next isEasyMode call return false.
             */
            public static void setEasyMode(String flg) {
                getSharedPreferences().edit().putString(PREF_EASY_MODE, flg).apply();
            }
        }
        /**
         * SMS/PBX用アカウント
         */
        public static class SmsPbxAccount {
        }
        /**
         * クラウドチャット用アカウント
         */
        public static class CloudAccount {
        }

        /**
         * Pairs a key such as "#1" with a server URI and a display name, and exposes the fixed
         * per-package list the user picks from.
         */
        static public class ServerSelect {
            /**
             * Filled once in the static block below and returned directly by getSelectableList.
             * Every branch adds at least one entry, so get(0) in fromKey and fromUri always finds
             * an element.
             */
            private static final List<ServerSelect> SELECTABLE_LIST = new ArrayList<ServerSelect>();

            private String mKey;
            private String mUri;
            private String mName;

            static {
                // パッケージ毎に選択できるリストを作っておく
                switch (PackageUtils.getPackageType()) {
                case OEM_ISLENET:
                case OEM_TAYORERU:
                    // Reads MotCha.DEFAULT_SERVER, which MotCha's own static block sets, so that
                    // value is in place when this list is built. For OEM_BELLTECHNOS the only
                    // entry is id 2, so its key "#2" is also the default key there.
                    SELECTABLE_LIST.add(new ServerSelect(1, MotCha.DEFAULT_SERVER));
                    break;
                case OEM_BELLTECHNOS:
                    SELECTABLE_LIST.add(new ServerSelect(2, MotCha.DEFAULT_SERVER));
                    break;
                default:
                    // The default branch offers both servers, with ids 1 and 2 giving keys "#1"
                    // and "#2".
                    SELECTABLE_LIST.add(new ServerSelect(1, MotCha.MOTCHA_SRV_1));
                    SELECTABLE_LIST.add(new ServerSelect(2, MotCha.MOTCHA_SRV_2));
                    break;
                }
            }

            /**
             * The display name is formatted from a string resource with id as its argument, so it
             * needs DranoRelApp.getInstance() and is fixed at construction.
             */
            public ServerSelect(int id, String uri) {
                mName = DranoRelApp.getInstance().getString(jp.dranorel.R.string.motchaServerSelectName, id);
                // Keys are "#" plus the id, so id 2 gives "#2". These strings are what
                // setServerSelect saves, so changing the format would leave stored selections
                // unmatched, and fromKey would map them to the first entry.
                mKey = "#" + id;
                mUri = uri;
            }

            public String getKey() {
                return mKey;
            }

            public String getUri() {
                return mUri;
            }

            public String getServerName() {
                return mName;
            }

            public static List<ServerSelect> getSelectableList() {
                return SELECTABLE_LIST;
            }

            /**
             * Linear search over the short list; a null key never matches, because equals(null) is
             * false, and so it also ends up at the first entry.
             */
            public static ServerSelect fromKey(String key) {
                Iterator<ServerSelect> it = SELECTABLE_LIST.iterator();
                while (it.hasNext()) {
                    ServerSelect item = it.next();
                    if (item.getKey().equals(key)) {
                        return item;
                    }
                }
                // 見つからない場合は先頭を返す
                return SELECTABLE_LIST.get(0);
            }

            public static ServerSelect fromUri(String uri) {
                Iterator<ServerSelect> it = SELECTABLE_LIST.iterator();
                while (it.hasNext()) {
                    ServerSelect item = it.next();
                    if (item.getUri().equals(uri)) {
                        return item;
                    }
                }
                return SELECTABLE_LIST.get(0);

            }
        }
    }
}
