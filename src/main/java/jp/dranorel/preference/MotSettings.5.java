/*
 * Groups the app's stored settings into static accessor classes nested in a preference screen, one
 * per feature area: hotel, hotel login and phone, seminar account, and reservation checking. Every
 * getter reads the shared preferences from getSharedPreferences() with a fixed key and a fallback
 * value. Every setter writes through an editor with apply(), so the in-memory value changes at
 * once and the disk write happens later. Beyond key lookup, the only logic is the Wi-Fi SSID
 * check, the alert delay parsing, and the reservation menu defaults, which a static block fixes
 * once per process from the package type.
 */
package jp.dranorel.preference;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.brariro.data.HotelMenu;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.mirinor.utils.MiriNorCloudUtils;
import jp.melrinor.facilitycloud.CloudUtils;

/**
 * Serves as the settings screen and as the namespace for the nested accessor classes; those
 * classes are static, so they touch no instance state and work without this activity running.
 */
public class MotSettings extends PreferenceActivity implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {

    /**
     * Hotel settings: menu visibility, one-touch keys, front desk number, language, and the Wi-Fi
     * SSID watch with its disconnect alert. Customer code, user ID and password are read through
     * MiveRo, not from keys in this class.
     */
    public static class Brariro {

        public static final String PREF_SPEICFIC_WIFI_SSID = "specificSSIDs";

        private static final String PREF_SHOWMENU_NOTICE = "brariro_showMenu_notice";
        private static final String PREF_SHOWMENU_HOTEL_GUIDE = "brariro_showMenu_hotelGuide";
        private static final String PREF_SHOWMENU_STAY_TERMS = "brariro_showMenu_stayTerms";
        private static final String PREF_SHOWMENU_WEBSITE = "brariro_showMenu_website";

        static final String PREF_HOTEL_CODE = "brariro_hotelCode";
        static final String PREF_FRONTCALL_NUM = "brariro_frontcall_number";
        /**
         * Each prefix gets a 1-based slot number appended by the getters below, so slot 1 becomes
         * brariro_onetouchkey_num_1.
         */
        public static final String PREF_ONETOUCH_KEY_NUMBER_PREFIX = "brariro_onetouchkey_num_";
        public static final String PREF_ONETOUCH_KEY_NAME_JA_PREFIX = "brariro_onetouchkey_name_ja_";
        public static final String PREF_ONETOUCH_KEY_NAME_EN_PREFIX = "brariro_onetouchkey_name_en_";

        public static final String PREF_SPECIFIC_WIFI_DISCONN_RINGTONE = "wifiDisconnRingtone";
        public static final String PREF_SPECIFIC_WIFI_DISCONN_ALERT_DELAY = "timeToWifiDisconnectAlert";
        public static final String PREF_NOTIFY_SPECIFIC_WIFI_DISCONN = "notifySpecificWifiDisconn";

        public static final String PREF_LANGUAGE_CODE = "brariro_langCode";

        /**
         * Number of one-touch key slots; the getters take a 0-based index and do not check it
         * against this count.
         */
        public static final int ONETOUCH_KEY_COUNT = 5;
        private static final boolean DEFAULT_SHOWMENU_STAY_TERMS = true;
        private static final boolean DEFAULT_SHOWMENU_HOTEL_GUIDE = true;
        private static final boolean DEFAULT_SHOWMENU_NOTICE = true;
        private static final boolean DEFAULT_SHOWMENU_WEBSITE = false;
        /**
         * Kept as a string and parsed by getWifiDisconnAlertDelay, which also falls back to this
         * value when parsing fails.
         */
        private static final String DEFAULT_SPECIFIC_WIFI_DISCONN_ALERT_DELAY = "0";
        private static final boolean DEFAULT_NOTIFY_SPECIFIC_WIFI_DISCONN = false;
        /**
         * Returned when no SSID set is stored, so an absent setting reads as an empty set and
         * hasConnectionWithSpecificWiFiSSID treats it as no restriction.
         */
        private static final HashSet<String> DEFAULT_SPECIFIC_WIFI_SSID = new HashSet<>();
        private static final String DEFAULT_SPECIFIC_WIFI_DISCONN_RINGTONE = "PROP_ACK";
        private static final String DEFAULT_LANGUAGE_CODE = "ja";

