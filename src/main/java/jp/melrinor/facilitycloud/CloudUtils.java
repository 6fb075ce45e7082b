/*
 * Builds URLs for the cloud service and fetches account and reservation data from it. getApiUrl is
 * the shared first step: it joins a base URL and an API path, adding a scheme when none is given.
 * getAutoLoginUri adds the encoded credentials and a redirect target to that result, and the
 * public page-URL methods each choose a redirect. The static block picks the home, error and
 * reserve-redirect values from the package type when the class loads. getMemberInfo and
 * getRecentReserveInfo send the credentials in a GET request and parse the JSON reply with Gson,
 * returning null on any failure along the way.
 */
package jp.melrinor.facilitycloud;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.PackageUtils;
import jp.melrinor.data.MemberInfo;
import jp.melrinor.data.ReserveInfo;

public class CloudUtils {
    public static final String DEFAULT_SCHEME = "https";
    private static final String REDIRECT_HOME_PAGE = "home";
    private static final String REDIRECT_RESERVATION_LIST_PAGE = "reservelist";
    private static final String REDIRECT_INVOICE_PAGE = "web-invoice";
    private static final String REDIRECT_PINCODE_PAGE = "pincode";
    private static final String CHARCODE = "UTF-8";

    private static final String PATH_AUTO_LOGIN = "/MobileLogin.php";
    private static final String PATH_LOGIN_CHECK = "/LoginCheck.php";
    private static final String PATH_GET_RECENT_RESERVE_INFO = "/MelriNor.php";

    public static final String CLOUD_HOST = "";

    /**
     * Set only by the static block below, from the package type read at class load.
     */
    private static String REDIRECT_RESERVE_PAGE;
    private static String DEFAULT_HOME_URI;
    private static String PATH_ERROR;

    static {
        // Runs once when the class loads; getHomeUri reads the package type again on each call,
        // but these three values keep what was chosen here.
        switch (PackageUtils.getPackageType()) {
            case OEM_REBITA:
                DEFAULT_HOME_URI = "https://cloud.example/12/app_error.php";
                PATH_ERROR = "/app_error.php";
                REDIRECT_RESERVE_PAGE = "reserve";
                break;

            case OEM_TREEBASE:
                DEFAULT_HOME_URI = "https://cloud.example/site2/app_error.php";
                PATH_ERROR = "/app_error.php";
                REDIRECT_RESERVE_PAGE = "reserve";
                break;

            default:
                // Other package types get no home or error page; getHomeUri returns null for them
                // before either value is read.
                DEFAULT_HOME_URI = null;
                PATH_ERROR = null;
                REDIRECT_RESERVE_PAGE = "top";      // トップ画面へ遷移
                break;
        }
    }

    // ベースURL + PATHから、APIのフルURLを取得する
    public static String getApiUrl(String base_url, String path) {
        StringBuilder sb = new StringBuilder();
        // An empty or null base yields an empty string rather than null, and callers test for that
        // with TextUtils.isEmpty.
        if (!TextUtils.isEmpty(base_url)) {
            // schemeを持たない場合にはDEFAULT_SCHEMEを追加する
            if (!base_url.startsWith("http://") && !base_url.startsWith("https://")) {
                sb.append(DEFAULT_SCHEME).append("://");
            }
            sb.append(base_url).append(path);
        }
        return sb.toString();
    }

    // URLのホーム画面
    public static String getHomeUri(final String base_url, final String user_id, final String user_pwd) {
        // Only the two OEM package types have a home page; every other type falls through to
        // return null.
        switch (PackageUtils.getPackageType()) {
            case OEM_REBITA:
            case OEM_TREEBASE:
                // The checks run in this order: no base URL gives the fixed default page, a base
                // without full credentials gives that site's error page, and only a full set
                // builds the auto-login URL with the home redirect.
                if (TextUtils.isEmpty(base_url)) {
                    return DEFAULT_HOME_URI;
                } else if (TextUtils.isEmpty(user_id) || TextUtils.isEmpty(user_pwd)) {
                    return getApiUrl(base_url, PATH_ERROR);
                } else {
                    return getAutoLoginUri(base_url, user_id, user_pwd, REDIRECT_HOME_PAGE);
                }
        }
        return null;
    }

    // 商品予約画面URL
    public static String getProductReserveUri(final String base_url, final String user_id, final String user_pwd) {
        // The redirect comes from the static block, so it is "reserve" for the two OEM types and
        // "top" otherwise.
        return getAutoLoginUri(base_url, user_id, user_pwd, REDIRECT_RESERVE_PAGE);
    }

