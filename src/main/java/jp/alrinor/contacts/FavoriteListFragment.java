/*
 * Builds one scrolling list that joins the user's starred contacts with up to twelve of the
 * numbers most often dialled, as counted from the app's own outgoing call log, each group under a
 * title row. A background loader reads the starred contacts, copies outgoing log rows into a
 * CallLogRank table inside a transaction and counts them per number. onLoadFinished stores both
 * lists in fields, and showContactList flattens them into shownList in the order held by ORDER.
 * The adapter draws each row by its runtime type and offers call, mail, SMS, view, copy and delete
 * actions. Contact and log deletions run on their own loaders and then restart the data loader so
 * the list shows the change.
 */
package jp.alrinor.contacts;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.dorleria.popupmenu.ActionItem;
import jp.dorleria.popupmenu.QuickAction;
import jp.alrinor.MotTaskLoader;
import jp.alrinor.PhoneUtils;
import jp.alrinor.Utility;
import jp.alrinor.callhistory.CallHistoryCellMenu;
import jp.alrinor.callhistory.CallPeerHistoryFragment;
import jp.alrinor.data.HistoryData;
import jp.alrinor.data.SimpleContactData;
import jp.alrinor.data.StringCellData;
import jp.alrinor.listener.ContactDataChangedListener;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.sharedcontacts.SharedContactInfoFragment;
import jp.alrinor.ui.AlertDialogFragment;
import jp.alrinor.ui.BaseFragment;
import jp.alrinor.worker.ContactPhotoLoader;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.R;
import jp.dranorel.interpret.InterpretationActivity;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.PopMenuWindow;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * Acts as its own callback target for three things: loader results, button presses from the alert
 * dialogs it opens, and contact-data change notices. Each of these ends in a reload of the list.
 */
public class FavoriteListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Object>, AlertDialogFragment.Callbacks, ContactDataChangedListener {

    public static final String TAG = "MOTC/FavoriteListFragment";

    /**
     * These theme values are resolved once, when the class is first initialised, and every
     * instance shares them. A theme change made after that point is not picked up until the class
     * is loaded again.
     */
    public static final int COLOR_FG_TITLE;
    public static final int RESOURCE_BG_TITLE;
    public static final int COLOR_FG_DATA;
    public static final int RESOURCE_BG_DATA;
    public static final Bitmap PHOTO_DEFAULT;
    /**
     * The favourite icon is a fixed drawable, while the call-button icon is read from the active
     * theme like the colours above.
     */
    public static final int ICON_FAVORITE;
    public static final int ICON_CALLBTN;

    static {
        // indices into the CustomTheme styleable
        final int[] arRes = {
                237,
                235,
                236,
                307,
                238
        };

        // The static block runs before any fragment exists, so it uses the application instance as
        // its Context. GlobalParam.getThemeId() decides which theme's attribute values are read.
        Context ctx = DranoRelApp.getInstance();
        TypedArray ta = ctx.obtainStyledAttributes(GlobalParam.getThemeId(),
                jp.dranorel.sipua.R.styleable.CustomTheme);

        // Each constant reads one slot of arRes by position. An attribute that is missing falls
        // back to 0 for the colours and for the resource ids alike.
        COLOR_FG_TITLE = ta.getColor(arRes[0], 0);
        RESOURCE_BG_TITLE = ta.getResourceId(arRes[1], 0);
        COLOR_FG_DATA = ta.getColor(arRes[2], 0);
        RESOURCE_BG_DATA = ta.getResourceId(arRes[3], 0);
        PHOTO_DEFAULT = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.user_stub);
        ICON_FAVORITE = R.drawable.star_on;
        ICON_CALLBTN = ta.getResourceId(arRes[4], 0);

