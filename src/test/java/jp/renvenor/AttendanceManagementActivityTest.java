/*
 * Robolectric tests that drive the attendance screen against a local cloud server started by
 * CloudStub, which also points the app's cloud host at that server and stores its account in
 * preferences. Each test opens the screen with the home menu's intent, waits for the first status
 * to arrive, then clicks punch buttons and taps the positive button of the confirmation each click
 * raises. The results are checked three ways: on the status text, on the visible buttons, and by
 * asking the server directly with the same account. CloudStub.waitFor keeps running the main
 * looper until a condition holds, because the screen's cloud calls answer through that looper.
 */
package jp.renvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.dranorel.DranoRelApp;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;

@RunWith(RobolectricTestRunner.class)
public class AttendanceManagementActivityTest {
    /**
     * Created fresh before each test and stopped after it, so each test gets its own server and
     * account settings.
     */
    private CloudStub mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = new CloudStub();
        // Sending the location is switched off before each test, so punches go to the cloud
        // without it.
        MotSettings.Attendance.setSendLocation(false);
    }

    @After
    public void tearDown() {
        // Destroys the screens launched through CloudStub and shuts the server down, so no
        // screen's timers keep running on the main looper into the next test.
        mCloud.stop();
    }

    private AttendanceManagementActivity start() throws Exception {
        // The intent the home's bottom menu (ATTENDANCE) sends.
        Intent intent = DranoRelApp.getAttendanceIntent();
        // Going through CloudStub.launch registers the screen so tearDown can destroy it.
        AttendanceManagementActivity activity = mCloud.launch(AttendanceManagementActivity.class, intent);
        TextView status = activity.findViewById(R.id.tvStatus);
        String notIn = RuntimeEnvironment.getApplication().getString(R.string.attendance_stat_offwork);
        // Waits until the cloud's first answer has replaced the status text with "off work", so
        // every test starts from the same known state rather than an unloaded screen.
        CloudStub.waitFor(() -> notIn.equals(String.valueOf(status.getText())));
        return activity;
    }

    private static void confirm() {
        // Takes whichever dialog opened last, so it must be called right after the click that
        // raises the confirmation.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Attendance from the home: the status shows, a punch-in is confirmed, sent to the cloud and
     * the status becomes "at work" with only the buttons that fit it.
     */
    @Test
    public void punchInUpdatesStatus() throws Exception {
        AttendanceManagementActivity activity = start();
        TextView status = activity.findViewById(R.id.tvStatus);

        activity.findViewById(R.id.btnPunchIn).performClick();
        confirm();

        String atWork = RuntimeEnvironment.getApplication().getString(R.string.attendance_stat_onwork);
        CloudStub.waitFor(() -> atWork.equals(String.valueOf(status.getText())));
        // Reads the status from the server itself rather than the screen, to prove the punch was
        // really stored.
        JSONObject current = mCloud.post("/demo/outside_api/Attendance/getCurrentStatus.aspx", CloudStub.account());
        // The server reports status code 2 once the punch-in is stored, while the untouched
        // account reports 1 (see the service test).
        assertEquals(2, current.getJSONObject("currentstatus").getInt("status"));
        // isShown needs the view and all its parents to be visible, so a hidden button fails this
        // check.
        assertFalse(activity.findViewById(R.id.btnPunchIn).isShown());
        assertTrue(activity.findViewById(R.id.btnTakeRest).isShown());
    }

    /**
     * A punch the cloud refuses (outside working time) shows the server's reason translated, and
     * the status stays.
     */
    @Test
    public void refusedPunchShowsTranslatedReason() throws Exception {
        // Changes the stub account's punch-in window to begin at 99:00 before the screen opens, so
        // the punch that follows is refused.
        mCloud.post("/stub/cloud/attendance/account", CloudStub.account().put("PunchInFrom", "99:00"));
        AttendanceManagementActivity activity = start();

        activity.findViewById(R.id.btnPunchIn).performClick();
        confirm();

        android.content.Context app = RuntimeEnvironment.getApplication();
        // The expected message fills the refusal text's placeholder with the punch-in label, which
        // is what the translated server reason should look like.
        String expected = app.getString(R.string.msg_attendance_cannot_set_inside_of_offhours,
                app.getString(R.string.attendance_punchin_datetime));
        CloudStub.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // The refused punch must leave the status text at "off work".
        assertEquals(app.getString(R.string.attendance_stat_offwork),
                String.valueOf(((TextView) activity.findViewById(R.id.tvStatus)).getText()));
    }

    /** After a punch-in the body temperature dialog asks for today's temperature and sends it. */
    @Test
    public void bodyTemperatureIsSentAfterPunchIn() throws Exception {
        // The cloud's settings ask for the body temperature.
        mCloud.post("/stub/cloud/attendance/account", CloudStub.account().put("InputBodyTemp", true));
        AttendanceManagementActivity activity = start();
        activity.findViewById(R.id.btnPunchIn).performClick();
        confirm();
        // The temperature dialog is told apart from the punch confirmation by its npTemperature
        // picker; without that check the wait could stop on the confirmation dialog that is still
        // the latest.
        CloudStub.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().findViewById(R.id.npTemperature) != null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.npTemperature)).setValue(37);
        ((NumberPicker) dialog.findViewById(R.id.npTemperature_Ad)).setValue(2);
        // With the pickers at 37 and 2, the temperature sent should be 37.2.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        android.content.Context app = RuntimeEnvironment.getApplication();
        CloudStub.waitFor(() -> app.getString(R.string.msg_attendance_succeed_to_send_temperature)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The cloud keys attendance rows by date in yyyy/MM/dd form, and today's date is taken in
        // Tokyo time so it matches the day the server stamped.
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy/MM/dd");
        day.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        JSONObject stored = mCloud.post("/demo/outside_api/Attendance/getAttendance.aspx", CloudStub.account()
                .put("AcquisitionUnit", "1").put("target", day.format(new java.util.Date())))
                .getJSONArray("attendance").getJSONObject(0);
        // The integer picker 37 and the decimal picker 2 combine to 37.2; the 0.001 delta allows
        // for floating-point error.
        assertEquals(37.2, stored.getDouble("bodyTemp"), 0.001);
    }

    /**
     * Clicks one button, confirms it, and blocks until the status text reads the given string
     * resource, so each following step sees the settled state.
     */
    private static void act(AttendanceManagementActivity activity, int button, int expectedStatus) throws Exception {
        activity.findViewById(button).performClick();
        confirm();
        TextView status = activity.findViewById(R.id.tvStatus);
        String expected = RuntimeEnvironment.getApplication().getString(expectedStatus);
        CloudStub.waitFor(() -> expected.equals(String.valueOf(status.getText())));
    }

    /**
     * The buttons follow the status: a break can be taken once, going out and back keeps it so,
     * and after clocking out nothing but the list is left.
     */
    @Test
    public void buttonsFollowTheStatus() throws Exception {
        AttendanceManagementActivity activity = start();
        act(activity, R.id.btnPunchIn, R.string.attendance_stat_onwork);
        act(activity, R.id.btnTakeRest, R.string.attendance_stat_rest);
        assertTrue(activity.findViewById(R.id.btnEndRest).isShown());
        assertFalse(activity.findViewById(R.id.btnTakeRest).isShown());

        act(activity, R.id.btnEndRest, R.string.attendance_stat_onwork);
        // After one break has ended, the break button stays hidden.
        assertFalse(activity.findViewById(R.id.btnTakeRest).isShown());
        act(activity, R.id.btnGoOut, R.string.attendance_stat_absence);
        // Going out replaces the work buttons with the "back to office" button.
        assertTrue(activity.findViewById(R.id.btnBackToOffice).isShown());
        act(activity, R.id.btnBackToOffice, R.string.attendance_stat_onwork);

        act(activity, R.id.btnPunchOut, R.string.attendance_stat_left_work);
        // After clocking out, none of the five punch buttons may show.
        for (int id : new int[]{R.id.btnPunchIn, R.id.btnPunchOut, R.id.btnTakeRest, R.id.btnEndRest, R.id.btnGoOut}) {
            assertFalse(activity.findViewById(id).isShown());
        }
    }
}
