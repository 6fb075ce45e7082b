/*
 * Key names for approval requests and replies: the top-level keys name fields of the JSON reply
 * and the send URL, and each nested class lists the request parameter keys for one approval kind,
 * as used by ApprovalUtils.
 */
package jp.dorleria.approval;

public class Const {

    /**
     * Reply keys that AuthResult maps onto its success flag and error message.
     */
    public static final String RESULT = "result";
    public static final String ERROR_MSG = "errmsg";
    public static final String SEND_URL = "Url";

    /**
     * Key names added to the parameters of settle approval requests.
     */
    public static class SettleApproval {
        public static final String APPROVAL_TARGET = "ApprovalTarget";
        public static final String ACTION = "ApprovalResult";
        public static final String COMMENT = "ApprovalComment";
    }

    public static class Expense {
        public static final String CLIENT_CODE = "ContClientCd";
        public static final String USER_ID = "Uid";
        public static final String PASSWORD = "Pw";
        public static final String ACTION = "ShoninAction";
        public static final String COMMENT = "Naiyo";
    }

    /**
     * Same key names as Expense, kept as a separate class per approval kind.
     */
    public static class Overtime {
        public static final String CLIENT_CODE = "ContClientCd";
        public static final String USER_ID = "Uid";
        public static final String PASSWORD = "Pw";
        public static final String ACTION = "ShoninAction";
        public static final String COMMENT = "Naiyo";
    }

}
