/*
 * Keeps a chat account's settings behind getters and setters, most of which delegate to
 * MotSettings, picking between two sets of stored values by an actType argument: 1 selects the
 * cloud entries, 0 the PBX and SMS entries. A few values live only in this instance: the sent-SMS
 * flag and four user ids that the isCloudAdminUser-style checks compare senders against. Staff and
 * customer codes are built differently when PackageUtils.isMelriNorApp() is true. CloudService
 * reaches the approval ids through DranoRelApp.getChatPreferences(), so they must be set on that
 * instance before it can classify messages.
 */
package jp.dorleria.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import jp.dorleria.couchdb.model.User;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;

public class ChatPreferences {

    /**
     * Static, so each constructor call overwrites the one value shared by every instance.
     */
    private static String defaultCountryCode;
    /**
     * Held only in memory: a new instance starts false, unlike the values stored through
     * MotSettings.
     */
    private boolean flg_hasSentSMS = false;
    /**
     * Fetched once when the instance is built; initData edits through it.
     */
    private SharedPreferences sharedPreferences = MotSettings.getSharedPreferences();
    /**
     * These four ids are in memory only and stay null until their setter runs; while an id is
     * null, the matching check returns false for any argument.
     */
    private String mCloudAdminUserId = null;
    private String mApplySettleApprovalUserId = null;
    private String mApplyExpenseApprovalUserId = null;
    private String mApplyOvertimeApprovalUserId = null;

    public ChatPreferences(Context context) {
        defaultCountryCode = context.getString(R.string.DEFAULT_COUNTRY_CODE);
    }

    public void initData(int actType) {
        SharedPreferences.Editor preferences = sharedPreferences.edit();
        // actType 1 clears the cloud user id and token plus the three cloud server and code keys;
        // any other value clears only the plain user id and token, and all other keys are left as
        // they are.
        if (actType == 1) {
            preferences.remove("motcha_cloudUserId");
            preferences.remove("motcha_cloudUserToken");

            preferences.remove("cloud_dataServer");
            preferences.remove("cloud_virtualCode");
            preferences.remove("cloud_staffCode");
        } else {
            preferences.remove("motcha_userId");
            preferences.remove("motcha_userToken");
        }
        // commit writes synchronously and returns only after the removals are stored, unlike
        // apply, which returns first.
        preferences.commit();
    }

    //get active account type
    public int getActiveAccountType() {
        return MotSettings.MotCha.getActiveAccountType();
    }

    //set active account type
    public void setActiveAccountType(int activeAccountType) {
        MotSettings.MotCha.setActiveAccountType(activeAccountType);
    }

    //get staff cloud - customerCode
    public String getCustomerCode() {
        // The client code is lowercased; a null code is passed back as null instead of throwing.
        if (PackageUtils.isMelriNorApp()) {
            String code = MotSettings.MelriNor.getChatClientCode();
            return code != null ? code.toLowerCase() : null;
        }
        return MotSettings.MiveRo.getCustomerCode();
    }

    //get staff cloud - staffCode
    public String getStaffCode() {
        if (PackageUtils.isMelriNorApp()) {
            StringBuilder staffId = new StringBuilder();
            staffId.append("008");
            String userId = MotSettings.MelriNor.getUserId();
            // Pads so the part after "008" is 10 characters: user id "1234" gives 6 zeros and
            // "0080000001234", and null or empty gives ten zeros, "0080000000000". An id longer
            // than 10 makes the count negative, so the loop adds nothing and the result exceeds 13
            // characters.
            int templatLen = TextUtils.isEmpty(userId) ? 10 : (10 - userId.length());

            for (int i = 0; i < templatLen; i++) {
                staffId.append("0");
            }
            // Null becomes "" because StringBuilder.append would otherwise add the text "null".
            staffId.append(userId == null ? "" : userId);
            return staffId.toString();
        }
        return MotSettings.MiveRo.getStaffCode();
    }
    //get staff cloud - cloud account id
    public String getCloudAccountId() {
        return MotSettings.MiveRo.getUserId();
    }

    //get cloud pass for cloud login - cloud account pass
    public String getCloudPass() {
        return MotSettings.MiveRo.getPasswd();
    }

    //get auth result for login cloud
    public boolean getCloudAuthSuccess() {
        return MotSettings.MotCha.isCloudAuthSuccess();
    }

