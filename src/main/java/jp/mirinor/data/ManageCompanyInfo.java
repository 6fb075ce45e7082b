/*
 * Holds the JSON reply that getManagementCompanyInfoAsync parses with Gson: a result flag, an
 * error message, a company name and two phone numbers, each read through a getter.
 */
package jp.mirinor.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ManageCompanyInfo {

    @SerializedName("result")
    @Expose
    private boolean mResult;

    @SerializedName("message")
    @Expose
    private String mErrMsg;

    @SerializedName("company_name")
    @Expose
    private String mComanyName;

    @SerializedName("phone_num")
    @Expose
    private String mExternalNum;

    @SerializedName("mot_phone_num")
    @Expose
    private String mExtensionNum;

    public boolean isValid() {
        return mResult;
    }

    public String getErrMsg() {
        return mErrMsg;
    }

    public String getName() {
        return mComanyName;
    }

    public String getmExternalNum() {
        return mExternalNum;
    }

    public String getExtensionNum() {
        return mExtensionNum;
    }
}
