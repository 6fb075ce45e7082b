/*
 * Reads and writes the app's settings through the SharedPreferences instance returned by
 * MotSettings.getSharedPreferences(), so nearly every getter and setter here shares that one store
 * and its key names. Getters pass a default to the store. Settings kept as text are parsed, and
 * the getter falls back to a default constant when parsing fails or the value is out of range.
 * Enum settings are saved in two formats: some by lowercase constant name (getValue and valueOf)
 * and some by ordinal number (fromOrdinal). Reordering or renaming constants therefore changes how
 * values already saved are read back. CustomMenuType binds each menu entry to its keys and
 * defaults, and setDefaultValues writes a default only for keys the store does not yet hold, so
 * existing user choices survive.
 */
package jp.raldatec.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.raldatec.facilityreserve.CloudUtils;
import jp.raldatec.facilityreserve.data.ProductInfo;
import jp.raldatec.localdb.FacilityReserveUtils;
import jp.raldatec.management.ImageFileUtils;

public class PreferenceUtils {

    /**
     * Settings for the admission and timeclock feature, all under keys starting with
     * pref_admissionTimeclock_. Two stored booleans combine into the derived AvailableMode.
     */
    public static class AdmissionTimeclock {
        public static final String PREF_HEADER_IMG = "pref_admissionTimeclock_headerImg";
        public static final String PREF_TERMINAL_CODE = "pref_admissionTimeclock_terminalCode";
        static final String PREF_ENDCALL_TEXT = "pref_admissionTimeclock_endCall_message_text";
        /**
         * Holds the text size as a decimal string, not an int, because it is read through
         * getCallMessageTextSize. Write it only with setEndCallTextSize, or the parse there fails
         * and the size reads back as the default.
         */
        static final String PREF_ENDCALL_TEXT_SIZE = "pref_admissionTimeclock_endCall_message_textsize";

        private static final String PREF_USE_TIMECLOCK_ONLY = "pref_admissionTimeclock_useTimeclockOnly";
        private static final String PREF_USE_TIMECLOCK = "pref_admissionTimeclock_useTimeclock";
        private static final String PREF_CALL_ADMISSION_ATTENDANT = "pref_admissionTimeclock_callAdmissionAttendant";

        /**
         * With these defaults, getAvailableMode returns BOTH: "timeclock only" is false and "use
         * timeclock" is true.
         */
        private static final boolean DEFAULT_USE_TIMECLOCK_ONLY = false;
        private static final boolean DEFAULT_USE_TIMECLOCK = true;
        private static final boolean DEFAULT_CALL_ADMISSION_ATTENDANT = true;

        private static final String DEFAULT_ENDCALL_TEXT = "";

        private static boolean isUseTimeClockOnly() {
            return MotSettings.getSharedPreferences().getBoolean(PREF_USE_TIMECLOCK_ONLY, DEFAULT_USE_TIMECLOCK_ONLY);
        }

        private static boolean isUseTimeClock() {
            return MotSettings.getSharedPreferences().getBoolean(PREF_USE_TIMECLOCK, DEFAULT_USE_TIMECLOCK);
        }

        public static void setUseTimeClock(boolean useTimeClock) {
            MotSettings.getSharedPreferences().edit().putBoolean(PREF_USE_TIMECLOCK, useTimeClock).apply();
        }

        /**
         * The checks are ordered, so "timeclock only" wins over "use timeclock". For example,
         * only=true with use=false still gives TIMECLOCK_ONLY. only=false with use=true gives
         * BOTH, and both false give ADMISSION_ONLY.
         */
        public static AvailableMode getAvailableMode() {
            if (isUseTimeClockOnly()) {
                return AvailableMode.TIMECLOCK_ONLY;
            } else if (isUseTimeClock()) {
                return AvailableMode.BOTH;
            } else {
                return AvailableMode.ADMISSION_ONLY;
            }
        }

        /**
         * Never stored itself. Each call to getAvailableMode derives it from the two boolean keys.
         */
        public enum AvailableMode {
            ADMISSION_ONLY,
            TIMECLOCK_ONLY,
            BOTH,
        }

        public static boolean isCallAdmissionAttendant() {
            return MotSettings.getSharedPreferences().getBoolean(PREF_CALL_ADMISSION_ATTENDANT, DEFAULT_CALL_ADMISSION_ATTENDANT);
        }

        public static void setCallAdmissionAttendant(boolean callAdmissionAttendant) {
            MotSettings.getSharedPreferences().edit().putBoolean(PREF_CALL_ADMISSION_ATTENDANT, callAdmissionAttendant).apply();
        }

        public static void setHeaderImg(String path) {
            MotSettings.getSharedPreferences().edit().putString(PREF_HEADER_IMG, path).apply();
        }

        /**
         * Returns an empty string when no path has been saved, so callers must treat "" as "no
         * header image".
         */
        public static String getHeaderImg() {
            return MotSettings.getSharedPreferences().getString(PREF_HEADER_IMG, "");
        }

        /**
         * Returns an empty string when the key is absent.
         */
        public static String getTerminalCode() {
            return MotSettings.getSharedPreferences().getString(PREF_TERMINAL_CODE, "");
        }

        public static String getEndCallText() {
            return MotSettings.getSharedPreferences().getString(PREF_ENDCALL_TEXT, DEFAULT_ENDCALL_TEXT);
        }

        /**
         * Shares the range check with the outgoing call size. A stored "200" or "abc" yields 46,
         * and "12" yields 12.
         */
        public static int getEndCallTextSize() {
            return getCallMessageTextSize(PREF_ENDCALL_TEXT_SIZE);
        }

        /**
         * Saves the value as text without checking it. A size outside 6 to 120 is kept in the
         * store but read back as 46.
         */
        public static void setEndCallTextSize(int size) {
            MotSettings.getSharedPreferences().edit().putString(PREF_ENDCALL_TEXT_SIZE, String.valueOf(size)).apply();
        }
    }

    /**
     * Settings for facility reservation. The cloud endpoints, the selected position and product
     * ids, and the reader mode all share the same preference store.
     */
    public static class FacilityReserve {
        public static class Cloud {
            static final String PREF_CLOUD_URL = "facilityReserve_cloudUrl";
            static final String PREF_CLIENT_ID = "facilityReserve_cloudClientId";
            static final String PREF_CHECK_RESERVE_API = "facilityReserve_cloudCheckReserveApi";
            /**
             * Used when the key is absent. Because it already begins with a scheme,
             * getCheckReserveApi returns it unchanged.
             */
            static final String DEFAULT_CHECK_RESERVE_API = "http://192.168.10.201:18080/entranceset";

            public static String getCloudUrl() {
                return MotSettings.getSharedPreferences().getString(PREF_CLOUD_URL, "");
            }

            public static String getClientId() {
                return MotSettings.getSharedPreferences().getString(PREF_CLIENT_ID, "");
            }

            public static String getCheckReserveApi() {
                StringBuilder sb = new StringBuilder();
                String api = MotSettings.getSharedPreferences().getString(PREF_CHECK_RESERVE_API, DEFAULT_CHECK_RESERVE_API);
                // An empty stored value yields an empty string, with no scheme added, so callers
                // can detect "not configured".
                if (!TextUtils.isEmpty(api)) {
                    if (!api.startsWith("http://") && !api.startsWith("https://")) {
                        sb.append(CloudUtils.DEFAULT_SCHEME).append("://");
                    }
                    sb.append(api);
                }
                return sb.toString();
            }
        }

        /**
         * The position id is an empty string until setId is called. Product.getInfo combines it
         * with the product id.
         */
        public static class Position {
            static final String PREF_ID = "facilityReserve_positionId";

            public static String getId() {
                return MotSettings.getSharedPreferences().getString(PREF_ID, "");
            }

            public static void setId(String positionId) {
                MotSettings.getSharedPreferences().edit().putString(PREF_ID, positionId).apply();
            }
        }

        public static class Product {
            static final String PREF_ID = "facilityReserve_productId";
            private static final String PREF_RESERVE_EXPIRATION_TIME = "facilityReserve_productReserveExpirationTime";

            public static String getId() {
                return MotSettings.getSharedPreferences().getString(PREF_ID, "");
            }

            public static void setId(String productId) {
                MotSettings.getSharedPreferences().edit().putString(PREF_ID, productId).apply();
            }

            /**
             * Reads both stored ids at call time and hands them to FacilityReserveUtils. Both
             * Position.setId and Product.setId must have been called first for the lookup to use
             * the intended pair.
             */
            public static ProductInfo getInfo() {
                return FacilityReserveUtils.getProductInfo(Position.getId(), getId());
            }

            /**
             * Saved with putLong, and the getter reads it with getLong, so this key must always
             * hold a long. Reading a different type from SharedPreferences throws
             * ClassCastException.
             */
            public static void setReserveExpirationTime(long time) {
                MotSettings.getSharedPreferences().edit().putLong(PREF_RESERVE_EXPIRATION_TIME, time).apply();
            }

            private static final long DEFAULT_RESERVE_EXPIRATION_TIME = 0;
            /**
             * Returns 0 when no expiration time has been saved.
             */
            public static long getReserveExpirationTime() {
                return MotSettings.getSharedPreferences().getLong(PREF_RESERVE_EXPIRATION_TIME, DEFAULT_RESERVE_EXPIRATION_TIME);
            }
        }

        /**
         * Package-private so that setDefaultValues can test whether the key exists before writing
         * the FACILITY_DOOR default.
         */
        static final String PREF_READER_MODE = "facilityReserve_readerMode";

        private static final ReaderMode DEFAULT_READER_MODE = ReaderMode.FACILITY_DOOR;

        /**
         * The mode is stored as its ordinal in decimal text. An absent or empty value gives
         * FACILITY_DOOR. Text that is not a number is logged and also gives FACILITY_DOOR.
         */
        public static ReaderMode getReaderMode() {
            String val = MotSettings.getSharedPreferences().getString(PREF_READER_MODE, "");
            if (!TextUtils.isEmpty(val)) {
                try {
                    // Integer.valueOf throws NumberFormatException for text such as "door". The
                    // catch below handles it. An out-of-range number such as "9" is handled inside
                    // fromOrdinal instead.
                    return ReaderMode.fromOrdinal(Integer.valueOf(val));
                } catch (Exception e) {
                    LogUtils.put(null, "getReaderMode(val=" + val + ") error: " + e);
                }
            }
            return DEFAULT_READER_MODE;
        }

        /**
         * Stores the ordinal as text, so FACILITY_DOOR is saved as "0" and AUTOCALL_EXTENSION as
         * "3". A null argument throws NullPointerException at ordinal().
         */
        public static void setReaderMode(ReaderMode readerMode) {
            String val = String.valueOf(readerMode.ordinal());
            MotSettings.getSharedPreferences().edit().putString(PREF_READER_MODE, val).apply();
        }

