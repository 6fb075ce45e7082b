/*
 * Robolectric tests of the lite main activity: the hotel directory filled from the hotel stub
 * cloud, the dial pad calling and redialling through a sipp peer, the dial pad's contacts tab, and
 * the call history built from rows inserted straight into the app's call-log provider. Stubs are
 * created only inside the tests that need them, and the teardown halts the engine and closes
 * whichever of sipp and the stub server was started. Most steps change the screen with
 * onMenuSelected or a click, then idle the main looper or poll with a time limit before looking at
 * views. Private helpers walk the view tree, pick the next call-screen intent, read the last
 * directory row and wait for a title.
 */
package jp.obdafen;

import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import android.database.Cursor;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.brariro.utils.HotelDBUtils;
import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.CallUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;
import jp.mivero.StubServer;
import jp.obdafen.data.HotelContact;

@RunWith(RobolectricTestRunner.class)
public class LiteMainActivityTest {
    private StubServer server;
    /**
     * Either field stays null in tests that do not start it, which is why teardown checks both.
     */
    private SippPeer sipp;

    @After
    public void stopHotelCloud() throws Exception {
        haltEngine();
        if (sipp != null) {
            sipp.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The lite home, started by intent with a stored login, checks it against the hotel cloud and
     * refreshes the hotel directory from it; the directory's search box filters the contacts by
     * kana the cloud gives in half-width katakana, by name in any case, and the title counts what
     * is shown.
     */
    @Test
    public void directorySearch_filtersByWidenedKanaAndName() throws Exception {
        // Created inside the test, so the stub exists only for the tests that need the cloud.
        server = new StubServer("hotel", "HOTEL_PORT");
        // Port -1 is the scheme's default: the JVM's connections to that https host go through the
        // stub as a proxy, and the stub's certificate is saved among the app's trusted ones.
        server.takeHttps("www.tenant-cloud.example", -1);
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.ObdaFen.PREF_CLIENT_CODE, "H100")
                .putString(MotSettings.ObdaFen.PREF_LOGIN_ID, "front")
                .putString(MotSettings.ObdaFen.PREF_LOGIN_PWD, "pass1")
                .commit();
        MotSettings.ObdaFen.setLoginSuccess(true);
        StubServer.connectWifi();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiteMainActivity.class);
        LiteMainActivity activity = Robolectric.buildActivity(LiteMainActivity.class, intent).setup().get();
        // Polls for up to 15 seconds until the directory database holds at least four contacts,
        // the number the title must then count; on timeout the title assertion reports it.
        long end = System.currentTimeMillis() + 15000;
        while (HotelDBUtils.getHotelContacts().size() < 4 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        activity.onMenuSelected(AppFunctionMenu.LiteMenu.CONTACTS);
        ShadowLooper.idleMainLooper();
        // With no search text the title counts every directory row.
        assertEquals("All contacts (4)", activity.getTitle().toString());

        EditText search = activity.findViewById(R.id.searchText);
        // The search is typed in full-width katakana while the cloud's kana are half-width;
        // exactly one contact must match.
        search.setText("ルームサービス");
        // The filtered title arrives through the main looper, so it is waited for; waitForTitle
        // returns quietly on timeout and the next assertion reports it.
        waitForTitle(activity, "Search results (1)");
        assertEquals("Search results (1)", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.contactList);
        // With a single result the last row is also the only row, the contact with number 102.
        assertEquals("102", lastContact(list).getTelNumber());

        // Clearing the text must bring back all four contacts.
        search.setText("");
        waitForTitle(activity, "All contacts (4)");
        assertEquals("All contacts (4)", activity.getTitle().toString());

        // A lower-case name fragment must match exactly one contact, number 203.
        search.setText("spa");
        waitForTitle(activity, "Search results (1)");
        assertEquals("203", lastContact(list).getTelNumber());
    }

    /**
     * The lite app's dial pad calls the typed number on the account registered on sipp; after
     * the call, a long press on the call button redials the last number from the call log.
     */
    @Test
    public void dialPadCallsAndRedials() throws Exception {
        // sipp both registers and answers (reg_uas_call.xml); -mi and -mp put its media on
        // loopback at a second free port and -rtp_echo sends received audio back.
        int port = SippPeer.freePort();
        sipp = SippPeer.start("reg_uas_call.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(SippPeer.freePort()), "-rtp_echo");
        // The account is set up with the sipp port, and registration is awaited before the
        // activity is built.
        EngineTestSupport.setUpAccount(port);
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());

        LiteMainActivity activity = Robolectric.buildActivity(LiteMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiteMainActivity.class)).setup().get();
        activity.onMenuSelected(AppFunctionMenu.LiteMenu.PHONE);
        ShadowLooper.idleMainLooper();
        // The digits are pressed in the order 2, 0, 1, giving the number 201 checked next.
        for (int id : new int[] {R.id.btn_dial_2, R.id.btn_dial_0, R.id.btn_dial_1}) {
            activity.findViewById(id).performClick();
        }
        assertEquals("201", ((EditText) activity.findViewById(R.id.etCallTo)).getText().toString());
        activity.findViewById(R.id.call_button).performClick();
        // The call button only starts the call-screen activity; the test builds that activity from
        // the started intent itself.
        Robolectric.buildActivity(MotCallDialog.class, nextCall(activity)).setup();
        // Waits until the user agent is in a call, i.e. sipp has answered.
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        CallUtils.hangupCall(CallConnectionManager.getMotCallUa());
        // After hanging up, waits until the call-log provider holds at least one row, because the
        // redial below reads the last number from that log.
        await("the call log", () -> {
            try (Cursor c = activity.getContentResolver().query(MotProvider.CONTENT_URI_IPCALL_LOG, null, null, null, null)) {
                return c.getCount() > 0;
            }
        });

        // The long press must start another call screen whose callTo is the same 201.
        activity.findViewById(R.id.call_button).performLongClick();
        assertEquals("201", nextCall(activity).getStringExtra("callTo"));
    }

