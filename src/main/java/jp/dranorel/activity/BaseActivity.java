/*
 * Base class for activities that adds shared lifecycle behaviour. Each callback is logged with the
 * class name and hash code, and the UI context, orientation and theme come from DranoRelApp and
 * GlobalParam. Two broadcast receivers are registered in paired callbacks. On destroy it strips
 * drawables from the view tree and dismisses any permission dialog. It also offers a permission
 * check that remembers a rationale message per request code, plus helpers that show the activity
 * over the lock screen or disable the keyguard, depending on device type and SDK level.
 */
package jp.dranorel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;

import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;

public class BaseActivity extends Activity {

    /**
     * Registered in onStart and unregistered in onStop, so its registration follows the activity's
     * visible lifetime.
     */
    private LocalBroadcastReceiver mLocalReceiver;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays registered while the
     * activity is stopped.
     */
    private LogoutReceiver mLogoutReceiver = null;
    private AlertDialog mDialog = null;
    /**
     * Maps a permission request code to the string resource shown after a denial. checkPermissions
     * fills it and onRequestPermissionsResult reads it.
     */
    private SparseIntArray mPermissionRationaleMsgId = new SparseIntArray();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every activity gets the context prepared by DranoRelApp.getUIContext instead of the raw
        // base context.
        super.attachBaseContext(DranoRelApp.getUIContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.put("SIP", "--------------- " + this.getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onCreate(savedInstanceState);
        GlobalParam.setScreenOrientation(this);
        setTheme(GlobalParam.getThemeId());
        // requestWindowFeature must run before the window's decor is installed, which is why it
        // sits here, before any subclass calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (mLogoutReceiver == null) {
            mLogoutReceiver = new LogoutReceiver(this);
        }
        mLogoutReceiver.register();
    }

