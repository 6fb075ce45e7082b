/*
 * Gson maps the @Expose fields from a server message, while the other fields are state the app
 * sets: reply link, read and draft flags, download value and service request type. Approval
 * messages need two steps in order: setServiceRequestType decides the type through CloudService,
 * then parseBody reads the approval fields out of the body, and parseBody does nothing while the
 * type is still NONE. The approval getters return what the latest parseBody left.
 */
package jp.dorleria.couchdb.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.dorleria.approval.Const;
import jp.dorleria.utils.CloudService;
import jp.dranorel.DranoRelApp;

/**
 * A chat message as the chat server sends it (JSON keys below), as the local database stores it,
 * and as the wall shows it.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("_id")
    private String mId;

    @Expose
    @SerializedName("_rev")
    private String mRev;

    @Expose
    @SerializedName("type")
    private String mType;

    @Expose
    @SerializedName("created")
    private long mCreated;

    @Expose
    @SerializedName("modified")
    private long mModified;

    @Expose
    @SerializedName("message_type")
    private String mMessageType;

    @Expose
    @SerializedName("message_target_type")
    private String mMessageTargetType;

    @Expose
    @SerializedName("body")
    private String mBody;

    @Expose
    @SerializedName("emoticon_image_url")
    private String mEmoticonImageUrl;

    /**
     * Read from JSON but left out when Gson writes a message; CouchDBHelper.findMessage turns an
     * object value into text first because this field is a String.
     */
    @Expose(serialize = false)
    @SerializedName("_attachments")
    private String mAttachments;

    @Expose
    @SerializedName("from_user_id")
    private String mFromUserId;

    @Expose
    @SerializedName("from_user_name")
    private String mFromUserName;

    @Expose
    @SerializedName("to_user_id")
    private String mToUserId;

    @Expose
    @SerializedName("to_user_name")
    private String mToUserName;

    @Expose
    @SerializedName("to_group_id")
    private String mToGroupId;

    @Expose
    @SerializedName("to_group_name")
    private String mToGroupName;

    @Expose
    @SerializedName("picture_file_id")
    private String mImageFileId;

    @Expose
    @SerializedName("picture_thumb_file_id")
    private String mImageThumbFileId;

    @Expose
    @SerializedName("video_file_id")
    private String mVideoFileId;

    @Expose
    @SerializedName("voice_file_id")
    private String mVoiceFileId;

    @Expose
    @SerializedName("pdf_file_id")
    private String mPdfFileId;

    @Expose
    @SerializedName("excel_file_id")
    private String mExcelFileId;

    @Expose
    @SerializedName("word_file_id")
    private String mWordFileId;

    @Expose
    @SerializedName("ppt_file_id")
    private String mPptFileId;

    @Expose
    @SerializedName("txt_file_id")
    private String mTextFileId;

    @Expose
    @SerializedName("file_name")
    private String mFileName;

    /**
     * True unless the reply says otherwise, since Gson keeps the no-argument constructor's
     * defaults for missing keys.
     */
    @Expose
    @SerializedName("valid")
    private boolean mValid = true;

    @Expose
    @SerializedName("latitude")
    private String mLatitude;

    @Expose
    @SerializedName("longitude")
    private String mLongitude;

    @Expose
    @SerializedName("reply_id")
    private String mReplyId;

    @Expose
    @SerializedName("finished")
    private boolean mFinishedFlg;

    // not ORM fields
    private String mUserAvatarFileId;
    /**
     * Set by callers to the message named by mReplyId; Gson never fills it.
     */
    private Message mReplyMsg;
    private long mDownloaded = 0;
    private boolean mReadFlg = false;
    private boolean mDraftFlg = false;
    /**
     * NONE until setServiceRequestType runs; parseBody reads this value.
     */
    private CloudService.RequestType mServiceRequestType = CloudService.RequestType.NONE;

    // approval messages: taken from the body by parseBody
    private String mApprovalBody;
    private String mApprovalSendUrl;
    /**
     * 0 until parseBody finds a target in an approval body.
     */
    private int mApprovalTarget;
    /**
     * Cleared at the start of every parseBody on an approval type and refilled from the body's
     * keys.
     */
    private HashMap<String, String> mApprovalSendParams = new HashMap<String, String>();

    public Message() {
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

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long created) {
        mCreated = created;
    }

    public long getModified() {
        return mModified;
    }

    public void setModified(long modified) {
        mModified = modified;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public void setMessageType(String messageType) {
        mMessageType = messageType;
    }

    public String getMessageTargetType() {
        return mMessageTargetType;
    }

    public void setMessageTargetType(String messageTargetType) {
        mMessageTargetType = messageTargetType;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getEmoticonImageUrl() {
        return mEmoticonImageUrl;
    }

    public void setEmoticonImageUrl(String url) {
        mEmoticonImageUrl = url;
    }

    /**
     * The attachments as JSON text, as findMessage left them; there is no setter.
     */
    public String getAttachments() {
        return mAttachments;
    }

    public String getFromUserId() {
        return mFromUserId;
    }

    public void setFromUserId(String fromUserId) {
        mFromUserId = fromUserId;
    }

    public String getFromUserName() {
        return mFromUserName;
    }

    public void setFromUserName(String fromUserName) {
        mFromUserName = fromUserName;
    }

    public String getToUserId() {
        return mToUserId;
    }

    public void setToUserId(String toUserId) {
        mToUserId = toUserId;
    }

    public String getToUserName() {
        return mToUserName;
    }

    public void setToUserName(String toUserName) {
        mToUserName = toUserName;
    }

    public String getToGroupId() {
        return mToGroupId;
    }

    public void setToGroupId(String toGroupId) {
        mToGroupId = toGroupId;
    }

    public String getToGroupName() {
        return mToGroupName;
    }

    public void setToGroupName(String toGroupName) {
        mToGroupName = toGroupName;
    }

    public String getImageFileId() {
        return mImageFileId;
    }

    public void setImageFileId(String id) {
        mImageFileId = id;
    }

    public String getImageThumbFileId() {
        return mImageThumbFileId;
    }

    public void setImageThumbFileId(String id) {
        mImageThumbFileId = id;
    }

    public String getVideoFileId() {
        return mVideoFileId;
    }

    public void setVideoFileId(String id) {
        mVideoFileId = id;
    }

    public String getVoiceFileId() {
        return mVoiceFileId;
    }

    public void setVoiceFileId(String id) {
        mVoiceFileId = id;
    }

    public String getPdfFileId() {
        return mPdfFileId;
    }

    public void setPdfFileId(String id) {
        mPdfFileId = id;
    }

    public String getExcelFileId() {
        return mExcelFileId;
    }

    public void setExcelFileId(String id) {
        mExcelFileId = id;
    }

    public String getWordFileId() {
        return mWordFileId;
    }

    public void setWordFileId(String id) {
        mWordFileId = id;
    }

    public String getPptFileId() {
        return mPptFileId;
    }

    public void setPptFileId(String id) {
        mPptFileId = id;
    }

    public String getTextFileId() {
        return mTextFileId;
    }

    public void setTextFileId(String id) {
        mTextFileId = id;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public boolean isValid() {
        return mValid;
    }

    public void setValid(boolean valid) {
        mValid = valid;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    public String getReplyId() {
        return mReplyId;
    }

    public void setReplyId(String replyId) {
        mReplyId = replyId;
    }

    public Message getReplyMsg() {
        return mReplyMsg;
    }

    public void setReplyMsg(Message replyMsg) {
        mReplyMsg = replyMsg;
    }

    public boolean isFinishedFlgOn() {
        return mFinishedFlg;
    }

    public void setFinishedFlg(boolean finished) {
        mFinishedFlg = finished;
    }

    public String getUserAvatarFileId() {
        return mUserAvatarFileId;
    }

    public void setUserAvatarFileId(String id) {
        mUserAvatarFileId = id;
    }

    public void setDownloaded(long downloaded) {
        mDownloaded = downloaded;
    }

    public boolean isRead() {
        return mReadFlg;
    }

    public void setReadFlg(boolean read) {
        mReadFlg = read;
    }

    public boolean isDraft() {
        return mDraftFlg;
    }

    public void setDraftFlg(boolean draft) {
        mDraftFlg = draft;
    }

    /**
     * A message the server has not stored yet: SendMessageAsync.createMessage gives it the
     * placeholder id "_id".
     */
    public boolean isNewMessage() {
        // True for a null or empty id as well as the placeholder, so a message built locally
        // counts as new until the server's id is set.
        return TextUtils.isEmpty(mId) || "_id".equals(mId);
    }

    /**
     * Sent by the user logged in under this account type.
     */
    public boolean isFromMe(int accType) {
        // False when no user is logged in under accType or the sender is unknown; only the ids are
        // compared.
        User loginUser = DranoRelApp.getUsersManagement().getLoginUser(accType);
        return loginUser != null && mFromUserId != null && mFromUserId.equals(loginUser.getId());
    }

    public CloudService.RequestType getServiceRequestType() {
        return mServiceRequestType;
    }

    public void setServiceRequestType(int accType, Group group) {
        // Must run before parseBody: the type decided here, from the account, the group and this
        // message, is what lets parseBody read the approval fields.
        mServiceRequestType = CloudService.getRequestType(accType, group, this);
    }

    public String getApprovalBody() {
        return mApprovalBody;
    }

    public String getApprovalSendUrl() {
        return mApprovalSendUrl;
    }

    public int getApprovalTarget() {
        return mApprovalTarget;
    }

    /**
     * A fresh copy each call: the callers add their own action values to it.
     */
    public Map<String, String> getApprovalSendParams() {
        return new HashMap<String, String>(mApprovalSendParams);
    }

    /**
     * Approval messages carry a JSON body: "body" is the text shown, "Url" where the answer goes,
     * "ApprovalTarget" the approval step, every other key a value sent back with the answer.
     * Other messages keep their body as it is.
     */
    public void parseBody() {
        // Only the three approval types go on; every other type returns and leaves the approval
        // fields and params untouched.
        switch (mServiceRequestType) {
        case SETTLE_APPROVAL:
        case EXPENSE_APPROVAL:
        case OVERTIME_APPROVAL:
            break;
        default:
            return;
        }
        // Clearing first means a second parse never keeps keys from an earlier body. With an empty
        // body the map stays empty and the other approval fields keep their earlier values.
        mApprovalSendParams.clear();
        if (TextUtils.isEmpty(mBody)) {
            return;
        }
        try {
            // Throws JSONException for a body that is not a JSON object, handled below.
            JSONObject json = new JSONObject(mBody);
            mApprovalBody = json.optString("body", null);
            mApprovalSendUrl = json.optString(Const.SEND_URL, null);
            // optInt gives 0 when the key is missing or cannot be read as a number.
            mApprovalTarget = json.optInt(Const.SettleApproval.APPROVAL_TARGET, 0);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The target key is not excluded, so it also lands in the params as text. Example:
                // {"body":"OK?", SEND_URL key:"u", APPROVAL_TARGET key:2, "id":"7"} gives body
                // "OK?", URL "u", target 2 and params {APPROVAL_TARGET key:"2", "id":"7"}.
                if (!"body".equals(key) && !Const.SEND_URL.equals(key)) {
                    mApprovalSendParams.put(key, json.optString(key));
                }
            }
        } catch (JSONException e) {
            // Plain text in an approval message is shown as it is; the params stay empty after the
            // clear above, and URL and target keep their earlier values.
            mApprovalBody = mBody;
        }
    }
}
