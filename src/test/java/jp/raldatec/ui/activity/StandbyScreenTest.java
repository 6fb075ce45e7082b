package jp.raldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.dranorel.sipua.R;
import jp.raldatec.preference.PreferenceUtils;

/** The back-to-top timer of the reception kiosk brings up the standby screen. */
@RunWith(RobolectricTestRunner.class)
public class StandbyScreenTest {

    @Test
    public void backToTopTimerOpensStandbyScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceptionHomeActivity.class);
        ActivityController<ReceptionHomeActivity> home = Robolectric.buildActivity(ReceptionHomeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent standby = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(StandbyScreenActivity.class.getName(), standby.getComponent().getClassName());
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(delay > 0 && delay <= PreferenceUtils.getBackToTopDelay() * 1000L);

        ActivityController<StandbyScreenActivity> screen = Robolectric.buildActivity(StandbyScreenActivity.class, standby).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.tcClock).getVisibility());

        // Closed again: their clocks would keep running on the shared main looper.
        screen.pause().stop().destroy();
        home.pause().stop().destroy();
    }
}
