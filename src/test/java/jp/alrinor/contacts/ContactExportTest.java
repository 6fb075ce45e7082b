package jp.alrinor.contacts;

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
 * third phone column, first email after the 18 phone columns).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactExportTest {

    @Test
    public void vCardAndOutlookCsv() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        FakeContactsProvider p = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        p.addContact(7, "lk7", "山田 太郎", "ﾔﾏﾀﾞ ﾀﾛｳ", false);
        p.addData(7, StructuredName.CONTENT_ITEM_TYPE, "山田 太郎", "太郎", "山田");
        p.addData(7, Phone.CONTENT_ITEM_TYPE, "090-1234-5678", Phone.TYPE_MOBILE, null);
        p.addData(7, Phone.CONTENT_ITEM_TYPE, "03-1111-2222", Phone.TYPE_WORK, null);
        p.addData(7, Email.CONTENT_ITEM_TYPE, "taro@example.com", Email.TYPE_WORK, null);
        p.addData(7, Organization.CONTENT_ITEM_TYPE, "Alri Co.", Organization.TYPE_WORK, null, "Sales");
        p.addData(7, Note.CONTENT_ITEM_TYPE, "a \"b\", c");

        ContactData contact = new ContactData(ctx, 7, "lk7");
        String vcard = contact.createVCard(ctx, false);
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD\nVERSION:2.1\nFN:山田 太郎\nN:山田;太郎;;;\n"));
        assertTrue(vcard, vcard.contains(".TEL;TYPE=cell:090-1234-5678\n"));
        assertTrue(vcard, vcard.contains(".TEL;TYPE=work:03-1111-2222\n"));
        assertTrue(vcard, vcard.contains(".EMAIL;TYPE=INTERNET:taro@example.com\n"));
        assertTrue(vcard, vcard.contains("ORG;LABEL=Work:Alri Co.;;;\nTITLE:Sales\nNOTE:a \"b\", c\n"));
        assertTrue(vcard, vcard.endsWith("END:VCARD\n"));

        String header = ContactData.createCSVHeaderForOutlook(ctx);
        String row = contact.createCSVforOutlook(ctx);
        String[] cols = row.trim().split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        assertEquals(header.trim().split(",").length, cols.length);
        assertEquals("\"山田\"", cols[0]);
        assertEquals("\"太郎\"", cols[2]);
        assertEquals("\"090-1234-5678\"", cols[11]);
        assertEquals("\"03-1111-2222\"", cols[12]);
        assertEquals("\"taro@example.com\"", cols[27]);
        assertEquals("\"Alri Co.\"", cols[54]);
        assertEquals("\"a \"\"b\"\", c\"", cols[cols.length - 1]);
    }
}
