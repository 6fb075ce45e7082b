/*
 * Lets the user choose which members belong to one group, identified by its extension number, and
 * saves that choice. On each start, onStart reads the extension number from the arguments and
 * loads the members into mMemberInfoList. searchMembers then copies the members that match the
 * search box into mDisplayMemberList, which the adapter shows. Checkbox changes write the
 * participant flag onto the shared MemberInfo objects, so both lists see them. Save sends the
 * extension numbers of all flagged members and reloads the list after a successful save.
 */
package jp.weltenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.alrinor.ui.BaseFragment;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;
import jp.weltenex.TransceiverUtils;
import jp.weltenex.data.GroupInfo;
import jp.weltenex.data.MemberInfo;

/**
 * グループメンバーの設定画面
 */
public class GroupParticipantSettingsFragment extends BaseFragment {

    /**
     * Keys for the argument Bundle written by the two newInstance factories.
     */
    private static final String EXTRA_GROUP_EXTNUM = "groupExtNum";
    private static final String EXTRA_GROUP_NAME = "groupName";

    /**
     * Extension number of the group being edited, set by checkArguments and passed to both the
     * member load and the save request.
     */
    private String mGroupExtNum;
    /**
     * mMemberInfoList holds the full result of the last successful load and is what Save reads.
     * mDisplayMemberList is the filtered subset that the adapter shows. The adapter keeps this same list
     * instance, so it is cleared and refilled, never reassigned.
     */
    private List<MemberInfo> mDisplayMemberList = new ArrayList<>();
    private List<MemberInfo> mMemberInfoList = new ArrayList<>();
    private MemberListAdapter mListAdapter;

    private View mBtnSave;
    private ListView mLvMemberList;
    private View mBtnSearch;
    private EditText mEtSearchTerm;

    /**
     * Builds the fragment from an extension number alone; no group name is put in the arguments.
     */
    public static GroupParticipantSettingsFragment newInstance(String groupExtNum) {
        GroupParticipantSettingsFragment fragment = new GroupParticipantSettingsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_GROUP_EXTNUM, groupExtNum);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * groupInfo must be non-null; a null or empty group name is replaced with the localized "not
     * set" string before it is stored.
     */
    public static GroupParticipantSettingsFragment newInstance(GroupInfo groupInfo) {
        GroupParticipantSettingsFragment fragment = new GroupParticipantSettingsFragment();
        Bundle args = new Bundle();
        String groupName = groupInfo.getGroupName();
        if (TextUtils.isEmpty(groupName)) {
            groupName = DranoRelApp.getUIString(R.string.transceiver_groupName_not_set);
        }
        args.putString(EXTRA_GROUP_NAME, groupName);
        args.putString(EXTRA_GROUP_EXTNUM, groupInfo.getExtNum());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transceiver_fragment_prefs_group_participant, container, false);
        mBtnSave = view.findViewById(R.id.btnSave);
        mLvMemberList = view.findViewById(R.id.lvMemberList);
        // The adapter is bound to the mDisplayMemberList instance itself, so reloadListView must
        // refill that list rather than replace it.
        mListAdapter = new MemberListAdapter(getActivity(), mDisplayMemberList);
        mLvMemberList.setAdapter(mListAdapter);
        mBtnSearch = view.findViewById(R.id.btnSearchMember);
        mEtSearchTerm = view.findViewById(R.id.etSearchTerm);

        // Uses the same selector parameters as the save button in GroupSettingsFragment, so both
        // screens render their save buttons alike.
        RoundRectSelectorDrawable drawable = new RoundRectSelectorDrawable(-12603312, -16528998, -3355444, 20.0F, -1, 5);
        mBtnSave.setBackground(drawable);

