/*
 * Talks to one fixed HTTPS cloud host: getApiUri joins scheme, host, the shared /tenant/ prefix
 * and an Api path into a full URL. The nested classes and static methods either return such a URL
 * directly or run a POST on a MotAsyncTask and hand the outcome to a ResultListener. Responses are
 * parsed with AuthResult. The login and contact fetches also write to MotSettings and to the local
 * contact table via HotelDBUtils, clearing that table when the server rejects the credentials.
 * Passwords are Base64-encoded before they are sent.
 */
package jp.brariro.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obdafen.data.AuthResult;
import jp.obdafen.data.HotelContact;
import jp.dranorel.GlobalParam;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dratevan.tools.Base64;

public class HotelCloudUtils {
    private static final boolean TEST = false;

    //Brariro lite cloud URLs.
    private static final String CLOUD_HOST;
    /**
     * Scheme and host are assigned in the static block below, and every URL built by getApiUri
     * uses both.
     */
    private static final String CLOUD_SCHEME;
    private static final String CLOUD_URL_ACTION = "/tenant/";

    static {
        CLOUD_HOST =  "www.tenant-cloud.example";
        CLOUD_SCHEME = "https";
    }

    /**
     * Each constant holds a path relative to CLOUD_URL_ACTION; getUri adds that prefix, so LOGIN
     * yields "/tenant/api/checkLoginAuth.php".
     */
    enum Api {
        HOME("sp/home.php"),
        LOGIN("api/checkLoginAuth.php"),
        GET_CONTACTS("api/getTelInformation.php"),
        NOTICE("hot_tel/news.php"),
        HOTEL_GUIDE("hot_tel/getInformationUrl.php"),
        STAY_TERMS("hot_tel/getTermsUrl.php"),
        WEBSITE("hot_tel/getMovieUrl.php"),
        LOST_ITEM("sp/lostitem.php")
        ;
        private String mUri;

        Api(String uri) {
            mUri = uri;
        }

        public String getUri() {
            return CLOUD_URL_ACTION + mUri;
        }
    }

    /**
     * Plain concatenation with nothing escaped: for NOTICE the result is CLOUD_SCHEME, "://",
     * CLOUD_HOST and "/tenant/hot_tel/news.php" in that order.
     */
    private static String getApiUri(Api api) {
        StringBuilder builder = new StringBuilder();

        builder.append(CLOUD_SCHEME).append("://");
        builder.append(CLOUD_HOST);
        builder.append(api.getUri());

        return builder.toString();
    }

    /**
     * Returns null both for a null map and for an empty one, never an empty string. Pairs are
     * joined with & in the map's iteration order, with keys and values appended as they are, so a
     * map iterating a=1 then b=2 gives "a=1&b=2".
     */
    public static String makeHttpParamString(Map<String, String> params) {
        String ret = null;

        if (null != params) {
            if (!params.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (String key: params.keySet()) {
                    if (builder.length() > 0) {
                        builder.append("&");
                    }
                    builder.append(key).append("=").append(params.get(key));
                }
                ret = builder.toString();
            }
        }
        return ret;
    }

    /**
     * Fetches URLs keyed by client code and hotel id; each async getter runs the same
     * POST-and-parse routine against a different Api entry.
     */
    public static class Brariro {

        public static String getNoticeUri() {
            return getApiUri(Api.NOTICE);
        }

