/*
 * Robolectric tests of the reservation home activity against the reservation stub server, which is
 * started before each test and stopped after it. Each test first commits the server URL (the
 * stub's loopback port plus /site), the e-mail and the password into the shared preferences. It
 * then reports Wi-Fi to the app's network callbacks, and only then builds the activity, so the
 * home's start-up login check finds both an account and a network. The tests idle the main looper
 * until the stub's answer appears as a toast, a fragment in fragmentField or a list row. A private
 * helper clicks a menu on the home's grid by searching the grid adapter for it.
 */
package jp.melrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static jp.dranorel.sipua.EngineTestSupport.await;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONObject;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.dorleria.ChatStub;
import jp.dranorel.R;
import jp.dranorel.fragment.EntranceListFragment;
import jp.dranorel.fragment.ShowQRFragment;
import jp.dranorel.fragment.WebViewFragment;
import jp.dranorel.preference.MotSettings;
import jp.melrinor.fragment.ChatWallFragment;
import jp.mivero.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MelriNorHomeTest {
    /**
     * A fresh stub is made for every test with a newly picked free port, so each test builds its
     * URL from server.port rather than a fixed number.
     */
    private StubServer server;

    /**
     * Runs before every test; the StubServer constructor returns only once the python process
     * accepts connections, or throws after about ten seconds.
     */
    @Before
    public void startReservationCloud() throws Exception {
        server = new StubServer("reservation", "RESERVATION_PORT");
    }

    /**
     * Destroys the python process after every test, including a failing one.
     */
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
        // Committed before the activity is built, because the home checks the stored account when
        // it starts; the /site path reappears as the prefix of LoginCheck.php in the stub's
        // request log below.
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.MelriNor.PREF_SERVER, "http://127.0.0.1:" + server.port + "/site")
                .putString(MotSettings.MelriNor.PREF_EMAIL_ADDR, "guest@example.com")
                .putString(MotSettings.MelriNor.PREF_PASSWORD, "wrong")
                .commit();
        // Hands a validated Wi-Fi capability set to every network callback already registered on
        // the shadow ConnectivityManager, so it must run after the app has registered them and
        // before the home starts.
        StubServer.connectWifi();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MelriNorHome.class);
        Robolectric.buildActivity(MelriNorHome.class, intent).setup();

        // Taken from the app's resources so the assertion follows the app's own text rather than a
        // literal.
        String expected = RuntimeEnvironment.getApplication().getString(R.string.msg_cloud_auth_failed);
        // Polls for up to 15 seconds; the cloud's answer reaches the UI only when the main looper
        // is idled, so each round idles it and then sleeps 50 ms to give the HTTP round trip time.
        long end = System.currentTimeMillis() + 15000;
        while (!expected.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The loop just ends on timeout, so this assertion is what reports the last toast actually
        // shown.
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        // The refusal came from the cloud: it was asked with the stored account.
        String asked = server.get("/requests.json");
        // The whole request log is the failure message, so a failure prints everything the stub
        // received.
        assertTrue(asked, asked.contains("/site/LoginCheck.php") && asked.contains("guest@example.com"));
    }

    /**
     * With a right account the home's grid lists the menus; the reservation list opens the
     * cloud's page with an automatic login and the member QR shows the member's unlock code, both
     * read from the reservation stub; the entrance menu opens the entrance list.
     */
    @Test
    public void gridOpensReservationPageAndMemberQr() throws Exception {
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.MelriNor.PREF_SERVER, "http://127.0.0.1:" + server.port + "/site")
                .putString(MotSettings.MelriNor.PREF_EMAIL_ADDR, "guest@example.com")
                .putString(MotSettings.MelriNor.PREF_PASSWORD, "pass1")
                .commit();
        StubServer.connectWifi();
        // get() keeps the activity so the test can call onMenuSelected and findViewById on it.
        MelriNorHome home = Robolectric.buildActivity(MelriNorHome.class,
                new Intent(RuntimeEnvironment.getApplication(), MelriNorHome.class)).setup().get();
        // The grid is read only after the stub has logged the login check, i.e. after the home has
        // asked the cloud.
        await("the login check", () -> server.get("/requests.json").contains("LoginCheck.php"));
        GridView grid = home.findViewById(R.id.gvMenuList);

        // click idles the main looper itself, so the fragment transaction is already done when
        // findFragmentById runs.
        click(grid, AppFunctionMenu.MelriNor.RESERVATION_LIST);
        Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.fragmentField);
        String url = page.getArguments().getString("url");
        // The e-mail appears URL-encoded (@ as %40) in the page URL, which is how the stored
        // account travels with the automatic login.
        assertTrue(url, page instanceof WebViewFragment && url.startsWith("http://127.0.0.1:" + server.port + "/site/")
                && url.contains("guest%40example.com"));

        // Returns to the home menu and idles the looper so the grid is shown again; the grid is
        // then looked up afresh instead of reusing the earlier reference.
        home.onMenuSelected(AppFunctionMenu.MelriNor.HOME);
        ShadowLooper.idleMainLooper();
        click(home.findViewById(R.id.gvMenuList), AppFunctionMenu.MelriNor.UNLOCK_ENTRANCE);
        // The entrance list is checked right after the click, with no wait, unlike the QR below.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentField) instanceof EntranceListFragment);

        home.onMenuSelected(AppFunctionMenu.MelriNor.HOME);
        ShadowLooper.idleMainLooper();
        click(home.findViewById(R.id.gvMenuList), AppFunctionMenu.MelriNor.SHOW_MEMBER_QRCODE);
        // The QR fragment appears only after the unlock code comes back from the stub, so this
        // waits instead of asserting right after the click.
        await("the member QR", () -> home.getSupportFragmentManager().findFragmentById(R.id.fragmentField) instanceof ShowQRFragment);
        Fragment qr = home.getSupportFragmentManager().findFragmentById(R.id.fragmentField);
        // The member's unlock code as served by the reservation stub, handed to the QR fragment in
        // its data argument.
        assertEquals("246810", qr.getArguments().getString("data"));
    }

    /**
     * The news menu opens the wall of the cloud's administrator on the chat server: its notices
     * to the logged-in member are listed.
     */
    @Test
    public void newsWallListsTheCloudAdministratorsNotices() throws Exception {
        // This test alone also needs the chat stub; it is stopped in finally so it cannot outlive
        // a failing assertion.
        ChatStub chat = new ChatStub();
        try {
            // Authenticates two users of contract 1000, the member the app will act as and the
            // cloud's administrator; the replies give the token and user id used in the message
            // below.
            JSONObject me = chat.post(null, "authMiveRo", new JSONObject().put("contractId", "1000").put("miveroId", "0080000000001"));
            JSONObject admin = chat.post(null, "authMiveRo", new JSONObject().put("contractId", "1000").put("miveroId", "0080000000000"));
            // The administrator sends exactly one text message to the member, which is the single
            // row the wall must show.
            chat.post(admin.getString("token"), "sendMessageToUser", new JSONObject()
                    .put("to_user_id", me.getJSONObject("user").getString("_id"))
                    .put("message_type", "text").put("body", "The pool opens at 7."));
            // The customer code and cloud_staffCode equal the contract and member id given to the
            // chat stub, so the app's chat login is the same member that received the message.
            MotSettings.getSharedPreferences().edit()
                    .putString(MotSettings.MelriNor.PREF_SERVER, "http://127.0.0.1:" + server.port + "/site")
                    .putString(MotSettings.MelriNor.PREF_EMAIL_ADDR, "guest@example.com")
                    .putString(MotSettings.MelriNor.PREF_PASSWORD, "pass1")
                    .putString(MotSettings.MiveRo.PREF_CUSTOMER_CODE, "1000")
                    .putString("cloud_staffCode", "0080000000001")
                    .commit();
            StubServer.connectWifi();
            MelriNorHome home = Robolectric.buildActivity(MelriNorHome.class,
                    new Intent(RuntimeEnvironment.getApplication(), MelriNorHome.class)).setup().get();
            // Waits for the chat settings check to pass after the home's start-up login, before
            // the news menu is chosen.
            await("the login check", () -> MotSettings.MelriNor.checkChatConfig());
            home.onMenuSelected(AppFunctionMenu.MelriNor.NOTICE);
            await("the news wall", () -> home.getSupportFragmentManager().findFragmentById(R.id.fragmentField) instanceof ChatWallFragment);
            ListView wall = home.findViewById(R.id.lvMessageList);
            // The adapter can still be null when the fragment is already in place, hence the null
            // check; a count of exactly one also rules out duplicate rows.
            await("the notice", () -> wall.getAdapter() != null && wall.getAdapter().getCount() == 1);
        } finally {
            chat.stop();
        }
    }

    /**
     * Finds the menu by identity among the grid adapter's items and clicks that position, passing
     * it as both position and id with a null view, then idles the looper so the chosen screen is
     * in place on return; a menu absent from the grid fails the test.
     */
    private static void click(GridView grid, AppFunctionMenu.MelriNor menu) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) == menu) {
                grid.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(menu + " is not on the grid");
    }
}
