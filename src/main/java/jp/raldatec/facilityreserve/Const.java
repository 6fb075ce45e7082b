/*
 * Holds the string keys and numeric codes shared by the cloud and QR helpers: form field names
 * sent with requests, JSON keys read from replies, action and flag codes, and the cipher settings
 * and QR parameter names for visitor data. Nested classes serve only as groups of constants, and
 * the two enums expose their codes through getValue, Action as a string and WithEntrance as an
 * int.
 */
package jp.raldatec.facilityreserve;

public class Const {
    /**
     * Form field names posted to the web API; CloudUtils sends CLIENT_ID, POSITION_ID, PRODUCT_ID,
     * RESERVE_PWD, ACTION and FLG_WITH_ENTRANCE.
     */
    public static final String CLIENT_ID = "CloudClientID";
    public static final String POSITION_ID = "position";
    public static final String PRODUCT_ID = "ProductID";
    public static final String RESERVE_PWD = "ReservePWD";
    public static final String ACTION = "Type";
    public static final String CHECK_TIME_TO_USE = "EntranceTimeReference";
    public static final String FLG_WITH_ENTRANCE = "withEntrance";

    /**
     * Codes for the ACTION field; getValue returns the decimal string, e.g. UNLOCK gives "1" and
     * CHECK_BATTERY_REMAINING gives "7".
     */
    public enum Action {
        UNLOCK(1), LOCK(2), OPEN(3), ALL_UNLOCK(4), ALL_LOCK(5), ALL_OPEN(6), CHECK_BATTERY_REMAINING(7);

        private int mValue;

        Action(int val) {
            mValue = val;
        }

        public String getValue() {
            return String.valueOf(mValue);
        }
    }

    /**
     * Codes for the withEntrance field; getValue returns an int, so callers convert it, as
     * getProductList does to send INCLUDE as "1".
     */
    public enum WithEntrance {
        WITHOUT(0), INCLUDE(1);

        private int mValue;

        WithEntrance(int val) {
            mValue = val;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Keys read from JSON replies; the nested classes are inner classes holding only compile-time
     * constants, which Java allows there and which callers read statically.
     */
    public class Response {
        /**
         * getProductList checks this flag's boolean value, while checkProductReserveAsync checks
         * only that the key is present.
         */
        public static final String RESULT = "Result";
        public static final String ERROR_MSG = "Message";

        public class PositionList {
            public static final String ID = "Key";
            public static final String NAME = "Values";
        }

        public class ProductList {
            /**
             * ROOT names the array of products inside the reply object; the other keys name fields
             * of each product entry.
             */
            public static final String ROOT = "Products";
            public static final String ID = "PRODUCT_ID";
            public static final String NAME = "PRODUCT_NAME";
            public static final String POSITION_ID = "POSITION_ID";
            public static final String IS_AREA = "ENTRANCE";
        }

        public class MelriNor {
            public static final String UNLOCK = "unLock";
            public static final String FROM_DATE = "FROM_DATE";
            public static final String TO_DATE = "TO_DATE";
            public static final String FROM_TIME = "FROM_TIME";
            public static final String TO_TIME = "TO_TIME";
        }

        /**
         * ERROR_MSG names a JSON array whose entries the attendance helpers join into one message
         * with newlines.
         */
        public class QrAttendance {
            public static final String RESULT = "result";
            public static final String MSG = "viewmsg";
            public static final String ERROR_MSG = "errmsg";
        }

        public class AdmissionTimeclock {
            public static final String TERMINAL_SETTINGS = "ReceptionTerminalSettings";
            public static final String ERROR_MSG = "ErrorMessage";
            public static final String ERROR_CODE = "ErrorCd";
            public static final String USE_ATTENDANCE = "AttendanceUseFlg";
            public static final String PREFIX_CHANGE_PREFERREDMENU = "Value";
        }

    }

    /**
     * Cipher settings for visitor QR data, combined by QrReaderUtils as DESede in CBC mode with
     * PKCS5 padding; CHAR_CODE is used both to turn key text into bytes for hashing and as the
     * text charset passed to CipherUtils.
     */
    public class AdmissionTimeclock {
        public static final String ALGORITHM = "DESede";
        public static final String PADDING = "PKCS5Padding";
        public static final String BLOCK_ALGORITHM = "CBC";
        public static final String CHAR_CODE = "UTF-16LE";
        public static final String ADMISSION_DATE = "AdmissionAndExitDate";
        public static final String ADMISSION_DIV = "AdmissionAndExitDiv";
        public static final String ADMISSION_TIME = "AdmissionAndExitTime";
        public static final String ADMISSION_DEVICE = "AdmissionAndExitTerminalDiv";
        public static final String STAFF_EXTNUM = "ExtensionNo";
        public static final String RESERVE_CD = "ReserveCode";
        public static final String VISITOR_MAIL = "VisitorsEmail";
        public static final String VISITOR_NAME = "VisitorsName";
        public static final String GUEST_CODE = "GuestCode";
        public static final String TERMINAL_CD = "TerminalCode";

        /**
         * Values for the entry or exit field: 1 for entering, 2 for leaving.
         */
        public static final int ADMISSION_DIV_ENTER = 1;
        public static final int ADMISSION_DIV_LEAVE = 2;
        /**
         * KEY and DATA are the parameter names looked up in QR text of the form
         * name=value&name=value; IV_KEY is hashed to derive the initialisation vector used by both
         * cipher directions.
         */
        public static final String KEY = "reservecd";
        public static final String DATA = "pardata";
        public static final String IV_KEY = "valtec24";
    }
}
