/*
 * Shows a single-choice dialog that lists contact groups from the contacts provider. Three fixed
 * entries come first, and an account-name header is inserted before each run of groups from a
 * different account. A cursor loader refills the shared shownList that the adapter draws. Tapping
 * a group reports its name and id to the callbacks and closes the dialog; long-pressing an
 * editable group, once write permission is held, opens an edit dialog whose result reloads the
 * list. A positive answer from a dialog tagged delete restarts a background loader that removes
 * the group, and optionally its contacts that belong to no other group. The row is then dropped,
 * and if it was the selected group the selection falls back to the first entry.
 */
package jp.alrinor.contacts;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.alrinor.MotTaskLoader;
import jp.alrinor.data.AccountData;
import jp.alrinor.data.GroupData;
import jp.alrinor.listener.ContactDataChangedListener;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.ui.AlertDialogFragment;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;

/**
 * Serves as loader callbacks for both the group query and the delete task, and as the callbacks of
 * child dialogs, whose results are told apart by dialog tag.
 */
public class GroupSelectDialog extends AlertDialogFragment implements LoaderManager.LoaderCallbacks<Object>, AlertDialogFragment.Callbacks {
    private static final String TAG = "MOTC/GroupSelectDialog";
    /**
     * Tag under which the edit dialog is shown; onDialogClicked matches it to reload the list.
     */
    private static final String DIALOG_GROUP_EDIT = "edit";//グループ編集
    /**
     * Package-visible tag for the delete confirmation; a positive answer under this tag starts the
     * delete loader.
     */
    static final String DIALOG_GROUP_DELETE = "delete";//グループ削除
    /**
     * Loader ids used by onCreateLoader and onLoadFinished to pick a branch; onDismiss destroys
     * both.
     */
    private static final int LOADER_ID_SET_CONTENT = 0;
    private static final int LOADER_ID_DELETE_GROUP = 1;

    private static final int REQUEST_WRITE_PERMISSION = 1;
    //表示アイテム色
    private static int COLOR_FG_GROUP;
    /**
     * Static theme values are shared by every instance. They are filled in onCreateDialog and read
     * by ViewHolder at bind time, so they must be set before any row is bound.
     */
    private static int RESOURCE_BG_GROUP;
    private static int COLOR_FG_ACCNAME;
    private static int RESOURCE_BG_ACCNAME;


    /**
     * Sizes are passed to TextView.setTextSize(float), which reads them as scaled pixels.
     */
    private static int TEXTSIZE_GROUP;
    private static int TEXTSIZE_ACCNAME;

    /**
     * Bundle keys for the group name and id, used both in the arguments and in the result sent to
     * the callbacks.
     */
    public static final String GROUP_NAME = "groupName";
    public static final String GROUP_ID = "groupId";
    public static final String IS_ACCOUNT_GROUP = "isGroup";

    private ListView listView;
    private GroupListAdapter groupListAdapter;
    /**
     * Id of the group whose radio is checked, read from the arguments (-1 if absent). It is
     * replaced with the first entry's id when the selected group is deleted.
     */
    private long selectedGroupId;
    /**
     * Mixed list of String account headers and GroupData rows. The adapter holds this same
     * instance, so changes here show after notifyDataSetChanged.
     */
    private ArrayList<Object> shownList = new ArrayList<Object>();

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Colors and backgrounds come from the app theme; the TypedArray is recycled once they are
        // read.
        TypedArray arr = getActivity().obtainStyledAttributes(null,
                jp.dranorel.sipua.R.styleable.CustomTheme);
        // styleable indices of the account name / group name entry colors and backgrounds
        COLOR_FG_ACCNAME = arr.getColor(158, 0);
        RESOURCE_BG_ACCNAME = arr.getResourceId(157, 0);

        COLOR_FG_GROUP = arr.getColor(151, 0);
        RESOURCE_BG_GROUP = arr.getResourceId(150, 0);

        TEXTSIZE_ACCNAME = 16;
        TEXTSIZE_GROUP = 20;

        arr.recycle();

