/*
 * Dialog fragment for choosing an export format, a character code and, when no search string was
 * given, a contact group. It reports the choice to mCallbacks as a Bundle. Builder stores the
 * group and search arguments, and onCreateDialog reads them to set up the group button, whose tag
 * holds the selected group ID. Tapping the button opens GroupSelectDialog with this fragment as
 * its target. The result comes back through onDialogClicked, which updates the button text and tag
 * that the OK handler reads later.
 */
package jp.alrinor.contacts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.alrinor.ui.AlertDialogFragment;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;

/**
 * 連絡帳一覧のエクスポート設定用ダイアログ
 * 
 */
public class ExportContactDialog extends AlertDialogFragment implements AlertDialogFragment.Callbacks {

	/**
	 * Display names are taken from a string-array resource by position, so the array order must
	 * match the constant order.
	 */
	public enum ExportType {
		CSV_FOR_OUTLOOK(EXPORT_TYPE_NAMES[0]), CSV(EXPORT_TYPE_NAMES[1]), VCARD_ONEBYONE(
			EXPORT_TYPE_NAMES[2]), VCARD(EXPORT_TYPE_NAMES[3]);

		/**
		 * An unknown ordinal, for example 7, falls back to CSV_FOR_OUTLOOK instead of failing.
		 */
		public static ExportType fromOrdinal(int ordinal) {
			final ExportType[] values = ExportType.values();
			if (ordinal >= 0 && ordinal < values.length) {
				return values[ordinal];
			}
			return CSV_FOR_OUTLOOK;
		}

		private String mName;

		private ExportType(String s) {
			mName = s;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	public static final String GROUP_ID = "groupId";
	public static final String GROUP_NAME = "groupName";
	public static final String SEARCH_STR = "searchStr";
	public static final String EXPORT_TYPE = "type";
	public static final String CHAR_CODE = "charCode";

	private static final String DIALOG_GROUP_SELECT = "groupSelect";

	/**
	 * Loaded once, when the class is initialized, from the application instance, so that instance
	 * must already exist before ExportType is first used.
	 */
	private static final String[] EXPORT_TYPE_NAMES =
		DranoRelApp.getInstance().getResources().getStringArray(R.array.contactlist_export_types);

	private static final int REQUEST_SHOW_GROUP_PERMISSION = 1;

	private View content;
	private Spinner typeSelect;
	private Spinner charcodeSelect;
	private Button groupSelectBtn;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// レイアウト取得
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		content = inflater.inflate(R.layout.dialog_export_contact, null);
		typeSelect = (Spinner) content.findViewById(R.id.typeSelect);
		charcodeSelect = (Spinner) content.findViewById(R.id.charcodeSelect);
		groupSelectBtn = (Button) content.findViewById(R.id.groupSelectBtn);

		// spinnerのデータ設定
		final List<ExportType> types = new ArrayList<ExportType>();
		for (ExportType exportType : ExportType.values()) {
			// VCARD_ONEBYONE is left out when MotSettings.USE_SAF is true. The other entries keep
			// their enum values.
			if (exportType != ExportType.VCARD_ONEBYONE || !MotSettings.USE_SAF) {
				types.add(exportType);
			}
		}
		final ArrayAdapter<ExportType> adapter =
			new ArrayAdapter<ExportType>(getActivity(), android.R.layout.simple_spinner_item, types);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_bgdark);
		typeSelect.setAdapter(adapter);

		// グループボタン設定
		final Bundle b = getArguments();
		final String search = b.getString(SEARCH_STR);
		// When a search string is given, the group row is hidden and the button tag is never set,
		// so OK sends no GROUP_ID.
		if (!TextUtils.isEmpty(search)) {
			// 検索文字列未指定の場合のみグループエクスポートを行う
			content.findViewById(R.id.groupView).setVisibility(View.GONE);
		} else {
			groupSelectBtn.setText(b.getString(GROUP_NAME));
			// The tag holds the group ID as a Long. The group dialog and the OK handler unbox it.
			groupSelectBtn.setTag(b.getLong(GROUP_ID));
			groupSelectBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The group picker opens only when checkPermissions returns true for the
					// contact permissions.
					if (checkPermissions(PermissionUtils.getContactRequiredPermissions(),
						R.string.permission_rationale_contacts, REQUEST_SHOW_GROUP_PERMISSION)) {
						final GroupSelectDialog.Builder builder = new GroupSelectDialog.Builder();
						builder.setTargetFragment(ExportContactDialog.this, 0);
						builder.setSelectedGroupId((Long) groupSelectBtn.getTag());
						builder.create().show(getFragmentManager(), DIALOG_GROUP_SELECT);
					}
				}
			});
		}

		builder.setView(content);
		builder.setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Bundle b = new Bundle();
				// The enum ordinal is sent instead of the spinner position, so hiding
				// VCARD_ONEBYONE does not shift the values. For example, VCARD is always sent as
				// 3.
				b.putInt(EXPORT_TYPE, ((ExportType) typeSelect.getSelectedItem()).ordinal());
				b.putString(CHAR_CODE, charcodeSelect.getSelectedItem().toString());
				if (groupSelectBtn.getTag() != null) {
					b.putLong(GROUP_ID, (Long) groupSelectBtn.getTag());
				}

				if (mCallbacks != null) {
					mCallbacks.onDialogClicked(getTag(), b, which, false);
				}
			}
		});
		// The view and the OK button are set on the inherited builder before the superclass builds
		// the dialog from it.
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onDialogClicked(String tag, Bundle params, int buttonType, boolean checkboxState) {
		// Only results from the group picker are handled. Other tags are ignored.
		if (DIALOG_GROUP_SELECT.equals(tag)) {
			groupSelectBtn.setText(params.getString(GROUP_NAME));
			groupSelectBtn.setTag(params.getLong(GROUP_ID));
		}
	}

	@Override
	public void onDialogCancelled(String tag, Bundle params) {

	}

	/**
	 * If setSelectedGroup is never called, the dialog receives group ID -1 and a null name.
	 */
	public static class Builder extends AlertDialogFragment.Builder {
		private long groupId = -1;
		private String groupName = null;
		private String searchStr = null;

		public Builder() {
		}

		public void setSelectedGroup(long groupId, String groupName) {
			this.groupId = groupId;
			this.groupName = groupName;
		}

		public void setSearchStr(String searchStr) {
			this.searchStr = searchStr;
		}

		@Override
		public DialogFragment create() {
			setNegativeText(R.string.cmd_cancel);
			final ExportContactDialog f = new ExportContactDialog();
			setParameters(f);

			// Adds the group and search values to the argument Bundle that setParameters attached
			// to the fragment.
			Bundle args = f.getArguments();
			args.putLong(GROUP_ID, groupId);
			args.putString(GROUP_NAME, groupName);
			args.putString(SEARCH_STR, searchStr);
			f.setArguments(args);
			return f;
		}
	}
}
