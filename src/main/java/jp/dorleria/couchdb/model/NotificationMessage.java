/*
 * Gson model of one unread message: its id, the sender's user id, the text and its creation time,
 * all read from JSON and reachable only through getters.
 */
package jp.dorleria.couchdb.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One unread message inside a Notification of the activity summary.
 */
public class NotificationMessage {

    @Expose
    @SerializedName("message_id")
    private String mMessageId;

    @Expose
    @SerializedName("from_user_id")
    private String mFromUserId;

    @Expose
    @SerializedName("message")
    private String mMessage;

    /**
     * A primitive long, so a message whose JSON lacks "created" reads as 0 rather than null.
     */
    @Expose
    @SerializedName("created")
    private long mCreated;

    public String getMessageId() {
        return mMessageId;
    }

    public String getFromUserId() {
        return mFromUserId;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getCreated() {
        return mCreated;
    }
}
