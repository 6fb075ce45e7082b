/*
 * Talks to a notice server over HTTP and keeps the latest notices in the local database through
 * DBUtils. Every URL is the server setting, then a fixed directory, then an API file name. No
 * request is made when the server, user id or password setting is empty. A refresh POSTs the
 * credentials and reads the JSON reply twice: Gson fills AuthResult, and org.json reads the
 * notices array and count. It then sets the unread count and overwrites the stored list. Token
 * registration runs as a background command that also refreshes the list on success.
 */
package jp.garlerix.noticeincompany;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garlerix.noticeincompany.data.NoticeInfo;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせけってんサービスに関するユーティリティクラス。
 */
public class NoticeInCompanyUtils {
    /** Nitification 一覧を取得する API */
    private static final String API_NOTIFICATION_LIST = "notificationListForSmartPhone.php?";
    /** プッシュ通知用のトークンを渡す API */
    private static final String API_REGIST_PUSH_TOKEN = "registPushToken.php";
    /** 新着の Notification 一覧を取得する API */
    private static final String API_GET_NEW_NOTICES = "getNewNotification.php";
    /** API へアクセスする時に使用する固有ディレクトリ名 */
    private static final String DIR_API = "/internalNotification/smartPhone/";

    /** ユーザＩＤパラメータ */
    private static final String PARAM_USER_ID = "id";
    /** パスワードパラメータ */
    private static final String PARAM_PASSWD = "pass";
    /** ＯＳ種別を渡すパラメータ */
    private static final String PARAM_OS_TYPE = "osType";
    /** 通知用のトークンを渡すパラメータ */
    private static final String PARAM_PUSH_TOKEN = "token";
    /** 通知用のトークン受け取り時の結果 */
    private static final String TAG_RESULT = "result";
    /** 通知用のトークン受け取り時のエラーメッセージ */
    private static final String TAG_ERROR_MSG = "errMsg";
    /** 新着 Notification 一覧 */
    private static final String TAG_NOTIFICATIONS = "notifications";   // 結果内容
    /** 新着 Notification 数 */
    private static final String TAG_NUMBER = "number";

    /**
     * お知らせけってんサービスサーバへの完全修飾 URL を取得する。
     * @param name 末尾の API ファイル名。
     * @return URL 文字列。
     */
    private static String getServerUrl(String name) {
        String serverUrl = MotSettings.NoticeInCompany.getServer();
        String url = null;

        // An empty server setting returns null. Otherwise a base S and name N give S +
        // "/internalNotification/smartPhone/" + N.
        if (!TextUtils.isEmpty(serverUrl)) {
            StringBuilder sb = new StringBuilder();
            sb.append(serverUrl).append(DIR_API).append(name);
            url = sb.toString();
        }
        return url;
    }

