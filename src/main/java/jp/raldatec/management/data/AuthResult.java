/*
 * Holds the outcome of an authentication attempt: a success flag, an error text kept for failures,
 * and an optional separate message set after construction.
 */
package jp.raldatec.management.data;

public class AuthResult {
    public static final String TAG_RESULT = "result";
    public static final String TAG_ERROR_MSG = "message";

    private boolean mResult;
    private String mErrorMsg;
    private String mMessage = null;

    public AuthResult(boolean result, String errorMsg)
    {
        mResult = result;
        mErrorMsg = errorMsg;
    }

    public void setMessage(String msg)
    {
        mMessage = msg;
    }

    public boolean isValid()
    {
        return mResult;
    }

    /**
     * Returns null whenever the result is valid, even if a non-null error text was passed to the
     * constructor.
     */
    public String getErrorMsg()
    {
        if (!mResult) {
            return mErrorMsg;
        } else {
            return null;
        }
    }

    public String getMsg()
    {
        return mMessage;        
    }
}
