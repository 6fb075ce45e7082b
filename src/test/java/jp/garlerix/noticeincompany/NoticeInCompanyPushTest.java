package jp.garlerix.noticeincompany;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jp.dorleria.ChatStub;
import jp.dranorel.gcm.FCMMessagingService;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.preference.MotSettings;
import jp.garlerix.noticeincompany.data.NoticeInfo;

@RunWith(RobolectricTestRunner.class)
public class NoticeInCompanyPushTest {
    private Process mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.destroy();
    }

    private static void post(String url, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        con.disconnect();
    }

    /** Starts the notice server stub with user taro and points the settings at it. */
    private String startServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        File data = Files.createTempDirectory("noticestub").toFile();
        mServer = new ProcessBuilder("python3", new File("stubs/servers/notice/server.py").getAbsolutePath(),
                "--port", String.valueOf(port), "--data", data.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(data, "log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
        String base = "http://127.0.0.1:" + port;
        post(base + "/admin/user", "id=taro&pass=secret");
        MotSettings.getSharedPreferences().edit().clear()
                .putBoolean("outputDebugLog", false)
                .putString("noticeInCompany_server", base)
                .putString("noticeInCompany_userId", "taro")
                .putString("noticeInCompany_passwd", "secret")
                .commit();
        return base;
    }

    /**
     * An INTERNAL_NOTIFICATION push makes the app fetch the new notices from the notice server:
     * they are parsed, stored and listed, and the push's message is notified.
     */
    @Test
    public void internalNotificationPushListsNewNotices() throws Exception {
        String base = startServer();
        post(base + "/admin/notice", "id=taro&tag=t1&category=General&title=Fire+drill");
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "INTERNAL_NOTIFICATION")
                .addData("message", "Fire drill")
                .build());

        List<NoticeInfo> list = NoticeInCompanyUtils.getNoticeInfoList();
        long end = System.currentTimeMillis() + 10000;
        while (list.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            list = NoticeInCompanyUtils.getNoticeInfoList();
        }
        assertEquals(1, list.size());
        assertEquals("Fire drill", list.get(0).getTitle());
        assertEquals("General", list.get(0).getCategory());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        EngineTestSupport.await("the notice notification", () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if ("Fire drill".equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT)))) return true;
            }
            return false;
        });
    }

    /** A new push token is registered with the notice server for the configured user. */
    @Test
    public void newTokenIsRegisteredWithNoticeServer() throws Exception {
        String base = startServer();
        ChatStub.installPlayServices();
        Robolectric.buildService(FCMMessagingService.class).get().onNewToken("tok-7");
        long end = System.currentTimeMillis() + 10000;
        String state = "";
        while (!state.contains("tok-7") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            try (java.io.InputStream in = new URL(base + "/admin/state").openStream()) {
                state = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertEquals("tok-7", new org.json.JSONObject(state).getJSONObject("tokens")
                .getJSONObject("taro").getString("token"));
    }
}
