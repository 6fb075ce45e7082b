/*
 * Tests of the push service's effects on the in-company notice feature, using a notice server stub
 * started in its own process. startServer seeds user taro through the stub's admin endpoints and
 * writes the matching server and credentials into the preferences. Each test then calls
 * FCMMessagingService directly and polls until the stub or the app shows the result.
 */
package jp.garlerix.noticeincompany;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;

import jp.dorleria.ChatStub;
import jp.dranorel.gcm.FCMMessagingService;
import jp.dranorel.preference.MotSettings;
import jp.mivero.StubServer;
import jp.garlerix.noticeincompany.data.NoticeInfo;

@RunWith(RobolectricTestRunner.class)
public class NoticeInCompanyPushTest {
    /**
     * Null until startServer runs, so tearDown only stops a server that was started.
     */
    private StubServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /** Starts the notice server stub with user taro and points the settings at it. */
    private void startServer() throws Exception {
        // The stub's data goes into a newly created temp directory, so each run starts with no
        // stored users, notices or tokens.
        mServer = new StubServer("notice", "server.py", "NOTICE_PORT", "NOTICE_DATA",
                Files.createTempDirectory("noticestub").toFile().getAbsolutePath());
        // The user and password here match those written to the preferences below, so the app can
        // sign in as taro.
        mServer.send("/admin/user", "id=taro&pass=secret");
        // clear() drops preferences left by earlier tests before the notice settings are written.
        MotSettings.getSharedPreferences().edit().clear()
                .putBoolean("outputDebugLog", false)
                .putString("noticeInCompany_server", mServer.url(""))
                .putString("noticeInCompany_userId", "taro")
                .putString("noticeInCompany_passwd", "secret")
                .commit();
    }

    /**
     * An INTERNAL_NOTIFICATION push makes the app fetch the new notices from the notice server:
     * they are parsed, stored and listed, and the push's message is notified.
     */
    @Test
    public void internalNotificationPushListsNewNotices() throws Exception {
        startServer();
        // Form-encoded: the "+" in the title is a space, so the stored notice is titled "Fire
        // drill" in category General.
        mServer.send("/admin/notice", "id=taro&tag=t1&category=General&title=Fire+drill");

        // The service is only built, and the push is handed to onMessageReceived the way FCM would
        // deliver it.
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "INTERNAL_NOTIFICATION")
                .addData("message", "Fire drill")
                .build());

        List<NoticeInfo> list = NoticeInCompanyUtils.getNoticeInfoList();
        // The fetch isn't finished when onMessageReceived returns. So the list is re-read every 50
        // ms, idling the main looper each time, for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (list.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            list = NoticeInCompanyUtils.getNoticeInfoList();
        }
        // Exactly one notice is expected, the one seeded above.
        assertEquals(1, list.size());
        assertEquals("Fire drill", list.get(0).getTitle());
        assertEquals("General", list.get(0).getCategory());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Passes once any posted notification's text equals the push's "message" value.
        StubServer.waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if ("Fire drill".equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT)))) return true;
            }
            return false;
        });
    }

    /** A new push token is registered with the notice server for the configured user. */
    @Test
    public void newTokenIsRegisteredWithNoticeServer() throws Exception {
        startServer();
        ChatStub.installPlayServices();
        Robolectric.buildService(FCMMessagingService.class).get().onNewToken("tok-7");
        // Waits until the stub's state mentions the token, then checks that it is stored under
        // taro in the tokens object.
        StubServer.waitFor(() -> mServer.get("/admin/state").contains("tok-7"));
        assertEquals("tok-7", new JSONObject(mServer.get("/admin/state")).getJSONObject("tokens")
                .getJSONObject("taro").getString("token"));
    }
}
