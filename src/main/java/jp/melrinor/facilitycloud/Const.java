/*
 * Holds the string names shared with the cloud server: the request parameter names used by
 * CloudUtils and the field names of its JSON responses, grouped by data type.
 */
package jp.melrinor.facilitycloud;

public class Const {
    // /MobileLogin.php用
    public static final String USER_ID = "email";
    /**
     * Together with USER_ID, this name carries the credentials both in the auto-login URL query
     * and as GET parameters of the login-check and recent-reservation requests.
     */
    public static final String USER_PWD = "password";
    public static final String REDIRECT = "redirect";
    public static final String CHAT_STAFF_CODE = "miveroId";
    public static final String CLIENT_CD = "cd";

    // レスポンスに定義されている各文字列
    public class Response {
        /**
         * Top-level response fields; the member and reservation groups below hold the fields of
         * each data type.
         */
        public static final String RESULT = "result";
        public static final String MESSAGE = "message";

        // 会員情報
        public class Member {
            public static final String USER_ID = "client_id";
            public static final String USER_NAME = "client_name";
            public static final String AUTH_TYPE = "contract_auth_type_id";
            public static final String UNLOCK_QRCODE = "client_pwd";
            public static final String USER_WEB_URL = "user_web_url";
            public static final String CHAT_CLIENT_CODE = "cont_client_cd";
            public static final String CHAT_SERVER_ADDR = "chat_server_addr";
        }

        // 予約情報
        public class ReserveInfo {
            public static final String RESERVE_CODE = "reserve_code";
            public static final String FROM_DATETIME = "from_date";
            public static final String TO_DATETIME = "to_date";
            public static final String RESERVE_ID = "reserve_id";
            public static final String RESERVE_PWD = "reserve_pwd";
        }
    }
}
