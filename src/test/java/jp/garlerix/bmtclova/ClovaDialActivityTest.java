/*
 * Robolectric tests of the dial app's screens against a sipp peer on loopback. register() starts
 * sipp with a scenario and waits for account 1 to register, and each test calls it first. Calls
 * are made through the engine, and the test follows them by polling CallConnectionManager's
 * user-agent state. Because Robolectric only records the activities a screen starts, the test
 * builds the started MotCallDialog itself, and that is where the call is placed. tearDown halts
 * the engine and then closes sipp.
 */
package jp.garlerix.bmtclova;

import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.CallUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;

@RunWith(RobolectricTestRunner.class)
public class ClovaDialActivityTest {
    /**
     * Set by register(). It stays null if a test fails before sipp starts, which tearDown checks
     * for.
     */
    private SippPeer sipp;

    @After
    public void tearDown() throws Exception {
        haltEngine();
        if (sipp != null) {
            sipp.close();
        }
    }

    /**
     * The dial app's pad calls the typed number through the call dialog and the engine (sipp
     * answers); a dranorel: URI dials its number too.
     */
    @Test
    public void dialPadAndUriCallThroughEngine() throws Exception {
        register("reg_uas_call.xml", "-deadcall_wait", "0");
        ClovaDialActivity activity = Robolectric.buildActivity(ClovaDialActivity.class).setup().get();
        // The digit keys are looked up by resource name, and pressing 2, 0, 1 in that order spells
        // "201".
        for (String key : new String[] {"tenkey_02", "tenkey_00", "tenkey_01"}) {
            activity.findViewById(activity.getResources().getIdentifier(key, "id", activity.getPackageName())).performClick();
        }
        assertEquals("201", ((TextView) activity.findViewById(R.id.tvTelnum)).getText().toString());
        activity.findViewById(R.id.btnDone).performClick();
        // Only the intent for the call dialog is recorded here. Building MotCallDialog from it on
        // the next lines is what makes the engine call sipp.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("201", call.getStringExtra("callTo"));
        Robolectric.buildActivity(MotCallDialog.class, call).setup();
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        // Hanging up and waiting for IDLE frees the user agent, so the URI part below starts from
        // a clean state.
        CallUtils.hangupCall(CallConnectionManager.getMotCallUa());
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));

        // The number after the dranorel: scheme, "202" here, is expected as the dialog's callTo.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("dranorel://202"));
        ClovaDialActivity byUri = Robolectric.buildActivity(ClovaDialActivity.class, view).setup().get();
        // The one-element array lets the polling lambda keep the intent it found. Polling is
        // needed because the URI screen may start the dialog only after later looper work.
        Intent[] next = new Intent[1];
        await("the call of the URI", () -> (next[0] = shadowOf(byUri).getNextStartedActivity()) != null
                && MotCallDialog.class.getName().equals(next[0].getComponent().getClassName()));
        assertEquals("202", next[0].getStringExtra("callTo"));
    }

    /**
     * An incoming call from sipp: the dial app's in-call screen answers it, shows the state and the
     * timer while the phone is away from the ear, sends a DTMF digit from its pad and ends it; each
     * call-state change is broadcast to the call-sign app.
     */
    @Test
    public void inCallScreenAnswersSendsDtmfAndEnds() throws Exception {
        // Set before registering, because the final assertion expects the call-sign state
        // broadcasts this setting is paired with.
        MotSettings.getSharedPreferences().edit().putBoolean("useCallsignIntercom", true).commit();
        // The -m 1 option makes sipp run its scenario for a single call.
        register("reg_then_call_answered.xml", "-m", "1");
        // the app rings; the dial app's in-call screen takes the call
        await("the ring tone", () -> {
            // getNextStartedService hands out started services in order. The loop ends once a
            // startRingtone start is seen, which shows the incoming call has reached the app.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return service != null && "startRingtone".equals(service.getAction());
        });
        // The sensor is added before the in-call screen is built, and the far reading is reported
        // after it is set up.
        EngineTestSupport.addProximitySensor();
        ClovaInCallActivity activity = Robolectric.buildActivity(ClovaInCallActivity.class).setup().get();
        EngineTestSupport.reportProximityFar();
        activity.findViewById(R.id.btnAcceptCall).performClick();
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        // The elapsed-time view only becomes visible once the call is in progress, so it is polled
        // rather than read once.
        await("the timer", () -> activity.findViewById(R.id.cmElapsedTime).getVisibility() == View.VISIBLE);
        assertTrue(activity.findViewById(R.id.tvCallState).isShown());

        activity.findViewById(R.id.btnDialpad).performClick();
        activity.findViewById(activity.getResources().getIdentifier("tenkey_05", "id", activity.getPackageName())).performClick();
        // The typed digit shows in the dial pad's own tvTelnum, not the dial screen's.
        TextView digits = activity.findViewById(R.id.dialpad).findViewById(R.id.tvTelnum);
        assertEquals("5", digits.getText().toString());
        // the end button takes effect 2 s after the screen starts
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.btnEndCall).performClick();
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));

        List<String> states = new ArrayList<>();
        // Every broadcast the application sent is recorded, so only those with the call-sign
        // action are kept.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("jp.csl.callsign.telephony.ACTION_PHONE_STATE_CHANGED".equals(i.getAction())) {
                states.add(i.getStringExtra("EXTRA_STATE"));
            }
        }
        // Exactly this order is required: one ringing, one off-hook and one idle. Any extra or
        // missing state fails the test.
        assertEquals(List.of("EXTRA_STATE_RINGING", "EXTRA_STATE_OFFHOOK", "EXTRA_STATE_IDLE"), states);
    }

    /** Starts sipp with the scenario and registers account 1 (1001) on it. */
    private void register(String scenario, String... args) throws Exception {
        int port = SippPeer.freePort();
        // Two free ports are used: one for SIP and one for media (-mp). With -rtp_echo, sipp
        // returns the RTP it receives.
        List<String> all = new ArrayList<>(List.of("-key", "user", "1001", "-key", "pass", "1001",
                "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(SippPeer.freePort()), "-rtp_echo"));
        // Scenario-specific options are appended after the shared credentials and media options.
        all.addAll(List.of(args));
        sipp = SippPeer.start(scenario, port, all.toArray(new String[0]));
        // Points account 1 at sipp's port before the engine is asked to register.
        EngineTestSupport.setUpAccount(port);
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());
    }
}