    //set auth result for login cloud
    public void setCloudAuthSuccess(boolean isVerified) {
        MotSettings.MotCha.setCloudAuthSuccess(isVerified);
    }

    //get user telephone number
    public String getUserTelNum(int actType) {
        // Only actType 0 has a stored number; every other value yields null, and setUserTelNum
        // ignores those values the same way.
        if (actType == 0) {
            return MotSettings.MotCha.getSmsTelNum();
        } else {
            return null;
        }
    }

    //set user telephone number
    public void setUserTelNum(int actType, String telNum) {
        if (actType == 0) {
            MotSettings.MotCha.setSmsTelNum(telNum);
        }
    }

    //get PBX account main number
    public String getMainNumber() {
        return MotSettings.MotCha.PbxAccount.getMainNumber();
    }

    //get PBX account - extension number
    public String getExtensionNumber() {
        return MotSettings.MotCha.PbxAccount.getExtensionNumber();
    }

    //get PBX account - password
    public String getPassNo() {
        return MotSettings.MotCha.PbxAccount.getPassword();
    }

    //determine whether easy mode or not
    public boolean isEasyMode(int actType) {
        // True only for actType 0 with the stored easy-mode flag also set.
        return MotSettings.MotCha.PbxAccount.isEasyMode() && (actType == 0);
    }

    //get auth result
    public boolean getPbxAuthSuccess() {
        return MotSettings.MotCha.isPbxAuthSuccess();
    }

    //set auth result
    public void setPbxAuthSuccess(boolean isVerified) {
        MotSettings.MotCha.setPbxAuthSuccess(isVerified);
    }

    //set PBX account main number
    public void setMainNumber(String mainNumber) {
        MotSettings.MotCha.PbxAccount.setMainNumber(mainNumber);
    }

    //set PbxAccount extension number
    public void setExtensionNumber(String extensionNumber) {
        MotSettings.MotCha.PbxAccount.setExtensionNumber(extensionNumber);
    }

    //set PbxAccount password
    public void setPassNo(String passNo) {
        MotSettings.MotCha.PbxAccount.setPassword(passNo);
    }

    //set easy mode
    public void setEasyMode(String easyMode) {
        MotSettings.MotCha.PbxAccount.setEasyMode(easyMode);
    }

    //determine whether already used PBX account
    public boolean isLinkedWithPBX(int actType) {
        // Counts as linked after a PBX auth success or an SMS-to-PBX migration, but only for
        // actType 0.
        return (actType == 0) && (getPbxAuthSuccess() || isMigrated());
    }

    //set flag for already sent SMS
    public void setSentSMSFlg(boolean hasSentSMS) {
        this.flg_hasSentSMS = hasSentSMS;
    }

    //get flag for already sent SMS
    public boolean hasSentSMS() {
        return flg_hasSentSMS;
    }

    //set auth result for SMSAccount
    public void setSmsAuthSuccess(boolean isVerified) {
        MotSettings.MotCha.setSmsAuthSuccess(isVerified);
    }

    public boolean getSmsAuthSuccess() {
        return MotSettings.MotCha.isSmsAuthSuccess();
    }

    //determine whether migrated to Pbx Account or not
    public boolean isMigrated() {
        return MotSettings.MotCha.isSmsMigratedToPbx();
    }

    //set flag whether migrated to Pbx Account or not
    public void setMigratedFlg(boolean isMigrated) {
        MotSettings.MotCha.setSmsMigratedToPbx(isMigrated);
    }

    //get user country code
    public String getUserCountryCode(int actType) {
        // As with the phone number, only actType 0 reads or writes a stored country code.
        if (actType == 0) {
            return MotSettings.MotCha.getCountryCode();
        } else {
            return null;
        }
    }

    //set user country code
    public void setUserCountryCode(int actType, String countryCode) {
        if (actType == 0) {
            MotSettings.MotCha.setCountryCode(countryCode);
        }
    }

    //get userPushToken
    public String getUserPushToken() {
        return MotSettings.MotCha.getPushToken();
    }

    //set userPushToken
    public void setUserPushToken(String userPushToken) {
        MotSettings.MotCha.setPushToken(userPushToken);
    }

