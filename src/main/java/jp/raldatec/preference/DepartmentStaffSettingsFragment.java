/*
 * Lists staff under key-index headers, lets the user tick which staff belong to one department,
 * and writes the ticks to the local database. onStart looks the department up from the fragment
 * arguments and calls showDataAsync, which rebuilds the mixed header-and-staff list, the parallel
 * staff-only list and the side index from the database. Checkbox clicks store pending ticks in
 * mCheckedStaffList, keyed by position in mStaffInfoList. Left swipes delete staff after
 * confirmation and shift those keys. Save applies the pending ticks to department codes and stores
 * the whole staff list; reload syncs contacts from the configured phone book first and then
 * rebuilds the lists.
 */
package jp.raldatec.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.alrinor.ui.BaseFragment;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.management.AsyncTaskUtils;
import jp.raldatec.management.data.DepartmentInfo;
import jp.raldatec.management.data.StaffInfo;

import org.json.JSONException;

public class DepartmentStaffSettingsFragment extends BaseFragment {

    /**
     * Bundle keys under which newInstance stores the department's code and group id; onStart reads
     * them back and looks the department up again in the database.
     */
    private static final String EXTRA_DEPARTMENT_CD = "deptCd";
    private static final String EXTRA_DEPARTMENT_GROUP_ID = "deptGroupCd";

    /**
     * Request code passed to checkPermissions; onRequestPermissionsResult starts the
     * device-contact sync only for this code.
     */
    private static final int REQUEST_READ_CONTACT_PERMISSION = 1;

    /**
     * Set in onStart only when a non-empty department code was passed; while it is null, staff
     * rows hide their checkboxes.
     */
    private DepartmentInfo mDepartmentInfo;
    /**
     * Header display names in list order; backs the side index ListView through
     * KeyIndexListAdapter.
     */
    private List<String> mKeyIndexList = new ArrayList<>();
    /**
     * Maps a header name to its position in mItemList for index jumps; if two key indexes share a
     * display name, the later position replaces the earlier one.
     */
    private Map<String, Integer> mKeyIndexPositionMap = new HashMap<>();
    /**
     * Staff only, in load order; positions in this list are the keys of mCheckedStaffList, so
     * removing an element requires shifting those keys.
     */
    private List<StaffInfo> mStaffInfoList = new ArrayList<>();
    /**
     * Pending ticks keyed by staff position, holding only rows the user clicked; a missing key
     * means the stored department code is kept on save.
     */
    private SparseArray<Boolean> mCheckedStaffList = new SparseArray<>();
    /**
     * Mixed list of String headers and StaffInfo rows, held by reference by ItemListAdapter, so
     * every change to it must be followed by a notify call.
     */
    private List<Object> mItemList = new ArrayList<>();

    private RecyclerView mRvItemListView;
    private ListView mLvKeyIndexList;
    private View mBtnBack;
    private View mBtnReload;
    private View mBtnSave;

    private ItemListAdapter mItemListAdapter;
    private KeyIndexListAdapter mKeyListAdapter;

    /**
     * The remove-confirmation dialog last shown, kept so a new swipe can dismiss it before opening
     * another.
     */
    private AlertDialog mDialog = null;

