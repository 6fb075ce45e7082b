/*
 * Runs the outgoing-call flow for a number passed in the launching Intent. A DIRECT_CALL action
 * dials at once with the given account. Otherwise the user may be asked for voice or video, then
 * for an app or caller, before callTo dials. callTo checks registration, permissions and busy
 * state, then hands the cleaned number to SipdroidEngine. mDialog holds the one tracked dialog,
 * and each step dismisses it before showing the next; mMakeCallUaIdx carries the chosen account
 * from the selection steps into callTo and the permission callback.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import jp.alrinor.Utility;
import jp.alrinor.ui.AlertDialogFragment;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.interpret.InterpretationActivity;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.weltenex.TransceiverUtils;

public class MotCallDialog extends BaseFragmentActivity implements AlertDialogFragment.Callbacks {
    public enum Action {
        DEFAULT,
        DIRECT_CALL;

        /**
         * Turns the int from EXTRA_ACTION back into an Action; an out-of-range value such as -1 or
         * 7 falls back to DEFAULT rather than throwing, so a bad extra leads to the selection
         * flow.
         */
        public static Action fromOrdinal(int ordinal) {
            Action[] actions = Action.values();
            if (ordinal >= 0 && ordinal < actions.length) {
                return actions[ordinal];
            }

            return DEFAULT;
        }
    }

    static public final int REQUEST_MOT_CALL_DIALOG = 101;
    /**
     * Passed to checkAndRequestPermissions and matched in onRequestPermissionsResult to resume the
     * call after the user answers.
     */
    private static final int REQUEST_MOTCALL_PERMISSIONS = 1;

    public static final String EXTRA_CALLTO_NUMBER = "callTo";
    public static final String EXTRA_CALLER_NUMBER = "callerNum";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_MAKECALL_ACCOUNT_IDX = "makeCallAccountIndex"; // 発信に使用するアカウント
    public static final String EXTRA_RETRY_FROM_PSTN = "retryFromPstn";


    /**
     * Tracked dialog of the current step; every method that puts a new dialog here first dismisses
     * the one still showing.
     */
    private Dialog mDialog = null;
    /**
     * Set by getMakeCallUa and passed to SelectAppDialog; false until selectAccount runs.
     */
    private boolean use2ndAcc = false;
    /**
     * This stays -1 until getMakeCallUa runs or a direct call sets it.
     */
    private int mMakeCallUaIdx = -1; // 発信に使用(ユーザーに選択された)するアカウント

    /**
     * Missing extras give a null number or caller, DEFAULT for the action and -1 for the account
     * index.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        final String callTo = intent.getStringExtra(EXTRA_CALLTO_NUMBER);
        final String callerNum = intent.getStringExtra(EXTRA_CALLER_NUMBER);
        final Action action = Action.fromOrdinal(intent.getIntExtra(EXTRA_ACTION, Action.DEFAULT.ordinal()));
        final int makeCallUaIdx = intent.getIntExtra(EXTRA_MAKECALL_ACCOUNT_IDX, -1);
        LogUtils.put("SIP", "callTo: " + callTo + ", caller=" + callerNum + "  action=" + action + ", callUA= " + makeCallUaIdx);

        switch (action) {
            case DIRECT_CALL:
                // 発信処理のみを実行
                mMakeCallUaIdx = makeCallUaIdx;
                callTo(callTo, makeCallUaIdx, callerNum);
                break;
            default:
                checkNumToCall(callTo);
                break;
        }
    }

    /**
     * Stores the raw target number on the main listener, when one exists, before any dialog
     * appears, then chooses between asking for voice or video and going straight to voice.
     */
    private void checkNumToCall(final String callTo) {
        if (mDialog != null && mDialog.isShowing()) {
            // 古い選択画面は消す
            mDialog.dismiss();
        }
        // 発信先を保存
        if (Receiver.listener_main != null) {
            Receiver.listener_main.setTargetNumber(Utility.getRawNumber(callTo));
        }

        if (MotSettings.Phone.enableMakeVideoCall()) {
            // テレビ電話が有効なら画面で選択
            selectCallType(callTo);
        } else {
            // テレビ電話が無効なら音声通話
            selectAccount(Receiver.CallType.VOICE, callTo);
        }
    }

    /**
     * Shows a two-button voice/video picker; back-key cancel finishes the activity, and touches
     * outside are ignored, so the user must pick or go back.
     */
    private void selectCallType(final String callTo) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.select_call_type, null);
        Button btn_voiceCall = (Button) layout.findViewById(R.id.btn_voiceCall);
        Button btn_videoCall = (Button) layout.findViewById(R.id.btn_videoCall);

        // ダイアログオブジェクトの作成
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialogBuilder.setView(layout);
        // オーバーレイするダイアログを消去
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = dialogBuilder.create();

        mDialog.setCanceledOnTouchOutside(false);

        // Width is stretched to the screen only in portrait layout; in landscape the default
        // dialog width is kept.
        if (!GlobalParam.useLandscapeScreen()) {
            // ダイアログの幅を指定
            WindowManager.LayoutParams p = mDialog.getWindow().getAttributes();
            p.width = WindowManager.LayoutParams.MATCH_PARENT;
            mDialog.getWindow().setAttributes(p);
        }

        btn_voiceCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before selectAccount so it cannot stay under the next dialog or the
                // failure message.
                mDialog.dismiss();
                selectAccount(Receiver.CallType.VOICE, callTo);
            }
        });
        btn_videoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                selectAccount(Receiver.CallType.VIDEO, callTo);
            }
        });

        //ダイアログの表示
        mDialog.show();
    }

    /**
     * Records the call type and then either shows SelectAppDialog or dials directly with the
     * account chosen by getMakeCallUa.
     */
    private void selectAccount(Receiver.CallType callType, String callTo) {
        // コールステータスを更新
        Receiver.setCallType(callType);
        Receiver.recall = false;

        // 発信者番号変更設定を使用するか
        boolean useCallerSelect = MotSettings.Phone.useCallerSelect(callTo);
        // PSTNモードであれば無条件に表示
        boolean usePstn = Receiver.isCallType(Receiver.CallType.VOICE) && MotSettings.Phone.isUsePstnCall();
        // PSTN発信時のプレフィクス文字があれば無条件で表示
        String pstnDialPrefix = MotSettings.Phone.getPstnDialPrefix();
        // 各アカウントで発信するか選択
        boolean makeCallAllAuthed = getMakeCallUa();

        // getMakeCallUa has already set use2ndAcc and mMakeCallUaIdx by this point, and both are
        // used below. The picker shows if all accounts are allowed, PSTN voice is on, or a dial
        // prefix exists.
        boolean showSelectApp = makeCallAllAuthed || usePstn || !TextUtils.isEmpty(pstnDialPrefix);
        // Only when nothing else forced the picker: with caller selection on and, for example,
        // only caller number 3 set, the loop finds it and the picker is shown.
        if (!showSelectApp && useCallerSelect) {
            // 発信者番号変更設定で番号が設定されているなら表示
            for (int i = 0; i < 6; ++i) {
                if (!TextUtils.isEmpty(MotSettings.Phone.getCallerNumber(i))) {
                    showSelectApp = true;
                    break;
                }
            }
        }
        if (showSelectApp) {
            // オーバーレイするダイアログを消去
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = new SelectAppDialog(this, callTo, makeCallAllAuthed, use2ndAcc);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mDialog.show();
        } else {
            // In the default flow this extra is usually absent, so the caller passed to callTo can
            // be null.
            final String callerNum = getIntent().getStringExtra(EXTRA_CALLER_NUMBER);
            callTo(callTo, mMakeCallUaIdx, callerNum);
        }
    }

    /**
     * Reads the pair from settings: first means use the secondary account, second means allow all
     * authenticated accounts. Sets use2ndAcc and mMakeCallUaIdx from first and returns second.
     */
    private boolean getMakeCallUa() {
        Pair<Boolean, Boolean> callUa = MotSettings.Phone.getMakeCallUaInfo();
        use2ndAcc = callUa.first;
        boolean makeCallAllAuthed = callUa.second;
        mMakeCallUaIdx = use2ndAcc ? MotSettings.getSecondaryAccountIdx() : MotSettings.getPrimaryAccountIdx();
        return makeCallAllAuthed;
    }

    /**
     * Checks in order, stopping at the first that fails: account registered, permissions granted,
     * no IP call in progress, engine present. Then it dials and updates the stored target number,
     * and finally finishes or reports the failure.
     */
    private void callTo(final String callTo, final int callUA, final String caller) {
        LogUtils.put("SIP", "....... callTo: " + callTo + "(caller=" + caller + ") uaIdx=" + callUA + ", isRegSuccess: " + Receiver.isRegisterSucceed(callUA));
        // An unregistered or unset account index shows the cannot-call dialog, whose OK or cancel
        // ends the activity.
        if (!Receiver.isRegisterSucceed(callUA)) {
            LogUtils.put("SIP", "callTo[" + callTo + "] failed... no valid UA.");
            showCallFailedMessageDialog(R.string.notfast);
            return;
        }

        if (mDialog != null && mDialog.isShowing()) {
            // オーバーレイするダイアログを消去
            mDialog.dismiss();
        }

        String numToCall = DranoRelApp.toHalfChar(callTo);
        // Keeps only digits, '+', '*', '#' and ',': "+81 (3) 1234-5678" becomes "+81312345678"; a
        // null from toHalfChar becomes "".
        if (numToCall != null) {
            numToCall = numToCall.replaceAll("[^\\d\\+\\*#,]", "");
        } else {
            numToCall = "";
        }

        // パーミッションをチェック
        boolean useVideoCall = Receiver.isCallType(Receiver.CallType.VIDEO);
        final int requestPermissionMsgId = PermissionUtils.getMotCallRequiredPermissionsMsgId(useVideoCall);
        final String[] requiredPermissions = PermissionUtils.getMotCallRequiredPermissions(useVideoCall);
        boolean isGranted;
        // When not granted, the explanation dialog, if one is returned, replaces mDialog and the
        // method stops. A permission request made with REQUEST_MOTCALL_PERMISSIONS resumes through
        // onRequestPermissionsResult.
        Pair<Boolean, AlertDialog> permission = PermissionUtils.checkAndRequestPermissions(this, requiredPermissions, requestPermissionMsgId, REQUEST_MOTCALL_PERMISSIONS, true);
        isGranted = permission.first;
        if (!isGranted) {
            // 説明ダイアログがあれば表示して、結果が返ってくるまで待つ
            if (permission.second != null) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                mDialog = permission.second;
                mDialog.show();
            }
            return;
        }

        // A call already active or incoming on either the phone or the transceiver side blocks the
        // new call.
        if (CallUtils.isOnCallState() || TransceiverUtils.isOnCall()) {
            //TransceiverまたはMot電話が既に通話中なら通話できない
            LogUtils.put("SIP", "callTo() canceled.  callStat:" +
                    CallConnectionManager.getMotCallUaState() + "/" + CallConnectionManager.getTransceiverUaState() +
                    ", pushInComing? " + PushCallManager.isMotCallIncomingState() + "/" + PushCallManager.isTransceiverIncomingState());
            showCallFailedMessageDialog(R.string.dlg_msg_cannot_call_while_using_ip_call);
            return;
        }

        SipdroidEngine sip = Receiver.engine();
        if (sip == null) {
            return;
        }

        // The target number is updated below whether or not the call started.
        boolean called = sip.call(numToCall, sip.getUserAgent(callUA), caller);
        if (Receiver.listener_main != null) {
            if (!MotSettings.Phone.isEraseCallNumAfterCall()) {
                // 先頭の「#*」を除いて発信先を保存
                String startText = null;
                // "#*0312345678" is saved as "0312345678"; other numbers are saved unchanged.
                if (numToCall.startsWith("#*")) startText = numToCall.substring(2);
                else startText = numToCall;
                Receiver.listener_main.setTargetNumber(startText);
            } else {
                // 発信後に発信先を消す設定
                Receiver.listener_main.setTargetNumber(null);
            }
        }
        if (called) {
            finish();
        } else {
            // PSTN確認画面からの再発信時のみリトライ動作
            // 通訳番号は除く
            final Intent i = getIntent();
            // Falls back to a PSTN call only when this launch came from the PSTN confirmation
            // screen and the number has no interpretation language; otherwise the engine's error
            // text is shown.
            if (i.getBooleanExtra(EXTRA_RETRY_FROM_PSTN, false) &&
                    TextUtils.isEmpty(InterpretationActivity.getInterpretLanguage(numToCall))) {
                CallUtils.forcePSTNCall(numToCall);
                finish();
            } else {
                // This error dialog is not put in mDialog; only cancelling it finishes the
                // activity.
                TypedArray a = obtainStyledAttributes(null, R.styleable.CustomTheme);
                Dialog dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.call_failed)
                        .setMessage(sip.get_ErrorMes())
                        .setIcon(a.getDrawable(216))
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).create();
                // Recycled only after getDrawable has read from it; later use of the array would
                // not be valid.
                a.recycle();
                dlg.show();
            }
        }
    }

    /**
     * Replaces any tracked dialog with a titled message; OK, the back key or a touch outside all
     * finish the activity, since touching outside cancels the dialog.
     */
    private void showCallFailedMessageDialog(int messageId) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 画面を消す
                finish();
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // 画面を消す
                finish();
            }
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_ttl_cannot_call)
                .setMessage(messageId)
                .setPositiveButton(R.string.cmd_ok, listener)
                .setOnCancelListener(cancelListener);

        // まだ前に表示されている分があれば一度消す
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    /**
     * Re-reads the number and caller from the Intent and dials with the stored mMakeCallUaIdx when
     * PermissionUtils.isAllGranted reports success; otherwise the activity closes. Other request
     * codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_MOTCALL_PERMISSIONS: {
                // 全許可なら発信、欠けがあれば終了
                if (PermissionUtils.isAllGranted(permissions)) {
                    Intent intent = getIntent();
                    final String callTo = intent.getStringExtra(EXTRA_CALLTO_NUMBER);
                    final String callerNum = intent.getStringExtra(EXTRA_CALLER_NUMBER);
                    callTo(callTo, mMakeCallUaIdx, callerNum);
                } else {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Any AlertDialogFragment cancel, whatever its tag, closes this activity.
     */
    @Override
    public void onDialogCancelled(String tag, Bundle args) {
        finish();
    }

    /**
     * Button clicks on AlertDialogFragment dialogs take no action in this activity.
     */
    @Override
    public void onDialogClicked(String tag, Bundle args, int which, boolean checked) {

    }
}
