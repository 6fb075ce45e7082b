/*
 * The app's home screen: a bottom menu fragment drives which fragment fills R.id.fragmentField,
 * and some menu entries start other activities instead. On create it asks for the call-screening
 * role, starts an async SSL provider check, shows HOME and runs an online account check that stays
 * pending until it succeeds once. Each onStart runs a chained permission check: call permissions,
 * then Bluetooth on Android 12+ when supported, then exact-alarm or silent-mode, then full-screen
 * intent. A step that raises a request ends the pass, and onRequestPermissionsResult or
 * onActivityResult carries the chain on. The warning dialogs share the single mDialog slot, and
 * the QR and news entries fetch data asynchronously before swapping the fragment.
 */
package jp.melrinor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;

import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.co.prirolix.fragment.AppFunctionMenu.MelriNor;
import jp.co.prirolix.fragment.BottomFunctionMenuFragment;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.couchdb.model.User;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.fragment.EntranceListFragment;
import jp.dranorel.fragment.PdfViewerFragment;
import jp.dranorel.fragment.ShowQRFragment;
import jp.dranorel.fragment.WebViewFragment;
import jp.dranorel.media.BluetoothWrapper;
import jp.dranorel.preference.MotSettings;
import jp.melrinor.MelriNorUtils;
import jp.melrinor.data.MemberInfo;
import jp.melrinor.data.ReserveInfo;
import jp.melrinor.fragment.ChatWallFragment;
import jp.melrinor.fragment.HomeFragment;
import jp.melrinor.notice.NoticeServerUtils;

import org.json.JSONException;

/**
 * Menu taps arrive through onMenuSelected, connectivity changes through onNetworkConnected, and a
 * back press at a web view's top page through backFromWebViewTopPage.
 */
