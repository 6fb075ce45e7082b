/*
 * Calls the reservation cloud's web API over HTTP POST, turns the JSON replies into PositionInfo,
 * ProductInfo and ReserveInfo objects, and caches fetched position and product lists in the local
 * database through FacilityReserveUtils. ApiType builds each endpoint URL from the cloud URL held
 * in preferences, falling back to the https scheme and the built-in host, and getApiUrl lets a
 * separately stored URL replace the one for CHECK_RESERVE. The synchronous fetch methods catch
 * exceptions while parsing, log them and return whatever list they hold, so callers get an empty
 * or partial list instead of an exception. The async methods wrap these calls in a Command handed
 * to MotAsyncTask with a listener, context and progress flag. updatePositionAndProductListAsync
 * fetches positions first and then the products for the position id stored in preferences.
 */
package jp.raldatec.facilityreserve;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.raldatec.facilityreserve.data.PositionInfo;
import jp.raldatec.facilityreserve.data.ProductInfo;
import jp.raldatec.facilityreserve.data.ReserveInfo;
import jp.raldatec.localdb.FacilityReserveUtils;
import jp.raldatec.preference.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 設備予約用クラウド接続補助クラス
 */
public class CloudUtils {

    /** デフォルトのスキーム */
    public static final String DEFAULT_SCHEME = "https";
    /** デフォルトのホスト */
    public static final String CLOUD_HOST = "reserve-cloud.example";

    /** 予約可能施設一覧取得のパス */
    private static final String PATH_GET_POSITION_LIST = "/webapi.asmx/GetPositionList";
    /** 予約可能プロダクト一覧取得のパス */
    private static final String PATH_GET_PRODUCT_LIST = "/webapi.asmx/GetProductListNoEquipmentByPosition";
    /** IC登録なしの施錠および解錠のパス */
    public static final String PATH_CHECK_PRODUCT_RESERVE = "/webapi.asmx/SetProductReserveEntranceCheck";
    /** 入退管理設定受信のURI */
    public static final String PATH_GET_ADMISSION_TERMINAL_SETTINGS = "/webapi.asmx/GetReceptionTerminalSettings";
    /** 来訪者情報送信のURl **/
    public static final String PATH_SEND_ADMISSION_VISITOR_HISTORY = "/webapi.asmx/SetVisitorsHistory";

    /** テキスト送信のキャラクタコード */
    private static final String CHARCODE = "UTF-8";

    /**
     * クラウドのAPIタイプ
     */
    public enum ApiType {
        GET_POSITION_LIST(PATH_GET_POSITION_LIST),
        GET_PRODUCT_LIST(PATH_GET_PRODUCT_LIST),
        CHECK_RESERVE(PATH_CHECK_PRODUCT_RESERVE),
        GET_ADMISSION_TERMINAL_SETTINGS(PATH_GET_ADMISSION_TERMINAL_SETTINGS),
        SEND_ADMISSION_VISTOR_HISTORY(PATH_SEND_ADMISSION_VISITOR_HISTORY);

        /**
         * Holds only the path part, fixed at construction; scheme and host are read from
         * preferences on every getDefaultUri call, so a changed cloud URL applies to the next
         * request built.
         */
        private String mDefaultUri;

        ApiType(String uri) {
            mDefaultUri = uri;
        }

