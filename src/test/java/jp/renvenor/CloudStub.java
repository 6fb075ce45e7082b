package jp.renvenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import jp.dranorel.preference.MotSettings;
import jp.mivero.CloudUtility;

/**
 * Test helper: runs the cloud stand-in (stubs/servers/cloud) on a free loopback port, points the
 * cloud host at it and stores the stub's account (1000 / user1 / pass1, virtual code "demo").
 */
public class CloudStub {
    public static final String CID = "1000";
    public static final String UID = "user1";
    public static final String PW = "pass1";

    public final int port;
    private final Process process;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    public CloudStub() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        ProcessBuilder pb = new ProcessBuilder("python3", new File("stubs/servers/cloud/server.py").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(File.createTempFile("cloudstub", ".log"));
        pb.environment().put("CLOUD_PORT", String.valueOf(port));
        process = pb.start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
        CloudUtility.CLOUD_HOST = "127.0.0.1:" + port;
        CloudUtility.CLOUD_DEFAULT_SCHEME = "http";
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.MiveRo.PREF_CUSTOMER_CODE, CID)
                .putString(MotSettings.MiveRo.PREF_USER_ID, UID)
                .putString(MotSettings.MiveRo.PREF_PASSWORD, PW)
                .commit();
        onWifi();
    }

    /**
     * The device is on Wi-Fi: NetworkMonitor follows it through its callbacks, which the app
     * registers at its start (on the main thread).
     */
    public static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    public void stop() {
        // Screens left running would keep their clocks and timers on the shared main looper.
        for (ActivityController<?> screen : mScreens) {
            screen.pause().stop().destroy();
        }
        process.destroy();
    }

    /** Starts a screen by intent; stop() closes it. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    /** POSTs a JSON body to path on the stub and returns the JSON reply. */
    public JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    /** GETs path on the stub and returns its JSON array reply. */
    public JSONArray getArray(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return new JSONArray(out.toString("UTF-8"));
        }
    }

    /** The stub account's credentials, for a request body. */
    public static JSONObject account() throws Exception {
        return new JSONObject().put("ContClientCd", CID).put("uid", UID).put("pw", PW);
    }

    /** Runs the main looper until condition holds (background tasks answer through it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
