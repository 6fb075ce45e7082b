/*
 * Runs a kiosk home screen with two modes: admission, where QR scans record entry or exit, a
 * button opens the reception screen and another calls a configured number for guests, and
 * timeclock, where QR scans record going to and leaving work. A menu tap starts a QR reader,
 * another screen or a call. Scan results return through onActivityResult and go to async
 * processing, and each outcome is shown in a call/message overlay. Call, registration and
 * preferred-mode changes arrive from a broadcast receiver registered between onStart and onStop
 * and refresh the overlay, the status icon and the mode. Every dialog shares the single mDialog
 * slot, and a permission chain runs on each start.
 */
package jp.raldatec.admissiontimeclock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Timer;
import java.util.TimerTask;

import jp.dranorel.CallUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.media.BluetoothWrapper;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PreferenceHomeActivity;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.UserAgent;
import jp.raldatec.admissiontimeclock.data.ReservedVisitorInfo;
import jp.raldatec.admissiontimeclock.utils.AdmissionTimeclockUtils;
import jp.raldatec.management.AsyncTaskUtils;
import jp.raldatec.management.ImageFileUtils;
import jp.raldatec.management.ReceptionAlarmUtils;
import jp.raldatec.management.ReceptionBroadcastReceiver;
import jp.raldatec.management.data.AuthResult;
import jp.raldatec.preference.PreferenceUtils;
import jp.raldatec.ui.activity.ReceptionHomeActivity;
import jp.raldatec.ui.activity.StandbyScreenActivity;

/**
 * アドミッションタイムクロックの待ち受け画面Activity
 *
 */
