/*
 * Drives the full-screen in-call screen for the single current call known to
 * CallConnectionManager. On each resume it picks the layout from the user agent state, and it
 * wires the end, accept and dialpad buttons to answer, reject, cancel and DTMF actions. Button
 * clicks, listener callbacks and timers all post HandlerMsg ordinals to one main-thread handler,
 * which does the delayed work: enabling cancel, answering, rejecting and closing the screen. The
 * activity places itself in Receiver's static listener slots in onCreate and clears only the slots
 * that still hold it when it stops, finishes or is destroyed. A push-notified call with no SIP
 * state yet is treated as incoming, and its screen closes at start if its pickup number is empty
 * or canceled.
 */
package jp.garlerix.bmtclova;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import jp.garlerix.ExtAppUtils;
import jp.garlerix.bmtclova.view.Dialpad;
import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.dorleria.uitems.SlideAnimation;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.phone.Call;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.Connection;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.sipua.ui.InCallScreenListener;
import jp.dranorel.sipua.ui.ProximityScreenGuard;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.SipdroidListener;

public class ClovaInCallActivity extends BaseFragmentActivity implements SipdroidListener, InCallScreenListener {

    // region:フィールド

    // --------- static members ----------//
    private static Map<Character, Integer> DTMF_MAP = new HashMap<Character, Integer>(12);

    // --------- instance members -----------//
    private boolean mIsEnableCancelCall;
    private boolean isAnswered = false;

