/*
 * Holds a daily trigger time as hour and minute with an on/off flag, built either from an HH:mm
 * string or from a database row with triggerHour, triggerMin and setOn columns.
 */
package jp.raldatec.admissiontimeclock.data;

import android.database.Cursor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreferAttendanceTime {

    /** 発動時間(時) */
    private int mTriggerHour;
    /** 発動時間(分) */
    private int mTriggerMin;
    /** 発動の有効無効 */
    private boolean mSetOn;

    public PreferAttendanceTime(String time, boolean setOn) {
        // Exactly two digits are needed on each side: "08:30" gives hour 8 and minute 30. "8:30"
        // or "08:30:00" don't match and leave both at 0, and ranges are not checked, so "99:99" is
        // accepted.
        Pattern timePtn = Pattern.compile("(\\d{2}):(\\d{2})");
        Matcher matcher = timePtn.matcher(time);
        if (matcher.matches()) {
            mTriggerHour = Integer.parseInt(matcher.group(1));
            mTriggerMin = Integer.parseInt(matcher.group(2));
        }
        mSetOn = setOn;
    }

    /**
     * データベースカーソルから生成するコンストラクタ。
     */
    public PreferAttendanceTime(Cursor cursor) {
        mTriggerHour = cursor.getInt(
                cursor.getColumnIndexOrThrow("triggerHour")
        );
        mTriggerMin = cursor.getInt(
                cursor.getColumnIndexOrThrow("triggerMin")
        );
        // Any stored value other than 1 reads as off.
        mSetOn = cursor.getInt(
                cursor.getColumnIndexOrThrow("setOn")
        ) == 1;
    }

    /** 発動時間(時) */
    public int getTriggerHour() {
        return mTriggerHour;
    }

    /** 発動時間(分) */
    public int getTriggerMin() {
        return mTriggerMin;
    }

    /** 発動の有効無効 */
    public boolean isSetOn() {
        return mSetOn;
    }
}
