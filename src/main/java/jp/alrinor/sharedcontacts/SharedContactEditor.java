/*
 * Shows one shared contact in a full-screen dialog, either to view it or, in editable cloud mode,
 * to edit, save or delete it. onCreateDialog reads the contacts and the used-number maps from the
 * arguments and fills the form through setData. Save checks the form in onClick and restarts the
 * save loader. Delete first asks for confirmation, and the answer comes back through
 * onDialogClicked before the delete loader starts. onCreateLoader shows a shared progress dialog
 * and runs the CloudUtility call in the background. onLoadFinished closes the progress dialog,
 * shows any message, notifies the listener and dismisses the editor.
 */
package jp.alrinor.sharedcontacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.HashMap;

import jp.alrinor.MotTaskLoader;
import jp.alrinor.data.SharedContactData;
import jp.alrinor.ui.AlertDialogFragment;
import jp.alrinor.ui.CustomProgressDialog;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;

/**
 * Acts as its own click listener, loader callbacks and confirmation callback target, so every user
 * action and its background result is handled here.
 */
public class SharedContactEditor extends DialogFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<String>, AlertDialogFragment.Callbacks {

	public static final String DIALOG_TAG = "editor";
	/**
	 * Argument keys read in onCreateDialog. The two used-number maps map a number string to the id
	 * of the contact that already holds it.
	 */
	public static final String ARG_CONTACT = "contact";
	public static final String ARG_PREF_CONTACT = "prefContact";
	public static final String ARG_USED_SHORTNUM_LIST = "usedShortNum";
	public static final String ARG_USED_ONETOUCH_LIST = "usedOnetouchNum";

	/**
	 * onSetButton and onDelButton fire after the save or delete loader finishes. onCancelButton
	 * fires on Cancel, and onDismiss fires on every pass through onDismiss.
	 */
	static public interface OnDialogEventListener {
		public void onDismiss();

		public void onSetButton();

		public void onDelButton();

		public void onCancelButton();
	}

	/**
	 * Tag of the delete confirmation, and onDialogClicked uses it to recognise that dialog's
	 * answer.
	 */
	private static final String DIALOG_DELETE = "delete";
	/**
	 * Loader ids, which onLoadFinished also uses to choose between the delete and save outcomes.
	 */
	private static final int LOADER_ID_DELETE_TEL = 1;
	private static final int LOADER_ID_SAVE_TEL = 2;

	/**
	 * The plain Dialog built in onCreateDialog, which getDialog returns in place of the
	 * framework's own.
	 */
	private Dialog instance = null;

	/* UI部品 */
	private View root;
	private View displayNameField;
	private View phoneticNameField;
	private Spinner mSpPhoneType;
	private EditText mEtDisplayName;
	private EditText mEtPhoneticName;
	private EditText mEtPhoneNum;
	private EditText mEtNote;
	private EditText mEtShortNum;
	private EditText mEtOnetouchNum;

	private Button mBtnSet;
	private Button mBtnCancel;
	private Button mBtnDelete;

	/**
	 * Contact being edited; null means a new entry. Saving in cloud mode fills it, or creates it
	 * if null.
	 */
	private SharedContactData contact;
	/**
	 * Base entry whose names become the hints of the name fields; its bizcard id is copied on
	 * save.
	 */
	private SharedContactData prefContact;
	private HashMap<String, Long> usedShortNum = new HashMap<String, Long>();
	private HashMap<String, Long> usedOnetouchNum = new HashMap<String, Long>();

	/**
	 * Progress dialog shared by onCreateLoader and onLoadFinished. It is set back to null after
	 * closing so the next loader shows a fresh one.
	 */
	private Dialog dialog = null;
	protected OnDialogEventListener eventListener = null;

