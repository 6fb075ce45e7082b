/*
 * Drives the guest hotel home under Robolectric: one test checks that menu tiles open web pages
 * whose URLs come from shared preferences, and that picking English saves the language and
 * restarts the home; the other plays an incoming call from a sipp peer through the call screen.
 * The main looper is idled after each click so fragment changes land before the top fragment of
 * R.id.mainFragment is read. tearDown halts the engine and closes sipp whatever the test did.
 */
package jp.brariro;

import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static jp.dranorel.sipua.EngineTestSupport.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.brariro.favHotel.fragment.FavHotelCallFragment;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.R;
import jp.dranorel.fragment.WebViewFragment;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.ui.Receiver;

@RunWith(RobolectricTestRunner.class)
public class FavHotelMainActivityTest {
    /**
     * Only the call test starts a peer, so the field stays null otherwise, hence the null check in
     * tearDown.
     */
    private SippPeer sipp;

    @After
    public void tearDown() throws Exception {
        haltEngine();
        if (sipp != null) {
            sipp.close();
        }
    }

    /**
     * The guest hotel home's tiles open the hotel info and mobile order pages the settings name;
     * choosing English stores it and reopens the app's home on the same menu.
     */
    @Test
    public void pagesAndLanguageChoice() {
        // commit() writes synchronously, so the activity built next already sees both page URLs
        // and the starting language ja, which makes the later switch to en observable.
        MotSettings.getSharedPreferences().edit()
                .putString("brariro_hotelInfo_url", "https://www.tenant-cloud.example/tenant/hot_tel/page.php?kind=info")
                .putString("brariro_mobileOrder_url", "https://www.tenant-cloud.example/tenant/hot_tel/page.php?kind=order")
                .putString(MotSettings.Brariro.PREF_LANGUAGE_CODE, "ja")
                .commit();
        FavHotelMainActivity home = Robolectric.buildActivity(FavHotelMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FavHotelMainActivity.class)).setup().get();
        RecyclerView menu = home.findViewById(R.id.rvMenuView);
        // Tile 1 is the hotel info page and tile 2 below is mobile order; idling runs the fragment
        // transaction the click posts.
        tile(menu, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://www.tenant-cloud.example/tenant/hot_tel/page.php?kind=info", pageUrl(home));
        // Back pops the info page; the menu is looked up again afterwards rather than reusing the
        // earlier RecyclerView reference.
        home.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        tile(home.findViewById(R.id.rvMenuView), 2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://www.tenant-cloud.example/tenant/hot_tel/page.php?kind=order", pageUrl(home));

        // A second, fresh activity is used for the language buttons.
        FavHotelMainActivity fresh = Robolectric.buildActivity(FavHotelMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FavHotelMainActivity.class)).setup().get();
        fresh.findViewById(R.id.btnLang_en).performClick();
        assertEquals("en", MotSettings.Brariro.getLanguageCode());
        // The activity finishes itself and starts a new home; the default -1 makes a missing
        // menu-type extra fail the comparison with HOME's ordinal.
        assertTrue(fresh.isFinishing());
        Intent again = shadowOf(fresh).getNextStartedActivity();
        assertEquals(FavHotelMainActivity.MenuType.HOME.ordinal(), again.getIntExtra(FavHotelMainActivity.EXTRA_MENU_TYPE, -1));
    }

    /**
     * A call coming in from sipp shows the guest hotel's call screen, which answers it, stays in view
     * while the phone is away from the ear, and ends it.
     */
    @Test
    public void callScreenAnswersAndEnds() throws Exception {
        int port = SippPeer.freePort();
        // -m 1 stops sipp after one call, the -key pairs fill the scenario's user, password, realm
        // and qop fields, -mi and -mp put its media on loopback at a second free port, and
        // -rtp_echo sends received RTP back.
        sipp = SippPeer.start("reg_then_call_answered.xml", port, "-m", "1", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-mi", "127.0.0.1", "-mp", String.valueOf(SippPeer.freePort()), "-rtp_echo");
        EngineTestSupport.setUpAccount(port);
        final SipdroidEngine engine = Receiver.engine();
        engine.register();
        // A started service with action startRingtone shows the engine has received the incoming
        // call.
        await("the ring tone", () -> {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return service != null && "startRingtone".equals(service.getAction());
        });

        // The sensor is added before the activity is built and reported far after it, so the call
        // screen sees the phone away from the ear.
        EngineTestSupport.addProximitySensor();
        FavHotelMainActivity home = Robolectric.buildActivity(FavHotelMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FavHotelMainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        EngineTestSupport.reportProximityFar();
        Fragment top = home.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        // String.valueOf(top) puts the actual fragment, or null, into the failure message.
        assertTrue(String.valueOf(top), top instanceof FavHotelCallFragment);
        home.findViewById(R.id.btnCallAccept).performClick();
        // await polls until the call reaches the in-call state; the message view must then still
        // be shown.
        await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        assertTrue(home.findViewById(R.id.tvMessage).isShown());
        home.findViewById(R.id.btnCallEnd).performClick();
        await("the end of the call", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE));
    }

    /**
     * Returns the url argument of the top fragment, failing first if that fragment is not a
     * WebViewFragment.
     */
    private static String pageUrl(FavHotelMainActivity home) {
        Fragment top = home.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        assertTrue(String.valueOf(top), top instanceof WebViewFragment);
        return top.getArguments().getString("url");
    }
}
