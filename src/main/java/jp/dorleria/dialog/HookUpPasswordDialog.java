/*
 * Two-field password prompt tied to a GroupEditActivity. show(hasOldPassword) clears both fields
 * and picks the message text. OK then compares the two entries and, only if they match, passes the
 * new value to the activity and closes. A mismatch shows a toast and keeps the dialog open with
 * its input intact; Cancel closes without calling the activity.
 */
package jp.dorleria.dialog;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.dorleria.GroupEditActivity;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

/**
 * Asks for a group's new password twice and hands it to GroupEditActivity.setNewPassword. When
 * the group has a password, leaving both fields empty removes it.
 */
public class HookUpPasswordDialog extends Dialog {

	private final GroupEditActivity mActivity;
	private final TextView mTvMessage;
	private final EditText mEtNewPassword;
	private final EditText mEtConfirmPassword;

	public HookUpPasswordDialog(GroupEditActivity activity, boolean cancelOnTouchOutside) {
		super(activity, R.style.Theme_Transparent);
		mActivity = activity;
		setContentView(R.layout.dialog_password);
		// The caller decides whether a tap outside closes the dialog; such a close passes nothing
		// to the activity, like Cancel.
		setCanceledOnTouchOutside(cancelOnTouchOutside);

		mTvMessage = (TextView) findViewById(R.id.tvMessage);
		mEtNewPassword = (EditText) findViewById(R.id.etNewPassword);
		mEtNewPassword.setTypeface(DranoRelApp.getTfMyriadPro());
		mEtConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		mEtConfirmPassword.setTypeface(DranoRelApp.getTfMyriadPro());

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = mEtNewPassword.getText().toString();
				// Exact comparison with no trimming, so "abc" against "abc " is a mismatch, while
				// two empty fields match and pass "" on.
				if (!password.equals(mEtConfirmPassword.getText().toString())) {
					DranoRelApp.showCustomToast(mActivity.getString(R.string.errmsg_password_not_match), Toast.LENGTH_SHORT);
					return;
				}
				mActivity.setNewPassword(password);
				dismiss();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void show(boolean hasOldPassword) {
		// Clearing both fields on every show keeps an earlier attempt's text from reappearing when
		// the instance is reused.
		mEtNewPassword.setText(null);
		mEtConfirmPassword.setText(null);
		// hasOldPassword only switches this message; the OK logic is the same in both cases.
		mTvMessage.setText(hasOldPassword ? R.string.msg_group_password_change : R.string.msg_group_password_set);
		show();
	}
}
