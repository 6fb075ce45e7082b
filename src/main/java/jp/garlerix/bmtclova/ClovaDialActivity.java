/*
 * Runs a dial-pad screen for placing MOTCall calls. Dial-pad listeners build the number, and
 * call() passes it to CallUtils.motCall; when the result reports success, the activity finishes.
 * onCreate makes this activity Receiver's main listener and builds the views. onStart runs the
 * permission chain, refreshes the call button from the account's registration state and handles
 * any incoming intent with the MOTCall scheme. The permission chain goes: MOTCall permissions,
 * then Bluetooth on Android 12 and later, then exact alarm and silent mode, then full-screen
 * intent. When a step returns false the chain stops there, and the permission and activity result
 * callbacks pick it up at the next step. mDialog is the one dialog slot shared by all these steps;
 * a dialog that is still showing is closed before a new one takes its place.
 */
package jp.garlerix.bmtclova;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import jp.garlerix.ExtAppUtils;
import jp.garlerix.bmtclova.view.Dialpad;
import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.media.BluetoothWrapper;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.SipdroidListener;

public class ClovaDialActivity extends BaseFragmentActivity implements SipdroidListener, LocalBroadcastReceiver.RegisterStateChangeListener {
    private View mRootView;
    /**
     * The single dialog this screen tracks. Code that replaces it first dismisses or cancels it if
     * it is still showing, so only one stays on screen.
     */
    private Dialog mDialog = null;
    private Dialpad mDialpadView;
    /**
     * Request code for the security provider update dialog. A result with this code sets
     * retrySSLProviderCheck, and onPostResume then runs the check once more.
     */
    private static final int REQUEST_SSL_SECURITY_UPDATE_DIALOG = 999;
    /**
     * Set in onActivityResult, then read and reset in onPostResume, so each result triggers at
     * most one extra check.
     */
    private boolean retrySSLProviderCheck = false;
    /**
     * Used as a permission request code and also handed to checkSilentModePolicy, so both result
     * callbacks continue the chain from this code.
     */
    private static final int REQUEST_MOTCALL_PERMISSIONS = 1;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 2;
    private static final int REQUEST_READLOG_PERMISSION = 3;
    private static final int REQUEST_FIRMCHECK_PERMISSION = 4;
    private static final int REQUEST_CALL_SCREENING = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DranoRelApp.setOn(true);

        // Registers this instance so that setTargetNumber calls from Receiver reach this screen.
        // onDestroy clears the field only while it still points here.
        if (!equals(Receiver.listener_main)) {
            Receiver.listener_main = this;
        }