        /**
         * Posts ContClientCd and hotel_id to HOTEL_GUIDE on a background task and passes the
         * response's url field, or null, to listener.
         */
        public static void getHotelGuideUriAsync(String clientCd, String hotelCd, ResultListener<String> listener, Context context, boolean showProgress) {
            MotAsyncTask<String> task = new MotAsyncTask<>(
                    new Command<String>() {
                        @Override
                        public String execute() throws JSONException, IOException {
                            AuthResult result;
                            String ret = null;
                            HttpURLConnection con = null;
                            String apiEndPoint = getApiUri(Api.HOTEL_GUIDE);

                            java.util.Map<String,String> params = new java.util.HashMap<>();
                            params.put(Const.CLIENT_CD, clientCd);
                            params.put(Const.HOTEL_ID, hotelCd);

                            // sendPostRequest can return null, which the check below handles; once
                            // a connection exists, the finally block disconnects it on every path.
                            con = HttpConnUtils.sendPostRequest(apiEndPoint, "application/json", params);
                            try {
                                // No connection or a non-200 status shows a generic toast; a 200
                                // with an invalid AuthResult shows the server's own error message;
                                // a valid result without a url key returns null with no message.
                                if ((null != con) && (con.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                                    result = AuthResult.create(HttpConnUtils.getHttpResponse(con));
                                    if (!result.isValid()) {
                                        DranoRelApp.showToast(result.getErrorMsg(), Toast.LENGTH_LONG);
                                    } else if (result.getJSONObject().has(Const.URL)) {
                                        ret = result.getJSONObject().getString(Const.URL);
                                    }
                                } else {
                                    String errMsg = "Failed to get HotelGuide url";
                                    DranoRelApp.showToast(errMsg, Toast.LENGTH_LONG);
                                }
                            } catch (Exception e) {
                                // Read and parse failures are only logged, so the listener
                                // receives null in that case too.
                                LogUtils.put(null, "Failed to get result: " + e);
                            } finally {
                                if (null != con) {
                                    con.disconnect();
                                }
                            }
                            // Null reaches the listener on every failure path, so callers must
                            // handle it.
                            return ret;
                        }
                    },
                    listener, context, showProgress);
            task.execute();
        }

        /**
         * Same flow as getHotelGuideUriAsync aimed at STAY_TERMS; only the endpoint and toast text
         * differ.
         */
        public static void getStayTermsUriAsync(String clientCd, String hotelCd, ResultListener<String> listener, Context context, boolean showProgress) {
            MotAsyncTask<String> task = new MotAsyncTask<>(
                    new Command<String>() {
                        @Override
                        public String execute() throws JSONException, IOException {
                            AuthResult result;
                            String ret = null;
                            HttpURLConnection con = null;
                            String apiEndPoint = getApiUri(Api.STAY_TERMS);

                            java.util.Map<String,String> params = new java.util.HashMap<String,String>();
                            params.put(Const.CLIENT_CD, clientCd);
                            params.put(Const.HOTEL_ID, hotelCd);

                            con = HttpConnUtils.sendPostRequest(apiEndPoint, "application/json", params);
                            try {
                                if ((null != con) && (con.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                                    result = AuthResult.create(HttpConnUtils.getHttpResponse(con));
                                    if (!result.isValid()) {
                                        DranoRelApp.showToast(result.getErrorMsg(), Toast.LENGTH_LONG);
                                    } else if (result.getJSONObject().has(Const.URL)) {
                                        ret = result.getJSONObject().getString(Const.URL);
                                    }
                                } else {
                                    String errMsg = "Failed to get StayTerms url";
                                    DranoRelApp.showToast(errMsg, Toast.LENGTH_LONG);
                                }
                            } catch (Exception e) {
                                LogUtils.put(null, "Failed to get result: " + e);
                            } finally {
                                if (null != con) {
                                    con.disconnect();
                                }
                            }
                            return ret;
                        }
                    },
                    listener, context, showProgress);
            task.execute();
        }

        /**
         * Same flow again for the WEBSITE endpoint.
         */
        public static void getWebsiteUriAsync(String clientCd, String hotelCd, ResultListener<String> listener, Context context, boolean showProgress) {
            MotAsyncTask<String> task = new MotAsyncTask<>(
                    new Command<String>() {
                        @Override
                        public String execute() throws JSONException, IOException {
                            AuthResult result;
                            String ret = null;
                            HttpURLConnection con = null;
                            String apiEndPoint = getApiUri(Api.WEBSITE);

                            java.util.Map<String,String> params = new java.util.HashMap<String,String>();
                            params.put(Const.CLIENT_CD, clientCd);
                            params.put(Const.HOTEL_ID, hotelCd);

                            con = HttpConnUtils.sendPostRequest(apiEndPoint, "application/json", params);
                            try {
                                if ((null != con) && (con.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                                    result = AuthResult.create(HttpConnUtils.getHttpResponse(con));
                                    if (!result.isValid()) {
                                        DranoRelApp.showToast(result.getErrorMsg(), Toast.LENGTH_LONG);
                                    } else if (result.getJSONObject().has(Const.URL)) {
                                        ret = result.getJSONObject().getString(Const.URL);
                                    }
                                } else {
                                    String errMsg = "Failed to get Website url";
                                    DranoRelApp.showToast(errMsg, Toast.LENGTH_LONG);
                                }
                            } catch (Exception e) {
                                LogUtils.put(null, "Failed to get result: " + e);
                            } finally {
                                if (null != con) {
                                    con.disconnect();
                                }
                            }
                            return ret;
                        }
                    },
                    listener, context, showProgress);
            task.execute();
        }
    }

    /**
     * Builds page URLs and the login query string from the account stored in MotSettings.ObdaFen.
     */
    public static class ObdaFen {

        public static String getHomeUri() {
            return getApiUri(Api.HOME);
        }

        public static String getLostItemUri() {
            return getApiUri(Api.LOST_ITEM);
        }

        /**
         * Returns null unless client code, login id and password are all non-empty. Otherwise it
         * returns "ContClientCd=code&uid=id&pw=" followed by the Base64 of the password bytes in
         * the default charset, with values inserted as they are.
         */
        public static String getServerLoginParams() {
            String clientCd = MotSettings.ObdaFen.getClientCode();
            String uid = MotSettings.ObdaFen.getLoginId();
            String pw = MotSettings.ObdaFen.getLoginPasswd();

            if ((!TextUtils.isEmpty(clientCd)) && (!TextUtils.isEmpty(uid)) && (!TextUtils.isEmpty(pw))) {
                byte[] buf = pw.getBytes();
                String str = Base64.encode(buf);

                StringBuilder builder = new StringBuilder();
                builder.append(Const.CLIENT_CD).append("=").append(clientCd).append("&");
                builder.append(Const.USER_ID).append("=").append(uid).append("&");
                builder.append(Const.USER_PWD).append("=").append(str);

                return builder.toString();
            }
            return null;
        }
    }

    /**
     * Runs loginCheck on a MotAsyncTask and passes its AuthResult, which may be null, to listener.
     */
    public static void loginCheckAsync(
            final String clientCd, final String uid, final String pw,
            ResultListener<AuthResult> listener, Context context, boolean showProgress) {
        MotAsyncTask<AuthResult> task = new MotAsyncTask<>(
            new Command<AuthResult>() {
                @Override
                public AuthResult execute() throws JSONException, IOException {
                    return loginCheck(clientCd, uid, pw);
                }
            },
            listener, context, showProgress);
        task.execute();
    }

    /**
     * Missing input or no network yields a failed AuthResult with a localized message and sends no
     * request. Null comes back when the POST gives no connection or an empty body; otherwise the
     * parsed result is returned after updating the stored login flag.
     */
    private static AuthResult loginCheck(String clientCd, String uid, String pw) {
        AuthResult ret = null;

        Context context = DranoRelApp.getInstance();
        // Any single empty field takes this branch; the message is filled with the login id label
        // read from the current theme.
        if ((TextUtils.isEmpty(clientCd)) || (TextUtils.isEmpty(uid)) || (TextUtils.isEmpty(pw))) {
            TypedArray typedArray =
                    context.obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
            // CustomTheme attribute holding the login id label
            int labelId = 127;
            String idLabel = typedArray.getString(labelId);
            typedArray.recycle();
            String errMsg = context.getString(R.string.msg_cloud_auth_no_account, idLabel);
            ret = new AuthResult(false, errMsg);
        } else {
            if (!NetworkMonitor.hasNetworkConnection()) {
                ret = new AuthResult(false, context.getString(R.string.no_internet_connection));
            } else {

                // Same Base64 encoding of the default-charset bytes as in getServerLoginParams and
                // getHotelCotactsAsync.
                String encodedPw = Base64.encode(pw.getBytes());
                Map<String, String> params = new HashMap<>(3);
                params.put(Const.CLIENT_CD, clientCd);
                params.put(Const.USER_ID, uid);
                params.put(Const.USER_PWD, encodedPw);

                String apiEndPoint = getApiUri(Api.LOGIN);
                HttpURLConnection con =
                        HttpConnUtils.sendPostRequest(apiEndPoint, "application/json", params);
                if (null != con) {
                    String response = HttpConnUtils.getHttpResponse(con);
                    if (!TextUtils.isEmpty(response)) {
                        ret = AuthResult.create(response);
                        // The flag is written for every parsed response, so a rejected login sets
                        // it to false and also wipes the cached hotel contacts.
                        MotSettings.ObdaFen.setLoginSuccess(ret.isValid());
                        if (!ret.isValid()) {
                            HotelDBUtils.clearHotelContacts();
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Does nothing, not even calling listener, when any credential is empty; otherwise fetches the
     * contact list in the background.
     */
    public static void getHotelCotactsAsync(
            final String clientCd, final String uid, final String pw,
            ResultListener<List<HotelContact>> listener, Context context, boolean showProgress) {
        if ((!TextUtils.isEmpty(clientCd)) && (!TextUtils.isEmpty(uid)) && (!TextUtils.isEmpty(pw))) {
            MotAsyncTask<List<HotelContact>> task = new MotAsyncTask<>(
                new Command<List<HotelContact>>() {
                    @Override
                    public List<HotelContact> execute() throws JSONException, IOException {
                        List<HotelContact> ret = null;
                        // With no network, no connection or an empty body, the listener gets null
                        // and the local table keeps its rows.
                        if (NetworkMonitor.hasNetworkConnection()) {
                            String encodedPw = Base64.encode(pw.getBytes());
                            Map<String,String> params = new HashMap<>(3);
                            params.put(Const.CLIENT_CD, clientCd);
                            params.put(Const.USER_ID, uid);
                            params.put(Const.USER_PWD, encodedPw);

                            String apiEndPoint = getApiUri(Api.GET_CONTACTS);
                            HttpURLConnection con = HttpConnUtils.sendPostRequest(apiEndPoint, "application/json", params);
                            if (null != con) {
                                String response = HttpConnUtils.getHttpResponse(con);
                                if (!TextUtils.isEmpty(response)) {
                                    AuthResult result = AuthResult.create(response);
                                    // A valid response replaces the stored contacts through
                                    // getHotelContacts; an invalid one clears them and yields
                                    // null.
                                    if (result.isValid()) {
                                        ret = getHotelContacts(result.getJSONObject());
                                    } else {
                                        HotelDBUtils.clearHotelContacts();
                                    }
                                }
                            }
                        }
                        return ret;
                    }
                },
                listener, context, showProgress);
            task.execute();
        }
    }

    /**
     * Parses TelNoList into HotelContact objects, dropping entries whose phone number is empty.
     * The list it has is always saved, so the table is replaced even after a parse error, holding
     * only the entries read before it.
     */
    private static List<HotelContact> getHotelContacts(JSONObject jsonObject) {
        List<HotelContact> contacts = new ArrayList<>();
        try {
            JSONArray array = jsonObject.getJSONArray(Const.TELNOLIST);

            for (int i = 0; i < array.length(); i++) {
                JSONObject keyObject = array.getJSONObject(i);
                // Each array element is turned back into JSON text and mapped onto HotelContact by
                // Gson.
                HotelContact contact = new Gson().fromJson(keyObject.toString(), HotelContact.class);
                if (!TextUtils.isEmpty(contact.getTelNumber())) {
                    contacts.add(contact);
                }
            }
        } catch (Exception e) {
            // A missing TelNoList or a bad element ends the loop here; contacts keeps the entries
            // added before the failure.
            LogUtils.put("HOTEL", "parse JSON error: " + e + "\n" + "(data: " + jsonObject + ")");
        }

        HotelDBUtils.saveHotelContactList(contacts);

        return contacts;
    }
}
