package jp.dranorel.sipua.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    private static Activity open(Class<? extends Activity> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The in-call screens (IncallActivity, FixedIncallActivity) and the mansion / entrance homes and in-call screens open by their intents and show their
     * views.
     */
    @Test
    public void callAndMansionScreensOpenByIntent() {
        MotSettings.getSharedPreferences().edit().putBoolean("on", true).commit();
        assertNotNull(open(IncallActivity.class).findViewById(R.id.callCard));
        assertNotNull(open(FixedIncallActivity.class).findViewById(R.id.btn_callEnd));
        assertNotNull(open(MansionInCallActivity.class).findViewById(R.id.callPeerName));
        assertNotNull(open(MansionEntranceInCallActivity.class).findViewById(R.id.callPeerName));
        assertNotNull(open(MotMansionActivity.class).findViewById(R.id.menu_entranceUnlock));
        assertNotNull(open(MotMansionEntranceActivity.class).findViewById(R.id.txt_callee));
    }
}
