/*
 * Builds a popup menu for a user or talk cell whose items depend on the UserType, then runs each
 * item through a confirmation dialog. A confirmed item leads either to an asynchronous CouchDB
 * call or to a local-database change. The constructor picks the items and binds each one to one of
 * two click listeners. Those listeners read the final fields captured at construction to choose
 * the dialog text and the action to run. Results come back into the inner ResultListener classes,
 * which update the stored login user or talk history, show a toast on failure, and ask the hosting
 * activity to reload through onActivityResult.
 */
package jp.dorleria.popupmenu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import jp.dorleria.GroupProfileActivity;
import jp.dorleria.MainMenuActivity;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.HookUpDialog;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.localdb.TalkHideList;
import jp.dorleria.localdb.TalkHistory;
import jp.dorleria.utils.Logger;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class UserCellMenu extends QuickAction {

    private static final String TAG                = "UserCellMenu";

    /**
     * Item ids passed to addItem; in the shown code, what an item does is decided by its listener
     * and mUserType, not by these ids.
     */
    private static final int MENU_ID_DELETE        = 1;
    private static final int MENU_ID_CANCEL_INVITE = 2;
    private static final int MENU_ID_DISMISS       = 3;
    private static final int MENU_ID_ADD_CONTACT   = 4;

    /**
     * State captured at construction and read later by the click listeners and result callbacks,
     * which run after the popup has closed.
     */
    private final UserType  mUserType;
    private final Context   mContext;
    private final User      mUser;
    private final Group     mGroup;
    private final int       mAccType;
    /**
     * Timestamp stored in the TalkHideList entry when a TALK row is hidden; it stays at the
     * default 0 unless the seven-argument constructor is used.
     */
    private long            mUpdate;

    /**
     * The UserType.
     *
     */
    public static enum UserType {
        /**
         * Selects which items the constructor adds, and which dialog text, action and error
         * message the listeners use.
         */
        CONTACT, INVITED_USER, SUBSCRIBED_USER, ACQUAINTANCE, TALK, ADD_CONTACT
    }

    public UserCellMenu(int accountType, Context context, UserCellMenu.UserType userType, final View anchor,
            User user, Group group, long update) {
        // Delegating first means the menu items are fully built before mUpdate is set.
        this(accountType, context, userType, anchor, user, group);
        mUpdate = update;
    }

    public UserCellMenu(int accountType, Context context, UserCellMenu.UserType userType, final View anchor, User user) {
        // Passes a null group, so this form suits only the types whose paths never read mGroup:
        // CONTACT, ACQUAINTANCE, ADD_CONTACT, or TALK with a non-null user.
        this(accountType, context, userType, anchor, user, null);
    }

    public UserCellMenu(int accountType, Context context, UserCellMenu.UserType userType, final View anchor,
            User user,
            Group group) {
        super(anchor);

        mAccType = accountType;
        mContext = context;
        mUserType = userType;
        mUser = user;
        mGroup = group;

        // Read once here to decide whether to offer add-contact; for INVITED_USER and
        // SUBSCRIBED_USER it must be non-null, because its contact ids are checked.
        final User loginUser = DranoRelApp.getUsersManagement().getLoginUser(accountType);

        switch (userType) {
        // CONTACT, ACQUAINTANCE and TALK each get a single delete item; the confirmation text and
        // the action differ later, in menuListener.
        case CONTACT:
        case ACQUAINTANCE:
            addItem(context, MENU_ID_DELETE, R.string.cmd_delete, 0, menuListener);
            break;
        case TALK:
            addItem(context, MENU_ID_DELETE, R.string.cmd_delete, 0, menuListener);
            break;
        case INVITED_USER:
            addItem(context, MENU_ID_CANCEL_INVITE, R.string.CANCEL_INVITATION, 0, menuListener);

            // Add-contact is offered only when the user's id is absent from the login user's
            // contact ids; for example, with ids [a, b] and user c, both items are shown.
            if (!loginUser.getContactIds().contains(user.getId())) {
                addItem(context, MENU_ID_ADD_CONTACT, R.string.ADD_CONTACT, 0, addContactListener);
            }
            break;
        case SUBSCRIBED_USER:
            addItem(context, MENU_ID_DISMISS, R.string.DISMISS_FROM_GROUP, 0, menuListener);

            if (!loginUser.getContactIds().contains(user.getId())) {
                addItem(context, MENU_ID_ADD_CONTACT, R.string.ADD_CONTACT, 0, addContactListener);
            }
            break;
        // As the last case it needs no break.
        case ADD_CONTACT:
            addItem(context, MENU_ID_ADD_CONTACT, R.string.ADD_CONTACT, 0, addContactListener);
        }
    }

    /**
     * MenuItemSelectListener.
     *
     */
    private View.OnClickListener menuListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Closes the popup before asking for confirmation. ADD_CONTACT never reaches this
            // listener, which is why that type has no title case here.
            UserCellMenu.this.dismiss();

            int titleId = 0;
            switch (mUserType) {
            case CONTACT:
                titleId = R.string.msg_delete_contact;
                break;
            case ACQUAINTANCE:
                titleId = R.string.msg_delete_acquaintance;
                break;
            case TALK:
                titleId = R.string.msg_delete_talk;
                break;
            case INVITED_USER:
                titleId = R.string.msg_cancel_invite;
                break;
            case SUBSCRIBED_USER:
                titleId = R.string.msg_dismiss_from_group;
                break;
            }

            // The dialog is built only when the context is an Activity; with any other context the
            // click just closes the popup.
            if (mContext instanceof Activity) {
                final HookUpDialog dialog = new HookUpDialog(mContext);
                // A TALK row can stand for a group, so its title falls back to the group name when
                // no user is set; every other type reads mUser directly.
                if (mUserType != UserType.TALK) {
                    dialog.setTitle(mUser.getName());
                } else {
                    if (mUser != null) {
                        dialog.setTitle(mUser.getName());
                    } else {
                        dialog.setTitle(mGroup.getName());
                    }
                }
                // The listener registered under 1001 performs the chosen action, while the one
                // under 1002 only closes the dialog.
                dialog.setOnButtonClickListener(1001, new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();

                        switch (mUserType) {
                        case CONTACT:
                            // The reply arrives in RemoveContactFinish, which replaces the stored
                            // login user with the returned one.
                            CouchDB.removeUserContactAsync(mAccType, mUser.getId(), new RemoveContactFinish(),
                                    mContext, true);
                            break;
                        case TALK:
                            // Hiding a talk is local only: a TalkHideList entry keyed by the user
                            // or group id, together with mUpdate, is saved, and MainMenuActivity
                            // is refreshed at once because no async call follows.
                            String id;
                            if (mUser != null) {
                                id = mUser.getId();
                            } else {
                                id = mGroup.getId();
                            }
                            TalkHideList history = new TalkHideList(mAccType, id, mUpdate);
                            DorleriaDBUtils.saveTalkHide(mAccType, history);
                            if (mContext instanceof MainMenuActivity) {
                                // refresh MainMenuActivity
                                ((MainMenuActivity) mContext).refreshContents();
                            }
                            break;
                        case INVITED_USER:
                            // Both group operations report a Boolean through
                            // RemoveContactFromGroupFinish.
                            CouchDB.cancelInviteUserFromGroupAsync(mAccType, mUser.getId(), mGroup.getId(),
                                    new RemoveContactFromGroupFinish(), mContext, true);
                            break;
                        case SUBSCRIBED_USER:
                            CouchDB.dismissUserFromGroupAsync(mAccType, mUser.getId(), mGroup.getId(),
                                    new RemoveContactFromGroupFinish(), mContext, true);
                            break;
                        }
                    }
                });
                dialog.setOnButtonClickListener(1002, new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The message chosen by mUserType above is passed as the dialog's body text.
                dialog.show(mContext.getString(titleId));
            }
        }
    };

    /**
     * MenuItemSelectListener.
     *
     */
    private View.OnClickListener addContactListener = new View.OnClickListener() {
        // Uses the same confirm-then-act flow as menuListener, but with a fixed message and a
        // single action: adding mUser to the login user's contacts, with the reply going to
        // AddContactFinish.
        public void onClick(View v) {
            UserCellMenu.this.dismiss();
            if (mContext instanceof Activity) {
                final HookUpDialog dialog = new HookUpDialog(mContext);
                dialog.setTitle(mUser.getName());
                dialog.setOnButtonClickListener(1001, new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        CouchDB.addUserContactAsync(mAccType, mUser.getId(), new AddContactFinish(), mContext, true);
                    }
                });
                dialog.setOnButtonClickListener(1002, new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show(mContext.getString(R.string.msg_add_user_to_contact));
            }
        }
    };

    /**
     * Maps mUserType to a failure message id and logs that message with the user's name before
     * returning it, so each call both logs and yields the id the callbacks toast.
     */
    private int getErrMsgId() {
        int errMsgId = 0;

        switch (mUserType) {
        case CONTACT:
            errMsgId = R.string.errmsg_failed_to_delete_contact;
            break;
        case INVITED_USER:
            errMsgId = R.string.errmsg_failed_to_cancel_invite_to_group;
            break;
        case SUBSCRIBED_USER:
            errMsgId = R.string.errmsg_failed_to_dismiss_from_group;
            break;
        case ADD_CONTACT:
            errMsgId = R.string.errmsg_failed_to_add_contact;
            break;
        }
        Logger.error(TAG, mContext.getString(errMsgId) + ": " + mUser.getName());

        return errMsgId;
    }

    /**
     * Handles the reply to a contact removal; its result is the updated login user.
     */
    private class RemoveContactFinish implements ResultListener<User> {

        /**
         * Called after Process finish.
         */
        public void onResultsSucceded(User result) {
            // A null result is treated as a failure, just like onResultsFail.
            if (result != null) {
                TalkHistory talkHistory = DorleriaDBUtils.getTalkHistory(mAccType, mUser.getId());
                if (talkHistory != null) {
                    // A stored talk history with this user is given the message type set here and
                    // saved again.
                    talkHistory.setMessageType("acquaitance");
                    DorleriaDBUtils.saveTalkHistory(talkHistory);
                }
                // Storing the returned user lets later contact checks, such as the one in the
                // constructor, see the removal.
                DranoRelApp.getUsersManagement().setLoginUser(mAccType, result);
                // Only a MainMenuActivity host is asked to reload, through its onActivityResult
                // with request code 5 and RESULT_OK.
                if (mContext instanceof MainMenuActivity) {
                    ((MainMenuActivity) mContext).onActivityResult(5, Activity.RESULT_OK,
                            null);
                }
            } else {
                // Toast message
                DranoRelApp.showCustomToast(getErrMsgId(), Toast.LENGTH_LONG);
            }
        }

        public void onResultsFail() {
            // Toast message
            DranoRelApp.showCustomToast(getErrMsgId(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Handles the reply to an add-contact request from any menu type that offers that item.
     */
    private class AddContactFinish implements ResultListener<User> {

        /**
         * Called after Process finish.
         */
        public void onResultsSucceded(User result) {
            if (result != null) {
                // Toast message
                DranoRelApp.showCustomToast(R.string.contact_added, Toast.LENGTH_LONG);

                // Stored before the history update starts, so the login user already includes the
                // new contact when that callback runs.
                DranoRelApp.getUsersManagement().setLoginUser(mAccType, result);
                // Runs asynchronously. Its callback sets the history type to user, deletes any
                // hide entry saved for this user by the TALK path, and recounts unread messages; a
                // failure is ignored.
                DorleriaUtils.updateTalkHistoryAsync(mAccType, "user", mUser.getId(),
                        new ResultListener<TalkHistory>() {
                            public void onResultsSucceded(TalkHistory result) {
                                if (result != null) {
                                    result.setMessageType("user");
                                    DorleriaDBUtils.saveTalkHistory(result);
                                }
                                // Runs even when no talk history came back.
                                DorleriaDBUtils.deleteTalkHide(mUser.getId(), mAccType);
                                DorleriaUtils.updateUnreadCnt(mAccType);
                            }

                            public void onResultsFail() {
                            }
                        }, mContext, false);
                // The host is refreshed without waiting for the talk history update to finish.
                if (mContext instanceof MainMenuActivity) {
                    ((MainMenuActivity) mContext).onActivityResult(5, Activity.RESULT_OK,
                            null);
                }
            } else {
                // Toast message
                showAddFailed();
            }
        }

        public void onResultsFail() {
            // Toast message
            showAddFailed();
        }

        /**
         * Unlike getErrMsgId, this always uses the add-contact message, because this listener is
         * also reached from INVITED_USER and SUBSCRIBED_USER menus.
         */
        private void showAddFailed() {
            Logger.error(TAG, mContext.getString(R.string.errmsg_failed_to_add_contact) + ": " + mUser.getName());
            DranoRelApp.showCustomToast(R.string.errmsg_failed_to_add_contact, Toast.LENGTH_LONG);
        }
    }

    /**
     * Handles the Boolean reply of cancelling an invitation or dismissing a member from a group.
     */
    private class RemoveContactFromGroupFinish implements ResultListener<Boolean> {

        /**
         * Called after Process finish.
         */
        public void onResultsSucceded(Boolean result) {
            if (result) {
                // On true, the host activity of either known kind is asked to reload, each with
                // its own request code; any other context gets no refresh.
                if (mContext instanceof MainMenuActivity) {
                    ((MainMenuActivity) mContext).onActivityResult(5, Activity.RESULT_OK,
                            null);
                } else if (mContext instanceof GroupProfileActivity) {
                    ((GroupProfileActivity) mContext).onActivityResult(1,
                            Activity.RESULT_OK,
                            null);
                }
            } else {
                // Toast message
                DranoRelApp.showCustomToast(getErrMsgId(), Toast.LENGTH_LONG);
            }
        }

        public void onResultsFail() {
            // Toast message
            DranoRelApp.showCustomToast(getErrMsgId(), Toast.LENGTH_LONG);
        }
    }

}
