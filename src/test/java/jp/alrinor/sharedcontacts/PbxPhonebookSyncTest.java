/*
 * These Robolectric tests serve the ENTRIES JSON from a StubServer at /stub/phonebook, start a PBX
 * phonebook sync with sync() against a phonebook2.cgi URL that names the phonebook type, and read
 * the result back through MotDBUtils and AlriNor's Shared tab. The second test registers two SIP
 * accounts against SIPp registrars, and only the secondary account's HTTP port reaches the stub,
 * so its data can come only from that account. runStartedService and clickText are package-visible
 * and are also used by CloudPhonebookTest.
 */
package jp.alrinor.sharedcontacts;

import static jp.dranorel.sipua.EngineTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.alrinor.AlriNor;
import jp.mivero.StubServer;
import jp.alrinor.data.SharedContactData;
import jp.alrinor.service.AlriNorIntentService;
import jp.alrinor.provider.MotDBUtils;
import jp.dranorel.sipua.provider.MotProvider;

/**
 * The PBX phonebook sync (AlriNorIntentService's SYNC_PBX_CONTACTS action) reads the PBX's
 * CSV by its phonebook type: column order and character code differ between the SAXA (EUC-JP,
 * with short and one-touch numbers) and CTI (UTF-8) types; rows without a dialable number are
 * skipped, quoted fields keep their commas; the Shared tab then lists the synced contacts, its
 * search filters them, and a contact's menu opens its details. With two registered accounts the
 * Shared tab's sync asks which account's PBX to read.
 */
@RunWith(RobolectricTestRunner.class)
public class PbxPhonebookSyncTest {

    /**
     * "%s" takes the phonebook type. The second entry's name holds a comma, and the third has
     * "none" as its phone and no short or one-touch keys; both tests expect two synced rows, so
     * the third entry is dropped.
     */
    private static final String ENTRIES = "{\"type\":\"%s\",\"entries\":["
            + "{\"id\":\"1\",\"name\":\"山田 太郎\",\"phonetic\":\"ﾔﾏﾀﾞ ﾀﾛｳ\",\"phone\":\"03-1234-5678\",\"short\":\"10\",\"onetouch\":\"1\"},"
            + "{\"id\":\"2\",\"name\":\"Sales, 2F\",\"phonetic\":\"\",\"phone\":\"201\",\"short\":\"\",\"onetouch\":\"\"},"
            + "{\"id\":\"3\",\"name\":\"Nobody\",\"phonetic\":\"\",\"phone\":\"none\"}]}";

    /**
     * Returns the first entry with that exact display name; otherwise it fails with the number of
     * rows synced, so the failure shows how much did arrive.
     */
    private static SharedContactData byName(List<SharedContactData> list, String name) {
        for (SharedContactData d : list) {
            if (name.equals(d.getDisplayName())) return d;
        }
        throw new AssertionError(name + " not synced: " + list.size() + " rows");
    }

    /** What Receiver does on a PBX phonebook notice: AlriNorIntentService syncs from the URI. */
    private static void sync(String uri) throws Exception {
        // This call only starts the service; runStartedService then runs the job it started.
        AlriNorIntentService.getPBXContacts(uri);
        runStartedService();
    }

