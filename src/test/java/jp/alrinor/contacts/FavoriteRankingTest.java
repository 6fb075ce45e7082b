/*
 * These Robolectric tests fill the call log kept by MotProvider through addCall, open AlriNor on
 * its Favorite tab and read the rendered rows of the dataList ListView. The first test collects
 * the callCountView texts to check how many numbers are ranked and in what order. The other two
 * find the row with a non-empty count, long-press it and act through its popup menu, so they need
 * that row to be there. clickText finds a menu entry by its label and clicks it. Each test grants
 * its permissions and registers MotProvider itself before any call is added, because addCall
 * writes through that provider.
 */
package jp.alrinor.contacts;

import static jp.dranorel.sipua.EngineTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListAdapter;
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
import jp.dranorel.sipua.provider.MotProvider;

/**
 * The Favorite tab lists the starred contacts, and ranks the peers of outgoing calls by how often they were called, at most 12,
 * and shows each one's call count; incoming calls do not count. A ranked number's menu opens its
 * outgoing call history (CallPeerHistoryFragment), and its "delete" removes its outgoing calls only.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteRankingTest {

    @Test
    public void mostCalledNumbersAreRanked() throws Exception {
        // Permissions are granted before any provider or activity is set up, so the activity built
        // below already has them when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        // MotProvider is registered under this authority so that addCall's inserts into
        // CONTENT_URI_IPCALL_LOG reach it; the first addCall must come after this line.
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        // Every call time below is an offset back from this one base, so all calls lie in the
        // past.
        long now = System.currentTimeMillis();
        // number 0301000000+n is called n times (n = 1..13); 0309999999 only calls in
        for (int n = 1; n <= 13; n++) {
            // For n = 5 the number is "03010000" + "05" = "0301000005", called at now-5000 down to
            // now-5004; k is subtracted so that one number's calls get distinct times. In all,
            // 1+2+…+13 = 91 outgoing rows.
            for (int k = 0; k < n; k++) {
                addCall("03010000" + String.format("%02d", n), CallLog.Calls.OUTGOING_TYPE, now - n * 1000 - k);
            }
        }
        // Twenty incoming calls is more than the 13 of the most-called outgoing number, so if
        // incoming calls were counted this number would rank first and the first count would not
        // read 13.
        for (int k = 0; k < 20; k++) {
            addCall("0309999999", CallLog.Calls.INCOMING_TYPE, now - k);
        }

        // a starred device contact, as the app's contact table holds it after a sync
        jp.alrinor.FakeContactsProvider p = Robolectric.setupContentProvider(jp.alrinor.FakeContactsProvider.class, "com.android.contacts");
        // The id 5 and lookup key "lk5" must match the getLookupUri call below, which builds the
        // URI that updateContact is given.
        p.addContact(5, "lk5", "Star Person", "Star Person", true);
        p.addData(5, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "0355551111", 2, null);
        jp.alrinor.provider.MotDBUtils.updateContact(RuntimeEnvironment.getApplication(),
                android.provider.ContactsContract.Contacts.getLookupUri(5, "lk5"), null);

        // The intent's type selects the tab to open; setup() takes the activity through create,
        // start and resume.
        AlriNor a = Robolectric.buildActivity(AlriNor.class,
                new Intent(Intent.ACTION_VIEW).setType(AlriNor.TAB_ID_FAVORITE)).setup().get();
        // The list is read only after settle(), so the rows reflect the work queued during setup.
        settle();

        ListView list = a.findViewById(jp.dranorel.R.id.dataList);
        ListAdapter adapter = list.getAdapter();
        List<String> counts = new ArrayList<>();
        boolean starred = false;
        // getView with a null convertView inflates each row on its own, so every adapter position
        // is checked, not just rows laid out on screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            // starred is OR-ed across rows, so one matching row is enough; every row must have a
            // targetView, or the cast and getText fail.
            starred |= "Star Person".equals(((TextView) v.findViewById(jp.dranorel.R.id.targetView)).getText().toString());
            TextView count = v.findViewById(jp.dranorel.R.id.callCountView);
            // Rows with no visible, non-empty count add nothing here, so the starred contact's row
            // is left out and counts keeps only ranked rows, in list order.
            if (count != null && count.getVisibility() == View.VISIBLE && count.length() > 0) {
                counts.add(count.getText().toString());
            }
        }
        assertEquals(true, starred);
        // Thirteen numbers were called but only twelve are listed; since the counts run from 13
        // down to 2, the number called once is the one dropped.
        assertEquals(12, counts.size());
        // The first ranked row must be 0301000013 with 13 calls, and the twelfth 0301000002 with
        // 2, so the list runs from most to fewest calls.
        assertEquals(a.getString(jp.dranorel.R.string.favoritelist_call_count, 13), counts.get(0));
        assertEquals(a.getString(jp.dranorel.R.string.favoritelist_call_count, 2), counts.get(11));
    }

    /**
     * Writes one call to MotProvider's IP call log, not the system call log, using CallLog.Calls
     * column names with a fixed 30-second duration.
     */
    private static void addCall(String number, int type, long date) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, 30);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MotProvider.CONTENT_URI_IPCALL_LOG, v);
    }

    @Test
    public void rankedNumberShowsItsOutgoingHistory() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        long now = System.currentTimeMillis();
        for (int k = 0; k < 3; k++) {
            addCall("0312340000", CallLog.Calls.OUTGOING_TYPE, now - 10000 - k);
        }
        // The incoming call is the newest for this number, so a history that included incoming
        // calls would show 4 rows, not 3.
        addCall("0312340000", CallLog.Calls.INCOMING_TYPE, now);
        AlriNor a = Robolectric.buildActivity(AlriNor.class,
                new Intent(Intent.ACTION_VIEW).setType(AlriNor.TAB_ID_FAVORITE)).setup().get();
        settle();

        // long press on the ranked number, then "Call history" in its menu
        ListView list = a.findViewById(jp.dranorel.R.id.dataList);
        View row = null;
        // The loop stops at the first row with a count; if no row has one, row stays null and the
        // long press below throws.
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
            View v = list.getAdapter().getView(i, null, list);
            // No null check here, unlike the first test, so every row must contain a
            // callCountView.
            if (((TextView) v.findViewById(jp.dranorel.R.id.callCountView)).length() > 0) row = v;
        }
        row.performLongClick();
        settle();
        // The long press opens a popup window, and its content view holds the menu entries.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        clickText(menu, a.getString(jp.dranorel.R.string.popmenu_show_history));
        settle();

        ListView history = a.findViewById(jp.dranorel.R.id.historyView);
        // Three rows means the three outgoing calls at now-10000 to now-10002; the incoming call
        // at now is not listed.
        assertEquals(3, history.getAdapter().getCount());
    }

    @Test
    public void deletingARankedNumbersLogsKeepsItsIncomingCalls() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        long now = System.currentTimeMillis();
        addCall("0312340000", CallLog.Calls.OUTGOING_TYPE, now - 2000);
        addCall("0312340000", CallLog.Calls.OUTGOING_TYPE, now - 1000);
        addCall("0312340000", CallLog.Calls.INCOMING_TYPE, now);
        AlriNor a = Robolectric.buildActivity(AlriNor.class,
                new Intent(Intent.ACTION_VIEW).setType(AlriNor.TAB_ID_FAVORITE)).setup().get();
        settle();

        // long press on the ranked number, "Delete", then the confirmation
        ListView list = a.findViewById(jp.dranorel.R.id.dataList);
        // The loop does not stop at a match; with only one number called out, only one row is
        // long-pressed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(jp.dranorel.R.id.callCountView)).length() > 0) v.performLongClick();
        }
        settle();
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                a.getString(jp.dranorel.R.string.popmenu_delete));
        settle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the confirmation dialog carries out the delete, and settle() lets
        // it finish before the provider is queried.
        settle();

        // With no projection or selection, the query returns every row left in the IP call log.
        android.database.Cursor left = a.getContentResolver().query(MotProvider.CONTENT_URI_IPCALL_LOG, null, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        // The one row left is the incoming call, so the delete removed both outgoing calls, at
        // now-2000 and now-1000.
        assertEquals(CallLog.Calls.INCOMING_TYPE, left.getInt(left.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
        left.close();
    }

    /**
     * Searches the view tree depth first and clicks the parent of the first TextView whose text
     * matches, because the menu row's container takes the click. It returns performClick's result,
     * so a parent with no click listener gives false and the search goes on to later children.
     */
    private static boolean clickText(View v, String text) {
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
