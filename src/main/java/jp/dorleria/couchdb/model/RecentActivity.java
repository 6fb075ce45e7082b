/*
 * Gson model of one section of the activity summary: a target type string, a count and the
 * Notification entries for that type. The count is read from JSON separately from the list, and
 * nothing here keeps the two equal.
 */
package jp.dorleria.couchdb.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One part of the activity summary: direct messages (target type "user"), group posts ("group")
 * or group actions.
 */
public class RecentActivity {

    @Expose
    @SerializedName("target_type")
    private String mTargetType;

    @Expose
    @SerializedName("notification_count")
    private int mNotificationCount;

    /**
     * Starts empty, so a section without "notifications" still yields a list to loop over.
     * setNotifications lets callers swap in a different list.
     */
    @Expose
    @SerializedName("notifications")
    private List<Notification> mNotifications = new ArrayList<Notification>();

    public String getTargetType() {
        return mTargetType;
    }

    public int getNotificationCount() {
        return mNotificationCount;
    }

    public List<Notification> getNotifications() {
        return mNotifications;
    }

    public void setNotifications(List<Notification> notifications) {
        mNotifications = notifications;
    }
}
