/*
 * Launch activity that marks the app as on, runs the startup checks, and moves on to the launcher
 * activity once a pass of checks needs no user input. checkPermissions may show a Google service
 * dialog or a debug-log consent dialog; each answer in the consent flow calls checkPermissions
 * again. Forwarding happens only on a pass where no dialog was shown.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import jp.dorleria.dialog.PrivacyPolicyDialog;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;

public class StartActivity extends BaseActivity {
    /**
     * Created once and reused across reruns of checkPermissions; onDestroy cancels it if it is
     * still showing.
     */
    private PrivacyPolicyDialog mPolicyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DranoRelApp.setOn(true);
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a showing dialog from staying attached to the destroyed activity.
        if (mPolicyDialog != null && mPolicyDialog.isShowing()) {
            mPolicyDialog.cancel();
        }
    }

    private void checkPermissions() {
        // Cleared by any check that shows a dialog, which holds back forwarding on this pass.
        boolean isAllowed = true;

        final SharedPreferences sp = MotSettings.getSharedPreferences();
        // Push messages are wanted but unavailable: show the service dialog if one is returned,
        // otherwise turn off the push-related preferences.
        if (!DranoRelApp.isAvailablePushMessage() && MotSettings.usePushMessage()) {
            Dialog dialog = DranoRelApp.checkGoogleServiceDialog(this);
            if (dialog != null) {
                dialog.show();
                isAllowed = false;
            } else {
                sp.edit().
                          putBoolean("enabled_pushcall", false).
                          putBoolean("activate_when_incoming_pushcall", false).
                          putBoolean("ignore_invite_packet_when_using_pushcall", false).
                          putBoolean("showDorleRiaTab", false).
                          apply();
            }
        }

        // Consent is asked only while no "outputDebugLog" value is stored and logging currently
        // reads as on; a rerun after an answer skips this step only if one of those has changed.
        if (!sp.contains("outputDebugLog") && MotSettings.outputDebugLog()) {
            if (mPolicyDialog == null) {
                mPolicyDialog = DranoRelApp.createPrivacyPolicyDialog(this,
                                                                      R.string.settings_outputDebugLog,
                                                                      R.string.dlg_msg_output_debugLog,
                                                                      R.string.dlg_msg_output_debugLog_agree_text,
                                                                      R.string.cmd_agree,
                                                                      new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Not agreed turns logging off and shows an explanation. Closing or
                        // cancelling that alert reruns the checks.
                        if (!mPolicyDialog.isAgreed()) {
                            MotSettings.setOutputDebugLog(false);
                            String message = mPolicyDialog.getExecuteWithoutCheckingMsg();
                            new AlertDialog.Builder(new ContextThemeWrapper(StartActivity.this, android.R.style.Theme_Holo_Dialog))
                                .setMessage(message)
                                .setPositiveButton(R.string.cmd_close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkPermissions();
                                    }
                                })
                                .setCancelable(true)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        checkPermissions();
                                    }
                                })
                                .show();
                        } else {
                            // Agreement turns logging on and reruns the checks.
                            MotSettings.setOutputDebugLog(true);
                            checkPermissions();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    // The second button turns logging off and reruns the checks.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MotSettings.setOutputDebugLog(false);
                        checkPermissions();
                    }
                });
            }
            mPolicyDialog.show();
            isAllowed = false;
        }

        if (isAllowed) {
            // Flags are cleared, the transition animation is suppressed, and this activity
            // finishes so it is not left behind the launcher activity.
            Intent intent = DranoRelApp.createShowActivityIntent(GlobalParam.getLauncherActivity());
            intent.setFlags(0);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }
    /**
     * Same startup behaviour, exposed under a separate activity class.
     */
    public static class StartActivityHome extends StartActivity {}
}
