/*
 * Shows the IP call log in four tabs (incoming, outgoing, absence and all) and lets the user
 * delete entries. On resume, and whenever contact data changes, a background task reads the log
 * from MotProvider newest first, resolves display names through a contact cache, and copies the
 * rows into one list shared by all four CallHistoryList views. Deletion runs as a second
 * background task that then triggers a reload. At most one load and one delete task run at a time,
 * and onStop cancels both so the next onResume can start fresh.
 */
package jp.obdafen.fragment;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.alrinor.Utility;
import jp.alrinor.callhistory.CallHistoryList;
import jp.alrinor.data.HistoryData;
import jp.alrinor.listener.ContactDataChangedListener;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.ui.AlertDialogFragment;
import jp.alrinor.ui.TabFragment;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.provider.MotProvider;

import org.json.JSONException;

public class HotelCallHistoryFragment extends TabFragment implements AlertDialogFragment.Callbacks, ContactDataChangedListener {
    private static final String DIALOG_CLEARLOG = "clearLog";

    private static final String DIALOG_DELETE_LOG = "deleteLog";

    private static final String ARG_DATA = "data";

    /**
     * Tab title resources, indexed the same way as callTypes and childViews.
     */
    private final int[] pageTitleId = new int[] {
        jp.dranorel.R.string.tab_history_in,
        jp.dranorel.R.string.tab_history_out,
        jp.dranorel.R.string.tab_history_absence,
        jp.dranorel.R.string.tab_history_all
    };

    /** タブ選択とコールタイプが連動したタイプの配列 */
    private static final int[] callTypes = new int[] {
        1,
        2,
        3,
        0
    };

    /**
     * One list view per tab, created in onActivityCreated; each receives the same logList
     * reference.
     */
    private final CallHistoryList[] childViews = new CallHistoryList[4];

    /**
     * Shared with every CallHistoryList, so it is refilled in place rather than replaced.
     */
    private final ArrayList<HistoryData> logList = new ArrayList<HistoryData>();

    // 電話帳検索結果のキャッシュ
    private final HashMap<String, HistoryData.PhoneContactData> CONTACT_MAP = new HashMap<String, HistoryData.PhoneContactData>();

    /**
     * Non-null while a load is running or after onStop cancelled it; a cancelled task no longer
     * blocks a new load.
     */
    private MotAsyncTask mLoadLogTask = null;

    private MotAsyncTask mDeleteLogTask = null;

    public static final int COLOR_FG_HISTORY_INCALL;
    public static final int COLOR_FG_HISTORY_OUTCALL;
    public static final int COLOR_FG_HISTORY_ABSENCE;
    static final int COLOR_FG_HISTORY_DURATION;
	public static final int RESOURCE_ICON_INCALL;
	public static final int RESOURCE_ICON_OUTCALL;
	public static final int RESOURCE_ICON_ABSENCE;
	public static final int RESOURCE_ICON_REJECT;
	static final float TEXTSIZE_DISPLAYNAME;
	static final float TEXTSIZE_PHONENUM;
	static final float TEXTSIZE_DATE;
	static final float TEXTSIZE_DURATION;

    static {
		// Read once at class load from the current theme, so the application instance must already
		// exist; colours and resource ids default to 0 and text sizes to 30 when an attribute is
		// missing.
		TypedArray a = DranoRelApp.getInstance().obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
		COLOR_FG_HISTORY_INCALL = a.getColor(322, 0);
		COLOR_FG_HISTORY_OUTCALL = a.getColor(323, 0);
		COLOR_FG_HISTORY_ABSENCE = a.getColor(302, 0);
		COLOR_FG_HISTORY_DURATION = a.getColor(311, 0);
		RESOURCE_ICON_INCALL = a.getResourceId(315, 0);
		RESOURCE_ICON_OUTCALL = a.getResourceId(316, 0);
		RESOURCE_ICON_ABSENCE = a.getResourceId(313, 0);
		RESOURCE_ICON_REJECT = a.getResourceId(317, 0);
		TEXTSIZE_DISPLAYNAME = a.getDimension(310, 30);
		TEXTSIZE_PHONENUM = a.getDimension(325, 30);
		TEXTSIZE_DATE = a.getDimension(309, 30);
		TEXTSIZE_DURATION = a.getDimension(312, 30);

        // TypedArray must be recycled after use; all values are copied into the static fields
        // first.
        a.recycle();
	}