        /**
         * Persisted by ordinal, so inserting or reordering constants changes the meaning of modes
         * that are already stored.
         */
        public enum ReaderMode {
            FACILITY_DOOR,
            QR_ATTENDANCE,
            ADMISSION_TIMECLOCK,
            AUTOCALL_EXTENSION,
            ;
            /**
             * Any index outside 0 to 3 maps to FACILITY_DOOR, which is the same value as
             * DEFAULT_READER_MODE.
             */
            public static ReaderMode fromOrdinal(int ordinal) {
                ReaderMode[] values = ReaderMode.values();
                if (ordinal < 0 || ordinal >= values.length)
                    return FACILITY_DOOR;
                return values[ordinal];
            }
        }
    }

    /**
     * Persisted as the ordinal in decimal text through getValue, unlike most other enums here,
     * which store their lowercase names.
     */
    public enum PhoneBookType {
        PBX,
        CLOUD,
        DEVICE
		;

        /**
         * Returns the ordinal as text, for example CLOUD gives "1". getPhoneBookType parses it
         * back with Integer.parseInt and fromOrdinal.
         */
        public String getValue() {
            return String.valueOf(ordinal());
        }

		/**
		 * An out-of-range index returns PBX (values[0]), not DEFAULT_PHONEBOOK_TYPE. For example,
		 * "7" gives PBX, while non-numeric text gives CLOUD through the catch in getPhoneBookType.
		 */
		public static PhoneBookType fromOrdinal(int ordinal) {
			final PhoneBookType[] values = PhoneBookType.values();
			if (ordinal < 0 || ordinal >= values.length) {
				return values[0];
			}
			return values[ordinal];
		}
	}

    /**
     * Persisted by lowercase name. getContactOrder uppercases the text and calls valueOf to
     * recover the constant.
     */
    public enum ContactOrder {
        GIVEN,
        FAMILY,
        GIVEN_PHONETIC,
        FAMILY_PHONETIC;

        /**
         * Returns the constant name in lowercase, for example FAMILY_PHONETIC gives
         * "family_phonetic". This is the same text that setContactOrder saves.
         */
        public String getValue() {
            return name().toLowerCase();
        }
    }

    /**
     * Persisted by ordinal in decimal text, so NONE is "0", IMAGES "1" and VIDEO "2".
     */
    public enum ScreenSaverMode {
        NONE, IMAGES, VIDEO;

        /**
         * Any index outside 0 to 2 maps to NONE, which turns the screen saver off rather than
         * falling back to DEFAULT_SCREEN_SAVER_MODE.
         */
        public static ScreenSaverMode fromOrdinal(int ordinal) {
            final ScreenSaverMode[] values = ScreenSaverMode.values();
            if (ordinal < 0 || ordinal >= values.length) {
                return NONE;
            }
            return values[ordinal];
        }
    }

    /**
     * Persisted by lowercase name, such as "en_ja". getSelectedLanguageButtonTextResId also uses
     * that lowercase name as a resource-name suffix.
     */
    public enum Language {
        EN, JA, EN_JA;

        public String getValue() {
            return name().toLowerCase();
        }
    }

    /**
     * Persisted by lowercase name. getPersonListSubtextPhoneticType falls back to FAMILY_GIVEN for
     * unknown text.
     */
    public enum PersonListSubtextPhoneticType {
        GIVEN_FAMILY, FAMILY_GIVEN, GIVEN, FAMILY, NONE;

        public String getValue() {
            return name().toLowerCase();
        }
    }

    /**
     * Persisted by lowercase name. getPersonListSubtextType falls back to PHONETIC for unknown
     * text.
     */
    public enum PersonListSubtextType {
        PHONETIC, DEPARTMENT, SECTION, PHONENUM, NONE;

        public String getValue() {
            return name().toLowerCase();
        }
    }

    /**
     * Persisted by lowercase name. getClockLayoutParams maps LT to the parent's top and start
     * edges, LB to bottom and start, RT to top and end, and RB to bottom and end.
     */
    public enum ClockPosition {
        LT, LB, RT, RB;

        public String getValue() {
            return name().toLowerCase();
        }
    }

    /**
     * Stored as the lowercase name ("keyword" or "initial"). getSearchContactMode uppercases it
     * and calls valueOf.
     */
    public enum SearchContactMode {
        KEYWORD, INITIAL
    }

    /**
     * Persisted by ordinal in decimal text. An out-of-range index maps to KANA, which is also
     * DEFAULT_SEARCH_CONTACT_KEYBOARD.
     */
    public enum KeyboardType {
        KANA,
        ALPHABET
		;

        public static KeyboardType fromOrdinal(int ordinal) {
            final KeyboardType[] values = KeyboardType.values();
            if (ordinal < 0 || ordinal >= values.length) {
                return values[0];
            }
            return values[ordinal];
        }
    }

    /**
     * Each constant takes its hierarchy followed by four key/default pairs: enable flag,
     * show-title flag, English title, Japanese title. A background image key and default come
     * last. A null key means that aspect cannot be configured, and the default is always used.
     * Declaration order is the display order produced by getTopMenuList and getExtensionMenuList.
     */
    public enum CustomMenuType {
        PERSONAL_CALL(MenuHierarchy.EXTENSION,
                PREF_USE_PERSONALCALL, DEFAULT_USE_PERSONALCALL,
                PREF_PERSONALCALL_SHOW_TITLE, DEFAULT_PERSONALCALL_SHOW_TITLE,
                PREF_PERSONALCALL_TITLE_EN, R.string.reception_prefs_customMenu_personalCall_title_en,
                PREF_PERSONALCALL_TITLE_JA, R.string.reception_prefs_customMenu_personalCall_title_ja,
                PREF_PERSONALCALL_BGIMG, null),
        SEARCH_CONTACT(MenuHierarchy.EXTENSION,
                PREF_USE_SEARCH_CONTACT, DEFAULT_USE_SEARCH_CONTACT,
                PREF_SEARCH_CONTACT_SHOW_TITLE, DEFAULT_SEARCH_CONTACT_SHOW_TITLE,
                PREF_SEARCH_CONTACT_TITLE_EN, R.string.reception_prefs_customMenu_searchContact_title_en,
                PREF_SEARCH_CONTACT_TITLE_JA, R.string.reception_prefs_customMenu_searchContact_title_ja,
                PREF_SEARCH_CONTACT_BGIMG, null),
        DEPART_REP(MenuHierarchy.EXTENSION,
                PREF_USE_DEPART_REP_CALL, DEFAULT_USE_DEPART_REP_CALL,
                PREF_DEPART_REP_CALL_SHOW_TITLE, DEFAULT_DEPART_REP_CALL_SHOW_TITLE,
                PREF_DEPART_REP_CALL_TITLE_EN, R.string.reception_prefs_customMenu_departmentRepresentiveCall_title_en,
                PREF_DEPART_REP_CALL_TITLE_JA, R.string.reception_prefs_customMenu_departmentRepresentiveCall_title_ja,
                PREF_DEPART_REP_CALL_BGIMG, null),
        DEPART_REP2(MenuHierarchy.EXTENSION,
                PREF_USE_DEPART_REP_CALL2, DEFAULT_USE_DEPART_REP_CALL2,
                PREF_DEPART_REP_CALL2_SHOW_TITLE, DEFAULT_DEPART_REP_CALL2_SHOW_TITLE,
                PREF_DEPART_REP_CALL2_TITLE_EN, R.string.reception_prefs_customMenu_departmentRepresentiveCall2_title_en,
                PREF_DEPART_REP_CALL2_TITLE_JA, R.string.reception_prefs_customMenu_departmentRepresentiveCall2_title_ja,
                PREF_DEPART_REP_CALL2_BGIMG, null),
        STAFF_DEPART(MenuHierarchy.EXTENSION,
                PREF_USE_STAFF_DEPART_CALL, DEFAULT_USE_STAFF_DEPART_CALL,
                PREF_STAFF_DEPART_CALL_SHOW_TITLE, DEFAULT_STAFF_DEPART_CALL_SHOW_TITLE,
                PREF_STAFF_DEPART_CALL_TITLE_EN, R.string.reception_prefs_customMenu_staffDepartmentCall_title_en,
                PREF_STAFF_DEPART_CALL_TITLE_JA, R.string.reception_prefs_customMenu_staffDepartmentCall_title_ja,
                PREF_STAFF_DEPART_CALL_BGIMG, null),
        GENERAL_RECEPTION(MenuHierarchy.TOP,
                PREF_USE_GENERAL_RECEPTION_CALL, DEFAULT_USE_GENERAL_RECEPTION_CALL,
                PREF_GENERAL_RECEPTION_CALL_SHOW_TITLE, DEFAULT_GENERAL_RECEPTION_CALL_SHOW_TITLE,
                PREF_GENERAL_RECEPTION_CALL_TITLE_EN, R.string.reception_prefs_customMenu_generalReceptionCall_title_en,
                PREF_GENERAL_RECEPTION_CALL_TITLE_JA, R.string.reception_prefs_customMenu_generalReceptionCall_title_ja,
                PREF_GENERAL_RECEPTION_CALL_BGIMG, null),
        DELIVERY_RECEPTION(MenuHierarchy.TOP,
                PREF_USE_DELIVERY_RECEPTION_CALL, DEFAULT_USE_DELIVERY_RECEPTION_CALL,
                PREF_DELIVERY_RECEPTION_CALL_SHOW_TITLE, DEFAULT_DELIVERY_RECEPTION_CALL_SHOW_TITLE,
                PREF_DELIVERY_RECEPTION_CALL_TITLE_EN, R.string.reception_prefs_customMenu_deliveryReceptionCall_title_en,
                PREF_DELIVERY_RECEPTION_CALL_TITLE_JA, R.string.reception_prefs_customMenu_deliveryReceptionCall_title_ja,
                PREF_DELIVERY_RECEPTION_CALL_BGIMG, null),
        /**
         * Has no enable key, so isUse always returns true and the extension entry is always listed
         * in the top menu.
         */
        EXTENSION(MenuHierarchy.TOP,
                null, true,
                PREF_EXTENSION_CALL_SHOW_TITLE, DEFAULT_EXTENSION_CALL_SHOW_TITLE,
                PREF_EXTENSION_CALL_TITLE_EN, R.string.reception_prefs_customMenu_extension_title_en,
                PREF_EXTENSION_CALL_TITLE_JA, R.string.reception_prefs_customMenu_extension_title_ja,
                PREF_EXTENSION_CALL_BGIMG, null),
        /**
         * Only the enable flag can be configured. The title is always shown, both titles always
         * come from string resources, and getBgImg always returns null.
         */
        QRREADER(MenuHierarchy.TOP,
                PREF_USE_READQR_MENU, DEFAULT_USE_READQR_MENU,
                null, true,
                null, R.string.reception_prefs_customMenu_show_readQR_title_en,
                null, R.string.reception_prefs_customMenu_show_readQR_title_ja,
                null, null),
        ;
		/**
		 * The mKey_ fields hold preference key names and may be null. The mDef_ fields hold
		 * fallbacks, with both titles resolved from resources once, in the constructor.
		 * setDefaultValues reads mKey_isUse and mDef_isUse directly to seed the store.
		 */
		private MenuHierarchy mHierarchy;
		private String mKey_isUse;
		private boolean mDef_isUse;
		private String mKey_isShowTitle;
        private boolean mDef_isShowTitle;
		private String mKey_title_en;
		private String mDef_title_en;
		private String mKey_title_ja;
		private String mDef_title_ja;
		private String mKey_bgImg;
		private String mDef_bgImg;

