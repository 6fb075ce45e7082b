/*
 * Robolectric tests of the transceiver settings screen, reached through its menu fragment. The
 * tests cover four things: the push-to-talk mode preference, editing a group on a local
 * transceiver server, picking group participants from a local cloud phonebook, and importing
 * accounts from a scanned configuration QR text. Each test builds the activity, idles the main
 * looper so the fragment transactions finish, and clicks a preference. The find helper then picks
 * out the fragment now on screen. Tests that use servers start them inside try blocks and stop
 * them in finally, so a failed assertion still frees the ports.
 */
package jp.weltenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.dranorel.sipua.EngineTestSupport.await;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.MotSettings.Phone.AccountType;
import jp.mivero.StubServer;
import jp.weltenex.data.GroupInfo;
import jp.weltenex.TransceiverUtils;
import jp.weltenex.TransceiverUtils.UnmuteActionMode;
import jp.weltenex.fragment.IntercomOptionSettingsFragment;
import jp.weltenex.fragment.PhoneSettingsFragment;
import jp.weltenex.fragment.SettingsMenuFragment;

@RunWith(RobolectricTestRunner.class)
public class TransceiverSettingsActivityTest {

    /**
     * The talk button works as hold-to-talk until the intercom option switches it to tap-to-switch;
     * a stored mode that is no mode falls back to hold.
     */
    @Test
    public void intercomOptionSwitchesPttMode() {
        // No server is needed here, because the mode is only read from and written to preferences.
        TransceiverSettingsActivity activity = Robolectric.buildActivity(TransceiverSettingsActivity.class).setup().get();
        // Lets the menu fragment's transaction commit so find can see it.
        ShadowLooper.idleMainLooper();
        // With no mode stored yet, the default is hold-to-talk.
        assertEquals(UnmuteActionMode.HOLD, TransceiverUtils.getUnmuteActionMode());

        find(activity, SettingsMenuFragment.class).findPreference("intercomCallSettings").performClick();
        ShadowLooper.idleMainLooper();
        ListPreference mode = find(activity, IntercomOptionSettingsFragment.class).findPreference("transceiver_unmuteActionMode");
        // Runs the fragment's change listener first, as a user's choice would, and checks that it
        // accepts "1" before the value is stored.
        assertTrue(mode.callChangeListener("1"));
        mode.setValue("1");
        // The stored "1" reads back as TOGGLE, and its display name comes from the same stored
        // value.
        assertEquals(UnmuteActionMode.TOGGLE, TransceiverUtils.getUnmuteActionMode());
        assertEquals("Tap to switch", MotSettings.Phone.Transceiver.getUnmuteActionModeName());

        // Writing straight to preferences skips the listener, so only the read path has to cope
        // with the unknown value 7.
        MotSettings.getSharedPreferences().edit().putString("transceiver_unmuteActionMode", "7").commit();
        assertEquals(UnmuteActionMode.HOLD, TransceiverUtils.getUnmuteActionMode());
    }

