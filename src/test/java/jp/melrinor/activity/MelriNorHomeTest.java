package jp.melrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.mivero.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MelriNorHomeTest {
    private StubServer server;

    @Before
    public void startReservationCloud() throws Exception {
        server = new StubServer("reservation", "RESERVATION_PORT");
    }

    @After
    public void stopReservationCloud() {
        server.stop();
    }

    /**
     * The reservation home, started by intent, checks the stored account against the cloud; the
     * cloud refuses a wrong password and the home shows the code's failure message.
     */
    @Test
    public void wrongPassword_showsAuthFailedMessage() throws Exception {
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.MelriNor.PREF_SERVER, "http://127.0.0.1:" + server.port + "/site")
                .putString(MotSettings.MelriNor.PREF_EMAIL_ADDR, "guest@example.com")
                .putString(MotSettings.MelriNor.PREF_PASSWORD, "wrong")
                .commit();
        StubServer.connectWifi();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MelriNorHome.class);
        Robolectric.buildActivity(MelriNorHome.class, intent).setup();

        String expected = RuntimeEnvironment.getApplication().getString(R.string.msg_cloud_auth_failed);
        long end = System.currentTimeMillis() + 15000;
        while (!expected.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        // The refusal came from the cloud: it was asked with the stored account.
        String asked = server.get("/requests.json");
        assertTrue(asked, asked.contains("/site/LoginCheck.php") && asked.contains("guest@example.com"));
    }
}
