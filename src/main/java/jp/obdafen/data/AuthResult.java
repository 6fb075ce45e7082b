/*
 * Holds the outcome of a cloud login. Gson fills the result flag and the error text from the JSON
 * keys "result" and "error", and create also keeps the whole text as a JSONObject for any other
 * fields.
 */
package jp.obdafen.data;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import jp.dranorel.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthResult {

    @SerializedName("result")
    @Expose
    private boolean mResult;

    @SerializedName("error")
    @Expose
    private String mErrorMsg;

    private JSONObject mJsonObject = null;

    /**
     * When JSONObject rejects the text, the error is logged together with the raw data, and the
     * Gson result is returned without a JSONObject.
     */
    static public AuthResult create(String json) {
        Gson gson = new Gson();
        AuthResult result = gson.fromJson(json, AuthResult.class);
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
            result.setJSONObject(obj);
        }
        catch (JSONException e) {
            LogUtils.put("HOTEL", "parse JSON error: " + e + "\n(data=" + json + ")");
        }
        return result;
    }

    public AuthResult(boolean result, String errorMsg) {
        this.mResult = result;
        this.mErrorMsg = errorMsg;
    }

    public boolean isValid() {
        return mResult;
    }

    /**
     * A successful result yields null even if "error" was present.
     */
    public String getErrorMsg() {
        if (!isValid())
            return mErrorMsg;
        return null;
    }

    public void setJSONObject(JSONObject obj) {
        this.mJsonObject = obj;
    }

    public JSONObject getJSONObject() {
        return mJsonObject;
    }

}