		/**
		 * An out-of-range index returns PERSONAL_CALL, the first declared constant.
		 */
		public static CustomMenuType fromOrdinal(int ordinal) {
			final CustomMenuType[] values = values();
			if (ordinal < 0 || ordinal >= values.length) {
				return values[0];
			}
			return values[ordinal];
		}

        /**
         * Runs once per constant when the enum class is first initialized, so
         * DranoRelApp.getInstance() must already return a usable context by then.
         */
        CustomMenuType(MenuHierarchy hierarchy,
                       String keyIsUse, boolean defIsUse,
                       String keyIsShowTitle, boolean defIsShowTitle,
                       String keyTitleEn, int resIdTitleEn,
                       String keyTitleJa, int resIdTitleJa,
                       String keyBgImg, String defBgImg) {
            // The context is used only to resolve the two title resource ids. The resulting
            // strings are kept as fields, so they reflect the resources in effect when the enum
            // was first initialized.
            Context context = DranoRelApp.getInstance();
            mHierarchy = hierarchy;
            mKey_isUse = keyIsUse;
            mKey_isShowTitle = keyIsShowTitle;
            mKey_title_en = keyTitleEn;
            mKey_title_ja = keyTitleJa;
            mKey_bgImg = keyBgImg;

            mDef_isUse = defIsUse;
            mDef_isShowTitle = defIsShowTitle;
            mDef_title_en = context.getString(resIdTitleEn);
            mDef_title_ja = context.getString(resIdTitleJa);
            mDef_bgImg = defBgImg;
        }

		public MenuHierarchy getMenuHierarchy() {
			return mHierarchy;
		}

		/**
		 * TextUtils.isEmpty is true for both null and "", so a constant without an enable key
		 * skips the store and returns its fixed default.
		 */
		public boolean isUse() {
			if (TextUtils.isEmpty(mKey_isUse)) {
				return mDef_isUse;
			}
			return MotSettings.getSharedPreferences().getBoolean(mKey_isUse, mDef_isUse);
		}

		public boolean isShowTitle() {
			if (TextUtils.isEmpty(mKey_isShowTitle)) {
				return mDef_isShowTitle;
			}
			return MotSettings.getSharedPreferences().getBoolean(mKey_isShowTitle, mDef_isShowTitle);
		}

		/**
		 * A stored empty title falls back to the resource default. For example, a stored "" gives
		 * the resource string, while a stored "Reception" gives "Reception". Without a key, title
		 * stays null and the default is returned.
		 */
		public String getTitle_en() {
			String title = null;
			if (!TextUtils.isEmpty(mKey_title_en)) {
				title = MotSettings.getSharedPreferences().getString(mKey_title_en, mDef_title_en);
			}
			return TextUtils.isEmpty(title) ? mDef_title_en : title;
		}

		public String getTitle_ja() {
			String title = null;
			if (!TextUtils.isEmpty(mKey_title_ja)) {
				title = MotSettings.getSharedPreferences().getString(mKey_title_ja, mDef_title_ja);
			}
			return TextUtils.isEmpty(title) ? mDef_title_ja : title;
		}

		/**
		 * Returns null when no path is configured. Every constant passes a null default, so an
		 * image appears only after one of the set…BtnImg setters has stored a path.
		 */
		public Drawable getBgImg() {
			String path;
			if (TextUtils.isEmpty(mKey_bgImg)) {
				path = mDef_bgImg;
			} else {
				path = MotSettings.getSharedPreferences().getString(mKey_bgImg, mDef_bgImg);
			}
			if (TextUtils.isEmpty(path))
				return null;
			return ImageFileUtils.getDrawableFromFilePath(path);
		}

	}

	/**
	 * Selects the list a CustomMenuType belongs to: TOP entries go to getTopMenuList, EXTENSION
	 * entries to getExtensionMenuList.
	 */
	public enum MenuHierarchy {
		TOP,
		EXTENSION
	}

    // prefs key定義
    public static final String PREF_SETTINGS_MODE = "pref_settings_mode";
    public static final String PREF_SETTINGS_MODE_USERID = "pref_settings_mode_userId";
    public static final String PREF_SETTINGS_MODE_PASSWD = "pref_settings_mode_passwd";
    public static final String PREF_PERSONALCALL_SHOW_TITLE = "pref_show_personalCallMenu_title";
    public static final String PREF_PERSONALCALL_TITLE_EN = "pref_personalCallMenu_title_en";
    public static final String PREF_PERSONALCALL_TITLE_JA = "pref_personalCallMenu_title_ja";
    public static final String PREF_PERSONALCALL_BGIMG = "pref_personalCallMenu_bgImg";
    /**
     * This key holds the lowercase SearchContactMode name, while PREF_SEARCH_CONTACT_KEYBOARD
     * below holds a KeyboardType ordinal as text.
     */
    public static final String PREF_SEARCH_CONTACT_MODE = "pref_searchContactCallMenu_mode";
    public static final String PREF_SEARCH_CONTACT_KEYBOARD = "pref_searchContactCallMenu_keyboard";
    public static final String PREF_SEARCH_CONTACT_SHOW_TITLE = "pref_show_searchContactCallMenu_title";
    public static final String PREF_SEARCH_CONTACT_TITLE_EN = "pref_searchContactCallMenu_title_en";
    public static final String PREF_SEARCH_CONTACT_TITLE_JA = "pref_searchContactCallMenu_title_ja";
    public static final String PREF_SEARCH_CONTACT_BGIMG = "pref_searchContactCallMenu_bgImg";
    public static final String PREF_DEPART_REP_CALL_SHOW_TITLE = "pref_show_departmentRepresentiveCallMenu_title";
    public static final String PREF_DEPART_REP_CALL_TITLE_EN = "pref_departmentRepresentiveCallMenu_title_en";
    public static final String PREF_DEPART_REP_CALL_TITLE_JA = "pref_departmentRepresentiveCallMenu_title_ja";
    public static final String PREF_DEPART_REP_CALL_BGIMG = "pref_departmentRepresentiveCallMenu_bgImg";
    public static final String PREF_DEPART_REP_CALL2_SHOW_TITLE = "pref_show_departmentRepresentiveCall2Menu_title";
    public static final String PREF_DEPART_REP_CALL2_TITLE_EN = "pref_departmentRepresentiveCall2Menu_title_en";
    public static final String PREF_DEPART_REP_CALL2_TITLE_JA = "pref_departmentRepresentiveCall2Menu_title_ja";
    public static final String PREF_DEPART_REP_CALL2_BGIMG = "pref_departmentRepresentiveCall2Menu_bgImg";
    public static final String PREF_STAFF_DEPART_CALL_SHOW_TITLE = "pref_show_staffDepartmentCallMenu_title";
    public static final String PREF_STAFF_DEPART_CALL_TITLE_EN = "pref_staffDepartmentCallMenu_title_en";
    public static final String PREF_STAFF_DEPART_CALL_TITLE_JA = "pref_staffDepartmentCallMenu_title_ja";
    public static final String PREF_STAFF_DEPART_CALL_BGIMG = "pref_staffDepartmentCallMenu_bgImg";
    public static final String PREF_GENERAL_RECEPTION_CALL_SHOW_TITLE = "pref_show_generalReceptionCallMenu_title";
    public static final String PREF_GENERAL_RECEPTION_CALL_TITLE_EN = "pref_generalReceptionCallMenu_title_en";
    public static final String PREF_GENERAL_RECEPTION_CALL_TITLE_JA = "pref_generalReceptionCallMenu_title_ja";
    public static final String PREF_GENERAL_RECEPTION_CALL_BGIMG = "pref_generalReceptionCallMenu_bgImg";
    /**
     * Read by getGeneralReceptionNumber, which returns an empty string when the key is absent.
     */
    public static final String PREF_GENERAL_RECEPTION_CALL_NUMBER = "pref_generalReceptionCallMenu_number";
    public static final String PREF_DELIVERY_RECEPTION_CALL_SHOW_TITLE = "pref_show_deliveryReceptionCallMenu_title";
    public static final String PREF_DELIVERY_RECEPTION_CALL_TITLE_EN = "pref_deliveryReceptionCallMenu_title_en";
    public static final String PREF_DELIVERY_RECEPTION_CALL_TITLE_JA = "pref_deliveryReceptionCallMenu_title_ja";
    public static final String PREF_DELIVERY_RECEPTION_CALL_BGIMG = "pref_deliveryReceptionCallMenu_bgImg";
    public static final String PREF_DELIVERY_RECEPTION_CALL_NUMBER = "pref_deliveryReceptionCallMenu_number";
    public static final String PREF_EXTENSION_CALL_SHOW_TITLE = "pref_show_extensionCallMenu_title";
    public static final String PREF_EXTENSION_CALL_TITLE_EN = "pref_extensionCallMenu_title_en";
    public static final String PREF_EXTENSION_CALL_TITLE_JA = "pref_extensionCallMenu_title_ja";
    public static final String PREF_EXTENSION_CALL_BGIMG = "pref_extensionCallMenu_bgImg";
    /**
     * Each of these sixteen color keys is listed in both switches of setDisplayPartsColor and
     * getDisplayPartsColor. A new color key must be added to both, or writes to it are ignored and
     * reads of it default to 0.
     */
    public static final String PREF_TOPMENU_BG_COLOR = "prefs_topMenu_bgcolor";
    public static final String PREF_TOPMENU_BG_COLOR_ACTIVE = "prefs_topMenu_bgcolor_active";
    public static final String PREF_TOPMENU_TEXT_COLOR = "prefs_topMenu_text_color";
    public static final String PREF_TOPMENU_BORDER_COLOR = "prefs_topMenu_border_color";
    public static final String PREF_EXTMENU_BG_COLOR = "prefs_extMenu_bgcolor";
    public static final String PREF_EXTMENU_BG_COLOR_ACTIVE = "prefs_extMenu_bgcolor_active";
    public static final String PREF_EXTMENU_TEXT_COLOR = "prefs_extMenu_text_color";
    public static final String PREF_EXTMENU_BORDER_COLOR = "prefs_extMenu_border_color";
    public static final String PREF_TARGETLIST_BG_COLOR = "prefs_targetList_bgcolor";
    public static final String PREF_TARGETLIST_BG_COLOR_ACTIVE = "prefs_targetList_bgcolor_active";
    public static final String PREF_TARGETLIST_TEXT_COLOR = "prefs_targetList_text_color";
    public static final String PREF_TARGETLIST_BORDER_COLOR = "prefs_targetList_border_color";
    public static final String PREF_MENU_ICON_COLORCODE = "pref_menuIcon_color";
    public static final String PREF_SHOW_FOOTER_TEXT = "pref_show_footer";
    public static final String PREF_FOOTER_BGCOLOR = "prefs_footer_bgcolor";
    public static final String PREF_FOOTER_BGCOLOR_ONCALL = "prefs_footer_bgcolor_oncall";
    public static final String PREF_FOOTER_BACK_BTN_BGCOLOR = "prefs_footer_backbtn_bgcolor";
    public static final String PREF_FOOTER_TEXTCOLOR = "prefs_footer_text_color";
    /**
     * Holds the column count as decimal text, not an int, because getDepartmentColumnNum reads it
     * with getString.
     */
    public static final String PREF_DEPARTMENT_COLUMN_NUM = "pref_department_list_colnum";
    public static final String PREF_CONTACT_ORDER = "pref_contact_order";
    public static final String PREF_PERSONLIST_SUBTEXT_TYPE = "prefs_personList_subtext_type";
    public static final String PREF_PERSONLIST_SUBTEXT_PHONETIC_TYPE = "prefs_personList_subtext_phonetic_type";
    public static final String PREF_BUTTON_LANGUAGE = "pref_button_language";
    public static final String PREF_MENU_LANGUAGE = "pref_menu_language";
    public static final String PREF_SCREEN_SAVER_MODE = "pref_screenSaver_mode";
    public static final String PREF_SCREEN_SAVER_START_DELAY = "prefs_screenSaver_start_delay";
    public static final String PREF_SCREEN_SAVER_CHANGE_IMG_DELAY = "prefs_screenSaver_changeImg_delay";
    /**
     * Holds the screen saver image paths joined by commas. getScreenSaverImages splits on ",", so
     * a path containing a comma would be split apart.
     */
    static final String PREF_SCREEN_SAVER_IMAGES = "prefs_screenSaver_images";
    static final String PREF_SCREEN_SAVER_VIDEO = "prefs_screenSaver_video";
    /**
     * The clock visibility and position keys below are read only through the private getters that
     * feed getClockLayoutParams.
     */
    private static final String PREF_SCREEN_SAVER_SHOW_CLOCK = "pref_screenSaver_show_clock";
    private static final String PREF_SCREEN_SAVER_CLOCK_POSITION = "pref_screenSaver_clock_position";
    private static final String PREF_TOPMENU_SHOW_CLOCK = "pref_topMenu_show_clock";
    private static final String PREF_TOPMENU_CLOCK_POSITION = "prefs_topMenu_clock_position";
    public static final String PREF_USE_READQR_MENU = "pref_use_readQRMenu";
    public static final String PREF_USE_SEARCH_CONTACT = "pref_use_searchContactCallMenu";
    public static final String PREF_USE_PERSONALCALL = "pref_use_personalCallMenu";
    public static final String PREF_USE_DEPART_REP_CALL = "pref_use_departmentRepresentiveCallMenu";
    public static final String PREF_USE_DEPART_REP_CALL2 = "pref_use_departmentRepresentiveCall2Menu";
    public static final String PREF_USE_STAFF_DEPART_CALL = "pref_use_staffDepartmentCallMenu";
    public static final String PREF_USE_GENERAL_RECEPTION_CALL = "pref_use_generalReceptionCallMenu";
    public static final String PREF_USE_DELIVERY_RECEPTION_CALL = "pref_use_deliveryReceptionCallMenu";
    public static final String PREF_USE_STANDBY_SCREEN = "pref_use_standbyScreen";
    public static final String PREF_STANDBY_SCREEN_IMAGE = "prefs_standbyScreen_image";
    private static final String PREF_STANDBY_SCREEN_SHOW_CLOCK = "pref_standbyScreen_show_clock";
    private static final String PREF_STANDBY_SCREEN_CLOCK_POSITION = "pref_standbyScreen_clock_position";
    /**
     * Stored with putInt, unlike most numeric settings here, which are kept as text. getMicVolume
     * reads it with getInt, so the key must keep the int type.
     */
    public static final String PREF_MIC_VOLUME = "pref_mic_volume";
    /**
     * Both keys hold text. The size key is parsed and range-checked by getCallMessageTextSize.
     */
    static final String PREF_OUTGOINGCALL_TEXT = "pref_outgoingCall_message_text";
    static final String PREF_OUTGOINGCALL_TEXT_SIZE = "pref_outgoingCall_message_textsize";
    public static final String PREF_PHONEBOOK_TYPE = "pref_phonebook_type";
    private static final String PREF_SHOW_SECTION_HIERARCHY = "pref_show_section_hierarchy";
    public static final String PREF_BACK_TO_TOP_DELAY = "pref_back_to_top_delay";
    public static final String PREF_AUTO_SYNC_CLOUD_CONTACT = "pref_sync_cloud_contacts_auto";
    /**
     * Holds whatever text setSyncCloudContactsLastTime is given. It is read back only while the
     * phone book type is CLOUD.
     */
    static final String PREF_SYNC_CLOUD_CONTACT_LAST_TIME = "pref_sync_cloud_contacts_lasttime";

