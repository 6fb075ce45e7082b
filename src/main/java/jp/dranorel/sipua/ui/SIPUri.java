/*
 * Handles a dial URI: onCreate keeps only the dial characters of the intent data's scheme-specific
 * part, then call() routes by the value CallConnectionManager.getMotCallUaState() returns. In
 * state 0 it waits asynchronously for the engine and runs CallUtils.checkNumToMotCall, showing an
 * alert when the check returns a positive id; cancelling that alert finishes the activity. In
 * states 3 and 4 it hands the number to the call screen, and any other state just finishes. The
 * alert is held in a static field, so a later instance's onCreate or any onStop cancels one left
 * showing.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.phone.CallConnectionManager;

public class SIPUri extends BaseActivity {
    /**
     * Cancelled and cleared in onStop along with the alert.
     */
    private Dialog dialog = null;
    /**
     * Six slots indexed by the line number a CallerNameLookupListener was built with; the listener
     * writes a looked-up name into the slot's button.
     */
    private Button[] lineButtons = new Button[6];
    
    /**
     * Receives a phone-lookup result for one line and shows the matched name on that line's
     * button, closing the cursor in every case.
     */
    private class CallerNameLookupListener implements PhoneLookupUtils.OnLookupCompleteListener {
        private int mLineNo = 0;
        
        public CallerNameLookupListener(int lineNo) {
            mLineNo = lineNo;
        }
        
        @Override
        public void onLookupComplete(String number, Cursor c) {
            try {
                // A null or empty cursor leaves the button text as it was; the finally block still
                // closes a non-null cursor, even if reading a column throws.
                if (c != null && c.moveToFirst()) {
                    // 取得できたら該当回線ボタンの表示にセット.
                    int iDispNameIdx= c.getColumnIndex("display_name");
                    // getColumnIndex returns -1 for an absent column, which triggers the fallback
                    // to the "s_name" column.
                    if (iDispNameIdx < 0) {
                        //DisplayNameのカラムがない場合はRNDB登録用のカラムから取得
                        iDispNameIdx= c.getColumnIndex("s_name");
                    }
                    String name = c.getString(iDispNameIdx);
                    // A null or empty name keeps the button's current text.
                    if (!TextUtils.isEmpty(name)) {
                        lineButtons[mLineNo].setText(name);
                    }
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
    
    /**
     * Static, so one alert is shared by all instances of this activity; its cancel listener
     * finishes the instance that created it.
     */
    private static AlertDialog m_AlertDlg = null;
    
    /**
     * 発信処理
     * 
     * @param targetNum 発信相手番号
     * 
     */
    private void call(final String targetNum, String aacNum) {
        // 発信相手番号が指定されていない場合は終了（Activity無しに発信しようとする）
        if (TextUtils.isEmpty(targetNum)) {
            finish();
            return;
        }
        
        final int state = CallConnectionManager.getMotCallUaState();
        switch (state)
        {
            case 0:
                // The listener runs after the engine-ready wait; this activity is passed as the
                // context, and it stays open while waiting.
                CallUtils.waitForReadyEngineAsync(new ResultListener<Boolean>() {

                    @Override
                    public void onResultsSucceded(Boolean result) {
                        // SIPエンジンの準備完了を待って発信.
                        int alertId = CallUtils.checkNumToMotCall(SIPUri.this, targetNum, aacNum);
                        // A positive id is a string resource for the alert; a zero or negative id
                        // shows nothing here and leaves the activity open.
                        if (alertId > 0) {
                            // チェックに引っかかった場合はエラーダイアログ出して終了待ち
                            if (m_AlertDlg != null
                                    && m_AlertDlg.isShowing() ) {
                                // Only one alert is tracked, so a visible earlier one is closed
                                // before the field is overwritten.
                                m_AlertDlg.dismiss();
                            }
                            TypedArray arry =
                                    obtainStyledAttributes(null, R.styleable.CustomTheme);
                            m_AlertDlg = MotMessageBox.alert(SIPUri.this,
                                    arry.getString(2), alertId,
                                    arry.getDrawable(216));
                            // Both theme values are read before recycling, since the TypedArray
                            // must not be used afterwards.
                            arry.recycle();
                            m_AlertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            });
                            m_AlertDlg.show();
                        }
                    }
                    
                    // A failed wait finishes the activity.
                    @Override
                    public void onResultsFail(Exception e) {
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
                // Started without a request code, and this activity finishes right after.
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

        // mOnフラグをON
        DranoRelApp.setOn(true);
        
        // URIを半角に変換
        Intent intent = getIntent();
        Uri uri = intent.getData();
        String targetNum = DranoRelApp.toHalfChar(uri.getSchemeSpecificPart());
        if (targetNum == null) {
            targetNum = "";
        }
        else {
            // Only digits, "+", "*", "#" and "," survive, e.g. "03-1234 5678" becomes
            // "0312345678"; Java's \d matches only ASCII 0-9 here, so the half-width conversion
            // runs first.
            targetNum = targetNum.replaceAll( "[^\\d\\+\\*#,]" , "" );
            //common_usepstnFlgメントがfalseの時のみ最後尾の"+"を削除する。
            if (!GlobalParam.isUsePSTNCALLflagment()) {
                // The trailing check runs after the character filter, so a "+" followed by a
                // character the filter strips, as in "0312+ ", is removed.
                if (targetNum.endsWith("+") == true) {
                    targetNum = targetNum.substring(0, targetNum.length()-1);
                }
            }
        }

        // cancel() runs the cancel listener of whichever instance showed the alert, so a leftover
        // alert also finishes that older activity before this call starts.
        if (m_AlertDlg != null ) {
            m_AlertDlg.cancel();
            m_AlertDlg = null;
        }
        // 発信開始
        call(targetNum, null);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling rather than dismissing fires the alert's cancel listener, so leaving the
        // screen while an alert shows ends the activity.
        if (m_AlertDlg != null) {
            m_AlertDlg.cancel();
            m_AlertDlg = null;
        }
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored.
        switch(requestCode) {
            case 101: //通話Activityからの帰還
                finish();
                break;
        }
    }
    
}
