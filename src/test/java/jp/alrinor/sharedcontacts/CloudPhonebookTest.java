package jp.alrinor.sharedcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.provider.MotProvider;

/**
 * Shared contacts from the cloud phonebook (stubs/servers/cloud), as SharedContactUtils runs the
 * cloud sync: a login with a wrong password gives the server's message (what the sync shows); with the right account a contact is registered, synced into
 * the shared contact table, and deleted again; the editor refuses a contact without a name.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPhonebookTest {

    @Test
    public void syncRegisterAndDelete() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        Context ctx = RuntimeEnvironment.getApplication();
        try (StubServer cloud = new StubServer("cloud", "CLOUD_PORT")) {
            jp.mivero.CloudUtility.CLOUD_DEFAULT_SCHEME = "http";
            jp.mivero.CloudUtility.CLOUD_HOST = "127.0.0.1:" + cloud.port;

            MotSettings.MiveRo.setCloudAccount(null, "1000", "user1", "wrong");
            CloudUserInfo refused = CloudUtility.loginCheck(ctx);
            assertFalse(refused.isValid());
            assertTrue(refused.getErrorMsg(), refused.getErrorMsg().startsWith("Login failed"));

            MotSettings.MiveRo.setCloudAccount(null, "1000", "user1", "pass1");
            CloudUserInfo user = CloudUtility.loginCheck(ctx);
            assertTrue(user.isValid());
            SharedContactData data = new SharedContactData();
            data.set(SharedContactData.XMLTAG_DISPLAY_NAME, "鈴木 花子");
            data.set(SharedContactData.XMLTAG_PHONETIC_NAME, "ｽｽﾞｷ ﾊﾅｺ");
            data.set(SharedContactData.XMLTAG_PHONE_NUM, "0398765432");
            data.set(SharedContactData.XMLTAG_PHONE_TYPE, "1");
            data.set(SharedContactData.XMLTAG_SHORT_NUM, "22");
            data.set(SharedContactData.XMLTAG_ONETOUCH_NUM, "");
            data.set(SharedContactData.XMLTAG_NOTE, "");
            assertEquals(ctx.getString(jp.dranorel.R.string.msg_register_done), CloudUtility.registerContact(ctx, data));

            MotDBUtils.deleteAllSharedContact();
            assertNull(CloudUtility.syncSharedContacts(SharedContactUtils.SyncType.MANUAL, user));
            List<SharedContactData> list = MotDBUtils.getSharedContactList((String) null, null);
            assertEquals(1, list.size());
            assertEquals("鈴木 花子", list.get(0).getDisplayName());
            assertEquals("0398765432", list.get(0).getPhoneNum(0));
            assertEquals("22", list.get(0).getShortNum(0));

            assertEquals(ctx.getString(jp.dranorel.R.string.msg_delete_done), CloudUtility.deleteContact(ctx, list.get(0)));
            assertEquals(0, MotDBUtils.getSharedContactList((String) null, null).size());
        }
    }

    @Test
    public void cloudContactWithoutNameIsNotSaved() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("contact_sharedContactType", "cloud")
                .putBoolean("contact_cloudContactEditable", true).commit();
        jp.alrinor.AlriNor a = Robolectric.buildActivity(jp.alrinor.AlriNor.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW)
                        .setType(jp.alrinor.AlriNor.TAB_ID_SHARED_CONTACTS)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // what the Shared tab's "add contact" menu opens
        SharedContactEditor editor = new SharedContactEditor();
        editor.setArguments(new android.os.Bundle());
        editor.show(a.getSupportFragmentManager(), "editor");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.widget.EditText) editor.getDialog().findViewById(jp.dranorel.R.id.phoneNumber)).setText("0312345678");
        editor.getDialog().findViewById(jp.dranorel.R.id.saveButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(a.getString(jp.dranorel.R.string.inputcheck_msg_empty_item,
                a.getString(jp.dranorel.R.string.contactedit_title_names)), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.getDialog().isShowing());
    }
}
