/*
 * Robolectric test of the seminar home activity with two stubs running together: the reservation
 * stub server as the seminar cloud and a sipp peer that registers SIP user 1001 with digest
 * authentication. The test registers the SIP engine before building the activity, then drives it
 * through onMenuSelected and checks the fragment in fragmentField, the dialog the phone menu
 * raises and the call intent it starts. Both stubs are created inside the test; the teardown halts
 * the engine and then closes sipp and the stub server.
 */
package jp.mirinor.activity;

import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.alrinor.callhistory.CallHistoryFragment;
import jp.co.prirolix.fragment.AppFunctionMenu.MiriNor;
import jp.dranorel.R;
import jp.dranorel.fragment.WebViewFragment;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.ui.Receiver;
import jp.mivero.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MiriNorHomeActivityTest {
    private StubServer server;
    /**
     * Started inside the test; tearDown closes it only when it was started.
     */
    private SippPeer sipp;

    @After
    public void tearDown() throws Exception {
        // Halts the engine before sipp and the stub are closed.
        haltEngine();
        if (sipp != null) {
            sipp.close();
        }
        server.stop();
    }

    /**
     * The seminar home, started by intent: the seminar page opens at the seminar cloud with the
     * account's login; the phone menu asks the cloud for the management company and, confirmed,
     * calls its number on the registered account (with a wrong password the cloud's refusal is
     * shown); the history menu opens the call history.
     */
    @Test
    public void seminarPageAndManagementCompanyCall() throws Exception {
        server = new StubServer("reservation", "RESERVATION_PORT");
        // The free port goes to sipp and, below, into account 1's SIP port, so the engine
        // registers against this peer.
        int port = SippPeer.freePort();
        // The -key pairs supply the user, password, realm and qop parameter that the reg.xml
        // scenario uses in its challenge.
        sipp = SippPeer.start("reg.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"");
        // Halts any engine left running before the account is configured.
        haltEngine();
        // All these permissions are granted up front, so no runtime permission request sits
        // between the menus and the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.POST_NOTIFICATIONS);
        // Committed before the activity is built; the client code S100 and the e-mail come back in
        // the seminar page's params below.
        MotSettings.getSharedPreferences().edit().putBoolean("on", true)
                .putString(MotSettings.MySeminer.PREF_SERVER, "http://127.0.0.1:" + server.port + "/site")
                .putString(MotSettings.MySeminer.PREF_CLIENT_CD, "S100")
                .putString(MotSettings.MySeminer.PREF_EMAIL_ADDR, "student@example.com")
                .putString(MotSettings.MySeminer.PREF_PASSWORD, "pass2")
                .commit();
        MotSettings.Phone.setAccountData(1, "1001", "1001", "127.0.0.1");
        MotSettings.Phone.setSipProtocol(1, "udp");
        MotSettings.Phone.setSipPort(1, port);
        MotSettings.Phone.setAccountEnable(1, true);
        StubServer.connectWifi();
        final SipdroidEngine engine = Receiver.engine();
        // Registration is awaited before the activity starts, so the phone menu finds a registered
        // account to call on.
        engine.register();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());

        // Built from the intent getSelectedMenuIntent makes for HOME, not from a plain intent.
        MiriNorHomeActivity home = Robolectric.buildActivity(MiriNorHomeActivity.class,
                MiriNorHomeActivity.getSelectedMenuIntent(MiriNor.HOME)).setup().get();
        home.onMenuSelected(MiriNor.SEMINAR);
        ShadowLooper.idleMainLooper();
        Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.fragmentField);
        assertTrue(String.valueOf(page), page instanceof WebViewFragment);
        // The page URL must start with the stub's /site/ path.
        assertTrue(page.getArguments().getString("url"), page.getArguments().getString("url").startsWith("http://127.0.0.1:" + server.port + "/site/"));
        // The login query carries the client code and the URL-encoded e-mail.
        assertTrue(page.getArguments().getString("params").contains("cd=S100&email=student%40example.com"));

        home.onMenuSelected(MiriNor.PHONE);
        // The dialog comes only after the cloud answers, so this waits for one whose message names
        // the management company.
        await("the call question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Example Management"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Started activities are skipped until one carries a callTo extra; 2001 is the number the
        // confirmed call must go to.
        Intent call = shadowOf(home).getNextStartedActivity();
        while (call != null && call.getStringExtra("callTo") == null) {
            call = shadowOf(home).getNextStartedActivity();
        }
        assertEquals("2001", call.getStringExtra("callTo"));

        home.onMenuSelected(MiriNor.TELHISTORY);
        ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentField) instanceof CallHistoryFragment);

        // a wrong password: the cloud's refusal is shown
        MotSettings.getSharedPreferences().edit().putString(MotSettings.MySeminer.PREF_PASSWORD, "wrong").commit();
        // The same activity is reused; the changed password is picked up when the phone menu asks
        // the cloud again, and the refusal is the cloud's own text shown in a dialog.
        home.onMenuSelected(MiriNor.PHONE);
        await("the refusal", () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .equals("The e-mail address or password is incorrect."));
    }
}
