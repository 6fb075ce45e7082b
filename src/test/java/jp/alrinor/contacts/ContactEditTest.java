/*
 * Drives ContactEditActivity and the create-group dialog under Robolectric against a
 * FakeContactsProvider, then checks what that provider recorded. Each test registers the providers
 * with permissions granted, builds the activity from an intent, fills or taps views by id, and
 * calls settle() between steps. It then presses save and scans the provider's inserted or updated
 * lists for the rows it expects. Rows are told apart either by the pair's first element (compared
 * with table names such as raw_contacts and groups) or by the MIMETYPE in their values.
 */
package jp.alrinor.contacts;

import static jp.dranorel.sipua.EngineTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.alrinor.AlriNor;
import jp.alrinor.FakeContactsProvider;
import jp.dranorel.sipua.provider.MotProvider;

/**
 * Adding a contact in ContactEditActivity (ACTION_INSERT, as the contact list's "add" sends it):
 * the form opens for the device's account, and saving writes a raw contact in that account with
 * the name and phone number typed in; an existing contact is edited (phone, email, address, group,
 * star, photo); "add to contacts" from the call history (INSERT_OR_EDIT) adds the number to a contact
 * picked in ContactPickActivity; a group created from the contact list goes into the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {

    /** Contacts permissions, the providers, and one device account (me@example.com). */
    private static FakeContactsProvider providersWithAnAccount() {
        // The grants come before any activity or provider call in the test, so the code under test
        // sees them from its first step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // MotProvider is registered in every test here, alongside the fake contacts provider.
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        // Registering the fake under com.android.contacts, the authority of the ContactsContract
        // URIs, sends resolver calls on those URIs to it; its recorded inserts are read back
        // later.
        FakeContactsProvider p = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        // The single device account; newContactIsSavedToTheAccount and groupIsCreatedInTheAccount
        // both assert exactly this name and type on what gets written.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("me@example.com", "com.google"));
        // Returned so callers can seed data before building the activity and inspect writes
        // afterwards.
        return p;
    }

    @Test
    public void newContactIsSavedToTheAccount() throws Exception {
        // The new contact should land in the only account; no existing contacts are seeded.
        FakeContactsProvider p = providersWithAnAccount();

        // setup() takes the activity through create, start and resume before any view is touched.
        ContactEditActivity a = Robolectric.buildActivity(ContactEditActivity.class,
                new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)).setup().get();
        settle();

        ((EditText) a.findViewById(jp.dranorel.R.id.familyName)).setText("Sato");
        ((EditText) a.findViewById(jp.dranorel.R.id.givenName)).setText("Ken");
        // The phone section may open with no rows. If so, its add button makes the first one, so
        // child 0 exists in either case.
        View phones = a.findViewById(jp.dranorel.R.id.phoneView);
        LinearLayout list = phones.findViewById(jp.dranorel.R.id.list);
        if (list.getChildCount() == 0) {
            phones.findViewById(jp.dranorel.R.id.addButton).performClick();
        }
        ((EditText) list.getChildAt(0).findViewById(jp.dranorel.R.id.value)).setText("0355556666");
        // Save is followed by settle() so the writes are recorded before the scan below.
        a.findViewById(jp.dranorel.R.id.saveButton).performClick();
        settle();

        // If several inserts match a kind, the later one replaces the earlier. A kind never
        // written leaves null, and its assertion then throws instead of comparing.
        ContentValues raw = null, name = null, phone = null;
        for (Pair<String, ContentValues> w : p.inserted) {
            String mime = w.second.getAsString(ContactsContract.Data.MIMETYPE);
            if ("raw_contacts".equals(w.first)) raw = w.second;
            else if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) name = w.second;
            else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) phone = w.second;
        }
        // The raw contact carries the account type and name of the one account added above.
        assertEquals("com.google", raw.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
        assertEquals("me@example.com", raw.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
        assertEquals("Sato", name.getAsString(StructuredName.FAMILY_NAME));
        assertEquals("Ken", name.getAsString(StructuredName.GIVEN_NAME));
        assertEquals("0355556666", phone.getAsString(Phone.NUMBER));
        // A successful save closes the editor.
        assertTrue(a.isFinishing());
    }

    /** The contact list's "add" with the starred group selected sends groupId -3: a favorite, no group. */
    @Test
    public void newContactFromTheStarredGroupGetsNoGroup() throws Exception {
        FakeContactsProvider p = providersWithAnAccount();

        // groupId -3 is the value the starred group sends; only a family name is typed.
        ContactEditActivity a = Robolectric.buildActivity(ContactEditActivity.class,
                new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                        .putExtra("groupId", -3L)).setup().get();
        settle();
        ((EditText) a.findViewById(jp.dranorel.R.id.familyName)).setText("Sato");
        a.findViewById(jp.dranorel.R.id.saveButton).performClick();
        settle();

        // Every recorded insert is checked, with the values' toString as the message, so any
        // group-membership row fails the test and shows what it held.
        for (Pair<String, ContentValues> w : p.inserted) {
            assertEquals(w.second.toString(), false, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                    .equals(w.second.getAsString(ContactsContract.Data.MIMETYPE)));
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void existingContactIsEdited() throws Exception {
        // The same setup as providersWithAnAccount, but without a device account.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        FakeContactsProvider p = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        // Contact 2 with lookup key lk2, its name row, one mobile number, and group 5, which the
        // group dialog should list.
        p.addContact(2, "lk2", "Brown Tom", "Brown Tom", false);
        p.addData(2, StructuredName.CONTENT_ITEM_TYPE, "Brown Tom", "Tom", "Brown");
        p.addData(2, Phone.CONTENT_ITEM_TYPE, "0333334444", Phone.TYPE_MOBILE, null);
        p.addGroup(5, "Team");
        // what the details screen's "edit" sends
        ContactEditActivity a = Robolectric.buildActivity(ContactEditActivity.class, new Intent(Intent.ACTION_EDIT,
                ContactsContract.Contacts.getLookupUri(2, "lk2"))).setup().get();
        // The form must be filled from the provider before the phone row is read.
        settle();
        // The first phone row shows the seeded number, so the edit below changes an existing value
        // rather than adding one.
        EditText phone = ((LinearLayout) a.findViewById(jp.dranorel.R.id.phoneView).findViewById(jp.dranorel.R.id.list))
                .getChildAt(0).findViewById(jp.dranorel.R.id.value);
        assertEquals("0333334444", phone.getText().toString());

        phone.setText("0399998888");
        ((EditText) addCell(a, jp.dranorel.R.id.emailView).findViewById(jp.dranorel.R.id.value)).setText("tom@example.com");
        ((EditText) addCell(a, jp.dranorel.R.id.postalView).findViewById(jp.dranorel.R.id.city)).setText("Osaka");
        ((android.widget.ToggleButton) a.findViewById(jp.dranorel.R.id.favoriteIcon)).setChecked(true);
        // group: the account's group cell, the group ticked, OK
        ((LinearLayout) a.findViewById(jp.dranorel.R.id.groupView).findViewById(jp.dranorel.R.id.list)).getChildAt(0)
                .findViewById(com.amalgam.R.id.title).performClick();
        // The group cell's tap opens the group dialog. Item 0 is ticked and OK pressed, and the
        // save must then write membership of group 5.
        settle();
        android.app.AlertDialog groups = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        groups.getListView().performItemClick(null, 0, 0);
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // photo: from the gallery, through the crop screen's result
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The photo tap opens a chooser; item 0 is taken and the next started activity is answered
        // with an image file.
        a.findViewById(jp.dranorel.R.id.photo).performClick();
        settle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        // An 8×8 ARGB PNG written to a temp file gives the result a real image to read, so the
        // saved photo bytes are non-empty.
        java.io.File png = java.io.File.createTempFile("photo", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered for the intent the activity last started, with the path in the
        // filePath extra.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().putExtra("filePath", png.getPath()));
        a.findViewById(jp.dranorel.R.id.saveButton).performClick();
        settle();

        // Keyed by MIMETYPE, a later insert of a kind overwrites an earlier one, so each check
        // sees the last row of that kind. Inserts with no MIMETYPE go under the null key.
        java.util.Map<String, ContentValues> written = new java.util.HashMap<>();
        for (Pair<String, ContentValues> w : p.inserted) written.put(w.second.getAsString(ContactsContract.Data.MIMETYPE), w.second);
        assertEquals("0399998888", written.get(Phone.CONTENT_ITEM_TYPE).getAsString(Phone.NUMBER));
        assertEquals("tom@example.com", written.get(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS));
        assertEquals("Osaka", written.get(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .getAsString(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
        assertEquals(Long.valueOf(5), written.get(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                .getAsLong(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
        assertTrue(written.get(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO).length > 0);
        // The star is written as an update, not an insert. The last update carrying STARRED is the
        // one checked, and it must set 1.
        ContentValues star = null;
        for (Pair<String, ContentValues> w : p.updated) {
            if (w.second.containsKey(ContactsContract.Contacts.STARRED)) star = w.second;
        }
        assertEquals(Integer.valueOf(1), star.getAsInteger(ContactsContract.Contacts.STARRED));
        assertTrue(a.isFinishing());
    }

    @Test
    public void numberIsAddedToAnExistingContact() throws Exception {
        // Contact 2 has one number, and the intent brings a second one to add.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        FakeContactsProvider p = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        p.addContact(2, "lk2", "Brown Tom", "Brown Tom", false);
        p.addData(2, StructuredName.CONTENT_ITEM_TYPE, "Brown Tom", "Tom", "Brown");
        p.addData(2, Phone.CONTENT_ITEM_TYPE, "0333334444", Phone.TYPE_MOBILE, null);
        // what a call history entry's "add to contacts" sends
        ContactEditActivity a = Robolectric.buildActivity(ContactEditActivity.class, new Intent(Intent.ACTION_INSERT_OR_EDIT)
                .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                .putExtra(ContactsContract.Intents.Insert.PHONE, "0312345678")).setup().get();
        settle();
        // "add to an existing contact": the pick list, where the contact is tapped
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        settle();
        Intent pickIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        // The pick screen is built from that intent, and showList grants permissions and lets its
        // list load.
        ContactPickActivity pick = Robolectric.buildActivity(ContactPickActivity.class, pickIntent).setup().get();
        android.widget.ListView list = ContactListTest.showList(pick);
        // Only contact 2 exists here, so the list reads heading B and then the contact. Index 1 is
        // therefore the contact row, not the heading.
        list.getAdapter().getView(1, null, list).performClick();
        // The pick screen's own result code and intent are handed back to the editor as the answer
        // to the same pick intent.
        shadowOf(a).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        settle();

        a.findViewById(jp.dranorel.R.id.saveButton).performClick();
        settle();
        // Each phone insert is recorded as number@raw contact id, in insert order. The expected
        // list shows the existing number written first and the new one after it, both on raw
        // contact 2.
        java.util.List<String> numbers = new java.util.ArrayList<>();
        for (Pair<String, ContentValues> w : p.inserted) {
            if (Phone.CONTENT_ITEM_TYPE.equals(w.second.getAsString(ContactsContract.Data.MIMETYPE))) {
                numbers.add(w.second.getAsString(Phone.NUMBER) + "@" + w.second.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
            }
        }
        assertEquals(java.util.Arrays.asList("0333334444@2", "0312345678@2"), numbers);
    }

    /**
     * Clicks the section's add button and returns the list's last child. This relies on the add
     * appending its new row at the end.
     */
    private static View addCell(ContactEditActivity a, int section) {
        View view = a.findViewById(section);
        LinearLayout list = view.findViewById(jp.dranorel.R.id.list);
        view.findViewById(jp.dranorel.R.id.addButton).performClick();
        return list.getChildAt(list.getChildCount() - 1);
    }

    @Test
    public void groupIsCreatedInTheAccount() throws Exception {
        FakeContactsProvider p = providersWithAnAccount();
        // The contact list is opened through AlriNor with the contact directory type, so a device
        // account is present when the dialog saves.
        AlriNor a = Robolectric.buildActivity(AlriNor.class,
                new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/contact")).setup().get();
        settle();

        // what the contact list's "create group" menu shows
        GroupEditDialog.Builder builder = new GroupEditDialog.Builder();
        builder.setTitle(jp.dranorel.R.string.menu_create_group);
        // The create flag and the title are set on the builder before create(); the dialog is then
        // shown under the tag used to find it.
        builder.setCreateGroupFlg(true);
        builder.create().show(a.getSupportFragmentManager(), "groupCreate");
        settle();
        GroupEditDialog dialog = (GroupEditDialog) a.getSupportFragmentManager().findFragmentByTag("groupCreate");
        ((EditText) dialog.getDialog().findViewById(jp.dranorel.R.id.groupName)).setText("Team");
        // The helper leaves time for the dialog's loader to start before the dialog is removed.
        ContactListTest.clickAndLetTheLoaderStart(dialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        // The group row is recognised by the groups table name; if there are several, the last one
        // is checked.
        ContentValues group = null;
        for (Pair<String, ContentValues> w : p.inserted) {
            if ("groups".equals(w.first)) group = w.second;
        }
        assertEquals("Team", group.getAsString(ContactsContract.Groups.TITLE));
        assertEquals("com.google", group.getAsString(ContactsContract.Groups.ACCOUNT_TYPE));
        assertEquals("me@example.com", group.getAsString(ContactsContract.Groups.ACCOUNT_NAME));
    }
}
