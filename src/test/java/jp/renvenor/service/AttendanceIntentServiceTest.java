/*
 * Robolectric tests of the attendance intent service's automatic punch-in and punch-in notice.
 * Each test sets preferences, runs the service on one action synchronously, then checks the
 * account status on the cloud server from CloudStub and counts the notifications Robolectric's
 * notification manager recorded.
 */
package jp.renvenor.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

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
        // Starting CloudStub also stores the cloud account the service punches with.
        mCloud = new CloudStub();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    private int status() throws Exception {
        // Returns the status code the cloud server reports for the stub account; it reads 1 before
        // any punch and 2 after a punch-in.
        return mCloud.post("/demo/outside_api/Attendance/getCurrentStatus.aspx", CloudStub.account())
                .getJSONObject("currentstatus").getInt("status");
    }

    private static void run(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceIntentService.class)
                .setAction(action);
        // handleIntent calls onHandleIntent on the test thread, so by the time this returns the
        // service's cloud call and any notification have already happened, and the tests assert
        // straight after without waiting.
        Robolectric.buildIntentService(AttendanceIntentService.class, intent).create().handleIntent();
    }

    private void runAutoPunchin() {
        run(AttendanceIntentService.ACTION_AUTO_PUNCHIN);
    }

    private static int notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().size();
    }

    @Test
    public void autoPunchinPunchesInOnlyWhenSetOn() throws Exception {
        NotificationHandler.setWifiConnection(true);
        // The mode is stored as the string form of the enum's ordinal, so changing the enum order
        // changes what these stored values mean.
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.Attendance.PREF_NOTIFICATION,
                        String.valueOf(MotSettings.Attendance.AutoPunchinMode.NOTIFY_IN_OFFICE.ordinal()))
                .commit();
        runAutoPunchin();
        // "Notify in office" only asks: a notice, no punch.
        assertEquals(1, status());
        // The only notification is the one this run posted, since nothing else has been posted yet
        // in this test.
        assertEquals(1, notifications());

        NotificationHandler.setWifiConnection(true);
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.Attendance.PREF_NOTIFICATION,
                        String.valueOf(MotSettings.Attendance.AutoPunchinMode.AUTO_PUNCHIN.ordinal()))
                .commit();
        runAutoPunchin();
        // In automatic mode, the same run stores the punch-in itself.
        assertEquals(2, status());
    }

    /** The punch-in notice alarm reminds only a staff member who has not clocked in, on a notice day. */
    @Test
    public void punchinNoticeOnlyBeforePunchIn() throws Exception {
        // The key joins the notice-day prefix with today's Calendar weekday, which runs from 1 for
        // Sunday to 7 for Saturday; on a Monday it ends in "_2". This turns today into a notice
        // day whatever day the test runs.
        MotSettings.getSharedPreferences().edit()
                .putBoolean(MotSettings.Attendance.PREF_PUNCHIN_NOTICE_DOW + "_"
                        + Calendar.getInstance().get(Calendar.DAY_OF_WEEK), true)
                .commit();
        run(AttendanceIntentService.ACTION_PUNCHIN_NOTICE);
        assertEquals(1, notifications());

        // Stamps a punch-in directly on the server with StampType 1, so the next notice run sees a
        // staff member who has already clocked in.
        mCloud.post("/demo/outside_api/Attendance/setTimeStamp.aspx", CloudStub.account().put("StampType", 1));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the first notice, so the count that follows reflects only the second run.
        nm.cancelAll();
        run(AttendanceIntentService.ACTION_PUNCHIN_NOTICE);
        assertEquals(0, notifications());
    }
}
