/*
 * Holds one position's ID and name, filled by Gson from the JSON keys "Key" and "Values" or from a
 * cursor row of the local table. isValid lets readers skip entries that lack either value.
 */
package jp.raldatec.facilityreserve.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import jp.raldatec.localdb.FacilityReserveUtils;

/**
 * 所属情報クラス
 */
public class PositionInfo {
    @Expose
    @SerializedName("Key")
    private String mId;         // 所属ID
    @Expose
    @SerializedName("Values")
    private String mName;       // 所属名

    /**
     * Reads the cursor's current row; a missing column throws IllegalArgumentException.
     */
    public PositionInfo(Cursor c) {
        mId = c.getString(c.getColumnIndexOrThrow(FacilityReserveUtils.PositionInfoTable.ID));
        mName = c.getString(c.getColumnIndexOrThrow(FacilityReserveUtils.PositionInfoTable.NAME));
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mId) && !TextUtils.isEmpty(mName);
    }
}
