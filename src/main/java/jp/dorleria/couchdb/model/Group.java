/*
 * The helper's Gson fills the @Expose fields from a group document, and CouchDBHelper then sets
 * the two lists, which carry no @Expose and so are neither read nor written by that Gson. The
 * invitation list holds InvitedUserPair entries, from which getInvitedUserIds and getInviterId
 * derive their answers.
 */
package jp.dorleria.couchdb.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat group as the chat server sends it. The password is kept as its MD5 hex hash.
 */
public class Group implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One invitation: who was invited and who invited them.
     */
    public static class InvitedUserPair implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The JSON key "toInvite" holds the invited user's id and "fromInvite" the inviter's; the
         * getters carry those meanings, not the raw key names.
         */
        @Expose
        @SerializedName("toInvite")
        private String toInvite;

        @Expose
        @SerializedName("fromInvite")
        private String fromInvite;

        public InvitedUserPair(String toInvite, String fromInvite) {
            this.toInvite = toInvite;
            this.fromInvite = fromInvite;
        }

        public String getInvitedUserId() {
            return toInvite;
        }

        public String getInviterId() {
            return fromInvite;
        }
    }

    @Expose
    @SerializedName("_id")
    private String mId;

    @Expose
    @SerializedName("_rev")
    private String mRev;

    /**
     * Gson creates the object through the no-argument constructor, so this default and the false
     * flags below stand whenever the reply omits the key.
     */
    @Expose
    @SerializedName("type")
    private String mType = "group";

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("group_password")
    private String mPassword;

    @Expose
    @SerializedName("user_id")
    private String mUserId;

    @Expose
    @SerializedName("description")
    private String mDescription;

    @Expose
    @SerializedName("language")
    private String mLanguage;

    @Expose
    @SerializedName("avatar_file_id")
    private String mAvatarFileId;

    @Expose
    @SerializedName("avatar_thumb_file_id")
    private String mAvatarThumbFileId;

    @Expose
    @SerializedName("category_id")
    private String mCategoryId;

    @Expose
    @SerializedName("category_name")
    private String mCategoryName;

    @Expose
    @SerializedName("deleted")
    private boolean mDeleted = false;

    @Expose
    @SerializedName("read_only")
    private boolean mReadOnly = false;

    /**
     * Filled from the reply's "users" array by CouchDBHelper; an empty list by default.
     */
    private List<String> mSubscribedUserIds = new ArrayList<String>();

    /**
     * One pair per invitation; CouchDBHelper sets an empty list when the reply has none.
     */
    private List<InvitedUserPair> mInvitedUserIdPairs = new ArrayList<InvitedUserPair>();

    /**
     * Kept for Gson, which uses it so the field defaults apply.
     */
    public Group() {
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getRev() {
        return mRev;
    }

    public void setRev(String rev) {
        mRev = rev;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /** The owner's user id. */
    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getAvatarFileId() {
        return mAvatarFileId;
    }

    public void setAvatarFileId(String id) {
        mAvatarFileId = id;
    }

    public String getAvatarThumbFileId() {
        return mAvatarThumbFileId;
    }

    public void setAvatarThumbFileId(String id) {
        mAvatarThumbFileId = id;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(String categoryId) {
        mCategoryId = categoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String categoryName) {
        mCategoryName = categoryName;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    /**
     * Only Gson sets this flag; there is no setter.
     */
    public boolean isReadOnly() {
        return mReadOnly;
    }

    public List<String> getSubscribedUserIds() {
        return mSubscribedUserIds;
    }

    public void setSubscribedUserIds(List<String> ids) {
        mSubscribedUserIds = ids;
    }

    public List<InvitedUserPair> getInvitedUserIdPairs() {
        return mInvitedUserIdPairs;
    }

    public void setInvitedUserIdPairs(List<InvitedUserPair> pairs) {
        mInvitedUserIdPairs = pairs;
    }

    /**
     * A new list each call, in pair order; changing it does not change the group's invitations.
     */
    public List<String> getInvitedUserIds() {
        List<String> ids = new ArrayList<String>();
        for (InvitedUserPair pair : mInvitedUserIdPairs) {
            ids.add(pair.getInvitedUserId());
        }
        return ids;
    }

    /**
     * Who invited the given user, or null when that user is not invited.
     */
    public String getInviterId(String invitedUserId) {
        // The first pair whose invited id matches wins. Example: pairs (u2, u1) and (u3, null)
        // give u1 for u2, null for u3 and null for u9; a null argument never matches, so it also
        // gives null.
        for (InvitedUserPair pair : mInvitedUserIdPairs) {
            if (pair.getInvitedUserId() != null && pair.getInvitedUserId().equals(invitedUserId)) {
                return pair.getInviterId();
            }
        }
        return null;
    }
}
