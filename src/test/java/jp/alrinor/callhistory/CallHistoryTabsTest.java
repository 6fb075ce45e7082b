/*
 * Each test registers MotProvider, opens AlriNor with the history intent and inserts calls through
 * the content resolver. It then cycles the activity through pause, stop, restart, start and resume
 * before reading the screen, and calls settle() after each action so posted work finishes. Views
 * are found by walking the decor view tree. Tabs, the header popup menu and dialogs are driven
 * directly, and the tests assert on title counts, remaining rows, started intents or shown text.
 */
package jp.alrinor.callhistory;

import static jp.dranorel.sipua.EngineTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.Intent;
import android.provider.CallLog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.alrinor.AlriNor;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * The History tab of AlriNor (opened by the call-log type, as the home's TELHISTORY does) splits
 * MotProvider's call log over its four pages: incoming, outgoing, missed (missed, rejected,
 * blocked) and all; clearing a tab deletes only that tab's calls; tapping a call offers the call
 * dialog, which (with calls set to go through the phone app) dials the number with the chosen
 * prefix, or else places a SIP call through CallUtils (MotCallDialog); the menu's "extension
 * calls only" hides calls to longer numbers and shows them again.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTabsTest {

    /**
     * Every call gets a 60-second duration; aCallOfAMinuteShowsOneMinute expects it to be shown as
     * 1m 0s.
     */
    private static void addCall(AlriNor a, String number, int type, long date) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, 60);
        a.getContentResolver().insert(MotProvider.CONTENT_URI_IPCALL_LOG, v);
    }

    @Test
    public void tabsShowTheirCallTypes() throws Exception {
        // The authority given here must be the one MotProvider's URIs use, or the inserts below
        // find no provider.
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        Intent intent = jp.dranorel.DranoRelApp.getShowHistoryIntent();
        ActivityController<AlriNor> c = Robolectric.buildActivity(AlriNor.class, intent).setup();
        AlriNor a = c.get();
        long now = System.currentTimeMillis();
        addCall(a, "0311110001", CallLog.Calls.INCOMING_TYPE, now - 4000);
        addCall(a, "0311110002", CallLog.Calls.OUTGOING_TYPE, now - 3000);
        addCall(a, "0311110003", CallLog.Calls.MISSED_TYPE, now - 2000);
        addCall(a, "0311110004", CallLog.Calls.REJECTED_TYPE, now - 1000);
        c.pause().stop().restart().start().resume();
        settle();

        ViewGroup tabs = a.findViewById(jp.dranorel.R.id.toggleMenu);
        TextView title = a.findViewById(jp.dranorel.R.id.content).findViewById(com.amalgam.R.id.title);
        // Expected suffixes in tab order incoming, outgoing, missed, all: the missed tab holds
        // both the missed and the rejected call, so (2), and "all" holds four.
        String[] expected = {"(1)", "(1)", "(2)", "(4)"};
        int page = 0;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            // Only ToggleButton children are tabs; page counts those alone and indexes expected.
            if (!(tab instanceof android.widget.ToggleButton)) continue;
            tab.setEnabled(true);
            ((android.widget.ToggleButton) tab).setChecked(true);
            settle();
            // The title text doubles as the assertion message, so a failure shows the actual
            // title.
            assertEquals(title.getText().toString(), true, title.getText().toString().endsWith(expected[page]));
            page++;
        }
        // Exactly four tabs must have been visited.
        assertEquals(4, page);
    }

    @Test
    public void clearingTheMissedTabKeepsOtherCalls() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        ActivityController<AlriNor> c = Robolectric.buildActivity(AlriNor.class,
                jp.dranorel.DranoRelApp.getShowHistoryIntent()).setup();
        AlriNor a = c.get();
        long now = System.currentTimeMillis();
        addCall(a, "0311110001", CallLog.Calls.INCOMING_TYPE, now - 4000);
        addCall(a, "0311110002", CallLog.Calls.OUTGOING_TYPE, now - 3000);
        addCall(a, "0311110003", CallLog.Calls.MISSED_TYPE, now - 2000);
        // Blocked is one of the missed tab's types, so that tab holds two calls here.
        addCall(a, "0311110004", CallLog.Calls.BLOCKED_TYPE, now - 1000);
        c.pause().stop().restart().start().resume();
        settle();

        ViewGroup tabs = a.findViewById(jp.dranorel.R.id.toggleMenu);
        List<ToggleButton> buttons = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i) instanceof ToggleButton) buttons.add((ToggleButton) tabs.getChildAt(i));
        }
        // The third ToggleButton, index 2, is the missed tab.
        buttons.get(2).setChecked(true);
        settle();
        // header menu "clear history", then OK
        menu(a, jp.dranorel.R.id.menu_clear_log);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // A query with no selection reads every call that is left: both missed-tab calls must be
        // gone, leaving only the incoming and the outgoing number.
        Cursor left = a.getContentResolver().query(MotProvider.CONTENT_URI_IPCALL_LOG, null, null, null, null);
        List<String> numbers = new ArrayList<>();
        while (left.moveToNext()) numbers.add(left.getString(left.getColumnIndexOrThrow(CallLog.Calls.NUMBER)));
        left.close();
        // Sorting makes the comparison independent of the provider's row order.
        Collections.sort(numbers);
        assertEquals(Arrays.asList("0311110001", "0311110002"), numbers);
    }

    @Test
    public void tappingACallOffersAPhoneCallWithPrefix() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        // ACTION_CALL, asserted below, is the intent that needs the CALL_PHONE permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // MotSettings keeps the preferences it first opened (in this JVM: an earlier test's)
        jp.dranorel.preference.MotSettings.getSharedPreferences().edit().putBoolean("contact_useOtherAppForCall", true).commit();
        ActivityController<AlriNor> c = Robolectric.buildActivity(AlriNor.class,
                jp.dranorel.DranoRelApp.getShowHistoryIntent()).setup();
        AlriNor a = c.get();
        addCall(a, "0312345678", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
        c.pause().stop().restart().start().resume();
        settle();

        ListView calls = null;
        for (View v : allViews(a.getWindow().getDecorView())) {
            // Each tab page can have its own callHistory list; a list with rows is used, and if
            // several have rows, the last one found wins.
            if (v.getId() == jp.dranorel.R.id.callHistory && ((ListView) v).getAdapter().getCount() > 0) calls = (ListView) v;
        }
        // A null view with position 0 and id 0 clicks the first row.
        calls.performItemClick(null, 0, 0);
        settle();
        // The prefix spinner is set to its third entry; the expected tel:1860312345678 is that
        // entry's digits followed by 0312345678.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) dialog.findViewById(jp.dranorel.R.id.prefix)).setSelection(2);
        settle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1860312345678", call.getDataString());
    }

    /** A call with a device contact's number shows the contact's name, in the history and in the favourites. */
    @Test
    public void aContactsNumberShowsItsNameInHistoryAndFavourites() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        jp.alrinor.FakeContactsProvider contacts =
                Robolectric.setupContentProvider(jp.alrinor.FakeContactsProvider.class, "com.android.contacts");
        contacts.addContact(5, "lk5", "Sato Taro", "Sato Taro", false);
        // The data row holds the number as data1, 3 (Phone.TYPE_WORK) as data2 and a null label as
        // data3.
        contacts.addData(5, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "0355551111", 3, null);
        jp.alrinor.provider.MotDBUtils.updateContact(RuntimeEnvironment.getApplication(),
                android.provider.ContactsContract.Contacts.getLookupUri(5, "lk5"), null);
        ActivityController<AlriNor> c = Robolectric.buildActivity(AlriNor.class,
                jp.dranorel.DranoRelApp.getShowHistoryIntent()).setup();
        AlriNor a = c.get();
        addCall(a, "0355551111", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis());
        c.pause().stop().restart().start().resume();
        settle();
        assertEquals(true, showsText(a.getWindow().getDecorView(), "Sato Taro"));

        ((android.widget.TabHost) a.findViewById(jp.dranorel.R.id.tabhost)).setCurrentTabByTag(AlriNor.TAB_ID_FAVORITE);
        settle();
        // dataList is read after switching to the favourites tab just above.
        ListView favourites = a.findViewById(jp.dranorel.R.id.dataList);
        boolean listed = false;
        for (int i = 0; i < favourites.getAdapter().getCount(); i++) {
            // getView with a null convertView builds each row, so rows not currently on screen are
            // checked too.
            listed |= showsText(favourites.getAdapter().getView(i, null, favourites), "Sato Taro");
        }
        assertEquals(true, listed);
    }

    @Test
    public void aCallOfAMinuteShowsOneMinute() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        ActivityController<AlriNor> c = Robolectric.buildActivity(AlriNor.class,
                jp.dranorel.DranoRelApp.getShowHistoryIntent()).setup();
        AlriNor a = c.get();
        addCall(a, "0311110001", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
        c.pause().stop().restart().start().resume();
        settle();

        ListView calls = null;
        for (View view : allViews(a.getWindow().getDecorView())) {
            if (view.getId() == jp.dranorel.R.id.callHistory && ((ListView) view).getAdapter().getCount() > 0) calls = (ListView) view;
        }
        // The 60 seconds set by addCall must appear as 1m 0s in the row.
        assertEquals(true, showsText(calls.getAdapter().getView(0, null, calls), "1m 0s"));
    }

    /**
     * Needs an exact match of a TextView's whole text, not a substring.
     */
    private static boolean showsText(View root, String text) {
        for (View v : allViews(root)) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        }
        return false;
    }

    private static void menu(AlriNor a, int id) throws InterruptedException {
        ((TitleHeaderView) a.findViewById(jp.dranorel.R.id.header)).showPopupMenu();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Every item with the id is clicked, not only the first; settle runs once after the
            // loop.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, i);
            }
        }
        settle();
    }

    @Test
    public void extensionCallsOnlyToggle() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        ActivityController<AlriNor> c = Robolectric.buildActivity(AlriNor.class,
                jp.dranorel.DranoRelApp.getShowHistoryIntent()).setup();
        AlriNor a = c.get();
        addCall(a, "201", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 1000);
        addCall(a, "0311110001", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
        c.pause().stop().restart().start().resume();
        settle();
        // the "all" tab (the last one)
        ViewGroup tabs = a.findViewById(jp.dranorel.R.id.toggleMenu);
        ((ToggleButton) tabs.getChildAt(tabs.getChildCount() - 2)).setChecked(true);
        settle();
        // The "all" tab is reached at index childCount - 2 above; its title counts both calls.
        TextView title = a.findViewById(jp.dranorel.R.id.content).findViewById(com.amalgam.R.id.title);
        assertEquals(title.getText().toString(), true, title.getText().toString().endsWith("(2)"));

        // 201 has three digits and the other number ten; the first toggle hides the longer one,
        // taking the count from 2 to 1, and the second brings it back.
        menu(a, jp.dranorel.R.id.menu_display_mode);
        assertEquals(title.getText().toString(), true, title.getText().toString().endsWith("(1)"));
        menu(a, jp.dranorel.R.id.menu_display_mode);
        assertEquals(title.getText().toString(), true, title.getText().toString().endsWith("(2)"));
    }

    @Test
    public void tappingACallPlacesASipCall() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        // Grants the permissions that PermissionUtils lists for calls made in the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                jp.dranorel.PermissionUtils.getMotCallRequiredPermissions(false));
        // With the phone app turned off for calls, confirming the dialog is expected to start
        // MotCallDialog for a result instead of ACTION_CALL.
        jp.dranorel.preference.MotSettings.getSharedPreferences().edit().putBoolean("contact_useOtherAppForCall", false).commit();
        ActivityController<AlriNor> c = Robolectric.buildActivity(AlriNor.class,
                jp.dranorel.DranoRelApp.getShowHistoryIntent()).setup();
        AlriNor a = c.get();
        addCall(a, "0312345678", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
        c.pause().stop().restart().start().resume();
        settle();

        for (View v : allViews(a.getWindow().getDecorView())) {
            if (v.getId() == jp.dranorel.R.id.callHistory && ((ListView) v).getAdapter().getCount() > 0) {
                ((ListView) v).performItemClick(null, 0, 0);
            }
        }
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The call screen is started for a result, so it is read with
        // getNextStartedActivityForResult.
        Intent call = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(jp.dranorel.sipua.ui.MotCallDialog.class.getName(), call.getComponent().getClassName());
        assertEquals("0312345678", call.getStringExtra("callTo"));
    }

    /**
     * Depth-first in pre-order with the root first, so a view is listed before its children.
     */
    private static List<View> allViews(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(allViews(((ViewGroup) v).getChildAt(i)));
        }
        return all;
    }
}