    /**
     * お知らせけってん一覧を取得するための完全修飾 URL を取得する。
     * @return URL 文字列。
     */
    public static String getNoticeListUri() {
        // The list API name already ends with "?", so the query is appended directly as
        // "id=...&pass=...".
        String url = getServerUrl(API_NOTIFICATION_LIST);
        String userId = MotSettings.NoticeInCompany.getUserId();
        String password = MotSettings.NoticeInCompany.getPassword();

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)) {
            StringBuilder sb = new StringBuilder(url);
            // Uri.encode escapes the user id and password so that characters such as '&' or '='
            // cannot split the query.
            sb.append(PARAM_USER_ID).append("=").append(Uri.encode(userId)).append("&");
            sb.append(PARAM_PASSWD).append("=").append(Uri.encode(password));
            url = sb.toString();
        }
        else {
            // Returns null when any setting is empty, including when the server setting is empty.
            url = null;
        }
        return url;
    }

    /**
     * プッシュ通知用のトークンをお知らせけってんサービスへ渡してエラー情報を取得するタスクを実行する。
     * @param token プッシュ通知用トークン文字列。
     * @param listener エラーメッセージを通知する。
     */
    public static void sendPushTokenAsync(final String token, ResultListener<String> listener, Context context, boolean showProgress) {
        /** プッシュ通知用トークンの送信処理。 */
        class SendPushToken implements Command<String> {
            @Override
            public String execute() throws JSONException, IOException {
                // サーバーへトークンを渡す。
                String errMsg = null;
                // Gets null when a setting is empty, the connection fails or the reply is empty.
                AuthResult result = sendPushToken(token);
                if( result == null || !result.isValid()){
                    // 通信エラー。
                    errMsg = result != null ? result.getErrorMsg() : "";
                    LogUtils.put("NOTICE", "sendPuthToken to Notice-In-Company server failed: " + errMsg);
                    errMsg = result != null ? result.getErrorMsg() : "";
                    if (TextUtils.isEmpty(errMsg)) {
                        errMsg = DranoRelApp.getInstance().getString(R.string.noticeInCompany_msg_send_token_failed);
                    }
                }
                else{
                    // お知らせリストを取得してみる。
                    result = updateNoticeInCompanyList();
                    if (result == null || !result.isValid()) {
                        errMsg = result != null ? result.getErrorMsg() : "";
                        if (TextUtils.isEmpty(errMsg)) {
                            errMsg = DranoRelApp.getInstance().getString(R.string.noticeInCompany_msg_get_noticelist_failed);
                        }
                    }
                }
                // Null means both the token send and the list refresh succeeded.
                return errMsg;
            }
        }

        MotAsyncTask<String> task = new MotAsyncTask<String>(new SendPushToken(), listener, context, showProgress);
        task.execute();
    }

    /**
     * プッシュ通知用のトークンをお知らせけってんサービスへ転送する。
     * @param token トークン。
     * @return 実行結果。
     */
    private static AuthResult sendPushToken(String token) {
        AuthResult result = null;

        String url = getServerUrl(API_REGIST_PUSH_TOKEN);
        String userId = MotSettings.NoticeInCompany.getUserId();
        String password = MotSettings.NoticeInCompany.getPassword();
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(PARAM_USER_ID, userId);
            map.put(PARAM_PASSWD, password);
            // The OS type is always sent as "android" along with the credentials and the token.
            map.put(PARAM_OS_TYPE, "android");
            map.put(PARAM_PUSH_TOKEN, token);

            // The four map entries are sent as a form-encoded POST.
            HttpURLConnection con = HttpConnUtils.sendPostRequest(url, "application/x-www-form-urlencoded", map);
            if (con != null) {
                String json = HttpConnUtils.getHttpResponse(con);
                if (!TextUtils.isEmpty(json)) {
                    Gson gson = new Gson();
                    // Gson maps "result" and "errMsg" onto AuthResult, and a missing "result" key
                    // leaves it false.
                    result = gson.fromJson(json, AuthResult.class);
                }
            }
        }
        return result;
    }

    /**
     * お知らせけってんサービスサーバから新着のお知らせけってん一覧を取得するタスクを実行する。
     * @param listener 実行結果を通知する。
     */
    public static void updateNoticeInCompanyListAsync(ResultListener<AuthResult> listener, Context context, boolean showProgress) {
        MotAsyncTask<AuthResult> task = new MotAsyncTask<AuthResult>(new GetNewNoticeListFromServer(), listener, context, showProgress);
        task.execute();
    }

    /**
     * サーバから新着のお知らせけってんリストを取得してＤＢに保存する。
     * @return 実行結果。
     */
    private static AuthResult updateNoticeInCompanyList() throws JSONException {
        List<NoticeInfo> noticeList = new ArrayList<NoticeInfo>();
        // This failure result is returned when a setting is empty, the connection is null or the
        // reply is empty. Its message "unknown error." is what getErrorMsg returns.
        AuthResult result = new AuthResult(false, "unknown error.");

        String url = getServerUrl(API_GET_NEW_NOTICES);
        String userId = MotSettings.NoticeInCompany.getUserId();
        String password = MotSettings.NoticeInCompany.getPassword();
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(PARAM_USER_ID, userId);
            map.put(PARAM_PASSWD, password);

            HttpURLConnection con = HttpConnUtils.sendPostRequest(url, "application/x-www-form-urlencoded", map);
            if (con != null) {
                String json = HttpConnUtils.getHttpResponse(con);
                if (!TextUtils.isEmpty(json)) {
                    Gson gson = new Gson();
                    result = gson.fromJson(json, AuthResult.class);
                    if( result.isValid() ){
                        // The same reply is parsed again with org.json because AuthResult maps
                        // only the result and message fields. A JSONException here, for example
                        // from a non-numeric "number", leaves the method before the database save.
                        JSONObject jsonObj = new JSONObject(json);
                        // 新しいお知らせを取得
                        if( jsonObj.has(TAG_NOTIFICATIONS)){
                            JSONArray jsonArr = jsonObj.getJSONArray(TAG_NOTIFICATIONS);
                            for( int i = 0, cnt = jsonArr.length(); i < cnt; i++ ){
                                // Each array element is turned back into a JSON string and parsed
                                // by Gson into a NoticeInfo.
                                noticeList.add(gson.fromJson(jsonArr.get(i).toString(), NoticeInfo.class));
                            }
                        }
                        // 新着お知らせ数を未読数として設定
                        int num = jsonObj.has(TAG_NUMBER) ? jsonObj.getInt(TAG_NUMBER) : 0;
                        // The new-notice count becomes the unread count, and a missing "number"
                        // key gives 0.
                        DranoRelApp.setUnreadCnt(num, 3);
                    }
                }
            }
        }

        // DB に保存
        DBUtils.saveNoticeList(noticeList);
        // The stored list has been replaced with noticeList, which stays empty when the reply was
        // invalid or no request was made, so such a refresh clears the saved notices.
        return result;
    }

    /**
     * 保存済のお知らせけってん情報リストをＤＢから取得する。
     * @return お知らせけってん情報リスト。
     */
    public static List<NoticeInfo> getNoticeInfoList() {
        // ＤＢから取得。
        return DBUtils.getNoticeList();
    }

    /**
     * お知らせけってんサービスへのリクエストの実行結果。
     */
    public static class AuthResult {
        /** 結果。 */
        @Expose
        @SerializedName(TAG_RESULT)
        private boolean m_result = false;

        /** エラーメッセージ。 */
        @Expose
        @SerializedName(TAG_ERROR_MSG)
        private String m_errMsg;

        /**
         * コンストラクタ。
         * @param isError 未使用。
         * @param errorMsg エラーメッセージ。
         */
        public AuthResult(boolean isError, String errorMsg) {
            // m_result keeps its initial false value, so a result built here is never valid and
            // getErrorMsg returns errorMsg.
            m_errMsg = errorMsg;
        }

        /**
         * 結果が有効かどうかをチェックする。
         * @return 有効な場合は true。
         */
        public boolean isValid() {
            return m_result;
        }

        /**
         * エラーメッセージを取得する。
         * @return エラーメッセージ。結果が有効な場合はnull が返される。
         */
        public String getErrorMsg() {
            // Returns null when the result is valid; otherwise it returns the message, which may
            // itself be null.
            return m_result ? null : m_errMsg;
        }
    }

    /**
     * お知らせけってんリストを取得するコマンド。
     */
    private static class GetNewNoticeListFromServer implements Command<AuthResult> {
        @Override
        public AuthResult execute() throws JSONException, IOException {
            // Runs the same refresh used by the token flow, so both background paths save to the
            // database and set the unread count the same way.
            return NoticeInCompanyUtils.updateNoticeInCompanyList();
        }
    }
}
