/*
 * Starts the home activity once and reads back the last analytics hit it sent, checking the hit
 * type, the screen name and the tracking id. Content providers are installed first so the home can
 * start, and debug logging is switched off. The engine the home starts is halted at the end so it
 * does not carry into later tests.
 */
package jp.dranorel;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.LaunchApp;
import jp.dranorel.sipua.ui.DranoRel;

@RunWith(RobolectricTestRunner.class)
public class EasyTrackerTest {

    /** The home's start sends its screen view to analytics under the app's tracking id. */
    @Test
    public void homeSendsItsScreenView() throws Exception {
        LaunchApp.installProviders(RuntimeEnvironment.getApplication());
        MotSettings.getSharedPreferences().edit().putBoolean("outputDebugLog", false).commit();
        Robolectric.buildActivity(DranoRel.class).setup();

        List<Map<String, String>> hits =
                GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
        // The screen view is expected to be the most recent hit, so the last entry of the list is
        // taken.
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("screenview", hit.get("t"));
        assertEquals("MOT/Phone(Android) Home Screen", hit.get("cd"));
        assertEquals(GlobalParam.GOOGLE_ANALYTICS_ID, hit.get("tid"));
        EngineTestSupport.haltEngine();
    }
}
