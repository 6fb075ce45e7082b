/*
 * Checks ContactData's vCard and CSV output against a FakeContactsProvider, then the list menu's
 * CSV export from start to end. The first two tests seed one contact and call ContactData
 * directly. The third seeds two contacts, opens the list, chooses export as CSV, and answers the
 * document-create request with a temp file. It then reads that file back.
 */
package jp.alrinor.contacts;

import static jp.dranorel.sipua.EngineTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.alrinor.FakeContactsProvider;
import jp.alrinor.data.ContactData;

/**
 * What the contact export writes for a device contact: the vCard lines (name, typed phones,
 * email, organization, note) and the Outlook CSV row, whose columns follow
 * the Outlook header (quoted values, family / middle / given names first, mobile phone in the
 * third phone column, first email after the 18 phone columns); the list menu's CSV export writes
 * a header sized to the most phones any contact has and a row per contact into the file the
 * user picks.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactExportTest {

    @Test
    public void vCardAndOutlookCsv() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        FakeContactsProvider p = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        // The display name and the sort-key string differ here, and the output assertions use the
        // display name.
        p.addContact(7, "lk7", "山田 太郎", "ﾔﾏﾀﾞ ﾀﾛｳ", false);
        p.addData(7, StructuredName.CONTENT_ITEM_TYPE, "山田 太郎", "太郎", "山田");
        p.addData(7, Phone.CONTENT_ITEM_TYPE, "090-1234-5678", Phone.TYPE_MOBILE, null);
        p.addData(7, Phone.CONTENT_ITEM_TYPE, "03-1111-2222", Phone.TYPE_WORK, null);
        p.addData(7, Email.CONTENT_ITEM_TYPE, "taro@example.com", Email.TYPE_WORK, null);
        p.addData(7, Organization.CONTENT_ITEM_TYPE, "Alri Co.", Organization.TYPE_WORK, null, "Sales");
        p.addData(7, Note.CONTENT_ITEM_TYPE, "a \"b\", c");

        // ContactData is built from the contact id and lookup key and reads the seeded rows.
        ContactData contact = new ContactData(ctx, 7, "lk7");
        String vcard = contact.createVCard(ctx, false);
        // vCard 2.1 header with FN, then N as family;given followed by three empty fields.
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD\nVERSION:2.1\nFN:山田 太郎\nN:山田;太郎;;;\n"));
        // Phone and email lines carry a prefix before TEL or EMAIL, so only the tail of each line
        // is matched.
        assertTrue(vcard, vcard.contains(".TEL;TYPE=cell:090-1234-5678\n"));
        assertTrue(vcard, vcard.contains(".TEL;TYPE=work:03-1111-2222\n"));
        assertTrue(vcard, vcard.contains(".EMAIL;TYPE=INTERNET:taro@example.com\n"));
        // In NOTE the comma is escaped as \, and the quotes stay as typed.
        assertTrue(vcard, vcard.contains("ORG;LABEL=Work:Alri Co.;;;\nTITLE:Sales\nNOTE:a \"b\"\\, c\n"));
        assertTrue(vcard, vcard.endsWith("END:VCARD\n"));

        String header = ContactData.createCSVHeaderForOutlook(ctx);
        String row = contact.createCSVforOutlook(ctx);
        // The lookahead splits only on commas followed by an even number of quotes up to the end,
        // that is, commas outside quoted values; -1 keeps trailing empty fields. For example, the
        // note "a ""b"", c" stays one column.
        String[] cols = row.trim().split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        // The header is split on plain commas, and the row must yield the same number of columns.
        assertEquals(header.trim().split(",").length, cols.length);
        assertEquals("\"山田\"", cols[0]);
        assertEquals("\"太郎\"", cols[2]);
        // Mobile is column 11, the third phone column, so phone columns start at 9. Eighteen of
        // them run through 26, which puts the first email at 27.
        assertEquals("\"090-1234-5678\"", cols[11]);
        assertEquals("\"03-1111-2222\"", cols[12]);
        assertEquals("\"taro@example.com\"", cols[27]);
        assertEquals("\"Alri Co.\"", cols[54]);
        // CSV doubles each quote inside a quoted value: a "b", c becomes "a ""b"", c".
        assertEquals("\"a \"\"b\"\", c\"", cols[cols.length - 1]);
    }

    @Test
    public void vCardOfAnMmsNumber() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        FakeContactsProvider p = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        p.addContact(8, "lk8", "Clark Ann", "Clark Ann", false);
        p.addData(8, Phone.CONTENT_ITEM_TYPE, "09012340000", Phone.TYPE_MMS, null);

        String vcard = new ContactData(ctx, 8, "lk8").createVCard(ctx, false);
        // An MMS-typed number produces a TEL line with no TYPE parameter.
        assertTrue(vcard, vcard.contains(".TEL:09012340000\n"));
    }

    @Test
    public void csvExportFromTheListMenu() throws Exception {
        // No grant is made up front, because showList grants the contacts permissions when it
        // opens the list.
        Robolectric.setupContentProvider(jp.dranorel.sipua.provider.MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        FakeContactsProvider p = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        p.addContact(1, "lk1", "Adams Kate", "Adams Kate", false);
        p.addData(1, StructuredName.CONTENT_ITEM_TYPE, "Adams Kate", "Kate", "Adams");
        p.addData(1, Phone.CONTENT_ITEM_TYPE, "0311112222", Phone.TYPE_WORK, null);
        // Contact 1 has two phones and contact 2 one, so the header should stop at Phone 2.
        p.addData(1, Phone.CONTENT_ITEM_TYPE, "09011112222", Phone.TYPE_MOBILE, null);
        p.addContact(2, "lk2", "Brown Tom", "Brown Tom", false);
        p.addData(2, StructuredName.CONTENT_ITEM_TYPE, "Brown Tom", "Tom", "Brown");
        p.addData(2, Phone.CONTENT_ITEM_TYPE, "0333334444", Phone.TYPE_MOBILE, null);
        jp.alrinor.AlriNor a = Robolectric.buildActivity(jp.alrinor.AlriNor.class,
                jp.dranorel.DranoRelApp.getShowContactsIntent()).setup().get();
        ContactListTest.showList(a);

        // header menu "export", type CSV in UTF-8, then the file the user picks
        ((jp.dranorel.sipua.ui.TitleHeaderView) a.findViewById(jp.dranorel.R.id.header)).showPopupMenu();
        android.widget.ListView menu = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The export item is found by its id rather than by its position in the popup menu.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == jp.dranorel.R.id.menu_export) {
                menu.performItemClick(null, i, i);
            }
        }
        settle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.Spinner type = dialog.findViewById(jp.dranorel.R.id.typeSelect);
        for (int i = 0; i < type.getCount(); i++) {
            // Spinner items are compared by identity with the CSV enum constant.
            if (type.getItemAtPosition(i) == ExportContactDialog.ExportType.CSV) type.setSelection(i);
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The export asks for a target document; a temp file URI is returned as the user's choice.
        android.content.Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        java.io.File out = java.io.File.createTempFile("contacts", ".csv");
        shadowOf(a).receiveResult(create, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(out)));
        settle();

        java.util.List<String> lines = java.nio.file.Files.readAllLines(out.toPath());
        // The file holds the header plus one row per contact: 3 lines for 2 contacts.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("Name,Family Name,") && lines.get(0).contains("Phone 2 - Value")
                && !lines.get(0).contains("Phone 3"));
        String header = lines.get(0);
        // Dropping the final comma and splitting with -1 counts fields. For example, "x","y",
        // becomes "x","y", which is 2 fields.
        for (String row : lines.subList(1, 3)) {
            // each field of a row ends with a comma (the header drops its last one)
            assertEquals(row, header.split(",").length, row.substring(0, row.length() - 1).split(",", -1).length);
        }
        // Rows follow the list's order: the display name first, then the family name.
        assertTrue(lines.get(1), lines.get(1).startsWith("\"Adams Kate\",\"Adams\",") && lines.get(1).contains("09011112222"));
        assertTrue(lines.get(2), lines.get(2).startsWith("\"Brown Tom\",") && lines.get(2).contains("0333334444"));
    }
}
