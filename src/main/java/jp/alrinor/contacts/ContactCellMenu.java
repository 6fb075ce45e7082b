/*
 * Builds the popup menu for one contact row in the contact list. The constructor creates all five
 * menu items and starts a background loader. That loader re-reads the contact by its lookup URI
 * and checks whether the contact has any e-mail rows or any matching phone rows. onLoadFinished
 * then adds only the items that apply. show_called and the loader with ID LOADER_ID_SET_CONTENT
 * are the state shared by show(), dismiss() and the loader callbacks, so the popup is not shown
 * before its items exist.
 */
package jp.alrinor.contacts;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.dorleria.popupmenu.ActionItem;
import jp.dorleria.popupmenu.QuickAction;
import jp.alrinor.MotTaskLoader;
import jp.alrinor.data.SimpleContactData;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;

/**
 * 連絡帳リストのセルのポップアップメニュー
 * 
 */
public class ContactCellMenu extends QuickAction implements LoaderManager.LoaderCallbacks<Object> {
	/**
	 * Each menu item's action id is the ordinal of one of these constants, so reordering them
	 * changes the ids that listeners receive.
	 */
	enum MenuID {
		SHOW, CALL, DELETE, MAIL, SMS;

		/**
		 * An ordinal outside 0..4, for example 5 or -1, throws instead of returning a default.
		 */
		public static MenuID fromOrdinal(int ordinal) throws ArrayIndexOutOfBoundsException {
			MenuID[] menuIds = MenuID.class.getEnumConstants();
			if (ordinal >= 0 && ordinal < menuIds.length) {
				return menuIds[ordinal];
			}
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	private static final int LOADER_ID_SET_CONTENT = 0;

	private static final String HAS_EMAIL = "hasEmail";
	private static final String HAS_PHONE = "hasPhone";
	private static final String HAS_SMS = "hasSmsNum";

	private final FragmentActivity parent;
	private final ActionItem MENU_SHOW;
	private final ActionItem MENU_CALL;
	private final ActionItem MENU_DELETE;
	private final ActionItem MENU_SMS;
	private final ActionItem MENU_MAIL;
	private SimpleContactData contact;

	/**
	 * Set when show() runs while the loader is still pending, so that onLoadFinished can show the
	 * popup once the items have been added.
	 */
	private boolean show_called = false;

	public ContactCellMenu(FragmentActivity parent, View anchor, SimpleContactData contact,
		final OnMenuSelectListener onMenuSelectListener) {

		super(anchor);

		this.parent = parent;
		this.contact = contact;
		// With a null contact the popup is dismissed at once, and the guard further down keeps the
		// loader from starting.
		if (contact == null) {
			Toast.makeText(this.parent, R.string.msg_no_contact, Toast.LENGTH_LONG).show();
			dismiss();
		}

		setOnMenuSelectListener(onMenuSelectListener);

		MENU_SHOW = createActionItem(MenuID.SHOW, R.string.contactlist_contact_menu_show,
			R.drawable.ic_menu_contact);
		MENU_CALL = createActionItem(MenuID.CALL, R.string.popmenu_call, R.drawable.ic_menu_answer_call);
		MENU_DELETE = createActionItem(MenuID.DELETE, R.string.contactlist_contact_menu_delete,
			R.drawable.ic_menu_delete);
		MENU_MAIL = createActionItem(MenuID.MAIL, R.string.popmenu_email, R.drawable.ic_menu_mail);
		MENU_SMS = createActionItem(MenuID.SMS, R.string.popmenu_sms, R.drawable.ic_menu_sms);

		if (contact != null) {
			// restartLoader replaces any loader still registered under the same ID, so the contact
			// passed here is the one that gets read.
			this.parent.getSupportLoaderManager().restartLoader(LOADER_ID_SET_CONTENT, null, this);
		}
	}

	@Override
	public void show() {
		// A registered loader means the items are not added yet, so showing is deferred until
		// onLoadFinished.
		if (parent.getSupportLoaderManager().getLoader(LOADER_ID_SET_CONTENT) == null) {
			super.show();
		} else {
			show_called = true;
		}
	}

	@Override
	public void dismiss() {
		// Destroying the loader first keeps a pending result from adding items or showing the
		// popup after it has been closed.
		parent.getSupportLoaderManager().destroyLoader(LOADER_ID_SET_CONTENT);
		super.dismiss();
	}

	private ActionItem createActionItem(MenuID actionId, int titleId, int iconId) {
		// The enum ordinal becomes the popup action id.
		return super.createActionItem(actionId.ordinal(), parent.getString(titleId), parent
			.getResources().getDrawable(iconId), null);
	}

	public SimpleContactData getContact() {
		return contact;
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		return new MotTaskLoader<Object>(parent) {

			@Override
			public Object loadInBackground() {
				long contactId = contact.getContactId();
				String lookUpKey = contact.getLookupKey();

				Cursor cursor = null;
				// Without READ_CONTACTS the cursor stays null and the result stays null. The menu
				// then gets only Show, Call (when there are phone numbers) and Delete.
				if (PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)) {
					final Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookUpKey);
					cursor = parent.getContentResolver().query(contactUri, null, null, null, null);
				}
				Object result = null;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// If the row found by the lookup key has a different _ID, the contact is
						// rebuilt from that row, and the new ID is used for both counts below.
						if (contactId != cursor.getLong(cursor
							.getColumnIndexOrThrow(ContactsContract.Contacts._ID))) {
							// ルックアップ結果のIDが異なる場合は連絡帳情報を取り直す
							contact = new SimpleContactData(cursor);
							contactId = contact.getContactId();
						}
					}
					cursor.close();

					boolean hasEmail = false;
					// Projecting "_count" makes each query return a single count. A value above 0
					// means at least one matching row.
					final String[] projection = {
						"_count"
					};
					final String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID
						+ "=?";
					final String[] selectionArgs = {
						String.valueOf(contactId)
					};
					cursor =
						parent.getContentResolver().query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							projection, selection, selectionArgs, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							hasEmail = cursor.getInt(0) > 0 ? true : false;
						}
						cursor.close();
					}

