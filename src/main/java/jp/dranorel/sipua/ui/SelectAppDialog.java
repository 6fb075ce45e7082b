/*
 * Dialog for choosing how to place a call to one number: through the first or second SIP account,
 * with one of up to six configured caller numbers, or as a PSTN call with or without a dial
 * prefix. The constructor binds the buttons and hands off to initButtons, which reads the settings
 * to decide which buttons show and attaches their click handlers. Account handlers go through
 * call, which checks the call UA state and then either starts the call via startUserAgentCall or
 * opens the call screen. PSTN handlers pass the number to CallUtils.forcePSTNCall. Caller-number
 * buttons are relabelled later by CallerNameLookupListener, and dismissing the dialog finishes the
 * owner activity when CallUtils.needToFinish allows.
 */
package jp.dranorel.sipua.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.phone.CallConnectionManager;

public class SelectAppDialog extends Dialog implements DialogInterface.OnKeyListener {

    private final Activity activity;
    private final String telNum;

    private final Button appButton;
    private final Button appButton2;
    private final Button pstnButton;
    private final Button pstnButton2;
    private final Button route1stBtn;
    private final Button route2ndBtn;
    /**
     * Slot i holds the button for caller number i, the same index passed to getCallerNumber; the
     * lookup listener writes names back by that index.
     */
    private final Button[] lineButtons = new Button[6];
    /**
     * Latest error alert, kept so a new error can dismiss the previous one before showing its own.
     */
    private AlertDialog msgDlg;

    private int mMakeCallUaIdx = -1;

