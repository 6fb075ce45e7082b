package jp.dorleria.messageshandling;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * What a chat push says: who sent it (a user, or a user in a group), the text, and the name to
 * show for the sender (looked up in the local database).
 */
public class PushNotificationData {

    private final Bundle mExtras;
    private final String mFromType;
    private final String mFromUserId;
    private final String mFromGroupId;
    private final String mMessage;
    private String mSenderName;

    public PushNotificationData(Bundle extras) {
        mExtras = extras != null ? new Bundle(extras) : new Bundle();
        mFromType = mExtras.getString("messageTargetType");
        mFromUserId = mExtras.getString("fromUser");
        mFromGroupId = mExtras.getString("groupId");
        mMessage = mExtras.getString("message");
    }

    /** "user" or "group". */
    public boolean isFromType(String type) {
        return type != null && type.equals(mFromType);
    }

    public String getFromUserId() {
        return mFromUserId;
    }

    public String getFromGroupId() {
        return mFromGroupId;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getSenderName() {
        return mSenderName;
    }

    void setSenderName(String name) {
        mSenderName = name;
    }

    /** The push as received, to open its talk with. */
    public Bundle getExtras() {
        return mExtras;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(mFromUserId) && TextUtils.isEmpty(mFromGroupId);
    }
}
