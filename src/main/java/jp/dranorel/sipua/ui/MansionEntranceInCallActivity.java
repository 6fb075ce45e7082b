/*
 * Shows the ringing and in-call screen for an entrance call that arrives either as a push (the
 * "pickup" extra matches PushCallManager's current pickup number) or through an active SIP user
 * agent. Lifecycle callbacks read the shared call state from CallConnectionManager and Receiver,
 * put this activity into Receiver's static listener slots, drive the ringtone through
 * CallControlService and hold a screen wake lock between onStart and onStop. Button and key
 * presses reach answerCall or rejectCall, which hand the call to the SIP engine or cancel it,
 * while mHandler runs state updates and delayed work on the UI thread. Once the user agent is
 * idle, setMoveBackDelayed schedules moveBack, which broadcasts the call end and finishes the
 * activity, with a forced finish as fallback. A hidden WebView joins a video session after its
 * page loads, and contact lookups fill in caller and arrival names asynchronously.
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

import jp.alrinor.Utility;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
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

public class MansionEntranceInCallActivity extends BaseActivity implements
        SipdroidListener,
        InCallScreenListener,
        View.OnClickListener,
        LocalBroadcastReceiver.UpdateCallScreenListener {

    public static final String TAG = "MansionEntranceInCall";

    private static final int MSG_ANSWER = 1;
    private static final int MSG_UPDATE_CALL_STATE = 3;
    private static final int MSG_BACK = 4;
    private static final int MSG_SHOW_VIDEO = 5;
    private static final int MSG_ENABLE_SEND_CANCEL = 6;
    private static final int MSG_FORCE_REJECT = 7;
    private static final int MSG_FORCE_FINISH = 8;

    /**
     * Selector backgrounds built in onCreate from theme colors; the call button switches between
     * them as the call state changes.
     */
    private Drawable BTNIMG_CALL_ANSWER;
    private Drawable BTNIMG_CALL_END;
    /**
     * Call-state text colors read from the theme in onCreate, each falling back to a color
     * resource when the theme attribute is missing.
     */
    private int COLOR_TEXT_BEFORE_ESTABLISHED;
    private int COLOR_TEXT_CONNECTED;
    private int COLOR_TEXT_ENDED;
    private int COLOR_TEXT_ON_HOLD;
    private int COLOR_TEXT_PARK_HOLD;

    private TextView mTvPeerName;
    private TextView mTvPeerNumber;
    private TextView mTvPeerLabel;
    private TextView mTvCallState;
    private TextView mTvArrivalDisplay;
    private View mBtnUnlock, mBtnAbsence;

    private Chronometer mClElapsedTime;

    private Button mBtnCall;
    private CallScreen.CallQualityView mTvCallQuality;

    private ProximityScreenGuard mScreenGuard;

    /**
     * Set by any click, answerCall and rejectCall; setMoveBackDelayed then uses a 500 ms delay
     * instead of 3000 ms, because the user has already acted.
     */
    private boolean isAnswered = false;

    private PowerManager.WakeLock mWakeLock;

    private AlertDialog mAlertDialog = null;

    private WebView mWebView;

    /**
     * Stays false until MSG_ENABLE_SEND_CANCEL arrives 2000 ms after onStart; isEnabledCancelCall
     * uses it to ignore early cancels of an outgoing call.
     */
    private boolean mEnabledCancelCall;

    /**
     * Pickup number from the launching intent; isPushIncoming compares it with PushCallManager's
     * current pickup number, and answerCall dials it when present.
     */
    private String mPickupNum;
    /**
     * Tenant code of the user agent that received the push; showPushInfo sets it and it is
     * stripped from the numbers shown.
     */
    private String mTenantCode;
    private String name;

    private final Object lock = new Object();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so every
     * message below runs on the UI thread, including the delayed ones posted from key events,
     * onStart and moveBack.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ANSWER:
                    {
                        // 鳴っている時のみつながる
                        if (CallUtils.isIncomingState()) {
                            // Rechecked when the message fires, because a key press posts
                            // MSG_ANSWER 500 ms earlier and the call may have stopped ringing in
                            // the meantime.
                            answerCall();
                        }
                    }
                    break;
                case MSG_UPDATE_CALL_STATE:
                    {
                        // arg1 and arg2 carry enum ordinals, as rejectCall packs them; the end
                        // reason is also stored globally so that setMoveBackDelayed and onPause
                        // see it.
                        Call.State state = Call.State.fromOrdinal(msg.arg1);
                        Receiver.CallEndState endReason = Receiver.CallEndState.fromOrdinal(msg.arg2);
                        Receiver.setCallEndReason(endReason);
                        String stateText = CallScreen.getCallStateString(state);

                        int color;
                        // Color choice: DISCONNECTED with reason PARKED gives the park-hold color,
                        // any other DISCONNECTED gives the ended color, and every other state
                        // gives the connected color.
                        if (state == Call.State.DISCONNECTED) {
                            color = (endReason == Receiver.CallEndState.PARKED)
                                ? COLOR_TEXT_PARK_HOLD
                                : COLOR_TEXT_ENDED;
                        } else {
                            color = COLOR_TEXT_CONNECTED;
                        }

                        // Update the call state label.
                        mTvCallState.setTextColor(color);
                        mTvCallState.setText(stateText);
                    }
                    break;
                case MSG_BACK:
                    moveBack();
                    break;
                case MSG_ENABLE_SEND_CANCEL:
                    setEnabledCancelCall(true);
                    break;
                case MSG_FORCE_REJECT:
                    force_reject();
                    break;
                case MSG_FORCE_FINISH:
                    // Fallback that moveBack posts 3000 ms ahead, in case the call-ended broadcast
                    // result never arrives; the isFinishing check keeps finish from running twice.
                    LogUtils.put("SIP", "######## .... force finish(isFinish? "
                            + isFinishing() + ")");
                    if (!isFinishing()) {
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Activity#onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.put("SIP", "Activity.onCreate (isPush? " + isPushIncoming() + ") ###########");
        super.onCreate(savedInstanceState);

        // Must be read before the branch below, because isPushIncoming depends on this field.
        mPickupNum = getIntent().getStringExtra("pickup");

        // A push call takes the gcm listener slot and resets push progress to IDLE. A SIP call
        // releases the gcm slot if this activity holds it, and takes the in-call slot only when it
        // is free, so it never replaces another screen.
        if (isPushIncoming()) {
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

        setContentView(R.layout.incall_mansion_entrance);

        // Runs after setContentView because it looks up the WebView in the inflated layout.
        setupViews();

        mTvPeerName = (TextView) findViewById(R.id.callPeerName);
        mTvPeerNumber = (TextView) findViewById(R.id.callPeerNumber);
        mTvPeerLabel = (TextView) findViewById(R.id.callPeerLabel);
        mTvCallState = (TextView) findViewById(R.id.callStat);
        mTvArrivalDisplay = (TextView) findViewById(R.id.arrivalDisplay);
        mClElapsedTime = findViewById(R.id.elapsedTime);
        mTvCallQuality = (CallScreen.CallQualityView) findViewById(R.id.callQuality);

        mBtnCall = findViewById(R.id.btnCall);
        mBtnUnlock = findViewById(R.id.menu_unlock);
        mBtnAbsence = findViewById(R.id.menu_absence);

        mScreenGuard = (ProximityScreenGuard) findViewById(R.id.screenGuard);

        mBtnUnlock.setVisibility(View.GONE);
        mBtnAbsence.setVisibility(View.GONE);
        mClElapsedTime.setVisibility(View.INVISIBLE);

        // Theme attributes are read by fixed index with a default of 0 (or a color resource
        // below); the TypedArray must be recycled once all reads are done.
        TypedArray ta = obtainStyledAttributes(null, R.styleable.CustomTheme);

        int buttonColor_press = ta.getColor(338, 0);
        int buttonColor_focus = ta.getColor(336, 0);
        int buttonColor_stroke = ta.getColor(337, 0);

        mBtnUnlock.setBackground(new RoundRectSelectorDrawable(buttonColor_press, buttonColor_focus, buttonColor_stroke, 15));
        mBtnAbsence.setBackground(new RoundRectSelectorDrawable(buttonColor_press, buttonColor_focus, buttonColor_stroke, 15));

        int responseColor_press = ta.getColor(85, 0);
        int responseColor_focus = ta.getColor(84, 0);
        BTNIMG_CALL_ANSWER = new RoundRectSelectorDrawable(responseColor_press, responseColor_focus, buttonColor_stroke, 5);

        int terminateColor_press = ta.getColor(87, 0);
        int terminateColor_focus = ta.getColor(86, 0);
        BTNIMG_CALL_END = new RoundRectSelectorDrawable(terminateColor_press, terminateColor_focus, buttonColor_stroke, 5);

        COLOR_TEXT_BEFORE_ESTABLISHED = ta.getColor(95, ContextCompat.getColor(MansionEntranceInCallActivity.this, R.color.incall_textBeforeEstablished));
        COLOR_TEXT_CONNECTED = ta.getColor(96, ContextCompat.getColor(MansionEntranceInCallActivity.this, R.color.incall_textConnected));
        COLOR_TEXT_ENDED = ta.getColor(97, ContextCompat.getColor(MansionEntranceInCallActivity.this, R.color.incall_textEnded));
        COLOR_TEXT_ON_HOLD = ta.getColor(98, ContextCompat.getColor(MansionEntranceInCallActivity.this, R.color.incall_textOnHold));
        COLOR_TEXT_PARK_HOLD = ta.getColor(99, ContextCompat.getColor(MansionEntranceInCallActivity.this, R.color.incall_textParkHold));

        ta.recycle();

        // The single call button starts as an end-call button; onResume and the user agent state
        // decide what a press does.
        mBtnCall.setBackground(BTNIMG_CALL_END);
        mBtnCall.setText(R.string.fixedincall_end_call);
        mBtnCall.setOnClickListener(this);
        mBtnUnlock.setOnClickListener(this);
        mBtnAbsence.setOnClickListener(this);
    }

    /**
     * WebViewの各種設定
     */
    private void setupViews() {
        mWebView = (WebView) findViewById(R.id.webview);
        // The video WebView stays hidden; it only carries the session that onPageFinished joins.
        mWebView.setVisibility(View.GONE);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                SslAlertDialog alert = new SslAlertDialog(handler, MansionEntranceInCallActivity.this);
                alert.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                Log.e("URL", "URL: " + request);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Each page load joins the video session under a fresh random participant name
                // from createRoomName, with a fixed session name and flags, and then toggles audio
                // through VideoImpl.
                name = createRoomName();
                VideoImpl.getInstance(mWebView).changeUrlServer("https://video.example:4443");
                VideoImpl.getInstance(mWebView).joinSession("Office12", name, false, true, true);
                VideoImpl.getInstance(mWebView).onOffAudio();
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Camera or microphone requests are granted only when they come from the same
                // origin as the page now loaded; isLoadedPageOrigin returns false for anything it
                // cannot compare, so those requests are denied.
                if (isLoadedPageOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        VideoImpl.getInstance(mWebView).setLayout();

    }

    private boolean isLoadedPageOrigin(Uri origin) {
        // Returns false when the WebView, the origin or the current URL is null.
        if (mWebView == null || origin == null || mWebView.getUrl() == null) {
            return false;
        }
        Uri page = Uri.parse(mWebView.getUrl());
        // A missing scheme or host becomes "", so two missing values compare equal. Ports are
        // compared as returned, so a page with an explicit port 4443 and an origin with no port
        // (-1) do not match.
        String pageScheme = page.getScheme() == null ? "" : page.getScheme();
        String originScheme = origin.getScheme() == null ? "" : origin.getScheme();
        String pageHost = page.getHost() == null ? "" : page.getHost();
        String originHost = origin.getHost() == null ? "" : origin.getHost();
        return pageScheme.equalsIgnoreCase(originScheme)
                && pageHost.equalsIgnoreCase(originHost)
                && page.getPort() == origin.getPort();
    }

    /**
     * nextInt(99) yields 0 to 98, so adding 1 gives names from "Office1" to "Office99"; for
     * example, 41 becomes "Office42".
     */
    public String createRoom() {
        String value = "Office";
        Random r = new Random();
        int num = r.nextInt(99) + 1;
        return value + num;
    }

    /**
     * Same derivation as createRoom: the participant suffix runs from 1 to 99, so two participants
     * can draw the same name.
     */
    public String createRoomName() {
        String value = "Participant";
        Random r = new Random();
        int num = r.nextInt(99) + 1;
        return value + num;
    }

    /**
     * Activity#onStart
     */
    @Override
    protected void onStart() {
        LogUtils.put("SIP", "----- onStart");
        super.onStart();

        // Read again because onStart also runs when the activity returns, and isPushIncoming needs
        // the current pickup number.
        mPickupNum = getIntent().getStringExtra("pickup");

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        unlockScreen();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is created once and reused; it is acquired on every start and released in
        // onStop only if it is held.
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                GlobalParam.APP_NAME + ":MansionEntrance.InCall");
        }
        if (mWakeLock != null) {
            mWakeLock.acquire(); // Get wake lock
        }

        // The ringtone starts for a push call or while the SIP user agent is in the incoming-call
        // state.
        if (isPushIncoming() || CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL)) {
            CallControlService.sendStartRingToneIntent(Receiver.getSipRingtone());
        }
        // This only schedules something when the user agent is already idle and the call is not a
        // push, for example when the screen reopens after the call has ended.
        setMoveBackDelayed();
        mHandler.sendEmptyMessageDelayed(MSG_ENABLE_SEND_CANCEL, 2000);
    }

    /**
     * Activity#onResume
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Removes an error dialog left by a failed answer in call(), so it does not reappear over
        // the refreshed screen.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.cancel();
            mAlertDialog = null;
        }

        if (isPushIncoming()) {
            isAnswered = false;
            // A push call is not yet answered, so the flag is cleared and the caller and arrival
            // details come from the intent extras.
            showPushInfo(getIntent());
        } else {
            Connection conn = CallConnectionManager.getMotCallConn();
            if ((conn != null) && conn.isIncoming()) {
                SipdroidEngine engine = Receiver.engine();
                if (engine == null) {
                    return;
                }

                String strAddCallNum = CallConnectionManager.getMotCallPXCalledPartyId();
                if (strAddCallNum != null) {
                    strAddCallNum = Utility.getNumberFromSipUri(strAddCallNum);
                }

                CallConnectionManager.getMotCallPXUserInfo();

                String accountId = null;
                UserAgentProfile profile = CallConnectionManager.getMotCallUaProfile();
                if (profile != null) {
                    accountId = profile.username;
                }
                // The arrival (called-party) number is shown only when the setting allows it, the
                // number is present, and it differs from this account's own username.
                if (MotSettings.Phone.isShownArrivalNumber()
                        && !TextUtils.isEmpty(strAddCallNum)
                        && !strAddCallNum.equals(accountId)) {
                    setArrivalNumber(strAddCallNum, mTenantCode);

                } else {
                    mTvArrivalDisplay.setVisibility(View.GONE);
                }
            }

            // For UA states 1 and 2 the elapsed timer stays hidden; state 3 stops the ringtone and
            // shows the end-call button; state 0 stops the ringtone and leaves the video session.
            switch (CallConnectionManager.getMotCallUaState()) {
                case 1:
                case 2:
                    mClElapsedTime.setVisibility(View.INVISIBLE);
                    break;

                case 3:
                    CallControlService.sendStopRingToneIntent();
                    mBtnCall.setText(R.string.fixedincall_end_call);
                    mBtnCall.setBackground(BTNIMG_CALL_END);
                    break;

                case 0:
                    CallControlService.sendStopRingToneIntent();
                    VideoImpl.getInstance(mWebView).leaveSession();
                    break;

                default:
                    break;
            }

            displayCallStatus(CallConnectionManager.getMotCall());
        }
    }

    /**
     * Activity#onPause
     */
    @Override
    protected void onPause() {
        super.onPause();

        int uaState = CallConnectionManager.getMotCallUaState();
        // Nothing runs while a call is still in progress or a push is pending; the wrap-up below
        // applies only after the user agent returns to idle.
        if (uaState != UserAgent.UA_STATE_IDLE || isPushIncoming()) {
            return;
        }

        displayCallStatus(CallConnectionManager.getMotCall());

        if (Receiver.getCallEndReason() == Receiver.CallEndState.MEDIA_FAILED) {
            DranoRelApp.showCustomToast(getString(R.string.media_failed,
                "000"), Toast.LENGTH_LONG);
            // Resetting the end reason makes the media-failure toast appear only once.
            Receiver.setCallEndReason(Receiver.CallEndState.NORMAL); // Clear state
        }

        setMoveBackDelayed();
    }

    /**
     * Activity#onStop
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A pending move-back is dropped because the activity is leaving the screen; if the user
        // agent is idle, finish is called right away below.
        mHandler.removeMessages(MSG_BACK);

        if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
            // The listener slots are released only when they still point to this activity, so a
            // newer screen's registration is kept.
            if (equals(Receiver.listener_incall)) {
                Receiver.listener_incall = null;
            }
            if (equals(Receiver.listener_video)) {
                Receiver.listener_video = null;
            }
            finish();
        }

        CallControlService.sendStopRingToneIntent();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // Stop always silences the ringtone, releases the wake lock, restores the keyguard and
        // window flags, and clears the WebView's cache and history, whether or not the call has
        // ended.
        reenableKeyguard();

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.clearHistory();
        }
    }

    /**
     * Activity#onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        CallControlService.sendStopRingToneIntent();

        if (equals(Receiver.listener_gcmincall)) {
            Receiver.listener_gcmincall = null;
        }
        if (equals(Receiver.listener_incall)) {
            Receiver.listener_incall = null;
        }
        if (equals(Receiver.listener_video)) {
            Receiver.listener_video = null;
        }

        // Removes the forced finish that moveBack posted, so the handler does not call finish on a
        // destroyed activity.
        mHandler.removeMessages(MSG_FORCE_FINISH);

        mScreenGuard.unregisterSensor();

        if (mWebView != null) {
            mWebView.stopLoading();
            // The clients are detached before destroy, so no WebView callback reaches this
            // activity afterwards.
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Activity#dispatchKeyEvent
     *
     * @return true if the event was handled, false otherwise.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Key handling changes only for a push call; in every other case the default dispatch
        // applies.
        if (!isPushIncoming()) {
            return super.dispatchKeyEvent(event);

        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // A volume key on a ringing push call silences the ringtone and is consumed,
                    // so the system volume stays as it is.
                    CallControlService.sendStopRingToneIntent();
                    return true;

                case KeyEvent.KEYCODE_CALL:
                case KeyEvent.KEYCODE_MENU:
                    // Send message to answer automatically after a delay
                    mHandler.sendEmptyMessageDelayed(MSG_ANSWER, 500);
                    return true;

                case KeyEvent.KEYCODE_BACK:
                    // Back is consumed, so the ringing push screen cannot be dismissed with it.
                    return true;
            }

        } else {
            switch (keyCode) {
                // Volume key-up events are consumed as well, so a key whose key-down was consumed
                // does not reach the system by itself.
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void setMoveBackDelayed() {
        // This only schedules something once the user agent is idle and the call is not a push.
        if (!CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE) || isPushIncoming()) {
            return;
        }

        // The delay is 3000 ms by default, 800 ms when the call ended by parking, and 500 ms when
        // the user already pressed a button; parking takes precedence over isAnswered.
        int delayTime = 3000;
        if (Receiver.getCallEndReason() == Receiver.CallEndState.PARKED) {
            delayTime = 800;
        } else if (isAnswered) {
            delayTime = 500;
        }

        // onStart and onPause can both call this, and the hasMessages check keeps a single
        // MSG_BACK pending.
        if (!mHandler.hasMessages(MSG_BACK)) {
            mHandler.sendEmptyMessageDelayed(MSG_BACK, delayTime);
        }
    }

    private boolean isPushIncoming() {
        // True only when PushCallManager is in the incoming state and this activity's non-empty
        // pickup number equals the current one; once call() clears the current pickup number after
        // answering, this returns false.
        if (PushCallManager.isMotCallIncomingState() && !TextUtils.isEmpty(mPickupNum) &&
                mPickupNum.equals(PushCallManager.getCurrentPickupNum())) {
            return true;
        }
        return false;
    }

    private void showPushInfo(Intent intent) {
        String type = intent.getStringExtra("type");             // incall|busy
        String srcNum = intent.getStringExtra("fr");             // from number
        String targetNum = intent.getStringExtra("to");          // to number
        String callid = intent.getStringExtra("callid");
        String stamp = intent.getStringExtra("timestamp");

        String video = intent.getStringExtra("video");           // 1|0

        boolean enabledVideo = false;
        if ("1".equals(video)) {
            enabledVideo = true;
        }

        String pcpi = intent.getStringExtra("pcpi");             // sip URI 着信番号
        String pxui = intent.getStringExtra("pxui");             // CTI ヘッダ : AppUserInfo
        String pxen = intent.getStringExtra("pxen");             // CTI ヘッダ : EmployeeInfo

        // The CTI headers go to setCtiUserInfo, which may take the caller name from them instead
        // of the contacts.
        boolean isEmptyPxui = TextUtils.isEmpty(pxui);

        mTenantCode = null;
        // The tenant code comes from the profile of the user agent active for the dialed number;
        // it stays null when no such agent or profile exists.
        UserAgent ua = Receiver.engine().getActiveUa(targetNum);
        UserAgentProfile profile = (ua != null) ? ua.getUaProfile() : null;
        if (profile != null) {
            mTenantCode = profile.tenantCode;
        }

        String ctiNum = srcNum;
        String ctiTenantCode = mTenantCode;

        // The CTI number is the sender's number with the tenant code removed.
        ctiNum = Receiver.removeTenantCode(ctiNum, mTenantCode);

        String arrivalNum = pcpi;
        // Same rule as in onResume: the arrival number is shown only when enabled, present, and
        // different from the number that was called.
        if (MotSettings.Phone.isShownArrivalNumber()
                && !TextUtils.isEmpty(arrivalNum)
                && !arrivalNum.equals(targetNum)) {
            setArrivalNumber(arrivalNum, mTenantCode);

        } else {
            mTvArrivalDisplay.setVisibility(View.GONE);
        }

        // CTI用の着信番号を設定
        setCtiUserInfo(ctiNum, ctiTenantCode, pxui, pxen);
    }

    private void setArrivalNumber(String number, String tenantCode) {
        String arrivalNumber = number;
        // The tenant code is stripped using the mTenantCode field.
        arrivalNumber = Receiver.removeTenantCode(arrivalNumber, mTenantCode);

        // The stripped number is shown at once, and the asynchronous lookup below then replaces it
        // with a name when it finds one.
        mTvArrivalDisplay.setText(getString(R.string.call_arrival, arrivalNumber));
        mTvArrivalDisplay.setVisibility(View.VISIBLE);

        PhoneLookupUtils.getContactAsync(this, Uri.encode(arrivalNumber),
            new PhoneLookupUtils.OnLookupCompleteListener() {
                @Override
                public void onLookupComplete(String number, Cursor cursor) {
                    // A service display name wins; otherwise the contact's display_name is used if
                    // the cursor has a row; otherwise the number itself is shown.
                    String serviceName = PhoneLookupUtils.getServiceDisplayName(number);
                    String displayName = serviceName;

                    if (TextUtils.isEmpty(serviceName) && (cursor != null) && cursor.moveToFirst()) {
                        int column = cursor.getColumnIndexOrThrow("display_name");
                        String name = cursor.getString(column);
                        displayName = name;
                    }
                    // The lookup hands over the cursor, and this callback closes it.
                    if (cursor != null) {
                        cursor.close();
                    }

                    String disp = TextUtils.isEmpty(displayName) ? number : displayName;
                    mTvArrivalDisplay.setText(getString(R.string.call_arrival, disp));
                    mTvArrivalDisplay.setVisibility(View.VISIBLE);
                }
            });

    }

    private void setCtiUserInfo(String number, String tenantCode, String pxui, String pxen) {
        boolean lookupContact = true;
        String ctiName = null;
        String ctiNum = number;
        // CTI header parsing runs only when at least one header is present; it returns a name and
        // number pair, and a contact lookup follows only if the name is empty.
        if (!TextUtils.isEmpty(pxui) || !TextUtils.isEmpty(pxen)) {
            Pair<String, String> ctiInfo = CallScreen.getPxHeadersInfo(number, tenantCode, pxui, pxen);
            ctiName = ctiInfo.first;
            ctiNum = ctiInfo.second;
            lookupContact = TextUtils.isEmpty(ctiName);
        }

        if (!TextUtils.isEmpty(ctiName)) {
            mTvPeerName.setText(ctiName);
            mTvPeerLabel.setVisibility(View.INVISIBLE);
            mTvPeerNumber.setText(ctiNum);
            mTvPeerNumber.setVisibility(View.VISIBLE);

        } else {
            // CTIにemailが存在しない場合は電話帳から名前を取得
            phoneLookupListener.onLookupComplete(ctiNum, null);
        }
        if (lookupContact) {
            PhoneLookupUtils.getContactAsync(this, ctiNum, phoneLookupListener);
        }
    }

    /**
     * Shared by the synchronous first pass and the asynchronous contact lookup in setCtiUserInfo,
     * so it must handle a null cursor.
     */
    private PhoneLookupUtils.OnLookupCompleteListener phoneLookupListener =
            new PhoneLookupUtils.OnLookupCompleteListener() {
        @Override
        public void onLookupComplete(String number, Cursor cursor) {
            CallerInfo callerInfo = null;
            String serviceName = PhoneLookupUtils.getServiceDisplayName(number);
            String displayName = serviceName;
            String label = null;

            // Precedence is service name, then the literal "anonymous", then a contact row from
            // the cursor.
            if (!TextUtils.isEmpty(serviceName)) {
                // For a service name the number is hidden when it is a call-reject setting number;
                // number is then reassigned, so null is what gets displayed.
                String dispNum = MotSettings.Phone.isCallRejectSettingNumber(number) ? null : number;
                callerInfo = new CallerInfo(dispNum, serviceName, null, null, false, PhoneLookupUtils.InfoSource.CONTACTS);
                number = dispNum;

            } else if ("anonymous".equalsIgnoreCase(number)) {
                displayName = getString(R.string.anonymous);
                callerInfo = new CallerInfo(number, displayName, null, null,
                        false, PhoneLookupUtils.InfoSource.CONTACTS);

            } else if ((cursor != null) && cursor.moveToFirst()) {

                int column = cursor.getColumnIndexOrThrow("display_name");
                displayName = cursor.getString(column);

                // A phone-type label is built only when the cursor has both type and label
                // columns; getTypeLabel merges the type code with a custom label.
                if (cursor.getColumnIndex("type") >= 0 && cursor.getColumnIndex("label") >= 0) {
                    int typeColumn = cursor.getColumnIndexOrThrow("type");
                    int labelColumn = cursor.getColumnIndexOrThrow("label");
                    int type = cursor.getInt(typeColumn);
                    String customLabel = cursor.getString(labelColumn);

                    CharSequence coLabel =
                            ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, customLabel);
                    if (coLabel != null) {
                        label = coLabel.toString();
                    }
                }
                callerInfo = CallerInfo.getCallerInfo(getApplicationContext(), null, cursor);
            }

            if (callerInfo != null) {
                // The resolved caller info is kept in PushCallManager, but only when one of the
                // branches above produced it.
                PushCallManager.setCurrentCallerInfo(callerInfo);
            }

            if (cursor != null) {
                cursor.close();
            }

            // With a name: the name, an optional label and the number are shown. Without a name:
            // the number takes the name field and the other two fields are hidden.
            if (!TextUtils.isEmpty(displayName)) {
                mTvPeerName.setText(displayName);

                if (!TextUtils.isEmpty(label)) {
                    mTvPeerLabel.setText(label);
                    mTvPeerLabel.setVisibility(View.VISIBLE);
                } else {
                    mTvPeerLabel.setVisibility(View.INVISIBLE);
                }
                mTvPeerNumber.setText(number);
                mTvPeerNumber.setVisibility(View.VISIBLE);

            } else {
                mTvPeerName.setText(number);
                mTvPeerNumber.setVisibility(View.INVISIBLE);
                mTvPeerLabel.setVisibility(View.INVISIBLE);
            }

        }
    };

    private void displayCallStatus(Call call) {
        // Returns early when there is no call, for example after the call object has been cleared.
        if (call == null) {
            return;
        }

        // 着信画面用のステータスを設定
        updateCallStatusDisplay(call);

        // Update the photo (if necessary).
        Connection conn = call.getEarliestConnection();
        if (conn == null) {
            updateDisplayForPerson(null, false, false, call);
        } else {
            // The earliest connection supplies the caller info; a call with no connection passes
            // null.
            updateDisplayForPerson(conn.getCallerInfo(), false, false, call);
        }
    }

    public void updateDisplayForPerson(CallerInfo callerInfo, boolean isPrimary, boolean isForConference, Call call) {
    }

    private void updateCallStatusDisplay(Call call) {
        String statusLabel = CallScreen.getCallStateString(call.getState());
        // The labeled breaks act as plain breaks. DIALING shows a fixed entrance message in the
        // park-hold color; HOLDING and ACTIVE start the elapsed timer.
        mpNote: switch (call.getState()) {
            case DIALING:
                mTvCallState.setText(R.string.entrance_call_message);

                mTvCallState.setTextColor(COLOR_TEXT_PARK_HOLD);
                break mpNote;

            case INCOMING:
                mTvCallState.setText(statusLabel);

                mTvCallState.setTextColor(COLOR_TEXT_BEFORE_ESTABLISHED);
                break mpNote;

            case HOLDING:
                startTimer(call);

                mTvCallState.setText(statusLabel);

                mTvCallState.setTextColor(COLOR_TEXT_CONNECTED);
                break mpNote;


            case ACTIVE:
                startTimer(call);

                mTvCallState.setText(statusLabel);

                mTvCallState.setTextColor(COLOR_TEXT_CONNECTED);

                break mpNote;

            case DISCONNECTED:
                // Parked calls use the park-hold color and all other endings the ended color; the
                // chronometer is recolored after stopTimer, so this color replaces the ended color
                // stopTimer sets.
                boolean isParked = (Receiver.getCallEndReason() == Receiver.CallEndState.PARKED);
                int color = isParked ? COLOR_TEXT_PARK_HOLD : COLOR_TEXT_ENDED;

                mTvCallState.setTextColor(color);
                mTvCallState.setText(statusLabel);

                stopTimer(call);
                mClElapsedTime.setTextColor(color);
                break mpNote;

            default:
                mTvCallState.setText(statusLabel);
                break mpNote;
        }
    }

    private void startTimer(Call call) {
        // Chronometer counts from call.base, so the elapsed time keeps running from when the call
        // connected, not from when this screen opened.
        mClElapsedTime.setBase(call.base);
        mClElapsedTime.start();
        mClElapsedTime.setVisibility(View.VISIBLE);
    }

    private void stopTimer(Call call) {
        mClElapsedTime.setTextColor(COLOR_TEXT_ENDED);
        // A base of 0 means the call never started timing, so the timer is hidden. Otherwise start
        // followed by stop refreshes the text from the base and leaves the final duration frozen
        // on screen.
        if (call.base != 0) {
            mClElapsedTime.setBase(call.base);
            mClElapsedTime.start();
            mClElapsedTime.stop();
            mClElapsedTime.setVisibility(View.VISIBLE);
        } else {
            mClElapsedTime.setVisibility(View.INVISIBLE);
        }
    }

    private void pauseTimer(int state) {
        // The chronometer stops for every state except 4.
        if (state != 4) {
            mClElapsedTime.stop();
        }
    }

    // 受話完了後が画面保存の為、一定期間後に前画面に戻す為の処理
    private void moveBack() {
        // タイムアウト時をfinishするため
        Message forceFinish = mHandler.obtainMessage(MSG_FORCE_FINISH);
        // The forced finish is posted first, so the activity closes within 3000 ms even when the
        // broadcast below reports nothing.
        mHandler.sendMessageDelayed(forceFinish, 3000);

        if (equals(Receiver.listener_gcmincall)) {
            Receiver.listener_gcmincall = null;
        }
        if (equals(Receiver.listener_incall)) {
            Receiver.listener_incall = null;
        }
        if (equals(Receiver.listener_video)) {
            Receiver.listener_video = null;
        }

        // The proximity sensor is released now rather than in onDestroy, because the screen is
        // already winding down.
        mScreenGuard.unregisterSensor();

        ResultListener<Integer> listener = new ResultListener<Integer>() {
            @Override
            public void onResultsSucceded(Integer resultCode) {
                String result = "...";
                // The result code is turned into readable text only for the log line.
                if (resultCode == Activity.RESULT_OK) {
                    result = "RESULT_OK";
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    result = "RESULT_CANCELED";
                } else {
                    result = resultCode.toString();
                }

                LogUtils.put("SIP", "......  send CallEndedBroadcast finished. resultCode=["
                        + result + "], Activity isFinishing? " + isFinishing());

                if (resultCode == Activity.RESULT_OK) {
                }

                if (!isFinishing()) { // 早期に戻ってきた場合および、画面が破棄されていれば無視
                    finish();
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                if (!isFinishing()) {
                    finish();
                }
            }

        };

        CallScreen.sendCallEndedBroadcast(Receiver.CallEndState.NORMAL, listener);
    }

    /**
     * Call a send call.
     *
     * @param callType
     * @param dialString
     * @return true if the call was connected
     */
    private boolean call(Receiver.CallType callType, String dialString) {
        // An empty dial string returns false without changing the call type.
        if (TextUtils.isEmpty(dialString)) {
            return false;
        }

        Receiver.setCallType(callType);

        switch (CallConnectionManager.getMotCallUaState()) {
            case 0:
                SipdroidEngine engine = Receiver.engine();
                // For UA state 0 the push call is answered through the engine with the intent's
                // extras. On success the pickup is marked logged and cancelled and the current
                // pickup number is cleared, which makes isPushIncoming false from then on.
                if (engine.pushAnswerCall(dialString, getIntent().getExtras())) {
                    PushCallManager.setPickupStateIsLogged(mPickupNum);
                    PushCallManager.clearCurrentPickupNum();
                    PushCallManager.setPickupStateCancel(mPickupNum);
                    return true;
                }

                TypedArray ta = obtainStyledAttributes(null, R.styleable.CustomTheme);
                // On failure the engine's error message is shown; cancelling the dialog finishes
                // the activity, and it is kept in mAlertDialog so onResume can dismiss it.
                mAlertDialog = new AlertDialog.Builder(this)
                        .setMessage(engine.get_ErrorMes())
                        .setTitle(ta.getString(2))
                        .setIcon(ta.getDrawable(216))
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).show();
                ta.recycle();
                break;

            case 3:
            case 4:
                // For UA states 3 and 4 the main call screen opens with the target number; this
                // path still returns false.
                Intent intent = DranoRelApp.getMotCallScreenIntent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("target_num", dialString);
                startActivity(intent);
                break;

            default:
                break;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Any click counts as user action, so the move-back delay after the call drops to 500 ms.
        isAnswered = true;
        if (v.equals(mBtnCall)) {
            // The call button's action depends on the UA state: state 0 answers only for a push,
            // state 1 answers, and every other state rejects.
            switch (CallConnectionManager.getMotCallUaState()) {
                case 0:
                    if (isPushIncoming()) {
                        answerCall();
                    } else {
                        // 発信ボタンは無効
                    }
                    break;

                case 1:
                    answerCall();
                    break;

                case 2:
                    rejectCall();
                    break;

                default:
                    rejectCall();
                    break;
            }

        } else if (v.equals(mBtnUnlock)) {
        } else if (v.equals(mBtnAbsence)) {
        }

    }

    @Override
    public void setTransferButton(int state) {

    }

    @Override
    public void setSpeakerBtn(int state) {

    }

    @Override
    public void setEnabledCancelCall(boolean enabled) {
        mEnabledCancelCall = enabled;
    }

    public boolean isEnabledCancelCall() {
        // Cancel is blocked only during an outgoing call before MSG_ENABLE_SEND_CANCEL fires;
        // every other state allows it.
        if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_OUTGOING_CALL)) {
            if (!mEnabledCancelCall) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void showVideoView() {
        mHandler.sendEmptyMessage(MSG_SHOW_VIDEO);
    }

    @Override
    public void answerCall() {
        isAnswered = true;
        String targetNumber;
        // With a pickup number, a video call goes to that number; without one, a voice call goes
        // to the fixed number "301".
        if (!TextUtils.isEmpty(mPickupNum)) {
            targetNumber = mPickupNum;
            call(Receiver.CallType.VIDEO, targetNumber);

        } else {
            targetNumber = "301";
            call(Receiver.CallType.VOICE, targetNumber);
        }

    }

    @Override
    public void rejectCall() {
        LogUtils.put("SIP", "------- PUSH Call canceled.");

        isAnswered = true;
        // A push call has no SIP session to cancel, so the screen shows DISCONNECTED with reason
        // NORMAL through the handler and then moves back.
        if (isPushIncoming()) {
            Message stateMsg = mHandler.obtainMessage(
                    MSG_UPDATE_CALL_STATE,
                    Call.State.DISCONNECTED.ordinal(),
                    Receiver.CallEndState.NORMAL.ordinal());
            mHandler.sendMessage(stateMsg);

            moveBack();

        } else {
            if (!isEnabledCancelCall()) {
                return;
            }
            // A successful cancel must not be followed by the pending enable message.
            mHandler.removeMessages(MSG_ENABLE_SEND_CANCEL);

            // The call is marked disconnected and the buttons are disabled so a second press
            // cannot cancel again; the cancel below runs even when there is no call object.
            if (CallConnectionManager.getMotCall() != null) {
                CallControlService.sendStopRingToneIntent();
                CallControlService.sendStopWarningToneIntent();
                CallConnectionManager.setMotCallState(Call.State.DISCONNECTED, -1);
                mBtnCall.setEnabled(false);
                mBtnAbsence.setEnabled(false);
                mBtnUnlock.setEnabled(false);
            }

            CallUtils.cancelCall(CallConnectionManager.getMotCallUa());

        }

    }

    private void force_reject() {
        LogUtils.put("SIP", "force_reject().......");
        // The ringtone stops before the engine check, so it is silenced even when no engine
        // exists.
        CallControlService.sendStopRingToneIntent();

        if (Receiver.engine() == null) {
            return;
        }
        UserAgent ua = CallConnectionManager.getMotCallUa();
        // If the reject succeeds, the idle state is reported to Receiver and the screen moves
        // back; if it fails, the user agent is put back to listening.
        if (CallUtils.rejectCall(ua)) {
            Receiver.onState(ua, UserAgent.UA_STATE_IDLE, null);
            moveBack();
        } else if (ua != null) {
            ua.listen();
        }
    }

    @Override
    public void setCallPeerUpdatable(boolean updatable) {

    }

    @Override
    public void setPark(int keyNo, int status) {

    }

    @Override
    public void setPark(String parkNo, int status) {

    }

    @Override
    public void setTargetNumber(String number) {

    }

    @Override
    public void lockOff() {

    }

    @Override
    public void showVolume(int volume) {

    }

    @Override
    public void onHangup() {

    }

    @Override
    public void resetSlidingDrawers() {

    }

    @Override
    public void lineKeysOff() {

    }

    @Override
    public void showDialog(Dialog dialog) {

    }

    @Override
    public void onVoipPacketLossed(float lossRate) {
        // The packet-loss rate goes to the quality indicator only when the layout provides one.
        if (mTvCallQuality != null) {
            mTvCallQuality.setLossRate(lossRate);
        }
    }
}