    public static final boolean DEFAULT_SETTINGS_MODE = false;
    private static final String DEFAULT_EMPTY = "";
    public static final boolean DEFAULT_PERSONALCALL_SHOW_TITLE = true;
    public static final boolean DEFAULT_SEARCH_CONTACT_SHOW_TITLE = true;
    /**
     * Must equal the lowercase name of a SearchContactMode constant, because getSearchContactMode
     * feeds it to valueOf after uppercasing.
     */
    public static final String DEFAULT_SEARCH_CONTACT_MODE = "keyword";
    public static final KeyboardType DEFAULT_SEARCH_CONTACT_KEYBOARD = KeyboardType.KANA;
    public static final boolean DEFAULT_DEPART_REP_CALL_SHOW_TITLE = true;
    public static final boolean DEFAULT_DEPART_REP_CALL2_SHOW_TITLE = true;
    public static final boolean DEFAULT_STAFF_DEPART_CALL_SHOW_TITLE = true;
    public static final boolean DEFAULT_GENERAL_RECEPTION_CALL_SHOW_TITLE = true;
    public static final boolean DEFAULT_DELIVERY_RECEPTION_CALL_SHOW_TITLE = true;
    public static final boolean DEFAULT_EXTENSION_CALL_SHOW_TITLE = true;
    /**
     * Kept as a string and returned unparsed by getMenuIconColorCode. Callers interpret the
     * format.
     */
    public static final String DEFAULT_MENU_ICON_COLORCODE = "0xffaaaaaa";
    public static final boolean DEFAULT_SHOW_FOOTER_TEXT = true;
    public static final int DEFAULT_DEPARTMENT_COLUMN_NUM = 1;
    public static final ContactOrder DEFAULT_CONTACT_ORDER = ContactOrder.FAMILY_PHONETIC;
    public static final PersonListSubtextType DEFAULT_PERSONLIST_SUBTEXT_TYPE = PersonListSubtextType.PHONETIC;
    public static final PersonListSubtextPhoneticType DEFAULT_PERSONLIST_SUBTEXT_PHONETIC_TYPE = PersonListSubtextPhoneticType.FAMILY_GIVEN;
    public static final Language DEFAULT_BUTTON_LANGUAGE = Language.JA;
    public static final Language DEFAULT_MENU_LANGUAGE = Language.EN_JA;
    private static final ScreenSaverMode DEFAULT_SCREEN_SAVER_MODE = ScreenSaverMode.IMAGES;
    private static final String DEFAULT_SCREEN_SAVER_START_DELAY = "60";
    /**
     * getScreenSaverChangeImgDelay also returns this value whenever the stored delay is below 3.
     */
    private static final int DEFAULT_SCREEN_SAVER_CHANGE_IMG_DELAY = 20;
    private static final boolean DEFAULT_SCREEN_SAVER_SHOW_CLOCK = true;
    private static final ClockPosition DEFAULT_SCREEN_SAVER_CLOCK_POSITION = ClockPosition.LT;
    private static final boolean DEFAULT_TOPMENU_SHOW_CLOCK = false;
    private static final ClockPosition DEFAULT_TOPMENU_CLOCK_POSITION = ClockPosition.LT;
    public static final boolean DEFAULT_USE_READQR_MENU = false;
    public static final boolean DEFAULT_USE_SEARCH_CONTACT = true;
    public static final boolean DEFAULT_USE_PERSONALCALL = true;
    public static final boolean DEFAULT_USE_DEPART_REP_CALL = true;
    public static final boolean DEFAULT_USE_DEPART_REP_CALL2 = false;
    public static final boolean DEFAULT_USE_STAFF_DEPART_CALL = false;
    public static final boolean DEFAULT_USE_GENERAL_RECEPTION_CALL = true;
    public static final boolean DEFAULT_USE_DELIVERY_RECEPTION_CALL = true;
    public static final boolean DEFAULT_USE_STANDBY_SCREEN = true;
    private static final boolean DEFAULT_STANDBY_SCREEN_SHOW_CLOCK = true;
    private static final ClockPosition DEFAULT_STANDBY_SCREEN_CLOCK_POSITION = ClockPosition.LT;
    public static final int DEFAULT_MIC_VOLUME = 4;
    /**
     * getCallMessageTextSize accepts stored sizes from MIN to MAX inclusive and returns DEFAULT
     * for anything else.
     */
    private static final int CALLMSG_TEXT_SIZE_DEFAULT = 46;
    private static final int CALLMSG_TEXT_SIZE_MIN = 6;
    private static final int CALLMSG_TEXT_SIZE_MAX = 120;
    private static final String DEFAULT_OUTGOINGCALL_TEXT = "";
    /**
     * Applies when the key is absent or its text is not a number. An out-of-range number gives PBX
     * instead, through PhoneBookType.fromOrdinal.
     */
    public static final PhoneBookType DEFAULT_PHONEBOOK_TYPE = PhoneBookType.CLOUD;
    private static final boolean DEFAULT_SHOW_SECTION_HIERARCHY = false;
    public static final int DEFAULT_BACK_TO_TOP_DELAY = 60;
    public static final boolean DEFAULT_AUTO_SYNC_CLOUD_CONTACT = true;

    /**
     * Default color ints, returned by getDisplayPartsColor and the dedicated color getters when no
     * color is stored under the key. Several keys share the same default.
     */
    private static final int DEFAULT_COLOR_BORDER = 0xFF444444;
    private static final int DEFAULT_MENUBTN_BGCOLOR = 0xFFFFFFFF;
    private static final int DEFAULT_MENUBTN_BGCOLOR_ACTIVE = 0xFFFFAACC;
    private static final int DEFAULT_MENUBTN_TEXTCOLOR = 0xFF000000;
    private static final int DEFAULT_TARGETLIST_CELL_BGCOLOR = 0xFF000000;
    private static final int DEFAULT_TARGETLIST_CELL_BGCOLOR_ACTIVE = 0xFF00AACC;
    private static final int DEFAULT_TARGETLIST_CELL_TEXTCOLOR = 0xFFFFFFFF;
    private static final int DEFAULT_FOOTER_BGCOLOR = 0xFF719F00;
    private static final int DEFAULT_FOOTER_BGCOLOR_ONCALL = 0xFFAA2222;
    private static final int DEFAULT_FOOTER_BACKBTN_BGCOLOR = 0xFF558000;
    private static final int DEFAULT_FOOTER_TEXTCOLOR = 0xFFFFFFFF;

