package jp.dranorel.preference.ui;

import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.dranorel.CallUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.WebviewActivity;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PhoneSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.smartentrance.EntranceListActivityTest;

/**
 * The call-reject screen with account 1 registered on sipp (stubs/sipp/reg_uas_call.xml): it asks
 * the PBX for the reject setting by SUBSCRIBE (sipp's NOTIFY enables the choices), dials the code of
 * a choice, and opens the PBX's page after a fresh registration (asking before it goes on past the
 * PBX's untrusted certificate); the phone settings' reject mode clears the PBX's setting.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRejectSettingsTest {
    private SippPeer sipp;

    @After
    public void tearDown() throws Exception {
        haltEngine();
        if (sipp != null) {
            sipp.close();
        }
    }

    /** Account 1 registered on sipp (which traces the messages). */
    private void register() throws Exception {
        int port = SippPeer.freePort();
        sipp = SippPeer.start("reg_uas_call.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(SippPeer.freePort()), "-rtp_echo", "-trace_msg");
        jp.dranorel.sipua.EngineTestSupport.setUpAccount(port);
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());
    }

    @Test
    public void subscribesOpensThePbxPageAndDialsTheRejectCode() throws Exception {
        MotSettings.getSharedPreferences().edit().putBoolean("callReject_enable_autoCancel", true).commit();
        register();

        long asked = System.currentTimeMillis();
        CallRejectSettings act = Robolectric.buildActivity(CallRejectSettings.class,
                DranoRelApp.getCallRejectSetttingsIntent()).setup().get();
        final CheckBox extension = act.findViewById(R.id.cbRejectType_extension);
        await("the PBX's NOTIFY", () -> extension.isEnabled());

        act.findViewById(R.id.btnShowPbxPage).performClick();
        await("the PBX page", () -> shadowOf(act).peekNextStartedActivity() != null);
        Intent page = shadowOf(act).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url")
                .startsWith("https://127.0.0.1:18090/cgi-bin/CTI/callreject/callreject_edit.html?"));
        // the PBX's certificate isn't trusted: the page asks whether to go on, and OK goes on
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.webview);
        final boolean[] proceeded = {false};
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proceeded[0]);

        extension.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(act).getNextStartedActivity();
        assertEquals(MotCallDialog.class.getName(), call.getComponent().getClassName());
        // extension calls (1) with the auto-cancel interval chosen (the third entry, 60)
        assertEquals("*281**60", call.getStringExtra(MotCallDialog.EXTRA_CALLTO_NUMBER));
        // sipp's NOTIFY came in time: the screen's fallback after 4 s, which says the settings
        // couldn't be read, stays silent
        while (System.currentTimeMillis() - asked < 4500) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse(ShadowToast.showedToast(act.getString(R.string.msg_callreject_get_settings_failed)));
    }

    /**
     * Switching the phone settings' reject mode to "on this phone", once confirmed, clears the PBX's
     * reject setting by a behind call of its code (*280) and stores the mode.
     */
    @Test
    public void rejectOnThePhoneClearsThePbxSetting() throws Exception {
        MotSettings.Phone.setCallRejectMode(MotSettings.Phone.CallRejectMode.PBX);
        register();
        Intent screen = new Intent(RuntimeEnvironment.getApplication(), MotSettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PhoneSettings.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        MotSettings settings = Robolectric.buildActivity(MotSettings.class, screen).setup().get();
        settings.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment phone = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        Preference mode = phone.findPreference("reject_mode");
        mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "mobile");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MotSettings.Phone.CallRejectMode.MOBILE, MotSettings.Phone.getCallRejectMode());
        await("the clearing code at sipp", () -> EntranceListActivityTest.sippMessages(sipp).contains("INVITE sip:*280@"));
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        CallUtils.hangupCall(CallConnectionManager.getMotCallUa());
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
    }
}
