/*
 * Lets the user decide whether a WebView load with a certificate error goes on, by answering the
 * SslErrorHandler from whichever way the dialog ends: OK, the cancel button, or a cancel without a
 * button.
 */
package jp.dranorel.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import jp.dranorel.R;

/**
 * Asks whether to open a page whose certificate could not be verified; OK proceeds, anything else
 * cancels the load.
 */
public class SslAlertDialog {
    private final SslErrorHandler mHandler;
    private final Activity mActivity;

    public SslAlertDialog(SslErrorHandler handler, Activity activity) {
        mHandler = handler;
        mActivity = activity;
    }

    public void show() {
        // No dialog can be shown without a live activity, so the load is cancelled at once rather
        // than leaving the handler unanswered.
        if (mActivity == null || mActivity.isFinishing()) {
            mHandler.cancel();
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.dlg_ttl_ssl_error)
                .setMessage(R.string.dlg_msg_ssl_error)
                .setPositiveButton(R.string.dlg_btn_ssl_proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.proceed();
                    }
                })
                .setNegativeButton(R.string.dlg_btn_ssl_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back key or a touch outside ends the dialog without either button, so the
                    // handler is answered here too.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mHandler.cancel();
                    }
                })
                .show();
    }
}
