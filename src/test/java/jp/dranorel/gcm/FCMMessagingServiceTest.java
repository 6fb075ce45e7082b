package jp.dranorel.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.format.DateFormat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.dorleria.ChatStub;
import jp.dranorel.DranoRelApp;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;

@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {
    private final List<Intent> mPushBroadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        MotSettings.getSharedPreferences().edit().clear().putBoolean("outputDebugLog", false).commit();
        DranoRelApp.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mPushBroadcasts.add(intent);
            }
        }, new IntentFilter("jp.dranorel.intent.action.RECV_PUSH"));
    }

    private static String tokyoTime(int minutesAgo) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        c.add(Calendar.MINUTE, -minutesAgo);
        return DateFormat.format("yyyyMMddkkmmss", c).toString();
    }

    /** A push call older than 3 minutes (Tokyo time) is dropped; a recent one and a future one pass. */
    @Test
    public void timestampOlderThanThreeMinutesIsInvalid() {
        assertTrue(FCMMessagingService.isValidTimestamp(tokyoTime(1)));
        assertTrue(FCMMessagingService.isValidTimestamp(tokyoTime(-5)));
        assertFalse(FCMMessagingService.isValidTimestamp(tokyoTime(4)));
        assertFalse(FCMMessagingService.isValidTimestamp("2026-01-01 10:00"));
    }

    /**
     * A MOTCHA push reaches the chat (the chat-message broadcast with the push data) once the PBX
     * chat is authenticated; before that it is ignored.
     */
    @Test
    public void motchaPushGoesToChatOnlyWhenAuthenticated() {
        ChatStub.installPlayServices();
        MotSettings.SelectApp.setShowFunctionTabFlg(FunctionMenu.CHAT, true);
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).get();
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "MOTCHA")
                .addData("timestamp", tokyoTime(0))
                .addData("talk_id", "t1")
                .build();

        service.onMessageReceived(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mPushBroadcasts.isEmpty());

        DranoRelApp.getChatPreferences().setPbxAuthSuccess(true);
        service.onMessageReceived(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mPushBroadcasts.size());
        assertEquals("t1", mPushBroadcasts.get(0).getStringExtra("talk_id"));
    }
}
