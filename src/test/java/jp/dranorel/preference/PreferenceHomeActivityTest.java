/*
 * Drives PreferenceHomeActivity under Robolectric through its options menu. Each test selects a
 * menu item, takes the document-picker request the activity started, and answers it with RESULT_OK
 * and a chosen Uri. It then runs the main looper so the activity handles the answer. Settings are
 * written and read through MotSettings' shared preferences. The delete test registers an
 * in-process ContentProvider under a test authority so that the picked content Uri resolves. A
 * separate test sends a logout broadcast through LocalBroadcastManager.
 */
package jp.dranorel.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Saves the preferences file through the create-document picker, changes a setting and loads the
 * saved file back through the open-document picker; deletes a picked file.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceHomeActivityTest {

    /**
     * MotSettings caches the preferences of the first application, and PreferenceHomeActivity its
     * directories; each test has its own.
     */
    @Before
    public void forgetCachedPreferences() throws Exception {
        jp.dranorel.sipua.EngineTestSupport.forgetCachedPreferences();
        // set(null, ...) only works because the field is static, and setAccessible lets the
        // reflective write through whatever its access modifier is.
        java.lang.reflect.Field f = PreferenceHomeActivity.class.getDeclaredField("DIR_SHARED_PREFERENCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * getNextStartedActivityForResult consumes the recorded start, so each call sees only the
     * request its own menu selection made. Answering with that same intent lets receiveResult
     * route the result to the request code the activity used.
     */
    private static void pick(PreferenceHomeActivity act, int menuId, String action, Uri picked) {
        act.onOptionsItemSelected(new RoboMenuItem(menuId));
        ShadowActivity shadow = shadowOf(act);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        // Runs whatever the activity posted while handling the result, so the file work and toasts
        // are done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportThenImportRestoresTheSettings() throws Exception {
        // Committed before the activity is built, so the export has this value to write.
        MotSettings.getSharedPreferences().edit().putString("server", "127.0.0.1").commit();
        PreferenceHomeActivity act = Robolectric.buildActivity(PreferenceHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferenceHomeActivity.class)).setup().get();

        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "settings.xml");
        pick(act, jp.dranorel.R.id.exportSettings, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(saved));
        assertTrue(saved.length() > 0);

        // Overwritten with a different address, so only a real import can bring back 127.0.0.1.
        MotSettings.getSharedPreferences().edit().putString("server", "192.0.2.1").commit();
        pick(act, jp.dranorel.R.id.importSettings, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(saved));
        assertEquals("127.0.0.1", MotSettings.Phone.getServerAddr(1));
    }

    /** The delete menu deletes the picked file through its document provider, once confirmed. */
    @Test
    public void deleteRemovesThePickedFile() throws Exception {
        final File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.xml");
        assertTrue(saved.createNewFile());
        // a document provider for the picked file: it serves its delete call
        ContentProvider docs = new ContentProvider() {
            // DocumentsContract.deleteDocument reaches the provider through call with
            // METHOD_DELETE_DOCUMENT. Asserting the method name fails the test if the activity
            // asks the provider for anything else.
            public Bundle call(String method, String arg, Bundle extras) {
                assertEquals(DocumentsContract.METHOD_DELETE_DOCUMENT, method);
                // Deleting the backing file here is what lets the test see the deletion at its
                // end.
                saved.delete();
                return null;
            }
            // The remaining abstract members are stubs; only call is expected to be used.
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "test.documents";
        docs.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(info.authority, docs);
        PreferenceHomeActivity act = Robolectric.buildActivity(PreferenceHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferenceHomeActivity.class)).setup().get();
        // The delete item also uses ACTION_OPEN_DOCUMENT; the picked Uri names the document under
        // the registered authority.
        pick(act, jp.dranorel.R.id.deleteSettings, Intent.ACTION_OPEN_DOCUMENT,
                Uri.parse("content://test.documents/document/old.xml"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion and its toast happen after the confirmation click, so the looper has to run
        // before checking either.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved.exists());
        assertEquals(act.getString(jp.dranorel.R.string.settings_profile_delete_done), ShadowToast.getTextOfLatestToast());
    }

    /** A logout broadcast closes the screen. */
    @Test
    public void logoutBroadcastFinishesTheScreen() {
        PreferenceHomeActivity act = Robolectric.buildActivity(PreferenceHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferenceHomeActivity.class)).setup().get();
        // LocalBroadcastManager delivers through a handler on the main looper, so the idle that
        // follows is needed before isFinishing can turn true.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(jp.dranorel.activity.LogoutReceiver.ACTION_FINISH_APP));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
    }
}
