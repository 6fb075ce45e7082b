/*
 * Holds one door's record, with each field mapped by Gson annotations to a JSON key (DoorNo,
 * DateFrom, DateTo, SetFloor, SetPlace, Memo). Every value stays a string, and the class has only
 * getters, so values can be filled only through Gson's field mapping.
 */
package jp.dranorel.smartlock.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * スマートロック(扉)の情報を保持するクラス。
 */
public class DoorInfo {
    @Expose
    @SerializedName("DoorNo")
    private String mDoorNo;
    @Expose
    @SerializedName("DateFrom")
    private String mDateFrom;
    @Expose
    @SerializedName("DateTo")
    private String mDateTo;
    @Expose
    @SerializedName("SetFloor")
    private String mFloor;
    @Expose
    @SerializedName("SetPlace")
    private String mPlaceName;
    @Expose
    @SerializedName("Memo")
    private String mMemo;

    /**
     * All fields start null, so a key absent from the JSON leaves its getter returning null.
     */
    public DoorInfo() {
        mDoorNo = null;
        mDateFrom = null;
        mDateTo = null;
        mFloor = null;
        mPlaceName = null;
        mMemo = null;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Null fields print as the text "null", since StringBuilder.append writes it. For example,
        // door "12" at "Hall" on floor "3" gives "DoorInfo: (12) Hall(floor=3)  from - to[memo]".
        b.append("DoorInfo: ")
                .append("(").append(mDoorNo).append(") ")
                .append(mPlaceName).append("(floor=").append(mFloor).append(")  ")
                .append(mDateFrom).append(" - ").append(mDateTo)
                .append("[").append(mMemo).append("]");
        return b.toString();
    }

    /** 扉番号 */
    public String getDoorNo() {
        return mDoorNo;
    }

    /** 開始日 */
    public String getDateFrom() {
        return mDateFrom;
    }

    /** 終了日 */
    public String getDateTo() {
        return mDateTo;
    }

    /** 室#/フロア */
    public String getFloor() {
        return mFloor;
    }

    /** 場所名称 */
    public String getPlaceName() {
        return mPlaceName;
    }

    /** メモ */
    public String getMemo() {
        return mMemo;
    }
}