        // Tapping the empty area below the list, or any row, closes the soft keyboard without
        // using back.
        view.findViewById(R.id.bottomMarginView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });
        mLvMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard(view);
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All loaded members are collected, including checked members hidden by the
                // current search.
                List<String> participantExtNumList = new ArrayList<>();
                for (MemberInfo memberInfo : mMemberInfoList) {
                    if (memberInfo.isParticipant()) {
                        participantExtNumList.add(memberInfo.getExtNum());
                    }
                }

                // Only the extension numbers are sent, as a flat list; the result arrives later in
                // one of the two callbacks below.
                TransceiverUtils.saveGroupParticipantsAsync(mGroupExtNum, participantExtNumList, new ResultListener<TransceiverUtils.AuthResult>() {
                    @Override
                    public void onResultsSucceded(TransceiverUtils.AuthResult result) {
                        // Picks the toast text: the success string on success; otherwise the
                        // server's error message, or the generic failure string when the result is
                        // null or has no message.
                        String msg = null;
                        if (result != null && result.isSuccess()) {
                            // success
                            msg = getString(R.string.transceiver_msg_save_memberlist_success);
                            // Reloads the members with false where onStart passes true, so the
                            // list is fetched again after the save.
                            getMemberListAsync(false);
                        } else {
                            if (result != null) {
                                msg = result.getErrorMsg();
                            }
                            if (TextUtils.isEmpty(msg)) {
                                msg = getString(R.string.transceiver_msg_save_memberlist_failed);
                            }
                        }
                        DranoRelApp.showToast(msg, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                        // An exception is logged and gets its own generic message, separate from a
                        // failure reported in the result.
                        LogUtils.put(null, "[INTERCOM] save participants error: " + e);
                        DranoRelApp.showToast(R.string.transceiver_msg_save_failed, Toast.LENGTH_LONG);
                    }
                }, getActivity(), true);
            }
        });

        // The IME search action below reuses this handler through performClick, so both paths hide
        // the keyboard and then filter.
        mBtnSearch.setOnClickListener(v -> {
            hideKeyboard(v);
            searchMembers();
        });
        mEtSearchTerm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any other editor action returns false, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mBtnSearch.performClick();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    /**
     * Any view in the window works here, because only its window token is used; HIDE_NOT_ALWAYS
     * leaves a keyboard open if the user opened it explicitly.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) DranoRelApp.getSystemServiceInstance(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.transceiver_settings_title_groupMember);
        checkArguments();
    }

    /**
     * Runs on every onStart, so each return to this screen reloads the members. With no arguments
     * nothing loads and mGroupExtNum stays unset.
     */
    private void checkArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mGroupExtNum = args.getString(EXTRA_GROUP_EXTNUM);
            getMemberListAsync(true);
        }
    }

    /**
     * On success the whole list is replaced and the current search text is applied again, so the
     * filter survives a reload. A null result or an exception only shows a toast and keeps the
     * earlier list.
     */
    private void getMemberListAsync(boolean useCache) {
        TransceiverUtils.getTransceiverContactListAsync(mGroupExtNum, new ResultListener<List<MemberInfo>>() {
            @Override
            public void onResultsSucceded(List<MemberInfo> results) {
                if (results != null) {
                    mMemberInfoList.clear();
                    mMemberInfoList.addAll(results);
                    searchMembers();
                } else {
                    DranoRelApp.showToast(R.string.transceiver_msg_failed_to_get_memberlist, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                LogUtils.put(null, "[INTERCOM] getMemberListAsync error: " + e);
                DranoRelApp.showToast(R.string.transceiver_msg_failed_to_get_memberlist, Toast.LENGTH_LONG);
            }
        }, getActivity(), useCache);
    }


    private void searchMembers() {
        // The search term passes through the same toHalfChar call as the name fields below, so
        // both sides of the comparison are normalized the same way.
        String intent = DranoRelApp.toHalfChar(mEtSearchTerm.getText().toString());

        List<MemberInfo> displayMemberInfoList = new ArrayList<>();

        // An empty term shows every loaded member.
        for (MemberInfo memberInfo : mMemberInfoList) {
            if (TextUtils.isEmpty(intent)) {
                displayMemberInfoList.add(memberInfo);
            } else {
                // 検索語は正規表現ではなく文字列として部分一致させる
                Pattern pattern = Pattern.compile(".*" + Pattern.quote(intent) + ".*");
                // Three keys are tried: name, phonetic name and the unconverted extension number.
                // For example, term "12" matches a member whose extension is "1203" even if the
                // name does not contain it.
                String[] searchKeys = new String[] {
                        DranoRelApp.toHalfChar(memberInfo.getName()),
                        DranoRelApp.toHalfChar(memberInfo.getPhoneticName()),
                        memberInfo.getExtNum()
                };
                for (String memberName : searchKeys) {
                    // Null keys are skipped. The break means a member is added once, even when
                    // several keys match.
                    if (memberName != null) {
                        Matcher matcher = pattern.matcher(memberName);
                        if (matcher.matches()) {
                            displayMemberInfoList.add(memberInfo);
                            break;
                        }
                    }
                }
            }
        }

        reloadListView(displayMemberInfoList);
    }

    /**
     * Clearing and refilling keeps the instance the adapter holds, then notifies the adapter to
     * redraw.
     */
    private void reloadListView(List<MemberInfo> displayMemberInfoList) {
        mDisplayMemberList.clear();
        mDisplayMemberList.addAll(displayMemberInfoList);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * mList is the same list as mDisplayMemberList, so a row position indexes the currently
     * displayed, filtered members.
     */
    private class MemberListAdapter extends ArrayAdapter<MemberInfo> {
        private static final int LAYOUT_RESID = R.layout.transceiver_cell_prefs_member_list;
        private LayoutInflater inflater;
        private List<MemberInfo> mList;

        public MemberListAdapter(Context context, List<MemberInfo> list) {
            super(context, LAYOUT_RESID, list);
            inflater = LayoutInflater.from(context);
            mList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a holder is created only for a new view and is then reused
            // through the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(LAYOUT_RESID, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The position goes to the holder so its checkbox listener can find the item for
            // whichever row the view shows now.
            holder.setData(position, getItem(position));

            return convertView;
        }

        private class ViewHolder {
            private int mIndex;
            private TextView mTvName;
            private CheckBox mCbSelected;
            private MemberInfo mMemberInfo;

            public ViewHolder(View view) {
                mTvName = view.findViewById(R.id.tvName);
                mCbSelected = view.findViewById(R.id.cbSelected);

                // The listener is created once per row view and reads mIndex when the change
                // happens. The flag lands on the shared MemberInfo object, so Save sees it even
                // after the row is filtered out.
                mCbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mList.get(mIndex).setParticipantFlg(isChecked);
                    }
                });
            }

            public void setData(int index, MemberInfo memberInfo) {
                // mIndex is set before setChecked: if setChecked fires the listener, it writes
                // this item's own flag back to itself rather than to the row the view showed
                // before.
                mIndex = index;
                mMemberInfo = memberInfo;
                // A null item leaves the previous contents of a recycled row in place.
                if (mMemberInfo != null) {
                    mTvName.setText(mMemberInfo.getName());
                    mCbSelected.setChecked(mMemberInfo.isParticipant());
                }
            }
        }
    }

}
