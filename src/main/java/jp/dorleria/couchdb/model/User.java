/*
 * Holds one user record whose annotated fields map to JSON keys through Gson's @SerializedName,
 * alongside fields kept only in memory, such as the cached avatar bytes, message count, inviter id
 * and UI mode flag. Three id lists (contacts, subscribed groups, invited groups) back the add,
 * remove, membership-test and count methods, and the contact count is checked against a limit that
 * falls back to 1000 when unset. The list and summary setters empty the list or summary they
 * replace in place, so a reference obtained earlier from a getter can become empty. Users sort by
 * name, case-insensitively, with unnamed users first.
 */
package jp.dorleria.couchdb.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * mAvatarImage dùng để cache lại ảnh của avatar từ Couchdb.
 */
public class User implements Comparable<User> {

    @SerializedName("_id")
    @Expose
    private String mId;

    @SerializedName("_rev")
    @Expose
    private String mRev;

    /**
     * Stored as the string "ok" or "ng" rather than a boolean; the "ok" default means
     * isSearchPhoneNum reports true for a new user until setSearchPhoneNum(false) writes "ng".
     */
    @SerializedName("search_phone_num")
    @Expose
    private String mSearchPhoneNum = "ok";

    @SerializedName("main_number")
    @Expose
    private String mainNumber;

    @SerializedName("extension_number")
    @Expose
    private String extensionNumber;

    /**
     * Read in the shown code only by isMigratedToPBX, which needs it non-empty together with
     * mainNumber and extensionNumber.
     */
    @SerializedName("migration_pass")
    @Expose
    private String migrationPass;

    /**
     * Track easy mode on UI
     */
    private boolean mEasyMode;

    @SerializedName("email")
    @Expose
    private String mEmail;

    @SerializedName("password")
    @Expose
    private String mPassword;

    @SerializedName("type")
    @Expose
    private String mType;

    @SerializedName("name")
    @Expose
    private String mName;

    @SerializedName("name_kana")
    @Expose
    private String mNameKana;

    @SerializedName("last_login")
    @Expose
    private long mLastLogin;

    @SerializedName("gender")
    @Expose
    private String mGender;

    @SerializedName("birthday")
    @Expose
    private long mBirthday;

    @SerializedName("about")
    @Expose
    private String mAbout;

    @SerializedName("language")
    @Expose
    private String mLanguage;

    @SerializedName("android_push_token")
    @Expose
    private String mAndroidPushToken;

    @SerializedName("token")
    @Expose
    private String mToken;

    @SerializedName("token_timestamp")
    @Expose
    private long mTokenTimestamp;

    @SerializedName("online_status")
    @Expose
    private String mOnlineStatus;

    @SerializedName("avatar_file_id")
    @Expose
    private String mAvatarFileId;

    /**
     * An int, so a JSON document without this key leaves it at 0, which getMaxContactCount treats
     * as unset.
     */
    @SerializedName("max_contact_count")
    @Expose
    private int mMaxContactCount;

    @SerializedName("max_favorite_count")
    @Expose
    private int mMaxFavoriteCount;

    @SerializedName("avatar_thumb_file_id")
    @Expose
    private String mAvatarThumbFileId;

    @SerializedName("telno")
    @Expose
    private String mTelNum;

    @SerializedName("countryCode")
    @Expose
    private String mCountryCode;

    /**
     * Defaults to false so a record lacking the "deleted" key reads as not deleted.
     */
    @SerializedName("deleted")
    @Expose
    private boolean mDeleted = false;

    /**
     * This fields not save on Couchdb, just cache thumbnail get from Couchdb
     */
    private byte[] mAvatarImage = null;

    private List<String> mContactIds = new ArrayList<>();
    private List<String> mSubscribedGroupIds = new ArrayList<>();
    private List<String> mInvitedGroupIds = new ArrayList<>();

    /**
     * Null until setActivitySummary is called; clear and setActivitySummary both check for null
     * before touching it.
     */
    private ActivitySummary mActivitySummary = null;

