/*
 * Holds one change-reason entry for an attendance record: the reason text, the name of the staff
 * member who made the edit, and when it was made. It is filled by Gson from the "reason",
 * "editstaffname" and "editdatetime" keys or from a database row. The date-time is kept as the raw
 * string.
 */
package jp.renvenor.data;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangeReasonInfo {
    @Expose
    @SerializedName("reason")
    private String mReason;
    @Expose
    @SerializedName("editstaffname")
    private String mStaffName;
    @Expose
    @SerializedName("editdatetime")
    private String mDateTime;

    public ChangeReasonInfo() {
    }

    /**
     * Reads the three columns of the cursor's current row, so the cursor must be positioned on a
     * row. getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
     * query.
     */
    public ChangeReasonInfo(Cursor cursor) {
        setReason(cursor.getString(cursor.getColumnIndexOrThrow("reason")));
        setStaffName(cursor.getString(cursor.getColumnIndexOrThrow("editstaffname")));
        setDateTime(cursor.getString(cursor.getColumnIndexOrThrow("editdatetime")));
    }

    public void setReason(String reason) {
        mReason = reason;
    }

    public String getReason() {
        return mReason;
    }

    public void setStaffName(String name) {
        mStaffName = name;
    }

    public String getStaffName() {
        return mStaffName;
    }

    public void setDateTime(String dateTime) {
        mDateTime = dateTime;
    }

    public String getDateTime() {
        return mDateTime;
    }
}
