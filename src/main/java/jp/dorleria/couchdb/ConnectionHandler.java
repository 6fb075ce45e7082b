package jp.dorleria.couchdb;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.Const;
import jp.dorleria.utils.DorleriaUtils;
import jp.dorleria.utils.Logger;
import jp.dranorel.DranoRelApp;
import jp.dranorel.preference.MotSettings;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP to the chat server (MotSettings.MotCha.getChatServerUrl() + "/wwwroot/api/"). Each request
 * carries the user id and token stored for the account type (0 = PBX/SMS user, 1 = cloud user).
 * A reply {"error", "message"} becomes a DorleriaException; replies of the login commands, which
 * carry their own "auth"/"send" result, are handed back as they are for AuthResult to read.
 */
public class ConnectionHandler {

    private static final String TAG = "ConnectionHandler";

    public ConnectionHandler() {
    }

    /**
     * POSTs the JSON to the command (e.g. "authTelNo") and returns the JSON reply.
     */
    public static JSONObject postJsonObject(int accType, String command, JSONObject params)
            throws IOException, JSONException, DorleriaException {
        String url = Const.getApiUrl(command);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection conn = open(accType, url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream os = conn.getOutputStream();
        try {
            os.write(params.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            os.close();
        }
        return toJson(readReply(conn));
    }

    /**
     * GETs a full API URL and returns the JSON reply.
     */
    public static JSONObject getJsonObject(int accType, String url) throws IOException, JSONException, DorleriaException {
        return toJson(getString(accType, url));
    }

    /**
     * GETs a full API URL and returns the reply text.
     */
    public static String getString(int accType, String url) throws IOException, JSONException, DorleriaException {
        HttpURLConnection conn = open(accType, url);
        conn.setRequestMethod("GET");
        return readReply(conn);
    }

    /**
     * Downloads a URL into the file. A JSON error reply is not written: it becomes a
     * DorleriaException.
     */
    public static void getFile(int accType, String url, File file) throws IOException, JSONException, DorleriaException {
        HttpURLConnection conn = open(accType, url);
        conn.setRequestMethod("GET");
        int status = conn.getResponseCode();
        String type = conn.getContentType();
        if (status >= 400 || (type != null && type.startsWith("application/json"))) {
            toJson(readReply(conn));
            throw new IOException("download failed: HTTP " + status);
        }
        InputStream is = conn.getInputStream();
        OutputStream os = new FileOutputStream(file);
        try {
            DorleriaUtils.copyStream(is, os);
        } finally {
            os.close();
            is.close();
            conn.disconnect();
        }
    }

    /**
     * Uploads the files named in the pairs (value = local path) as multipart form data and
     * returns the id the server gives the file.
     */
    public static String getIdFromFileUploader(int accType, String url, List<NameValuePair> params)
            throws IOException, JSONException, DorleriaException {
        final String boundary = "----dorleria" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = open(accType, url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream os = conn.getOutputStream();
        try {
            for (NameValuePair pair : params) {
                File file = new File(pair.getValue());
                StringBuilder head = new StringBuilder();
                head.append("--").append(boundary).append("\r\n");
                head.append("Content-Disposition: form-data; name=\"").append(pair.getName())
                        .append("\"; filename=\"").append(file.getName()).append("\"\r\n");
                head.append("Content-Type: application/octet-stream\r\n\r\n");
                os.write(head.toString().getBytes(StandardCharsets.UTF_8));
                InputStream is = new FileInputStream(file);
                try {
                    DorleriaUtils.copyStream(is, os);
                } finally {
                    is.close();
                }
                os.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            os.close();
        }
        String reply = readReply(conn);
        JSONObject json = reply != null && reply.trim().startsWith("{") ? toJson(reply) : null;
        if (json != null && json.has("file_id")) {
            return json.getString("file_id");
        }
        return reply == null ? null : reply.trim();
    }

    /**
     * GETs a URL (an API URL or an emoticon image URL) and returns the reply body to read.
     */
    public static InputStream httpGetRequest(int accType, String url) throws IOException, JSONException, DorleriaException {
        HttpURLConnection conn = open(accType, url);
        conn.setRequestMethod("GET");
        int status = conn.getResponseCode();
        if (status >= 400) {
            toJson(readReply(conn));
            throw new IOException("HTTP " + status + " for " + url);
        }
        return conn.getInputStream();
    }

    private static HttpURLConnection open(int accType, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int timeout = MotSettings.MotCha.getChatServerTimeout() * 1000;
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestProperty("User-Agent", Const.USER_AGENT);
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        String userId = prefs.getUserId(accType);
        String token = prefs.getUserToken(accType);
        if (!TextUtils.isEmpty(userId)) {
            conn.setRequestProperty("user_id", userId);
        }
        if (!TextUtils.isEmpty(token)) {
            conn.setRequestProperty("token", token);
        }
        return conn;
    }

    private static String readReply(HttpURLConnection conn) throws IOException {
        try {
            int status = conn.getResponseCode();
            InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (is == null) {
                throw new IOException("HTTP " + status);
            }
            try {
                return readInputStream(is);
            } finally {
                is.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String readInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DorleriaUtils.copyStream(is, bos);
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Parses a reply; an error reply (without an auth result) becomes a DorleriaException.
     */
    private static JSONObject toJson(String reply) throws JSONException, DorleriaException {
        if (TextUtils.isEmpty(reply)) {
            return null;
        }
        JSONObject json = new JSONObject(reply);
        if (json.has("error") && !json.has(Const.AUTH_RESULT) && !json.has(Const.SEND_RESULT)) {
            String error = json.optString("error");
            String message = json.optString("message", error);
            Logger.error(TAG, error + ": " + message);
            throw new DorleriaException(error, message);
        }
        return json;
    }
}
