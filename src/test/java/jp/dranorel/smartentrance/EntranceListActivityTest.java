package jp.dranorel.smartentrance;

import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.ui.BottomMenu;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;
import jp.co.prirolix.fragment.AppFunctionMenu.MelriNor;
import jp.melrinor.activity.MelriNorHome;
import jp.renvenor.CloudStub;

/**
 * The entrance screen from the bottom menu, with account 1 registered on sipp (stubs/sipp) on
 * loopback: the entrances come from the settings, and unlocking one calls its code (*11 + extension)
 * and may offer the attendance punch.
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

    /** Registers account 1 on sipp, with the front door (extension 201) set up. */
    private void registerWithFrontDoor() throws Exception {
        int port = SippPeer.freePort();
        int media = SippPeer.freePort();
        sipp = SippPeer.start("reg_uas_call.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(media), "-rtp_echo", "-trace_msg");
        EngineTestSupport.setUpAccount(port);
        MotSettings.getSharedPreferences().edit()
                .putBoolean(FunctionMenu.ENTRANCE_UNLOCK.getKey(), true)
                .putString("entranceUnlock_door_name_1", "Front door")
                .putString("entranceUnlock_door_extnum_1", "201")
                .putString("entranceUnlock_door_name_2", "No extension")
                .commit();
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());
    }

    /** Opens the entrance list from the bottom menu and unlocks the front door. */
    private EntranceListActivity unlockFrontDoor() throws Exception {
        registerWithFrontDoor();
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
        return activity;
    }

    @Test
    public void unlockingAnEntranceCallsItsCode() throws Exception {
        EntranceListActivity activity = unlockFrontDoor();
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

    /**
     * With the punch-in notice on unlocking, an unlock asks the cloud (stubs/servers/cloud) for the
     * attendance status and, as the user isn't in yet, offers to punch in; Yes punches in.
     */
    @Test
    public void unlockingOffersThePunchIn() throws Exception {
        CloudStub cloud = new CloudStub();
        try {
            MotSettings.MiveRo.setDataServerAddr("http://127.0.0.1:" + cloud.port);
            MotSettings.MiveRo.setVirtualCid("demo");
            MotSettings.getSharedPreferences().edit().putBoolean("attendance_punchInNoticeUnlocking", true).commit();
            EntranceListActivity activity = unlockFrontDoor();
            CloudStub.waitFor(() -> ShadowDialog.getLatestDialog() != null && ((AlertDialog) ShadowDialog
                    .getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()
                    .equals(activity.getString(R.string.cmd_yes)));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            CloudStub.waitFor(() -> cloud.post("/demo/outside_api/Attendance/getCurrentStatus.aspx",
                    CloudStub.account()).getJSONObject("currentstatus").getInt("status") == 2);
        } finally {
            cloud.stop();
        }
    }

    /**
     * The entrance list of the reservation home (started by its intent) unlocks as a behind call:
     * the code goes straight to sipp, not through the call dialog.
     */
    @Test
    public void entranceListFragmentUnlocksByABehindCall() throws Exception {
        registerWithFrontDoor();
        MelriNorHome home = Robolectric.buildActivity(MelriNorHome.class,
                MelriNorHome.getSelectedMenuIntent(MelriNor.UNLOCK_ENTRANCE)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = home.getSupportFragmentManager().findFragmentById(R.id.fragmentField)
                .getView().findViewById(R.id.lvEntranceList);
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the unlock code at sipp", () -> sippMessages(sipp).contains("INVITE sip:*11201@"));
        // not through the call dialog (the engine itself shows the in-call screen)
        Intent next = shadowOf(home).getNextStartedActivity();
        assertTrue(next == null || !MotCallDialog.class.getName().equals(next.getComponent().getClassName()));
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        CallUtils.hangupCall(CallConnectionManager.getMotCallUa());
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
    }

    /** The SIP messages sipp traced (started with -trace_msg). */
    public static String sippMessages(SippPeer sipp) throws java.io.IOException {
        StringBuilder all = new StringBuilder();
        for (java.io.File f : sipp.dir.listFiles((d, n) -> n.endsWith("_messages.log"))) {
            all.append(new String(java.nio.file.Files.readAllBytes(f.toPath())));
        }
        return all.toString();
    }
}
