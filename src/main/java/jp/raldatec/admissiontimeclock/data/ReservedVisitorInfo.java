/*
 * Mutable reservation record (code, name, email, extension) that also keeps the ServerResult of
 * sending its log. hasError combines field validity with that result.
 */
package jp.raldatec.admissiontimeclock.data;

import android.text.TextUtils;

/**
 * 予約者情報を保持するクラス
 */
public class ReservedVisitorInfo {
    /** 予約コード */
    private String mReserveCd;
    /** 予約者氏名 */
    private String mName;
    /** Eメールアドレス */
    private String mEmail;
    /** 内線番号 */
    private String mExtNum;

    /**
     * Null until setSendLogResult is called, and while null both error getters return null.
     */
    private ServerResult mSendLogResult = null;


    /** 予約コード */
    public String getReserveCd() {
        return mReserveCd;
    }

    public void setReserveCd(String value) {
        mReserveCd = value;
    }

    /** 予約者氏名 */
    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    /** Eメールアドレス */
    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String value) {
        mEmail = value;
    }

    /** 内線番号 */
    public String getExtNum() {
        return mExtNum;
    }

    public void setExtNum(String value) {
        mExtNum = value;
    }

    public void setSendLogResult(ServerResult value) {
        mSendLogResult = value;
    }

    public String getSendLogErrorCd() {
        return mSendLogResult != null ? mSendLogResult.getErrorCd() : null;
    }

    public String getSendLogErrorMsg() {
        return mSendLogResult != null ? mSendLogResult.getErrorMsg() : null;
    }

    /**
     * 含まれるデータが有効かを確認する。
     * @return  有効な場合は true を返す
     */
    public boolean isValid() {
        // All four fields must be non-null and non-empty; whitespace counts as content, since
        // TextUtils.isEmpty only tests for null and length zero.
        return
                !TextUtils.isEmpty(mReserveCd) &&
                !TextUtils.isEmpty(mName) &&
                !TextUtils.isEmpty(mEmail) &&
                !TextUtils.isEmpty(mExtNum);
    }

    /**
     * 予約者情報にエラーが含まれているかを確認する。
     * @return  エラーが含まれている場合は true を返す。
     */
    public boolean hasError() {
        // Invalid data always counts as an error. Valid data counts as one only when the log
        // result yields a message; success or code E21 gives null from ServerResult.getErrorMsg,
        // so neither counts.
        if (isValid()) {
            return !TextUtils.isEmpty(getSendLogErrorMsg());
        }
        return true;
    }
}