public class MelriNorHome extends BaseFragmentActivity implements
        AppFunctionMenu.AppFunctionMenuListener, WebViewFragment.WebViewFragmentListener,
        LocalBroadcastReceiver.NetworkChangeListener {

    /**
     * Carries a MelriNor ordinal, so reordering the enum constants changes which menu an
     * intent built by getSelectedMenuIntent opens.
     */
    private static final String EXTRA_SELECTED_MENU = "selectedMenu";
    /**
     * REQUEST_MOTCALL_PERMISSIONS is read in both onRequestPermissionsResult and onActivityResult,
     * and both continue the permission chain from the exact-alarm step.
     */
    private static final int REQUEST_MOTCALL_PERMISSIONS = 1;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 2;
    /**
     * Passed to the async SSL provider check; when a result arrives under this code,
     * onActivityResult only sets retrySSLProviderCheck.
     */
    private static final int REQUEST_SSL_SECURITY_UPDATE_DIALOG = 999;
    private static final int REQUEST_CALL_SCREENING = 3;

    /**
     * The single dialog slot: the chain steps dismiss a dialog still showing before storing a new
     * one, while onStart leaves a showing dialog alone.
     */
    private AlertDialog mDialog = null;
    private BottomFunctionMenuFragment mBottomMenu = null;
    /**
     * Set only in onMenuSelected when a fragment was built; the QR and news callbacks call
     * changeTopFragment directly and leave it unchanged.
     */
    private MelriNor mCurrentMenu = null;
    /**
     * Raised by onActivityResult and consumed in onPostResume, so each returning SSL update result
     * triggers exactly one recheck.
     */
    private boolean retrySSLProviderCheck = false;
    /**
     * Set only in the success callback, so a failed login check is retried by the next
     * onNetworkConnected.
     */
    private boolean isCheckAccountDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The outcome comes back through onActivityResult under REQUEST_CALL_SCREENING.
        MotSettings.Phone.checkRoleSettingsForBlockPstnCall(this, REQUEST_CALL_SCREENING);
        DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);

        setContentView(R.layout.activity_home);

        // Taken from the inflated layout; if it is not a BottomFunctionMenuFragment, mBottomMenu
        // stays null and menu highlighting is skipped.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_Menu);
        if (fragment instanceof BottomFunctionMenuFragment) {
            mBottomMenu = (BottomFunctionMenuFragment) fragment;
        }

        // mCurrentMenu is still null here, so the same-menu guard cannot block this first HOME
        // selection.
        onMenuSelected(MelriNor.HOME);

        checkAccount();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so permissions revoked while the screen was hidden are asked for
        // again.
        checkPermissions();
        // getIntent is cleared by checkIntent, so a menu passed in the launch intent is applied
        // once, not on every later start.
        checkIntent(getIntent());

        // The background-data check is skipped while a dialog stored in mDialog is showing.
        if ((mDialog == null) || !mDialog.isShowing()) {
            mDialog = DranoRelApp.checkBackgroundDataRestriction(this);
            if (mDialog != null) {
                mDialog.show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared even when false, keeping onPostResume idempotent.
        if (retrySSLProviderCheck) {
            DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
        }
        retrySSLProviderCheck = false;
    }

    private void checkPermissions() {
        int rationaleMessage = PermissionUtils.getMotCallRequiredPermissionsMsgId(false);

        // The chain goes on only when the base-class check returns true; otherwise it resumes in
        // onRequestPermissionsResult under the same code.
        if (checkPermissions(PermissionUtils.getMotCallRequiredPermissions(), rationaleMessage, REQUEST_MOTCALL_PERMISSIONS)) {
            // Bluetooth runtime permissions are requested only on API 31 and above and only when
            // BluetoothWrapper reports support.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (BluetoothWrapper.getInstance().isSupported()) {
                    if (!checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(), R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS)) {
                        // Stops this pass; the REQUEST_BLUETOOTH_PERMISSIONS branch of
                        // onRequestPermissionsResult picks up from the alarm step.
                        return;
                    }
                }
            }

            // The full-screen check runs only when no alarm or silent-mode dialog was shown, so
            // one pass shows at most one of these dialogs.
            if (checkExactAlarmAndSilentModePermission()) {
                checkFullScreenIntentPermission();
            }
        }
    }

    /**
     * Returns false when it has put a dialog on screen and true when nothing needs the user, which
     * lets callers chain the full-screen check.
     */
    private boolean checkExactAlarmAndSilentModePermission() {
        AlertDialog dialog = DranoRelApp.checkExactAlarmPermission(MelriNorHome.this, R.string.dialog_msg_use_exactAlarm_forPhone, new ResultListener<Boolean>() {
            @Override
            public void onResultsSucceded(Boolean results) {
                // When the exact-alarm dialog reports false, the silent-mode dialog is raised
                // then, dismissing whatever mDialog still shows.
                if (!results) {
                    AlertDialog dialog = DranoRelApp.checkSilentModePolicy(MelriNorHome.this, 1);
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
            public void onResultsFail(Exception ex) {
            }
        });

        // No exact-alarm dialog was needed, so the silent-mode check runs at once instead of
        // waiting for the callback.
        if (dialog == null) {
            // 現時点の設定で警告が必要か確認
            dialog = DranoRelApp.checkSilentModePolicy(MelriNorHome.this, 1);
        }

        if (dialog != null) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = dialog;
            mDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Returns false when a full-screen intent dialog was shown; every current caller ignores the
     * value.
     */
    private boolean checkFullScreenIntentPermission() {
        AlertDialog dialog = DranoRelApp.checkFullScreenIntentPermission(MelriNorHome.this);
        if (dialog != null) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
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
                // If PermissionUtils.isAllGranted rejects the result, the chain stops until the
                // next onStart.
                if (PermissionUtils.isAllGranted(permissions)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (BluetoothWrapper.getInstance().isSupported()) {
                            if (!checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(), R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS)) {
                                return;
                            }
                        }
                    }

                    if (checkExactAlarmAndSilentModePermission()) {
                        checkFullScreenIntentPermission();
                    }
                }
                break;
            // Continues whatever the Bluetooth result was; being the last case it needs no break.
            case REQUEST_BLUETOOTH_PERMISSIONS:
                if (checkExactAlarmAndSilentModePermission()) {
                    checkFullScreenIntentPermission();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // An activity started under this code has returned, so the chain restarts at the alarm
            // step without rechecking call permissions.
            case REQUEST_MOTCALL_PERMISSIONS:
                if (checkExactAlarmAndSilentModePermission()) {
                    checkFullScreenIntentPermission();
                }
                break;
            case REQUEST_CALL_SCREENING:
                // Any result other than RESULT_OK shows a long toast; RESULT_OK does nothing.
                if (resultCode == RESULT_OK) {
                    // OK
                } else {
                    DranoRelApp.showCustomToast(R.string.dialog_msg_enable_callscreening_for_reject_pstncall, Toast.LENGTH_LONG);
                }
                break;
            case REQUEST_SSL_SECURITY_UPDATE_DIALOG:
                retrySSLProviderCheck = true;
                break;
        }
    }

    private void checkIntent(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_SELECTED_MENU)) {
            // The -1 default cannot be reached after hasExtra; if fromOrdinal yields null,
            // onMenuSelected's instanceof test ignores it.
            int menu = intent.getIntExtra(EXTRA_SELECTED_MENU, -1);
            onMenuSelected(MelriNor.fromOrdinal(menu));
        }
        // Replacing the intent means, for example, an intent carrying ordinal 2 opens that menu
        // once, and the next onStart finds no extra.
        setIntent(new Intent());
    }

    private void checkAccount() {
        // Runs at most until one success; onCreate and onNetworkConnected are its only callers.
        if (NetworkMonitor.hasNetworkConnection() && !isCheckAccountDone) {
            MelriNorUtils.loginCheckAsync(new ResultListener<MemberInfo>() {
                @Override
                public void onResultsSucceded(MemberInfo info) {
                    // A null or invalid member still counts as done, so the failure toast is shown
                    // once per activity rather than on each reconnect.
                    if (info == null || !info.isValid()) {
                        DranoRelApp.showCustomToast(R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                    }
                    isCheckAccountDone = true;
                }

                @Override
                public void onResultsFail(Exception ex) {
                    DranoRelApp.showCustomToast(R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                }
            }, MelriNorHome.this, false);
        }
    }

    /**
     * Returns false and changes nothing for a null fragment; otherwise it replaces the content
     * without adding a back-stack entry.
     */
    private boolean changeTopFragment(MelriNor type, Fragment fragment) {
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.fragmentField, fragment);
            // commitAllowingStateLoss lets the async callbacks swap fragments even after the state
            // has been saved, at the cost of that change being lost on restore.
            transaction.commitAllowingStateLoss();

            if (mBottomMenu != null) {
                mBottomMenu.onSelectedMenuChanged(type);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onMenuSelected(Enum type) {
        if (!(type instanceof MelriNor)) {
            return;
        }

        MelriNor melriNorType = (MelriNor) type;

        // Choosing the current menu again is ignored unless the content is a WebViewFragment,
        // which is rebuilt; a web-based HOME reloads, a HomeFragment HOME does nothing.
        if (melriNorType == mCurrentMenu) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentField);
            if (!(current instanceof WebViewFragment)) {
                return;
            }
        }

        Fragment f = null;

        switch (melriNorType) {
            case HOME:
                // The OEM_REBITA and OEM_TREEBASE package types get a web home page; every other
                // type gets the native HomeFragment.
                switch (PackageUtils.getPackageType()) {
                    case OEM_REBITA:
                    case OEM_TREEBASE:
                        f = WebViewFragment.newInstance(MelriNorUtils.getHomeUri(), WebViewFragment.ClientMode.DEFAULT);
                        break;
                    default:
                        f = HomeFragment.newInstance();
                }
                break;
            case PRODUCT_RESERVE:
                String uri = MelriNorUtils.getProductReserveUri();
                // An empty URI means missing account settings: a toast is shown, f stays null and
                // mCurrentMenu is not changed.
                if (!TextUtils.isEmpty(uri)) {
                    f = WebViewFragment.newInstance(uri, WebViewFragment.ClientMode.DEFAULT);
                } else {
                    DranoRelApp.showCustomToast(R.string.rsvchk_msg_invalid_account_settings, Toast.LENGTH_LONG);
                }
                break;
            case RESERVATION_LIST:
                uri = MelriNorUtils.getReservationListUri();
                if (!TextUtils.isEmpty(uri)) {
                    f = WebViewFragment.newInstance(uri);
                } else {
                    DranoRelApp.showCustomToast(R.string.rsvchk_msg_invalid_account_settings, Toast.LENGTH_LONG);
                }
                break;
            case UNLOCK_ENTRANCE:
                f = EntranceListFragment.newInstance();
                break;
            // Starts another activity when one is available and builds no fragment, so the current
            // menu stays selected.
            case ATTENDANSE:
                Intent i = DranoRelApp.getAttendanceIntent();
                if (i != null) {
                    startActivity(i);
                }
                break;
            case SERVICE_MOTEXPENSE:
                f = WebViewFragment.newInstance(MotSettings.MotExpense.getLoginUrl());
                break;
            // The QR code appears later through a callback, so this branch leaves f null.
            case SHOW_MEMBER_QRCODE:
                showMemberQRCode();
                break;
            // Opens the manual in an external viewer with ACTION_VIEW; an empty URI is silently
            // ignored.
            case MANUAL:
                uri = MelriNorUtils.getManualPageUri();
                if (!TextUtils.isEmpty(uri)) {
                    Uri u = Uri.parse(uri);
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                }
                break;
            case NOTICE:
                showNewsWall();
                break;
            case INVOICE:
                uri = MelriNorUtils.getInvoiceUri();
                if (!TextUtils.isEmpty(uri)) {
                    f = WebViewFragment.newInstance(uri);
                } else {
                    DranoRelApp.showCustomToast(R.string.rsvchk_msg_invalid_account_settings, Toast.LENGTH_LONG);
                }
                break;
            case SHOW_PINCODE:
                uri = MelriNorUtils.getPINCodeUri();
                if (!TextUtils.isEmpty(uri)) {
                    f = WebViewFragment.newInstance(uri);
                } else {
                    DranoRelApp.showCustomToast(R.string.rsvchk_msg_invalid_account_settings, Toast.LENGTH_LONG);
                }
                break;
            case SETTINGS:
                startActivity(new Intent(getApplicationContext(), MotSettings.class));
                break;
            case SHOW_PRODUCT_QRCODE:
                // RESERVE_CHECK and BOOTH_IN packages show the latest reservation's code; all
                // others fall back to the member code.
                if (PackageUtils.isPackageType(PackageUtils.PackageType.RESERVE_CHECK)
                        || PackageUtils.isPackageType(PackageUtils.PackageType.BOOTH_IN)) {
                    showRecentReservedQRCode();
                } else {
                    showMemberQRCode();
                }
                break;
        }

        // Only the branches that built a fragment reach here, so activity launches and async
        // branches never move mCurrentMenu.
        if (f != null) {
            changeTopFragment(melriNorType, f);
            mCurrentMenu = melriNorType;
        }
    }

    private void showRecentReservedQRCode() {
        // Without a valid account configuration no request is made and the invalid-settings toast
        // is shown.
        if (MotSettings.MelriNor.checkAccountConfig()) {
            MelriNorUtils.getRecentReserveInfoAsync(new ResultListener<ReserveInfo>() {
                @Override
                public void onResultsSucceded(ReserveInfo info) {
                    // A QR code is shown only for valid info with a non-empty password; every
                    // other success result falls through to the no-reservation toast.
                    if (info != null && info.isValid()) {
                        String password = info.getPassword();
                        if (!TextUtils.isEmpty(password)) {
                            String title = getString(R.string.rsvchk_qrcode_ttl_reserved);
                            ShowQRFragment f = ShowQRFragment.newInstance(title, password, 200);
                            changeTopFragment(MelriNor.SHOW_PRODUCT_QRCODE, f);
                            return;
                        }
                    }
                    DranoRelApp.showCustomToast(R.string.rsvchk_msg_no_reserve_info, Toast.LENGTH_LONG);
                }

                @Override
                public void onResultsFail(Exception ex) {
                    DranoRelApp.showCustomToast(R.string.rsvchk_msg_failed_to_get_data, Toast.LENGTH_LONG);
                }
            }, this, true);
        } else {
            DranoRelApp.showCustomToast(R.string.rsvchk_msg_invalid_account_settings, Toast.LENGTH_LONG);
        }
    }

    private void showMemberQRCode() {
        // Same flow as the reservation QR, but the code shown is the member's unlock code and
        // failures share one toast.
        if (MotSettings.MelriNor.checkAccountConfig()) {
            MelriNorUtils.getMemberInfoAsync(new ResultListener<MemberInfo>() {
                @Override
                public void onResultsSucceded(MemberInfo info) {
                    if (info != null && info.isValid()) {
                        String code = info.getUnlockCode();
                        if (!TextUtils.isEmpty(code)) {
                            String memberTitle = getString(R.string.rsvchk_qrcode_ttl_member);
                            ShowQRFragment f = ShowQRFragment.newInstance(memberTitle, code, 200);
                            changeTopFragment(MelriNor.SHOW_MEMBER_QRCODE, f);
                            return;
                        }
                    }
                    DranoRelApp.showCustomToast(R.string.rsvchk_msg_failed_to_get_member_info, Toast.LENGTH_LONG);
                }

                @Override
                public void onResultsFail(Exception ex) {
                    DranoRelApp.showCustomToast(R.string.rsvchk_msg_failed_to_get_member_info, Toast.LENGTH_LONG);
                }
            }, this, true);
        } else {
            DranoRelApp.showCustomToast(getString(R.string.rsvchk_msg_invalid_account_settings), Toast.LENGTH_LONG);
        }
    }

    private void showNewsWall() {
        // The news wall opens only after four gates pass: chat configuration, a successful auth
        // check, a present and undeleted chat user, and an undeleted admin user.
        if (MotSettings.MelriNor.checkChatConfig()) {
            NoticeServerUtils.checkAuthAsync(new ResultListener<AuthResult>() {
                @Override
                public void onResultsSucceded(AuthResult results) {
                    if (results != null && results.isSuccess()) {
                        User user = MelriNorUtils.News.getChatUserInfo();
                        if (user == null || user.isDeleted()) {
                            DranoRelApp.showCustomToast(R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                            return;
                        }
                        // The admin lookup is wrapped in a Command run by MotAsyncTask, whose
                        // listener receives the returned User.
                        new MotAsyncTask<User>(new Command<User>() {
                            @Override
                            public User execute() throws JSONException, IOException {
                                User administrator = MelriNorUtils.News.getCloudAdminUser();
                                if (administrator != null) {
                                    // The admin id is stored before the listener runs, so it is
                                    // saved even when that admin turns out to be deleted.
                                    DranoRelApp.getChatPreferences().setCloudAdminUserId(administrator.getId());
                                }
                                return administrator;
                            }
                        }, new ResultListener<User>() {
                            @Override
                            public void onResultsSucceded(User results) {
                                // The admin becomes the chat target, and the wall is opened on the
                                // admin's id.
                                if (results != null && !results.isDeleted()) {
                                    MelriNorUtils.News.setTargetUser(results);
                                    ChatWallFragment f = ChatWallFragment.newInstance(results.getId());
                                    changeTopFragment(MelriNor.NOTICE, f);
                                } else {
                                    DranoRelApp.showCustomToast("Can't open NEWS", Toast.LENGTH_LONG);
                                }
                            }

                            @Override
                            public void onResultsFail(Exception ex) {
                            }

                        }, MelriNorHome.this, true).execute();
                    }
                }

                @Override
                public void onResultsFail(Exception ex) {
                    DranoRelApp.showCustomToast(R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                }

            }, this, true);
        } else {
            DranoRelApp.showCustomToast(getString(R.string.rsvchk_msg_invalid_account_settings), Toast.LENGTH_LONG);
        }
    }

    private void showManualPage() {
        String uri = MelriNorUtils.getManualPageUri();
        if (!TextUtils.isEmpty(uri)) {
            Fragment f = null;
            if (uri.endsWith(".pdf")) {
                f = PdfViewerFragment.newInstance(uri);
            } else {
                f = WebViewFragment.newInstance(uri);
            }
            changeTopFragment(MelriNor.MANUAL, f);
        } else {
            DranoRelApp.showCustomToast(R.string.rsvchk_msg_failed_to_get_data, Toast.LENGTH_LONG);
        }
    }

    /**
     * Builds an intent that opens this screen on a given menu, using the application instance as
     * context.
     */
    public static Intent getSelectedMenuIntent(MelriNor type) {
        Intent intent = new Intent(DranoRelApp.getInstance(), MelriNorHome.class);
        Bundle bundle = new Bundle();
        // Stored as an ordinal; checkIntent maps it back with MelriNor.fromOrdinal.
        bundle.putInt(EXTRA_SELECTED_MENU, type.ordinal());
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void onNetworkConnected() {
        // Retries the account check each time connectivity returns, until one check has succeeded.
        checkAccount();
    }

    @Override
    public void onNetworkDisconnected() {

    }

    @Override
    public void backFromWebViewTopPage() {
        FragmentManager fm = getSupportFragmentManager();
        // With more than one back-stack entry the last one is popped; otherwise HOME is selected.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            // Through the same-menu guard, a web-based HOME already on screen is reloaded, while a
            // native HomeFragment HOME is left as it is.
            onMenuSelected(MelriNor.HOME);
        }
    }
}
