package jp.dranorel.sipua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.net.NetworkInterface;

import jp.alrinor.AlriNor;
import jp.dranorel.CallUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.media.RtpStreamReceiver;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.VoipAudioService;
import jp.dranorel.sipua.provider.DBOpenHelper;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.Activity2;
import jp.dranorel.sipua.ui.AnswerCallActivity;
import jp.dranorel.sipua.ui.FFMpegPlayerActivity;
import jp.dranorel.sipua.ui.InCallGCMMessage;
import jp.dranorel.sipua.ui.IncallActivity;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.TitleHeaderView;
import jp.dranorel.sipua.ui.VideoPlayerActivity;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Calls through the app's engine with sipp as the PBX on loopback (stubs/sipp): the account
 * registers with digest auth, a call is placed from MotCallDialog or comes in from sipp, and the
 * call ends in the call log.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallSippTest {

    private SippPeer sipp;
    /** A screen whose window a test showed: closed after the test, so it draws no more. */
    private ActivityController<IncallActivity> shown;

    @After
    public void tearDown() throws Exception {
        if (shown != null) {
            shown.pause().stop().destroy();
        }
        haltEngine();
        // the test's other screens and its settings stay in the JVM: the screens would hear a late
        // broadcast of the halted engine in the next test and start an engine on this account, and
        // a setting (a codec set to never) would hold there
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        EngineTestSupport.forgetCachedPreferences();
        if (sipp != null) {
            sipp.close();
        }
    }

    /** The next service intent the app started with action (skipping the others). */
    private static Intent nextStartedService(String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !action.equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedService();
        }
        assertNotNull(action, intent);
        return intent;
    }

    /** Whether a TextView under view shows text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the in-call screen's menu (the header's popup) and chooses the item id. */
    private static void chooseFromMenu(android.app.Activity screen, int id) {
        ((TitleHeaderView) screen.findViewById(R.id.header)).showPopupMenu();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    private static Cursor lastLog() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                MotProvider.CONTENT_URI_IPCALL_LOG, null, null, null, null);
    }

    /** The call log is written on a thread of its own once the call ends. */
    private static void awaitCallLog() throws Exception {
        await("the call log", () -> {
            try (Cursor c = lastLog()) {
                return c.getCount() > 0;
            }
        });
    }

    /**
     * The job from the home: MotCallDialog (voice) places the call on the registered account,
     * sipp answers, the in-call screen shows the peer and the running timer and its menu holds the
     * call and hangs up (BYE), and an outgoing entry with the number is logged and
     * shows in the history (AlriNor by the history tab's intent).
     */
    @Test
    public void dialFromCallDialogConnectsAndIsLogged() throws Exception {
        int port = SippPeer.freePort();
        int media = SippPeer.freePort();
        sipp = SippPeer.start("reg_uas_call.xml", port, "-deadcall_wait", "0", "-trace_msg", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(media), "-rtp_echo");
        EngineTestSupport.setUpAccount(port);
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MotCallDialog.class)
                .putExtra("action", MotCallDialog.Action.DEFAULT.ordinal()).putExtra("callTo", "201");
        Robolectric.buildActivity(MotCallDialog.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View voice = (dialog == null) ? null : dialog.findViewById(R.id.btn_voiceCall);
        if (voice != null) {
            // video calls are on: choose voice
            voice.performClick();
        }
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        UserAgent ua = CallConnectionManager.getMotCallUa();
        // the in-call screen (by the intent the call opens it with) shows the peer and runs the
        // call timer
        shown = Robolectric.buildActivity(IncallActivity.class, DranoRelApp.getMotCallScreenIntent()).setup();
        final IncallActivity incall = shown.get();
        // the window manager shows its window (under Robolectric the app's window stays hidden)
        incall.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        await("the peer on the in-call screen", () -> shows(incall.getWindow().getDecorView(), "201"));
        final TextView timer = incall.findViewById(R.id.elapsedTime);
        final String started = timer.getText().toString();
        await("the call timer to run", () -> timer.isShown() && !started.equals(timer.getText().toString()));
        assertTrue(incall.findViewById(R.id.targetName).isShown());
        // its menu holds the call
        await("the audio", () -> VoipAudioService.getAudioMedia() != null);
        chooseFromMenu(incall, R.id.menu_hold);
        await("hold", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD));
        // the offer names an address of this machine (where the audio socket listens)
        assertNotNull(NetworkInterface.getByInetAddress(
                InetAddress.getByName(ua.getLocalSdp().getConnection().getAddress())));
        // and its session name is the app's, as sipp received it
        assertTrue(sipp.trace("_messages.log").contains("s=" + DranoRelApp.getAppName() + "\r\n"));

        // and hangs up
        chooseFromMenu(incall, R.id.menu_endCall);
        await("the BYE at sipp", () -> sipp.trace("_messages.log").contains("BYE sip:"));
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
        awaitCallLog();
        try (Cursor c = lastLog()) {
            assertTrue(c.moveToFirst());
            assertEquals("201", c.getString(c.getColumnIndexOrThrow(DBOpenHelper.CallLog.NUMBER)));
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow(DBOpenHelper.CallLog.TYPE)));
        }
        // and in the history the home's history tab opens
        final AlriNor history = Robolectric.buildActivity(AlriNor.class, DranoRelApp.getShowHistoryIntent()).setup().get();
        await("the call in the history", () -> shows(history.getWindow().getDecorView(), "201"));
    }

    /**
     * In the call, an external app's MOT_HOLD_CALL holds and its MOT_END_CALL (in state 4) resumes:
     * re-INVITEs (a=sendonly / a=sendrecv) move the state to 4 and back to 3; sipp echoes the RTP
     * the app sends, so audio comes back; mute, speaker and DTMF act on the running call.
     */
    @Test
    public void holdMuteAndDtmfActOnTheCall() throws Exception {
        int port = SippPeer.freePort();
        int media = SippPeer.freePort();
        sipp = SippPeer.start("reg_uas_call.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(media), "-rtp_echo");
        EngineTestSupport.setUpAccount(port);
        final SipdroidEngine engine = Receiver.engine();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());
        assertTrue(engine.call("202", engine.getUserAgent(1), null));
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        final UserAgent ua = CallConnectionManager.getMotCallUa();

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Receiver.ACTION_EXCONTROL_HOLDCALL));
        await("hold", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD));
        assertTrue(ua.getLocalSdp().toString().contains("a=sendonly"));
        app.sendBroadcast(new Intent(Receiver.ACTION_EXCONTROL_ENDCALL));
        await("resume", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        assertTrue(ua.getLocalSdp().toString().contains("a=sendrecv"));

        await("the audio", () -> VoipAudioService.getAudioMedia() != null);
        RtpStreamReceiver.good = 0;
        await("the echoed RTP", () -> RtpStreamReceiver.good > 0);
        CallUtils.toggleMute(ua);
        assertTrue(CallUtils.isMute(ua));
        CallUtils.toggleMute(ua);
        assertFalse(CallUtils.isMute(ua));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        CallUtils.setSpeaker(ua, AudioManager.MODE_NORMAL);
        assertTrue(audio.isSpeakerphoneOn());
        CallUtils.setSpeaker(ua, AudioManager.MODE_IN_CALL);
        assertFalse(audio.isSpeakerphoneOn());
        CallUtils.sendDtmf(ua, '5');
        ua.info('6');

        // an external app ends the call
        app.sendBroadcast(new Intent(Receiver.ACTION_EXCONTROL_ENDCALL));
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
    }

    /**
     * An incoming call from sipp rings (state 1), is answered by an external app's MOT_ANSWER_CALL
     * (through CallControlService), is ended by sipp's BYE, and is logged as an answered
     * incoming call.
     */
    @Test
    public void incomingCallIsAnsweredAndLogged() throws Exception {
        int port = SippPeer.freePort();
        int media = SippPeer.freePort();
        sipp = SippPeer.start("reg_then_call.xml", port, "-m", "1", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(media), "-rtp_echo");
        EngineTestSupport.setUpAccount(port);
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        await("the incoming call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL));
        UserAgent ua = CallConnectionManager.getMotCallUa();
        assertTrue(CallUtils.isIncomingState());

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("jp.dranorel.action.MOT_ANSWER_CALL"));
        shadowOf(Looper.getMainLooper()).idle();
        // the broadcast hands the answer to CallControlService ("acceptCall"); run it
        Robolectric.buildService(CallControlService.class, nextStartedService("acceptCall")).create().startCommand(0, 1);
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        // the BYE comes on the SIP thread, which writes the log after the state changes
        awaitCallLog();
        assertEquals(0, sipp.waitFor(10));
        try (Cursor c = lastLog()) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(DBOpenHelper.CallLog.TYPE)));
        }
    }

    /**
     * An incoming call whose offer (PCMU) has no codec in common with the app's (PCMU set to
     * "never") is refused with 488 when answered, and the account goes back to idle.
     */
    @Test
    public void incomingCallWithNoCommonCodecIsRefusedAndEnds() throws Exception {
        int port = SippPeer.freePort();
        int media = SippPeer.freePort();
        sipp = SippPeer.start("reg_then_call.xml", port, "-m", "1", "-trace_msg", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(media));
        EngineTestSupport.setUpAccount(port);
        MotSettings.getSharedPreferences().edit().putString("PCMU", "never").commit();
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        await("the incoming call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("jp.dranorel.action.MOT_ANSWER_CALL"));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(CallControlService.class, nextStartedService("acceptCall")).create().startCommand(0, 1);
        await("the 488 at sipp", () -> sipp.trace("_messages.log").contains("SIP/2.0 488"));
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
    }

    /**
     * An incoming call rings and posts the call-style notification, whose answer and decline
     * intents open AnswerCallActivity; on the decline it has CallControlService refuse the call:
     * the ring stops, sipp gets 603 and ACKs it, and the unanswered call is logged as missed.
     */
    @Test
    public void incomingCallIsRejectedFromTheNotification() throws Exception {
        int port = SippPeer.freePort();
        sipp = SippPeer.start("reg_then_call.xml", port, "-m", "1", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"");
        EngineTestSupport.setUpAccount(port);
        MotSettings.getSharedPreferences().edit()
                .putString("ip_vibrate", "1").commit();
        Receiver.engine().register();
        await("the incoming call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL));
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        await("the incoming-call notification", () -> notifications.getNotification("MOTCALL",
                NotificationHandler.NotificationType.CALL.ordinal()) != null);
        Notification notification = notifications.getNotification("MOTCALL", NotificationHandler.NotificationType.CALL.ordinal());
        Intent decline = shadowOf((PendingIntent) notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).getSavedIntent();
        // it rings (with vibration set on: "1")
        Robolectric.buildService(CallControlService.class, nextStartedService("startRingtone")).create().startCommand(0, 1);
        final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        await("the ring", () -> shadowOf(vibrator).isVibrating());

        // its answer intent would have AnswerCallActivity hand the answer to CallControlService
        Intent answer = shadowOf((PendingIntent) notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
        Robolectric.buildActivity(AnswerCallActivity.class, answer).create();
        assertEquals(Receiver.CallType.VOICE, nextStartedService("acceptCall").getSerializableExtra("callType"));

        Robolectric.buildActivity(AnswerCallActivity.class, decline).create();
        Robolectric.buildService(CallControlService.class, nextStartedService("rejectCall")).create().startCommand(0, 1);
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
        await("the ring to stop", () -> !shadowOf(vibrator).isVibrating());
        assertEquals(0, sipp.waitFor(10));
        awaitCallLog();
        try (Cursor c = lastLog()) {
            assertTrue(c.moveToFirst());
            assertEquals(3, c.getInt(c.getColumnIndexOrThrow(DBOpenHelper.CallLog.TYPE)));
        }
    }

    /**
     * The in-call screen's Transfer (pressed first with no number: the message, then with one) and
     * its park key 1's park go out as REFERs (to the number, and
     * to the park prefix and the key's number once); sipp accepts them and NOTIFYs success, and
     * the call ends.
     */
    @Test
    public void transferAndParkAreReferredToThePeer() throws Exception {
        int port = SippPeer.freePort();
        sipp = SippPeer.start("reg_uas_call.xml", port, "-deadcall_wait", "0", "-trace_logs", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(SippPeer.freePort()), "-rtp_echo");
        EngineTestSupport.setUpAccount(port);
        final SipdroidEngine engine = Receiver.engine();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());

        assertTrue(engine.call("203", engine.getUserAgent(1), null));
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        IncallActivity screen = Robolectric.buildActivity(IncallActivity.class, DranoRelApp.getMotCallScreenIntent()).setup().get();
        View transferButton = screen.findViewById(R.id.forward_dial_button);
        transferButton.performClick();
        assertEquals(screen.getString(R.string.empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((TextView) screen.findViewById(R.id.transfer_no)).setText("300");
        assertTrue("Transfer stays pressable after the empty-number message", transferButton.isClickable());
        transferButton.performClick();
        await("the transferred call to end", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));

        assertTrue(engine.call("204", engine.getUserAgent(1), null));
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        IncallActivity incall = Robolectric.buildActivity(IncallActivity.class, DranoRelApp.getMotCallScreenIntent()).setup().get();
        incall.parkKeys[0].performClick();
        await("the parked call to end", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
        assertEquals(Receiver.CallEndState.PARKED, Receiver.getCallEndReason());

        final String parkTo = "REFER to " + MotSettings.Phone.getParkPrefix() + MotSettings.Phone.LineKey.getParkKeyNo(0) + "\n";
        await("sipp's log of the REFERs", () -> sipp.log().contains("REFER to 300") && sipp.log().contains(parkTo));
    }

    /**
     * While the phone's own (cellular) line is off-hook, a SIP call that comes in is refused
     * with 486 Busy Here, which sipp ACKs; the call is not answered.
     */
    @Test
    public void incomingCallDuringACellularCallIsBusy() throws Exception {
        int port = SippPeer.freePort();
        sipp = SippPeer.start("reg_then_call.xml", port, "-m", "1", "-trace_msg", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"");
        EngineTestSupport.setUpAccount(port);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Receiver.engine().register();
        await("the 486 at sipp", () -> sipp.trace("_messages.log").contains("SIP/2.0 486 Busy Here"));
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
        assertEquals(0, sipp.waitFor(10));
    }

    /**
     * With video on, registers at sipp (which answers with H.264 video) and places a video call
     * with MotCallDialog's video button; gives sipp's media port once the call is answered.
     */
    private int startVideoCall() throws Exception {
        int port = SippPeer.freePort();
        int media = SippPeer.freePort();
        sipp = SippPeer.start("reg_uas_call.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(media), "-rtp_echo");
        EngineTestSupport.setUpAccount(port);
        MotSettings.getSharedPreferences().edit()
                .putString("videoMode", String.valueOf(MotSettings.Phone.VideoMode.QVGA.ordinal())).commit();
        SipdroidEngine engine = Receiver.engine();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MotCallDialog.class)
                .putExtra("action", MotCallDialog.Action.DEFAULT.ordinal()).putExtra("callTo", "205");
        Robolectric.buildActivity(MotCallDialog.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_videoCall).performClick();
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        return media;
    }

    /**
     * A video call: with video on, MotCallDialog's video button offers H.264 video, sipp answers
     * it, and the engine hands the negotiated video port, payload and profile to the video screen
     * (VideoPlayerActivity, which the in-call screen's video menu opens), which shows the call
     * and ends it with its end button.
     */
    @Test
    public void videoCallNegotiatesVideoAndOpensTheVideoScreen() throws Exception {
        final int media = startVideoCall();
        final SipdroidEngine engine = Receiver.engine();
        assertTrue(CallConnectionManager.getMotCallUa().getLocalSdp().toString().contains("m=video"));
        await("the video port of the answer", () -> engine.getRemoteVideo() == media + 2);
        assertEquals(99, engine.getVideoPayloadNo());
        assertEquals("428014", engine.getLevelId());

        // the device's H.264 decoder
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> { }));
        IncallActivity incall = Robolectric.buildActivity(IncallActivity.class, DranoRelApp.getMotCallScreenIntent()).setup().get();
        shadowOf(incall).clearNextStartedActivities();
        chooseFromMenu(incall, R.id.menu_videoCall);
        Intent opened = shadowOf(incall).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
        VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, opened).setup().get();
        assertFalse(video.isFinishing());
        video.findViewById(R.id.callend_btn).performClick();
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
    }

    /**
     * On a landscape screen with a long side of 850 px or more, the native player's video screen
     * (FFMpegPlayerActivity, which Receiver.moveMovieView opens once the call's video packets come)
     * adds the movie view with a height, no wider than the screen.
     */
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void videoScreenFitsALargeLandscapeScreen() throws Exception {
        final int media = startVideoCall();
        final SipdroidEngine engine = Receiver.engine();
        await("the video port of the answer", () -> engine.getRemoteVideo() == media + 2);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        Receiver.moveMovieView(app);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FFMpegPlayerActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<FFMpegPlayerActivity> player = Robolectric.buildActivity(FFMpegPlayerActivity.class, opened).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup.LayoutParams params = ((ViewGroup) player.get().findViewById(R.id.movieView)).getChildAt(0).getLayoutParams();
        assertTrue(params.width + "x" + params.height, params.height > 0 && params.width <= 1280);
        player.pause().stop().destroy();
        CallUtils.cancelCall(CallConnectionManager.getMotCallUa());
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
    }

    /**
     * The incoming-call notification's full-screen intent opens the incoming screen
     * (InCallGCMMessage), which hands a SIP call over to the in-call screen (through Activity2);
     * its answer menu answers through CallControlService.
     */
    @Test
    public void incomingCallIsAnsweredFromTheScreen() throws Exception {
        int port = SippPeer.freePort();
        sipp = SippPeer.start("reg_then_call.xml", port, "-m", "1", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(SippPeer.freePort()), "-rtp_echo");
        EngineTestSupport.setUpAccount(port);
        Receiver.engine().register();
        await("the incoming call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL));
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        await("the incoming-call notification", () -> notifications.getNotification("MOTCALL",
                NotificationHandler.NotificationType.CALL.ordinal()) != null);
        Notification notification = notifications.getNotification("MOTCALL", NotificationHandler.NotificationType.CALL.ordinal());

        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(InCallGCMMessage.class, shadowOf(notification.fullScreenIntent).getSavedIntent()).setup();
        Intent trampoline = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity2.class.getName(), trampoline.getComponent().getClassName());
        Intent screen = shadowOf(Robolectric.buildActivity(Activity2.class, trampoline).setup().get()).getNextStartedActivity();
        assertEquals(IncallActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<IncallActivity> incall = Robolectric.buildActivity(IncallActivity.class, screen).setup();
        chooseFromMenu(incall.get(), R.id.menu_answer);
        Robolectric.buildService(CallControlService.class, nextStartedService("acceptCall")).create().startCommand(0, 1);
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        await("sipp's BYE", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
        incall.pause().stop().destroy();
        assertEquals(0, sipp.waitFor(10));
    }
}