    // ------- handler --------//
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // msg.what carries a HandlerMsg ordinal; an out-of-range value becomes NONE, which no
            // case handles, so such a message is ignored.
            HandlerMsg handlerMsg = HandlerMsg.fromOrdinal(msg.what);
            switch (handlerMsg) {
                case FINISH_SCREEN:
                    finishCallScreen();
                    break;
                case FORCE_FINISH_SCREEN:
                    // FORCE_FINISH_SCREEN is the backstop that finishCallScreen posts 3000 ms
                    // ahead, in case the normal finish has not happened by then.
                    LogUtils.put("SIP", "######## .... force finish(isFinish? " + isFinishing() + ")");
                    if (!isFinishing()) {
                        finish();
                    }
                    break;
                case ENABLE_CANCEL_CALL:
                    setEnabledCancelCall(true);
                    break;
                case ANSWER_CALL:
                    // The state is checked again when the message is handled, so a call that ended
                    // or was already answered after answerCall posted this message is not answered
                    // twice.
                    if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL)) {
                        answer();
                    }
                    break;
                case REJECT_CALL:
                    // A listener-requested reject goes through cancel() only for an established or
                    // outgoing call, and cancel() still returns early until the cancel flag is
                    // set.
                    if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL)
                            || CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_OUTGOING_CALL))
                        cancel();
                    break;
                case FORCE_REJECT_CALL:
                    // Posted 3000 ms after every cancel result as a fallback hangup; if that
                    // hangup succeeds, the user agent is set idle and the screen closes without
                    // delay.
                    reject(true);
                    break;
            }
        }
    };

    // ------ view ---------//
    private View mRootView;
    private ImageView mIvStateImage;
    private TextView mTvCallState;
    private TextView mTvCallState_En;
    private Chronometer mCmElapsedTime;
    private View mButtonField;
    private ImageButton mBtnEndCall;
    private ImageButton mBtnAcceptCall;
    private ImageButton mBtnShowDialpad;
    private View mButtonField_Right;
    private Dialpad mDialpadView;
    /**
     * Set to null in initViews when the proximity guard is turned off, so every later use first
     * checks for null.
     */
    private ProximityScreenGuard mScreenGuard;

    // ------ animation -----//
    private Animation mAnimShowDialpad = null;
    /**
     * Built once in initViews; openDialpad compares the dialpad's current animation against these
     * two instances to tell whether a show or a hide is running.
     */
    private Animation mAnimHideDialpad = null;

    // --------- push info --------//
    private String mTenantCode;
    /**
     * Read from the push bundle's "pickup" entry in onStart; if it is empty or its pickup state is
     * canceled, the screen closes before anything else is set up.
     */
    private String mPickupNum;
    private Bundle mPushInfo;
    private AlertDialog mAlertDialog = null;
    // endregion

    // region:Activity
    static {
        // dialpad
        DTMF_MAP.put('0', 0);
        DTMF_MAP.put('1', 1);
        DTMF_MAP.put('2', 2);
        DTMF_MAP.put('3', 3);
        DTMF_MAP.put('4', 4);
        DTMF_MAP.put('5', 5);
        DTMF_MAP.put('6', 6);
        DTMF_MAP.put('7', 7);
        DTMF_MAP.put('8', 8);
        DTMF_MAP.put('9', 9);
        DTMF_MAP.put('*', 10);
        DTMF_MAP.put('#', 11);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For a push call, the activity becomes the push listener, the push progress resets to
        // IDLE, and the notification is refreshed. Otherwise it leaves the push slot only if it
        // holds that slot, and it takes the in-call slot only when the slot is empty, so an
        // existing listener is not replaced.
        if (PushCallManager.isMotCallIncomingState()) {
            Receiver.listener_gcmincall = this;
            PushCallManager.setProgressState(PushCallManager.ProgressState.IDLE);
            NotificationHandler.updateCallProgressNotification(CallConnectionManager.getMotCallUa());
        } else {
            if (equals(Receiver.listener_gcmincall)) {
                Receiver.listener_gcmincall = null;
            }
            if (Receiver.listener_incall == null) {
                Receiver.listener_incall = this;
            }
        }

        // The skin must be read before setContentView and initViews, because initViews applies it
        // to the views it finds.
        SkinConfig.readSkinConfig();
        setContentView(jp.dranorel.R.layout.activity_oem_bmtclova_incall);

        initViews();

        UserAgentProfile profile = CallConnectionManager.getMotCallUaProfile();
        // Cached once per creation, and null when the call has no profile; it is passed to the
        // header hook on every resume.
        mTenantCode = (profile != null) ? profile.tenantCode : null;
    }

    private void initViews() {
        mScreenGuard = (ProximityScreenGuard) findViewById(jp.dranorel.R.id.screenGuard);

        //------ region:find view -------//
        mDialpadView = (Dialpad) findViewById(jp.dranorel.R.id.dialpad);
        mRootView = findViewById(jp.dranorel.R.id.rootView);

        mIvStateImage = (ImageView) findViewById(jp.dranorel.R.id.ivStateImage);
        mTvCallState = (TextView) findViewById(jp.dranorel.R.id.tvCallState);
        mTvCallState_En = (TextView) findViewById(jp.dranorel.R.id.tvCallState_En);
        mCmElapsedTime = (Chronometer) findViewById(jp.dranorel.R.id.cmElapsedTime);

        mButtonField = findViewById(jp.dranorel.R.id.llButtonField);

        mBtnEndCall = (ImageButton) findViewById(jp.dranorel.R.id.btnEndCall);

        mButtonField_Right = findViewById(jp.dranorel.R.id.rlRightButtonField);
        mBtnAcceptCall = (ImageButton) findViewById(jp.dranorel.R.id.btnAcceptCall);
        mBtnShowDialpad = (ImageButton) findViewById(jp.dranorel.R.id.btnDialpad);

        //------- region:set view ------//
        SkinConfig.InCallActivity.setSkin(mRootView,
                mIvStateImage, mTvCallState, mTvCallState_En,
                mCmElapsedTime,
                mButtonField, mBtnAcceptCall,
                mBtnEndCall, mBtnShowDialpad,
                mDialpadView);

        // Clicks are ignored during the push-incoming state. Otherwise answering goes through the
        // handler, which answers only if the user agent is still in the incoming state.
        mBtnAcceptCall.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PushCallManager.isMotCallIncomingState()) {
                    answerCall();
                }
            }
        });

        mBtnEndCall.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is read at click time rather than taken from the layout shown, so a
                // click that lands after a state change acts on the current state.
                final int uaState = CallConnectionManager.getMotCallUaState();
                switch (uaState) {
                    // When idle, a push call closes after 500 ms. Otherwise the normal delay
                    // applies: 3000 ms, or 800 ms when the call was parked.
                    case UserAgent.UA_STATE_IDLE:
                        // プッシュ着信なら待たずに画面を終わらせる。
                        if (PushCallManager.isMotCallIncomingState()) {
                            setFinishCallScreenDelayed(true);
                        } else {
                            setFinishCallScreenDelayed(false);
                        }
                        break;

                    case UserAgent.UA_STATE_INCOMING_CALL:
                        // Hangs up without force: if the hangup succeeds, the screen closes after
                        // the short delay (500 ms, or 800 ms after a park).
                        reject(false);
                        break;

                    case UserAgent.UA_STATE_OUTGOING_CALL:
                    case UserAgent.UA_STATE_EARLY_MEDIA:
                        // Outgoing and early-media calls cancel only after the 2000 ms enable delay.
                        // An established call calls cancel() directly, but that still checks the same flag.
                        if (isEnabledCancelCall()) cancel();
                        break;

                    case UserAgent.UA_STATE_INCALL:
                        cancel();
                        break;
                }
            }
        });

        mBtnShowDialpad.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialpad(true);
            }
        });

        mDialpadView.setOnDoneBtnClickListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialpad(false);
            }
        }, null);

        mDialpadView.setOnTenkeyListener(new Dialpad.OnTenkeyListener() {
            @Override
            public void onTenkeyClicked(char key) {
                // A '\0' key is dropped here; sendDtmf filters every other character against
                // DTMF_MAP.
                if (key != '\0') {
                    sendDtmf(key);
                }
            }
            @Override
            public boolean onTenkeyLongClicked(char key) {
                return false;
            }
        });

        // The show animation gets a decelerate interpolator and the hide animation gets none;
        // openDialpad reuses both instances on every toggle.
        mAnimShowDialpad = SlideAnimation.getSlideAnimation(SlideAnimation.Direction.FROM_BOTTOM,
                mDialpadView, 100, new DecelerateInterpolator());
        mAnimHideDialpad = SlideAnimation.getSlideAnimation(SlideAnimation.Direction.OUT_BOTTOM,
                mDialpadView, 150);

        //------ endregion:set view ------//

        if (!GlobalParam.useProximityScreenGuard() && mScreenGuard != null) {
            // When the guard is turned off, its sensor is unregistered right away and the field is
            // cleared so that later calls skip it.
            mScreenGuard.unregisterSensor();
            mScreenGuard = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // For a push call, a missing bundle leaves mPickupNum null, which also closes the screen.
        // The return skips the window flags, the ring tone and the cancel-enable timer.
        // finishCallScreen does nothing while CallUtils reports an ongoing call.
        if (PushCallManager.isMotCallIncomingState()) {
            mPushInfo = PushCallManager.getCurrentPushCallInfo();
            if (mPushInfo != null) {
                mPickupNum = mPushInfo.getString("pickup");
            }
            if (TextUtils.isEmpty(mPickupNum) || PushCallManager.isPickupStateCanceled(mPickupNum)) {
                finishCallScreen();
                return;
            }
        }

        //------ onStart -------//
        Window window = getWindow();
        // Makes the window full screen and makes it ignore cheek presses; onStop reverses both
        // flags.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        unlockScreen();

        if (CallUtils.isIncomingState()) {
            // The ring tone starts only in the incoming state, and onResume stops it once that
            // state has passed.
            CallControlService.sendStartRingToneIntent(Receiver.getSipRingtone());
        }

        // The end button cannot cancel for the first 2000 ms. onStop removes this message with all
        // the others, so a stop before then leaves cancel disabled until the next onStart.
        mHandler.sendEmptyMessageDelayed(HandlerMsg.ENABLE_CANCEL_CALL.ordinal(), 2000);

        // The dialpad is hidden with no animation at each start; later toggles go through
        // openDialpad.
        mDialpadView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        displayCallStatus();

        // SIP state decides the layout. For example, INCALL shows the right-hand field with the
        // dialpad button, hides accept, and starts the timer from the call's base.
        int status = CallConnectionManager.getMotCallUaState();
        // A push-notified call has no SIP state yet, so it is shown with the incoming-call layout, which
        // includes the accept button.
        if (PushCallManager.isMotCallIncomingState()) {
            status = UserAgent.UA_STATE_INCOMING_CALL;
        }

        SkinConfig.InCallActivity.setStatus(status, mIvStateImage, mTvCallState, mTvCallState_En);

        switch (status) {
            case UserAgent.UA_STATE_IDLE:
                mButtonField_Right.setVisibility(View.GONE);
                stopCallDurationTimer();
                // An idle call slides the dialpad away and clears any digits typed.
                openDialpad(false);
                break;

            case UserAgent.UA_STATE_INCOMING_CALL:
                mButtonField_Right.setVisibility(View.VISIBLE);
                mBtnAcceptCall.setVisibility(View.VISIBLE);
                mBtnShowDialpad.setVisibility(View.GONE);
                stopCallDurationTimer();
                break;

            case UserAgent.UA_STATE_OUTGOING_CALL:
            case UserAgent.UA_STATE_EARLY_MEDIA:
                mButtonField_Right.setVisibility(View.GONE);
                stopCallDurationTimer();
                break;

            case UserAgent.UA_STATE_INCALL:
                mButtonField_Right.setVisibility(View.VISIBLE);
                mBtnAcceptCall.setVisibility(View.GONE);
                mBtnShowDialpad.setVisibility(View.VISIBLE);
                startCallDurationTimer();
                break;

            default:
                // Any other state shows the dialpad button but keeps the timer stopped.
                mButtonField_Right.setVisibility(View.VISIBLE);
                mBtnAcceptCall.setVisibility(View.GONE);
                mBtnShowDialpad.setVisibility(View.VISIBLE);
                stopCallDurationTimer();
                break;
        }

        if (!CallUtils.isIncomingState()) {
            // Stops a ring tone left over from an answered or ended incoming call.
            CallControlService.sendStopRingToneIntent();
        }

        // Runs on every resume, but setFinishCallScreenDelayed posts nothing during an active call
        // or when a finish is already pending.
        setFinishCallScreenDelayed(false);
    }

    private void displayCallStatus() {

        // The remote number comes from the push caller for push calls and from the connection
        // address otherwise; both end up only in the header hook, which does nothing here.
        String remote = null;
        if (PushCallManager.isMotCallIncomingState()) {
            isAnswered = false;
            showPushInfo(getIntent());
            remote = PushCallManager.getCurrentCallerNum();
        } else {
            Connection c = CallConnectionManager.getMotCallConn();
            remote = (c != null) ? c.getAddress() : null;
        }
        showMotPrivateHeadersInfo(remote, mTenantCode,
                CallConnectionManager.getMotCallPXUserInfo(),
                CallConnectionManager.getMotCallPXExtName(),
                CallConnectionManager.getMotCallPXCalledPartyId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once the call is no longer active, a media failure shows its toast a single time,
        // because the reason is reset to NORMAL; the screen then closes after the 3000 ms delay.
        if (!CallUtils.isOnCallState()) {
            if (Receiver.getCallEndReason() == Receiver.CallEndState.MEDIA_FAILED) {
                DranoRelApp.showCustomToast(getString(jp.dranorel.R.string.media_failed, "000"), Toast.LENGTH_LONG);
                Receiver.setCallEndReason(Receiver.CallEndState.NORMAL);
            }
            setFinishCallScreenDelayed(false);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStop() {
        super.onStop();

        // All pending messages are dropped, including any scheduled finish. A non-incoming call
        // then finishes right away, while an incoming call keeps the activity and its listener
        // slots so that the ringing call can still reach it.
        removeAllHandlerMsgs();
        reenableKeyguard();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        if (!CallUtils.isIncomingState()) {
            // For a non-incoming call, the call log result is checked before the listener slots
            // are released and the activity finishes.
            PhoneAppliManager.checkSendCallLogResult();
            if (equals(Receiver.listener_incall)) {
                Receiver.listener_incall = null;
            }
            if (equals(Receiver.listener_video)) {
                Receiver.listener_video = null;
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the backstop finish from running against an activity that is already destroyed.
        removeHandlerMsg(HandlerMsg.FORCE_FINISH_SCREEN);
        if (equals(Receiver.listener_gcmincall)) {
            Receiver.listener_gcmincall = null;
            // The notification is refreshed only when this activity held the push slot, which
            // mirrors the update made in onCreate.
            NotificationHandler.updateCallProgressNotification(CallConnectionManager.getMotCallUa());
        }
        if (equals(Receiver.listener_incall)) {
            Receiver.listener_incall = null;
        }
        if (equals(Receiver.listener_video)) {
            Receiver.listener_video = null;
        }

        if (mScreenGuard != null)
            mScreenGuard.unregisterSensor();
    }
    // endregion

    // region:ハンドラ関連
    private enum HandlerMsg {
        NONE,
        FINISH_SCREEN,
        FORCE_FINISH_SCREEN,
        ENABLE_CANCEL_CALL,
        ANSWER_CALL,
        REJECT_CALL,
        FORCE_REJECT_CALL;

        public static HandlerMsg fromOrdinal(int ordinal) {
            final HandlerMsg[] msgs = HandlerMsg.values();
            // Maps an ordinal back to a constant, with NONE for anything out of range: 3 gives
            // ENABLE_CANCEL_CALL and 7 gives NONE.
            if (ordinal < 0 || msgs.length <= ordinal) return NONE;
            return msgs[ordinal];
        }
    }

    /**
     * 全てのHandler用のメッセージを削除
     */
    private void removeAllHandlerMsgs() {
        // Removes one message type for each constant, NONE included, so no delayed finish, enable
        // or reject survives.
        HandlerMsg[] handlerMsgValues = HandlerMsg.values();
        for (HandlerMsg msg : handlerMsgValues) {
            removeHandlerMsg(msg);
        }
    }

    /**
     * Handler用メッセージの削除
     * @param message メッセージ
     */
    private void removeHandlerMsg(HandlerMsg message) {
        mHandler.removeMessages(message.ordinal());
    }

    /**
     * 遅延後にこのCallActivityを終了する（FINISH_SCREENにて）
     * @param quick 短い遅延で終了する場合はtrue
     */
    private void setFinishCallScreenDelayed(boolean quick) {
        // Does nothing while CallUtils reports an active call, and does nothing if a FINISH_SCREEN
        // is already pending, so the first delay posted wins and a later quick request cannot
        // shorten a pending 3000 ms. PARKED is checked before quick: quick=true with a parked call
        // gives 800 ms.
        if (!CallUtils.isOnCallState()) {
            int msgType = HandlerMsg.FINISH_SCREEN.ordinal();

            if (!mHandler.hasMessages(msgType)) {
                int durationToFinish = 3000;
                if (Receiver.getCallEndReason() == Receiver.CallEndState.PARKED) {
                    durationToFinish = 800;
                } else if (quick) {
                    durationToFinish = 500;
                } else if (Receiver.getCallEndReason() == Receiver.CallEndState.NORMAL) {
                    // 何もしない
                }

                mHandler.sendEmptyMessageDelayed(msgType, durationToFinish);
            }
        }
    }

    /**
     * このCallActivityを終了する
     */
    private void finishCallScreen() {
        // Does nothing during an active call. Otherwise it posts the 3000 ms backstop, releases
        // the listener slots and the proximity sensor, and, unless already finishing, starts the
        // optional end activity and then finishes.
        if (!CallUtils.isOnCallState()) {
            mHandler.sendEmptyMessageDelayed(HandlerMsg.FORCE_FINISH_SCREEN.ordinal(), 3000);

            if (equals(Receiver.listener_gcmincall)) {
                Receiver.listener_gcmincall = null;
                NotificationHandler.updateCallProgressNotification(CallConnectionManager.getMotCallUa());
            }
            if (equals(Receiver.listener_incall)) {
                Receiver.listener_incall = null;
            }
            if (equals(Receiver.listener_video)) {
                Receiver.listener_video = null;
            }

            if (mScreenGuard != null)
                mScreenGuard.unregisterSensor();

            if (!isFinishing()) {
                Intent endIntent = ExtAppUtils.Call.getCallEndActivityIntent();
                if (endIntent != null) {
                    // A failure to launch the end activity is swallowed so that finish() still
                    // runs.
                    try {
                        startActivity(endIntent);
                    } catch (Exception e) {
                        // nop.
                    }
                }
                finish();
            }
        }
    }
    // endregion

    // region:着信処理（応答・拒否）
    /**
     * 着信に応答する
     */
    private void answer() {
        // Stops the ring tone before the asynchronous answer starts; no result listener is passed,
        // so the outcome is not handled here.
        CallControlService.sendStopRingToneIntent();
        CallUtils.answerCallAsync(CallConnectionManager.getMotCallUa(), null);
    }

    /**
     * コールをキャンセルする
     */
    private void cancel() {
        // Returns early during the enable delay. Otherwise the pending enable message is dropped,
        // since the flag is already set.
        if (!isEnabledCancelCall()) return;

        removeHandlerMsg(HandlerMsg.ENABLE_CANCEL_CALL);

        if (CallConnectionManager.getMotCall() != null) {
            // When a call object exists, its tones are stopped and it is marked DISCONNECTED
            // before the asynchronous cancel, so the call state shows the hang-up at once.
            CallControlService.sendStopRingToneIntent();
            CallControlService.sendStopWarningToneIntent();
            CallConnectionManager.setMotCallState(Call.State.DISCONNECTED, -1);
        }
        CallUtils.cancelCallAsync(CallConnectionManager.getMotCallUa(), new ResultListener<Void>() {
            @Override
            public void onResultsSucceded(Void communicationResult) {
                // A success posts the forced reject after 3000 ms as a fallback and asks for a
                // quick finish. A failure posts only the fallback.
                mHandler.sendEmptyMessageDelayed(HandlerMsg.FORCE_REJECT_CALL.ordinal(), 3000);
                setFinishCallScreenDelayed(true);
            }
            @Override
            public void onResultsFail(Exception e) {
                mHandler.sendEmptyMessageDelayed(HandlerMsg.FORCE_REJECT_CALL.ordinal(), 3000);
            }
        });
    }

    /**
     * 着信を拒否する
     * 強制の場合はすぐに画面を終了し、そうでない場合は終了遅延を行う
     */
    private void reject(boolean force) {
        CallControlService.sendStopRingToneIntent();
        // The user agent is captured once, so the callback acts on the same agent even if the
        // current call changes while the hangup runs.
        final UserAgent ua = CallConnectionManager.getMotCallUa();
        CallUtils.hangupCallAsync(ua, new ResultListener<Boolean>() {
            @Override
            public void onResultsSucceded(Boolean success) {
                if (success != null && success) {
                    if (force) {
                        // A forced reject sets the user agent idle through Receiver and closes the
                        // screen without delay; a normal reject uses the short finish delay.
                        Receiver.onState(ua, UserAgent.UA_STATE_IDLE, null);
                        finishCallScreen();
                    } else {
                        setFinishCallScreenDelayed(true);
                    }
                } else {
                    // A failed forced hangup makes the user agent call listen(); the failure
                    // callback and a failed unforced hangup do nothing.
                    if (force && ua != null) {
                        ua.listen();
                    }
                }
            }
            @Override
            public void onResultsFail(Exception e) {
            }
        });
    }
    // endregion

    // region:通話時間カウンター
    private void startCallDurationTimer() {
        final Call call = CallConnectionManager.getMotCall();
        if (call != null && mCmElapsedTime != null) {
            // The Chronometer counts from the call's base, so the time shown covers the whole
            // call, not only the time since this screen resumed.
            mCmElapsedTime.setBase(call.base);
            mCmElapsedTime.start();
            mCmElapsedTime.setVisibility(View.VISIBLE);
        }
    }

    private void stopCallDurationTimer() {
        final Call call = CallConnectionManager.getMotCall();
        // The base is set again and the clock stopped only when the call has a nonzero base, so a
        // call that never connected leaves the clock untouched.
        if (call != null && mCmElapsedTime != null && 0 != call.base) {
            mCmElapsedTime.setBase(call.base);
            mCmElapsedTime.stop();
        }
    }

    /**
     * ダイヤルパッドの表示・非表示を設定する
     * @param open 開く場合はtrue, 閉じる場合はfalse
     */
    private void openDialpad(boolean open) {
        final Animation anim = mDialpadView.getAnimation();
        if (open) {
            // Opens when the pad is hidden or while a hide is still running. For example, pressing
            // the button during the 150 ms hide resets that animation and slides the pad back in.
            if (!mDialpadView.isShown() || mAnimHideDialpad.equals(anim)) {
                if (anim != null) anim.reset();
                mDialpadView.setVisibility(View.VISIBLE);
                mDialpadView.startAnimation(mAnimShowDialpad);
            }
        } else {
            // Closes when the pad is shown or while a show is still running, and clears the typed
            // digits before the slide-out starts.
            if (mDialpadView.isShown() || mAnimShowDialpad.equals(anim)) {
                if (anim != null) anim.reset();
                mDialpadView.clearTelnumText();
                mDialpadView.startAnimation(mAnimHideDialpad);
            }
        }
    }

    private void sendDtmf(char c) {
        if (DTMF_MAP.containsKey(c)) {
            // Sends the tone for the current user agent and then echoes the same character in the
            // dialpad's number field.
            CallUtils.sendDtmf(CallConnectionManager.getMotCallUa(), c);
            mDialpadView.addTelnumText(c);
        }
    }
    // endregion

    // region:カスタマイズ
    private void showPushInfo(Intent intent) {
    }

    private void showMotPrivateHeadersInfo(String callerNum,
            String tenantCode, String userInfo, String calledName,
            String calledParam) {
    }
    // endregion

    // region:実装 : SipdroidListener
    @Override
    public void showVolume(int level) {
    }
    // endregion

    // region:実装 : InCallScreenListener
    @Override
    public void showVideoView() {
    }

    @Override
    public void setEnabledCancelCall(boolean enabled) {
        // Set by the ENABLE_CANCEL_CALL timer or by an outside caller through the listener
        // interface; cancel() reads it to decide whether to proceed.
        mIsEnableCancelCall = enabled;
    }

    @Override
    public void setCallPeerUpdatable(boolean updatable) {
    }

    @Override
    public void onHangup() {
    }

    @Override
    public void answerCall() {
        // Posts instead of answering directly, so the answer runs on the handler's thread and the
        // state check is done when the message is handled.
        mHandler.sendEmptyMessage(HandlerMsg.ANSWER_CALL.ordinal());
    }

    @Override
    public void rejectCall() {
        // Goes through the handler as well, so the REJECT_CALL case can check the state again
        // before it cancels.
        mHandler.sendEmptyMessage(HandlerMsg.REJECT_CALL.ordinal());
    }

    @Override
    public void setSpeakerBtn(int visibility) {
    }

    @Override
    public void setTransferButton(int visibility) {
    }

    @Override
    public void setTargetNumber(String number) {
    }

    @Override
    public void setPark(int keyNo, int status) {
    }

    @Override
    public void setPark(String parkNo, int status) {
    }

    @Override
    public void lineKeysOff() {
    }

    @Override
    public void showDialog(Dialog dialog) {
    }

    @Override
    public void resetSlidingDrawers() {
    }

    @Override
    public void lockOff() {
    }
    // endregion

    private boolean isEnabledCancelCall() {
        return mIsEnableCancelCall;
    }
}
