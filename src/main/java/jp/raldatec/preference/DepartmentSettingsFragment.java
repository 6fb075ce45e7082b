/*
 * Edits the ordered list of departments for one department group, stored through ReceptionDBUtils.
 * onStart reads the preference key and group id, then loads the list asynchronously into
 * mDepartmentInfoList. The adapter displays that same list object, so the list is refilled in
 * place rather than replaced. Dragging reorders rows and a confirmed left swipe deletes one; both
 * renumber every index and save the whole list. The overlay edit panel adds or edits one entry and
 * saves only that entry, with mSelectedIdx -1 meaning a new entry. The preference key decides
 * whether the extension field or the staff button is shown.
 */
package jp.raldatec.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.alrinor.ui.BaseFragment;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.PreferenceHomeActivity;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.management.data.DepartmentInfo;

import org.json.JSONException;

public class DepartmentSettingsFragment extends BaseFragment {

    /**
     * These argument keys are written by newInstance and read back in onStart.
     */
    private static final String EXTRA_PREF_KEY = "key";
    private static final String EXTRA_GROUP_ID = "deptGroupId";
    private static final String EXTRA_TITLE    = "title";

    private RecyclerView mRvItemListView;
    private View mBtnBack;
    private View mBtnAdd;

    private View mSettingView;
    private View mBtnSettingCancel;
    private View mBtnSettingDone;
    private EditText mEtName;
    private EditText mEtSubText;
    private EditText mEtExtensionNum;
    private View mBtnSetStaff;

    /**
     * This is the key of the menu that opened this screen. It decides which fields are shown and
     * whether an extension number is required.
     */
    private String mPrefKey = null;
    private int mDeptGroupId = 0;
    /**
     * Holds the row open in the edit panel. A value of -1 means the panel creates a new entry.
     */
    private int mSelectedIdx = -1;

    private ItemListAdapter mAdapter;
    /**
     * The adapter holds this same list, so it is changed in place and never reassigned.
     */
    private List<DepartmentInfo> mDepartmentInfoList = new ArrayList<>();

    /**
     * Keeps the latest delete confirmation, so a new swipe can dismiss an older dialog that is
     * still showing.
     */
    private AlertDialog mDialog = null;

