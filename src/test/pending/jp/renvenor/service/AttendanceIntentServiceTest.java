package jp.renvenor.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.renvenor.CloudStub;

/**
 * The automatic punch-in: when the office WiFi connects and the setting is "punch in
 * automatically", the service punches in a staff member who has not clocked in yet.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceIntentServiceTest {
    private CloudStub mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = new CloudStub();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    private int status() throws Exception {
        return mCloud.post("/demo/outside_api/Attendance/getCurrentStatus.aspx", CloudStub.account())
                .getJSONObject("currentstatus").getInt("status");
    }

    private void runAutoPunchin() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceIntentService.class)
                .setAction(AttendanceIntentService.ACTION_AUTO_PUNCHIN);
        Robolectric.buildIntentService(AttendanceIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void autoPunchinPunchesInOnlyWhenSetOn() throws Exception {
        NotificationHandler.setWifiConnection(true);
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.Attendance.PREF_NOTIFICATION,
                        String.valueOf(MotSettings.Attendance.AutoPunchinMode.NOTIFY_IN_OFFICE.ordinal()))
                .commit();
        runAutoPunchin();
        // "Notify in office" only asks: a notice, no punch.
        assertEquals(1, status());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        NotificationHandler.setWifiConnection(true);
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.Attendance.PREF_NOTIFICATION,
                        String.valueOf(MotSettings.Attendance.AutoPunchinMode.AUTO_PUNCHIN.ordinal()))
                .commit();
        runAutoPunchin();
        assertEquals(2, status());
    }
}