	public void setOnDialogEventListener(OnDialogEventListener listener) {
		eventListener = listener;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A target fragment that implements the listener takes precedence over the hosting
		// activity.
		if (getTargetFragment() instanceof OnDialogEventListener) {
			setOnDialogEventListener((OnDialogEventListener) getTargetFragment());
		} else if (getActivity() instanceof OnDialogEventListener) {
			setOnDialogEventListener((OnDialogEventListener) getActivity());
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Dismisses a still-visible editor under the same tag before showing, so two editors are
		// not stacked.
		SharedContactEditor dialog = (SharedContactEditor) manager
				.findFragmentByTag(tag);
		if (dialog != null) {
			Dialog ad = dialog.getDialog();
			if (ad != null) {
				if (ad.isShowing()) {
					dialog.dismiss();
				}
			}
		}

		super.show(manager, tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The superclass result is discarded and a plain Dialog is built instead.
		super.onCreateDialog(savedInstanceState);
		instance = new Dialog(getActivity());

		// The title feature must be requested before setContentView, which comes a few lines
		// later.
		instance.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		instance.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		instance.setContentView(R.layout.fragment_sharedcontact);

		// A transparent window background leaves only the layout's own background visible.
		instance.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		instance.setCanceledOnTouchOutside(false);

		root = (View) instance.findViewById(R.id.root);
		displayNameField = (View) instance.findViewById(R.id.displayNameField);
		phoneticNameField = (View) instance.findViewById(R.id.phoneticNameField);

		mEtPhoneNum = (EditText) instance.findViewById(R.id.phoneNumber);
		mEtShortNum = (EditText) instance.findViewById(R.id.shortNumber);
		mEtOnetouchNum = (EditText) instance.findViewById(R.id.onetouchNumber);
		mEtNote = (EditText) instance.findViewById(R.id.note);
		mSpPhoneType = (Spinner) instance.findViewById(R.id.spPhoneType);
		mEtDisplayName = (EditText) instance.findViewById(R.id.displayName);
		mEtPhoneticName = (EditText) instance.findViewById(R.id.phoneticName);
		mBtnSet = (Button) instance.findViewById(R.id.saveButton);
		mBtnCancel = (Button) instance.findViewById(R.id.cancelButton);
		mBtnDelete = (Button) instance.findViewById(R.id.deleteButton);

		// The cloud type uses one list of phone type names and every other type uses the pbx list.
		// The selected spinner position is what gets saved as the phone type.
		MotSettings.SharedContact.Type type = MotSettings.SharedContact.getType();
		final String[] phoneTypeList;
		switch (type) {
		case CLOUD:
			phoneTypeList = getResources().getStringArray(
					R.array.contactedit_select_phonetype_names);
			break;
		default:
			phoneTypeList = getResources().getStringArray(
					R.array.contactedit_select_phonetype_names_pbx);
			break;
		}

		ArrayAdapter<String> phoneTypeList_adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_dropdown_bgdark, phoneTypeList);
		mSpPhoneType.setAdapter(phoneTypeList_adapter);

		mBtnSet.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);

		// Read-only mode: long press copies the field text to the clipboard
		View.OnLongClickListener listener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// In editable cloud mode it returns false, so the field's normal long-press
				// handling runs instead of copying.
				if (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)
						&& MotSettings.SharedContact.isEditableCloudContact()) {
					return false;
				}