        View rootLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_contactgroup, null);
        listView = (ListView)rootLayout.findViewById(R.id.groupList);
        // The adapter gets shownList itself rather than a copy, so loader results reach the view
        // through it.
        groupListAdapter = new GroupListAdapter(getActivity(), android.R.layout.select_dialog_singlechoice, shownList);
        listView.setAdapter(groupListAdapter);
        builder.setView(rootLayout);
        // Reads the id that Builder.create writes into the arguments.
        selectedGroupId = getArguments().getLong(GROUP_ID, -1);
        // Without READ_CONTACTS no loader starts, and the list stays empty because even the fixed
        // entries are only added in onLoadFinished.
        if (PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)) {
            getLoaderManager().initLoader(LOADER_ID_SET_CONTENT, null, this);
        }
        // The custom view set on the inherited builder becomes the dialog body.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Destroying both loaders keeps them from delivering results to a dismissed dialog.
        getLoaderManager().destroyLoader(LOADER_ID_SET_CONTENT);
        getLoaderManager().destroyLoader(LOADER_ID_DELETE_GROUP);
    }

    @Override
    public void onDialogClicked(String dialogTag, final Bundle args, int which,
            boolean isChecked) {
        // The delete dialog's args bundle is passed straight to the loader, which reads "groupId"
        // and "checkbox_value" from it. restartLoader runs a new delete each time rather than
        // reusing an earlier result.
        if (DIALOG_GROUP_DELETE.equals(dialogTag)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                getLoaderManager().restartLoader(LOADER_ID_DELETE_GROUP, args, this);
            }
        } else if (DIALOG_GROUP_EDIT.equals(dialogTag)) {
            // Any result from the edit dialog, whatever button was pressed, reloads the groups.
            getLoaderManager().restartLoader(LOADER_ID_SET_CONTENT, null, this);
        }
    }

    @Override
    public void onDialogCancelled(String dialogTag, Bundle args) {
    }

    @Override
    public Loader<Object> onCreateLoader(int id, final Bundle args) {
        switch (id) {
            case LOADER_ID_SET_CONTENT: {
                // The double cast turns Loader<Cursor> into Loader<Object>. Rows flagged deleted
                // are excluded. Sorting by account type, then name, then id keeps each account's
                // groups next to each other, so onLoadFinished adds one header per run.
                return (Loader<Object>) (Loader) new CursorLoader(getActivity(), ContactsContract.Groups.CONTENT_SUMMARY_URI, null,
                        ContactsContract.Groups.DELETED + "!=1",
                        null, Groups.ACCOUNT_TYPE + "," + Groups.ACCOUNT_NAME + "," + Groups._ID);
            }
            case LOADER_ID_DELETE_GROUP: {
                // The background task returns the args bundle on success or null on failure;
                // onLoadFinished uses that to decide whether to update the list.
                return new MotTaskLoader<Object>(getActivity()) {
                    @Override
                    public Object loadInBackground() {
                        boolean deleteContact = args.getBoolean("checkbox_value");
                        // Deleting the group row is always the first operation in the batch, so
                        // the batch is never empty.
                        long groupId = args.getLong("groupId");
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        ArrayList<String> deletedContactIds = new ArrayList<String>();

                        // グループを削除する
                        operations.add(
                                ContentProviderOperation.newDelete(ContactsContract.Groups.CONTENT_URI)
                                        .withSelection(ContactsContract.Groups._ID + "=?", new String[] { String.valueOf(groupId) })
                                        .build());

                        // When the checkbox was set, the contacts in this group are found through
                        // their group-membership data rows, keyed by lookup key.
                        if (deleteContact) {
                            // 対象のグループに属する連絡先を削除する
                            String[] projection = new String[] {
                                    ContactsContract.Data.LOOKUP_KEY
                            };

                            String selection =
                                    GroupMembership.GROUP_ROW_ID + "=? AND " +
                                            ContactsContract.Data.MIMETYPE + "=?";

                            String[] selectionArgs = new String[] {
                                    String.valueOf(groupId),
                                    GroupMembership.CONTENT_ITEM_TYPE
                            };

                            Cursor c =
                                    getContext().getContentResolver().query(
                                            ContactsContract.Data.CONTENT_URI,
                                            projection,
                                            selection,
                                            selectionArgs,
                                            null);
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    // 複数のグループに属している連絡先を除き、連絡先を削除に追加する
                                    do {
                                        // For each member, the count of all its membership rows
                                        // tells whether it belongs to other groups too.
                                        String lookupKey = c.getString(0);
                                        String where = ContactsContract.Data.MIMETYPE + "=? AND " + GroupMembership.LOOKUP_KEY + "=?";

                                        String[] whereArgs = new String[] {
                                                GroupMembership.CONTENT_ITEM_TYPE,
                                                lookupKey
                                        };

                                        Cursor countCursor =
                                                getContext().getContentResolver().query(
                                                        ContactsContract.Data.CONTENT_URI,
                                                        new String[] { ContactsContract.Data._COUNT },
                                                        where,
                                                        whereArgs,
                                                        null);
                                        if (countCursor != null) {
                                            if (countCursor.moveToFirst()) {
                                                // _COUNT holds the number of rows matched. A contact
                                                // in this group and one other gives 2 and is kept; a
                                                // contact only in this group gives 1 and is queued
                                                // for deletion.
                                                int count = countCursor.getInt(countCursor.getColumnIndexOrThrow(ContactsContract.Data._COUNT));
                                                if (count <= 1) {
                                                    Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, Uri.encode(lookupKey));
                                                    operations.add(ContentProviderOperation.newDelete(contactUri).build());
                                                    // The app's own record for the contact is removed
                                                    // here, before the provider batch is applied.
                                                    MotDBUtils.deleteContact(lookupKey);
                                                }
                                            }
                                            countCursor.close();
                                        }
                                    } while (c.moveToNext());
                                }
                                c.close();
                            }
                        }

                        if (operations.size() > 0) {
                            try {
                                // All provider deletes go through one applyBatch call. Any
                                // exception makes the task return null, and the list is left as it
                                // was.
                                GroupSelectDialog.this.getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                        // Returns the request bundle so onLoadFinished can read which groupId was
                        // deleted. Null is returned when the batch fails.
                        return args;
                    }
                };
            }
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        int loaderID = loader.getId();

        // prevAccount and selIndex are used by the group-list branch, and i by the delete branch.
        String prevAccount = null;
        int selIndex = 0;
        int i = 0;
        switch (loaderID) {
            case LOADER_ID_SET_CONTENT: {
                if (data instanceof Cursor) {
                    Cursor cc = (Cursor)data;
                    // リストに何もないときの対処もここで行う
                    shownList.clear();
                    // ここで特殊グループを追加する
                    GroupData allContacts = new GroupData(GroupData.GROUP_ID_ALL, getString(R.string.group_name_allcontacts), false);//すべての連絡先
                    // The fixed entries take indices 0 to 2. The delete branch relies on index 0
                    // being the all-contacts entry.
                    shownList.add(allContacts);
                    GroupData ungroupedContacts = new GroupData(GroupData.GROUP_ID_UNGROUPED, getString(R.string.group_name_ungrouped), false);//グループ未所属
                    shownList.add(ungroupedContacts);
                    GroupData starredContacts = new GroupData(GroupData.GROUP_ID_FAVORITE, getString(R.string.group_name_starred), false);//スター付き
                    shownList.add(starredContacts);

                    boolean headerAdded = false;
                    if(cc.moveToFirst()) {
                        do {
                            String systemId = cc.getString(cc.getColumnIndex(Groups.SYSTEM_ID));
                            long groupId = cc.getLong(cc.getColumnIndex(Groups._ID));
                            String groupName = cc.getString(cc.getColumnIndex(Groups.TITLE));
                            GroupData grp = new GroupData(groupId, groupName, systemId);

                            // Only groups that GroupData reports as showable get a row or can
                            // trigger a header.
                            if (grp.isShowable()) {
                                // A header is added only when the account name changes between
                                // showable groups. The first showable group always gets one, even
                                // when its account name is null.
                                String accountName = cc.getString(cc.getColumnIndex(Groups.ACCOUNT_NAME));
                                // Example: showable groups in accounts A, A, B give header A,
                                // group, group, header B, group.
                                if (!headerAdded || !TextUtils.equals(accountName, prevAccount)) {
                                    headerAdded = true;
                                    prevAccount = accountName;
                                    AccountData acc = new AccountData(getActivity(), cc.getString(cc.getColumnIndex(Groups.ACCOUNT_TYPE)), prevAccount);
                                    shownList.add(acc.getDisplayName());
                                }
                                shownList.add(grp);

                                // selIndex becomes the position of the group matching
                                // selectedGroupId. With no match it stays 0, the all-contacts
                                // entry.
                                if (groupId == selectedGroupId) {
                                    selIndex = shownList.size() - 1;
                                }
                            }
                        } while (cc.moveToNext());
                    }
                    groupListAdapter.notifyDataSetChanged();
                    // Scrolls so that the selected group is visible.
                    listView.setSelection(selIndex);
                }
                break;
            }
            case LOADER_ID_DELETE_GROUP: {
                Bundle args = (Bundle) data;
                // A null result means the batch failed, so nothing is changed.
                if (args == null) {
                    break;
                }
                long groupId = args.getLong("groupId");
                // If the deleted group was selected, the selection moves to the first entry and
                // the callbacks get the same bundle shape a tap would send.
                if (groupId == selectedGroupId) {
                    GroupData allContacts = (GroupData)shownList.get(0);
                    selectedGroupId = allContacts.getId();
                    Bundle ret = new Bundle();
                    ret.putString(GROUP_NAME, allContacts.getName());
                    ret.putLong(GROUP_ID, allContacts.getId());
                    if (mCallbacks != null) {
                        mCallbacks.onDialogClicked(getTag(), ret, 0, false);
                    }
                }

                // Removes the first GroupData row with the deleted id; header strings are skipped
                // by the instanceof check.
                for (i = 0; i < shownList.size(); i++) {
                    if (shownList.get(i) instanceof GroupData) {
                        GroupData grp = (GroupData) shownList.get(i);
                        if (grp.getId() == groupId) {
                            shownList.remove(i);
                            break;
                        }
                    }
                }

                groupListAdapter.notifyDataSetChanged();

                // The target fragment is told that contact data changed, since contacts may have
                // been deleted too.
                if (getTargetFragment() instanceof ContactDataChangedListener) {
                    ((ContactDataChangedListener) getTargetFragment()).onDataChanged(false, null);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Draws headers and group rows in the single-choice layout, with each row's behavior set by
     * its ViewHolder.
     */
    private class GroupListAdapter extends ArrayAdapter<Object>{
        private int resourceId;
        private List<Object> items;
        private LayoutInflater inflater;

        public GroupListAdapter(Context context, int textViewResourceId, List<Object> objects){
            super(context, textViewResourceId, objects);

            resourceId = textViewResourceId;
            items = objects;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new view gets its holder, and with it the click listeners, once; recycled views
            // reuse the holder from their tag.
            if(view == null){
                view = inflater.inflate(resourceId, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            else{
                holder = (ViewHolder)view.getTag();
            }

            // The bound check keeps an out-of-range position from failing; the view is then
            // returned as it was.
            if (position >= 0 && position < items.size()) {
                Object obj = items.get(position);
                if (obj instanceof String) {
                    holder.setAccountName((String)obj);
                } else if (obj instanceof GroupData) {
                    holder.setGroup((GroupData) obj);
                }
            }
            return view;
        }

        /**
         * Only rows with a group respond to a tap, because header rows clear holder.group.
         */
        private OnClickListener cellClickListener = new OnClickListener(){
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    if (holder.group != null) {
                        GroupData grp = holder.group;
                        String groupName = null;
                        // The cases fall through on purpose. Each sets the name only if it is
                        // still null, so the fixed ids take their string resources and the rest
                        // use the stored name. Example: the ungrouped id enters at the second
                        // case, sets the ungrouped string, and the later checks skip.
                        switch ((int)grp.getId()) {
                            case GroupData.GROUP_ID_ALL: {// すべての連絡先
                                groupName = getString(R.string.group_name_allcontacts);
                            }
                            case GroupData.GROUP_ID_UNGROUPED: {// グループ未所属
                                if (groupName == null) {
                                    groupName = getString(R.string.group_name_ungrouped);
                                }
                            }
                            case GroupData.GROUP_ID_FAVORITE: {// スター付き
                                if (groupName == null) {
                                    groupName = getString(R.string.group_name_starred);
                                }
                            }
                            default: {// それ以外
                                if (groupName == null) {
                                    groupName = grp.getName();
                                }
                            }
                        }
                        Bundle args = new Bundle();
                        args.putString(GROUP_NAME, groupName);
                        args.putLong(GROUP_ID, grp.getId());
                        if (mCallbacks != null) {
                            mCallbacks.onDialogClicked(getTag(), args, 0, false);
                        }
                        // The dialog closes only after the callbacks have the chosen group.
                        dismiss();
                    }
                }
            }
        };

        private OnLongClickListener cellLongClickListener = new OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                String permissions[] = {Manifest.permission.WRITE_CONTACTS};
                // The edit dialog opens only when checkPermissions returns true for WRITE_CONTACTS
                // and the row has a holder.
                if (checkPermissions(permissions, R.string.permission_rationale_contacts, REQUEST_WRITE_PERMISSION) && v.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    if (holder.group != null) {
                        GroupData grp = holder.group;
                        if (grp.isEditable()) {
                            GroupEditDialog.Builder builder = new GroupEditDialog.Builder();
                            // The edit dialog targets this fragment and is shown under the edit
                            // tag, which onDialogClicked matches to reload the list.
                            builder.setTargetFragment(GroupSelectDialog.this, 0);
                            builder.setTitle(R.string.contactlist_group_menu_edit);
                            builder.setSelectedGroup(grp.getId());
                            builder.setCreateGroupFlg(false);
                            DialogFragment dialog = builder.create();
                            dialog.show(getFragmentManager(), DIALOG_GROUP_EDIT);
                            return true;
                        }
                    }
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        };

        // ビューホルダー
        private class ViewHolder{
            View root;
            GroupData group;
            CheckedTextView text;

            /**
             * The listeners are attached to the row view, and the holder is stored as its tag, so
             * both click handlers can reach the bound group.
             */
            public ViewHolder(View v){
                root = v;
                text = (CheckedTextView)v.findViewById(android.R.id.text1);
                v.setOnClickListener(cellClickListener);
                v.setOnLongClickListener(cellLongClickListener);
            }

            public void setAccountName(final String accName){
                // Header rows are disabled, lose their check mark and clear group, so taps on them
                // are ignored.
                root.setEnabled(false);

                group = null;
                text.setText(accName);
                text.setCheckMarkDrawable(0);

                text.setTextColor(COLOR_FG_ACCNAME);
                text.setBackgroundResource(RESOURCE_BG_ACCNAME);
                text.setTextSize(TEXTSIZE_ACCNAME);
            }

            public void setGroup(final GroupData grp){
                root.setEnabled(true);

                group = grp;
                text.setText(group.getName());
                text.setCheckMarkDrawable(android.R.drawable.btn_radio);
                // The radio is checked only for the row whose id equals selectedGroupId.
                text.setChecked(group.getId() == selectedGroupId);

                text.setTextColor(COLOR_FG_GROUP);
                text.setBackgroundResource(RESOURCE_BG_GROUP);
                text.setTextSize(TEXTSIZE_GROUP);
            }
        }
    }
    /**
     * Builds the dialog with a fixed title and places the preselected group id in its arguments.
     */
    public static class Builder extends AlertDialogFragment.Builder {

        /**
         * -1 is the default when setSelectedGroupId is never called, matching the default read in
         * onCreateDialog.
         */
        private long groupId = -1;

        public void setSelectedGroupId(long groupId) {
            this.groupId = groupId;
        }

        @Override
        public DialogFragment create() {
            setTitle(R.string.contactlist_select_group);
            GroupSelectDialog dialog = new GroupSelectDialog();
            setParameters(dialog);

            // The arguments set up by setParameters are extended with the group id and set again.
            Bundle args = dialog.getArguments();
            args.putLong(GROUP_ID, groupId);
            dialog.setArguments(args);

            return dialog;
        }
    }
}
