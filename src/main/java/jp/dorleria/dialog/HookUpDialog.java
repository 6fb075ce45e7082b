/*
 * Two-button dialog on a transparent theme, built from the dialog_hookup layout. The constructor
 * wires both buttons to dismiss, and setOnButtonClickListener later replaces that per button,
 * picked through getButton. Callers set the title, message and optional view, then call
 * show(message) for both buttons or showOnlyOK to hide Cancel. Each show call sets Cancel's
 * visibility again, so one instance can be reused for either form.
 */
package jp.dorleria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

/**
 * A question with an OK (1001) and a Cancel (1002) button. A button without a listener just
 * closes the dialog. showOnlyOK shows a notice with the OK button alone.
 */
public class HookUpDialog extends Dialog {

	/**
	 * These values are only used as keys in getButton; any other id makes both listener setters do
	 * nothing.
	 */
	public static final int BUTTON_OK = 1001;
	public static final int BUTTON_CANCEL = 1002;

	private final TextView mTvTitle;
	private final TextView mTvMessage;
	private final FrameLayout mFlOptional;
	private final Button mBtnOk;
	private final Button mBtnCancel;

	public HookUpDialog(Context context) {
		super(context, R.style.Theme_Transparent);
		setContentView(R.layout.dialog_hookup);

		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvMessage = (TextView) findViewById(R.id.tvMessage);
		mTvMessage.setTypeface(DranoRelApp.getTfMyriadPro());
		mFlOptional = (FrameLayout) findViewById(R.id.flOptionalView);

		// One shared listener that closes the dialog; it stays the default for both buttons until
		// a caller replaces it.
		View.OnClickListener dismiss = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		mBtnOk = (Button) findViewById(R.id.btnOk);
		mBtnOk.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
		mBtnOk.setOnClickListener(dismiss);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);
		mBtnCancel.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
		mBtnCancel.setOnClickListener(dismiss);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTvTitle.setText(title);
		// A null or empty title hides the title view entirely, so no blank row is left above the
		// message.
		mTvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	public void setMessage(String message) {
		mTvMessage.setText(message);
	}

	/** A view (e.g. an input field) shown under the message. */
	public void setOptionalView(View view) {
		// Clearing first keeps only the latest view, so calling this twice does not stack views;
		// once shown, the area stays visible for this dialog's life.
		mFlOptional.removeAllViews();
		mFlOptional.addView(view);
		mFlOptional.setVisibility(View.VISIBLE);
	}

	public void setOnButtonClickListener(int buttonId, View.OnClickListener listener) {
		Button button = getButton(buttonId);
		if (button != null) {
			// A null listener restores dismiss-only behaviour. A non-null listener replaces the
			// dismiss entirely, so it must call dismiss itself if the dialog should close.
			button.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	public void setOnButtonClickListener(int buttonId, String label, View.OnClickListener listener) {
		Button button = getButton(buttonId);
		if (button != null) {
			// Relabels the button as well, e.g. BUTTON_OK with a custom action word; an unknown id
			// leaves both buttons untouched.
			button.setText(label);
			button.setOnClickListener(listener);
		}
	}

	public void show(String message) {
		// Re-showing Cancel matters because an earlier showOnlyOK on the same instance hid it.
		mBtnCancel.setVisibility(View.VISIBLE);
		setMessage(message);
		show();
	}

	public void showOnlyOK(String message) {
		mBtnCancel.setVisibility(View.GONE);
		setMessage(message);
		show();
	}

	private Button getButton(int buttonId) {
		switch (buttonId) {
		case BUTTON_OK:
			return mBtnOk;
		case BUTTON_CANCEL:
			return mBtnCancel;
		default:
			return null;
		}
	}
}