        // The TypedArray must be recycled after its last read. Every constant above that uses it
        // has already been read before this call.
        ta.recycle();
    }

    /**
     * Bundle keys. ARG_CALLTYPE and ARG_DATA travel together to the log-delete loader. ARG_CONTACT
     * reaches the contact-delete loader through the delete dialog's params.
     */
    private static final String ARG_CALLTYPE = "callType";
    private static final String ARG_DATA = "data";
    private static final String ARG_CONTACT = "contact";
    private static final String ARG_PHONENUM = "phoneNum";

    /**
     * Fragment tags for the dialogs. onDialogClicked branches on DIALOG_DELETE and
     * DIALOG_DELETE_LOGS to tell which confirmation came back.
     */
    private static final String DIALOG_SHOW_LOGS = "showLogs";
    private static final String DIALOG_DELETE = "delete";
    private static final String DIALOG_DELETE_LOGS = "deleteLogs";

    /**
     * Each id selects a branch in onCreateLoader and again in onLoadFinished. onStop destroys all
     * three loaders.
     */
    private static final int LOADER_ID_LOADDATA = 0;
    private static final int LOADER_ID_DELETE_CONTACT = 2;
    private static final int LOADER_ID_DELETE_LOGS = 3;

    /**
     * Request codes passed to checkPermissions. onRequestPermissionsResult reloads the list only
     * for REQUEST_FIRST_PERMISSION.
     */
    private static final int REQUEST_FIRST_PERMISSION = 1;
    private static final int REQUEST_READ_CONTACT_PERMISSION = 2;
    private static final int REQUEST_READ_LOG_PERMISSION = 3;
    private static final int REQUEST_WRITE_CONTACT_PERMISSION = 4;
    private static final int REQUEST_WRITE_LOG_PERMISSION = 5;

    /**
     * The only message code the handler below acts on. The message's obj must be an ArrayList of
     * strings for a dialog to appear.
     */
    private static final int MSG_SHOW_LOGDIALOG = 0;

    /**
     * Used as the LIMIT of the ranking query, so the ranked group never exceeds twelve rows. Rows
     * whose number fails Utility.isPhoneNumber are dropped after the limit is applied, so the
     * group can hold fewer.
     */
    private static final int MAX_RANKLIST_CONTACT = 12;

    // UI
    private TitleHeaderView mTitleHeader;
    private ListView dataListView;
    private TextView mTitleView;

    /**
     * Says which group is shown first. onResume reads it from MotSettings, and the header menu
     * toggles it and writes it back. It stays null until onResume runs, and showContactList
     * switches on it, so the list must not be built before then.
     */
    private ListOrder ORDER;

    private FavoriteListAdapter listAdapter;

    /**
     * onLoadFinished replaces both lists wholesale with the ones the loader built. The initial
     * empty lists give showContactList something to read before the first load arrives.
     */
    private List<SimpleContactData> favoriteList = new ArrayList<>();
    private List<HistoryDataWithCount> rankList = new ArrayList<>();
    /**
     * Rows that back the adapter: each group is a StringCellData title followed by that group's
     * SimpleContactData or HistoryDataWithCount items. The field is final because the adapter
     * holds this same reference. It is therefore cleared and refilled, never replaced.
     */
    private final List<Object> shownList = new ArrayList<>();

    /**
     * Turns a MSG_SHOW_LOGDIALOG message whose obj is an ArrayList into a list dialog titled with
     * the delete command and given an OK button, shown under DIALOG_SHOW_LOGS. Messages with any
     * other code or payload are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_LOGDIALOG) {
                if (msg.obj instanceof ArrayList) {
                    // Only the raw list type can be checked at run time, so the elements are
                    // assumed to be strings when they are copied into the dialog items.
                    ArrayList<String> showMsg = (ArrayList<String>) msg.obj;
                    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
                    // Making this fragment the target lets the dialog report its buttons through
                    // the AlertDialogFragment.Callbacks methods this class implements.
                    builder.setTargetFragment(FavoriteListFragment.this, 0);
                    builder.setTitle(R.string.cmd_delete);
                    builder.setPositiveText(R.string.cmd_ok);
                    builder.setItems(showMsg.toArray(new String[0]));
                    AlertDialogFragment dialog = (AlertDialogFragment) builder.create();
                    dialog.show(getFragmentManager(), DIALOG_SHOW_LOGS);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // root is kept by the base class, and onActivityCreated looks up every view through it, so
        // the layout must be inflated here first.
        root = inflater.inflate(R.layout.fragment_favoritecontact, container, false);
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter wraps shownList itself, not a copy. Clearing and refilling that list and
        // then calling notifyDataSetChanged is all a refresh needs.
        dataListView = (ListView) root.findViewById(R.id.dataList);
        listAdapter = new FavoriteListAdapter(parent,
                R.layout.favoritecontact_cell, shownList);
        dataListView.setAdapter(listAdapter);

        mTitleHeader = (TitleHeaderView) root.findViewById(R.id.header);
        if (mTitleHeader != null) {
            // The header's popup menu has two commands. One toggles the group order; the other
            // reloads the list after rechecking the contact permissions.
            mTitleHeader.createPopupMenu(parent, R.menu.favorite, new PopMenuWindow.PopMenuListener() {
                @Override
                public void onPrepareMenu() {
                    // reserve
                }

                @Override
                public void onMenuClicked(int resId) {
                    if (resId == R.id.menu_change_mode) {
                        // The new order is saved before the loader restarts, so onResume, which
                        // rereads the setting, keeps the choice. Restarting fetches all the data
                        // again even though only the order changed.
                        ORDER = ORDER == ListOrder.FAVORITE_FIRST
                                ? ListOrder.RANK_FIRST : ListOrder.FAVORITE_FIRST;
                        MotSettings.Favorite.setFavoriteListOrder(ORDER);
                        getLoaderManager().restartLoader(LOADER_ID_LOADDATA, null,
                                FavoriteListFragment.this);

                    } else if (resId == R.id.menu_reload) {
                        String[] perms = PermissionUtils.getContactRequiredPermissions();
                        // When checkPermissions returns false, no reload happens here. It is left
                        // to onRequestPermissionsResult, which restarts the loader for this
                        // request code once any permission is granted.
                        if (checkPermissions(perms, R.string.permission_rationale_favorite,
                                REQUEST_FIRST_PERMISSION)) {
                            getLoaderManager().restartLoader(LOADER_ID_LOADDATA, null,
                                    FavoriteListFragment.this);
                        }
                    }
                }
            });

            mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the launcher activity and finishes the host activity, so this screen
                    // is left entirely rather than kept on the back stack.
                    startActivity(DranoRelApp.createLauncherActivityIntent());
                    getActivity().finish();
                }
            });

            // On the one phone type checked here, the whole title field is hidden. On every other
            // type, the version label is filled in, and it is left untouched when the version name
            // is empty.
            if (PhoneUtils.isPhoneType(PhoneUtils.Type.GRANDSTREAM)) {
                View titleField = root.findViewById(R.id.llTitleField);
                if (titleField != null) {
                    titleField.setVisibility(View.GONE);
                }

            } else {
                TextView textVersion = (TextView) root.findViewById(R.id.tvVersion);
                String version = DranoRelApp.getVersionName();
                if (textVersion != null && !TextUtils.isEmpty(version)) {
                    textVersion.setText("Ver " + version);
                }
            }

            // This view is only looked up when the header exists. Without a header, mTitleView
            // stays null and the title is set on the host activity alone.
            mTitleView = (TextView) root.findViewById(com.amalgam.R.id.title);
        }

        String title = getString(R.string.tab_favorite);
        parent.setTitle(title);

        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The permissions are checked on every start, and the result is ignored here. Loading
        // starts from onResume and, after a grant, from onRequestPermissionsResult.
        String[] perms = PermissionUtils.getContactRequiredPermissions();
        checkPermissions(perms, R.string.permission_rationale_favorite, REQUEST_FIRST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_FIRST_PERMISSION) {
            // A single granted permission is enough to reload, so the loader still runs when some
            // of the contact permissions were denied.
            if (PermissionUtils.isAnyGranted(permissions)) {
                getLoaderManager().restartLoader(LOADER_ID_LOADDATA, null, this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The order is reread on each resume so that a change saved elsewhere takes effect.
        // initLoader would reuse a loader that still exists, but onStop destroys the data loader,
        // so every resume after a stop runs a fresh load.
        ORDER = MotSettings.Favorite.getFavoriteListOrder();

        getLoaderManager().initLoader(LOADER_ID_LOADDATA, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The progress dialog opened in onCreateLoader is closed first. The loaders are then
        // destroyed so that no result is delivered to a stopped fragment.
        closeProgressDialog();
        getLoaderManager().destroyLoader(LOADER_ID_LOADDATA);
        getLoaderManager().destroyLoader(LOADER_ID_DELETE_CONTACT);
        getLoaderManager().destroyLoader(LOADER_ID_DELETE_LOGS);
    }

    @Override
    public void onDialogClicked(String dialogTag, Bundle dialogParam,
            int whichButton, boolean isChecked) {
        if (DIALOG_DELETE.equals(dialogTag)) {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                // The delete dialog's params already hold the contact under ARG_CONTACT, so they
                // are passed straight to the delete loader as its args.
                getLoaderManager().restartLoader(LOADER_ID_DELETE_CONTACT, dialogParam,
                        FavoriteListFragment.this);
            }

        } else if (DIALOG_DELETE_LOGS.equals(dialogTag)) {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                // The log-delete dialog's params carry only the HistoryData. A new bundle adds its
                // call type under ARG_CALLTYPE, although the loader derives the type from the data
                // again.
                HistoryData data = (HistoryData) dialogParam.getSerializable(ARG_DATA);

                Bundle args = new Bundle();
                args.putInt(ARG_CALLTYPE, data.callType.getValue());
                args.putSerializable(ARG_DATA, data);
                getLoaderManager().restartLoader(LOADER_ID_DELETE_LOGS, args,
                        FavoriteListFragment.this);
            }
        }
    }

    @Override
    public void onDialogCancelled(String dialogTag, Bundle dialogParam) {
        // nothing operation
    }

    @Override
    public void onDataChanged(boolean isFavorite, String lookupKey) {
        // Every change notice reloads the whole list. The favourite flag and the lookup key are
        // not used to update single rows.
        getLoaderManager().restartLoader(LOADER_ID_LOADDATA, null, FavoriteListFragment.this);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        MotTaskLoader loader = null;

        if (id == LOADER_ID_LOADDATA) {
            showProgressDialog();
            loader = new MotTaskLoader<Object>(parent) {
                @Override
                public Object loadInBackground() {
                    try {
                        // Both lists are built locally and returned together. onLoadFinished
                        // stores them in the fields that showContactList() reads on the main
                        // thread.
                        final List<HistoryDataWithCount> ranks = new ArrayList<>();

                        // Selects starred contacts only. They are ordered first by key_index, then
                        // by the primary sort key and the display name, so the favourites group
                        // keeps the same order from one load to the next.
                        String selection = "starred=?";
                        String[] selectionArgs = new String[] {
                                String.valueOf(1)
                        };
                        String order = "key_index"
                                + "," + ContactsContract.Contacts.SORT_KEY_PRIMARY
                                + "," + ContactsContract.Data.DISPLAY_NAME;

                        List<SimpleContactData> favorites = MotDBUtils.getContactList(
                                selection, selectionArgs, order);

                        String sql;
                        // Locking the shared helper keeps out any other code that synchronises on
                        // MotProvider.dbHelper while CallLogRank is rebuilt. The transaction wraps
                        // creating the table, clearing it, filling it and running the ranking
                        // query.
                        synchronized (MotProvider.dbHelper) {
                            SQLiteDatabase db = MotProvider.dbHelper.getWritableDatabase();
                            db.beginTransaction();
                            final String TABLE_NAME = "CallLogRank";
                            Cursor c = null;
                            Cursor crank = null;
                            SQLiteStatement statement = null;
                            try {
                                StringBuilder sb = new StringBuilder();
                                sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
                                        .append("(");
                                // The table holds a subset of the call-log columns. _ID is
                                // declared as an integer primary key, so SQLite assigns it on each
                                // insert.
                                sb.append(CallLog.Calls._ID).append(" integer primary key,");
                                sb.append(CallLog.Calls.DATE).append(" integer NOT NULL,");
                                sb.append(CallLog.Calls.NUMBER).append(" text,");
                                sb.append(CallLog.Calls.TYPE).append(" integer NOT NULL,");
                                sb.append(CallLog.Calls.DURATION).append(" integer,");
                                sb.append(CallLog.Calls.CACHED_NUMBER_TYPE).append(" integer,");
                                sb.append(CallLog.Calls.CACHED_NUMBER_LABEL).append(" text,");
                                sb.append(CallLog.Calls.CACHED_NAME).append(" text)");
                                sql = sb.toString();
                                db.execSQL(sql);

                                // The table is emptied first, so the counts come only from the
                                // rows copied in this pass.
                                db.delete(TABLE_NAME, null, null);
                                sb.setLength(0);
                                sb.append("INSERT INTO ").append(TABLE_NAME).append(" (");
                                sb.append(CallLog.Calls.DATE).append(",");
                                sb.append(CallLog.Calls.NUMBER).append(",");
                                sb.append(CallLog.Calls.TYPE).append(",");
                                sb.append(CallLog.Calls.DURATION).append(",");
                                sb.append(CallLog.Calls.CACHED_NUMBER_TYPE).append(",");
                                sb.append(CallLog.Calls.CACHED_NUMBER_LABEL).append(",");
                                sb.append(CallLog.Calls.CACHED_NAME).append(")");
                                sb.append(" VALUES (?,?,?,?,?,?,?)");
                                // The statement is compiled once and rebound for every copied row.
                                // bindString rejects null, which is why a missing label or name is
                                // bound with bindNull instead.
                                statement = db.compileStatement(sb.toString());

                                // The same selection and args, matching the outgoing call type,
                                // filter both the provider query below and the later ranking
                                // query, so only outgoing calls are counted.
                                selection = CallLog.Calls.TYPE + "=?";
                                selectionArgs = new String[] {
                                        String.valueOf(CallLog.Calls.OUTGOING_TYPE),
                                };

                                // Reads the app's own IP call log through its provider, not
                                // CallLog.Calls.CONTENT_URI.
                                c = parent.getContentResolver().query(
                                        MotProvider.CONTENT_URI_IPCALL_LOG, null,
                                        selection, selectionArgs, null);
                                if (c != null) {
                                    while (c.moveToNext()) {
                                        String number = c.getString(
                                                c.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                                        // Rows with an empty number are skipped. Other numbers
                                        // pass through Utility.getRawNumber before the insert, so
                                        // numbers that it maps to the same string fall into the
                                        // same group when counting.
                                        if (!TextUtils.isEmpty(number)) {
                                            number = Utility.getRawNumber(number);

                                            statement.bindLong(1, c.getLong(c
                                                    .getColumnIndexOrThrow(CallLog.Calls.DATE)));
                                            statement.bindString(2, number);
                                            statement.bindLong(3, c.getInt(c
                                                    .getColumnIndexOrThrow(CallLog.Calls.TYPE)));
                                            statement.bindLong(4, c.getLong(c
                                                    .getColumnIndexOrThrow(
                                                            CallLog.Calls.DURATION)));
                                            statement.bindLong(5, c.getInt(c.getColumnIndexOrThrow(
                                                    CallLog.Calls.CACHED_NUMBER_TYPE)));

                                            String value = c.getString(
                                                    c.getColumnIndexOrThrow(CallLog.Calls
                                                            .CACHED_NUMBER_LABEL));
                                            if (value == null) {
                                                statement.bindNull(6);
                                            } else {
                                                statement.bindString(6, value);
                                            }

                                            value = c.getString(
                                                    c.getColumnIndexOrThrow(
                                                            CallLog.Calls.CACHED_NAME));
                                            if (value == null) {
                                                statement.bindNull(7);
                                            } else {
                                                statement.bindString(7, value);
                                            }

                                            statement.executeInsert();
                                        }
                                    }

                                    // The cursor is closed as soon as copying ends. The finally
                                    // block closes it only when an exception skipped this line.
                                    c.close();
                                }

                                // Groups the copied rows by number and counts each group as cnt in
                                // column 0; the other columns come from one row of the group.
                                // Groups are sorted by count, and only the first twelve are kept.
                                // For example, calls to A, A, B, A, B, C give A=3, B=2, C=1, in
                                // that order.
                                String[] columns = new String[] {
                                        "COUNT(*) as cnt",
                                        "*"
                                };
                                String groupBy = CallLog.Calls.NUMBER;
                                String orderBy = "cnt desc";
                                String maxItem = "0," + MAX_RANKLIST_CONTACT;
                                crank = db.query(TABLE_NAME, columns, selection, selectionArgs,
                                        groupBy, null, orderBy, maxItem);
                                if (crank != null && crank.moveToFirst()) {
                                    do {
                                        // A cancelled load stops the loop early and returns only
                                        // the ranks built so far.
                                        if (isCanceled()) {
                                            break;
                                        }

                                        String exPhoneNum = crank.getString(
                                                crank.getColumnIndexOrThrow(
                                                        CallLog.Calls.NUMBER));
                                        // Numbers that Utility.isPhoneNumber rejects are dropped
                                        // here, after the LIMIT, so the group can show fewer than
                                        // twelve rows even when more numbers were dialled.
                                        if (Utility.isPhoneNumber(exPhoneNum)) {
                                            // Column 0 is cnt because it is listed first in
                                            // columns.
                                            int count = crank.getInt(0);
                                            HistoryData data = new HistoryData(parent,
                                                    crank, false);
                                            // withContact runs on the loader thread, so the name,
                                            // label and photo are filled in before the row ever
                                            // reaches the adapter.
                                            data = withContact(data);
                                            HistoryDataWithCount rankData =
                                                    new HistoryDataWithCount(data, count);
                                            ranks.add(rankData);
                                        }
                                    } while (crank.moveToNext());
                                }
                            } finally {
                                // Cleanup runs even when a query or insert throws. endTransaction
                                // comes last because the cursors and the statement belong to the
                                // transaction.
                                if (c != null && !c.isClosed()) {
                                    c.close();
                                }

                                if (crank != null && !crank.isClosed()) {
                                    crank.close();
                                }

                                if (statement != null) {
                                    statement.close();
                                }

                                // No setTransactionSuccessful call comes before this line, so
                                // ending the transaction rolls back the table creation and the
                                // copied rows. The ranking has already been read into ranks by
                                // then.
                                db.endTransaction();
                            }
                        }

                        // Returned as a two-element array: index 0 holds the favourites and index
                        // 1 the ranks. onLoadFinished unpacks by position, so the order here must
                        // match.
                        return new Object[] { favorites, ranks };

                    } finally {
                        // nothing operation
                    }
                }
            };

        } else if (id == LOADER_ID_DELETE_CONTACT) {
            showProgressDialog();
            loader = new MotTaskLoader<Object>(parent) {
                @Override
                public Object loadInBackground() {
                    // The contact comes from the delete dialog's params, which were passed in as
                    // the loader args.
                    SimpleContactData contact = (SimpleContactData) args.getSerializable(
                            ARG_CONTACT);
                    // The system contact is deleted by its lookup URI. The app's own copy is
                    // removed through MotDBUtils only when the provider reports at least one
                    // deleted row.
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                            Uri.encode(contact.getLookupKey()));
                    // The returned string becomes the toast text. It starts as the failure message
                    // and is replaced by the done message only on success.
                    String msg = getString(R.string.msg_failed_to_operate_contact,
                            getString(R.string.cmd_delete));
                    int ret = parent.getContentResolver().delete(uri, null, null);
                    if (ret > 0) {
                        MotDBUtils.deleteContact(contact.getLookupKey());
                        msg = getString(R.string.msg_delete_done);
                    }
                    return msg;
                }
            };
        } else if (id == LOADER_ID_DELETE_LOGS) {
            showProgressDialog();
            loader = new MotTaskLoader<Integer>(parent) {
                @Override
                public Integer loadInBackground() {
                    // Builds a WHERE clause from the history's call types and number. With types
                    // {a, b}, number N and prefixes p1 and p2, it becomes "type in (?,?) AND
                    // number in (?,?,?)" with the args a, b, N, p1N and p2N.
                    HistoryData data = (HistoryData) args.getSerializable(ARG_DATA);
                    int callType = data.callType.getValue();
                    String phoneNum = data.phoneNum;

                    StringBuilder where = new StringBuilder();
                    List<String> tmpArgs = new ArrayList<String>();

                    where.append(CallLog.Calls.TYPE).append(" in (");
                    // Each type adds one placeholder followed by a comma. setLength then removes
                    // the trailing comma before the closing parenthesis.
                    for (Integer type : HistoryData.CallType.getCallTypesOnTab(callType)) {
                        where.append("?,");
                        tmpArgs.add(String.valueOf(type));
                    }
                    where.setLength(where.length() - 1);
                    where.append(")");

                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append(CallLog.Calls.NUMBER).append(" in (?");
                    tmpArgs.add(phoneNum);

                    // Prefixed variants are added only for numbers of nine or more characters that
                    // pass isPhoneNumber and have no interpretation language. Empty prefix entries
                    // are skipped, so the plain number is not matched twice.
                    if (Utility.isPhoneNumber(phoneNum) && phoneNum.length() >= 9) {
                        String interpretLang = InterpretationActivity.getInterpretLanguage(phoneNum);
                        if (TextUtils.isEmpty(interpretLang)) {
                            String[] prefixes = getResources().getStringArray(
                                    R.array.dialog_call_select_prefix_values);
                            for (int i = 0; i < prefixes.length; i++) {
                                String prefix = prefixes[i];
                                if (prefix.length() > 0) {
                                    where.append(",?");
                                    tmpArgs.add(prefix + phoneNum);
                                }
                            }
                        }
                    }
                    where.append(")");

                    // A negative result from deleteCallLogs is clamped to 0, so onLoadFinished
                    // treats it as a failed delete.
                    int ret = MotDBUtils.deleteCallLogs(where.length() > 0 ? where.toString() : null,
                            tmpArgs.size() > 0 ? tmpArgs.toArray(new String[0]) : null);
                    return Math.max(0, ret);
                }
            };
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object resultObj) {
        // The progress dialog is closed first, whichever loader finished.
        closeProgressDialog();

        int loaderId = loader.getId();
        if (loaderId == LOADER_ID_LOADDATA) {
            // If the result is not the expected array, the previous lists are kept and shown
            // again.
            if (resultObj instanceof Object[]) {
                Object[] lists = (Object[]) resultObj;
                favoriteList = (List<SimpleContactData>) lists[0];
                rankList = (List<HistoryDataWithCount>) lists[1];
            }
            showContactList();

        } else if (loaderId == LOADER_ID_DELETE_CONTACT) {
            if (resultObj instanceof String) {
                Toast.makeText(parent, (String) resultObj, Toast.LENGTH_LONG).show();
            }
            // The delete loader is destroyed so that a later restart with the same id starts fresh
            // instead of delivering this result again. The data loader is then restarted so the
            // deleted contact leaves the list.
            getLoaderManager().destroyLoader(LOADER_ID_DELETE_CONTACT);
            getLoaderManager().restartLoader(LOADER_ID_LOADDATA, null, this);
        } else if (loaderId == LOADER_ID_DELETE_LOGS && resultObj instanceof Integer) {
            int count = (Integer) resultObj;
            // A count of zero shows the failure message, whose format is filled with the name of
            // the delete command.
            if (count > 0) {
                Toast.makeText(parent, R.string.msg_delete_done, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(parent, getString(R.string.msg_failed_to_operate_history,
                        getString(R.string.cmd_delete)), Toast.LENGTH_LONG).show();
            }
            getLoaderManager().destroyLoader(LOADER_ID_DELETE_LOGS);
            getLoaderManager().restartLoader(LOADER_ID_LOADDATA, null, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        // nothing operation
    }

    /**
     * Fills in the display name, label and photo of the history from the service
     * name or the shared contact lookup.
     *
     * @param history
     * @return the given history
     */
    private HistoryData withContact(HistoryData history) {
        // The number is looked up in its raw form. A service display name takes priority and skips
        // the contact lookup entirely. Otherwise the shared contact lookup supplies the name,
        // label, photo and number to show. When no contact matches, the name becomes the
        // no-contact string.
        String phoneNum = Utility.getRawNumber(history.phoneNum);
        String dispName = PhoneLookupUtils.getServiceDisplayName(phoneNum);
        String phoneLabel = null;
        Cursor cursor = null;

        if (!TextUtils.isEmpty(dispName)) {
            // In the service case only the display text is set, and the label stays null.
            history.arrivalDisplay = history.phoneNum;
        } else {
            cursor = Utility.sharedContactLookUp(phoneNum);
            if (cursor != null && cursor.moveToFirst()) {
                HistoryData.PhoneContactData data = new HistoryData.PhoneContactData(cursor);
                dispName = data.dispName;
                // A missing label becomes an empty string here. It stays null in the service case.
                phoneLabel = (data.phoneLabel != null) ? data.phoneLabel.toString() : "";
                history.photoId = data.photoId;
                history.thumbnailUri = data.thumbnailUri;
                history.arrivalDisplay = data.phoneNum;
            } else {
                dispName = getString(R.string.favoritelist_no_contact);
                history.arrivalDisplay = history.phoneNum;
            }
            // The cursor is closed whether or not it held a row.
            if (cursor != null) {
                cursor.close();
            }
        }

        // All three paths pass their name and label here before the same history object is
        // returned.
        history.setContactValue(dispName, phoneLabel);
        return history;
    }

    /**
     * Rebuilds shownList from the two stored lists. For example, with 2 favourites and 3 ranks in
     * FAVORITE_FIRST order, the rows are the favourites title, 2 contacts, the ranking title and 3
     * ranks: 7 rows in all. Title rows appear even when their group is empty.
     */
    private void showContactList() {
        shownList.clear();
        switch (ORDER) {
            case FAVORITE_FIRST:
                addContactsToShownList(getString(R.string.favoritelist_name_favorite),
                        favoriteList);
                addContactsToShownList(getString(R.string.favoritelist_name_rank),
                        rankList);
                break;

            case RANK_FIRST:
                addContactsToShownList(getString(R.string.favoritelist_name_rank),
                        rankList);
                addContactsToShownList(getString(R.string.favoritelist_name_favorite),
                        favoriteList);
                break;
        }
        listAdapter.notifyDataSetChanged();
    }

    private void addContactsToShownList(String title, List<?> objs) {
        // Each group starts with its title row, which the adapter draws as a header.
        shownList.add(new StringCellData(title));
        shownList.addAll(objs);
    }

    /**
     * Internal HistoryDataWithCount class.
     */
    private static class HistoryDataWithCount {

        /**
         * Pairs a ranked HistoryData with the number of outgoing calls counted for it. The getters
         * forward to the wrapped data, so the adapter and menus read one object per row.
         */
        private int cnt;
        private HistoryData data;

        public HistoryDataWithCount(HistoryData data, int cnt) {
            this.data = data;
            this.cnt = cnt;
        }

        public HistoryData getHistoryData() {
            return data;
        }

        public int getCount() {
            return cnt;
        }

        public String getDispName() {
            return data.dispName;
        }

        public String getSummary() {
            // The summary under the name is the number withContact chose: the matched contact's
            // stored number, or the call-log number when there was no match or a service name was
            // found.
            return data.arrivalDisplay;
        }

        public String getPhoneNum() {
            return data.phoneNum;
        }

        public String getPhoneTypeLabel() {
            return data.phoneTypeLabel;
        }

        public int getPhotoId() {
            return data.getPhotoId();
        }

        public String getThumbnailUri() {
            return data.getThumbnailUri();
        }
    }

    /**
     * Favorite list adapter
     */
    private class FavoriteListAdapter extends ArrayAdapter<Object> {

        private int resourceId;
        /**
         * items is the same shownList the fragment refills, so getView reads the current rows by
         * position.
         */
        private List<Object> items;
        private LayoutInflater inflater;

        public FavoriteListAdapter(Context context, int layoutId, List<Object> objects) {
            super(context, layoutId, objects);
            resourceId = layoutId;
            items = objects;

            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // create view holder
            ViewHolder holder = null;
            View cellView = null;
            // A new cell is inflated only when there is no view to reuse. Its ViewHolder is stored
            // as its tag, and the ViewHolder constructor attaches the listeners, so recycled cells
            // keep them.
            if (convertView == null) {
                cellView = inflater.inflate(resourceId, null);
                holder = new ViewHolder(cellView);
                cellView.setTag(holder);

            } else {
                cellView = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            // setting value to view holder
            if (position >= 0 && position < items.size()) {
                // Each row type has its own setter, and each setter sets the visibility of every
                // optional view. A recycled cell that last showed another type is therefore fully
                // reset.
                Object cellData = items.get(position);
                if (cellData instanceof StringCellData) {
                    holder.setStringCell((StringCellData) cellData);
                } else if (cellData instanceof SimpleContactData) {
                    holder.setContact((SimpleContactData) cellData);
                } else if (cellData instanceof HistoryDataWithCount) {
                    holder.setHistory((HistoryDataWithCount) cellData);
                }
            }

            return cellView;
        }

        /** Click event */
        private View.OnClickListener cellClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cell's tag is its ViewHolder, and the row data lives on displayView's tag.
                // setStringCell clears that tag to null, so taps on title rows do nothing.
                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Object tag = holder.displayView.getTag();
                    if (tag instanceof SimpleContactData) {
                        SimpleContactData contact = (SimpleContactData) tag;
                        Utility.showCallDialog(FavoriteListFragment.this, contact);

                    } else if (tag instanceof HistoryDataWithCount) {
                        HistoryDataWithCount hwc = (HistoryDataWithCount) tag;
                        // Ranked rows open the call dialog only when their number passes
                        // isPhoneNumber.
                        if (Utility.isPhoneNumber(hwc.getPhoneNum())) {
                            Utility.showCallDialog(FavoriteListFragment.this, hwc.getPhoneNum(),
                                    hwc.getPhoneTypeLabel());
                        }
                    }
                }
            }
        };

        /** LongClick event */
        private View.OnLongClickListener celLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Favourite rows get a contact menu and ranked rows a call-history menu, and both
                // report the chosen item to menuListener. Returning true consumes the long press
                // even on title rows, so no click follows it.
                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Object tag = holder.displayView.getTag();

                    QuickAction menu = null;

                    // show cell menu
                    if (tag instanceof SimpleContactData) {
                        SimpleContactData contact = (SimpleContactData) tag;
                        menu = new ContactCellMenu(parent, v, contact, menuListener);
                        menu.show();

                    } else if (tag instanceof HistoryDataWithCount) {
                        HistoryDataWithCount hwc = (HistoryDataWithCount) tag;
                        menu = new CallHistoryCellMenu(parent, v,
                                hwc.getHistoryData(), menuListener);
                        menu.show();
                    }
                }
                return true;
            }
        };

        /** Operation event */
        private QuickAction.OnMenuSelectListener menuListener = new QuickAction.OnMenuSelectListener() {
            @Override
            public void onSelect(QuickAction cellMenu, ActionItem menu) {
                // Dispatches first on the menu's class, then on the item id, which is turned back
                // into that menu's enum by ordinal.
                if (cellMenu instanceof ContactCellMenu) {
                    ContactCellMenu contactMenu = (ContactCellMenu) cellMenu;
                    final SimpleContactData contact = contactMenu.getContact();
                    final ContactCellMenu.MenuID menuId = ContactCellMenu.MenuID.fromOrdinal(
                            menu.getId());
                    switch (menuId) {
                        case CALL:
                            // Needs permission to read contacts. When it is missing,
                            // checkPermissions is called and nothing else happens here.
                            String[] perms = new String[] { Manifest.permission.READ_CONTACTS };
                            if (checkPermissions(perms,
                                    R.string.permission_rationale_contacts,
                                    REQUEST_READ_CONTACT_PERMISSION)) {
                                Utility.showCallDialog(FavoriteListFragment.this, contact);
                            }
                            break;

                        case MAIL:
                            // Queries the contact's email addresses off the main thread, ordered
                            // by type and then by address. The list, possibly empty, is passed to
                            // Utility.showEmailDialog. Nothing is shown when the query returns a
                            // null cursor.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String[] resultCol = new String[] {
                                            Email.DATA
                                    };
                                    String selection = Email.CONTACT_ID + "=?";
                                    String[] selectArgs = new String[] {
                                            String.valueOf(contact.getContactId())
                                    };
                                    String orderBy = Email.DATA2 + "," + Email.DATA1;

                                    Cursor c = parent.getContentResolver().query(Email.CONTENT_URI,
                                            resultCol, selection, selectArgs, orderBy);
                                    if (c != null) {
                                        ArrayList<String> mail = new ArrayList<String>(
                                                c.getCount());
                                        if (c.moveToFirst()) {
                                            do {
                                                mail.add(c.getString(0));
                                            } while (c.moveToNext());
                                        }
                                        c.close();

                                        Utility.showEmailDialog(FavoriteListFragment.this, mail);
                                    }
                                }
                            }
                                    ).start();
                            break;

                        case SMS:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Skipped when the contact has no phones. Otherwise only
                                    // mobile, work-mobile, TTY/TDD and MMS numbers are collected,
                                    // ordered by type and then by number.
                                    if (contact.getPhoneCount() > 0) {
                                        String[] resultCol = new String[] {
                                                Phone.NUMBER
                                        };
                                        String selection = Phone.CONTACT_ID
                                                + "=? AND " + Phone.TYPE + " IN (?,?,?,?)";
                                        String[] selectionArgs = new String[] {
                                                String.valueOf(contact.getContactId()),
                                                String.valueOf(Phone.TYPE_MOBILE),
                                                String.valueOf(Phone.TYPE_WORK_MOBILE),
                                                String.valueOf(Phone.TYPE_TTY_TDD),
                                                String.valueOf(Phone.TYPE_MMS),
                                        };

                                        String orderBy = Phone.TYPE + "," + Phone.NUMBER;

                                        Cursor c = parent.getContentResolver().query(
                                                Phone.CONTENT_URI, resultCol, selection,
                                                selectionArgs, orderBy);
                                        if (c != null) {
                                            ArrayList<String> phones = new ArrayList<String>(
                                                    c.getCount());
                                            if (c.moveToFirst()) {
                                                do {
                                                    phones.add(c.getString(0));
                                                } while (c.moveToNext());
                                            }
                                            c.close();

                                            Utility.showSMSDialog(FavoriteListFragment.this, phones);
                                        }
                                    }
                                }
                            }
                                    ).start();
                            break;

                        case DELETE:
                            // The confirmation dialog carries the contact in its params. A
                            // positive answer reaches onDialogClicked, which hands those params to
                            // the contact-delete loader.
                            perms = new String[] { Manifest.permission.WRITE_CONTACTS };
                            if (checkPermissions(perms,
                                    R.string.permission_rationale_contacts,
                                    REQUEST_WRITE_CONTACT_PERMISSION)) {
                                Bundle params = new Bundle();
                                params.putSerializable(ARG_CONTACT, contact);

                                AlertDialogFragment.Builder builder =
                                        new AlertDialogFragment.Builder();
                                builder.setTargetFragment(FavoriteListFragment.this, 0);
                                builder.setMessage(R.string.contactlist_msg_deletecontact);
                                builder.setTitle(R.string.cmd_delete);
                                builder.setPositiveText(R.string.cmd_ok);
                                builder.setNegativeText(R.string.cmd_cancel);
                                builder.setParams(params);

                                AlertDialogFragment dialog = (AlertDialogFragment) builder.create();
                                dialog.show(getFragmentManager(), DIALOG_DELETE);
                            }
                            break;

                        case SHOW:
                            // Opens the detail screen by a lookup URI built from the contact id
                            // and the lookup key, rather than by the id alone.
                            perms = PermissionUtils.getContactRequiredPermissions();
                            if (checkPermissions(perms,
                                    R.string.permission_rationale_contacts,
                                    REQUEST_READ_CONTACT_PERMISSION)) {
                                ContactInfoFragment f = new ContactInfoFragment();
                                f.setTargetFragment(FavoriteListFragment.this, 0);
                                Bundle args = new Bundle();
                                args.putString("uri",
                                        ContactsContract.Contacts.getLookupUri(
                                                contact.getContactId(), contact.getLookupKey())
                                                .toString());
                                Utility.showFragmentToTop(parent, f, args);
                            }
                            break;
                    }

                } else if (cellMenu instanceof CallHistoryCellMenu) {
                    CallHistoryCellMenu callMenu = (CallHistoryCellMenu) cellMenu;
                    final HistoryData historyData = callMenu.getHistoryData();
                    CallHistoryCellMenu.MenuID menuId =
                            CallHistoryCellMenu.MenuID.fromOrdinal(menu.getId());
                    switch (menuId) {
                        case CONTACT:
                            // For a known contact, a cloud contact opens the shared-contact screen
                            // by contact and bizcard id. A local contact opens the detail screen
                            // only if reading contacts is already granted, without asking. The
                            // casts require getContactId to return a String for cloud contacts and
                            // a Long for local ones.
                            if (callMenu.hasContact()) {
                                // show contact info
                                if (callMenu.isCloudContact()) {
                                    SharedContactInfoFragment f = new SharedContactInfoFragment();
                                    f.setTargetFragment(FavoriteListFragment.this, 0);
                                    Bundle args = new Bundle();
                                    args.putString("contact_id",
                                            (String) callMenu.getContactId());
                                    args.putString("bizcard_id",
                                            callMenu.getBizcardId());
                                    Utility.showFragmentToTop(parent, f, args);
                                } else {
                                    boolean isGranted = PermissionUtils.isGranted(
                                            Manifest.permission.READ_CONTACTS);
                                    if (isGranted) {
                                        ContactInfoFragment f = new ContactInfoFragment();
                                        f.setTargetFragment(FavoriteListFragment.this, 0);
                                        Bundle args = new Bundle();
                                        args.putString("uri",
                                                ContactsContract.Contacts.getLookupUri(
                                                        (Long) callMenu.getContactId(),
                                                        callMenu.getLookupKey()).toString());
                                        Utility.showFragmentToTop(parent, f, args);
                                    }
                                }
                            } else {
                                // edit contact info
                                String[] perms = PermissionUtils.getContactRequiredPermissions();
                                if (checkPermissions(perms,
                                        R.string.permission_rationale_contacts,
                                        REQUEST_WRITE_CONTACT_PERMISSION)) {
                                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                    intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                                            historyData.phoneNum);
                                    if (!MotSettings.Contact.useOtherAppForEditContact()) {
                                        intent.setClass(parent, ContactEditActivity.class);
                                    }
                                    parent.startActivity(intent);
                                }
                            }
                            break;

                        case CALL:
                            Utility.showCallDialog(FavoriteListFragment.this,
                                    historyData.phoneNum,
                                    historyData.phoneTypeLabel);
                            break;

                        case MAIL:
                            Utility.showEmailDialog(FavoriteListFragment.this,
                                    callMenu.getEmailList());
                            break;

                        case SMS:
                            ArrayList<String> phones = new ArrayList<String>(1);
                            phones.add(historyData.phoneNum);
                            Utility.showSMSDialog(FavoriteListFragment.this, phones);
                            break;

                        case SHOW_LOG:
                            // The peer history opens for the outgoing type, which matches the
                            // calls counted in the ranking, keyed by the raw number.
                            CallPeerHistoryFragment f = new CallPeerHistoryFragment();
                            f.setTargetFragment(FavoriteListFragment.this, 0);
                            Bundle args = new Bundle();
                            args.putInt("callType",
                                    CallLog.Calls.OUTGOING_TYPE);
                            args.putSerializable("rawNum",
                                    Utility.getRawNumber(historyData.phoneNum));
                            args.putSerializable("historyData",
                                    historyData);
                            Utility.showFragmentToTop(parent, f, args);
                            break;

                        case CLIPBOARD:
                            // Uses the text-only ClipboardManager. An empty number copies nothing
                            // and shows no toast.
                            if (!TextUtils.isEmpty(historyData.phoneNum)) {
                                ClipboardManager cm = (ClipboardManager) parent.getSystemService(
                                        Context.CLIPBOARD_SERVICE);
                                cm.setText(historyData.phoneNum);
                                Toast.makeText(parent,
                                        R.string.msg_copy_to_clipboard_done, Toast.LENGTH_LONG)
                                        .show();
                            }
                            break;

                        case DELETE:
                            // The history goes into the dialog params. On confirmation,
                            // onDialogClicked adds its call type and restarts the log-delete
                            // loader.
                            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();

                            Bundle params = new Bundle();
                            params.putSerializable(ARG_DATA, historyData);

                            builder.setTargetFragment(FavoriteListFragment.this, 0);
                            builder.setTitle(R.string.popmenu_delete);
                            builder.setMessage(R.string.favoritelist_msg_deletelog_out);
                            builder.setPositiveText(R.string.cmd_delete);
                            builder.setNegativeText(R.string.cmd_cancel);
                            builder.setParams(params);

                            builder.create().show(getFragmentManager(), DIALOG_DELETE_LOGS);
                            break;
                    }
                }
            }
        };

        /**
         * Caches a cell's views and attaches the adapter's shared click and long-click listeners
         * once for each inflated cell. The setters store the row's data on displayView's tag,
         * where those listeners look for it.
         */
        private class ViewHolder {

            View root;
            ImageView photo;
            ImageView icon;
            TextView displayView;
            TextView hintView;
            TextView callCountView;

            public ViewHolder(View v) {
                root = v;
                photo = (ImageView) v.findViewById(R.id.photo);
                displayView = (TextView) v.findViewById(R.id.targetView);
                hintView = (TextView) v.findViewById(R.id.hintView);
                icon = (ImageView) v.findViewById(com.amalgam.R.id.icon);
                callCountView = (TextView) v.findViewById(R.id.callCountView);

                v.setOnClickListener(cellClickListener);
                v.setOnLongClickListener(celLongClickListener);
            }

            public void setStringCell(StringCellData cellData) {
                // Title rows hide everything except the text and clear displayView's tag, which is
                // what makes clicks on them do nothing.
                root.setBackgroundResource(RESOURCE_BG_TITLE);

                photo.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                hintView.setVisibility(View.GONE);
                callCountView.setVisibility(View.GONE);

                displayView.setTextColor(COLOR_FG_TITLE);
                displayView.setText(cellData.display);
                icon.setTag(cellData);
                displayView.setTag(null);
            }

            public void setContact(SimpleContactData contact) {
                // Favourite rows show the contact's own photo and the star icon. The hint and the
                // call count stay hidden.
                root.setBackgroundResource(RESOURCE_BG_DATA);

                photo.setVisibility(View.VISIBLE);
                icon.setVisibility(View.VISIBLE);
                hintView.setVisibility(View.GONE);
                callCountView.setVisibility(View.GONE);

                photo.setImageBitmap(contact.getPhoto(parent));
                icon.setImageResource(ICON_FAVORITE);
                displayView.setTextColor(COLOR_FG_DATA);
                displayView.setText(contact.getDisplayName());
                icon.setTag(contact);
                displayView.setTag(contact);
            }

            public void setHistory(HistoryDataWithCount hwrapper) {
                root.setBackgroundResource(RESOURCE_BG_DATA);

                photo.setVisibility(View.VISIBLE);
                icon.setVisibility(View.VISIBLE);
                hintView.setVisibility(View.VISIBLE);
                callCountView.setVisibility(View.VISIBLE);

                // Ranked rows take their photo through ContactPhotoLoader, using the photo id and
                // thumbnail that withContact filled in.
                ContactPhotoLoader.getInstance().displayPhoto(
                        hwrapper.getPhotoId(), hwrapper.getThumbnailUri(), photo, null, 0);
                icon.setImageResource(ICON_CALLBTN);
                displayView.setTextColor(COLOR_FG_DATA);
                displayView.setText(hwrapper.getDispName());
                hintView.setText(hwrapper.getSummary());
                // The count is formatted into the favoritelist_call_count string. A number dialled
                // 5 times passes 5 as the format argument.
                callCountView.setText(getString(R.string.favoritelist_call_count,
                        hwrapper.getCount()));
                displayView.setTag(hwrapper);
                icon.setTag(hwrapper);
            }
        }
    }

    /**
     * The group order that showContactList follows. It is saved and restored through
     * MotSettings.Favorite.
     */
    public enum ListOrder {
        FAVORITE_FIRST,
        RANK_FIRST,
        ;

        public static ListOrder fromOrdinal(int ordinal)
                throws ArrayIndexOutOfBoundsException {
            // Turns a stored ordinal back into a constant. Anything outside 0 to 1 throws instead
            // of returning null.
            final ListOrder[] values = ListOrder.class.getEnumConstants();
            if (ordinal < 0 || ordinal >= values.length) {
                throw new ArrayIndexOutOfBoundsException();
            }
            return values[ordinal];
        }
    }
}
