/*
 * Opens each call and mansion screen as a Robolectric activity from an explicit intent, checks
 * that one view id from its layout is present, and tears it down before the next. Before any
 * screen opens, the engine is halted, the providers are installed and the "on" setting is stored
 * as true.
 */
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    /** Opens the screen by its intent, checks that it shows the view, and closes it again. */
    private static void assertShows(Class<? extends Activity> cls, int viewId) {
        // The intent names the class and carries no extras, so each screen must lay out the
        // checked view from this bare start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The class's simple name is the assertion message, so a failure names the screen whose
        // view was missing.
        assertNotNull(cls.getSimpleName(), controller.get().findViewById(viewId));
        // Each screen is paused, stopped and destroyed, and the looper idled again, so work it
        // posted runs out before the next screen opens.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The in-call screens (IncallActivity, FixedIncallActivity) and the mansion / entrance homes and in-call screens open by their intents and show their
     * views.
     */
    @Test
    public void callAndMansionScreensOpenByIntent() throws Exception {
        jp.dranorel.sipua.EngineTestSupport.haltEngine();
        jp.dranorel.sipua.LaunchApp.installProviders(org.robolectric.RuntimeEnvironment.getApplication());
        MotSettings.getSharedPreferences().edit().putBoolean("on", true).commit();
        assertShows(IncallActivity.class, R.id.callCard);
        assertShows(FixedIncallActivity.class, R.id.btn_callEnd);
        assertShows(MansionInCallActivity.class, R.id.callPeerName);
        assertShows(MansionEntranceInCallActivity.class, R.id.callPeerName);
        assertShows(MotMansionActivity.class, R.id.menu_entranceUnlock);
        assertShows(MotMansionEntranceActivity.class, R.id.txt_callee);
    }
}
