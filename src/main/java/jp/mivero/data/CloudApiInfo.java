/*
 * Holds cloud and attendance service settings read from a JSON response. @SerializedName maps each
 * field to its JSON key, every field is marked @Expose, and no method in the class assigns them,
 * so values arrive through Gson deserialization. The boolean methods turn integer flags into
 * answers. A key missing from the JSON leaves its int at 0, and each method handles that 0 in its
 * own way.
 */
package jp.mivero.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloudApiInfo{
    /** motcha接続先。 */
    @Expose
    @SerializedName("motcha_domain")
    private String mChatDomain;
    /** 勤怠接続先。 */
    @Expose
    @SerializedName("kintaiapi_url")
    private String mAttendanceApiUrl;
    /** 勤怠システム区分。1=打刻勤怠システム、2=シフト管理勤怠システム。 */
    @Expose
    @SerializedName("kintai_systemkbn")
    private int mAttendanceSystemType;
    /** 顧客名。 */
    @Expose
    @SerializedName("contclientname")
    private String mCustomerName;
    /** スタッフコード。 */
    @Expose
    @SerializedName("staffcd")
    private String mStaffCd;
    /** スタッフ名。 */
    @Expose
    @SerializedName("staffname")
    private String mStaffName;
    /** クラウドUrl。 */
    @Expose
    @SerializedName("cloud_url")
    private String mCloudUrl;
    @Expose
    @SerializedName("cloud_adminflg")
    private int mCloudAdminFlg;
    /** 勤怠Url。 */
    @Expose
    @SerializedName("kintaiweb_url")
    private String mAttendanceWebUrl;
    /** 勤怠管理者フラグ。1の場合、品証管理者。1以外の場合、一般ユーザ。 */
    @Expose
    @SerializedName("kintai_adminflg")
    private int mAttendanceAdminFlg;
    /** 勤怠データ Tab区切り出力フラグ。1の場合、ダウンロードボタン表示。1以外の場合、非表示。 */
    @Expose
    @SerializedName("kintai_useexportworkdataflg")
    private int mAttendanceUseExportDataFlg;
    /** シフト管理Url。 */
    @Expose
    @SerializedName("shiftmng_url")
    private String mShiftWorkManageUrl;
    /** シフトApiUrl。 */
    @Expose
    @SerializedName("shiftapi_url")
    private String mShiftWorkApiUrl;
    /** シフトWebUrl。 */
    @Expose
    @SerializedName("shiftweb_url")
    private String mShiftWorkWebUrl;
    /** 勤怠:体温入力フラグ。使用可能の場合は1。 */
    @Expose
    @SerializedName("kintai_usebodytempflg")
    private int mAttendanceUseBodyTemperatureFlg;
    /** 勤怠:修正禁止フラグ。1の場合は修正禁止。 */
    @Expose
    @SerializedName("kintai_attendanceeditprohibitedflg")
    private int mAttendanceEditProhibitedFlg;
    
    /**
     * Gson can use this no-argument constructor. Keys absent from the JSON leave int fields at 0
     * and String fields at null.
     */
    public CloudApiInfo(){
        
    }
    
    public String getAttendanceApiUrl(){
        return mAttendanceApiUrl;
    }
    
    /**
     * True only for system type 2. Type 1, or 0 when the key is absent, gives false.
     */
    public boolean useAttendanceApplyDayoff(){
        return mAttendanceSystemType == 2 ? true : false;
    }

    /**
     * ユーザが編集可能か。
     * @return 編集可能の場合true、不可の場合false
     */
    public boolean isEditableUser(){
        // Only 0 counts as editable, so an absent flag means editable, and any nonzero value, not
        // just 1, means editing is prohibited.
        return mAttendanceEditProhibitedFlg == 0 ? true : false;
    }
    
    /**
     * 体温入力が必須か。
     * @return 必須の場合true
     */
    public boolean isNeedBodyTemperature(){
        // Only exactly 1 makes input required. An absent flag, left at 0, gives false.
        return mAttendanceUseBodyTemperatureFlg == 1 ? true: false;
    }
}
