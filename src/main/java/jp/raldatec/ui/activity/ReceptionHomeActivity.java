/*
 * Runs a reception kiosk screen: a single container swaps menu, department, section and staff
 * fragments, and choices in them end in an outgoing call through the shared call agent, or in a QR
 * scan whose contents are sent to a server. Fragments report back through the listener methods
 * (menu, department, section and staff selection, fragment change), and the activity then picks
 * the next fragment or dials. Shared state lives in three color caches, the current FragmentType
 * and one mDialog slot; every new dialog dismisses the previous one. A hidden five-tap area
 * toggles a settings strip where colors can be edited live, and a settings button signs in before
 * opening the preference screen. Permission checks run as a chain from onStart that continues in
 * onRequestPermissionsResult.
 */
package jp.raldatec.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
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
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.UserAgent;
import jp.raldatec.admissiontimeclock.data.ReservedVisitorInfo;
import jp.raldatec.facilityreserve.CloudUtils;
import jp.raldatec.facilityreserve.QrReaderUtils;
import jp.raldatec.facilityreserve.data.QrAttendanceResult;
import jp.raldatec.facilityreserve.data.ReserveInfo;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.management.AsyncTaskUtils;
import jp.raldatec.management.ReceptionAlarmUtils;
import jp.raldatec.management.data.AuthResult;
import jp.raldatec.management.data.DepartmentInfo;
import jp.raldatec.management.data.SectionInfo;
import jp.raldatec.management.data.StaffInfo;
import jp.raldatec.preference.PreferenceUtils;
import jp.raldatec.preference.PreferenceUtils.CustomMenuType;
import jp.raldatec.ui.fragment.BaseReceptionFragment;
import jp.raldatec.ui.fragment.DepartmentListFragment;
import jp.raldatec.ui.fragment.SetColorDialogFragment;
import jp.raldatec.ui.fragment.StaffInitialListFragment;
import jp.raldatec.ui.fragment.StaffListFragment;
import jp.raldatec.ui.fragment.StaffSearchFragment;
import jp.raldatec.ui.fragment.TopMenuFragment;

/**
 * Also receives call-state and registration-state changes, which refresh the call overlay and the
 * registration icon, and color changes from the color dialog, which update the caches and the
 * views.
 */
public class ReceptionHomeActivity extends BaseFragmentActivity implements ReceptionHomeActionListener, SetColorDialogFragment.SetColorDialogListener, LocalBroadcastReceiver.CallStateChangeListener, LocalBroadcastReceiver.RegisterStateChangeListener {
    /**
     * Passed to the SSL provider check; when a result comes back with this code, onActivityResult
     * sets retrySSLProviderCheck so the check runs again in onPostResume.
     */
    private final static int REQUEST_SSL_SECURITY_UPDATE_DIALOG = 999;
    private static final int REQUEST_MOTCALL_PERMISSIONS = 1;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 2;
    /**
     * Given to the QR scanner as its request code and matched again in onActivityResult after the
     * code is masked to its low 16 bits.
     */
    static final int REQUEST_READ_QRCODE = 1;

    private RelativeLayout mRootView;
    private FrameLayout mFragmentView;
    private View mFooterView;
    private TextView mTvFooterText;
    private TextView mTvFooterText_sub;
    private View mBtnBack;
    private View mRlCallScreen;
    private TextView mTvCallMessage;
    private View mFooterViewOnCall;
    private View mShowSettingsView;
    private View mRlSettingsView;
    private View mBtnSettings;
    private ImageView mIvRegState;

    private View mSetColorField_topMenu;
    private View mSetColorField_extMenu;
    private View mSetColorField_targetList;
    /**
     * Array lengths fix the loop counts in onCreate and must equal the lengths of the matching
     * title and key arrays there; the buttons are found by resource names ending in 1 to the array
     * length.
     */
    private View[] mBtnSetColor_topMenu = new View[4];
    private View[] mBtnSetColor_extMenu = new View[4];
    private View[] mBtnSetColor_targetList = new View[8];

    /**
     * Cached colors, index-aligned with the preference key arrays in onCreate. Index 0 is the
     * border color used as the root background; mColor_targetList also keeps the footer colors at
     * 4 to 7. changeDisplayPartsColor keeps these in step with the color dialog, so a later
     * fragment change repaints with the edited values.
     */
    private int[] mColor_topMenu = new int[4];
    private int[] mColor_extMenu = new int[4];
    private int[] mColor_targetList = new int[8];

    /**
     * Set only when the SSL update dialog returns and cleared after every onPostResume, so the
     * provider check runs again at most once per return.
     */
    private boolean retrySSLProviderCheck = false;

    /**
     * Starts as TARGETLIST until a fragment reports itself through onFragmentChanged; it picks
     * both the back-button behavior and which color strip and border color are shown.
     */
    private FragmentType mFragmentType = FragmentType.TARGETLIST;

    /**
     * The single dialog slot shared by permission, background-data, account and call-failure
     * dialogs; code that shows a new one first dismisses or cancels the old one when it is
     * showing, so at most one of these stays open.
     */
    private AlertDialog mDialog = null;
    private static final String DIALOG_SET_COLOR = "setColorDialog";

    /**
     * Groups fragments by the color set they use; TopMenuFragment maps to TOPMENU or EXTMENU by
     * its hierarchy argument, and every other fragment maps to TARGETLIST.
     */
    private enum FragmentType {
        TOPMENU,    //トップメニュー
        EXTMENU,    //内線発信メニュ
        TARGETLIST, //各種リストUI
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //SSLセキュリティプロバイダの更新確認
        DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);

        //preferenceのデフォルト値登録
        PreferenceUtils.setDefaultValues();

        // The layout must be set before any findViewById below, or each lookup returns null and
        // the listener setup fails.
        setContentView(R.layout.reception_activity_home);

