/*
 * Robolectric tests of the reception kiosk and its settings screens, driven by clicks on real
 * views. setUp starts a cloud stub and syncs the contact directory from it, so every test begins
 * with the same departments and staff. Tests that need facility reservation create their own
 * FacilityStub, and the call test starts a sipp registrar. Helper methods walk view trees to find
 * menu titles, name cells, labelled keys and edit fields, and they reach the preference fragment
 * currently shown. After almost every click the main looper is idled, so the UI work posted by
 * that click has run before anything is asserted.
 */
package jp.raldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.client.android.Intents;

import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.PreferenceHomeActivity;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;
import jp.raldatec.FacilityStub;
import jp.raldatec.facilityreserve.CloudUtils;
import jp.raldatec.localdb.FacilityReserveUtils;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.management.data.DepartmentInfo;
import jp.raldatec.preference.PreferenceUtils;
import jp.raldatec.management.AsyncTaskUtils;
import jp.mivero.StubServer;
import jp.raldatec.preference.ReceptionPreferenceMenuFragment;
import jp.renvenor.CloudStub;
import org.dratevan.sip.SippPeer;

/**
 * The reception kiosk started by intent: the top menu, the extension menu, and the department
 * list from the directory synced from the cloud stub.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceptionHomeActivityTest {
    /**
     * Cloud stub shared by every test: the source of the synced directory and of each activity
     * launch.
     */
    private CloudStub mCloud;
    /**
     * Created only by tests that use facility reservation, so tearDown stops it only when it is
     * non-null.
     */
    private FacilityStub mFacility;

    @Before
    public void setUp() throws Exception {
        jp.dranorel.sipua.EngineTestSupport.forgetCachedPreferences();
        mCloud = new CloudStub();
        // The flag is set on success and on failure alike, so a failed sync still ends the wait;
        // the tests then see an empty or partial directory.
        final boolean[] done = {false};
        AsyncTaskUtils.Contact.syncCloudContactsAsync(new ResultListener<String>() {
            @Override
            public void onResultsSucceded(String result) {
                done[0] = true;
            }

            @Override
            public void onResultsFail(Exception error) {
                done[0] = true;
            }
        }, RuntimeEnvironment.getApplication(), false);
        // Each test starts only after the sync has finished, so the directory tables hold the
        // stub's data.
        CloudStub.waitFor(() -> done[0]);
    }

    @After
    public void tearDown() {
        mCloud.stop();
        if (mFacility != null) {
            mFacility.stop();
        }
    }

    /**
     * Collects the titles of the four menu slots in slot order, skipping slots that are missing or
     * not visible. Positions in the result therefore match slot positions only while no earlier
     * slot is hidden.
     */
    private static List<String> menuTitles(ReceptionHomeActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int id : new int[]{R.id.menuView1, R.id.menuView2, R.id.menuView3, R.id.menuView4}) {
            View v = activity.findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                titles.add(String.valueOf(((TextView) v.findViewById(R.id.tvTitle)).getText()));
            }
        }
        return titles;
    }

    /**
     * Depth-first walk that collects the text of every non-empty name cell in layout order; empty
     * cells are skipped, so filler cells do not appear in the list.
     */
    private static void names(View view, List<String> out) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view.getId() == R.id.tvName && ((TextView) view).length() > 0) {
            out.add(String.valueOf(((TextView) view).getText()));
        }
    }

    @Test
    public void menusLeadToDepartmentList() {
        // With the QR menu off, the top menu has exactly three visible entries, which the next
        // assertion expects.
        MotSettings.getSharedPreferences().edit().putBoolean(PreferenceUtils.PREF_USE_READQR_MENU, false).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceptionHomeActivity.class);
        ReceptionHomeActivity activity = mCloud.launch(ReceptionHomeActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("General reception", "Deliveries", "Extension"), menuTitles(activity));

        // The third slot is Extension on the top menu, and in the submenu it opens the third slot
        // is Department.
        activity.findViewById(R.id.menuView3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Call a person", "Search by name", "Department"), menuTitles(activity));

        activity.findViewById(R.id.menuView3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        names(activity.findViewById(R.id.tlTargetTbl), shown);
        // The department list shows the two synced departments in their stored order.
        assertEquals(Arrays.asList("Sales", "General Affairs"), shown);
    }

    /**
     * Launches a fresh kiosk, opens the "Reservation QR" menu and feeds code back as the scan
     * result. It then returns the first toast shown, so callers must reset ShadowToast between
     * scans or the old toast would be returned at once.
     */
    private String scanQr(String code) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceptionHomeActivity.class);
        ReceptionHomeActivity activity = mCloud.launch(ReceptionHomeActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        int index = menuTitles(activity).indexOf("Reservation QR");
        // The visible-title index is mapped back to a slot ID, which assumes the slots before the
        // QR menu are all visible.
        activity.findViewById(new int[]{R.id.menuView1, R.id.menuView2, R.id.menuView3, R.id.menuView4}[index]).performClick();

        // The QR menu must start the portrait capture activity for a result. Its recorded intent
        // is used to deliver the scan back.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PortraitCaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        CloudStub.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The QR menu reads a reservation code and checks it with the facility-reserve cloud: OK / NG. */
    @Test
    public void qrReservationCheck() throws Exception {
        mFacility = new FacilityStub();
        // Sets the position and product the check is made for, points the check API at the stub's
        // /entranceset path, and selects door mode. The reader mode is stored as the enum ordinal
        // written as a string.
        MotSettings.getSharedPreferences().edit()
                .putBoolean(PreferenceUtils.PREF_USE_READQR_MENU, true)
                .putString("facilityReserve_positionId", "1")
                .putString("facilityReserve_productId", "11")
                .putString("facilityReserve_cloudCheckReserveApi", "http://127.0.0.1:" + mFacility.port + "/entranceset")
                .putString("facilityReserve_readerMode",
                        String.valueOf(PreferenceUtils.FacilityReserve.ReaderMode.FACILITY_DOOR.ordinal()))
                .commit();
        android.content.Context app = RuntimeEnvironment.getApplication();

        // The stub accepts the first code and refuses the second, as the expected OK and NG toasts
        // show.
        assertEquals(app.getString(R.string.facilityReserve_msg_reservation_check_ok), scanQr("RSV-0001"));
        // Clears the last toast so the next scan waits for its own reply rather than returning
        // this one.
        ShadowToast.reset();
        assertEquals(app.getString(R.string.facilityReserve_msg_reservation_check_failed), scanQr("RSV-9999"));
    }

    /** In QR attendance mode a staff QR names the attendance endpoint: the stamp is sent and its reply shown. */
    @Test
    public void qrAttendanceStamp() throws Exception {
        mFacility = new FacilityStub();
        MotSettings.getSharedPreferences().edit()
                .putBoolean(PreferenceUtils.PREF_USE_READQR_MENU, true)
                .putString("facilityReserve_readerMode",
                        String.valueOf(PreferenceUtils.FacilityReserve.ReaderMode.QR_ATTENDANCE.ordinal()))
                .commit();

        // In attendance mode the QR text itself carries the endpoint URL, the client ID and the
        // staff token as key=value pairs joined by "&".
        String shown = scanQr("url=http://127.0.0.1:" + mFacility.port + "/qr/attendance&cid="
                + FacilityStub.CLIENT + "&token=tok-staff-1");
        // A known token yields the stub's reply, prefixed with the staff member's name and ": ";
        // the shown text is used as the failure message.
        assertTrue(shown, shown.startsWith("Taro Yamada: "));
        ShadowToast.reset();
        shown = scanQr("url=http://127.0.0.1:" + mFacility.port + "/qr/attendance&cid="
                + FacilityStub.CLIENT + "&token=unknown");
        // An unknown token produces this fixed message instead of a stamp reply.
        assertEquals("Invalid QR code.", shown);
    }

    /**
     * Depth-first search that returns the first TextView whose text equals label, or null when
     * none matches. The match is often a label inside a clickable row, so callers climb to an
     * ancestor that has a click listener.
     */
    private static View key(View view, String label) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        } else if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        return null;
    }

    /**
     * Search by name: the reading typed on the kana keyboard finds the staff member, and so does
     * the initial-letter list.
     */
    @Test
    public void kanaKeyboardSearchFindsStaff() throws Exception {
        // Keeps the QR menu out, so the third top slot is Extension and the second submenu slot is
        // Search by name.
        MotSettings.getSharedPreferences().edit().putBoolean(PreferenceUtils.PREF_USE_READQR_MENU, false).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceptionHomeActivity.class);
        ReceptionHomeActivity activity = mCloud.launch(ReceptionHomeActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.menuView3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.menuView2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View keyboard = activity.findViewById(R.id.kanaKeyboard);
        // Each kana key appends its letter to the search term, which the next assertion reads
        // back.
        for (String letter : new String[]{"サ", "ト", "ウ"}) {
            key(keyboard, letter).performClick();
        }
        assertEquals("サトウ", String.valueOf(((TextView) activity.findViewById(R.id.tvSearchTerm)).getText()));
        activity.findViewById(R.id.btnSearch).performClick();

        List<String> shown = new ArrayList<>();
        // The results table is rebuilt asynchronously, so each poll collects the names afresh and
        // stops once any name is shown.
        CloudStub.waitFor(() -> {
            shown.clear();
            View table = activity.findViewById(R.id.tlTargetTbl);
            if (table != null) names(table, shown);
            return !shown.isEmpty();
        });
        assertEquals(Arrays.asList("佐藤 花子"), shown);

        // In initial-letter mode the kana rows of the staff's readings are offered; さ lists 佐藤 花子.
        MotSettings.getSharedPreferences().edit().putString(PreferenceUtils.PREF_SEARCH_CONTACT_MODE, "initial").commit();
        ReceptionHomeActivity initial = mCloud.launch(ReceptionHomeActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        initial.findViewById(R.id.menuView3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        initial.findViewById(R.id.menuView2).performClick();
        View[] row = {null};
        CloudStub.waitFor(() -> (row[0] = key(initial.findViewById(R.id.tlTargetTbl), "さ")) != null);
        // The label TextView has no listener of its own, so the walk climbs parents until it
        // reaches the clickable row that holds it.
        while (!row[0].hasOnClickListeners()) {
            row[0] = (View) row[0].getParent();
        }
        row[0].performClick();
        CloudStub.waitFor(() -> {
            shown.clear();
            names(initial.findViewById(R.id.tlTargetTbl), shown);
            // The wait ends only when the row header is gone and names are shown, that is, once
            // the table has switched from kana rows to that row's staff.
            return !shown.contains("さ") && !shown.isEmpty();
        });
        assertEquals(Arrays.asList("佐藤 花子"), shown);
    }

    /**
     * Five taps on the hidden corner bring up settings mode; its Settings button checks the stored
     * account with the settings-mode page (the cloud stub, reached for the fixed vendor host): a
     * refused account asks for it again, an accepted one opens the reception settings.
     */
    @Test
    public void fiveTapsThenSettingsAuthenticates() throws Exception {
        // A second cloud stub answers the settings-mode check; it takes HTTPS for the fixed host
        // the app calls.
        StubServer auth = new StubServer("cloud", "CLOUD_PORT");
        try {
            auth.takeHttps("phone.vendor.example", -1);
            // The stored user ID is kept, and the stored password is one the stub refuses, so the
            // first check fails and the dialog asks again.
            PreferenceUtils.setSettingsModeUserId("admin");
            PreferenceUtils.setSettingsModePassword("wrong");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceptionHomeActivity.class);
            ReceptionHomeActivity activity = mCloud.launch(ReceptionHomeActivity.class, intent);
            shadowOf(Looper.getMainLooper()).idle();
            // Settings mode appears only after five taps on the hidden corner view.
            for (int i = 0; i < 5; i++) {
                activity.findViewById(R.id.showSettingsView).performClick();
            }
            assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSettingsView).getVisibility());

            activity.findViewById(R.id.btnSettings).performClick();
            String refused = activity.getString(R.string.msg_err_reception_account_auth_failed);
            // The refusal toast is matched by prefix, so extra text after the message does not
            // fail the test.
            CloudStub.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(refused));
            android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
            List<android.widget.EditText> fields = new ArrayList<>();
            // The dialog's edit fields in layout order: the user ID prefilled from the stored
            // value, then the password.
            editTexts(ask.getWindow().getDecorView(), fields);
            assertEquals("admin", String.valueOf(fields.get(0).getText()));
            fields.get(1).setText("admin");
            ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            Intent[] next = {null};
            // The settings screen opens asynchronously after the accepted check, so the test polls
            // for the next started activity.
            CloudStub.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
            assertEquals(PreferenceHomeActivity.class.getName(), next[0].getComponent().getClassName());
        } finally {
            auth.stop();
        }
    }

    /**
     * The facility-reserve settings, from the reception settings menu: a client ID fetches its
     * positions from the facility stub, a position its products, and the choices are stored.
     */
    @Test
    public void facilityReserveSettingsStoreChoices() throws Exception {
        mFacility = new FacilityStub();
        // The stub already stored this client ID. Removing it makes the later setText a real
        // change, and SharedPreferences notifies listeners only when a value changes.
        MotSettings.getSharedPreferences().edit().remove("facilityReserve_cloudClientId").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceHomeActivity.class);
        PreferenceHomeActivity settings = receptionSettings(intent);
        shadowOf(Looper.getMainLooper()).idle();
        screen(settings).findPreference("pref_facilityReserve").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditTextPreference) screen(settings).findPreference("facilityReserve_cloudClientId")).setText(FacilityStub.CLIENT);
        // Setting the client ID triggers an asynchronous fetch of positions; the list entries fill
        // in once it returns one position.
        CloudStub.waitFor(() -> list(settings, "facilityReserve_positionId").getEntries().length == 1);
        assertEquals("Head office", String.valueOf(list(settings, "facilityReserve_positionId").getEntries()[0]));
        list(settings, "facilityReserve_positionId").setValue("1");
        // Choosing position 1 fetches its products, and the stub has two of them.
        CloudStub.waitFor(() -> list(settings, "facilityReserve_productId").getEntries().length == 2);
        list(settings, "facilityReserve_productId").setValue("11");

        // The chosen IDs are read back through PreferenceUtils, which shows they were persisted
        // and not just shown.
        assertEquals("1", PreferenceUtils.FacilityReserve.Position.getId());
        assertEquals("11", PreferenceUtils.FacilityReserve.Product.getId());
    }

    /** A failed fetch (result false, or no server) leaves the cached positions and products as they were. */
    @Test
    public void failedFetchKeepsCachedLists() throws Exception {
        mFacility = new FacilityStub();
        // Called directly to fill the local cache first: one position, and two products for
        // position 1.
        CloudUtils.getPositionList(FacilityStub.CLIENT);
        CloudUtils.getProductList(FacilityStub.CLIENT, "1");
        assertEquals(1, FacilityReserveUtils.getPositionList().size());
        assertEquals(2, FacilityReserveUtils.getProductList("1").size());

        // An unknown client gets a reply with result false, and the two cached products must
        // remain.
        CloudUtils.getProductList("unknown", "1");
        assertEquals(2, FacilityReserveUtils.getProductList("1").size());
        // Points the cloud URL at a loopback port where no server answers, so both fetches fail at
        // connection time.
        MotSettings.getSharedPreferences().edit().putString("facilityReserve_cloudUrl", "http://127.0.0.1:1").commit();
        CloudUtils.getPositionList(FacilityStub.CLIENT);
        CloudUtils.getProductList(FacilityStub.CLIENT, "1");
        assertEquals(1, FacilityReserveUtils.getPositionList().size());
        assertEquals(2, FacilityReserveUtils.getProductList("1").size());
    }

    /**
     * The custom menu settings: a department added to the second representative-call menu (name
     * and extension) is stored in that menu's group.
     */
    @Test
    public void customMenuDepartmentIsStored() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceHomeActivity.class);
        PreferenceHomeActivity settings = receptionSettings(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Navigates custom menu, then the second representative-call menu, idling after each click
        // so every screen is shown before the next lookup.
        screen(settings).findPreference("pref_customMenu").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen(settings).findPreference("pref_departmentRepresentiveCall2Menu_settings").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        settings.findViewById(R.id.btnAdd).performClick();
        ((android.widget.EditText) settings.findViewById(R.id.etDeptName)).setText("Front desk");
        ((android.widget.EditText) settings.findViewById(R.id.etExtensionNum)).setText("100");
        // Saving writes the department into that menu's group in the local directory.
        settings.findViewById(R.id.btnSettingDone).performClick();

        // The group ID for the second representative-call menu is the ordinal of GroupId.REP2.
        List<DepartmentInfo> stored = ReceptionDBUtils.getDepartmentInfoList(ReceptionDBUtils.DepartmentTbl.GroupId.REP2.ordinal());
        assertEquals(1, stored.size());
        assertEquals("Front desk", stored.get(0).getName());
        assertEquals("100", stored.get(0).getExtensionNum());
    }

    /**
     * A department chosen from the kiosk's department list, and a staff member chosen from its staff list, are
     * called at their extensions on the registered account (sipp's registrar): the call screen is
     * asked to call them.
     */
    @Test
    public void chosenDepartmentAndStaffAreCalled() throws Exception {
        int port = SippPeer.freePort();
        SippPeer sipp = SippPeer.start("reg.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"");
        try {
            // Starts from a halted engine; the finally block halts it again before closing sipp,
            // so no engine outlives the registrar.
            EngineTestSupport.haltEngine();
            MotSettings.getSharedPreferences().edit().putBoolean("on", true)
                    .putBoolean(PreferenceUtils.PREF_USE_READQR_MENU, false)
                    .putBoolean("pref_show_section_hierarchy", false).commit();
            MotSettings.Phone.setAccountData(1, "1001", "1001", "127.0.0.1");
            MotSettings.Phone.setDomain(1, "127.0.0.1");
            MotSettings.Phone.setSipProtocol(1, "udp");
            MotSettings.Phone.setSipPort(1, port);
            MotSettings.Phone.setAccountEnable(1, true);
            SipdroidEngine engine = Receiver.engine();
            engine.register();
            // The kiosk is launched only after registration succeeds, so the call placed below
            // goes out on a registered account.
            EngineTestSupport.await("registration", () -> engine.isMotCallAccountRegisterSucceed());

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceptionHomeActivity.class);
            ReceptionHomeActivity activity = mCloud.launch(ReceptionHomeActivity.class, intent);
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.menuView3).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.menuView3).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The Sales label's clickable ancestor is found the same way as in the search test.
            View sales = key(activity.findViewById(R.id.tlTargetTbl), "Sales");
            while (!sales.hasOnClickListeners()) {
                sales = (View) sales.getParent();
            }
            sales.performClick();

            // Choosing the department starts the call dialog for a result, with its extension 200
            // as callTo.
            Intent call = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(MotCallDialog.class.getName(), call.getComponent().getClassName());
            assertEquals("200", call.getStringExtra("callTo"));

            // "Call a person" lists the staff; the one chosen is called at the extension.
            ReceptionHomeActivity again = mCloud.launch(ReceptionHomeActivity.class, intent);
            shadowOf(Looper.getMainLooper()).idle();
            again.findViewById(R.id.menuView3).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The first submenu slot is Call a person, which lists the staff.
            again.findViewById(R.id.menuView1).performClick();
            View[] sato = {null};
            // The table appears and fills asynchronously, so the wait checks both conditions
            // before looking for the staff label.
            CloudStub.waitFor(() -> again.findViewById(R.id.tlTargetTbl) != null
                    && (sato[0] = key(again.findViewById(R.id.tlTargetTbl), "佐藤 花子")) != null);
            while (!sato[0].hasOnClickListeners()) {
                sato[0] = (View) sato[0].getParent();
            }
            sato[0].performClick();
            // The chosen staff member is called at extension 301, their synced extension.
            assertEquals("301", shadowOf(again).getNextStartedActivityForResult().intent.getStringExtra("callTo"));
        } finally {
            EngineTestSupport.haltEngine();
            sipp.close();
        }
    }

    /**
     * The staff-by-department menu's settings: a staff member checked for a synced department
     * (Sales) and saved belongs to it in the directory.
     */
    @Test
    public void staffAreAssignedToDepartment() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceHomeActivity.class);
        PreferenceHomeActivity settings = receptionSettings(intent);
        shadowOf(Looper.getMainLooper()).idle();
        screen(settings).findPreference("pref_customMenu").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the staff-by-department settings; the department list loads asynchronously, so the
        // test polls for the Sales item.
        screen(settings).findPreference("pref_staffDepartmentCallMenu_settings").performClick();
        View[] sales = {null};
        CloudStub.waitFor(() -> (sales[0] = key(settings.findViewById(R.id.rvItemList), "Sales")) != null);
        ((View) sales[0].getParent()).performClick();
        // Opens the staff list for the selected department; the reload button shows that screen is
        // in place.
        settings.findViewById(R.id.btnSetStaff).performClick();
        View[] sato = {null};
        CloudStub.waitFor(() -> settings.findViewById(R.id.btnReload) != null
                && (sato[0] = key(settings.findViewById(R.id.rvItemList), "佐藤 花子")) != null);
        ((View) sato[0].getParent()).findViewById(R.id.cbSelected).performClick();
        settings.findViewById(R.id.btnSave).performClick();

        List<String> names = new ArrayList<>();
        // Department 10 is the synced Sales department, as the directory test also reads it.
        for (jp.raldatec.management.data.StaffInfo staff : ReceptionDBUtils.getDepartmentStaffInfoList("10")) {
            names.add(staff.getDisplayName());
        }
        // The member already in Sales must remain while the newly checked member is added; the
        // list text is the failure message.
        assertTrue(names.toString(), names.contains("佐藤 花子") && names.contains("山田 太郎"));
    }

    /** The phone settings lead to the codec list, built from the app's codecs; a codec's use is stored. */
    @Test
    public void codecSettingsStoreTheCodecsUse() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceHomeActivity.class);
        PreferenceHomeActivity settings = receptionSettings(intent);
        shadowOf(Looper.getMainLooper()).idle();
        screen(settings).findPreference("pref_phone").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen(settings).findPreference("settings_codecs").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The codec screen has one list preference per codec, keyed by the codec's key and titled
        // with its title; only the first codec is checked.
        jp.dranorel.codecs.Codec codec = jp.dranorel.codecs.Codecs.getCodecList().get(0);
        assertEquals(codec.getTitle(), String.valueOf(list(settings, codec.key()).getDialogTitle()));
        // Setting the list's value persists it under the codec's key in the shared settings.
        list(settings, codec.key()).setValue("wlan");
        assertEquals("wlan", MotSettings.getSharedPreferences().getString(codec.key(), null));
    }

    /** The cloud settings: a changed account is stored and checked with the cloud (stub). */
    @Test
    public void cloudSettingsCheckTheAccount() throws Exception {
        // The password is removed so setting the stub's password is a change, which starts the
        // account check.
        MotSettings.getSharedPreferences().edit().remove(MotSettings.MiveRo.PREF_PASSWORD).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceHomeActivity.class);
        PreferenceHomeActivity settings = receptionSettings(intent);
        shadowOf(Looper.getMainLooper()).idle();
        screen(settings).findPreference("pref_cloud").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditTextPreference) screen(settings).findPreference(MotSettings.MiveRo.PREF_PASSWORD)).setText(CloudStub.PW);
        String ok = settings.getString(jp.dranorel.R.string.msg_cloud_auth_succeeded);
        // The success toast appears only after the stub has accepted the account.
        CloudStub.waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(CloudStub.PW, MotSettings.getSharedPreferences().getString(MotSettings.MiveRo.PREF_PASSWORD, null));
    }

    /**
     * Depth-first collection of every EditText, in layout order.
     */
    private static void editTexts(View view, List<android.widget.EditText> out) {
        if (view instanceof android.widget.EditText) {
            out.add((android.widget.EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * The settings screen with the reception settings menu, which PreferenceHomeActivity shows for
     * the reception package type (this build's type, DRANOREL, shows none).
     */
    private PreferenceHomeActivity receptionSettings(Intent intent) {
        PreferenceHomeActivity settings = mCloud.launch(PreferenceHomeActivity.class, intent);
        // Replaces the shown fragment with the reception settings menu; idling commits the
        // transaction before the caller looks up preferences.
        settings.changeFragment(ReceptionPreferenceMenuFragment.newInstance(), true);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static PreferenceFragmentCompat screen(PreferenceHomeActivity settings) {
        // Returns whichever preference fragment the last click navigated to, so each
        // findPreference runs against the screen currently open.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.contentFragmentField);
    }

    private static ListPreference list(PreferenceHomeActivity settings, String key) {
        return (ListPreference) screen(settings).findPreference(key);
    }
}
