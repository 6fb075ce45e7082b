/*
 * Member entry whose annotated fields map to Gson JSON names. It holds online state as a status
 * string and orders members by phonetic name or name, then by extension.
 */
package jp.weltenex.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MemberInfo implements Comparable<MemberInfo>{

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("kana")
    private String mPnoneticName;

    @Expose
    @SerializedName("status")
    private String mStatus;

    @Expose
    @SerializedName("number")
    private String mExtNum;

    @Expose
    @SerializedName("muted")
    private boolean mIsMuted;

    /**
     * Not annotated for Gson, so it is set only through the constructor or setParticipantFlg.
     */
    private boolean mIsParticipant;

    public MemberInfo(String name, String pnoneticName, boolean isOnline, String extNum, boolean isParticipant) {
        mName = name;
        mPnoneticName = pnoneticName;
        // isOnline compares case-insensitively, so a parsed status of "ONLINE" also counts as
        // online.
        mStatus = isOnline ? "online" : "offline";
        mExtNum = extNum;
        mIsParticipant = isParticipant;
    }

    public String getName() {
        return mName;
    }

    public String getPhoneticName() {
        return mPnoneticName;
    }

    public String getExtNum() {
        return mExtNum;
    }

    public boolean isOnline() {
        return "online".equalsIgnoreCase(mStatus);
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    public boolean isParticipant() {
        return mIsParticipant;
    }

    public void setParticipantFlg(boolean isParticipant) {
        mIsParticipant = isParticipant;
    }

    /**
     * The sort key is the phonetic name, or the name when the phonetic name is empty. Members with
     * a key sort before members without one, and equal keys fall back to the extension. Keys
     * compare by String.compareTo, so "ab" sorts before "ac".
     */
    @Override
    public int compareTo(MemberInfo another) {
        String v1 = TextUtils.isEmpty(getPhoneticName()) ? getName() : getPhoneticName();
        String v2 = TextUtils.isEmpty(another.getPhoneticName()) ? another.getName() : another.getPhoneticName();
        if (v1 == null && v2 == null) {
            // When neither member has a key, the extensions alone decide the order; a null
            // extension on this member throws here.
            return getExtNum().compareTo(another.getExtNum());
        } else if (v2 == null) {
            return - 1;
        } else if (v1 == null) {
            return 1;
        }
        int result = v1.compareTo(v2);
        if (result == 0) {
            result = getExtNum().compareTo(another.getExtNum());
        }
        return result;
    }
}
