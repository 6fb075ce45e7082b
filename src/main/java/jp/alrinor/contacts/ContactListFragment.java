/*
 * Shows the device's contacts as one scrolling list in which heading cells split the contacts by
 * key, next to a side index of those headings, with search, a group filter and menus to add, call,
 * message, delete and export contacts. A background loader gets cursors from getDataCursors, joins
 * them with group-membership rows when a group is chosen, and flattens the result into heading and
 * contact entries plus index entries that point at heading positions. onLoadFinished copies those
 * lists into shownList and shownKeyList, which back the two adapters. Deleting and exporting run
 * as two more loaders, started from dialog callbacks and finished in onLoadFinished. The static
 * KEYDATA_LIST cache of heading cells is cleared in onStart and refilled by the next load.
 */
package jp.alrinor.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import jp.dorleria.popupmenu.ActionItem;
import jp.dorleria.popupmenu.QuickAction;
import jp.alrinor.AlriNor;
import jp.alrinor.MotTaskLoader;
import jp.alrinor.PhoneUtils;
import jp.alrinor.Utility;
import jp.alrinor.data.ContactData;
import jp.alrinor.data.GroupData;
import jp.alrinor.data.SimpleContactData;
import jp.alrinor.data.SortableData;
import jp.alrinor.data.StringCellData;
import jp.alrinor.listener.ContactDataChangedListener;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.ui.AlertDialogFragment;
import jp.alrinor.ui.BaseFragment;
import jp.alrinor.worker.ContactPhotoLoader;
import jp.dranorel.FileUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.provider.DBOpenHelper;
import jp.dranorel.sipua.ui.PopMenuWindow;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * Acts as the callback target of all three loaders, of the dialogs it shows (by tag), and of
 * contact change notifications. The loader ids, the dialog tags and the Bundle keys below tie
 * these paths together, so a change to one of them must be made wherever it is read.
 */