    /**
     * The contacts tab under the lite app's dial pad opens the hotel directory.
     */
    @Test
    public void dialPadContactsTabOpensTheDirectory() {
        // No stub is started here; finding the directory's list view after the tab click is the
        // whole check.
        LiteMainActivity activity = Robolectric.buildActivity(LiteMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiteMainActivity.class)).setup().get();
        activity.onMenuSelected(AppFunctionMenu.LiteMenu.PHONE);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.tab_pbook).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.contactList));
    }

    /**
     * The lite app's history lists the call log by tab (all calls, one call type); deleting a call
     * from its long-press menu removes it from the log.
     */
    @Test
    public void historyTabsListAndDeleteACall() throws Exception {
        // Registers MotProvider under its authority, so the rows inserted here and the lists the
        // activity reads come from the same provider.
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        ContentResolver log = RuntimeEnvironment.getApplication().getContentResolver();
        long now = System.currentTimeMillis();
        // One call of each type, numbered ...0, ...1 and ...2, dated one second apart with the
        // first one newest.
        int[] types = {CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.MISSED_TYPE};
        for (int i = 0; i < types.length; i++) {
            ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, "031111000" + i);
            v.put(CallLog.Calls.TYPE, types[i]);
            v.put(CallLog.Calls.DATE, now - 1000 * i);
            log.insert(MotProvider.CONTENT_URI_IPCALL_LOG, v);
        }
        LiteMainActivity activity = Robolectric.buildActivity(LiteMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiteMainActivity.class)).setup().get();
        activity.onMenuSelected(AppFunctionMenu.LiteMenu.TELHISTORY);
        List<ListView> lists = new ArrayList<>();
        // the open tab (all calls) and the one beside it (one call type)
        await("the call lists", () -> {
            lists.clear();
            collectLists(activity.getWindow().getDecorView(), lists);
            return lists.size() == 2 && lists.get(0).getAdapter().getCount() == 3;
        });
        // The neighbouring tab shows one call type, so one of the three calls.
        assertEquals(1, lists.get(1).getAdapter().getCount());

        ListView all = lists.get(0);
        View row = all.getChildAt(0);
        // The long-press listener is invoked directly for the first row.
        all.getOnItemLongClickListener().onItemLongClick(all, row, 0, 0);
        // the menu shows once the contact lookup of the number is done
        await("the call's menu", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // Gathers every view of the popup so the Delete label can be found wherever it is nested.
        List<View> items = new ArrayList<>();
        collectViews(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), items);
        // The click goes to the label's parent view, not to the text view itself.
        for (View item : items) {
            if (item instanceof TextView && "Delete".contentEquals(((TextView) item).getText())) {
                ((View) item.getParent()).performClick();
            }
        }
        // Idles so the confirmation dialog is shown, then confirms it with its positive button.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the delete", () -> "Deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast confirms the delete, two of the three inserted rows remain.
        try (Cursor c = log.query(MotProvider.CONTENT_URI_IPCALL_LOG, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }

    /**
     * Keeps the views with id callHistory in depth-first tree order, the order the test above
     * relies on to tell the open tab's list from its neighbour's.
     */
    private static void collectLists(View v, List<ListView> lists) {
        List<View> all = new ArrayList<>();
        collectViews(v, all);
        for (View view : all) {
            if (view.getId() == R.id.callHistory) {
                lists.add((ListView) view);
            }
        }
    }

    /**
     * Depth-first walk that adds the root first and each parent before its children.
     */
    private static void collectViews(View v, List<View> all) {
        all.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectViews(((ViewGroup) v).getChildAt(i), all);
            }
        }
    }

    /**
     * Pops started intents until one targets MotCallDialog, skipping any others; returns null when
     * none is left.
     */
    private static Intent nextCall(LiteMainActivity activity) {
        Intent call = shadowOf(activity).getNextStartedActivity();
        while (call != null && !MotCallDialog.class.getName().equals(call.getComponent().getClassName())) {
            call = shadowOf(activity).getNextStartedActivity();
        }
        return call;
    }

    /**
     * Reads the adapter's last item; the test calls it only when one search result is shown.
     */
    private static HotelContact lastContact(ListView list) {
        Object item = list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        return (HotelContact) item;
    }

    /**
     * Waits up to 10 seconds, idling the main looper every 20 ms; it does not fail on timeout,
     * leaving that to the caller's assertion.
     */
    private static void waitForTitle(LiteMainActivity activity, String title) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!title.equals(activity.getTitle().toString()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
