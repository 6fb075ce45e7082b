package jp.dranorel.smartlock.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class AuthResult {
    @Expose
    @SerializedName("RetValue")
    private String mResult;
    @Expose
    @SerializedName("RetErrMsg")
    private String mErrorMsg;

    /**
     * Has no Gson annotations, unlike the other fields, so it is not read from the response.
     * Callers fill it through setValue.
     */
    private JSONObject mValue;

    public AuthResult() {
        mResult = null;
        mErrorMsg = null;
        mValue = null;
    }

    /**
     * サーバ通信に成功した場合は true を返す。
     */
    public boolean isSuccess() {
        // Success only when RetValue is exactly "0". A missing (null) RetValue counts as failure.
        return "0".equals(mResult);
    }

    /**
     * 失敗した場合のエラーメッセージを取得する。
     * @return エラーメッセージ
     */
    public String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * Value の JSONObject を設定する。
     * @param value Value の JSONObject
     */
    public void setValue(JSONObject value) {
        mValue = value;
    }

    /**
     * Value の JSONObject を返す。
     * @return Value の JSONObject
     */
    public JSONObject getValue() {
        return mValue;
    }
}
