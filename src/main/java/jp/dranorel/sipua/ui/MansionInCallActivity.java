/*
 * Runs the incoming-call screen for a visitor call that arrives either as a push notification or
 * as a ringing SIP connection, and lets the user answer it as a video or voice call, reject it,
 * open an entrance door, or mark themselves absent. onCreate binds the views and sets up a WebView
 * that joins a video session through VideoImpl. onStart and onResume then fill in the caller
 * details, from the push intent extras or from the current connection, and start the ringtone. The
 * buttons lead to answerCall, rejectCall and ignoreVisitor. Every ending path goes through
 * moveBack or onCallEnded, which send a call-ended broadcast and finish, with a delayed
 * MSG_FORCE_FINISH on mHandler as a fallback. The static Receiver listener slots are shared with
 * other screens, so this activity clears a slot only while it still holds this instance.
 */
package jp.dranorel.sipua.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Random;

import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.alrinor.Utility;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.dialog.EntranceUnlockDialog;
import jp.dranorel.dialog.SslAlertDialog;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.openvidu.Interface.VideoImpl;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.phone.Call;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.CallerInfo;
import jp.dranorel.sipua.phone.Connection;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.smartentrance.EntranceData;

/**
 * Besides the screen, it is the callback target for Receiver and for the local call-state
 * broadcasts, so many of its public methods run when state changes elsewhere, not only on user
 * input.
 */