    //get userToken
    public String getUserToken(int actType) {
        // actType 1 reads the cloud token; every other value, not just 0, reads the plain token.
        // The id and name accessors below split the same way.
        if (actType == 1) {
            return MotSettings.MotCha.getCloudUserToken();
        } else {
            return MotSettings.MotCha.getUserToken();
        }
    }

    //set userToken
    public void setUserToken(int actType, String userToken) {
        if (actType == 1) {
            MotSettings.MotCha.setCloudUserToken(userToken);
        } else {
            MotSettings.MotCha.setUserToken(userToken);
        }
    }

    //get userId
    public String getUserId(int actType) {
        if (actType == 1) {
            return MotSettings.MotCha.getCloudUserId();
        } else {
            return MotSettings.MotCha.getUserId();
        }
    }

    //set userId
    public void setUserId(int actType, String userId) {
        if (actType == 1) {
            MotSettings.MotCha.setCloudUserId(userId);
        } else {
            MotSettings.MotCha.setUserId(userId);
        }
    }

    //get user name
    public String getUserName(int actType) {
        if (actType == 1) {
            return MotSettings.MotCha.getCloudUserName();
        } else {
            return MotSettings.MotCha.getUserName();
        }
    }

    //set user name
    public void setUserName(int actType, String userName) {
        if (actType == 1) {
            MotSettings.MotCha.setCloudUserName(userName);
        } else {
            MotSettings.MotCha.setUserName(userName);
        }
    }

    //check is necessary information has been set
    public boolean checkSignInSettings(int actType) {
        // actType 0 needs main number, extension and password all non-empty. actType 1 needs a
        // staff code and a cloud token; if either is empty it falls through into default and
        // returns false. In the MelriNor app getStaffCode always starts with "008", so there only
        // the token decides. Any other actType returns false.
        switch (actType) {
            case 0:
                return !TextUtils.isEmpty(MotSettings.MotCha.PbxAccount.getMainNumber()) && !TextUtils.isEmpty(MotSettings.MotCha.PbxAccount.getExtensionNumber()) && !TextUtils.isEmpty(MotSettings.MotCha.PbxAccount.getPassword());
            case 1:
                if (!TextUtils.isEmpty(getStaffCode()) && !TextUtils.isEmpty(getUserToken(actType))) {
                    return true;
                }
            default:
                return false;
        }
    }

    //determine it is first time to sign in(by PBX or cloud)
    public boolean isFirstSignIn(int actType) {
        // Offline returns false at once, so the login user is not examined without a connection.
        if(!NetworkMonitor.hasNetworkConnection()) {
            return false;
        }
        // Otherwise true when there is no login user for actType, its name is empty, or its status
        // is anything but "online"; false only when all three pass.
        User user = DranoRelApp.getUsersManagement().getLoginUser(actType);
        if (user == null) {
            return true;
        }
        if (TextUtils.isEmpty(user.getName())) {
            return true;
        }
        if (!"online".equals(user.getOnlineStatus())) {
            return true;
        }
        return false;
    }

    public void setCloudAdminUserId(String mUserId) {
        this.mCloudAdminUserId = mUserId;
    }

    public boolean isCloudAdminUser(String userId) {
        // equals is called on the stored id, so a null argument simply gives false.
        return (mCloudAdminUserId != null && mCloudAdminUserId.equals(userId)) ?true:false;
    }

    public void setApplySettleApprovalUserId(String mUserId) {
        this.mApplySettleApprovalUserId = mUserId;
    }

    public boolean isApplySettleApprovalUser(String userId) {
        return (mApplySettleApprovalUserId != null && mApplySettleApprovalUserId.equals(userId)) ?true:false;
    }

    public void setApplyExpenseApprovalUserId(String mUserId) {
        this.mApplyExpenseApprovalUserId = mUserId;
    }

    public boolean isApplyExpenseApprovalUser(String userId) {
        return (mApplyExpenseApprovalUserId != null && mApplyExpenseApprovalUserId.equals(userId)) ?true:false;
    }

    public void setApplyOvertimeApprovalUserId(String mUserId) {
        this.mApplyOvertimeApprovalUserId = mUserId;
    }

    public boolean isApplyOvertimeApprovalUser(String userId) {
        return (mApplyOvertimeApprovalUserId != null && mApplyOvertimeApprovalUserId.equals(userId)) ?true:false;
    }

}
