/*
 * Runs the hotel home against a local stub server and a sipp peer that registers account 1 and
 * answers calls. Settings and account data are written before the engine registers and before the
 * activity is built, so the home reads them on creation. Each click is checked through the intent
 * it starts: call intents carry callTo, and the stay terms page goes to WebviewActivity. tearDown
 * halts the engine, closes sipp and stops the stub server.
 */
package jp.brariro;

import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static jp.dranorel.sipua.EngineTestSupport.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dranorel.CallUtils;
import jp.dranorel.R;
import jp.dranorel.activity.WebviewActivity;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;
import jp.mivero.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HotelMainActivityTest {
    private StubServer server;
    private SippPeer sipp;

    @After
    public void tearDown() throws Exception {
        haltEngine();
        if (sipp != null) {
            sipp.close();
        }
        server.stop();
    }

    /**
     * The hotel home, started by intent with account 1 registered on sipp, shows the account and
     * enables the front-desk call; a one-touch key calls its number through the engine, the stay
     * terms tile opens the page the hotel cloud names, the front-desk button dials the front, and
     * five taps on the logo reveal the settings button.
     */
    @Test
    public void homeCallsKeysOpensPagesAndRevealsSettings() throws Exception {
        server = new StubServer("hotel", "HOTEL_PORT");
        // The stay terms URL asserted below lives on this host.
        server.takeHttps("www.tenant-cloud.example", -1);
        int port = SippPeer.freePort();
        // -deadcall_wait 0 drops ended calls at once; the -key pairs give the scenario account
        // 1001's digest credentials.
        sipp = SippPeer.start("reg_uas_call.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(SippPeer.freePort()), "-rtp_echo");
        // Stops any engine an earlier test left running before the new settings are written.
        haltEngine();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.POST_NOTIFICATIONS);
        // Registers MotProvider under its authority so the app's content lookups reach it.
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        // These values reappear in the assertions: hotel code 7 in the page URL, 100 as the
        // front-desk number, and 105 behind one-touch key 1.
        MotSettings.getSharedPreferences().edit().putBoolean("on", true)
                .putString(MotSettings.MiveRo.PREF_CUSTOMER_CODE, "H100")
                .putString("brariro_hotelCode", "7")
                .putString("brariro_frontcall_number", "100")
                .putString(MotSettings.Brariro.PREF_ONETOUCH_KEY_NUMBER_PREFIX + 1, "105")
                .putString(MotSettings.Brariro.PREF_ONETOUCH_KEY_NAME_EN_PREFIX + 1, "Laundry")
                .commit();
        // Account 1 points at sipp on loopback over UDP at the chosen port.
        MotSettings.Phone.setAccountData(1, "1001", "1001", "127.0.0.1");
        MotSettings.Phone.setSipProtocol(1, "udp");
        MotSettings.Phone.setSipPort(1, port);
        MotSettings.Phone.setAccountEnable(1, true);
        StubServer.connectWifi();
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());

        HotelMainActivity activity = Robolectric.buildActivity(HotelMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HotelMainActivity.class)).setup().get();
        // The button is polled rather than checked once, because it becomes enabled only some time
        // after the screen is set up.
        await("the front-desk call", () -> activity.findViewById(R.id.btnFrontCall).isEnabled());
        RecyclerView menu = activity.findViewById(R.id.rvMenuView);

        // the one-touch key (first tile) calls 105 through the call dialog and the engine
        tile(menu, 0).performClick();
        // The tile does not dial itself; it starts the call dialog with callTo, and building that
        // dialog places the call.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("105", call.getStringExtra("callTo"));
        Robolectric.buildActivity(MotCallDialog.class, call).setup();
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        // Hangs up from the app side and waits for the idle state, so the next steps start with no
        // call.
        CallUtils.hangupCall(CallConnectionManager.getMotCallUa());
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));

        // tiles after the key: notice, hotel guide, stay terms
        tile(menu, 3).performClick();
        // A one-slot array lets the lambda keep the intent it took; each poll consumes one started
        // activity and skips any that is not WebviewActivity.
        Intent[] page = new Intent[1];
        await("the stay terms page", () -> (page[0] = shadowOf(activity).getNextStartedActivity()) != null
                && WebviewActivity.class.getName().equals(page[0].getComponent().getClassName()));
        String url = page[0].getStringExtra("url");
        // Only the prefix and hotel_id are checked, so other query parameters may vary; the URL
        // itself is the failure message.
        assertTrue(url, url.startsWith("https://www.tenant-cloud.example/tenant/hot_tel/page.php") && url.contains("hotel_id=7"));

        // the front-desk call dials its number the same way
        activity.findViewById(R.id.btnFrontCall).performClick();
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals("100", front.getStringExtra("callTo"));

        View settings = activity.findViewById(R.id.btnSettings);
        // Settings start hidden, and the fifth logo tap shows them.
        assertEquals(View.GONE, settings.getVisibility());
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.ivLogo).performClick();
        }
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        // Clicking the revealed button starts the MotSettings screen.
        assertEquals(MotSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
