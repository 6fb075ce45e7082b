/*
 * Shows shared contacts as one scrolling list in which heading cells are mixed with contact cells,
 * beside a key-tab list that jumps to each heading, with a search box and a phone-type filter. A
 * background loader reads the database and builds both lists plus fresh maps of used short and
 * one-touch numbers; onLoadFinished copies the lists into the adapters' backing lists and sets a
 * title that includes the row count. The search button, the keyboard's done action, a change of
 * filter and a back press that clears the search all lead to reloadContactData, which rebuilds
 * that loader. Deleting a contact goes through a confirmation dialog that starts a second loader,
 * and results from the editor, a manual sync or a PBX fetch also trigger a reload. The used-number
 * maps are static, are replaced by each load, and are handed to the editor and info screens.
 */
package jp.alrinor.sharedcontacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.dorleria.popupmenu.ActionItem;
import jp.dorleria.popupmenu.QuickAction;
import jp.alrinor.AlriNor;
import jp.alrinor.MotTaskLoader;
import jp.alrinor.PhoneUtils;
import jp.alrinor.Utility;
import jp.alrinor.data.SharedContactData;
import jp.alrinor.data.StringCellData;
import jp.alrinor.listener.ContactDataChangedListener;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.provider.MotDBUtils.PhoneType;
import jp.alrinor.ui.AlertDialogFragment;
import jp.alrinor.ui.BaseFragment;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.ui.PopMenuWindow;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.json.JSONException;

/**
 * Both loaders report through the same callbacks with an Object result, because the list loader
 * yields a Cursor and the delete loader yields a Pair; the editor, alert-dialog and data-changed
 * callbacks mostly end in a reload.
 */
