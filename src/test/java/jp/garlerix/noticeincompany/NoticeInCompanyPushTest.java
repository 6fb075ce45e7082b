package jp.garlerix.noticeincompany;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

import jp.dranorel.gcm.FCMMessagingService;
import jp.dranorel.preference.MotSettings;
import jp.mivero.StubServer;
import jp.garlerix.noticeincompany.data.NoticeInfo;

@RunWith(RobolectricTestRunner.class)
public class NoticeInCompanyPushTest {
    private StubServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /**
     * An INTERNAL_NOTIFICATION push makes the app fetch the new notices from the notice server:
     * they are parsed, stored and listed.
     */
    @Test
    public void internalNotificationPushListsNewNotices() throws Exception {
        mServer = new StubServer("notice", "server.py", "NOTICE_PORT", "NOTICE_DATA",
                Files.createTempDirectory("noticestub").toFile().getAbsolutePath());
        String base = mServer.url("");
        mServer.send("/admin/user", "id=taro&pass=secret");
        mServer.send("/admin/notice", "id=taro&tag=t1&category=General&title=Fire+drill");
        MotSettings.getSharedPreferences().edit().clear()
                .putBoolean("outputDebugLog", false)
                .putString("noticeInCompany_server", base)
                .putString("noticeInCompany_userId", "taro")
                .putString("noticeInCompany_passwd", "secret")
                .commit();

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
    }
}
