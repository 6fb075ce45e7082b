package jp.dranorel.sipua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import jp.dranorel.CallUtils;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.VoipAudioService;
import jp.dranorel.sipua.provider.DBOpenHelper;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Calls through the app's engine with sipp as the PBX on loopback (stubs/sipp): the account
 * registers with digest auth, a call is placed from MotCallDialog or comes in from sipp, and the
 * call ends in the call log.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallSippTest {

    private SippPeer sipp;

    @After
    public void tearDown() throws Exception {
        haltEngine();
        if (sipp != null) {
            sipp.close();
        }
    }

    /** Account 1 (PRIMARY_L) of user 1001 on the sipp registrar at 127.0.0.1:port. */
    private static void setUpAccount(int port) throws Exception {
        haltEngine();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, VoipAudioService.class),
                Robolectric.setupService(VoipAudioService.class).onBind(null));
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        MotSettings.getSharedPreferences().edit().putBoolean("on", true).commit();
        MotSettings.Phone.setAccountData(1, "1001", "1001", "127.0.0.1");
        MotSettings.Phone.setDomain(1, "127.0.0.1");
        MotSettings.Phone.setSipProtocol(1, "udp");
        MotSettings.Phone.setSipPort(1, port);
        MotSettings.Phone.setAccountEnable(1, true);
        // the device is on Wi-Fi. NetworkMonitor follows it through its callbacks, which the app
        // registers at its start.
        jp.mivero.StubServer.connectWifi();
    }

    private static Cursor lastLog() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                MotProvider.CONTENT_URI_IPCALL_LOG, null, null, null, null);
    }

    /**
     * The job from the home: MotCallDialog (voice) places the call on the registered account,
     * sipp answers, the call is hung up, and an outgoing entry with the number is logged.
     */
    @Test
    public void dialFromCallDialogConnectsAndIsLogged() throws Exception {
        int port = SippPeer.freePort();
        int media = SippPeer.freePort();
        sipp = SippPeer.start("reg_uas_call.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(media), "-rtp_echo");
        setUpAccount(port);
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
        assertNotNull(ua.getLocalSdp());

        CallUtils.hangupCall(ua);
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
        try (Cursor c = lastLog()) {
            assertTrue(c.moveToFirst());
            assertEquals("201", c.getString(c.getColumnIndexOrThrow(DBOpenHelper.CallLog.NUMBER)));
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow(DBOpenHelper.CallLog.TYPE)));
        }
    }

    /**
     * In the call, hold and resume go out as re-INVITEs (a=sendonly / a=sendrecv) and move the
     * state to 4 and back to 3; mute and DTMF act on the running call.
     */
    @Test
    public void holdMuteAndDtmfActOnTheCall() throws Exception {
        int port = SippPeer.freePort();
        int media = SippPeer.freePort();
        sipp = SippPeer.start("reg_uas_call.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(media), "-rtp_echo");
        setUpAccount(port);
        final SipdroidEngine engine = Receiver.engine();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());
        assertTrue(engine.call("202", engine.getUserAgent(1), null));
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        final UserAgent ua = CallConnectionManager.getMotCallUa();

        CallUtils.toggleHold(ua);
        await("hold", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD));
        assertTrue(ua.getLocalSdp().toString().contains("a=sendonly"));
        CallUtils.toggleHold(ua);
        await("resume", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        assertTrue(ua.getLocalSdp().toString().contains("a=sendrecv"));

        await("the audio", () -> VoipAudioService.getAudioMedia() != null);
        CallUtils.toggleMute(ua);
        assertTrue(CallUtils.isMute(ua));
        CallUtils.toggleMute(ua);
        assertFalse(CallUtils.isMute(ua));
        CallUtils.sendDtmf(ua, '5');
        ua.info('6');

        // an external app ends the call
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("jp.dranorel.action.MOT_END_CALL"));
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
        setUpAccount(port);
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        await("the incoming call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL));
        UserAgent ua = CallConnectionManager.getMotCallUa();
        assertTrue(CallUtils.isIncomingState());

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("jp.dranorel.action.MOT_ANSWER_CALL"));
        shadowOf(Looper.getMainLooper()).idle();
        // the broadcast hands the answer to CallControlService ("acceptCall"); run it
        Intent accept = shadowOf(app).getNextStartedService();
        while (accept != null && !"acceptCall".equals(accept.getAction())) {
            accept = shadowOf(app).getNextStartedService();
        }
        assertNotNull(accept);
        Robolectric.buildService(CallControlService.class, accept).create().startCommand(0, 1);
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        // the BYE comes on the SIP thread, which writes the log after the state changes
        await("the call log", () -> {
            try (Cursor c = lastLog()) {
                return c.getCount() > 0;
            }
        });
        assertEquals(0, sipp.waitFor(10));
        try (Cursor c = lastLog()) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(DBOpenHelper.CallLog.TYPE)));
        }
    }
}
