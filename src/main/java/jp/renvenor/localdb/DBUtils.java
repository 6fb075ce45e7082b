/*
 * Keeps attendance settings and per-day attendance records in a local SQLite database reached
 * through the app's shared open helper. The settings object itself lives in preferences; only its
 * rest-time periods go into a table. Every database call here synchronizes on that helper object.
 * Saving a day or a range first deletes the matching rows from the four attendance tables, then
 * writes each main row with its change-reason, out-period and rest-period child rows in one
 * transaction. Reading rebuilds each record from its main row, adds display strings computed in
 * the settings' time zone, and attaches child rows matched on the work date's millisecond value.
 */
package jp.renvenor.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.renvenor.data.AttendanceInfo;
import jp.renvenor.data.AttendanceSettings;
import jp.renvenor.data.ChangeReasonInfo;
import jp.renvenor.data.PeriodInfo;
import jp.mivero.CloudUtility;
import jp.dranorel.DranoRelApp;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;

import org.json.JSONException;

public class DBUtils {

  /**
   * Holds the rest periods of the attendance settings. It is rewritten only by
   * saveAttendanceSettings and read only by getAttendanceSettings, and only while the rest-time
   * flag is 0.
   */
  private static final String TBL_REST_TIME_SETTINGS = "RestTimeSettings";
  /**
   * The main attendance table and the three child tables below all store both the workdate string
   * and its parsed workdateMillis value. Deletes can match either column, but readers attach child
   * rows by the millis value.
   */
  private static final String TBL_ATT_INFO = "AttendanceInfo";
  private static final String TBL_ATT_CHANGE_INFO = "AttendanceChangeReasonInfo";
  private static final String TBL_ATT_OUT_INFO = "AttendanceOutInfo";
  private static final String TBL_ATT_REST_INFO = "AttendanceRestInfo";

  /**
   * Preferences are cleared before any table. The five deletes run without a transaction, so each
   * one commits on its own.
   */
  public static void clear() {
    MotSettings.Attendance.clearSettings();
    SQLiteOpenHelper helper = DranoRelApp.getAttendanceDBOpenHelper();
    // Every method here locks this same helper object, so a clear cannot interleave with a save or
    // read running through this class.
    synchronized (helper) {
      SQLiteDatabase db = helper.getWritableDatabase();
      db.delete(TBL_REST_TIME_SETTINGS, null, null);
      db.delete(TBL_ATT_INFO, null, null);
      db.delete(TBL_ATT_CHANGE_INFO, null, null);
      db.delete(TBL_ATT_OUT_INFO, null, null);
      db.delete(TBL_ATT_REST_INFO, null, null);
    }
  }

