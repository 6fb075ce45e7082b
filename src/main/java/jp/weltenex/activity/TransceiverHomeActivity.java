/*
 * Hosts one fragment container that starts on the home fragment and swaps between the home and
 * settings fragments when a menu item is chosen. Each start runs a chain of checks: call
 * permissions, then Bluetooth permissions on Android 12 and later when Bluetooth is supported,
 * then exact-alarm and silent-mode dialogs, then the full-screen intent check. Each step runs only
 * when the previous one returns true. When a step stops the chain, onRequestPermissionsResult or
 * onActivityResult picks it up again by request code. mDialog holds the one dialog this activity
 * is showing.
 */
package jp.weltenex.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.media.BluetoothWrapper;
import jp.weltenex.TransceiverUtils;
import jp.weltenex.fragment.SettingsMenuFragment;
import jp.weltenex.fragment.TransceiverHomeFragment;

public class TransceiverHomeActivity extends BaseFragmentActivity implements TransceiverMenu.TransceiverMenuListener {
    /**
     * Container view whose content every fragment transaction replaces.
     */
    private static final int FRAGMENT_FIELD_ID = R.id.fragmentField;

    /**
     * Request codes tie each permission request to the branch in onRequestPermissionsResult or
     * onActivityResult that resumes the chain.
     */
    protected static final int REQUEST_MOTCALL_PERMISSIONS = 1;
    protected static final int REQUEST_BLUETOOTH_PERMISSIONS = 2;

    /**
     * Each new dialog dismisses the previous one before taking this slot, so only one is shown at
     * a time; onStop dismisses and clears it.
     */
    private AlertDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transceiver_activity_home);

        // After recreation the fragment manager restores the previous fragment, so adding the home
        // fragment again would put a second one on top.
        if (savedInstanceState == null) {
            changeFragment(TransceiverHomeFragment.newInstance(), null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the chain starts over each time the activity becomes visible
        // again.
        checkPermissions();

        TransceiverUtils.getPermissionsAsync(new ResultListener<Boolean>() {
            @Override
            public void onResultsSucceded(Boolean extras) {
                LocalBroadcastReceiver.sendChangeScreenDisplayIntent();
            }

            @Override
            public void onResultsFail(Exception e) {
                LogUtils.put(null, "[INTERCOM] getPermissions error: " + e);
            }
        }, this, true);

        // Pairs with reenableKeyguard in onStop, which runs on every stop whether or not this
        // branch ran.
        if (TransceiverUtils.isOnCall()) {
            unlockScreen();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissing here keeps the dialog window from outliving the visible activity; the next
        // start builds a fresh one if it is still needed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        reenableKeyguard();
    }

    @Override
    public void onMenuSelected(TransceiverMenu.HomeMenu item) {
        // MANUAL, HANG_UP and HOLD reach the default branch and leave this null, so they change
        // nothing here.
        Fragment fragment = null;
        switch (item) {
        case HOME:
            fragment = TransceiverHomeFragment.newInstance();
            break;
        case SETTINGS:
            fragment = SettingsMenuFragment.newInstance();
            break;
        default:
            break;
        }

        if (fragment != null) {
            // The class name is used as a non-empty tag, so the transaction goes on the back
            // stack; for example, choosing SETTINGS pushes "SettingsMenuFragment" and Back returns
            // to the previous fragment.
            changeFragment(fragment, fragment.getClass().getSimpleName());
        }
    }

    @Override
    public void changeFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(FRAGMENT_FIELD_ID, fragment);
        // The first home fragment from onCreate gets a null tag, so it stays off the back stack
        // and Back from it leaves the activity.
        if (!TextUtils.isEmpty(tag)) {
            transaction.addToBackStack(tag);
        }
        // Unlike commit, this does not throw when called after the state has been saved; the
        // change can then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();

    }

    private void checkPermissions() {
        int messageId = PermissionUtils.getMotCallRequiredPermissionsMsgId(false);
        // The && operators short-circuit, so the first check that returns false ends this pass.
        // The Bluetooth check is skipped below Android 12 (S) or when Bluetooth is not supported.
        if (checkPermissions(PermissionUtils.getMotCallRequiredPermissions(false), messageId,
                REQUEST_MOTCALL_PERMISSIONS) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !BluetoothWrapper.getInstance().isSupported() ||
                        checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(),
                                R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS)) &&
                checkExactAlarmAndSilentModePermission()) {
            checkFullScreenIntentPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
        case REQUEST_MOTCALL_PERMISSIONS:
            // The chain continues to the Bluetooth step only when the call permissions were all
            // granted; otherwise it stops until the next start.
            if (PermissionUtils.isAllGranted(permissions) &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                            !BluetoothWrapper.getInstance().isSupported() ||
                            checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(),
                                    R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS)) &&
                    checkExactAlarmAndSilentModePermission()) {
                checkFullScreenIntentPermission();
            }
            break;
        case REQUEST_BLUETOOTH_PERMISSIONS:
            // The later steps run after a Bluetooth result, whatever that result was.
            if (checkExactAlarmAndSilentModePermission()) {
                checkFullScreenIntentPermission();
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_MOTCALL_PERMISSIONS:
            // A result returned under the call-permission code resumes the chain at the
            // exact-alarm step.
            if (checkExactAlarmAndSilentModePermission()) {
                checkFullScreenIntentPermission();
            }
            break;
        }
    }

    /**
     * Returns true only when neither an exact-alarm dialog nor a silent-mode dialog is needed.
     * Otherwise it shows that dialog through mDialog and returns false, which stops the chain.
     */
    private boolean checkExactAlarmAndSilentModePermission() {
        AlertDialog dialog = DranoRelApp.checkExactAlarmPermission(this,
                R.string.dialog_msg_use_exactAlarm_forPhone, new ResultListener<Boolean>() {
                    @Override
                    public void onResultsSucceded(Boolean extras) {
                        // When the exact-alarm flow later reports false, the silent-mode check
                        // runs from here, because the first pass skipped it while the exact-alarm
                        // dialog was up.
                        if (!extras) {
                            AlertDialog alert = DranoRelApp.checkSilentModePolicy(TransceiverHomeActivity.this, 1);
                            if (alert != null) {
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                                mDialog = alert;
                                mDialog.show();
                            }
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                    }
                });
        if (dialog == null) {
            // The silent-mode check runs now only when no exact-alarm dialog was returned, so at
            // most one of the two dialogs is shown.
            dialog = DranoRelApp.checkSilentModePolicy(this, 1);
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

    private boolean checkFullScreenIntentPermission() {
        // A null result means nothing is needed and the method returns true; otherwise the dialog
        // replaces mDialog and the method returns false.
        AlertDialog dialog = DranoRelApp.checkFullScreenIntentPermission(this);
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

}