    /**
     * When this flag is true, getScreenSaverMode returns NONE whatever mode is configured.
     */
    public static boolean isSettingsModeOn() {
        return MotSettings.getSharedPreferences().getBoolean(PREF_SETTINGS_MODE, DEFAULT_SETTINGS_MODE);
    }

    public static void setSettingsMode(boolean enable) {
        MotSettings.getSharedPreferences().edit().putBoolean(PREF_SETTINGS_MODE, enable).apply();
    }

    /**
     * Returns an empty string when no user id has been saved. The password getter below does the
     * same.
     */
    public static String getSettigsModeUserId() {
        return MotSettings.getSharedPreferences().getString(PREF_SETTINGS_MODE_USERID, DEFAULT_EMPTY);
    }

    public static void setSettingsModeUserId(String userid) {
        MotSettings.getSharedPreferences().edit().putString(PREF_SETTINGS_MODE_USERID, userid).apply();
    }

    public static String getSettingsModePassword() {
        return MotSettings.getSharedPreferences().getString(PREF_SETTINGS_MODE_PASSWD, DEFAULT_EMPTY);
    }

    public static void setSettingsModePassword(String password) {
        MotSettings.getSharedPreferences().edit().putString(PREF_SETTINGS_MODE_PASSWD, password).apply();
    }

    public static void setPersonalCallBtnImg(String path) {
        MotSettings.getSharedPreferences().edit().putString(PREF_PERSONALCALL_BGIMG, path).apply();
    }

    public static void setSearchContactBtnImg(String path) {
        MotSettings.getSharedPreferences().edit().putString(PREF_SEARCH_CONTACT_BGIMG, path).apply();
    }

    /**
     * The stored text must match a constant name ignoring case, because valueOf here is not
     * wrapped in a fallback. With the default "keyword", the result is KEYWORD.
     */
    public static SearchContactMode getSearchContactMode() {
        String modeStr = MotSettings.getSharedPreferences().getString(
                PREF_SEARCH_CONTACT_MODE, PreferenceUtils.DEFAULT_SEARCH_CONTACT_MODE);
        return SearchContactMode.valueOf(modeStr.toUpperCase());
    }

    /**
     * The stored text is an ordinal. Non-numeric text is caught and returns KANA, and an
     * out-of-range number such as "5" returns KANA through fromOrdinal.
     */
    public static KeyboardType getSearchContactKeyboard() {
        String i = MotSettings.getSharedPreferences().getString(PREF_SEARCH_CONTACT_KEYBOARD, String.valueOf(DEFAULT_SEARCH_CONTACT_KEYBOARD.ordinal()));
        try {
            return KeyboardType.fromOrdinal(Integer.parseInt(i));
        } catch (Exception e) {
            return DEFAULT_SEARCH_CONTACT_KEYBOARD;
        }
    }

    public static void setDepartRepCallBtnImg(String path) {
        MotSettings.getSharedPreferences().edit().putString(PREF_DEPART_REP_CALL_BGIMG, path).apply();
    }

    public static void setDepartRepCall2BtnImg(String path) {
        MotSettings.getSharedPreferences().edit().putString(PREF_DEPART_REP_CALL2_BGIMG, path).apply();
    }

    public static void setStaffInDepartCallBtnImg(String path) {
        MotSettings.getSharedPreferences().edit().putString(PREF_STAFF_DEPART_CALL_BGIMG, path).apply();
    }

    public static void setGeneralReceptionCallBtnImg(String path) {
        MotSettings.getSharedPreferences().edit().putString(PREF_GENERAL_RECEPTION_CALL_BGIMG, path).apply();
    }

    public static String getGeneralReceptionNumber() {
        return MotSettings.getSharedPreferences().getString(PREF_GENERAL_RECEPTION_CALL_NUMBER, DEFAULT_EMPTY);
    }

    public static void setDeliveryReceptionCallBtnImg(String path) {
        MotSettings.getSharedPreferences().edit().putString(PREF_DELIVERY_RECEPTION_CALL_BGIMG, path).apply();
    }

    public static String getDeliveryReceptionNumber() {
        return MotSettings.getSharedPreferences().getString(PREF_DELIVERY_RECEPTION_CALL_NUMBER, DEFAULT_EMPTY);
    }

    public static void setExtensionCallBtnImg(String path) {
        MotSettings.getSharedPreferences().edit().putString(PREF_EXTENSION_CALL_BGIMG, path).apply();
    }

