/*
 * Shows a popup for a group cell with a single item that, after a confirmation dialog, removes the
 * login user from that group through CouchDB. On success, a MainMenuActivity host gets
 * onActivityResult with request code 4 and RESULT_OK; a false result or a failed call shows the
 * same error toast instead.
 */
package jp.dorleria.popupmenu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import jp.dorleria.MainMenuActivity;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.dialog.HookUpDialog;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class GroupCellMenu extends QuickAction {

    private static final String TAG = "UserCellMenu";

    // menu ids
    private static final int MENU_ID_RESIGN = 1;

    private Context mContext;
    private int mAccType;
    private Group mGroup;

    /**
     * Closes the popup before anything else, then opens the dialog only when the context is an
     * Activity; any other context ends the click there.
     */
    private View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CustomPopupWindow menu  = GroupCellMenu.this;
            menu.dismiss();
            if (mContext instanceof Activity) {
                final HookUpDialog dialog = new HookUpDialog(mContext);

                dialog.setTitle(mGroup.getName());

                // resign from the group once the user confirms
                dialog.setOnButtonClickListener(1001,
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The login user is looked up when the button is clicked, not when the
                        // menu is built.
                        CouchDB.resignUserFromGroupAsync(mAccType, DranoRelApp.getUsersManagement().getLoginUser(mAccType).getId(), mGroup.getId(), new ResultListener<Boolean>() {
                            @Override
                            public void onResultsSucceded(Boolean result) {
                                if (result) {
                                    // success
                                    if (mContext instanceof MainMenuActivity) {
                                        ((MainMenuActivity)mContext).onActivityResult(4, Activity.RESULT_OK, null);
                                    }
                                } else {
                                    // failure
                                    DranoRelApp.showCustomToast(R.string.errmsg_failed_to_resign_from_group, Toast.LENGTH_LONG);
                                }
                            }

                            @Override
                            public void onResultsFail() {
                                // error
                                DranoRelApp.showCustomToast(R.string.errmsg_failed_to_resign_from_group, Toast.LENGTH_LONG);
                            }
                        }, mContext, true);
                    }
                });
                dialog.setOnButtonClickListener(1002,
                        null);
                dialog.show(mContext.getString(R.string.msg_resign_from_group));
            }
        }
    };

    /**
     * Registers the single resign item with icon id 0, which addItem treats as no icon because it
     * only loads ids above 0.
     */
    public GroupCellMenu(int accType, Context context, View anchor, Group group) {
        super(anchor);
        mAccType = accType;
        mContext = context;
        mGroup = group;
        addItem(context, MENU_ID_RESIGN, R.string.RESIGN_FROM_GROUP, 0, menuListener);
    }
}
