/*
 * Places an outgoing call for a URI's number, optionally asking first whether to dial through this
 * app or by PSTN. onCreate keeps only the dial characters of the data URI's scheme-specific part,
 * then either shows the selection dialog or runs call() directly; the dialog's app button runs
 * call() and its PSTN button passes the number to CallUtils.forcePSTNCall. call() routes by the
 * value getMotCallUaState() returns: it waits for the engine in state 0, opens the call screen in
 * states 3 and 4, and finishes otherwise. mDialog holds whichever dialog is current, the selection
 * dialog or a check alert, and onStop cancels it.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import jp.dranorel.CallUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.phone.CallConnectionManager;

public class SIPUriNew extends BaseActivity {
    /**
     * Boolean extra read in onCreate with a default of true, so the dialog is shown only when a
     * caller sets it to false.
     */
    public static final String EXTRA_FORCE_SELECT_MOT = "forceSelectMot";
    
    /**
     * Set in onCreate and read later by the dialog's button handlers.
     */
    private String targetNum;
    private AlertDialog mDialog = null;
    
    /**
     * Builds but does not show the dialog; the app button's handler dismisses through mDialog, so
     * the caller must assign the result to mDialog before the user can click.
     */
    private AlertDialog createSelectAppDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon    (android.R.drawable.ic_menu_help);
        builder.setTitle   (R.string.select_app_title);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back cancels the dialog and finishes; returning false still lets the default key
                // handling run.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    finish();
                }
                return false;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        
        //レイアウト設定
        LayoutInflater inflater = getLayoutInflater();
        // Of the inflated layout, the account, caller radio group and line sections are hidden and
        // only the two app buttons are made visible.
        View view = inflater.inflate(R.layout.select_app_dialog, null);
        builder.setView(view);
        
        //非表示化
        view.findViewById(R.id.account_info).setVisibility(View.GONE);
        view.findViewById(R.id.radio_gr_caller).setVisibility(View.GONE);
        view.findViewById(R.id.line_info).setVisibility(View.GONE);

        view.findViewById(R.id.select_app).setVisibility(View.VISIBLE);
        view.findViewById(R.id.select_app).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // dismiss() skips the cancel listener, so this activity stays alive while call()
                // waits for the engine; call() finishes it in the other states.
                mDialog.dismiss();
                call(targetNum);
            }
        });

        view.findViewById(R.id.select_app_pstn).setVisibility(View.VISIBLE);
        view.findViewById(R.id.select_app_pstn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bypasses call() and its state checks entirely, then ends the activity.
                CallUtils.forcePSTNCall(targetNum);
                finish();
            }
        });
        
        AlertDialog dialog = builder.create();
        // Touching outside does not cancel, so only the back key, a cancel or one of the two
        // buttons closes it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    // 発信処理
    private void call(final String targetNum) {
        // 発信相手番号が指定されていない場合は終了（Activity無しに発信しようとする）
        if (TextUtils.isEmpty(targetNum)) {
            // An absent URI reaches here as "", which ends the activity without dialling.
            finish();
            return;
        }
        
        final int state = CallConnectionManager.getMotCallUaState();
        switch (state)
        {
            case 0:
                CallUtils.waitForReadyEngineAsync(new ResultListener<Boolean>() {
                    
                    @Override
                    public void onResultsSucceded(Boolean result) {
                        // SIPエンジンの準備完了を待って発信.
                        int alertId = CallUtils.checkNumToMotCall(SIPUriNew.this, targetNum);
                        // A positive id is the alert's string resource; otherwise nothing more
                        // happens here and the activity stays open.
                        if (alertId > 0) {
                            // チェックに引っかかった場合はエラーダイアログ出して終了待ち
                            if (mDialog != null && mDialog.isShowing() ) {
                                // The selection dialog is already dismissed by then, so this
                                // mainly replaces an earlier check alert before mDialog is
                                // reassigned.
                                mDialog.dismiss();
                            }
                            TypedArray arry =
                                    obtainStyledAttributes(null, R.styleable.CustomTheme);
                            // Reuses mDialog, so onStop cancels this alert too, and its cancel
                            // listener finishes the activity.
                            mDialog = MotMessageBox.alert(SIPUriNew.this,
                                    arry.getString(2), alertId,
                                    arry.getDrawable(216));
                            arry.recycle();
                            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            });
                            mDialog.show();
                        }
                    }
                    
                    @Override
                    public void onResultsFail(Exception e) {
                        // Without the engine nothing is dialled, so the activity closes.
                        finish();
                    }
                }, this);
                break;
                
            case 3:
            case 4:
                // 通話画面を開く
                Intent intent = DranoRelApp.getMotCallScreenIntent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra(
                        "target_num",
                        targetNum);
                // Started without a request code; this activity finishes immediately after.
                startActivity(intent);
                // 本ActivityはすぐにFinish
                finish();
                break;
                
            default:
                // 本Activityを終了
                finish();
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts true and is cleared by either of the two checks below.
        boolean needShowDialog = true;
        
        // mOnフラグをON
        DranoRelApp.setOn(true);
        
        // URIを半角に変換
        Intent intent = getIntent();
        targetNum = null;
        Uri uri = intent.getData();     // URI以外の場合NULL
        if (uri != null) {
            // A non-hierarchical URI such as "tel:+81312345678" yields "+81312345678" as its
            // scheme-specific part.
            targetNum = DranoRelApp.toHalfChar(uri.getSchemeSpecificPart());
        }
        
        // A missing URI gives "", which call() treats as nothing to dial; otherwise only digits,
        // "+", "*", "#" and "," survive, e.g. "+81 3-1234" becomes "+8131234", and a trailing "+"
        // is kept.
        if (targetNum == null) {
            targetNum  = "";
        }
        else {
            //pstnとの共存モードでも最後尾の"+"を削除しない.
            targetNum = targetNum.replaceAll( "[^\\d\\+\\*#,]" , "" );
                    
        }
        
        // Mot発信が強制指定されている場合はダイアログを表示しない
        if (intent.getBooleanExtra(EXTRA_FORCE_SELECT_MOT, true)) {
            // Because the default is true, an intent without this extra also skips the dialog.
            needShowDialog = false;
        }
        // PSTN発信モードであればダイアログは出さない
        if (MotSettings.Phone.getOutgoingFromMobileApp() == MotSettings.Phone.OutgoingMobileType.PSTN) {
            // The PSTN outgoing setting suppresses the dialog even when the extra is false.
            needShowDialog = false;
        }
        
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
        
        if (needShowDialog) {
            // Assigned before show() so the app button's mDialog.dismiss() reaches this dialog.
            mDialog = createSelectAppDialog();
            mDialog.show();
        } else {
            // ダイアログを表示しないで直接発信
            call(targetNum);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // cancel() fires the cancel listener of either dialog kind, and both listeners finish the
        // activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 is handled; other codes leave the activity open.
        switch(requestCode) {
            case 101: //通話Activityからの帰還
                finish();
                break;
        }
    }
}