    /**
     * 新しくインスタンス化
     */
    public static Fragment newInstance() {
        Fragment fragment = new HotelCallHistoryFragment();
        return fragment;
    }

    /**
     * 履歴リストを取得
     */
    public ArrayList<HistoryData> getLogList() {
        return logList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = super.onCreateView(inflater, container, savedInstanceState);
        // Lets the root view take focus in touch mode.
        root.setFocusableInTouchMode(true);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Restores the tab the user last viewed, which setViewPage saves on every page change.
		TAB_IDX_SELECTED = MotSettings.TelHistory.getHistoryFirstTabIndex();

        // 各タブにリストを持たせる
        for (int i = 0; i < childViews.length; i++) {
            // Each tab filters the same logList by its own call type, so one load refreshes all
            // four.
            childViews[i] = new CallHistoryList(this, callTypes[i], logList);
        }

        initScreen(TAB_IDX_SELECTED, pageTitleId, childViews);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so entries added while the screen was hidden appear.
        loadLogListAsync();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mLoadLogTask != null) {
            // Tasks stay referenced but cancelled; the isCancelled checks in the async methods
            // then allow a new task to start.
            mLoadLogTask.cancel(true);
        }

        if (mDeleteLogTask != null) {
            mDeleteLogTask.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // 検索結果のクリア
        synchronized (CONTACT_MAP) {
            // Locked because the load task fills this map from its worker thread under the same
            // lock.
            CONTACT_MAP.clear();
        }
    }

