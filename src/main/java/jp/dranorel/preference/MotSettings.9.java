/*
 * Gathers the app's preference keys, defaults and typed accessors into nested static holders, all
 * of which read and write the single store returned by getSharedPreferences(). SelectApp works out
 * per-package tab defaults once, when the class is first loaded, from PackageUtils, and decides
 * which function menus are listed and whether a bottom menu appears at all. SharedContact,
 * Favorite, TelHistory and Contact wrap reads and writes, and several of them parse stored strings
 * and fall back to a default when the value is malformed. Phone holds default constants only.
 * Every write goes through apply(), so changes reach memory at once but are written to disk
 * asynchronously.
 */
package jp.dranorel.preference;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;
import jp.alrinor.contacts.FavoriteListFragment;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.raldatec.preference.PreferenceUtils;

/**
 * Besides hosting the preference screen, the activity implements the chat server settings dialog
 * listener; the nested static helpers can be called without any instance of it.
 */
public class MotSettings extends PreferenceActivity
        implements
        ChatServerSettingsDialog.ChatServerSettingsDialogListener {

    /**
     * The DEFAULT_ values here are computed once, in the static block below, so a later change in
     * what PackageUtils reports is not reflected in them.
     */
    public static class SelectApp {
        private static final String PREF_ALWAYS_SHOW_SETTINGS = "showSettings";
        public static final String PREF_SHOW_ATTENDANCE = "showAttendanceTab";
        public static final String PREF_SHOW_BLE_UNLOCK = "showBleUnlockTab";
        public static final String PREF_SHOW_CALENDAR = "showCalendarTab";
        static final String PREF_SHOW_CALL_REJECT = "showCallRejectTab";
        public static final String PREF_SHOW_CLOUD = "showMiveRoTab";
        static final String PREF_SHOW_CONTACTS = "showContactTab";
        public static final String PREF_SHOW_ENTRANCE_UNLOCK = "showEntranceUnlockTab";
        public static final String PREF_SHOW_MANUAL = "showManualTab";
        public static final String PREF_SHOW_MOTBIZCARD = "showMotBizcardTab";
        public static final String PREF_SHOW_MOTCHA = "showDorleRiaTab";
        public static final String PREF_SHOW_NOTICE_IN_COMPANY = "showNoticeInCompanyTab";
        public static final String PREF_SHOW_QRCODE = "showQRCodeTab";
        public static final String PREF_SHOW_SERVICE_BCP = "showBcpTab";
        public static final String PREF_SHOW_SERVICE_MOTEXPENSE = "showMotExpenseTab";
        static final String PREF_SHOW_SETTINGS = "showSettingsTab";
        public static final String PREF_SHOW_SUPPORT = "showSupportTab";
        static final String PREF_SHOW_TELHISTORY = "showTelHistoryTab";
        public static final String PREF_SHOW_TRANSCEIVER = "showTransceiverTab";

        /**
         * True for every package type except the one tested here; it is the fallback
         * isAlwaysShownSettingsMenu uses when the key has never been stored.
         */
        private static final boolean DEFAULT_ALWAYS_SHOW_SETTINGS =
                !PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK);
        /**
         * These blank finals must each be assigned exactly once in the static block below, or the
         * class will not compile.
         */
        protected static final boolean DEFAULT_SHOW_SETTINGS;
        protected static final boolean DEFAULT_SHOW_CONTACTS;
        protected static final boolean DEFAULT_SHOW_TELHISTORY;
        protected static final boolean DEFAULT_SHOW_CALL_REJECT;
        protected static final boolean DEFAULT_SHOW_TRANSCEIVER;
        protected static final boolean DEFAULT_SHOW_MOTCHA;
        protected static final boolean DEFAULT_SHOW_CLOUD;
        protected static final boolean DEFAULT_SHOW_CALENDAR;
        protected static final boolean DEFAULT_SHOW_ATTENDANCE;
        protected static final boolean DEFAULT_SHOW_BLE_UNLOCK;
        protected static final boolean DEFAULT_SHOW_ENTRANCE_UNLOCK;
        protected static final boolean DEFAULT_SHOW_QRCODE;
        protected static final boolean DEFAULT_SHOW_SERVICE_MOTEXPENSE;
        protected static final boolean DEFAULT_SHOW_SERVICE_BCP;
        protected static final boolean DEFAULT_SHOW_SUPPORT;
        protected static final boolean DEFAULT_SHOW_MANUAL;
        protected static final boolean DEFAULT_SHOW_NOTICE_IN_COMPANY;
        protected static final boolean DEFAULT_SHOW_MOTBIZCARD;

        static {
            boolean phoneAvailable = PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE);
            // Chat counts as available when either the chat or the cloud-chat function is, the
            // same CHAT/CLOUD_CHAT pairing used by getDisplayMenuList and isBottomMenuShown.
            boolean chatAvailable = PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT)
                    || PackageUtils.isFunctionAvailable(PackageUtils.Function.CLOUD_CHAT);
            boolean qrCodeAvailable = PackageUtils.isFunctionAvailable(PackageUtils.Function.QRCODE);
            boolean motExpenseAvailable = PackageUtils.isFunctionAvailable(PackageUtils.Function.SERVICE_MOTEXPENSE);
            boolean noticeInCompanyAvailable = PackageUtils.isFunctionAvailable(PackageUtils.Function.NOTICE_IN_COMPANY);
            boolean showAttendance;
            boolean showEntranceUnlock;
            // At most one of attendance and entrance unlock defaults to on: the two entrance
            // package types get unlock, the three types in the next group get attendance, and
            // every other type gets neither.
            switch (PackageUtils.getPackageType()) {
                case MOT_ENTRANCE:
                case MOT_ENTRANCE_CLIENT:
                    showEntranceUnlock = true;
                    showAttendance = false;
                    break;
                case RESERVE_CHECK:
                case BOOTH_IN:
                case OEM_ALEXON:
                    showAttendance = true;
                    showEntranceUnlock = false;
                    break;
                default:
                    showAttendance = false;
                    showEntranceUnlock = false;
                    break;
            }
            // chat tab is shown by default only when push messages are available
            boolean showChat = DranoRelApp.isAvailablePushMessage() && chatAvailable;
            // Settings, contacts, history, transceiver, cloud, calendar, BLE unlock, BCP and
            // bizcard default to hidden, support and manual always default to shown, and the rest
            // follow the availability checks above.
            DEFAULT_SHOW_SETTINGS = false;
            DEFAULT_SHOW_CONTACTS = false;
            DEFAULT_SHOW_TELHISTORY = false;
            DEFAULT_SHOW_CALL_REJECT = phoneAvailable;
            DEFAULT_SHOW_TRANSCEIVER = false;
            DEFAULT_SHOW_MOTCHA = showChat;
            DEFAULT_SHOW_CLOUD = false;
            DEFAULT_SHOW_CALENDAR = false;
            DEFAULT_SHOW_ATTENDANCE = showAttendance;
            DEFAULT_SHOW_BLE_UNLOCK = false;
            DEFAULT_SHOW_ENTRANCE_UNLOCK = showEntranceUnlock;
            DEFAULT_SHOW_QRCODE = qrCodeAvailable;
            DEFAULT_SHOW_SERVICE_MOTEXPENSE = motExpenseAvailable;
            DEFAULT_SHOW_SERVICE_BCP = false;
            DEFAULT_SHOW_SUPPORT = true;
            DEFAULT_SHOW_MANUAL = true;
            DEFAULT_SHOW_NOTICE_IN_COMPANY = noticeInCompanyAvailable;
            DEFAULT_SHOW_MOTBIZCARD = false;
        }

        /**
         * Returns the stored flag, or DEFAULT_ALWAYS_SHOW_SETTINGS when nothing has been saved
         * under the key.
         */
        public static boolean isAlwaysShownSettingsMenu() {
            return getSharedPreferences().getBoolean(PREF_ALWAYS_SHOW_SETTINGS, DEFAULT_ALWAYS_SHOW_SETTINGS);
        }

        public static void setShowFunctionTabFlg(FunctionMenu menu, boolean show) {
            // Writes under the menu's own key, which is the same key isOptionalMenuShown reads, so
            // a saved choice overrides that menu's default from then on.
            getSharedPreferences().edit().putBoolean(menu.getKey(), show).apply();
        }

        /**
         * Keeps menus in FunctionMenu declaration order whose function appears in the available
         * list. A CHAT menu is also kept when only CLOUD_CHAT is available; for example, an
         * available list of [CLOUD_CHAT] still yields the CHAT entry.
         */
        public static FunctionMenu[] getDisplayMenuList() {
            List<FunctionMenu> list = new ArrayList<>();
            List<PackageUtils.Function> availableFunctionList = PackageUtils.getAvailableFunctionList();
            for (FunctionMenu menu : FunctionMenu.values()) {
                PackageUtils.Function function = menu.getFunction();
                if (availableFunctionList.contains(function)) {
                    list.add(menu);
                } else if (function == PackageUtils.Function.CHAT
                        && availableFunctionList.contains(PackageUtils.Function.CLOUD_CHAT)) {
                    list.add(menu);
                }
            }
            // Passing a zero-length array lets toArray allocate one of exactly the right size; an
            // empty list gives an empty array rather than null.
            return list.toArray(new FunctionMenu[0]);
        }

        /**
         * Counts menus whose function is enabled, again crediting CHAT when CLOUD_CHAT is enabled,
         * and shows the bar only for two or more; a package with a single enabled function gets no
         * bottom menu.
         */
        public static boolean isBottomMenuShown() {
            int count = 0;
            for (FunctionMenu menu : FunctionMenu.values()) {
                if (PackageUtils.isFunctionEnabled(menu.getFunction())
                        || menu == FunctionMenu.CHAT && PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT)) {
                    count++;
                }
            }
            return count >= 2;
        }

        /**
         * Takes the key and default of the first menu matching the function. If nothing matches,
         * key stays null, the isEmpty check fails and false is returned without reading
         * preferences at all.
         */
        public static boolean isOptionalMenuShown(PackageUtils.Function function) {
            String key = null;
            boolean defaultVal = false;
            for (FunctionMenu menu : FunctionMenu.values()) {
                if (menu.isFunction(function)) {
                    key = menu.getKey();
                    defaultVal = menu.getDefaultVal();
                    break;
                }
            }
            if (!TextUtils.isEmpty(key)) {
                return getSharedPreferences().getBoolean(key, defaultVal);
            }
            return defaultVal;
        }
    }

    /**
     * Settings for the shared contact source, which is either PBX or cloud, plus the bookkeeping
     * for its last sync.
     */
    public static class SharedContact {
        public enum Type {
            PBX,
            CLOUD;

            @Override
            public String toString() {
                // The lower-case form is what gets stored, for example PBX becomes "pbx"; getType
                // upper-cases it again before valueOf.
                return name().toLowerCase();
            }
        }

        /**
         * Non-static inner classes used only as key holders; their static finals are compile-time
         * constants, which Java permits inside inner classes, and the outer class reads them
         * directly.
         */
        public class PBX {
            static final String PREF_SHOW_SYNC_MESSAGE = "contact_pbxContactShowMsg";
            private static final boolean DEFAULT_SHOW_SYNC_MESSAGE = true;

            static final String PREF_SHOW_SYNC_MESSAGE_ONLY_ACTIVE = "contact_pbxContactShowMsgOnlyOnActive";
            private static final boolean DEFAULT_SHOW_SYNC_MESSAGE_ONLY_ACTIVE = false;
        }

        public class Cloud {
            static final String PREF_IS_EDITABLE = "contact_cloudContactEditable";
            private static final boolean DEFAULT_IS_EDITABLE = false;
        }

        protected static final String PREF_AUTO_SYNC = "contact_sharedContactAutoSync";
        private static final boolean DEFAULT_AUTO_SYNC = false;

        /**
         * CLOUD for one package type and PBX for all others; isType also uses it as the fixed
         * answer for the package types it locks.
         */
        private static final Type DEFAULT_TYPE =
                PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ADJUST_ONE) ?
                        Type.CLOUD : Type.PBX;

        protected static final String PREF_TYPE = "contact_sharedContactType";

        private static final String PREF_LAST_SYNC_TIME = "contact_sharedContactLastSyncTime";
        private static final String PREF_LAST_SYNC_TARGET = "contact_sharedContactLastSyncTarget";

        /**
         * For the three package types listed, any stored choice is ignored and only DEFAULT_TYPE
         * counts; every other package type compares against the stored value through getType.
         */
        public static boolean isType(Type type) {
            switch (PackageUtils.getPackageType()) {
                case OEM_ISLENET:
                case OEM_TAYORERU:
                case OEM_ADJUST_ONE:
                    return DEFAULT_TYPE == type;

                default:
                    return getType() == type;
            }
        }

        /**
         * The stored string is upper-cased and passed to valueOf. An unknown value such as "sip"
         * makes valueOf throw IllegalArgumentException, which is caught here so the call returns
         * DEFAULT_TYPE instead.
         */
        public static Type getType() {
            String type = getSharedPreferences()
                    .getString(PREF_TYPE, DEFAULT_TYPE.toString().toLowerCase());
            try {
                return Type.valueOf(type.toUpperCase());
            } catch (Exception e) {
                return DEFAULT_TYPE;
            }
        }

        public static void setType(Type val) {
            getSharedPreferences().edit().putString(PREF_TYPE, val.toString().toLowerCase()).apply();
        }

        /**
         * The BRARIRO, BRARIRO_LITE and one other package type always auto-sync. The reception
         * package needs both its phone book type set to cloud and its own cloud auto-sync flag;
         * every other package type reads PREF_AUTO_SYNC.
         */
        public static boolean isAutoSyncSharedContact() {
            boolean auto = false;
            switch (PackageUtils.getPackageType()) {
                case BRARIRO_LITE:
                case OEM_FAVHOTEL:
                case BRARIRO:
                    auto = true;
                    break;

                case MOT_RECEPTION:
                    auto = PreferenceUtils.isPhoneBookType(PreferenceUtils.PhoneBookType.CLOUD) &&
                            PreferenceUtils.isAutoSyncCloudContacts();
                    break;

                default:
                    auto = getSharedPreferences().getBoolean(PREF_AUTO_SYNC, DEFAULT_AUTO_SYNC);
                    break;
            }
            return auto;
        }

        /**
         * Time and target are stored as a pair, so a time recorded for a different target is not
         * reported and 0 is returned instead, meaning no known previous sync. A null target throws
         * NullPointerException from equals.
         */
        public static long getLastSyncTime(String target) {
            SharedPreferences prefs = getSharedPreferences();
            if (!target.equals(prefs.getString(PREF_LAST_SYNC_TARGET, ""))) {
                return 0;
            }

            return prefs.getLong(PREF_LAST_SYNC_TIME, 0);
        }

        /**
         * Both keys go through one editor and one apply, so they change together and the target
         * check in getLastSyncTime always matches the stored time.
         */
        public static void setLastSyncTime(String target, long timeInMills) {
            getSharedPreferences().edit()
                    .putString(PREF_LAST_SYNC_TARGET, target)
                    .putLong(PREF_LAST_SYNC_TIME, timeInMills).apply();
        }

        /**
         * Defaults to true, so the PBX sync message is shown until it is turned off.
         */
        public static boolean isShowPBXSyncMessage() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean(PBX.PREF_SHOW_SYNC_MESSAGE, PBX.DEFAULT_SHOW_SYNC_MESSAGE);
        }
        /**
         * Defaults to false when unset.
         */
        public static boolean isShowPBXSyncMessageOnlyActive() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean(PBX.PREF_SHOW_SYNC_MESSAGE_ONLY_ACTIVE, PBX.DEFAULT_SHOW_SYNC_MESSAGE_ONLY_ACTIVE);
        }

        /**
         * Defaults to false, so cloud contacts are read-only until the flag is stored as true.
         */
        public static boolean isEditableCloudContact() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean(Cloud.PREF_IS_EDITABLE, Cloud.DEFAULT_IS_EDITABLE);
        }

    }

    public static class Favorite {
        private static final String PREF_FAVORITE_LIST_ORDER = "contact_favoriteListOrder";
        /**
         * The order is stored as the enum's ordinal in string form, so reordering the ListOrder
         * constants would change what saved values mean.
         */
        private static final String DEFAULT_FAVORITE_LIST_ORDER =
                String.valueOf(FavoriteListFragment.ListOrder.FAVORITE_FIRST.ordinal());

        public static FavoriteListFragment.ListOrder getFavoriteListOrder() {
            String favoriteListOrder = getSharedPreferences()
                    .getString(PREF_FAVORITE_LIST_ORDER, DEFAULT_FAVORITE_LIST_ORDER);
            // Starts at FAVORITE_FIRST so that any parse or lookup exception below, which is
            // swallowed, still leaves a usable order.
            FavoriteListFragment.ListOrder order = FavoriteListFragment.ListOrder.FAVORITE_FIRST;
            try {
                order = FavoriteListFragment.ListOrder.fromOrdinal(Integer.parseInt(favoriteListOrder));
            } catch (Exception ignored) {
            }
            return order;
        }

        public static void setFavoriteListOrder(FavoriteListFragment.ListOrder val) {
            getSharedPreferences().edit().putString(PREF_FAVORITE_LIST_ORDER, String.valueOf(val.ordinal())).apply();
        }
    }

    public static class TelHistory {
        private static final String PREF_HISTORY_FIRST_TAB = "contact_historyFirstTab";
        /**
         * The tab index is kept as a string in the store, like the extension length below, and is
         * parsed on every read.
         */
        private static final int DEFAULT_HISTORY_FIRST_TAB = 3;

        private static final String PREF_HISTORY_SHOW_IPONLY = "contact_historyShowIPOnly";
        private static final boolean DEFAULT_HISTORY_SHOW_IPONLY = true;

        private static final String PREF_SHOW_WITH_EXTNUM_ONLY = "history_showLogWithExtnum";
        private static final boolean DEFAULT_SHOW_WITH_EXTNUM_ONLY = false;

        protected static final String PREF_SHOW_WITH_EXTNUM_LENGTH = "history_showLogWithExtnum_Length";
        private static final int DEFAULT_SHOW_WITH_EXTNUM_LENGTH = 5;

        /**
         * Integer.valueOf parses the stored string; a non-numeric value such as "abc" throws
         * NumberFormatException, which is swallowed so DEFAULT_HISTORY_FIRST_TAB is returned.
         */
        public static int getHistoryFirstTabIndex() {
            String val = getSharedPreferences()
                    .getString(PREF_HISTORY_FIRST_TAB, String.valueOf(DEFAULT_HISTORY_FIRST_TAB));
            try {
                return Integer.valueOf(val);
            } catch (Exception ignored) {

            }
            return DEFAULT_HISTORY_FIRST_TAB;
        }

        /**
         * Writes the index as a string, the form getHistoryFirstTabIndex expects to parse.
         */
        public static void setHistoryFirstTabIndex(int index) {
            getSharedPreferences().edit().putString(PREF_HISTORY_FIRST_TAB, String.valueOf(index)).apply();
        }

        public static boolean isShowIpHistoryOnly() {
            return true;
        }

        public static void setShowIpHistoryOnly(boolean showIpHistoryOnly) {
            getSharedPreferences().edit().putBoolean(PREF_HISTORY_SHOW_IPONLY, showIpHistoryOnly).apply();
        }

        /**
         * Returns the stored flag, or DEFAULT_SHOW_WITH_EXTNUM_ONLY when nothing has been saved
         * under the key.
         */
        public static boolean isShowLogWithExtnumOnly() {
            return getSharedPreferences().getBoolean(PREF_SHOW_WITH_EXTNUM_ONLY, DEFAULT_SHOW_WITH_EXTNUM_ONLY);
        }

        public static void setShowLogWithExtnumOnly(boolean showIpHistoryOnly) {
            getSharedPreferences().edit().putBoolean(PREF_SHOW_WITH_EXTNUM_ONLY, showIpHistoryOnly).apply();
        }

        /**
         * Parses the stored string and returns DEFAULT_SHOW_WITH_EXTNUM_LENGTH when it is not a
         * valid integer.
         */
        protected static int getShowLogWithExtnumLength() {
            String val = getSharedPreferences()
                    .getString(PREF_SHOW_WITH_EXTNUM_LENGTH, String.valueOf(DEFAULT_SHOW_WITH_EXTNUM_LENGTH));
            try {
                return Integer.parseInt(val);
            } catch (Exception ignore) {
                return DEFAULT_SHOW_WITH_EXTNUM_LENGTH;
            }
        }

        /**
         * True only for a non-null, all-digit string no longer than the configured length; with
         * the default 5, "1234" passes, while "123456" and "12-34" fail.
         */
        public static boolean isLogWithExtnum(String val) {
            return val != null && TextUtils.isDigitsOnly(val) && val.length() <= getShowLogWithExtnumLength();
        }

    }

    /**
     * Keys and defaults for contact display, search and editing; the public ones are exposed for
     * use outside this class, and only some have accessors here.
     */
    public static class Contact {
        public static final String PREF_MANUAL_SYNC_ACCOUNT = "contact_syncAccountManual";
        public static final String PREF_SHOW_SYNC_ACCOUNT = "contact_syncAccountSettings";
        private static final String PREF_SHOW_PHOTO = "contact_showPhoto";
        private static final boolean DEFAULT_SHOW_PHOTO = false;
        private static final String PREF_CONTACT_FIRST_MENU_TAB = "contact_firstMenuTab";

        static final String PREF_USE_OTHER_APP_FOR_CALL = "contact_useOtherAppForCall";
        static final boolean DEFAULT_USE_OTHER_APP_FOR_CALL = false;

        public static final String DEFAULT_CONTACT_FIRST_MENU_TAB = "contact";

        public static final String PREF_SEARCH_ITEM = "contact_searchItem";
        public static final boolean DEFAULT_SEARCH_ITEM = true;

        public static final String PREF_SEARCH_ITEM_ORGANIZATION = "contact_searchItem_organization";
        public static final String PREF_SEARCH_ITEM_NICKNAME = "contact_searchItem_nickname";
        public static final String PREF_SEARCH_ITEM_POSTAL = "contact_searchItem_postal";
        public static final String PREF_SEARCH_ITEM_NOTE = "contact_searchItem_note";

        public static final String PREF_FORCE_USE_ALRINOR = "contact_forceUseAlriNor";
        public static final boolean DEFAULT_FORCE_USE_ALRINOR = false;

        public static final String PREF_USE_OTHER_APP_FOR_EDITCONTACT = "useOtherAppContactEditor";
        public static final boolean DEFAULT_USE_OTHER_APP_FOR_EDITCONTACT = false;

        /**
         * Returns the stored photo flag, or DEFAULT_SHOW_PHOTO when nothing has been saved.
         */
        public static boolean showContactPhoto() {
            return getSharedPreferences().getBoolean(PREF_SHOW_PHOTO, DEFAULT_SHOW_PHOTO);
        }

        public static boolean useOtherAppForCall() {
            return getSharedPreferences().getBoolean(PREF_USE_OTHER_APP_FOR_CALL, DEFAULT_USE_OTHER_APP_FOR_CALL);
        }

        public static boolean useOtherAppForEditContact() {
            return getSharedPreferences().getBoolean(PREF_USE_OTHER_APP_FOR_EDITCONTACT,
                    DEFAULT_USE_OTHER_APP_FOR_EDITCONTACT);
        }

        /**
         * Returns "contact" when no first tab has been saved.
         */
        public static String getFirstMenuTab() {
            return getSharedPreferences().getString(PREF_CONTACT_FIRST_MENU_TAB,
                    Contact.DEFAULT_CONTACT_FIRST_MENU_TAB);
        }

        /**
         * Stores the given tab name as-is, and getFirstMenuTab returns it unchanged on later
         * reads.
         */
        public static void setFirstMenuTab(String par) {
            getSharedPreferences().edit().putString(PREF_CONTACT_FIRST_MENU_TAB, par).apply();
        }
    }

    /**
     * Default values only, with no accessors here; note that some defaults are strings and others
     * numbers, so any read must use the matching getter type on the store.
     */
    public static class Phone {
        protected static final String DEFAULT_ANSWER_WHILE_PSTN_TALKING = "false";
        protected static final int DEFAULT_ADD_DIAL_PREFIX_LENGTH = 5;
        private static final String DEFAULT_ANSWER_MOTION = "tap";
        private static final String DEFAULT_ENDCALL_MOTION = "slide";
        private static final String DEFAULT_CODECS = "0 103";
        private static final boolean DEFAULT_ERASE_AFTER_CALL = true;
        private static final boolean DEFAULT_AUTO_ON = false;
        private static final boolean DEFAULT_AUTO_HEADSET = false;
        private static final boolean DEFAULT_CALLREJECT_AUTO_CANCEL_ENABLE = false;
        private static final boolean DEFAULT_CHECK_POLICY_TO_SILENCE_RINGTONE = true;
        private static final boolean DEFAULT_CHECK_USE_FULLSCREEN_INTENT = true;
        private static final boolean DEFAULT_CHECK_MAKECALL_ACCOUNT_REGSTAT = true;
        private static final boolean DEFAULT_CHECK_ROLE_FOR_BLOCK_PSTNCALL = true;
        protected static final String DEFAULT_CALLERSELECT_LENGTH = "5";
        private static final boolean DEFAULT_DISP_CALLERSELECT = false;
        public static final String DEFAULT_CALLER_NUMBER = "";
        public static final int CNT_CALLER_NUMBER = 6;
        private static final String DEFAULT_DNS = "";
        private static final String DEFAULT_DOMAIN = "";
        private static final String DEFAULT_DOMAIN_3G = "";
        private static final boolean DEFAULT_DISP_PSTNCALL = false;
        private static final String DEFAULT_DIAL_PREFIX = "";
        private static final boolean DEFAULT_FORCE_BT_SCO = false;
        public static final boolean DEFAULT_FORCE_LOCALWIFI = false;
        private static final int DEFAULT_CALLREJECT_AUTO_CANCEL_INTERVAL = 60;
        public static final int DEFAULT_DBVOLUME = 32;
        public static final float DEFAULT_EARGAIN = 32;
        private static final int DEFAULT_DOZE_WAKEUP_PERIOD = 120;

        public static final boolean AUDIO_DEBUG = true;
        private static final int DEFAULT_AUDIOSRC_DEBUG = -1;
        private static final float DEFAULT_AUDIOBUF_DEBUG = -1.0F;
    }
}