        public static String getClientCode() {
            return MiveRo.getCustomerCode();
        }
        public static String getUserId() { return MiveRo.getUserId();
        }
        public static String getUserPwd() { return MiveRo.getPasswd();
        }
        /**
         * Empty string when unset, so callers cannot tell an unset code from a blank one.
         */
        public static String getHotelCode() {
            return getSharedPreferences().getString(PREF_HOTEL_CODE, "");
        }

        /**
         * Falls back to "ja" when no code has been saved.
         */
        public static String getLanguageCode() {
            return getSharedPreferences().getString(PREF_LANGUAGE_CODE, DEFAULT_LANGUAGE_CODE);
        }

        /**
         * apply() updates the in-memory value at once and writes to disk in the background, so a
         * following getLanguageCode already returns val.
         */
        public static void setLanguageCode(String val) {
            getSharedPreferences().edit()
                    .putString(PREF_LANGUAGE_CODE, val)
                    .apply();
        }

        public static String getFrontCallNum() {
            return getSharedPreferences().getString(PREF_FRONTCALL_NUM, "");
        }

        public enum MenuType {
            NOTICE,
            HOTEL_GUIDE,
            STAY_TERMS,
            WEBSITE,
        }

        /**
         * Looks up the visibility flag for one hotel menu entry, choosing the key and its default
         * in the switch; every entry defaults to shown except WEBSITE.
         */
        public static boolean isShowMenu(MenuType menuType) {

            String key;
            boolean def;
            switch (menuType) {
                case NOTICE:
                    key = PREF_SHOWMENU_NOTICE;
                    def = DEFAULT_SHOWMENU_NOTICE;
                    break;
                case HOTEL_GUIDE:
                    key = PREF_SHOWMENU_HOTEL_GUIDE;
                    def = DEFAULT_SHOWMENU_HOTEL_GUIDE;
                    break;
                case STAY_TERMS:
                    key = PREF_SHOWMENU_STAY_TERMS;
                    def = DEFAULT_SHOWMENU_STAY_TERMS;
                    break;
                case WEBSITE:
                            key = PREF_SHOWMENU_WEBSITE;
                    def = DEFAULT_SHOWMENU_WEBSITE;
                    break;
                // Reached only by a MenuType constant without a case above, which is then reported
                // as hidden; a null menuType throws before any case is tried.
                default:
                    return false;
            }

            // A stored value always wins; def applies only when the key was never written.
            return getSharedPreferences().getBoolean(key, def);
        }

        /**
         * Returns every HotelMenu value in declaration order, without consulting isShowMenu.
         */
        public static HotelMenu[] getDisplayMenuList() {

            return HotelMenu.values();
        }

        /**
         * index is 0-based but the stored keys are 1-based: index 0 reads brariro_onetouchkey_num_1
         * and index 4 reads brariro_onetouchkey_num_5. An index past the count reads a key that is
         * normally unset and yields "".
         */
        public static String getOneTouchKeyNumber(int index) {
            return getSharedPreferences().getString(PREF_ONETOUCH_KEY_NUMBER_PREFIX + (index + 1), "");
        }

        /**
         * Same index-to-suffix rule as getOneTouchKeyNumber.
         */
        public static String getOneTouchKeyName_en(int index) {
            return getSharedPreferences().getString(PREF_ONETOUCH_KEY_NAME_EN_PREFIX + (index + 1), "");
        }

        public static String getOneTouchKeyName_ja(int index) {
            return getSharedPreferences().getString(PREF_ONETOUCH_KEY_NAME_JA_PREFIX + (index + 1), "");
        }