    /**
     * isUseAccountDialog shows the account choice; use2ndAcc preselects the second-account radio
     * button and picks the secondary account for the single app button.
     */
    public SelectAppDialog(Activity activity, String telNum, boolean isUseAccountDialog, boolean use2ndAcc) {
        super(activity);

        this.activity = activity;
        this.telNum = telNum;

        // Window features must be requested before setContentView, or Android throws when content
        // already exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setOwnerActivity(activity);
        setContentView(R.layout.select_app_dialog);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (CallUtils.needToFinish(activity)) {
                    activity.finish();
                }
            }
        });
        // Widens the dialog to the full screen width.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_call);
        setTitle(R.string.select_app_title2);
        setOnKeyListener(this);

        appButton = (Button) findViewById(R.id.select_app);
        appButton2 = (Button)findViewById(R.id.select_app2);
        pstnButton = (Button)findViewById(R.id.select_app_pstn);
        pstnButton2 = (Button)findViewById(R.id.select_app_pstn2);
        route1stBtn = (Button)findViewById(R.id.select_1st);
        route2ndBtn = (Button)findViewById(R.id.select_2nd);
        lineButtons[0] = (Button)findViewById(R.id.line1);
        lineButtons[1] = (Button)findViewById(R.id.line2);
        lineButtons[2] = (Button)findViewById(R.id.line3);
        lineButtons[3] = (Button)findViewById(R.id.line4);
        lineButtons[4] = (Button)findViewById(R.id.line5);
        lineButtons[5] = (Button)findViewById(R.id.line6);

        initButtons(isUseAccountDialog, use2ndAcc);
    }

	/**
	 * Caller-number buttons are set up first because isCallerDigits, and the reset of
	 * useCallerSelect, decide which account, route and radio controls are shown below.
	 */
	private void initButtons(boolean isUseAccountDialog, final boolean use2ndAcc) {
        final Context ctx = getContext();
        RadioGroup rg = (RadioGroup) findViewById(R.id.radio_gr_caller);
        final RadioButton rA0 = (RadioButton) findViewById(R.id.Option_1st);
        final RadioButton rA1 = (RadioButton) findViewById(R.id.Option_2nd);
        if (use2ndAcc) {
            rg.check(rA1.getId());
        } else {
            rg.check(rA0.getId());
        }

        boolean useCallerSelect = MotSettings.Phone.useCallerSelect(telNum);
        boolean isVoice = Receiver.isCallType(Receiver.CallType.VOICE);
        boolean usePstnCall = isVoice && MotSettings.Phone.isUsePstnCall();
        final String dialPrefix = MotSettings.Phone.getPstnDialPrefix();
        String account1stName = MotSettings.getPrimaryAccountName();
        String account2ndName = MotSettings.getSecondaryAccountName();

        /*発信番号相手先対応*/
        boolean isCallerDigits = false;
        // A line button shows only when caller select is on and that slot has a number; for
        // example, if only slot 2 is set, only lineButtons[2] shows and its label uses 3 (i + 1).
        for (int i = 0; i < lineButtons.length; i++) {
            final int j = i;
            final String callerNumber = MotSettings.Phone.getCallerNumber(i);
            if (useCallerSelect && !TextUtils.isEmpty(callerNumber)) {
                lineButtons[i].setText(ctx.getString(R.string.settings_caller_num, i + 1, callerNumber));
                lineButtons[i].setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The account is read from the radio group at click time, so the user's
                        // current choice wins over use2ndAcc.
                        int from = rA1.isChecked() ? MotSettings.getSecondaryAccountIdx() :
                                                     MotSettings.getPrimaryAccountIdx();
                        call(from, telNum, callerNumber);
                        cancel();
                    }
                });

                //表示名で置き換え
                PhoneLookupUtils.getContactAsync(ctx, callerNumber, new CallerNameLookupListener(j));
                lineButtons[i].setVisibility(View.VISIBLE);
                isCallerDigits = true;
            } else {
                lineButtons[i].setVisibility(View.GONE);
            }
        }
        // This button calls with no caller number, which call passes on as null.
        Button defaultNum = (Button)findViewById(R.id.btn_callerselect_none);
        if (isCallerDigits) {
            defaultNum.setVisibility(View.VISIBLE);
            defaultNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int from = rA1.isChecked() ? MotSettings.getSecondaryAccountIdx() :
                                                 MotSettings.getPrimaryAccountIdx();
                    call(from, telNum);
                    cancel();
                }
            });
        } else {
            defaultNum.setVisibility(View.GONE);
            // With no caller numbers configured, caller select counts as off for the route logic
            // below.
            useCallerSelect = false;
        }
        ((TextView)findViewById(R.id.account_info)).setVisibility(isUseAccountDialog ? View.VISIBLE : View.GONE);
        ((TextView)findViewById(R.id.line_info)).setVisibility(isCallerDigits ? View.VISIBLE : View.GONE);

        // The radio group appears only when both the account choice and caller numbers apply; in
        // the other cases the route buttons pick the account.
        if (isUseAccountDialog && isCallerDigits) {
            rA0.setText(account1stName);
            rA1.setText(account2ndName);
            rg.setVisibility(View.VISIBLE);
        } else {
            rg.setVisibility(View.GONE);
        }

        // Single-button path: appButton calls with the account chosen by use2ndAcc. appButton2 is
        // made visible here but hidden again below, so it ends up gone.
        if (!isUseAccountDialog && !useCallerSelect) {
            route1stBtn.setVisibility(View.GONE);
            route2ndBtn.setVisibility(View.GONE);
            appButton.setVisibility(View.VISIBLE);
            appButton2.setVisibility(View.VISIBLE);
            appButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int from = use2ndAcc ? MotSettings.getSecondaryAccountIdx() :
                                           MotSettings.getPrimaryAccountIdx();
                    call(from, telNum);
                    cancel();
                }
            });
            appButton2.setVisibility(View.GONE);
        } else {
            // The first two branches give the same labels; the last uses theme string 2 plus the
            // call text for both routes.
            String route1stName, route2ndName;
            if (isUseAccountDialog) {
                route1stName = ctx.getString(R.string.settings_call1st_account);
                route2ndName = ctx.getString(R.string.settings_call2nd_account);
            } else if (!TextUtils.isEmpty(account1stName) &&
                       !TextUtils.isEmpty(account2ndName)) {

                route1stName = ctx.getString(R.string.settings_call1st_account);
                route2ndName = ctx.getString(R.string.settings_call2nd_account);
            } else {
                TypedArray a = ctx.obtainStyledAttributes(null, R.styleable.CustomTheme);
                String callBtnName = ctx.getString(R.string.menu_call);
                route1stName = a.getString(2) + callBtnName;
                a.recycle();
                route2ndName = route1stName;
            }
            route1stBtn.setVisibility(View.VISIBLE);
            route2ndBtn.setVisibility(View.VISIBLE);
            // Labels read "route(account)", and an empty account name leaves "()".
            route1stBtn.setText(route1stName + "(" + account1stName + ")");
            route2ndBtn.setText(route2ndName + "(" + account2ndName + ")");
            route1stBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    call(MotSettings.getPrimaryAccountIdx(), telNum);
                    cancel();
                }
            });
            route2ndBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    call(MotSettings.getSecondaryAccountIdx(), telNum);
                    cancel();
                }
            });
            appButton.setVisibility(View.GONE);
            appButton2.setVisibility(View.GONE);
        }
        // Without the account choice, a route whose account name is empty is hidden.
        if (!isUseAccountDialog) {
            if (TextUtils.isEmpty(account1stName)) {
                route1stBtn.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(account2ndName)) {
                route2ndBtn.setVisibility(View.GONE);
            }
        }
        // When caller numbers exist, the line buttons and radio group replace both route buttons.
        if (isCallerDigits) {
            route1stBtn.setVisibility(View.GONE);
            route2ndBtn.setVisibility(View.GONE);
        }

        // Video calls get no PSTN options.
        if (Receiver.isCallType(Receiver.CallType.VIDEO)) {
            pstnButton.setVisibility(View.GONE);
            pstnButton2.setVisibility(View.GONE);
        } else {
            final MotSettings.Phone.OutgoingMobileType outgoingType = MotSettings.Phone.getOutgoingFromMobileApp();
            boolean is1204or1207 = GlobalParam.isPhoneType(1204) || GlobalParam.isPhoneType(1207);
            // forcePstn is true only for the two phone types checked above combined with the FORCE
            // outgoing type.
            final boolean forcePstn = (is1204or1207 && outgoingType == MotSettings.Phone.OutgoingMobileType.FORCE);
            // The plain PSTN button shows when PSTN calls are on for a voice call, or when the
            // host is SIPUri and the outgoing type is ASK or forcePstn holds.
            if (usePstnCall ||
                       ((activity instanceof SIPUri) && (forcePstn ||
                                                         outgoingType == MotSettings.Phone.OutgoingMobileType.ASK))
               ) {

                pstnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringBuilder buf = new StringBuilder();
                        // A leading "#*" is dropped before dialling; for example, "#*0312" becomes
                        // "0312".
                        if (telNum.startsWith("#*")) {
                            buf.append(telNum.substring(2));
                        } else {
                            buf.append(telNum);
                        }
                        // The "+" suffix is added for the FORCE outgoing type unless the PSTN call
                        // flag setting is on.
                        if ((forcePstn || outgoingType == MotSettings.Phone.OutgoingMobileType.FORCE) &&
                            !GlobalParam.isUsePSTNCALLflagment()) {

                            buf.append("+"); // 強制モバイル発信
                        }
                        CallUtils.forcePSTNCall(buf.toString());
                        cancel();
                        // Stores null when numbers are to be erased after a call; otherwise stores
                        // the dialled string, including any "+" suffix, with one more leading "#*"
                        // removed if present.
                        if (Receiver.listener_main != null)
                            Receiver.listener_main.setTargetNumber(MotSettings.Phone.isEraseCallNumAfterCall() ? null : buf.toString().startsWith("#*") ? buf.substring(2) : buf.toString());
                    }
                });
                pstnButton.setVisibility(View.VISIBLE);
            } else {
                pstnButton.setVisibility(View.GONE);
            }
            // The prefixed PSTN button exists only when a dial prefix is configured.
            if (TextUtils.isEmpty(dialPrefix)) {
                pstnButton2.setVisibility(View.GONE);
            } else {
                pstnButton2.setVisibility(View.VISIBLE);
                pstnButton2.setText(ctx.getString(R.string.pstn_phone) + "(" + dialPrefix + ctx.getString(R.string.pstn_prefix) + ")");
                pstnButton2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final String trimTelNum;
                        if (telNum.startsWith("#*")) {
                            trimTelNum = telNum.substring(2);
                        } else {
                            trimTelNum = telNum;
                        }

                        StringBuilder buf = new StringBuilder();
                        // The prefix is added only if missing; with prefix "0", "312" becomes
                        // "0312" and "0312" stays as it is.
                        if (!trimTelNum.startsWith(dialPrefix, 0)) {
                            buf.append(dialPrefix);
                        }
                        buf.append(trimTelNum);

                        if ((forcePstn || outgoingType == MotSettings.Phone.OutgoingMobileType.FORCE) &&
                            !GlobalParam.isUsePSTNCALLflagment()) {

                        	buf.append("+"); // 強制モバイル発信
                        }
                        CallUtils.forcePSTNCall(buf.toString());
                        cancel();
                        if (Receiver.listener_main != null)
                            Receiver.listener_main.setTargetNumber(MotSettings.Phone.isEraseCallNumAfterCall() ? null : buf.toString().startsWith("#*") ? buf.substring(2) : buf.toString());
                    }
                });
            }
        }
    }

    /**
     * Placing a call without a caller number passes null as callerNumber.
     */
    private void call(int from, String targetPhoneNum) {
        call(from, targetPhoneNum, null);
    }

    /**
     * State 0 starts the call and returns, since startUserAgentCall cancels the dialog itself.
     * States 3 and 4 open the call screen with the number in "target_num". Any other state only
     * cancels the dialog.
     */
    private void call(int from, String targetPhoneNum, String callerNumber) {
        Context ctx = getContext();
        switch (CallConnectionManager.getMotCallUaState()) {
        case 0:
            startUserAgentCall(from, targetPhoneNum, callerNumber);
            return;
        case 3:
        case 4:
            Intent intent = DranoRelApp.getMotCallScreenIntent();
            intent.setAction("android.intent.action.VIEW");
            intent.putExtra("target_num", targetPhoneNum);
            ctx.startActivity(intent);
            break;
        default:
            break;
        }
        cancel();
    }

    @SuppressWarnings("deprecation")
    private void startUserAgentCall(int useIdx, String targetPhoneNum, String callerNumber) {
        // A positive result is treated as an error and shown in an alert; zero or below shows
        // nothing.
        int errId = CallUtils.callTo(activity, targetPhoneNum, callerNumber, useIdx);
        if (errId > 0) {
            // Only one error alert stays on screen at a time.
            if (msgDlg != null && msgDlg.isShowing()) {
                msgDlg.dismiss();
            }
            TypedArray a = activity.obtainStyledAttributes(null, R.styleable.CustomTheme);
            msgDlg = MotMessageBox.alert(activity,
                                         a.getString(2),
                                         errId,
                                         a.getDrawable(216));
            a.recycle();
            // Cancelling the error alert finishes the owner activity.
            msgDlg.setOnCancelListener(new OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    activity.finish();
                }
            });
            msgDlg.show();
        }
        // The dialog closes whether or not the call failed.
        cancel();
    }

    /**
     * Back cancels the dialog; returning false leaves the event unconsumed, so default handling
     * still runs.
     */
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.cancel();
        }
        return false;
    }

    /**
     * Carries the line index so each asynchronous result relabels the button it was started for.
     */
    private class CallerNameLookupListener implements PhoneLookupUtils.OnLookupCompleteListener {
        private int mLineNo;
        public CallerNameLookupListener(int lineNo) {
            mLineNo = lineNo;
        }

        public void onLookupComplete(String number, Cursor cur) {
            try {
                if (cur != null && cur.moveToFirst()) {
                    // Falls back to the "s_name" column when "display_name" is absent.
                    int idx = cur.getColumnIndex("display_name");
                    if (idx < 0) idx = cur.getColumnIndex("s_name");
                    String name = cur.getString(idx);
                    if (!TextUtils.isEmpty(name)) {
                        lineButtons[mLineNo].setText(name);
                    }
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
    }
}
