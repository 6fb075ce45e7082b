/*
 * Hosts a main fragment area and a bottom menu, and switches between web pages, call history, a
 * notice page and a settings screen when a menu item is chosen or an Intent extra names one. Each
 * start runs a chain of checks: call permissions, then Bluetooth permissions on Android 12 and
 * later when Bluetooth is supported, then exact-alarm and silent-mode checks, then the
 * full-screen-intent check. A step runs only when the step before it returns true, and permission
 * and activity results pick the chain up again. mDialog holds the one tracked dialog, and a new
 * dialog dismisses or cancels the shown one before it takes its place. mCurrentMenu records the
 * last menu handed to changeFragments, so a repeated selection can be skipped.
 */
package jp.mirinor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.co.prirolix.fragment.AppFunctionMenu.MiriNor;
import jp.co.prirolix.fragment.BottomFunctionMenuFragment;
import jp.alrinor.callhistory.CallHistoryFragment;
import jp.dranorel.CallUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.fragment.WebViewFragment;
import jp.dranorel.media.BluetoothWrapper;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.Receiver;
import jp.mirinor.data.ManageCompanyInfo;
import jp.mirinor.utils.MiriNorCloudUtils;

public class MiriNorHomeActivity extends BaseFragmentActivity
        implements AppFunctionMenu.AppFunctionMenuListener, LocalBroadcastReceiver.NetworkChangeListener {
    /**
     * Request code for the SSL provider check. When its result arrives, onActivityResult sets
     * retrySSLProviderCheck, and onPostResume then runs the check once more.
     */
    private static final int REQUEST_SSL_SECURITY_UPDATE_DIALOG = 999;
    private AlertDialog mDialog = null;
    private BottomFunctionMenuFragment mBottomMenu = null;
    /**
     * Set by changeFragments before it checks the fragment, so it is recorded even when no
     * fragment was installed. onMenuSelected compares against it to skip a reselection.
     */
    private MiriNor mCurrentMenu = null;
    /**
     * Set only in onActivityResult and cleared in onPostResume, so each SSL dialog result causes
     * exactly one retry.
     */
    private boolean retrySSLProviderCheck = false;
    /**
     * Container that changeFragment replaces and that getTopFragment reads back.
     */
    private int MAIN_VIEW_ID = R.id.fragmentField;

    /************ request code for request permission for call ***************/
    private static final String EXTRA_SELECTED_MENU = "selectedMenu";
    /**
     * REQUEST_MOTCALL_PERMISSIONS is also passed to checkSilentModePolicy, so it comes back
     * through onActivityResult as well as onRequestPermissionsResult.
     */
    private static final int REQUEST_MOTCALL_PERMISSIONS = 1;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 2;
    private static final int REQUEST_CALL_SCREENING = 3;
    private static final int REQUEST_CAMERA_PERMISSIONS_HOME = 4;
    private static final int REQUEST_CAMERA_PERMISSIONS_SEMINAR = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A result other than RESULT_OK for this request is answered in onActivityResult with a
        // toast.
        MotSettings.Phone.checkRoleSettingsForBlockPstnCall(this, REQUEST_CALL_SCREENING);
        DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
        setContentView(R.layout.activity_home);
        // Looked up after setContentView. If the fragment is missing or of another type,
        // mBottomMenu stays null and menu highlight updates are skipped.
        Fragment menu = getSupportFragmentManager().findFragmentById(R.id.fragment_Menu);
        if (menu instanceof BottomFunctionMenuFragment) {
            mBottomMenu = (BottomFunctionMenuFragment) menu;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before checkIntent. The chain can install HOME into an empty container, and
        // checkIntent can then replace it with the menu the Intent asks for.
        checkPermissions();
        checkIntent(getIntent());

        // The background-data check is skipped while a dialog stored in mDialog is showing.
        if ((mDialog == null) || !mDialog.isShowing()) {
            // A null result means there is nothing to show. mDialog then becomes null, so the next
            // onStart checks again.
            mDialog = DranoRelApp.checkBackgroundDataRestriction(this);
            if (mDialog != null) {
                mDialog.show();
            }
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new Intent is handled here directly. checkIntent then stores an empty Intent, so the
        // following onStart finds no extra and does not apply the menu a second time.
        checkIntent(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // While a call is in progress, resuming this screen hands control to the in-call screen.
        if (CallUtils.isOnCallState()) {
            Receiver.moveToMotInCallScreen();
        }
    }

    @Override protected void onPostResume() {
        super.onPostResume();
        if (retrySSLProviderCheck) {
            DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
        }
        retrySSLProviderCheck = false;
    }

    /*************************** start for permission request for call feature ***************************
     ****************************************************************************************************/
    private void checkPermissions() {
        final int messageId = PermissionUtils.getMotCallRequiredPermissionsMsgId(false);

        // Chain order: call permissions, then Bluetooth, then alarm and silent mode, then
        // full-screen intent. When a step returns false, the chain stops here, and the matching
        // result callback continues it later.
        if (checkPermissions(PermissionUtils.getMotCallRequiredPermissions(), messageId, REQUEST_MOTCALL_PERMISSIONS)) {
            // Bluetooth runtime permissions exist only from Android 12 (API 31). Older devices,
            // and devices without Bluetooth support, skip straight to the alarm step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && BluetoothWrapper.getInstance().isSupported()) {
                if (checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(),
                        R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS)) {
                    if (checkExactAlarmAndSilentModePermission()) {
                        checkFullScreenIntentPermission();
                    }
                }
            } else {
                if (checkExactAlarmAndSilentModePermission()) {
                    checkFullScreenIntentPermission();
                }
            }
        }
    }

    /**
     * Returns false while a dialog was shown, and true otherwise, after making sure the container
     * holds a fragment. If the exact-alarm listener later reports false, the silent-mode check
     * runs from there and its dialog replaces the shown one.
     */
    private boolean checkExactAlarmAndSilentModePermission() {
        AlertDialog alertDialog = DranoRelApp.checkExactAlarmPermission(this, R.string.dialog_msg_use_exactAlarm_forPhone,
                new ResultListener<Boolean>() {
                    @Override
                    public void onResultsSucceded(Boolean result) {
                        if (!result) {
                            AlertDialog dialog = DranoRelApp.checkSilentModePolicy(MiriNorHomeActivity.this, REQUEST_MOTCALL_PERMISSIONS);
                            if (dialog != null) {
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                                mDialog = dialog;
                                mDialog.show();
                            }
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                        // nothing to do
                    }
                });

        // With no exact-alarm dialog, silent mode is checked at once. Its dialog, if any, uses
        // REQUEST_MOTCALL_PERMISSIONS so that returning from it re-enters this method via
        // onActivityResult.
        if (alertDialog == null) {
            alertDialog = DranoRelApp.checkSilentModePolicy(this, REQUEST_MOTCALL_PERMISSIONS);
        }
        if (alertDialog != null) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = alertDialog;
            mDialog.show();
            return false;
        }

        // HOME is installed only once no dialog is pending and the container is empty, as on first
        // start. A fragment already in place is kept.
        if (getTopFragment() == null) {
            onMenuSelected(MiriNor.HOME);
        }
        return true;
    }

    /**
     * Returns false when a dialog was shown. Each caller here is the last step of the chain, so
     * the result decides nothing further.
     */
    private boolean checkFullScreenIntentPermission() {
        AlertDialog alertDialog = DranoRelApp.checkFullScreenIntentPermission(this);
        if (alertDialog != null) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = alertDialog;
            mDialog.show();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Continues at the Bluetooth step once every call permission is granted. Otherwise the
            // chain stops until the next onStart.
            case REQUEST_MOTCALL_PERMISSIONS:
                if (PermissionUtils.isAllGranted(permissions)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && BluetoothWrapper.getInstance().isSupported()) {
                        if (checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(),
                                R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS)) {
                            if (checkExactAlarmAndSilentModePermission()) {
                                checkFullScreenIntentPermission();
                            }
                        }
                    } else {
                        if (checkExactAlarmAndSilentModePermission()) {
                            checkFullScreenIntentPermission();
                        }
                    }
                }
                break;
            // The chain moves on to the alarm step whatever the outcome of the Bluetooth request.
            case REQUEST_BLUETOOTH_PERMISSIONS:
                if (checkExactAlarmAndSilentModePermission()) {
                    checkFullScreenIntentPermission();
                }
                break;
            case REQUEST_CAMERA_PERMISSIONS_HOME:
            case REQUEST_CAMERA_PERMISSIONS_SEMINAR: {
                // カメラ使用可否に応じたWebView画面を表示する
                MiriNor menu = (requestCode == REQUEST_CAMERA_PERMISSIONS_HOME) ?
                        MiriNor.HOME :
                        MiriNor.SEMINAR;
                // The page is shown either way. Camera upload is enabled only when every camera
                // permission was granted, so a denial still opens HOME or SEMINAR without camera
                // upload.
                changeFragments(menu, getWebViewFragment(menu, PermissionUtils.isAllGranted(permissions)));
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returning from the silent-mode screen re-runs the alarm and silent-mode check. A
            // condition that is still unmet shows its dialog again.
            case REQUEST_MOTCALL_PERMISSIONS:
                if (checkExactAlarmAndSilentModePermission()) {
                    checkFullScreenIntentPermission();
                }
                break;
            case REQUEST_SSL_SECURITY_UPDATE_DIALOG:
                retrySSLProviderCheck = true;
                break;
            case REQUEST_CALL_SCREENING: {
                if (resultCode != Activity.RESULT_OK) {
                    DranoRelApp.showCustomToast(R.string.dialog_msg_enable_callscreening_for_reject_pstncall,
                            Toast.LENGTH_LONG);
                }
            }
        }
    }
    /*************************** end for permission for request call feature ***************************
     ***************************************************************************************************/

    /**
     * 指定されたHome画面カテゴリメニュー（or Intent情報）に応じたFragmentに切替える
     */
    private void checkIntent(Intent intent) {
        // The extra carries an enum ordinal written by getSelectedMenuIntent, so reordering
        // MiriNor changes which menu pending Intents open. A result that is not a MiriNor,
        // including null, is dropped by onMenuSelected.
        if (intent != null && intent.hasExtra(EXTRA_SELECTED_MENU)) {
            onMenuSelected(MiriNor.fromOrdinal(intent.getIntExtra(EXTRA_SELECTED_MENU, -1)));
        }
        // 処理済みのIntentを空のIntentに置き換える
        setIntent(new Intent());
    }

    /**
     * Returns true only when a fragment was installed. The bottom menu highlight is updated only
     * in that case, while mCurrentMenu is updated in both.
     */
    private boolean changeFragments(MiriNor menu, Fragment fragment) {
        mCurrentMenu = menu;

        if (fragment != null) {
            changeFragment(fragment, null);

            // メニューの状態変更
            if (mBottomMenu != null) {
                mBottomMenu.onSelectedMenuChanged(menu);
            }
            return true;
        }
        return false;
    }

    /**
     * 指定されたFragmentに差し替え
     *
     * @param fragment     差し替えるFragment
     * @param backStakName 次回の広義のバックで戻れるようするバックスタック名
     */
    @Override
    public void changeFragment(Fragment fragment, String backStakName) {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        // Fragment差し替え
        ft.replace(MAIN_VIEW_ID, fragment);

        // バックスタックの登録
        if (!TextUtils.isEmpty(backStakName)) {
            // changeFragments passes null, so menu switches never add back stack entries, and Back
            // does not walk through earlier menus.
            ft.addToBackStack(backStakName);
        }

        // commitAllowingStateLoss lets the replacement go through even after state was saved, for
        // example when it runs from a result callback. The change may then be lost if the activity
        // is restored.
        ft.commitAllowingStateLoss();
    }

    private Fragment getTopFragment() {
        return getSupportFragmentManager().findFragmentById(MAIN_VIEW_ID);
    }

    /**
     * Returns null for any menu other than HOME and SEMINAR. isAllGranted decides only whether the
     * page may upload through the camera.
     */
    private Fragment getWebViewFragment(MiriNor menu, boolean isAllGranted) {
        final String uri;
        switch (menu) {
            case HOME:
                uri = MiriNorCloudUtils.getHomeUri();
                break;
            case SEMINAR:
                uri = MiriNorCloudUtils.getSeminarPageUri();
                break;
            default:
                return null;
        }

        final String paramsForServer = MiriNorCloudUtils.getServerLoginParams(menu);
        Bundle optional = new Bundle();
        // The MIME wildcard accepts any file type for upload.
        optional.putString("uploadFileType", "*/*");
        optional.putBoolean("uploadFileInMobile", true);
        optional.putBoolean("uploadFileWithCamera", isAllGranted);
        optional.putBoolean("useStandardCamera", false);

        return WebViewFragment
                .newInstance(uri, paramsForServer,
                WebViewFragment.ClientMode.UPLOAD_FILES,
                optional );
    }

    /*************************  メニュー選択時  ********************************************/

    @Override public void onMenuSelected(Enum menu) {
        // Dialpad menu items are mapped to the MiriNor items of the same meaning so one switch
        // below handles both.
        if (menu instanceof AppFunctionMenu.DialpadMenu) {
            // Only PHONE and TELHISTORY are mapped. Any other DialpadMenu value stays as it is and
            // is dropped by the MiriNor check below.
            switch ((AppFunctionMenu.DialpadMenu) menu) {
                case PHONE:
                    menu = MiriNor.PHONE;
                    break;
                case TELHISTORY:
                    menu = MiriNor.TELHISTORY;
                    break;
            }
        }

        if (!(menu instanceof MiriNor)) {
            return;
        }

        final MiriNor selectedMenu = (MiriNor) menu;
        // Reselecting the current menu is ignored unless the top fragment is a WebViewFragment.
        // For example, TELHISTORY chosen twice does nothing the second time, while HOME chosen
        // twice builds a fresh page.
        if (selectedMenu == mCurrentMenu && !(getTopFragment() instanceof WebViewFragment)) {
            return;
        }
        Fragment fragment = null;
        Intent intent = null;

        switch (selectedMenu) {
            case HOME:
            case SEMINAR: {
                // カメラのパーミッションがあればカメラ付きでWebViewを表示する
                int request = (selectedMenu == MiriNor.HOME) ?
                        REQUEST_CAMERA_PERMISSIONS_HOME :
                        REQUEST_CAMERA_PERMISSIONS_SEMINAR;
                // When this returns false, nothing is shown yet. The permission result reaches
                // onRequestPermissionsResult, which shows the page with or without the camera.
                if (checkPermissions(PermissionUtils.getCameraRequiredPermissions(),
                        R.string.permission_rationale_upload_image_with_camera,
                        request)) {
                    fragment = getWebViewFragment(selectedMenu, true);
                }
            }
            break;

            case SETTINGS:
                // Settings opens as a separate activity. The fragment and mCurrentMenu stay as
                // they are.
                intent = new Intent(getApplicationContext(), MotSettings.class);
                break;

            case NOTICE:
                fragment = WebViewFragment.newInstance(MiriNorCloudUtils.getNoticePageUri(),
                        MiriNorCloudUtils.getServerLoginParams(selectedMenu),
                        WebViewFragment.ClientMode.DEFAULT);
                break;

            case PHONE:
                // PHONE only shows dialogs and never calls changeFragments, so mCurrentMenu does
                // not become PHONE and every selection runs again.
                if (Receiver.isMotCallAccountRegistered()) {
                    callToManagementOffice();
                } else {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.cancel();
                    }
                    mDialog = DranoRelApp.createMessageDialog(this, R.string.noaccount);
                    mDialog.show();
                }
                break;
            case TELHISTORY:
                fragment = new CallHistoryFragment();
                break;
        }

        // An Intent takes priority over a fragment. When both are null, as for PHONE or a camera
        // request still pending, nothing changes here.
        if (intent != null) {
            startActivity(intent);
        } else if (fragment != null) {
            changeFragments(selectedMenu, fragment);
        }
    }

    /********
     * *****************************************  起動Intent取得  *****************************************
     *********************************************************************************************************/
    public static Intent getSelectedMenuIntent(MiriNor menu) {
        Intent intent = new Intent(DranoRelApp.getInstance(), MiriNorHomeActivity.class);
        Bundle extras = new Bundle();
        // checkIntent reads the value back through MiriNor.fromOrdinal, so both sides depend on
        // the same enum order.
        extras.putInt(EXTRA_SELECTED_MENU, menu.ordinal());
        intent.putExtras(extras);
        return intent;
    }

    private void callToManagementOffice() {
        // Three outcomes: a null or invalid result shows the server message or a fallback; a valid
        // result with a number asks for confirmation before dialing; a valid result without a
        // number shows the fallback message.
        ResultListener<ManageCompanyInfo> resultListener = new ResultListener<ManageCompanyInfo>() {
            @Override
            public void onResultsSucceded(ManageCompanyInfo results) {
                if (results == null || !results.isValid()) {
                    String errMsg = null;
                    if (results != null)
                        errMsg = results.getErrMsg();
                    // A message made only of whitespace counts as empty. For example, "  " is
                    // replaced with the fallback string.
                    if (TextUtils.isEmpty(errMsg) || errMsg.matches("\\s+")) {
                        errMsg = getString(R.string.smnar_msg_failed_to_get_managementCompany_telnum);
                    }
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.cancel();
                    }
                    mDialog = DranoRelApp.createMessageDialog(MiriNorHomeActivity.this, errMsg);
                    mDialog.show();
                } else {
                    final String telnum = results.getExtensionNum();
                    final String telnumName = results.getName();
                    if (!TextUtils.isEmpty(telnum)) {
                        // The name is only shown in the confirmation message. The number itself is
                        // what gets dialed.
                        final String displayName = TextUtils.isEmpty(telnumName) ? "Office" : telnumName;
                        AlertDialog.Builder builder = new AlertDialog.Builder(MiriNorHomeActivity.this)
                                .setMessage(
                                        getString(R.string.smnar_dlg_msg_callTo_managementCompany, displayName))
                                .setPositiveButton(R.string.cmd_call, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CallUtils.motCall(MiriNorHomeActivity.this, telnum, null);
                                    }
                                }).setNegativeButton(R.string.cmd_cancel, null);
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.cancel();
                        }
                        // builder.show() both creates and shows the dialog, and the result is kept
                        // so later dialogs can cancel it.
                        mDialog = builder.show();
                    } else {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.cancel();
                        }
                        mDialog = DranoRelApp.createMessageDialog(MiriNorHomeActivity.this, R.string.smnar_msg_failed_to_get_managementCompany_telnum);
                        mDialog.show();
                    }
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                LogUtils.put(null, "");
                // A failed fetch shows a toast and leaves mDialog untouched.
                DranoRelApp.showToast(R.string.smnar_msg_failed_to_get_managementCompany_telnum, Toast.LENGTH_LONG);
            }
        };

        // The fetch is asynchronous. The listener runs later and may cancel whatever dialog
        // mDialog holds at that time.
        MiriNorCloudUtils.getManagementCompanyInfoAsync(resultListener, this, true);
    }

    @Override public void onNetworkConnected() {
    }

    @Override public void onNetworkDisconnected() {

    }
}