    /**
     * With a null department the arguments bundle stays empty, so onStart finds no code, disables
     * save and still loads the list in read-only form.
     */
    public static DepartmentStaffSettingsFragment newInstance(DepartmentInfo departmentInfo) {
        DepartmentStaffSettingsFragment fragment = new DepartmentStaffSettingsFragment();
        Bundle args = new Bundle();
        if (departmentInfo != null) {
            args.putString(EXTRA_DEPARTMENT_CD, departmentInfo.getDepartmentCd());
            args.putInt(EXTRA_DEPARTMENT_GROUP_ID, departmentInfo.getDeptGroupId());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = getActivity().getLayoutInflater()
                .inflate(R.layout.reception_fragment_department_staff_settings, null);

        mRvItemListView = (RecyclerView) root.findViewById(R.id.rvItemList);
        mLvKeyIndexList = (ListView) root.findViewById(R.id.lvKeyIndex);
        mBtnBack = root.findViewById(R.id.btnBack);
        mBtnReload = root.findViewById(R.id.btnReload);
        mBtnSave = root.findViewById(R.id.btnSave);

        // The adapter keeps this same list instance, so showDataAsync refills it in place instead
        // of replacing it.
        mItemListAdapter = new ItemListAdapter(mItemList);
        mRvItemListView.setAdapter(mItemListAdapter);

        mKeyListAdapter = new KeyIndexListAdapter(getActivity(), mKeyIndexList);
        mLvKeyIndexList.setAdapter(mKeyListAdapter);
        mRvItemListView.setHasFixedSize(true);
        // Overrides smooth scrolling to reuse one scroller that snaps the target to the top, so an
        // index tap brings its header to the top of the list rather than the nearest edge.
        LinearLayoutManager mgr = new LinearLayoutManager(getActivity()) {
            LinearSmoothScroller linearScroller = new LinearSmoothScroller(getActivity()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };

            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
                linearScroller.setTargetPosition(position);
                startSmoothScroll(linearScroller);
            }
        };
        mRvItemListView.setLayoutManager(mgr);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRvItemListView.addItemDecoration(dividerItemDecoration);

        // Only left swipes are enabled and onMove refuses drags; a swiped row is removed only
        // after the user confirms.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
                // The position is read now and used later in the delete callback, so it must still
                // match mItemList when the dialog is answered.
                final int fromPos = viewHolder.getAbsoluteAdapterPosition();
                Object item = mItemList.get(fromPos);
                if (item instanceof StaffInfo) {
                    StaffInfo staffInfo = (StaffInfo) item;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dlg_ttl_reception_department_settings_remove_item)
                            .setMessage(getString(R.string.dlg_msg_reception_department_settings_remove_item, staffInfo.getDisplayName()))
                            .setPositiveButton(R.string.cmd_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    mItemList.remove(fromPos);
                                    // The staff position is read before removal so the
                                    // pending-tick keys above it can be shifted down by one.
                                    int staffIndex = mStaffInfoList.indexOf(staffInfo);
                                    mStaffInfoList.remove(staffInfo);
                                    if (staffIndex >= 0) {
                                        removeCheckedStaffIndex(staffIndex);
                                    }
                                    mItemListAdapter.notifyItemRemoved(fromPos);
                                }
                            }).setNegativeButton(R.string.cmd_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // After a swipe the row stays slid out of view; rebinding
                                    // everything brings it back when deletion is declined.
                                    mItemListAdapter.notifyDataSetChanged();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    mItemListAdapter.notifyDataSetChanged();
                                }
                            });
                    // Dismissing the previous dialog first keeps at most one confirmation on
                    // screen.
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    mDialog = builder.show();
                } else {
                    // Headers cannot be deleted; rebinding returns the swiped header to place.
                    mItemListAdapter.notifyDataSetChanged();
                }
            }
        });
        helper.attachToRecyclerView(mRvItemListView);

        RoundRectSelectorDrawable activated = new RoundRectSelectorDrawable(0xffbbbbcc, 0xffcccccc, 0xff888888, 0F);
        mBtnSave.setBackground(activated);

        // Maps the clicked row view to its adapter position, then to its staff position, and
        // records the new tick under that key.
        mItemListAdapter.setItemSelectListener(new OnItemCheckListener() {
            @Override
            public void onItemChecked(final View v, final boolean isChecked) {
                int pos = mRvItemListView.getChildAdapterPosition(v);
                Object item = mItemList.get(pos);
                if (item instanceof StaffInfo) {
                    StaffInfo staffInfo = (StaffInfo) item;
                    int keyIndex = mStaffInfoList.indexOf(staffInfo);
                    mCheckedStaffList.put(keyIndex, isChecked);
                }
            }
        });

        // Header positions come from the map built in showDataAsync; the range check skips
        // positions that lie outside the current list.
        mLvKeyIndexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                String keyStr = mKeyIndexList.get(position);
                int pos = mKeyIndexPositionMap.get(keyStr);
                if (pos >= 0 && pos < mItemList.size()) {
                    mRvItemListView.smoothScrollToPosition(pos);
                }
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getParentFragmentManager().popBackStack();
            }
        });

        mBtnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                reloadSharedContactsAsync();
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only staff with a pending tick change: ticked gets this department's code,
                // unticked gets "0", and the rest keep their code. Example: pending {1: true, 4:
                // false} changes staff 1 and 4 only.
                for (int i =0; i < mStaffInfoList.size(); i++) {
                    // 選択データのみ変更を保存
                    if (mCheckedStaffList.indexOfKey(i) >= 0) {
                        boolean isChecked = mCheckedStaffList.get(i);
                        StaffInfo staffInfo = mStaffInfoList.get(i);
                        if (isChecked) {
                            staffInfo.setDepartmentCd(mDepartmentInfo.getDepartmentCd());
                        } else {
                            staffInfo.setDepartmentCd("0");
                        }
                        mStaffInfoList.set(i, staffInfo);
                    }
                }
                // 変更したスタッフ情報をDBに保存
                ReceptionDBUtils.saveStaffInfoList(mStaffInfoList);
                // 画面終了
                getParentFragmentManager().popBackStack();
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.reception_prefs_department_settings_setStaff);

        Bundle extras = getArguments();
        if (extras != null) {
            String departmentCd = extras.getString(EXTRA_DEPARTMENT_CD);
            if (!TextUtils.isEmpty(departmentCd)) {
                int deptGroupCd = extras.getInt(EXTRA_DEPARTMENT_GROUP_ID);
                mDepartmentInfo = ReceptionDBUtils.getDepartmentInfo(departmentCd, deptGroupCd);
                mBtnSave.setEnabled(true);
            } else {
                mBtnSave.setEnabled(false);
            }
            showDataAsync();
        }
    }

    /**
     * Reads all staff in the background via MotAsyncTask, and on success rebuilds all four lists
     * together so positions and headers stay consistent.
     */
    private void showDataAsync() {
        Command<List<StaffInfo>> command = new Command<List<StaffInfo>>() {
            @Override
            public List<StaffInfo> execute() throws JSONException, IOException {
                return ReceptionDBUtils.getStaffInfoList_NoSort();
            }
        };
        ResultListener<List<StaffInfo>> resultListener = new ResultListener<List<StaffInfo>>() {
            @Override
            public void onResultsSucceded(List<StaffInfo> data) {
                mItemList.clear();
                mStaffInfoList.clear();
                mKeyIndexList.clear();
                mKeyIndexPositionMap.clear();
                if (data != null) {
                    // A header is inserted each time the key index changes from the previous
                    // staff, so grouping relies on the query returning staff ordered by key index.
                    // Example: key indexes [0, 0, 1] give [H0, s0, s1, H1, s2] with H0→0 and H1→3.
                    int prevKeyIndex = -1;
                    for (int i = 0; i < data.size(); i++) {
                        StaffInfo staffInfo = data.get(i);
                        if (staffInfo.getKeyIndex() != prevKeyIndex) {
                            prevKeyIndex =  staffInfo.getKeyIndex();
                            String keyIndexDipsName = ReceptionDBUtils.getKeyIndexDispName(prevKeyIndex);
                            mKeyIndexPositionMap.put(keyIndexDipsName, mItemList.size());
                            mKeyIndexList.add(keyIndexDipsName);
                            mItemList.add(keyIndexDipsName);
                        }
                        mStaffInfoList.add(staffInfo);
                        mItemList.add(staffInfo);
                    }
                }
                mItemListAdapter.notifyDataSetChanged();
                mKeyListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onResultsFail(Exception e) {
                // On failure only a log entry is written and the lists keep their previous
                // contents.
                LogUtils.put("RCPT", "getData failed: " + e);
            }
        };
        new MotAsyncTask<>(command, resultListener, getActivity(), true).execute();
    }

    /**
     * Rebuilds the pending ticks without the removed position, moving higher keys down by one so
     * each still points at the same staff. Example: keys {2, 5} with position 3 removed become {2,
     * 4}.
     */
    private void removeCheckedStaffIndex(int staffIndex) {
        SparseArray<Boolean> shifted = new SparseArray<>();
        for (int i = 0; i < mCheckedStaffList.size(); i++) {
            int key = mCheckedStaffList.keyAt(i);
            if (key < staffIndex) {
                shifted.put(key, mCheckedStaffList.valueAt(i));
            } else if (key > staffIndex) {
                shifted.put(key - 1, mCheckedStaffList.valueAt(i));
            }
        }
        mCheckedStaffList = shifted;
    }

    /**
     * Picks the sync source from the phone-book type: cloud syncs directly, PBX clears the staff
     * table and then syncs, and any other type uses device contacts once permissions are granted.
     */
    private void reloadSharedContactsAsync() {
        final PreferenceUtils.PhoneBookType type = PreferenceUtils.getPhoneBookType();
        ResultListener<String> resultListener = new ResultListener<String>() {
            @Override
            public void onResultsSucceded(final String uri) {
                // A non-empty result string is shown in the contacts-failure toast. Either way
                // pending ticks are dropped, because staff positions can change after a reload,
                // and the list is rebuilt.
                if (!TextUtils.isEmpty(uri)) {
                    DranoRelApp.showToast(getString(R.string.msg_failed_to_get_contacts, uri), Toast.LENGTH_LONG);
                }
                mCheckedStaffList.clear();
                showDataAsync();
            }

            @Override
            public void onResultsFail(final Exception e) {
                // Logs the type captured when the reload started.
                LogUtils.put("RCPT", "reloadContacts[" + type + "] failed: " + e);
                DranoRelApp.showToast(getString(R.string.msg_failed_to_get_contacts, "error"), Toast.LENGTH_LONG);
            }
        };

        switch (type) {
        case CLOUD:
            AsyncTaskUtils.Contact.syncCloudContactsAsync(resultListener, getActivity(), true);
            break;

        case PBX:
            ReceptionDBUtils.clearStaffTbl();
            AsyncTaskUtils.Contact.syncPbxContactsAsync(resultListener, getActivity(), true);
            break;

        default:
            // If checkPermissions returns false, the sync is left to onRequestPermissionsResult,
            // which starts it when this request code returns with all permissions granted.
            if (checkPermissions(PermissionUtils.getContactRequiredPermissions(), R.string.permission_rationale_contacts, REQUEST_READ_CONTACT_PERMISSION)) {
                syncDeviceContactsAsync();
            }
            break;
        }
    }

    /**
     * Clears the staff table before the device sync on both paths that reach it: a direct reload
     * and a granted permission request.
     */
    private void syncDeviceContactsAsync() {
        ReceptionDBUtils.clearStaffTbl();
        ResultListener<String> resultListener = new ResultListener<String>() {
            @Override
            public void onResultsSucceded(final String uri) {
                if (!TextUtils.isEmpty(uri)) {
                    DranoRelApp.showToast(getString(R.string.msg_failed_to_get_contacts, uri), Toast.LENGTH_LONG);
                }
                mCheckedStaffList.clear();
                showDataAsync();
            }

            @Override
            public void onResultsFail(final Exception e) {
                // Reads the phone-book type again at failure time, because this method can run
                // later from the permission callback.
                LogUtils.put("RCPT", "reloadContacts[" + PreferenceUtils.getPhoneBookType() + "] failed: " + e);
                DranoRelApp.showToast(getString(R.string.msg_failed_to_get_contacts, "error"), Toast.LENGTH_LONG);
            }
        };
        AsyncTaskUtils.Contact.syncDeviceContactsAsync(resultListener, getActivity(), true);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_CONTACT_PERMISSION) {
            if (PermissionUtils.isAllGranted(permissions)) {
                syncDeviceContactsAsync();
            }
        }
    }

    /**
     * Draws the side index from mKeyIndexList, reusing recycled row views through a ViewHolder
     * stored in each view's tag.
     */
    private class KeyIndexListAdapter extends ArrayAdapter<String> {
        private static final int XML_RESID = R.layout.tab_contact_key;

        private List<String> mDataList;
        private LayoutInflater mInflater;

        public KeyIndexListAdapter(Context context, List<String> dataList) {
            super(context, XML_RESID, dataList);

            mDataList = dataList;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // プーリングされたビューをスクラップから取得
            if (convertView == null) {
                // 存在しないときのみ、新規に生成
                convertView = mInflater.inflate(XML_RESID, null);
                holder = new ViewHolder(convertView);
                // ビューホルダーをタグに設定
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // The bounds check leaves a recycled view unchanged if the position is outside the
            // list.
            if (position >= 0 && position < mDataList.size()) {
                String keyIndex = mDataList.get(position);
                holder.setData(keyIndex);
            }
            return convertView;
        }

        /**
         * キーインデックスの表示用ビューホルダー
         */
        private class ViewHolder {
            private View root;
            private TextView mTvTitle;

            public ViewHolder(View root) {
                this.root = root;
                mTvTitle = (TextView) root.findViewById(R.id.tab_item_title);
            }
            public void setData(String keyIndex) {
                mTvTitle.setTag(keyIndex);
                mTvTitle.setText(keyIndex);
            }
        }
    }

    /**
     * Receives the row's root view rather than the checkbox, so the fragment can resolve its
     * adapter position with getChildAdapterPosition.
     */
    interface OnItemCheckListener {
        void onItemChecked(View v, boolean isChecked);
    }

    /**
     * Uses one row layout for headers and staff; setData switches text style and visibility
     * according to the item's type.
     */
    private class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {

        private List<Object> mDataList;
        private OnItemCheckListener mItemCheckListener = null;
        private RecyclerView mRecycler;

        public ItemListAdapter(List<Object> dataList) {
            mDataList = dataList;
        }

        public void setItemSelectListener(OnItemCheckListener listener) {
            mItemCheckListener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.reception_view_department_settings_list_item, parent, false);
            return new ViewHolder(root);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            Object obj = mDataList.get(position);
            holder.setData(obj);
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            private View mRoot;
            private TextView mTvName;
            private TextView mTvSubText;
            private TextView mTvExtensionNum;
            private CheckBox mCbSelected;

            public ViewHolder(View root) {
                super(root);
                mRoot = root;
                mTvName = (TextView) root.findViewById(R.id.tvName);
                mTvSubText = (TextView) root.findViewById(R.id.tvSubtext);
                mTvExtensionNum = (TextView) root.findViewById(R.id.tvExtensionNum);
                mCbSelected = (CheckBox) root.findViewById(R.id.cbSelected);
                // A click listener, not a checked-change listener, so setChecked during binding
                // records no pending change; only user clicks reach the fragment.
                mCbSelected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (null != mItemCheckListener) {
                            mItemCheckListener.onItemChecked(root, mCbSelected.isChecked());
                        }
                    }
                });

            }

            /**
             * Holders are reused between header and staff rows, so each branch sets text size,
             * color and visibility again. Sizes are in sp, and the header branch hides the extra
             * fields that the staff branch shows again.
             */
            public void setData(Object obj) {
                if (obj instanceof String) {
                    mTvName.setTextSize(12);
                    mTvName.setTextColor(0xff0077aa);
                    mTvName.setText((String)obj);
                    mTvSubText.setVisibility(View.GONE);
                    mTvExtensionNum.setVisibility(View.GONE);
                    mCbSelected.setVisibility(View.GONE);
                } else if (obj instanceof StaffInfo) {
                    mTvName.setTextSize(20);
                    mTvName.setTextColor(0xFF000000);
                    StaffInfo staffInfo = (StaffInfo) obj;
                    mRoot.setTag(staffInfo);
                    mTvName.setText(staffInfo.getDisplayName());
                    mTvSubText.setText(staffInfo.getPhoneticName());
                    mTvExtensionNum.setText(staffInfo.getExtensionNum());
                    if (mDepartmentInfo == null) {
                        mCbSelected.setVisibility(View.GONE);
                    } else {
                        mCbSelected.setVisibility(View.VISIBLE);
                        // The checkbox is set from the pending change, or else the staff's stored
                        // department code, on each bind.
                        int staffIndex = mStaffInfoList.indexOf(staffInfo);
                        // A pending tick overrides the stored code. Example: a staff already in
                        // this department with a pending false is shown unticked.
                        if (staffIndex >= 0 && mCheckedStaffList.indexOfKey(staffIndex) >= 0) {
                            mCbSelected.setChecked(mCheckedStaffList.get(staffIndex));
                        } else if (mDepartmentInfo.getDepartmentCd().equals(staffInfo.getDepartmentCd())) {
                            mCbSelected.setChecked(true);
                        } else {
                            mCbSelected.setChecked(false);
                        }
                    }
                    mTvSubText.setVisibility(View.VISIBLE);
                    mTvExtensionNum.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
