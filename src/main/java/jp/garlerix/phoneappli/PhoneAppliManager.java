/*
 * Talks to a configurable server over HTTP POST: it logs in with the stored account and password
 * to get an API key, keeps that key in MotSettings, and sends it as a header to look up contact
 * details for a number and to report incoming and outgoing calls. Each request is a Command that
 * MotAsyncTask runs and hands to a ResultListener; the blocking getContactInfo can also be called
 * directly. Every contact lookup and call-log send does a fresh login first and then reads the key
 * back from settings. Call-log outcomes are ANDed into one static flag, which
 * checkSendCallLogResult reports with a toast and then resets.
 */
package jp.garlerix.phoneappli;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.ui.Receiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneAppliManager {

    private static final String PROTOCOL = "https";

    /**
     * Header that carries the stored API key on contact lookups and call-log posts; the login
     * request sends no key.
     */
    private static final String HEADER_API_KEY = "x-pa-api-key";

    private static final String PATH_GET_APIKEY_SSO = "/api/sp/v1/ssologin/";
    private static final String PATH_GET_APIKEY     = "/api/sp/v1/login/";
    private static final String PATH_GET_CONTACT    = "/api/sp/v1/called/search";

    /**
     * SendCallLog uses the incoming path for type 1 and the outgoing path for any other type.
     */
    private static final String PATH_SEND_INCOMING_LOG = "/api/sp/v1/called";
    private static final String PATH_SEND_OUTGOING_LOG = "/api/sp/v1/calling";

    private static final String PARAM_ACCESS_TOKEN = "accessToken";
    private static final String PARAM_ACCOUNT_ID = "accountId";
    private static final String PARAM_PASSWORD   = "password";
    private static final String PARAM_DEVICEID   = "deviceId";
    private static final String PARAM_API_KEY    = "apiKey";

    private static final String PARAM_ERROR      = "error";
    private static final String PARAM_EXCEPTION  = "exeption";
    private static final String PARAM_MESSAGE    = "message";
    private static final String PARAM_STATUS     = "status";
    private static final String PARAM_RESULT     = "result";
    private static final String PARAM_REASON     = "reason";

    /**
     * Reasons put into a locally built SendCallLogResult when no response arrives or no key is
     * stored.
     */
    private static final String REASON_CONNECTION_FAILED  = "Failed to connect server.";
    private static final String REASON_APIKEY_IS_EMPTY  = "No API Key.";

    private static final String PARAM_CONTACT_NAME    = "fullname";
    private static final String PARAM_CONTACT_LABEL   = "label";
    private static final String PARAM_CONTACT_IMG_URL = "imageUrl";

    private static final String PARAM_CONTACT_TYPE   = "contactType";

    private static final String PARAM_CALL_FROM = "from";
    private static final String PARAM_CALL_TO   = "to";

    /**
     * Used both as the request parameter for the contact search and as the JSON key of the number
     * in its response.
     */
    private static final String PARAM_CONTACT_NUMBER = "fromNum";

    /**
     * Created on the first getInstance call and then reused.
     */
    private static PhoneAppliManager sInstance = null;

    /**
     * Starts true and stays true only while every call-log send since the last
     * checkSendCallLogResult has succeeded.
     */
    private static Boolean sSendCallLogResult = true;

    /**
     * Contact returned by the search. Gson fills the annotated fields, and getContactInfo fills
     * mLabels separately from the JSON label array.
     */
    public static class PhoneAppliContactInfo {

        /**
         * Values of contactType. Company contacts show the label at index 1; any other type shows
         * the label at index 0.
         */
        private static final int TYPE_COMPANY_CONTACT = 0;
        private static final int TYPE_SHARED_CONTACT = 1;
        private static final int TYPE_PERSONAL_CONTACT = 2;

        @SerializedName(PARAM_CONTACT_NAME)
        @Expose
        private String mName;

        @SerializedName(PARAM_CONTACT_TYPE)
        @Expose
        private int mType;

        @SerializedName(PARAM_CONTACT_NUMBER)
        @Expose
        private String mTargetNum;

        @SerializedName(PARAM_CONTACT_IMG_URL)
        @Expose
        private String mImageUrl;

        private String[] mLabels;

        /**
         * Appends the chosen label in parentheses when it exists and is non-empty. Example: name
         * Sato with labels [Sales, Tokyo] gives Sato(Tokyo) for type 0 and Sato(Sales) for type 2.
         * With no labels it gives the name alone.
         */
        public String getName() {
            StringBuilder sb = new StringBuilder();
            sb.append(mName);
            int position = (mType == TYPE_COMPANY_CONTACT) ? 1 : 0;
            if ((mLabels != null) && (mLabels.length > position) && (!TextUtils.isEmpty(mLabels[position]))) {
                sb.append("(").append(mLabels[position]).append(")");
            }
            return sb.toString();
        }

        public String getNumber() {
            return mTargetNum;
        }

        public String getLabel() {
            return null;
        }

        public void setLabels(String[] labels) {
            mLabels = labels;
        }
    }

    /**
     * Login response: the result flag says whether apiKey holds a usable key.
     */
    public static class ApiKey {
        @SerializedName(PARAM_API_KEY)
        @Expose
        private String apiKey;

        @SerializedName(PARAM_RESULT)
        @Expose
        private boolean result;

        public boolean isSuccess() {
            return result;
        }

        public String getKey() {
            return apiKey;
        }
    }

    /**
     * Built either by Gson from the server's result and message fields, or locally with one of the
     * REASON strings.
     */
    private static class SendCallLogResult {
        @SerializedName(PARAM_RESULT)
        @Expose
        private boolean result;

        @SerializedName(PARAM_MESSAGE)
        @Expose
        private String errMsg;

        public SendCallLogResult(boolean result, String errMsg) {
            this.result = result;
            this.errMsg = errMsg;
        }

        public boolean isSuccess() {
            return result;
        }

        @Override
        public String toString() {
            return "SendCallLogResult[" + result + ", " + errMsg + "]";
        }
    }

    public static PhoneAppliManager getInstance() {
        if (sInstance == null) {
            sInstance = new PhoneAppliManager();
        }

        return sInstance;
    }

    private static String getServiceUrl(String path) {
        String server = MotSettings.PhoneAppli.getServer();
        if (TextUtils.isEmpty(server)) {
            return null;
        }

        StringBuilder url = new StringBuilder();
        if ((!server.startsWith("http://")) && (!server.startsWith("https://"))) {
            url.append(PROTOCOL).append("://");
        }
        url.append(server).append(path);

        return url.toString();
    }

    /**
     * Requires the feature to be enabled and the account, password and server to be non-empty. It
     * gates the call-log senders, getContactInfo and checkSendCallLogResult.
     */
    public static boolean isAvailable() {
        return MotSettings.PhoneAppli.isEnabled() &&
               (!TextUtils.isEmpty(MotSettings.PhoneAppli.getAccount())) &&
               (!TextUtils.isEmpty(MotSettings.PhoneAppli.getPassword())) &&
               (!TextUtils.isEmpty(MotSettings.PhoneAppli.getServer()));
    }

    /**
     * Returns null and leaves the stored key untouched when credentials are missing, no connection
     * is made or the response is empty, so a key from an earlier login stays in settings.
     */
    private static class GetApiKey implements Command<ApiKey> {
        @Override
        public ApiKey execute() throws JSONException, IOException {
            String userId   = MotSettings.PhoneAppli.getAccount();
            String password = MotSettings.PhoneAppli.getPassword();
            String deviceId = MotSettings.PhoneAppli.getDeviceId();
            if ((TextUtils.isEmpty(userId)) || (TextUtils.isEmpty(password))) {
                return null;
            }

            Map<String, String> param = new HashMap<String, String>();
            param.put(PARAM_ACCOUNT_ID, userId);
            param.put(PARAM_PASSWORD, password);
            // The device ID is sent only when one is configured.
            if (!TextUtils.isEmpty(deviceId)) {
                param.put(PARAM_DEVICEID, deviceId);
            }

            HttpURLConnection conn = HttpConnUtils.sendPostRequest(getServiceUrl(PATH_GET_APIKEY), "application/json", param);
            if (conn == null) {
                return null;
            }
            String response = HttpConnUtils.getHttpResponse(conn);
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            Gson gson = new Gson();
            ApiKey key = gson.fromJson(response, ApiKey.class);

            // A failed login clears the stored key, so callers that read settings next find it
            // empty and stop.
            if (key.isSuccess()) {
                MotSettings.PhoneAppli.setApiKey(key.getKey());
            }
            else {
                MotSettings.PhoneAppli.setApiKey("");
            }
            return key;
        }
    }

    /**
     * Lets MotAsyncTask run the blocking getContactInfo lookup.
     */
    private static class GetContactInfo implements Command<PhoneAppliContactInfo> {

        private String mTargetNum;

        public GetContactInfo(String targetNum) {
            mTargetNum = targetNum;
        }

        @Override
        public PhoneAppliContactInfo execute() throws JSONException, IOException {
            return getContactInfo(mTargetNum);
        }
    }

    private static class SendCallLog implements Command<SendCallLogResult> {

        // 1: incoming call, 2: outgoing call
        private int mType;
        private String mFrom;
        private String mTo;

        public SendCallLog(int type, String from, String to) {
            mType = type;
            mFrom = from;
            mTo = to;
        }

        @Override
        public SendCallLogResult execute() throws JSONException, IOException {

            // The return value is ignored; the send only uses the key this login leaves in
            // MotSettings.
            new GetApiKey().execute();

            String apiKey = MotSettings.PhoneAppli.getApiKey();
            if (TextUtils.isEmpty(apiKey)) {
                return new SendCallLogResult(false, REASON_APIKEY_IS_EMPTY);
            }
            Map<String, String> header = new HashMap<String, String>();
            header.put(HEADER_API_KEY, apiKey);

            Map<String, String> param = new HashMap<String, String>();
            param.put(PARAM_CALL_FROM, mFrom);
            param.put(PARAM_CALL_TO, mTo);
            
            String path;
            // Type 1 selects the incoming path; any other value selects the outgoing path.
            if (mType == 1) {
                path = PATH_SEND_INCOMING_LOG;
            }
            else {
                path = PATH_SEND_OUTGOING_LOG;
            }
            HttpURLConnection conn = HttpConnUtils.sendPostRequest(getServiceUrl(path), "application/x-www-form-urlencoded", header, param);
            if (conn == null) {
                return new SendCallLogResult(false, REASON_CONNECTION_FAILED);
            }
            String response = HttpConnUtils.getHttpResponse(conn);
            if (TextUtils.isEmpty(response)) {
                return new SendCallLogResult(false, REASON_CONNECTION_FAILED);
            }

            Gson gson = new Gson();
            // The server's result decides isSuccess, and errMsg comes from its message field.
            SendCallLogResult res = gson.fromJson(response, SendCallLogResult.class);

            return res;
        }
    }

    /**
     * Runs GetApiKey through MotAsyncTask, passing the listener, context and showWait flag
     * through, and delivers the ApiKey, or null, to the listener.
     */
    public static void getApiKeyAsync(ResultListener<ApiKey> listener, Context context, boolean showWait) {
        new MotAsyncTask<ApiKey>(new GetApiKey(), listener, context, showWait).execute();
    }

    public static void sendIncomingCallLogAsync(String from, String to, String displayName, boolean autoRejectFlag, UserAgent ua) {

        if (!isAvailable()) {
            return;
        }
        if ((TextUtils.isEmpty(from)) || (TextUtils.isEmpty(to))) {
            return;
        }

        int pos = from.indexOf("@");
        if (pos > 0) {
            from = from.substring(0, pos);
        }
        pos = to.indexOf("@");
        if (pos > 0) {
            to = to.substring(0, pos);
        }
        if ((TextUtils.isEmpty(from)) || (TextUtils.isEmpty(to))) {
            return;
        }

        UserAgentProfile userProfile = null;
        // With no UA given, looks up the active UA for the called number. The profile stays null
        // if none is found.
        if (ua == null) {
            UserAgent currUa = Receiver.engine().getActiveUa(to);
            if (currUa != null) {
                userProfile = currUa.getUaProfile();
            }
        }
        else {
            userProfile = ua.getUaProfile();
        }
        // Calls that the engine would not accept under these settings are never reported.
        if (!SipdroidEngine.isAcceptIncomingCall(from, displayName, autoRejectFlag, userProfile)) {
            return;
        }

        // A null result counts as a failure, like an exception, in the shared flag.
        new MotAsyncTask<SendCallLogResult>(new SendCallLog(1, from, to), new ResultListener<SendCallLogResult>() {
            @Override
            public void onResultsSucceded(SendCallLogResult result) {
                LogUtils.put("SIP", ">>>>>>>>>>>>>>>>>>>>> sendIncomingCallLog: Result= " + result);
                if (result != null) {
                    setSendCallLogResult(result.isSuccess());
                }
                else {
                    setSendCallLogResult(false);
                }
            }
            @Override
            public void onResultsFail(Exception e) {
                setSendCallLogResult(false);
            }
        }, DranoRelApp.getInstance(), false).execute();
    }

    /**
     * Same stripping as for incoming calls, plus a leading #* prefix is removed from the dialed
     * number. For example, #*0312@host becomes 0312, and #* alone becomes empty, so nothing is
     * sent.
     */
    public static void sendOutgoingCallLogAsync(String from, String to) {

        if (!isAvailable()) {
            return;
        }
        if ((TextUtils.isEmpty(from)) || (TextUtils.isEmpty(to))) {
            return;
        }

        int pos = from.indexOf("@");
        if (pos > 0) {
            from = from.substring(0, pos);
        }
        pos = to.indexOf("@");
        if (pos > 0) {
            to = to.substring(0, pos);
        }
        if (to.startsWith("#*")) {
            to = to.substring(2);
        }
        if ((TextUtils.isEmpty(from)) || (TextUtils.isEmpty(to))) {
            return;
        }

        new MotAsyncTask<SendCallLogResult>(new SendCallLog(2, from, to), new ResultListener<SendCallLogResult>() {
            @Override
            public void onResultsSucceded(SendCallLogResult result) {
                LogUtils.put("SIP", ">>>>>>>>>>>>>>>>>>>>> sendOutgoingCallLog: Result= " + result);
                if (result != null) {
                    setSendCallLogResult(result.isSuccess());
                }
                else {
                    setSendCallLogResult(false);
                }
            }
            @Override
            public void onResultsFail(Exception e) {
                setSendCallLogResult(false);
            }
        }, DranoRelApp.getInstance(), false).execute();
    }

    /**
     * ANDing keeps one failure recorded until checkSendCallLogResult resets the flag to true.
     */
    private static void setSendCallLogResult(boolean value) {
        synchronized (sSendCallLogResult) {
            sSendCallLogResult = sSendCallLogResult && value;
        }
    }

    /**
     * Shows a long toast if any send failed since the last check, then clears the record. When the
     * feature is unavailable it returns first and the flag stays as it was.
     */
    public static void checkSendCallLogResult() {
        if (!isAvailable()) {
            return;
        }
        synchronized (sSendCallLogResult) {
            if (!sSendCallLogResult) {
                DranoRelApp.showToast(R.string.msg_phoneAppli_send_calllog_failed, Toast.LENGTH_LONG);
            }
            sSendCallLogResult = true;
        }
    }

    /**
     * Asynchronous wrapper; the listener gets the contact, or null when getContactInfo gives up.
     */
    public static void getContactInfoAsync(String targetNum, ResultListener<PhoneAppliContactInfo> listener) {
        new MotAsyncTask<PhoneAppliContactInfo>(new GetContactInfo(targetNum), listener, DranoRelApp.getInstance(), false).execute();
    }

    /**
     * Blocks while it logs in and then runs the search. It returns null when the feature is
     * unavailable, the number is empty, no key is stored, no connection is made or the response is
     * empty.
     */
    public static PhoneAppliContactInfo getContactInfo(String targetNum) throws IOException, JSONException {

        if (!isAvailable()) {
            return null;
        }
        if (TextUtils.isEmpty(targetNum)) {
            return null;
        }

        new GetApiKey().execute();

        String apiKey = MotSettings.PhoneAppli.getApiKey();
        if (TextUtils.isEmpty(apiKey)) {
            return null;
        }
        Map<String, String> header = new HashMap<String, String>();
        header.put(HEADER_API_KEY, apiKey);

        Map<String, String> param = new HashMap<String, String>();
        param.put(PARAM_CONTACT_NUMBER, targetNum);

        HttpURLConnection conn = HttpConnUtils.sendPostRequest(getServiceUrl(PATH_GET_CONTACT), "application/x-www-form-urlencoded", header, param);
        if (conn == null) {
            return null;
        }
        String response = HttpConnUtils.getHttpResponse(conn);
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        Gson gson = new Gson();
        // Gson fills the name, type, number and image URL. The label array has no annotated field,
        // so it is read below with org.json.
        PhoneAppliContactInfo info = gson.fromJson(response, PhoneAppliContactInfo.class);

        JSONObject object = new JSONObject(response);
        if (object.has(PARAM_CONTACT_LABEL)) {
            // getString on an array gives back its JSON text, which is parsed again. Example:
            // label ["Sales","Tokyo"] gives labels {Sales, Tokyo}. A value that is not an array
            // makes JSONException propagate to the caller.
            JSONArray array = new JSONArray(object.getString(PARAM_CONTACT_LABEL));
            String[] labels = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                labels[i] = array.getString(i);
            }
            info.setLabels(labels);
        }
       return info;
    }

}