					boolean hasSmsNum = false;
					// The SMS query runs only when the contact has phone numbers. It filters phone
					// rows on four DATA2 values.
					if (contact.getPhoneCount() > 0) {
						final String smsSelection =
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=? AND "
								+ ContactsContract.CommonDataKinds.Phone.DATA2 + " IN (?,?,?,?)";
						final String[] smsSelectionArgs = {
							String.valueOf(contactId), String.valueOf(2),
							String.valueOf(17), String.valueOf(16),
							String.valueOf(20)
						};
						cursor = parent.getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
							smsSelection, smsSelectionArgs, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								hasSmsNum = cursor.getInt(0) > 0 ? true : false;
							}
							cursor.close();
						}
					}

					// The Bundle is only built when the first query returned a cursor. Otherwise
					// the loader result is null.
					final Bundle resultBundle = new Bundle();
					resultBundle.putBoolean(HAS_EMAIL, hasEmail);
					resultBundle.putBoolean(HAS_SMS, hasSmsNum);
					result = resultBundle;
				}
				return result;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		boolean hasEmail = false;
		boolean hasSmsNum = false;

		if (data instanceof Bundle) {
			final Bundle resultBundle = (Bundle) data;
			hasEmail = resultBundle.getBoolean(HAS_EMAIL);
			hasSmsNum = resultBundle.getBoolean(HAS_SMS);
		}

		// Items are added in a fixed order: Show, Call, SMS, Mail, Delete. SMS appears only
		// together with Call.
		addActionItem(MENU_SHOW);
		if (contact.getPhoneCount() > 0) {
			addActionItem(MENU_CALL);
			if (hasSmsNum) {
				addActionItem(MENU_SMS);
			}
		}
		if (hasEmail) {
			addActionItem(MENU_MAIL);
		}
		addActionItem(MENU_DELETE);
		// Destroying the used loader makes a later show() call display the popup directly.
		parent.getSupportLoaderManager().destroyLoader(LOADER_ID_SET_CONTENT);

		if (show_called) {
			super.show();
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		// do nothing
	}
}
