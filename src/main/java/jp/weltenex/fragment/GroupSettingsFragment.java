/*
 * Shows all groups in a list and, when a group is tapped, switches to an editor for its name,
 * description, password and notice flag. mCurrentGroup decides what is visible: null shows the
 * list and reloads it, a group fills and shows the editor. The back callback, registered in
 * onStart and removed in onStop, goes from the editor back to the list and from the list pops the
 * back stack. From the editor the user can save the group or open the member screen for the
 * current group through the hosting activity.
 */
package jp.weltenex.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;
import java.util.List;

import jp.alrinor.ui.BaseFragment;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.OnFragmentChangeListener;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;
import jp.weltenex.TransceiverUtils;
import jp.weltenex.data.GroupInfo;

/**
 * グループ情報設定画面
 */
public class GroupSettingsFragment extends BaseFragment {

    /**
     * The adapter keeps this list instance, so loads refill it in place.
     */
    private List<GroupInfo> mGroupList = new ArrayList<>();
    private GroupListAdapter mAdapter;
    private ListView mLvGroupList;
    /**
     * Null while the list is shown; set only through showGroupInfo.
     */
    private GroupInfo mCurrentGroup;
    private GroupInfoView mGroupInfoView;

    private AlertDialog mDialog = null;
    /**
     * Set only when the host activity implements OnFragmentChangeListener; otherwise the
     * member-list row does nothing when tapped.
     */
    private OnFragmentChangeListener mListener = null;
    private OnBackPressedCallback mOnBackPressedCallback;

    /**
     * Passes an empty arguments Bundle; nothing in this class reads it.
     */
    public static GroupSettingsFragment newInstance() {
        GroupSettingsFragment fragment = new GroupSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transceiver_fragment_prefs_group, container, false);
        mLvGroupList = view.findViewById(R.id.lvGroupList);
        mAdapter = new GroupListAdapter(getActivity(), mGroupList);
        mLvGroupList.setAdapter(mAdapter);

        // Wraps the llGroupInfo subtree, which stays hidden until a group is selected.
        mGroupInfoView = new GroupInfoView(view.findViewById(R.id.llGroupInfo));

        if (getActivity() instanceof OnFragmentChangeListener) {
            mListener = (OnFragmentChangeListener) getActivity();
        }

