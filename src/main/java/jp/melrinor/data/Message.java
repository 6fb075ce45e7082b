/*
 * Models one chat message and moves it between three forms: JSON through Gson using the
 * @SerializedName keys, a row of a local database Cursor read by the Cursor constructor, and the
 * chat library's own Message class through fromChatMessage and toChatMessage. Only some fields
 * cross each conversion. A round trip through the chat library's class keeps the ids, type, body,
 * sender and recipient user, target type, timestamps, valid, read and finished flags, reply id and
 * PDF file id. The PDF file id is tied to the message type: it is stored and returned only while
 * the type is "pdf". Sorting uses the modified timestamp.
 */
package jp.melrinor.data;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Message implements Comparable<Message>, Serializable {
    /**
     * Fixed so that serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The "_id" and "_rev" keys; both are copied to and from the chat library's Message and read
     * from the optional s_document_id and s_rev columns.
     */
    @Expose
    @SerializedName("_id")
    private String mId;

    @Expose
    @SerializedName("_rev")
    private String mRev;

    @Expose
    @SerializedName("type")
    private String mType;

    /**
     * Timestamps as longs; mModified alone decides the order in compareTo.
     */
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

    @Expose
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
    @SerializedName("valid")
    private boolean mValid;

    @Expose
    @SerializedName("latitude")
    private String mLatitude;

    @Expose
    @SerializedName("longitude")
    private String mLongitude;

    @Expose
    @SerializedName("reply_id")
    private String mReplyMsgId;

    @Expose
    @SerializedName("finished")
    private boolean mFinishedFlg;

    @Expose
    @SerializedName("file_name")
    private String mFileName;

    @Expose
    @SerializedName("message_url")
    private String mMessageUrl;

    private String mUserAvatarFileId;

    // not ORM field
    private Message mReplyMsg;

    private long mDownloaded = 0;

    /**
     * Filled from the i_is_read column or from the chat library's read flag.
     */
    private boolean isRead = false;

    /**
     * Holds the PDF file id; setPdfFileId writes it and getPdfFileId reads it only when
     * mMessageType is "pdf".
     */
    private String mFileId;

    private boolean isDraft = false;


    /**
     * Leaves every field at its default; fromChatMessage starts from this and fills fields through
     * the setters.
     */
    public Message() {}

    /**
     * Reads the cursor's current row, so the caller must have moved it onto a row first. A column
     * fetched through getColumnIndexOrThrow must exist or an IllegalArgumentException is thrown. A
     * column looked up with getColumnIndex is skipped when it returns -1, leaving its field at the
     * default.
     */
    public Message(int DRAFT, Cursor c) {

        // _id
        int index = c.getColumnIndex("s_document_id");
        if (index > -1) {
            String id = c.getString(index);
            this.setId(id);
        }

        // _rev
        index = c.getColumnIndex("s_rev");
        if (index > -1) {
            String rev = c.getString(index);
            this.setRev(rev);
        }

        // message_type
        index = c.getColumnIndexOrThrow("s_message_type");
        String messageTypeStr = c.getString(index);
        this.setMessageType(messageTypeStr);

        // body
        index = c.getColumnIndexOrThrow("s_body");
        String bodyStr = c.getString(index);
        this.setBody(bodyStr);

        // data1, data2（列は必須だが値は使用しない）
        index = c.getColumnIndexOrThrow("s_data1");
        c.getString(index);
        index = c.getColumnIndexOrThrow("s_data2");
        c.getString(index);

        // from_user_id
        index = c.getColumnIndexOrThrow("s_from_user_id");
        String fromUserIdStr = c.getString(index);
        this.setFromUserId(fromUserIdStr);

        // from_user_name
        index = c.getColumnIndexOrThrow("s_from_user_name");
        String fromUserNameStr = c.getString(index);
        this.setFromUserName(fromUserNameStr);

        // ターゲットタイプ
        index = c.getColumnIndexOrThrow("s_message_target_type");
        String messageTargetTypeStr = c.getString(index);
        this.setMessageTargetType(messageTargetTypeStr);

        // ターゲット
        if ("user".equals(messageTargetTypeStr)) {
            index = c.getColumnIndexOrThrow("s_to_target_id");
            this.setToUserId(c.getString(index));
            index = c.getColumnIndexOrThrow("s_to_target_name");
            this.setToUserName(c.getString(index));
        }

        // TIMESTAMP
        index = c.getColumnIndexOrThrow("tm_created");
        this.setCreated(c.getLong(index));

        index = c.getColumnIndex("tm_modified");
        if (index > -1) {
            this.setModified(c.getLong(index));
        }

        // IS_VALID
        index = c.getColumnIndex("i_is_valid");
        if (index > -1) {
            // The flag columns hold integers and only exactly 1 means true, so a stored 0, 2 or -1
            // all read as false.
            this.setValid(1 == c.getInt(index));
        }

        // 既読フラグ
        index = c.getColumnIndex("i_is_read");
        if (index > -1) {
            this.setReadFlg(1 == c.getInt(index));
        }

        // 完了フラグ
        index = c.getColumnIndex("i_is_finished");
        if (index > -1) {
            this.setFinished(1 == c.getInt(index));
        }

        // リプライID
       index = c.getColumnIndex("s_reply_id");
        if (index > -1) {
            String replyMsgId = c.getString(index);
            this.setReplyId(replyMsgId);
        }
    }

    /*
    ==============================
      Getter / Setter Methods
    ==============================
     */
    public String getFromUserId() {
        return mFromUserId;
    }

    public void setFromUserId(String mFromUserId) {
        this.mFromUserId = mFromUserId;
    }

    public String getFromUserName() {
        return this.mFromUserName;
    }

    public void setFromUserName(String mFromUserName) {
        this.mFromUserName = mFromUserName;
    }

    public String getToUserId() {
        return mToUserId;
    }

    public void setToUserId(String mToUserId) {
        this.mToUserId = mToUserId;
    }

    public String getToUserName() {
        return mToUserName;
    }

    public void setToUserName(String mToUserName) {
        this.mToUserName = mToUserName;
    }

    public boolean isFromMe() {
        return false;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }
    public String getRev() {
        return mRev;
    }

    public void setRev(String mRev) {
        this.mRev = mRev;
    }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long mCreated) {
        this.mCreated = mCreated;
    }

    public long getModified() {
        return mModified;
    }

    public void setModified(long mModified) {
        this.mModified = mModified;
    }
    public String getMessageType() {
        return mMessageType;
    }

    public void setMessageType(String mMessageType) {
        this.mMessageType = mMessageType;
    }

    public String getMessageTargetType() {
        return mMessageTargetType;
    }

    public void setMessageTargetType(String mMessageTargetType) {
        this.mMessageTargetType = mMessageTargetType;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String mBody) {
        this.mBody = mBody;
    }

    public String getImageFileId() {
        return mImageFileId;
    }


    public boolean isValid() {
        return mValid;
    }

    public void setValid(boolean mValid) {
        this.mValid = mValid;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setReadFlg(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isDraft() {
        return this.isDraft;
    }

    //完了フラグ
    public boolean isFinished() {
        return this.mFinishedFlg;
    }

    public void setFinished(boolean onOff) {
        this.mFinishedFlg = onOff;
    }

    //リプライメッセージ
    public String getReplyId() {
        return mReplyMsgId;
    }

    public void setReplyId(String msgId) {
        this.mReplyMsgId = msgId;
    }

    private void setReplyMsg(Message msg) {
        this.mReplyMsg = msg;
    }

    public Message getReplyMsg() {
        return this.mReplyMsg;
    }

    //PDFファイルID
    public String getPdfFileId() {
        // Returns null for any type but "pdf", even if mFileId was filled while the type was "pdf"
        // and the type changed afterwards.
        if ("pdf".equals(mMessageType)) {
            return this.mFileId;
        }
        return null;
    }

    public void setPdfFileId(String pdfFileId) {
        // The id is dropped unless the type is already "pdf", so setMessageType must run before
        // this call; with a null type nothing is stored.
        if ("pdf".equals(mMessageType)) {
            this.mFileId = pdfFileId;
        }
    }
    @Override
    public int compareTo(Message obj) {
        // Sorts ascending by modified time, so 100 against 200 gives -1. Comparing with < and >
        // avoids narrowing the long difference to an int. Equal modified times give 0 whatever the
        // other fields hold.
        if (this.getModified() < obj.getModified())
            return -1;
        if (this.getModified() > obj.getModified())
            return 1;
        return 0;
    }

    /*
        ------------------------------
        Static Methods
        ------------------------------
     */
    //チャットライブラリのメッセージから変換
    public static Message fromChatMessage(jp.dorleria.couchdb.model.Message chatMsg) {
        // Copies only the fields set below; emoticon URL, attachments, group ids and names,
        // picture ids, coordinates, file name and message URL are left null.
        Message msg = new Message();
        msg.setId(chatMsg.getId());
        msg.setRev(chatMsg.getRev());
        msg.setMessageType(chatMsg.getMessageType());
        msg.setBody(chatMsg.getBody());
        msg.setFromUserId(chatMsg.getFromUserId());
        msg.setFromUserName(chatMsg.getFromUserName());
        msg.setToUserId(chatMsg.getToUserId());
        msg.setToUserName(chatMsg.getToUserName());
        msg.setMessageTargetType(chatMsg.getMessageTargetType());
        msg.setCreated(chatMsg.getCreated());
        msg.setModified(chatMsg.getModified());
        msg.setValid(chatMsg.isValid());
        msg.setReadFlg(chatMsg.isRead());
        msg.setFinished(chatMsg.isFinishedFlgOn());
        msg.setReplyId(chatMsg.getReplyId());
        // Must follow setMessageType. With the type set first, a "pdf" message keeps its file id,
        // while for other types the chat library's id is discarded.
        msg.setPdfFileId(chatMsg.getPdfFileId());

        return msg;
    }

    /**
     * Mirrors fromChatMessage over the same fields. The PDF id goes through getPdfFileId, so any
     * message whose type is not "pdf" passes null.
     */
    public static jp.dorleria.couchdb.model.Message toChatMessage(Message msg) {
        jp.dorleria.couchdb.model.Message chatMsg = new jp.dorleria.couchdb.model.Message();
        chatMsg.setId(msg.getId());
        chatMsg.setRev(msg.getRev());
        chatMsg.setMessageType(msg.getMessageType());
        chatMsg.setBody(msg.getBody());
        chatMsg.setFromUserId(msg.getFromUserId());
        chatMsg.setFromUserName(msg.getFromUserName());
        chatMsg.setToUserId(msg.getToUserId());
        chatMsg.setToUserName(msg.getToUserName());
        chatMsg.setMessageTargetType(msg.getMessageTargetType());
        chatMsg.setCreated(msg.getCreated());
        chatMsg.setModified(msg.getModified());
        chatMsg.setValid(msg.isValid());
        chatMsg.setReadFlg(msg.isRead());
        chatMsg.setFinishedFlg(msg.isFinished());
        chatMsg.setReplyId(msg.getReplyId());
        chatMsg.setPdfFileId(msg.getPdfFileId());

        return chatMsg;
    }

}