  /**
   * The settings object goes to preferences first. The rest-time table is then replaced wholesale,
   * so when the flag is not 0 or the list is null, the table ends up empty.
   */
  public static void saveAttendanceSettings(AttendanceSettings attendanceSettings) {
    MotSettings.Attendance.setAttendanceSettings(attendanceSettings);
    SQLiteOpenHelper helper = DranoRelApp.getAttendanceDBOpenHelper();
    synchronized (helper) {
      SQLiteDatabase db = helper.getWritableDatabase();
      // One ContentValues is reused for every row and cleared before each one, so no column from a
      // previous period carries over.
      ContentValues cv = new ContentValues();
      db.beginTransaction();
      try {
        db.delete(TBL_REST_TIME_SETTINGS, null, null);
        if (attendanceSettings.getRestTimeFlg() == 0 && attendanceSettings.getRestTimes() != null) {
          for (PeriodInfo periodInfo : attendanceSettings.getRestTimes()) {
            cv.clear();
            cv.put("StartTime", periodInfo.getStartTime());
            cv.put("EndTime", periodInfo.getEndTime());
            db.insert(TBL_REST_TIME_SETTINGS, "", cv);
          }
        }
        // Without this call, endTransaction rolls back both the delete and the inserts, leaving
        // the old rest periods in place.
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Takes the settings from preferences and always replaces their rest-time list with a non-null
   * list. That list holds the table rows when the flag is 0 and is empty otherwise.
   */
  public static AttendanceSettings getAttendanceSettings() {
    AttendanceSettings settings = MotSettings.Attendance.getAttendanceSettings();
    List<PeriodInfo> list = new ArrayList<PeriodInfo>();
    if (settings.getRestTimeFlg() == 0) {
      SQLiteOpenHelper helper = DranoRelApp.getAttendanceDBOpenHelper();
      synchronized (helper) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // No sort order is given, so periods come back in whatever order SQLite returns them.
        Cursor c = db.query(TBL_REST_TIME_SETTINGS, null, null, null, null, null, null);
        if (c != null) {
          while (c.moveToNext()) {
            PeriodInfo info = new PeriodInfo();
            info.setStartTime(c.getString(c.getColumnIndexOrThrow("StartTime")));
            info.setEndTime(c.getString(c.getColumnIndexOrThrow("EndTime")));
            // A period is kept only when both its start and end are non-empty; half-filled rows
            // are silently dropped.
            if (!TextUtils.isEmpty(info.getStartTime()) && !TextUtils.isEmpty(info.getEndTime())) {
              list.add(info);
            }
          }
          c.close();
        }
      }
    }
    settings.setRestTimes(list);
    return settings;
  }

  /**
   * Runs getAttendanceSettings inside a MotAsyncTask and hands the result to the listener. The
   * context and refresh flag are passed through unchanged.
   */
  public static void getAttendanceSettingsAsync(ResultListener<AttendanceSettings> listener, Context context, boolean refresh) {
    MotAsyncTask<AttendanceSettings> task = new MotAsyncTask<AttendanceSettings>(
        new Command<AttendanceSettings>() {
          @Override
          public AttendanceSettings execute() throws JSONException, IOException {
            return getAttendanceSettings();
          }
        }, listener, context, refresh);
    task.execute();
  }

  /**
   * Removes one day from all four attendance tables by exact match on the workdate string.
   */
  public static void deleteAttendanceInfo(String workDate) {
    String where = "workdate=?";
    String[] args = {workDate};
    deleteAttenanceInfo(where, args);
  }

  /**
   * The range is half-open on workdateMillis: with from=1000 and to=2000, rows at 1000 and 1999
   * are deleted but a row at 2000 is kept.
   */
  private static void deleteAttendanceInfoRange(long fromMillis, long toMillis) {
    String where = "workdateMillis>=? AND workdateMillis<?";
    String[] args = {String.valueOf(fromMillis), String.valueOf(toMillis)};
    deleteAttenanceInfo(where, args);
  }

  /**
   * Child tables are cleared before the main table. Each delete is separate and not inside a
   * transaction.
   */
  private static void deleteAttenanceInfo(String where, String[] args) {
    SQLiteOpenHelper helper = DranoRelApp.getAttendanceDBOpenHelper();
    synchronized (helper) {
      SQLiteDatabase db = helper.getWritableDatabase();
      db.delete(TBL_ATT_REST_INFO, where, args);
      db.delete(TBL_ATT_OUT_INFO, where, args);
      db.delete(TBL_ATT_CHANGE_INFO, where, args);
      db.delete(TBL_ATT_INFO, where, args);
    }
  }

  /**
   * Any stored day inside the range that is absent from the list disappears. Child rows are only
   * ever inserted, never updated, so this delete is what keeps them from piling up for dates in
   * the range.
   */
  public static void saveAttendanceInfoListRange(long fromMillis, long toMillis, List<AttendanceInfo> attendanceInfoList) {
    deleteAttendanceInfoRange(fromMillis, toMillis);
    saveAttendanceInfoList(attendanceInfoList);
  }

  /**
   * Single-record form: the delete by workdate string clears that day's child rows before they are
   * inserted again.
   */
  public static void saveAttendanceInfo(AttendanceInfo attendanceInfo) {
    deleteAttendanceInfo(attendanceInfo.getWorkDate());
    List<AttendanceInfo> list = new ArrayList<AttendanceInfo>(1);
    list.add(attendanceInfo);
    saveAttendanceInfoList(list);
  }

  /**
   * All records in the list are written in one transaction, so a failure on any record rolls back
   * the whole list. The deletes done by the callers are not part of it.
   */
  private static void saveAttendanceInfoList(List<AttendanceInfo> attendanceInfoList) {
    SQLiteOpenHelper helper = DranoRelApp.getAttendanceDBOpenHelper();
    synchronized (helper) {
      SQLiteDatabase db = helper.getWritableDatabase();
      ContentValues cv = new ContentValues();
      db.beginTransaction();
      try {
        for (AttendanceInfo attendanceInfo : attendanceInfoList) {
          cv.clear();
          // The workdate string is parsed as UTC with the pattern "yyyy/MM/dd HH:mm:ss", so it
          // must carry a time part. The resulting millis becomes the key that links the child rows
          // below.
          long workDateMillis = CloudUtility.parseDatetimeInSpecificTimeZone(attendanceInfo.getWorkDate(), "yyyy/MM/dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
          cv.put("workdateMillis", workDateMillis);
          cv.put("workdate", attendanceInfo.getWorkDate());
          cv.put("vacationflg", attendanceInfo.getDayOffFlg().getValue());
          cv.put("tardyflg", attendanceInfo.isTardy() ? 1 : 0);
          cv.put("leaveearlyflg", attendanceInfo.isEarlyLeave() ? 1 : 0);
          cv.put("startdate", attendanceInfo.getPunchInDate());
          cv.put("starttime", attendanceInfo.getPunchInTime());

          // The coordinates are stored only when both are non-negative. Otherwise the columns are
          // left out of the values, so update keeps the existing value and insert uses the column
          // default.
          if (attendanceInfo.getPunchInLatitude() >= 0 && attendanceInfo.getPunchInLongitude() >= 0) {
            cv.put("startlatitude", attendanceInfo.getPunchInLatitude());
            cv.put("startlongitude", attendanceInfo.getPunchInLongitude());
          }

          cv.put("enddate", attendanceInfo.getPunchOutDate());
          cv.put("endtime", attendanceInfo.getPunchOutTime());

          if (attendanceInfo.getPunchOutLatitude() >= 0 && attendanceInfo.getPunchOutLongitude() >= 0) {
            cv.put("endlatitude", attendanceInfo.getPunchOutLatitude());
            cv.put("endlongitude", attendanceInfo.getPunchOutLongitude());
          }
          cv.put("note", attendanceInfo.getNote());
          cv.put("actualworkingtime", attendanceInfo.getWorkingDuration());
          cv.put("updatableflg", attendanceInfo.isEditable() ? 1 : 0);
          cv.put("bodyTemp", attendanceInfo.getBodyTempareture());
          cv.put("gostraightflg", attendanceInfo.isDirectGoWork() ? 1 : 0);
          cv.put("bounceflg", attendanceInfo.isDirectGoHome() ? 1 : 0);

          cv.put("todayAttendanceType", attendanceInfo.getAttendanceType());
          cv.put("todayStartTime", attendanceInfo.getScheduledWorkStartTime());
          cv.put("todayAMEndTime", attendanceInfo.getScheduledAMEndTime());
          cv.put("todayPMStartTime", attendanceInfo.getScheduledPMStartTime());
          cv.put("todayEndTime", attendanceInfo.getScheduledWorkEndTime());

          // Update by workdate first, then insert only when no row matched. After the callers'
          // deletes, this normally falls through to the insert.
          int affectedRows = db.update(TBL_ATT_INFO, cv, "workdate=?", new String[] { attendanceInfo.getWorkDate() });
          if (affectedRows <= 0) { // 更新されなかったら挿入する。
            db.insert(TBL_ATT_INFO, "", cv);
          }
          // Each child row repeats workDateMillis and workdate so that the range delete, the
          // exact-date delete and the millis-based read all find it.
          if (attendanceInfo.getChangeReasonInfoList() != null) {
            for (ChangeReasonInfo reasonInfo : attendanceInfo.getChangeReasonInfoList()) {
              cv.clear();
              cv.put("workdateMillis", workDateMillis);
              cv.put("workdate", attendanceInfo.getWorkDate());
              cv.put("reason", reasonInfo.getReason());
              cv.put("editstaffname", reasonInfo.getStaffName());
              cv.put("editdatetime", reasonInfo.getDateTime());
              db.insert(TBL_ATT_CHANGE_INFO, "", cv);
            }
          }
          if (attendanceInfo.getOutPeriodInfoList() != null) {
            for (PeriodInfo periodInfo : attendanceInfo.getOutPeriodInfoList()) {
              cv.clear();
              cv.put("workdateMillis", workDateMillis);
              cv.put("workdate", attendanceInfo.getWorkDate());
              cv.put("startdate", periodInfo.getStartDate());
              cv.put("starttime", periodInfo.getStartTime());
              cv.put("enddate", periodInfo.getEndDate());
              cv.put("endtime", periodInfo.getEndTime());
              cv.put("note", periodInfo.getNote());
              // Unlike the main row, out-period coordinates are written unconditionally, whatever
              // their sign.
              cv.put("startlatitude", periodInfo.getStartLatitude());
              cv.put("startlongitude", periodInfo.getStartLongitude());
              cv.put("startlocation", periodInfo.getStartLocation());
              cv.put("endlatitude", periodInfo.getEndLatitude());
              cv.put("endlongitude", periodInfo.getEndLongitude());
              cv.put("endlocation", periodInfo.getEndLocation());
              db.insert(TBL_ATT_OUT_INFO, "", cv);
            }
          }
          // Rest periods carry only dates, times and a note; they have no location columns.
          if (attendanceInfo.getRestPeriodInfoList() != null) {
            for (PeriodInfo periodInfo : attendanceInfo.getRestPeriodInfoList()) {
              cv.clear();
              cv.put("workdateMillis", workDateMillis);
              cv.put("workdate", attendanceInfo.getWorkDate());
              cv.put("startdate", periodInfo.getStartDate());
              cv.put("starttime", periodInfo.getStartTime());
              cv.put("enddate", periodInfo.getEndDate());
              cv.put("endtime", periodInfo.getEndTime());
              cv.put("note", periodInfo.getNote());
              db.insert(TBL_ATT_REST_INFO, "", cv);
            }
          }
        }
        // Marks all rows written for every record as committed; if the loop throws before this
        // point, endTransaction discards them all.
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Never returns null. When no row matches, it returns a blank record holding only the requested
   * workDate and three empty lists, so callers can edit it without null checks.
   */
  public static AttendanceInfo getAttendanceInfo(String workDate) {
    List<AttendanceInfo> list = getAttendanceInfoList("workdate=?", new String[] { workDate });
    if (list != null && list.size() > 0) {
      return list.get(0);
    } else {
      AttendanceInfo attendanceInfo = new AttendanceInfo();
      attendanceInfo.setWorkDate(workDate);
      attendanceInfo.setOutPeriodInfoList(new ArrayList<PeriodInfo>());
      attendanceInfo.setRestPeriodInfoList(new ArrayList<PeriodInfo>());
      attendanceInfo.setChangeReasonInfoList(new ArrayList<ChangeReasonInfo>());
      return attendanceInfo;
    }
  }

  /**
   * Uses the same half-open millis range as deleteAttendanceInfoRange, and results are ordered by
   * the workdate string.
   */
  public static List<AttendanceInfo> getAttendanceInfoRange(long startDate, long endDate) {
    String where = "workdateMillis>=? AND workdateMillis<?";
    String[] selectionArgs = new String[] { String.valueOf(startDate), String.valueOf(endDate) };
    return getAttendanceInfoList(where, selectionArgs);
  }

  /**
   * The settings are loaded before taking the helper lock, and their time zone drives all the
   * display fields computed below.
   */
  private static List<AttendanceInfo> getAttendanceInfoList(String where, String[] selectionArgs) {
    List<AttendanceInfo> list = new ArrayList<AttendanceInfo>();
    AttendanceSettings attendanceSettings = getAttendanceSettings();
    SQLiteOpenHelper helper = DranoRelApp.getAttendanceDBOpenHelper();
    synchronized (helper) {
      SQLiteDatabase db = helper.getReadableDatabase();
      // Sorting on the workdate string is chronological because the pattern is fixed-width and
      // starts with the year.
      Cursor c = db.query(TBL_ATT_INFO, null, where, selectionArgs, null, null, "workdate");
      if (c == null) {
        // Returning here still releases the helper lock, since the synchronized block exits on
        // return.
        return list;
      }
      while (c.moveToNext()) {
        AttendanceInfo attendanceInfo = new AttendanceInfo(c);
        // The stored string is parsed as UTC and then viewed in the settings' time zone. Both the
        // weekday and the "MM/dd(E) " label therefore follow that zone, not the device's.
        long workDateMillis = CloudUtility.parseDatetimeInSpecificTimeZone(attendanceInfo.getWorkDate(), "yyyy/MM/dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
        Calendar workDateCalendar = Calendar.getInstance(attendanceSettings.getTimeZone());
        workDateCalendar.setTimeInMillis(workDateMillis);
        attendanceInfo.setDayOfWeek(workDateCalendar.get(Calendar.DAY_OF_WEEK));
        attendanceInfo.setWorkDateDisplay(DateFormat.format("MM/dd(E) ", workDateCalendar).toString());

        if (!TextUtils.isEmpty(attendanceInfo.getPunchInDate()) && !TextUtils.isEmpty(attendanceInfo.getPunchInTime())) {
          long punchInDateTime = CloudUtility.parseDatetimeInSpecificTimeZone(attendanceInfo.getPunchInDate() + " " + attendanceInfo.getPunchInTime(), "yyyy/MM/dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
          Calendar punchInCalendar = Calendar.getInstance(attendanceSettings.getTimeZone());
          punchInCalendar.setTimeInMillis(punchInDateTime);

          String punchInTimeDisplayFormat;
          // Picks the shortest format relative to the work date. A different year shows the full
          // date; the same month and day shows only the time; anything else shows the month and
          // day. For example, a punch-in after midnight on the day after the work date gets "MM/dd
          // kk:mm".
          if (workDateCalendar.get(Calendar.YEAR) != punchInCalendar.get(Calendar.YEAR)) {
            punchInTimeDisplayFormat = "yyyy/MM/dd kk:mm";
          } else if (workDateCalendar.get(Calendar.MONTH) == punchInCalendar.get(Calendar.MONTH) && workDateCalendar.get(Calendar.DATE) == punchInCalendar.get(Calendar.DATE)) {
            punchInTimeDisplayFormat = "kk:mm";
          } else {
            punchInTimeDisplayFormat = "MM/dd kk:mm";
          }
          attendanceInfo.setPunchInDateTimeDisplay(DateFormat.format(punchInTimeDisplayFormat, punchInCalendar).toString());
        } else {
          // Missing date or time gives an empty display string rather than null.
          attendanceInfo.setPunchInDateTimeDisplay("");
        }

        if (!TextUtils.isEmpty(attendanceInfo.getPunchOutDate()) && !TextUtils.isEmpty(attendanceInfo.getPunchOutTime())) {
          long punchOutDateTime = CloudUtility.parseDatetimeInSpecificTimeZone(attendanceInfo.getPunchOutDate() + " " + attendanceInfo.getPunchOutTime(), "yyyy/MM/dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
          Calendar punchOutCalendar = Calendar.getInstance(attendanceSettings.getTimeZone());
          punchOutCalendar.setTimeInMillis(punchOutDateTime);

          String punchOutTimeDisplayFormat;
          // Same format rule as for punch-in, applied to the punch-out time against the work date.
          if (workDateCalendar.get(Calendar.YEAR) != punchOutCalendar.get(Calendar.YEAR)) {
            punchOutTimeDisplayFormat = "yyyy/MM/dd kk:mm";
          } else if (workDateCalendar.get(Calendar.MONTH) == punchOutCalendar.get(Calendar.MONTH) && workDateCalendar.get(Calendar.DATE) == punchOutCalendar.get(Calendar.DATE)) {
            punchOutTimeDisplayFormat = "kk:mm";
          } else {
            punchOutTimeDisplayFormat = "MM/dd kk:mm";
          }
          attendanceInfo.setPunchOutDateTimeDisplay(DateFormat.format(punchOutTimeDisplayFormat, punchOutCalendar).toString());
        } else {
          attendanceInfo.setPunchOutDateTimeDisplay("");
        }

        // Child rows are matched by the millis parsed from the main row's workdate, which agrees
        // with the value computed when they were saved.
        String[] argsWorkDateMillis = new String[] { String.valueOf(workDateMillis) };
        {
          List<PeriodInfo> outPeriodInfoList = new ArrayList<PeriodInfo>();
          // Out periods are ordered by startdate then starttime as strings.
          Cursor periodCursor = db.query(TBL_ATT_OUT_INFO, null, "workdateMillis=?", argsWorkDateMillis, null, null, "startdate,starttime");
          if (periodCursor != null) {
            while (periodCursor.moveToNext()) {
              outPeriodInfoList.add(new PeriodInfo(periodCursor));
            }
            periodCursor.close();
          }
          attendanceInfo.setOutPeriodInfoList(outPeriodInfoList);
        }
        {
          List<PeriodInfo> restPeriodInfoList = new ArrayList<PeriodInfo>();
          // Rest periods use the same string ordering as out periods.
          Cursor periodCursor = db.query(TBL_ATT_REST_INFO, null, "workdateMillis=?", argsWorkDateMillis, null, null, "startdate,starttime");
          if (periodCursor != null) {
            while (periodCursor.moveToNext()) {
              restPeriodInfoList.add(new PeriodInfo(periodCursor));
            }
            periodCursor.close();
          }
          attendanceInfo.setRestPeriodInfoList(restPeriodInfoList);
        }
        {
          List<ChangeReasonInfo> changeReasonInfoList = new ArrayList<ChangeReasonInfo>();
          // Change reasons come newest first, by string comparison of editdatetime.
          Cursor changeReasonCursor = db.query(TBL_ATT_CHANGE_INFO, null, "workdateMillis=?", argsWorkDateMillis, null, null, "editdatetime desc");
          if (changeReasonCursor != null) {
            while (changeReasonCursor.moveToNext()) {
              changeReasonInfoList.add(new ChangeReasonInfo(changeReasonCursor));
            }
            changeReasonCursor.close();
          }
          attendanceInfo.setChangeReasonInfoList(changeReasonInfoList);
        }

        list.add(attendanceInfo);
      }
      // The main cursor is closed only after every child query for every row has finished, all
      // while the helper lock is still held.
      c.close();
    }
    return list;
  }

}