    /**
     * Group settings list every conference; a group's name, description, password and notice
     * option are edited and saved to the conference server; another group then opens with its own
     * empty password.
     */
    @Test
    public void groupSettingsSaveToConferenceServer() throws Exception {
        StubServer server = new StubServer("transceiver", "TRANSCEIVER_PORT");
        try {
            server.takeHttps("127.0.0.1", 3000);
            MotSettings.getSharedPreferences().edit()
                    .putString(AccountType.TRANSCEIVER.getKey_server(), "127.0.0.1")
                    .putString(AccountType.TRANSCEIVER.getKey_userName(), "301")
                    .commit();
            // the rights the home read from the conference server
            MotSettings.Phone.Transceiver.setPermissions(true, true, false);
            TransceiverSettingsActivity activity = Robolectric.buildActivity(TransceiverSettingsActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            find(activity, SettingsMenuFragment.class).findPreference("groupSettings").performClick();
            ShadowLooper.idleMainLooper();
            ListView groups = activity.findViewById(R.id.lvGroupList);
            // The group list loads in the background, so the test waits for both conferences
            // before tapping.
            await("the group list", () -> groups.getAdapter().getCount() == 2);
            // The second row is the conference the server knows as 9002, which is read back below.
            groups.getAdapter().getView(1, null, groups).performClick();
            ((EditText) activity.findViewById(R.id.etGroupName)).setText("Kitchen crew");
            ((EditText) activity.findViewById(R.id.etDescription)).setText("Cooks");
            ((EditText) activity.findViewById(R.id.etPassword)).setText("4321");
            ((CheckBox) activity.findViewById(R.id.cbUseNotice)).setChecked(true);
            activity.findViewById(R.id.btnSave).performClick();
            // Completes only when the server has answered the save with success.
            await("the save", () -> "Saved.".equals(ShadowToast.getTextOfLatestToast()));

            // Reading the group back after the save shows what was stored, not only what the form
            // shows.
            GroupInfo saved = TransceiverUtils.getGroupInfo("9002");
            assertEquals("Kitchen crew", saved.getGroupName());
            assertEquals("Cooks", saved.getDescription());
            assertEquals("4321", saved.getPassword());
            assertTrue(saved.isUseNotice());

            // back to the list: a group without a password opens with an empty password field
            activity.getOnBackPressedDispatcher().onBackPressed();
            // Waits for the list to show again with both rows before tapping another group.
            await("the group list", () -> groups.isShown() && groups.getAdapter().getCount() == 2);
            groups.getAdapter().getView(0, null, groups).performClick();
            // An empty field proves the "4321" just typed for the other group is not carried into
            // this one.
            assertEquals("", ((EditText) activity.findViewById(R.id.etPassword)).getText().toString());
        } finally {
            server.stop();
        }
    }

    /**
     * A group's participants are picked from the cloud phonebook's transceiver numbers (InOutType
     * 3): the current members come checked, a newly checked number is saved with them to the
     * conference server, also those a search hides.
     */
    @Test
    public void participantsFromCloudPhonebookAreSaved() throws Exception {
        StubServer server = new StubServer("transceiver", "TRANSCEIVER_PORT");
        StubServer cloud = new StubServer("cloud", "CLOUD_PORT");
        try {
            server.takeHttps("127.0.0.1", 3000);
            // The cloud phonebook is reached over plain http on the second server's port.
            jp.mivero.CloudUtility.CLOUD_DEFAULT_SCHEME = "http";
            jp.mivero.CloudUtility.CLOUD_HOST = "127.0.0.1:" + cloud.port;
            String add = "/demo/outside_api/cloudphonebook/setCloudPhonebookAddAction.aspx";
            String account = "ContClientCd=1000&uid=user1&pw=pass1";
            // The phonebook gets three entries: two with InOutType 3 (301 and 304) and one with
            // InOutType 1.
            cloud.send(add, account + "&Name=Sato&NameKana=sato&Tel=301&InOutType=3");
            cloud.send(add, account + "&Name=Ito&NameKana=ito&Tel=304&InOutType=3");
            cloud.send(add, account + "&Name=Taxi&NameKana=taxi&Tel=0312345678&InOutType=1");
            // The cloud account is stored so the screen can query the phonebook with it.
            MotSettings.MiveRo.setCloudAccount(null, "1000", "user1", "pass1");
            MotSettings.getSharedPreferences().edit()
                    .putString(AccountType.TRANSCEIVER.getKey_server(), "127.0.0.1")
                    .putString(AccountType.TRANSCEIVER.getKey_userName(), "301")
                    .commit();
            MotSettings.Phone.Transceiver.setPermissions(true, true, false);
            TransceiverSettingsActivity activity = Robolectric.buildActivity(TransceiverSettingsActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            find(activity, SettingsMenuFragment.class).findPreference("groupSettings").performClick();
            ShadowLooper.idleMainLooper();
            ListView groups = activity.findViewById(R.id.lvGroupList);
            await("the group list", () -> groups.getAdapter().getCount() == 2);
            // The first row is conference 9001, which 301 already belongs to.
            groups.getAdapter().getView(0, null, groups).performClick();
            activity.findViewById(R.id.rlShowMemberList).performClick();
            ShadowLooper.idleMainLooper();
            ListView members = activity.findViewById(R.id.lvMemberList);
            // Only two rows appear, so the InOutType 1 entry is left out of the pick list.
            await("the phonebook", () -> members.getAdapter().getCount() == 2);

            // The rows come as Ito first and Sato second, and the checks below rely on that order.
            CheckBox ito = members.getAdapter().getView(0, null, members).findViewById(R.id.cbSelected);
            CheckBox sato = members.getAdapter().getView(1, null, members).findViewById(R.id.cbSelected);
            assertFalse(ito.isChecked());
            // Sato (301) comes checked because he is already a participant of 9001.
            assertTrue(sato.isChecked());
            // a search that hides the checked Sato keeps him in the saved group
            ((EditText) activity.findViewById(R.id.etSearchTerm)).setText("ito");
            activity.findViewById(R.id.btnSearchMember).performClick();
            // The search for "ito" leaves only Ito's row, hiding the checked Sato.
            assertEquals(1, members.getAdapter().getCount());
            // The row view is fetched again because the adapter changed with the search.
            ito = members.getAdapter().getView(0, null, members).findViewById(R.id.cbSelected);
            ito.setChecked(true);
            activity.findViewById(R.id.btnSave).performClick();
            String saved = activity.getString(R.string.transceiver_msg_save_memberlist_success);
            await("the save", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
            List<String> numbers = new ArrayList<>();
            for (jp.weltenex.data.MemberInfo m : TransceiverUtils.getGroupInfo("9001").getParticipantMemberList()) {
                numbers.add(m.getExtNum());
            }
            // The saved participants are the newly checked 304 followed by 301, which stayed in
            // the group although the search hid him.
            assertEquals(List.of("304", "301"), numbers);
        } finally {
            server.stop();
            cloud.stop();
        }
    }

    /**
     * The account settings read a phone configuration QR (base64 text): the scanned accounts are
     * stored and the success is told.
     */
    @Test
    public void accountFromConfigQrText() {
        // The camera permission is granted so the scan activity is started rather than a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TransceiverSettingsActivity activity = Robolectric.buildActivity(TransceiverSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        find(activity, SettingsMenuFragment.class).findPreference("phoneAccSettings").performClick();
        ShadowLooper.idleMainLooper();
        find(activity, PhoneSettingsFragment.class).findPreference("readConfigQrcode").performClick();
        // Captures the scan request so its result can be delivered back to the activity.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The QR content is a newline-separated list of sixteen fields, and the screen reads them
        // by position.
        String text = String.join("\n", "sip1", "user1###a###b###pass1###cloud.example", "T001",
                "3001", "pw3", "127.0.0.3", "2001", "secret", "127.0.0.1",
                "T002", "5001", "pw5", "127.0.0.5", "4001", "pw4", "127.0.0.4");
        // Hands the text back base64-encoded under SCAN_RESULT, the form the screen decodes.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", Base64.getEncoder().encodeToString(text.getBytes())));
        // Lets the result handling and the success dialog run.
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.msg_readPhoneConfigQrcode_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("2001", MotSettings.Phone.getUserName(AccountType.PRIMARY_L));
        assertEquals("127.0.0.1", MotSettings.Phone.getServerAddr(AccountType.PRIMARY_L.getIndex()));
        assertEquals("T001", MotSettings.Phone.getTenantCode(AccountType.PRIMARY_L.getIndex()));
    }

    /**
     * Returns the first fragment of the requested type in the activity's fragment manager. If a
     * click did not navigate, it throws an AssertionError naming the missing fragment, so the
     * failure is clear instead of a later NullPointerException.
     */
    private static <T extends PreferenceFragmentCompat> T find(TransceiverSettingsActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }
}
