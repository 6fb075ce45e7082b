/*
 * Gson model of one entry in the activity summary. The target id, unread count and message list
 * come from JSON through the @Expose fields. The target name and avatar file id carry no @Expose
 * annotation and are set afterwards by the caller.
 */
package jp.dorleria.couchdb.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Unread messages from one user or in one group, as listed by the activity summary.
 */
public class Notification {

    @Expose
    @SerializedName("target_id")
    private String mTargetId;

    @Expose
    @SerializedName("count")
    private int mCount;

    // filled from the local users / groups
    private String mTargetName;
    private String mAvatarFileId;

    /**
     * Starts as an empty list, so a parse whose JSON lacks "messages" still leaves a list to
     * iterate. setMessages replaces it wholesale.
     */
    @Expose
    @SerializedName("messages")
    private List<NotificationMessage> mMessages = new ArrayList<NotificationMessage>();

    public String getTargetId() {
        return mTargetId;
    }

    public int getCount() {
        return mCount;
    }

    public void setTargetName(String targetName) {
        mTargetName = targetName;
    }

    public String getAvatarFileId() {
        return mAvatarFileId;
    }

    public void setAvatarFileId(String avatarFileId) {
        mAvatarFileId = avatarFileId;
    }

    public List<NotificationMessage> getMessages() {
        return mMessages;
    }

    public void setMessages(List<NotificationMessage> messages) {
        mMessages = messages;
    }
}
