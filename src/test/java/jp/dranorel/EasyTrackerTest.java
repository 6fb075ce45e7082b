package jp.dranorel;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EasyTrackerTest {

    /** Screen views and events reach analytics under the app's tracking id, with the screen name. */
    @Test
    public void screenViewAndEventAreSent() {
        EasyTracker tracker = EasyTracker.getTracker(RuntimeEnvironment.getApplication());
        tracker.sendScreenView("DialPad");
        tracker.sendEvent("call", "dial", "Contacts", 3);

        List<Map<String, String>> hits =
                GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
        assertEquals(2, hits.size());
        assertEquals("screenview", hits.get(0).get("t"));
        assertEquals("DialPad", hits.get(0).get("cd"));
        assertEquals(GlobalParam.GOOGLE_ANALYTICS_ID, hits.get(0).get("tid"));
        assertEquals("event", hits.get(1).get("t"));
        assertEquals("call", hits.get(1).get("ea"));
        assertEquals("3", hits.get(1).get("ev"));
        assertEquals("Contacts", hits.get(1).get("cd"));
    }
}
