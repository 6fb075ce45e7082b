package jp.dranorel.sipua.phone;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.CallScreen;
import jp.dranorel.sipua.ui.InCallScreen;

/**
 * The card of the in-call screen (R.id.callCard in call_card_popup): the peer's name, number and
 * number label, the state of the main call, and a line for a call on hold or ongoing besides it.
 */
public class CallCard extends LinearLayout {

    private final TextView mName;
    private final TextView mNumber;
    private final TextView mLabel;
    private final TextView mMainStatus;
    private final TextView mOnHoldStatus;
    private final TextView mOngoingStatus;

    public CallCard(Context context) {
        this(context, null);
    }

    public CallCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mName = addLine(context);
        mNumber = addLine(context);
        mLabel = addLine(context);
        mMainStatus = addLine(context);
        mOnHoldStatus = addLine(context);
        mOngoingStatus = addLine(context);
    }

    private TextView addLine(Context context) {
        TextView tv = new TextView(context);
        tv.setVisibility(View.GONE);
        addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return tv;
    }

    /**
     * Clears the card, keeping the orientation that the screen's configuration gives.
     */
    public void reset(Context context) {
        setCallPeerInfo(null, null, null);
        setLine(mMainStatus, null);
        setLine(mOnHoldStatus, null);
        setLine(mOngoingStatus, null);
        setOrientation(context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? HORIZONTAL : VERTICAL);
    }

    public void setCallPeerInfo(String name, String number, String label) {
        setLine(mName, name);
        // the number is shown on its own line only when it differs from the name
        setLine(mNumber, (number != null && number.equals(name)) ? null : number);
        setLine(mLabel, label);
    }

    /**
     * Shows the state of the main call (e.g. "Dialing", "On hold"); null hides it. On the in-call
     * screen, the call timer runs while the call is up and stops when it ends.
     */
    public void displayMainCallStatus(Call call) {
        setLine(mMainStatus, (call != null) ? CallScreen.getCallStateString(call.getState()) : null);
        if (call != null && getContext() instanceof InCallScreen) {
            InCallScreen screen = (InCallScreen) getContext();
            switch (call.getState()) {
                case ACTIVE:
                case HOLDING:
                    screen.startTimer(call);
                    break;
                case DISCONNECTED:
                    screen.stopTimer(call);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the call that is on hold besides the main call; no call, or one not on hold, hides
     * the line.
     */
    public void displayOnHoldCallStatus(UserAgent ua, Call call) {
        setLine(mOnHoldStatus, (call != null && call.getState() == Call.State.HOLDING)
                ? CallScreen.getCallStateString(call.getState()) : null);
    }

    /**
     * Shows the ongoing call besides the main call; no call, or one not active, hides the line.
     */
    public void displayOngoingCallStatus(UserAgent ua, Call call) {
        setLine(mOngoingStatus, (call != null && call.getState() == Call.State.ACTIVE)
                ? CallScreen.getCallStateString(call.getState()) : null);
    }

    /**
     * Lays the lines side by side for a landscape screen.
     */
    public void setLandscapeMode() {
        setOrientation(HORIZONTAL);
    }

    private static void setLine(TextView tv, String text) {
        tv.setText(text);
        tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
