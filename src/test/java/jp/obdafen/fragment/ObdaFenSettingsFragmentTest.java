/*
 * Robolectric test of the lite app's hotel settings, with the hotel stub taking the place of the
 * cloud through takeHttps. A client code and login ID are committed first; the password is then
 * set through the settings fragment's preference, which starts the login check. The refusal shows
 * up as a toast, polled for up to 15 seconds while the main looper is idled, and afterwards the
 * login flag must be false.
 */
package jp.obdafen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.mivero.StubServer;
import jp.obdafen.LiteMainActivity;

@RunWith(RobolectricTestRunner.class)
public class ObdaFenSettingsFragmentTest {
    private StubServer server;

    @After
    public void stopHotelCloud() {
        server.stop();
    }

    /**
     * A hotel login entered in the lite app's settings is checked against the hotel cloud; a wrong
     * password shows the cloud's message and leaves the app logged out.
     */
    @Test
    public void wrongPassword_showsCloudMessage() throws Exception {
        server = new StubServer("hotel", "HOTEL_PORT");
        server.takeHttps("www.tenant-cloud.example", -1);
        // Wi-Fi is reported before the activity starts, so the login check has a network.
        StubServer.connectWifi();
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.ObdaFen.PREF_CLIENT_CODE, "H100")
                .putString(MotSettings.ObdaFen.PREF_LOGIN_ID, "front")
                .commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiteMainActivity.class);
        LiteMainActivity activity = Robolectric.buildActivity(LiteMainActivity.class, intent).setup().get();
        activity.onMenuSelected(AppFunctionMenu.LiteMenu.SETTINGS);
        ShadowLooper.idleMainLooper();
        // Searches every attached fragment and keeps the last ObdaFenSettingsFragment found.
        ObdaFenSettingsFragment settings = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ObdaFenSettingsFragment) {
                settings = (ObdaFenSettingsFragment) f;
            }
        }
        EditTextPreference pwd = settings.findPreference(MotSettings.ObdaFen.PREF_LOGIN_PWD);
        pwd.setText("wrong");

        // The expected text is the hotel cloud's own message, not an app resource.
        String expected = "The client code, login ID or password is incorrect.";
        long end = System.currentTimeMillis() + 15000;
        while (!expected.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        // The refused login must leave the app logged out.
        assertFalse(MotSettings.ObdaFen.isLoginSuccess());
    }
}