    /**
     * preference.getTitle() must be non-null, because it is turned into a string here.
     */
    public static DepartmentSettingsFragment newInstance(Preference preference, int deptGroupId) {
        DepartmentSettingsFragment fragment = new DepartmentSettingsFragment();
        Bundle bundle = new Bundle();
        {
            bundle.putString(EXTRA_PREF_KEY, preference.getKey());
            bundle.putString(EXTRA_TITLE, preference.getTitle().toString());
            bundle.putInt(EXTRA_GROUP_ID, deptGroupId);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the container argument is not used.
        root = getActivity().getLayoutInflater().inflate(R.layout.reception_fragment_department_settings, null);
        {
            mRvItemListView = (RecyclerView)root.findViewById(R.id.rvItemList);
            mBtnBack        = root.findViewById(R.id.btnBack);
            mBtnAdd         = root.findViewById(R.id.btnAdd);

            mSettingView       = root.findViewById(R.id.clSettingView);
            mBtnSettingCancel  = root.findViewById(R.id.btnSettingCancel);
            mBtnSettingDone    = root.findViewById(R.id.btnSettingDone);
            mEtName            = (EditText)root.findViewById(R.id.etDeptName);
            mEtSubText         = (EditText)root.findViewById(R.id.etDeptSubText);
            mEtExtensionNum    = (EditText)root.findViewById(R.id.etExtensionNum);
            mBtnSetStaff       = root.findViewById(R.id.btnSetStaff);

            // リサイクルビューを設定
            mRvItemListView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            mRvItemListView.setLayoutManager(layoutManager);

            // 区切り線追加
            DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
            mRvItemListView.addItemDecoration(itemDecoration);

            // アダプター作成
            mAdapter = new ItemListAdapter(mDepartmentInfoList);
            // The adapter shares mDepartmentInfoList, so every later change shows up after a
            // notify call.
            mRvItemListView.setAdapter(mAdapter);

            // 掴んでアイテムを並び替え、スワイプで削除
            ItemTouchHelper itemTouchHelper =
                new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
                    // UP|DOWN turns on drag reordering and LEFT turns on swipe. ItemTouchHelper
                    // calls onMove each time the dragged row passes a neighbour, so swapping the
                    // two positions moves the row one slot at a time. For example, dragging A from
                    // 0 to 2 arrives as swaps (0,1) then (1,2), turning [A,B,C] into [B,C,A].
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        int fromPosition = viewHolder.getAbsoluteAdapterPosition(); // 移動元の位置
                        int toPosition   = target.getAbsoluteAdapterPosition();     // 移動先の位置

                        // データの移動
                        Collections.swap(mDepartmentInfoList, fromPosition, toPosition);
                        // The indices and the full list are saved again at every single swap step,
                        // not once when the drag ends.
                        mAdapter.notifyItemMoved(fromPosition, toPosition);

                        // インデックス値の保存
                        saveDepartmentInfoListIndex();

                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // The position is captured when the swipe happens, and the delete button
                        // uses it later.
                        final int fromPos = viewHolder.getAbsoluteAdapterPosition();
                        DepartmentInfo info = mDepartmentInfoList.get(fromPos);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dlg_ttl_reception_department_settings_remove_item)
                                .setMessage(getString(R.string.dlg_msg_reception_department_settings_remove_item, info.getName()))
                                .setPositiveButton(R.string.cmd_delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // リストから削除
                                        mDepartmentInfoList.remove(fromPos);
                                        mAdapter.notifyItemRemoved(fromPos);

                                        // インデックス値の保存
                                        saveDepartmentInfoListIndex();
                                    }
                                })
                                .setNegativeButton(R.string.cmd_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The swiped row has already slid out of view. Redrawing
                                        // all rows brings it back, since the list was not changed.
                                        mAdapter.notifyDataSetChanged();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Closing the dialog with back or an outside tap restores
                                        // the row the same way Cancel does.
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                        // Any earlier confirmation is closed first, so only one dialog is open and
                        // mDialog refers to it.
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }

