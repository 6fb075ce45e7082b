/*
 * Exposes the app's saved settings as static getters and setters grouped by feature: fax SMTP
 * delivery, attendance (notices, auto punch-in, company work-time settings) and the cloud account.
 * Every accessor reads or writes the preferences store returned by getSharedPreferences(), and
 * supplies a constant default when a key is absent, so callers always get a usable value. Writes
 * go through SharedPreferences.Editor.apply(), which updates the in-memory store at once and saves
 * to disk in the background. Some values are stored as text and parsed on read, falling back to a
 * default on bad input. The attendance notice and auto punch-in checks combine several of these
 * reads.
 */
package jp.dranorel.preference;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import java.util.Calendar;
import jp.renvenor.data.AttendanceSettings;
import jp.dranorel.PackageUtils;
import jp.dranorel.dialog.ChatServerSettingsDialog;

/**
 * Holds the setting groups as static nested classes, so callers can read settings without an
 * instance; the activity itself also acts as the ChatServerSettingsDialog listener.
 */
public class MotSettings extends PreferenceActivity implements
        ChatServerSettingsDialog.ChatServerSettingsDialogListener {
    /**
     * Settings for sending faxes over SMTP, plus the secondary PBX flag; all values are read-only
     * here and have defaults when unset.
     */
    public static class Fax {
        protected static final String PREF_SMTP_SERVER = "fax_smtpServer";
        protected static final String PREF_SMTP_PORT = "fax_smtpServerPort";
        protected static final String PREF_SMTP_USERID = "fax_smtpUserId";
        private static final String PREF_SMTP_PASSWD = "fax_smtpPassword";

        private static final String PREF_USE_2ND_PBX = "fax_useSecondaryPbx";

        private static final String DEFAULT_SMTP_SERVER = "smtp.fax-service.example";
        /**
         * Serves both as the default handed to the store and as the fallback when the stored port
         * text cannot be parsed.
         */
        private static final int DEFAULT_SMTP_PORT = 587;
        private static final String DEFAULT_SMTP_USERID = "";
        private static final String DEFAULT_SMTP_PASSWD = "";
        private static final boolean DEFAULT_USE_2ND_PBX = false;

        public static String getSmtpServer() {
            return getSharedPreferences().getString(PREF_SMTP_SERVER,
                    DEFAULT_SMTP_SERVER);
        }

        /**
         * The port is stored as a string, so it is parsed on every read; "2525" gives 2525, while
         * "abc" or an empty string throws, and the catch falls through to return 587.
         */
        public static int getSmtpPort() {
            String port = getSharedPreferences().getString(PREF_SMTP_PORT,
                    String.valueOf(DEFAULT_SMTP_PORT));

            try {
                return Integer.valueOf(port);
            } catch (Exception e) {
            }

            return DEFAULT_SMTP_PORT;
        }

        public static String getSmtpUserId() {
            return getSharedPreferences().getString(PREF_SMTP_USERID,
                    DEFAULT_SMTP_USERID);
        }

        public static String getSmtpPasswd() {
            return getSharedPreferences().getString(PREF_SMTP_PASSWD,
                    DEFAULT_SMTP_PASSWD);
        }

        public static boolean isUse2ndPbx() {
            return getSharedPreferences().getBoolean(PREF_USE_2ND_PBX,
                    DEFAULT_USE_2ND_PBX);
        }
    }

    /**
     * Attendance settings: personal notice options, the auto punch-in mode, user flags and company
     * work-time settings that are saved and loaded together as one AttendanceSettings.
     */
    public static class Attendance {
        private static final String DEFAULT_TIMEZONE = "";
        private static final String DEFAULT_TIMEZONE_CODE = "";
        private static final String DEFAULT_SUMMER_TIMEZONE_CODE = "";

        /**
         * Prefix shared by the keys built below; the full literal keys further down also begin
         * with "attendance_", so every attendance key sits in one name space.
         */
        private static final String PREFIX = "attendance_";
        private static final String PREF_CURRENT_STATUS = PREFIX
                + "current_status";
        private static final int DEFAULT_ATTENDANCE_CURRENT_STATUS = -1;

        private static final String PREF_BASE_DAYTIME = PREFIX
                + "TightenDayTime";
        private static final String DEFAULT_BASE_DAYTIME = "";

        static final String PREF_SEND_LOCATION = PREFIX + "send_location";
        private static final boolean DEFAULT_SEND_LOCATION = true;
        public static final String PREF_NOTIFICATION = PREFIX + "notification";

        /**
         * Mode is stored as the text of an AutoPunchinMode ordinal, so "0" means NONE and the
         * feature is off until a mode is chosen.
         */
        public static final String DEFAULT_NOTIFICATION = "0";

        /**
         * Stored values are ordinals, so the order of these constants must not change or saved
         * settings would map to different modes.
         */
        public enum AutoPunchinMode {
            NONE, NOTIFY_IN_OFFICE, AUTO_PUNCHIN;

            /**
             * Out-of-range ordinals map to NONE instead of throwing; for example 5 or -1 both give
             * NONE, while 1 gives NOTIFY_IN_OFFICE.
             */
            public static AutoPunchinMode fromOrdinal(int mode) {
                AutoPunchinMode[] modes = AutoPunchinMode.values();
                if (mode < 0 || mode >= modes.length) {
                    return NONE;
                }
                return modes[mode];
            }
        }

        /**
         * True when the punch-in notice is on; otherwise true only when auto punch-in is enabled
         * with mode NOTIFY_IN_OFFICE, so AUTO_PUNCHIN alone does not turn notifications on.
         */
        public static boolean useNotification() {
            boolean use = usePunchinNotice();
            if (use) {
                return true;
            }

            // 自動打刻の場合のみ有効
            if (enableAutoPunchin()
                    && getAutoPunchinMode() == AutoPunchinMode.NOTIFY_IN_OFFICE) {
                return true;
            }

            return false;
        }

        /**
         * Auto punch-in needs both the attendance function to be enabled for the package and a
         * mode other than NONE; the function check comes first, so a stored mode has no effect
         * while attendance is off.
         */
        public static boolean enableAutoPunchin() {
            // 勤怠の機能がOFFならオフ
            if (!PackageUtils
                    .isFunctionEnabled(PackageUtils.Function.ATTENDANCE)) {
                return false;
            }
            AutoPunchinMode mode = getAutoPunchinMode();
            if (mode == AutoPunchinMode.NONE) {
                return false;
            }
            return true;
        }

        /**
         * Parses the stored ordinal text; "2" gives AUTO_PUNCHIN, and text that is not a number,
         * such as "x", gives NONE through the catch.
         */
        public static AutoPunchinMode getAutoPunchinMode() {
            SharedPreferences prefs = getSharedPreferences();

            try {
                String modeString = prefs.getString(PREF_NOTIFICATION,
                        DEFAULT_NOTIFICATION);
                return AutoPunchinMode.fromOrdinal(Integer.valueOf(modeString));
            } catch (NumberFormatException e) {
                return AutoPunchinMode.NONE;
            }
        }

        /**
         * Location sending is on until it is explicitly stored as false.
         */
        public static final boolean isSendLocation() {
            SharedPreferences pref = getSharedPreferences();

            return pref.getBoolean(PREF_SEND_LOCATION, true);
        }

        public static void setSendLocation(boolean value) {
            getSharedPreferences().edit()
                    .putBoolean(PREF_SEND_LOCATION, value).apply();
        }

        /**
         * 出社通知設定
         */
        public static final String PREF_PUNCHIN_NOTICE = "attendance_punchInNotice";
        /**
         * The punch-in notice is off until the user enables it.
         */
        public static final boolean DEFAULT_PUNCHIN_NOTICE = false;

        public static boolean usePunchinNotice() {
            SharedPreferences pref = getSharedPreferences();
            return pref.getBoolean(PREF_PUNCHIN_NOTICE, DEFAULT_PUNCHIN_NOTICE);
        }

        /**
         * 出社通知 通知時間
         */
        public static final String PREF_PUNCHIN_NOTICE_TIME = "attendance_punchInNoticeTime";
        public static final String DEFAULT_PUNCHIN_NOTICE_TIME = "09:00";

        /**
         * Returns the seconds from now until the next occurrence of the stored "HH:mm" notice
         * time, or 0 when the text does not split into two parts or a part is not a number.
         */
        public static long getPunchinNoticeInterval() {
            SharedPreferences pref = getSharedPreferences();
            String value = pref.getString(PREF_PUNCHIN_NOTICE_TIME,
                    DEFAULT_PUNCHIN_NOTICE_TIME);

            String[] tokens = value.split(":");
            if (tokens.length != 2) {
                return 0;
            }

            int interval;
            try {
                // Starts from the current time so the date is today, then replaces only the clock
                // fields with the stored time.
                Calendar punchinNoticeTime = Calendar.getInstance();
                long now_millis = punchinNoticeTime.getTimeInMillis();

                punchinNoticeTime
                        .set(Calendar.HOUR_OF_DAY, Integer.valueOf(tokens[0]));
                punchinNoticeTime.set(Calendar.MINUTE,
                        Integer.valueOf(tokens[1]));
                punchinNoticeTime.set(Calendar.SECOND, 0);
                punchinNoticeTime.set(Calendar.MILLISECOND, 0);

                long millis = punchinNoticeTime.getTimeInMillis()
                        - now_millis;
                // Difference between today's notice time and now, in seconds; negative or zero
                // when that time has already passed today.
                interval = (int) millis / 1000;
                // 過ぎている場合は、翌日の同時刻にする
                if (interval <= 0) {
                    // For example, at 10:30 with "09:00" stored, the difference is -5400 seconds,
                    // giving 86400 - 5400 = 81000 seconds, which is 09:00 tomorrow.
                    interval = 86400 + interval; // 86400 = 24 * 60 * 60
                }
            } catch (NumberFormatException e) {
                return 0;
            }

            return interval;
        }

        public static final String PREF_PUNCHIN_NOTICE_DOW = "attendance_punchInNoticeDoW";
        public static final boolean DEFAULT_PUNCHIN_NOTICE_DOW = false;

        /**
         * @return 指定された日の曜日に対する出社通知の曜日設定
         */
        public static boolean isPunchinNoticeDow(Calendar time) {
            // Each weekday has its own key made from the Calendar DAY_OF_WEEK number, Sunday being
            // 1; a Monday reads "attendance_punchInNoticeDoW_2", and an unset day counts as off.
            SharedPreferences pref = getSharedPreferences();
            String key = PREF_PUNCHIN_NOTICE_DOW + "_"
                    + time.get(Calendar.DAY_OF_WEEK);
            return pref.getBoolean(key, DEFAULT_PUNCHIN_NOTICE_DOW);
        }

        /**
         * 出社通知 ロック解除
         */
        private static final String PREF_PUNCHIN_NOTICE_UNLOCKING = "attendance_punchInNoticeUnlocking";
        private static final boolean DEFAULT_PUNCHIN_NOTICE_UNLOCKING = false;

        /**
         * The unlocking option for the punch-in notice is off unless stored as true.
         */
        public static boolean isPunchinNoticeUnlocking() {
            SharedPreferences pref = getSharedPreferences();
            return pref.getBoolean(PREF_PUNCHIN_NOTICE_UNLOCKING,
                    DEFAULT_PUNCHIN_NOTICE_UNLOCKING);
        }

        /**
         * 退社通知 ロック解除
         */
        private static final String PREF_PUNCHOUT_NOTICE_UNLOCKING = "attendance_punchOutNoticeUnlocking";
        private static final boolean DEFAULT_PUNCHOUT_NOTICE_UNLOCKING = false;

        /**
         * The punch-out counterpart, kept under its own key and also off by default.
         */
        public static boolean isPunchoutNoticeUnlocking() {
            SharedPreferences pref = getSharedPreferences();
            return pref.getBoolean(PREF_PUNCHOUT_NOTICE_UNLOCKING,
                    DEFAULT_PUNCHOUT_NOTICE_UNLOCKING);
        }

        /**
         * 勤怠連携 ユーザ設定
         */
        private static final String PREF_NEED_BODY_TEMP = PREFIX
                + "InputBodyTemp";
        private static final boolean DEFAULT_NEED_BODY_TEMP = false;

        /**
         * The body temperature flag is also written by setAttendanceSettings, so a later company
         * settings save overwrites what setNeedBodyTemperature stored.
         */
        public static boolean isNeedBodyTemperature() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean(PREF_NEED_BODY_TEMP, DEFAULT_NEED_BODY_TEMP);
        }

        public static void setNeedBodyTemperature(boolean isNeed) {
            getSharedPreferences().edit().putBoolean(PREF_NEED_BODY_TEMP, isNeed).apply();
        }

        private static final String PREF_USE_APPLY_DAYOFF = PREFIX
                + "UseApplyDayOff";
        private static final boolean DEFAULT_USE_APPLY_DAYOFF = false;

        /**
         * The day-off application flag is not part of setAttendanceSettings and is only written
         * through setApplyDayOff, but clearSettings does remove it.
         */
        public static boolean useApplyDayOff() {
            SharedPreferences pref = getSharedPreferences();
            return pref.getBoolean(PREF_USE_APPLY_DAYOFF, DEFAULT_USE_APPLY_DAYOFF);
        }

        public static void setApplyDayOff(boolean flag) {
            getSharedPreferences().edit().putBoolean(PREF_USE_APPLY_DAYOFF, flag).apply();
        }

        /**
         * 申請フラグ
         */
        private static final String PREF_IS_EDITABLE = PREFIX
                + "AttendanceEditable";
        /**
         * Users count as editable until the flag is stored as false.
         */
        private static final boolean DEFAULT_IS_EDITABLE = true;

        public static boolean isEditableUser() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean(PREF_IS_EDITABLE, DEFAULT_IS_EDITABLE);
        }

        public static void setEditableUserFlg(boolean enabled) {
            getSharedPreferences().edit().putBoolean(PREF_IS_EDITABLE, enabled).apply();
        }

        /**
         * 勤怠連携 会社設定
         */
        private static final String PREF_CLOSING_DATE = PREFIX + "ClosingDate";
        /**
         * A closing date of 0 is returned when company settings were never saved or were cleared.
         */
        private static final int DEFAULT_CLOSING_DATE = 0;
        private static final String PREF_START_TIME = PREFIX + "StartTime";
        private static final String DEFAULT_START_TIME = "";
        private static final String PREF_AM_END_TIME = PREFIX + "AMEndTime";
        private static final String DEFAULT_AM_END_TIME = "";
        private static final String PREF_PM_START_TIME = PREFIX + "PMStartTime";
        private static final String DEFAULT_PM_START_TIME = "";
        private static final String PREF_END_TIME = PREFIX + "EndTime";
        private static final String DEFAULT_END_TIME = "";
        private static final String PREF_NEED_CHANGE_REASON = PREFIX
                + "ReasonForChangeRequiredFlg";
        /**
         * A change reason is required by default when no company settings are stored.
         */
        private static final boolean DEFAULT_NEED_CHANGE_REASON = true;
        private static final String PREF_TIMEZONE = PREFIX + "TimeZone";
        private static final String PREF_TIMEZONE_CODE = PREFIX
                + "TimeZoneAbbreviation";
        private static final String PREF_SUMMER_TIMEZONE_CODE = PREFIX
                + "DaylightSavingTime";
        private static final String PREF_REST_TIME_FLG = PREFIX + "RestTimeFlg";
        private static final int DEFAULT_REST_TIME_FLG = 0;

        /**
         * Removes the stored company settings plus the body temperature and day-off flags, so
         * later reads fall back to the defaults above; the notice, location, auto punch-in and
         * editable-user keys are kept.
         */
        public static void clearSettings() {
            getSharedPreferences().edit()
                    .remove(PREF_CLOSING_DATE)
                    .remove(PREF_BASE_DAYTIME)
                    .remove(PREF_START_TIME)
                    .remove(PREF_AM_END_TIME)
                    .remove(PREF_PM_START_TIME)
                    .remove(PREF_END_TIME)
                    .remove(PREF_NEED_CHANGE_REASON)
                    .remove(PREF_TIMEZONE)
                    .remove(PREF_TIMEZONE_CODE)
                    .remove(PREF_SUMMER_TIMEZONE_CODE)
                    .remove(PREF_REST_TIME_FLG)
                    .remove(PREF_NEED_BODY_TEMP)
                    .remove(PREF_USE_APPLY_DAYOFF)
                    .apply();
        }

        /**
         * Writes every company field in one editor and one apply(), so other readers never see a
         * mix of old and new values; the day-off flag is not written here.
         */
        public static void setAttendanceSettings(AttendanceSettings setting) {
            getSharedPreferences().edit()
                    .putInt(PREF_CLOSING_DATE, setting.getClosingDate())
                    .putString(PREF_BASE_DAYTIME, setting.getBaseDayTime())
                    .putString(PREF_START_TIME, setting.getStartTime())
                    .putString(PREF_AM_END_TIME, setting.getAMEndTime())
                    .putString(PREF_PM_START_TIME, setting.getPMStartTime())
                    .putString(PREF_END_TIME, setting.getEndTime())
                    .putBoolean(PREF_NEED_CHANGE_REASON,
                            setting.isNeedChangeReason())
                    .putString(PREF_TIMEZONE, setting.getTimeZoneString())
                    .putString(PREF_TIMEZONE_CODE, setting.getTimeZoneCode())
                    .putString(PREF_SUMMER_TIMEZONE_CODE,
                            setting.getSummerTimeZoneCode())
                    .putInt(PREF_REST_TIME_FLG, setting.getRestTimeFlg())
                    .putBoolean(PREF_NEED_BODY_TEMP,
                            setting.isNeedBodyTemperature())
                    .apply();

        }

        /**
         * Builds a new AttendanceSettings from the stored keys, so each field is its default when
         * unset; the day-off flag is not loaded here and is read through useApplyDayOff.
         */
        public static AttendanceSettings getAttendanceSettings() {
            AttendanceSettings setting = new AttendanceSettings();

            SharedPreferences prefs = getSharedPreferences();

            setting.setClosingDate(prefs.getInt(PREF_CLOSING_DATE,
                    DEFAULT_CLOSING_DATE));
            setting.setBaseDayTime(prefs.getString(PREF_BASE_DAYTIME,
                    DEFAULT_BASE_DAYTIME));
            setting.setStartTime(prefs.getString(PREF_START_TIME,
                    DEFAULT_START_TIME));
            setting.setAMEndTime(prefs.getString(PREF_AM_END_TIME,
                    DEFAULT_AM_END_TIME));
            setting.setPMStartTime(prefs.getString(PREF_PM_START_TIME,
                    DEFAULT_PM_START_TIME));
            setting.setEndTime(prefs.getString(PREF_END_TIME, DEFAULT_END_TIME));
            setting.setIsNeedChangeReason(prefs.getBoolean(
                    PREF_NEED_CHANGE_REASON, DEFAULT_NEED_CHANGE_REASON));
            setting.setTimeZoneString(prefs.getString(PREF_TIMEZONE,
                    DEFAULT_TIMEZONE));
            setting.setTimeZoneCode(prefs.getString(PREF_TIMEZONE_CODE,
                    DEFAULT_TIMEZONE_CODE));
            setting.setSummerTimeZoneCode(prefs.getString(
                    PREF_SUMMER_TIMEZONE_CODE, DEFAULT_SUMMER_TIMEZONE_CODE));
            setting.setRestTimeFlg(prefs.getInt(PREF_REST_TIME_FLG,
                    DEFAULT_REST_TIME_FLG));
            setting.setIsNeedBodyTemperature(prefs.getBoolean(
                    PREF_NEED_BODY_TEMP, DEFAULT_NEED_BODY_TEMP));

            return setting;
        }
    }

    /**
     * Cloud account settings: login URI, account credentials and server-assigned values such as
     * the data server, virtual customer code and staff code.
     */
    public static class MiveRo {
        private static final String PREF_LOGIN_URI = "cloud_loginUri";
        public static final String PREF_DATA_SERVER = "cloud_dataServer";
        public static final String PREF_VIRTUAL_CUSTOMER_CODE = "cloud_virtualCode";
        public static final String PREF_STAFF_CODE = "cloud_staffCode";
        public static final String PREF_CUSTOMER_CODE = "cloud_customerCode";
        public static final String PREF_USER_ID = "cloud_userId";
        public static final String PREF_PASSWORD = "cloud_userPassword";

        /**
         * Used until setCloudAccount stores a non-empty login URI.
         */
        private static final String DEFAULT_LOGIN_URI = 
                "https://cloud-login.example/CF/CF01/CF01_01";
        private static final String DEFAULT_DATA_SERVER = "";
        private static final String DEFAULT_VIRTUAL_CUSTOMER_CODE = "";
        private static final String DEFAULT_STAFF_CODE = "";
        private static final String DEFAULT_CUSTOMER_CODE = "";
        private static final String DEFAULT_USER_ID = "";
        private static final String DEFAULT_PASSWORD = "";


        public static String getLoginUri() {
            return getSharedPreferences().getString(PREF_LOGIN_URI,
                    DEFAULT_LOGIN_URI);
        }
        
        public static String getCustomerCode() {
            return getSharedPreferences().getString(PREF_CUSTOMER_CODE,
                    DEFAULT_CUSTOMER_CODE);
        }

        public static String getUserId() {
            return getSharedPreferences().getString(PREF_USER_ID,
                    DEFAULT_USER_ID);
        }

        public static String getPasswd() {
            return getSharedPreferences().getString(PREF_PASSWORD,
                    DEFAULT_PASSWORD);
        }

        /**
         * All three credentials are written in a single apply(); the login URI is written only
         * when non-empty, so passing null or "" keeps the stored or default URI.
         */
        public static void setCloudAccount(String loginUri, String customerCode, String userId,
                String password) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();

            // 空のloginUriは保存しない
            if (!TextUtils.isEmpty(loginUri)) {
                editor.putString(PREF_LOGIN_URI, loginUri);
            }

            editor.putString(PREF_CUSTOMER_CODE, customerCode);
            editor.putString(PREF_USER_ID, userId);
            editor.putString(PREF_PASSWORD, password);

            editor.apply();
        }

        public static String getDataServerAddr() {
            return getSharedPreferences().getString(PREF_DATA_SERVER,
                    DEFAULT_DATA_SERVER);
        }

        /**
         * Replaces the stored data server value; an empty string makes reads return the same empty
         * default as when unset.
         */
        public static void setDataServerAddr(String addr) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(PREF_DATA_SERVER, addr);
            editor.apply();
        }

        public static String getVirtualCid() {
            return getSharedPreferences().getString(PREF_VIRTUAL_CUSTOMER_CODE,
                    DEFAULT_VIRTUAL_CUSTOMER_CODE);
        }

        /**
         * Stores the virtual customer code as given, overwriting any previous value.
         */
        public static void setVirtualCid(String cid) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(PREF_VIRTUAL_CUSTOMER_CODE, cid);
            editor.apply();
        }

        public static String getStaffCode() {
            return getSharedPreferences().getString(PREF_STAFF_CODE,
                    DEFAULT_STAFF_CODE);
        }

        /**
         * Stores the staff code as given, overwriting any previous value.
         */
        public static void setStaffCode(String code) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(PREF_STAFF_CODE, code);
            editor.apply();
        }

        /**
         * True only when the customer code, user id and password are all non-empty;
         * TextUtils.isEmpty treats null as empty, and the login URI and server values are not
         * checked.
         */
        public static boolean checkConfig() {
            SharedPreferences prefs = getSharedPreferences();
            String cuscode = prefs.getString(PREF_CUSTOMER_CODE, "");
            String userid = prefs.getString(PREF_USER_ID, "");
            String password = prefs.getString(PREF_PASSWORD, "");
            if (TextUtils.isEmpty(cuscode) || TextUtils.isEmpty(userid)
                    || TextUtils.isEmpty(password)) {
                return false;
            }
            return true;
        }
    }
}
