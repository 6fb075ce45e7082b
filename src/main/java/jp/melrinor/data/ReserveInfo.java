/*
 * Holds a reservation check reply filled by Gson from JSON, with getters for its codes and
 * message. The reservation term can be read two ways: as the raw "from_date" and "to_date"
 * strings, or as epoch milliseconds parsed from them.
 */
package jp.melrinor.data;

import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;

public class ReserveInfo {
    @Expose
    @SerializedName("result")
    private boolean mIsValid;

    @Expose
    @SerializedName("message")
    private String mMessage;  //エラーメッセージなど

    @Expose
    @SerializedName("reserve_id")
    private String mReserveId;

    @Expose
    @SerializedName("reserve_code")
    private String mReserveCode;    //予約チェック番号

    @Expose
    @SerializedName("reserve_pwd")
    private String mReservePwd;

    @Expose
    @SerializedName("from_date")
    private String mStartDateTime; //（yyyy/MM/dd kk:mm）

    @Expose
    @SerializedName("to_date")
    private String mEndDateTime;

    //Constructor
    public ReserveInfo() {
    }

    //データがセットされているかの判定
    public boolean isValid() {
        // True only when "result" is true and the reserve code differs from "0". The && skips the
        // comparison when result is false, but with result true the code must be non-null, because
        // equals is called on it.
        return this.mIsValid && !mReserveCode.equals("0");
    }

    //エラーメッセージなど
    public String getMessage() {
        return this.mMessage;
    }

    //予約ID
    public String getReserveID() {
        return this.mReserveId;
    }

    //予約チェック用のコード
    public String getReserveCode() {
        return this.mReserveCode;
    }

    //予約パスワード
    public String getPassword() {
        return this.mReservePwd;
    }

    //気にする日付1
    public String getTermStart() {
        return this.mStartDateTime;
    }
    public long getTermStartL() {
        return getEpochTimeFromDateString(this.mStartDateTime);
    }

    //気にする日付2
    public String getTermEnd() {
        return this.mEndDateTime;
    }
    public long getTermEndL() {
        return getEpochTimeFromDateString(this.mEndDateTime);
    }

    //Private Methods
    //日付文字列からEpochTimeの設定
    private long getEpochTimeFromDateString(String dateString){
        // Parses in the device's default time zone, with hour field kk running 1 to 24. Text that
        // does not match the pattern returns 0 instead of throwing, so callers cannot tell a
        // failed parse from the epoch itself.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd kk:mm");
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateFormatter.parse(dateString));
            calendar.set(Calendar.SECOND, 0);
            return calendar.getTimeInMillis();
        } catch (ParseException e) {
            return 0;
        }
    }
}
