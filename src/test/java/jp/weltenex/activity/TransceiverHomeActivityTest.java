package jp.weltenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.bindAudioService;
import static jp.dranorel.sipua.EngineTestSupport.forgetCachedPreferences;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.dranorel.CallUtils;
import jp.dranorel.R;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.MotSettings.Phone.AccountType;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.ui.BottomMenu;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;
import jp.mivero.StubServer;
import jp.weltenex.TransceiverUtils;
import jp.weltenex.data.GroupInfo;

@RunWith(RobolectricTestRunner.class)
public class TransceiverHomeActivityTest {
    private StubServer server;
    private SippPeer sipp;

    /**
     * The app reaches the conference server at https://&lt;transceiver server&gt;:3000; the stub runs on
     * a free port and takes that address as a proxy CONNECT, and its certificate is saved where the
     * app keeps the certificates it trusts.
     */
    @Before
    public void startConferenceServer() throws Exception {
        forgetCachedPreferences();
        server = new StubServer("transceiver", "TRANSCEIVER_PORT");
        server.takeHttps("127.0.0.1", 3000);

        MotSettings.getSharedPreferences().edit()
                .putString(AccountType.TRANSCEIVER.getKey_server(), "127.0.0.1")
                .putString(AccountType.TRANSCEIVER.getKey_userName(), "301")
                .putString(MotSettings.MiveRo.PREF_CUSTOMER_CODE, "1000")
                .putString(MotSettings.MiveRo.PREF_USER_ID, "user1")
                .putString(MotSettings.MiveRo.PREF_PASSWORD, "pass1")
                .commit();
    }

    @After
    public void stopConferenceServer() throws Exception {
        if (CallConnectionManager.getTransceiverUaState() != 0) {
            CallUtils.hangupCall(CallConnectionManager.getTransceiverUa());
            await("the end of the call", () -> CallConnectionManager.getTransceiverUaState() == 0);
        }
        haltEngine();
        if (sipp != null) {
            sipp.close();
        }
        server.stop();
    }

    /**
     * The bottom menu's TRANSCEIVER opens the transceiver home, which reads the user's permissions
     * and lists the groups the own extension (301) belongs to, with their members' online state.
     */
    @Test
    public void bottomMenuOpensHome_groupListAndPermissionsLoad() throws Exception {
        TransceiverHomeActivity activity = openHome();
        ListView groups = activity.findViewById(R.id.lvGroupList);
        assertEquals(1, groups.getAdapter().getCount());
        GroupInfo group = (GroupInfo) groups.getAdapter().getItem(0);
        assertEquals("Front team", group.getGroupName());
        assertEquals(2, group.getOnlineCnt());
        assertEquals(1, group.getOfflineCnt());
        assertEquals("301", group.getSelfMemberInfo().getExtNum());
        assertTrue(TransceiverUtils.canEditConferenceInfo());
        assertTrue(TransceiverUtils.canInviteMember());
        assertFalse(TransceiverUtils.canForceOutMember());
    }

    /**
     * The transceiver account (index 5) registers on sipp, the conference bridge's SIP side
     * (stubs/sipp/conference.xml); tapping a group calls its number, the call is answered and the
     * own member joins the group as a listener. When the call ends, the open member list is emptied.
     */
    @Test
    public void tappingGroupCallsItsNumberAndJoins() throws Exception {
        TransceiverHomeActivity activity = joinFrontTeam();
        assertEquals("Front team", ((TextView) activity.findViewById(R.id.tvGroupName)).getText().toString());

        // the member list stays open when the call ends, and its tabs still switch
        activity.findViewById(R.id.tvShowMemberList).performClick();
        ListView members = activity.findViewById(R.id.lvMemberList);
        await("the member list", () -> members.isShown());
        CallUtils.hangupCall(CallConnectionManager.getTransceiverUa());
        String unselected = activity.getString(R.string.transceiver_current_group_unselected);
        await(unselected, () -> unselected.contentEquals(((TextView) activity.findViewById(R.id.tvGroupName)).getText()));
        activity.findViewById(R.id.btnShowOffline).performClick();
        assertEquals(0, members.getAdapter().getCount());
    }

    /**
     * Push-to-talk in a group call: in TOGGLE mode each tap of the talk button sends the bridge's
     * '*' and switches between speaking and listening; in HOLD mode a long press talks and the
     * release listens again. The audio runs, so the '*' goes as an RFC 2833 event in the RTP.
     */
    @Test
    public void pushToTalkByTapAndHold() throws Exception {
        TransceiverHomeActivity activity = joinFrontTeam();
        View talk = activity.findViewById(R.id.ivCallStatus);
        MotSettings.getSharedPreferences().edit().putString(MotSettings.Phone.Transceiver.PREF_UNMUTE_ACTION_MODE, "1").commit();
        talk.performClick();
        awaitCallStatus(activity, R.string.transceiver_callstate_speaking);
        talk.performClick();
        awaitCallStatus(activity, R.string.transceiver_callstate_listener);

        MotSettings.getSharedPreferences().edit().putString(MotSettings.Phone.Transceiver.PREF_UNMUTE_ACTION_MODE, "0").commit();
        talk.performLongClick();
        awaitCallStatus(activity, R.string.transceiver_callstate_speaking);
        long now = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        awaitCallStatus(activity, R.string.transceiver_callstate_listener);
    }