        public static boolean useNotifySpecificWifiDisconnected() {
            return getSharedPreferences().getBoolean(PREF_NOTIFY_SPECIFIC_WIFI_DISCONN, DEFAULT_NOTIFY_SPECIFIC_WIFI_DISCONN);
        }

        /**
         * The returned set comes from SharedPreferences or is the shared default, so callers
         * should build a new set and pass it to setSpecificWiFiSSID rather than edit this one in
         * place.
         */
        public static Set<String> getSpecificWiFiSSID() {
            return getSharedPreferences().getStringSet(PREF_SPEICFIC_WIFI_SSID, DEFAULT_SPECIFIC_WIFI_SSID);
        }

        public static void setSpecificWiFiSSID(Set<String> ssids) {
            getSharedPreferences().edit().putStringSet(PREF_SPEICFIC_WIFI_SSID, ssids).apply();
        }

        /**
         * Decides whether the device is on an allowed Wi-Fi network. No connection or a non-Wi-Fi
         * network gives false. Wi-Fi with no allowed SSIDs configured gives true. Otherwise the
         * current SSID, with surrounding quotes removed, must be in the configured set.
         */
        public static boolean hasConnectionWithSpecificWiFiSSID() {

            // Uses the application instance as context, so no activity is needed.
            Context context = DranoRelApp.getInstance();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            // Mobile data or any other non-Wi-Fi active network falls through to the final false.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                Set<String> specificSSID = getSpecificWiFiSSID();

                // An empty allowed list means no restriction: any connected Wi-Fi passes.
                if (specificSSID == null || specificSSID.isEmpty()) {
                    return true;
                }

                String currentSSID = null;
                if (Build.VERSION.SDK_INT >= 28) {
                    // API 28以上はWifiInfoからSSIDを取得する
                    final WifiInfo wifiInfo = NetworkMonitor.getWiFiInfo();
                    if (wifiInfo != null) {
                        currentSSID = wifiInfo.getSSID();
                    }
                } else {
                    // Below API 28 the SSID is taken from the active network's extra info string.
                    currentSSID = activeNetworkInfo.getExtraInfo();
                }

                // An SSID that cannot be read never matches, so an unknown network counts as not
                // allowed even when the set is non-empty.
                if (currentSSID == null) {
                    return false;
                }

                // SSIDがダブルクォーテーションで囲まれている場合はここで取り外す
                Pattern p = Pattern.compile("\"(.*)?\"");
                // matches() needs the whole string: an SSID reported as "Office" with its quotes
                // becomes Office, while an unquoted name is left as is. Entries in the set must
                // therefore be saved without quotes to match.
                Matcher m = p.matcher(currentSSID);
                if (m.matches()) {
                    currentSSID = m.group(1);
                }

                LogUtils.put("HOTEL", "current Wi-Fi SSID: " + currentSSID);

                // Exact, case-sensitive membership test against the stored set.
                return specificSSID.contains(currentSSID);
            }
            return false;
        }

        /**
         * Returns a ringtone identifier string, PROP_ACK by default; this class does not check it.
         */
        public static String getWifiDisconnRingtone() {
            return getSharedPreferences().getString(PREF_SPECIFIC_WIFI_DISCONN_RINGTONE, DEFAULT_SPECIFIC_WIFI_DISCONN_RINGTONE);
        }

