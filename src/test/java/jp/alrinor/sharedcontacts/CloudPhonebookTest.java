/*
 * These Robolectric tests point the cloud client at a local StubServer through cloudStub, set up
 * accounts and preferences through MotSettings, then drive AlriNor's Shared tab,
 * SharedContactEditor dialogs and AlriNorIntentService jobs. Results are checked in the shared
 * contact table through MotDBUtils, in toasts and in scheduled alarms. Service jobs run through
 * PbxPhonebookSyncTest.runStartedService, which takes the next started service intent, so each job
 * is started just before it is run. Each test that starts a stub server stops it in a finally
 * block, even when an assertion fails.
 */
package jp.alrinor.sharedcontacts;

import static jp.dranorel.sipua.EngineTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.mivero.StubServer;
import jp.alrinor.data.SharedContactData;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.service.AlriNorIntentService;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.provider.MotProvider;

/**
 * Shared contacts from the cloud phonebook (stubs/servers/cloud): the editor refuses a contact
 * without a name; the Shared tab's sync with a wrong password shows the cloud's message and clears
 * the stored shared contacts (AlriNorIntentService's clear action); the service's alarm job syncs
 * the cloud phonebook (name, number, short number) and sets the next alarm, and its key-table
 * action rebuilds the key table; a cloud contact is added from the Shared tab's menu, edited and
 * deleted from its details, through the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPhonebookTest {

    @Test
    public void cloudContactWithoutNameIsNotSaved() throws Exception {
        // The provider is registered first because the editor and the Shared tab read and write
        // contacts through it.
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        // commit() writes the preferences at once, so both values are in place before the activity
        // is built.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("contact_sharedContactType", "cloud")
                .putBoolean("contact_cloudContactEditable", true).commit();
        jp.alrinor.AlriNor a = Robolectric.buildActivity(jp.alrinor.AlriNor.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW)
                        .setType(jp.alrinor.AlriNor.TAB_ID_SHARED_CONTACTS)).setup().get();
        // Runs the tasks queued on the main looper so the tab has finished setting up before the
        // editor is shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // what the Shared tab's "add contact" menu opens
        SharedContactEditor editor = new SharedContactEditor();
        // The editor gets an empty argument bundle and is shown under the tag "editor", the same
        // tag the add test below looks up.
        editor.setArguments(new android.os.Bundle());
        editor.show(a.getSupportFragmentManager(), "editor");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.widget.EditText) editor.getDialog().findViewById(jp.dranorel.R.id.phoneNumber)).setText("0312345678");
        // Only the phone number is filled in; the display name is left empty, which is what the
        // save must refuse.
        editor.getDialog().findViewById(jp.dranorel.R.id.saveButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The expected toast is the empty-item message filled in with the names label, and the
        // dialog still showing means the save did not close it.
        assertEquals(a.getString(jp.dranorel.R.string.inputcheck_msg_empty_item,
                a.getString(jp.dranorel.R.string.contactedit_title_names)), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.getDialog().isShowing());
    }

    private static StubServer cloudStub() throws Exception {
        StubServer cloud = new StubServer("cloud", "CLOUD_PORT");
        jp.mivero.CloudUtility.CLOUD_DEFAULT_SCHEME = "http";
        jp.mivero.CloudUtility.CLOUD_HOST = "127.0.0.1:" + cloud.port;
        MotSettings.getSharedPreferences().edit().putString("contact_sharedContactType", "cloud").commit();
        StubServer.connectWifi();
        return cloud;
    }

    /**
     * Builds an entry with a name and number, phone type "1", and every other field set to an
     * empty string, so no tag is left unset.
     */
    private static SharedContactData contact(String name, String number) {
        SharedContactData data = new SharedContactData();
        data.set(SharedContactData.XMLTAG_DISPLAY_NAME, name);
        data.set(SharedContactData.XMLTAG_PHONETIC_NAME, "");
        data.set(SharedContactData.XMLTAG_PHONE_NUM, number);
        data.set(SharedContactData.XMLTAG_PHONE_TYPE, "1");
        data.set(SharedContactData.XMLTAG_SHORT_NUM, "");
        data.set(SharedContactData.XMLTAG_ONETOUCH_NUM, "");
        data.set(SharedContactData.XMLTAG_NOTE, "");
        return data;
    }

    @Test
    public void syncWithWrongPasswordShowsTheCloudMessageAndClears() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        StubServer cloud = cloudStub();
        try {
            // contacts of an earlier sync
            MotDBUtils.addCloudContact(contact("Old Entry", "0311112222"));
            // The account is stored before the activity is built, so the sync started from the
            // menu uses this password.
            MotSettings.MiveRo.setCloudAccount(null, "1000", "user1", "wrong");
            jp.alrinor.AlriNor a = Robolectric.buildActivity(jp.alrinor.AlriNor.class,
                    new android.content.Intent(android.content.Intent.ACTION_VIEW)
                            .setType(jp.alrinor.AlriNor.TAB_ID_SHARED_CONTACTS)).setup().get();
            settle();
            // the Shared tab's "sync" menu
            menu(a, jp.dranorel.R.id.menu_reload);
            // Polls up to 100 settle rounds for a toast beginning with "Login failed";
            // String.valueOf turns a missing toast into "null", so startsWith never meets a null.
            for (int i = 0; i < 100 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Login failed"); i++) {
                settle();
            }
            assertEquals("Login failed: wrong customer code, user ID or password.", ShadowToast.getTextOfLatestToast());
            // Running the service job started after the failed login leaves the table empty, so
            // "Old Entry", stored before the sync, is gone.
            PbxPhonebookSyncTest.runStartedService();
            assertEquals(0, MotDBUtils.getSharedContactList((String) null, null).size());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void serviceSyncsOnItsAlarmAndRebuildsTheKeyTable() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        StubServer cloud = cloudStub();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            MotSettings.MiveRo.setCloudAccount(null, "1000", "user1", "pass1");
            // loginCheck runs before registerContact, so the stored account is sent to the stub
            // before the contact is added there.
            CloudUtility.loginCheck(ctx);
            SharedContactData entry = contact("Timer Entry", "0355550000");
            entry.set(SharedContactData.XMLTAG_SHORT_NUM, "22");
            // The entry is added on the stub only; the local table gets it only from the sync
            // below.
            CloudUtility.registerContact(ctx, entry);
            // Auto sync is switched on before the job runs, and the alarm check below expects the
            // job to have scheduled the next sync.
            MotSettings.getSharedPreferences().edit().putBoolean("contact_sharedContactAutoSync", true).commit();

            // the shared-contact alarm's job: a sync, then the next alarm
            AlriNorIntentService.startSyncSharedContacts();
            // Runs the job that startSyncSharedContacts started.
            PbxPhonebookSyncTest.runStartedService();
            List<SharedContactData> list = MotDBUtils.getSharedContactList((String) null, null);
            assertEquals(1, list.size());
            assertEquals("Timer Entry", list.get(0).getDisplayName());
            assertEquals("0355550000", list.get(0).getPhoneNum(0));
            assertEquals("22", list.get(0).getShortNum(0));
            // Goes through every scheduled alarm and matches one whose PendingIntent holds an
            // intent of type SYNC_SHARED_CONTACT.
            assertTrue(shadowOf((android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                    .anyMatch(a -> "SYNC_SHARED_CONTACT".equals(shadowOf(a.operation).getSavedIntent().getType())));
            // The entry is deleted on the stub only; the local table is not checked after this.
            CloudUtility.deleteContact(ctx, list.get(0));

            // the key table is rebuilt from its seed
            MotProvider.dbHelper.getWritableDatabase().execSQL("DELETE FROM ContactKey");
            AlriNorIntentService.initContactKeyTable();
            PbxPhonebookSyncTest.runStartedService();
            android.database.Cursor keys = MotDBUtils.getKeyList();
            keys.moveToFirst();
            // The first row of the rebuilt key list has "A" as its key_display.
            assertEquals("A", keys.getString(keys.getColumnIndexOrThrow("key_display")));
            keys.close();
        } finally {
            cloud.stop();
        }
    }

    /**
     * Opens the header's popup menu and clicks each item whose id matches; if no item matches,
     * nothing is clicked and no error is raised.
     */
    private static void menu(jp.alrinor.AlriNor a, int id) {
        ((jp.dranorel.sipua.ui.TitleHeaderView) a.findViewById(jp.dranorel.R.id.header)).showPopupMenu();
        android.widget.ListView menu = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** Waits for the toast the app shows when a job is done. */
    private static void awaitToast(String text) throws InterruptedException {
        // Polls up to 50 settle rounds, then asserts the text and resets the toasts. The reset
        // matters because msg_register_done is awaited twice, and without it the second wait would
        // see the first toast at once.
        for (int i = 0; i < 50 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            settle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    @Test
    public void cloudContactIsAddedEditedAndDeleted() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        StubServer cloud = cloudStub();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            MotSettings.MiveRo.setCloudAccount(null, "1000", "user1", "pass1");
            CloudUtility.loginCheck(ctx);
            // Editing is switched on before the activity is built, so the tab is created with it
            // already set.
            MotSettings.getSharedPreferences().edit().putBoolean("contact_cloudContactEditable", true).commit();
            jp.alrinor.AlriNor a = Robolectric.buildActivity(jp.alrinor.AlriNor.class,
                    new android.content.Intent(android.content.Intent.ACTION_VIEW)
                            .setType(jp.alrinor.AlriNor.TAB_ID_SHARED_CONTACTS)).setup().get();
            settle();

            // add: the Shared tab's "add contact"
            menu(a, jp.dranorel.R.id.menu_add_contact);
            // settle() lets the editor that menu_add_contact opens be shown, so findFragmentByTag
            // can find it.
            settle();
            android.app.Dialog editor = ((SharedContactEditor) a.getSupportFragmentManager().findFragmentByTag("editor")).getDialog();
            ((android.widget.EditText) editor.findViewById(jp.dranorel.R.id.displayName)).setText("Cloud Entry");
            ((android.widget.EditText) editor.findViewById(jp.dranorel.R.id.phoneNumber)).setText("0312340000");
            editor.findViewById(jp.dranorel.R.id.saveButton).performClick();
            // The save runs in the background, so the stored number is checked only after the done
            // toast appears.
            awaitToast(ctx.getString(jp.dranorel.R.string.msg_register_done));
            assertEquals("0312340000", MotDBUtils.getSharedContactList((String) null, null).get(0).getPhoneNum(0));

            // edit: details, a long press on the number, a new number
            android.widget.ListView list = a.findViewById(jp.dranorel.R.id.contactList);
            // Skips items that are not SharedContactData until the first contact; the long press
            // must hit a contact row to open its menu.
            int row = 0;
            while (!(list.getAdapter().getItem(row) instanceof SharedContactData)) row++;
            list.getAdapter().getView(row, null, list).performLongClick();
            settle();
            // "Details" opens the contact's screen; its number list is the view with id "view"
            // inside root.
            PbxPhonebookSyncTest.clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                    a.getString(jp.dranorel.R.string.contactlist_contact_menu_show));
            settle();
            android.widget.ListView numbers = a.findViewById(jp.dranorel.R.id.root).findViewById(jp.dranorel.R.id.view);
            // A long press on the first number opens the editor under the tag "edit".
            numbers.getAdapter().getView(0, null, numbers).performLongClick();
            settle();
            editor = ((SharedContactEditor) a.getSupportFragmentManager().findFragmentByTag("edit")).getDialog();
            ((android.widget.EditText) editor.findViewById(jp.dranorel.R.id.phoneNumber)).setText("0398760000");
            editor.findViewById(jp.dranorel.R.id.saveButton).performClick();
            awaitToast(ctx.getString(jp.dranorel.R.string.msg_register_done));
            assertEquals("0398760000", MotDBUtils.getSharedContactList((String) null, null).get(0).getPhoneNum(0));
            // One row after the edit shows that the save replaced the contact instead of adding a
            // second one.
            assertEquals(1, MotDBUtils.getSharedContactList((String) null, null).size());

            // delete: the editor's delete button, then OK
            numbers.getAdapter().getView(0, null, numbers).performLongClick();
            settle();
            editor = ((SharedContactEditor) a.getSupportFragmentManager().findFragmentByTag("edit")).getDialog();
            // The delete button opens a confirmation AlertDialog, and its positive button confirms
            // the delete.
            editor.findViewById(jp.dranorel.R.id.deleteButton).performClick();
            settle();
            ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            awaitToast(ctx.getString(jp.dranorel.R.string.msg_delete_done));
            // An empty list after msg_delete_done shows the contact was also removed from the
            // local table.
            assertEquals(0, MotDBUtils.getSharedContactList((String) null, null).size());
        } finally {
            cloud.stop();
        }
    }
}