    /**
     * A member with the invite and kick permissions (302) opens a group's member list: the
     * checked online member is kicked and the checked offline member is invited, each after a
     * confirmation, and the conference server takes both.
     */
    @Test
    public void memberListInvitesAndKicksMembers() throws Exception {
        MotSettings.getSharedPreferences().edit().putString(AccountType.TRANSCEIVER.getKey_userName(), "302").commit();
        TransceiverHomeActivity activity = openHome();
        ListView groups = activity.findViewById(R.id.lvGroupList);
        groups.getAdapter().getView(0, null, groups).performClick();
        activity.findViewById(R.id.tvShowMemberList).performClick();
        ListView members = activity.findViewById(R.id.lvMemberList);
        await("the member list", () -> members.isShown() && members.getAdapter().getCount() > 0);

        checkAndConfirm(activity, members, "303", R.string.transceiver_msg_forceOut_member_success);
        assertFalse(TransceiverUtils.getGroupInfo("9001").getParticipantMemberList().get(2).isOnline());

        activity.findViewById(R.id.tvShowMemberList).performClick();
        await("the member list", () -> members.isShown());
        activity.findViewById(R.id.btnShowOffline).performClick();
        checkAndConfirm(activity, members, "301", R.string.transceiver_msg_invite_member_success);
        assertTrue(server.get("/admin/invited/9001/301").contains("true"));
    }

    private static void checkAndConfirm(TransceiverHomeActivity activity, ListView members, String extNum, int doneTextId) throws Exception {
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if (extNum.equals(((jp.weltenex.data.MemberInfo) members.getAdapter().getItem(i)).getExtNum())) {
                ((CheckBox) members.getAdapter().getView(i, null, members).findViewById(R.id.cbSelected)).setChecked(true);
            }
        }
        activity.findViewById(R.id.btnAction).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String done = activity.getString(doneTextId);
        await(done, () -> done.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Registers account 5 (301) on sipp, opens the home and taps the group "Front team". */
    private TransceiverHomeActivity joinFrontTeam() throws Exception {
        int port = SippPeer.freePort();
        sipp = SippPeer.start("conference.xml", port, "-deadcall_wait", "0", "-key", "user", "301",
                "-key", "pass", "301", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-key", "confport", String.valueOf(server.port));
        haltEngine();
        MotSettings.getSharedPreferences().edit().putBoolean("on", true)
                .putBoolean(MotSettings.SelectApp.PREF_SHOW_TRANSCEIVER, true).commit();
        MotSettings.Phone.setAccountData(5, "301", "301", "127.0.0.1");
        MotSettings.Phone.setSipProtocol(5, "udp");
        MotSettings.Phone.setSipPort(5, port);
        MotSettings.Phone.setAccountEnable(5, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.POST_NOTIFICATIONS);
        bindAudioService();
        StubServer.connectWifi();
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        await("registration of account 5", () -> engine.isTransceiverRegisterSucceed());

        TransceiverHomeActivity activity = openHome();
        ListView groups = activity.findViewById(R.id.lvGroupList);
        groups.getAdapter().getView(0, null, groups).performClick();
        // the call goes out through the call dialog the home starts
        Intent[] call = new Intent[1];
        await("the call dialog", () -> (call[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Robolectric.buildActivity(MotCallDialog.class, call[0]).setup();
        await("the answer", () -> CallConnectionManager.getTransceiverUaState() == 3);
        awaitCallStatus(activity, R.string.transceiver_callstate_listener);
        // sipp tells the conference server of the join (and of the RTP port its '*' comes from) by a
        // process of its own, which may land after the answer
        await("the join", () -> TransceiverUtils.getGroupInfo("9001").getSelfMemberInfo().isOnline());
        return activity;
    }

    private static void awaitCallStatus(TransceiverHomeActivity activity, int textId) throws Exception {
        String text = activity.getString(textId);
        TextView status = activity.findViewById(R.id.tvCallStatus);
        await(text, () -> text.contentEquals(status.getText()));
    }

    private TransceiverHomeActivity openHome() throws Exception {
        Intent intent = BottomMenu.createMenuIntent(RuntimeEnvironment.getApplication(), FunctionMenu.TRANSCEIVER);
        TransceiverHomeActivity activity = Robolectric.buildActivity(TransceiverHomeActivity.class, intent).setup().get();
        ListView groups = activity.findViewById(R.id.lvGroupList);

        long end = System.currentTimeMillis() + 15000;
        while ((groups.getAdapter().getCount() == 0 || !TransceiverUtils.canInviteMember())
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        return activity;
    }
}
