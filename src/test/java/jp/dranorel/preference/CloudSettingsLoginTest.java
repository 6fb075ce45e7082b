/*
 * Checks the login made from the cloud settings screen against a local cloud server. startCloud
 * clears cached preferences, starts the server and points CloudUtility's host and scheme at it
 * before the screen opens. The test then fills in the code and user and sets passwords one at a
 * time through toastAfter, comparing each returned toast with the success or failure message. A
 * second account, registered partway through, checks that special characters in the password
 * survive the request.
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
import jp.mivero.CloudUtility;

/**
 * The cloud screen checks the login against the cloud stand-in (stubs/servers/cloud, account
 * 1000 / user1 / pass1) once code, user and password are all set, and says whether it worked.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSettingsLoginTest {
    private jp.mivero.StubServer server;

    @Before
    public void startCloud() throws Exception {
        // Clearing this keeps preferences cached by an earlier test in this process out of the
        // screen.
        jp.dranorel.sipua.EngineTestSupport.forgetCachedPreferences();

        server = new jp.mivero.StubServer("cloud", "CLOUD_PORT");
        int port = server.port;
        // These fields are static, so every later cloud request in this process goes to the local
        // server over plain HTTP.
        CloudUtility.CLOUD_HOST = "127.0.0.1:" + port;
        CloudUtility.CLOUD_DEFAULT_SCHEME = "http";
        // On Wi-Fi, as NetworkMonitor learns from its callbacks.
        jp.mivero.StubServer.connectWifi();
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    @Test
    public void loginIsCheckedWhenTheAccountIsComplete() throws Exception {
        // The extras open MotSettings straight on CloudSettings, with no header list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MotSettings.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, CloudSettings.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        PreferenceFragment f = SettingsScreensTest.show(intent, CloudSettings.class);

        ((EditTextPreference) f.findPreference("cloud_customerCode")).setText("1000");
        ((EditTextPreference) f.findPreference("cloud_userId")).setText("user1");
        // Each toastAfter call sets the password, and the toast it returns is the verdict for the
        // account as it then stands.
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.msg_cloud_auth_succeeded),
                SettingsScreensTest.toastAfter(f, "cloud_userPassword", "pass1"));
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.msg_cloud_auth_failed),
                SettingsScreensTest.toastAfter(f, "cloud_userPassword", "wrong"));
        // a password holding '&' and '+' reaches the cloud as typed
        server.send("/stub/cloud/account", "cid=1000&uid=user2&pw=pa%26ss%2B2");
        ((EditTextPreference) f.findPreference("cloud_userId")).setText("user2");
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.msg_cloud_auth_succeeded),
                SettingsScreensTest.toastAfter(f, "cloud_userPassword", "pa&ss+2"));
    }
}
