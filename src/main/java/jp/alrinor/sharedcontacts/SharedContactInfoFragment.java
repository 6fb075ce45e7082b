/*
 * Shows one shared contact's name, phonetic name and a list of its phone entries, and lets the
 * user call, copy, edit, add or delete them. onResume reads the used-number maps from the
 * arguments and restarts the contact loader. onLoadFinished clears the header name and shownList,
 * turns each cursor row into an InfoCellData through showContactInfo and refreshes
 * InfoListAdapter, or pops the back stack when no rows come back. Edits go through a
 * SharedContactEditor dialog whose set and delete callbacks reload the data and notify mListener.
 * A confirmed delete dialog starts the delete loader, whose result is shown as a toast before the
 * screen pops itself.
 */
package jp.alrinor.sharedcontacts;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.alrinor.MotTaskLoader;
import jp.alrinor.Utility;
import jp.alrinor.data.SharedContactData;
import jp.alrinor.listener.ContactDataChangedListener;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.ui.AlertDialogFragment;
import jp.alrinor.ui.BaseFragment;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.PopMenuWindow;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * Acts as its own loader callback for both loader ids, and as the target of both
 * AlertDialogFragment and SharedContactEditor dialogs, so their results come back to this class.
 */
public class SharedContactInfoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>,
        AlertDialogFragment.Callbacks, SharedContactEditor.OnDialogEventListener {

    /**
     * Message code that handler turns into a pop of the back stack; sent after an empty load and
     * after a delete.
     */
    private static final int MSG_BACK = 0;

    /**
     * Fragment tag of the delete confirmation dialog; onDialogClicked matches it to start the
     * delete loader.
     */
    private static final String DIALOG_DELALL = "delete";

    /**
     * Fragment tag of the SharedContactEditor dialog, also used by onStop to find and dismiss an
     * open editor.
     */
    private static final String DIALOG_EDIT = "edit";

    /**
     * Loader ids are handled in onCreateLoader and onLoadFinished, and both are destroyed in
     * onStop.
     */
    private static final int LOADER_ID_LOAD_CONTACT_DATA = 0;

    private static final int LOADER_ID_DELETE_ALL = 2;

    private TextView displayName;

    private TextView phoneticName;

    private ListView listView;

    private InfoListAdapter adapter;

    /**
     * First row of the latest load, set by showContactInfo; its bizcard id enables the add menu,
     * its contact id is reported to mListener, and it is the target of the delete loader.
     */
    private SharedContactData contact;

    /**
     * Read from the arguments in onResume and forwarded to the editor as they are; cleared in
     * onDetach.
     */
    private HashMap<String, Long> usedShortNum;

    private HashMap<String, Long> usedOnetouchNum;

    /**
     * Backing list shared with the adapter; rebuilt on each load, and its size picks the delete
     * confirmation message.
     */
    private List<InfoCellData> shownList = new ArrayList<InfoCellData>();

    /**
     * Set in onAttach for every case, so later calls need no null check.
     */
    private ContactDataChangedListener mListener;

    private TitleHeaderView mTitleHeader;

    /** 前画面に戻る */
    private Handler handler = new Handler() {

        // Runs the pop on a later turn of the looper, after the loader callback that sent the
        // message has returned.
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_BACK) {

                getFragmentManager().popBackStack();
            }
        }
    };

    /**
     * Picks the change listener in order: the target fragment, then the hosting activity, else a
     * listener that does nothing.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (getTargetFragment() instanceof ContactDataChangedListener) {

            mListener = (ContactDataChangedListener) getTargetFragment();

        } else if (getActivity() instanceof ContactDataChangedListener) {

            mListener = (ContactDataChangedListener) getActivity();

        } else {

            mListener = new ContactDataChangedListener() {

                @Override
                public void onDataChanged(boolean saveSettings, String contactId) {
                    // no op.
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The inflated root is the view onActivityCreated searches for the header, names and list;
        // making it clickable lets it consume touches.
        root = inflater.inflate(R.layout.fragment_sharedcontact_info, container, false);
        root.setClickable(true);
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        displayName = (TextView) root.findViewById(R.id.displayName);
        phoneticName = (TextView) root.findViewById(R.id.phoneticName);
        listView = (ListView) root.findViewById(R.id.view);

        // The adapter holds shownList itself, so a load only has to change that list and call
        // notifyDataSetChanged.
        adapter = new InfoListAdapter(parent, R.layout.sharedcontactinfo_cell, shownList);
        listView.setAdapter(adapter);

        // タイトルバー設定
        mTitleHeader = (TitleHeaderView) root.findViewById(R.id.header);

        if (mTitleHeader != null) {

            mTitleHeader.createPopupMenu(parent, R.menu.sharedcontactinfo,
                    new PopMenuWindow.PopMenuListener() {

                        @Override
                        public void onPrepareMenu() {

                            // Add and delete only appear for the cloud contact type with editing
                            // allowed; add is also disabled while the shown contact has no bizcard
                            // id.
                            if (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)
                                    && MotSettings.SharedContact.isEditableCloudContact()) {

                                mTitleHeader.setMenuVisible(R.id.menu_addtel, true);
                                mTitleHeader.setMenuVisible(R.id.menu_delete, true);

                                boolean enabled = ! TextUtils.isEmpty(contact.getBizcardId());
                                mTitleHeader.setMenuEnabled(R.id.menu_addtel, enabled);

                            } else {
                                // PBXまたは編集禁止の場合は非表示
                                mTitleHeader.setMenuVisible(R.id.menu_addtel, false);
                                mTitleHeader.setMenuVisible(R.id.menu_delete, false);
                            }
                        }

                        @Override
                        public void onMenuClicked(int menuId) {

                            switch (menuId) {
                                case R.id.menu_addtel:
                                    // Opens the editor with a null edit target, unlike a long
                                    // press, which passes that row's contact.
                                    openPhoneEditor();
                                    break;

                                case R.id.menu_delete:

                                    AlertDialogFragment.Builder builder =
                                            new AlertDialogFragment.Builder();

                                    builder.setTargetFragment(SharedContactInfoFragment.this, 0);
                                    builder.setTitle(R.string.cmd_delete);

                                    // With one or no entries shown, the message speaks of deleting
                                    // the whole contact, otherwise of a phone entry; the same
                                    // delete loader runs in both cases.
                                    if (shownList.size() <= 1) {
                                        // 連絡先の削除
                                        builder.setMessage(R.string.cloudcontact_msg_delete_contact);
                                    } else {
                                        // 電話の削除
                                        builder.setMessage(R.string.cloudcontact_msg_delete_bizcard);
                                    }

                                    builder.setPositiveText(R.string.cmd_ok);
                                    builder.setNegativeText(R.string.cmd_cancel);

                                    // This fragment is the dialog target, so the button result
                                    // arrives in onDialogClicked under DIALOG_DELALL.
                                    builder.create().show(getFragmentManager(), DIALOG_DELALL);

                                    break;
                            }
                        }
            });

            mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The header's left button behaves like the system back key.
                    getActivity().onBackPressed();
                }
            });

            // 未使用なのでGONEにしておく
            View llTitleField = root.findViewById(R.id.llTitleField);

            if (llTitleField != null) {
                llTitleField.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restarts rather than reuses the loader, so each return to this screen reads the data again.
     */
    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();

        // The maps arrive as serializable arguments and are cast back to HashMap without a check.
        usedShortNum = (HashMap<String, Long>) args.getSerializable("usedShortNum");
        usedOnetouchNum = (HashMap<String, Long>) args.getSerializable("usedOnetouchNum");

        // コンタクト情報読込
        getLoaderManager().restartLoader(LOADER_ID_LOAD_CONTACT_DATA, null, this);
    }

    /**
     * Closes the progress dialog, both loaders and any open editor, so no load result or editor
     * callback arrives while stopped; onResume reloads.
     */
    @Override
    public void onStop() {
        super.onStop();

        closeProgressDialog();

        // ローダー破棄
        getLoaderManager().destroyLoader(LOADER_ID_LOAD_CONTACT_DATA);
        getLoaderManager().destroyLoader(LOADER_ID_DELETE_ALL);

        // ダイアログ閉じる
        DialogFragment editor =
                (DialogFragment) getFragmentManager().findFragmentByTag(DIALOG_EDIT);
        if (editor != null && ! editor.isHidden()) {
            // Dismissed allowing state loss because onStop may run after the state has been saved.
            editor.dismissAllowingStateLoss();
        }
    }

    /**
     * Empties shownList and both number maps on leaving; onResume fills the maps again from the
     * arguments.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (shownList != null) {
            shownList.clear();
        }
        if (usedShortNum != null) {
            usedShortNum.clear();
        }
        if (usedOnetouchNum != null) {
            usedOnetouchNum.clear();
        }
    }

    /********************************************************************************
     * 連絡先情報表示
     ********************************************************************************/
    private class InfoCellData {

        /**
         * Row this cell was built from, passed to the editor on a long press.
         */
        private SharedContactData contact;

        private String displayName;

        /**
         * First phone number of the row (index 0); used for the title, the call dialog and the
         * clipboard copy.
         */
        private String telnum;

        private String note;

        private String title;

        private boolean hasDifferentName = false;

        public InfoCellData(SharedContactData contact) {

            this.contact = contact;
            displayName = contact.getDisplayName();
            telnum = contact.getPhoneNum(0);
            note = contact.getNote();
            // Title is a string resource formatted with the number.
            title = DranoRelApp.getInstance().getString(R.string.contactinfo_title_phone, telnum);

            // The header name is set from the first row before that row's cell is built, so only
            // rows whose name differs from it show a name line; header "A" and a row named "B"
            // give true. A first row with a null name shows the no-name text in the header, so its
            // own cell also gets true.
            if (SharedContactInfoFragment.this.displayName.getText().equals(displayName) == false) {
                hasDifferentName = true;
            }
        }

        public boolean hasDifferentName() {
            return hasDifferentName;
        }
    } /* class InfoCellData */

    /**
     * Reuses cell views through a ViewHolder kept as the view tag.
     */
    private class InfoListAdapter extends ArrayAdapter<InfoCellData> {

        private int resourceId;

        private List<InfoCellData> items;

        private LayoutInflater inflater;

        public InfoListAdapter(Context context, int resource, List<InfoCellData> objects) {
            super(context, resource, objects);

            this.resourceId = resource;
            this.items = objects;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {

                // Inflated without a parent, and each new view gets a ViewHolder stored in its tag
                // for reuse.
                convertView = inflater.inflate(resourceId, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);

            } else {

                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A position outside the list or a null item leaves a reused view showing whatever it
            // showed before.
            if (position >= 0 && position < items.size()) {

                InfoCellData item = items.get(position);

                if (item != null) {
                    viewHolder.setData(item);
                }
            }

            return convertView;
        }

        private class ViewHolder {

            View root;

            TextView title;

            TextView note;

            TextView displayName;

            ImageView icon;

            InfoCellData data;

            public ViewHolder(View root) {

                this.root = root;
                title = (TextView) root.findViewById(com.amalgam.R.id.title);
                note = (TextView) root.findViewById(R.id.note);
                displayName = (TextView) root.findViewById(R.id.displayName);
                icon = (ImageView) root.findViewById(com.amalgam.R.id.icon);
                // Listeners are single instances shared by all cells; the cell listeners find the
                // holder through the root view's tag, which getView sets.
                this.root.setOnClickListener(cellClickListener);
                this.root.setOnLongClickListener(cellLongClickListener);
                icon.setOnClickListener(iconClickListener);
            }

            public void setData(InfoCellData data) {

                this.data = data;
                title.setText(data.title);
                note.setText(data.note);

                if (data.hasDifferentName()) {
                    displayName.setText(data.displayName);
                    displayName.setVisibility(View.VISIBLE);
                } else {
                    displayName.setVisibility(View.GONE);
                }

                // The icon carries the cell data itself as its tag, which the copy listener reads.
                icon.setTag(data);
            }
        } /* class ViewHolder */

        private View.OnClickListener cellClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A tap on a cell opens the call dialog for that cell's number.
                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Utility.showCallDialog(SharedContactInfoFragment.this, holder.data.telnum);
                }
            }
        };

        private View.OnLongClickListener cellLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // A long press opens the editor for that row; returning true consumes the
                    // event so no tap follows.
                    openPhoneEditor(holder.data.contact);
                }

                return true;
            }
        };

        private View.OnClickListener iconClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v.getTag() instanceof InfoCellData) {
                    InfoCellData data = (InfoCellData) v.getTag();

                    String copyText = data.telnum;

                    // An empty number is skipped, so nothing is copied and no toast shows.
                    if (! TextUtils.isEmpty(copyText)) {
                        // クリップボードにコピー
                        ClipboardManager cm = (ClipboardManager) parent
                                .getSystemService(Context.CLIPBOARD_SERVICE);

                        // Uses the text-only android.text.ClipboardManager, replacing the
                        // clipboard content with the number.
                        cm.setText(copyText);

                        Toast.makeText(parent, R.string.msg_copy_to_clipboard_done,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

    } /* class InfoListAdapter */

    /********************************************************************************
     * 連絡先情報表示
     ********************************************************************************/

    private void showContactInfo(SharedContactData contact) {

        // A null row adds nothing.
        if (contact != null) {

            // onLoadFinished clears the name before each load, so only the first row of a load
            // sets contact and the header; later rows only add cells.
            if (TextUtils.isEmpty(displayName.getText())) {
                // 表示名とフリガナは変化しないので1回だけ表示
                this.contact = contact;
                String name = contact.getDisplayName();
                // A row without a name shows the no-name string in the header.
                if (name == null) {
                    name = getString(R.string.contact_noname);
                }
                displayName.setText(name);
                phoneticName.setText(contact.getPhoneticName());
            }

            // リストにセット
            shownList.add(new InfoCellData(contact));
        }
    }

    /********************************************************************************
     * Actions
     ********************************************************************************/

    private void openPhoneEditor() {

        // A null edit target goes into the editor arguments as "contact".
        openPhoneEditor(null);
    }

    private void openPhoneEditor(SharedContactData contact) {

        // The editor receives the row to edit, the displayed contact and both used-number maps.
        Bundle args = new Bundle();

        args.putSerializable("contact", contact); // 編集対象
        args.putSerializable("prefContact", this.contact); // 表示中の連絡先
        args.putSerializable("usedShortNum", usedShortNum);
        args.putSerializable("usedOnetouchNum", usedOnetouchNum);

        // ダイアログ表示
        SharedContactEditor editor = new SharedContactEditor();
        // Targets this fragment, which implements the editor's OnDialogEventListener.
        editor.setTargetFragment(SharedContactInfoFragment.this, 0);
        editor.setArguments(args);
        editor.show(getFragmentManager(), DIALOG_EDIT);
    }

    /********************************************************************************
     * Listeners
     ********************************************************************************/

    @Override
    public void onDialogClicked(String dialogTag, Bundle args, int which, boolean checked) {

        // 一括削除の確認ダイアログ
        if (DIALOG_DELALL.equals(dialogTag)) {

            // Only the positive button starts the delete; other buttons and the editor tag do
            // nothing here.
            if (which == DialogInterface.BUTTON_POSITIVE) {

                // コンタクト削除開始
                getLoaderManager().restartLoader(LOADER_ID_DELETE_ALL, null,
                        SharedContactInfoFragment.this);
            }
        }
        // 連絡先編集ダイアログ
        else if (DIALOG_EDIT.equals(dialogTag)) {

        }
    }

    /**
     * Cancelling either dialog needs no action.
     */
    @Override
    public void onDialogCancelled(String dialogTag, Bundle args) {

    }

    /**
     * Dismissal needs no action.
     */
    @Override
    public void onDismiss() {

    }

    /********************************************************************************
     * OnDialogEventListener
     ********************************************************************************/

    @Override
    public void onSetButton() {

        // データ再読み込み
        getLoaderManager().restartLoader(LOADER_ID_LOAD_CONTACT_DATA, null, this);

        // コンタクトデータが変更された
        mListener.onDataChanged(true, contact.getContactId());
    }

    /**
     * Like onSetButton: reload the shown contact, then report its contact id with saveSettings
     * true.
     */
    @Override
    public void onDelButton() {

        // データ再読み込み
        getLoaderManager().restartLoader(LOADER_ID_LOAD_CONTACT_DATA, null, this);

        // コンタクトデータが変更された
        mListener.onDataChanged(true, contact.getContactId());
    }

    /**
     * Cancelling the editor leaves the data unchanged, so nothing reloads.
     */
    @Override
    public void onCancelButton() {

    }

    /********************************************************************************
     * LoaderCallbacks
     ********************************************************************************/

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        // Stays null for an id neither case handles, and that null is returned.
        AsyncTaskLoader loader = null;

        switch (id) {

            // SIPコンタクトデータ
            case LOADER_ID_LOAD_CONTACT_DATA: {

                // Shown for each load and closed in onLoadFinished or onStop.
                showProgressDialog();

                Bundle args2 = getArguments();

                // The source is chosen in this order: a "uri" argument, else contact_id when
                // bizcard_id is empty, else bizcard_id.
                String contactId = args2.getString("contact_id");
                String bizcardId = args2.getString("bizcard_id");
                String uriString = args2.getString("uri");
                Uri uri = null;
                if (uriString != null) {
                    uri = Uri.parse(uriString);
                }

                // CursorLoader queries the given content uri with default projection, selection
                // and order.
                if (uri != null) {
                    // URIが指定されているとき
                    loader = new CursorLoader(parent, uri, null, null, null, null);

                } else if (TextUtils.isEmpty(bizcardId)) {
                    // 電話編集では無い場合
                    loader = new MotTaskLoader<Cursor>(parent) {

                        @Override
                        public Cursor loadInBackground() {

                            // Bound selection: contactId goes in as an argument, not into the SQL
                            // text.
                            String condition = "contact_id" + "=?";
                            String[] conditionArgs = new String[] { contactId };
                            return MotDBUtils.getSharedContactListCursor(condition, conditionArgs);
                        }
                    };

                } else {
                    // Cloud電話編集の場合
                    loader = new MotTaskLoader<Cursor>(parent) {

                        @Override
                        public Cursor loadInBackground() {

                            String condition = "bizcard_id" + "=?";
                            String[] conditionArgs = new String[] { bizcardId };
                            // Sorts by key_index, then by sort_key, falling back to display_name
                            // where sort_key is null, in localized order; two rows with equal
                            // key_index and no sort_key sort by display name.
                            String sortOrder = new StringBuilder()
                                    .append("key_index")
                                    .append(", COALESCE(").append("sort_key")
                                    .append(",").append("display_name")
                                    .append(") COLLATE LOCALIZED ASC")
                                    .toString();

                            return MotDBUtils.getSharedContactListCursor(condition, conditionArgs,
                                                                         sortOrder);
                        }
                    };
                }

            } break;

            // SIPコンタクトデータ削除(Cloud)
            case LOADER_ID_DELETE_ALL: {

                // The delete has its own progress dialog, closed in onLoadFinished.
                showProgressDialog();

                loader = new MotTaskLoader<String>(parent) {

                    @Override
                    public String loadInBackground() {

                        // Deletes using the contact being shown; the returned string becomes the
                        // toast text.
                        return CloudUtility.deleteBizcardContact(parent, contact);
                    }
                };
            } break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {

        // The contact case closes the dialog a second time.
        closeProgressDialog();

        switch (loader.getId()) {

            case LOADER_ID_LOAD_CONTACT_DATA: {
                closeProgressDialog();

                if (data instanceof Cursor) {
                    Cursor cursor = (Cursor) data;

                    // With no rows the list is left as it was and the screen pops itself through
                    // MSG_BACK.
                    if (cursor.getCount() > 0) {

                        // Clearing the name makes showContactInfo treat the first row as the
                        // header row again.
                        displayName.setText(null);
                        shownList.clear();

                        if (cursor.moveToFirst()) {

                            do {
                                // パース
                                SharedContactData contact = new SharedContactData(cursor);
                                showContactInfo(contact);

                            } while (cursor.moveToNext());
                        }

                        // The adapter holds shownList, so this redraws the rebuilt list.
                        adapter.notifyDataSetChanged();

                    } else {

                        handler.sendMessage(handler.obtainMessage(MSG_BACK));
                    }

                    // CursorLoader manages its own cursor, so only cursors from the task loaders
                    // are closed here.
                    if (! ((Object) loader instanceof CursorLoader)) {
                        cursor.close();
                    }
                }
            } break;

            case LOADER_ID_DELETE_ALL: {

                // A non-string result shows no toast; the listener call and the back navigation
                // run either way.
                if (data instanceof String) {

                    Toast.makeText(parent, (String) data, Toast.LENGTH_LONG).show();
                }

                // コンタクトデータが変更された
                mListener.onDataChanged(true, contact.getContactId());

                // 前画面に戻る
                handler.sendMessage(handler.obtainMessage(MSG_BACK));
            } break;
        }
    }

    /**
     * Nothing keeps a loader's data, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

}
