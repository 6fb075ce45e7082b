/*
 * Runs the lite app's main screen. A bottom menu calls onMenuSelected, which swaps the content
 * area to a WebView home or lost-item page, a dialpad, contacts, call history or settings. Each
 * start re-verifies the stored cloud login, refreshes hotel contacts when that succeeds, and walks
 * a permission chain in a fixed order: call permissions, Bluetooth on Android 12 and later, exact
 * alarm and silent mode, then full-screen intent. When a step stops the chain,
 * onRequestPermissionsResult or onActivityResult picks it up again. The mDialog field holds
 * whichever prompt is showing, so a newer prompt dismisses the older one.
 */
package jp.obdafen;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.co.prirolix.fragment.BottomFunctionMenuFragment;
import jp.obdafen.data.AuthResult;
import jp.obdafen.data.HotelContact;
import jp.obdafen.fragment.DialpadFragment;
import jp.obdafen.fragment.HotelCallHistoryFragment;
import jp.obdafen.fragment.HotelContactFragment;
import jp.obdafen.fragment.ObdaFenSettingsFragment;
import jp.brariro.utils.HotelCloudUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.fragment.WebViewFragment;
import jp.dranorel.media.BluetoothWrapper;
import jp.dranorel.preference.MotSettings;

public class LiteMainActivity extends BaseFragmentActivity
                     implements AppFunctionMenu.AppFunctionMenuListener,
                                WebViewFragment.WebViewFragmentListener {
    /**
     * Request codes passed to the permission checks and matched again in
     * onRequestPermissionsResult and onActivityResult.
     */
    protected static final int REQUEST_MOTCALL_PERMISSIONS = 1;
    protected static final int REQUEST_BLUETOOTH_PERMISSIONS = 2;
    protected static final int REQUEST_CALL_SCREENING = 4;

    /**
     * Prompt currently shown by the settings and permission checks; each new prompt dismisses a
     * still-showing one before it takes this field.
     */
    private AlertDialog mDialog = null;
    /**
     * onActivityResult matches this code after masking to the low 16 bits, and 999 fits unchanged.
     */
    private static final int REQUEST_SSL_SECURITY_UPDATE_DIALOG = 999;
    /**
     * Set when the security update dialog returns; onPostResume repeats the provider check once
     * and then clears it.
     */
    private boolean retrySSLProviderCheck = false;

    /**
     * Null when the layout holds no BottomFunctionMenuFragment at that id, and menu highlighting
     * is then skipped.
     */
    private BottomFunctionMenuFragment mBottomMenu = null;
    /**
     * Menu whose fragment was last put in place, used to ignore a repeated selection.
     */
    private AppFunctionMenu.LiteMenu mCurrentMenu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider check's update dialog reports back through onActivityResult with
        // REQUEST_SSL_SECURITY_UPDATE_DIALOG.
        DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG,this);

        setTheme(R.style.PreferenceActivityTheme);
        setContentView(R.layout.activity_home);

        // The menu fragment declared in the layout can only be found after setContentView.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_Menu);
        if ((fragment != null) && (fragment instanceof BottomFunctionMenuFragment)) {
            mBottomMenu = (BottomFunctionMenuFragment)fragment;
        }
        // mCurrentMenu is still null here, so the same-menu check can't skip opening home at
        // launch.
        onMenuSelected(AppFunctionMenu.LiteMenu.HOME);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Defaults are filled before checkSettings reads the stored credentials.
        ObdaFenSettingsFragment.setDefaultValues();

        // This may put a permission prompt into mDialog, and the background data check below then
        // waits its turn.
        checkPermissions();
        checkSettings();

        // Skipped while mDialog is showing a dialog, including one that checkPermissions has just
        // shown.
        if ((mDialog == null) || !mDialog.isShowing()) {
            mDialog = DranoRelApp.checkBackgroundDataRestriction(this);
            if (mDialog != null) {
                mDialog.show();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Only a return from the security update dialog sets the flag, so the retry happens once
        // per return.
        if (retrySSLProviderCheck) {
            DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG,this);
        }
        retrySSLProviderCheck = false;
    }

    /**
     * Sends nothing unless client code, login ID and password are all non-empty and the last login
     * succeeded. A valid login then fetches hotel contacts with the same credentials. A failed or
     * invalid login, or a failed or null contacts fetch, shows a long toast, and the exceptions
     * are also logged.
     */
    private void checkSettings() {
        final String clientCd = MotSettings.ObdaFen.getClientCode();
        final String userId = MotSettings.ObdaFen.getLoginId();
        final String passwd = MotSettings.ObdaFen.getLoginPasswd();
        if (!TextUtils.isEmpty(clientCd) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(passwd) && MotSettings.ObdaFen.isLoginSuccess()) {
            HotelCloudUtils.loginCheckAsync(clientCd, userId, passwd, new ResultListener<AuthResult>() {
                @Override
                public void onResultsSucceded(AuthResult result) {
                    // A null result counts as a failed login, the same as a false result flag.
                    if ((result == null) || (!result.isValid())) {
                        DranoRelApp.showToast(R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                    } else {
                        HotelCloudUtils.getHotelCotactsAsync(clientCd, userId, passwd,
                                        new ResultListener<List<HotelContact>>() {
                                            @Override
                                            public void onResultsSucceded(List<HotelContact> contacts) {
                                                // Only null is reported; an empty list passes as
                                                // success.
                                                if (contacts == null) {
                                                    DranoRelApp.showToast(R.string.msg_failed_to_update_hotelcontacts, Toast.LENGTH_LONG);
                                                }
                                            }

                                            @Override
                                            public void onResultsFail(Exception e) {
                                                LogUtils.put("HOTEL", "update hotel contacts error: " + e);
                                                DranoRelApp.showToast(R.string.msg_failed_to_update_hotelcontacts, Toast.LENGTH_LONG);
                                            }
                                        }, LiteMainActivity.this, false);
                    }
                }
                @Override
                public void onResultsFail(Exception e) {
                    LogUtils.put("HOTEL", "hotel cloud login error: " + e);
                    DranoRelApp.showToast(R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                }
            }, this, false);
        }
    }

    /**
     * Has no body, so each call in the permission chain has no effect.
     */
    private void checkFirmupPermission() {
        // ライトでは不要
    }

    /**
     * When a step returns false the chain stops here, and the result callbacks resume it later.
     * For example, if the Bluetooth step returns false, the REQUEST_BLUETOOTH_PERMISSIONS result
     * later continues at the exact-alarm step.
     */
    private void checkPermissions() {
        final String[] permissions = PermissionUtils.getMotCallRequiredPermissions();
        // The rationale text depends on whether video calling is turned on.
        int msg = PermissionUtils.getMotCallRequiredPermissionsMsgId(MotSettings.Phone.useVideo());
        if (!checkPermissions(permissions, msg, REQUEST_MOTCALL_PERMISSIONS))
            return;
        // Bluetooth permissions are checked only from Android 12 (S) on, and only when the device
        // supports Bluetooth.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && BluetoothWrapper.getInstance().isSupported()) {
            if (!checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(), R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS))
                return;
        }

        checkFirmupPermission();
        // The full-screen intent check runs only when the exact-alarm and silent-mode step showed
        // no prompt.
        if (checkExactAlarmAndSilentModePermission()) {
            checkFullScreenIntentPermission();
        }
    }

    /**
     * Returns true only when neither the exact-alarm prompt nor the silent-mode prompt is
     * returned. Otherwise it shows the first prompt returned in mDialog and returns false. If the
     * exact-alarm prompt is shown, its listener later shows the silent-mode prompt when it reports
     * false.
     */
    private boolean checkExactAlarmAndSilentModePermission() {
        AlertDialog dialog = DranoRelApp.checkExactAlarmPermission(LiteMainActivity.this, R.string.dialog_msg_use_exactAlarm_forPhone, new ResultListener<Boolean>() {
            @Override
            public void onResultsSucceded(Boolean resSettingPage) {
                if (!resSettingPage) {
                    AlertDialog dialog2 = DranoRelApp.checkSilentModePolicy(LiteMainActivity.this, 1);
                    if (dialog2 != null) {
                        if ((mDialog != null) && (mDialog.isShowing())) {
                            mDialog.dismiss();
                        }
                        mDialog = dialog2;
                        mDialog.show();
                    }
                }
            }

            @Override
            public void onResultsFail(Exception e) {
            }
        });
        // No exact-alarm prompt came back, so the silent-mode check runs right away.
        if (dialog == null) {
            dialog = DranoRelApp.checkSilentModePolicy(LiteMainActivity.this, 1);
        }
        // Any prompt shown ends the chain for now, and returning false keeps the caller from
        // putting the full-screen intent prompt on top of it.
        if (dialog != null) {
            if ((mDialog != null) && (mDialog.isShowing())) {
                mDialog.dismiss();
            }
            mDialog = dialog;
            mDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Last step of the chain. It shows the prompt in mDialog and returns false, or returns true
     * when no prompt is needed.
     */
    private boolean checkFullScreenIntentPermission() {
        AlertDialog dialog = DranoRelApp.checkFullScreenIntentPermission(LiteMainActivity.this);
        if (dialog != null) {
            if ((mDialog != null) && (mDialog.isShowing())) {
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
        // Resumes the chain at the step after the request that just returned.
        switch (requestCode) {
            case REQUEST_MOTCALL_PERMISSIONS:
                checkFirmupPermission();
                // The chain goes on only if every call permission was granted; otherwise it waits
                // for the next onStart.
                if (PermissionUtils.isAllGranted(permissions)) {
                    // Short-circuits straight to the exact-alarm step below Android 12 or without
                    // Bluetooth support. Otherwise it continues only if the Bluetooth check
                    // returns true.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ||
                            !BluetoothWrapper.getInstance().isSupported() ||
                            checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(), R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS)) {
                        if (checkExactAlarmAndSilentModePermission()) {
                            checkFullScreenIntentPermission();
                        }
                    }
                }
                break;

            // Goes on to the exact-alarm step whether or not Bluetooth was granted.
            case REQUEST_BLUETOOTH_PERMISSIONS:
                checkFirmupPermission();
                if (checkExactAlarmAndSilentModePermission()) {
                    checkFullScreenIntentPermission();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the low 16 bits are compared, because codes that pass through a support-library
        // fragment carry extra bits above them.
        switch (requestCode & 0xffff) {
            // A return under this code picks the chain up again at the exact-alarm step.
            case REQUEST_MOTCALL_PERMISSIONS:
                if (checkExactAlarmAndSilentModePermission()) {
                    checkFullScreenIntentPermission();
                }
                break;
            case REQUEST_SSL_SECURITY_UPDATE_DIALOG:
                // The check isn't rerun here; onPostResume does it once the activity has resumed.
                retrySSLProviderCheck = true;
                break;
        }
    }

    /**
     * Replaces the content area without adding a back-stack entry, then highlights the menu.
     * commitAllowingStateLoss still commits after state is saved, but the change can be lost on
     * restore. A null fragment changes nothing and returns false.
     */
    private boolean changeTopFragment(AppFunctionMenu.LiteMenu menu, Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction ta = getSupportFragmentManager().beginTransaction();
            ta.replace(R.id.fragmentField, fragment);
            ta.commitAllowingStateLoss();
            if (mBottomMenu != null)
                mBottomMenu.onSelectedMenuChanged(menu);
            return true;
        }
        return false;
    }

    @Override
    public void onMenuSelected(Enum menu) {
        if (menu instanceof AppFunctionMenu.DialpadMenu) {
            switch ((AppFunctionMenu.DialpadMenu)menu) {
            case CONTACTS:
                menu = AppFunctionMenu.LiteMenu.CONTACTS;
                break;
            case TELHISTORY:
                menu = AppFunctionMenu.LiteMenu.TELHISTORY;
                break;
            }
        }

        if (!(menu instanceof AppFunctionMenu.LiteMenu))
            return;

        AppFunctionMenu.LiteMenu appMenu = (AppFunctionMenu.LiteMenu)menu;
        // True only while the content area holds a WebViewFragment.
        boolean isTopMenuFragment = true;
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentField);
            if ((fragment == null) || !(fragment instanceof WebViewFragment))
                isTopMenuFragment = false;
        }
        // Reselecting the current menu only reloads it while a WebView page is shown
        if ((appMenu == mCurrentMenu) && !isTopMenuFragment)
            return;

        Fragment fragment = null;
        switch (appMenu) {
        case HOME:
            {
                // The home and lost-item pages both get the server login params as POST data, and
                // file upload limited to images with the camera allowed.
                String homeUri = HotelCloudUtils.ObdaFen.getHomeUri();
                String postParams = HotelCloudUtils.ObdaFen.getServerLoginParams();
                Bundle args = new Bundle();
                args.putString("uploadFileType", "image/*");
                args.putBoolean("uploadFileWithCamera", true);
                args.putBoolean("useStandardCamera", false);
                args.putBoolean("uploadFileInMobile", false);
                fragment = WebViewFragment.newInstance(homeUri, postParams, WebViewFragment.ClientMode.UPLOAD_FILES, args);
            }
            break;

        case LOSTITEM:
            {
                String lostItemUri = HotelCloudUtils.ObdaFen.getLostItemUri();
                String postParams = HotelCloudUtils.ObdaFen.getServerLoginParams();
                Bundle args = new Bundle();
                args.putString("uploadFileType", "image/*");
                args.putBoolean("uploadFileWithCamera", true);
                args.putBoolean("useStandardCamera", false);
                args.putBoolean("uploadFileInMobile", false);
                fragment = WebViewFragment.newInstance(lostItemUri, postParams, WebViewFragment.ClientMode.UPLOAD_FILES, args);
            }
            break;

        case PHONE:
            fragment = DialpadFragment.newInstance();
            break;

        case CONTACTS:
            fragment = HotelContactFragment.newInstance();
            break;

        case TELHISTORY:
            fragment = HotelCallHistoryFragment.newInstance();
            break;

        case SETTINGS:
            fragment = ObdaFenSettingsFragment.newInstance();
            break;

        // Returns without touching mCurrentMenu.
        default:
            return;
        }
        if (fragment != null) {
            changeTopFragment(appMenu, fragment);
        }
        // Recorded even when a WebView menu was reselected and rebuilt.
        mCurrentMenu = appMenu;
    }

    @Override
    public void backFromWebViewTopPage() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            fragmentManager.popBackStack();
        } else {
            onMenuSelected(AppFunctionMenu.LiteMenu.HOME);
        }
    }
}
