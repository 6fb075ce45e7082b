/*
 * Posts a scanned QR code's customer code and token to an attendance-stamping URL chosen by the
 * caller and turns the reply into a QrAttendanceResult. sendAttendanceInfoAsync wraps
 * sendAttendanceInfo in a Command for MotAsyncTask and can set a progress message from a string
 * resource. sendAttendanceInfo renames the input keys to the names the API expects, maps the JSON
 * reply with Gson and, when an error array is present, joins it into one message. No connection,
 * an empty body or a parse failure each produce a result built with false and a message from
 * string resources.
 */
package jp.raldatec.facilityreserve;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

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
import jp.raldatec.facilityreserve.data.QrAttendanceResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * qr打刻クラウド接続補助クラス
 */
public class QrAttendanceUtils {

    /**
     * 指定したurlおよびパラメータ群に対し、qr情報をポストする
     *
     * @param url      urlqr打刻APIを呼び出すためのurl
     * @param params   パラメータ群qr情報
     * @param listener qr打刻APIをを呼び出しする処理のリスナ
     * @param context  コンテキスト
     * @param isShow   プログレスバーの表示有無
     * @param resId    プログレスバーに表示するメッセージ
     */
    public static void sendAttendanceInfoAsync(final String url, final Map<String, String> params,
                                               ResultListener<QrAttendanceResult> listener, Context context, boolean isShow,
                                               int resId) {
        MotAsyncTask<QrAttendanceResult> task = new MotAsyncTask<QrAttendanceResult>(new Command<QrAttendanceResult>() {
            @Override
            public QrAttendanceResult execute() throws JSONException, IOException {
                return sendAttendanceInfo(url, params);
            }
        }, listener, context, isShow);
        // A resource id of 0 or less leaves the progress message unset; a positive one is resolved
        // through the application instance.
        if (resId > 0) {
            task.setProgressMessage(DranoRelApp.getInstance().getString(resId));
        }
        task.execute();
    }

    /**
     * 指定したurlおよびパラメータ群に対し、qr情報をポストする
     *
     * @param url    urlqr打刻APIを呼び出すためのurl
     * @param params パラメータ群qr情報
     */
    private static QrAttendanceResult sendAttendanceInfo(String url, Map<String, String> params) {
        // Message texts come from the application instance, since the caller's context is not
        // passed down to this method.
        Context context = DranoRelApp.getInstance();
        QrAttendanceResult resInfo = null;

        // Input keys cid and token become ContClientCd and token; a key missing from params is put
        // with a null value, and any other entries of params are not sent.
        Map<String, String> qrParams = new HashMap<String, String>();
        qrParams.put(ApiParams.PARAM_CUSTOMER_CODE, params.get(QrParams.PARAMS_CUSTOMER_CODE));
        qrParams.put(ApiParams.PARAM_TOKEN, params.get(QrParams.PARAMS_TOKEN));
        // API呼び出し
        HttpURLConnection urlConn = HttpConnUtils.sendPostRequest(url,
                "application/json", qrParams);
        if (urlConn != null) {
            String response = HttpConnUtils.getHttpResponse(urlConn);
            if (!TextUtils.isEmpty(response)) {
                try {
                    // 打刻APIのレスポンスから情報を取得
                    Gson gson = new Gson();
                    // Gson fills the result from the reply first; errmsg is then read on its own
                    // because it arrives as an array and is flattened into one text.
                    resInfo = gson.fromJson(response, QrAttendanceResult.class);
                    JSONObject result = new JSONObject(response);
                    if (result.has(Const.Response.QrAttendance.ERROR_MSG)) {
                        JSONArray errors = result.getJSONArray(Const.Response.QrAttendance.ERROR_MSG);
                        StringBuilder errmsg = new StringBuilder();
                        // Entries are joined with newlines, e.g. ["A","B"] becomes "A\nB";
                        // non-string entries are added through their text form.
                        for (int i = 0; i < errors.length(); i++) {
                            if (errmsg.length() > 0) {
                                errmsg.append("\n");
                            }
                            errmsg.append(errors.get(i));
                        }
                        resInfo.setErrorMessage(errmsg.toString());
                    }
                } catch (Exception e) {
                    // Any exception while parsing, including getJSONArray on an errmsg that is not
                    // an array, replaces even an already mapped result with a failure result.
                    LogUtils.put("", "sendAttendanceInfo failed: " + e + "\nresponse=" + response);
                    String failemsg = context.getString(R.string.facilityReserve_msg_attendance_stamp_failed);
                    resInfo = new QrAttendanceResult(false, failemsg);
                }
            } else {
                // An empty body counts as a stamping failure, while a null connection gets the
                // connection-timeout message instead.
                resInfo = new QrAttendanceResult(false, context.getString(R.string.facilityReserve_msg_attendance_stamp_failed));
            }
        } else {
            // ネットワークエラーが発生した場合
            resInfo = new QrAttendanceResult(false, context.getString(R.string.msg_connection_timeout));
        }
        return resInfo;
    }

    private static class QrParams {
        public static final String PARAMS_CUSTOMER_CODE = "cid";
        public static final String PARAMS_TOKEN = "token";
    }

    private static class ApiParams {
        private static final String PARAM_CUSTOMER_CODE = "ContClientCd";
        private static final String PARAM_TOKEN = "token";
    }
}
