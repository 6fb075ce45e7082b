/*
 * Dialog for creating a contact group in a chosen account, or for renaming or deleting an existing
 * group, depending on the CREATE_GROUP and GROUP_ID arguments. In create mode, a loader fills the
 * account spinner. In edit mode, the account row is hidden, the current title is fetched with
 * MotAsyncTask, and a Delete button opens a confirmation with a checkbox. OK checks the name,
 * restarts the create or edit loader to write to ContactsContract.Groups in the background, and
 * notifies mCallbacks. All three loaders share this fragment's LoaderManager and are told apart by
 * ID.
 */
package jp.alrinor.contacts;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.alrinor.MotTaskLoader;
import jp.alrinor.Utility;
import jp.alrinor.data.AccountData;
import jp.alrinor.ui.AlertDialogFragment;
import jp.alrinor.ui.AlertWithCheckboxDialogFragment;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;

import org.json.JSONException;

/**
 * グループ追加・編集用ダイアログ
 * 
 */
public class GroupEditDialog extends AlertDialogFragment implements LoaderManager.LoaderCallbacks<Object> {
	public static final String GROUP_ID = "groupId";
	public static final String GROUP_NAME = "groupName";
	public static final String CREATE_GROUP = "createGroup";

	private static final String TAG = "MOTC/GroupEditDialog";

	/**
	 * Keys of the spinner row maps. ITEM_NAME is shown, and ITEM_VALUE holds the AccountData that
	 * OK reads back.
	 */
	private static final String ITEM_NAME = "name";
	private static final String ITEM_VALUE = "value";

	private static final String ARG_ACC_TYPE = "accType";
	private static final String ARG_ACC_NAME = "accName";

	private static final int LOADER_ID_SET_CONTENT = 0;
	private static final int LOADER_ID_CREATE_GROUP = 1;
	private static final int LOADER_ID_EDIT_GROUP = 2;

	/**
	 * Filled by the content loader when GROUP_ID names an existing group, and used only to
	 * preselect that group's account in the spinner.
	 */
	private AccountData selectedAccount;
	private Spinner mSelectAccount;
	private EditText mEtGroupName;

	public static class Builder extends AlertDialogFragment.Builder {

		/**
		 * With these defaults, a Builder whose setters were never called produces edit mode for
		 * group -1.
		 */
		private long groupId = -1;
		private boolean createGroup = false;

		public Builder() {
		}

		public void setSelectedGroup(long groupId) {
			this.groupId = groupId;
		}

		public void setCreateGroupFlg(boolean b) {
			this.createGroup = b;
		}

		@Override
		public DialogFragment create() {
			setNegativeText(R.string.cmd_cancel);
			final GroupEditDialog f = new GroupEditDialog();
			setParameters(f);
			Bundle args = f.getArguments();
			args.putLong(GROUP_ID, groupId);
			args.putBoolean(CREATE_GROUP, createGroup);
			f.setArguments(args);
			return f;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// レイアウト取得
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View content = inflater.inflate(R.layout.dialog_edit_contactgroup, null);
		final View accountView = content.findViewById(R.id.accountView);
		mSelectAccount = (Spinner) content.findViewById(R.id.account);
		mEtGroupName = (EditText) content.findViewById(R.id.groupName);
		builder.setView(content);

		// Without any arguments the dialog falls back to create mode. With arguments, a missing
		// CREATE_GROUP reads as false, which means edit mode.
		long groupId = -1;
		boolean isCreateGroup = true;
		Bundle args = getArguments();
		if (args != null) {
			isCreateGroup = args.getBoolean(CREATE_GROUP);
			groupId = args.getLong(GROUP_ID);
		}
		final boolean createGroup = isCreateGroup;

		builder.setPositiveButton(R.string.cmd_set, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String strGroupName = mEtGroupName.getText().toString();
				// An empty name shows a toast and returns before any loader or callback runs.
				if (TextUtils.isEmpty(strGroupName)) {
					Toast.makeText(
						getActivity(),
						getString(R.string.msg_value_is_empty,
							getString(R.string.dialog_item_group_name)), Toast.LENGTH_LONG).show();
					return;
				}
				Bundle args = new Bundle();
				args.putString(GROUP_NAME, strGroupName);
				if (createGroup) {
					// 保存処理
					if (mSelectAccount.getSelectedItem() == null) {
						return;
					}
					// Spinner items are the maps built in onLoadFinished, so the AccountData is
					// read back through ITEM_VALUE.
					AccountData account =
						(AccountData) ((Map<String, Object>) mSelectAccount.getSelectedItem())
							.get(ITEM_VALUE);
					args.putString(ARG_ACC_TYPE, account.getType());
					args.putString(ARG_ACC_NAME, account.getName());
					// restartLoader discards any earlier create loader, so each OK inserts using
					// the Bundle just built.
					getLoaderManager().restartLoader(LOADER_ID_CREATE_GROUP, args,
						GroupEditDialog.this);
				} else {
					args.putLong(GROUP_ID, getArguments().getLong(GROUP_ID));
					getLoaderManager().restartLoader(LOADER_ID_EDIT_GROUP, args,
						GroupEditDialog.this);
				}

				// The callback receives the "params" Bundle from the arguments, not the new name.
				// It fires right after the loader starts, before the write has finished.
				if (mCallbacks != null) {
					mCallbacks.onDialogClicked(getTag(), getArguments().getBundle("params"),
						DialogInterface.BUTTON_POSITIVE, false);
				}
			}
		});