        /**
         * Parses the stored delay string: "30" gives 30, while "", "abc" or a null value makes
         * parseInt throw and yields the default 0.
         */
        public static int getWifiDisconnAlertDelay() {
            String delayStr = getSharedPreferences().getString(PREF_SPECIFIC_WIFI_DISCONN_ALERT_DELAY, DEFAULT_SPECIFIC_WIFI_DISCONN_ALERT_DELAY);
            try {
                return Integer.parseInt(delayStr);
            } catch (Exception ex) {
                return Integer.parseInt(DEFAULT_SPECIFIC_WIFI_DISCONN_ALERT_DELAY);
            }
        }
    }

    /**
     * Plain string accessors for phone server, phone account, tenant, client code and hotel login;
     * each returns "" when unset.
     */
    public static class ObdaFen {

        public static final String PREF_PHONE_SERVER = "server";
        public static final String PREF_PHONE_NUM = "username";
        public static final String PREF_PHONE_PWD = "password";

        public static final String PREF_TENANT_CODE = "tenantCode";
        public static final String PREF_CLIENT_CODE = "hotel_clientCode";

        public static final String PREF_LOGIN_ID = "hotel_loginId";
        public static final String PREF_LOGIN_PWD = "hotel_loginPasswd";
        private static final String PREF_LOGIN_SUCCESS = "hotel_loginSuccess";
        public static final String PREF_RINGTONE = "sipringtone";
        public static final String PREF_RINGTONE_EXT = "sipringtone_ext";
        public static final String PREF_OPTION_PERIOD = "option_period";

        public static String getClientCode() {
            return getSharedPreferences().getString(PREF_CLIENT_CODE, "");
        }

        public static String getLoginId() {
            MiveRo.getStaffCode();
            return getSharedPreferences().getString(PREF_LOGIN_ID, "");
        }
        public static String getLoginPasswd() {
            return getSharedPreferences().getString(PREF_LOGIN_PWD, "");
        }
        /**
         * Records whether the last login succeeded; isLoginSuccess reads false until this has been
         * called with true.
         */
        public static void setLoginSuccess(boolean value) {
            getSharedPreferences().edit().putBoolean(PREF_LOGIN_SUCCESS, value).apply();
        }
        public static boolean isLoginSuccess() {
            return getSharedPreferences().getBoolean(PREF_LOGIN_SUCCESS, false);
        }
        public static String getTenantCode() {
            return getSharedPreferences().getString(PREF_TENANT_CODE, "");
        }

        public static String getPhoneNum() {
            return getSharedPreferences().getString(PREF_PHONE_NUM, "");
        }
        public static String getPhonePasswd() {
            return getSharedPreferences().getString(PREF_PHONE_PWD, "");
        }
        public static String getPhoneServerAddr() {
            return getSharedPreferences().getString(PREF_PHONE_SERVER, "");
        }
    }

    /**
     * Seminar cloud server and account. Unlike the other groups, the server falls back to
     * MiriNorCloudUtils.CLOUD_HOST instead of "".
     */
    public static class MySeminer {

        public static final String PREF_SERVER = "smnar_cloud_url";
        public static final String PREF_CLIENT_CD = "smnar_clientCd";
        public static final String PREF_EMAIL_ADDR = "smnar_email";
        public static final String PREF_PASSWORD = "smnar_pwd";

        private static final String DEFAULT_SERVER = MiriNorCloudUtils.CLOUD_HOST;

        public static String getServer() {
            return getSharedPreferences().getString(PREF_SERVER, DEFAULT_SERVER);
        }
        public static String getClientCd() {
            return getSharedPreferences().getString(PREF_CLIENT_CD, "");
        }
        public static String getAccountId() {
            return getSharedPreferences().getString(PREF_EMAIL_ADDR, "");
        }
        public static String getAccountPwd() {
            return getSharedPreferences().getString(PREF_PASSWORD, "");
        }

        /**
         * True only when client code, account ID and password are all non-null and non-empty; the
         * server address is not checked.
         */
        public static boolean checkAccountConfig() {
            return !TextUtils.isEmpty(getClientCd()) && !TextUtils.isEmpty(getAccountId()) && !TextUtils.isEmpty(getAccountPwd());
        }

        /**
         * Writes all three values through one editor, so a single apply() stores them together and
         * checkAccountConfig never sees only some of them updated.
         */
        public static void setAccount(String cl, String id, String pwd) {
            getSharedPreferences().edit()
                    .putString(PREF_CLIENT_CD, cl)
                    .putString(PREF_EMAIL_ADDR, id)
                    .putString(PREF_PASSWORD, pwd)
                    .apply();
        }
    }

    /**
     * Reservation cloud account, user data, chat connection and per-menu visibility. Menu
     * visibility combines a stored boolean with a default that can depend on the package type.
     */
    public static class MelriNor {

        public static final String PREF_SERVER = "rsvchk_cloud_url";
        public static final String PREF_EMAIL_ADDR = "rsvchk_account_email";
        public static final String PREF_PASSWORD = "rsvchk_account_pwd";

        private static final String PREF_USER_ID = "rsvchk_userId";
        private static final String PREF_USER_WEB_URL = "rsvchk_userWebUrl";

        private static final String PREF_CHAT_SERVER = "rsvchk_chat_serverAddr";
        private static final String PREF_CHAT_CLIENT_CODE = "rsvchk_chat_clientCode";

        private static final String PREF_SHOW_RESERVE_MENU = "showProductReserveMenu";
        private static final String PREF_SHOW_RESERVE_LIST_MENU = "showReserveListMenu";
        private static final String PREF_SHOW_PRODUCT_QR_MENU = "showProductQRMenu";
        private static final String PREF_SHOW_MEMBER_QR_MENU = "showMemberQRMenu";
        private static final String PREF_SHOW_NOTICE_MENU = "showNoticeMenu";
        static final String PREF_SHOW_ATTENDANSE_MENU = "showAttendanceTab";
        private static final String PREF_SHOW_ENTRANCE_UNLOCK_MENU = "showEntranceUnlockTab";
        static final String PREF_SHOW_SETTINGS_MENU = "showSettingsTab";
        static final String PREF_SHOW_MOTEXPENSE_MENU = "showMotExpenseTab";
        private static final String PREF_SHOW_MANUAL_MENU = "showManualTab";
        private static final String PREF_SHOW_INVOICE_MENU = "showInvoiceTab";
        private static final String PREF_SHOW_PINCODE_MENU = "showPINCodeTab";

        public static final String DEFAULT_SERVER = CloudUtils.CLOUD_HOST;
        private static final boolean DEFAULT_SHOW_RESERVE_MENU = true;
        private static final boolean DEFAULT_SHOW_RESERVE_LIST_MENU = true;
        private static final boolean DEFAULT_SHOW_PRODUCT_QR_MENU = true;
        /**
         * The six defaults declared without a value are final and are set exactly once in the
         * static block below.
         */
        private static final boolean DEFAULT_SHOW_MEMBER_QR_MENU;
        private static final boolean DEFAULT_SHOW_NOTICE_MENU = true;
        private static final boolean DEFAULT_SHOW_ATTENDANSE_MENU;
        private static final boolean DEFAULT_SHOW_ENTRANCE_UNLOCK_MENU;
        private static final boolean DEFAULT_SHOW_SETTINGS_MENU = true;
        private static final boolean DEFAULT_SHOW_MOTEXPENSE_MENU;
        private static final boolean DEFAULT_SHOW_MANUAL_MENU = true;
        private static final boolean DEFAULT_SHOW_INVOICE_MENU;
        private static final boolean DEFAULT_SHOW_PINCODE_MENU;

        static {

            // Every package-dependent default starts at true, so a package type with no case below
            // keeps all six menus shown by default.
            boolean showMember = true;
            boolean showAttendance = true;
            boolean showEntranceLock = true;
            boolean showMotExpense = true;
            boolean showBoardLock = true;
            boolean showInvoice = true;

            // Runs once, when MelriNor is first used, so the package type is read only then.
            // Each case sets all six flags, and showBoardLock feeds the PIN code default. For
            // example, the first case hides the invoice and PIN code menus and shows the other
            // four, while the second also hides member QR and entrance unlock. The four cases
            // after those differ only in entrance unlock, which the last of them hides.
            switch (PackageUtils.getPackageType()) {
                case RESERVE_CHECK:
                    showAttendance = true;
                    showMember = true;
                    showEntranceLock = true;
                    showMotExpense = true;
                    showInvoice = false;
                    showBoardLock = false;
                    break;
                case BOOTH_IN:
                    showAttendance = true;
                    showMember = false;
                    showEntranceLock = false;
                    showMotExpense = true;
                    showInvoice = false;
                    showBoardLock = false;
                    break;
                case OEM_LIBPORT:
                    showAttendance = false;
                    showMember = true;
                    showEntranceLock = true;
                    showMotExpense = false;
                    showInvoice = true;
                    showBoardLock = true;
                    break;
                case OEM_KAWATA:
                    showAttendance = false;
                    showMember = true;
                    showEntranceLock = true;
                    showMotExpense = false;
                    showInvoice = true;
                    showBoardLock = true;
                    break;
                case OEM_REBITA:
                    showAttendance = false;
                    showMember = true;
                    showEntranceLock = true;
                    showMotExpense = false;
                    showInvoice = true;
                    showBoardLock = true;
                    break;
                case OEM_TREEBASE:
                    showAttendance = false;
                    showMember = true;
                    showEntranceLock = false;
                    showMotExpense = false;
                    showInvoice = true;
                    showBoardLock = true;
                    break;
            }

            // The finals are assigned only after the switch so each one gets exactly one
            // assignment, as Java requires for static finals.
            DEFAULT_SHOW_MEMBER_QR_MENU = showMember;
            DEFAULT_SHOW_ATTENDANSE_MENU = showAttendance;
            DEFAULT_SHOW_ENTRANCE_UNLOCK_MENU = showEntranceLock;
            DEFAULT_SHOW_MOTEXPENSE_MENU = showMotExpense;
            DEFAULT_SHOW_INVOICE_MENU = showInvoice;
            DEFAULT_SHOW_PINCODE_MENU = showBoardLock;
        }

        /**
         * Falls back to "" when nothing is stored.
         */
        public static String getServer() {
            return getSharedPreferences().getString(PREF_SERVER, "");
        }
        public static String getAccountId() {
            return getSharedPreferences().getString(PREF_EMAIL_ADDR, "");
        }
        public static String getAccountPwd() {
            return getSharedPreferences().getString(PREF_PASSWORD, "");
        }

        /**
         * Needs only account ID and password; the server address is not part of this check.
         */
        public static boolean checkAccountConfig() {
            return !TextUtils.isEmpty(getAccountId()) && !TextUtils.isEmpty(getAccountPwd());
        }

        /**
         * User ID and user web URL read back as "" until their setters have stored a value.
         */
        public static String getUserId() {
            return getSharedPreferences().getString(PREF_USER_ID, "");
        }
        public static void setUserId(String userId) {
            getSharedPreferences().edit().putString(PREF_USER_ID, userId).apply();
        }

        public static String getUserWebUrl() {
            return getSharedPreferences().getString(PREF_USER_WEB_URL, "");
        }
        public static void setUserWebUrl(String url) {
            getSharedPreferences().edit().putString(PREF_USER_WEB_URL, url).apply();
        }


        public static String getChatServerAddr() {
            return getSharedPreferences().getString(PREF_CHAT_SERVER, "");
        }
        public static void setChatServerAddr(String addr) {
            getSharedPreferences().edit().putString(PREF_CHAT_SERVER, addr).apply();
        }

        public static String getChatClientCode() {
            return getSharedPreferences().getString(PREF_CHAT_CLIENT_CODE, "");
        }
        public static void setChatClientCode(String code) {
            getSharedPreferences().edit().putString(PREF_CHAT_CLIENT_CODE, code).apply();
        }

        /**
         * Chat counts as configured only when both server address and client code are non-empty.
         */
        public static boolean checkChatConfig() {
            return !TextUtils.isEmpty(getChatServerAddr()) && !TextUtils.isEmpty(getChatClientCode());
        }



        /**
         * Maps a menu to its visibility key. A menu value without a case returns null, which
         * isMenuVisible treats as having no stored setting. Adding a menu means adding a case here
         * and in getMenuDefVal, and a null menu throws.
         */
        public static String getMenuKey(AppFunctionMenu.MelriNor menu) {

            String key = null;
            switch (menu) {

                case PRODUCT_RESERVE:
                    key = PREF_SHOW_RESERVE_MENU;
                    break;

                case RESERVATION_LIST:
                    key = PREF_SHOW_RESERVE_LIST_MENU;
                    break;

                case SHOW_PRODUCT_QRCODE:
                    key = PREF_SHOW_PRODUCT_QR_MENU;
                    break;

                case SHOW_MEMBER_QRCODE:
                    key = PREF_SHOW_MEMBER_QR_MENU;
                    break;

                case NOTICE:
                    key = PREF_SHOW_NOTICE_MENU;
                    break;

                case ATTENDANSE:
                    key = PREF_SHOW_ATTENDANSE_MENU;
                    break;

                case UNLOCK_ENTRANCE:
                    key = PREF_SHOW_ENTRANCE_UNLOCK_MENU;
                    break;

                case SETTINGS:
                    key = PREF_SHOW_SETTINGS_MENU;
                    break;

                case SERVICE_MOTEXPENSE:
                    key = PREF_SHOW_MOTEXPENSE_MENU;
                    break;

                case MANUAL:
                    key = PREF_SHOW_MANUAL_MENU;
                    break;

                case INVOICE:
                    key = PREF_SHOW_INVOICE_MENU;
                    break;

                case SHOW_PINCODE:
                    key = PREF_SHOW_PINCODE_MENU;
                    break;
            }

            return key;
        }

        /**
         * Maps a menu to its default visibility, and a menu without a case defaults to false. Six
         * entries are fixed at true. The other six come from the package-dependent values set in
         * the static block.
         */
        public static boolean getMenuDefVal(AppFunctionMenu.MelriNor menu) {

            boolean defVal = false;
            switch (menu) {

                case PRODUCT_RESERVE:
                    defVal = DEFAULT_SHOW_RESERVE_MENU;
                    break;

                case RESERVATION_LIST:
                    defVal = DEFAULT_SHOW_RESERVE_LIST_MENU;
                    break;

                case SHOW_PRODUCT_QRCODE:
                    defVal = DEFAULT_SHOW_PRODUCT_QR_MENU;
                    break;

                case SHOW_MEMBER_QRCODE:
                    defVal = DEFAULT_SHOW_MEMBER_QR_MENU;
                    break;

                case NOTICE:
                    defVal = DEFAULT_SHOW_NOTICE_MENU;
                    break;

                case ATTENDANSE:
                    defVal = DEFAULT_SHOW_ATTENDANSE_MENU;
                    break;

                case UNLOCK_ENTRANCE:
                    defVal = DEFAULT_SHOW_ENTRANCE_UNLOCK_MENU;
                    break;

                case SETTINGS:
                    defVal = DEFAULT_SHOW_SETTINGS_MENU;
                    break;

                case SERVICE_MOTEXPENSE:
                    defVal = DEFAULT_SHOW_MOTEXPENSE_MENU;
                    break;

                case MANUAL:
                    defVal = DEFAULT_SHOW_MANUAL_MENU;
                    break;

                case INVOICE:
                    defVal = DEFAULT_SHOW_INVOICE_MENU;
                    break;

                case SHOW_PINCODE:
                    defVal = DEFAULT_SHOW_PINCODE_MENU;
                    break;
            }

            return defVal;
        }

        /**
         * A boolean stored under the menu's key wins; otherwise the default applies. For example,
         * with nothing stored, SHOW_PINCODE is hidden under the first package case because its
         * default is false, but a true saved under showPINCodeTab shows it. When there is no key
         * at all, only the default decides.
         */
        public static boolean isMenuVisible(AppFunctionMenu.MelriNor menu) {

            String key = getMenuKey(menu);
            boolean defVal = getMenuDefVal(menu);
            if (TextUtils.isEmpty(key)) {
                return defVal;
            }

            return getSharedPreferences().getBoolean(key, defVal);
        }
    }

}
