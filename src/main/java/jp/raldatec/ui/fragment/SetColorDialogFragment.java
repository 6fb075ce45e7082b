/*
 * Edits one colour preference as three decimal red, green and blue fields. newInstance packs the
 * title text, the preference key and the starting colour into arguments. onStart binds the fields
 * and buttons, then loads the key and splits the starting colour into the fields. Test sends the
 * entered colour to the listener without storing it, while Save stores it under the key, notifies
 * the listener and closes. Both buttons show a 0 to 255 hint instead when a field is empty or out
 * of range.
 */
package jp.raldatec.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.raldatec.preference.PreferenceUtils;

/**
 * 色設定ダイアログ表示用Fragment
 */
public class SetColorDialogFragment extends DialogFragment {
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_PREF_KEY = "prefKey";
	private static final String EXTRA_INITIAL_VALUE = "initValue";

	/**
	 * Set by setColorDialogListener or, in onAttach, from a host that implements the interface;
	 * the onAttach assignment replaces any earlier one.
	 */
	private SetColorDialogListener mListener = null;

	private String mPrefKey;

	private EditText mEtRed,mEtGreen,mEtBlue;
	private View mBtnTest,mBtnSave;

	public SetColorDialogFragment() {
	}

	public static SetColorDialogFragment newInstance(int title, String prefKey, int initValue){
		SetColorDialogFragment fragment = new SetColorDialogFragment();
		Bundle bundle = new Bundle();
		// The title is resolved to text here, so the argument holds a string rather than a
		// resource id.
		bundle.putString(EXTRA_TITLE, DranoRelApp.getInstance().getString(title));
		bundle.putString(EXTRA_PREF_KEY, prefKey);
		bundle.putInt(EXTRA_INITIAL_VALUE, initValue);
		fragment.setArguments(bundle);

		return fragment;
	}

	public void setColorDialogListener(SetColorDialogListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			title = bundle.getString(EXTRA_TITLE);
		}

		View root = LayoutInflater.from(getActivity()).
				inflate(R.layout.reception_dialog_set_color, null);

		AlertDialog.Builder builder
				= new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
				.setView(root);

		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof SetColorDialogListener) {
			mListener = (SetColorDialogListener)context;
		}
	}

	@Override
	public void onStart(){
		super.onStart();

		Dialog dlg = getDialog();
		// Views are looked up through the dialog, whose content is the layout given to the builder
		// in onCreateDialog.
		mEtRed = dlg.findViewById(R.id.etRed);
		mEtGreen = dlg.findViewById(R.id.etGreen);
		mEtBlue = dlg.findViewById(R.id.etBlue);

		mBtnTest = dlg.findViewById(R.id.btnTest);
		mBtnSave = dlg.findViewById(R.id.btnSave);

		mBtnTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkInputs()) {
					int color = getCurrentColor();
					if (mListener != null) {
						mListener.onDisplayPartsColorChanged(mPrefKey, color);
					}

					// close ime
					InputMethodManager imm =
							(InputMethodManager) getActivity().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					// Only Test hides the keyboard; the dialog stays open so values can be changed
					// and tried again.
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}else {
					DranoRelApp.showToast(getString(R.string.help_period,
							0,
							255), Toast.LENGTH_LONG);
				}
			}
		});

		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkInputs()) {
					int color = getCurrentColor();
					PreferenceUtils.setDisplayPartsColor(mPrefKey, color);

					if (mListener != null) {
						mListener.onDisplayPartsColorChanged(mPrefKey, color);
					}

					dismiss();
				}else {
					DranoRelApp.showToast(getString(R.string.help_period,
							0,
							255), Toast.LENGTH_LONG);
				}
			}
		});

		// Read after the fields are bound, since setColor writes into them.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mPrefKey = bundle.getString(EXTRA_PREF_KEY);
			setColor(bundle.getInt(EXTRA_INITIAL_VALUE));
		}
	}

	/**
	 * Example: 0xFF102030 gives "000000ff102030", length 14, and cursor ends at 10, so red is "10"
	 * = 16, green "20" = 32 and blue "30" = 48. For 0 the same arithmetic reads "00" for each
	 * channel. Alpha is never shown.
	 */
	private void setColor(int curColor){
		// pad the hexadecimal string and split its last six digits into red, green and blue
		String hexStr = "000000" + Integer.toHexString(curColor);
		int cursor = hexStr.length() -6;
		cursor += 2;
		mEtRed.setText(String.valueOf(Integer.decode("0x" + hexStr.substring(cursor - 2, cursor))));
		mEtGreen.setText(String.valueOf(Integer.decode("0x" + hexStr.substring(cursor, cursor + 2))));
		mEtBlue.setText(String.valueOf(Integer.decode("0x" + hexStr.substring(cursor + 2, cursor + 4))));
	}

	/**
	 * Returns false at the first empty field or value outside 0 to 255.
	 */
	private boolean checkInputs() {
		String[] arg = {mEtRed.getText().toString(), mEtGreen.getText().toString(), mEtBlue.getText().toString()};
		for (String str: arg) {
			if (!TextUtils.isEmpty(str)) {
				int num = Integer.parseInt(str);
				if (num < 0 || num > 255) {
					return false;
				}
			}else {
				return false;
			}
		}

		return true;
	}


	private int getCurrentColor(){
		String red,green,blue;
		red = mEtRed.getText().toString();
		green = mEtGreen.getText().toString();
		blue = mEtBlue.getText().toString();

		int redValue = Integer.parseInt(red);
		int greenValue = Integer.parseInt(green);
		int blueValue = Integer.parseInt(blue);

		// Alpha is always ff, so 16, 32 and 48 give "ff102030". It is parsed as a long because
		// such values exceed int, and the cast then yields the negative ARGB int.
		String hexStr = String.format("ff%02x%02x%02x",redValue,greenValue,blueValue);
		return (int)Long.parseLong(hexStr, 16);
	}

	/**
	 * interface for callback
	 */
	public interface SetColorDialogListener {
		void onDisplayPartsColorChanged(String prefKey, int value);
	}
}