		if (createGroup) {
			// initLoader reuses an existing loader with this ID instead of reloading the accounts.
			getLoaderManager().initLoader(LOADER_ID_SET_CONTENT, null, this);
		} else {
			// The Delete button exists only in edit mode. It opens a confirmation addressed to
			// this dialog's own target fragment.
			builder.setNeutralButton(R.string.cmd_delete, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final AlertWithCheckboxDialogFragment.Builder f =
						new AlertWithCheckboxDialogFragment.Builder();
					final Bundle args = new Bundle();

					f.setTargetFragment(getTargetFragment(), 0);
					f.setTitle(R.string.popmenu_delete);
					f.setMessage(R.string.contactlist_msg_deletegroup);
					f.setCheckboxMessage(getString(R.string.contactlist_msg_deletelog_with_contacts));
					f.setPositiveText(R.string.cmd_delete);
					f.setNegativeText(R.string.cmd_cancel);
					// The whole argument Bundle, including GROUP_ID, becomes the confirmation's
					// params so the receiver knows which group to delete.
					f.setParams(getArguments());
					f.create().show(getFragmentManager(), "delete");
				}
			});

			// Editing keeps the group's account, so only the name field is shown.
			accountView.setVisibility(View.GONE); // アカウント選択不要
			getGroupNameAsync(groupId);
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Reads the TITLE of the group with this _ID. A missing row or null cursor gives null, which
	 * leaves the name field unchanged, and failures are ignored.
	 */
	private void getGroupNameAsync(final long groupId) {
		new MotAsyncTask<String>(new Command<String>() {

			@Override
			public String execute() throws JSONException, IOException {
				String result = null;
				final String selection = ContactsContract.Groups._ID + "=?";
				final String[] selectionArgs = {
					Long.toString(groupId)
				};
				Cursor groupCursor =
					getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
						null, selection, selectionArgs, null);
				if (groupCursor != null) {
					if (groupCursor.moveToFirst()) {
						result =
							groupCursor.getString(groupCursor
								.getColumnIndexOrThrow(ContactsContract.Groups.TITLE));
					}
					groupCursor.close();
				}

				return result;
			}
		}, new ResultListener<String>() {

			@Override
			public void onResultsSucceded(String result) {
				if (result != null) {
					mEtGroupName.setText(result);
				}
			}

			@Override
			public void onResultsFail(Exception exception) {
			}
		}, getActivity(), false).execute();
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		Loader<Object> loader = null;
		switch (id) {
			case LOADER_ID_SET_CONTENT:
				loader = new MotTaskLoader<Object>(getActivity()) {

					@Override
					public List<AccountData> loadInBackground() {
						long groupId = getArguments().getLong(GROUP_ID);
						// The account lookup is skipped for -1, -2 and -3, which leaves
						// selectedAccount null so the spinner starts at position 0.
						if (groupId != -1L && groupId != -2L && groupId != -3L) {
							final String[] projection = {
								ContactsContract.Groups.ACCOUNT_TYPE,
								ContactsContract.Groups.ACCOUNT_NAME
							};
							final String selection = ContactsContract.Groups._ID + "=?";
							final String[] selectionArgs = {
								String.valueOf(groupId)
							};
							Cursor groupCursor =
								getActivity().getContentResolver().query(
									ContactsContract.Groups.CONTENT_URI, projection, selection,
									selectionArgs, null);
							if (groupCursor != null) {
								if (groupCursor.moveToFirst()) {
									// Column 0 is the account type and column 1 the account name,
									// following the projection order.
									selectedAccount =
										new AccountData(getActivity(), groupCursor
											.getString(0), groupCursor.getString(1));
								}
								groupCursor.close();
							}
						}
						// アカウント一覧の取得
						return Utility.loadAccounts(getActivity());
					}
				};
				break;
			case LOADER_ID_CREATE_GROUP:
				loader = new MotTaskLoader<Object>(getActivity()) {

					@Override
					public List<AccountData> loadInBackground() {
						ContentValues cv = new ContentValues();
						// args is the Bundle passed to restartLoader from the OK handler. It
						// carries the name and the account type and name.
						cv.put(ContactsContract.Groups.TITLE, args.getString(GROUP_NAME));
						cv.put(ContactsContract.Groups.ACCOUNT_TYPE, args.getString(ARG_ACC_TYPE));
						cv.put(ContactsContract.Groups.ACCOUNT_NAME, args.getString(ARG_ACC_NAME));

						getActivity().getContentResolver().insert(ContactsContract.Groups.CONTENT_URI,
							cv);

						// The null result is ignored, because onLoadFinished handles only the
						// content loader.
						return null;
					}
				};
				break;
			case LOADER_ID_EDIT_GROUP:
				loader = new MotTaskLoader<Object>(getActivity()) {

					@Override
					public Object loadInBackground() {
						ContentValues cv = new ContentValues();
						cv.put(ContactsContract.Groups.TITLE, args.getString(GROUP_NAME));

						final String where = ContactsContract.Groups._ID + "=?";
						final String[] selectionArgs = {
							String.valueOf(args.getLong(GROUP_ID))
						};
						// Only the title of the row with the given _ID is changed. The group's
						// account stays the same.
						getActivity().getContentResolver().update(ContactsContract.Groups.CONTENT_URI,
							cv, where, selectionArgs);

						return true;
					}
				};
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		switch (loader.getId()) {
			case LOADER_ID_SET_CONTENT:
				// Only the account list is used here. The instanceof check also rejects a null
				// result.
				if (data instanceof List) {
					final List<AccountData> accounts = (List<AccountData>) data;
					if (accounts != null) {
						final List<Map<String, Object>> showAccountList =
							new ArrayList<Map<String, Object>>();
						// Stays 0 when nothing matches. If several accounts match, the last one
						// wins. For example, with accounts A, B and C where B matches, the
						// position becomes 1.
						int position = 0;
						for (int i = 0; i < accounts.size(); i++) {
							AccountData data2 = accounts.get(i);
							final Map<String, Object> groups = new HashMap<String, Object>();
							groups.put(ITEM_NAME, data2.getDisplayName());
							groups.put(ITEM_VALUE, data2);
							showAccountList.add(groups);

							if (selectedAccount != null) {
								// An account counts as the group's account only when both its name
								// and its type are equal.
								if (data2.getName().equals(selectedAccount.getName())
									&& data2.getType().equals(selectedAccount.getType())) {
									position = i;
								}
							}
						}
						final SimpleAdapter aapter =
							new SimpleAdapter(getActivity(), showAccountList,
								android.R.layout.simple_spinner_item, new String[] {
									ITEM_NAME
								}, new int[] {
									android.R.id.text1
								});
						aapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mSelectAccount.setAdapter(aapter);
						mSelectAccount.setSelection(position);
					}
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		// do nothing
	}
}