    /**
     * Returns null when the key is absent or empty, otherwise the path parsed as a Uri.
     * CustomMenuType.getBgImg reads the same key as a Drawable.
     */
    public static Uri getExtensionCallBtnImg() {
        String path = MotSettings.getSharedPreferences().getString(PREF_EXTENSION_CALL_BGIMG, DEFAULT_EMPTY);
        Uri uri = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                uri = Uri.parse(path);
            } catch (Exception ignore) {
            }
        }
        return uri;
    }

    /**
     * Iterates CustomMenuType in declaration order, so the top menu order is GENERAL_RECEPTION,
     * DELIVERY_RECEPTION, EXTENSION, QRREADER, limited to entries whose isUse is true. The reader
     * mode is read again for each entry that qualifies.
     */
    public static List<CustomMenuType> getTopMenuList() {
        List<CustomMenuType> topMenuList = new ArrayList<CustomMenuType>();
        for (CustomMenuType menuType : CustomMenuType.values()) {
            if (menuType.getMenuHierarchy() == MenuHierarchy.TOP
                    && menuType.isUse()) {
                // While the reader mode is ADMISSION_TIMECLOCK, the QR reader entry is left out
                // even when its enable flag is true.
                if (((FacilityReserve.getReaderMode() == FacilityReserve.ReaderMode.ADMISSION_TIMECLOCK)
                        && (menuType == CustomMenuType.QRREADER)))
                    continue;
                topMenuList.add(menuType);
            }
        }
        return topMenuList;
    }

    /**
     * Same filter as getTopMenuList for EXTENSION entries, in the order PERSONAL_CALL,
     * SEARCH_CONTACT, DEPART_REP, DEPART_REP2, STAFF_DEPART, each only if enabled.
     */
    public static List<CustomMenuType> getExtensionMenuList() {
        List<CustomMenuType> extensionMenuList = new ArrayList<CustomMenuType>();
        for (CustomMenuType menuType : CustomMenuType.values()) {
            if (menuType.getMenuHierarchy() == MenuHierarchy.EXTENSION
                    && menuType.isUse()) {
                extensionMenuList.add(menuType);
            }
        }
        return extensionMenuList;
    }

    public static boolean isShowFooterText() {
        return MotSettings.getSharedPreferences().getBoolean(PREF_SHOW_FOOTER_TEXT, DEFAULT_SHOW_FOOTER_TEXT);
    }

    /**
     * Private, and called only by setDefaultValues to seed the footer flag.
     */
    private static void setShowFooterText(boolean value) {
        MotSettings.getSharedPreferences().edit().putBoolean(PREF_SHOW_FOOTER_TEXT, value).apply();
    }

    /**
     * Each of these three wrappers returns null when that screen's clock is hidden, so callers
     * must check for null before applying the params.
     */
    public static RelativeLayout.LayoutParams getTopMenuClockLayoutParam() {
        return getClockLayoutParams(isShowTopMenuClock(), getTopMenuClockPosition());
    }

    public static RelativeLayout.LayoutParams getStandbyScreenClockLayoutParam() {
        return getClockLayoutParams(isShowStandByScreenClock(), getStandByScreenClockPosition());
    }

    public static RelativeLayout.LayoutParams getScreenSaverClockLayoutParam() {
        return getClockLayoutParams(isShowScreenSaverClock(), getScreenSaverClockPosition());
    }

    /**
     * Builds WRAP_CONTENT params pinned to one corner of a RelativeLayout. START and END follow
     * the layout direction, so the corners mirror on right-to-left layouts.
     */
    private static  RelativeLayout.LayoutParams getClockLayoutParams(boolean isVisible, ClockPosition clockPosition) {
        if (!isVisible) {
            return null;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The position comes from the private getters, whose valueOf or catch path always yields a
        // constant, so the switch never receives null.
        switch (clockPosition) {
            case LT:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                break;
            case LB:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                break;
            case RT:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                break;
            case RB:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                break;
        }
        return params;
    }

    private static boolean isShowTopMenuClock() {
        return MotSettings.getSharedPreferences().getBoolean(PREF_TOPMENU_SHOW_CLOCK, DEFAULT_TOPMENU_SHOW_CLOCK);
    }

    public static void setShowTopMenuClock(boolean value) {
        MotSettings.getSharedPreferences().edit().putBoolean(PREF_TOPMENU_SHOW_CLOCK, value).apply();
    }

    /**
     * Stored lowercase names are uppercased before valueOf. For example, "rb" gives RB, while
     * unknown text such as "xx" makes valueOf throw and the catch returns LT.
     */
    private static ClockPosition getTopMenuClockPosition() {
        try {
            String clockPositionStr = MotSettings.getSharedPreferences().getString(
                    PREF_TOPMENU_CLOCK_POSITION, DEFAULT_TOPMENU_CLOCK_POSITION.getValue());
            return ClockPosition.valueOf(clockPositionStr.toUpperCase());
        } catch (Exception e) {
            return DEFAULT_TOPMENU_CLOCK_POSITION;
        }
    }

    public static void setTopMenuClockPosition(ClockPosition value) {
        MotSettings.getSharedPreferences().edit().putString(PREF_TOPMENU_CLOCK_POSITION, value.getValue()).apply();
    }

    /**
     * Same name round trip as the clock getters. An unknown stored name falls back to PHONETIC.
     */
    public static PersonListSubtextType getPersonListSubtextType() {
        try {
            String typeStr = MotSettings.getSharedPreferences().getString(
                    PREF_PERSONLIST_SUBTEXT_TYPE, DEFAULT_PERSONLIST_SUBTEXT_TYPE.getValue());
            return PersonListSubtextType.valueOf(typeStr.toUpperCase());
        } catch (Exception e) {
            return DEFAULT_PERSONLIST_SUBTEXT_TYPE;
        }
    }

    public static void setPrefPersonlistSubtextType(PersonListSubtextType value) {
        MotSettings.getSharedPreferences().edit().putString(PREF_PERSONLIST_SUBTEXT_TYPE, value.getValue()).apply();
    }

    /**
     * An unknown stored name falls back to FAMILY_GIVEN.
     */
    public static PersonListSubtextPhoneticType getPersonListSubtextPhoneticType() {
        try {
            String typeStr = MotSettings.getSharedPreferences().getString(
                    PREF_PERSONLIST_SUBTEXT_PHONETIC_TYPE, DEFAULT_PERSONLIST_SUBTEXT_PHONETIC_TYPE.getValue());
            return PersonListSubtextPhoneticType.valueOf(typeStr.toUpperCase());
        } catch (Exception e) {
            return DEFAULT_PERSONLIST_SUBTEXT_PHONETIC_TYPE;
        }
    }

    public static void setPersonlistSubtextPhoneticType(PersonListSubtextPhoneticType value) {
        MotSettings.getSharedPreferences().edit().putString(PREF_PERSONLIST_SUBTEXT_PHONETIC_TYPE, value.getValue()).apply();
    }

    /**
     * The parsed number is returned unchanged. Only text that cannot be parsed falls back to 1, so
     * a stored "3" gives 3 and "three" gives 1.
     */
    public static int getDepartmentColumnNum() {
        int num;
        try {
            String valueStr = MotSettings.getSharedPreferences().getString(PREF_DEPARTMENT_COLUMN_NUM, String.valueOf(DEFAULT_DEPARTMENT_COLUMN_NUM));
            num = Integer.parseInt(valueStr);
        } catch (Exception e) {
            num = DEFAULT_DEPARTMENT_COLUMN_NUM;
        }
        return num;
    }

    public static void setDepartmentColumnNum(int columnNum) {
        MotSettings.getSharedPreferences().edit().putString(PREF_DEPARTMENT_COLUMN_NUM, Integer.toString(columnNum)).apply();
    }

    /**
     * The stored flag matters only for the CLOUD phone book. For PBX or DEVICE this returns false
     * without reading it.
     */
    public static boolean isShowSectionHierarchy() {
        if (getPhoneBookType() == PhoneBookType.CLOUD) {
            return MotSettings.getSharedPreferences().getBoolean(PREF_SHOW_SECTION_HIERARCHY, DEFAULT_SHOW_SECTION_HIERARCHY);
        } else {
            return false;
        }
    }

    /**
     * An unknown stored name falls back to JA.
     */
    public static Language getButtonLanguage() {
        try {
            String langStr = MotSettings.getSharedPreferences().getString(PREF_BUTTON_LANGUAGE, DEFAULT_BUTTON_LANGUAGE.getValue());
            return Language.valueOf(langStr.toUpperCase());
        } catch (Exception e) {
            return DEFAULT_BUTTON_LANGUAGE;
        }
    }

    public static void setButtonLanguage(Language lang) {
        MotSettings.getSharedPreferences().edit().putString(PREF_BUTTON_LANGUAGE, lang.getValue()).apply();
    }

    /**
     * Appends the current button language in lowercase to the given resource name. For example,
     * keyName "btn_call_" with JA looks up the string resource "btn_call_ja", and with EN_JA looks
     * up "btn_call_en_ja".
     */
    public static int getSelectedLanguageButtonTextResId(String keyName) {
        String suffix = getButtonLanguage().toString().toLowerCase();
        return DranoRelApp.getResourceId(keyName + suffix, "string");
    }

    /**
     * Returns the configured mode alone, without the settings-mode or system timeout checks.
     * Non-numeric text is logged and leaves IMAGES, and an out-of-range number gives NONE.
     */
    public static ScreenSaverMode getScreenSaverModeValue() {
        ScreenSaverMode mode = DEFAULT_SCREEN_SAVER_MODE;

        try {
            String i = MotSettings.getSharedPreferences().getString(PREF_SCREEN_SAVER_MODE, String.valueOf(mode.ordinal()));
            int mode_i = Integer.parseInt(i);
            mode = ScreenSaverMode.fromOrdinal(mode_i);

        } catch (Exception e) {
            LogUtils.put("RCPT", "ScreenSaver Mode parseInt error: " + e);
        }
        return mode;
    }

    /**
     * The configured mode is used only when settings mode is off, the mode is not NONE, and the
     * system screen-off timeout is positive and below Integer.MAX_VALUE. Every other case returns
     * NONE.
     */
    public static ScreenSaverMode getScreenSaverMode() {
        if (isSettingsModeOn()) {
            return ScreenSaverMode.NONE;
        }
        else {
            ScreenSaverMode mode_value = getScreenSaverModeValue();
            if (mode_value == ScreenSaverMode.NONE) {
                return ScreenSaverMode.NONE;
            }
            else {
                try {
                    // Settings.System.SCREEN_OFF_TIMEOUT is the system screen timeout in
                    // milliseconds. The default 0 makes an absent value disable the screen saver.
                    int delay_sec = Settings.System.getInt(DranoRelApp.getInstance().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
                    LogUtils.put("RCPT", "****** get start ScreenSaver delay(from mobileSettings): " + delay_sec);
                    // For example, a timeout of 60000 keeps the configured mode, while 0 or
                    // Integer.MAX_VALUE leads to NONE below.
                    if (delay_sec > 0 && delay_sec < Integer.MAX_VALUE) {
                        return mode_value;
                    }
                } catch (Exception e) {
                    LogUtils.put("RCPT", "error occurred during to get SCREEN_OFF_TIMEOUT: " + e);
                }
            }
            return ScreenSaverMode.NONE;
        }
    }

    public static void setScreenSaverMode(ScreenSaverMode mode) {
        String i = String.valueOf(mode.ordinal());
        MotSettings.getSharedPreferences().edit().putString(PREF_SCREEN_SAVER_MODE, i).apply();
    }

    /**
     * True only when getScreenSaverMode passes all of its checks, so settings mode or a zero
     * system timeout turns it false.
     */
    public static boolean isUseScreenSaver() {
        return getScreenSaverMode() != ScreenSaverMode.NONE;
    }

    /**
     * Taken from the system screen-off timeout (milliseconds, 0 when absent), not from
     * PREF_SCREEN_SAVER_START_DELAY.
     */
    public static int getScreenSaverStartDelay() {
        return Settings.System.getInt(DranoRelApp.getInstance().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }

    /**
     * Values below 3 and unparsable text give 20. For example, "2" gives 20, "5" gives 5 and "abc"
     * gives 20.
     */
    public static int getScreenSaverChangeImgDelay() {
        int delay_sec = DEFAULT_SCREEN_SAVER_CHANGE_IMG_DELAY;
        try {
            String s = MotSettings.getSharedPreferences().getString(PREF_SCREEN_SAVER_CHANGE_IMG_DELAY, String.valueOf(delay_sec));
            delay_sec = Integer.parseInt(s);
            if (delay_sec < 3)
                return DEFAULT_SCREEN_SAVER_CHANGE_IMG_DELAY;
        } catch (Exception e) {
            delay_sec = DEFAULT_SCREEN_SAVER_CHANGE_IMG_DELAY;
        }
        return delay_sec;
    }

    public static void setScreenSaverChangeImgDelay(int delay_sec) {
        MotSettings.getSharedPreferences().edit().putString(PREF_SCREEN_SAVER_CHANGE_IMG_DELAY, String.valueOf(delay_sec)).apply();
    }

    /**
     * Keeps only paths that currently name a regular file, so deleted or missing images drop out
     * silently. An empty or absent value gives an empty list.
     */
    public static List<File> getScreenSaverImages() {
        List<File> imgFileList = new ArrayList<File>();
        String prefFilePaths = MotSettings.getSharedPreferences().getString(PREF_SCREEN_SAVER_IMAGES, DEFAULT_EMPTY);
        if (!TextUtils.isEmpty(prefFilePaths)) {
            for (String filePath : prefFilePaths.split(",")) {
                File imgFile = new File(filePath);
                if (imgFile.isFile()) {
                    imgFileList.add(imgFile);
                }
            }
        }
        return imgFileList;
    }

    /**
     * The old list is read and its files deleted before the new list is saved. If filePaths
     * repeats any path from the current list, that file is deleted too.
     */
    public static void setScreenSaverImages(String filePaths) {
        // 現在保存されている画像ファイルを削除する
        for (File file : getScreenSaverImages()) {
            file.delete();
        }
        MotSettings.getSharedPreferences().edit().putString(PREF_SCREEN_SAVER_IMAGES, filePaths).apply();
    }

    public static String getScreenSaverVideo() {
        return MotSettings.getSharedPreferences().getString(PREF_SCREEN_SAVER_VIDEO, DEFAULT_EMPTY);
    }

    /**
     * Deletes the currently saved video file, if it exists, before storing the new path. Passing
     * the current path deletes the file it refers to.
     */
    public static void setScreenSaverVideo(String filePath) {
        // 現在保持しているビデオファイルがあれば削除する
        String currentVideoPath = getScreenSaverVideo();
        if (currentVideoPath != null) {
            File file = new File(currentVideoPath);
            if (file.exists()) {
                file.delete();
            }
        }
        // A null path is stored as an empty string, so getScreenSaverVideo returns "" rather than
        // null after clearing.
        if (filePath == null) {
            filePath = "";
        }
        MotSettings.getSharedPreferences().edit().putString(PREF_SCREEN_SAVER_VIDEO, filePath).apply();
    }

    private static boolean isShowScreenSaverClock() {
        return MotSettings.getSharedPreferences().getBoolean(PREF_SCREEN_SAVER_SHOW_CLOCK, DEFAULT_SCREEN_SAVER_SHOW_CLOCK);
    }

    public static void setShowScreenSaverClock(boolean value) {
        MotSettings.getSharedPreferences().edit().putBoolean(PREF_SCREEN_SAVER_SHOW_CLOCK, value).apply();
    }

    private static ClockPosition getScreenSaverClockPosition() {
        try {
            String clockPositionStr = MotSettings.getSharedPreferences()
                    .getString(PREF_SCREEN_SAVER_CLOCK_POSITION, DEFAULT_SCREEN_SAVER_CLOCK_POSITION.getValue());
            return ClockPosition.valueOf(clockPositionStr.toUpperCase());
        } catch (Exception e) {
            return DEFAULT_SCREEN_SAVER_CLOCK_POSITION;
        }
    }

    public static void setScreenSaverClockPosition(ClockPosition value) {
        MotSettings.getSharedPreferences().edit().putString(PREF_SCREEN_SAVER_CLOCK_POSITION, value.getValue()).apply();
    }

    public static boolean isUseStandByScreen() {
        return MotSettings.getSharedPreferences().getBoolean(PREF_USE_STANDBY_SCREEN, DEFAULT_USE_STANDBY_SCREEN);
    }

    public static void setUseStandByScreen(boolean value) {
        MotSettings.getSharedPreferences().edit().putBoolean(PREF_USE_STANDBY_SCREEN, value).apply();
    }

    public static String getStandByScreenImage() {
        return MotSettings.getSharedPreferences().getString(PREF_STANDBY_SCREEN_IMAGE, DEFAULT_EMPTY);
    }

    public static void setStandbyScreenImage(String image) {
        MotSettings.getSharedPreferences().edit().putString(PREF_STANDBY_SCREEN_IMAGE, image).apply();
    }

    private static boolean isShowStandByScreenClock() {
        return MotSettings.getSharedPreferences().getBoolean(PREF_STANDBY_SCREEN_SHOW_CLOCK, DEFAULT_STANDBY_SCREEN_SHOW_CLOCK);
    }

    public static void setShowStandByScreenClock(boolean value) {
        MotSettings.getSharedPreferences().edit().putBoolean(PREF_STANDBY_SCREEN_SHOW_CLOCK, value).apply();
    }

    private static ClockPosition getStandByScreenClockPosition() {
        try {
            String clockPositionStr = MotSettings.getSharedPreferences().getString(
                    PREF_STANDBY_SCREEN_CLOCK_POSITION, DEFAULT_STANDBY_SCREEN_CLOCK_POSITION.getValue());
            return ClockPosition.valueOf(clockPositionStr.toUpperCase());
        } catch (Exception e) {
            return DEFAULT_STANDBY_SCREEN_CLOCK_POSITION;
        }
    }

    public static void setStandByScreenClockPosition(ClockPosition value) {
        MotSettings.getSharedPreferences().edit().putString(PREF_STANDBY_SCREEN_CLOCK_POSITION, value.getValue()).apply();
    }

    public static Language getMenuLanguage() {
        try {
            String langStr = MotSettings.getSharedPreferences().getString(PREF_MENU_LANGUAGE, PreferenceUtils.DEFAULT_MENU_LANGUAGE.getValue());
            return Language.valueOf(langStr.toUpperCase());
        } catch (Exception e) {
            return PreferenceUtils.DEFAULT_MENU_LANGUAGE;
        }
    }

    public static void setMenuLanguage(Language lang) {
        MotSettings.getSharedPreferences().edit().putString(PREF_MENU_LANGUAGE, lang.getValue()).apply();
    }

    /**
     * Returns the stored string as is. DEFAULT_MENU_ICON_COLORCODE is used when the key is absent.
     */
    public static String getMenuIconColorCode() {
        return MotSettings.getSharedPreferences().getString(PREF_MENU_ICON_COLORCODE, DEFAULT_MENU_ICON_COLORCODE);
    }

    public static void setMenuIconColorCode(String colorCode) {
        MotSettings.getSharedPreferences().edit().putString(PREF_MENU_ICON_COLORCODE, colorCode).apply();
    }

    /**
     * Both methods delegate to MotSettings.Phone instead of touching the preference store here.
     */
    public static boolean isUseEchoCanceller() {
        return MotSettings.Phone.isUseEchoCanceller();
    }

    public static void setUseEchoCanceller(boolean value) {
        MotSettings.Phone.setUseEchoCanceller(value);
    }

    /**
     * An unknown stored name falls back to FAMILY_PHONETIC.
     */
    public static ContactOrder getContactOrder() {
        try {
            String contactOrderStr = MotSettings.getSharedPreferences().getString(
                    PREF_CONTACT_ORDER, DEFAULT_CONTACT_ORDER.getValue());
            return ContactOrder.valueOf(contactOrderStr.toUpperCase());
        } catch (Exception e) {
            return DEFAULT_CONTACT_ORDER;
        }
    }

    public static void setContactOrder(ContactOrder value) {
        MotSettings.getSharedPreferences().edit().putString(PREF_CONTACT_ORDER, value.getValue()).apply();
    }

    /**
     * Shared by the outgoing call and end call message sizes. Text that cannot be parsed, or a
     * size outside 6 to 120, yields 46. For example, "120" gives 120 and "121" gives 46.
     */
    private static int getCallMessageTextSize(String key) {
        int textSize = CALLMSG_TEXT_SIZE_DEFAULT;
        try {
            SharedPreferences pref = MotSettings.getSharedPreferences();
            // If Integer.valueOf throws, the assignment never happens, so textSize keeps the 46 it
            // was initialized with and the empty catch returns it.
            textSize = Integer.valueOf(pref.getString(key, String.valueOf(CALLMSG_TEXT_SIZE_DEFAULT)));
            if (textSize < CALLMSG_TEXT_SIZE_MIN || textSize > CALLMSG_TEXT_SIZE_MAX) {
                textSize = CALLMSG_TEXT_SIZE_DEFAULT;
            }
        } catch (Exception e) {
        }
        return textSize;
    }

    /**
     * Returns an empty string when no outgoing call text is stored.
     */
    public static String getOutgoingCallText() {
        return MotSettings.getSharedPreferences().getString(PREF_OUTGOINGCALL_TEXT, DEFAULT_OUTGOINGCALL_TEXT);
    }

    public static int getOutgoingCallTextSize() {
        return getCallMessageTextSize(PREF_OUTGOINGCALL_TEXT_SIZE);
    }

    public static void setOutgoingCallTextSize(int textSize) {
        MotSettings.getSharedPreferences().edit().putString(PREF_OUTGOINGCALL_TEXT_SIZE, String.valueOf(textSize)).apply();
    }

    /**
     * Reads the ordinal text written by setPhoneBookType. For example, "0" gives PBX, "x" gives
     * CLOUD through the catch, and "9" gives PBX through fromOrdinal.
     */
    public static PhoneBookType getPhoneBookType() {
        try {
            String phoneBookTypeStr = MotSettings.getSharedPreferences().getString(
                    PREF_PHONEBOOK_TYPE, DEFAULT_PHONEBOOK_TYPE.getValue());
            return PhoneBookType.fromOrdinal(Integer.parseInt(phoneBookTypeStr));
        } catch (Exception e) {
            return DEFAULT_PHONEBOOK_TYPE;
        }
    }

    public static void setPhoneBookType(PhoneBookType type) {
        MotSettings.getSharedPreferences().edit().putString(PREF_PHONEBOOK_TYPE, type.getValue()).apply();
    }

    /**
     * Re-reads the store on every call, so it reflects the latest setPhoneBookType.
     */
    public static boolean isPhoneBookType(PhoneBookType type) {
        return getPhoneBookType() == type;
    }

    /**
     * The parsed number is returned without a range check. Only unparsable text gives 60.
     */
    public static int getBackToTopDelay() {
        try {
            return Integer.valueOf(MotSettings.getSharedPreferences().getString(
                    PREF_BACK_TO_TOP_DELAY, String.valueOf(DEFAULT_BACK_TO_TOP_DELAY)));
        } catch (Exception e) {
            return DEFAULT_BACK_TO_TOP_DELAY;
        }
    }

    public static void setBackToTopDelay(int sec) {
        MotSettings.getSharedPreferences().edit().putString(PREF_BACK_TO_TOP_DELAY, String.valueOf(sec)).apply();
    }

    /**
     * Uses getInt to match setMicVolume's putInt. If text were ever stored under this key,
     * SharedPreferences would throw ClassCastException here.
     */
    public static int getMicVolume() {
        return MotSettings.getSharedPreferences().getInt(PREF_MIC_VOLUME, DEFAULT_MIC_VOLUME);
    }

    public static void setMicVolume(int volume) {
        MotSettings.getSharedPreferences().edit().putInt(PREF_MIC_VOLUME, volume).apply();
    }

    public static boolean isAutoSyncCloudContacts() {
        return MotSettings.getSharedPreferences().getBoolean(PREF_AUTO_SYNC_CLOUD_CONTACT, DEFAULT_AUTO_SYNC_CLOUD_CONTACT);
    }

    public static void setAutoSyncCloudContacts(boolean value) {
        MotSettings.getSharedPreferences().edit().putBoolean(PREF_AUTO_SYNC_CLOUD_CONTACT, value).apply();
    }

    /**
     * Returns an empty string unless the phone book type is CLOUD, even when a time is stored.
     */
    public static String getSyncCloudContactsLastTime() {
        if (getPhoneBookType() == PhoneBookType.CLOUD) {
            return MotSettings.getSharedPreferences().getString(PREF_SYNC_CLOUD_CONTACT_LAST_TIME, DEFAULT_EMPTY);
        } else {
            return DEFAULT_EMPTY;
        }
    }

    public static void setSyncCloudContactsLastTime(String dateTime) {
        MotSettings.getSharedPreferences().edit().putString(PREF_SYNC_CLOUD_CONTACT_LAST_TIME, dateTime).apply();
    }

    /**
     * Only the sixteen whitelisted color keys are written. A null key or any other key returns
     * without writing anything.
     */
    public static void setDisplayPartsColor(String key, int color) {
        if (key == null) {
            return;
        }
        switch (key) {
            case PREF_TOPMENU_BG_COLOR:
            case PREF_TOPMENU_BG_COLOR_ACTIVE:
            case PREF_TOPMENU_BORDER_COLOR:
            case PREF_TOPMENU_TEXT_COLOR:
            case PREF_EXTMENU_BG_COLOR:
            case PREF_EXTMENU_BG_COLOR_ACTIVE:
            case PREF_EXTMENU_BORDER_COLOR:
            case PREF_EXTMENU_TEXT_COLOR:
            case PREF_TARGETLIST_BG_COLOR:
            case PREF_TARGETLIST_BG_COLOR_ACTIVE:
            case PREF_TARGETLIST_BORDER_COLOR:
            case PREF_TARGETLIST_TEXT_COLOR:
            case PREF_FOOTER_BGCOLOR:
            case PREF_FOOTER_BGCOLOR_ONCALL:
            case PREF_FOOTER_BACK_BTN_BGCOLOR:
            case PREF_FOOTER_TEXTCOLOR:
                MotSettings.getSharedPreferences().edit().putInt(key, color).apply();
                break;
        }
    }

    /**
     * Picks the default matching the key, then reads the stored int. A null key returns 0 without
     * reading the store.
     */
    public static int getDisplayPartsColor(String key) {
        if (key == null) {
            return 0;
        }
        int defaultColor;
        switch (key) {
            case PREF_TOPMENU_BG_COLOR:
                defaultColor = DEFAULT_MENUBTN_BGCOLOR;
                break;
            case PREF_TOPMENU_BG_COLOR_ACTIVE:
                defaultColor = DEFAULT_MENUBTN_BGCOLOR_ACTIVE;
                break;
            case PREF_TOPMENU_BORDER_COLOR:
                defaultColor = DEFAULT_COLOR_BORDER;
                break;
            case PREF_TOPMENU_TEXT_COLOR:
                defaultColor = DEFAULT_MENUBTN_TEXTCOLOR;
                break;
            case PREF_EXTMENU_BG_COLOR:
                defaultColor = DEFAULT_MENUBTN_BGCOLOR;
                break;
            case PREF_EXTMENU_BG_COLOR_ACTIVE:
                defaultColor = DEFAULT_MENUBTN_BGCOLOR_ACTIVE;
                break;
            case PREF_EXTMENU_BORDER_COLOR:
                defaultColor = DEFAULT_COLOR_BORDER;
                break;
            case PREF_EXTMENU_TEXT_COLOR:
                defaultColor = DEFAULT_MENUBTN_TEXTCOLOR;
                break;
            case PREF_TARGETLIST_BG_COLOR:
                defaultColor = DEFAULT_TARGETLIST_CELL_BGCOLOR;
                break;
            case PREF_TARGETLIST_BG_COLOR_ACTIVE:
                defaultColor = DEFAULT_TARGETLIST_CELL_BGCOLOR_ACTIVE;
                break;
            case PREF_TARGETLIST_BORDER_COLOR:
                defaultColor = DEFAULT_COLOR_BORDER;
                break;
            case PREF_TARGETLIST_TEXT_COLOR:
                defaultColor = DEFAULT_TARGETLIST_CELL_TEXTCOLOR;
                break;
            case PREF_FOOTER_BGCOLOR:
                defaultColor = DEFAULT_FOOTER_BGCOLOR;
                break;
            case PREF_FOOTER_BGCOLOR_ONCALL:
                defaultColor = DEFAULT_FOOTER_BGCOLOR_ONCALL;
                break;
            case PREF_FOOTER_BACK_BTN_BGCOLOR:
                defaultColor = DEFAULT_FOOTER_BACKBTN_BGCOLOR;
                break;
            case PREF_FOOTER_TEXTCOLOR:
                defaultColor = DEFAULT_FOOTER_TEXTCOLOR;
                break;
            // An unrecognised key still reads the store, with 0 as the default.
            default:
                defaultColor = 0;
                break;
        }
        return MotSettings.getSharedPreferences().getInt(key, defaultColor);
    }

    /**
     * These dedicated getters use the same defaults that getDisplayPartsColor assigns to the same
     * keys, so both paths agree.
     */
    public static int getTopMenuTextColor() {
        return MotSettings.getSharedPreferences().getInt(PREF_TOPMENU_TEXT_COLOR, DEFAULT_MENUBTN_TEXTCOLOR);
    }

    public static int getTopMenuBgColor() {
        return MotSettings.getSharedPreferences().getInt(PREF_TOPMENU_BG_COLOR, DEFAULT_MENUBTN_BGCOLOR);
    }

    public static int getTopMenuBgColor_active() {
        return MotSettings.getSharedPreferences().getInt(PREF_TOPMENU_BG_COLOR_ACTIVE, DEFAULT_MENUBTN_BGCOLOR_ACTIVE);
    }

    public static int getExtMenuTextColor() {
        return MotSettings.getSharedPreferences().getInt(PREF_EXTMENU_TEXT_COLOR, DEFAULT_MENUBTN_TEXTCOLOR);
    }

    public static int getExtMenuBgColor() {
        return MotSettings.getSharedPreferences().getInt(PREF_EXTMENU_BG_COLOR, DEFAULT_MENUBTN_BGCOLOR);
    }

    public static int getExtMenuBgColor_active() {
        return MotSettings.getSharedPreferences().getInt(PREF_EXTMENU_BG_COLOR_ACTIVE, DEFAULT_MENUBTN_BGCOLOR_ACTIVE);
    }

    public static int getTargetListBorderColor() {
        return MotSettings.getSharedPreferences().getInt(PREF_TARGETLIST_BORDER_COLOR, DEFAULT_COLOR_BORDER);
    }

    public static int getTargetListTextColor() {
        return MotSettings.getSharedPreferences().getInt(PREF_TARGETLIST_TEXT_COLOR, DEFAULT_TARGETLIST_CELL_TEXTCOLOR);
    }

    public static int getTargetListBgColor() {
        return MotSettings.getSharedPreferences().getInt(PREF_TARGETLIST_BG_COLOR, DEFAULT_TARGETLIST_CELL_BGCOLOR);
    }

    public static int getTargetListBgColor_active() {
        return MotSettings.getSharedPreferences().getInt(PREF_TARGETLIST_BG_COLOR_ACTIVE, DEFAULT_TARGETLIST_CELL_BGCOLOR_ACTIVE);
    }

    /**
     * Seeds a default only for keys the store does not yet contain, so repeated calls leave user
     * choices alone. Some defaults go through the shared editor and some through setters that open
     * their own editors.
     */
    public static void setDefaultValues() {
        SharedPreferences pref = MotSettings.getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();

        // デフォルトアカウントの設定
        if (!pref.contains("wlan")) {
            MotSettings.Phone.setAccountEnable(1, false);
        }
        if (!pref.contains("3g")) {
            MotSettings.Phone.setAccountEnable(2, true);
        }
        if (!pref.contains("stun")) {
            MotSettings.Phone.setUseStun(MotSettings.Phone.DEFAULT_STUN);
        }
        if (!pref.contains("stun_select")) {
            MotSettings.Phone.setStunSelect(MotSettings.Phone.DEFAULT_STUN_SELECT);
        }
        if (!pref.contains("sipnat_select")) {
            MotSettings.Phone.setSipNatType(0);
        }
        if (!pref.contains("force_localwifi")) {
            MotSettings.Phone.setForceWiFi(false);
        }

        // Seeds the enable and show-title flags for each menu entry that has those keys. Null
        // keys, such as EXTENSION's enable key and QRREADER's show-title key, are skipped.
        for (CustomMenuType menuType : CustomMenuType.values()) {
            if (!TextUtils.isEmpty(menuType.mKey_isUse) && !pref.contains(menuType.mKey_isUse)) {
                // Calling apply on the shared editor also commits anything already queued on it.
                // The editor stays usable for the writes that follow.
                editor.putBoolean(menuType.mKey_isUse, menuType.mDef_isUse).apply();
            }
            if (!TextUtils.isEmpty(menuType.mKey_isShowTitle) && !pref.contains(menuType.mKey_isShowTitle)) {
                editor.putBoolean(menuType.mKey_isShowTitle, menuType.mDef_isShowTitle).apply();
            }
        }
        if (!pref.contains(PREF_SEARCH_CONTACT_MODE)) {
            editor.putString(PREF_SEARCH_CONTACT_MODE, DEFAULT_SEARCH_CONTACT_MODE).apply();
        }
        if (!pref.contains(PREF_SEARCH_CONTACT_KEYBOARD)) {
            editor.putString(PREF_SEARCH_CONTACT_KEYBOARD, String.valueOf(DEFAULT_SEARCH_CONTACT_KEYBOARD.ordinal())).apply();
        }
        // From here on, each default goes through its public or private setter, which opens and
        // applies its own editor. The values therefore use the same text or int format as normal
        // writes.
        if (!pref.contains(PREF_SHOW_FOOTER_TEXT)) {
            setShowFooterText(DEFAULT_SHOW_FOOTER_TEXT);
        }
        if (!pref.contains(PREF_TOPMENU_SHOW_CLOCK)) {
            setShowTopMenuClock(DEFAULT_TOPMENU_SHOW_CLOCK);
        }
        if (!pref.contains(PREF_TOPMENU_CLOCK_POSITION)) {
            setTopMenuClockPosition(DEFAULT_TOPMENU_CLOCK_POSITION);
        }
        if (!pref.contains(PREF_PERSONLIST_SUBTEXT_TYPE)) {
            setPrefPersonlistSubtextType(DEFAULT_PERSONLIST_SUBTEXT_TYPE);
        }
        if (!pref.contains(PREF_PERSONLIST_SUBTEXT_PHONETIC_TYPE)) {
            setPersonlistSubtextPhoneticType(DEFAULT_PERSONLIST_SUBTEXT_PHONETIC_TYPE);
        }
        if (!pref.contains(PREF_DEPARTMENT_COLUMN_NUM)) {
            setDepartmentColumnNum(DEFAULT_DEPARTMENT_COLUMN_NUM);
        }
        if (!pref.contains(PREF_BUTTON_LANGUAGE)) {
            setButtonLanguage(DEFAULT_BUTTON_LANGUAGE);
        }
        if (!pref.contains(PREF_SCREEN_SAVER_MODE)) {
            setScreenSaverMode(DEFAULT_SCREEN_SAVER_MODE);
        }
        if (!pref.contains(PREF_SCREEN_SAVER_CHANGE_IMG_DELAY)) {
            setScreenSaverChangeImgDelay(DEFAULT_SCREEN_SAVER_CHANGE_IMG_DELAY);
        }
        if (!pref.contains(PREF_SCREEN_SAVER_SHOW_CLOCK)) {
            setShowScreenSaverClock(DEFAULT_SCREEN_SAVER_SHOW_CLOCK);
        }
        if (!pref.contains(PREF_SCREEN_SAVER_CLOCK_POSITION)) {
            setScreenSaverClockPosition(DEFAULT_SCREEN_SAVER_CLOCK_POSITION);
        }
        if (!pref.contains(PREF_USE_STANDBY_SCREEN)) {
            setUseStandByScreen(DEFAULT_USE_STANDBY_SCREEN);
        }
        if (!pref.contains(PREF_STANDBY_SCREEN_SHOW_CLOCK)) {
            setShowStandByScreenClock(DEFAULT_STANDBY_SCREEN_SHOW_CLOCK);
        }
        if (!pref.contains(PREF_STANDBY_SCREEN_CLOCK_POSITION)) {
            setStandByScreenClockPosition(DEFAULT_STANDBY_SCREEN_CLOCK_POSITION);
        }
        if (!pref.contains(PREF_MENU_LANGUAGE)) {
            setMenuLanguage(DEFAULT_MENU_LANGUAGE);
        }
        if (!pref.contains(PREF_MENU_ICON_COLORCODE)) {
            setMenuIconColorCode(DEFAULT_MENU_ICON_COLORCODE);
        }
        // Checked by the literal key "useEchoCanceller", and written through setUseEchoCanceller,
        // which delegates to MotSettings.Phone.
        if (!pref.contains("useEchoCanceller")) {
            setUseEchoCanceller(true);
        }
        if (!pref.contains(PREF_CONTACT_ORDER)) {
            setContactOrder(DEFAULT_CONTACT_ORDER);
        }
        if (!pref.contains(PREF_OUTGOINGCALL_TEXT_SIZE)) {
            setOutgoingCallTextSize(CALLMSG_TEXT_SIZE_DEFAULT);
        }
        if (!pref.contains(PREF_PHONEBOOK_TYPE)) {
            setPhoneBookType(DEFAULT_PHONEBOOK_TYPE);
        }
        if (!pref.contains(PREF_BACK_TO_TOP_DELAY)) {
            setBackToTopDelay(DEFAULT_BACK_TO_TOP_DELAY);
        }
        if (!pref.contains(PREF_MIC_VOLUME)) {
            setMicVolume(DEFAULT_MIC_VOLUME);
        }
        if (!pref.contains(PREF_AUTO_SYNC_CLOUD_CONTACT)) {
            setAutoSyncCloudContacts(DEFAULT_AUTO_SYNC_CLOUD_CONTACT);
        }

        // Seeds FACILITY_DOOR, saved as ordinal text "0", the same mode getReaderMode falls back
        // to.
        if (!pref.contains(FacilityReserve.PREF_READER_MODE)) {
            FacilityReserve.setReaderMode(FacilityReserve.ReaderMode.FACILITY_DOOR);
        }

        if (!pref.contains(AdmissionTimeclock.PREF_ENDCALL_TEXT_SIZE)) {
            AdmissionTimeclock.setEndCallTextSize(CALLMSG_TEXT_SIZE_DEFAULT);
        }

        // This value is only queued on the shared editor. It is committed by the final
        // editor.apply() below, not here.
        if (!pref.contains("debugLogGenerations")) {
            editor.putString("debugLogGenerations", "3");
        }

        // Commits whatever is still pending on the shared editor, notably the debugLogGenerations
        // default. Removing it would leave that value unsaved.
        editor.apply();
    }
}
