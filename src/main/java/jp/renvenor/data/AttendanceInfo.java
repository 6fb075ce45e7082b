/*
 * Holds one day's attendance record and turns it into a status label for a list row. Gson fills
 * the fields marked @Expose from the JSON keys named in @SerializedName. The Cursor constructor
 * fills the same fields, plus the coordinates and body temperature, from one database row. The
 * change-reason, out-period and rest-period lists and the display strings are filled only through
 * their setters. getStatus reads the direct-go flags, the tardy and early-leave flags and the
 * day-off kind, and joins localized strings from the app resources with newlines.
 */
package jp.renvenor.data;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.mivero.Const;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class AttendanceInfo {
    @Expose
    @SerializedName("workdate")
    private String mWorkDate;
    @Expose
    @SerializedName("vacationflg")
    private int mDayOffFlg = Const.Attendance.DayOff.NONE.getValue();
    @Expose
    @SerializedName("tardyflg")
    private boolean mIsTardy = false;
    @Expose
    @SerializedName("leaveearlyflg")
    private boolean mIsEarlyLeave = false;
    @Expose
    @SerializedName("startdate")
    private String mPunchInDate;
    @Expose
    @SerializedName("starttime")
    private String mPunchInTime;

    private double mPunchInLatitude;
    private double mPunchInLongitude;

    @Expose
    @SerializedName("enddate")
    private String mPunchOutDate;
    @Expose
    @SerializedName("endtime")
    private String mPunchOutTime;

    private double mPunchOutLatitude;
    private double mPunchOutLongitude;

    @Expose
    @SerializedName("note")
    private String mNote;
    @Expose
    @SerializedName("actualworkingtime")
    private long mWorkingDuration;
    @Expose
    @SerializedName("updatableflg")
    private boolean isEditable = true;

    // 未設定時は -1
    private double mBodyTempareture = -1;

    @Expose
    @SerializedName("gostraightflg")
    private boolean mDirectGoWork = false;
    @Expose
    @SerializedName("bounceflg")
    private boolean mDirectGoHome = false;

    // 勤怠種別(3:シフト申請をOn)
    @Expose
    @SerializedName("AttendanceType")
    private int mAttendanceType = -1;
    // 予定開始時間
    @Expose
    @SerializedName("StartTime")
    private String mScheduledStartTime;
    // 予定午前終了時間
    @Expose
    @SerializedName("AMEndTime")
    private String mScheduledAMEndTime;
    // 予定午後開始時間
    @Expose
    @SerializedName("PMStartTime")
    private String mScheduledPMStartTime;
    // 予定退社時間
    @Expose
    @SerializedName("EndTime")
    private String mScheduledEndTime;

    /**
     * Starts as null, not as an empty list, and the Cursor constructor leaves it that way. Callers
     * must check for null before iterating it.
     */
    private List<ChangeReasonInfo> mChangeReasonInfoList = null;
    private List<PeriodInfo> mOutPeriodInfoList = null;
    private List<PeriodInfo> mRestPeriodInfoList = null;

    public AttendanceInfo() {
    }

    /**
     * Reads every column from the cursor's current row, so the cursor must already be positioned
     * on a row. getColumnIndexOrThrow throws IllegalArgumentException if any listed column is
     * absent, so the query must select all of them. Integer flags become true only when they equal
     * exactly 1; for example, 2 gives false. The attendance type and the four scheduled times come
     * from columns prefixed "today". The body temperature column replaces the -1 default.
     */
    public AttendanceInfo(Cursor cursor) {
        setWorkDate(cursor.getString(cursor.getColumnIndexOrThrow("workdate")));
        setDayOffFlg(cursor.getInt(cursor.getColumnIndexOrThrow("vacationflg")));
        setTardyFlg(cursor.getInt(cursor.getColumnIndexOrThrow("tardyflg")) == 1);
        setEarlyLeaveFlg(cursor.getInt(cursor.getColumnIndexOrThrow("leaveearlyflg")) == 1);
        setPunchInDate(cursor.getString(cursor.getColumnIndexOrThrow("startdate")));
        setPunchInTime(cursor.getString(cursor.getColumnIndexOrThrow("starttime")));
        setPunchInLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("startlatitude")));
        setPunchInLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("startlongitude")));
        setPunchOutDate(cursor.getString(cursor.getColumnIndexOrThrow("enddate")));
        setPunchOutTime(cursor.getString(cursor.getColumnIndexOrThrow("endtime")));
        setPunchOutLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("endlatitude")));
        setPunchOutLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("endlongitude")));
        setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
        setWorkingDuration(cursor.getLong(cursor.getColumnIndexOrThrow("actualworkingtime")));
        setEditableFlg(cursor.getInt(cursor.getColumnIndexOrThrow("updatableflg")) == 1);
        setBodyTemperature(cursor.getDouble(cursor.getColumnIndexOrThrow("bodyTemp")));
        setDirectGoWorkFlg(cursor.getInt(cursor.getColumnIndexOrThrow("gostraightflg")) == 1);
        setDirectGoHomeFlg(cursor.getInt(cursor.getColumnIndexOrThrow("bounceflg")) == 1);
        setAttendanceType(cursor.getInt(cursor.getColumnIndexOrThrow("todayAttendanceType")));
        setScheduledWorkStartTime(cursor.getString(cursor.getColumnIndexOrThrow("todayStartTime")));
        setScheduledAMEndTime(cursor.getString(cursor.getColumnIndexOrThrow("todayAMEndTime")));
        setScheduledPMStartTime(cursor.getString(cursor.getColumnIndexOrThrow("todayPMStartTime")));
        setScheduledWorkEndTime(cursor.getString(cursor.getColumnIndexOrThrow("todayEndTime")));
    }

    public void setWorkDate(String date) {
        mWorkDate = date;
    }

    public String getWorkDate() {
        return mWorkDate;
    }

    public void setDayOffFlg(int flg) {
        mDayOffFlg = flg;
    }

    /**
     * Converts the stored integer through DayOff.fromValue each time it is called, so setDayOffFlg
     * and a JSON "vacationflg" value both take effect on the next read.
     */
    public Const.Attendance.DayOff getDayOffFlg() {
        return Const.Attendance.DayOff.fromValue(mDayOffFlg);
    }

    public void setTardyFlg(boolean isTardy) {
        mIsTardy = isTardy;
    }

    public boolean isTardy() {
        return mIsTardy;
    }

    public void setEarlyLeaveFlg(boolean isEarlyLeave) {
        mIsEarlyLeave = isEarlyLeave;
    }

    public boolean isEarlyLeave() {
        return mIsEarlyLeave;
    }

    public void setPunchInDate(String date) {
        mPunchInDate = date;
    }

    public String getPunchInDate() {
        return mPunchInDate;
    }

    public void setPunchInTime(String time) {
        mPunchInTime = time;
    }

    public String getPunchInTime() {
        return mPunchInTime;
    }

    public void setPunchInLatitude(double latitude) {
        mPunchInLatitude = latitude;
    }

    public double getPunchInLatitude() {
        return mPunchInLatitude;
    }

    public void setPunchInLongitude(double longitude) {
        mPunchInLongitude = longitude;
    }

    public double getPunchInLongitude() {
        return mPunchInLongitude;
    }

    public void setPunchOutDate(String date) {
        mPunchOutDate = date;
    }

    public String getPunchOutDate() {
        return mPunchOutDate;
    }

    public void setPunchOutTime(String time) {
        mPunchOutTime = time;
    }

    public String getPunchOutTime() {
        return mPunchOutTime;
    }

    public void setPunchOutLatitude(double latitude) {
        mPunchOutLatitude = latitude;
    }

    public double getPunchOutLatitude() {
        return mPunchOutLatitude;
    }

    public void setPunchOutLongitude(double longitude) {
        mPunchOutLongitude = longitude;
    }

    public double getPunchOutLongitude() {
        return mPunchOutLongitude;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public String getNote() {
        return mNote;
    }

    public void setWorkingDuration(long duration) {
        mWorkingDuration = duration;
    }

    public long getWorkingDuration() {
        return mWorkingDuration;
    }

    public void setEditableFlg(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setBodyTemperature(double temperature) {
        mBodyTempareture = temperature;
    }

    public double getBodyTempareture() {
        return mBodyTempareture;
    }

    public void setDirectGoWorkFlg(boolean isDirectGoWork) {
        mDirectGoWork = isDirectGoWork;
    }

    public boolean isDirectGoWork() {
        return mDirectGoWork;
    }

    public void setDirectGoHomeFlg(boolean isDirectGoHome) {
        mDirectGoHome = isDirectGoHome;
    }

    public boolean isDirectGoHome() {
        return mDirectGoHome;
    }

    /**
     * True only when the attendance type is 3. The default of -1 and every other value give false.
     */
    public boolean isShiftWorkOn() {
        return (mAttendanceType == 3);
    }

    /*** 勤怠種別 3:シフト申請をOn ***/
    public int getAttendanceType() {
        return mAttendanceType;
    }

    public void setAttendanceType(int type) {
        mAttendanceType = type;
    }

    /*** 予定開始時間 ***/
    public String getScheduledWorkStartTime() {
        return mScheduledStartTime;
    }

    public void setScheduledWorkStartTime(String time) {
        mScheduledStartTime = time;
    }

    /*** 予定午前終了時間 ***/
    public String getScheduledAMEndTime() {
        return mScheduledAMEndTime;
    }

    public void setScheduledAMEndTime(String time) {
        mScheduledAMEndTime = time;
    }

    /*** 予定午後開始時間 ***/
    public String getScheduledPMStartTime() {
        return mScheduledPMStartTime;
    }

    public void setScheduledPMStartTime(String time) {
        mScheduledPMStartTime = time;
    }

    /*** 予定退社時間 ***/
    public String getScheduledWorkEndTime() {
        return mScheduledEndTime;
    }

    public void setScheduledWorkEndTime(String time) {
        mScheduledEndTime = time;
    }

    public void setChangeReasonInfoList(List<ChangeReasonInfo> list) {
        mChangeReasonInfoList = list;
    }

    public List<ChangeReasonInfo> getChangeReasonInfoList() {
        return mChangeReasonInfoList;
    }

    public void setOutPeriodInfoList(List<PeriodInfo> list) {
        mOutPeriodInfoList = list;
    }

    public List<PeriodInfo> getOutPeriodInfoList() {
        return mOutPeriodInfoList;
    }

    public void setRestPeriodInfoList(List<PeriodInfo> list) {
        mRestPeriodInfoList = list;
    }

    public List<PeriodInfo> getRestPeriodInfoList() {
        return mRestPeriodInfoList;
    }

    // 表示用に整形済みの項目

    private String mWorkDateDisplay;
    // 出社日時　表示用
    private String mPunchInDateTimeDisplay;
    // 退社日時　表示用
    private String mPunchOutDateTimeDisplay;

    /**
     * Not filled by JSON or the Cursor constructor; it stays 0 until setDayOfWeek is called.
     */
    private int mDayOfWeek;

    public void setWorkDateDisplay(String workDateDisplay) {
        mWorkDateDisplay = workDateDisplay;
    }

    public String getWorkDateDisplay() {
        return mWorkDateDisplay;
    }

    public void setPunchInDateTimeDisplay(String dateTimeDisplay) {
        mPunchInDateTimeDisplay = dateTimeDisplay;
    }

    public String getPunchInDateTimeDisplay() {
        return mPunchInDateTimeDisplay;
    }

    public void setPunchOutDateTimeDisplay(String dateTimeDisplay) {
        mPunchOutDateTimeDisplay = dateTimeDisplay;
    }

    public String getPunchOutDateTimeDisplay() {
        return mPunchOutDateTimeDisplay;
    }

    public void setDayOfWeek(int dayOfWeek) {
        mDayOfWeek = dayOfWeek;
    }

    public int getDayOfWeek() {
        return mDayOfWeek;
    }

    /*** 出勤状態 ***/
    public String getStatus() {
        // Builds up to three lines. The first holds the direct-go-to-work and direct-go-home
        // labels side by side. The day-off part follows, and the tardy and early-leave labels are
        // placed according to the day-off kind. For example, direct-go-work with DayOff NONE and
        // tardy gives "directGoWork\ntardy". Direct-go-home alone with NONE and neither flag set
        // gives the label followed by a bare newline.
        StringBuilder status = new StringBuilder();
        // Uses the application singleton as the Context, so this can run without an Activity. The
        // app instance must exist before it is called.
        Context context = DranoRelApp.getInstance();
        if (isDirectGoWork()) {
            status.append(context.getString(R.string.attendance_list_stat_directGoWork));
        }
        if (isDirectGoHome()) {
            status.append(context.getString(R.string.attendance_list_stat_directGoHome));
        }
        // The newline is added only when a direct-go label was written, so a row with no direct-go
        // flags starts straight with the day-off part.
        if (status.length() > 0) {
            status.append("\n");
        }
        switch (getDayOffFlg()) {
            case NONE: {
                if (isTardy()) {
                    status.append(context.getString(R.string.attendance_list_stat_tardy));
                }
                if (isEarlyLeave()) {
                    // The separating newline is needed only when both tardy and early leave are
                    // present. For example, both flags give "tardy\nearlyleave", and early leave
                    // alone gives just "earlyleave".
                    if (isTardy()) {
                        status.append("\n");
                    }
                    status.append(context.getString(R.string.attendance_list_stat_earlyleave));
                }
                break;
            }
            case WHOLE: {
                status.append(context.getString(R.string.attendance_list_stat_dayoff_whole));
                break;
            }
            // A morning day off can still show an early leave on the next line; the tardy flag is
            // ignored here.
            case AM: {
                status.append(context.getString(R.string.attendance_list_stat_dayoff_morning));
                if (isEarlyLeave()) {
                    status.append("\n");
                    status.append(context.getString(R.string.attendance_list_stat_earlyleave));
                }
                break;
            }
            // An afternoon day off can still show tardy, and tardy comes first on its own line.
            // The early-leave flag is ignored here.
            case PM: {
                if (isTardy()) {
                    status.append(context.getString(R.string.attendance_list_stat_tardy));
                    status.append("\n");
                }
                status.append(context.getString(R.string.attendance_list_stat_dayoff_afternoon));
                break;
            }
            // For this kind and every kind below it, only the day-off label is shown; the tardy
            // and early-leave flags are not consulted.
            case COMPENSATION: {
                status.append(context.getString(R.string.attendance_list_stat_dayoff_compensation));
                break;
            }
            case CELEB_SORROW: {
                status.append(context.getString(R.string.attendance_list_stat_dayoff_celebsorrow));
                break;
            }
            case SUBSTITUTE: {
                status.append(context.getString(R.string.attendance_list_stat_dayoff_substitute));
                break;
            }
            case ABSENCE: {
                status.append(context.getString(R.string.attendance_list_stat_dayoff_absence));
                break;
            }
            case HOURLY_OFF: {
                status.append(context.getString(R.string.attendance_list_stat_dayoff_hourly));
                break;
            }
            case AM_AND_HOURLY_OFF: {
                status.append(context.getString(R.string.attendance_list_stat_dayoff_am_and_hourly));
                break;
            }
            case PM_AND_HOURLY_OFF: {
                status.append(context.getString(R.string.attendance_list_stat_dayoff_pm_and_hourly));
                break;
            }
            // Any other kind adds nothing, so the result may be just the direct-go line or an
            // empty string.
            default: {
                break;
            }
        }
        return status.toString();
    }
}
