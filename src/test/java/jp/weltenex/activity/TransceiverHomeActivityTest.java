package jp.weltenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.dranorel.R;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.MotSettings.Phone.AccountType;
import jp.dranorel.sipua.ui.BottomMenu;
import jp.mivero.StubServer;
import jp.weltenex.TransceiverUtils;
import jp.weltenex.data.GroupInfo;

@RunWith(RobolectricTestRunner.class)
public class TransceiverHomeActivityTest {
    private StubServer server;

    /**
     * The app reaches the conference server at https://&lt;transceiver server&gt;:3000; the stub runs on
     * a free port and takes that address as a proxy CONNECT, and its certificate is saved where the
     * app keeps the certificates it trusts.
     */
    @Before
    public void startConferenceServer() throws Exception {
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
    public void stopConferenceServer() {
        server.stop();
    }

    /**
     * The bottom menu's TRANSCEIVER opens the transceiver home, which reads the user's permissions
     * and lists the groups the own extension (301) belongs to, with their members' online state.
     */
    @Test
    public void bottomMenuOpensHome_groupListAndPermissionsLoad() throws Exception {
        Intent intent = BottomMenu.createMenuIntent(RuntimeEnvironment.getApplication(), FunctionMenu.TRANSCEIVER);
        TransceiverHomeActivity activity = Robolectric.buildActivity(TransceiverHomeActivity.class, intent).setup().get();
        ListView groups = activity.findViewById(R.id.lvGroupList);

        long end = System.currentTimeMillis() + 15000;
        while ((groups.getAdapter().getCount() == 0 || !TransceiverUtils.canEditConferenceInfo())
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertEquals(1, groups.getAdapter().getCount());
        GroupInfo group = (GroupInfo) groups.getAdapter().getItem(0);
        assertEquals("Front team", group.getGroupName());
        assertEquals(1, group.getOnlineCnt());
        assertEquals(1, group.getOfflineCnt());
        assertEquals("301", group.getSelfMemberInfo().getExtNum());
        assertTrue(TransceiverUtils.canEditConferenceInfo());
        assertTrue(TransceiverUtils.canInviteMember());
        assertFalse(TransceiverUtils.canForceOutMember());
    }
}
