/*
 * Drives AlarmReceiver through Robolectric's shadow AlarmManager. Alarms are set with
 * Receiver.sendAlarm, their PendingIntents are fired by hand, and the service start they cause is
 * read back from the shadow application. The first test walks a table that maps alarm type names
 * to DranoRelIntentService actions, then fires the log-rotation alarm that is left. The second
 * test checks how far ahead a delayed alarm is set.
 */
package jp.dranorel.sipua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import jp.dranorel.DranoRelIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * An alarm set by Receiver.sendAlarm fires AlarmReceiver, which starts the engine's work of
     * its type (OPTIONS, re-REGISTER, re-SUBSCRIBE) in DranoRelIntentService; cancelAlarm
     * removes a pending alarm.
     * The start arms the daily log rotation.
     */
    @Test
    public void alarmsStartTheirWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each row pairs an AlarmType constant name, resolved with valueOf, with the action that
        // the started service intent must carry.
        String[][] cases = {
            {"OPTIONS", DranoRelIntentService.ACTION_OPTIONS},
            {"EXPIRE", DranoRelIntentService.ACTION_EXPIRE},
            {"SUBSCRIBE", DranoRelIntentService.ACTION_SUBSCRIBE},
        };
        for (String[] c : cases) {
            Receiver.sendAlarm(AlarmReceiver.AlarmType.valueOf(c[0]), 30);
            // The test expects the alarm just set, 30 seconds ahead, to be the earliest scheduled
            // one, ahead of the daily rotation alarm.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertNotNull(c[0], alarm);
            // Sending the PendingIntent only queues the broadcast. Idling the main looper delivers
            // it to AlarmReceiver before the started service is read.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(DranoRelIntentService.class.getName(), started.getComponent().getClassName());
            assertEquals(c[1], started.getAction());
            // Cancelling here keeps this pass's alarm from being picked up as the next scheduled
            // one on the following pass.
            AlarmReceiver.cancelAlarm(AlarmReceiver.AlarmType.valueOf(c[0]));
        }
        // KEEP_ALIVE is only set and cancelled, and no service start is checked for it. After the
        // cancel, the earliest alarm left must be the rotation one.
        Receiver.sendAlarm(AlarmReceiver.AlarmType.KEEP_ALIVE, 30);
        AlarmReceiver.cancelAlarm(AlarmReceiver.AlarmType.KEEP_ALIVE);
        // Left: the daily log rotation that the start arms; it starts the rotation.
        ShadowAlarmManager.ScheduledAlarm left = alarms.getNextScheduledAlarm();
        // The alarm's kind is read from the type field of the intent saved inside its
        // PendingIntent.
        assertEquals("LOGROTATE", shadowOf(left.operation).getSavedIntent().getType());
        left.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DranoRelIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * The Wi-Fi disconnect alert waits out its delay: its alarm lies that far ahead on the clock
     * of its type.
     */
    @Test
    public void wifiDisconnectAlertWaitsItsDelay() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        Receiver.sendAlarm(AlarmReceiver.AlarmType.WIFI_DISCONNECT_ALERT, 30);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("WIFI_DISCONNECT_ALERT".equals(shadowOf(alarm.operation).getSavedIntent().getType())) {
                // The expected time depends on the alarm's clock: RTC_WAKEUP is compared against
                // wall time, and the other types against elapsed realtime since boot.
                long now = (alarm.type == AlarmManager.RTC_WAKEUP) ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
                // A delay of 30 passed to sendAlarm must put the trigger 30000 ms ahead. The 1000
                // ms tolerance covers the time spent between setting the alarm and checking it.
                assertEquals(30000, alarm.triggerAtTime - now, 1000);
                return;
            }
        }
        // This is reached only when no scheduled alarm carries the WIFI_DISCONNECT_ALERT type.
        fail("no WIFI_DISCONNECT_ALERT alarm");
    }
}
