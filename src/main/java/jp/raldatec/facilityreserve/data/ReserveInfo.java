/*
 * Holds a reservation check result: validity, a message, start and end date and time strings
 * filled by Gson, and an unlock flag. calcExpirationTime must run after the end date and time are
 * set, to turn them into epoch milliseconds. Until then, and whenever the reservation is invalid,
 * getExpirationTime reports 0.
 */
package jp.raldatec.facilityreserve.data;

import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;

/**
 * 予約確認結果情報クラス
 */
public class ReserveInfo {
    @Expose
    @SerializedName("Result")
    private boolean mIsValid;   // 予約確認結果（true:有効な予約である）
    private String mMessage;    // メッセージ
    @Expose
    @SerializedName("FROM_DATE")
    private String mFromDate;   // 予約開始日
    @Expose
    @SerializedName("FROM_TIME")
    private String mFromTime;   // 予約開始時刻
    @Expose
    @SerializedName("TO_DATE")
    private String mToDate;     // 予約終了日
    @Expose
    @SerializedName("TO_TIME")
    private String mToTime;     // 予約終了時刻
    @Expose
    @SerializedName("unLock")
    private boolean mUnlock;    // 利用開始状態（true:利用開始済み、false:利用開始していない）
    private long mExpirationTime;   // 有効性の切れる時刻

    /**
     * コンストラクタ
     * @param isValid 有効な予約か
     * @param message メッセージ
     */
    public ReserveInfo(boolean isValid, String message) {
        mExpirationTime = 0;
        mIsValid = isValid;
        mMessage = message;
    }

    /**
     * コンストラクタ
     * @param isValid 有効な予約か
     * @param resId 利用者に対する確認結果を伝えるメッセージのリソースID
     */
    public ReserveInfo(boolean isValid, int resId) {
        this(isValid, DranoRelApp.getInstance().getString(resId));
    }

    /**
     *　有効期限時刻を計算する
     */
    public void calcExpirationTime() {
        // A missing end date or time means no expiry, stored as 0.
        if (TextUtils.isEmpty(mToDate) || TextUtils.isEmpty(mToTime)) {
            mExpirationTime = 0;
            return;
        }

        // kk is the 1-24 hour field, so an end time of "18:30" parses as 18 hours 30 minutes in
        // the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd kk:mm");
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(mToDate + " " + mToTime));
            cal.set(Calendar.SECOND, 0);
            mExpirationTime = cal.getTimeInMillis();
        } catch (ParseException e) {
            // Unparseable text is logged and treated like a missing end time.
            LogUtils.put("RECEPTOIN", "Invalid format ExpirationTime(" + mToDate + " " + mToTime + "): " + e);
            mExpirationTime = 0;
        }

    }

    public boolean isValid() {
        return mIsValid;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * 有効期限時刻を取得する（System.currentTimeMillisの時間の値）
     * @return 0 の場合は無効
     */
    public long getExpirationTime() {
        // Invalid reservations always report 0, whatever time was computed.
        if (mIsValid) {
            return mExpirationTime;
        }
        return 0;
    }
}
