package jp.dranorel.sipua;

import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jp.dranorel.DranoRelIntentService;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.management.NotificationHandler.RegisterStatus;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.ui.DranoRel;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registration through the app's engine (SipdroidEngine, RegisterAgent) against sipp's registrar
 * (stubs/sipp/reg.xml): RFC 2617 digest with qop=auth, un-REGISTER, and the failure a wrong
 * password gives.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationSippTest {

    private SippPeer sipp;

    @After
    public void tearDown() throws Exception {
        haltEngine();
        if (sipp != null) {
            sipp.close();
        }
    }

    /**
     * Starts sipp's registrar expecting 1001 / sippPass, and sets account 1 (and, with
     * secondaryPass, account 3) to 1001 / 1001 (secondaryPass) on it.
     */
    private SipdroidEngine startEngine(String sippPass, String secondaryPass) throws Exception {
        int port = SippPeer.freePort();
        sipp = SippPeer.start("reg.xml", port, "-deadcall_wait", "0", "-trace_logs", "-key", "user", "1001",
                "-key", "pass", sippPass, "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"");
        haltEngine();
        MotSettings.getSharedPreferences().edit().putBoolean("on", true).commit();
        for (int account : (secondaryPass == null) ? new int[] {1} : new int[] {1, 3}) {
            MotSettings.Phone.setAccountData(account, "1001", (account == 1) ? "1001" : secondaryPass, "127.0.0.1");
            MotSettings.Phone.setDomain(account, "127.0.0.1");
            MotSettings.Phone.setSipProtocol(account, "udp");
            MotSettings.Phone.setSipPort(account, port);
            MotSettings.Phone.setAccountEnable(account, true);
        }
        // on Wi-Fi, as NetworkMonitor learns from its callbacks
        Application app = RuntimeEnvironment.getApplication();
        NetworkMonitor.registerCallback();
        jp.mivero.StubServer.connectWifi();
        SipdroidEngine engine = Receiver.engine();
        engine.register();
        return engine;
    }

    @Test
    public void registersWithDigestAndUnregisters() throws Exception {
        final SipdroidEngine engine = startEngine("1001", null);
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());
        final RegisterAgent ra = engine.getAcviteRa();
        assertNotNull(ra);
        assertTrue(ra.isRegisterSucceed());
        assertTrue(ra.unregister());
        await("the un-REGISTER", () -> ra.isCurrentState(RegisterAgent.State.UNREGISTERED));
    }

    /** With the failure reason shown (setting), the 403 of the registrar is told in a toast. */
    @Test
    public void wrongPasswordShowsTheFailure() throws Exception {
        MotSettings.getSharedPreferences().edit().putBoolean("showRegFailedReason", true).commit();
        final SipdroidEngine engine = startEngine("secret", null);
        Context ctx = RuntimeEnvironment.getApplication();
        final String expected = ctx.getString(R.string.regfailed) + " [403]";
        await("the failure toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(engine.isMotCallAccountRegisterSucceed());
    }

    /**
     * The alarms' work (AlarmReceiver starts it in DranoRelIntentService) reaches the registrar:
     * OPTIONS sends an OPTIONS, EXPIRE registers again, SUBSCRIBE subscribes to the dialog event.
     */
    @Test
    public void alarmWorkReachesTheRegistrar() throws Exception {
        final SipdroidEngine engine = startEngine("1001", null);
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());
        Thread.sleep(1000);
        final String[] sent = {"OPTIONS", "REGISTER auth: true", "SUBSCRIBE dialog"};
        final int[] before = new int[sent.length];
        for (int i = 0; i < sent.length; i++) {
            before[i] = sipp.log().split(sent[i], -1).length;
        }
        for (String action : new String[] {DranoRelIntentService.ACTION_OPTIONS,
                DranoRelIntentService.ACTION_EXPIRE, DranoRelIntentService.ACTION_SUBSCRIBE}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DranoRelIntentService.class).setAction(action);
            Robolectric.buildService(DranoRelIntentService.class, intent).create().startCommand(0, 1);
        }
        for (int i = 0; i < sent.length; i++) {
            final int n = i;
            await(sent[n] + " at sipp", () -> sipp.log().split(sent[n], -1).length > before[n]);
        }
    }

    /**
     * With line keys on (the app's settings keep them off, so the engine's switch is set), the
     * line-key-set subscription, once the registrar accepts it, lets turning a line on send a
     * line-key-control SUBSCRIBE.
     */
    @Test
    public void lineOnAfterTheLineKeySubscriptionSubscribesLineKeyControl() throws Exception {
        final SipdroidEngine engine = startEngine("1001", null);
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());
        SipdroidEngine.isLinekeyEnabled = true;
        try {
            engine.getAcviteRa().setLineKey();
            await("SUBSCRIBE line-key-set at sipp", () -> sipp.log().contains("SUBSCRIBE line-key-set"));
            await("SUBSCRIBE line-key-control at sipp", () -> {
                jp.dranorel.CallUtils.lineOn("01");
                return sipp.log().contains("SUBSCRIBE line-key-control");
            });
        } finally {
            SipdroidEngine.isLinekeyEnabled = false;
        }
    }

    /**
     * The home (DranoRel) shows each enabled account with its registration state: account 1
     * registered (REG_LOCAL) and account 3, whose password the registrar refuses, in error;
     * the call button is enabled once account 1 is registered.
     */
    @Test
    public void homeShowsEachAccountsRegistrationState() throws Exception {
        ActivityController<DranoRel> home = startHome("wrong", null);
        final DranoRel activity = home.get();
        await("the registrations", () -> NotificationHandler.getPrimaryRegisterStatus() == RegisterStatus.REG_LOCAL
                && NotificationHandler.getSecondaryRegisterStatus() == RegisterStatus.ERROR);
        await("the call button", () -> activity.findViewById(R.id.call_button).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llAcc2Field).getVisibility());
        assertEquals(MotSettings.getPrimaryAccountName(), ((TextView) activity.findViewById(R.id.tvAcc1Text)).getText().toString());
        assertEquals(MotSettings.getSecondaryAccountName(), ((TextView) activity.findViewById(R.id.tvAcc2Text)).getText().toString());
        // each state's icon, tinted in the state's colour
        assertEquals(RegisterStatus.REG_LOCAL.getColor(), tint(activity.findViewById(R.id.ivAcc1Icon)));
        assertEquals(RegisterStatus.ERROR.getColor(), tint(activity.findViewById(R.id.ivAcc2Icon)));
        home.pause().stop().destroy();
    }

    /**
     * On the home's dial pad, the call button with no number shows the "empty" message; with a
     * number it opens MotCallDialog (which places the call, PhoneCallSippTest) with it.
     */
    @Test
    public void homeDialPadChecksTheNumberAndOpensTheCallDialog() throws Exception {
        ActivityController<DranoRel> home = startHome(null, null);
        final DranoRel activity = home.get();
        await("the call button", () -> activity.findViewById(R.id.call_button).isEnabled());
        activity.findViewById(R.id.call_button).performClick();
        assertEquals(activity.getString(R.string.empty),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.txt_callee)).setText("201");
        activity.findViewById(R.id.call_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MotCallDialog.class.getName(), started.getComponent().getClassName());
        assertEquals("201", started.getStringExtra("callTo"));
        home.pause().stop().destroy();
    }

    /**
     * MotCallDialog on the account the registrar refused shows the "not registered" message and
     * places no call.
     */
    @Test
    public void callDialogOnAnUnregisteredAccountShowsTheMessage() throws Exception {
        startEngine("secret", null);
        await("the refusal", () -> NotificationHandler.getPrimaryRegisterStatus() == RegisterStatus.ERROR);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MotCallDialog.class)
                .putExtra("action", MotCallDialog.Action.DEFAULT.ordinal()).putExtra("callTo", "201");
        MotCallDialog activity = Robolectric.buildActivity(MotCallDialog.class, intent).setup().get();
        View voice = ShadowDialog.getLatestDialog().findViewById(R.id.btn_voiceCall);
        if (voice != null) {
            // video calls are on: choose voice
            voice.performClick();
        }
        assertEquals(activity.getString(R.string.notfast),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
    }

    /**
     * With two registered accounts (1 and 3), MotCallDialog asks which to call from
     * (SelectAppDialog); choosing the second places the call on account 3.
     */
    @Test
    public void callDialogLetsTheUserChooseTheAccount() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.ANSWER_PHONE_CALLS, android.Manifest.permission.READ_PHONE_NUMBERS,
                android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.CAMERA);
        startEngine("1001", "1001");
        await("both registrations", () -> NotificationHandler.getPrimaryRegisterStatus() == RegisterStatus.REG_LOCAL
                && NotificationHandler.getSecondaryRegisterStatus() == RegisterStatus.REG_LOCAL);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MotCallDialog.class)
                .putExtra("action", MotCallDialog.Action.DEFAULT.ordinal()).putExtra("callTo", "206");
        MotCallDialog choice = Robolectric.buildActivity(MotCallDialog.class, intent).setup().get();
        View voice = ShadowDialog.getLatestDialog().findViewById(R.id.btn_voiceCall);
        if (voice != null) {
            // video calls are on: choose voice
            voice.performClick();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.select_2nd).performClick();
        // the choice opens MotCallDialog again to call at once from account 3
        Intent direct = shadowOf(choice).getNextStartedActivityForResult().intent;
        assertEquals(3, direct.getIntExtra("makeCallAccountIndex", -1));
        Robolectric.buildActivity(MotCallDialog.class, direct).setup();
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        assertEquals(MotSettings.Phone.AccountType.SECONDARY_L,
                CallConnectionManager.getMotCallUa().getUaProfile().getAccountType());
    }

    /**
     * Another app's dranorel: link opens the home, which registers and then dials the number
     * (MotCallDialog).
     */
    @Test
    public void dranorelLinkFromAnotherAppDials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dranorel://201")).setPackage(app.getPackageName());
        assertEquals(DranoRel.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        final ActivityController<DranoRel> home = startHome(null, link.setClass(app, DranoRel.class));
        await("the call dialog", () -> {
            Intent next = shadowOf(home.get()).peekNextStartedActivity();
            return next != null && MotCallDialog.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals("201", shadowOf(home.get()).getNextStartedActivity().getStringExtra("callTo"));
        home.pause().stop().destroy();
    }

    /**
     * The home, by intent (null: the launcher's), on account 1 registered on sipp (and account 3
     * too, with secondaryPass).
     */
    private ActivityController<DranoRel> startHome(String secondaryPass, Intent intent) throws Exception {
        LaunchApp.installProviders(RuntimeEnvironment.getApplication());
        MotSettings.getSharedPreferences().edit().putBoolean("outputDebugLog", false)
                .putBoolean("showDorleRiaTab", false).commit();
        startEngine("1001", secondaryPass);
        return Robolectric.buildActivity(DranoRel.class, intent).setup();
    }

    /** The tint the home gave the (shape) icon of an account. */
    private static int tint(ImageView icon) {
        Object state = ReflectionHelpers.getField(icon.getDrawable(), "mGradientState");
        return ((ColorStateList) ReflectionHelpers.getField(state, "mTint")).getDefaultColor();
    }
}