    /**
     * Kept only in memory with no JSON key; defaults to 0.
     */
    private int mMessageCount = 0;

    /**
     * Mapped from "extension_num", a different key from the "extension_number" behind
     * extensionNumber, so the two values are stored and set independently.
     */
    @Expose
    @SerializedName("extension_num")
    private String mCloudExtensionNum;

    @Expose
    @SerializedName("mivero_Id")
    private String mStaffCode;

    @Expose
    @SerializedName("kbn")
    private String mKbn;

    @Expose
    @SerializedName("contract_Id")
    private String mCustomerCode;

    @Expose
    @SerializedName("mot_telno")
    private String mCloudTelno;

    @Expose
    @SerializedName("mot_mobile_telno")
    private String mCloudMobileTelno;

    @Expose
    @SerializedName("mot_bu_name")
    private String mMotBuName;

    @Expose
    @SerializedName("mot_branch_name")
    private String mMotBranchName;

    @Expose
    @SerializedName("mot_group_name")
    private String mMotGroupName;

    @Expose
    @SerializedName("remarks")
    private String mRemarks;

    /**
     * Has no annotations, so it lives only in memory like mMessageCount.
     */
    private String inviterId;

    public User() {

    }

    /**
     * Sets only mType to "user"; every other field keeps its initializer or Java default, e.g.
     * mSearchPhoneNum "ok", mDeleted false and the three empty id lists.
     */
    public User(Cursor cursor) {
        mType = "user";
    }

    /**
     * Empties the three id lists and the activity summary in place rather than replacing them, so
     * any caller holding those references sees them empty. Scalar fields such as name, tokens and
     * counts are left as they are.
     */
    public void clear() {
        if (mContactIds != null) {
            mContactIds.clear();
        }

        if (mSubscribedGroupIds != null) {
            mSubscribedGroupIds.clear();
        }

        if (mInvitedGroupIds != null) {
            mInvitedGroupIds.clear();
        }

        if (mActivitySummary != null) {
            mActivitySummary.clear();
        }
    }

    /**
     * @return the mName
     */
    public String getName() {
        return mName;
    }

    /**
     * @param mName the mName to set
     */
    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * @return the mId
     */
    public String getId() {
        return mId;
    }

    /**
     * @param mId the mId to set
     */
    public void setId(String mId) {
        this.mId = mId;
    }

    /**
     * @return the mRev
     */
    public String getRev() {
        return mRev;
    }

