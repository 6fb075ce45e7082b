/*
 * Robolectric tests of the attendance period list and the day record, period and application
 * screens against a CloudStub that serves the cloud endpoints. seedToday stores a day punched in
 * at 00:30 JST through the stub, and storedDay reads a day back from it, so tests check both the
 * screens and what was saved. Loading is asynchronous, so each screen is started with
 * mCloud.launch and its state polled with CloudStub.waitFor. Intents a screen starts are captured
 * from the shadows and launched by hand, and result screens are answered with receiveResult. Times
 * show in JST on screen and are stored in UTC.
 */
package jp.renvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.dranorel.sipua.R;

/**
 * The period list: the days of the closing period (month end by default) with the stored
 * punch-in of a day, and prev/next moving by one period.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceListActivityTest {
    /**
     * A fresh stub is made before each test and stopped after it, so records stored by one test do
     * not reach the next.
     */
    private CloudStub mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = new CloudStub();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    /**
     * Reads the period text from the header's title view, in the form "start - end".
     */
    private static String title(AttendanceListActivity activity) {
        return String.valueOf(((TextView) activity.findViewById(R.id.header).findViewById(R.id.tvHeaderTitle)).getText());
    }

    /** Stores today (in the account's time zone, JST) punched in at 00:30 JST (sent in UTC); returns its date. */
    private String seedToday() throws Exception {
        // The day is today's date in JST; the punch is today 00:30:00 JST, which is 15:30:00 UTC
        // on the previous date, so startdate is one day before workdate.
        TimeZone jst = TimeZone.getTimeZone("Asia/Tokyo");
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        day.setTimeZone(jst);
        String today = day.format(new Date());
        SimpleDateFormat utcDay = new SimpleDateFormat("yyyy/MM/dd");
        utcDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat utcTime = new SimpleDateFormat("HH:mm:ss");
        utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar punch = Calendar.getInstance(jst);
        punch.set(Calendar.HOUR_OF_DAY, 0);
        punch.set(Calendar.MINUTE, 30);
        punch.set(Calendar.SECOND, 0);
        // Only the start is filled in; empty end fields and empty out and rest arrays make a day
        // that is punched in only.
        mCloud.post("/demo/outside_api/Attendance/editAttendance.aspx", CloudStub.account()
                .put("workdate", today + " 00:00:00").put("vacationflg", 0)
                .put("startdate", utcDay.format(punch.getTime())).put("starttime", utcTime.format(punch.getTime()))
                .put("enddate", "").put("endtime", "").put("note", "").put("ReasonForChange", "")
                .put("out", new JSONArray()).put("rest", new JSONArray()));
        return today;
    }

    @Test
    public void listsThePeriodWithStoredDays() throws Exception {
        seedToday();
        TimeZone jst = TimeZone.getTimeZone("Asia/Tokyo");

        // What the attendance screen's list button sends before settings are loaded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceListActivity.class)
                .putExtra(AttendanceListActivity.EXTRA_AUTH, true);
        // launch returns the started activity; the list fills only after the stub answers, hence
        // the wait below.
        AttendanceListActivity activity = mCloud.launch(AttendanceListActivity.class, intent);
        ListView list = activity.findViewById(R.id.lvAttList);
        // Waits for rows and for the seeded 00:30 punch to be shown, so the title and count are
        // read after loading.
        CloudStub.waitFor(() -> list.getAdapter().getCount() > 0 && findPunchIn(list, "00:30"));

        // With no closing day the period is the calendar month: in February 2026 the title is
        // "2026/02/01 - 2026/02/28" with 28 rows.
        Calendar now = Calendar.getInstance(jst);
        int days = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        SimpleDateFormat month = new SimpleDateFormat("yyyy/MM");
        month.setTimeZone(jst);
        String m = month.format(now.getTime());
        assertEquals(m + "/01 - " + m + "/" + days, title(activity));
        assertEquals(days, list.getAdapter().getCount());

        // Prev restarts the list on the previous period.
        activity.findViewById(R.id.btnPrev).performClick();
        // Prev starts a new list activity instead of redrawing this one; its intent is taken and
        // launched.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AttendanceListActivity previous = mCloud.launch(AttendanceListActivity.class, next);
        // Calendar.add clamps the day, so March 31 steps back to February 28 and the month still
        // formats as February.
        now.add(Calendar.MONTH, -1);
        String p = month.format(now.getTime());
        String expected = p + "/01 - " + p + "/" + now.getActualMaximum(Calendar.DAY_OF_MONTH);
        CloudStub.waitFor(() -> expected.equals(title(previous)));
        ListView previousList = previous.findViewById(R.id.lvAttList);
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), previousList.getAdapter().getCount());
        // The seeded day lies in the current period, so the previous period shows no 00:30 punch.
        assertTrue(!findPunchIn(previousList, "00:30"));
    }

    /** A closing day (the 20th) makes the period run from the 21st to the 20th that holds today. */
    @Test
    public void closingDateShapesThePeriod() throws Exception {
        // Sets the account's closing day to the 20th through the stub's account endpoint.
        mCloud.post("/stub/cloud/attendance/account", CloudStub.account().put("ClosingDate", 20));
        TimeZone jst = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar end = Calendar.getInstance(jst);
        // After the 20th the period holding today ends on the 20th of next month: on 2026/01/25 it
        // is 2026/01/21 - 2026/02/20.
        if (end.get(Calendar.DAY_OF_MONTH) > 20) {
            end.add(Calendar.MONTH, 1);
        }
        end.set(Calendar.DAY_OF_MONTH, 20);
        Calendar start = (Calendar) end.clone();
        start.add(Calendar.MONTH, -1);
        start.set(Calendar.DAY_OF_MONTH, 21);
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        day.setTimeZone(jst);
        String expected = day.format(start.getTime()) + " - " + day.format(end.getTime());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceListActivity.class)
                .putExtra(AttendanceListActivity.EXTRA_AUTH, true);
        AttendanceListActivity activity = mCloud.launch(AttendanceListActivity.class, intent);
        ListView list = activity.findViewById(R.id.lvAttList);
        CloudStub.waitFor(() -> expected.equals(title(activity)) && list.getAdapter().getCount() > 0);
        // The period runs from the 21st to the start month's end, then 1 to 20, so the row count
        // equals the start month's days: January gives 11 + 20 = 31.
        assertEquals(start.getActualMaximum(Calendar.DAY_OF_MONTH), list.getAdapter().getCount());
    }

    /** A closing day (the 30th) past the end of February closes that period on February's last day. */
    @Test
    public void closingDateBeyondFebruaryEndsOnItsLastDay() throws Exception {
        // Closing day 30, with the list opened at a fixed base moment, 2026/01/31 noon JST,
        // instead of now.
        mCloud.post("/stub/cloud/attendance/account", CloudStub.account().put("ClosingDate", 30));
        Calendar base = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        base.set(2026, Calendar.JANUARY, 31, 12, 0, 0);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceListActivity.class)
                .putExtra(AttendanceListActivity.EXTRA_AUTH, true)
                .putExtra(AttendanceListActivity.EXTRA_DISPLAY_BASE_DATETIME, base.getTimeInMillis());
        AttendanceListActivity activity = mCloud.launch(AttendanceListActivity.class, intent);
        ListView list = activity.findViewById(R.id.lvAttList);
        // The period after January 30 starts on January 31; February 30 does not exist, so it
        // closes on February 28, giving 1 + 28 = 29 rows.
        CloudStub.waitFor(() -> "2026/01/31 - 2026/02/28".equals(title(activity)) && list.getAdapter().getCount() > 0);
        assertEquals(29, list.getAdapter().getCount());
    }

    /**
     * Scans only the rows laid out as children, not every adapter item, so a day scrolled out of
     * view is not found.
     */
    private static boolean findPunchIn(ListView list, String time) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tvPunchInTime);
            if (tv != null && time.contentEquals(tv.getText())) return true;
        }
        return false;
    }

    /**
     * Same scan as findPunchIn but returns the matching row, or null if no shown row has that
     * time.
     */
    private static android.view.View rowWithPunchIn(ListView list, String time) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tvPunchInTime);
            if (tv != null && time.contentEquals(tv.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps a date-time field and picks hour:minute (of its day) in the date-time dialog. */
    private static void pickTime(android.view.View field, int hour, int minute) {
        // The click opens the date-time dialog; the hour and minute are set on its time picker and
        // OK pressed, then idling lets the field update.
        field.performClick();
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        android.widget.TimePicker time = pick.findViewById(R.id.tpTime);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens today's list, which loads the account's attendance settings (its time zone, JST). */
    private void openTodaysList() throws Exception {
        // The list is only waited for, not returned; tests that call this use the loaded settings.
        seedToday();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceListActivity.class)
                .putExtra(AttendanceListActivity.EXTRA_AUTH, true);
        ListView list = mCloud.launch(AttendanceListActivity.class, intent).findViewById(R.id.lvAttList);
        CloudStub.waitFor(() -> list.getAdapter().getCount() > 0 && findPunchIn(list, "00:30"));
    }

    /**
     * Asks the stub for one day's record by its date; an empty attendance array gives null, which
     * the delete check waits for.
     */
    private JSONObject storedDay(String today) throws Exception {
        JSONArray days = mCloud.post("/demo/outside_api/Attendance/getAttendance.aspx", CloudStub.account()
                .put("AcquisitionUnit", "1").put("target", today)).getJSONArray("attendance");
        return days.length() > 0 ? days.getJSONObject(0) : null;
    }

    /**
     * A day's record opens from the list, a go-out period is added (SetPeriodActivity), its
     * punch-out time and note are edited with a reason and saved, then it is deleted.
     */
    @Test
    public void dayRecordIsEditedSavedAndDeleted() throws Exception {
        String today = seedToday();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceListActivity.class)
                .putExtra(AttendanceListActivity.EXTRA_AUTH, true);
        AttendanceListActivity activity = mCloud.launch(AttendanceListActivity.class, intent);
        ListView list = activity.findViewById(R.id.lvAttList);
        CloudStub.waitFor(() -> list.getAdapter().getCount() > 0 && findPunchIn(list, "00:30"));

        // Tapping the seeded row starts the day record screen; its intent is kept so the same day
        // can be reopened after saving.
        rowWithPunchIn(list, "00:30").performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AttendanceInfoActivity info = mCloud.launch(AttendanceInfoActivity.class, open);
        TextView punchIn = info.findViewById(R.id.tvPunchInTime);
        CloudStub.waitFor(() -> punchIn.getText().length() > 0);

        // A go-out period 00:30 - 00:31 (from the punch-in) is added through SetPeriodActivity.
        info.findViewById(R.id.btnAddGoOut).performClick();
        // Add go-out starts SetPeriodActivity for a result; the test launches it, saves, and
        // passes its result code and intent back to the record screen.
        org.robolectric.shadows.ShadowActivity.IntentForResult add = shadowOf(info).getNextStartedActivityForResult();
        SetPeriodActivity period = mCloud.launch(SetPeriodActivity.class, add.intent);
        CloudStub.waitFor(() -> ((TextView) period.findViewById(R.id.tvEnd)).getText().length() > 0);
        pickTime(period.findViewById(R.id.trStart), 0, 30);
        pickTime(period.findViewById(R.id.trEnd), 0, 31);
        period.findViewById(R.id.btnSave).performClick();
        // Finishing after save shows the period was accepted.
        assertTrue(period.isFinishing());
        shadowOf(info).receiveResult(add.intent, shadowOf(period).getResultCode(), shadowOf(period).getResultIntent());

        // The punch-out is picked as 00:45 on the field's day, in JST.
        pickTime(info.findViewById(R.id.tvPunchOutTime), 0, 45);
        ((EditText) info.findViewById(R.id.etNote)).setText("Visited a client");
        ((EditText) info.findViewById(R.id.etReason)).setText("Forgot to note it");
        info.findViewById(R.id.btnSave).performClick();
        // Saving is asynchronous, so the test polls the stored note; the reason is stored as the
        // first entry of a ReasonForChange array.
        CloudStub.waitFor(() -> "Visited a client".equals(storedDay(today).getString("note")));
        assertEquals("Forgot to note it",
                storedDay(today).getJSONArray("ReasonForChange").getJSONObject(0).getString("reason"));
        assertEquals(1, storedDay(today).getJSONArray("out").length());
        // 00:45 JST is sent in UTC.
        assertEquals("15:45:00", storedDay(today).getString("endtime"));

        // The record screen is opened again from the same intent, so the delete acts on the saved
        // record.
        AttendanceInfoActivity again = mCloud.launch(AttendanceInfoActivity.class, open);
        CloudStub.waitFor(() -> ((TextView) again.findViewById(R.id.tvPunchInTime)).getText().length() > 0);
        again.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CloudStub.waitFor(() -> storedDay(today) == null);
    }

    /**
     * An existing period: a delete confirmation dismissed with back gives the Save and Delete buttons
     * back, and a delete after a new intent answers with the new intent's extras.
     */
    @Test
    public void periodDeleteConfirmation() throws Exception {
        openTodaysList();

        // One stored period, 01:00 - 02:00 on 2026/01/05; index 0 opens it for editing, which is
        // when delete becomes enabled.
        java.util.ArrayList<jp.renvenor.data.PeriodInfo> periods = new java.util.ArrayList<>();
        jp.renvenor.data.PeriodInfo stored = new jp.renvenor.data.PeriodInfo();
        stored.setStartDate("2026/01/05");
        stored.setStartTime("01:00:00");
        stored.setEndDate("2026/01/05");
        stored.setEndTime("02:00:00");
        periods.add(stored);
        Intent first = new Intent(RuntimeEnvironment.getApplication(), SetPeriodActivity.class)
                .putExtra("workdate", "2026/01/05").putExtra("index", 0).putExtra("list", periods);
        SetPeriodActivity period = mCloud.launch(SetPeriodActivity.class, first);
        CloudStub.waitFor(() -> period.findViewById(R.id.btnDelete).isEnabled());

        period.findViewById(R.id.btnDelete).performClick();
        // Cancelling the dialog acts like pressing back; after idling, save and delete must both
        // be usable again.
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(period.findViewById(R.id.btnSave).isEnabled() && period.findViewById(R.id.btnDelete).isEnabled());

        // A new intent for another day: its delete answers with that intent's extras.
        period.onNewIntent(new Intent(first).putExtra("workdate", "2026/01/06"));
        CloudStub.waitFor(() -> period.findViewById(R.id.btnDelete).isEnabled());
        period.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The result carries the new intent's workdate, 2026/01/06, not the first one's.
        assertEquals("2026/01/06", shadowOf(period).getResultIntent().getStringExtra("workdate"));
    }

    /**
     * An open period (no end) runs until now: moved to start before a closed period, or met by a
     * new period that ends after its start, it overlaps and nothing is saved.
     */
    @Test
    public void periodsOverlappingAnOpenPeriodAreRefused() throws Exception {
        openTodaysList();

        // 11:00 - 12:00 JST, and an open one from 13:00 JST (stored in UTC).
        java.util.ArrayList<jp.renvenor.data.PeriodInfo> periods = new java.util.ArrayList<>();
        // An empty end time leaves the end date empty too, which makes the second period open.
        for (String[] times : new String[][] {{"02:00:00", "03:00:00"}, {"04:00:00", ""}}) {
            jp.renvenor.data.PeriodInfo stored = new jp.renvenor.data.PeriodInfo();
            stored.setStartDate("2026/01/05");
            stored.setStartTime(times[0]);
            stored.setEndDate(times[1].isEmpty() ? "" : "2026/01/05");
            stored.setEndTime(times[1]);
            periods.add(stored);
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        day.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // defaultDatetime is midnight JST of 2026/01/05; isToday marks the day as today, so an
        // open period runs until now.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), SetPeriodActivity.class)
                .putExtra("workdate", "2026/01/05").putExtra("isToday", true).putExtra("list", periods)
                .putExtra("defaultDatetime", day.parse("2026/01/05").getTime());
        // Index 1 selects the open period for editing.
        SetPeriodActivity open = mCloud.launch(SetPeriodActivity.class, new Intent(edit).putExtra("index", 1));
        CloudStub.waitFor(() -> ((TextView) open.findViewById(R.id.tvStart)).getText().length() > 0);
        // The expected toast is the overlap message filled in with the go-out label.
        String overlapped = open.getString(R.string.msg_attendance_range_is_overlapped,
                open.getString(R.string.attendance_info_goout));

        // The open period moved to 10:00 covers 11:00 - 12:00; from 12:30 it does not.
        pickTime(open.findViewById(R.id.trStart), 10, 0);
        // Started at 10:00 the open period spans 11:00 - 12:00, so save shows the toast and the
        // screen stays open; from 12:30 it lies after 12:00 and the save finishes.
        open.findViewById(R.id.btnSave).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(overlapped, ShadowToast.getTextOfLatestToast());
        assertTrue(!open.isFinishing());
        pickTime(open.findViewById(R.id.trStart), 12, 30);
        open.findViewById(R.id.btnSave).performClick();
        assertTrue(open.isFinishing());

        // A new 13:30 - 13:45 period lies inside the open period from 13:00.
        ShadowToast.reset();
        // Index -1 adds a new period; the edit intent still holds the open period from 13:00, so
        // 13:30 - 13:45 falls inside it.
        SetPeriodActivity added = mCloud.launch(SetPeriodActivity.class, new Intent(edit).putExtra("index", -1));
        CloudStub.waitFor(() -> ((TextView) added.findViewById(R.id.tvEnd)).getText().length() > 0);
        pickTime(added.findViewById(R.id.trStart), 13, 30);
        pickTime(added.findViewById(R.id.trEnd), 13, 45);
        added.findViewById(R.id.btnSave).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(overlapped, ShadowToast.getTextOfLatestToast());
        assertTrue(!added.isFinishing());
    }

    /**
     * Leave and go-straight applications for a day are sent from the day's record (apply mode)
     * with their comment: paid leave, a special leave (compensation) and going straight to work.
     */
    @Test
    public void applicationsAreSent() throws Exception {
        String today = seedToday();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceListActivity.class)
                .putExtra(AttendanceListActivity.EXTRA_AUTH, true);
        AttendanceListActivity activity = mCloud.launch(AttendanceListActivity.class, intent);
        ListView list = activity.findViewById(R.id.lvAttList);
        CloudStub.waitFor(() -> list.getAdapter().getCount() > 0 && findPunchIn(list, "00:30"));
        rowWithPunchIn(list, "00:30").performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        // Spinner positions: whole day, AM, PM, compensation, ..., hourly, go to work, go home.
        int[] positions = {0, 3, 8};
        // Each pass opens a fresh record screen, switches to apply mode, picks the spinner
        // position and sends; waiting for the count to reach i + 1 keeps the sent applications in
        // order.
        for (int i = 0; i < positions.length; i++) {
            AttendanceInfoActivity info = mCloud.launch(AttendanceInfoActivity.class, open);
            CloudStub.waitFor(() -> ((TextView) info.findViewById(R.id.tvPunchInTime)).getText().length() > 0);
            ((android.widget.RadioButton) info.findViewById(R.id.rbActionApply)).performClick();
            ((android.widget.Spinner) info.findViewById(R.id.spApplyType)).setSelection(positions[i]);
            ((EditText) info.findViewById(R.id.etComment)).setText("Family event");
            info.findViewById(R.id.btnApply).performClick();
            int count = i + 1;
            CloudStub.waitFor(() -> mCloud.getArray("/stub/cloud/attendance/applications").length() == count);
        }
        JSONArray sent = mCloud.getArray("/stub/cloud/attendance/applications");
        // The checked mapping: position 0 sends permittype 1 as paidLeave, 3 sends 4 as
        // specialLeave, 8 sends 8 as goStraight.
        String[][] expected = {{"paidLeave", "1"}, {"specialLeave", "4"}, {"goStraight", "8"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], sent.getJSONObject(i).getString("kind"));
            assertEquals(expected[i][1], sent.getJSONObject(i).getString("permittype"));
        }
        assertEquals("Family event", sent.getJSONObject(1).getString("applicantcomment"));
        // The go-straight application targets the seeded day's JST date.
        assertEquals(today, sent.getJSONObject(2).getString("starttargetdate"));
    }
}
