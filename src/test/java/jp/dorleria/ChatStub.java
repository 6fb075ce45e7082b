package jp.dorleria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.dorleria.localdb.DorleriaIntentService;
import jp.dranorel.preference.MotSettings;
import jp.mivero.StubServer;

/**
 * Test helper: runs the chat server stand-in (stubs/servers/chat) on a free loopback port with
 * its own data folder, points the chat server setting at it, and talks to it as a second user.
 */
public class ChatStub {

    public final int port;
    private final StubServer server;
    public final File dataDir;

    public ChatStub() throws Exception {
        freshChatDb();
        dataDir = Files.createTempDirectory("chatstub").toFile();
        server = new StubServer("chat", "chat_server.py", "CHAT_STUB_PORT", "CHAT_STUB_DATA", dataDir.getAbsolutePath());
        port = server.port;
        MotSettings.MotCha.setHasActivatedFlg(true);
        MotSettings.MotCha.setServerAddress("http://127.0.0.1:" + port);
        installPlayServices();
        StubServer.connectWifi();
    }

    /** The chat screens close at once on a device without Google Play services (push). */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * For a test that starts with the stub: also drops the LocalBroadcastManager and the settings
     * MotSettings holds from an earlier test of the JVM (that test's screens, never destroyed,
     * would still hear the broadcasts; its settings would stay).
     */
    public static ChatStub startFresh() throws Exception {
        try {
            java.lang.reflect.Field f = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
            jp.dranorel.sipua.EngineTestSupport.forgetCachedPreferences();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return new ChatStub();
    }

    /** The chat DB helper is a per-process singleton: drop the one an earlier test opened. */
    public static void freshChatDb() {
        try {
            java.lang.reflect.Field f = jp.dorleria.localdb.DorleriaDBOpenHelper.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
            f = DorleriaIntentService.class.getDeclaredField("sLastCheckTime");
            f.setAccessible(true);
            f.set(null, new long[2]);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the chat's background fetches (DorleriaIntentService) that the app started. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DorleriaIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(DorleriaIntentService.class, intent).create().handleIntent();
            }
        }
    }

    public void stop() {
        server.stop();
    }

    /** POSTs a command as the holder of token (null: none) and returns the JSON reply. */
    public JSONObject post(String token, String command, JSONObject params) throws Exception {
        return new JSONObject(server.send("/wwwroot/api/" + command, params.toString(), token == null ? new String[0] : new String[] {"token", token}));
    }

    public JSONObject get(String token, String path) throws Exception {
        return new JSONObject(server.send("/wwwroot/api/" + path, null, token == null ? new String[0] : new String[] {"token", token}));
    }

    /** A PBX user as the server knows it after its first login: {"token", "user"}. */
    public JSONObject pbxUser(String main, String ext, String pass) throws Exception {
        return post(null, "addExtensionNoUser", new JSONObject()
                .put("main_number", main).put("extension_number", ext).put("passno", pass));
    }

    /**
     * Logs the app in as the PBX user 0311112222-ext (the server makes the user at its first
     * login) and returns the user's id.
     */
    public static String login(String ext, String pass) throws Exception {
        jp.dorleria.utils.ChatPreferences prefs = jp.dranorel.DranoRelApp.getChatPreferences();
        prefs.setMainNumber("0311112222");
        prefs.setExtensionNumber(ext);
        prefs.setPassNo(pass);
        org.junit.Assert.assertTrue(jp.dorleria.couchdb.CouchDB.authPbxUser().isSuccess());
        return jp.dranorel.DranoRelApp.getUsersManagement().getLoginUser(0).getId();
    }

    /** The token the app holds for its login user. */
    public static String appToken() {
        return jp.dranorel.DranoRelApp.getChatPreferences().getUserToken(0);
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        StubServer.waitFor(condition);
    }
}
