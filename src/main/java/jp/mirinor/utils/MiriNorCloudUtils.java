/*
 * Builds the cloud URLs and form parameters for the account stored in MotSettings, fetches the
 * management company info in the background, and wraps AES/CBC encryption of strings. Every URL is
 * made by getApiUrl from a server host, the fixed API directory and a page path. getAutoLoginUri
 * picks the auto-login page, the error page on the configured server, or the error page on
 * CLOUD_HOST when no server is set. The credentials in MotSettings feed both getServerLoginParams
 * and the background request.
 */
package jp.mirinor.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.CipherUtils;
import jp.dranorel.preference.MotSettings;
import jp.mirinor.data.ManageCompanyInfo;

import org.json.JSONException;

public class MiriNorCloudUtils {

    private static final boolean TEST = false;

    private static final String DEFAULT_SCHEME = "https";
    public static final String CLOUD_HOST = "app-service.example";
    private static final String API_DIR = "/mirinor/user";

    private static final String PATH_AUTO_LOGIN = "/MobileLogin.php";
    private static final String PATH_ERROR = "/app_error.php";
    private static final String PATH_GET_MANAGEMENT_TELNO = "/LoginCheck.php";

    private static final String REDIRECT_HOME_PAGE = "top";
    private static final String REDIRECT_SEMINAR_LIST = "class_list";
    private static final String REDIRECT_NOTICE_LIST = "news";

    /**
     * This can be built during class initialization because the scheme and directory that
     * getApiUrl uses are compile-time constants, which are already inlined.
     */
    private static final String DEFAULT_HOME_URI =
            getApiUrl(CLOUD_HOST, PATH_ERROR);

    public static String getHomeUri() {
        return getAutoLoginUri(MotSettings.MySeminer.getServer());
    }

    public static String getSeminarPageUri() {
        return getAutoLoginUri(MotSettings.MySeminer.getServer());
    }

    public static String getNoticePageUri() {
        return getAutoLoginUri(MotSettings.MySeminer.getServer());
    }

    public static String getApiUrl(String server, String path) {
        StringBuilder url = new StringBuilder();
        if (!TextUtils.isEmpty(server)) {
            if (server.startsWith("http://") || server.startsWith("https://")) {
            } else {
                url.append(DEFAULT_SCHEME).append("://");
            }
            url.append(server).append(API_DIR).append(path);
        }
        return url.toString();
    }

    private static String getAutoLoginUri(String server) {
        String uri;
        // With no server, the error page on CLOUD_HOST is used; with a server but incomplete
        // account settings, that server's error page; otherwise, that server's auto-login page.
        if (TextUtils.isEmpty(server)) {
            uri = DEFAULT_HOME_URI;
        } else if (!MotSettings.MySeminer.checkAccountConfig()) {
            uri = getApiUrl(server, PATH_ERROR);
        } else {
            uri = getApiUrl(server, PATH_AUTO_LOGIN);
        }
        return uri;
    }

    /**
     * Returns null when the client code, email or password is empty, or when the page is not HOME,
     * SEMINAR or NOTICE. Otherwise it returns a URL-encoded form body; for example, client code
     * C01, password p&q and page SEMINAR give cd=C01&email=...&password=p%26q&redirect=class_list.
     */
    public static String getServerLoginParams(AppFunctionMenu.MiriNor page) {
        String clientCd = MotSettings.MySeminer.getClientCd();
        String email = MotSettings.MySeminer.getAccountId();
        String pwd = MotSettings.MySeminer.getAccountPwd();
        if (TextUtils.isEmpty(clientCd) || TextUtils.isEmpty(email) ||
                TextUtils.isEmpty(pwd)) {
            return null;
        }

        String redirect = null;
        switch (page) {
            case HOME:
                redirect = REDIRECT_HOME_PAGE;
                break;
            case SEMINAR:
                redirect = REDIRECT_SEMINAR_LIST;
                break;
            case NOTICE:
                redirect = REDIRECT_NOTICE_LIST;
                break;
            default:
                break;
        }

        if (null == redirect) {
            return null;
        }

        StringBuilder params = new StringBuilder();
        // Each value is URL-encoded as UTF-8, so an & or = inside a password cannot split the body
        // into extra fields.
        try {
            params.append("cd").append("=").append(URLEncoder.encode(clientCd, "UTF-8"));
            params.append("&").append("email").append("=").append(URLEncoder.encode(email, "UTF-8"));
            params.append("&").append("password").append("=").append(URLEncoder.encode(pwd, "UTF-8"));
            params.append("&").append("redirect").append("=").append(URLEncoder.encode(redirect, "UTF-8"));
        } catch (Exception e) {
            LogUtils.put(null, "setParam error: " + e);
        }

        return params.toString();
    }