public class MansionInCallActivity extends BaseFragmentActivity
        implements SipdroidListener, InCallScreenListener, View.OnClickListener,
                LocalBroadcastReceiver.CallStateChangeListener,
                LocalBroadcastReceiver.UpdateCallScreenListener {
    public static final String TAG = "MansionInCallActivity";

    private TextView mTvPeerName;
    private TextView mTvPeerNumber;
    private TextView mTvPeerLabel;
    private TextView mTvCallState;
    private TextView mTvArrivalDisplay;
    private Chronometer mClElapsedTime;
    private CallScreen.CallQualityView mTvCallQuality;

    private Button mBtnCall;
    private View mBtnUnlock;
    private View mBtnAbsence;

    /**
     * Set to true by any button press, answer or reject. Reset to false on each onResume of a push
     * call.
     */
    private boolean isAnswered = false;

    /**
     * Created once and acquired in each onStart, then released in onStop if held, so acquires and
     * releases stay paired across restarts.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Error dialog shown when a push answer fails in call(). onResume cancels it if it is still
     * showing, so it does not survive a return to the screen.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * Becomes true two seconds after onStart through MSG_ENABLE_SEND_CANCEL. Until then,
     * isEnabledCancelCall blocks cancelling an outgoing call.
     */
    private boolean mEnabledCancelCall;

    private ProximityScreenGuard mScreenGuard;
    /**
     * Snapshot of the current push call's data from PushCallManager. It is reread in both onCreate
     * and onStart, because the pending push can change while the activity is stopped.
     */
    private Bundle mPushInfo;
    /**
     * Pickup number of the push this screen belongs to. isPushIncoming compares it with
     * PushCallManager's current pickup number to tell whether this screen still matches the live
     * push.
     */
    private String mPickupNum;
    /**
     * Set only by showPushInfo, from the profile of the UA that received the call. It is used to
     * strip the tenant code from displayed numbers.
     */
    private String mTenantCode;
    /**
     * Result of the latest caller lookup. mTargetTelNum is the key the unlock button uses to find
     * entrance data.
     */
    private String mTargetName, mTargetTelNum, mLabel;
    /**
     * Button backgrounds built in onCreate from theme colors. The call button starts with the
     * answer drawable and switches to the end drawable in onResume.
     */
    private Drawable BTNIMG_CALL_ANSWER;
    private Drawable BTNIMG_CALL_END;

    /**
     * Status-text colors taken from the theme, each falling back to a color resource when the
     * theme leaves that attribute unset.
     */
    private int COLOR_TEXT_BEFORE_ESTABLISHED;
    private int COLOR_TEXT_CONNECTED;
    private int COLOR_TEXT_ENDED;
    private int COLOR_TEXT_ON_HOLD;
    private int COLOR_TEXT_PARK_HOLD;

    /**
     * What codes for mHandler. Senders of MSG_UPDATE_CALL_STATE pack a Call.State ordinal in arg1
     * and a CallEndState ordinal in arg2.
     */
    private static final int MSG_UPDATE_CALL_STATE = 3;
    private static final int MSG_ANSWER = 1;
    private static final int MSG_BACK = 4;
    private static final int MSG_SHOW_VIDEO = 5;
    private static final int MSG_ENABLE_SEND_CANCEL = 6;
    private static final int MSG_FORCE_REJECT = 7;
    private static final int MSG_RESET_DRAWERS = 8;
    private static final int MSG_FORCE_FINISH = 9;

    /**
     * Hosts the video-session page. setupViews sets it up, and onDestroy tears it down and nulls
     * it.
     */
    private WebView mWebView;
    /**
     * Participant name generated again each time a page finishes loading.
     */
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before isPushIncoming is first used below, because that check depends on
        // mPickupNum.
        mPushInfo = PushCallManager.getCurrentPushCallInfo();
        if (mPushInfo != null)
            mPickupNum = mPushInfo.getString("pickup");
        LogUtils.put("SIP", "Activity.onCreate (isPush? "+isPushIncoming()+") ###########");

        // start with InCall view
        if (isPushIncoming()) {
            // A push call registers this activity as the push in-call listener and resets the push
            // progress to IDLE before the notification is refreshed.
            Receiver.listener_gcmincall = this;

            PushCallManager.setProgressState(PushCallManager.ProgressState.IDLE);
            NotificationHandler.updateCallProgressNotification(
                    CallConnectionManager.getMotCallUa());
        }
        else {
            // For a SIP-driven call, this instance drops any push-listener slot it held. It claims
            // the in-call slot only if no other screen holds it.
            if (equals(Receiver.listener_gcmincall)) {
                Receiver.listener_gcmincall = null;
            }
            if (Receiver.listener_incall == null) {
                Receiver.listener_incall = this;
            }
        }
        setContentView(R.layout.incall_mansion);
        setupViews();

        // bind view components
        mTvPeerName = findViewById(R.id.callPeerName);
        mTvPeerNumber = findViewById(R.id.callPeerNumber);
        mTvPeerLabel = findViewById(R.id.callPeerLabel);
        mTvCallState = findViewById(R.id.callStat);
        mTvArrivalDisplay = findViewById(R.id.arrivalDisplay);
        mClElapsedTime    = findViewById(R.id.elapsedTime);
        mTvCallQuality = findViewById(R.id.callQuality);

        mBtnCall = findViewById(R.id.btnCall);
        mBtnUnlock = findViewById(R.id.menu_unlock);
        mBtnAbsence = findViewById(R.id.menu_absence);

        // init view components
        mScreenGuard = findViewById(R.id.screenGuard);

        mClElapsedTime.setVisibility(View.INVISIBLE);

        // Colors come from the CustomTheme styled attributes by index. Each getColor here returns
        // 0 when the attribute is missing, except the text colors further down, which fall back to
        // resources.
        TypedArray a = obtainStyledAttributes(null,
                R.styleable.CustomTheme);
        int bgColor1 = a.getColor(338, 0);
        int bgColor2 = a.getColor(336, 0);
        int opt1 = a.getColor(337, 0);

        DranoRelApp.setViewBackground(mBtnUnlock,
                new RoundRectSelectorDrawable(bgColor1, bgColor2, opt1, 15f));
        DranoRelApp.setViewBackground(mBtnAbsence,
                new RoundRectSelectorDrawable(bgColor1, bgColor2, opt1, 15f));

        int colorAnswer1 = a.getColor(85, 0);
        int colorAnswer2 = a.getColor(84, 0);
        BTNIMG_CALL_ANSWER = new RoundRectSelectorDrawable(
                colorAnswer1, colorAnswer2, opt1, 5f);

        int colorEnd1 = a.getColor(87, 0);
        int colorEnd2 = a.getColor(86, 0);
        BTNIMG_CALL_END = new RoundRectSelectorDrawable(
                colorEnd1, colorEnd2, opt1, 5f);

        // Each status color takes the theme value first and the named color resource second.
        COLOR_TEXT_BEFORE_ESTABLISHED = a.getColor(95,
                ContextCompat.getColor(this, R.color.incall_textBeforeEstablished));
        COLOR_TEXT_CONNECTED = a.getColor(96,
                ContextCompat.getColor(this, R.color.incall_textConnected));
        COLOR_TEXT_ENDED = a.getColor(97,
                ContextCompat.getColor(this, R.color.incall_textEnded));
        COLOR_TEXT_ON_HOLD = a.getColor(98,
                ContextCompat.getColor(this, R.color.incall_textOnHold));
        COLOR_TEXT_PARK_HOLD = a.getColor(99,
                ContextCompat.getColor(this, R.color.incall_textParkHold));
        // Recycled only after the last read, because reading from a recycled TypedArray throws.
        a.recycle();

        DranoRelApp.setViewBackground(mBtnCall, BTNIMG_CALL_ANSWER);

        mBtnCall.setOnClickListener(this);
        mBtnUnlock.setOnClickListener(this);
        mBtnAbsence.setOnClickListener(this);
    }

    /**
     * Sets up the WebView that loads the video page. The video session is joined from
     * onPageFinished, not here.
     */
    private void setupViews() {
        // Webview Setting initialize
        // OpenVidu
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();

        // JavaScript, DOM storage and file-URL access are turned on for the page that VideoImpl
        // drives.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            // WebView keeps the load pending until the handler given to SslAlertDialog is told to
            // proceed or cancel.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                SslAlertDialog dialog = new SslAlertDialog(handler, MansionInCallActivity.this);
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.e("URL", "URL: " + request);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                name = createRoomName();
                if (CallUtils.isOnCallState()) {
                    VideoImpl.getInstance(mWebView).changeUrlServer("https://video.example:4443");
                    VideoImpl.getInstance(mWebView).joinSession("Office12", name, false, true, false);
                    VideoImpl.getInstance(mWebView).onOffAudio();
                }
            }
        });

        // Grants every resource the page asks for, such as camera or microphone, without a prompt.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        });

        // Lets VideoImpl lay out its views on this WebView right after the clients are attached.
        VideoImpl.getInstance(mWebView).setLayout();
    }

    private void videoJoinSession() {
        createRoomName();
    }

    public String createRoom() {
        Random rand = new Random();
        String rand_int = String.valueOf(rand.nextInt(99) + 001);
        return "Office" + rand_int;
    }

    /**
     * nextInt(99) returns 0 to 98, and adding 001 (the integer 1) gives 1 to 99, so 0 becomes
     * "Participant1" and 98 becomes "Participant99". Values are not unique across calls.
     */
    public String createRoomName() {
        Random rand = new Random();
        String rand_int = String.valueOf(rand.nextInt(99) + 001);
        return "Participant" + rand_int;
    }

    @Override
    protected void onStart() {
    	LogUtils.put("SIP", "----- onStart");
        super.onStart();

        // Reread here because a restarted activity may belong to a newer push than the one seen in
        // onCreate.
        mPushInfo = PushCallManager.getCurrentPushCallInfo();
        if (mPushInfo != null)
            mPickupNum = mPushInfo.getString("pickup");

        // An empty pickup number, or one PushCallManager already marked canceled, means the push
        // ended before this screen came up, so the end-of-call path starts right away.
        if (TextUtils.isEmpty(mPickupNum) || PushCallManager.isPickupStateCanceled(mPickupNum)) {
            // already canceled
            onCallEnded();
        }

        // set for display layout
        Window window = getWindow();
        // Goes full screen and ignores cheek presses while the call screen is visible. onStop
        // reverses both flags.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        unlockScreen();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired,
        // not just keeps it on.
        if (mWakeLock == null) {
        	final int LEVEL_AND_FLAGS = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
        								| PowerManager.ACQUIRE_CAUSES_WAKEUP;
            mWakeLock = pm.newWakeLock(LEVEL_AND_FLAGS, GlobalParam.APP_NAME + ":MansionInCall");
        }
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }

        // Rings only for a matching push or while the SIP UA is in the incoming-call state.
        // onStop, onDestroy and several end paths send the stop intent.
        if (isPushIncoming() || CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL)) {
            CallControlService.sendStartRingToneIntent(Receiver.getSipRingtone());
        }

        setMoveBackDelayed();
        // Starts the two-second window in which isEnabledCancelCall refuses to cancel an outgoing
        // call.
        mHandler.sendEmptyMessageDelayed(MSG_ENABLE_SEND_CANCEL, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drops a leftover error dialog from an earlier failed answer attempt.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.cancel();
            mAlertDialog = null;
        }

        // A push call takes its caller details from the launching intent's extras rather than from
        // a SIP connection.
        if (isPushIncoming()) {
            isAnswered = false;
            showPushInfo(getIntent());
        }
        else {
            Connection conn = CallConnectionManager.getMotCallConn();

            // Arrival-number display is only set up for an incoming connection. If the engine is
            // gone, onResume returns early and skips the state handling below.
            if (conn != null && conn.isIncoming()) {
                if (Receiver.engine() == null) {
                    return;
                }

                String sipUri = CallConnectionManager.getMotCallPXCalledPartyId();
                String reqNum = (sipUri != null) ? Utility.getNumberFromSipUri(sipUri) : null;

                CallConnectionManager.getMotCallPXUserInfo();

                UserAgentProfile uaProfile = CallConnectionManager.getMotCallUaProfile();
                String myNum = (uaProfile != null) ? uaProfile.username : null;

                // Hides the arrival line when the setting is off, the called number is empty, or
                // it equals this account's own username. For example, a call to the user's own
                // number shows no arrival line.
                if (!MotSettings.Phone.isShownArrivalNumber() || TextUtils.isEmpty(reqNum)
                        || reqNum.equals(myNum)) {
                    mTvArrivalDisplay.setVisibility(View.GONE);
                } else {
                    setArrivalNumber(reqNum, mTenantCode);
                }
            }

            // The raw UA state picks the screen update: state 0 leaves the session and goes back
            // unless a MSG_BACK is already queued, states 1 and 2 hide the timer, and state 3
            // stops the ringtone and turns the call button into an end-call button.
            int uaState = CallConnectionManager.getMotCallUaState();
            switch (uaState) {
                case 0:
                    if (!mHandler.hasMessages(MSG_BACK)) {
                        moveBack();
                    }
                    VideoImpl.getInstance(mWebView).leaveSession();
                    CallControlService.sendStopRingToneIntent();
                    break;
                case 1:
                case 2:
            		mClElapsedTime.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    CallControlService.sendStopRingToneIntent();

                    mBtnCall.setText(R.string.fixedincall_end_call);
                    DranoRelApp.setViewBackground(mBtnCall, BTNIMG_CALL_END);
                    break;
            }

            // Redraws the status text and timer from the current call whatever the switch above
            // did.
            displayCallStatus(CallConnectionManager.getMotCall());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only an idle, non-push call updates its ended status here and may show the media-failure
        // toast.
        if (CallConnectionManager.getMotCallUaState() == UserAgent.UA_STATE_IDLE
                && !isPushIncoming()) {
            displayCallStatus(CallConnectionManager.getMotCall());

            // when media failed, show message
            if (Receiver.getCallEndReason() == Receiver.CallEndState.MEDIA_FAILED) {
                // The call-end reason is reset to NORMAL right after the toast, so the toast shows
                // once per failure.
                DranoRelApp.showCustomToast(getString(R.string.media_failed,
                        "000"), Toast.LENGTH_LONG);
                Receiver.setCallEndReason(Receiver.CallEndState.NORMAL);
            }

            setMoveBackDelayed();
        }
    }

    @Override
    protected void onStop() {
    	super.onStop();

        // Leaves the video session each time the screen stops, even if the call goes on.
        VideoImpl.getInstance(mWebView).leaveSession();

        // Once the UA is idle, the screen gives up its Receiver listener slots and finishes. A
        // call that is still live keeps them for when the screen comes back.
        if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
            if (equals(Receiver.listener_incall)) {
                Receiver.listener_incall = null;
            }
            if (equals(Receiver.listener_video)) {
                Receiver.listener_video = null;
            }
            finish();
        }
        CallControlService.sendStopRingToneIntent();

    	// Balances the acquire in onStart. The isHeld check avoids a release without an acquire.
    	if (mWakeLock != null && mWakeLock.isHeld()) {
    	    mWakeLock.release();
    	}
    	reenableKeyguard();

        // Restores the window flags that onStart changed.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                          WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.clearHistory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // clean service
        CallControlService.sendStopRingToneIntent();

        // Cancels the delayed fallback finish so it cannot fire for a destroyed activity.
        mHandler.removeMessages(MSG_FORCE_FINISH);

        // Each slot is cleared only if it still points to this instance, so a newer screen's
        // registration is left in place.
        if (equals(Receiver.listener_gcmincall)) {
            Receiver.listener_gcmincall = null;

            NotificationHandler.updateCallProgressNotification(
                    CallConnectionManager.getMotCallUa());
        }
        if (equals(Receiver.listener_incall)) {
            Receiver.listener_incall = null;
        }
        if (equals(Receiver.listener_video)) {
            Receiver.listener_video = null;
        }

        // Stops the proximity sensor, which moveBack may already have done.
        mScreenGuard.unregisterSensor();

        if (mWebView != null) {
            mWebView.stopLoading();
            // Clients are detached before destroy, so no page callback reaches this activity
            // during teardown.
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Incalling Key Push.
		if (isPushIncoming()) {
			// Key handling only applies while this screen matches the live push; otherwise events
			// go straight to the default dispatch.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Back is swallowed, so the user cannot leave a ringing push call with the back
                // key.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_CALL) {
                    // CALL and MENU answer after 500 ms through MSG_ANSWER, and the handler checks
                    // again that the call is still incoming before answering.
                    mHandler.sendEmptyMessageDelayed(MSG_ANSWER, 500);
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                        keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // Volume keys stop the ringtone on key down and are swallowed on key up, so
                    // the stream volume does not change.
                    CallControlService.sendStopRingToneIntent();
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    mHandler.sendEmptyMessageDelayed(MSG_ANSWER, 500);
                    return true;
                }
            }
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // 절전 해제, 음량 조정
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void setMoveBackDelayed() {
        if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)
                && !isPushIncoming()) {

            if (Receiver.getCallEndReason() != Receiver.CallEndState.PARKED && !isAnswered) {
                if (Receiver.getCallEndReason() == Receiver.CallEndState.NORMAL) {
                }
            }

            if (!mHandler.hasMessages(MSG_BACK)) {
            }
        }
    }

    /**
     * Runs on the thread that created the activity, the main thread, so every message branch can
     * touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ENABLE_SEND_CANCEL:
                    setEnabledCancelCall(true);
                    break;
                case MSG_UPDATE_CALL_STATE:
                    // Turns the two ordinals packed by the sender back into enum values and
                    // records the end reason before choosing a color.
                    Call.State call_state = Call.State.fromOrdinal(msg.arg1);
                    Receiver.CallEndState cancel_reason = Receiver.CallEndState.fromOrdinal(msg.arg2);
                    Receiver.setCallEndReason(cancel_reason);

                    String status = CallScreen.getCallStateString(call_state);
                    // DISCONNECTED with PARKED uses the park-hold color, DISCONNECTED for any
                    // other reason uses the ended color, and every other state uses the connected
                    // color.
                    int state_color = (call_state == Call.State.DISCONNECTED) ?
                            ((cancel_reason == Receiver.CallEndState.PARKED) ?
                                    COLOR_TEXT_PARK_HOLD : COLOR_TEXT_ENDED)
                            : COLOR_TEXT_CONNECTED;

                    mTvCallState.setTextColor(state_color);
                    mTvCallState.setText(status);
                    break;
                case MSG_BACK:
                    moveBack();
                    break;
                case MSG_ANSWER:
                    // Rechecked at delivery because the call may have been answered or ended
                    // during the 500 ms delay.
                    if (CallUtils.isIncomingState()) {
                        answerCall();
                    }
                    break;
                case MSG_FORCE_REJECT:
                    force_reject();
                    break;
                case MSG_FORCE_FINISH:
                    LogUtils.put("SIP", "######## .... force finish(isFinish? "+ isFinishing() +")");
                    // Fallback finish posted by moveBack and onCallEnded three seconds ahead; it
                    // does nothing if the broadcast callback already finished the activity.
                    if (!isFinishing()) {
                        finish();
                    }
            }
        }
    };

    /**
     * True only when PushCallManager is in the incoming state and its current pickup number equals
     * this screen's non-empty mPickupNum. A screen left over from an earlier push therefore gets
     * false.
     */
    private boolean isPushIncoming() {
        return PushCallManager.isMotCallIncomingState()
                && !TextUtils.isEmpty(mPickupNum)
                && mPickupNum.equals(PushCallManager.getCurrentPickupNum());
    }

    /**
     * Reads the push fields from the intent extras, sets the tenant code and the arrival line,
     * then starts the caller lookup.
     */
    private void showPushInfo(Intent intent) {
        String type = intent.getStringExtra("type");
        String fromNum = intent.getStringExtra("fr");
        String toNum = intent.getStringExtra("to");
        String callId = intent.getStringExtra("callid");
        String timestamp = intent.getStringExtra("timestamp");

        String useVideo = intent.getStringExtra("video");
        boolean isIncomingVideo = "1".equals(useVideo);
        String peerNum = intent.getStringExtra("pcpi");
        String userInfo = intent.getStringExtra("pxui");
        String machineName = intent.getStringExtra("pxen");

        TextUtils.isEmpty(userInfo);

        // The receiving UA is found by the called number. Its profile supplies the tenant code,
        // which is stripped from the caller number before display.
        UserAgent ua = Receiver.engine().getActiveUa(toNum);
        UserAgentProfile uaProfile = (ua != null) ? ua.getUaProfile() : null;
        mTenantCode = (uaProfile != null) ? uaProfile.tenantCode : null;
        fromNum = Receiver.removeTenantCode(fromNum, mTenantCode);

        // Same hide rule as onResume, except here a peer number equal to the called number hides
        // the line.
        if (!MotSettings.Phone.isShownArrivalNumber() || TextUtils.isEmpty(peerNum)
                || peerNum.equals(toNum)) {
            mTvArrivalDisplay.setVisibility(View.GONE);
        } else {
            setArrivalNumber(peerNum, mTenantCode);
        }

        // Caller name resolution runs through the CTI headers first and the contact lookup second,
        // as done in setCtiUserInfo.
        setCtiUserInfo(fromNum, mTenantCode, userInfo, machineName);
    }

    /**
     * Shows the number at once, then replaces it with a name when the async lookup finds one.
     */
    private void setArrivalNumber(String arrivalNum, String packageName) {
        arrivalNum = Receiver.removeTenantCode(arrivalNum, mTenantCode);

        // Tenant code is already removed, so a number stored with its tenant prefix shows without
        // it.
        mTvArrivalDisplay.setText(getString(R.string.call_arrival, arrivalNum));
        mTvArrivalDisplay.setVisibility(View.VISIBLE);

        PhoneLookupUtils.getContactAsync(this, Uri.encode(arrivalNum),
                new PhoneLookupUtils.OnLookupCompleteListener() {
            public void onLookupComplete(String number, Cursor cursor) {
                // Name priority is the service display name first, then the first contact row's
                // display name, then the number itself.
                String name = PhoneLookupUtils.getServiceDisplayName(number);
                if (TextUtils.isEmpty(name)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndexOrThrow(
                                PhoneLookup.DISPLAY_NAME));
                    }
                }

                // The callback owns the cursor and closes it whether or not a row was read.
                if (cursor != null) {
                    cursor.close();
                }

                if (TextUtils.isEmpty(name)) {
                    name = number;
                }

                mTvArrivalDisplay.setText(getString(R.string.call_arrival, name));
                mTvArrivalDisplay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Decides whether the CTI headers already give a display name or whether a contact lookup is
     * needed, and shows what is known at once.
     */
    private void setCtiUserInfo(String peerNum, String packageName,
            String userInfo, String machineName) {
        String displayName = null;
        boolean needDB = false;

        // With either header present, getPxHeadersInfo returns a display name and a possibly
        // rewritten number. The database is consulted only if that name comes back empty.
        if (!TextUtils.isEmpty(userInfo) || !TextUtils.isEmpty(machineName)) {
            Pair<String, String> headerInfo = CallScreen.getPxHeadersInfo(
                    peerNum, packageName, userInfo, machineName);

            displayName = headerInfo.first;
            peerNum = headerInfo.second;
            needDB = TextUtils.isEmpty(displayName);
        }
        else {
            // With neither header present, the contact lookup is always needed.
            needDB = true;
        }

        mTargetName = displayName;
        mTargetTelNum = peerNum;
        mLabel = null;

        // A header display name is shown right away with the number under it and no label.
        if (!TextUtils.isEmpty(displayName)) {
            mTvPeerName.setText(displayName);
            mTvPeerLabel.setVisibility(View.INVISIBLE);
            mTvPeerNumber.setText(peerNum);
            mTvPeerNumber.setVisibility(View.VISIBLE);
        } else {
            // Without a name, the shared listener is run at once with a null cursor, so the
            // number, a service name or the anonymous text appears before the async lookup ends.
            phoneLookupListener.onLookupComplete(peerNum, null);
        }
        // For example, with both headers empty the number shows at once, then this async lookup
        // may replace it with a contact name and label.
        if (needDB) {
            PhoneLookupUtils.getContactAsync(this, peerNum, phoneLookupListener);
        }
    }

    /**
     * Shared by the synchronous first pass in setCtiUserInfo and the async contact lookup. It
     * resolves a name and label, saves them as the current caller info and updates the peer views.
     */
    private PhoneLookupUtils.OnLookupCompleteListener phoneLookupListener
            = new PhoneLookupUtils.OnLookupCompleteListener() {
        public void onLookupComplete(String number, Cursor cursor) {
            String name = PhoneLookupUtils.getServiceDisplayName(number);
            String phoneLabel = null;

            // A service display name wins and is saved as caller info without a label.
            if (!TextUtils.isEmpty(name)) {
                PushCallManager.setCurrentCallerInfo(new CallerInfo(
                        number, name, null, null, false, PhoneLookupUtils.InfoSource.CONTACTS));
            } else if ("anonymous"
                    .equalsIgnoreCase(number)) {
                // An "anonymous" number, in any letter case, shows the localized anonymous text
                // instead of a contact name.
                name = getString(R.string.anonymous);
                PushCallManager.setCurrentCallerInfo(new CallerInfo(
                        number, name, null, null, false, PhoneLookupUtils.InfoSource.CONTACTS));
            } else {
                // Only the first contact row is used. A null or empty cursor leaves name null, so
                // the number is shown instead.
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndexOrThrow(
                            PhoneLookup.DISPLAY_NAME));

                    // The label is built only when the cursor has both TYPE and LABEL columns,
                    // because getColumnIndexOrThrow would throw otherwise.
                    if (cursor.getColumnIndex(PhoneLookup.TYPE) >= 0
                            && cursor.getColumnIndex(PhoneLookup.LABEL) >= 0) {
                        int type = cursor.getInt(cursor.getColumnIndexOrThrow(
                                PhoneLookup.TYPE));
                        String label = cursor.getString(cursor.getColumnIndexOrThrow(
                                PhoneLookup.LABEL));

                        CharSequence labelSq = ContactsContract.CommonDataKinds
                                .Phone.getTypeLabel(getResources(), type, label);
                        if (labelSq != null) {
                            phoneLabel = labelSq.toString();
                        }
                    }

                    // Caller info is built from the same cursor before the close below, because it
                    // reads the current row.
                    PushCallManager.setCurrentCallerInfo(CallerInfo
                            .getCallerInfo(getApplicationContext(),
                            null, cursor));
                }
            }

            // Closed here for both the null-cursor first pass and the real lookup result.
            if (cursor != null) {
                cursor.close();
            }

            // The resolved name, number and label are saved even when the name is null, so the
            // unlock button always uses the latest number.
            mTargetName = name;
            mTargetTelNum = number;
            mLabel = phoneLabel;
            // With a name, the name, the optional label and the number each get their own view.
            if (!TextUtils.isEmpty(name)) {
                mTvPeerName.setText(name);

                if (!TextUtils.isEmpty(phoneLabel)) {
                    mTvPeerLabel.setText(phoneLabel);
                    mTvPeerLabel.setVisibility(View.VISIBLE);
                } else {
                    mTvPeerLabel.setVisibility(View.INVISIBLE);
                }

                mTvPeerNumber.setText(number);
                mTvPeerNumber.setVisibility(View.VISIBLE);
            } else {
                // Without a name, the number takes the name slot and the number and label views
                // are hidden.
                mTvPeerName.setText(number);

                mTvPeerNumber.setVisibility(View.INVISIBLE);
                mTvPeerLabel.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Does nothing for a null call. Otherwise it updates the status text and timer, then passes
     * the earliest connection's caller info, or null when there is no connection.
     */
    private void displayCallStatus(Call call) {
        if (call == null) {
            return;
        }

        updateCallStatusDisplay(call);

        // label, number
        final Connection conn = call.getEarliestConnection();

        if (conn == null) {
            updateDisplayForPerson(null, false, false, call);
        } else {
            updateDisplayForPerson(conn.getCallerInfo(), false, false, call);
        }
    }

    /**
     * Picks the status color and timer behavior from the call state.
     */
    private void updateCallStatusDisplay(Call call) {
        String status = CallScreen.getCallStateString(call.getState());
        boolean parked = false;

        int color;
        switch (call.getState()) {
            case ACTIVE:
            case HOLDING:
                // Active and held calls run the chronometer from the call's base time.
                startTimer(call);

                mTvCallState.setText(status);
                mTvCallState.setTextColor(COLOR_TEXT_CONNECTED);
                break;
            case INCOMING:
            case DIALING:
                color = COLOR_TEXT_BEFORE_ESTABLISHED;
                mTvCallState.setTextColor(color);
                mTvCallState.setText(status);
                break;
            // The park-hold color is used only when the recorded end reason is PARKED.
            case DISCONNECTED:
                parked = (Receiver.getCallEndReason() == Receiver.CallEndState.PARKED);
                color = (parked) ? COLOR_TEXT_PARK_HOLD : COLOR_TEXT_ENDED;
                mTvCallState.setTextColor(color);
                mTvCallState.setText(status);

                stopTimer(call);
                // Set after stopTimer because stopTimer always applies the ended color, so a
                // parked call's timer ends up in the park-hold color.
                mClElapsedTime.setTextColor(color);
                break;
            default:
                mTvCallState.setText(status);
        }
    }

    /**
     * call.base is a Chronometer base in the elapsedRealtime timescale, so the displayed time
     * counts from that moment.
     */
    private void startTimer(Call call) {
        mClElapsedTime.setBase(call.base);
        mClElapsedTime.start();
        mClElapsedTime.setVisibility(View.VISIBLE);
    }

    private void stopTimer(Call call) {
        mClElapsedTime.setTextColor(COLOR_TEXT_ENDED);

        // A base of 0 means no connected time was recorded, so the timer is hidden rather than
        // showing a meaningless value.
        if (call.base != 0) {
            mClElapsedTime.setBase(call.base);
            // Starting then stopping right away redraws the text once with the elapsed time at
            // this moment and freezes it there.
            mClElapsedTime.start();
            mClElapsedTime.stop();
            mClElapsedTime.setVisibility(View.VISIBLE);
        } else {
            mClElapsedTime.setVisibility(View.INVISIBLE);
        }
    }

    private void pauseTimer(int status) {
        if (status != 4) {
            mClElapsedTime.stop();
        }
    }

    /**
     * Ends this screen: schedules a fallback finish, releases the listener slots and the sensor,
     * and finishes once the call-ended broadcast reports back.
     */
    private void moveBack() {
        // If the broadcast callback never arrives, MSG_FORCE_FINISH finishes the activity after
        // three seconds.
        Message msg = mHandler.obtainMessage(MSG_FORCE_FINISH);
        mHandler.sendMessageDelayed(msg, 3000L);

        // Leaving the push slot also refreshes the call-progress notification for the current UA.
        if (equals(Receiver.listener_gcmincall)) {
            Receiver.listener_gcmincall = null;

            NotificationHandler.updateCallProgressNotification(
                    CallConnectionManager.getMotCallUa());
        }
        if (equals(Receiver.listener_incall)) {
            Receiver.listener_incall = null;
        }
        if (equals(Receiver.listener_video)) {
            Receiver.listener_video = null;
        }

        // release the proximity sensor
        mScreenGuard.unregisterSensor();

        // Success and failure both finish, and isFinishing prevents a second finish after the
        // fallback message.
        ResultListener<Integer> listener = new ResultListener<Integer>() {
            public void onResultsSucceded(Integer result) {
                // Shows a name for RESULT_OK and RESULT_CANCELED in the log and the raw code
                // otherwise.
                Object sresult = (result == Activity.RESULT_OK)
                        ? "RESULT_OK"
                        : ((result == Activity.RESULT_CANCELED)
                        ? "RESULT_CANCELED"
                        : result);

                LogUtils.put("SIP", "......  send CallEndedBroadcast finished. resultCode=["
                        +sresult+ "], Activity isFinishing? " + isFinishing());

                if (!isFinishing()) {
                    finish();
                }
            }
            public void onResultsFail(Exception fail) {
                if (!isFinishing()) {
                    finish();
                }
            }
        };

        CallScreen.sendCallEndedBroadcast(Receiver.CallEndState.NORMAL, listener);
    }

    /**
     * Starts or answers a call to target and returns true only when a push answer succeeds. An
     * empty target returns false without changing the call type.
     */
    private boolean call(Receiver.CallType type, String target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        // The call type is recorded before the engine is used, so the answer path sees VIDEO or
        // VOICE.
        Receiver.setCallType(type);

        SipdroidEngine engine;
        int uaState = CallConnectionManager.getMotCallUaState();
        switch (uaState) {
            // UA state 0 answers the push through the engine, using the launching intent's extras.
            case 0:
                engine = Receiver.engine();
                if (engine.pushAnswerCall(target, getIntent().getExtras())) {
                    // On success the pickup is marked logged and canceled and the current pickup
                    // number is cleared. After this, isPushIncoming returns false for this screen.
                    PushCallManager.setPickupStateIsLogged(mPickupNum);
                    PushCallManager.clearCurrentPickupNum();
                    PushCallManager.setPickupStateCancel(mPickupNum);
                    return true;
                } else {
                    // On failure, the dialog shows the engine's error message with a title and
                    // icon from the theme.
                    TypedArray a = obtainStyledAttributes(null,
                            R.styleable.CustomTheme);
                    mAlertDialog = new AlertDialog.Builder(this)
                        .setMessage(engine.get_ErrorMes())
                        .setTitle(a.getString(2))
                        .setIcon(a.getDrawable(216))
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Cancelling the error dialog finishes the screen.
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).show();
                    a.recycle();
                }
                break;
            case 3:
            case 4:
                // start for phone call
                Intent intent = DranoRelApp.getMotCallScreenIntent();
                // UA states 3 and 4 hand the target to the main call screen as a VIEW intent and
                // still return false.
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("target_num", target);
                startActivity(intent);
                break;
            default:
        }
        return false;
    }

    /**
     * The whole button panel goes through this one handler, and any press sets isAnswered.
     */
    public void onClick(View v) {
        isAnswered = true;
    	if (v.equals(mBtnCall)) {
            // On the call button, UA state 1 answers, state 0 answers only for a matching push,
            // and any other state rejects.
            int state = CallConnectionManager.getMotCallUaState();
            switch (state) {
                case 1 :
                    answerCall();
                    break;
                case 0 :
                    if (isPushIncoming()) {
                        answerCall();
                    }
                    break;
                default :
                    rejectCall();
            }
    	} else if (v.equals(mBtnUnlock)) {
            // The unlock dialog opens only when the feature is on and entrance data exists for the
            // last looked-up number with a non-empty extension number.
            if (MotSettings.EntranceUnlock.isEnable()) {
                EntranceData entranceData =
                        MotSettings.EntranceUnlock.getEntranceData(mTargetTelNum);
                if (entranceData != null && !TextUtils.isEmpty(entranceData.getExtNum())) {
                    EntranceUnlockDialog.newInstance(entranceData, true)
                            .show(getSupportFragmentManager());
                }
            }
    	} else if (v.equals(mBtnAbsence)) {
            ignoreVisitor();
    	}
    }

    /**
     * Handles the absence button: places a background call, logs the push as a canceled call and
     * tears the screen down.
     */
    private void ignoreVisitor() {
        // The dial string is the pickup number with the fixed suffix, so pickup "5" dials
        // "5**180".
        String phoneNum = mPickupNum + "**180";
        SipdroidEngine engine = Receiver.engine();
        // The UA is chosen from the push extras, and the same UA is used for the background call
        // and both logs.
        final UserAgent ua = engine.getPushCallUa(getIntent().getExtras());

        CallUtils.behindCall(phoneNum, ua);

        Intent intent = getIntent();
        String from_num = intent.getStringExtra("fr");
        final String peer_num = Receiver.removeTenantCode(from_num, mTenantCode);
        String my_num = intent.getStringExtra("to");
        String pxui = intent.getStringExtra("pxui");
        String pxen = intent.getStringExtra("pxen");
        final String arrival_num = intent.getStringExtra("pcpi");

        // A non-empty pxui header marks the caller as external in both logs.
        final boolean isExternal = !TextUtils.isEmpty(pxui);
        // Call time is the push's incoming time for a matching push, otherwise the connection's
        // initial time, otherwise the current time.
        final long callTime = isPushIncoming() ? PushCallManager.getIncomingTime(mPickupNum)
                : (CallConnectionManager.getMotCallConn() != null)
                    ? CallConnectionManager.getMotCallConn().getInitialTime()
                    : System.currentTimeMillis();

        // The cancel log is saved either way; only the caller info is null when the lookup fails.
        ResultListener<CallerInfo> listener =
                new ResultListener<CallerInfo>() {
            @Override
            public void onResultsSucceded(CallerInfo info) {
                Receiver.saveCancelCallLog(ua, peer_num, arrival_num, null,
                        info, isExternal, callTime);
            }
            public void onResultsFail(Exception fail) {
                Receiver.saveCancelCallLog(ua, peer_num, arrival_num, null,
                        null, isExternal, callTime);
            }
        };
        CallerInfo.getCallerInfoAsync(peer_num, mTenantCode, pxui, pxen, listener);

        // Sends the incoming-call log alongside the local cancel log, with the same numbers and
        // UA.
        PhoneAppliManager.sendIncomingCallLogAsync(peer_num, my_num, arrival_num,
                isExternal, ua);

        // Runs the onStop teardown right away: it leaves the video session, stops the ringtone,
        // releases the wake lock and finishes if the UA is idle.
        onStop();
    }

    public void setEnabledCancelCall(boolean isEnabled) {
        mEnabledCancelCall = isEnabled;
    }

    /**
     * Returns false only while the UA is placing an outgoing call and the two-second window from
     * onStart is still open; in every other case cancelling is allowed.
     */
    public boolean isEnabledCancelCall() {
        if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_OUTGOING_CALL)
                && !mEnabledCancelCall) {
            return false;
        }
        return true;
    }

    public void resetSlidingDrawers() {
        mHandler.sendEmptyMessage(MSG_RESET_DRAWERS);

        // Turns the proximity guard back on when it exists.
        if (mScreenGuard != null) {
            mScreenGuard.setGuardOn();
        }
    }

    public void showVideoView() {
        mHandler.sendEmptyMessage(MSG_SHOW_VIDEO);
    }

    /**
     * A known pickup number is answered as a video call to that number; without one, a voice call
     * goes to the fixed number "301".
     */
    public void answerCall() {
        isAnswered = true;
        if (!TextUtils.isEmpty(mPickupNum)) {
            call(Receiver.CallType.VIDEO, mPickupNum);
        } else {
            call(Receiver.CallType.VOICE, "301");
        }
    }

    /**
     * Rejects either a matching push, by updating the screen and leaving, or a SIP call, by
     * cancelling it through its UA.
     */
    public void rejectCall() {
        isAnswered = true;
        // A push has no SIP call to cancel yet, so the screen only shows DISCONNECTED with a
        // NORMAL reason and moves back.
        if (isPushIncoming()) {
            Message msg = mHandler.obtainMessage(MSG_UPDATE_CALL_STATE,
                    Call.State.DISCONNECTED.ordinal(), Receiver.CallEndState.NORMAL.ordinal());
            mHandler.sendMessage(msg);
            moveBack();
        }
        else {
            // A press during the two-second guard on an outgoing call is ignored.
            if (!isEnabledCancelCall()) {
                return;
            }
            // Drops the pending enable message, since the cancel is already going ahead.
            mHandler.removeMessages(MSG_ENABLE_SEND_CANCEL);

            // call ring -> cancel
            if (CallConnectionManager.getMotCall() != null) {
                // Both tones stop before the state changes, so nothing keeps sounding after the
                // call is marked disconnected.
                CallControlService.sendStopRingToneIntent();
                CallControlService.sendStopWarningToneIntent();

                // All three buttons are disabled once the call is marked DISCONNECTED, which stops
                // a second reject or another action on the ended call.
                CallConnectionManager.setMotCallState(Call.State.DISCONNECTED, -1L);
                mBtnCall.setEnabled(false);
                mBtnAbsence.setEnabled(false);
                mBtnUnlock.setEnabled(false);
            }

            // Runs whether or not a call object exists, so the UA is always asked to cancel.
            CallUtils.cancelCall(CallConnectionManager.getMotCallUa());
        }
    }

    /**
     * Rejects the current SIP call. On success it reports the UA as idle and leaves the screen; on
     * failure it puts the UA back to listening and keeps the screen.
     */
    private void force_reject() {
        LogUtils.put("SIP" , "force_reject().......");
        CallControlService.sendStopRingToneIntent();

        SipdroidEngine engine = Receiver.engine();
        UserAgent ua = CallConnectionManager.getMotCallUa();

        // With no engine, only the ringtone is stopped.
        if (engine != null) {
            if (CallUtils.rejectCall(ua)) {
                Receiver.onState(ua, UserAgent.UA_STATE_IDLE, null);
                moveBack();
            }
            else {
                if (ua != null) {
                    ua.listen();
                }
                return;
            }
        }
        return;
    }

    /**
     * Any state change that leaves no active call sends the screen through onCallEnded.
     */
    public void onCallStateChanged() {
        if (!CallUtils.isOnCallState()) {
            // finish activity
        	onCallEnded();
        }
    }

    @Override
    public void lineKeysOff() { }
    /**
     * Passes the packet-loss rate to the quality indicator when the layout has one.
     */
    public void onVoipPacketLossed(float lossRate) {
        if (mTvCallQuality != null)
            mTvCallQuality.setLossRate(lossRate);
    }

    /**
     * Runs when there is no current caller number or the UA is not idle. It posts the disconnected
     * state, sends the call-ended broadcast and finishes, with a three-second fallback.
     */
    public void onCallEnded() {
        if (TextUtils.isEmpty(PushCallManager.getCurrentCallerNum())
                || !CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {

            LogUtils.put("SIP", "------- PUSH call is canceled: "
                    + mPickupNum + " Activity is already finishing? "+ isFinishing());

            // Skips a screen that is already finishing, so the messages and the broadcast are not
            // sent twice.
            if (isFinishing()) {
                return;
            }

            // finish activity (forcely or noramlly)
            Message msg = mHandler.obtainMessage(MSG_FORCE_FINISH);
            // Same three-second fallback finish as moveBack, in case the broadcast callback never
            // comes.
            mHandler.sendMessageDelayed(msg, 3000L);

            // Ordinals packed as MSG_UPDATE_CALL_STATE expects: DISCONNECTED in arg1 and NORMAL in
            // arg2.
            msg = mHandler.obtainMessage(MSG_UPDATE_CALL_STATE,
                    Call.State.DISCONNECTED.ordinal(), Receiver.CallEndState.NORMAL.ordinal());
            mHandler.sendMessage(msg);

            // Either broadcast outcome finishes the screen, guarded by isFinishing.
            ResultListener<Integer> listener = new ResultListener<Integer>() {
                public void onResultsSucceded(Integer result) {
                    Object sresult = (result == Activity.RESULT_OK)
                            ? "RESULT_OK"
                            : ((result == Activity.RESULT_CANCELED)
                            ? "RESULT_CANCELED"
                            : result);

                    LogUtils.put("SIP", "......  send CallEndedBroadcast finished. resultCode=["
                            +sresult+ "], Activity isFinishing? " + isFinishing());

                    if (!isFinishing()) {
                        finish();
                    }
                }
                public void onResultsFail(Exception fail) {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            };
            CallScreen.sendCallEndedBroadcast(Receiver.CallEndState.NORMAL, listener);
        }
    }

	/**
	 * These interface callbacks are left empty, so this screen ignores hangup, transfer, speaker,
	 * volume, park and lock events.
	 */
	public void onHangup() { }
    public void showDialog(Dialog dialog) { }
	public void setTransferButton(int state) { }
	public void setSpeakerBtn(int iSpeakerFlg) { }
	public void setTargetNumber(String number) { }
	public void showVolume(int volume) { }
    public void updateDisplayForPerson(CallerInfo i, boolean isConf, boolean force, Call mCall) { }
    public void setPark(int keyNo, int status) { }
    public void setPark(String parkNo, int status) { }
    public void setCallPeerUpdatable(boolean pCanFlag) { }
    public void lockOff() { }
}