public class ContactListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>,
        AlertDialogFragment.Callbacks, ContactDataChangedListener {
    /**
     * Tags given to show() and compared in onDialogClicked to route each dialog's result. Each tag
     * must differ from the others, or one dialog's answer would run another's branch.
     */
    private static final String DIALOG_DELETE = "delete";
    private static final String DIALOG_GROUP_SELECT = "groupSelect";
    private static final String DIALOG_GROUP_CREATE = "groupCreate";
    private static final String DIALOG_EXPORT = "export";

    /**
     * Ids shared by onCreateLoader, onLoadFinished and the restart and destroy calls. onStop
     * destroys the LOADDATA and DELETE loaders, but the EXPORT loader is destroyed only when it
     * finishes or is cancelled, so an export keeps running while the fragment is stopped.
     */
    private static final int LOADER_ID_LOADDATA = 3;
    private static final int LOADER_ID_DELETE = 4;
    private static final int LOADER_ID_EXPORT = 5;

    private static final String ARG_SEARCHSTRING = "searchStr";
    /**
     * ARG_CONTACT carries the Serializable SimpleContactData from the delete confirmation into the
     * delete loader. ARG_SHOW_PROGRESS makes onCreateLoader show the progress dialog before a data
     * load. A load started with null params, such as the one after a sync, shows no dialog.
     */
    private static final String ARG_CONTACT = "contact";
    private static final String ARG_SHOW_PROGRESS = "showProgress";

    /**
     * Key under which onActivityResult stores the document URI returned by the create-document
     * picker. The export loader reads it back only in SAF mode, to copy the finished temp file to
     * that URI.
     */
    private static final String EXTRA_EXPORT_FILE_URI = "exportFileUri";

    /**
     * Colours and backgrounds for heading cells (KEY) and contact cells (CONTACT), read once in
     * the static block. ViewHolder.setStringCell and setContact apply them, so every list cell is
     * restyled each time it is bound.
     */
    private static final int COLOR_FG_KEY;
    private static final int RESOURCE_BG_KEY;
    private static final int COLOR_FG_CONTACT;
    private static final int RESOURCE_BG_CONTACT;

    private static final Bitmap PHOTO_DEFAULT;

    /**
     * Request codes handed to checkPermissions. Of these, onRequestPermissionsResult acts only on
     * REQUEST_READ_PERMISSION. After the permission is granted for any of the others, the user has
     * to repeat the action.
     */
    private static final int REQUEST_READ_PERMISSION = 1;
    private static final int REQUEST_WRITE_PERMISSION = 2;
    private static final int REQUEST_STORAGE_PERMISSION = 3;
    private static final int REQUEST_SHOW_GROUP_PERMISSION = 4;

    /**
     * Request code for the ACTION_CREATE_DOCUMENT picker started in SAF export mode, matched in
     * onActivityResult.
     */
    private static final int REQUEST_GET_FILE_FOR_EXPORT = 10;

    /**
     * Static cache of heading cells keyed by key-tab index, so every instance of this fragment
     * shares it. makeData fills it on a loader thread when it is empty, and onStart clears it, so
     * the next load rebuilds it from MotDBUtils.getKeyList.
     */
    private static final SparseArray<StringCellData> KEYDATA_LIST;

    /**
     * Base folder for non-SAF exports. It is assigned only in the menu's onPrepareMenu, when not
     * in SAF mode and a storage path exists. getExportDir builds each timestamped export folder
     * under it.
     */
    private File EXPORT_DIR;

    /**
     * -1 is the value this fragment uses for "all contacts" whenever it resets the filter, and -2
     * makes getDataCursors and the joins keep contacts that have no group-membership row. Any
     * other id is matched against the membership rows. The name is used only for the title.
     */
    private long selectedGroupId;
    private String selectedGroupName;

    private ContactListAdapter contactAdapter;
    private KeyListAdapter keyListAdapter;

    /**
     * Lists owned by the fragment and handed to the adapters by reference. Only onLoadFinished
     * replaces their contents, on the main thread, copying from the loader's own lists, so a
     * running load never changes what the adapters are showing.
     */
    private final List<Object> shownList = new ArrayList<>();
    private final List<KeyTabData> shownKeyList = new ArrayList<>();

    private ListView contactListView, keyListView;
    private EditText searchTextView;
    private ImageView searchBtn, groupSelectBtn;

    private TitleHeaderView mTitleHeader;
    private TextView mTitleView;
    private TextView mTvCurrentKeyTab;

    /**
     * Export dialog params held between starting the document picker and getting its result. If it
     * is null when the result arrives, the result is dropped. exportProgressDialog is non-null
     * only while an export loader runs, and it is set back to null when the export finishes or is
     * cancelled.
     */
    private Bundle mExportParams = null;
    private ProgressDialog exportProgressDialog = null;

    static {
        // Runs once per process, when the class loads. It reads the theme from
        // GlobalParam.getThemeId() through the application context, so a later change of theme
        // does not reach these final fields until the process restarts. Attributes missing from
        // the theme fall back to Color.TRANSPARENT.
        Context context = DranoRelApp.getInstance();
        TypedArray ta = context.obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
        COLOR_FG_KEY = ta.getColor(158, Color.TRANSPARENT);
        RESOURCE_BG_KEY = ta.getResourceId(157, Color.TRANSPARENT);
        COLOR_FG_CONTACT = ta.getColor(151, Color.TRANSPARENT);
        RESOURCE_BG_CONTACT = ta.getResourceId(150, Color.TRANSPARENT);

        PHOTO_DEFAULT = BitmapFactory.decodeResource(context.getResources(), jp.dranorel.R.drawable.user_stub);
        // The TypedArray is recycled only after all four values have been read. Reading from it
        // after recycle would fail.
        ta.recycle();

        // Created empty here. makeData fills it on the first load after each clear.
        KEYDATA_LIST = new SparseArray<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // root must be set here before onActivityCreated looks up the child views.
        // setHasOptionsMenu lets the fragment take part in the host's options menu.
        root = inflater.inflate(jp.dranorel.R.layout.fragment_contactlist, container, false);
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up after the activity is created because the adapters below need
        // parent as their Context.
        searchTextView = (EditText) root.findViewById(jp.dranorel.R.id.searchText);
        searchBtn = (ImageView) root.findViewById(jp.dranorel.R.id.searchButton);
        groupSelectBtn = (ImageView) root.findViewById(jp.dranorel.R.id.functionBtn);
        keyListView = (ListView) root.findViewById(jp.dranorel.R.id.keytabList);
        contactListView = (ListView) root.findViewById(jp.dranorel.R.id.contactList);
        mTvCurrentKeyTab = (TextView) root.findViewById(jp.dranorel.R.id.tvCurrentKeyTab);

        // Each new view starts on the all-contacts filter. The chosen group is not saved in
        // savedInstanceState, so it is lost when the fragment is recreated.
        selectedGroupId = -1;
        selectedGroupName = getString(jp.dranorel.R.string.group_name_allcontacts);

        groupSelectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The group picker opens only when checkPermissions returns true. Setting the
                // target fragment makes the dialog report back through onDialogClicked under
                // DIALOG_GROUP_SELECT, where "groupId" and "groupName" are read from the params.
                if (checkPermissions(PermissionUtils.getContactRequiredPermissions(), jp.dranorel.R.string.permission_rationale_contacts,
                        REQUEST_SHOW_GROUP_PERMISSION)) {
                    GroupSelectDialog.Builder builder = new GroupSelectDialog.Builder();
                    builder.setTargetFragment(ContactListFragment.this, 0);
                    builder.setSelectedGroupId(selectedGroupId);
                    builder.create().show(getFragmentManager(), DIALOG_GROUP_SELECT);
                }
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Running a search always resets the group filter to all contacts, because
                // getDataCursors ignores the group whenever the search text is not empty. With
                // empty text the same tap reloads the full list. The load shows progress, and then
                // search mode ends: the keyboard is hidden and the tabs come back if the text is
                // empty.
                selectedGroupId = -1;
                selectedGroupName = getString(jp.dranorel.R.string.group_name_allcontacts);

                Bundle params = new Bundle();
                params.putBoolean(ARG_SHOW_PROGRESS, true);
                reloadContactData(params);
                setSearchMode(false);
            }
        });
        searchBtn.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press clears the text and then goes through the normal click path, which
                // gives a full reload of all contacts and leaves search mode.
                searchTextView.setText("");
                v.performClick();
                return true;
            }
        });

        searchTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus drives search mode. Gaining focus disables the host's tabs and shows the
                // keyboard, and losing it hides the keyboard.
                setSearchMode(hasFocus);
            }
        });

        searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME Done action is routed through the search button, so it gets the same
                // filter reset and reload. Other actions return false, so the editor keeps its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchBtn.performClick();
                    return true;
                }
                return false;
            }

        });
        // Both adapters wrap the fragment's shared lists, so filling those lists and calling
        // notifyDataSetChanged in onLoadFinished is enough to redraw.
        contactAdapter =
                new ContactListAdapter(parent, jp.dranorel.R.layout.contactlist_cell, shownList);
        contactListView.setAdapter(contactAdapter);

        keyListAdapter =
                new KeyListAdapter(parent, jp.dranorel.R.layout.tab_contact_key, shownKeyList);
        keyListView.setAdapter(keyListAdapter);

        mTitleHeader = (TitleHeaderView) root.findViewById(jp.dranorel.R.id.header);
        if (null != mTitleHeader) {
            mTitleHeader.createPopupMenu(parent, jp.dranorel.R.menu.contacts, new PopMenuWindow.PopMenuListener() {

                public void onPrepareMenu() {
                    // onPrepareMenu runs before the menu is shown. In SAF mode, export is always
                    // offered because the file goes through a document URI. Otherwise it is
                    // offered only when a storage directory exists, and preparing the menu also
                    // creates the Contacts folder and sets EXPORT_DIR. If EXPORT_DIR has not been
                    // set, opening the menu is what sets it.
                    if (MotSettings.USE_SAF) {
                        mTitleHeader.setMenuVisible(jp.dranorel.R.id.menu_export, true);
                    } else {
                        if (FileUtils.getStorageDirPath() != null) {
                            EXPORT_DIR = new File(FileUtils.getStorageDirPath(), "Contacts");
                            if (!EXPORT_DIR.isDirectory()) {
                                EXPORT_DIR.mkdirs();
                            }
                            mTitleHeader.setMenuVisible(jp.dranorel.R.id.menu_export, true);
                        } else {
                            mTitleHeader.setMenuVisible(jp.dranorel.R.id.menu_export, false);
                        }
                    }
                }

                public void onMenuClicked(int id) {
                    switch (id) {
                        case jp.dranorel.R.id.menu_add_contact:
                            // Adds a contact through ACTION_INSERT and passes the current group id
                            // as the "groupId" extra. When the setting rules out other apps, the
                            // intent is made explicit for ContactEditActivity. Otherwise any app
                            // that handles the contacts type may open it.
                            Intent intent = new Intent(Intent.ACTION_INSERT);
                            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            intent.putExtra("groupId", selectedGroupId);

                            if (!MotSettings.Contact.useOtherAppForEditContact()) {
                                intent.setClass(parent, ContactEditActivity.class);
                            }
                            startActivity(intent);
                            break;

                        case jp.dranorel.R.id.menu_add_group:
                            // Creating a group needs WRITE_CONTACTS. The dialog is told the
                            // current group and that it is in create mode.
                            if (checkPermissions(new String[] { Manifest.permission.WRITE_CONTACTS }, jp.dranorel.R.string.permission_rationale_contacts,
                                    REQUEST_WRITE_PERMISSION)) {
                                GroupEditDialog.Builder builder = new GroupEditDialog.Builder();
                                builder.setTitle(jp.dranorel.R.string.menu_create_group);
                                builder.setSelectedGroup(selectedGroupId);
                                builder.setCreateGroupFlg(true);
                                builder.create().show(getFragmentManager(), DIALOG_GROUP_CREATE);
                            }
                            break;

                        case jp.dranorel.R.id.menu_export:
                            // The SAF and non-SAF branches build the same export dialog. The SAF
                            // branch skips the storage permission check because the file is
                            // written through the URI the user picks. The dialog gets the current
                            // group and search text. Note that the export loader itself reads the
                            // search text again from searchTextView when it runs.
                            if (MotSettings.USE_SAF) {
                                ExportContactDialog.Builder builder = new ExportContactDialog.Builder();
                                builder.setTargetFragment(ContactListFragment.this, 0);
                                builder.setTitle(jp.dranorel.R.string.menu_export);
                                builder.setSelectedGroup(selectedGroupId, selectedGroupName);
                                builder.setSearchStr(searchTextView.getText().toString());
                                builder.create().show(getFragmentManager(), DIALOG_EXPORT);
                            } else if (checkPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    jp.dranorel.R.string.permission_rationale_storage_export_contacts, REQUEST_STORAGE_PERMISSION)) {
                                ExportContactDialog.Builder builder = new ExportContactDialog.Builder();
                                builder.setTargetFragment(ContactListFragment.this, 0);
                                builder.setTitle(jp.dranorel.R.string.menu_export);
                                builder.setSelectedGroup(selectedGroupId, selectedGroupName);
                                builder.setSearchStr(searchTextView.getText().toString());
                                builder.create().show(getFragmentManager(), DIALOG_EXPORT);
                            }

                            break;

                        case jp.dranorel.R.id.menu_reload:
                            // Syncing needs the contacts permissions. A successful sync reloads
                            // the list through syncContacts' callback.
                            if (checkPermissions(PermissionUtils.getContactRequiredPermissions(), jp.dranorel.R.string.permission_rationale_contacts,
                                    REQUEST_READ_PERMISSION)) {
                                syncContacts();
                            }
                            break;
                    }
                }
            });

            mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The left header button opens the launcher activity and closes the host
                    // activity.
                    startActivity(DranoRelApp.createLauncherActivityIntent());
                    getActivity().finish();
                }
            });

            // For one phone type the title field is hidden. Otherwise the version label shows "Ver
            // " followed by the version name, and only when both the view and a non-empty name
            // exist.
            if (PhoneUtils.isPhoneType(PhoneUtils.Type.GRANDSTREAM)) {
                View llTitleField = root.findViewById(jp.dranorel.R.id.llTitleField);
                if (null != llTitleField) {
                    llTitleField.setVisibility(View.GONE);
                }
            } else {
                TextView tvVersion = (TextView) root.findViewById(jp.dranorel.R.id.tvVersion);
                String versionName = DranoRelApp.getVersionName();
                if (null != tvVersion && !TextUtils.isEmpty(versionName)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Ver ");
                    sb.append(versionName);
                    tvVersion.setText(sb.toString());
                }
            }

            // mTitleView is assigned only inside this branch. onLoadFinished sets the list title
            // on it.
            mTitleView = (TextView) root.findViewById(com.amalgam.R.id.title);
        }
    }

    /**
     * Entering search mode disables the host's tabs (only when the host is an AlriNor), focuses
     * the box and asks for the soft keyboard. Leaving clears focus and hides the keyboard, but
     * re-enables the tabs only when the text is empty. The tabs therefore stay disabled while a
     * search term is still shown, until the term is cleared.
     */
    private void setSearchMode(boolean searchMode) {
        if (searchMode) {
            if (parent instanceof AlriNor) {
                ((AlriNor) parent).setEnableTabs(false);
            }
            searchTextView.requestFocus();
            ((InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                    searchTextView, InputMethodManager.SHOW_IMPLICIT);
        } else {
            searchTextView.clearFocus();
            ((InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(searchTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            if (searchTextView.length() <= 0 && parent instanceof AlriNor) {
                ((AlriNor) parent).setEnableTabs(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the heading cache here makes the next load re-read the headings from the
        // database, so changes made while the fragment was stopped show up.
        KEYDATA_LIST.clear();

        // The return value is ignored. The list loads in onResume regardless, and a grant that
        // arrives later triggers a sync through onRequestPermissionsResult.
        checkPermissions(PermissionUtils.getContactRequiredPermissions(), jp.dranorel.R.string.permission_rationale_contacts, REQUEST_READ_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the read request leads anywhere. When all the requested permissions are granted, a
        // sync runs and its success callback reloads the list.
        if (requestCode == REQUEST_READ_PERMISSION) {
            if (PermissionUtils.isAllGranted(permissions)) {
                syncContacts();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // インテントで指定されたVCARDを読み込む
        Intent intent = parent.getIntent();
        if ("text/x-vcard".equals(intent.getType())) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(intent.getData().getPath()), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                String ln;

                while ((ln = br.readLine()) != null) {
                    sb.append(ln);
                }

            } catch (Exception e) {
                Utility.Log.e(getClass(), "Import VCARD: " + e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        // onStop destroys this loader, so after each stop and resume initLoader creates a fresh
        // one with progress shown. If the loader still exists, for example on a resume without a
        // stop, initLoader reuses it without calling onCreateLoader, and no dialog appears.
        Bundle params = new Bundle();
        params.putBoolean(ARG_SHOW_PROGRESS, true);
        getLoaderManager().initLoader(LOADER_ID_LOADDATA, params, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the data and delete loaders are torn down here. The export loader and its progress
        // dialog are left alone so the export can complete.
        closeProgressDialog();
        getLoaderManager().destroyLoader(LOADER_ID_LOADDATA);
        getLoaderManager().destroyLoader(LOADER_ID_DELETE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, including a cancelled picker, are ignored. In that case
        // mExportParams keeps its last value until the next export dialog overwrites it.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case REQUEST_GET_FILE_FOR_EXPORT:
                // A missing Intent means there is no target URI, so a failure toast is shown. A
                // null mExportParams means no export is pending on this fragment, so the result is
                // dropped without a message. Otherwise the chosen URI is added to the saved dialog
                // params and the export loader restarts with them.
                if (null == data) {
                    DranoRelApp.showCustomToast(getString(jp.dranorel.R.string.export_msg_failed_to_create_file), Toast.LENGTH_LONG);
                    return;
                }
                if (null == mExportParams) {
                    return;
                }
                mExportParams.putString(EXTRA_EXPORT_FILE_URI, data.getDataString());
                getLoaderManager().restartLoader(LOADER_ID_EXPORT, mExportParams, ContactListFragment.this);
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up events are handled. Back first filters out the long-press case reported by
        // GlobalParam. It then clears an active search (text present or box focused) by clicking
        // the search button, which reloads all contacts, and consumes the event. Otherwise it
        // falls through to super.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (GlobalParam.isIgnoreBackKeyLongPressEvent(event)) {
                        return true;
                    }
                    if (searchTextView.length() > 0 || searchTextView.isFocused()) {
                        searchTextView.setText("");
                        searchBtn.performClick();
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_POUND:
                case KeyEvent.KEYCODE_STAR:
                    // Dial-pad keys pressed while the box is unfocused start a search. If
                    // dialPadMap has the key code, its character replaces the text and the cursor
                    // moves to the end. A key without a mapping, such as SEARCH if it is not in
                    // the map, only focuses the box. Focusing enters search mode through the focus
                    // listener. When the box is already focused, false is returned without calling
                    // super.
                    if (!searchTextView.isFocused()) {
                        if (PhoneUtils.dialPadMap.indexOfKey(event.getKeyCode()) >= 0) {
                            char c = PhoneUtils.dialPadMap.get(event.getKeyCode());
                            searchTextView.setText(String.valueOf(c));
                            searchTextView.setSelection(searchTextView.getText().length());
                        }
                        searchTextView.requestFocus();
                        return true;
                    }
                    return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void syncContacts() {
        // The sync runs asynchronously. On success the list reloads with null params, so no
        // progress dialog is shown. On failure only a toast appears and the list stays as it was.
        MotDBUtils.syncContactsAsync(new ResultListener<Void>() {
            @Override
            public void onResultsSucceded(Void r) {
                reloadContactData(null);
            }

            @Override
            public void onResultsFail(Exception e) {
                DranoRelApp.showCustomToast("failed to reload", Toast.LENGTH_LONG);
            }
        }, parent, true);
    }

    @Override
    public void onDialogClicked(String tag, Bundle params, int which, boolean cancelled) {
        // The group dialog's callback always applies the returned group id and name and reloads
        // with progress. The value of which is not checked on this path.
        if (DIALOG_GROUP_SELECT.equals(tag)) {
            selectedGroupId = params.getLong("groupId");
            selectedGroupName = params.getString("groupName");
            Bundle loaderParams = new Bundle();
            loaderParams.putBoolean(ARG_SHOW_PROGRESS, true);
            reloadContactData(loaderParams);
        } else if (DIALOG_DELETE.equals(tag)) {
            // Only the positive button deletes. The dialog params, which carry ARG_CONTACT, become
            // the delete loader's args.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                getLoaderManager().restartLoader(LOADER_ID_DELETE, params, this);
            }
        } else if (DIALOG_EXPORT.equals(tag)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (MotSettings.USE_SAF) {
                    // In SAF mode the params wait in mExportParams while the user picks a
                    // destination. The export loader starts later from onActivityResult with the
                    // URI added. Outside SAF mode it starts right away.
                    mExportParams = params;
                    String fileName = null, mimetype = null;
                    File tmpFile;

                    ExportContactDialog.ExportType exportType
                            = ExportContactDialog.ExportType.fromOrdinal(params.getInt("type"));
                    // The two CSV types give a "csv" suffix and text/csv. Every other type gives
                    // "vcf" and text/x-vcard. The temp file is used here only to suggest a file
                    // name to the picker, and the loader writes its own temp file later.
                    switch (exportType) {
                        case CSV:
                        case CSV_FOR_OUTLOOK:
                            fileName = "csv";
                            mimetype = "text/csv";
                            break;
                        default:
                            fileName = "vcf";
                            mimetype = "text/x-vcard";
                            break;
                    }
                    tmpFile = FileUtils.getTmpFile(FileUtils.getInnerCacheDir(), fileName);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(mimetype);
                    intent.putExtra(Intent.EXTRA_TITLE, tmpFile.getName());
                    startActivityForResult(intent, REQUEST_GET_FILE_FOR_EXPORT);
                } else {
                    getLoaderManager().restartLoader(LOADER_ID_EXPORT, params, this);
                }
            }
        }
    }

    @Override
    public void onDialogCancelled(String tag, Bundle params) {
    }

    @Override
    public void onDataChanged(boolean selfChange, String uri) {
        // Marks the data loader's content as changed, which makes a started loader reload with the
        // search and group it captured when it was created.
        getLoaderManager().getLoader(LOADER_ID_LOADDATA).onContentChanged();
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Loader<Object> loader = null;

        switch (id) {
            case LOADER_ID_LOADDATA:
                // Progress appears only when the flag is present and true. The search text and
                // group id are copied into the loader now, so later edits to the box do not affect
                // this load.
                if (args != null && args.containsKey(ARG_SHOW_PROGRESS) && args.getBoolean(ARG_SHOW_PROGRESS)) {
                    showProgressDialog();
                }
                String searchStr = searchTextView.getText().toString();
                loader = new LoadDataTaskLoader(this, searchStr, selectedGroupId);
                break;

            case LOADER_ID_DELETE:
                // The delete loader always shows progress. It builds a lookup URI from the
                // contact's lookup key, deletes through the ContentResolver and, only when at
                // least one row was removed, also removes the contact from the app's own database.
                showProgressDialog();
                loader = new MotTaskLoader<Object>(parent) {

                    @Override
                    public Object loadInBackground() {
                        SimpleContactData contact = (SimpleContactData) args.getSerializable(ARG_CONTACT);
                        // 指定したIDの連絡先を削除
                        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, Uri.encode(contact.getLookupKey()));
                        // The failure message, filled with the delete command name, is the
                        // default. It is replaced only on success, so the toast reports the
                        // outcome either way.
                        String result = getString(jp.dranorel.R.string.msg_failed_to_operate_contact, getString(jp.dranorel.R.string.cmd_delete));
                        if (parent.getContentResolver().delete(contactUri, null, null) > 0) {
                            // 成功した場合
                            MotDBUtils.deleteContact(contact.getLookupKey());
                            result = getString(jp.dranorel.R.string.msg_delete_done);
                        }

                        return result;
                    }
                };
                break;

            case LOADER_ID_EXPORT:
                // The progress dialog is created only when none exists, so restarting an export
                // while one runs reuses the same dialog. It is a horizontal bar starting at 0.
                // Cancelling it with Back destroys the export loader, and touches outside it are
                // ignored.
                if (null == exportProgressDialog) {
                    exportProgressDialog = new ProgressDialog(getActivity());
                    exportProgressDialog.setMessage(getString(jp.dranorel.R.string.msg_progress_export));
                    exportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    exportProgressDialog.setIndeterminate(false);
                    exportProgressDialog.setProgress(0);
                    exportProgressDialog.setCanceledOnTouchOutside(false);
                    exportProgressDialog.setCancelable(true);
                    exportProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            getLoaderManager().destroyLoader(LOADER_ID_EXPORT);
                        }
                    });
                    exportProgressDialog.show();
                }
                loader = new MotTaskLoader<Object>(parent) {

                    @Override
                    public Object loadInBackground() {
                        // The group id defaults to -1 when the dialog did not supply one. The type
                        // is rebuilt from its ordinal. charCode is used as the charset name for
                        // every writer below, and "SJIS" also switches line endings.
                        long groupId = args.getLong("groupId", -1);
                        ExportContactDialog.ExportType exportType
                                = ExportContactDialog.ExportType.fromOrdinal(args.getInt("type"));
                        String charCode = args.getString("charCode");
                        String search = searchTextView.getText().toString();

                        Cursor[] cursors = getDataCursors(parent, groupId, search);
                        // A null contacts cursor ends the export with a null result, so no toast
                        // is shown. An empty one gives the no-contact message. Each early return
                        // closes whichever cursors were opened.
                        if (cursors[0] == null) {
                            if (cursors[1] != null) {
                                cursors[1].close();
                            }
                            return null;
                        } else if (cursors[0].getCount() <= 0) {
                            cursors[0].close();
                            if (cursors[1] != null) {
                                cursors[1].close();
                            }
                            return getString(jp.dranorel.R.string.msg_no_contact);
                        }

                        ContactData contact;
                        List<ContactData> contactList = new ArrayList<>();
                        // The largest number of phones, emails, postal addresses, relations,
                        // websites and events found in any exported contact. These maxima are
                        // computed only for the plain CSV type and are passed to createCSV and
                        // createCSVHeader so each row and the header are built from the same
                        // counts. For example, contacts with 1, 3 and 2 phones give longPhoneCount
                        // 3.
                        int longPhoneCount = 0, longEmailCount = 0, longPostalCount = 0,
                                longRelationCount = 0, longWebsiteCount = 0, longEventCount = 0;

                        // Single-cursor path, used for all contacts, favourites and searches.
                        // Every row becomes a ContactData, with a cancel check before each row and
                        // one progress step after it.
                        if (cursors[1] == null) {
                            if (cursors[0] != null) {
                                exportProgressDialog.setMax(cursors[0].getCount());
                                if (cursors[0].moveToFirst()) {
                                    int progressCount = 0;
                                    do {
                                        if (isCanceled()) {
                                            if (null != cursors[0]) {
                                                cursors[0].close();
                                            }
                                            if (null != cursors[1]) {
                                                cursors[1].close();
                                            }
                                            return getString(jp.dranorel.R.string.msg_export_cancelled);
                                        }

                                        long contactId = cursors[0].getLong(cursors[0].getColumnIndexOrThrow(ContactsContract.Data._ID));
                                        String lookupKey = cursors[0].getString(cursors[0].getColumnIndexOrThrow("lookup"));
                                        contact = new ContactData(parent, contactId, lookupKey);
                                        contactList.add(contact);

                                        if (exportType == ExportContactDialog.ExportType.CSV) {
                                            {
                                                int count = contact.getPhoneList().size();
                                                if (count > longPhoneCount) {
                                                    longPhoneCount = count;
                                                }
                                            }
                                            {
                                                int count = contact.getEmailList().size();
                                                if (count > longEmailCount) {
                                                    longEmailCount = count;
                                                }
                                            }
                                            {
                                                int count = contact.getPostalList().size();
                                                if (count > longPostalCount) {
                                                    longPostalCount = count;
                                                }
                                            }
                                            {
                                                int count = contact.getRelationList().size();
                                                if (count > longRelationCount) {
                                                    longRelationCount = count;
                                                }
                                            }
                                            {
                                                int count = contact.getWebsiteList().size();
                                                if (count > longWebsiteCount) {
                                                    longWebsiteCount = count;
                                                }
                                            }
                                            {
                                                // A birthday is taken out of the event count. A
                                                // contact with three events, one of them a birthday,
                                                // counts as 2.
                                                int count = contact.getEventList().size();
                                                // ここで誕生日はカウントしない
                                                if (null != contact.getBirthday()) {
                                                    count--;
                                                }
                                                if (count > longEventCount) {
                                                    longEventCount = count;
                                                }
                                            }
                                        }
                                        exportProgressDialog.setProgress(++progressCount);
                                    } while (cursors[0].moveToNext());
                                }
                            }
                        } else {
                            // Join path. For a specific group, the expected count is the number of
                            // membership rows. For -2, the membership cursor, which is sorted by
                            // lookup, is scanned once and each change of key counts as one
                            // distinct contact. For example, 10 contacts and membership keys a, a,
                            // b give multiCount 2, so 8 contacts are expected. The secondary
                            // progress tracks that scan.
                            int count = 0;
                            if (groupId != -2) {
                                count = cursors[1].getCount();
                            } else {
                                exportProgressDialog.setMax(cursors[0].getCount());
                                count = cursors[0].getCount();
                                if (cursors[1].moveToFirst()) {
                                    String key = null;
                                    int multiCount = 0, progressCount = 0;
                                    do {
                                        String tmp = cursors[1].getString(cursors[1].getColumnIndexOrThrow("lookup"));
                                        if (!tmp.equals(key)) {
                                            key = tmp;
                                            multiCount++;
                                        }
                                        exportProgressDialog.setSecondaryProgress(++progressCount);
                                    } while (cursors[1].moveToNext());
                                    // The cursor goes back to its first row after the counting
                                    // scan, before it is handed to the joiner.
                                    cursors[1].moveToFirst();
                                    count = cursors[0].getCount() - multiCount;
                                }
                            }

                            // Zero expected contacts ends the export early with the no-contact
                            // message, without creating a joiner.
                            if (count == 0) {
                                if (null != cursors[0]) {
                                    cursors[0].close();
                                }
                                if (null != cursors[1]) {
                                    cursors[1].close();
                                }
                                return getString(jp.dranorel.R.string.msg_no_contact);
                            }

                            int progressCount = 0;
                            exportProgressDialog.setMax(count);
                            // CursorJoiner needs both cursors sorted ascending by the key column,
                            // which is why getDataCursors orders both by "lookup". LEFT rows are
                            // contacts with no matching membership row, and they are kept only for
                            // -2. BOTH rows are contacts in the membership cursor, and they are
                            // kept for any other id. RIGHT rows are ignored.
                            CursorJoiner joiner = new CursorJoiner(cursors[0], new String[] {"lookup"},
                                    cursors[1], new String[] {"lookup"});
                            for (CursorJoiner.Result res : joiner) {
                                if (isCanceled()) {
                                    if (null != cursors[0]) {
                                        cursors[0].close();
                                    }
                                    if (null != cursors[1]) {
                                        cursors[1].close();
                                    }
                                    return getString(jp.dranorel.R.string.msg_export_cancelled);
                                }

                                switch (res) {
                                    case LEFT:
                                        if (groupId == -2) {
                                            long contactId = cursors[0].getLong(cursors[0].getColumnIndexOrThrow(ContactsContract.Data._ID));
                                            String lookupKey = cursors[0].getString(cursors[0].getColumnIndexOrThrow("lookup"));
                                            contact = new ContactData(parent, contactId, lookupKey);
                                            contactList.add(contact);

                                            if (exportType == ExportContactDialog.ExportType.CSV) {
                                                {
                                                    count = contact.getPhoneList().size();
                                                    if (count > longPhoneCount) {
                                                        longPhoneCount = count;
                                                    }
                                                }
                                                {
                                                    count = contact.getEmailList().size();
                                                    if (count > longEmailCount) {
                                                        longEmailCount = count;
                                                    }
                                                }
                                                {
                                                    count = contact.getPostalList().size();
                                                    if (count > longPostalCount) {
                                                        longPostalCount = count;
                                                    }
                                                }
                                                {
                                                    count = contact.getRelationList().size();
                                                    if (count > longRelationCount) {
                                                        longRelationCount = count;
                                                    }
                                                }
                                                {
                                                    count = contact.getWebsiteList().size();
                                                    if (count > longWebsiteCount) {
                                                        longWebsiteCount = count;
                                                    }
                                                }
                                                {
                                                    count = contact.getEventList().size();
                                                    // ここで誕生日はカウントしない
                                                    if (null != contact.getBirthday()) {
                                                        count--;
                                                    }
                                                    if (count > longEventCount) {
                                                        longEventCount = count;
                                                    }
                                                }
                                            }
                                            exportProgressDialog.setProgress(++progressCount);
                                        }
                                        break;

                                    case BOTH:
                                        if (groupId != -2) {
                                            long contactId = cursors[0].getLong(cursors[0].getColumnIndexOrThrow(ContactsContract.Data._ID));
                                            String lookupKey = cursors[0].getString(cursors[0].getColumnIndexOrThrow("lookup"));
                                            contact = new ContactData(parent, contactId, lookupKey);
                                            contactList.add(contact);

                                            if (exportType == ExportContactDialog.ExportType.CSV) {
                                                {
                                                    count = contact.getPhoneList().size();
                                                    if (count > longPhoneCount) {
                                                        longPhoneCount = count;
                                                    }
                                                }
                                                {
                                                    count = contact.getEmailList().size();
                                                    if (count > longEmailCount) {
                                                        longEmailCount = count;
                                                    }
                                                }
                                                {
                                                    count = contact.getPostalList().size();
                                                    if (count > longPostalCount) {
                                                        longPostalCount = count;
                                                    }
                                                }
                                                {
                                                    count = contact.getRelationList().size();
                                                    if (count > longRelationCount) {
                                                        longRelationCount = count;
                                                    }
                                                }
                                                {
                                                    count = contact.getWebsiteList().size();
                                                    if (count > longWebsiteCount) {
                                                        longWebsiteCount = count;
                                                    }
                                                }
                                                {
                                                    count = contact.getEventList().size();
                                                    // ここで誕生日はカウントしない
                                                    if (null != contact.getBirthday()) {
                                                        count--;
                                                    }
                                                    if (count > longEventCount) {
                                                        longEventCount = count;
                                                    }
                                                }
                                            }
                                            exportProgressDialog.setProgress(++progressCount);
                                        }
                                        break;
                                }
                            }
                            // The maximum is reset to the number of contacts actually collected.
                            exportProgressDialog.setMax(contactList.size());
                        }

                        // The cursors are no longer needed once every ContactData has been built.
                        // They are closed before any file work starts.
                        if (null != cursors[0]) {
                            cursors[0].close();
                        }
                        if (null != cursors[1]) {
                            cursors[1].close();
                        }

                        // The timestamped folder is created before writing, whatever the type.
                        // VCARD_ONEBYONE writes one file per contact into it, and outside SAF mode
                        // the single-file types copy their result into it.
                        String exportDir = getExportDir();
                        String result;
                        BufferedWriter bw = null;
                        StringBuilder sb = new StringBuilder();
                        try {
                            for (ContactData c : contactList) {
                                // On cancel, outside SAF mode, everything in the export folder and
                                // then the folder itself is deleted, so no partial export is left.
                                // An open writer is closed before the cancelled message is
                                // returned.
                                if (isCanceled()) {
                                    if (!MotSettings.USE_SAF) {
                                        File f = new File(exportDir);
                                        if (f.isDirectory()) {
                                            File[] files = f.listFiles();
                                            for (File tmp : files) {
                                                tmp.delete();
                                            }
                                            f.delete();
                                        }
                                    }
                                    if (bw != null) {
                                        try {
                                            bw.close();
                                        } catch (IOException ignore) {
                                        }
                                    }
                                    return getString(jp.dranorel.R.string.msg_export_cancelled);
                                }
                                // Every contact's text is added to one buffer using the same
                                // per-field maxima. For VCARD_ONEBYONE the buffer is written to
                                // that contact's own file and then emptied, so it never holds more
                                // than one card.
                                sb.append(exportContact(c, exportType, charCode, new int[] {longPhoneCount, longEmailCount, longPostalCount,
                                        longRelationCount, longWebsiteCount, longEventCount}));

                                if (exportType == ExportContactDialog.ExportType.VCARD_ONEBYONE) {
                                    String fileName = getExportFile(exportDir, c);
                                    bw = new BufferedWriter(new OutputStreamWriter(
                                            new FileOutputStream(new File(exportDir, fileName)), charCode));
                                    if (sb.length() > 0) {
                                        String content = sb.toString();
                                        // With SJIS, each "\n" in the text becomes "\r\n" before
                                        // writing. Other charsets keep "\n".
                                        bw.write(charCode.equals("SJIS") ? content.replaceAll("\n", "\r\n") : content);
                                        bw.close();
                                        sb.setLength(0);
                                    }
                                }
                            }
                            String fileName = null, header = null;

                            switch (exportType) {
                                // One-by-one exports are already written at this point. The folder
                                // is passed to the media scanner and the message names the folder.
                                // The CSV types build their headers, using the field maxima for
                                // the plain type and a fixed layout for the other. VCARD has no
                                // header. fileName stays null only for a type outside these four.
                                case VCARD_ONEBYONE:
                                    MediaScannerConnection.scanFile(parent, new String[] {exportDir}, null, null);
                                    return getString(jp.dranorel.R.string.msg_save_to_file_done, exportDir);

                                case CSV:
                                    fileName = "csv";
                                    header = ContactData.createCSVHeader(parent, new int[] {longPhoneCount, longEmailCount, longPostalCount,
                                            longRelationCount, longWebsiteCount, longEventCount});
                                    break;

                                case CSV_FOR_OUTLOOK:
                                    fileName = "csv";
                                    header = ContactData.createCSVHeaderForOutlook(parent);
                                    break;

                                case VCARD:
                                    fileName = "vcf";
                                    break;
                            }

                            if (fileName != null) {
                                // The header and body go first into a temp file in the app's inner
                                // cache. Outside SAF mode that file is copied to
                                // "contacts.<suffix>" in the export folder, whose path is reported
                                // and scanned. In SAF mode it is copied to the URI the picker
                                // returned, and the message reports what copyFileToExternalStorage
                                // returns.
                                File f = FileUtils.getTmpFile(FileUtils.getInnerCacheDir(), fileName);
                                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), charCode));
                                if (header != null) {
                                    bw.write(charCode.equals("SJIS") ? header.replaceAll("\n", "\r\n") : header);
                                }
                                String content = sb.toString();
                                bw.write(charCode.equals("SJIS") ? content.replaceAll("\n", "\r\n") : content);
                                bw.close();

                                if (!MotSettings.USE_SAF) {
                                    fileName = "contacts." + fileName;
                                    File xfile = new File(exportDir, fileName);
                                    FileUtils.copyFile(f, xfile);
                                    result = xfile.getPath();
                                    MediaScannerConnection.scanFile(parent, new String[] {exportDir}, null, null);
                                } else {
                                    result = FileUtils.copyFileToExternalStorage(f, Uri.parse(args.getString(EXTRA_EXPORT_FILE_URI)));
                                }
                                result = getString(jp.dranorel.R.string.msg_save_to_file_done, result);
                            } else {
                                result = getString(jp.dranorel.R.string.msg_export_failed);
                            }
                        } catch (Exception e) {
                            // Any exception while writing or copying is logged and turns into the
                            // generic failure message. The finally block closes a writer that may
                            // still be open, and closing a BufferedWriter that is already closed
                            // has no effect.
                            LogUtils.put("CONTACT", "export failed: " + e);
                            result = getString(jp.dranorel.R.string.msg_export_failed);
                        } finally {
                            if (bw != null) {
                                try {
                                    bw.close();
                                } catch (IOException ignore) {
                                }
                            }
                        }

                        return result;
                    }

                    @Override
                    public void onCanceled(Object data) {
                        super.onCanceled(data);
                        if (data instanceof String) {
                            Toast.makeText(parent, (String) data, Toast.LENGTH_LONG).show();
                        }
                        if (null != exportProgressDialog) {
                            if (exportProgressDialog.isShowing()) {
                                exportProgressDialog.cancel();
                            }
                            exportProgressDialog = null;
                        }
                        getLoaderManager().destroyLoader(LOADER_ID_EXPORT);
                    }
                };
                break;

            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case LOADER_ID_LOADDATA:
                int count;
                // The progress dialog is closed first so it goes away whatever the result. The
                // count comes from a Cursor's row count, a List's size, or 0 for null, which is
                // what a failed query or a cancelled join returns.
                closeProgressDialog();

                if (data instanceof Cursor) {
                    Cursor cursor = (Cursor) data;
                    count = cursor.getCount();
                    cursor.close();
                } else if (data instanceof List) {
                    count = ((List<?>) data).size();
                } else {
                    count = 0;
                }

                String title;
                // With search text, the title shows the search-result label and the count.
                // Otherwise it shows the selected group's name, for example the group name
                // followed by 42.
                if (searchTextView.getText().toString().length() > 0) {
                    title = getString(jp.dranorel.R.string.title_with_list_count,
                            getString(jp.dranorel.R.string.contactlist_search_result), count);
                } else {
                    title = getString(jp.dranorel.R.string.title_with_list_count,
                            selectedGroupName, count);
                }
                parent.setTitle(title);
                mTitleView.setText(title);

                // An empty result hides the lists and shows the empty message. Otherwise fast
                // scroll is turned on only for more than 100 entries.
                if (count <= 0) {
                    root.findViewById(jp.dranorel.R.id.emptyMsg).setVisibility(View.VISIBLE);
                    root.findViewById(jp.dranorel.R.id.rlListViews).setVisibility(View.GONE);
                } else {
                    root.findViewById(jp.dranorel.R.id.emptyMsg).setVisibility(View.GONE);
                    root.findViewById(jp.dranorel.R.id.rlListViews).setVisibility(View.VISIBLE);
                    contactListView.setFastScrollEnabled(count > 100);
                }

                LoadDataTaskLoader laoders = (LoadDataTaskLoader) loader;
                // The loader's lists are copied into the adapters' lists rather than shared, so a
                // later cancelLoad that clears the loader's lists leaves the screen as it is.
                shownList.clear();
                shownList.addAll(laoders.getDataList());
                shownKeyList.clear();
                shownKeyList.addAll(laoders.getKeyList());

                contactAdapter.notifyDataSetChanged();
                keyListAdapter.notifyDataSetChanged();
                break;

            case LOADER_ID_DELETE:
                // After a delete, the result message is shown, the loader is destroyed so the next
                // delete builds a new one, and the list reloads with progress so the removed
                // contact disappears.
                closeProgressDialog();

                if (data instanceof String) {
                    Toast.makeText(parent, (String) data, Toast.LENGTH_LONG).show();
                }
                getLoaderManager().destroyLoader(LOADER_ID_DELETE);

                Bundle params = new Bundle();
                params.putBoolean(ARG_SHOW_PROGRESS, true);
                reloadContactData(params);
                break;

            case LOADER_ID_EXPORT:
                // Closes and forgets the export progress dialog, shows the result message if there
                // is one, and destroys the loader so a later export starts fresh.
                if (null != exportProgressDialog) {
                    if (exportProgressDialog.isShowing()) {
                        exportProgressDialog.cancel();
                    }
                    exportProgressDialog = null;
                }
                if (data instanceof String) {
                    Toast.makeText(parent, (String) data, Toast.LENGTH_LONG).show();
                }
                getLoaderManager().destroyLoader(LOADER_ID_EXPORT);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Returns two cursors: the contacts, plus group-membership rows that are non-null only when a
     * group filter other than all contacts and favourites applies. Callers join on the second one
     * only when it is present. Closing both is left to the caller.
     */
    private static Cursor[] getDataCursors(Context context, long groupId, String search) {
        Cursor[] cursors = new Cursor[] {null, null};

        // キーワードが指定されている場合はグループに関係なく検索テーブルから取得する
        if (!TextUtils.isEmpty(search)) {
            // A non-empty search ignores the group and matches the half-width form of the text as
            // a substring of ContactSearch.data. Each search item turned off in preferences (each
            // defaults to on) adds one placeholder and its type ordinal. For example, with
            // nickname and note off the clause ends in " AND ContactSearch.type NOT IN (?,?)". The
            // substring drops the trailing comma before ")" is added.
            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<>();
            sb.append("ContactSearch.data LIKE ?");
            args.add("%" + DranoRelApp.toHalfChar(search) + "%");
            SharedPreferences sp = MotSettings.getSharedPreferences();
            StringBuilder sbType = new StringBuilder(" AND ContactSearch.type NOT IN (");
            boolean isChecked = false;
            if (!sp.getBoolean("contact_searchItem_nickname", true)) {
                sbType.append("?,");
                isChecked = true;
                args.add(String.valueOf(DBOpenHelper.ContactSearch.Type.NICKNAME.ordinal()));
            }
            if (!sp.getBoolean("contact_searchItem_note", true)) {
                sbType.append("?,");
                isChecked = true;
                args.add(String.valueOf(DBOpenHelper.ContactSearch.Type.NOTE.ordinal()));
            }
            if (!sp.getBoolean("contact_searchItem_postal", true)) {
                sbType.append("?,");
                isChecked = true;
                args.add(String.valueOf(DBOpenHelper.ContactSearch.Type.POSTAL.ordinal()));
            }
            if (!sp.getBoolean("contact_searchItem_organization", true)) {
                sbType.append("?,");
                isChecked = true;
                args.add(String.valueOf(DBOpenHelper.ContactSearch.Type.ORGANIZATION.ordinal()));
            }
            if (isChecked) {
                String tmp = sbType.toString();
                sb.append(tmp.substring(0, tmp.length() - 1));
                sb.append(")");
            }
            cursors[0] = MotDBUtils.getContactListUsingSearchTbl(sb.toString(), args.toArray(new String[0]));
        } else {
            String selection = null;
            String[] selArgs = null;
            // Without a search, all contacts uses no selection and favourites keeps starred rows.
            // Every other id loads all contacts ordered by lookup together with membership rows,
            // also ordered by lookup, and returns early. For -2 those are all membership rows, for
            // any group, so the join can find contacts with none. For other ids they are the rows
            // whose DATA1 equals the group id.
            switch ((int) groupId) {
                case GroupData.GROUP_ID_ALL:  // すべての連絡先
                    break;
                case GroupData.GROUP_ID_FAVORITE:  // お気に入り
                    selection = ContactsContract.CommonDataKinds.StructuredName.STARRED + "=?";
                    selArgs = new String[] {"1"};
                    break;
                default:   // グループ未登録・個別グループ登録
                    // グループ所属データと突き合わせるため lookup 順で取得する
                    cursors[0] = MotDBUtils.getContactListCursor(null, null, "lookup");
                    String groupSelection;
                    String[] groupArgs;
                    if (groupId == -2) {
                        groupSelection = ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + "=?";
                        groupArgs = new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
                    } else {
                        groupSelection = ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + "=? AND "
                                + ContactsContract.CommonDataKinds.GroupMembership.DATA1 + "=?";
                        groupArgs = new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                            String.valueOf(groupId)};
                    }
                    cursors[1] = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                            groupSelection, groupArgs, "lookup");
                    return cursors;
            }
            // Ordering by key_index first lets makeData insert a heading each time the key index
            // rises, so no re-sort is needed on these paths.
            cursors[0] = MotDBUtils.getContactListCursor(selection, selArgs, "key_index,sort_key,display_name");
        }

        return cursors;
    }

    /**
     * VCARD and VCARD_ONEBYONE both call createVCard, with a flag saying whether the card goes to
     * its own file. The plain CSV type passes the field maxima. A type outside these four gives an
     * empty string.
     */
    private String exportContact(ContactData contact, ExportContactDialog.ExportType exportType, String charCode, int[] countList) {
        StringBuilder sb = new StringBuilder();

        switch (exportType) {
            case VCARD:
            case VCARD_ONEBYONE:
                sb.append(contact.createVCard(parent, exportType == ExportContactDialog.ExportType.VCARD_ONEBYONE));
                break;

            case CSV:
                sb.append(contact.createCSV(parent, countList));
                break;
            case CSV_FOR_OUTLOOK:
                sb.append(contact.createCSVforOutlook(parent));
                break;
        }

        return sb.toString();
    }

    private String getExportDir() {
        String dirPath;
        // The folder name is "export-" followed by a four-digit year, two-digit month, day, hour,
        // minute and second, with 1 added to the month because Calendar months start at 0. Two
        // exports in the same second share one folder. mkdirs' result is not checked, and the
        // absolute path is returned.
        Calendar cal = Calendar.getInstance();
        StringBuilder dirName = new StringBuilder();
        dirName.append("export-");
        dirName.append(String.format("%4d%02d%02d_%02d%02d%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
        dirName.append("/");
        File dir = new File(EXPORT_DIR, dirName.toString());
        dir.mkdirs();
        dirPath = dir.getAbsolutePath();

        return dirPath;
    }

    private String getExportFile(String dirPath, ContactData contact) {
        StringBuilder fileName = new StringBuilder();
        // Path separators in the display name become '_', so "A/B" is written as "A_B". A contact
        // without a name uses the no-name string.
        if (contact.getDisplayName() != null) {
            fileName.append(contact.getDisplayName().replace(File.separatorChar, '_'));
        } else {
            fileName.append(getString(jp.dranorel.R.string.contact_noname));
        }

        // 同じ名前の連絡先が複数個あるかもしれないので取得した連絡先名をbaseとする
        File f = new File(dirPath, fileName.toString() + ".vcf");
        // When "<name>.vcf" already exists, files named "<name>[digits].vcf" are counted and the
        // next number is added. The first duplicate of "Name" finds no bracketed files and becomes
        // "Name[1].vcf". The second finds Name[1].vcf and becomes "Name[2].vcf". The filter checks
        // that only digits sit between the first '[' after the base and the last ']'.
        if (f.isFile()) {
            final String base = fileName.toString();
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    if (name.startsWith(base + "[") && name.endsWith("].vcf")) {
                        int end = name.lastIndexOf("]");
                        if (!name.substring(base.length() + 1, end).matches("[0-9]+")) {
                            return false;
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            };

            String[] files = new File(dirPath).list(filter);
            fileName.append("[" + (files.length + 1) + "]");
        }
        fileName.append(".vcf");
        return fileName.toString();
    }

    private void reloadContactData(Bundle params) {
        // Destroying first drops the old loader and any result it has not yet delivered. The
        // restart then calls onCreateLoader, which captures the current search text and group, and
        // shows progress when params ask for it.
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.destroyLoader(LOADER_ID_LOADDATA);
        loaderManager.restartLoader(LOADER_ID_LOADDATA, params, this);
    }

    /**
     * Static, so it keeps no reference to the fragment once built. It loads from the search and
     * group it was given, and onLoadFinished reads its own two lists through the getters once
     * loading is done.
     */
    private static class LoadDataTaskLoader extends MotTaskLoader<Object> {
        private final List<Object> contactList = new ArrayList<>();
        private final List<KeyTabData> keyList = new ArrayList<>();
        private String searchStr;
        private long groupId;

        public LoadDataTaskLoader(Fragment fragment, String searchStr, long groupId) {
            super(fragment.getActivity());
            this.searchStr = searchStr;
            this.groupId = groupId;
        }

        public List<Object> getDataList() {
            return contactList;
        }

        public List<KeyTabData> getKeyList() {
            return keyList;
        }

        @Override
        public Object loadInBackground() {
            // Three outcomes: a null contacts cursor gives null. A single cursor is flattened and
            // then returned, already closed by makeData, so only its row count is used afterwards.
            // Two cursors are joined into a sorted list of contacts.
            Cursor[] cursors = getDataCursors(getContext(), groupId, searchStr);

            if (cursors[0] == null) {
                if (cursors[1] != null) {
                    cursors[1].close();
                }
                return null;
            } else if (cursors[1] == null) {
                makeData(cursors[0]);
                return cursors[0];
            } else {
                // This uses the same keep rule as the export join: LEFT rows only for -2, BOTH
                // rows for any other group. The join needs lookup order, which does not group
                // contacts by key, so the survivors are re-sorted with SortableDataComparator
                // before makeData builds the headings.
                ArrayList<SimpleContactData> displayContacts = new ArrayList<>();
                CursorJoiner joiner = new CursorJoiner(cursors[0], new String[] {"lookup"},
                        cursors[1], new String[] {"lookup"});
                for (CursorJoiner.Result res : joiner) {
                    // A cancel during the join closes both cursors and returns null, which
                    // onLoadFinished counts as 0.
                    if (isCanceled()) {
                        if (null != cursors[0]) {
                            cursors[0].close();
                        }
                        if (null != cursors[1]) {
                            cursors[1].close();
                        }
                        return null;
                    }

                    switch (res) {
                        case LEFT:
                            if (groupId == -2) {
                                displayContacts.add(new SimpleContactData(cursors[0]));
                            }
                            break;

                        case RIGHT:
                            // Nothing
                            break;

                        case BOTH:
                            if (groupId != -2) {
                                displayContacts.add(new SimpleContactData(cursors[0]));
                            }
                            break;
                    }
                }

                if (null != cursors[0]) {
                    cursors[0].close();
                }
                if (null != cursors[1]) {
                    cursors[1].close();
                }

                Collections.sort(displayContacts, new SortableData.SortableDataComparator());
                makeData(displayContacts);

                return displayContacts;
            }
        }

        /**
         * Rebuilds both lists from contacts sorted by key index. Each time the index rises above
         * the last one seen, the cached heading cell is inserted, followed by a KeyTabData holding
         * that heading's position. For example, indexes 0, 0, 2 give [H0, c1, c2, H2, c3] and
         * index positions 0 and 3. A key with no cached heading still updates the last-seen index
         * but adds no heading. The return value is the contact count, or -1 on cancel.
         */
        private int makeData(Object data) {
            contactList.clear();
            keyList.clear();

            // The heading cache is filled only when empty. It is static, so the first load after
            // onStart pays for the query and the loads after it reuse the cache.
            if (KEYDATA_LIST.size() <= 0) {
                Cursor keys = MotDBUtils.getKeyList();
                while (keys != null && keys.moveToNext()) {
                    StringCellData displayData = new StringCellData(keys);
                    KEYDATA_LIST.put(displayData.getKeyTabIndex(), displayData);
                }
                if (null != keys) {
                    keys.close();
                }
            }

            int key = -1, contactsCount = 0;
            if (data instanceof ArrayList) {
                ArrayList<?> displayContacts = (ArrayList<?>) data;
                contactsCount = displayContacts.size();
                for (Object obj : displayContacts) {
                    if (isCanceled()) {
                        return -1;
                    }
                    SimpleContactData current = (SimpleContactData) obj;
                    if (current.getKeyTabIndex() > key) {
                        key = current.getKeyTabIndex();
                        StringCellData keydata = KEYDATA_LIST.get(key);
                        if (keydata != null) {
                            contactList.add(keydata);
                            KeyTabData keyTabData = new KeyTabData(keydata, contactList.size() - 1);
                            keyList.add(keyTabData);
                        }
                    }
                    contactList.add(current);
                }
            } else if (data instanceof Cursor) {
                Cursor contacts = (Cursor) data;
                contactsCount = contacts.getCount();
                if (contacts.moveToFirst()) {
                    do {
                        if (isCanceled()) {
                            contactsCount = -1;
                            break;
                        }
                        SimpleContactData current = new SimpleContactData(contacts);
                        if (current.getKeyTabIndex() > key) {
                            key = current.getKeyTabIndex();
                            StringCellData keydata = KEYDATA_LIST.get(key);
                            if (keydata != null) {
                                contactList.add(keydata);
                                KeyTabData keyTabData = new KeyTabData(keydata, contactList.size() - 1);
                                keyList.add(keyTabData);
                            }
                        }
                        contactList.add(current);
                    } while (contacts.moveToNext());
                }
                // The cursor is closed here even though loadInBackground returns it as the result.
                contacts.close();
            }

            return contactsCount;
        }

        @Override
        public boolean cancelLoad() {
            // Clearing the lists on cancel makes sure a cancelled load never leaves half-built
            // data behind for onLoadFinished to copy.
            contactList.clear();
            keyList.clear();
            return super.cancelLoad();
        }
    }

    /**
     * Binds the mixed list of heading cells (StringCellData) and contacts (SimpleContactData).
     * isActionPick is read once from the host intent. In pick mode a tap returns the contact, and
     * the long-press menu and the call icon are left out.
     */
    private class ContactListAdapter extends ArrayAdapter<Object> {
        private int resourceId;
        private List<Object> items;
        private LayoutInflater inflater;
        private boolean isActionPick;

        public ContactListAdapter(Context context, int resourceId, List<Object> items) {
            super(context, resourceId, items);
            this.resourceId = resourceId;
            this.items = items;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            isActionPick = Intent.ACTION_PICK.equals(parent.getIntent().getAction());
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Listeners are attached only when a cell is inflated, and recycled cells keep theirs.
            // Because one recycled view may show a heading and then a contact, each setter resets
            // visibility, style and tags. Positions outside the list leave the view as it was.
            if (convertView == null) {
                // 新しいView(Cell)を生成
                convertView = inflater.inflate(this.resourceId, null);
                convertView.setOnClickListener(cellClickListener);
                if (!isActionPick) {
                    convertView.setOnLongClickListener(celLongClickListener);
                }
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position >= 0 && position < items.size()) {
                Object item = items.get(position);
                if (item instanceof StringCellData) {
                    holder.setStringCell((StringCellData) item);
                } else if (item instanceof SimpleContactData) {
                    holder.setContact((SimpleContactData) item);
                }
            }

            return convertView;
        }

        private View.OnClickListener cellClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A heading cell is recognised by the null tag that setStringCell puts on
                // displayName, and tapping it does nothing. In pick mode the contact's lookup URI
                // is returned as RESULT_OK and the host finishes, but only if READ_CONTACTS is
                // granted. Otherwise the call dialog opens.
                if (view.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (holder.displayName.getTag() == null) {
                        // null の場合はキー見出しのセル
                        return;
                    }
                    final SimpleContactData contact = (SimpleContactData) holder.displayName.getTag();

                    if (isActionPick) {
                        if (PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)) {
                            Uri uri = ContactsContract.Contacts.getLookupUri(contact.getContactId(), contact.getLookupKey());
                            Intent intent = new Intent();
                            intent.setData(uri);
                            parent.setResult(Activity.RESULT_OK, intent);
                            parent.finish();
                        }
                    } else {
                        Utility.showCallDialog(ContactListFragment.this, contact);
                    }
                }
            }

        };

        private View.OnLongClickListener celLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // A long press on a heading returns false so the event is not consumed. On a
                // contact it opens ContactCellMenu anchored to the cell. This listener is never
                // attached in pick mode.
                if (view.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (holder.displayName.getTag() == null) {
                        // null の場合はキー見出しのセル
                        return false;

                    }
                    final SimpleContactData contact = (SimpleContactData) holder.displayName.getTag();

                    ContactCellMenu menu = new ContactCellMenu(parent, view, contact, menuListener);
                    menu.show();
                }
                return true;
            }

        };

        private QuickAction.OnMenuSelectListener menuListener = new QuickAction.OnMenuSelectListener() {

            public void onSelect(QuickAction source, ActionItem item) {
                // The menu item id is the ordinal of a MenuID. SHOW opens ContactInfoFragment with
                // the lookup URI as a string. CALL opens the call dialog. Both need the contacts
                // permissions.
                if (source instanceof ContactCellMenu) {
                    final SimpleContactData contact = ((ContactCellMenu) source).getContact();
                    ContactCellMenu.MenuID menuID = ContactCellMenu.MenuID.fromOrdinal(item.getId());
                    switch (menuID) {
                        case SHOW:
                            if (checkPermissions(PermissionUtils.getContactRequiredPermissions(), jp.dranorel.R.string.permission_rationale_contacts,
                                    REQUEST_READ_PERMISSION)) {
                                ContactInfoFragment fg = new ContactInfoFragment();
                                fg.setTargetFragment(ContactListFragment.this, 0);
                                Bundle args = new Bundle();
                                Uri uri = ContactsContract.Contacts.getLookupUri(contact.getContactId(), contact.getLookupKey());
                                args.putString("uri", uri.toString());
                                Utility.showFragmentToTop(parent, fg, args);
                            }
                            break;

                        case CALL:
                            if (checkPermissions(PermissionUtils.getContactRequiredPermissions(), jp.dranorel.R.string.permission_rationale_contacts,
                                    REQUEST_READ_PERMISSION)) {
                                Utility.showCallDialog(ContactListFragment.this, contact);
                            }
                            break;

                        case DELETE:
                            // Delete needs WRITE_CONTACTS. The contact travels in the confirmation
                            // dialog's params, and a positive answer reaches onDialogClicked,
                            // which starts the delete loader with those params.
                            if (checkPermissions(new String[] { Manifest.permission.WRITE_CONTACTS },
                                    jp.dranorel.R.string.permission_rationale_contacts, REQUEST_WRITE_PERMISSION)) {
                                Bundle args = new Bundle();
                                args.putSerializable(ARG_CONTACT, contact);
                                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
                                builder.setTargetFragment(ContactListFragment.this, 0);
                                builder.setMessage(jp.dranorel.R.string.contactlist_msg_deletecontact);
                                builder.setTitle(jp.dranorel.R.string.cmd_delete);
                                builder.setPositiveText(jp.dranorel.R.string.cmd_ok);
                                builder.setNegativeText(jp.dranorel.R.string.cmd_cancel);
                                builder.setParams(args);
                                builder.create().show(getFragmentManager(), DIALOG_DELETE);
                            }
                            break;

                        case SMS:
                            // Only for a contact with at least one phone. A new thread reads the
                            // numbers whose type is mobile, work mobile, TTY/TDD or MMS, ordered
                            // by type and then number, and passes them to the SMS dialog. A null
                            // cursor shows no dialog.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    if (contact.getPhoneCount() > 0) {
                                        String[] projection = new String[] {Phone.DATA};
                                        String[] selArgs = {String.valueOf(contact.getContactId()),
                                                String.valueOf(Phone.TYPE_MOBILE), String.valueOf(Phone.TYPE_WORK_MOBILE),
                                                String.valueOf(Phone.TYPE_TTY_TDD), String.valueOf(Phone.TYPE_MMS)};
                                        Cursor cursor = parent.getContentResolver().query(Phone.CONTENT_URI, projection,
                                                Phone.CONTACT_ID + "=? AND " + Phone.TYPE + " IN (?,?,?,?)", selArgs, Phone.TYPE + "," + Phone.DATA);
                                        if (cursor != null) {
                                            ArrayList<String> smsAddressList = new ArrayList<>(cursor.getCount());
                                            if (cursor.moveToFirst()) {
                                                do {
                                                    smsAddressList.add(cursor.getString(0));
                                                } while (cursor.moveToNext());
                                            }

                                            cursor.close();
                                            Utility.showSMSDialog(ContactListFragment.this, smsAddressList);
                                        }
                                    }
                                }
                            }).start();
                            break;

                        case MAIL:
                            // On a new thread, reads all of the contact's email addresses, ordered
                            // by address, and passes them to the email dialog. An empty list is
                            // still passed on, but a null cursor shows nothing.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    String[] projection = new String[] {Email.DATA};
                                    String[] selArgs = {String.valueOf(contact.getContactId())};
                                    Cursor cursor = parent.getContentResolver().query(Email.CONTENT_URI, projection,
                                            Email.CONTACT_ID + "=?", selArgs, Email.DATA);
                                    if (cursor != null) {
                                        ArrayList<String> emailAddressList = new ArrayList<>(cursor.getCount());
                                        if (cursor.moveToFirst()) {
                                            do {
                                                emailAddressList.add(cursor.getString(0));
                                            } while (cursor.moveToNext());
                                        }

                                        cursor.close();
                                        Utility.showEmailDialog(ContactListFragment.this, emailAddressList);
                                    }
                                }
                            }).start();
                            break;
                    }
                }
            }

        };

        /**
         * Caches a cell's child views. Its tags carry the data the click listeners need: the
         * contact object on displayName, null for headings.
         */
        private class ViewHolder {
            View root;
            ImageView photo;
            ImageView callIcon;
            TextView displayName, phoneNumber;

            public ViewHolder(View v) {
                this.root = v;
                this.photo = (ImageView) v.findViewById(jp.dranorel.R.id.photo);
                this.displayName = (TextView) v.findViewById(jp.dranorel.R.id.dispName);
                this.phoneNumber = (TextView) v.findViewById(jp.dranorel.R.id.phoneNumber);
                this.callIcon = (ImageView) v.findViewById(jp.dranorel.R.id.callIcon);
            }

            /**
             * Styles the cell as a heading: heading background and colour, no photo, number or
             * call icon. The null tags are what the click listeners use to ignore headings.
             */
            public void setStringCell(StringCellData data) {
                root.setBackgroundResource(RESOURCE_BG_KEY);
                phoneNumber.setVisibility(View.GONE);
                photo.setVisibility(View.GONE);
                callIcon.setVisibility(View.GONE);
                displayName.setText(data.display);
                displayName.setTextColor(COLOR_FG_KEY);
                displayName.setTag(null);
                photo.setTag(null);
            }

            public void setContact(SimpleContactData current) {
                root.setBackgroundResource(RESOURCE_BG_CONTACT);
                callIcon.setVisibility(View.VISIBLE);
                displayName.setText(current.getDisplayName());
                // The photo is shown and loaded through ContactPhotoLoader only when the setting
                // allows it. Otherwise it is hidden.
                if (MotSettings.Contact.showContactPhoto()) {
                    photo.setVisibility(View.VISIBLE);
                    ContactPhotoLoader.getInstance().displayPhoto(current.getPhotoId(), current.getThumbnailUri(), photo, null, 0);
                } else {
                    photo.setVisibility(View.GONE);
                }

                // A number is shown only when the contact has exactly one and it is not empty. A
                // contact with two numbers shows none.
                phoneNumber.setVisibility(View.GONE);
                if (current.getPhoneCount() == 1) {
                    String number = current.getPhoneNumber(0);
                    if (!TextUtils.isEmpty(number)) {
                        phoneNumber.setVisibility(View.VISIBLE);
                        phoneNumber.setText(number);
                    }
                }

                // The contact object on displayName feeds the click handlers, and the lookup key
                // goes on the photo view.
                displayName.setTag(current);
                photo.setTag(current.getLookupKey());
                if (isActionPick) {
                    callIcon.setVisibility(View.GONE);
                } else {
                    // In pick mode the call icon is always hidden. Otherwise it is shown only when
                    // the contact has at least one phone.
                    callIcon.setVisibility(current.getPhoneCount() > 0 ? View.VISIBLE : View.GONE);
                }
                int fore = COLOR_FG_CONTACT;
                displayName.setTextColor(fore);
            }
        }
    }

    /**
     * Binds the side index of headings. Tapping an entry scrolls the contact list to the heading
     * position stored in that cell's tag.
     */
    private class KeyListAdapter extends ArrayAdapter<KeyTabData> {
        private int resourceId;
        private List<KeyTabData> items;
        private LayoutInflater inflater;

        public KeyListAdapter(Context context, int resourceId, List<KeyTabData> items) {
            super(context, resourceId, items);
            this.resourceId = resourceId;
            this.items = items;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // 新しいView(Cell)を生成
                convertView = inflater.inflate(this.resourceId, null);

                holder = new ViewHolder(convertView);

                convertView.setOnClickListener(cellClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position >= 0 && position < items.size()) {
                KeyTabData data = items.get(position);
                if (data != null) {
                    holder.setData(data);
                }
            }

            return convertView;
        }

        private View.OnClickListener cellClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    // The tag holds the heading's index in contactList. That index matches
                    // shownList because onLoadFinished copies the whole list in order.
                    Integer position = (Integer) holder.keyValue.getTag();
                    contactListView.setSelection(position);
                }
            }

        };

        private class ViewHolder {
            TextView keyValue;

            public ViewHolder(View v) {
                this.keyValue = (TextView) v.findViewById(jp.dranorel.R.id.tab_item_title);
            }

            public void setData(KeyTabData current) {
                keyValue.setText(current.getDisplayName());
                keyValue.setTag(current.getContactListPosition());
            }
        }
    }

    /**
     * Pairs a heading cell with its position in the flattened contact list. The position is valid
     * only for the list it was built with, so both lists must always be replaced together.
     */
    private static class KeyTabData {
        private StringCellData cellData;
        private int contactListPosition;

        public KeyTabData(StringCellData cellData, int contactListPosition) {
            this.cellData = cellData;
            this.contactListPosition = contactListPosition;
        }

        public String getDisplayName() {
            return cellData.getDisplayName();
        }

        public int getContactListPosition() {
            return contactListPosition;
        }
    }
}