    public static void getManagementCompanyInfoAsync(ResultListener<ManageCompanyInfo> listener,
                                                     Context context, boolean showProgress) {
        // The command is handed to MotAsyncTask together with the listener, the context and the
        // showProgress flag; execute() below starts it.
        MotAsyncTask<ManageCompanyInfo> task = new MotAsyncTask<>(
                new Command<ManageCompanyInfo>() {
                    @Override
                    public ManageCompanyInfo execute() throws JSONException, IOException {
                        String server = MotSettings.MySeminer.getServer();
                        String clientCd = MotSettings.MySeminer.getClientCd();
                        String email = MotSettings.MySeminer.getAccountId();
                        String pwd = MotSettings.MySeminer.getAccountPwd();
                        ManageCompanyInfo info = null;
                        // If any setting is empty, the command returns null without making a
                        // network call.
                        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(clientCd) ||
                                TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
                            return info;
                        }
                        Map<String, String> params = new HashMap<>();
                        params.put("cd", clientCd);
                        params.put("email", email);
                        params.put("password", pwd);
                        String url = getApiUrl(server, PATH_GET_MANAGEMENT_TELNO);
                        // Posts the credentials as a form to LoginCheck.php on the configured
                        // server; a null connection leaves the result null.
                        HttpURLConnection conn = HttpConnUtils.sendPostRequest(url,
                                "application/x-www-form-urlencoded", params);
                        if (null != conn) {
                            String data = HttpConnUtils.getHttpResponse(conn);
                            Gson gson = new Gson();
                            // Gson maps the JSON reply onto ManageCompanyInfo by the
                            // @SerializedName keys; a null response body gives a null result.
                            info = gson.fromJson(data, ManageCompanyInfo.class);
                        }
                        return info;
                    }
                },
                listener,
                context,
                showProgress
        );
        task.execute();
    }

    public static void loginCheckAsync() {
    }

    /**
     * Encrypts and decrypts strings through CipherUtils using AES in CBC mode with PKCS5 padding,
     * with the key and IV taken as the UTF-8 bytes of the constants below.
     */
    public static class Encrypt {
        public static final String CHAR_CODE = "UTF-8";
        public static final String ALGORITHM = "AES";
        public static final String BLOCK_ALGORITHM = "CBC";
        public static final String KEY = "YOUR_AES_KEY_16B";
        public static final String IV = "YOUR_AES_IV_0000";
        public static final String PADDING = "PKCS5Padding";

        /**
         * 暗号化
         */
        public static String encrypt(String content) {
            String data = null;
            try {
                // Any exception is logged and null is returned, so callers must handle a null
                // result.
                data = CipherUtils.encrypt(content, ALGORITHM, BLOCK_ALGORITHM,
                        PADDING, KEY.getBytes(CHAR_CODE), IV.getBytes(CHAR_CODE), CHAR_CODE);
            } catch (Exception e) {
                LogUtils.put(null, "encrypt error: " + e);
            }
            return data;
        }

        /**
         * 復号
         */
        public static String decrypt(String content) {
            String data = null;
            try {
                // Returns null on any exception; importQrData relies on this to fall back to
                // Base64 decoding.
                data = CipherUtils.decrypt(content, ALGORITHM, BLOCK_ALGORITHM,
                        PADDING, KEY.getBytes(CHAR_CODE), IV.getBytes(CHAR_CODE), CHAR_CODE);
            } catch (Exception e) {
                LogUtils.put(null, "decrypt error: " + e);
            }
            return data;
        }
    }
}