    /** Runs the AlriNorIntentService job the app last started. */
    static void runStartedService() throws Exception {
        // Takes the oldest started intent not yet taken from the shadow application and builds the
        // service with it, with flags 0 and start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        AlriNorIntentService service = Robolectric.buildIntentService(AlriNorIntentService.class, started)
                .create().startCommand(0, 1).get();
        // the IntentService works on its own thread and stops itself when done
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void phonebookIsReadByType() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        // try-with-resources closes the stub before the Shared tab part runs, so that part uses
        // only what is already stored.
        try (StubServer pbx = new StubServer("pbxweb", "PBXWEB_PORT")) {
            pbx.send("/stub/phonebook", String.format(ENTRIES, "saxa"), "Content-Type", "application/json");
            // The type in the URL, here saxa, must match the "type" in the served JSON.
            sync(pbx.url("/cgi-bin/phonebook2.cgi?mode=3&cid=0000&uid=200&type=saxa"));
            List<SharedContactData> list = MotDBUtils.getSharedContactList((String) null, null);
            assertEquals(2, list.size());
            SharedContactData yamada = byName(list, "山田 太郎");
            // The served "03-1234-5678" is stored as "0312345678", without hyphens.
            assertEquals("0312345678", yamada.getPhoneNum(0));
            assertEquals("10", yamada.getShortNum(0));
            assertEquals("1", yamada.getOnetouchNum(0));
            // The comma inside "Sales, 2F" stays part of the name instead of splitting the field.
            assertEquals("201", byName(list, "Sales, 2F").getPhoneNum(0));

            pbx.send("/stub/phonebook", String.format(ENTRIES, "cti"), "Content-Type", "application/json");
            sync(pbx.url("/cgi-bin/phonebook2.cgi?mode=3&cid=0000&uid=200&type=cti"));
            list = MotDBUtils.getSharedContactList((String) null, null);
            // Still two rows after the second sync, so the CTI sync replaced the SAXA rows instead
            // of adding to them.
            assertEquals(2, list.size());
            yamada = byName(list, "山田 太郎");
            assertEquals("0312345678", yamada.getPhoneNum(0));
            // With the CTI type the same entry keeps its number but has no short number.
            assertNull(yamada.getShortNum(0));
        }

        // the Shared tab lists what was synced
        AlriNor a = Robolectric.buildActivity(AlriNor.class,
                new Intent(Intent.ACTION_VIEW).setType(AlriNor.TAB_ID_SHARED_CONTACTS)).setup().get();
        // settle() lets the tab's list load before its rows are read.
        settle();
        ListView list = a.findViewById(jp.dranorel.R.id.contactList);
        List<String> names = names(list);
        assertTrue(names.toString(), names.contains("山田 太郎"));
        assertTrue(names.toString(), names.contains("Sales, 2F"));

        // the search filters the list; a long press on the search button clears it
        ((TextView) a.findViewById(jp.dranorel.R.id.searchText)).setText("sales");
        a.findViewById(jp.dranorel.R.id.searchButton).performClick();
        settle();
        // The filtered list holds a row whose dispName is "S" before the one match, and the
        // lowercase "sales" finds "Sales, 2F".
        assertEquals(java.util.Arrays.asList("S", "Sales, 2F"), names(list));
        a.findViewById(jp.dranorel.R.id.searchButton).performLongClick();
        settle();
        // After the long press the list equals the names read before filtering, so indexOf below
        // gives the right adapter position.
        assertEquals(names, names(list));

        // long press, "Details": the shared contact's screen with its number
        View row = list.getAdapter().getView(names.indexOf("山田 太郎"), null, list);
        row.performLongClick();
        settle();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        clickText(menu, a.getString(jp.dranorel.R.string.contactlist_contact_menu_show));
        settle();
        View details = a.findViewById(jp.dranorel.R.id.root);
        assertEquals("山田 太郎", ((TextView) details.findViewById(jp.dranorel.R.id.displayName)).getText().toString());
        ListView numbers = details.findViewById(jp.dranorel.R.id.view);
        // The details screen lists one number for this contact.
        assertEquals(1, numbers.getAdapter().getCount());
    }

    /** Account idx registers at a registrar of its own; its PBX web server is at httpPort. */
    private static org.dratevan.sip.SippPeer account(int idx, int httpPort) throws Exception {
        org.dratevan.sip.SippPeer registrar = org.dratevan.sip.SippPeer.start("reg.xml", org.dratevan.sip.SippPeer.freePort(),
                "-deadcall_wait", "0", "-key", "user", "1001", "-key", "pass", "1001", "-key", "realm", "127.0.0.1",
                "-key", "qopparam", "");
        jp.dranorel.preference.MotSettings.Phone.setAccountData(idx, "1001", "1001", "127.0.0.1");
        jp.dranorel.preference.MotSettings.Phone.setDomain(idx, "127.0.0.1");
        jp.dranorel.preference.MotSettings.Phone.setSipProtocol(idx, "udp");
        jp.dranorel.preference.MotSettings.Phone.setSipPort(idx, registrar.port);
        jp.dranorel.preference.MotSettings.Phone.setAccountEnable(idx, true);
        jp.dranorel.preference.MotSettings.Phone.setHttpProtocol(idx, "http");
        jp.dranorel.preference.MotSettings.Phone.setHttpPort(idx, httpPort);
        return registrar;
    }

