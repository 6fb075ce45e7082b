/*
 * Server reply mapped by Gson, with a success flag, an error code and a message. Both error
 * getters return null once the flag is true, and the code E21 marks a failure that calls for
 * reposting rather than for showing a message.
 */
package jp.raldatec.admissiontimeclock.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * サーバからの返却値を保持するクラス
 */
public class ServerResult {
    /** 成否の返却値(有効/無効) */
    @Expose
    @SerializedName("Result")
    private boolean mIsSuccess;

    /** エラーコード */
    @Expose
    @SerializedName("ErrorCd")
    private String mErrCode;

    /** エラーメッセージ */
    @Expose
    @SerializedName("ErrorMessage")
    private String mErrMsg;

    /**
     * コンストラクタ。
     * @param isSuccess 処理の成否
     * @param errMsg エラーメッセージ
     */
    public ServerResult(boolean isSuccess, String errMsg) {
        mIsSuccess = isSuccess;
        // This constructor never sets a code, so needRespost is false for objects built here; a
        // code is present only when Gson fills the field.
        mErrCode = null;
        mErrMsg = errMsg;
    }

    /**
     * 処理が成功しているかを検査する。
     * @return 処理が成功している場合は true を返す。
     */
    public boolean isSuccess() {
        return mIsSuccess;
    }

    /**
     * 処理の再投稿が必要かどうかを調べる。
     * @return 再投稿が必要な場合は true を返す。
     */
    public boolean needRespost() {
        // True only for a failed result with code E21; success, a null code or any other code
        // gives false.
        if (!mIsSuccess && mErrCode != null) {
            switch (mErrCode) {
                case "E21":
                    return true;
            }
        }
        return false;
    }

    /**
     * エラーコードを取得する。
     * @return 処理が失敗している場合のエラーコードを返す。
     */
    public String getErrorCd() {
        return mIsSuccess ? null : mErrCode;
    }

    /**
     * エラーメッセージを取得する。
     * @return 処理が失敗している場合のエラーメッセージを返す
     */
    public String getErrorMsg() {
        if (!mIsSuccess) {
            if (mErrCode != null) {
                switch (mErrCode) {
                    case "E21":
                        // E21 yields no message, so nothing is shown for that failure while
                        // needRespost still reports it.
                        return null;
                }
            }
            if (!TextUtils.isEmpty(mErrMsg)) {
                // Each "<br/>" or "<br />" becomes a newline: "Bad input<br />Retry" becomes "Bad
                // input\nRetry". The trailing lazy \s*? matches no whitespace, and "<br>" without
                // a slash is left as it is.
                return mErrMsg.replaceAll("<br\\s*/>\\s*?", "\n");
            }
        }
        return null;
    }
}
