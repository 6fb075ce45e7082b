/*
 * Copies the given parameters into an insertion-ordered map. addPostParam adds more, and each
 * execute call starts a new thread that posts them and logs the status code or the failure.
 */
package jp.dranorel.gcm;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;

/**
 * A form POST sent on a background thread; the reply is only logged. The POST itself is
 * HttpConnUtils.sendPostRequest's.
 */
public class HttpPostTask {
    private final String mUrl;
    /**
     * Parameters keep the order they were added. A repeated key replaces the value but keeps its
     * first position.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public HttpPostTask(String url, Map<String, String> params) {
        mUrl = url;
        if (params != null) {
            mParams.putAll(params);
        }
    }

    public void addPostParam(String key, String value) {
        mParams.put(key, value);
    }

    /**
     * Returns the already-started thread, which a caller may join to wait for the post.
     */
    public Thread execute() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = HttpConnUtils.sendPostRequest(mUrl, HttpConnUtils.ContentType.DEFAULT, mParams);
                // getResponseCode can throw an IOException, which is caught and logged with the
                // URL.
                try {
                    LogUtils.put(null, "HttpPostTask " + mUrl + " -> " + (con != null ? con.getResponseCode() : "no connection"));
                } catch (Exception e) {
                    LogUtils.put(null, "HttpPostTask " + mUrl + " failed: " + e);
                } finally {
                    // Runs on success and failure alike, so the connection is always closed once
                    // obtained.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }, "HttpPostTask");
        thread.start();
        return thread;
    }
}