public class SharedContactListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Object>,
        SharedContactEditor.OnDialogEventListener, AlertDialogFragment.Callbacks,
        ContactDataChangedListener {
    private static final String TAG = "SharedContactList";

    /**
     * Tag of the delete confirmation dialog; onDialogClicked compares against it to know which
     * dialog answered.
     */
    private static final String DIALOG_DELETE = "delete";
    /**
     * Bundle key that tells onCreateLoader whether to show the progress dialog; a missing key
     * counts as false.
     */
    private static final String ARG_SHOW_PROGRESS = "showProgress";
    /**
     * Key under which the contact to delete travels from the cell menu, through the dialog params,
     * into the delete loader.
     */
    private static final String ARG_CONTACT = "contact";

    /**
     * Theme colours and background resources for heading cells and contact cells, resolved once in
     * the static initializer and shared by every list row.
     */
    private static final int COLOR_FG_KEY;
    private static final int RESOURCE_BG_KEY;
    private static final int COLOR_FG_CONTACT;
    private static final int RESOURCE_BG_CONTACT;

    private static final Bitmap PHOTO_DEFAULT;

    private TextView mTvCurrentKeyTab;
    private RadioGroup mRgPhoneTypeField;
    private RadioButton mRbPhoneType_all, mRbPhoneType_external, mRbPhoneType_internal;

    private ListView keyListView;
    private KeyListAdapter keyListAdapter;
    private final List<KeyTabData> shownKeyList = new ArrayList<KeyTabData>();

    private ListView contactListView;
    private ContactListAdapter contactAdapter;
    private final List<Object> shownList = new ArrayList<Object>();

    /**
     * Maps a used number to the id of the contact that holds it; volatile because the loader
     * thread swaps in new maps while the UI thread reads the fields to fill fragment bundles.
     */
    private static volatile HashMap<String, Long> USED_SHORT_NUM;
    private static volatile HashMap<String, Long> USED_ONETOUCH_NUM;
    /**
     * Cache of heading cells keyed by key-tab index; onStart empties it and the loader fills it
     * again on demand, always while holding the cache's own lock.
     */
    private static final SparseArray<StringCellData> KEYDATA_LIST;

    /**
     * Ids under which the two loaders are registered with the LoaderManager; the same id is used
     * to restart, destroy and tell results apart.
     */
    private static final int LOADER_ID_LOADDATA = 1;
    private static final int LOADER_ID_DEL_CONTACT = 3;

    private EditText searchTextView;
    private ImageView searchBtn;
    private TextView mTitleView;

    private TitleHeaderView mTitleHeader;

    static {
        // Runs when the class is first loaded and reads from the application instance, so the
        // theme must already be resolvable at that point.
        Context context = DranoRelApp.getInstance();
        TypedArray a = context.obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);

        // CustomTheme attribute indexes
        COLOR_FG_KEY = a.getColor(158, 0);
        RESOURCE_BG_KEY = a.getResourceId(157, 0);

        COLOR_FG_CONTACT = a.getColor(151, 0);
        RESOURCE_BG_CONTACT = a.getResourceId(150, 0);

        PHOTO_DEFAULT = BitmapFactory.decodeResource(context.getResources(), jp.dranorel.R.drawable.user_stub);
        // The styled attributes are recycled only after every value has been read from them.
        a.recycle();
        // The maps start empty so that onDetach and the fragment bundles never meet null before
        // the first load has replaced them.
        USED_SHORT_NUM = new HashMap<String, Long>();
        USED_ONETOUCH_NUM = new HashMap<String, Long>();

        KEYDATA_LIST = new SparseArray<StringCellData>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later findViewById in this fragment searches inside the view stored here.
        root = inflater.inflate(jp.dranorel.R.layout.fragment_contactlist, container, false);
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        searchTextView = (EditText)root.findViewById(jp.dranorel.R.id.searchText);
        searchBtn = (ImageView)root.findViewById(jp.dranorel.R.id.searchButton);
        mRgPhoneTypeField = (RadioGroup)root.findViewById(jp.dranorel.R.id.rgPhoneTypeField);
        mRbPhoneType_all = (RadioButton)root.findViewById(jp.dranorel.R.id.rbPhoneTypeAll);
        mRbPhoneType_external = (RadioButton)root.findViewById(jp.dranorel.R.id.rbPhoneTypeExternal);
        mRbPhoneType_internal = (RadioButton)root.findViewById(jp.dranorel.R.id.rbPhoneTypeInternal);
        // Each button carries its PhoneType as a tag, so the loader and the title code read the
        // filter from the checked button instead of mapping view ids.
        mRbPhoneType_all.setTag(PhoneType.ALL);
        mRbPhoneType_external.setTag(PhoneType.EXTERNAL);
        mRbPhoneType_internal.setTag(PhoneType.INTERNAL);

        keyListView = (ListView)root.findViewById(jp.dranorel.R.id.keytabList);
        contactListView = (ListView)root.findViewById(jp.dranorel.R.id.contactList);

        mTvCurrentKeyTab = (TextView)root.findViewById(jp.dranorel.R.id.tvCurrentKeyTab);

        // 不要なメニューの非表示
        root.findViewById(jp.dranorel.R.id.functionBtn).setVisibility(View.GONE);

        // Searching reloads with the progress dialog, using whatever text and filter are current,
        // then hides the keyboard.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadContactData(true);
                showSearchKeyboard(false);
            }
        });
        // A long press clears the text and then runs the normal click, so the full unfiltered list
        // is reloaded and the keyboard is hidden.
        searchBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchTextView.setText("");
                v.performClick();
                return true;
            }
        });

        // The soft keyboard follows the search box's focus: it is shown on focus and hidden when
        // focus is lost.
        searchTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                showSearchKeyboard(hasFocus);
            }
        });
        // Only the done action is turned into a search; any other action returns false so the
        // default editor handling still runs.
        searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if( actionId == EditorInfo.IME_ACTION_DONE ) {
                    searchBtn.performClick();
                    return true;
                }
                return false;
            }
        });

        // Changing the filter re-runs the search with the text already in the box.
        mRgPhoneTypeField.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                searchBtn.performClick();
            }
        });

        // The adapters wrap shownList and shownKeyList directly, and onLoadFinished refills those
        // same list objects in place, which is why the fields are final.
        contactAdapter = new ContactListAdapter(parent, jp.dranorel.R.layout.contactlist_cell, shownList);
        contactListView.setAdapter(contactAdapter);
        keyListAdapter = new KeyListAdapter(parent, jp.dranorel.R.layout.tab_contact_key, shownKeyList);
        keyListView.setAdapter(keyListAdapter);

        PopMenuWindow.PopMenuListener menuListener;
        mTitleHeader = (TitleHeaderView) root.findViewById(jp.dranorel.R.id.header);
        // The add menu, the title header behaviour, the version label and mTitleView are set up
        // only when the layout contains the header view.
        if (mTitleHeader != null) {
            menuListener = new PopMenuWindow.PopMenuListener() {
                @Override
                public void onPrepareMenu() {
                    // Adding a contact is offered only in cloud mode and only when cloud contacts
                    // are editable.
                    boolean isEnable = (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)
                            && MotSettings.SharedContact.isEditableCloudContact());
                    mTitleHeader.setMenuVisible(jp.dranorel.R.id.menu_add_contact, isEnable);
                }

                @Override
                public void onMenuClicked(int numMenuId) {
                    if(numMenuId == jp.dranorel.R.id.menu_add_contact){
                        SharedContactEditor fragment = new SharedContactEditor();
                        fragment.setTargetFragment(SharedContactListFragment.this, 0);
                        Bundle bundle = new Bundle();
                        // The editor receives the used-number maps that the static fields hold at
                        // the moment of the tap.
                        bundle.putSerializable("usedShortNum", USED_SHORT_NUM);
                        bundle.putSerializable("usedOnetouchNum", USED_ONETOUCH_NUM);
                        fragment.setArguments(bundle);
                        fragment.show(getFragmentManager(), "editor");
                    } else if(numMenuId == jp.dranorel.R.id.menu_reload) {
                        // A manual sync runs off the UI thread. On success, a non-empty message is
                        // shown as a toast and the list reloads without a progress dialog; on
                        // failure there is only a toast and no reload.
                        new MotAsyncTask<String>(new Command<String>() {
                            @Override
                            public String execute() throws JSONException, IOException {
                                return SharedContactUtils.syncSharedContact(
                                        SharedContactUtils.SyncType.MANUAL, SharedContactListFragment.this);
                            }
                        }, new ResultListener<String>() {
                            @Override
                            public void onResultsSucceded(String result) {
                                if (!TextUtils.isEmpty(result)) {
                                    DranoRelApp.showCustomToast(result, Toast.LENGTH_LONG);
                                }
                                reloadContactData(false);
                            }

                            @Override
                            public void onResultsFail(Exception e) {
                                Log.e(TAG, "sync SharedContact failed: " + e);
                                DranoRelApp.showCustomToast(
                                        getString(jp.dranorel.R.string.msg_failed_to_get_contacts, "error"), Toast.LENGTH_LONG);
                            }
                        }, getActivity(), true).execute();
                    }
                }
            };
            mTitleHeader.createPopupMenu(parent, jp.dranorel.R.menu.sharedcontacts, menuListener);
            // The left header button opens the launcher screen and closes this activity.
            mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(DranoRelApp.createLauncherActivityIntent());
                    getActivity().finish();
                }
            });
            // On one particular phone type the title row is hidden; on all others the app version
            // is shown when both the label and the version name exist.
            if(PhoneUtils.isPhoneType(PhoneUtils.Type.GRANDSTREAM)){
                View lltitle = root.findViewById(jp.dranorel.R.id.llTitleField);
                if(lltitle != null){
                    lltitle.setVisibility(View.GONE);
                }
            } else {
                TextView tvVersion = (TextView) root.findViewById(jp.dranorel.R.id.tvVersion);
                String version = DranoRelApp.getVersionName();
                if (tvVersion != null && !TextUtils.isEmpty(version)) {
                    tvVersion.setText("Ver " + version);
                }
            }
            mTitleView = (TextView) root.findViewById(com.amalgam.R.id.title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Emptying the heading cache makes the next load read the key list from the database
        // again; the lock is needed because makeData uses the cache on the loader thread.
        synchronized (KEYDATA_LIST) {
            KEYDATA_LIST.clear();
        }
        // The phone-type filter is offered only in cloud mode. Otherwise it is hidden and forced
        // back to All, which also fires the radio listener and reloads the list whenever the
        // selection actually changes.
        if(MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)){
            mRgPhoneTypeField.setVisibility(View.VISIBLE);
        } else {
            mRgPhoneTypeField.setVisibility(View.GONE);
            mRbPhoneType_all.setChecked(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = parent.getIntent();
        if (ContactsContract.Contacts.CONTENT_VCARD_TYPE.equals(intent.getType())) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(intent.getData().getPath()), "UTF-8"));
                StringBuilder vCard = new StringBuilder();
                String l;
                while ((null != (l = reader.readLine()))) {
                    vCard.append(l);
                }

            } catch (Exception e) {
                Log.e(TAG, "Import VCARD: " + e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            }
        }
        // Every resume reloads the list with the progress dialog, so edits made in other screens
        // appear on return.
        reloadContactData(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both loaders are destroyed on stop so that no result is delivered while the fragment is
        // stopped; a delete still in progress has its result dropped.
        closeProgressDialog();
        getLoaderManager().destroyLoader(LOADER_ID_LOADDATA);
        getLoaderManager().destroyLoader(LOADER_ID_DEL_CONTACT);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Leaves the static maps empty until the next load replaces them.
        shownList.clear();
        USED_SHORT_NUM.clear();
        USED_ONETOUCH_NUM.clear();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-up events are handled here; key-down events and keys not listed go to the base
        // class.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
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
            case KeyEvent.KEYCODE_POUND: // "#"
            case KeyEvent.KEYCODE_STAR: // "*"
                // If the search box is not focused, a dial-pad key replaces the search text with
                // its character and moves the cursor to the end. Keys with no entry in dialPadMap
                // only move focus. Focusing the box then shows the keyboard through the focus
                // listener. If the box already has focus, the method returns false without calling
                // the base class.
                if (!searchTextView.isFocused()) {
                    if (0 <= PhoneUtils.dialPadMap.indexOfKey(event.getKeyCode())) {
                        char key = PhoneUtils.dialPadMap.get(event.getKeyCode());
                        searchTextView.setText(String.valueOf(key));
                        searchTextView.setSelection(searchTextView.getText().length());
                    }
                    searchTextView.requestFocus();
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_BACK:
                // A back event that GlobalParam marks as one to ignore is consumed here with no
                // other effect.
                if (GlobalParam.isIgnoreBackKeyLongPressEvent(event)) {
                    return true;
                }
                // With text in the box or focus on it, back clears the search and reloads the full
                // list instead of leaving the screen; otherwise it falls through to the base
                // class.
                if (0 < searchTextView.length()
                        || searchTextView.isFocused()) {
                    searchTextView.setText("");
                    searchBtn.performClick();
                    return true;
                }
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 検索キーボードの表示・非表示
     *
     * @param isShow: true - show, false - hide
     */
    private void showSearchKeyboard(boolean isShow) {
        // The host's tabs are disabled while the keyboard is up. On hide they are enabled again
        // only if the box is empty, so a search that is still active keeps the tabs disabled.
        if (isShow) {
            if (parent instanceof AlriNor) {
                ((AlriNor)parent).setEnableTabs(false);
            }
            searchTextView.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    parent.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchTextView, InputMethodManager.SHOW_IMPLICIT);
        } else {
            searchTextView.clearFocus();
            InputMethodManager imm = (InputMethodManager)
                    parent.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            if (0 >= searchTextView.length() && parent instanceof AlriNor) {
                ((AlriNor)parent).setEnableTabs(true);
            }
        }
    }

    @Override
    public void onSetButton() {
        // After the editor saves, or after a delete from the editor, the list reloads without a
        // progress dialog; cancel and dismiss change nothing.
        reloadContactData(false);
    }

    @Override
    public void onCancelButton() {
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onDelButton() {
        reloadContactData(false);
    }

    // AlertDialogFragment.Callbacks
    @Override
    public void onDialogCancelled(String tag, Bundle arg) {
        // nothing to do
    }

    @Override
    public void onDialogClicked(String tag, Bundle arg, int which, boolean isChecked) {
        if (DIALOG_DELETE.equals(tag)){
            switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                // Only the positive button starts the delete. The dialog's params bundle, which
                // holds the contact under ARG_CONTACT, becomes the loader's args.
                getLoaderManager().restartLoader(LOADER_ID_DEL_CONTACT, arg, SharedContactListFragment.this);
                break;
            }
        } else if ("accountSelect".equals(tag)) {
            // Here which is the chosen row and idxList maps rows to account indexes. For example,
            // which 1 with idxList [0, 2] fetches account 2. The range check drops the negative
            // button codes of other buttons.
            if (which != AlertDialog.BUTTON_NEGATIVE) {
                ArrayList<Integer> idxList = (ArrayList<Integer>) arg
                        .getSerializable("idxList");
                if (which >= 0 && which < idxList.size()) {
                    int idx = idxList.get(which);
                    // Both success and failure reload the list, so the screen is refreshed even
                    // after a fetch fails.
                    SharedContactUtils.getPBXContactAsync(
                            SharedContactUtils.SyncType.MANUAL,
                            idx, new ResultListener<String>() {
                                @Override
                                public void onResultsSucceded(String result) {
                                    if (!TextUtils.isEmpty(result)) {
                                        DranoRelApp.showCustomToast(result, Toast.LENGTH_LONG);
                                    }
                                    reloadContactData(false);
                                }

                                @Override
                                public void onResultsFail(Exception e) {
                                    Log.e(TAG, "getPBXContact failed: " + e);
                                    DranoRelApp.showCustomToast(
                                            getActivity().getString(jp.dranorel.R.string.msg_failed_to_get_contacts), Toast.LENGTH_LONG);
                                    reloadContactData(false);
                                }
                            },
                            getActivity());
                }
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;

        switch (id) {
            case LOADER_ID_LOADDATA:
                // The progress dialog is shown only when the args carry a true flag.
                if(null != args && args.containsKey(ARG_SHOW_PROGRESS) && args.getBoolean(ARG_SHOW_PROGRESS)) {
                    showProgressDialog();
                }
                // 検索文字列を取得
                String searchStr = searchTextView.getText().toString();
                View checkView = root.findViewById(mRgPhoneTypeField.getCheckedRadioButtonId());
                loader = new LoadDataTaskLoader(this,
                        (PhoneType) checkView.getTag(),
                        searchStr);
                break;
            case LOADER_ID_DEL_CONTACT:
                showProgressDialog();
                // A delete loader is created only in cloud mode; in any other mode this method
                // returns null for the delete id.
                if (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)) {
                    final SharedContactData contact = (SharedContactData) args.getSerializable(ARG_CONTACT);
                    // deleteContact runs in the background, and its error text is paired with the
                    // contact. onLoadFinished treats an empty or null error as success.
                    loader = new MotTaskLoader<Object>(parent) {
                        @Override
                        public Pair<String, SharedContactData> loadInBackground() {
                            String error = CloudUtility.deleteContact(SharedContactListFragment.this.parent, contact);
                            return new Pair<String, SharedContactData>(error, contact);
                        }
                    };
                }
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object cursor) {
        // The progress dialog is closed whichever loader finished.
        closeProgressDialog();
        switch (loader.getId()) {
            case LOADER_ID_LOADDATA:
                // Only the row count is taken from the cursor, which is closed at once; the rows
                // were already copied into the loader's lists by makeData.
                if (cursor instanceof Cursor) {
                    Cursor c = (Cursor)cursor;
                    int count = c.getCount();
                    c.close();
                    String ttl;
                    // 検索された場合
                    if (0 < searchTextView.getText().toString().length()) {
                        ttl = getString(jp.dranorel.R.string.title_with_list_count,
                                getString(jp.dranorel.R.string.contactlist_search_result), count);
                    } else {
                        View checkView = root.findViewById(mRgPhoneTypeField.getCheckedRadioButtonId());
                        String type;
                        switch ((PhoneType) checkView.getTag()) {
                            case EXTERNAL:
                                type = getString(jp.dranorel.R.string.sharedcontact_list_ttl_external);
                                break;
                            case INTERNAL:
                                type = getString(jp.dranorel.R.string.sharedcontact_list_ttl_internal);
                                break;
                            case ALL:
                                type = getString(jp.dranorel.R.string.sharedcontact_list_ttl);
                                break;
                            default:
                                type = getString(jp.dranorel.R.string.sharedcontact_list_ttl);
                                break;
                        }
                        ttl = getString(jp.dranorel.R.string.title_with_list_count, type, count);
                    }
                    parent.setTitle(ttl);
                    mTitleView.setText(ttl);

                    // 連絡先が無い場合は専用ビューを表示
                    if (0 >= count) {
                        View emptyMsg = root.findViewById(jp.dranorel.R.id.emptyMsg);
                        emptyMsg.setVisibility(View.VISIBLE);
                        View rlListViews = root.findViewById(jp.dranorel.R.id.rlListViews);
                        rlListViews.setVisibility(View.GONE);

                    } else {
                        View emptyMsg = root.findViewById(jp.dranorel.R.id.emptyMsg);
                        emptyMsg.setVisibility(View.GONE);
                        View rlListViews = root.findViewById(jp.dranorel.R.id.rlListViews);
                        rlListViews.setVisibility(View.VISIBLE);
                        // Fast scrolling is enabled only above 100 rows: 100 rows leaves it off
                        // and 101 turns it on.
                        contactListView.setFastScrollEnabled(count > 100);
                    }

                    // The loader's lists are copied into the adapters' own lists, and then both
                    // adapters are told the data changed.
                    LoadDataTaskLoader shLoader = (LoadDataTaskLoader) loader;
                    shownList.clear();
                    shownList.addAll(shLoader.getDataList());
                    shownKeyList.clear();
                    shownKeyList.addAll(shLoader.getKeyList());
                    contactAdapter.notifyDataSetChanged();
                    keyListAdapter.notifyDataSetChanged();
                }
                break;

            case LOADER_ID_DEL_CONTACT:
                // The delete loader is destroyed once it has finished so its result is not
                // delivered again, and the next delete builds a new loader.
                getLoaderManager().destroyLoader(LOADER_ID_DEL_CONTACT);
                if (cursor instanceof Pair) {
                    Pair<String, SharedContactData> pair = (Pair<String, SharedContactData>) cursor;
                    String error = pair.first;
                    SharedContactData contact = pair.second;
                    if (!TextUtils.isEmpty(error)) {
                        DranoRelApp.showCustomToast(error, Toast.LENGTH_LONG);
                    }
                    // The list reloads with progress whether or not deleteContact reported an
                    // error.
                    onDataChanged(true, contact != null ? contact.getContactId() : null);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onDataChanged(boolean changed, String contactId) {
        // Both arguments are ignored; any change causes a full reload with the progress dialog.
        reloadContactData(true);
    }

    /**
     * 一覧データを再取得して表示
     */
    private void reloadContactData(boolean showProgress) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_PROGRESS, showProgress);
        LoaderManager loaderManager = getLoaderManager();
        // The old loader is destroyed before the restart so the new one is built by onCreateLoader
        // with the current search text and filter.
        loaderManager.destroyLoader(LOADER_ID_LOADDATA);
        loaderManager.restartLoader(LOADER_ID_LOADDATA, args, this);
    }

    /**
     * Rows are either heading cells or contact cells. Each recycled row's ViewHolder restyles the
     * row for its type on every bind, because a view can switch between the two kinds.
     */
    private class ContactListAdapter extends ArrayAdapter<Object> {
        private int resourceId;
        private List<Object> items;
        private LayoutInflater inflater;

        public ContactListAdapter(Context context, int rsId, List<Object> list) {
            super(context, rsId, list);
            resourceId = rsId;
            items = list;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row stores its holder in its tag, and the click listeners read the holder back
            // from there.
            if (null == convertView) {
                convertView = inflater.inflate(resourceId, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (0 <= position && position < items.size()) {
                Object cellData = items.get(position);
                if (cellData instanceof StringCellData) {
                    holder.setStringCell((StringCellData) cellData);
                } else if (cellData instanceof SharedContactData) {
                    holder.setSharedContact((SharedContactData) cellData);
                }
            }

            return convertView;
        }

        private class ViewHolder {
            View root;
            ImageView photo;
            TextView displayName;
            TextView phoneNumber;
            ImageView callIcon;

            public ViewHolder(View base) {
                root = base;
                photo = (ImageView)root.findViewById(jp.dranorel.R.id.photo);
                displayName = (TextView)root.findViewById(jp.dranorel.R.id.dispName);
                phoneNumber = (TextView)root.findViewById(jp.dranorel.R.id.phoneNumber);
                callIcon = (ImageView)root.findViewById(jp.dranorel.R.id.callIcon);

                // The photo and the call icon are hidden in every row and are never shown again.
                photo.setVisibility(View.GONE);
                callIcon.setVisibility(View.GONE);
                root.setOnClickListener(cellClickListener);
                root.setOnLongClickListener(celLongClickListener);
            }

            /**
             * キー見出しセルにデータをセット
             * @param scCell
             */
            public void setStringCell(StringCellData scCell) {
                // A null tag on displayName marks the row as a heading, so both click listeners
                // ignore it.
                root.setBackgroundResource(RESOURCE_BG_KEY);
                phoneNumber.setVisibility(View.GONE);
                displayName.setText(scCell.display);
                displayName.setTextColor(COLOR_FG_KEY);
                displayName.setTag(null);
            }

            /**
             * Contact cellにデータセット
             */
            public void setSharedContact(SharedContactData contact) {
                // Only the first phone number, index 0, is shown. The contact is kept in the tag
                // so the listeners can reach it.
                root.setBackgroundResource(RESOURCE_BG_CONTACT);
                phoneNumber.setVisibility(View.VISIBLE);
                displayName.setTextColor(COLOR_FG_CONTACT);
                phoneNumber.setTextColor(COLOR_FG_CONTACT);
                displayName.setText(contact.getDisplayName());
                phoneNumber.setText(contact.getPhoneNum(0));
                displayName.setTag(contact);
            }

        }

        /** セル全体をクリックした際のリスナ */
        private View.OnClickListener cellClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping a contact row opens the call dialog for its first number; tapping a
                // heading does nothing.
                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    if (null == holder.displayName.getTag()) {
                        return;
                    }
                    SharedContactData contact = (SharedContactData) holder.displayName.getTag();

                    Utility.showCallDialog(SharedContactListFragment.this, contact.getPhoneNum(0));
                }
            }
        };

        private View.OnLongClickListener celLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press on a heading returns false, so it is not consumed. Any other long
                // press opens the cell menu and is consumed.
                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    if (null == holder.displayName.getTag()) {
                        return false;
                    }

                    SharedContactData contact = (SharedContactData) holder.displayName.getTag();

                    SharedContactCellMenu menu = new SharedContactCellMenu(parent, v, contact);
                    menu.setOnMenuSelectListener(menuListener);
                    menu.show();
                }
                return true;
            }
        };

        /** ポップアップメニュー操作イベント */
        private QuickAction.OnMenuSelectListener menuListener = new QuickAction.OnMenuSelectListener() {
            @Override
            public void onSelect(QuickAction source, ActionItem item) {
                if (source instanceof SharedContactCellMenu) {
                    SharedContactData contact = ((SharedContactCellMenu) source).getContact();
                    // The menu item's id is the ordinal of a MenuID, and fromOrdinal turns it back
                    // into the enum.
                    SharedContactCellMenu.MenuID menu = SharedContactCellMenu.MenuID.fromOrdinal(item.getId());

                    switch (menu) {
                    case SHOW:
                        // Opens the contact's detail screen, passing its ids and the current
                        // used-number maps.
                        SharedContactInfoFragment fragment = new SharedContactInfoFragment();
                        fragment.setTargetFragment(SharedContactListFragment.this, 0);
                        Bundle bundle = new Bundle();
                        bundle.putString("contact_id", contact.getContactId());
                        bundle.putString("bizcard_id", contact.getBizcardId());
                        bundle.putSerializable("usedShortNum", USED_SHORT_NUM);
                        bundle.putSerializable("usedOnetouchNum", USED_ONETOUCH_NUM);
                        Utility.showFragmentToTop(parent, fragment, bundle);
                        break;
                    case CALL:
                        Utility.showCallDialog(SharedContactListFragment.this, contact.getPhoneNum(0));
                        break;
                    case DELETE:
                        // The contact goes into the dialog params, and onDialogClicked receives
                        // them back as arg when the user answers.
                        Bundle args = new Bundle();
                        args.putSerializable(ARG_CONTACT, contact);
                        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
                        builder.setTargetFragment(SharedContactListFragment.this, 0);
                        builder.setTitle(jp.dranorel.R.string.cmd_delete);
                        builder.setMessage(jp.dranorel.R.string.cloudcontact_msg_delete_contact);
                        builder.setPositiveText(jp.dranorel.R.string.cmd_ok);
                        builder.setNegativeText(jp.dranorel.R.string.cmd_cancel);
                        builder.setParams(args);
                        builder.create().show(getFragmentManager(), DIALOG_DELETE);
                        break;
                    }

                }
            }
        };
    }

    /**
     * キータブ用のセルデータ
     */
    private static class KeyTabData {
        /**
         * Pairs a heading cell with that heading's index in the loader's contact list, so tapping
         * a tab can scroll to it.
         */
        private StringCellData cellData;
        private int contactListPosition;

        /**
         * @param cellData キータブの表示内容
         * @param contactListPosition キー押下時に一覧でスクロールする位置
         */
        public KeyTabData(StringCellData cellData, int contactListPosition) {
            this.cellData = cellData;
            this.contactListPosition = contactListPosition;
        }

        /**
         * @return キータブの文字
         */
        public String getDisplayName() {
            return cellData.getDisplayName();
        }

        /**
         * @return キー押下時に一覧でスクロールする位置
         */
        public int getContactListPosition() {
            return contactListPosition;
        }
    }

    /**
     * Binds the key-tab list; tapping a tab selects the matching heading row in the contact list.
     */
    private class KeyListAdapter extends ArrayAdapter<KeyTabData> {
        private int resourceId;
        private List<KeyTabData> items;
        private LayoutInflater inflater;

        public KeyListAdapter(Context context, int rsId, List<KeyTabData> list) {
            super(context, rsId, list);
            resourceId = rsId;
            items = list;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(resourceId, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (0 <= position && position < items.size()) {
                KeyTabData item = items.get(position);
                if (null != item) {
                    holder.setData(item);
                }
            }

            return convertView;
        }

        private class ViewHolder {
            TextView keyValue;
            int contactListPosition;

            public ViewHolder(View base) {
                keyValue = (TextView) base.findViewById(jp.dranorel.R.id.tab_item_title);

                base.setOnClickListener(cellClickListener);
            }

            /**
             * キータブセルにデータをセット
             * @param data
             */
            public void setData(KeyTabData data) {
                keyValue.setText(data.getDisplayName());
                // The scroll position is kept as an Integer tag on the text view and unboxed again
                // in the click listener.
                keyValue.setTag(data.getContactListPosition());
            }

        }

        /** セル全体をクリックした際のリスナ */
        private View.OnClickListener cellClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ViewHolder) {
                    int index = (Integer) ((ViewHolder)v.getTag()).keyValue.getTag();
                    // setSelection moves the heading at that index to the top of the contact list.
                    contactListView.setSelection(index);
                }
            }
        };
    }

    /**
     * A static nested class, so it holds no reference to the fragment, only to the activity passed
     * to the superclass.
     */
    private static class LoadDataTaskLoader extends MotTaskLoader<Object> {

        private PhoneType mPhoneType;
        private String mSearchStr;
        private final List<Object> contactList;
        private final List<KeyTabData> keyList;

        /**
         * The filter and search text are fixed when the loader is created and are not changed
         * later.
         */
        public LoadDataTaskLoader(Fragment fragment, PhoneType phoneType, String searchStr) {
            super(fragment.getActivity());
            contactList = new ArrayList<Object>();
            keyList = new ArrayList<KeyTabData>();
            mPhoneType = phoneType;
            mSearchStr = searchStr;

        }

        public List<Object> getDataList() {
            return contactList;
        }

        public List<KeyTabData> getKeyList() {
            return keyList;
        }

        @Override
        public Cursor loadInBackground() {
            HashMap<String, Long> usedShortNum = new HashMap<String, Long>();
            HashMap<String, Long> usedOnetouchNum = new HashMap<String, Long>();
            // Both selection arguments are empty strings, so the query keeps rows in which either
            // number column is non-empty.
            List<SharedContactData> contacts = MotDBUtils.getSharedContactList(
                    "short_number !=? OR onetouch_number !=?", new String[]{"", ""});
            for (SharedContactData contact : contacts) {
                // Only each contact's first short number and first one-touch number are recorded.
                // If two contacts share a number, the one read later overwrites the earlier id.
                if (!TextUtils.isEmpty(contact.getShortNum(0))) {
                    usedShortNum.put(contact.getShortNum(0), contact.getId());
                }
                if (!TextUtils.isEmpty(contact.getOnetouchNum(0))) {
                    usedOnetouchNum.put(contact.getOnetouchNum(0), contact.getId());
                }
            }
            contacts.clear();
            // New maps are built first and then assigned in one step, so readers see either the
            // old map or the finished new one, never one being filled.
            USED_SHORT_NUM = usedShortNum;
            USED_ONETOUCH_NUM = usedOnetouchNum;

            // This second query applies the filter and the search text. Its cursor is returned to
            // onLoadFinished, which reads the count and closes it.
            Cursor cursor = MotDBUtils.getSharedContactList(mPhoneType, mSearchStr);
            makeData(cursor);

            return cursor;
        }

        /**
         * リスト表示用データ作成
         */
        private void makeData(Cursor cursor) {
            // Both lists are cleared first so a loader that runs again does not pile up old rows.
            contactList.clear();
            keyList.clear();

            SparseArray<StringCellData> keyData;
            // The cache is filled from the database only when it is empty. It is cloned under the
            // lock so the loop below works on a private copy.
            synchronized (KEYDATA_LIST) {
                if (0 >= KEYDATA_LIST.size()) {
                    Cursor cr = MotDBUtils.getKeyList();
                    while (null != cr && cr.moveToNext()) {
                        StringCellData cell = new StringCellData(cr);
                        KEYDATA_LIST.put(cell.getKeyTabIndex(), cell);
                    }
                    if (null != cr) {
                        cr.close();
                    }
                }
                keyData = KEYDATA_LIST.clone();
            }

            // A heading is added only when a contact's key index is higher than the highest seen
            // so far, so rows must arrive sorted by key index. For example, indexes 0, 0, 2, 5 put
            // headings at list positions 0, 3 and 5, and the tabs point to 0, 3 and 5. A key with
            // no cached heading adds neither a heading nor a tab, but indexKey still moves past
            // it.
            int indexKey = -1;

            if(cursor.moveToFirst()) {
                do {
                    SharedContactData contact = new SharedContactData(cursor);
                    if (contact.getKeyTabIndex() > indexKey) {
                        indexKey = contact.getKeyTabIndex();

                        StringCellData key = keyData.get(indexKey);
                        if (key != null) {
                            contactList.add(key);

                            KeyTabData keyTabData = new KeyTabData(key, contactList.size() - 1);
                            keyList.add(keyTabData);
                        }
                    }
                    contactList.add(contact);
                } while (cursor.moveToNext());
            }
        }

        @Override
        public boolean cancelLoad() {
            // A cancelled load also empties both lists, so it leaves no partial data behind.
            contactList.clear();
            keyList.clear();
            return super.cancelLoad();
        }
    }
}
