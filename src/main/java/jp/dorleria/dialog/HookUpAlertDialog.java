/*
 * Transparent-themed alert with one message and one button, where the button only ever dismisses
 * the dialog. setButton restyles the button, and callers set the text through setMessage or a show
 * overload before it appears.
 */
package jp.dorleria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class HookUpAlertDialog extends Dialog {
	public static enum ButtonType {
		OK
	};

	/**
	 * Kept only to resolve the button label string in setButton.
	 */
	private Context mContext;
	private TextView mTvAlertMessage;
	private Button mBtnDialog;

	public HookUpAlertDialog(Context context) {
		super(context, R.style.Theme_Transparent);
		mContext = context;
		setContentView(R.layout.dialog_hookup_alert);
		
		mTvAlertMessage = (TextView)findViewById(R.id.tvMessage);
		mTvAlertMessage.setTypeface(DranoRelApp.getTfMyriadPro());
		
		mBtnDialog = (Button)findViewById(R.id.btnDialog);
		mBtnDialog.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
		mBtnDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

    public void setMessage(String message) {
        mTvAlertMessage.setText(message);
    }

	/**
	 * Only OK exists, and without a call here the button keeps whatever text and background the
	 * layout gives it.
	 */
	public void setButton(ButtonType buttonType) {
        switch (buttonType) {
            case OK:
                mBtnDialog.setText(mContext.getString(R.string.cmd_ok));
                mBtnDialog.setBackgroundResource(R.drawable.rounded_rect_positive_selector);
                break;
        }
	}

	public void show(String message) {
		mTvAlertMessage.setText(message);
		show();
	}

    /**
     * Restyles the button before setting the text, then shows it, whereas the one-argument show
     * leaves the button unchanged.
     */
    public void show(String message, ButtonType buttonType) {
        setButton(buttonType);
        mTvAlertMessage.setText(message);
        show();
    }
}
