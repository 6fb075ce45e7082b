/*
 * A plain mutable record that pairs an account type and a target id with a last-update time; it
 * holds no logic and checks none of its values.
 */
package jp.dorleria.localdb;

public class TalkHideList {
    private String mTargetId;
    private int mAccType;
    private long mLastUpdate;

    public TalkHideList(int accType, String targetId, long lastUpdate) {
        mAccType = accType;
        mTargetId = targetId;
        mLastUpdate = lastUpdate;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public void setTargetId(String targetId) {
        this.mTargetId = targetId;
    }

    public long getLastUpdate() {
        return mLastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.mLastUpdate = lastUpdate;
    }

    public int getAccType() {
        return mAccType;
    }

    public void setAccType(int accType) {
        mAccType = accType;
    }
}