public class AdmissionTimeclockHomeActivity extends BaseFragmentActivity
        implements OnClickListener,
        LocalBroadcastReceiver.CallStateChangeListener,
        LocalBroadcastReceiver.RegisterStateChangeListener,
        ReceptionBroadcastReceiver.AT_OnChangePreferredActionModeListener {

    /**
     * Passed to the security provider check and matched in onActivityResult. A RESULT_OK return
     * with this code sets retrySSLProviderCheck, so the check runs again in onPostResume.
     */
    private static final int REQUEST_SSL_SECURITY_UPDATE_DIALOG = 999;
    /**
     * Activity-result codes and permission codes are matched in separate callbacks, so
     * REQUEST_READQR_ADMISSION and REQUEST_MOTCALL_PERMISSIONS can both be 1 without clashing.
     */
    private static final int REQUEST_READQR_ADMISSION = 1;
    private static final int REQUEST_READQR_LEAVE = 2;
    private static final int REQUEST_READQR_GUEST_ADMISSION = 3;
    private static final int REQUEST_READQR_GO_WORK = 17;
    private static final int REQUEST_READQR_LEAVE_WORK = 18;
    /**
     * Permission request codes are matched only in onRequestPermissionsResult.
     * REQUEST_READ_QRCODE_PERMISSIONS has no case there.
     */
    private static final int REQUEST_MOTCALL_PERMISSIONS = 1;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 2;
    private static final int REQUEST_READ_QRCODE_PERMISSIONS = 3;
    /**
     * Request code for the guest info screen started from onCallStateChanged. A RESULT_OK return
     * with it restarts the QR reader for guest admission.
     */
    private static final int REQUEST_REGISTER_GUESTINFO = 32;

    /**
     * Created on the first onStart and then registered and unregistered in each onStart/onStop
     * pair. It delivers call, registration and preferred-mode changes to the listener methods at
     * the end of the class.
     */
    private ReceptionBroadcastReceiver mReceptionBroadcastReceiver;

    private ImageView mIvHeaderImg;
    private TextView mTvMessage;
    private Button mMenuBtn1;
    private Button mMenuBtn2;
    private Button mMenuBtn3;
    private Button mMenuBtn4;
    private View mRlCallScreen;
    private TextView mTvCallMessage;
    private View mBtnCallEnd;
    private View mBtnSettings;
    private View mBtnChangeMode;
    /**
     * Shows the registration status. While it is visible it is also the target of the hidden
     * settings-mode tap sequence; when it is gone, mTcClock takes that role.
     */
    private ImageView mIvRegState;
    private View mTcClock;

    /**
     * Single slot shared by the background-data, permission, settings login, call failure and
     * call-staff dialogs. Most writers cancel or dismiss a showing dialog before replacing it, so
     * normally one is on screen at a time.
     */
    private AlertDialog mDialog = null;

    /**
     * The mode actually shown. changeActionMode may replace the requested value when the
     * configured available mode allows only one mode.
     */
    private AdmissionTimeclockUtils.ActionMode mActionMode = AdmissionTimeclockUtils.ActionMode.ADMISSION;
    /**
     * Null until the first menu tap in this instance. onStart uses that to choose between the
     * preferred mode and the current one, and checkCallStatus and onCallStateChanged pick their
     * text or follow-up step from it. onClick sets it before mWaitCallEnd, so it is non-null
     * whenever that flag is true.
     */
    private MenuType mLastMenuType = null;
    /**
     * Set by a menu tap and cleared by the first idle notification after it, which runs that
     * menu's call-end step.
     */
    private boolean mWaitCallEnd = false;

    /**
     * Size for the outgoing-call text, read from preferences in onCreate. mCallTextSizeDefalut
     * (40) is used instead for result messages and empty messages.
     */
    private int mCallTextSize;
    private int mCallTextSizeDefalut = 40;

    /**
     * Stored as each menu button's tag by changeActionMode and read back in onClick, so a button's
     * action follows whichever mode last configured it.
     */
    private enum MenuType {
        ADMISSION, LEAVE, SELECT_VISIT, GUEST_ADMISSION,
        GO_WORK, LEAVE_WORK
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the security provider check asynchronously. If an update dialog returns
        // RESULT_OK, onActivityResult marks a retry for onPostResume.
        DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);

        // Defaults are written before any preference is read, such as the call text size just
        // below.
        PreferenceUtils.setDefaultValues();

        setContentView(R.layout.reception_activity_admissiontimeclock_home);

        mCallTextSize = PreferenceUtils.getOutgoingCallTextSize();

        mIvHeaderImg = findViewById(R.id.ivHeaderImg);
        mTvMessage = findViewById(R.id.tvMessage);
        mMenuBtn1 = findViewById(R.id.btnMenu1);
        mMenuBtn2 = findViewById(R.id.btnMenu2);
        mMenuBtn3 = findViewById(R.id.btnMenu3);
        mMenuBtn4 = findViewById(R.id.btnMenu4);
        mRlCallScreen = findViewById(R.id.rlCallScreen);
        mTvCallMessage = findViewById(R.id.tvCallMsg);
        mBtnCallEnd = findViewById(R.id.btnCallEnd);
        mIvRegState = findViewById(R.id.ivRegState);
        mTcClock = findViewById(R.id.tcClock);
        mBtnSettings = findViewById(R.id.btnSettings);
        mBtnChangeMode = findViewById(R.id.btnChangeMode);

        mMenuBtn1.setOnClickListener(this);
        mMenuBtn2.setOnClickListener(this);
        mMenuBtn3.setOnClickListener(this);
        mMenuBtn4.setOnClickListener(this);
        // Flips between the two modes. changeActionMode still forces the only allowed mode when
        // the available mode is not BOTH, though the button is hidden in that case.
        mBtnChangeMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdmissionTimeclockUtils.ActionMode mode;
                if (mActionMode == AdmissionTimeclockUtils.ActionMode.ADMISSION) {
                    mode = AdmissionTimeclockUtils.ActionMode.TIMECLOCK;
                } else {
                    mode = AdmissionTimeclockUtils.ActionMode.ADMISSION;
                }
                changeActionMode(mode);
            }
        });

        // Uses the stored settings-mode credentials. If either one is empty, checkSettingsAccount
        // shows the login dialog instead of contacting the server.
        mBtnSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = PreferenceUtils.getSettigsModeUserId();
                String pwd = PreferenceUtils.getSettingsModePassword();
                checkSettingsAccount(userId, pwd);
            }
        });

        // Both views share one listener instance and so one click counter. The listener ignores
        // whichever of the two is not the current trigger.
        mIvRegState.setOnClickListener(mShowSettingsListener);
        mTcClock.setOnClickListener(mShowSettingsListener);

        mBtnCallEnd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CallUtils.hangupCall(CallConnectionManager.getMotCallUa());
            }
        });

    }

    /**
     * Hidden settings-mode trigger: five taps on the active view within a 3000 ms timer started at
     * the first tap toggle the settings button and the stored flag. For example, taps at 0, 0.5,
     * 1, 2 and 2.8 s reach five and toggle. If only four land before 3 s, the timer resets the
     * count to zero and the next tap starts a new sequence.
     */
    OnClickListener mShowSettingsListener = new OnClickListener() {
        // 設定モードトリガー用定数
        private final int EXEC_COUNT = 5; // クリック回数(5回)
        private final long TIMEOUT = 3000; // タイムアウト時間(3秒)
        private int clickCount = 0; // クリックカウント
        private Timer cancelTimer = null; // タイムアウト用Timer
        @Override
        public void onClick(View view) {
            // The reg-state icon is the trigger whenever it is visible, which after
            // changeActionMode means BOTH or ADMISSION_ONLY. In TIMECLOCK_ONLY it is gone and the
            // clock takes over.
            if (mIvRegState.getVisibility() == View.VISIBLE) {
                if (!view.equals(mIvRegState)) {
                    return;
                }
            } else {
                if (!view.equals(mTcClock)) {
                    return;
                }
            }

            // A timer is created only on the first tap of a sequence, so the 3 s window runs from
            // that tap and not from the latest one. Its task runs on the timer's own thread and
            // only writes clickCount.
            if (clickCount == 0) {
                cancelTimer = new Timer();
                cancelTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        clickCount = 0;
                    }
                }, TIMEOUT);
            }
            clickCount++;

            // 設定モードトリガー処理
            if (clickCount >= EXEC_COUNT) {
                onMultiClickTriggered(); // 設定モード切替
                // Cancelling stops the pending reset, so it cannot clear the count of a sequence
                // that starts right after this one.
                if (cancelTimer != null) cancelTimer.cancel();
                clickCount = 0;
            }

            // Every accepted tap, whether or not it completes the sequence, re-evaluates the
            // back-to-top timer.
            setBackToTopTimer();
        }

        // The toggled state is the settings button's visibility. The stored flag is written to
        // match it so that onStart can restore it.
        private void onMultiClickTriggered() {
            if (mBtnSettings.getVisibility() == View.VISIBLE) {
                PreferenceUtils.setSettingsMode(false);
                mBtnSettings.setVisibility(View.INVISIBLE);
            } else {
                PreferenceUtils.setSettingsMode(true);
                mBtnSettings.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Set in onActivityResult after the security update dialog returns OK, and consumed and
     * cleared in onPostResume.
     */
    private boolean retrySSLProviderCheck = false;

    @Override
    protected void onStart() {
        super.onStart();

        // Runs the permission chain on every start. A step that needs the user shows a request or
        // dialog and stops, and onRequestPermissionsResult continues from the step that asked.
        checkPermissions();

        if (mReceptionBroadcastReceiver == null) {
            mReceptionBroadcastReceiver = new ReceptionBroadcastReceiver(this);
        }
        // Registered on each start because onStop unregisters it. Call and registration events
        // during the stopped period are therefore caught up by checkCallStatus and setAccount.
        mReceptionBroadcastReceiver.register();

        // mDialog also holds later dialogs, so the background data check is skipped while one shows.
        if ((mDialog == null) || !mDialog.isShowing()) {
            // 通信許可設定状況チェック
            mDialog = DranoRelApp.checkBackgroundDataRestriction(this);
            // checkBackgroundDataRestriction returns null when nothing needs showing. That null is
            // still stored in mDialog.
            if(mDialog != null) mDialog.show();
        }

        // Restores the settings button from the flag that the hidden tap trigger writes.
        mBtnSettings.setVisibility(PreferenceUtils.isSettingsModeOn() ? View.VISIBLE : View.INVISIBLE);

        String imagePath = PreferenceUtils.AdmissionTimeclock.getHeaderImg();
        // An empty path clears the header image instead of loading a file.
        if (TextUtils.isEmpty(imagePath)) {
            mIvHeaderImg.setImageDrawable(null);
        } else {
            mIvHeaderImg.setImageDrawable(
                    ImageFileUtils.getDrawableFromFilePath(imagePath));
        }

        // Before any menu tap the preferred mode is applied. After one, the current mode is kept,
        // so returning from a QR scan or another screen does not switch modes, while the
        // available-mode rule is still reapplied.
        if (mLastMenuType == null) {
            changeActionMode(AdmissionTimeclockUtils.getPreferredActionMode());
        } else {
            changeActionMode(mActionMode);
        }

        // Refreshes the status icon on start, since registration changes are not received while
        // the receiver is unregistered.
        setAccount(NotificationHandler.getPrimaryRegisterStatus());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the call overlay on resume, because a call may have started or ended while
        // another screen, such as the QR reader, was in front.
        checkCallStatus();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs the deferred security check once and then clears the flag, so later resumes do not
        // repeat it.
        if (retrySSLProviderCheck) DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
        retrySSLProviderCheck = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mReceptionBroadcastReceiver != null) mReceptionBroadcastReceiver.unregister();
    }

    @Override
    public void onBackPressed() {
        // Back is consumed without calling super, so it never finishes this activity. It only
        // opens the standby screen, and only when that feature is on.
        if (PreferenceUtils.isUseStandByScreen()) {
            startActivity(StandbyScreenActivity.getStandbyScreenIntent());
        }
    }

    /**
     * Applies a mode in two steps. First the configured available mode decides which mode is
     * allowed and which header controls show. Then the allowed mode sets the header text and
     * retags the menu buttons. For example, a request for ADMISSION under TIMECLOCK_ONLY ends with
     * timeclock labels and buttons 3 and 4 invisible.
     */
    private void changeActionMode(AdmissionTimeclockUtils.ActionMode mode) {
        switch (PreferenceUtils.AdmissionTimeclock.getAvailableMode()) {
            case BOTH:
                mActionMode = mode;
                mBtnChangeMode.setVisibility(View.VISIBLE);
                mIvRegState.setVisibility(View.VISIBLE);
                break;

            case TIMECLOCK_ONLY:
                mActionMode = AdmissionTimeclockUtils.ActionMode.TIMECLOCK;
                // Hiding the reg-state icon here also moves the hidden settings trigger to the
                // clock.
                mBtnChangeMode.setVisibility(View.GONE);
                mIvRegState.setVisibility(View.GONE);
                break;

            case ADMISSION_ONLY:
                mActionMode = AdmissionTimeclockUtils.ActionMode.ADMISSION;
                mBtnChangeMode.setVisibility(View.GONE);
                mIvRegState.setVisibility(View.VISIBLE);
                break;
        }

        switch (mActionMode) {
            case ADMISSION:
                mTvMessage.setText(R.string.reception_admissionTimeclock_header_msg_admission);

                // Tags set here decide what onClick does for each button. Button 2 opens a screen,
                // button 3 places a call, and buttons 1 and 4 start the QR reader.
                mMenuBtn1.setTag(MenuType.ADMISSION);
                mMenuBtn1.setText(R.string.reception_admissionTimeclock_btn_admission);

                mMenuBtn2.setTag(MenuType.SELECT_VISIT);
                mMenuBtn2.setText(R.string.reception_admissionTimeclock_btn_selectToVisit);

                mMenuBtn3.setTag(MenuType.GUEST_ADMISSION);
                mMenuBtn3.setText(R.string.reception_admissionTimeclock_btn_guestAdmission);

                mMenuBtn4.setTag(MenuType.LEAVE);
                mMenuBtn4.setText(R.string.reception_admissionTimeclock_btn_leaveCheck);

                mMenuBtn3.setVisibility(View.VISIBLE);
                mMenuBtn4.setVisibility(View.VISIBLE);
                break;

            case TIMECLOCK:
                mTvMessage.setText(R.string.reception_admissionTimeclock_header_msg_timeClock);

                mMenuBtn1.setTag(MenuType.GO_WORK);
                mMenuBtn1.setText(R.string.reception_admissionTimeclock_btn_goWork);

                mMenuBtn2.setTag(MenuType.LEAVE_WORK);
                mMenuBtn2.setText(R.string.reception_admissionTimeclock_btn_leaveWork);

                // Buttons 3 and 4 keep their admission tags but are invisible, so they receive no
                // clicks in this mode.
                mMenuBtn3.setVisibility(View.INVISIBLE);
                mMenuBtn4.setVisibility(View.INVISIBLE);
                break;
        }
        // Re-evaluated after every mode change, because whether the timer runs depends on the
        // current mode matching the preferred one.
        setBackToTopTimer();
    }

    /**
     * Shows the call overlay while a call is active and chooses its text from the user agent state
     * and the last menu. In the listed states, SELECT_VISIT uses the configured outgoing text,
     * GUEST_ADMISSION uses a fixed string, and other menus keep whatever the view already shows.
     * In other states, or with no call, an empty text goes to showMessageText, which hides the
     * message and decides whether the end button stays.
     */
    private void checkCallStatus() {
        if (CallUtils.isOnCallState()) {
            mRlCallScreen.setVisibility(View.VISIBLE);
            mBtnCallEnd.setVisibility(View.VISIBLE);
            int uaState = CallConnectionManager.getMotCallUaState();
            // 発信メッセージを表示する通話状態
            if (uaState == 2 ||
                    uaState == 5 ||
                    uaState == 7 ||
                    uaState == 8) {
                // Starts from the view's current text, so menus without their own outgoing text
                // leave the shown text unchanged.
                String callText = mTvCallMessage.getText().toString();
                if (mLastMenuType != null) {
                    switch (mLastMenuType) {
                        case SELECT_VISIT:
                            callText = PreferenceUtils.getOutgoingCallText();
                            break;

                        case GUEST_ADMISSION:
                            callText = getString(R.string.reception_admissionTimeclock_msg_call_delivaryReception);
                            break;

                        default:
                            // NOP
                            break;
                    }
                }
                // A duration of 0 schedules no auto-hide, so the message stays until
                // checkCallStatus runs again.
                showMessageText(callText, mCallTextSize, 0);
            } else {
                showMessageText("", mCallTextSizeDefalut, 0);
            }
        } else {
            showMessageText("", mCallTextSizeDefalut, 0);
        }
    }

    /**
     * Builds a two-field login dialog with the user id filled in from preferences. OK sends both
     * fields through checkSettingsAccount, which reopens this dialog on empty fields or failed
     * authentication, so the loop ends only on success or Cancel.
     */
    private void showSettingsAccountDialog() {
        final EditText etUserId = new EditText(this);
        final EditText etPasswd = new EditText(this);
        etUserId.setHint(R.string.reception_prefs_settings_mode_userId);
        etPasswd.setHint(R.string.reception_prefs_settings_mode_pwd);
        etUserId.setInputType(InputType.TYPE_CLASS_TEXT);
        etPasswd.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etUserId.setMaxLines(1);
        etPasswd.setMaxLines(1);
        etUserId.setText(PreferenceUtils.getSettigsModeUserId());
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(etUserId);
        ll.addView(etPasswd);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_ttl_reception_account)
                .setMessage(R.string.dlg_msg_reception_account)
                .setView(ll)
                .setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        checkSettingsAccount(etUserId.getText().toString(),
                                etPasswd.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cmd_cancel, null);
        if (mDialog != null && mDialog.isShowing()) mDialog.cancel();
        mDialog = builder.create();
        mDialog.show();
    }
    /**
     * Authenticates the settings-mode credentials asynchronously. On a valid result the
     * credentials are saved and the preference screen opens; on any other result the login dialog
     * reopens.
     */
    private void checkSettingsAccount(final String userId, final String pwd) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pwd)) {
            showSettingsAccountDialog();
            return;
        }

        AsyncTaskUtils.checkSettingsModeAuthAsync(userId, pwd, new ResultListener<AuthResult>() {
            @Override
            public void onResultsSucceded(AuthResult result) {
                if (result != null && result.isValid()) {
                    PreferenceUtils.setSettingsModeUserId(userId);
                    PreferenceUtils.setSettingsModePassword(pwd);

                    Intent intent = new Intent(getApplicationContext(), PreferenceHomeActivity.class);
                    startActivity(intent);

                } else {
                    // The toast appends the server message after a colon only when one is present,
                    // giving "<failed text>: <server message>" or just "<failed text>".
                    StringBuilder sb = new StringBuilder(getString(R.string.msg_err_reception_account_auth_failed));
                    String errMsg = null;
                    if (result != null) errMsg = result.getErrorMsg();
                    if (!TextUtils.isEmpty(errMsg)) sb.append(": ").append(errMsg);
                    DranoRelApp.showToast(sb.toString(), Toast.LENGTH_SHORT);
                    showSettingsAccountDialog();
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                // An exception from the auth task is only logged, the generic failure text is
                // shown, and the login dialog reopens.
                LogUtils.put(null, "SettingsMode auth error: " + e);
                DranoRelApp.showToast(R.string.msg_err_reception_account_auth_failed, Toast.LENGTH_SHORT);
                showSettingsAccountDialog();
            }
        }, this, true);
    }

    /**
     * Places a call through the app's call utility only when the user agent is idle.
     */
    private void call(String number) {

        int uaState = CallConnectionManager.getMotCallUaState();
        // In any state other than idle the call is dropped without a message.
        if (uaState != UserAgent.UA_STATE_IDLE) {
            // SIPUAがアイドル状態でない場合は発信できない
            return;
        }

        // motCall reports success in first. On failure, any dialog it returns replaces the one in
        // mDialog.
        Pair<Boolean, AlertDialog> callResult = CallUtils.motCall(this, number, null);
        if (!callResult.first && callResult.second != null) {
            if (mDialog != null && mDialog.isShowing()) mDialog.cancel();
            mDialog = callResult.second;
            mDialog.show();
        }
    }

    /**
     * The back-to-top timer is cancelled only when no standby screen is used and the shown mode is
     * the preferred one. In every other case it is set; for example, TIMECLOCK shown while
     * ADMISSION is preferred arms it.
     */
    private void setBackToTopTimer() {
        if (!PreferenceUtils.isUseStandByScreen() &&
                AdmissionTimeclockUtils.getPreferredActionMode() == mActionMode) {
            ReceptionAlarmUtils.cancelBackToTopTimer();
        } else {
            ReceptionAlarmUtils.setBackToTopTimer();
        }
    }


    /** 通話時の画面表示制御用ハンドラ ********************************************/
    private static final int MSG_HIDE_CALLMSGVIEW = 1;
    /**
     * Bound to the main looper, so the delayed hide touches views on the UI thread. It hides the
     * whole call overlay, not just the text.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE_CALLMSGVIEW) {
                mRlCallScreen.setVisibility(View.GONE);
            }
        }
    };

    private void showMessageText(int textId, int textSize, int showMsgSec)  {
        showMessageText(getString(textId), textSize, showMsgSec);
    }
    /**
     * Empty text hides the message and keeps the overlay only while the user agent is not idle, so
     * the end button stays reachable. Non-empty text always shows the overlay, with the end button
     * only when not idle.
     */
    private void showMessageText(String text, int textSize, int showMsgSec)  {
        if (TextUtils.isEmpty(text)) {
            mTvCallMessage.setVisibility(View.GONE);

            // 通話中は終話ボタンを出しておく
            if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
                mRlCallScreen.setVisibility(View.GONE);
            } else { // 通話状態
                mBtnCallEnd.setVisibility(View.VISIBLE);
                mRlCallScreen.setVisibility(View.VISIBLE);
            }

        } else {
            // A size of 0 or less keeps the view's current text size.
            if (textSize > 0) mTvCallMessage.setTextSize(textSize);
            mTvCallMessage.setText(text);
            mTvCallMessage.setVisibility(View.VISIBLE);

            // 通話中は終話ボタンを出しておく
            mRlCallScreen.setVisibility(View.VISIBLE);
            if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
                mBtnCallEnd.setVisibility(View.GONE);
            } else { // 通話状態
                mBtnCallEnd.setVisibility(View.VISIBLE);
            }
        }
        if (showMsgSec > 0) {
            // Seconds are converted to milliseconds, so 5 posts a hide 5000 ms later.
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_CALLMSGVIEW, showMsgSec*1000);
        }
    }

    /**
     * Permission chain: call permissions first, then Bluetooth permissions on API 31+ when
     * Bluetooth is supported, then exact alarm with silent-mode policy, then full-screen intent.
     * Each step ends the chain when it has to ask the user.
     */
    private void checkPermissions() {
        boolean useCamera = MotSettings.Phone.useVideo();
        int msg = PermissionUtils.getMotCallRequiredPermissionsMsgId(useCamera);
        if (checkPermissions(PermissionUtils.getMotCallRequiredPermissions(), msg, REQUEST_MOTCALL_PERMISSIONS)) {
            // Bluetooth runtime permissions are requested only from API level 31 on.
            if (Build.VERSION.SDK_INT >= 31) {
                if (BluetoothWrapper.getInstance().isSupported()) {
                    if (!checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(),
                            R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS)) {
                        return;
                    }
                }
            }
            if(checkExactAlarmAndSilentModePermission()) {
                checkFullScreenIntentPermission();
            }
        }
    }

    /**
     * Returns true only when neither the exact-alarm check nor the silent-mode check produced a
     * dialog. If the exact-alarm dialog is shown, the silent-mode check moves into its listener
     * and runs only when that listener receives false.
     */
    private boolean checkExactAlarmAndSilentModePermission() {
        AlertDialog dialog;
        dialog = DranoRelApp.checkExactAlarmPermission(this,
                R.string.dialog_msg_use_exactAlarm_forPhone, new ResultListener<Boolean>() {
            @Override
            public void onResultsSucceded(Boolean aBoolean) {
                if(!aBoolean) {
                    // サイレントモードのポリシーを確認する
                    AlertDialog silentDialog = DranoRelApp.checkSilentModePolicy(AdmissionTimeclockHomeActivity.this,
                            REQUEST_MOTCALL_PERMISSIONS);
                    if (silentDialog != null) {
                        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                        mDialog = silentDialog;
                        mDialog.show();
                    }
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                // NOP
            }
        });

        // With no exact-alarm dialog, the silent-mode policy is checked right away.
        if (dialog == null) {
            dialog = DranoRelApp.checkSilentModePolicy(this, REQUEST_MOTCALL_PERMISSIONS);
        }

        if (dialog != null) {
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            mDialog = dialog;
            mDialog.show();
            return false;
        }

        return true;
    }

    /**
     * Last step of the chain. A returned dialog replaces mDialog and false is returned, though the
     * callers ignore the result.
     */
    private boolean checkFullScreenIntentPermission() {
        AlertDialog dialog = DranoRelApp.checkFullScreenIntentPermission(this);
        if (dialog != null) {
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            mDialog = dialog;
            mDialog.show();
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_MOTCALL_PERMISSIONS:
                // Continues the chain at the Bluetooth step once call permissions are answered. If
                // they are not all granted, the chain waits for the next onStart.
                if (PermissionUtils.isAllGranted(permissions)) {
                    if (Build.VERSION.SDK_INT >= 31) {
                        if (BluetoothWrapper.getInstance().isSupported()) {
                            if (!checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(),
                                    R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS)) {
                                return;
                            }
                        }
                    }
                    if(checkExactAlarmAndSilentModePermission()) {
                        checkFullScreenIntentPermission();
                    }
                }
                break;

            case REQUEST_BLUETOOTH_PERMISSIONS:
                // Once Bluetooth has been answered, granted or not, the chain moves on to the
                // alarm and silent-mode step.
                if(checkExactAlarmAndSilentModePermission()) {
                    checkFullScreenIntentPermission();
                }
                break;

            // Camera permission results also end up here, so the menu tap that asked for them is
            // not resumed.
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK results are handled, so a cancelled scan, guest form or security dialog
        // does nothing. Request codes are compared on their low 16 bits only.
        if (resultCode == RESULT_OK) {
            if ((requestCode & 0xffff) == REQUEST_REGISTER_GUESTINFO) {
                // 来訪者情報の登録処理から戻ってきた場合は再度QRコード読取処理に戻す
                startQrReader(REQUEST_READQR_GUEST_ADMISSION,
                        getString(R.string.reception_admissionTimeclock_readqr_msg_guestAdmission));
            } else if ((requestCode & 0xffff) == REQUEST_SSL_SECURITY_UPDATE_DIALOG) {
                // SSLセキュリティプロバイダの更新後に抜けてきたらonPostResume()でやり直す
                retrySSLProviderCheck = true;
            } else {
                // parseActivityResult comes from the ZXing integration library. A missing scan or
                // missing contents leaves qrText null, and null is still passed to the processing
                // method.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, intent);
                String qrText = null;
                if (scanResult != null && scanResult.getContents() != null) {
                    qrText = scanResult.getContents();
                }
                switch (requestCode & 0xffff) {
                    case REQUEST_READQR_ADMISSION:
                        processAdmissionAsync(qrText); // 入館処理
                        break;

                    case REQUEST_READQR_LEAVE:
                        processLeaveAsync(qrText); // 退館処理
                        break;

                    case REQUEST_READQR_GUEST_ADMISSION:
                        processGuestAdmissionAsync(qrText); // ゲスト入館処理
                        break;

                    case REQUEST_READQR_GO_WORK:
                        processGoWorkAsync(qrText); // 出勤処理
                        break;

                    case REQUEST_READQR_LEAVE_WORK:
                        processLeaveWorkAsync(qrText); // 退勤処理
                        break;
                }
            }
        }
    }

    /**
     * Handles the menu buttons through their MenuType tags. Every menu except SELECT_VISIT needs
     * the camera permission first. Without it, the tap ends after the request and must be
     * repeated.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof MenuType) {
            mLastMenuType = (MenuType) v.getTag();
            if (mLastMenuType != MenuType.SELECT_VISIT) {
                if (!checkPermissions(PermissionUtils.getCameraRequiredPermissions(),
                        R.string.permission_rationale_read_qrcode, REQUEST_READ_QRCODE_PERMISSIONS)) {
                    return;
                }
            }

            // Set for every menu, so the next idle call-state notification runs
            // onCallStateChanged's follow-up. That follow-up acts only for GUEST_ADMISSION and
            // ADMISSION.
            mWaitCallEnd = true;
            switch (mLastMenuType) {
                case ADMISSION:
                    startQrReader(REQUEST_READQR_ADMISSION,
                            getString(R.string.reception_admissionTimeclock_readqr_msg_admission));
                    break;

                case LEAVE:
                    startQrReader(REQUEST_READQR_LEAVE,
                            getString(R.string.reception_admissionTimeclock_readqr_msg_leave));
                    break;

                case SELECT_VISIT:
                    Intent intent = new Intent(this, ReceptionHomeActivity.class);
                    startActivity(intent);
                    break;

                case GUEST_ADMISSION:
                    // ゲストが入館する場合は、設定された宛先に電話をかける
                    String number = PreferenceUtils.getDeliveryReceptionNumber();
                    // With no configured number, no call is placed and mWaitCallEnd stays set.
                    if (!TextUtils.isEmpty(number)) {
                        call(number);
                    }
                    break;

                case GO_WORK:
                    startQrReader(REQUEST_READQR_GO_WORK,
                            getString(R.string.reception_admissionTimeclock_readqr_msg_goWork));
                    break;

                case LEAVE_WORK:
                    startQrReader(REQUEST_READQR_LEAVE_WORK,
                            getString(R.string.reception_admissionTimeclock_readqr_msg_leaveWork));
                    break;

            }
        }
        // Reached after each handled menu tap and for views without a MenuType tag. The
        // permission-check return skips it.
        setBackToTopTimer();
    }

    private void startQrReader(int requestCode, String prompt) {
        // Results come back to onActivityResult under the given request code.
        DranoRelApp.startQrReader(this, requestCode, prompt, true);
    }

    /**
     * 入館処理
     */
    private void processAdmissionAsync(String qrText) {
        // On an error result, the result's own message is shown unless its error code is "E13" or
        // the message is empty; in those cases the generic admission-failure text is used.
        // Failures auto-hide after 5 s. On success, either a call-staff prompt or the configured
        // end-call text follows.
        AdmissionTimeclockUtils.processAdmissionAsync(qrText, new ResultListener<ReservedVisitorInfo>() {
            @Override
            public void onResultsSucceded(ReservedVisitorInfo result) {
                String failMsg = null;
                if (result == null || result.hasError()) {
                    if (result != null && !"E13".equals(result.getSendLogErrorCd())) {
                        failMsg = result.getSendLogErrorMsg();
                    }
                    if (TextUtils.isEmpty(failMsg)) {
                        failMsg = getString(R.string.reception_admissionTimeclock_readqr_msg_admission_failed);
                    }
                    showMessageText(failMsg, mCallTextSizeDefalut, 5);
                } else {
                    // 入館処理成功
                    if (PreferenceUtils.AdmissionTimeclock.isCallAdmissionAttendant()) {
                        // 担当者へコールする設定の場合は、コール有無を確認するダイアログを表示する
                        AlertDialog.Builder builder = new AlertDialog.Builder(AdmissionTimeclockHomeActivity.this)
                                .setTitle(R.string.dlg_ttl_reception_admissionTimeclock_call_staff)
                                .setMessage(R.string.dlg_msg_reception_admissionTimeclock_call_staff)
                                .setPositiveButton(R.string.cmd_call,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // A positive result from checkNumToMotCall is
                                                // treated as a failed call and shown for 5 s.
                                                // Otherwise the success text is shown with no
                                                // auto-hide.
                                                int canCall = CallUtils.checkNumToMotCall(
                                                        AdmissionTimeclockHomeActivity.this, result.getExtNum());
                                                if (canCall > 0) {
                                                    showMessageText(R.string.reception_admissionTimeclock_readqr_msg_admission_call_staff_failed,
                                                            mCallTextSizeDefalut, 5);
                                                } else {
                                                    showMessageText(R.string.reception_admissionTimeclock_readqr_msg_admission_success,
                                                            mCallTextSizeDefalut, 0);
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.cmd_cancel, null)
                                .setCancelable(false);
                        // The prompt replaces any showing dialog in the shared slot.
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.cancel();
                        }
                        mDialog = builder.create();
                        // Together with setCancelable(false), this leaves the Call and Cancel
                        // buttons as the only ways to close the prompt.
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    } else {
                        // ありがとうメッセージを表示する。
                        int endCallTextSize = PreferenceUtils.AdmissionTimeclock.getEndCallTextSize();
                        // When staff are not called, the configured end-call text and its own size
                        // are shown for 5 s.
                        String msg = PreferenceUtils.AdmissionTimeclock.getEndCallText();
                        showMessageText(msg, endCallTextSize, 5);
                    }
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                String failMsg = getString(R.string.reception_admissionTimeclock_readqr_msg_admission_failed);
                showMessageText(failMsg, mCallTextSizeDefalut, 5);
            }
        }, this, true);
    }

    /**
     * 退館処理
     */
    private void processLeaveAsync(String qrText) {
        // Same error rule as admission: the result message is shown unless the code is "E13" or
        // the message is empty, and the generic leave-failure text is used otherwise.
        AdmissionTimeclockUtils.processLeaveAsync(qrText, new ResultListener<ReservedVisitorInfo>() {
            @Override
            public void onResultsSucceded(ReservedVisitorInfo result) {
                String msg;
                if (result == null || result.hasError()) {
                    msg = null;
                    if (result != null && !"E13".equals(result.getSendLogErrorCd())) {
                        msg = result.getSendLogErrorMsg();
                    }
                    if (TextUtils.isEmpty(msg)) {
                        msg = getString(R.string.reception_admissionTimeclock_readqr_msg_leave_failed);
                    }
                } else {
                    msg = getString(R.string.reception_admissionTimeclock_readqr_msg_leave_success);
                }
                // Every outcome of a completed task, success included, is shown at the default
                // size and auto-hides after 5 s.
                showMessageText(msg, mCallTextSizeDefalut, 5);
            }

            @Override
            public void onResultsFail(Exception e) {
                String failMsg = getString(R.string.reception_admissionTimeclock_readqr_msg_leave_failed);
                showMessageText(failMsg, mCallTextSizeDefalut, 5);
            }
        }, this, true);
    }

    /**
     * ゲスト入館処理
     */
    private void processGuestAdmissionAsync(String qrText) {
        // A true result shows the admission success text and false shows the failure text, both
        // for 5 s. An exception from the task shows nothing.
        AdmissionTimeclockUtils.processGuestAdmissionAsync(qrText, new ResultListener<Boolean>() {
            @Override
            public void onResultsSucceded(Boolean result) {
                if (result) {
                    showMessageText(R.string.reception_admissionTimeclock_readqr_msg_admission_success,
                            mCallTextSizeDefalut, 5);
                } else {
                    showMessageText(R.string.reception_admissionTimeclock_readqr_msg_admission_failed,
                            mCallTextSizeDefalut, 5);
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                // 何もしない
            }
        }, this, true);
    }

    /**
     * 出勤処理
     */
    private void processGoWorkAsync(String qrText) {
        // An empty result string means success and shows the fixed go-work text. Any other string,
        // such as an error message, is shown as returned, and both cases auto-hide after 5 s.
        AdmissionTimeclockUtils.processGoWorkAsync(qrText,  new ResultListener<String>() {
            @Override
            public void onResultsSucceded(String result) {
                if (TextUtils.isEmpty(result)) {
                    showMessageText(R.string.reception_admissionTimeclock_readqr_msg_goWork_success,
                            mCallTextSizeDefalut, 5);
                } else {
                    showMessageText(result, mCallTextSizeDefalut, 5);
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                showMessageText(R.string.reception_admissionTimeclock_readqr_msg_goWork_failed,
                        mCallTextSizeDefalut, 5);
            }
        }, this, true);
    }

    /**
     * 退勤処理
     */
    private void processLeaveWorkAsync(String qrText) {
        // Same rule as going to work: an empty string shows the fixed leave-work text, and a
        // non-empty one is shown as returned.
        AdmissionTimeclockUtils.processLeaveWorkAsync(qrText, new ResultListener<String>() {
            @Override
            public void onResultsSucceded(String result) {
                if (TextUtils.isEmpty(result)) {
                    showMessageText(R.string.reception_admissionTimeclock_readqr_msg_leaveWork_success,
                            mCallTextSizeDefalut, 5);
                } else {
                    showMessageText(result, mCallTextSizeDefalut, 5);
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                showMessageText(R.string.reception_admissionTimeclock_readqr_msg_leaveWork_failed,
                        mCallTextSizeDefalut, 5);
            }
        }, this, true);
    }

    @Override
    public void onCallStateChanged() {
        checkCallStatus();

        // State 0 is the idle UA state, so this runs once the call after a menu tap has ended.
        // mWaitCallEnd is cleared here, so a later call's end doesn't repeat it.
        if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE) && mWaitCallEnd) {
            mWaitCallEnd = false;
            // mLastMenuType is non-null here because onClick sets it before mWaitCallEnd. For
            // other menu types the flag is only cleared.
            switch (mLastMenuType) {
                case GUEST_ADMISSION:
                    // ゲスト入館処理の場合は、入力画面を表示する
                    Intent intent = new Intent(this, RegisterGuestInfoActivity.class);
                    // The guest form result returns to onActivityResult under
                    // REQUEST_REGISTER_GUESTINFO, which then opens the QR reader for guest
                    // admission.
                    startActivityForResult(intent, REQUEST_REGISTER_GUESTINFO);
                    break;
                case ADMISSION:
                    // After an admission call ends, the configured end-call text is shown for 5 s
                    // at its configured size.
                    int endCallTextSize = PreferenceUtils.AdmissionTimeclock.getEndCallTextSize();
                    String msg = PreferenceUtils.AdmissionTimeclock.getEndCallText();
                    showMessageText(msg, endCallTextSize, 5);
                    break;
            }
        }
    }

    @Override
    public void onRegisterStateChanged() {
        // Called by the receiver when registration changes and applies the primary account's
        // current status.
        setAccount(NotificationHandler.getPrimaryRegisterStatus());
    }
    /**
     * Updates the registration icon except in TIMECLOCK_ONLY, where the icon stays gone. A null
     * status is drawn as ERROR, and the icon is tinted with the status color and made visible.
     */
    private void setAccount(NotificationHandler.RegisterStatus status) {
        if (PreferenceUtils.AdmissionTimeclock.getAvailableMode() ==
                PreferenceUtils.AdmissionTimeclock.AvailableMode.TIMECLOCK_ONLY) {
            return;
        }
        if (status == null) status = NotificationHandler.RegisterStatus.ERROR;
        Drawable d = getDrawable(status.getIconId());
        d.setTint(status.getColor());
        mIvRegState.setImageDrawable(d);
        mIvRegState.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the preferred mode sent by the receiver, which replaces any manual switch made with
     * the change-mode button.
     */
    @Override
    public void onPreferredActionModeChanged() {
        changeActionMode(AdmissionTimeclockUtils.getPreferredActionMode());
    }

}
