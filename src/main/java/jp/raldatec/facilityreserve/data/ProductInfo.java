/*
 * Holds one product: its ID, name, owning position ID and an entrance flag, filled by Gson from
 * JSON or from a cursor row of the product table. Callers filter by position with isBelongTo and
 * drop incomplete rows with isValid.
 */
package jp.raldatec.facilityreserve.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import jp.raldatec.localdb.FacilityReserveUtils;

/**
 * 商品情報クラス
 */
public class ProductInfo {
    @Expose
    @SerializedName("PRODUCT_ID")
    private String mId;         // 商品ID
    @Expose
    @SerializedName("PRODUCT_NAME")
    private String mName;       // 商品名
    @Expose
    @SerializedName("POSITION_ID")
    private String mPositionId; // 所属ID
    /**
     * Only the value 1 means area entrance; any other number, such as 0 or 2, reads as false.
     */
    @Expose
    @SerializedName("ENTRANCE")
    private int mAreaFlg;       // エリア入場フラグ 1:エリア入場、それ以外:エリア入場でない

    public ProductInfo(Cursor c) {
        mId = c.getString(c.getColumnIndexOrThrow(FacilityReserveUtils.ProductInfoTable.ID));
        mName = c.getString(c.getColumnIndexOrThrow(FacilityReserveUtils.ProductInfoTable.NAME));
        mPositionId = c.getString(c.getColumnIndexOrThrow(FacilityReserveUtils.ProductInfoTable.POSITION_ID));
        mAreaFlg = c.getInt(c.getColumnIndexOrThrow(FacilityReserveUtils.ProductInfoTable.IS_AREA));
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPositionId() {
        return mPositionId;
    }

    /**
     * A null argument yields false, and a null mPositionId never matches because equals is called
     * on the argument.
     */
    public boolean isBelongTo(String positionId) {
        return positionId != null && positionId.equals(mPositionId);
    }

    public boolean isAreaEntrance() {
        return mAreaFlg == 1;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mId) && !TextUtils.isEmpty(mName) && !TextUtils.isEmpty(mPositionId);
    }
}
