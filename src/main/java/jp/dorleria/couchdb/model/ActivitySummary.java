/*
 * Holds one summary document as a list of RecentActivity blocks, each with its notifications;
 * CouchDBHelper.parseSingleActivitySummaryObject builds it and sets the list. The query methods
 * flatten notifications across blocks by target type, and getUnreadMessageIdsFromUser narrows that
 * to one sender.
 */
package jp.dorleria.couchdb.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a user has not read yet (the server's activity summary document).
 */
public class ActivitySummary {

    private String mId;
    private String mRev;
    private String mType;
    private String mUserId;

    private List<RecentActivity> mRecentActivityList = new ArrayList<RecentActivity>();

    public ActivitySummary(String id, String rev, String type, String userId) {
        mId = id;
        mRev = rev;
        mType = type;
        mUserId = userId;
    }

    public String getId() {
        return mId;
    }

    public String getRev() {
        return mRev;
    }

    public String getType() {
        return mType;
    }

    public String getUserId() {
        return mUserId;
    }

    public List<RecentActivity> getRecentActivityList() {
        return mRecentActivityList;
    }

    public void setRecentActivityList(List<RecentActivity> list) {
        mRecentActivityList = list;
    }

    /**
     * Empties the current list in place; when that list came through setRecentActivityList, the
     * caller's list is emptied too.
     */
    public void clear() {
        if (mRecentActivityList != null) {
            mRecentActivityList.clear();
        }
    }

    /**
     * The notifications of one target type ("user" or "group"); empty when there are none.
     */
    public List<Notification> getNotifications(String targetType) {
        // targetType must not be null, since equals is called on it; blocks with a null
        // notification list are skipped.
        List<Notification> result = new ArrayList<Notification>();
        if (mRecentActivityList != null) {
            for (RecentActivity activity : mRecentActivityList) {
                if (targetType.equals(activity.getTargetType()) && activity.getNotifications() != null) {
                    result.addAll(activity.getNotifications());
                }
            }
        }
        return result;
    }

    /**
     * Ids of the unread direct messages this summary's user got from the given user.
     */
    public Set<String> getUnreadMessageIdsFromUser(String fromUserId) {
        // Insertion-ordered set: a message id listed under several notifications appears once, in
        // first-seen order. A null fromUserId gives an empty set.
        Set<String> ids = new LinkedHashSet<String>();
        for (Notification notification : getNotifications("user")) {
            if (fromUserId != null && fromUserId.equals(notification.getTargetId())
                    && notification.getMessages() != null) {
                for (NotificationMessage message : notification.getMessages()) {
                    ids.add(message.getMessageId());
                }
            }
        }
        return ids;
    }
}
