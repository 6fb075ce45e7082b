/*
 * Reaches each preference screen in a MotSettings activity built by Robolectric, either by
 * clicking its header (open) or by starting MotSettings with EXTRA_SHOW_FRAGMENT and
 * EXTRA_NO_HEADERS (show). Either way, shown then finds the resulting PreferenceFragment in the
 * fragment manager. Values are entered the way the preference dialogs do it: the change listener
 * is asked first, only an accepted value is stored, and the main looper is run so posted work
 * finishes. The test then reads the result back through MotSettings' static accessors or shared
 * preferences, and checks toasts and dialogs through Robolectric shadows. Some tests also use a
 * stub notice server, the debug-log directory or the SIP engine.
 */
package jp.dranorel.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.dranorel.DranoRelApp;

/**
 * Opens each settings screen from the MotSettings header list, the way a tap on a header does,
 * changes one preference as the user would and reads it back through MotSettings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void forgetCachedPreferences() throws Exception {
        // Gives each test freshly loaded preferences, so values stored by an earlier test do not
        // leak in.
        jp.dranorel.sipua.EngineTestSupport.forgetCachedPreferences();
    }

    private static MotSettings headers() {
        // Built with no extras, MotSettings shows its header list.
        MotSettings act = Robolectric.buildActivity(MotSettings.class,
                new Intent(RuntimeEnvironment.getApplication(), MotSettings.class)).setup().get();
        // Runs anything the activity posted while starting, before the caller reads the list
        // adapter.
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    /** Taps the header of the given screen, which shows that screen in place of the headers. */
    private static PreferenceFragment open(Class<?> screen) {
        // Each call builds a new MotSettings, so every screen opened this way has an activity of
        // its own.
        MotSettings list = headers();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            PreferenceActivity.Header h = (PreferenceActivity.Header) adapter.getItem(i);
            // A header is matched by the fully qualified class name of its fragment, and
            // onHeaderClick does what a tap on that row does. When no header matches, an
            // AssertionError names the screen.
            if (screen.getName().equals(h.fragment)) {
                list.onHeaderClick(h, i);
                return shown(list, screen);
            }
        }
        throw new AssertionError("no header for " + screen.getSimpleName());
    }

    /** Opens a screen through the intent that a preference with android:fragment sends. */
    static PreferenceFragment show(Intent intent, Class<?> screen) {
        // With EXTRA_NO_HEADERS the activity starts directly on the fragment named by
        // EXTRA_SHOW_FRAGMENT, with no header list.
        return shown(Robolectric.buildActivity(MotSettings.class, intent).setup().get(), screen);
    }

    private static PreferenceFragment shown(MotSettings act, Class<?> screen) {
        // Fragment transactions are committed asynchronously, so the transaction queued by the
        // header click or the intent is executed here before the fragments are listed.
        act.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : act.getFragmentManager().getFragments()) {
            // The first fragment that is an instance of the requested screen is returned; if none
            // is, an AssertionError says the screen was not shown.
            if (screen.isInstance(f)) {
                return (PreferenceFragment) f;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not shown");
    }

    /** Types a value into an EditTextPreference and returns the toast the screen then shows. */
    static String toastAfter(PreferenceFragment f, String key, String value) throws Exception {
        // Reset first, so a toast left from earlier cannot end the wait. The loop then idles the
        // main looper every 20 ms until a toast appears or 10 s pass; on timeout it returns null.
        ShadowToast.reset();
        ((EditTextPreference) f.findPreference(key)).setText(value);
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the screen's change listener says to a new value, as the dialog asks it. */
    private static boolean accepts(Preference p, Object value) {
        Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
        // With no listener the value counts as accepted, as Preference.callChangeListener treats
        // it.
        return l == null || l.onPreferenceChange(p, value);
    }

    /** Types a value into an EditTextPreference and presses OK. */
    private static boolean enter(PreferenceFragment f, String key, String value) {
        EditTextPreference p = (EditTextPreference) f.findPreference(key);
        // The key is the assertion message, so a missing preference is named in the failure.
        assertNotNull(key, p);
        // A refused value is never written, and false tells the caller so; for example,
        // register_period "10" stops here.
        if (!accepts(p, value)) {
            return false;
        }
        // setText persists the value, and the idle runs whatever the screen posts in reaction.
        p.setText(value);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static void choose(PreferenceFragment f, String key, String value) {
        ListPreference p = (ListPreference) f.findPreference(key);
        assertNotNull(key, p);
        // The value must be one of the list's entry values, so a misspelt value fails here instead
        // of being stored.
        assertTrue(p.findIndexOfValue(value) >= 0);
        // Unlike enter, a refused value is skipped silently and the caller checks the stored
        // result.
        if (accepts(p, value)) {
            p.setValue(value);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headerListOffersTheScreensAndTheFixedHomeHeader() {
        ListAdapter adapter = headers().getListAdapter();
        boolean phone = false, home = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            PreferenceActivity.Header h = (PreferenceActivity.Header) adapter.getItem(i);
            // The screens are located by fragment class name, the same way open finds them.
            phone |= PhoneSettings.class.getName().equals(h.fragment);
            // MotSettings.onHeaderClick compares with this fixed id.
            home |= h.id == 2131296312L;
        }
        assertTrue(phone);
        assertTrue(home);
    }

    @Test
    public void phoneSettingsStoresServerAndRefusesPeriodOutOfRange() {
        PreferenceFragment f = open(PhoneSettings.class);
        // The server key of the screen maps to account 1's server address, which is read back
        // here.
        assertTrue(enter(f, "server", "127.0.0.1"));
        assertEquals("127.0.0.1", MotSettings.Phone.getServerAddr(1));

        // CheckValueRangeListener(30, 3600): refused with the range message, nothing stored.
        assertFalse(enter(f, "register_period", "10"));
        // The refusal toast is help_period formatted with the bounds 30 and 3600.
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.help_period, 30, 3600),
                ShadowToast.getTextOfLatestToast());
        // "0600" is expected to be refused even though 600 lies within 30 to 3600, so the check
        // rejects a leading zero; plain "600" is then accepted and stored as a string.
        assertFalse(enter(f, "register_period", "0600"));
        assertTrue(enter(f, "register_period", "600"));
        assertEquals("600", MotSettings.getSharedPreferences().getString("register_period", null));
    }

    /** The ringtone of a given extension is picked with the system's ringtone picker. */
    @Test
    public void phoneSettingsPicksTheRingtoneOfAnExtension() {
        PreferenceFragment f = open(PhoneSettings.class);
        // Clicking the ringtone entry of extension 1 is expected to start the system ringtone
        // picker for a result.
        f.findPreference("sipringtone_ext_1").performClick(f.getPreferenceScreen());
        org.robolectric.shadows.ShadowActivity screen = shadowOf(f.getActivity());
        Intent picker = screen.getNextStartedActivityForResult().intent;
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        android.net.Uri tone = android.net.Uri.parse("content://media/internal/audio/media/7");
        // The picker's answer carries the chosen Uri in EXTRA_RINGTONE_PICKED_URI; its string form
        // is what is stored for extension 1.
        screen.receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tone.toString(), MotSettings.Phone.getExtraRingtone(1));
    }

    /**
     * The debug log goes on only with the consent ticked; then the app writes its log files, and
     * the delete entry removes them.
     */
    @Test
    public void phoneSettingsDebugLogNeedsConsentAndIsDeleted() throws Exception {
        // Starting from off makes the first click an attempt to turn the log on.
        MotSettings.setOutputDebugLog(false);
        PreferenceFragment f = open(PhoneSettings.class);
        CheckBoxPreference output = (CheckBoxPreference) f.findPreference("outputDebugLog");
        // With the consent box left unticked, OK is expected to leave the log off.
        output.performClick(f.getPreferenceScreen());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MotSettings.outputDebugLog());

        output.performClick(f.getPreferenceScreen());
        android.app.AlertDialog consent = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) consent.findViewById(jp.dranorel.R.id.cbAgree)).setChecked(true);
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MotSettings.outputDebugLog());
        // With the log on, one put should create exactly one log file in LOGDIR, the directory
        // read by reflection below.
        jp.dranorel.LogUtils.put("SIP", "a line");
        java.lang.reflect.Field dir = jp.dranorel.LogUtils.class.getDeclaredField("LOGDIR");
        dir.setAccessible(true);
        // Only names starting with "log_" are counted, so other files in the directory do not
        // affect the counts.
        java.io.FilenameFilter logs = (d, n) -> n.startsWith("log_");
        assertEquals(1, ((java.io.File) dir.get(null)).list(logs).length);

        // Deleting asks for confirmation; the positive button performs it and a done toast
        // follows.
        click(f, "deleteDebugLogs");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((java.io.File) dir.get(null)).list(logs).length);
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.msg_delete_debugLog_done),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactSettingsSetsExtensionLength() {
        PreferenceFragment f = open(ContactSettings.class);
        // A length of 3 makes a three-digit number such as "123" count as an extension, while the
        // four-digit "1234" does not.
        assertTrue(enter(f, "history_showLogWithExtnum_Length", "3"));
        assertTrue(MotSettings.TelHistory.isLogWithExtnum("123"));
        assertFalse(MotSettings.TelHistory.isLogWithExtnum("1234"));
    }

    @Test
    public void selectAppSettingsHidesContactsTab() {
        PreferenceFragment f = open(SelectAppSettings.class);
        CheckBoxPreference tab = (CheckBoxPreference) f.findPreference("showContactTab");
        // Ticking first makes the unticking a real change, so false is written whatever the box
        // started as.
        tab.setChecked(true);
        tab.setChecked(false);
        // The default true means only a stored false passes; the box writes under the key of
        // FunctionMenu.CONTACTS.
        assertFalse(MotSettings.getSharedPreferences().getBoolean(FunctionMenu.CONTACTS.getKey(), true));
    }

    @Test
    public void chatSettingsStoresServerAndRefusesBadAddress() {
        PreferenceFragment f = open(ChatSettings.class);
        // A scheme with no host is refused; host and port are accepted. Only containment of the
        // host is checked on the stored address.
        assertFalse(enter(f, "motchaServer", "https://"));
        assertTrue(enter(f, "motchaServer", "127.0.0.1:8443"));
        assertTrue(MotSettings.MotCha.getServerAddress().contains("127.0.0.1"));
    }

    @Test
    public void cloudSettingsStoresCustomerCode() {
        PreferenceFragment f = open(CloudSettings.class);
        assertTrue(enter(f, "cloud_customerCode", "1234"));
        assertEquals("1234", MotSettings.MiveRo.getCustomerCode());
    }

    @Test
    public void faxSettingsFromChatStoresSmtpServer() {
        PreferenceFragment chat = open(ChatSettings.class);
        // The fax screen is reached from a preference on the chat screen; the intent below carries
        // that preference's fragment name, as its tap would.
        Preference fax = chat.findPreference("fax_preferences");
        Intent sent = new Intent(RuntimeEnvironment.getApplication(), MotSettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fax.getFragment())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        PreferenceFragment f = show(sent, FaxSettings.class);
        assertTrue(enter(f, "fax_smtpServer", "127.0.0.1"));
        assertEquals("127.0.0.1", MotSettings.Fax.getSmtpServer());
    }

    @Test
    public void smartLockAndEntranceSettingsStoreTheirValues() {
        // Each screen is opened in its own MotSettings; the timeout is read back as the number 25.
        assertTrue(enter(open(SmartLockSettings.class), "smartlock_ble_scan_timeout", "25"));
        assertEquals(25, MotSettings.SmartLock.getBLEScanTimeout());
        assertTrue(enter(open(EntranceUnlockSettings.class), "entranceUnlock_call_prefix", "*12"));
        assertEquals("*12", MotSettings.EntranceUnlock.getPrefix());
    }

    @Test
    public void versionInfoShowsTheVersion() {
        PreferenceFragment f = open(VersionInfoFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The version entry's summary is expected to be "ver " followed by the app's version name.
        assertEquals("ver " + DranoRelApp.getVersionName(), f.findPreference("firm_version").getSummary());
    }

    @Test
    public void cooperateAppSettingsManualQrTypeEnablesTheTargetText() {
        PreferenceFragment f = open(CooperateAppSettings.class);
        // Under the stored default type the target text is disabled; choosing value "1" selects
        // MANUAL and enables it.
        assertFalse(f.findPreference("qrcode_targetStr").isEnabled());
        choose(f, "qrcode_type", "1");
        assertEquals(MotSettings.QRCode.Type.MANUAL, MotSettings.QRCode.getType());
        assertTrue(f.findPreference("qrcode_targetStr").isEnabled());
    }

    /**
     * Completing the notice-in-company account sends the push token to the notice server
     * (stubs/servers/notice), which checks the account, and says that it worked.
     */
    @Test
    public void cooperateAppSettingsRegistersWithTheNoticeServer() throws Exception {
        try (jp.mivero.StubServer notice = new jp.mivero.StubServer("notice", "server.py", "NOTICE_PORT",
                "NOTICE_DATA", java.nio.file.Files.createTempDirectory("notice").toString())) {
            // Creates the account taro with password secret on the stub, the account the screen
            // must then authenticate.
            notice.send("/admin/user", "id=taro&pass=secret");
            jp.mivero.StubServer.connectWifi();
            // The push token that the registration is expected to carry to the server.
            MotSettings.setPushToken("token-1");
            PreferenceFragment f = open(CooperateAppSettings.class);
            assertTrue(enter(f, "noticeInCompany_passwd", "secret"));
            assertTrue(enter(f, "noticeInCompany_userId", "taro"));
            // The server address is entered last, after user id and password, and the test then
            // waits for the success toast.
            assertTrue(enter(f, "noticeInCompany_server", notice.url("")));
            String done = DranoRelApp.getInstance().getString(jp.dranorel.R.string.noticeInCompany_msg_auth_success);
            // Polls until the success toast appears, rather than asserting at once.
            jp.mivero.StubServer.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
            // The stub's /admin/state must show that the token reached it.
            assertTrue(notice.get("/admin/state").contains("token-1"));
        }
    }

    /** The privacy policy opens in a web dialog; this build has no terms of service entry. */
    @Test
    public void versionInfoShowsThePrivacyPolicy() {
        PreferenceFragment f = open(VersionInfoFragment.class);
        // This screen is expected to have no terms-of-service entry at all.
        assertNull(f.findPreference("showTermsOfService"));
        click(f, "showPrivacyPolicy");
        android.app.AlertDialog shown = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The dialog's view is a WebView, and the last URL it loaded must be the fragment's
        // privacy policy URL.
        android.webkit.WebView page = (android.webkit.WebView) shadowOf(shown).getView();
        assertEquals(VersionInfoFragment.PRIVACY_POLICY_URL, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void versionInfoInitialisesAllSettings() throws Exception {
        // A stored value whose disappearance shows that the settings were cleared.
        MotSettings.getSharedPreferences().edit().putString("server", "127.0.0.1").commit();
        click(open(VersionInfoFragment.class), "initialize");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // the engine halts first, then the settings are cleared
        jp.dranorel.sipua.EngineTestSupport.await("the settings cleared",
                () -> !MotSettings.getSharedPreferences().contains("server"));
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.msg_after_initialize),
                ShadowToast.getTextOfLatestToast());
        // Initialising goes through the engine, so it is halted again before the next test.
        jp.dranorel.sipua.EngineTestSupport.haltEngine();
    }

    private static void click(PreferenceFragment f, String key) {
        Preference p = f.findPreference(key);
        // Calls the preference's click listener directly, as a tap would reach it, then runs the
        // looper for what it posts.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attendanceSettingsChoosesReminderDays() {
        PreferenceFragment f = open(AttendanceSettings.class);
        jp.dranorel.preference.ui.MultiSelectListPreference days =
                (jp.dranorel.preference.ui.MultiSelectListPreference) f.findPreference("attendance_punchInNoticeDoW");
        // The list's values are the per-day keys; choosing Monday stores that day's flag.
        MotSettings.getSharedPreferences().edit().putBoolean(days.getEntryValues()[1].toString(), true).commit();
        Calendar monday = Calendar.getInstance();
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Monday's flag is set; Tuesday's was never stored in the fresh preferences, so it reads
        // false.
        assertTrue(MotSettings.Attendance.isPunchinNoticeDow(monday));
        monday.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        assertFalse(MotSettings.Attendance.isPunchinNoticeDow(monday));
    }

    @Test
    public void oneTouchKeySettingsFromPhoneStoresKeyType() {
        PreferenceFragment phone = open(PhoneSettings.class);
        Intent sent = new Intent(RuntimeEnvironment.getApplication(), MotSettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, phone.findPreference("settings_onetouchdial").getFragment())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        PreferenceFragment f = show(sent, OnetouchKeySettings.class);
        choose(f, "onetouch_type_1", "manual");
        assertEquals(MotSettings.Phone.OneTouchKey.Type.MANUAL, MotSettings.Phone.getOneTouchKeyType(1));
    }

    @Test
    public void codecSettingsFromPhoneMovesACodecDown() {
        PreferenceFragment phone = open(PhoneSettings.class);
        Intent sent = new Intent(RuntimeEnvironment.getApplication(), MotSettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, phone.findPreference("settings_codecs").getFragment())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        PreferenceFragment f = show(sent, CodecSettings.class);
        // The screen lists the codecs in the order that is used.
        String first0 = String.valueOf(jp.dranorel.codecs.Codecs.getCodecList().get(0).number());
        String second0 = String.valueOf(jp.dranorel.codecs.Codecs.getCodecList().get(1).number());
        final android.widget.AdapterView.AdapterContextMenuInfo first =
                new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0);
        // The menu item's getMenuInfo returns that row, which is how the screen learns which codec
        // to move.
        f.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(jp.dranorel.R.id.menu_movedown) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return first;
            }
        });
        // The stored codec list is space-separated. After moving row 0 down, the first two numbers
        // have swapped places.
        String[] after = MotSettings.Phone.getCodecs().split(" ");
        assertEquals(second0, after[0]);
        assertEquals(first0, after[1]);
    }

    @Test
    public void phoneSettingsReadsThePhoneConfigFromAQrText() {
        PreferenceFragment f = open(PhoneSettings.class);
        String[] lines = new String[16];
        java.util.Arrays.fill(lines, "");
        lines[0] = "sip:201@127.0.0.1";
        lines[1] = "201###x###y###cloudpw###127.0.0.1";
        lines[6] = "201";
        lines[7] = "sippw";
        lines[8] = "127.0.0.1";
        lines[15] = "127.0.0.1";
        // The screen receives the text Base64-encoded, as the reader returns it.
        String qr = java.util.Base64.getEncoder().encodeToString(String.join("\n", lines).getBytes());
        // The QR reader hands its text back to the screen that started it.
        f.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("201", MotSettings.Phone.getUserName(1));
        assertEquals("127.0.0.1", MotSettings.Phone.getServerAddr(1));
        // A text that decodes to a single short line is expected to be refused by importQrData.
        assertFalse(PhoneSettings.importQrData(java.util.Base64.getEncoder().encodeToString("too short".getBytes())));
    }

    /** The menu's import, given a file that is not a settings file, says so and keeps the accounts. */
    @Test
    public void importingANonSettingsFileKeepsTheAccounts() throws Exception {
        // An account value that a failed import must leave untouched.
        MotSettings.getSharedPreferences().edit().putString("username", "201").commit();
        MotSettings act = headers();
        java.io.File picked = new java.io.File(act.getCacheDir(), "photo.jpg");
        // Any bytes that do not form a settings file will do; the .jpg name is only the picked
        // file's name.
        java.nio.file.Files.write(picked.toPath(), "not a settings file".getBytes());
        act.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(jp.dranorel.R.id.importSettings));
        org.robolectric.shadows.ShadowActivity screen = shadowOf(act);
        Intent picker = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        screen.receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        // The expected result is the import error toast, with account 1's user name kept as it
        // was.
        assertEquals(act.getString(jp.dranorel.R.string.settings_profile_import_error), ShadowToast.getTextOfLatestToast());
        assertEquals("201", MotSettings.Phone.getUserName(1));
    }
}
