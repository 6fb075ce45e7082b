/*
 * Turns the JSON reply of the authentication, registration and security-code calls into a success
 * flag, a token, an error type and a server message, and turns failures into text for the user.
 * The constructor reads "auth" or else "send" for success, maps the "error" code through
 * ErrorType.get and keeps "message". The getters depend on the success flag: the token is returned
 * only on success, and the error checks and messages apply only on failure. Message lookup uses
 * the server text where it is present, except for INVALID_USER_AUTHENTICATION, which always uses a
 * localized resource string.
 */
package jp.dorleria.couchdb.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;

import jp.dorleria.utils.Logger;
import jp.dranorel.GlobalParam;
import jp.dranorel.sipua.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthResult
{
    private static final String TAG = "AuthResult";

    public enum ErrorType
    {
        UNKNOWN,
        SYS_ERR,
        NO_COUNTRY_CODE,
        NO_TELNUM,
        NO_TOKEN,
        INVALID_TOKEN,
        INVALID_USER_AUTHENTICATION,
        USER_ALREADY_EXISTS,
        SECCODE_CREATE_FAILED,
        SECCODE_SEND_FAILED,
        SECCODE_GET_FAILED,
        SECCODE_NOT_MATCH,
        SECCODE_EXPIRED,
        TELNUM_IS_NOT_AVAILABLE;

        /**
         * Matches the whole code string; null and unlisted codes give UNKNOWN, since equals is
         * called on the literal. The same suffix means different errors under different prefixes,
         * e.g. "API1_E2" gives NO_TOKEN but "API2_E2" gives USER_ALREADY_EXISTS, and four
         * different codes all give SYS_ERR.
         */
        public static ErrorType get(final String errStr)
        {
            ErrorType errType = UNKNOWN;

            if ("API1_E1".equals(errStr)) {
                errType = NO_TELNUM;
            } else if ("API1_E2".equals(errStr)) {
                errType = NO_TOKEN;
            } else if ("API1_E3".equals(errStr)) {
                errType = SYS_ERR;
            } else if ("API1_E4".equals(errStr)) {
                errType = INVALID_USER_AUTHENTICATION;
            } else if ("API1_E5".equals(errStr)) {
                errType = INVALID_TOKEN;

            } else if ("API2_E1".equals(errStr)) {
                errType = NO_TELNUM;
            } else if ("API2_E2".equals(errStr)) {
                errType = USER_ALREADY_EXISTS;
            } else if ("API2_E3".equals(errStr)) {
                errType = SYS_ERR;
            } else if ("API2_E4".equals(errStr)) {
                errType = NO_COUNTRY_CODE;

            } else if ("API3_E1".equals(errStr)) {
                errType = NO_TELNUM;
            } else if ("API3_E2".equals(errStr)) {
                errType = SYS_ERR;
            } else if ("API3_E3".equals(errStr)) {
                errType = NO_COUNTRY_CODE;

            } else if ("SMS_E1".equals(errStr)) {
                errType = SECCODE_CREATE_FAILED;
            } else if ("SMS_E2".equals(errStr)) {
                errType = SECCODE_SEND_FAILED;

            } else if ("API4_E1".equals(errStr)) {
                errType = SECCODE_NOT_MATCH;
            } else if ("API4_E2".equals(errStr)) {
                errType = SECCODE_GET_FAILED;
            } else if ("API4_E3".equals(errStr)) {
                errType = SYS_ERR;
            } else if ("API4_E4".equals(errStr)) {
                errType = SECCODE_EXPIRED;
            } else if ("API4_E5".equals(errStr)) {
                errType = TELNUM_IS_NOT_AVAILABLE;
            }

            return errType;
        }
    }

    /**
     * These defaults mean a null or empty JSON object yields a failed result with UNKNOWN, whose
     * message resolves to errmsg_unknown.
     */
    private boolean isSuccess = false;
    private ErrorType errType = ErrorType.UNKNOWN;
    private String errMsg = null;
    private String token = null;

    public AuthResult(final JSONObject result) throws JSONException
    {
        if (result != null) {
            // "auth" wins over "send" when both are present; with neither, the result stays failed
            // even if no "error" key exists. A non-boolean value makes getBoolean throw
            // JSONException out of the constructor.
            if (result.has("auth")) {
                isSuccess = result.getBoolean("auth");
            } else if (result.has("send")) {
                isSuccess = result.getBoolean("send");
            }
            if (result.has("token")) {
                token = result.getString("token");
            }
            if (result.has("error")) {
                errType = ErrorType.get(result.getString("error"));
            }
            if (result.has("message")) {
                errMsg = result.getString("message");
            }
        }

        // Failures are logged with the error type only, leaving the token out of the log.
        if (!isSuccess) {
            Logger.error(TAG, "received error: isSuccess: " + isSuccess + ", err:" + errType);
        }
    }


    /**
     * On false this leaves UNKNOWN and no server message, so getErrorMsg yields the errmsg_unknown
     * text; nothing is logged on this path.
     */
    public AuthResult(boolean success) {
        isSuccess = success;
    }

    public boolean isSuccess()
    {
        return isSuccess;
    }

    /**
     * A successful result never reports any error type, even if the reply also carried an "error"
     * key.
     */
    public boolean isError(final ErrorType type)
    {
        boolean result = false;
        if (!isSuccess) {
            result = errType.equals(type);
        }
        return result;
    }

    /**
     * Returns null on failure even when the reply did include a "token" value.
     */
    public String getToken()
    {
        String result = null;

        if (isSuccess) {
            result = token;
        }
        return result;
    }

    /**
     * Returns null on success. Example: error "API2_E2" with message "x" returns "x"; the same
     * code with an empty or missing message returns the errmsg_auth_user_already_exists string.
     */
    public String getErrorMsg(Context context)
    {
        String result = null;
        if (!isSuccess) {
            switch (errType) {
                case INVALID_USER_AUTHENTICATION:
                    result = getErrorMsg(context, errType);
                    break;
                default:
                    result = !TextUtils.isEmpty(errMsg) ? errMsg : getErrorMsg(context, errType);
                    break;
            }
        }

        return result;
    }

    /**
     * Each branch except INVALID_USER_AUTHENTICATION sets a resource id for the lookup below; that
     * branch builds msg directly and leaves resId at -1. UNKNOWN reaches the default branch.
     */
    private String getErrorMsg(Context context, ErrorType err)
    {
        int resId = -1;
        String msg = null;

        switch (err) {
        case NO_TELNUM:
            resId = jp.dranorel.R.string.errmsg_auth_no_telnum;
            break;
        case NO_TOKEN:
            resId = jp.dranorel.R.string.errmsg_auth_no_token;
            break;
        case INVALID_TOKEN:
            resId = jp.dranorel.R.string.errmsg_auth_invalid_token;
            break;
        case NO_COUNTRY_CODE:
            resId = jp.dranorel.R.string.errmsg_auth_no_countrycode;
            break;
        case USER_ALREADY_EXISTS:
            resId = jp.dranorel.R.string.errmsg_auth_user_already_exists;
            break;
        case SYS_ERR:
            resId = jp.dranorel.R.string.errmsg_auth_system_error;
            break;
        case INVALID_USER_AUTHENTICATION:
        {
            // Reads the string at index 126 of the current theme's CustomTheme attributes and uses
            // it as the format argument; the TypedArray must be recycled after use.
            TypedArray themeArray = context.obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
            String company = themeArray.getString(126);
            themeArray.recycle();
            msg = context.getString(jp.dranorel.R.string.errmsg_invalid_user_authentication, company);
            break;
        }
        case SECCODE_CREATE_FAILED:
            resId = jp.dranorel.R.string.errmsg_auth_seccode_failed_to_create;
            break;
        case SECCODE_SEND_FAILED:
            resId = jp.dranorel.R.string.errmsg_auth_seccode_failed_to_send;
            break;
        case SECCODE_GET_FAILED:
            resId = jp.dranorel.R.string.errmsg_auth_seccode_failed_to_get;
            break;
        case SECCODE_NOT_MATCH:
            resId = jp.dranorel.R.string.errmsg_auth_seccode_not_match;
            break;
        case SECCODE_EXPIRED:
            resId = jp.dranorel.R.string.errmsg_auth_seccode_expired;
            break;
        case TELNUM_IS_NOT_AVAILABLE:
            resId = jp.dranorel.R.string.errmsg_auth_telnum_is_not_available;
            break;
        default:
            resId = jp.dranorel.R.string.errmsg_unknown;
            break;
        }

        // Skipped when resId is still -1, so the message built in the INVALID_USER_AUTHENTICATION
        // branch is kept.
        if (resId > 0) {
            msg = context.getString(resId);
        }
        return msg;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("AuthResult: ")
          .append("isSuccess: ").append(isSuccess)
          .append(", err:").append(isSuccess ? null : errType)
          .append(", token=").append(token);
        return sb.toString();
    }
}