        // セキュリティプロバイダーの更新チェック
        DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);

        // The skin config is read before the layout is inflated, because initViews applies it
        // through SkinConfig.DialPadActivity.setSkin.
        SkinConfig.readSkinConfig();
        setContentView(R.layout.activity_oem_bmtclova_dial);

        // Viewの初期化
        initViews();

        // 自動着信拒否（コールスクリーニング）の設定チェック
        MotSettings.Phone.checkRoleSettingsForBlockPstnCall(this, REQUEST_CALL_SCREENING);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        DranoRelApp.setOn(true);
        // Replaces the stored intent so that checkIntent, which runs from onStart, reads this
        // intent instead of the one the activity was created with.
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // パーミッションチェック
        checkPermissions();

        // Analyticsデータ送信
        DranoRelApp.sendAnalyticsData(this, "ClovaDialActivity Screen");

        // サービス接続先IPの名前解決を非同期で更新する
        Receiver.engine().updateAllServerIpsAsync();

        // MOTCall発信ボタン状態更新
        setCallBtnEnabled();

        // バックグラウンドデータ制限の確認ダイアログを表示
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = DranoRelApp.checkBackgroundDataRestriction(this);
            if (mDialog != null)
                mDialog.show();
        }
        // 未送信の発着信ログを送信
        PhoneAppliManager.checkSendCallLogResult();

        // 特定の端末種別ではソフトキーボードを常に非表示にする
        int phoneType = GlobalParam.getPhoneType();
        if (phoneType == 319
                || phoneType == 2001) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // 外部アプリからのMOTCall発信インテントを処理する
        checkIntent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // During a call, or while an in-call listener exists, the user is sent to the in-call
        // screen and account registration is skipped.
        if (CallUtils.isOnCallState() || Receiver.listener_incall != null) {
            Receiver.moveToMotInCallScreen();
        } else {
            // 通話状態の通知表示を更新する
            NotificationHandler.updateCallProgressNotification(CallConnectionManager.getMotCallUa());

            // MOTCallアカウントが未登録の場合は登録を行う
            SipdroidEngine engine = Receiver.engine();
            if (!engine.isMotCallAccountRegistered()) {
                engine.register();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // セキュリティプロバイダーの更新チェックを再度実行する
        if (retrySSLProviderCheck) {
            DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
        }
        retrySSLProviderCheck = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared only when still set to this instance, because a newer instance may already have
        // replaced it.
        if (Receiver.listener_main == this)
            Receiver.listener_main = null;
        super.onDestroy();
    }

    /**
     * Created while the activity is being constructed, so it is bound to the main thread's looper.
     * Whatever thread calls setTargetNumber, the dial-pad text is therefore changed on the main
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_TARGETNUM:
                    String targetnum = (String) msg.obj;
                    mDialpadView.setTelnumText(targetnum);
                    break;
            }
        }
    };
    private static final int MSG_SET_TARGETNUM = 1;

    private void initViews() {
        mRootView = findViewById(R.id.rootView);

        mDialpadView = findViewById(R.id.dialpad);
        SkinConfig.DialPadActivity.setSkin(mRootView, mDialpadView);

        // Back finishes the activity only when an activity can receive the call-end intent; if
        // none can, the tap does nothing. An exception from startActivity is ignored, and finish
        // still runs.
        mDialpadView.setOnBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = Receiver.getExtAppCallEndActivityIntent();
                if (DranoRelApp.existsIntentReceiver(intent)) {
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                    finish();
                }
            }
        });
        mDialpadView.setOnDelNumBtnClickListeners(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialpadView.removeSingleTelnumText();
                    }
                },
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Returning false leaves the long press unconsumed, so the view may also
                        // deliver a normal click when the finger is lifted.
                        mDialpadView.clearTelnumText();
                        return false;
                    }
                }
        );
        mDialpadView.setOnDoneBtnClickListeners(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        call();
                    }
                },
                new View.OnLongClickListener() {
                    // Query for the newest-first call-log rows with type=2. Column 0 is the date
                    // and column 1 is the number.
                    String[] projection = new String[]{
                            "date",
                            "number"
                    };
                    String selection = "type=2";
                    String[] selectionArgs = null;
                    String order = "date desc";

                    // 最新の発信履歴の番号で発信する
                    @Override
                    public boolean onLongClick(View v) {
                        Cursor cursor = getContentResolver().query(
                                MotProvider.CONTENT_URI_IPCALL_LOG,
                                projection, selection, selectionArgs, order
                        );
                        if (cursor != null) {
                            String targetnum = null;
                            if (cursor.moveToFirst()) {
                                // Rows are scanned from newest to oldest, and the first number
                                // that is still non-empty after cleaning is used. For example,
                                // 03-1234-5678 becomes 0312345678; abc becomes empty, and the next
                                // row is tried. If every row cleans to empty, targetnum ends empty
                                // and no call is placed.
                                do {
                                    cursor.getLong(0);
                                    targetnum = cursor.getString(1);
                                    if (targetnum != null) {
                                        // 発信に使えない文字を除去
                                        targetnum = targetnum.replaceAll("[^\\d\\+\\*#,]", "");
                                        if (!TextUtils.isEmpty(targetnum))
                                            break;
                                    }
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                            if (!TextUtils.isEmpty(targetnum)) {
                                call(targetnum);
                            }
                        }
                        // Always returns true, which consumes the long press even when nothing was
                        // dialled.
                        return true;
                    }
                }
        );

        mDialpadView.setOnTenkeyListener(new Dialpad.OnTenkeyListener() {
            @Override
            public void onTenkeyClicked(char c) {
                // A key that reports char 0 adds nothing.
                if (c != 0) {
                    appendDigit(c);
                }
            }

            @Override
            public boolean onTenkeyLongClicked(char c) {
                // Returns true only for '0', which inserts '+', and for '*', which inserts the
                // comma pause; other keys return false.
                if (c == '0') {            // 10キーの0の長押しで「+」を入力する
                    appendDigit('+');
                    return true;
                } else if (c == '*') {    // ポーズ記号「,」を入力する
                    appendDigit(',');
                    return true;
                }
                return false;
            }
        });
    }

    private void appendDigit(Character c) {
        mDialpadView.addTelnumText(c);
    }

    private boolean call(String targetNumber) {
        // The number is written into the dial pad first, because call() reads the number to dial
        // from there.
        mDialpadView.setTelnumText(targetNumber);
        return call();
    }

    private boolean call() {

        // When first is true the activity finishes. When first is false and a dialog comes back,
        // that dialog replaces the current one. When first is false and no dialog comes back,
        // nothing happens.
        Pair<Boolean, AlertDialog> ret = CallUtils.motCall(this, mDialpadView.getTelnumText(), null);
        if (ret.first) {
            finish();
        } else if (ret.second != null) {
            if (mDialog != null && mDialog.isShowing())
                mDialog.cancel();
            mDialog = ret.second;
            mDialog.show();
        }

        return ret.first;
    }

    // パーミッションチェック
    private void checkPermissions() {

        // The rationale message depends on whether video calling is enabled.
        int reqMsgID = PermissionUtils.getMotCallRequiredPermissionsMsgId(MotSettings.Phone.useVideo());
        if (checkPermissions(PermissionUtils.getMotCallRequiredPermissions(), reqMsgID, REQUEST_MOTCALL_PERMISSIONS)) {
            // Android12以降かつ、BluetoothManagerを取得できる場合にBluetoothをチェックする
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && BluetoothWrapper.getInstance().isSupported()) {
                if (!checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(),
                        R.string.permission_rationale_bluetooth_for_call,
                        REQUEST_BLUETOOTH_PERMISSIONS))
                    return;
            }
            if (!checkExactAlarmAndSilentModePermission())
                return;
            if (!checkFullScreenIntentPermission())
                return;
        }
    }

    /**
     * Returns false whenever it shows a dialog, which stops the chain. If the exact alarm check
     * needs no dialog, the silent-mode check runs at once. If the exact alarm dialog is shown, the
     * silent-mode check runs later, from the listener, and only when the listener reports false.
     */
    private boolean checkExactAlarmAndSilentModePermission() {
        // Android12以降で、正確なアラーム権限をもっていない場合は管理画面を開く
        Dialog dialog = DranoRelApp.checkExactAlarmPermission(this, R.string.dialog_msg_use_exactAlarm_forPhone, new ResultListener<Boolean>() {
            @Override
            public void onResultsSucceded(Boolean result) {
                if (!result) {
                    AlertDialog dialog = DranoRelApp.checkSilentModePolicy(ClovaDialActivity.this, REQUEST_MOTCALL_PERMISSIONS);
                    if (dialog != null) {
                        if (mDialog != null && mDialog.isShowing())
                            mDialog.dismiss();
                        mDialog = dialog;
                        mDialog.show();
                    }
                }
            }

            @Override
            public void onResultsFail(Exception e) {
            }
        });

        // No exact alarm dialog was needed, so the silent-mode policy is checked here instead.
        if (dialog == null) {
            dialog = DranoRelApp.checkSilentModePolicy(ClovaDialActivity.this, REQUEST_MOTCALL_PERMISSIONS);
        }

        if (dialog != null) {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            mDialog = dialog;
            mDialog.show();
            return false;
        }

        return true;
    }

    private boolean checkFullScreenIntentPermission() {
        // Last step of the chain; returns false only when it shows a dialog.
        Dialog dialog = DranoRelApp.checkFullScreenIntentPermission(this);
        if (dialog != null) {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            mDialog = dialog;
            mDialog.show();
            return false;
        }

        return true;
    }

    // インテントチェック
    private void checkIntent() {
        Intent intent = getIntent();
        if (intent == null)
            return;

        // Only intents with the MOTCall scheme trigger a call; any other intent is just cleared.
        if (ExtAppUtils.Call.SCHEME_MOTCALL.equals(intent.getScheme())) {

            // 外部アプリからの通話の場合、動作の完了タイミングを受け取る
            if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_BMT_CLOVA)) {
                ExtAppUtils.Call.setCallEndActivity(intent);
            }

            Uri uri = intent.getData();
            // The number is read from the URI host. For a URI whose part after // is 0312345678,
            // telnum is 0312345678.
            String telnum = (uri == null) ? null : uri.getHost();
            // This early return skips the clearing at the end, so the same intent is examined
            // again on the next onStart.
            if (TextUtils.isEmpty(telnum))
                return;
            // The call is placed once the engine reports it is ready, whatever Boolean value it
            // passes.
            CallUtils.waitForReadyEngineAsync(new ResultListener<Boolean>() {
                @Override
                public void onResultsSucceded(Boolean result) {
                    call(telnum);
                }

                @Override
                public void onResultsFail(Exception e) {
                }
            }, this);
        }

        // The handled intent is swapped for an empty one, so a later onStart does not dial the
        // same number again.
        setIntent(new Intent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_MOTCALL_PERMISSIONS: {
                // The chain continues only when every requested permission was granted; otherwise
                // it stops here.
                if (PermissionUtils.isAllGranted(permissions)) {
                    // Android12以降かつ、BluetoothManagerを取得できる場合にBluetoothをチェックする
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && BluetoothWrapper.getInstance().isSupported()) {
                        if (!checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(),
                                R.string.permission_rationale_bluetooth_for_call,
                                REQUEST_BLUETOOTH_PERMISSIONS))
                            return;
                    }
                    if (!checkExactAlarmAndSilentModePermission())
                        return;
                    if (!checkFullScreenIntentPermission())
                        return;
                }
                break;
            }
            // The chain continues whether or not Bluetooth was granted.
            case REQUEST_BLUETOOTH_PERMISSIONS: {
                // Bluetoothパーミッション要求の結果受信後
                if (!checkExactAlarmAndSilentModePermission())
                    return;
                if (!checkFullScreenIntentPermission())
                    return;
            }
            break;

            // Handles only the first permission in the result.
            case REQUEST_FIRMCHECK_PERMISSION: {
                // 要求がキャンセルされた場合、結果の配列は空になる
                if (permissions.length == 0)
                    break;
                String perm = permissions[0];
                if (!PermissionUtils.isGranted(perm)) {
                    if (PermissionUtils.isNeverAskAgain(this, perm)) {
                        // パーミッションが未許可かつ「今後表示しない」が選択された場合、
                        // "自動の新バージョンチェック"をオフにする
                        MotSettings.VersionInfo.setAutoFirmwareCheck(false);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Reached when an activity started with this code returns. The alarm, silent-mode and
            // full-screen checks are run again from that point.
            case REQUEST_MOTCALL_PERMISSIONS:
                if (!checkExactAlarmAndSilentModePermission())
                    return;
                if (!checkFullScreenIntentPermission())
                    return;
                break;
            case REQUEST_SSL_SECURITY_UPDATE_DIALOG:
                retrySSLProviderCheck = true;
                break;
            // A result other than RESULT_OK means the call-screening role was not granted, so a
            // long toast explains the effect.
            case REQUEST_CALL_SCREENING:
                if (resultCode != RESULT_OK) {
                    // 拒否された場合
                    DranoRelApp.showCustomToast(R.string.dialog_msg_enable_callscreening_for_reject_pstncall, Toast.LENGTH_LONG);
                }
                break;
        }
    }


    // ===========================================
    //  SipdroidListener 実装
    // ===========================================
    public void lockOff() {
    }

    /**
     * Empty: this screen ignores the line-key, park and hang-up callbacks.
     */
    public void lineKeysOff() {
    }

    public void setPark(int slot, int state) {
    }

    @Override
    public void setPark(String to, int state) {
    }

    public void onHangup() {
    }

    @Override
    public void setTargetNumber(String targetnum) {
        // Posted through mHandler so the dial-pad text changes on the main thread.
        Message msg = mHandler.obtainMessage(MSG_SET_TARGETNUM, targetnum);
        mHandler.sendMessage(msg);
    }

    @Override
    public void showDialog(Dialog dialog) {
    }

    @Override
    public void onRegisterStateChanged() {
        // Called when the registration state changes, so the call button follows the current
        // state.
        setCallBtnEnabled();
    }

    private void setCallBtnEnabled() {
        // Guards against the dial pad or its done button not being present, for example before
        // initViews has run.
        if (mDialpadView != null && mDialpadView.getDoneBtn() != null) {
            mDialpadView.getDoneBtn().setEnabled(Receiver.isMotCallAccountRegistered());
        }
    }
}
