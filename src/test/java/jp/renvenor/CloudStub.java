package jp.renvenor;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.dranorel.preference.MotSettings;
import jp.mivero.CloudUtility;
import jp.mivero.StubServer;

/**
 * Test helper: runs the cloud stand-in (stubs/servers/cloud) on a free loopback port, points the
 * cloud host at it and stores the stub's account (1000 / user1 / pass1, virtual code "demo").
 */
public class CloudStub {
    public static final String CID = "1000";
    public static final String UID = "user1";
    public static final String PW = "pass1";

    public final int port;
    private final StubServer server;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    public CloudStub() throws Exception {
        server = new StubServer("cloud", "CLOUD_PORT");
        port = server.port;
        CloudUtility.CLOUD_HOST = "127.0.0.1:" + port;
        CloudUtility.CLOUD_DEFAULT_SCHEME = "http";
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.MiveRo.PREF_CUSTOMER_CODE, CID)
                .putString(MotSettings.MiveRo.PREF_USER_ID, UID)
                .putString(MotSettings.MiveRo.PREF_PASSWORD, PW)
                .commit();
        StubServer.connectWifi();
    }

    public void stop() {
        // Screens left running would keep their clocks and timers on the shared main looper.
        for (ActivityController<?> screen : mScreens) {
            screen.pause().stop().destroy();
        }
        server.stop();
    }

    /** Starts a screen by intent; stop() closes it. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    /** POSTs a JSON body to path on the stub and returns the JSON reply. */
    public JSONObject post(String path, JSONObject body) throws Exception {
        return new JSONObject(server.send(path, body.toString(), "Content-Type", "application/json"));
    }

    /** GETs path on the stub and returns its JSON array reply. */
    public JSONArray getArray(String path) throws Exception {
        return new JSONArray(server.get(path));
    }

    /** The stub account's credentials, for a request body. */
    public static JSONObject account() throws Exception {
        return new JSONObject().put("ContClientCd", CID).put("uid", UID).put("pw", PW);
    }

    /** Runs the main looper until condition holds (background tasks answer through it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        StubServer.waitFor(condition);
    }
}