    @Override
    public void setContentView(int layoutResID) {
        // getDecorView installs the window decor, with the feature requested in onCreate, before
        // the layout is set into it.
        getWindow().getDecorView();
        super.setContentView(layoutResID);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.put("SIP", "--------------- " + this.getClass().getSimpleName() + "[" + hashCode() + "].. Intent=" + intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        LogUtils.put("SIP", "--------------- " + this.getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onStart();
        if (mLocalReceiver == null) {
            mLocalReceiver = new LocalBroadcastReceiver(this);
        }
        mLocalReceiver.register();
    }

    @Override
    protected void onResume() {
        LogUtils.put("SIP", "--------------- " + this.getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtils.put("SIP", "--------------- " + this.getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtils.put("SIP", "--------------- " + this.getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onStop();
        if (mLocalReceiver != null) {
            mLocalReceiver.unregister();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.put("SIP", "--------------- " + this.getClass().getSimpleName() + "[" + hashCode() + "]");
        // The view tree is cleared and the receivers and dialog are released before
        // super.onDestroy runs.
        unbindDrawables(findViewById(android.R.id.content));
        if (mLogoutReceiver != null) {
            mLogoutReceiver.unregister();
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Walks the tree recursively. It clears background callbacks, backgrounds and image or
     * progress drawables, then empties each ViewGroup, so views no longer hold drawables once the
     * activity is gone.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            DranoRelApp.setViewBackground(view, null);
            if ((view instanceof ImageButton)) {
                ((ImageButton) view).setImageDrawable(null);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            } else if (view instanceof SeekBar) {
                ((SeekBar) view).setProgressDrawable(null);
            } else if (view instanceof AdapterView) {
                // AdapterView rejects removeAllViews with UnsupportedOperationException, so its
                // children are neither visited nor removed; only its own background was cleared
                // above.
                return;
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    unbindDrawables(viewGroup.getChildAt(i));
                }
                // An exception from removeAllViews on another ViewGroup subclass is logged and
                // ignored, so the rest of onDestroy still runs.
                try {
                    viewGroup.removeAllViews();
                } catch (Exception e) {
                    Log.e(getClass().getCanonicalName(), "unbindDrawables() error: " + Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Stores requestName as the rationale message for requesthCode, replacing any earlier entry
     * for the same code, before asking PermissionUtils. A dialog returned by PermissionUtils
     * replaces any dialog already showing. The boolean from PermissionUtils is returned unchanged.
     */
    protected boolean checkPermissions(String[] permissions, int requestName, int requesthCode) {
        mPermissionRationaleMsgId.append(requesthCode, requestName);

        Pair<Boolean, AlertDialog> checkResult = PermissionUtils.checkAndRequestPermissions(this, permissions, requestName, requesthCode);

        if (checkResult.second != null) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = checkResult.second;
            mDialog.show();
        }
        return checkResult.first;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag becomes true when any denied permission is one for which
        // PermissionUtils.isNeverAskAgain returns false. Results with no matching entry in a
        // shorter permissions array are skipped.
        boolean isNeverAskAgain = false;
        for (int i = 0; i < grantResults.length; i++) {
            String permission = i < permissions.length ? permissions[i] : null;
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                isNeverAskAgain |= permission != null && !PermissionUtils.isNeverAskAgain(this, permission);
            }
        }
        if (isNeverAskAgain) {
            // SparseIntArray.get returns 0 for an unknown request code, so the > 0 test skips the
            // toast when checkPermissions never stored a message.
            int rationaleMsgId = mPermissionRationaleMsgId.get(requestCode);
            if (rationaleMsgId > 0) {
                DranoRelApp.showCustomToast(rationaleMsgId, Toast.LENGTH_LONG);
            }
        }
    }

    // --------------------------------以下ロック画面用メソッド------------------------------------------------
    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * Set to elapsedRealtime each time disableKeyguard actually disables the keyguard.
     */
    private long enabletime;
    /**
     * Tracks whether the keyguard lock is enabled, so disableKeyguard and reenableKeyguard each
     * act once per change. Before the first disableKeyguard call it is false and no lock exists,
     * so reenableKeyguard still sleeps but has no lock to re-enable.
     */
    private boolean isKeyguardEnabled = false;

    // ロック画面の解除をするためのwindowフラグを設定
    protected void unlockScreen() {
        Log.w("DEBUG3", ">>>>>>>>>> unlockScreen");
        // Device type is checked first, then SDK level. The window flags show the activity over
        // the lock screen; the other route disables the keyguard through a KeyguardLock. On
        // unlisted devices, SDK 34 and up disable the keyguard, SDK 14 to 33 except 17 and 19 use
        // the flags, and everything else, for example SDK 19, disables the keyguard.
        if (GlobalParam.isPhoneType(GlobalParam.TYPE_GALAXY_S4) ||
                GlobalParam.isPhoneType(GlobalParam.TYPE_GALAXY_S5) ||
                GlobalParam.isPhoneType(GlobalParam.TYPE_GALAXY_S5_ACTIVE)) {
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            } else {
                // Below SDK 21 on these devices, a non-empty gesture or password key file under
                // the system data directory selects the window flags. File.length returns 0 when a
                // file is missing or unreadable, which leads to disableKeyguard.
                File passKeyFileGesture;
                File passKeyFileNum;
                String pkfgname;
                String pkfpname;
                String sysfaildname;
                sysfaildname = Environment.getDataDirectory().getAbsolutePath() + "/system/";
                pkfgname = sysfaildname + "gesture.key";
                pkfpname = sysfaildname + "password.key";
                passKeyFileGesture = new File(pkfgname);
                passKeyFileNum = new File(pkfpname);
                if ((passKeyFileGesture.length() > 0) || (passKeyFileNum.length() > 0)) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                } else {
                    disableKeyguard();
                }
            }
        } else if (GlobalParam.isPhoneType(GlobalParam.TYPE_G6L22)) {
            disableKeyguard();
        } else if (GlobalParam.isPhoneType(GlobalParam.TYPE_FT132A) ||
                GlobalParam.isPhoneType(GlobalParam.TYPE_FT142A) ||
                GlobalParam.isPhoneType(GlobalParam.TYPE_FT151A) ||
                (GlobalParam.isPhoneType(GlobalParam.TYPE_NEXUS_5) && (Build.VERSION.SDK_INT >= 21))) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else if (Build.VERSION.SDK_INT >= 34) {
            disableKeyguard();
        } else if ((Build.VERSION.SDK_INT >= 14)
                && (Build.VERSION.SDK_INT != 17)
                && (Build.VERSION.SDK_INT != 19)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {

            disableKeyguard();
        }
        // Keep-screen-on is added on every path, and reenableKeyguard clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void disableKeyguard() {
        Log.w("DEBUG3", ">>>>>>>>>> disable KeyGuard");

        // The manager and lock are created once, and the state starts as enabled so that the first
        // call goes on to disable the keyguard.
        if (mKeyguardManager == null) {
            mKeyguardManager =
                    (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardManager.newKeyguardLock("DranoRel");
            isKeyguardEnabled = true;
        }

        if (isKeyguardEnabled) {
            if (mKeyguardLock != null) {
                mKeyguardLock.disableKeyguard();
            }
            isKeyguardEnabled = false;
            enabletime = SystemClock.elapsedRealtime();
        }
    }

    protected void reenableKeyguard() {
        Log.w("DEBUG3", ">>>>>>>>>> re-Enable KeyGuard");

        if (!isKeyguardEnabled) {
            // 1秒待ってからキーガードを再有効化する
            try {
                // The sleep blocks whichever thread calls reenableKeyguard, including the UI
                // thread when called from there.
                Thread.sleep(1000);
            } catch (InterruptedException iex) {
            }

            if (mKeyguardLock != null) {
                mKeyguardLock.reenableKeyguard();
            }
            isKeyguardEnabled = true;
        }
        // The keep-screen-on flag is cleared even when the keyguard was already enabled.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
