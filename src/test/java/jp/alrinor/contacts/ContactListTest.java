package jp.alrinor.contacts;

import static jp.dranorel.sipua.EngineTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.alrinor.AlriNor;
import jp.alrinor.FakeContactsProvider;
import jp.dranorel.sipua.ui.TitleHeaderView;
import jp.dranorel.sipua.provider.MotProvider;

/**
 * The contact list mirrors the device contacts once the contacts permission is granted (the sync
 * fills the app's contact table, the list shows each contact with its call button under the key
 * heading of its sort key's first letter), and in pick
 * mode (ContactPickActivity, as the editor's "add to existing" starts it)
 * a tap returns the contact's lookup URI; a contact URI sent to AlriNor opens its details, whose menu deletes the contact
 * and whose entries call, send SMS and mail, and open the map and the web page. The key tabs point
 * at their headings, the search and the group button narrow the list, and a group is renamed and
 * deleted from the group dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

    private static final String[] PERMS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private FakeContactsProvider provider;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        FakeContactsProvider p = provider = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        p.addContact(1, "lk1", "Adams Kate", "Adams Kate", false);
        p.addData(1, StructuredName.CONTENT_ITEM_TYPE, "Adams Kate", "Kate", "Adams");
        p.addData(1, Phone.CONTENT_ITEM_TYPE, "0311112222", Phone.TYPE_WORK, null);
        p.addContact(2, "lk2", "Brown Tom", "Brown Tom", false);
        p.addData(2, StructuredName.CONTENT_ITEM_TYPE, "Brown Tom", "Tom", "Brown");
        p.addData(2, Phone.CONTENT_ITEM_TYPE, "0333334444", Phone.TYPE_MOBILE, null);
    }

    /** Starts the activity, grants the contacts permission the list asks for and lets it sync. */
    static ListView showList(FragmentActivity a) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        Fragment list = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactListFragment) list = f;
        }
        list.onRequestPermissionsResult(1, PERMS, new int[] {0, 0});
        settle();
        return a.findViewById(jp.dranorel.R.id.contactList);
    }

    /** Each row as its name, with "+call" when the row offers a call. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            String name = ((TextView) v.findViewById(jp.dranorel.R.id.dispName)).getText().toString();
            boolean call = v.findViewById(jp.dranorel.R.id.callIcon).getVisibility() == View.VISIBLE;
            rows.add(call ? name + "+call" : name);
        }
        return rows;
    }

    @Test
    public void listShowsDeviceContacts() throws Exception {
        // a new install has the key table (DBOpenHelper.onCreate loads the seed)
        AlriNor a = Robolectric.buildActivity(AlriNor.class,
                jp.dranorel.DranoRelApp.getShowContactsIntent()).setup().get();
        List<String> rows = rows(showList(a));
        assertEquals(Arrays.asList("A", "Adams Kate+call", "B", "Brown Tom+call"), rows);
    }

    @Test
    public void pickReturnsLookupUri() throws Exception {
        ContactPickActivity a = Robolectric.buildActivity(ContactPickActivity.class,
                new Intent(Intent.ACTION_PICK)).setup().get();
        ListView list = showList(a);
        int pos = rows(list).indexOf("Brown Tom");
        View cell = list.getAdapter().getView(pos, null, list);
        cell.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(ContactsContract.Contacts.getLookupUri(2, "lk2"), shadowOf(a).getResultIntent().getData());
        assertTrue(a.isFinishing());
    }

    @Test
    public void detailsShowAndDeleteTheContact() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        AlriNor a = Robolectric.buildActivity(AlriNor.class, new Intent(Intent.ACTION_VIEW,
                ContactsContract.Contacts.getLookupUri(2, "lk2"))).setup().get();
        settle();
        View details = a.findViewById(jp.dranorel.R.id.root);
        assertEquals("Brown Tom", ((TextView) details.findViewById(jp.dranorel.R.id.displayName)).getText().toString());

        // header menu "delete", then OK in the confirmation
        ((TitleHeaderView) details.findViewById(jp.dranorel.R.id.header)).showPopupMenu();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == jp.dranorel.R.id.menu_delete) {
                menu.performItemClick(null, i, i);
            }
        }
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(ContactsContract.Contacts.getLookupUri(2, "lk2"), provider.deleted.get(0));
    }

    @Test
    public void keyTabsSearchAndGroupFilter() throws Exception {
        provider.addGroup(5, "Team");
        provider.addData(2, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "5");
        AlriNor a = Robolectric.buildActivity(AlriNor.class,
                jp.dranorel.DranoRelApp.getShowContactsIntent()).setup().get();
        ListView list = showList(a);

        // a key tab per key heading, pointing at the heading's row
        ListView keys = a.findViewById(jp.dranorel.R.id.keytabList);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < keys.getAdapter().getCount(); i++) {
            TextView key = keys.getAdapter().getView(i, null, keys).findViewById(jp.dranorel.R.id.tab_item_title);
            tabs.add(key.getText() + "@" + key.getTag());
        }
        assertEquals(Arrays.asList("A@0", "B@2"), tabs);

        // search
        ((TextView) a.findViewById(jp.dranorel.R.id.searchText)).setText("brown");
        a.findViewById(jp.dranorel.R.id.searchButton).performClick();
        settle();
        assertEquals(Arrays.asList("B", "Brown Tom+call"), rows(list));

        // group filter: the group button, then the group "Team"
        ((TextView) a.findViewById(jp.dranorel.R.id.searchText)).setText("");
        a.findViewById(jp.dranorel.R.id.searchButton).performClick();
        settle();
        assertEquals(4, rows(list).size());
        a.findViewById(jp.dranorel.R.id.functionBtn).performClick();
        settle();
        ListView groups = ((GroupSelectDialog) a.getSupportFragmentManager().findFragmentByTag("groupSelect"))
                .getDialog().findViewById(jp.dranorel.R.id.groupList);
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            View row = groups.getAdapter().getView(i, null, groups);
            if ("Team".equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) row.performClick();
        }
        settle();
        assertEquals(Arrays.asList("B", "Brown Tom+call"), rows(list));
    }

    @Test
    public void groupIsRenamedAndDeleted() throws Exception {
        provider.addGroup(5, "Team");
        AlriNor a = Robolectric.buildActivity(AlriNor.class,
                jp.dranorel.DranoRelApp.getShowContactsIntent()).setup().get();
        showList(a);
        // the group button, then a long press on the group: its edit dialog
        a.findViewById(jp.dranorel.R.id.functionBtn).performClick();
        settle();
        longPressGroup(a, "Team");
        android.widget.EditText name = jp.alrinor.ui.AlertDialogFragment.class.cast(
                a.getSupportFragmentManager().findFragmentByTag("edit")).getDialog().findViewById(jp.dranorel.R.id.groupName);
        assertEquals("Team", name.getText().toString());
        name.setText("Crew");
        clickAndLetTheLoaderStart(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Crew", provider.groupTitle(5));

        // the group dialog opened again lists the new name
        a.findViewById(jp.dranorel.R.id.functionBtn).performClick();
        settle();
        longPressGroup(a, "Crew");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(null, provider.groupTitle(5));
    }

    @Test
    public void detailActionsCallSendMailShowMapAndWeb() throws Exception {
        provider.addData(2, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "tom@example.com", 2, null);
        provider.addData(2, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, "http://tom.example.com", 1, null);
        provider.addData(2, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "Osaka", 1, null);
        // the device's SMS, mail, map and browser apps
        android.content.ComponentName app = new android.content.ComponentName("org.example.apps", "org.example.apps.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        for (String[] f : new String[][] {{Intent.ACTION_SENDTO, "smsto"}, {Intent.ACTION_SENDTO, "mailto"},
                {Intent.ACTION_VIEW, "geo"}, {Intent.ACTION_VIEW, "http"}}) {
            android.content.IntentFilter filter = new android.content.IntentFilter(f[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(f[1]);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        AlriNor a = Robolectric.buildActivity(AlriNor.class, new Intent(Intent.ACTION_VIEW,
                ContactsContract.Contacts.getLookupUri(2, "lk2"))).setup().get();
        settle();

        // each tab's entry tapped in turn
        androidx.viewpager.widget.ViewPager pager = a.findViewById(jp.dranorel.R.id.root).findViewById(jp.dranorel.R.id.pager);
        List<String> started = new ArrayList<>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
            pager.layout(0, 0, 480, 640);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView entries = (ListView) pager.getChildAt(i);
                entries.getAdapter().getView(0, null, entries).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (!started.contains(i.getDataString())) started.add(i.getDataString());
        }
        java.util.Collections.sort(started);
        assertEquals(Arrays.asList("geo:0,0?q=Osaka", "http://tom.example.com", "mailto:tom@example.com", "smsto:0333334444"), started);
        // the phone entry offers the call dialog (with its prefix choice)
        boolean callDialog = false;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            callDialog |= d.findViewById(jp.dranorel.R.id.prefix) != null;
        }
        assertTrue(callDialog);
    }

    private static void longPressGroup(FragmentActivity a, String group) throws Exception {
        ListView groups = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(jp.dranorel.R.id.groupList) != null) groups = d.findViewById(jp.dranorel.R.id.groupList);
        }
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            View row = groups.getAdapter().getView(i, null, groups);
            if (group.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) row.performLongClick();
        }
        settle();
    }

    /**
     * A dialog that starts its own loader and closes at once: the click runs, then the loader's
     * thread gets the moment it has on a device before the dialog's removal would cancel it.
     */
    static void clickAndLetTheLoaderStart(View button) throws InterruptedException {
        button.performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Thread.sleep(300);
        settle();
    }
}
