package jp.renvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dranorel.sipua.R;

/**
 * The period list: the days of the closing period (month end by default) with the stored
 * punch-in of a day, and prev/next moving by one period.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceListActivityTest {
    private CloudStub mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = new CloudStub();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    private static String title(AttendanceListActivity activity) {
        return String.valueOf(((TextView) activity.findViewById(R.id.header).findViewById(R.id.tvHeaderTitle)).getText());
    }

    @Test
    public void listsThePeriodWithStoredDays() throws Exception {
        // Today (in the account's time zone, JST) was punched in at 00:30 UTC = 09:30 JST.
        TimeZone jst = TimeZone.getTimeZone("Asia/Tokyo");
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        day.setTimeZone(jst);
        String today = day.format(new Date());
        SimpleDateFormat utcDay = new SimpleDateFormat("yyyy/MM/dd");
        utcDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar punch = Calendar.getInstance(jst);
        punch.set(Calendar.HOUR_OF_DAY, 9);
        punch.set(Calendar.MINUTE, 30);
        punch.set(Calendar.SECOND, 0);
        mCloud.post("/demo/outside_api/Attendance/editAttendance.aspx", CloudStub.account()
                .put("workdate", today + " 00:00:00").put("vacationflg", 0)
                .put("startdate", utcDay.format(punch.getTime())).put("starttime", "00:30:00")
                .put("enddate", "").put("endtime", "").put("note", "").put("ReasonForChange", "")
                .put("out", new JSONArray()).put("rest", new JSONArray()));

        // What the attendance screen's list button sends before settings are loaded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceListActivity.class)
                .putExtra(AttendanceListActivity.EXTRA_AUTH, true);
        AttendanceListActivity activity = Robolectric.buildActivity(AttendanceListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lvAttList);
        CloudStub.waitFor(() -> list.getAdapter().getCount() > 0 && findPunchIn(list, "09:30"));

        Calendar now = Calendar.getInstance(jst);
        int days = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        SimpleDateFormat month = new SimpleDateFormat("yyyy/MM");
        month.setTimeZone(jst);
        String m = month.format(now.getTime());
        assertEquals(m + "/01 - " + m + "/" + days, title(activity));
        assertEquals(days, list.getAdapter().getCount());

        // Prev restarts the list on the previous period.
        activity.findViewById(R.id.btnPrev).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AttendanceListActivity previous = Robolectric.buildActivity(AttendanceListActivity.class, next).setup().get();
        now.add(Calendar.MONTH, -1);
        String p = month.format(now.getTime());
        String expected = p + "/01 - " + p + "/" + now.getActualMaximum(Calendar.DAY_OF_MONTH);
        CloudStub.waitFor(() -> expected.equals(title(previous)));
        ListView previousList = previous.findViewById(R.id.lvAttList);
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), previousList.getAdapter().getCount());
        assertTrue(!findPunchIn(previousList, "09:30"));
    }

    private static boolean findPunchIn(ListView list, String time) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tvPunchInTime);
            if (tv != null && time.contentEquals(tv.getText())) return true;
        }
        return false;
    }
}
