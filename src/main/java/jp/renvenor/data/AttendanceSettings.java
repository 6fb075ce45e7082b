/*
 * Holds the attendance rules returned by the server: the closing day, the standard start and end
 * times, the morning and afternoon split, whether a change reason is required, the rest-time
 * setting and the time zone. Gson fills the fields marked @Expose. The rest-time list and the
 * body-temperature requirement are set only through their setters. A non-null error message marks
 * the whole object as invalid. getTimeZone maps the server's time-zone abbreviation to a
 * java.util.TimeZone through the Const.Attendance.TIMEZONE table.
 */
package jp.renvenor.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.TimeZone;

import jp.mivero.Const;

public class AttendanceSettings {
    @Expose
    private String mErrMsg = null;

    /**
     * Stays -1 when the JSON carries no "ClosingDate" value.
     */
    @Expose
    @SerializedName("ClosingDate")
    private int mClosingDate = -1;

    @Expose
    @SerializedName("TightenDayTime")
    private String mBaseDayTime;

    @Expose
    @SerializedName("StartTime")
    private String mStartTime;
    @Expose
    @SerializedName("AMEndTime")
    private String mAMEndTime;
    @Expose
    @SerializedName("PMStartTime")
    private String mPMStartTime;
    @Expose
    @SerializedName("EndTime")
    private String mEndTime;
    @Expose
    @SerializedName("ReasonForChangeRequiredFlg")
    private boolean isNeedChangeReason;
    @Expose
    @SerializedName("TimeZone")
    private String mTimeZone;
    @Expose
    @SerializedName("TimeZoneAbbreviation")
    private String mTimeZoneCode;
    @Expose
    @SerializedName("DaylightSavingTime")
    private String mSummerTimeZoneCode;
    @Expose
    @SerializedName("RestTimeFlg")
    private int mRestTimeFlg;
    private List<PeriodInfo> mRestTimes = null;

    private boolean mIsNeedBodyTemp = false;

    /**
     * Validity depends only on whether an error message is present. Even an empty message string
     * makes this return false.
     */
    public boolean isValid() {
        return (mErrMsg == null);
    }

    public void setErrorMsg(String msg) {
        mErrMsg = msg;
    }

    public String getErrorMsg() {
        return mErrMsg;
    }

    public void setClosingDate(int day) {
        mClosingDate = day;
    }

    public int getClosingDate() {
        return mClosingDate;
    }

    public void setBaseDayTime(String time) {
        mBaseDayTime = time;
    }

    public String getBaseDayTime() {
        return mBaseDayTime;
    }

    public void setStartTime(String time) {
        mStartTime = time;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setAMEndTime(String time) {
        mAMEndTime = time;
    }

    public String getAMEndTime() {
        return mAMEndTime;
    }

    public void setPMStartTime(String time) {
        mPMStartTime = time;
    }

    public String getPMStartTime() {
        return mPMStartTime;
    }

    public void setEndTime(String time) {
        mEndTime = time;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setIsNeedChangeReason(boolean flg) {
        isNeedChangeReason = flg;
    }

    public boolean isNeedChangeReason() {
        return isNeedChangeReason;
    }

    public void setTimeZoneString(String timeZone) {
        mTimeZone = timeZone;
    }

    public String getTimeZoneString() {
        return mTimeZone;
    }

    public void setTimeZoneCode(String code) {
        mTimeZoneCode = code;
    }

    public String getTimeZoneCode() {
        return mTimeZoneCode;
    }

    public void setSummerTimeZoneCode(String code) {
        mSummerTimeZoneCode = code;
    }

    public String getSummerTimeZoneCode() {
        return mSummerTimeZoneCode;
    }

    /**
     * Returns null when the abbreviation is null or empty. This check comes first, so the Mountain
     * special case below also needs a non-empty abbreviation. When the full zone name is "US
     * Mountain Standard Time", the "MST_NODST" entry is used whatever the abbreviation says.
     * Otherwise the abbreviation is the lookup key. The summer-time code is never consulted. An ID
     * that TimeZone.getTimeZone does not recognise yields GMT.
     */
    public TimeZone getTimeZone() {
        if (TextUtils.isEmpty(mTimeZoneCode)) {
            return null;
        } else if ("US Mountain Standard Time".equals(mTimeZone)) {
            return TimeZone.getTimeZone(Const.Attendance.TIMEZONE.get("MST_NODST"));
        } else {
            return TimeZone.getTimeZone(Const.Attendance.TIMEZONE.get(mTimeZoneCode));
        }
    }

    public void setRestTimeFlg(int flg) {
        mRestTimeFlg = flg;
    }

    public int getRestTimeFlg() {
        return mRestTimeFlg;
    }

    public void setRestTimes(List<PeriodInfo> times) {
        mRestTimes = times;
    }

    public List<PeriodInfo> getRestTimes() {
        return mRestTimes;
    }

    public void setIsNeedBodyTemperature(boolean isNeedBodyTemp) {
        mIsNeedBodyTemp = isNeedBodyTemp;
    }

    public boolean isNeedBodyTemperature() {
        return mIsNeedBodyTemp;
    }
}
