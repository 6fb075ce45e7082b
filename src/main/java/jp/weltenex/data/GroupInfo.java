/*
 * Group record whose five annotated fields map to Gson JSON names. The member list, online count
 * and self entry are not annotated and are filled by setPerticipantMemberList. getOfflineCnt needs
 * that method to have run first, because the list starts as null.
 */
package jp.weltenex.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.weltenex.TransceiverUtils;

public class GroupInfo {
    @Expose
    @SerializedName("name")
    private String mGroupName;

    @Expose
    @SerializedName("description")
    private String mDescription;

    @Expose
    @SerializedName("number")
    private String mExtNum;

    @Expose
    @SerializedName("password")
    private String mPassword;

    @Expose
    @SerializedName("option")
    private boolean mUseNotice;

    private List<MemberInfo> mMemberList;
    private int mOnlineCnt;
    private MemberInfo mSelfInfo = null;

    public GroupInfo(String groupName, String desp, String extNum, String password, boolean useNotice) {
        mGroupName = groupName;
        mDescription = desp;
        mExtNum = extNum;
        mPassword = password;
        mUseNotice = useNotice;
    }

    /**
     * Counts online members and picks as self the participant whose extension equals this device's
     * transceiver extension; the last match wins. For example, 5 members with 3 online give 3
     * online and 2 offline. A null list throws. mSelfInfo is not reset, so a list with no match
     * keeps the earlier self entry.
     */
    public void setPerticipantMemberList(List<MemberInfo> memberList) {
        mMemberList = memberList;
        mOnlineCnt = 0;
        String transceiverId = TransceiverUtils.getTransceiverExtNum();
        for (MemberInfo memberInfo : memberList) {
            if (memberInfo.isOnline()) {
                mOnlineCnt++;
            }
            if (!TextUtils.isEmpty(transceiverId) && transceiverId.equals(memberInfo.getExtNum()) &&
                    memberInfo.isParticipant()) {
                mSelfInfo = memberInfo;
            }
        }
    }

    public String getGroupName() {
        return mGroupName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getExtNum() {
        return mExtNum;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * A null or empty password counts as no password.
     */
    public boolean isUsePassword() {
        return !TextUtils.isEmpty(mPassword);
    }

    public boolean isUseNotice() {
        return mUseNotice;
    }

    public int getOnlineCnt() {
        return mOnlineCnt;
    }

    public int getOfflineCnt() {
        // Counts every member not counted as online, using the list size from the last
        // setPerticipantMemberList call.
        return mMemberList.size() - mOnlineCnt;
    }

    public List<MemberInfo> getParticipantMemberList() {
        return mMemberList;
    }

    public MemberInfo getSelfMemberInfo() {
        return mSelfInfo;
    }
}