    /**
     * @param mRev the mRev to set
     */
    public void setRev(String mRev) {
        this.mRev = mRev;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public String getTelNum() {
        return mTelNum;
    }

    public void setTelNum(String telNum) {
        mTelNum = telNum;
    }

    public void setStaffCode(String code) {
        this.mStaffCode = code;
    }

    public String getStaffCode() {
        return mStaffCode;
    }

    public String getCustomerCode() {
        return mCustomerCode;
    }

    public String getNameKana() {
        return mNameKana;
    }

    public void setNameKana(String mNameKana) {
        this.mNameKana = mNameKana;
    }

    public String getCloudBranchName() {
        return this.mMotBranchName;
    }

    public void setCloudBranchName(String code) {
        this.mMotBranchName = code;
    }

    public String getCloudDepartmentName() {
        return this.mMotBuName;
    }

    public void setCloudDepartmentName(String code) {
        this.mMotBuName = code;
    }

    public String getCloudGroupName() {
        return this.mMotGroupName;
    }

    public void setCloudGroupName(String code) {
        this.mMotGroupName = code;
    }

    public String getCloudKbn() {
        return this.mKbn;
    }

    public void setCloudKbn(String code) {
        this.mKbn = code;
    }

    public String getCloudExtensionNum() {
        return this.mCloudExtensionNum;
    }

    public void setCloudExtensionNum(String code) {
        this.mCloudExtensionNum = code;
    }

    public String getCloudTelno() {
        return this.mCloudTelno;
    }

    public void setCloudTelno(String code) {
        this.mCloudTelno = code;
    }

    public String getCloudMobileTelno() {
        return mCloudMobileTelno;
    }

    public void setCloudMobileTelno(String number) {
        this.mCloudMobileTelno = number;
    }

    public String getRemarks() {
        return mRemarks;
    }

    public void setRemarks(String code) {
        this.mRemarks = code;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public void setEasyMode(boolean easyMode) {
        mEasyMode = easyMode;
    }

    public boolean isEasyMode() {
        return mEasyMode;
    }

    public void setMainNumber(String mainNumber) {
        this.mainNumber = mainNumber;
    }

    public String getMainNumber() {
        return mainNumber;
    }

    public void setExtensionNumber(String extensionNumber) {
        this.extensionNumber = extensionNumber;
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so all three values must hold at least
     * one character. With mainNumber "0312", extensionNumber "201" and migrationPass null, the
     * result is false.
     */
    public boolean isMigratedToPBX() {
        return !TextUtils.isEmpty(mainNumber) && !TextUtils.isEmpty(extensionNumber) && !TextUtils.isEmpty(migrationPass);
    }

    /**
     * Recreates an empty list when the field is null, e.g. after setContactIds(null), so callers
     * of this getter never receive null. The other contact methods read the field directly and do
     * not recreate it.
     */
    public List<String> getContactIds() {
        if (mContactIds == null)
            mContactIds = new ArrayList<>();

        return mContactIds;
    }

    /**
     * When a different list is passed, the old list is emptied in place before the new one is
     * stored. Any caller still holding the old list from getContactIds sees it empty. Passing that
     * same list back in leaves it intact.
     */
    public void setContactIds(List<String> contactIds) {
        if (mContactIds != null && mContactIds != contactIds)
            mContactIds.clear();

        mContactIds = contactIds;
    }

    public boolean hasUserInContacts(User user) {
        if (user == null)
            return false;

        return hasUserInContacts(user.getId());
    }

    /**
     * Scans the list linearly and stops at the first id equal to userId. The isEmpty check only
     * skips the loop; an empty list returns false either way.
     */
    public boolean hasUserInContacts(String userId) {
        if (!mContactIds.isEmpty()) {
            for (String id : mContactIds) {
                if (id.equals(userId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does not check for an existing entry, so adding the same user twice stores the id twice, and
     * getContactsCount counts both.
     */
    public void addToContacts(User user) {
        mContactIds.add(user.getId());
    }

    /**
     * List.remove(Object) drops only the first matching id. After a duplicate add, one remove
     * leaves the second copy, and hasUserInContacts still returns true.
     */
    public void removeFromContacts(User user) {
        mContactIds.remove(user.getId());
    }

    public List<String> getSubscribedGroupIds() {
        if (mSubscribedGroupIds == null)
            mSubscribedGroupIds = new ArrayList<>();

        return mSubscribedGroupIds;
    }

    /**
     * Works like setContactIds: the old list is emptied only when a different list object is
     * passed, so passing back the list returned by getSubscribedGroupIds keeps its contents.
     */
    public void setSubscribedGroupIds(List<String> subscribedGroupIds) {
        if (mSubscribedGroupIds != null && mSubscribedGroupIds != subscribedGroupIds)
            mSubscribedGroupIds.clear();

        mSubscribedGroupIds = subscribedGroupIds;
    }

    /**
     * Reads the field directly instead of through getSubscribedGroupIds and compares each stored
     * id to group.getId() until one matches.
     */
    public boolean isInSubscribedGroups(Group group) {
        for (String id : mSubscribedGroupIds) {
            if (id.equals(group.getId())) {
                return true;
            }
        }

        return false;
    }

    public void addToSubscribedGroup(Group group) {
        mSubscribedGroupIds.add(group.getId());
    }

    public void removeFromSubscribedGroup(Group group) {
        mSubscribedGroupIds.remove(group.getId());
    }

    public List<String> getInvitedGroupIds() {
        if (mInvitedGroupIds == null)
            mInvitedGroupIds = new ArrayList<>();

        return mInvitedGroupIds;
    }

    /**
     * Unlike the contact and subscribed setters, this one decides by List.equals rather than
     * identity. Replacing [a, b] with a separate list holding [a, b] leaves the old list intact.
     * Replacing it with [c] empties the old list before the new one is stored.
     */
    public void setInvitedGroupIds(List<String> invitedGroupIds) {
        if (mInvitedGroupIds != null && !mInvitedGroupIds.equals(invitedGroupIds)) {
            mInvitedGroupIds.clear();
        }

        mInvitedGroupIds = invitedGroupIds;
    }

    public boolean isInInvitedGroups(Group group) {
        for (String id : mInvitedGroupIds) {
            if (id.equals(group.getId())) {
                return true;
            }
        }

        return false;
    }

    public void addToInvitedGroup(Group group) {
        mInvitedGroupIds.add(group.getId());
    }

    public void removeFromInvitedGroup(Group group) {
        mInvitedGroupIds.remove(group.getId());
    }

    public long getLastLogin() {
        return mLastLogin;
    }

    public void setLastLogin(long mLastLogin) {
        this.mLastLogin = mLastLogin;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String mGender) {
        this.mGender = mGender;
    }

    public long getBirthday() {
        return mBirthday;
    }

    public void setBirthday(long mBirthday) {
        this.mBirthday = mBirthday;
    }

    public String getAbout() {
        return mAbout;
    }

    public void setAbout(String mAbout) {
        this.mAbout = mAbout;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String mLanguage) {
        this.mLanguage = mLanguage;
    }

    /**
     * Any stored value other than "ok" counts as false, including "ng" and null.
     */
    public boolean isSearchPhoneNum() {
        return "ok".equals(mSearchPhoneNum);
    }

    public void setSearchPhoneNum(boolean phoneNum) {
        this.mSearchPhoneNum = phoneNum ? "ok" : "ng";
    }

    public String getAndroidToken() {
        return mAndroidPushToken;
    }

    public void setAndroidToken(String mAndroidToken) {
        this.mAndroidPushToken = mAndroidToken;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    public long getTokenTimestamp() {
        return mTokenTimestamp;
    }

    public void setTokenTimestamp(long mTokenTimestamp) {
        this.mTokenTimestamp = mTokenTimestamp;
    }

    public ActivitySummary getActivitySummary() {
        return mActivitySummary;
    }

    /**
     * The old summary is cleared in place when ActivitySummary.equals reports it unequal to the
     * new one. A summary equal to the incoming one is swapped out without being cleared.
     */
    public void setActivitySummary(ActivitySummary activitySummary) {
        if (mActivitySummary != null && !mActivitySummary.equals(activitySummary)) {
            mActivitySummary.clear();
        }

        mActivitySummary = activitySummary;
    }

    public String getOnlineStatus() {
        return mOnlineStatus;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.mOnlineStatus = onlineStatus;
    }

    /**
     * @return the mAvatarThumbFileId
     */
    public String getAvatarThumbFileId() {
        return mAvatarThumbFileId;
    }

    /**
     * @param mAvatarThumbFileId the mAvatarThumbFileId to set
     */
    public void setAvatarThumbFileId(String mAvatarThumbFileId) {
        this.mAvatarThumbFileId = mAvatarThumbFileId;
    }

    /**
     * @return the mAvatarFileId
     */
    public String getAvatarFileId() {
        return mAvatarFileId;
    }

    /**
     * @param mAvatarFileId the mAvatarFileId to set
     */
    public void setAvatarFileId(String mAvatarFileId) {
        this.mAvatarFileId = mAvatarFileId;
    }

    /**
     * Stores the array reference as given, so later changes to the caller's array show up through
     * getAvatarImage.
     */
    public void setAvatarImage(byte[] avatarImage) {
        mAvatarImage = avatarImage;
    }

    public byte[] getAvatarImage() {
        return mAvatarImage;
    }

    /**
     * @return the mMaxContactCount
     */
    public int getMaxContactCount() {
        // Mac dinh la 1000
        if (mMaxContactCount == 0)
            return 1000;

        // Any nonzero stored value, a negative one included, is returned unchanged; only 0, which
        // an absent JSON key also leaves in the int, maps to the fallback.
        return mMaxContactCount;
    }

    /**
     * @param mMaxContactCount the mMaxContactCount to set
     */
    public void setMaxContactCount(int mMaxContactCount) {
        this.mMaxContactCount = mMaxContactCount;
    }

    /**
     * @return the mMaxFavoriteCount
     */
    public int getMaxFavoriteCount() {
        // Mac dinh la 1000
        if (mMaxFavoriteCount == 0)
            return 1000;

        // The same 0-means-unset rule as getMaxContactCount, applied to the favorite limit.
        return mMaxFavoriteCount;
    }

    /**
     * @param mMaxFavoriteCount the mMaxFavoriteCount to set
     */
    public void setMaxFavoriteCount(int mMaxFavoriteCount) {
        this.mMaxFavoriteCount = mMaxFavoriteCount;
    }

    /**
     * Counts list entries, so duplicate ids from repeated addToContacts calls each add one.
     */
    public int getContactsCount() {
        return mContactIds.size();
    }

    public int getSubscribedGroupCount() {
        return mSubscribedGroupIds.size();
    }

    public int getInvitedGroupCount() {
        return mInvitedGroupIds.size();
    }

    /**
     * Uses the limit with the 1000 fallback. With mMaxContactCount at 0, 999 contacts gives true
     * and 1000 gives false. With mMaxContactCount set to 5 and 5 contacts, it gives false.
     */
    public boolean canAddContact() {
        return getContactsCount() < getMaxContactCount();
    }

    /**
     * @return the mDeleted
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * @param mDeleted the mDeleted to set
     */
    public void setDeleted(boolean mDeleted) {
        this.mDeleted = mDeleted;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public void setMessageCount(int mMessageCount) {
        this.mMessageCount = mMessageCount;
    }

    @Override
    public String toString() {
        // Password, push token and token print as "****" when set and as null when absent. The
        // other listed fields, such as email and the id lists, print their values. The limits
        // print the stored fields, so an unset limit shows 0 here even though the getters return
        // 1000.
        return "User [mId=" + mId + ", mRev=" + mRev + ", mEmail=" + mEmail + ", mPassword=" + (mPassword != null ? "****" : null) + ", mType=" + mType + ", mName=" + mName + ", mLastLogin=" + mLastLogin + ", mGender=" + mGender + ", mBirthday=" + mBirthday + ", mAbout=" + mAbout + ", mAndroidPushToken=" + (mAndroidPushToken != null ? "****" : null) + ", mToken=" + (mToken != null ? "****" : null) + ", mTokenTimestamp=" + mTokenTimestamp + ", mOnlineStatus=" + mOnlineStatus + ", mAvatarFileId=" + mAvatarFileId + ", mMaxContactCount=" + mMaxContactCount + ", mMaxFavoriteCount=" + mMaxFavoriteCount + ", mAvatarThumbFileId=" + mAvatarThumbFileId + ", mContactIds=" + mContactIds + ", mSubscribedGroupIds=" + mSubscribedGroupIds + ", mInvitedGroupIds=" + mInvitedGroupIds + ", mActivitySummary=" + mActivitySummary + "]";
    }

    /**
     * Written and read only through this pair in the shown code; no JSON key carries it.
     */
    public void setInviterId(String id) {
        inviterId = id;
    }

    public String getInviterId() {
        return inviterId;
    }

    /**
     * A null name on this side returns -1 when the other name is set and 0 when both are null, so
     * users without a name sort ahead of named ones. Named users compare case-insensitively, so "abe" and "Abe"
     * compare as 0.
     */
    @Override
    public int compareTo(User otherUser) {
        if (this.getName() == null) {
            return otherUser.getName() == null ? 0 : -1;
        }

        if (otherUser.getName() == null) {
            return 1;
        }

        // Reached only when both names are non-null. The sign of the case-insensitive string
        // comparison gives the order, so "Abe" sorts before "ben".
        return this.getName().compareToIgnoreCase(otherUser.getName());
    }
}