    private void clearLog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        // Setting the target fragment routes the button press back to onDialogClicked with tag
        // DIALOG_CLEARLOG.
        builder.setTargetFragment(this, 0);
        builder.setTitle(jp.dranorel.R.string.menu_clear_log);
        // The message names the currently selected tab, whose call types are the ones cleared.
        builder.setMessage(getString(jp.dranorel.R.string.msg_clear_log, getString(pageTitleId[TAB_IDX_SELECTED])));
        builder.setPositiveText(jp.dranorel.R.string.cmd_ok);
        builder.setNegativeText(jp.dranorel.R.string.cmd_cancel);
        builder.create().show(getFragmentManager(), DIALOG_CLEARLOG);
    }

    protected void deleteLog(HistoryData data, boolean checkboxValue) {
        // checkboxValue becomes delAll: true removes every entry for the number within the current
        // tab's types, false removes only the single matching row.
        deleteLogListAsync(callTypes[TAB_IDX_SELECTED], data, checkboxValue);
    }

    @Override
    public void onDialogClicked(String tag, Bundle data, int which, boolean checked) {
        if (DIALOG_CLEARLOG.equals(tag)) {
            if (which == Dialog.BUTTON_POSITIVE) {
                // Null data with delAll true clears every row of the selected tab's call types,
                // with no number filter.
                deleteLogListAsync(callTypes[TAB_IDX_SELECTED], null, true);
            }

        } else if (DIALOG_DELETE_LOG.equals(tag)) {
            if (which == Dialog.BUTTON_POSITIVE) {
                // The dialog bundle carries the entry under ARG_DATA and the checkbox state under
                // "checkbox_value".
                deleteLog((HistoryData) data.getSerializable(ARG_DATA), data
                        .getBoolean("checkbox_value"));
            }
        }
    }

    @Override
    public void onDialogCancelled(String tag, Bundle data) {

    }

    @Override
    public void onDataChanged(boolean updated, String key) {
        // A reload also clears the contact cache, so edited contact names take effect.
        loadLogListAsync();
    }

    private void loadLogListAsync() {
        // Skips the request while a load is still running; a finished task sets the field to null,
        // and a stopped one is cancelled.
        if (mLoadLogTask != null) {
            if (!mLoadLogTask.isCancelled()) {
                return;
            }
        }

        // Holder lets the command, built before mLoadLogTask is assigned, check its own task's
        // cancellation once it is set.
        final MotAsyncTask[] loadTask = new MotAsyncTask[1];
        mLoadLogTask = new MotAsyncTask<List<HistoryData>>(new Command<List<HistoryData>>() {

            @Override
            public List<HistoryData> execute() throws JSONException,
                    IOException {
                Uri uri = MotProvider.CONTENT_URI_IPCALL_LOG;
                Cursor cur = parent.getContentResolver().query(uri, null, null, null, "date DESC");
                List<HistoryData> list = new ArrayList<HistoryData>();
                boolean looping = true;
                // The whole scan holds the cache lock, so onDetach cannot clear the map mid-load
                // and withContact's unsynchronized map calls stay on this thread.
                synchronized (CONTACT_MAP) {
                    // 履歴を読み込むたびに更新したい
                    CONTACT_MAP.clear();
                    if (cur != null && cur.moveToFirst()) {
                        do {
                            // Checked before each row so a cancelled load stops early instead of
                            // resolving contacts for the rest of the cursor.
                            if (loadTask[0] != null) {
                                if (loadTask[0].isCancelled()) {
                                    looping = false;
                                }
                            }
                            if (looping) {
                                list.add(withContact(new HistoryData(parent, cur, true)));
                            } else {
                                break;
                            }

                        } while (cur.moveToNext());
                    }
                }
                if (cur != null) {
                    cur.close();
                }

                // A cancelled load returns null so the listener leaves logList unchanged.
                if (loadTask[0] != null && loadTask[0].isCancelled()) {
                    return null;
                }
                return list;
            }
        }, new ResultListener<List<HistoryData>>() {

            @Override
            public void onResultsSucceded(List<HistoryData> results) {
                // Null comes from a cancelled load; the task field is still released and the title
                // refreshed below.
                if (results != null) {
                    logList.clear();
                    logList.addAll(results);

                    for (int i = 0; i < childViews.length; i++) {
                        childViews[i].showHistoryList(logList);
                    }
                }
                mLoadLogTask = null;
                // Title includes the selected tab's list count, which has just changed.
                setTitle(getTitle());
            }

            @Override
            public void onResultsFail(Exception e) {
                mLoadLogTask = null;
            }
        }, getActivity(), true);
        // Must be set before execute so the loop above sees the task when checking cancellation.
        loadTask[0] = mLoadLogTask;
        mLoadLogTask.execute();
    }

    /**
     * Fills display fields on the entry from the service name table first and the phone contacts
     * second, using CONTACT_MAP to avoid repeat lookups; runs on the load thread while the cache
     * lock is held.
     */
    private HistoryData withContact(HistoryData data) {
        String phoneNum = Utility.getRawNumber(data.phoneNum);

        // 名前
        String name = PhoneLookupUtils.getServiceDisplayName(phoneNum);
        // Contacts are consulted only when no service display name exists for the number.
        boolean cont = TextUtils.isEmpty(name);
        String label = null;

        if (cont) {

            HistoryData.PhoneContactData contactData = null;
            if (CONTACT_MAP.containsKey(phoneNum)) {
                // A cached null means an earlier lookup found nothing, so the contact query is not
                // repeated.
                contactData = CONTACT_MAP.get(phoneNum);
            } else if (Utility.isPhoneNumber(data.phoneNum)) {
                // 電話帳の登録データがある場合は、そちらの名前を優先して表示する
                Cursor cursor = Utility.sharedContactLookUp(phoneNum);
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.moveToFirst()) {
                        contactData = new HistoryData.PhoneContactData(cursor);
                    }
                    cursor.close();
                }
                // キャッシュに登録
                CONTACT_MAP.put(phoneNum, contactData);
            }

            if (contactData != null) {
                name = contactData.dispName;
                // A missing phone label becomes an empty string, not null.
                label = (contactData.phoneLabel != null) ? contactData.phoneLabel.toString() : "";
                data.photoId = contactData.photoId;
                data.thumbnailUri = contactData.thumbnailUri;
            }
        }

        // 着信転送先
        if (!TextUtils.isEmpty(data.arrivalNum)) {
            phoneNum = Utility.getRawNumber(data.arrivalNum);
            String disp = "";
            HistoryData.PhoneContactData contactData = null;
            if (CONTACT_MAP.containsKey(phoneNum)) {
                contactData = CONTACT_MAP.get(phoneNum);
            } else {
                // Unlike the caller number above, the forwarding number is looked up without an
                // isPhoneNumber check.
                Cursor cursor = Utility.sharedContactLookUp(phoneNum);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        contactData = new HistoryData.PhoneContactData(cursor);
                    }
                    cursor.close();
                }
                CONTACT_MAP.put(phoneNum, contactData);
            }
            if (contactData != null && !TextUtils.isEmpty(contactData.dispName)) {
                // With a contact named "Front" and arrivalNum "201" this yields "Front(201)";
                // without a named contact the bare number is shown.
                disp = new StringBuilder(contactData.dispName).append("(").append(data.arrivalNum)
                        .append(")").toString();
            } else {
                disp = data.arrivalNum;
            }
            data.arrivalDisplay = disp;
        }

        // 応答者(ホテル用)
        if (!TextUtils.isEmpty(data.answererNum)) {
            // Same lookup and "Name(number)" format as the forwarding number, applied to the
            // answering party.
            phoneNum = Utility.getRawNumber(data.answererNum);
            String disp = "";
            HistoryData.PhoneContactData contactData = null;
            if (CONTACT_MAP.containsKey(phoneNum)) {
                contactData = CONTACT_MAP.get(phoneNum);
            } else {
                Cursor cursor = Utility.sharedContactLookUp(phoneNum);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        contactData = new HistoryData.PhoneContactData(cursor);
                    }
                    cursor.close();
                }
                CONTACT_MAP.put(phoneNum, contactData);
            }
            if (contactData != null && !TextUtils.isEmpty(contactData.dispName)) {
                disp = new StringBuilder(contactData.dispName).append("(").append(data.answererNum)
                        .append(")").toString();
            } else {
                disp = data.answererNum;
            }
            data.answererDisplay = disp;
        }

        // Name stays null and label null when neither source matched.
        data.setContactValue(name, label);
        return data;
    }

    /**
     * delAll true deletes by the tab's call types, optionally narrowed to one number and its
     * prefixed forms; false deletes the one row matching data's date, type and number, so data
     * must be non-null then.
     */
    private void deleteLogListAsync(final int tabType, final HistoryData data, final boolean delAll) {
        // Ignores the request while another delete is still running.
        if (mDeleteLogTask != null) {
            if (!mDeleteLogTask.isCancelled()) {
                return;
            }
        }
        mDeleteLogTask = new MotAsyncTask<Integer>(new Command<Integer>() {

            @Override
            public Integer execute() throws JSONException, IOException {
                int result;
                if (delAll) {
                    StringBuilder where = new StringBuilder();
                    List<String> whereValues = new ArrayList<String>();
                    where.append("type in (");
                    // タブ種別ごとの通話種別で削除するコールログを検索
                    for (Integer type : HistoryData.CallType.getCallTypesOnTab(tabType)) {
                        where.append("?").append(",");
                        whereValues.add(String.valueOf(type));
                    }
                    where.setLength(where.length() - 1);
                    where.append(")");
                    // Example: tab types {1}, number "0312345678" and prefix values "" and "P"
                    // give "type in (?) AND number in (?,?)" with arguments "1", "0312345678",
                    // "P0312345678".
                    if (data != null && data.phoneNum != null) {
                        // 指定した番号の履歴を削除
                        // プレフィックスが付いたパターンも対象にする
                        if (where.length() > 0) {
                            where.append(" AND ");
                        }
                        where.append("number in (?");
                        whereValues.add(data.phoneNum);
                        if (Utility.isPhoneNumber(data.phoneNum)) {
                            // Prefixed variants are added only for phone numbers of at least 9
                            // characters, and empty prefix values are skipped.
                            if (data.phoneNum.length() >= 9) {
                                String[] prefixs = getResources().getStringArray(jp.dranorel.R.array.dialog_call_select_prefix_values);
                                for (int i = 0; i < prefixs.length; i++) {
                                    if(prefixs[i].length() > 0) {
                                        String num = prefixs[i] + data.phoneNum;
                                        where.append(",?");
                                        whereValues.add(num);
                                    }
                                }
                            }
                        }
                        where.append(")");
                    }
                    String selection = null;
                    String[] selectionArgs = null;
                    if (where.length() > 0) {
                        selection = where.toString();
                    }
                    if (whereValues.size() > 0) {
                        selectionArgs = whereValues.toArray(new String[0]);
                    }
                    try {
                        // A failed provider delete is logged and counted as 0, which shows the
                        // failure toast.
                        result = parent.getContentResolver().delete(MotProvider.CONTENT_URI_IPCALL_LOG, selection, selectionArgs);
                    } catch (Exception e) {
                    	LogUtils.put("HOTEL", "clearLog() [MotHotel]: " + e);
                        result = 0;
                    }

					// Runs with the same selection whatever the provider delete returned; only the
					// provider's row count reaches the listener.
					MotDBUtils.deleteCallLogs(selection, selectionArgs);

                } else {
                    StringBuilder where = new StringBuilder();
                    where.append("date").append("=? AND ");
                    where.append("type").append("=? AND ");
                    where.append("number").append("=?");

                    String selection = where.toString();
                    // Order must match the placeholders: date as startTimeL, then the call-type
                    // value, then the number.
                    String[] selectionArgs = new String[] {
                        String.valueOf(data.startTimeL),
                        String.valueOf(data.callType.getValue()),
                        data.phoneNum
                    };
                    try {
                        result = parent.getContentResolver().delete(MotProvider.CONTENT_URI_IPCALL_LOG, selection, selectionArgs);
                    } catch (Exception e) {
                    	LogUtils.put("HOTEL", "clearLog() [MotHotel]: " + e);
                        result = 0;
                    }
                    MotDBUtils.deleteCallLogs(selection, selectionArgs);
                }

                return result;
            }
        }, new ResultListener<Integer>() {

            @Override
            public void onResultsSucceded(Integer results) {
                // Any positive row count is success; 0 shows the failure message naming the delete
                // command.
                if (results.intValue() > 0) {
                    Toast.makeText(parent, jp.dranorel.R.string.msg_delete_done, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(parent, getString(jp.dranorel.R.string.msg_failed_to_operate_history, getString(jp.dranorel.R.string.cmd_delete)), Toast.LENGTH_LONG).show();
                }
                mDeleteLogTask = null;
                // Reload runs after the field is cleared so the list reflects the deletion.
                loadLogListAsync();
            }

            @Override
            public void onResultsFail(Exception e) {
                mDeleteLogTask = null;
            }
        }, getActivity(), true);
        mDeleteLogTask.execute();
    }

    @Override
    protected void setViewPage(int position) {
        super.setViewPage(position);
		// Saves the current tab so onActivityCreated reopens it next time.
		MotSettings.TelHistory.setHistoryFirstTabIndex(TAB_IDX_SELECTED);

        setTitle(getTitle());

        int callType = callTypes[position];

        // 「不在フィルター」か「ALLフィルター」が表示されたら既読処理
        if (callType == 3
                || callType == 0) {
            ContentValues values = new ContentValues();
            // Clears the new flag on every type 3 row, not only those visible, then removes the
            // missed-call notification.
            values.put("new", Integer.valueOf(0));
            String where = "type"
                    + "=?";
            String[] selectionArgs = new String[] {
                    String.valueOf(3)
            };
            getActivity().getContentResolver().update(MotProvider.CONTENT_URI_IPCALL_LOG, values,
                    where, selectionArgs);
            NotificationHandler.cancelMissedCall();
        }
    }

    @Override
    public String getTitle() {
        // Formats the base title with the number of entries the selected tab's list holds.
        return getString(jp.dranorel.R.string.title_with_list_count, super.getTitle(), childViews[TAB_IDX_SELECTED].getListCount());
    }

    /**
     * Activity/ActionBarのタイトルを設定する
     */
    private void setTitle(String title) {
        parent.setTitle(title);
        // The title view may be absent, in which case only the activity title is set.
        if (mTvTitle != null) {
        	mTvTitle.setText(title);
        }
    }
}
