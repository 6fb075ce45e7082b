/*
 * Drives the announcement check end to end: a local server hands out one feed item, the home
 * activity starts with a cleared preference store, and the checkAnnouncement intent it queues is
 * run by hand on DranoRelIntentService. The test then waits until the home's fragment manager
 * holds ShowNewAnnounceDialog. Finally it checks that the item's pubDate was saved as the last
 * server update time, in epoch milliseconds.
 */
package jp.dranorel.management;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import jp.dranorel.DranoRelIntentService;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.LaunchApp;
import jp.dranorel.sipua.ui.DranoRel;
import jp.mivero.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CheckAnnounceManagerTest {
    private StubServer mServer;
    private ActivityController<DranoRel> mHome;

    /**
     * Stops the activity before the engine and the server, and skips whichever field the test
     * never set.
     */
    @After
    public void tearDown() throws Exception {
        if (mHome != null) mHome.pause().stop().destroy();
        EngineTestSupport.haltEngine();
        if (mServer != null) mServer.stop();
    }

    /**
     * The home starts the announcement check; it reads the newest item's pubDate from the feed,
     * keeps it, and the home shows ShowNewAnnounceDialog for the unseen item.
     */
    @Test
    public void newFeedItemShowsNewAnnounceDialog() throws Exception {
        mServer = new StubServer("vendor", "VENDOR_PORT");
        // a numeric zone offset is applied: 19:00 +0900 is 10:00 GMT
        mServer.send("/admin/news", "title=Maintenance&pubDate=Thu, 10 Dec 2026 19:00:00 %2B0900");
        // HTTPS requests to the feed host go to this server, so the app's fetch gets the item sent
        // just above.
        mServer.takeHttps("news.example", -1);
        LaunchApp.installProviders(RuntimeEnvironment.getApplication());
        // Clearing the store first leaves no saved update time from an earlier run, so the fetched
        // item is new. Debug logging and the DorleRia tab are switched off.
        MotSettings.getSharedPreferences().edit().clear()
                .putBoolean("outputDebugLog", false).putBoolean("showDorleRiaTab", false).commit();
        StubServer.connectWifi();

        mHome = Robolectric.buildActivity(DranoRel.class).setup();
        // Running the main looper's queued work lets the activity's startup post its service
        // starts before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Setup can start several services, so earlier ones are skipped until the one with the
        // checkAnnouncement action turns up.
        while (!"checkAnnouncement".equals(check.getAction())) {
            check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Robolectric records started services without running them, so the service is built and
        // handed the intent directly.
        Robolectric.buildService(DranoRelIntentService.class, check).create().get().onStartCommand(check, 0, 1);

        EngineTestSupport.await("the dialog", () -> mHome.get().getSupportFragmentManager()
                .findFragmentByTag("ShowNewAnnounceDialog") != null);
        // The expected value is the pubDate taken as 10:00 GMT after the +0900 offset, in
        // milliseconds.
        assertEquals(1796896800000L, MotSettings.AnnounceInfo.getLastServerUpdateTime());
    }
}