        mRootView = findViewById(R.id.rootView);
        mFragmentView = findViewById(R.id.fragmentView);
        mFooterView = findViewById(R.id.footer);
        mTvFooterText = findViewById(R.id.tvFooterMsg);
        mTvFooterText_sub = findViewById(R.id.tvFooterMsg_sub);
        mBtnBack = findViewById(R.id.btnBack);
        mRlCallScreen = findViewById(R.id.rlCallScreen);
        mTvCallMessage = findViewById(R.id.tvCallMsg);
        mFooterViewOnCall = findViewById(R.id.llFooterViewOnCall);
        mShowSettingsView = findViewById(R.id.showSettingsView);
        mRlSettingsView = findViewById(R.id.rlSettingsView);
        mBtnSettings = findViewById(R.id.btnSettings);
        mIvRegState = findViewById(R.id.ivRegState);

        //色設定
        mSetColorField_topMenu = findViewById(R.id.llSetColorField_topMenu);
        mSetColorField_extMenu = findViewById(R.id.llSetColorField_extMenu);
        mSetColorField_targetList = findViewById(R.id.llSetColorField_targetList);
        // Titles and keys are matched by position to the buttons; button i opens the dialog with
        // titleIds[i] and keys[i], so reordering one array without the other mislabels a color.
        final int[] titleIds = {
                R.string.reception_topmenu_border_color,
                R.string.reception_topmenu_btn_text_color,
                R.string.reception_topmenu_btn_bgcolor,
                R.string.reception_topmenu_btn_bgcolor_active,
        };
        final String[] keys = {
                "prefs_topMenu_border_color",
                "prefs_topMenu_text_color",
                "prefs_topMenu_bgcolor",
                "prefs_topMenu_bgcolor_active",
        };
        // Builds ids from names, so index 0 looks up btnChangeColor_topMenu_1 and index 3 looks up
        // btnChangeColor_topMenu_4; a missing resource leaves a null view and the
        // setOnClickListener call fails.
        for (int i=0; i<mBtnSetColor_topMenu.length; i++) {
            int resId = DranoRelApp.getResourceId("btnChangeColor_topMenu_"+(i+1), "id");
            mBtnSetColor_topMenu[i] = findViewById(resId);
            // A copy of the loop counter made final so the anonymous listener can capture it.
            final int index = i;
            mBtnSetColor_topMenu[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mColor_topMenu at click time, not at setup, so the dialog opens with
                    // the last color chosen in this session.
                    showColorSettingDialog(titleIds[index], keys[index], mColor_topMenu[index]);
                }
            });
            // Seeds the cache from the saved preference for the same key the button edits.
            mColor_topMenu[i] = PreferenceUtils.getDisplayPartsColor(keys[i]);
        }
        final int[] titleIds_extMenu = {
                R.string.reception_extmenu_border_color,
                R.string.reception_extmenu_btn_text_color,
                R.string.reception_extmenu_btn_bgcolor,
                R.string.reception_extmenu_btn_bgcolor_active,
        };
        final String[] keys_extMenu = {
                "prefs_extMenu_border_color",
                "prefs_extMenu_text_color",
                "prefs_extMenu_bgcolor",
                "prefs_extMenu_bgcolor_active",
        };
        for (int i=0; i<mBtnSetColor_extMenu.length; i++) {
            int resId = DranoRelApp.getResourceId("btnChangeColor_extMenu_"+(i+1), "id");
            mBtnSetColor_extMenu[i] = findViewById(resId);
            final int index = i;
            mBtnSetColor_extMenu[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showColorSettingDialog(titleIds_extMenu[index], keys_extMenu[index], mColor_extMenu[index]);
                }
            });
            mColor_extMenu[i] = PreferenceUtils.getDisplayPartsColor(keys_extMenu[i]);
        }
        // The target-list strip has eight buttons: the first four match the menu strips, the last
        // four edit the footer text, footer background, on-call footer background and back-button
        // background.
        final int[] titleIds_targetList = {
                R.string.reception_targetlist_border_color,
                R.string.reception_targetlist_btn_text_color,
                R.string.reception_targetlist_btn_bgcolor,
                R.string.reception_targetlist_btn_bgcolor_active,
                R.string.reception_footer_text_color,
                R.string.reception_footer_bgcolor,
                R.string.reception_footer_bgcolor_oncall,
                R.string.reception_footer_backBtn_bgcolor,
        };
        final String[] keys_targetList = {
                "prefs_targetList_border_color",
                "prefs_targetList_text_color",
                "prefs_targetList_bgcolor",
                "prefs_targetList_bgcolor_active",
                "prefs_footer_text_color",
                "prefs_footer_bgcolor",
                "prefs_footer_bgcolor_oncall",
                "prefs_footer_backbtn_bgcolor"
        };
        // Example: btnChangeColor_targetList_5 gets index 4 and edits prefs_footer_text_color,
        // which setViewsForEachFragment later reads as mColor_targetList[4].
        for (int i=0; i<mBtnSetColor_targetList.length; i++) {
            int resId = DranoRelApp.getResourceId("btnChangeColor_targetList_"+(i+1), "id");
            mBtnSetColor_targetList[i] = findViewById(resId);
            final int index = i;
            mBtnSetColor_targetList[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showColorSettingDialog(titleIds_targetList[index], keys_targetList[index], mColor_targetList[index]);
                }
            });
            mColor_targetList[i] = PreferenceUtils.getDisplayPartsColor(keys_targetList[i]);
        }

        //back button
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //settings button
        mBtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存済みアカウントで認証(未設定ならアカウント入力ダイアログ表示)
                String userId = PreferenceUtils.getSettigsModeUserId();
                // Stored credentials are tried first, so after one successful sign-in the button
                // goes straight to the preference screen without asking again.
                String password = PreferenceUtils.getSettingsModePassword();
                checkSettingsAccount(userId, password);
            }
        });

        //設定画面表示切替の隠し操作view
        mShowSettingsView.setOnClickListener(new View.OnClickListener() {
            // Five taps starting within 3000 ms of the first tap toggle the settings strip; the
            // count lives in this listener object and survives between clicks.
            private final int EXEC_COUNT = 5;
            private final long TIMEOUT = 3000;
            private int clickCount = 0;
            private Timer cancelTimer = null;
            @Override
            public void onClick(View v) {
                // Only the first tap of a burst starts the timer that resets the count. Example:
                // four taps in the first three seconds and none after leave the count at 4, then
                // the timer sets it back to 0 and the next burst starts fresh.
                if (clickCount==0) {
                    cancelTimer = new Timer();
                    cancelTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            clickCount = 0;
                        }
                    }, TIMEOUT);
                }

                clickCount++;
                // On the fifth tap the strip toggles, the pending reset is cancelled and the count
                // restarts, so a sixth quick tap begins a new burst.
                if (clickCount>=EXEC_COUNT) {
                    onMultiClickTriggered();
                    if (cancelTimer!=null) cancelTimer.cancel();
                    clickCount = 0;
                }

                //バックトップタイマーセット
                ReceptionAlarmUtils.setBackToTopTimer();
            }

            private void onMultiClickTriggered() {
                // isShown also needs every parent to be visible, so the toggle follows what is on
                // screen; the saved settings mode is written along with the visibility so
                // initViews restores it on the next start.
                if (mRlSettingsView.isShown()) {
                    PreferenceUtils.setSettingsMode(false);
                    mRlSettingsView.setVisibility(View.GONE);
                } else {
                    PreferenceUtils.setSettingsMode(true);
                    mRlSettingsView.setVisibility(View.VISIBLE);
                }
            }
        });

        //応答待ち・通話中(Outgoing/Incoming)画面のフッター表示領域タップ
        mFooterViewOnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the on-call footer ends the current call of the shared call agent.
                CallUtils.hangupCall(CallConnectionManager.getMotCallUa());
            }
        });

        //初回起動時に最初の入力画面を表示
        if (savedInstanceState==null) {
            TopMenuFragment fragment = null;
            // With more than one top-menu entry the top menu is shown; with one or none the
            // EXTENSION handling runs directly, which may itself open a list or dial.
            if (PreferenceUtils.getTopMenuList().size()>1) {
                fragment = TopMenuFragment.newInstance(0);
            } else {
                // When the extension list is empty, onMenuClicked pushes no fragment, so the
                // container stays empty at first launch.
                onMenuClicked(CustomMenuType.EXTENSION);
            }

            if (fragment != null) changeFragment(fragment);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        //権限チェック
        checkPermissions();

        // Skips the background-data check while a dialog is still open, so a restart does not
        // stack a second dialog over one from the permission chain.
        if (mDialog==null || !mDialog.isShowing()) {
            mDialog = DranoRelApp.checkBackgroundDataRestriction(this);
            if(mDialog!=null) mDialog.show();
        }

        //設定済みの設定内容を反映
        initViews();

        //アカウント状態をセット
        setAccount(NotificationHandler.getPrimaryRegisterStatus());
    }

    @Override
    protected void onResume() {
        super.onResume();

        //通話状態をView表示に反映
        checkCallStatus();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after resume, once the activity is fully in front, because the SSL check needs this
        // activity as its host.
        if (retrySSLProviderCheck) {
            //SSLセキュリティプロバイダの更新確認を再実行
            DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
        }
        retrySSLProviderCheck = false;
    }

    @Override
    public void onBackPressed() {
        // On the top menu, back leaves the screen (finish in admission timeclock mode, standby
        // screen otherwise); on deeper screens it pops one fragment.
        switch (mFragmentType) {
            case TOPMENU:
                if( PreferenceUtils.FacilityReserve.getReaderMode() == PreferenceUtils.FacilityReserve.ReaderMode.ADMISSION_TIMECLOCK) {
                    //入退出時刻管理用の場合は画面遷移なしで終了
                    finish();
                } else {
                    //スタンバイ画面に遷移
                    startActivity(StandbyScreenActivity.getStandbyScreenIntent());
                }
                break;
            default:
                FragmentManager fm = getSupportFragmentManager();
                // Pops only while more than one entry exists, so the first fragment is never
                // removed and the container is never left blank.
                if (fm.getBackStackEntryCount() > 1) {
                    fm.popBackStack();
                }
                break;
        }
    }

    @Override
    public void changeFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Every change replaces the container contents and is added to the back stack, so back
            // returns to the previous fragment; nothing here trims the stack.
            transaction.replace(mFragmentView.getId(), fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Runs on each onStart, so texts and settings-mode changes made in the preference screen show
     * up when the user returns.
     */
    private void initViews() {
        //応答待ち・通話中(Outgoing/Incoming)画面の表示について
        mTvCallMessage.setText(PreferenceUtils.getOutgoingCallText());
        mTvCallMessage.setTextSize(PreferenceUtils.getOutgoingCallTextSize());

        //settings設定画面の表示を設定
        if (PreferenceUtils.isSettingsModeOn()) {
            mRlSettingsView.setVisibility(View.VISIBLE);
        } else {
            mRlSettingsView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order: call permissions, then Bluetooth permissions on API 31+ when Bluetooth
     * is supported, then exact alarm and silent-mode access, then full-screen intents. A step that
     * has to ask the user stops the chain; onRequestPermissionsResult picks it up again.
     */
    private void checkPermissions() {
        //MOT電話に必要なパーミッション許可確認
        final boolean display = MotSettings.Phone.useVideo();
        final int messageId = PermissionUtils.getMotCallRequiredPermissionsMsgId(display);
        // The base-class check reports true when the permissions are already granted; otherwise it
        // asks with this request code and the chain waits.
        boolean granted = checkPermissions(PermissionUtils.getMotCallRequiredPermissions(), messageId, REQUEST_MOTCALL_PERMISSIONS);
        if (granted) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S
                    && BluetoothWrapper.getInstance().isSupported()) {
                //Bluetooth対応が有効で、Androidバージョンが12以上の場合
                //Bluetoothに必要なパーミッション許可を確認
                granted = checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(), R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS);
            }

            if (granted) {
                // Reached only when call and, where needed, Bluetooth permissions are already
                // held.
                granted = checkExactAlarmAndSilentModePermission();
                if (granted) {
                    checkFullScreenIntentPermission();
                }
            }
        }
    }

    /**
     * Returns true only when neither the exact-alarm check nor the silent-mode check produced a
     * dialog to show.
     */
    private boolean checkExactAlarmAndSilentModePermission() {
        //ExactAlarm権限確認
        final AlertDialog alert1 = DranoRelApp.checkExactAlarmPermission(
                this, R.string.dialog_msg_use_exactAlarm_forPhone, new ResultListener<Boolean>() {
                    @Override
                    public void onResultsSucceded(Boolean result) {
                        // When the exact-alarm dialog reports false, silent-mode access is checked
                        // next, so both requests can still be reached in one pass.
                        if(!result) {
                            //マナーモードの権限許可の確認
                            AlertDialog alert = DranoRelApp.checkSilentModePolicy(ReceptionHomeActivity.this,
                                    REQUEST_MOTCALL_PERMISSIONS);
                            if (alert != null) {
                                if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                                mDialog = alert;
                                mDialog.show();
                            }
                        }
                    }

                    @Override
                    public void onResultsFail(Exception error) {}
                });

        //ExactAlarmの確認が不要ならマナーモードの権限許可の確認
        final AlertDialog alertDialog = alert1!=null ? alert1 : DranoRelApp.checkSilentModePolicy(this, REQUEST_MOTCALL_PERMISSIONS);
        final boolean granted;
        // If the exact-alarm check gave a dialog, the silent-mode check is left to its callback;
        // otherwise the silent-mode dialog itself may be the one shown here.
        if (alertDialog != null) {
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            mDialog = alertDialog;
            mDialog.show();
            granted = false;
        } else {
            granted = true;
        }

        return granted;
    }

    /**
     * Shows the full-screen intent dialog when one is needed; the caller ignores the return value
     * because this is the last step of the chain.
     */
    private boolean checkFullScreenIntentPermission() {
        final AlertDialog alert = DranoRelApp.checkFullScreenIntentPermission(ReceptionHomeActivity.this);
        if (alert!=null) {
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            mDialog = alert;
            mDialog.show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Resumes the permission chain from the step after the one that asked, using the same
        // order as checkPermissions.
        switch (requestCode) {
            case REQUEST_MOTCALL_PERMISSIONS: {
                if (PermissionUtils.isAllGranted(permissions)) {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S
                            && BluetoothWrapper.getInstance().isSupported()) {
                        //Bluetooth対応が有効で、Androidバージョンが12以上の場合
                        //Bluetoothに必要なパーミッション許可を確認
                        boolean granted = checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(), R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS);
                        // Stops here when Bluetooth permissions are asked for; the
                        // REQUEST_BLUETOOTH_PERMISSIONS case then finishes the chain.
                        if (!granted) break;
                    }

                    boolean granted = checkExactAlarmAndSilentModePermission();
                    if (granted) {
                        checkFullScreenIntentPermission();
                    }
                }
                break;
            }

            // Runs the last two steps whatever the Bluetooth answer was, since grantResults is not
            // checked here.
            case REQUEST_BLUETOOTH_PERMISSIONS: {
                boolean granted = checkExactAlarmAndSilentModePermission();
                if (granted) {
                    checkFullScreenIntentPermission();
                }
                break;
            }
        }
    }

    /**
     * Called for each fragment that reports itself; it sets mFragmentType, shows the matching
     * color strip and back button, and then repaints the border, footer and back button from the
     * caches.
     */
    private void setViewsForEachFragment(Fragment fragment) {
        //表示変更
        final int hierarchy = fragment.getArguments().getInt("hierarchy");
        if (fragment instanceof TopMenuFragment) {
            // A TopMenuFragment with hierarchy 1 counts as the extension menu; any other hierarchy
            // counts as the top menu.
            mFragmentType = (hierarchy == 1 ? FragmentType.EXTMENU : FragmentType.TOPMENU);
        } else {
            mFragmentType = FragmentType.TARGETLIST;
        }

        switch (mFragmentType) {
            case TOPMENU: {
                //トップメニュー
                mSetColorField_topMenu.setVisibility(View.VISIBLE);
                mSetColorField_extMenu.setVisibility(View.GONE);
                mSetColorField_targetList.setVisibility(View.GONE);
                int backBtnVisibility;
                // On the top menu, the back button appears in admission timeclock mode or when the
                // standby screen is in use; INVISIBLE keeps its layout space when hidden.
                switch (PreferenceUtils.FacilityReserve.getReaderMode()) {
                    case ADMISSION_TIMECLOCK:
                        backBtnVisibility = View.VISIBLE;
                        break;
                    default:
                        backBtnVisibility = (PreferenceUtils.isUseStandByScreen() ? View.VISIBLE : View.INVISIBLE);
                        break;
                }
                mBtnBack.setVisibility(backBtnVisibility);
                break;
            }
            case EXTMENU: {
                //内線発信選択
                mSetColorField_topMenu.setVisibility(View.GONE);
                mSetColorField_extMenu.setVisibility(View.VISIBLE);
                mSetColorField_targetList.setVisibility(View.GONE);
                mBtnBack.setVisibility(View.VISIBLE);
                break;
            }
            case TARGETLIST: {
                //その他UI
                mSetColorField_topMenu.setVisibility(View.GONE);
                mSetColorField_extMenu.setVisibility(View.GONE);
                mSetColorField_targetList.setVisibility(View.VISIBLE);
                mBtnBack.setVisibility(View.VISIBLE);
                break;
            }
        }

        // Only the border color depends on the fragment type; the four footer and back-button
        // colors always come from the target-list cache, indices 4 to 7.
        int mainColor;
        switch (mFragmentType) {
            case TOPMENU:
                mainColor = mColor_topMenu[0];
                break;
            case EXTMENU:
                mainColor = mColor_extMenu[0];
                break;
            default:
                mainColor = mColor_targetList[0];
                break;
        }
        final int footerTextColor = mColor_targetList[4];
        final int footerBgColor = mColor_targetList[5];
        final int footerBgColor_onCall = mColor_targetList[6];
        final int backBtnBgColor = mColor_targetList[7];
        mRootView.setBackgroundColor(mainColor);
        mFooterView.setBackgroundColor(footerBgColor);
        mFooterViewOnCall.setBackgroundColor(footerBgColor_onCall);
        mBtnBack.setBackgroundColor(backBtnBgColor);

        // With footer text turned off, both lines are hidden and no text or color is set.
        if (PreferenceUtils.isShowFooterText()) {
            mTvFooterText.setTextColor(footerTextColor);
            mTvFooterText_sub.setTextColor(footerTextColor);
            String footerMsg = "";
            String footerMsg_sub = null;
            // Only the staff search fragment gets the search prompt; every other fragment gets the
            // main-menu prompt.
            if (fragment instanceof StaffSearchFragment) {
                //スタッフ名検索
                switch (PreferenceUtils.getMenuLanguage()) {
                    case EN_JA:
                        footerMsg_sub = getString(R.string.reception_footer_searchStaff_ja);
                        footerMsg = getString(R.string.reception_footer_searchStaff_en);
                        break;
                    case EN:
                        footerMsg = getString(R.string.reception_footer_searchStaff_en);
                        break;
                    default:
                        footerMsg = getString(R.string.reception_footer_searchStaff_ja);
                        break;
                }
            } else {
                //スタッフ名検索以外
                switch (PreferenceUtils.getMenuLanguage()) {
                    case EN_JA:
                        footerMsg_sub = getString(R.string.reception_footer_mainMenu_ja);
                        footerMsg = getString(R.string.reception_footer_mainMenu_en);
                        break;
                    case EN:
                        footerMsg = getString(R.string.reception_footer_mainMenu_en);
                        break;
                    default:
                        footerMsg = getString(R.string.reception_footer_mainMenu_ja);
                        break;
                }
            }

            mTvFooterText.setText(footerMsg);
            mTvFooterText.setVisibility(View.VISIBLE);
            // The sub line appears only in EN_JA mode, where the English text goes on the main
            // line and the Japanese text on the sub line.
            if (TextUtils.isEmpty(footerMsg_sub)) {
                mTvFooterText_sub.setVisibility(View.GONE);
            } else {
                mTvFooterText_sub.setText(footerMsg_sub);
                mTvFooterText_sub.setVisibility(View.VISIBLE);
            }
        } else {
            mTvFooterText.setVisibility(View.GONE);
            mTvFooterText_sub.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a color picked in the dialog and stores it in the cache slot that
     * setViewsForEachFragment reads; a null key or one not listed here changes nothing.
     */
    private void changeDisplayPartsColor(final String key, int color) {
        if (key != null) {
            switch (key) {
                // Top and extension border colors repaint the root at once, whichever menu is on
                // screen, and are stored in slot 0 of their own cache.
                case "prefs_topMenu_border_color":
                case "prefs_extMenu_border_color":
                    mRootView.setBackgroundColor(color);
                    switch (key) {
                        case "prefs_topMenu_border_color":
                            mColor_topMenu[0] = color;
                            break;
                        case "prefs_extMenu_border_color":
                            mColor_extMenu[0] = color;
                            break;
                    }
                    break;

                // The target-list border and all button colors are only cached here and passed to
                // the current fragment, which repaints its own views; the root background is not
                // changed.
                case "prefs_targetList_border_color":
                case "prefs_topMenu_text_color":
                case "prefs_topMenu_bgcolor":
                case "prefs_topMenu_bgcolor_active":
                case "prefs_extMenu_text_color":
                case "prefs_extMenu_bgcolor":
                case "prefs_extMenu_bgcolor_active":
                case "prefs_targetList_text_color":
                case "prefs_targetList_bgcolor":
                case "prefs_targetList_bgcolor_active":
                    switch (key) {
                        case "prefs_targetList_border_color":
                            mColor_targetList[0] = color;
                            break;
                        case "prefs_topMenu_text_color":
                            mColor_topMenu[1] = color;
                            break;
                        case "prefs_topMenu_bgcolor":
                            mColor_topMenu[2] = color;
                            break;
                        case "prefs_topMenu_bgcolor_active":
                            mColor_topMenu[3] = color;
                            break;
                        case "prefs_extMenu_text_color":
                            mColor_extMenu[1] = color;
                            break;
                        case "prefs_extMenu_bgcolor":
                            mColor_extMenu[2] = color;
                            break;
                        case "prefs_extMenu_bgcolor_active":
                            mColor_extMenu[3] = color;
                            break;
                        case "prefs_targetList_text_color":
                            mColor_targetList[1] = color;
                            break;
                        case "prefs_targetList_bgcolor":
                            mColor_targetList[2] = color;
                            break;
                        case "prefs_targetList_bgcolor_active":
                            mColor_targetList[3] = color;
                            break;
                    }

                    // Only a fragment in the container that implements the color listener is told;
                    // for others the new color shows up when they are next built.
                    Fragment fragment = getSupportFragmentManager().findFragmentById(mFragmentView.getId());
                    if (fragment instanceof SetColorDialogFragment.SetColorDialogListener) {
                        ((SetColorDialogFragment.SetColorDialogListener)fragment).onDisplayPartsColorChanged(key, color);
                    }

                    break;
                case "prefs_footer_text_color":
                    mTvFooterText.setTextColor(color);
                    mTvFooterText_sub.setTextColor(color);
                    mColor_targetList[4] = color;
                    break;
                case "prefs_footer_bgcolor":
                    mFooterView.setBackgroundColor(color);
                    mColor_targetList[5] = color;
                    break;
                case "prefs_footer_bgcolor_oncall":
                    mFooterViewOnCall.setBackgroundColor(color);
                    mColor_targetList[6] = color;
                    break;
                // The back-button color is only cached; the button is repainted by
                // setViewsForEachFragment at the next fragment change.
                case "prefs_footer_backbtn_bgcolor":
                    mColor_targetList[7] = color;
                    break;
            }
        }
    }

    /**
     * Shows or hides the call overlay and its hang-up footer from the shared call state; called on
     * resume and on every call-state change.
     */
    private void checkCallStatus() {
        //通話中・通話待ちの場合は元画面を隠して通話中画面を表示
        if (CallUtils.isOnCallState()) {
            // In admission timeclock mode the separate in-call screen is opened instead of the
            // overlay, and the overlay views are left as they were.
            if (PreferenceUtils.FacilityReserve.getReaderMode() == PreferenceUtils.FacilityReserve.ReaderMode.ADMISSION_TIMECLOCK) {
                //入退出時刻管理用の場合は通話画面に遷移
                Receiver.moveToMotInCallScreen();
                return;
            }
            mRlCallScreen.setVisibility(View.VISIBLE);
            mFooterViewOnCall.setVisibility(View.VISIBLE);
            // For the agent states listed here the outgoing-call message is shown, but only when
            // it has text; for all other states it is hidden.
            switch (CallConnectionManager.getMotCallUaState()) {
                case 2:
                case 5:
                case 7:
                case 8:
                    //通話メッセージ表示
                    if (!TextUtils.isEmpty(mTvCallMessage.getText())) {
                        mTvCallMessage.setVisibility(View.VISIBLE);
                    } else {
                        mTvCallMessage.setVisibility(View.GONE);
                    }
                    break;
                default:
                    //通話メッセージ非表示
                    mTvCallMessage.setVisibility(View.GONE);
                    break;
            }

        } else {
            //通話画面を非表示
            mRlCallScreen.setVisibility(View.GONE);
            mFooterViewOnCall.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a two-field sign-in dialog in code; the user id is filled in from preferences and the
     * password always starts empty.
     */
    private void showSettingsAccountDialog() {
        final EditText etUserId = new EditText(this);
        final EditText etPasswd = new EditText(this);
        etUserId.setHint(R.string.reception_prefs_settings_mode_userId);
        etPasswd.setHint(R.string.reception_prefs_settings_mode_pwd);
        etUserId.setInputType(InputType.TYPE_CLASS_TEXT);
        etPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etUserId.setMaxLines(1);
        etPasswd.setMaxLines(1);
        etUserId.setText(PreferenceUtils.getSettigsModeUserId());

        LinearLayout exEdit1 = new LinearLayout(this);
        exEdit1.setOrientation(LinearLayout.VERTICAL);

        exEdit1.addView(etUserId);
        exEdit1.addView(etPasswd);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dlg_ttl_reception_account)
                .setMessage(R.string.dlg_msg_reception_account)
                .setView(exEdit1)
                .setPositiveButton(R.string.cmd_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                checkSettingsAccount(etUserId.getText().toString(), etPasswd.getText().toString());
                            }
                        })
                .setNegativeButton(R.string.cmd_cancel, null);

        // Cancels rather than dismisses the previous dialog, so any cancel listener on it runs.
        if (mDialog!=null && mDialog.isShowing()) mDialog.cancel();
        mDialog = alert.create();
        mDialog.show();
    }

    /**
     * Empty user id or password opens the sign-in dialog instead of contacting the server; OK in
     * that dialog calls back here, so a user can retry until it succeeds or they cancel.
     */
    private void checkSettingsAccount(final String userId, final String pwd) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pwd)) {
            showSettingsAccountDialog();

        } else {
            // Credentials are saved only after the server accepts them; a rejected answer or an
            // error shows a toast and opens the dialog again.
            AsyncTaskUtils.checkSettingsModeAuthAsync(userId, pwd, new ResultListener<AuthResult>() {
                @Override
                public void onResultsSucceded(AuthResult result) {
                    // A null result is treated as a failed sign-in; the server's error text, when
                    // present, is appended after a colon.
                    if (result != null && result.isValid()) {
                        PreferenceUtils.setSettingsModeUserId(userId);
                        PreferenceUtils.setSettingsModePassword(pwd);
                        Intent intent = new Intent(getApplicationContext(), PreferenceHomeActivity.class);
                        startActivity(intent);
                    } else {
                        StringBuilder msg = new StringBuilder(getString(R.string.msg_err_reception_account_auth_failed));
                        String errMsg = (result != null ? result.getErrorMsg() : null);
                        if (!TextUtils.isEmpty(errMsg)) msg.append(": ").append(errMsg);
                        DranoRelApp.showToast(msg.toString(), Toast.LENGTH_SHORT);

                        showSettingsAccountDialog();
                    }
                }

                @Override
                public void onResultsFail(Exception error) {
                    LogUtils.put("RCPT", "SettingsMode auth error: "+error);
                    DranoRelApp.showToast(R.string.msg_err_reception_account_auth_failed, Toast.LENGTH_SHORT);

                    showSettingsAccountDialog();
                }
            }, this, true);
        }
    }

    /**
     * Removes any existing color dialog with the same tag in the same transaction, so only one
     * color dialog is ever attached.
     */
    private void showColorSettingDialog(int titleId, String preferenceKey, int color) {
        SetColorDialogFragment newDialog = SetColorDialogFragment.newInstance(titleId, preferenceKey, color);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentByTag(DIALOG_SET_COLOR) != null) {
            ft.remove(fm.findFragmentByTag(DIALOG_SET_COLOR));
        }
        ft.add(newDialog, DIALOG_SET_COLOR);
        ft.commit();
    }

    /**
     * Dials only when the call agent is idle; otherwise the request is dropped without feedback.
     */
    private void call(String destination) {
        if (CallConnectionManager.getMotCallUaState() != UserAgent.UA_STATE_IDLE) {
            //通話中は処理しない
            return;
        }
        // The helper returns whether the call was sent, plus an optional dialog that is shown only
        // when sending failed.
        Pair<Boolean, AlertDialog> result = CallUtils.motCall(this, destination, null);
        boolean sendCallSuccess = result.first;
        AlertDialog alert = result.second;
        if (!sendCallSuccess && alert !=null) {
            if (mDialog!=null && mDialog.isShowing()) mDialog.cancel();
            mDialog = alert;
            mDialog.show();
        }
    }

    /**
     * Refreshes the overlay and, once no call is in progress, pushes a fresh top menu so the next
     * visitor starts from the beginning.
     */
    @Override
    public void onCallStateChanged() {
        checkCallStatus();

        //通話終了時はトップメニューに戻る
        if (!CallUtils.isOnCallState()) {
            changeFragment(TopMenuFragment.newInstance(0));
        }
    }

    @Override
    public void onRegisterStateChanged() {
        // Re-reads the primary registration status and updates the icon.
        setAccount(NotificationHandler.getPrimaryRegisterStatus());
    }

    @Override
    public void onMenuClicked(CustomMenuType type) {
        // Only the cases that set fragment cause a screen change; the QR and reception cases start
        // a scan or a call and leave the current fragment in place.
        BaseReceptionFragment fragment = null;
        switch (type) {
            case QRREADER: {
                //QR Reader 呼び出し
                Class captureActivity = (GlobalParam.useLandscapeScreen() ? PortraitCaptureActivity.LandscapeCaptureActivity.class : PortraitCaptureActivity.class);
                new IntentIntegrator(this)
                        .setPrompt(getString(R.string.facilityReserve_msg_hint_read_qrcode))
                        .setRequestCode(REQUEST_READ_QRCODE)
                        .setCaptureActivity(captureActivity)
                        .setOrientationLocked(true)
                        .setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)
                        .initiateScan();
                break;
            }
            case GENERAL_RECEPTION: {
                //総合受付
                String destination = PreferenceUtils.getGeneralReceptionNumber();
                call(destination);
                break;
            }
            case DELIVERY_RECEPTION: {
                //配送受付
                String destination = PreferenceUtils.getDeliveryReceptionNumber();
                call(destination);
                break;
            }
            case EXTENSION: {
                //内線発信
                List<CustomMenuType> menuList = PreferenceUtils.getExtensionMenuList();
                // Example: two or more extension entries open a TopMenuFragment built with 1;
                // exactly one entry is handled as if it had been tapped; zero does nothing.
                final int extensionCount = menuList.size();
                if (extensionCount > 1) {
                    fragment = TopMenuFragment.newInstance(1);
                } else if (extensionCount == 1) {
                    onMenuClicked(menuList.get(0));
                    return;
                }
                break;
            }
                case PERSONAL_CALL: {
                    //個人宛呼び
                    fragment = StaffListFragment.newInstance(type, 0, null);
                    break;
                }
                case STAFF_DEPART:
                case DEPART_REP:
                case DEPART_REP2:{
                    //部署・診療科名入力
                    fragment = DepartmentListFragment.newInstance(type, 0, null);
                    break;
                }
                case SEARCH_CONTACT:{
                    //人名検索
                    switch (PreferenceUtils.getSearchContactMode()) {
                        case INITIAL:
                            fragment = StaffInitialListFragment.newInstance(0);
                            break;
                        default:
                            fragment = StaffSearchFragment.newInstance();
                            break;
                    }
                break;
            }
        }

        // Every fragment chosen above goes through changeFragment, so it is also added to the back
        // stack.
        if (fragment != null) changeFragment(fragment);
    }

    @Override
    public void onDepartmentSelected(CustomMenuType type, DepartmentInfo department) {
        // When section hierarchy is on and the department has at least one section, the same list
        // fragment reopens with the department as parent so a section can be picked; otherwise the
        // choice is handled directly.
        if(PreferenceUtils.isShowSectionHierarchy() && ReceptionDBUtils.getSectionInfoList(department.getDepartmentCd()).size()>0) {
            //診療科が登録されている場合は、診療科一覧表示
            changeFragment(DepartmentListFragment.newInstance(type, 0, department));
        } else {
            //処理を分岐
            switch (type) {
                case STAFF_DEPART: {
                    //スタッフ一覧表示
                    changeFragment(StaffListFragment.newInstance(type, 0, department));
                    break;
                }
                case DEPART_REP:
                case DEPART_REP2:{
                    //部署代表: 内線番号があれば発信
                    String destination = department.getExtensionNum();
                    if (!TextUtils.isEmpty(destination))  call(destination);
                    break;
                }
            }

        }
    }

    @Override
    public void onSectionSelected(CustomMenuType type, SectionInfo section) {
        //診療科情報選択

        switch (type) {
            // Same handling as a department without sections, but with the section's staff list or
            // extension.
            case STAFF_DEPART: {
                //スタッフ一覧表示
                changeFragment(StaffListFragment.newInstance(type, 0, section));
                break;
            }
            case DEPART_REP:
            case DEPART_REP2:{
                //部署代表: 内線番号があれば発信
                String destination = section.getExtensionNum();
                if (!TextUtils.isEmpty(destination))  call(destination);
                break;
            }
        }
    }

    @Override
    public void onStaffSelected(StaffInfo staff) {
        // Both numbers set: the extension is dialed. Only the phone number set: it is dialed.
        // Otherwise the extension is passed to call as it is.
        String telNum = staff.getTelNum();
        String destination = staff.getExtensionNum();
        if (!TextUtils.isEmpty(telNum) && !TextUtils.isEmpty(destination)) {
            call(destination);
        } else if (!TextUtils.isEmpty(telNum)) {
            call(telNum);
        } else {
            call(destination);
        }
    }

    @Override
    public void onFragmentChanged(Fragment fragment) {
        setViewsForEachFragment(fragment);
    }

    @Override
    public void onDisplayPartsColorChanged(final String key, int color) {
        changeDisplayPartsColor(key, color);
    }

    /**
     * A null status is shown as ERROR; the icon and tint both come from the status value.
     */
    private void setAccount(NotificationHandler.RegisterStatus status) {
        if (status == null) {
            status = NotificationHandler.RegisterStatus.ERROR;
        }
        Drawable img = getDrawable(status.getIconId());
        img.setTint(status.getColor());
        mIvRegState.setImageDrawable(img);
        mIvRegState.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Masks to the low 16 bits so a request code carrying higher bits still matches the
        // constants here.
        switch (requestCode & 0xffff) {
            case REQUEST_READ_QRCODE: {
                if (resultCode == RESULT_OK) {
                    String contents = null;
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, intent);
                    // contents stays null when the scan gave no text; each handler below turns a
                    // null or empty code into a failure toast.
                    if (scanResult != null && scanResult.getContents() != null) {
                        contents = scanResult.getContents();
                    }

                    //ネットワーク接続確認
                    boolean isNetConnected = NetworkMonitor.hasNetworkConnection();


                    // The reader mode picks what a scanned code means; admission timeclock mode
                    // ignores the scan here.
                    PreferenceUtils.FacilityReserve.ReaderMode readerMode = PreferenceUtils.FacilityReserve.getReaderMode();
                    switch(readerMode) {
                        case AUTOCALL_EXTENSION: {
                            autoCallExtension(contents, isNetConnected);
                            break;
                        }
                        case QR_ATTENDANCE: {
                            sendAttendanceInfo(contents, isNetConnected);
                            break;
                        }
                        case ADMISSION_TIMECLOCK:
                            //できることはないのでスキップ
                            break;
                        default:
                            checkProductReserve(contents, isNetConnected);
                            break;
                    }
                }
                break;
            }
            case REQUEST_SSL_SECURITY_UPDATE_DIALOG: {
                // Only the flag is set; the check itself runs again in onPostResume.
                retrySSLProviderCheck = true;
                break;
            }
        }
    }

    /**
     * Checks the scanned code against the cloud reservation for the configured client, position
     * and product, and reports valid or failed with a toast.
     */
    private void checkProductReserve(String qrCode, boolean hasNetworkConnection) {
        if (TextUtils.isEmpty(qrCode) || !hasNetworkConnection) {
            //QRコードの取得に失敗したかネットワーク接続が無いためエラー表示
            DranoRelApp.showCustomToast(R.string.facilityReserve_msg_reservation_check_failed, Toast.LENGTH_LONG);
            return;
        }

        // Runs in the background with a progress message; both callbacks only log and show a
        // toast.
        CloudUtils.checkProductReserveAsync(PreferenceUtils.FacilityReserve.Cloud.getClientId(), PreferenceUtils.FacilityReserve.Position.getId(),
                PreferenceUtils.FacilityReserve.Product.getId(), qrCode, new ResultListener<ReserveInfo>() {
                    @Override
                    public void onResultsSucceded(ReserveInfo result) {
                        StringBuilder buf = new StringBuilder("checkReserve result=");
                        // The result is logged before the decision; a null result or an invalid
                        // one both count as a failed check.
                        if (result==null) {
                            buf.append("NULL");
                        } else {
                            buf.append(result.isValid()).append("(").append(result.getMessage()).append(")");
                        }
                        LogUtils.put(null, buf.toString());
                        if (result!=null && result.isValid()) {
                            DranoRelApp.showToast(R.string.facilityReserve_msg_reservation_check_ok, Toast.LENGTH_LONG);
                        } else {
                            DranoRelApp.showToast(R.string.facilityReserve_msg_reservation_check_failed, Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onResultsFail(Exception error) {
                        LogUtils.put(null, "checkReserve error: "+error);
                        DranoRelApp.showToast(R.string.facilityReserve_msg_reservation_check_failed, Toast.LENGTH_LONG);
                    }
                },this, true, R.string.facilityReserve_msg_connecting_to_server);
    }

    /**
     * Splits the scan into an url parameter and the other parameters, then posts them to that url.
     * Example: "url=u&id=7&bad&=3" gives url u and parameters {id=7}; "bad" has no equals sign and
     * "=3" has an empty key, so both are skipped.
     */
    private void sendAttendanceInfo(String qrCode, boolean hasNetworkConnection) {
        if (!TextUtils.isEmpty(qrCode) && hasNetworkConnection) {
            String url = null;
            Map<String, String> paramMap = new HashMap<>();
            // Splitting on the ampersand first means a url value cannot itself contain an
            // ampersand.
            String[] params = qrCode.split("&");
            for(String param : params) {
                // The limit of 2 keeps later equals signs in the value, so "a=b=c" gives key a and
                // value "b=c"; a repeated key keeps its last value.
                String[] keyVal = param.split("=", 2);
                if(keyVal.length > 1) {
                    if (!TextUtils.isEmpty(keyVal[0])) {
                        if (keyVal[0].equals("url")) {
                            url = keyVal[1];
                        } else {
                            paramMap.put(keyVal[0], keyVal[1]);
                        }
                    }
                }
            }

            // Without a non-empty url nothing is sent and the failure toast is shown.
            if (!TextUtils.isEmpty(url)) {
                QrReaderUtils.QrAttendance.sendAttendanceInfoAsync(url, paramMap, new ResultListener<QrAttendanceResult>() {
                    @Override
                    public void onResultsSucceded(QrAttendanceResult result) {
                        String msg = null;
                        // Shows the success message or the server's error message; with a null
                        // result, null is passed to the toast helper.
                        if (result != null) {
                            msg = (result.isSuccess() ? result.getMessage() : result.getErrorMessage());
                        }
                        DranoRelApp.showCustomToast(msg, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onResultsFail(Exception error) {
                        DranoRelApp.showCustomToast(R.string.facilityReserve_msg_attendance_stamp_failed, Toast.LENGTH_LONG);
                    }
                }, this, true, R.string.facilityReserve_msg_connecting_to_server);
            } else {
                DranoRelApp.showCustomToast(R.string.facilityReserve_msg_attendance_stamp_failed, Toast.LENGTH_LONG);
            }
        } else {
            DranoRelApp.showCustomToast(R.string.facilityReserve_msg_attendance_stamp_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * Reads the visitor's extension from the scanned data and dials it through call, so it is
     * skipped while a call is in progress.
     */
    private void autoCallExtension(String qrCode, boolean hasNetworkConnection) {
        if (TextUtils.isEmpty(qrCode) || !hasNetworkConnection) {
            DranoRelApp.showCustomToast(R.string.facilityReserve_msg_auto_call_extension_failed, Toast.LENGTH_LONG);
            return;
        }

        // A code that cannot be parsed, or one with no extension, logs and shows the failure toast
        // instead of dialing.
        ReservedVisitorInfo visitorInfo = QrReaderUtils.AdmissionTimeclock.parseReservedVisitorData(qrCode);
        String callTo = (visitorInfo==null ? null : visitorInfo.getExtNum());
        if (TextUtils.isEmpty(callTo)) {
            LogUtils.put(null, "can't get callTo: ");
            DranoRelApp.showCustomToast(R.string.facilityReserve_msg_auto_call_extension_failed, Toast.LENGTH_LONG);
            return;
        }

        //コール
        call(callTo);
    }
}