                        mDialog = builder.show();
                    }
                });
            itemTouchHelper.attachToRecyclerView(mRvItemListView);

            // 設定viewの背景タッチ時の処理
            mSettingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Consuming every touch keeps taps on the panel background from reaching the
                    // list underneath.
                    return true;
                }
            });

            // アイテムクリック時の処理
            mAdapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view) {
                    // The row's adapter position becomes the edit index. A view with no position
                    // (RecyclerView.NO_POSITION, -1) opens the panel as a new entry.
                    int position = mRvItemListView.getChildAdapterPosition(view);
                    showSettingDialog(position);
                }
            });

            // 「戻る」ボタンタップ時の処理
            mBtnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Going back discards any panel input that was not saved.
                    getParentFragmentManager().popBackStack();
                }
            });

            // add部署ボタン（新規作成）タップ時の処理
            // 選択番号を-1にして、設定用のViewを表示する
            mBtnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSettingDialog(-1);
                }
            });

            // 設定画面：キャンセルボタンタップ時の処理
            mBtnSettingCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeKeyboard(view);
                    closeSettingDialog();
                }
            });

            // 設定画面：完了ボタンタップ時の処理
            mBtnSettingDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hiding the keyboard first keeps it from staying over the list after the
                    // panel closes.
                    closeKeyboard(view);
                    // The panel closes only when validation passes. Otherwise it stays open with
                    // the input kept.
                    setDepartmentSetting();
                }
            });

            // 設定画面：担当者設定ボタンタップ時の処理
            mBtnSetStaff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For a new entry (mSelectedIdx -1), or any index outside the list, null is
                    // passed to the staff screen.
                    DepartmentInfo info = (mSelectedIdx >= 0 && mSelectedIdx < mDepartmentInfoList.size())
                                            ? mDepartmentInfoList.get(mSelectedIdx)
                                            : null;
                    showSelectStaffDialog(info);
                }
            });
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The arguments are read again on every start, and the list is reloaded from the
            // database each time.
            mPrefKey = bundle.getString(EXTRA_PREF_KEY);
            mDeptGroupId = bundle.getInt(EXTRA_GROUP_ID);

            // The staff-department menu assigns staff instead of an extension number. Every other
            // key shows the extension field and hides the staff button.
            if ("pref_staffDepartmentCallMenu_settings".equals(mPrefKey)) {
                mEtExtensionNum.setVisibility(View.GONE);
                mBtnSetStaff.setVisibility(View.VISIBLE);
            } else {
                mEtExtensionNum.setVisibility(View.VISIBLE);
                mBtnSetStaff.setVisibility(View.GONE);
            }

            String title = bundle.getString(EXTRA_TITLE);
            // The activity title is the title of the preference that opened this screen.
            this.getActivity().setTitle(title);

            // データ取得
            showDataAsync(mDeptGroupId);
        }
    }

    /**
     * Reads the group's departments through MotAsyncTask. On success the shared list is cleared
     * and refilled, with null leaving it empty, then every row is redrawn. On failure the error is
     * only logged, so the rows already shown stay.
     */
    private void showDataAsync(int groupId) {
        new MotAsyncTask<>(new Command<List<DepartmentInfo>>() {
            @Override
            public List<DepartmentInfo> execute() throws JSONException, IOException {
                return ReceptionDBUtils.getDepartmentInfoList(groupId);
            }
        }, new ResultListener<List<DepartmentInfo>>() {
            @Override
            public void onResultsSucceded(List<DepartmentInfo> list) {
                mDepartmentInfoList.clear();
                if (list != null) {
                    mDepartmentInfoList.addAll(list);
                }
                mAdapter.notifyDataSetChanged();
            }
            @Override
            public void onResultsFail(Exception e) {
                LogUtils.put("RCPT", "getData failed: " + e);
            }
        }, getActivity(), true).execute();
    }

    /**
     * Sets each entry's index to its current position and saves the whole list for the group. For
     * example, when [A,B,C] becomes [B,A,C], B gets 0, A gets 1 and C gets 2. This runs after each
     * move step and each deletion, so the stored order follows the screen.
     */
    private void saveDepartmentInfoListIndex() {
        for (int i = 0; i < mDepartmentInfoList.size(); i++) {
            DepartmentInfo info = mDepartmentInfoList.get(i);
            info.setIndex(i);
        }

        ReceptionDBUtils.saveDepartmentInfoList(mDepartmentInfoList, mDeptGroupId);
    }

    /**
     * Fills the panel from row idx, or clears it when idx is negative, and stores idx for
     * setDepartmentSetting and the staff button. An idx past the end of the list leaves both the
     * panel and the selection unchanged.
     */
    private void showSettingDialog(int idx) {
        if (idx >= mDepartmentInfoList.size()) {
            return;
        }

        mSelectedIdx = idx;
        if (idx >= 0) {
            DepartmentInfo info = mDepartmentInfoList.get(idx);
            mEtName.setText(info.getName());
            mEtSubText.setText(info.getSubText());
            mEtExtensionNum.setText(info.getExtensionNum());
        } else {
            mEtName.setText(null);
            mEtSubText.setText(null);
            mEtExtensionNum.setText(null);
        }
        mSettingView.setVisibility(View.VISIBLE);
    }

    private void closeSettingDialog() {
        mSettingView.setVisibility(View.GONE);
    }

    /**
     * Checks the panel input and saves one entry. A name is always required, and an extension
     * number is required only for the two representative-call menu keys. With mSelectedIdx -1, a
     * new entry gets a new department code and is appended with index size-1; for example, a list
     * of 3 gives index 3. Otherwise the existing object is changed in place.
     */
    private void setDepartmentSetting() {
        String name = mEtName.getText().toString();
        String subText = mEtSubText.getText().toString();
        String extensionNum = mEtExtensionNum.getText().toString();

        if (TextUtils.isEmpty(name)) {
            DranoRelApp.showToast(R.string.msg_reception_department_settings_name_is_empty, Toast.LENGTH_SHORT);
            return;
        } else {
            if (  "pref_departmentRepresentiveCallMenu_settings".equals(mPrefKey)
                ||"pref_departmentRepresentiveCall2Menu_settings".equals(mPrefKey))
            {
                if (TextUtils.isEmpty(extensionNum)) {
                    DranoRelApp.showToast(R.string.msg_reception_department_settings_extnum_is_empty, Toast.LENGTH_SHORT);
                    return;
                }
            }
        }

        DepartmentInfo info = null;
        if (mSelectedIdx < 0) {
            info = new DepartmentInfo(name, subText, extensionNum, mDeptGroupId);
            info.setDepartmentCd(ReceptionDBUtils.getNewDepartmentCd(mDeptGroupId));

            mDepartmentInfoList.add(info);
            info.setIndex(mDepartmentInfoList.size() - 1);
        } else {
            info = mDepartmentInfoList.get(mSelectedIdx);
            info.setName(name);
            info.setSubText(subText);
            info.setExtensionNum(extensionNum);
        }

        // Only this entry is saved here, unlike the full-list save used for reordering. The edited
        // object is the one in the list, so the redraw shows the new values.
        ReceptionDBUtils.saveDepartmentInfo(info);
        mAdapter.notifyDataSetChanged();

        // 設定viewを非表示
        closeSettingDialog();
    }

    /**
     * Opens the staff screen only when the host is PreferenceHomeActivity. In any other activity
     * the tap does nothing.
     */
    private void showSelectStaffDialog(DepartmentInfo info) {
        if (getActivity() instanceof PreferenceHomeActivity) {
            DepartmentStaffSettingsFragment fragment = DepartmentStaffSettingsFragment.newInstance(info);
            ((PreferenceHomeActivity) getActivity()).changeFragment(fragment, null);
        }
    }

    /**
     * Hides the soft keyboard attached to the window of the tapped view. HIDE_NOT_ALWAYS leaves it
     * open if it was forced open.
     */
    private void closeKeyboard(View v){
        InputMethodManager imManager =
            (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);

        imManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Passes on the tapped row's view and leaves the position lookup to the fragment.
     */
    interface OnItemClickListener {
        void onItemClick(View itemView);
    }

    /**
     * Displays rows from the list given to the constructor, which is the fragment's own list.
     * Changes made by the fragment appear after a notify call.
     */
    private class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {

        private List<DepartmentInfo> mDataList;
        private OnItemClickListener mItemClickListener = null;

        public ItemListAdapter(List<DepartmentInfo> dataList) {
            mDataList = dataList;
        }

        public void setItemClickListener(OnItemClickListener listener) {
            mItemClickListener = listener;
        }

        @Override
        public ItemListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.reception_view_department_settings_list_item, parent, false);
            // One listener is attached per created view and it passes on the view itself, because
            // a holder's position changes as rows are recycled and moved.
            ViewHolder viewHolder = new ViewHolder(view);

            // アイテム設定
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(view);
                    }
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ItemListAdapter.ViewHolder holder, int position) {
            holder.setData(mDataList.get(position));
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            private TextView mTvName;
            private TextView mTvSubText;
            private TextView mTvExtensionNum;

            public ViewHolder(View view) {
                super(view);

                mTvName         = (TextView)view.findViewById(R.id.tvName);
                mTvSubText      = (TextView)view.findViewById(R.id.tvSubtext);
                mTvExtensionNum = (TextView)view.findViewById(R.id.tvExtensionNum);
            }

            /**
             * Both visibility branches are set, because a recycled view keeps the state of the row
             * it showed before.
             */
            public void setData(DepartmentInfo item) {
                mTvName.setText(item.getName());
                mTvSubText.setText(item.getSubText());
                mTvExtensionNum.setText(item.getExtensionNum());

                if ("pref_staffDepartmentCallMenu_settings".equals(mPrefKey)) {
                    mTvExtensionNum.setVisibility(View.GONE);
                } else {
                    mTvExtensionNum.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
