/*
 * Carries the outcome of a QR time stamp: a success flag plus either a display message or an error
 * message, filled by Gson from "result" and "viewmsg" or by the constructor. Each getter answers
 * only for its own outcome and falls back to a string resource when its text is empty.
 */
package jp.raldatec.facilityreserve.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

/**
 * QR打刻結果クラス
 */
public class QrAttendanceResult {
    @Expose
    @SerializedName("result")
    private boolean mResult;    // 打刻結果（true=success）
    @Expose
    @SerializedName("viewmsg")
    private String mMessage;    // 表示メッセージ
    private String mErrorMsg;   // エラーメッセージ

    /**
     * The message goes into the field that matches isSuccess, so the getter for the other outcome
     * returns null.
     */
    public QrAttendanceResult(boolean isSuccess, String message) {
        mResult = isSuccess;
        if (isSuccess) {
            mMessage = message;
        } else {
            mErrorMsg = message;
        }
    }

    public boolean isSuccess() {
        return mResult;
    }

    public String getMessage() {
        if (mResult) {
            if (!TextUtils.isEmpty(mMessage)) {
                return mMessage;
            } else {
                return DranoRelApp.getInstance().getString(R.string.facilityReserve_msg_attendance_stamp_ok);
            }
        }
        return null;
    }

    public String getErrorMessage() {
        if (!mResult) {
            if (!TextUtils.isEmpty(mErrorMsg)) {
                return mErrorMsg;
            } else {
                return DranoRelApp.getInstance().getString(R.string.facilityReserve_msg_attendance_stamp_failed);
            }
        }
        return null;
    }

    /**
     * Does not change mResult; the text appears only while the result is a failure.
     */
    public void setErrorMessage(String errorMessage) {
        mErrorMsg = errorMessage;
    }
}