        // Created enabled, once per view; onStart adds it to the dispatcher.
        mOnBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 選択中のグループがある場合は一覧の画表示に戻す
                if (mCurrentGroup != null) {
                    showGroupInfo(null);
                } else {
                    // Groupの一覧表示をしているときは前の画面に戻る
                    getParentFragmentManager().popBackStack();
                }
            }
        };

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a group selected, this refills the editor from mCurrentGroup, so unsaved edits are
        // overwritten whenever the fragment starts again.
        showInfo();
        // 戻るボタンイベント
        requireActivity().getOnBackPressedDispatcher().addCallback(this, mOnBackPressedCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the callback added in onStart; each onStart adds it again.
        mOnBackPressedCallback.remove();
    }

    /**
     * The only place the mode changes; passing null returns to the list.
     */
    private void showGroupInfo(GroupInfo groupInfo) {
        mCurrentGroup = groupInfo;
        showInfo();
    }

    private void showInfo() {
        // An empty group name is shown in the title as the localized "not set" string.
        if (mCurrentGroup != null) {
            String groupName = mCurrentGroup.getGroupName();
            if (TextUtils.isEmpty(groupName)) {
                groupName = DranoRelApp.getUIString(R.string.transceiver_groupName_not_set);
            }
            getActivity().setTitle(groupName);
            mGroupInfoView.setData(mCurrentGroup);
            mLvGroupList.setVisibility(View.GONE);
            mGroupInfoView.showView();
        } else {
            getActivity().setTitle(R.string.transceiver_settings_title_groupList);
            mLvGroupList.setVisibility(View.VISIBLE);
            mGroupInfoView.hideView();
            // The list is fetched again each time list mode is entered.
            loadGroupListAsync();
        }
    }

    /**
     * A null result keeps the old list, and a failure is only logged, with no toast.
     */
    private void loadGroupListAsync() {
        TransceiverUtils.getAllGroupListAsync(new ResultListener<List<GroupInfo>>() {
            @Override
            public void onResultsSucceded(List<GroupInfo> results) {
                if (results != null) {
                    mGroupList.clear();
                    mGroupList.addAll(results);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                LogUtils.put(null, "[INTERCOM] get GroupList error: " + e);
            }
        }, getActivity(), true);
    }

    private class GroupListAdapter extends ArrayAdapter<GroupInfo> {
        private static final int LAYOUT_RESID = R.layout.transceiver_cell_prefs_group_list;
        private LayoutInflater inflater;
        private List<GroupInfo> mList;

        public GroupListAdapter(Context context, List<GroupInfo> list) {
            super(context, LAYOUT_RESID, list);
            inflater = LayoutInflater.from(context);
            mList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(LAYOUT_RESID, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only the item is bound here; unlike the member adapter, no position is kept.
            holder.setData(getItem(position));

            return convertView;
        }

        private class ViewHolder {
            private TextView mTvName;
            private TextView mTvDescription;
            private TextView mTvExtNum;
            private View mBtnSelect;

            private GroupInfo mGroupInfo;

            public ViewHolder(View view) {
                mTvName = view.findViewById(R.id.tvName);
                mTvDescription = view.findViewById(R.id.tvDescription);
                mTvExtNum = view.findViewById(R.id.tvExtNum);
                mBtnSelect = view.findViewById(R.id.btnSelect);

                // The click reads mGroupInfo when it happens, and setData updates it on every
                // bind, so a recycled row opens the group it currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGroupInfo(mGroupInfo);
                    }
                });
            }

            public void setData(GroupInfo groupInfo) {
                mGroupInfo = groupInfo;
                if (mGroupInfo != null) {
                    String groupName = mGroupInfo.getGroupName();
                    if (TextUtils.isEmpty(groupName)) {
                        groupName = getString(R.string.transceiver_groupName_not_set);
                    }
                    mTvName.setText(groupName);
                    mTvDescription.setText(mGroupInfo.getDescription());
                    mTvExtNum.setText(mGroupInfo.getExtNum());
                }
            }
        }
    }

    /**
     * Holds the editor views. Its save and member-list handlers act on mCurrentGroup as it is when
     * they are clicked.
     */
    private class GroupInfoView {
        private View mRoot;
        private EditText mEtGroupName;
        private EditText mEtDescription;
        private EditText mEtPasswd;
        private CheckBox mCbUseNotice;
        private View mBtnSave;
        private View mRlShowMemberList;

        public GroupInfoView(View view) {
            mRoot = view;
            mEtGroupName = view.findViewById(R.id.etGroupName);
            mEtDescription = view.findViewById(R.id.etDescription);
            mEtPasswd = view.findViewById(R.id.etPassword);
            mCbUseNotice = view.findViewById(R.id.cbUseNotice);
            mBtnSave = view.findViewById(R.id.btnSave);
            mRlShowMemberList = view.findViewById(R.id.rlShowMemberList);

            // Same selector parameters as the member screen's save button.
            RoundRectSelectorDrawable drawable = new RoundRectSelectorDrawable(-12603312, -16528998, -3355444, 20.0F, -1, 5);
            mBtnSave.setBackground(drawable);

            mRlShowMemberList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // newInstance needs mCurrentGroup to be non-null, which holds while the editor
                    // is visible.
                    GroupParticipantSettingsFragment fragment = GroupParticipantSettingsFragment.newInstance(mCurrentGroup);
                    if (mListener != null) {
                        mListener.changeFragment(fragment, fragment.getClass().getSimpleName());
                    }
                }
            });

            mBtnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String groupName = mEtGroupName.getText().toString();
                    String description = mEtDescription.getText().toString();
                    String password = mEtPasswd.getText().toString();
                    boolean isUseNotice = mCbUseNotice.isChecked();
                    // An empty group name is rejected with a toast and no request is sent.
                    if (TextUtils.isEmpty(groupName)) {
                        DranoRelApp.showToast(R.string.transceiver_msg_invalid_groupinfo, Toast.LENGTH_SHORT);
                    } else {
                        // Keeps the current group's extension number; all other fields come from
                        // the inputs.
                        GroupInfo groupInfo = new GroupInfo(groupName, description, mCurrentGroup.getExtNum(), password, isUseNotice);
                        TransceiverUtils.saveGroupInfoAsync(groupInfo, new ResultListener<TransceiverUtils.AuthResult>() {
                            @Override
                            public void onResultsSucceded(TransceiverUtils.AuthResult result) {
                                // On success, showGroupInfo makes the saved object current, which
                                // refreshes the title and editor. On failure the text becomes the
                                // failure string plus " :" and the server error when one exists,
                                // e.g. "<failed> :<error>".
                                String msg = null;
                                if (result != null && result.isSuccess()) {
                                    // success
                                    msg = getString(R.string.transceiver_msg_save_success);
                                    // mCurrentGroupを更新→表示変更
                                    showGroupInfo(groupInfo);
                                } else {
                                    // failed
                                    String errorMsg = null;
                                    if (result != null) {
                                        errorMsg = result.getErrorMsg();
                                    }
                                    msg = getString(R.string.transceiver_msg_save_failed);
                                    if (!TextUtils.isEmpty(errorMsg)) {
                                        msg = msg + " :" + errorMsg;
                                    }
                                }
                                DranoRelApp.showToast(msg, Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onResultsFail(Exception e) {
                                // Logs the group name with the exception and shows the plain
                                // failure string.
                                LogUtils.put(null, "[INTERCOM] save GroupInfo[" + groupInfo.getGroupName() + "] error:" + e);
                                DranoRelApp.showToast(R.string.transceiver_msg_save_failed, Toast.LENGTH_SHORT);
                            }
                        }, GroupSettingsFragment.this.getActivity(), true);
                    }
                }
            });
        }

        /**
         * The password is shown only when the group uses one; otherwise the field is cleared so no
         * value from a previously shown group remains.
         */
        public void setData(GroupInfo groupInfo) {
            mEtGroupName.setText(groupInfo.getGroupName());
            mEtDescription.setText(groupInfo.getDescription());
            if (groupInfo.isUsePassword()) {
                mEtPasswd.setText(groupInfo.getPassword());
            } else {
                mEtPasswd.setText("");
            }
            mCbUseNotice.setChecked(groupInfo.isUseNotice());
        }

        public void showView() {
            mRoot.setVisibility(View.VISIBLE);
        }

        public void hideView() {
            mRoot.setVisibility(View.GONE);
        }
    }
}
