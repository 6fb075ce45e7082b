/*
 * Group password prompt. show records the target group, its zero-padded stored hash and whether to
 * close the host activity. OK compares the MD5 of the typed text with that hash and, on a match,
 * sets the group as target, clears the user target and opens WallActivity with the group id. Both
 * paths end in dismiss, which clears the field and may finish the activity.
 */
package jp.dorleria.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jp.dorleria.WallActivity;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.HashEncodeUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class HookUpGroupPasswordDialog extends Dialog {
	private Activity mActivity;
	private EditText mEtGroupPassword;
	private Button mBtnOk, mBtnCancel;
	/**
	 * When true, every dismiss finishes mActivity, and Cancel also calls backtoMenu after that
	 * dismiss.
	 */
	private boolean mFinishActivity;
	
	/**
	 * Assigned only in show and only when the group has a password, so otherwise it keeps the
	 * previous value; while null, every entry is rejected.
	 */
	private String mCurrentPassword;
	private int mAccType;
	private Group mGroup;

	public HookUpGroupPasswordDialog(Activity activity) {
		super(activity, R.style.Theme_Transparent);
		mActivity = activity;
		setContentView(R.layout.dialog_group_password);

        mEtGroupPassword = (EditText) findViewById(R.id.etGroupPassword);
        mEtGroupPassword.setTypeface(DranoRelApp.getTfMyriadPro());

        mBtnOk = (Button) findViewById(R.id.btnOk);
        mBtnOk.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = checkPasswords();
				if (message == null) {
					// The target group and user must be set before WallActivity starts.
					DranoRelApp.getUsersManagement().setToGroup(mAccType, mGroup);
					DranoRelApp.getUsersManagement().setToUser(mAccType, null);
					
					Intent it = new Intent(activity, WallActivity.class);
					it.putExtra("to_group_id", mGroup.getId());
					activity.startActivity(it);
					dismiss();
				} else {
					DranoRelApp.showCustomToast(message, Toast.LENGTH_SHORT);
				}
			}
		});
        
        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        mBtnCancel.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mFinishActivity) {
					DorleriaUtils.backtoMenu(mActivity);
				}
			}
		});
	}

	@Override
	public void dismiss() {
		// Cleared so the next show starts with an empty field.
		mEtGroupPassword.setText(null);
		
		super.dismiss();
		if (mFinishActivity) {
			mActivity.finish();
		}
	}
	
	private String checkPasswords() {
		String message = null;
		// Only the hash of the entry is compared, and an empty entry is hashed as well.
		String inputPassword = HashEncodeUtils.md5Hex(mEtGroupPassword.getText().toString());
		
		if (!inputPassword.equals(mCurrentPassword)) {
			message = mActivity.getString(R.string.wrong_password);
		}
		return message;
	}
	
	public void show(int accType, Group group, boolean finishActivity) {
		mAccType = accType;
		mGroup = group;
		mFinishActivity = finishActivity;
		
		if (!TextUtils.isEmpty(group.getPassword())) {
			// Left-pad the stored hash with zeros to the full MD5 length
			StringBuilder sb = new StringBuilder();
			// If getHashLength returns 32 and the stored value has 30 characters, two zeros are
			// prepended; with 32 or more characters the loop never runs.
			int length = HashEncodeUtils.Encode.MD5.getHashLength() - group.getPassword().length();
			for (int i = 0; i < length; i++) {
				sb.append('0');
			}
			
			mCurrentPassword = sb.append(group.getPassword()).toString();
		}
		
		super.show();
	}
}
