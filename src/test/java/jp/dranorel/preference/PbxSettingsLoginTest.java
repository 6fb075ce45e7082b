package jp.dranorel.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.dranorel.DranoRelApp;

/**
 * The chat PBX account screen (opened from the chat settings) logs in to the chat server
 * stand-in (stubs/servers/chat) once main number, extension and password are all set.
 */
@RunWith(RobolectricTestRunner.class)
public class PbxSettingsLoginTest {
    private jp.dorleria.ChatStub server;

    @Before
    public void startChatServer() throws Exception {
        java.lang.reflect.Field f = MotSettings.class.getDeclaredField("sPreferences");
        f.setAccessible(true);
        f.set(null, null);

        server = new jp.dorleria.ChatStub();
        jp.mivero.StubServer.connectWifi();
    }

    @After
    public void stopChatServer() {
        server.stop();
    }

    private static String toastAfter(PreferenceFragment f, String key, String value) throws Exception {
        ShadowToast.reset();
        ((EditTextPreference) f.findPreference(key)).setText(value);
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pbxLoginIsCheckedWhenTheAccountIsComplete() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MotSettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PbxSettings.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        MotSettings act = Robolectric.buildActivity(MotSettings.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment f = null;
        for (android.app.Fragment x : act.getFragmentManager().getFragments()) {
            if (x instanceof PbxSettings) f = (PreferenceFragment) x;
        }

        ((EditTextPreference) f.findPreference("main_number")).setText("0312345678");
        ((EditTextPreference) f.findPreference("extension_number")).setText("201");
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.msg_cloud_auth_succeeded),
                toastAfter(f, "passno", "1234"));
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.msg_auth_failed),
                toastAfter(f, "passno", "9999"));
    }
}
