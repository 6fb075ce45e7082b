/*
 * Holds the user's current attendance state as an integer code from the server, plus whether the
 * punch-in or punch-out prompt should be shown. From that single code it derives the status label
 * resource, the status color resource, and which of the six attendance actions is enabled. Each of
 * these is a switch or boolean test on mStatus, so adding a new code means updating every method
 * here.
 */
package jp.renvenor.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import jp.dranorel.R;

public class CurrentStatus {

    /**
     * Stays -1 until the server answers or setStatus is called; getStatusMsgId shows -1 as the
     * "checking" label.
     */
    @Expose
    @SerializedName("status")
    private int mStatus = -1;
    @Expose
    @SerializedName("reqattending")
    private boolean mIsShowPunchinDialog = false;
    @Expose
    @SerializedName("reqleaving")
    private boolean mIsShowPunchoutDialog = false;
    /**
     * Defaults to an empty string rather than null, so callers can display it without a null check
     * when the JSON omits "message".
     */
    @Expose
    @SerializedName("message")
    private String mMessagePunchinDialog = "";

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public boolean isShowPunchinDialog() {
        return mIsShowPunchinDialog;
    }

    public boolean isShowPunchoutDialog() {
        return mIsShowPunchoutDialog;
    }

    public String getPunchInDialogMsg() {
        return mMessagePunchinDialog;
    }

    /**
     * Several codes share a label: 2 and 3 both show "on work", and 4 and 5 both show "absence".
     * Codes 6 and 7 have separate labels. Any code outside -1 to 9, including 0, shows the unknown
     * label.
     */
    public int getStatusMsgId() {
        switch (mStatus) {
            case -1: {
                return R.string.attendance_stat_checking;
            }
            case 1: {
                return R.string.attendance_stat_offwork;
            }
            case 2:
            case 3: {
                return R.string.attendance_stat_onwork;
            }
            case 4:
            case 5: {
                return R.string.attendance_stat_absence;
            }
            case 6: {
                return R.string.attendance_stat_rest_out;
            }
            case 7: {
                return R.string.attendance_stat_rest;
            }
            case 8: {
                return R.string.attendance_stat_left_work;
            }
            case 9: {
                return R.string.attendance_stat_dayoff;
            }
            default: {
                return R.string.unknown;
            }
        }
    }

    /**
     * Codes 6 and 7 share the rest color even though their labels differ. The -1 "checking" state
     * has no color entry, so like any unlisted code it falls to the platform black.
     */
    public int getStatusColor() {
        switch (mStatus) {
            case 1: {
                return R.color.attendance_current_noattendance;
            }
            case 2:
            case 3: {
                return R.color.attendance_current_attendance;
            }
            case 4:
            case 5: {
                return R.color.attendance_current_out;
            }
            case 6:
            case 7: {
                return R.color.attendance_current_rest;
            }
            case 8: {
                return R.color.attendance_current_leftwork;
            }
            case 9: {
                return R.color.attendance_current_dayoff;
            }
            default: {
                return android.R.color.black;
            }
        }
    }

    /**
     * Punch-in is allowed only in state 1, the state labelled off-work.
     */
    public boolean enablePunchIn() {
        return (mStatus == 1);
    }

    /**
     * Written as an exclusion list, so every code except 1, 8 and 9 enables punch-out, including
     * the initial -1 and unknown codes.
     */
    public boolean enablePunchOut() {
        return (mStatus != 1 && mStatus != 8 && mStatus != 9);
    }

    /**
     * Rest can start from states 2 and 4 only. State 3, although it shares the "on work" label
     * with 2, does not allow it.
     */
    public boolean enableTakeRest() {
        return (mStatus == 2 || mStatus == 4);
    }

    public boolean enableEndRest() {
        return (mStatus == 6 || mStatus == 7);
    }

    /**
     * Also an exclusion list: codes -1, 1, 2, 3, 7 and any unlisted value enable going out, while
     * 4, 5, 6, 8 and 9 do not.
     */
    public boolean enableGoOut() {
        return (mStatus != 4 && mStatus != 5 && mStatus != 6 && mStatus != 8 && mStatus != 9);
    }

    /**
     * Returning to the office is allowed exactly in states 4, 5 and 6, which are the states that
     * disable going out apart from 8 and 9.
     */
    public boolean enableBackToOffice() {
        return (mStatus == 4 || mStatus == 5 || mStatus == 6);
    }

}
