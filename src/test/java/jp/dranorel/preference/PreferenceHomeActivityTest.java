package jp.dranorel.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/**
 * Saves the preferences file through the create-document picker, changes a setting and loads the
 * saved file back through the open-document picker.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceHomeActivityTest {

    /** MotSettings caches the preferences of the first application; each test has its own. */
    @Before
    public void forgetCachedPreferences() throws Exception {
        java.lang.reflect.Field f = MotSettings.class.getDeclaredField("sPreferences");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void pick(PreferenceHomeActivity act, int menuId, String action, Uri picked) {
        act.onOptionsItemSelected(new RoboMenuItem(menuId));
        ShadowActivity shadow = shadowOf(act);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportThenImportRestoresTheSettings() throws Exception {
        MotSettings.getSharedPreferences().edit().putString("server", "127.0.0.1").commit();
        PreferenceHomeActivity act = Robolectric.buildActivity(PreferenceHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferenceHomeActivity.class)).setup().get();

        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "settings.xml");
        pick(act, jp.dranorel.R.id.exportSettings, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(saved));
        assertTrue(saved.length() > 0);

        MotSettings.getSharedPreferences().edit().putString("server", "192.0.2.1").commit();
        pick(act, jp.dranorel.R.id.importSettings, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(saved));
        assertEquals("127.0.0.1", MotSettings.Phone.getServerAddr(1));
    }
}