				if (v instanceof TextView) {
					String string = ((TextView) v).getText().toString();
					if (!TextUtils.isEmpty(string)) {
						ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
								Context.CLIPBOARD_SERVICE);
						clipboard.setText(string);

						Toast.makeText(getActivity(), R.string.msg_copy_to_clipboard_done,
								Toast.LENGTH_LONG).show();
					}
				}

				// Returns true even when the field is empty, so the long press is consumed in
				// read-only mode.
				return true;
			}
		};
		mEtPhoneNum.setOnLongClickListener(listener);
		mEtShortNum.setOnLongClickListener(listener);
		mEtOnetouchNum.setOnLongClickListener(listener);
		mEtNote.setOnLongClickListener(listener);
		mEtDisplayName.setOnLongClickListener(listener);
		mEtPhoneticName.setOnLongClickListener(listener);

		// Arguments must be set before showing; the two maps replace the empty maps created at
		// field declaration.
		Bundle args = getArguments();
		contact = (SharedContactData) args.getSerializable(ARG_CONTACT);
		prefContact = (SharedContactData) args.getSerializable(ARG_PREF_CONTACT);
		usedShortNum = (HashMap<String, Long>) args.getSerializable(ARG_USED_SHORTNUM_LIST);
		usedOnetouchNum = (HashMap<String, Long>) args.getSerializable(ARG_USED_ONETOUCH_LIST);

		setData(contact, prefContact);

		// Editing is allowed only when the type is cloud and cloud contacts are editable.
		// Otherwise Save and Delete are hidden and every field is locked.
		if (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)
				&& MotSettings.SharedContact.isEditableCloudContact()) {
		} else {
			mBtnSet.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mEtPhoneNum.setFocusable(false);
			mEtShortNum.setFocusable(false);
			mEtOnetouchNum.setFocusable(false);
			mEtNote.setFocusable(false);
			mSpPhoneType.setClickable(false);
			mEtDisplayName.setFocusable(false);
			mEtPhoneticName.setFocusable(false);

			mSpPhoneType.setEnabled(false);
		}

		instance.setCanceledOnTouchOutside(false);

		return instance;
	}

	@Override
	public Dialog getDialog() {
		return instance;
	}

	/**
	 * The names of prefContact become hints, and a field gets text only when the contact's name
	 * differs. For example, with pref "Sato" and contact "Sato", the field is empty with hint
	 * "Sato". With contact "Sato Office", the field shows "Sato Office". On save an empty field
	 * falls back to its hint, so an unchanged name is kept.
	 */
	private void setData(SharedContactData contact, SharedContactData prefContact) {
		String displayName = null;
		String phoneticName = null;
		if (prefContact == null) {
			displayNameField.setVisibility(View.VISIBLE);
			phoneticNameField.setVisibility(View.VISIBLE);
			// With no base entry, the name fields are made visible and Delete is disabled.
			mBtnDelete.setEnabled(false);
			mBtnDelete.setClickable(false);
		} else {
			displayName = prefContact.getDisplayName();
			phoneticName = prefContact.getPhoneticName();
			// Delete is enabled only when an existing contact was passed.
			mBtnDelete.setEnabled(contact != null);
		}

		if (contact != null) {
			// Only the first phone entry (index 0) is shown, and saving replaces the phone list
			// with a single entry.
			mSpPhoneType.setSelection(contact.getPhoneType(0));
			mEtPhoneNum.setText(contact.getPhoneNum(0));
			mEtShortNum.setText(contact.getShortNum(0));
			mEtOnetouchNum.setText(contact.getOnetouchNum(0));
			mEtNote.setText(contact.getNote());

			if (!displayName.equals(contact.getDisplayName())) {
				mEtDisplayName.setText(contact.getDisplayName());
			} else {
				mEtDisplayName.setText(null);
			}

			if (!phoneticName.equals(contact.getPhoneticName())) {
				mEtPhoneticName.setText(contact.getPhoneticName());
			} else {
				mEtPhoneticName.setText(null);
			}

		} else {
			mSpPhoneType.setSelection(0);
			mEtPhoneNum.setText(null);
			mEtShortNum.setText(null);
			mEtOnetouchNum.setText(null);
			mEtNote.setText(null);

			mEtDisplayName.setText(null);
			mEtPhoneticName.setText(null);
		}

		mEtDisplayName.setHint(displayName);
		mEtPhoneticName.setHint(phoneticName);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener is notified before the superclass dismissal runs.
		if (eventListener != null) {
			eventListener.onDismiss();
		}

		super.onDismiss(dialog);

		// Destroying both loaders keeps a pending result from being delivered after the editor is
		// gone.
		getLoaderManager().destroyLoader(LOADER_ID_DELETE_TEL);
		getLoaderManager().destroyLoader(LOADER_ID_SAVE_TEL);

		usedShortNum.clear();
		usedOnetouchNum.clear();
	}

	@Override
	public void onClick(View v) {
		// Checks run in order: name (text or hint), phone number, short number, then one-touch
		// number. The first failure shows a toast and returns without starting the save.
		if (v.equals(mBtnSet)) {
			String displayName = mEtDisplayName.getText().toString();
			if (TextUtils.isEmpty(displayName) && mEtDisplayName.getHint() != null) {
				displayName = mEtDisplayName.getHint().toString();
			}
			if (TextUtils.isEmpty(displayName)) {
				String msg = getString(R.string.inputcheck_msg_empty_item,
						getString(R.string.contactedit_title_names));
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				return;
			}

			String phoneNum = mEtPhoneNum.getText().toString();
			// Accepts an optional leading plus followed by one or more digits, * or #. "+81*#"
			// passes, while an empty field or "03-1234" fails.
			if (!phoneNum.matches("^\\+?[\\d\\*#]+$")) {
				Toast.makeText(getActivity(), R.string.contactedit_msg_invalid_phone,
						Toast.LENGTH_LONG).show();
				return;
			}

			String msg;
			String shortNum = mEtShortNum.getText().toString();
			if (!TextUtils.isEmpty(shortNum)) {
				msg = null;
				// matches() needs the whole string, so only "0" or 1 to 999 without a leading zero
				// pass: "007" and "1000" fail. A number is taken when the map holds it for another
				// contact. With map {"12"→5}, contact id 5 may keep 12, but contact id 7 or a new
				// contact is rejected.
				if (!shortNum.matches("^0|[1-9]\\d{0,2}$")) {
					msg = getString(R.string.inputcheck_msg_number_with_range,
							getString(R.string.contactinfo_title_shortnum), 0, 999);
				} else if (usedShortNum.containsKey(shortNum)
						&& (contact == null || contact.getId() != usedShortNum.get(shortNum))) {
					msg = getString(R.string.inputcheck_msg_already_in_use,
							getString(R.string.contactinfo_title_shortnum));
				}
				if (!TextUtils.isEmpty(msg)) {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
					return;
				}
			}

			String onetouchNum = mEtOnetouchNum.getText().toString();
			if (!TextUtils.isEmpty(onetouchNum)) {
				msg = null;
				// Same range and in-use rules as the short number, checked against the one-touch
				// map.
				if (!onetouchNum.matches("^0|[1-9]\\d{0,2}$")) {
					msg = getString(R.string.inputcheck_msg_number_with_range,
							getString(R.string.contactinfo_title_onetouchnum), 0, 999);
				} else if (usedOnetouchNum.containsKey(onetouchNum)
						&& (contact == null || contact.getId() != usedOnetouchNum.get(onetouchNum))) {
					msg = getString(R.string.inputcheck_msg_already_in_use,
							getString(R.string.contactinfo_title_onetouchnum));
				}
				if (!TextUtils.isEmpty(msg)) {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
					return;
				}
			}

			// restartLoader discards any earlier save loader so that onCreateLoader reads the
			// current form.
			getLoaderManager().restartLoader(LOADER_ID_SAVE_TEL, null, this);

		} else if (v.equals(mBtnDelete)) {
			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
			// The target fragment routes the confirmation answer back to onDialogClicked.
			builder.setTargetFragment(this, 0);

			builder.setTitle(R.string.cmd_delete);
			builder.setMessage(R.string.cloudcontact_msg_delete_contact);
			builder.setPositiveText(R.string.cmd_ok);
			builder.setNegativeText(R.string.cmd_cancel);

			builder.create().show(getFragmentManager(), DIALOG_DELETE);

		} else if (v.equals(mBtnCancel)) {
			if (eventListener != null) {
				eventListener.onCancelButton();
			}

			// Calls onDismiss directly after onCancelButton, so the listener also receives
			// onDismiss.
			onDismiss(getDialog());
		}
	}

	@Override
	public void onDialogCancelled(String tag, Bundle extras) {
	}

	@Override
	public void onDialogClicked(String tag, Bundle extras, int which, boolean isChecked) {
		// Acts only on OK in the delete confirmation. The ids travel as strings in the bundle and
		// are rebuilt in onCreateLoader.
		if (DIALOG_DELETE.equals(tag) && which == DialogInterface.BUTTON_POSITIVE) {
			Bundle args = new Bundle();
			args.putString("_id", String.valueOf(contact.getId()));
			args.putString("contact_id", contact.getContactId());
			getLoaderManager().restartLoader(LOADER_ID_DELETE_TEL, args, this);
		}
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {

		// The progress dialog is shown once even if a second loader is created before the first
		// finishes.
		if (dialog == null) {
			dialog = new CustomProgressDialog(getActivity());
			dialog.setCancelable(false);
			dialog.show();
		}

		MotTaskLoader<String> loader = null;
		switch (id) {
		case LOADER_ID_DELETE_TEL:
			if (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)) {
				// A separate object holding only the two ids is handed to the background task.
				final SharedContactData contact = new SharedContactData();
				contact.setContactId(args.getString("contact_id"));
				contact.setId(Long.parseLong(args.getString("_id")));

				loader = new MotTaskLoader<String>(getActivity()) {
					@Override
					public String loadInBackground() {
						return CloudUtility.deleteContact(getActivity(), contact);
					}

				};
			}
			break;

		case LOADER_ID_SAVE_TEL:
			if (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)) {
				// A new entry is created and stored in the field, so the fields filled below
				// belong to the saved object.
				if (contact == null) {
					contact = new SharedContactData();
				}

				if (prefContact != null) {
					contact.setBizcardId(prefContact.getBizcardId());
				}

				/* 表示名 */
				String displayName = mEtDisplayName.getText().toString();
				if (TextUtils.isEmpty(displayName) && mEtDisplayName.getHint() != null) {
					displayName = mEtDisplayName.getHint().toString();
				}

				/* ヨミ */
				String phoneticName = mEtPhoneticName.getText().toString();
				if (TextUtils.isEmpty(phoneticName) && mEtPhoneticName.getHint() != null) {
					phoneticName = mEtPhoneticName.getHint().toString();
				}

				String phoneNum = mEtPhoneNum.getText().toString();
				int phoneType = mSpPhoneType.getSelectedItemPosition();
				String shortNum = mEtShortNum.getText().toString();
				String onetouchNum = mEtOnetouchNum.getText().toString();

				/* 共有電話帳データ */
				contact.setDisplayName(displayName);
				contact.setPhoneticName(phoneticName);
				contact.setNote(mEtNote.getText().toString());
				// Clearing first leaves the saved contact with exactly one phone entry, built from
				// the form.
				contact.clearPhoneList();
				contact.addPhoneData(phoneNum, phoneType, shortNum, onetouchNum);

				// Final alias that the anonymous loader can capture.
				final SharedContactData saveContact = contact;
				loader = new MotTaskLoader<String>(getActivity()) {
					@Override
					public String loadInBackground() {
						return CloudUtility.registerContact(getActivity(), saveContact);
					}
				};
			}
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		// Closes the progress dialog and sets it to null, so the next onCreateLoader creates a new
		// one.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.cancel();
			}
			dialog = null;
		}

		// A non-null result string is shown as a toast. The listener is notified and the editor
		// dismissed whatever that string holds.
		String msg = data;
		switch (loader.getId()) {
		case LOADER_ID_DELETE_TEL:
			if (msg != null) {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			}

			if (eventListener != null) {
				eventListener.onDelButton();
			}

			onDismiss(getDialog());
			break;

		case LOADER_ID_SAVE_TEL:
			if (msg != null) {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			}

			if (eventListener != null) {
				eventListener.onSetButton();
			}

			onDismiss(getDialog());
			break;
		}
	}

	/**
	 * Nothing from the loaders is held here, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<String> loader) {
	}
}