    @Test
    public void syncAsksWhichAccountWhenTwoAreRegistered() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        // The primary account's HTTP port is a fresh free port with no server behind it, while the
        // secondary's is the stub's, so only picking the secondary account can load the phonebook.
        try (StubServer pbx = new StubServer("pbxweb", "PBXWEB_PORT");
             org.dratevan.sip.SippPeer primary = account(1, org.dratevan.sip.SippPeer.freePort());
             org.dratevan.sip.SippPeer secondary = account(3, pbx.port)) {
            pbx.send("/stub/phonebook", String.format(ENTRIES, "saxa"), "Content-Type", "application/json");
            // The shared contact type is set to pbx before the tab is opened, so the tab's sync
            // reads a PBX.
            jp.dranorel.preference.MotSettings.getSharedPreferences().edit().putBoolean("on", true)
                    .putString("contact_sharedContactType", "pbx").commit();
            jp.dranorel.NetworkMonitor.registerCallback();
            StubServer.connectWifi();
            // the phone's engine, as the app runs it, registers both accounts
            jp.dranorel.sipua.ui.Receiver.engine().register();
            // The test waits until the secondary UA is active, so both accounts are registered
            // before the dialog is expected to list two.
            jp.dranorel.sipua.EngineTestSupport.await("both registrations",
                    () -> jp.dranorel.sipua.ui.Receiver.engine().getActiveSecondaryUa() != null);
            AlriNor a = Robolectric.buildActivity(AlriNor.class,
                    new Intent(Intent.ACTION_VIEW).setType(AlriNor.TAB_ID_SHARED_CONTACTS)).setup().get();
            settle();

            // the Shared tab's "sync": a dialog offers both accounts; the secondary one is picked
            ((jp.dranorel.sipua.ui.TitleHeaderView) a.findViewById(jp.dranorel.R.id.header)).showPopupMenu();
            // Finds the sync item by id in the header's popup menu and clicks it.
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == jp.dranorel.R.id.menu_reload) {
                    menu.performItemClick(null, i, i);
                }
            }
            // Waits for the account dialog fragment to exist, then settles so the AlertDialog it
            // shows is the latest dialog.
            jp.dranorel.sipua.EngineTestSupport.await("the account dialog",
                    () -> a.getSupportFragmentManager().findFragmentByTag("accountSelect") != null);
            settle();
            android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertEquals(a.getString(jp.dranorel.R.string.dialog_title_select_account),
                    shadowOf(dialog).getTitle().toString());
            assertEquals(2, dialog.getListView().getAdapter().getCount());
            // Position 1 of the two entries is the secondary account.
            dialog.getListView().performItemClick(null, 1, 1);
            // Two rows are the ENTRIES rows left after the one without a number is dropped, and
            // they can only have come through the secondary account's port.
            jp.dranorel.sipua.EngineTestSupport.await("the secondary account's phonebook",
                    () -> MotDBUtils.getSharedContactList((String) null, null).size() == 2);
        } finally {
            // Resources in try-with-resources close before this block runs, so the registrars and
            // the stub are already stopped when the engine is halted.
            jp.dranorel.sipua.EngineTestSupport.haltEngine();
        }
    }

    /**
     * Reads each row's dispName in adapter order, inflating every row with a null convertView, so
     * header rows appear too.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            names.add(((TextView) v.findViewById(jp.dranorel.R.id.dispName)).getText().toString());
        }
        return names;
    }

    /**
     * Works like FavoriteRankingTest's copy: depth-first, it clicks the parent of the first
     * TextView with the text, and a false result lets the search move on to later children.
     */
    static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return ((View) v.getParent()).performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (clickText(g.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