        /**
         * デフォルトのURI取得
         *
         * @return URI
         */
        public String getDefaultUri() {
            StringBuilder sb = new StringBuilder();
            String url = PreferenceUtils.FacilityReserve.Cloud.getCloudUrl();
            if (!TextUtils.isEmpty(url)) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    // スキーム再編集
                    sb.append(DEFAULT_SCHEME).append("://");
                }
                sb.append(url);
            } else {
                sb.append(DEFAULT_SCHEME); // 未設定時は https
                sb.append("://").append(CLOUD_HOST);
            }
            // The API path is concatenated directly, so any path already in the stored URL stays
            // in front of it.
            sb.append(mDefaultUri);
            return sb.toString();
        }
    }

    /**
     * 指定したAPIタイプの呼び出し先URLを取得する
     *
     * @param type APIタイプ
     * @return URL
     */
    private static String getApiUrl(ApiType type) {
        // Only CHECK_RESERVE can be redirected: a non-empty preference value is returned whole,
        // without the API path appended, so it must be a complete endpoint URL. An empty value
        // falls through to the default URI.
        if (type == ApiType.CHECK_RESERVE) {
            String url = PreferenceUtils.FacilityReserve.Cloud.getCheckReserveApi();
            if (!TextUtils.isEmpty(url))
                return url;
        }
        return type.getDefaultUri();
    }

    /**
     * 登録済みの予約可能場所をクラウドサーバより取得する
     *
     * @param clientId クライアントID
     * @param listener リスナ
     */
    public static void getPositionListAsync(final String clientId, ResultListener<List<PositionInfo>> listener,
                                            Context context, boolean isShow) {
        // listener, context and isShow are passed straight to MotAsyncTask together with the
        // command that runs getPositionList.
        MotAsyncTask<List<PositionInfo>> task = new MotAsyncTask<>(new Command<List<PositionInfo>>() {
            @Override
            public List<PositionInfo> execute() throws JSONException, IOException {
                return getPositionList(clientId);
            }
        }, listener, context, isShow);
        task.execute();
    }

    /**
     * 登録済みの予約可能場所をクラウドサーバより取得する
     *
     * @param clientId クライアントID
     * @return 予約可能場所リスト
     */
    public static List<PositionInfo> getPositionList(String clientId) {
        // Returned even on failure: a null connection or an empty body gives an empty list, and a
        // parse error gives the entries collected before it.
        List<PositionInfo> positionList = new ArrayList<>();

        // クラウド送信パラメータ
        Map<String, String> params = new HashMap<>();
        params.put(Const.CLIENT_ID, clientId);
        // APIの呼び出し
        HttpURLConnection urlConn = HttpConnUtils.sendPostRequest(getApiUrl(ApiType.GET_POSITION_LIST),
                "application/x-www-form-urlencoded", params);
        // A null connection means no usable reply, and the method returns the empty list without
        // touching the local cache.
        if (urlConn != null) {
            String response = HttpConnUtils.getHttpResponse(urlConn);
            if (!TextUtils.isEmpty(response)) {
                try {
                    // The position endpoint replies with a bare JSON array, unlike the product
                    // endpoint, which wraps its array in an object with a Result flag.
                    JSONArray array = new JSONArray(response);
                    Gson gson = new Gson();
                    // Each element is turned back into text and mapped by Gson; entries whose
                    // isValid() is false are dropped and neither returned nor saved.
                    for (int i = 0, len = array.length(); i < len; i++) {
                        JSONObject value = array.getJSONObject(i);
                        PositionInfo pi = gson.fromJson(value.toString(), PositionInfo.class);
                        if (pi.isValid()) {
                            positionList.add(pi);
                        }
                    }
                    // Runs only after the whole array has been parsed; if any element throws, the
                    // catch logs the error and the list built so far is returned unsaved.
                    FacilityReserveUtils.savePositionList(positionList);
                } catch (Exception e) {
                    LogUtils.put("RCPT", "getPositionList failed: " + e + "\nresponse=" + response);
                }
            }
        }
        return positionList;
    }

    /**
     * 登録済みの予約可能プロダクトをクラウドサーバより取得する
     *
     * @param clientId クライアントID
     * @param positionId ポジションID
     * @param listener リスナ
     */
    public static void getProductListAsync(final String clientId, final String positionId,
                                           ResultListener<List<ProductInfo>> listener, Context context, boolean isShow) {

        MotAsyncTask<List<ProductInfo>> task = new MotAsyncTask<>(new Command<List<ProductInfo>>() {
            @Override
            public List<ProductInfo> execute() throws JSONException, IOException {
                return getProductList(clientId, positionId);
            }
        }, listener, context, isShow);
        task.execute();
    }

    /**
     * 登録済みの予約可能プロダクトをクラウドサーバより取得する
     *
     * @param clientId クライアントID
     * @param positionId ポジションID
     */
    public static List<ProductInfo> getProductList(String clientId, String positionId) {
        List<ProductInfo> productList = new ArrayList<>();

        // 未指定時は "0" で問い合わせる（保存は指定されたIDのまま行う）
        String position = !TextUtils.isEmpty(positionId) ? positionId : "0";
        // The flag is always sent as INCLUDE, which becomes the string "1" after String.valueOf.
        int withEntrance = Const.WithEntrance.INCLUDE.getValue();
        // クラウド送信パラメータ
        Map<String, String> params = new HashMap<>();
        params.put(Const.CLIENT_ID, clientId);
        params.put(Const.POSITION_ID, position);
        params.put(Const.FLG_WITH_ENTRANCE, String.valueOf(withEntrance));
        // APIの呼び出し
        HttpURLConnection urlConn = HttpConnUtils.sendPostRequest(getApiUrl(ApiType.GET_PRODUCT_LIST),
                "application/x-www-form-urlencoded", params);
        if (urlConn != null) {
            String response = HttpConnUtils.getHttpResponse(urlConn);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.has(Const.Response.RESULT)) {
                        // Products are read only when Result exists and is true; a false or
                        // missing Result leaves the list empty and skips the save. getBoolean also
                        // accepts the strings "true" and "false" and throws for other types, which
                        // the catch handles.
                        if (result.getBoolean(Const.Response.RESULT)) {
                            if (result.has(Const.Response.ProductList.ROOT)) {
                                Gson gson = new Gson();
                                JSONArray products = result.getJSONArray(Const.Response.ProductList.ROOT);
                                for (int i = 0, len = products.length(); i < len; i++) {
                                    JSONObject value = products.getJSONObject(i);
                                    ProductInfo pi = gson.fromJson(value.toString(), ProductInfo.class);
                                    if (pi.isValid()) {
                                        productList.add(pi);
                                    }
                                }
                            }
                            // Saved under the caller's positionId, not the "0" actually sent, and
                            // called even when Products is absent, in which case an empty list is
                            // passed for that id.
                            FacilityReserveUtils.saveProductList(positionId, productList);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.put("RCPT", "getProductList failed: " + e + "\nresponse=" + response);
                }
            }
        }
        return productList;
    }

    /**
     * 登録済みの予約可能場所リスト、および予約可能プロダクトをクラウドサーバより取得する
     *
     * @param clientId クライアントID
     * @param listener リスナ
     * @param context コンテキスト
     * @param isShow プログレスバーの表示有無
     * @param message 進行メッセージ
     */
    public static boolean updatePositionAndProductListAsync(final String clientId, ResultListener<Boolean> listener,
                                                            Context context, boolean isShow, String message) {
        // Returns false at once, without creating a task or ever calling listener, when there is
        // no client id or no network; true only means the task was started.
        if (TextUtils.isEmpty(clientId) || !NetworkMonitor.hasNetworkConnection()) {
            return false;
        }
        MotAsyncTask<Boolean> task = new MotAsyncTask<>(new Command<Boolean>() {
            @Override
            public Boolean execute() throws JSONException, IOException {
                // ポジション一覧更新
                getPositionList(clientId);
                // 選択中のポジションのプロダクトリスト更新
                String curentPositionId = PreferenceUtils.FacilityReserve.Position.getId();
                // Products are refreshed only for the position currently selected in preferences;
                // with none selected only the position list is updated.
                if (!TextUtils.isEmpty(curentPositionId)) {
                    getProductList(clientId, curentPositionId);
                }
                // Always true: getPositionList and getProductList handle their own errors, so this
                // value cannot tell the listener whether either fetch succeeded.
                return true;
            }
        }, listener, context, isShow);
        if (!TextUtils.isEmpty(message)) {
            task.setProgressMessage(message);
        }
        task.execute();
        return true;
    }

    /**
     * 予約状況と、IC登録の無いユーザの場合に限り、入退記録の登録を確認する
     *
     * @param clientId クライアントID
     * @param positionId ポジションID
     * @param productId プロダクトID
     * @param reservePwd 予約パスワード
     * @param listener リスナ
     * @param context コンテキスト
     * @param isShow プログレスバーの表示有無
     * @param resMessageId 進行メッセージ
     */
    public static void checkProductReserveAsync(String clientId, String positionId, String productId, String reservePwd,
                                                ResultListener<ReserveInfo> listener, Context context, boolean isShow,
                                                int resMessageId) {
        // The parameters are captured by this anonymous command, so they must stay effectively
        // final and must not be reassigned in the method.
        MotAsyncTask<ReserveInfo> task = new MotAsyncTask<>(new Command<ReserveInfo>() {
            @Override
            public ReserveInfo execute() throws JSONException, IOException {

                // クラウド送信パラメータ
                Map<String, String> params = new HashMap<>();
                params.put(Const.CLIENT_ID, clientId);
                params.put(Const.POSITION_ID, positionId);
                params.put(Const.PRODUCT_ID, productId);
                params.put(Const.RESERVE_PWD, reservePwd);
                // The action is fixed to UNLOCK, sent as the string "1".
                params.put(Const.ACTION, Const.Action.UNLOCK.getValue());

                // API呼び出し
                HttpURLConnection urlConn = HttpConnUtils.sendPostRequest(getApiUrl(ApiType.CHECK_RESERVE),
                        "application/x-www-form-urlencoded", params);

                // Starts as the failure string resource and is set to 0 only once a ReserveInfo
                // has been built; any positive value makes the command return a failure
                // ReserveInfo carrying that id.
                int message = R.string.facilityReserve_msg_reservation_check_failed;
                ReserveInfo resInfo = null;
                if (urlConn != null) {
                    String response = HttpConnUtils.getHttpResponse(urlConn);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // Only the presence of Result is checked, not its value, so a reply
                            // whose Result is false still produces a ReserveInfo mapped from the
                            // whole top-level body instead of the failure object.
                            if (result.has(Const.Response.RESULT)) {
                                // ReserveInfoフィールド一致すべき
                                Gson gson = new Gson();
                                resInfo = gson.fromJson(response, ReserveInfo.class);
                                resInfo.calcExpirationTime(); // 操作可能実態時間を計算し、設定する
                            }
                        } catch (Exception e) {
                            LogUtils.put("RCPT", "getReserveInfo failed: " + e + "\nresponse=" + response);
                        }
                        if (resInfo != null) {
                            message = 0;
                        }
                    }
                }
                // For example, no connection leaves message at the failure id and yields new
                // ReserveInfo(false, id), while a parsed reply sets message to 0 and the parsed
                // object itself is returned.
                return message > 0 ? new ReserveInfo(false, message) : resInfo;
            }
        }, listener, context, isShow);
        // A positive resource id is resolved to text through the application instance and set as
        // the progress message; 0 or less sets none.
        if (resMessageId > 0) {
            task.setProgressMessage(DranoRelApp.getInstance().getString(resMessageId));
        }
        task.execute();
    }
}
