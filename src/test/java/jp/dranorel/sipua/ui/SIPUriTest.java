package jp.dranorel.sipua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * A tel: link (VIEW) that asks how to call reaches SIPUriNew, which offers the app or the
     * mobile network; choosing the app opens MotCallDialog with the number in the app's form.
     */
    @Test
    public void telLinkOffersTheAppAndDialsThroughIt() throws Exception {
        EngineTestSupport.haltEngine();
        // calls from other apps: ask (not the mobile network's PSTN mode, which skips the choice)
        MotSettings.getSharedPreferences().edit().putString("pref", "ASK").commit();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+81-3-1234"))
                .putExtra(SIPUriNew.EXTRA_FORCE_SELECT_MOT, false);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SIPUriNew.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);

        intent.setClass(RuntimeEnvironment.getApplication(), SIPUriNew.class);
        SIPUriNew activity = Robolectric.buildActivity(SIPUriNew.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_app).performClick();
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        assertEquals(MotCallDialog.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("+8131234", started.intent.getStringExtra("callTo"));
    }

    /**
     * SIP, started with a number, hands it to the mobile network as a tel: CALL, marked with a
     * trailing "+" in PSTN mode (so that the app's own tel: handling lets it through).
     */
    @Test
    public void sipHandsTheNumberToTheMobileNetwork() {
        MotSettings.getSharedPreferences().edit().putString("pref", "PSTN").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SIP.class).setData(Uri.parse("tel:0312345678"));
        SIP activity = Robolectric.buildActivity(SIP.class, intent).setup().get();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("0312345678+", call.getData().getSchemeSpecificPart());
        assertTrue(activity.isFinishing());
    }
}
