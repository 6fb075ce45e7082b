package jp.dranorel.smartentrance;

import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.dranorel.CallUtils;
import jp.dranorel.R;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.VoipAudioService;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.BottomMenu;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;

/**
 * The entrance screen from the bottom menu, with account 1 registered on sipp (stubs/sipp) on
 * loopback: the entrances come from the settings, and unlocking one calls its code (*11 + extension).
 */
@RunWith(RobolectricTestRunner.class)
public class EntranceListActivityTest {
    private SippPeer sipp;

    @After
    public void tearDown() throws Exception {
        haltEngine();
        if (sipp != null) {
            sipp.close();
        }
    }

    private void setUpAccount(int port) throws Exception {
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
        jp.mivero.StubServer.connectWifi();
    }

    @Test
    public void unlockingAnEntranceCallsItsCode() throws Exception {
        int port = SippPeer.freePort();
        int media = SippPeer.freePort();
        sipp = SippPeer.start("reg_uas_call.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(media), "-rtp_echo");
        setUpAccount(port);
        MotSettings.getSharedPreferences().edit()
                .putBoolean(FunctionMenu.ENTRANCE_UNLOCK.getKey(), true)
                .putString("entranceUnlock_door_name_1", "Front door")
                .putString("entranceUnlock_door_extnum_1", "201")
                .putString("entranceUnlock_door_name_2", "No extension")
                .commit();
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());

        Application app = RuntimeEnvironment.getApplication();
        EntranceListActivity activity = Robolectric.buildActivity(EntranceListActivity.class,
                BottomMenu.createMenuIntent(app, FunctionMenu.ENTRANCE_UNLOCK)).setup().get();
        ListView list = activity.findViewById(R.id.lvEntranceList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Front door", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(android.R.id.text1)).getText().toString());

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the code goes to the call screen as a direct call on the primary account
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(MotCallDialog.class.getName(), call.getComponent().getClassName());
        assertEquals("*11201", call.getStringExtra(MotCallDialog.EXTRA_CALLTO_NUMBER));
        assertEquals(1, call.getIntExtra(MotCallDialog.EXTRA_MAKECALL_ACCOUNT_IDX, -1));
        Robolectric.buildActivity(MotCallDialog.class, call).setup();
        shadowOf(Looper.getMainLooper()).idle();
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        CallUtils.hangupCall(CallConnectionManager.getMotCallUa());
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
    }
}
