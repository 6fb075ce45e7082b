/*
 * Checks the PBX login of the chat settings screen against a local chat server. startChatServer
 * clears cached preferences and starts the server. The test then opens MotSettings on PbxSettings,
 * fills in the main number and extension, and sets each password through toastAfter. It expects
 * the success message for 1234 and the failure message for 9999.
 */
package jp.dranorel.preference;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // Cleared first so that settings from an earlier test in this process don't prefill the
        // account.
        jp.dranorel.sipua.EngineTestSupport.forgetCachedPreferences();

        server = new jp.dorleria.ChatStub();
        jp.mivero.StubServer.connectWifi();
    }

    @After
    public void stopChatServer() {
        server.stop();
    }

    @Test
    public void pbxLoginIsCheckedWhenTheAccountIsComplete() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MotSettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PbxSettings.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        PreferenceFragment f = SettingsScreensTest.show(intent, PbxSettings.class);

        ((EditTextPreference) f.findPreference("main_number")).setText("0312345678");
        ((EditTextPreference) f.findPreference("extension_number")).setText("201");
        // Success reuses the cloud success string while failure uses the general failure string,
        // so each toast is compared with its own resource.
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.msg_cloud_auth_succeeded),
                SettingsScreensTest.toastAfter(f, "passno", "1234"));
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.msg_auth_failed),
                SettingsScreensTest.toastAfter(f, "passno", "9999"));
    }
}
