/*
 * Popup menu for one shared contact. It always adds Show, adds Call only when the contact has at
 * least one phone number, and adds Delete only when the shared-contact source is the cloud and
 * cloud contacts are editable. Each item's id is its MenuID position, which fromOrdinal maps back
 * to the constant.
 */
package jp.alrinor.sharedcontacts;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import jp.dorleria.popupmenu.ActionItem;
import jp.dorleria.popupmenu.QuickAction;
import jp.alrinor.data.SharedContactData;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;

public class SharedContactCellMenu extends QuickAction {

    enum MenuID {
	SHOW,
	CALL,
	DELETE;

	/**
	 * Throws for ids outside the enum instead of returning a default, so callers must pass only
	 * ids this menu created.
	 */
	public static MenuID fromOrdinal(int id)
	    throws ArrayIndexOutOfBoundsException {
	    MenuID[] values = MenuID.class.getEnumConstants();
	    if (id >= 0 && id < values.length) {
		return values[id];
	    } else {
		throw new ArrayIndexOutOfBoundsException();
	    }
	}
    }

    private final SharedContactData contact;
    private final Context mContext;

    private final ActionItem MENU_SHOW;
    private final ActionItem MENU_CALL;
    private final ActionItem MENU_DELETE;

    public SharedContactCellMenu(Context context,
				 View anchor,
				 SharedContactData data) {
	super(anchor);
	mContext = context;
	contact = data;

	// With null data, a toast is shown and dismiss is called, but construction continues: Show and
	// possibly Delete are still added, while Call is skipped by the null check.
	if (contact == null) {
	    Toast.makeText(context, R.string.msg_no_contact, Toast.LENGTH_LONG).show();
	    dismiss();
	}

	MENU_SHOW
	    = createActionItem(MenuID.SHOW,
			       R.string.contactlist_contact_menu_show,
			       R.drawable.ic_menu_contact);
	MENU_CALL
	    = createActionItem(MenuID.CALL,
			       R.string.popmenu_call,
			       R.drawable.ic_menu_answer_call);
	MENU_DELETE
	    = createActionItem(MenuID.DELETE,
			       R.string.contactlist_contact_menu_delete,
			       R.drawable.ic_menu_delete);
	addActionItem(MENU_SHOW);

	if (contact != null && contact.getPhoneCount() > 0) {
	    addActionItem(MENU_CALL);
	}

	if (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD) &&
            MotSettings.SharedContact.isEditableCloudContact()) {
	    addActionItem(MENU_DELETE);
	}
    }

    private ActionItem createActionItem(MenuID id, int resIdTitle, int resIdIcon) {
	// The MenuID position becomes the action id, so reordering MenuID changes which id each item
	// reports.
	return super.createActionItem(id.ordinal(),
				      mContext.getString(resIdTitle),
				      mContext.getResources().getDrawable(resIdIcon),
				      null);
    }

    public SharedContactData getContact() {
	return contact;
    }
}
