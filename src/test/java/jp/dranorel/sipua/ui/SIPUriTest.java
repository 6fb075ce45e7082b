package jp.dranorel.sipua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import jp.dranorel.sipua.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SIPUriTest {

    /**
     * A tel: call from another app reaches SIPUri, which turns the number into the app's form
     * ("03-1234 5678" into "0312345678") and opens MotCallDialog to place it.
     */
    @Test
    public void telIntentFromAnotherAppOpensTheCallDialog() throws Exception {
        EngineTestSupport.haltEngine();
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:03-1234%205678"));
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SIPUri.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);

        intent.setClass(RuntimeEnvironment.getApplication(), SIPUri.class);
        SIPUri activity = Robolectric.buildActivity(SIPUri.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            // the number goes out once the engine is ready
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            started = shadow.getNextStartedActivityForResult();
        }
        assertNotNull(started);
        assertEquals(MotCallDialog.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("0312345678", started.intent.getStringExtra("callTo"));
    }
}