    // 予約一覧画面URL
    public static String getReservationListUri(final String base_url, final String user_id, final String user_pwd) {
        return getAutoLoginUri(base_url, user_id, user_pwd, REDIRECT_RESERVATION_LIST_PAGE);
    }

    // 請求書画面URL
    public static String getInvoiceUri(final String base_url, final String user_id, final String user_pwd) {
        return getAutoLoginUri(base_url, user_id, user_pwd, REDIRECT_INVOICE_PAGE);
    }

    // PINCODE画面URL
    public static String getPINCodeUri(final String base_url, final String user_id, final String user_pwd) {
        return getAutoLoginUri(base_url, user_id, user_pwd, REDIRECT_PINCODE_PAGE);
    }

    // 自動ログイン用Uri生成
    private static String getAutoLoginUri(final String base_url, final String user_id, final String user_pwd, final String redirect) {
        String uri = getApiUrl(base_url, PATH_AUTO_LOGIN);
        if (TextUtils.isEmpty(uri)) return null;

        StringBuilder sb = new StringBuilder();
        sb.append(uri);
        try {
            // URLEncoder.encode throws on a null argument, so a null user ID or password is caught
            // below.
            sb.append("?").append(Const.USER_ID).append("=").append(URLEncoder.encode(user_id, CHARCODE));
            sb.append("&").append(Const.USER_PWD).append("=").append(URLEncoder.encode(user_pwd, CHARCODE));
            sb.append("&").append(Const.REDIRECT).append("=").append(URLEncoder.encode(redirect, CHARCODE));
        } catch (Exception e) {
            // On failure the URL built so far is still returned, ending after the path or partway
            // through the query.
            LogUtils.put(null, "setParam error: " + e);
        }
        return sb.toString();
    }

    // アカウント情報取得
    public static MemberInfo getMemberInfo(final String base_url, final String user_id, final String user_pwd) {
        MemberInfo memberInfo = null;

        Map<String, String> params = new HashMap<>();
        try {
            params.put(Const.USER_ID, user_id);
            params.put(Const.USER_PWD, user_pwd);
        } catch (Exception e) {
            LogUtils.put(null, "setParam error: " + e);
        }

        String url = getApiUrl(base_url, PATH_LOGIN_CHECK);
        if (!TextUtils.isEmpty(url)) {
            // A null connection, an empty body or a Gson parse error each leave memberInfo null,
            // so null is the only failure result callers see.
            HttpURLConnection conn = HttpConnUtils.sendGetRequest(url, params);
            if (conn != null) {
                String httpResult = HttpConnUtils.getHttpResponse(conn);
                // 応答データから会員情報を取得
                if (!TextUtils.isEmpty(httpResult)) {
                    Gson gson = new Gson();
                    try {
                        memberInfo = gson.fromJson(httpResult, MemberInfo.class);
                    } catch (Exception e) {
                        LogUtils.put(null, "getMemberInfo failed: " + e);
                    }
                }
            }
        }
        return memberInfo;
    }

    // 直近予約情報を取得
    public static ReserveInfo getRecentReserveInfo(final String base_url, final String user_id, final String user_pwd) {
        ReserveInfo reserveInfo = null;

        Map<String, String> params = new HashMap<>();
        try {
            params.put(Const.USER_ID, user_id);
            params.put(Const.USER_PWD, user_pwd);
        } catch (Exception e) {
            LogUtils.put(null, "setParam error: " + e);
        }

        // Same flow as getMemberInfo, but against the recent-reservation path and parsing into
        // ReserveInfo; any failure returns null.
        String url = getApiUrl(base_url, PATH_GET_RECENT_RESERVE_INFO);
        if (!TextUtils.isEmpty(url)) {
            HttpURLConnection conn = HttpConnUtils.sendGetRequest(url, params);
            if (conn != null) {
                String httpResult = HttpConnUtils.getHttpResponse(conn);
                // 応答データから予約情報を取得
                if (!TextUtils.isEmpty(httpResult)) {
                    Gson gson = new Gson();
                    try {
                        reserveInfo = gson.fromJson(httpResult, ReserveInfo.class);
                    } catch (Exception e) {
                        LogUtils.put(null, "getRecentReserveInfo failed: " + e);
                    }
                }
            }
        }
        return reserveInfo;
    }
}
