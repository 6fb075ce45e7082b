package jp.dorleria;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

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
    }

    /** The chat screens close at once on a device without Google Play services (push). */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The chat DB helper is a per-process singleton: drop the one an earlier test opened. */
    public static void freshChatDb() {
        try {
            java.lang.reflect.Field f = jp.dorleria.localdb.DorleriaDBOpenHelper.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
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

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        StubServer.waitFor(condition);
    }
}
