/*
 * Drives the transceiver home screen: it shows the account's registration state, the selected
 * group, the caller's talk status and the call buttons. It also opens two overlay panels, one to
 * pick a group (which dials its extension) and one to browse, filter, force out or invite members.
 * Most state lives in mCurrentGroup, which showSelectedGroupInfo sets before redrawing. Both
 * panels' adapters read it, and so do the call-status views. onStart loads the participated groups
 * and restores the call's group. Listener callbacks for call, registration, network and display
 * changes then redraw directly or post delayed refreshes through a main-thread Handler. The member
 * panel's adapter indexes its checkboxes by position in mDisplayMemberList, so the filtering,
 * reloading and action code must keep that list and the checked map in step.
 */
package jp.weltenex.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import jp.alrinor.ui.BaseFragment;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;
import jp.dranorel.sipua.UserAgent;
import jp.weltenex.TransceiverUtils;
import jp.weltenex.activity.TransceiverSettingsActivity;
import jp.weltenex.data.GroupInfo;
import jp.weltenex.data.MemberInfo;

/**
 * Acts as the listener for network, registration, call-state, Px info and screen-display events.
 * Each callback below only redraws part of the screen or schedules a group refresh.
 */
public class TransceiverHomeFragment extends BaseFragment
        implements LocalBroadcastReceiver.NetworkChangeListener, LocalBroadcastReceiver.RegisterStateChangeListener, LocalBroadcastReceiver.CallStateChangeListener, LocalBroadcastReceiver.PxInfoListener, LocalBroadcastReceiver.ScreenDisplayChangeListener {
    private ImageView mIvAccIcon;
    private TextView mTvAccText;

    private TextView mTvGroupName;
    private TextView mTvShowMemberList;
    private GroupListView mGroupListView;
    /**
     * Backing list shared with GroupListAdapter. It is final and replaced in place by
     * reloadListView, so the adapter keeps pointing at the same list object.
     */
    private final List<GroupInfo> mGroupList = new ArrayList<>();
    private MemberListView mMemberListView;
    /**
     * Members currently shown in the member panel after online/offline and search filtering. The
     * adapter's checked map is keyed by positions in this list, and the action button maps those
     * keys back through it.
     */
    private final List<MemberInfo> mDisplayMemberList = new ArrayList<>();
    private View mBtnBack;
    private View mBtnSettings;

    private ImageView mIvCallStat;
    private TextView mTvCallStat;
    private View mBtnHangUp;
    private View mLlCallBtnField;
    private View mBtnAcceptCall;
    private View mBtnRejectCall;
    /**
     * Single dialog slot. A new confirm dialog dismisses the previous one first, and onStop and
     * the start of a call also dismiss it.
     */
    private AlertDialog mDialog = null;

    /**
     * Group the screen is showing; null means no group is selected. It is set by
     * showSelectedGroupInfo, onStart and onCallStateChanged. The status views, the member panel
     * counts and the force-out or invite actions read it.
     */
    private GroupInfo mCurrentGroup = null;

    /**
     * Attaches an empty arguments bundle so the fragment can be recreated through its no-argument
     * constructor.
     */
    public static TransceiverHomeFragment newInstance() {
        TransceiverHomeFragment fragment = new TransceiverHomeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Created in onCreateView, added to the activity's dispatcher in onStart and removed in
     * onStop, so it only intercepts back presses while the fragment is started.
     */
    private OnBackPressedCallback mOnBackPressedCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transceiver_fragment_home, container, false);

        mIvAccIcon = view.findViewById(R.id.ivAccIcon);
        mTvAccText = view.findViewById(R.id.tvAccText);

        mTvGroupName = view.findViewById(R.id.tvGroupName);
        mTvShowMemberList = view.findViewById(R.id.tvShowMemberList);
        // Both panel wrappers get the fragment's own lists, so their adapters and reload methods
        // work on the same objects the rest of the fragment uses.
        mGroupListView = new GroupListView(view.findViewById(R.id.llGroupListField), mGroupList);
        mMemberListView = new MemberListView(view.findViewById(R.id.llMemberListField), mDisplayMemberList);
        mBtnBack = view.findViewById(R.id.btnBack);
        mBtnSettings = view.findViewById(R.id.btnSettings);
        mBtnHangUp = view.findViewById(R.id.btnHangUp);

        mIvCallStat = view.findViewById(R.id.ivCallStatus);
        mTvCallStat = view.findViewById(R.id.tvCallStatus);
        mLlCallBtnField = view.findViewById(R.id.llCallButtonField);
        mBtnAcceptCall = view.findViewById(R.id.btnAcceptCall);
        mBtnRejectCall = view.findViewById(R.id.btnRejectCall);

        for (View mTvShowMemberList : new View[]{mTvShowMemberList}) {
            mTvShowMemberList.setBackground(new RoundRectSelectorDrawable(0xFF174160, 0x00FFAAAA, 0xFFCCCCCC, 20.0F, Color.WHITE, 0));
        }

        // Reject and accept buttons get rounded selector backgrounds built from fixed colours and
        // corner radii.
        RoundRectSelectorDrawable rect1 = new RoundRectSelectorDrawable(0xFFD93025, 0xFFCA9A0A, 0xFFCCCCCC, 20.0F, Color.WHITE, 5);
        mBtnRejectCall.setBackground(rect1);
        RoundRectSelectorDrawable rect2 = new RoundRectSelectorDrawable(0xFF1E8E3E, 0xFF03C99A, 0xFFCCCCCC, 20.0F, Color.WHITE, 5);
        mBtnAcceptCall.setBackground(rect2);

        // Back closes the open panels first: the group panel, then the member panel. Only when
        // neither is open does it bring up the launcher activity instead of leaving the fragment's
        // default back behaviour.
        mOnBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mGroupListView.isShowing()) {
                    mGroupListView.hideView();
                } else if (mMemberListView.isShowing()) {
                    mMemberListView.hideView();
                } else {
                    // ランチャー画面に戻る
                    Intent intent = DranoRelApp.createShowActivityIntent(GlobalParam.getLauncherActivity());
                    startActivity(intent);
                }
            }
        };

        // The on-screen back button runs the same panel-then-launcher logic as the system back
        // key.
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnBackPressedCallback.handleOnBackPressed();
            }
        });

        mBtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TransceiverSettingsActivity.class);
                startActivity(intent);
            }
        });

        // Accepting only acts while a call is incoming and answers the current push call as a
        // voice call. Otherwise the tap does nothing.
        mBtnAcceptCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TransceiverUtils.isCallIncoming()) {
                    CallControlService.sendAcceptCallIntent(Receiver.CallType.VOICE, PushCallManager.getCurrentPushCallInfo());
                }
            }
        });

        // Rejecting also clears the displayed group and the remembered last group, so the screen
        // returns to its unselected state.
        mBtnRejectCall.setOnClickListener(v -> {
            if (TransceiverUtils.isCallIncoming()) {
                CallControlService.sendRejectCallIntent(PushCallManager.getCurrentPushCallInfo());
                showSelectedGroupInfo(null);
                TransceiverUtils.setLastSelectedGroup(null);
            }
        });

        // Hanging up ends the transceiver user agent's call and, like reject, clears the displayed
        // and remembered group.
        mBtnHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallUtils.hangupCall(CallConnectionManager.getTransceiverUa());
                showSelectedGroupInfo(null);
                TransceiverUtils.setLastSelectedGroup(null);
            }
        });

        // The status icon doubles as the talk control, and the unmute action mode decides which
        // gesture is active. In TOGGLE mode a tap flips the speaker state for mCurrentGroup, while
        // HOLD mode uses the long-press and release handlers below.
        mIvCallStat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (TransceiverUtils.getUnmuteActionMode()) {
                    case TOGGLE:
                        MemberInfo current = null;
                        if (mCurrentGroup != null) {
                            current = mCurrentGroup.getSelfMemberInfo();
                        }
                        // Logs the self member's online and mute flags before toggling; it prints
                        // NULL when no group or self entry is known.
                        LogUtils.put(null, "[INTERCOM] onClick(TOGGLE): changeSpeakerMode(current=" + (current == null ? "NULL" : ("isOnline? " + current.isOnline() + ", isMuted? " + current.isMuted())) + ")");
                        TransceiverUtils.changeSpeakerModeAsync(mCurrentGroup, getActivity(), false);
                        break;
                    default:
                        break;
                }
            }
        });

        // In HOLD mode a long press turns speaking on. Returning true consumes the long press, so
        // no click is delivered after it.
        mIvCallStat.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                switch (TransceiverUtils.getUnmuteActionMode()) {
                    case HOLD:
                        LogUtils.put(null, "[INTERCOM] onLongClick(HOLD): setSpeakerMode(ON)");
                        TransceiverUtils.setSpeakerModeAsync(true, getActivity(), false);
                        break;
                    case TOGGLE:
                    default:
                        break;
                }
                return true;
            }
        });

        // Catches the finger release to turn speaking off in HOLD mode. It fires on every release
        // in that mode, including short taps. Returning false lets the click and long-click
        // detectors still see the events.
        mIvCallStat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    switch (TransceiverUtils.getUnmuteActionMode()) {
                        case HOLD:
                            LogUtils.put(null, "[INTERCOM] onButtonUp(HOLD) setSpeakerMode(OFF)");
                            TransceiverUtils.setSpeakerModeAsync(false, getActivity(), false);
                            break;
                        case TOGGLE:
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Tapping the group name fetches a fresh group list with a loading indicator. On success
        // it shows the group panel and closes the member panel. On failure reloadGroupListAsync
        // shows its own toast, and this listener's failure method is not reached.
        mTvGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadGroupListAsync(new ResultListener<List<GroupInfo>>() {
                    @Override
                    public void onResultsSucceded(List<GroupInfo> groupInfos) {
                        mGroupListView.showView();
                        mMemberListView.hideView();
                    }

                    @Override
                    public void onResultsFail(Exception tr) {

                    }
                }, true);
            }
        });

        // Opens the member panel for the current group after fetching its latest info. With no
        // group selected, a failure toast is shown instead.
        mTvShowMemberList.setOnClickListener(v -> showGroupParticipantListAsync(mCurrentGroup));

        return view;
    }

    /**
     * Message codes for mHandler. msg.obj carries the GroupInfo to show or refresh.
     */
    private static final int MSG_SHOW_SELECTED_GROUP_INFO = 1;
    private static final int MSG_SHOW_GROUP_LATEST_INFO = 2;
    /**
     * Bound to the main looper, so delayed refreshes posted from any callback update the views on
     * the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A null group here is valid and redraws the screen as "no group selected".
                case MSG_SHOW_SELECTED_GROUP_INFO:
                    GroupInfo group = (GroupInfo) msg.obj;
                    showSelectedGroupInfo(group);
                    break;
                // Fetches fresh info for the queued group without a loading indicator. Only a
                // non-null result is drawn, and failures are ignored, leaving the current display
                // as it is.
                case MSG_SHOW_GROUP_LATEST_INFO:
                    GroupInfo groupInfo = (GroupInfo) msg.obj;
                    getGroupLatestInfoAsync(groupInfo, new ResultListener<GroupInfo>() {
                        @Override
                        public void onResultsSucceded(GroupInfo group) {
                            if (group != null) {
                                showSelectedGroupInfo(group);
                            }
                        }

                        @Override
                        public void onResultsFail(Exception tr) {
                        }
                    }, false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Removes any queued latest-info refresh first, so a pending delayed refresh does not repeat
     * this fetch. A null group fetches nothing, and the callback is then never invoked.
     */
    private void getGroupLatestInfoAsync(GroupInfo groupInfo, ResultListener<GroupInfo> callback, boolean showLoading) {
        mHandler.removeMessages(MSG_SHOW_GROUP_LATEST_INFO);
        if (groupInfo != null) {
            TransceiverUtils.getGroupInfoAsync(groupInfo.getExtNum(), callback, getActivity(), showLoading);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // With no incoming call the call-progress notification is refreshed. With an incoming call
        // still marked as the transceiver's incoming push state, the push progress is reset to
        // IDLE.
        if (!TransceiverUtils.isCallIncoming()) {
            NotificationHandler.updateCallProgressNotification(CallConnectionManager.getTransceiverUa());
        } else if (PushCallManager.isTransceiverIncomingState()) {
            PushCallManager.setProgressState(PushCallManager.ProgressState.IDLE);
        }
        // Registering with this fragment as lifecycle owner ties the callback to the fragment's
        // lifecycle, in addition to the explicit removal in onStop.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, mOnBackPressedCallback);
        // A group left over from an earlier call is forgotten when no call is active, so the first
        // draw shows no selection.
        if (!TransceiverUtils.isOnCall()) {
            mCurrentGroup = null;
        }
        // Draws the account and call status immediately from local state, before the asynchronous
        // group load returns.
        showAccountInfo();
        setCallStatusViews();

        // During a call both panels are closed so the call status area is visible.
        if (TransceiverUtils.isOnCall()) {
            mGroupListView.hideView();
            mMemberListView.hideView();
        }
        // Loads the participated groups with a loading indicator. If a call group exists it
        // becomes the current group; otherwise the list is used to force the user's own online
        // entries out of every group.
        TransceiverUtils.getParticipatedGroupListAsync(new ResultListener<List<GroupInfo>>() {
            @Override
            public void onResultsSucceded(List<GroupInfo> groups) {
                if (groups != null) {
                    // targetNum is read only for the log line below.
                    String targetNum = TransceiverUtils.getCallTargetNum();
                    GroupInfo groupInfo = TransceiverUtils.getCurrentCallGroup();
                    LogUtils.put(null, "[INTERCOM]...... getCurrentGroup(targetNum=" + targetNum + ") : " + (groupInfo == null ? "NULL" : groupInfo.getGroupName()));
                    if (groupInfo != null) {
                        mCurrentGroup = groupInfo;
                    } else {
                        // 通話中のグループがない時、オンラインのままの自分をグループから退出させる
                        for (GroupInfo group : groups) {
                            MemberInfo self = null;
                            if (group != null) {
                                self = group.getSelfMemberInfo();
                            }
                            if (self != null && self.isOnline()) {
                                // One-element list holding the user's own extension. The null
                                // callback means the result of this force-out is not observed, and
                                // no loading indicator is shown.
                                String[] extNums = {self.getExtNum()};
                                TransceiverUtils.forceOutMembersAsync(group.getExtNum(), Arrays.asList(extNums), null, getActivity(), false);
                            }
                        }
                    }
                    // The group panel is only refreshed when a list arrived. A null list leaves
                    // the previous entries in place.
                    mGroupListView.reloadListView(groups);
                }

                // Runs whether or not groups were returned. For example, when not on a call and no
                // call group is found, mCurrentGroup is still null from the earlier reset and the
                // screen shows "unselected".
                showSelectedGroupInfo(mCurrentGroup);
            }

            @Override
            public void onResultsFail(Exception tr) {
                LogUtils.put(null, "[INTERCOM] getGroupList error: " + tr);
                // On failure the screen still redraws with whatever group was kept above, so it
                // never stays in a half-initialised state.
                showSelectedGroupInfo(mCurrentGroup);
            }
        }, getActivity(), true);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mOnBackPressedCallback.remove();
    }

    /**
     * アカウント情報表示
     */
    private void showAccountInfo() {
        String userName = MotSettings.Phone.Transceiver.getUserName();
        String displayName = MotSettings.Phone.Transceiver.getDisplayName();
        String displayText;
        if (!TextUtils.isEmpty(userName)) {
            displayText = TextUtils.isEmpty(displayName) ? userName : displayName;
        } else {
            displayText = getString(R.string.unknown);
        }
        mTvAccText.setText(displayText);

        // 登録状態のアイコン、色
        NotificationHandler.RegisterStatus regStat = NotificationHandler.getTransceiverRegisterStatus();
        // The icon and its tint both come from the transceiver's current registration status.
        Drawable drawable = getActivity().getDrawable(regStat.getIconId());
        drawable.setTint(regStat.getColor());
        mIvAccIcon.setImageDrawable(drawable);
    }

    /**
     * An incoming call takes priority and shows the accept/reject row. Otherwise the hang-up
     * button and status text follow the user's own participant state in mCurrentGroup, and the
     * accept/reject row is hidden.
     */
    private void setCallStatusViews() {
        if (TransceiverUtils.isCallIncoming()) {
            // 着信中：応答・拒否ボタンを表示
            mIvCallStat.setImageResource(R.drawable.transceiver_state_disable);
            mTvCallStat.setText(R.string.transceiver_callstate_incomingCall);
            mBtnHangUp.setVisibility(View.GONE);
            mLlCallBtnField.setVisibility(View.VISIBLE);
        } else {
            mLlCallBtnField.setVisibility(View.GONE);
            switch (TransceiverUtils.getSelfParticipantState(mCurrentGroup)) {
                case DISCONNECTED:
                    mIvCallStat.setImageResource(R.drawable.transceiver_state_disable);
                    mTvCallStat.setText(R.string.transceiver_callstate_not_in_meeting);
                    mBtnHangUp.setVisibility(View.GONE);
                    break;
                case IS_LISTENER:
                    // A listener whose call has not reached the in-call state is still shown as
                    // not in a meeting. The hang-up button stays visible in both branches.
                    if (TransceiverUtils.getCallState() != UserAgent.UA_STATE_INCALL) {
                        mIvCallStat.setImageResource(R.drawable.transceiver_state_disable);
                        mTvCallStat.setText(R.string.transceiver_callstate_not_in_meeting);
                    } else {
                        mIvCallStat.setImageResource(R.drawable.transceiver_state_listener);
                        mTvCallStat.setText(R.string.transceiver_callstate_listener);
                    }
                    mBtnHangUp.setVisibility(View.VISIBLE);
                    break;
                case IS_SPEAKER:
                    mIvCallStat.setImageResource(R.drawable.transceiver_state_speaker);
                    mTvCallStat.setText(R.string.transceiver_callstate_speaking);
                    mBtnHangUp.setVisibility(View.VISIBLE);
                    break;
                // Any other participant state leaves the icon, text and hang-up button as they
                // were.
                default:
                    break;
            }
        }
    }

    private void showHoldedMsgDialog() {
        if (CallUtils.isOnCallState()) {
            // 既に会話中
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.transceiver_dlg_msg_unhold)
                .setPositiveButton(R.string.transceiver_dlg_btn_unhold_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GroupInfo group = TransceiverUtils.getLastSelectedGroup();
                        // 最後に選択したグループへ再発信する
                        String extNum = null;
                        if (group != null) {
                            extNum = group.getExtNum();
                        }
                        if (!TextUtils.isEmpty(extNum)) {
                            TransceiverUtils.callTo(extNum, getActivity());
                        }
                        showSelectedGroupInfo(group);
                    }
                })
                .setNegativeButton(R.string.transceiver_dlg_btn_unhold_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSelectedGroupInfo(null);
                        TransceiverUtils.setLastSelectedGroup(null);
                    }
                });

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * Central redraw path used by taps, callbacks and delayed messages. It drops any queued
     * selected-group message, so an older delayed update cannot overwrite this newer one, then
     * stores the group as mCurrentGroup.
     */
    private void showSelectedGroupInfo(GroupInfo group) {
        // 保留中の表示更新メッセージを破棄する
        mHandler.removeMessages(MSG_SHOW_SELECTED_GROUP_INFO);
        mCurrentGroup = group;
        if (group == null) {
            mTvGroupName.setText(R.string.transceiver_current_group_unselected);
            mTvShowMemberList.setVisibility(View.INVISIBLE);
        } else {
            String groupName = group.getGroupName();
            // An empty group name falls back to the "not set" text. The member list button is
            // shown only when there is a group to list.
            if (TextUtils.isEmpty(groupName)) {
                groupName = getString(R.string.transceiver_groupName_not_set);
            }
            mTvGroupName.setText(groupName);
            mTvShowMemberList.setVisibility(View.VISIBLE);
            // If the member panel is already open, showView re-runs changeMode, which recounts and
            // refilters members from the new group. A closed panel stays closed.
            if (mMemberListView.isShowing()) {
                mMemberListView.showView();
            }
        }
        // Status is redrawn last because it reads the mCurrentGroup just assigned above.
        setCallStatusViews();
    }

    /**
     * On success it refreshes the group panel when a list arrived and then forwards the result,
     * possibly null, to postExecute. On failure it logs and shows a toast, and postExecute is not
     * notified.
     */
    private void reloadGroupListAsync(ResultListener<List<GroupInfo>> postExecute, boolean showLoading) {
        TransceiverUtils.getParticipatedGroupListAsync(new ResultListener<List<GroupInfo>>() {
            @Override
            public void onResultsSucceded(List<GroupInfo> groups) {
                if (groups != null) {
                    mGroupListView.reloadListView(groups);
                }
                if (postExecute != null) {
                    postExecute.onResultsSucceded(groups);
                }
            }

            @Override
            public void onResultsFail(Exception tr) {
                LogUtils.put(null, "[INTERCOM] getGroupList error: " + tr);
                DranoRelApp.showToast(R.string.transceiver_msg_get_groupList_failed, 0);
            }
        }, getActivity(), showLoading);
    }

    /**
     * Non-static inner adapter, so its cells can read mCurrentGroup and call the fragment's call
     * and redraw methods.
     */
    private class GroupListAdapter extends ArrayAdapter<GroupInfo> {
        private static final int LAYOUT_RESID = R.layout.transceiver_cell_group_list;

        private LayoutInflater inflater;
        private List<GroupInfo> mList;

        public GroupListAdapter(Context context, List<GroupInfo> list) {
            super(context, LAYOUT_RESID, list);
            inflater = LayoutInflater.from(context);
            mList = list;
        }

        @Override
        public View getView(int position, View cellView, ViewGroup parent) {
            ViewHolder holder;
            if (cellView == null) {
                cellView = inflater.inflate(LAYOUT_RESID, parent, false);
                holder = new ViewHolder(cellView);
                cellView.setTag(holder);
            } else {
                holder = (ViewHolder) cellView.getTag();
            }
            holder.setData(getItem(position));
            return cellView;
        }

        private class ViewHolder {
            private GroupInfo mGroupInfo;

            private TextView mTvName;
            private TextView mTvOnlineCnt;
            private View mIvSelectedIcon;

            /**
             * The click listener is attached once per cell but reads mGroupInfo, which setData
             * rebinds, so a recycled cell acts on the group it currently shows.
             */
            public ViewHolder(View cellView) {
                mTvName = cellView.findViewById(R.id.tvName);
                mTvOnlineCnt = cellView.findViewById(R.id.tvOnlineCnt);
                mIvSelectedIcon = cellView.findViewById(R.id.ivSelectedIcon);
                cellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the group already in an active call does nothing and leaves the
                        // panel open. Any other tap dials the group's extension when it has one,
                        // closes the panel and selects the group immediately, before the call
                        // connects.
                        if (mCurrentGroup != null && mGroupInfo.getExtNum().equals(mCurrentGroup.getExtNum()) && TransceiverUtils.isOnCall()) {
                            return;
                        }
                        String extNum = mGroupInfo.getExtNum();
                        if (!TextUtils.isEmpty(extNum)) {
                            TransceiverUtils.callTo(extNum, getActivity());
                        }
                        mGroupListView.hideView();
                        showSelectedGroupInfo(mGroupInfo);
                    }
                });
            }

            /**
             * A null item leaves the cell's previous text and icon unchanged. The check icon is
             * shown when the item's extension equals the current group's extension.
             */
            public void setData(GroupInfo groupInfo) {
                mGroupInfo = groupInfo;
                if (mGroupInfo != null) {
                    String groupName = mGroupInfo.getGroupName();
                    if (TextUtils.isEmpty(groupName)) {
                        groupName = DranoRelApp.getUIString(R.string.transceiver_groupName_not_set);
                    }
                    mTvName.setText(groupName);
                    mTvOnlineCnt.setText(getString(R.string.transceiver_group_member_count, mGroupInfo.getOnlineCnt()));
                    boolean selected = false;
                    if (mCurrentGroup != null) {
                        if (mGroupInfo.getExtNum().equals(mCurrentGroup.getExtNum())) {
                            selected = true;
                        }
                    }

                    mIvSelectedIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Wraps the group panel. Its visibility is the only showing state, and hiding uses GONE so the
     * panel takes no layout space.
     */
    private class GroupListView {
        private View mRoot;

        private ListView mLvGroupList;
        private GroupListAdapter mListAdapter;
        private View mBtnClose;

        public GroupListView(View root, List<GroupInfo> mList) {
            mRoot = root;
            mLvGroupList = mRoot.findViewById(R.id.lvGroupList);
            mListAdapter = new GroupListAdapter(getActivity(), mList);
            mLvGroupList.setAdapter(mListAdapter);

            mBtnClose = mRoot.findViewById(R.id.btnCloseGroupList);
            mBtnClose.setBackground(new RoundRectSelectorDrawable(0xFFEEEEEE, 15.0F));
            mBtnClose.setOnClickListener(v -> hideView());
        }

        public boolean isShowing() {
            return mRoot.getVisibility() == View.VISIBLE;
        }

        public void showView() {
            mRoot.setVisibility(View.VISIBLE);
        }

        public void hideView() {
            mRoot.setVisibility(View.GONE);
        }

        /**
         * Replaces the shared list's contents in place and notifies the adapter, which is bound to
         * that same list.
         */
        private void reloadListView(List<GroupInfo> groupList) {
            mGroupList.clear();
            mGroupList.addAll(groupList);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the group's latest info with a loading indicator. On success, even with a null
     * result, it opens the member panel and closes the group panel; on failure it logs and shows a
     * toast.
     */
    private void showGroupParticipantListAsync(GroupInfo groupInfo) {
        if (groupInfo != null) {
            getGroupLatestInfoAsync(groupInfo, new ResultListener<GroupInfo>() {
                @Override
                public void onResultsSucceded(GroupInfo group) {
                    if (group != null) {
                        // Storing the fresh group first means showView below counts and filters
                        // from the fetched data rather than from the old snapshot.
                        showSelectedGroupInfo(group);
                    }
                    mMemberListView.showView();
                    mGroupListView.hideView();
                }

                @Override
                public void onResultsFail(Exception tr) {

                    LogUtils.put(null, "[INTERCOM] getMemberList error: " + tr);
                    DranoRelApp.showToast(R.string.transceiver_msg_get_memberList_failed, 0);
                }
            }, true);
        } else {
            DranoRelApp.showToast(R.string.transceiver_msg_get_memberList_failed, 1);
        }
    }

    /**
     * Non-static inner adapter for the member panel. mCheckedList maps a position in
     * mDisplayMemberList to its checkbox state and is cleared on every reload, so checks never
     * carry over to a different filtering.
     */
    private class MemberListAdapter extends ArrayAdapter<MemberInfo> {
        private static final int LAYOUT_RESID = R.layout.transceiver_cell_member_list;

        private LayoutInflater inflater;
        private List<MemberInfo> mList;
        private SparseBooleanArray mCheckedList;
        private boolean mShowOnline;

        public MemberListAdapter(Context context, List<MemberInfo> list) {
            super(context, LAYOUT_RESID, list);
            inflater = LayoutInflater.from(context);
            mList = list;
            mCheckedList = new SparseBooleanArray();
        }

        /**
         * Chooses which permission controls checkbox visibility: force-out in online mode, invite
         * in offline mode.
         */
        public void setShowOnline(boolean onLine) {
            mShowOnline = onLine;
        }

        @Override
        public View getView(int position, View cellView, ViewGroup parent) {
            ViewHolder holder;
            if (cellView == null) {
                cellView = inflater.inflate(LAYOUT_RESID, parent, false);
                holder = new ViewHolder(cellView);
                cellView.setTag(holder);
            } else {
                holder = (ViewHolder) cellView.getTag();
            }
            holder.setData(position, getItem(position));
            return cellView;
        }

        public SparseBooleanArray getCheckedList() {
            return mCheckedList;
        }

        private class ViewHolder {
            private MemberInfo mMemberInfo;

            private CheckBox mCbSelected;
            private TextView mTvName;
            private int mIndex;

            /**
             * The listener stores under mIndex, the position this cell is bound to, so ticking a
             * box records it for the member currently shown rather than for the cell object.
             */
            public ViewHolder(View cellView) {
                mTvName = cellView.findViewById(R.id.tvName);
                mCbSelected = cellView.findViewById(R.id.cbSelected);
                mCbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mCheckedList.put(mIndex, isChecked);
                    }
                });
            }

            public void setData(int position, MemberInfo memberInfo) {
                // mIndex is updated before setChecked, because setChecked fires the listener. This
                // order makes the restore write the stored value back to the new position, not to
                // the cell's previous position.
                mIndex = position;
                mMemberInfo = memberInfo;
                if (mMemberInfo != null) {
                    mTvName.setText(memberInfo.getName());
                    mCbSelected.setChecked(mCheckedList.get(position));
                }
                boolean canOperate;
                if (mShowOnline) {
                    canOperate = TransceiverUtils.canForceOutMember();
                } else {
                    canOperate = TransceiverUtils.canInviteMember();
                }
                // 自分自身は除外
                canOperate = !TransceiverUtils.getTransceiverExtNum().equals(mMemberInfo.getExtNum()) && canOperate;
                if (canOperate) {
                    mCbSelected.setVisibility(View.VISIBLE);
                } else {
                    mCbSelected.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Wraps the member panel: online/offline tabs, a search field, the filtered list and one
     * action button. mShowOnline is the tab mode; online mode offers force-out and offline mode
     * offers invite.
     */
    private class MemberListView {
        private static final int BTN_BAK_SELECTED = 0xFFFFFFFF; // 白
        private static final int BTN_TEXT_COLOR = 0xFFFFFFFF; // 白
        private static final int BTN_TEXT_COLOR_SELECTED = 0xFF0560BC;

        private View mRoot;
        private TextView mBtnShowOnline;
        private TextView mBtnShowOffline;
        private TextView mTvSelectedStatus;
        private View mLlSearchField;
        private View mBtnSearch;
        private EditText mEtSearchTerm;
        private ListView mLvMemberList;
        private MemberListAdapter mListAdapter;
        private TextView mBtnAction;
        private View mBtnReload;
        private View mBtnClose;

        private boolean mShowOnline = true;

        public MemberListView(View root, List<MemberInfo> mList) {
            mRoot = root;

            mBtnShowOnline = mRoot.findViewById(R.id.btnShowOnline);
            mBtnShowOffline = mRoot.findViewById(R.id.btnShowOffline);
            mTvSelectedStatus = mRoot.findViewById(R.id.tvSelectedStatus);
            mLlSearchField = mRoot.findViewById(R.id.llSearchField);
            mBtnSearch = mRoot.findViewById(R.id.btnSearchMember);
            mEtSearchTerm = mRoot.findViewById(R.id.etSearchTerm);
            mLvMemberList = mRoot.findViewById(R.id.lvMemberList);
            mListAdapter = new MemberListAdapter(getActivity(), mList);
            mLvMemberList.setAdapter(mListAdapter);

            mBtnAction = mRoot.findViewById(R.id.btnAction);
            mBtnReload = mRoot.findViewById(R.id.btnReloadMemberList);
            mBtnClose = mRoot.findViewById(R.id.btnCloseMemberList);
            mBtnAction.setBackground(new RoundRectSelectorDrawable(0xFFEEEEEE, 0xFFCCCCCC, 0xFFF0F0F0, 15.0F, Color.BLACK, 2));
            mBtnClose.setBackground(new RoundRectSelectorDrawable(0xFFEEEEEE, 15.0F));
            mLlSearchField.setBackground(new RoundRectSelectorDrawable(0xFFDDDDDD, 15.0F));

            // Shared by both tabs. Any other view returns without changing mode.
            View.OnClickListener btnListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isShowOnLine;
                    if (v.equals(mBtnShowOnline)) {
                        isShowOnLine = true;
                    } else if (v.equals(mBtnShowOffline)) {
                        isShowOnLine = false;
                    } else {
                        return;
                    }
                    changeMode(isShowOnLine);
                }
            };
            mBtnShowOnline.setOnClickListener(btnListener);
            mBtnShowOffline.setOnClickListener(btnListener);

            // Tapping the empty bottom area or any list row only closes the soft keyboard.
            mRoot.findViewById(R.id.bottomMarginView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard(view);
                }
            });

            mLvMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideKeyboard(view);
                }
            });

            // Search closes the keyboard and refilters the current group's members with the
            // entered term.
            mBtnSearch.setOnClickListener(view -> {
                hideKeyboard(view);
                searchMembers();
            });
            // The keyboard's search action goes through the search button, so it also hides the
            // keyboard before filtering.
            mEtSearchTerm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        mBtnSearch.performClick();
                        return true;
                    }
                    return false;
                }
            });

            // Walks the checked map, whose keys are positions in mDisplayMemberList, and collects
            // the extensions of ticked members. For example, {0: true, 2: false, 3: true} picks
            // positions 0 and 3. Members with no extension are skipped, so the confirm dialog can
            // still report "not selected".
            mBtnAction.setOnClickListener(view -> {
                List<MemberInfo> infoList = new ArrayList<>();
                List<String> extNumList = new ArrayList<>();
                SparseBooleanArray checkedList = mListAdapter.getCheckedList();
                for (int i = 0; i < checkedList.size(); ++i) {
                    int index = checkedList.keyAt(i);
                    boolean checked = checkedList.valueAt(i);
                    if (checked) {
                        MemberInfo memberInfo = mDisplayMemberList.get(index);
                        infoList.add(memberInfo);
                        if (memberInfo != null && !TextUtils.isEmpty(memberInfo.getExtNum())) {
                            extNumList.add(memberInfo.getExtNum());
                        }
                    }
                }
                // The current tab decides the action: online means force-out, offline means
                // invite.
                showActionConfirmDialog(mShowOnline, extNumList);
            });

            // Reloading refetches the current group. On success showView runs again, which
            // refilters and clears the checks.
            mBtnReload.setOnClickListener(view -> {
                showGroupParticipantListAsync(mCurrentGroup);
            });

            mBtnClose.setOnClickListener(view -> {
                hideView();
            });
        }

        public boolean isShowing() {
            return mRoot.getVisibility() == View.VISIBLE;
        }

        /**
         * Runs changeMode before making the panel visible, so tab styling, the count, the action
         * button and the filtered list are current when it appears.
         */
        public void showView() {
            changeMode(mShowOnline);
            mRoot.setVisibility(View.VISIBLE);
        }

        public void hideView() {
            // Hides the keyboard while the panel still has a window token, then removes the panel
            // from the layout.
            hideKeyboard(mRoot);
            mRoot.setVisibility(View.GONE);
        }

        /**
         * Uses the given view's window token. HIDE_NOT_ALWAYS leaves a keyboard opened explicitly
         * by the user showing.
         */
        private void hideKeyboard(View v) {
            InputMethodManager imm = (InputMethodManager) DranoRelApp.getSystemServiceInstance(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        /**
         * Sets the tab mode, restyles the tabs and fills the status line with the group's online
         * or offline total, not the filtered count. For example, online mode with getOnlineCnt()
         * of 5 reads "<online label>   5". The action button is shown only when the matching
         * permission is granted, and the list is then refiltered.
         */
        private void changeMode(boolean isOnLine) {
            mShowOnline = isOnLine;
            int stateTextId;
            int memCount;
            int actionTextId;
            boolean isActionEnable;
            if (isOnLine) {
                stateTextId = R.string.transceiver_member_state_online;
                memCount = mCurrentGroup == null ? 0 : mCurrentGroup.getOnlineCnt();
                actionTextId = R.string.transceiver_btn_forceOut;
                isActionEnable = TransceiverUtils.canForceOutMember();
                mBtnShowOnline.setTextColor(BTN_TEXT_COLOR_SELECTED);
                mBtnShowOffline.setTextColor(BTN_TEXT_COLOR);
                mBtnShowOnline.setBackgroundColor(BTN_BAK_SELECTED);
                mBtnShowOffline.setBackground(null);
            } else {
                stateTextId = R.string.transceiver_member_state_offline;
                memCount = mCurrentGroup == null ? 0 : mCurrentGroup.getOfflineCnt();
                actionTextId = R.string.transceiver_btn_invite;
                isActionEnable = TransceiverUtils.canInviteMember();
                mBtnShowOnline.setTextColor(BTN_TEXT_COLOR);
                mBtnShowOffline.setTextColor(BTN_TEXT_COLOR_SELECTED);
                mBtnShowOnline.setBackground(null);
                mBtnShowOffline.setBackgroundColor(BTN_BAK_SELECTED);
            }
            StringBuilder txtSb = new StringBuilder();
            txtSb.append(getString(stateTextId)).append("   ").append(memCount).append("");
            mTvSelectedStatus.setText(txtSb.toString());

            if (isActionEnable) {
                mBtnAction.setText(actionTextId);
                mBtnAction.setVisibility(View.VISIBLE);
            } else {
                mBtnAction.setVisibility(View.GONE);
            }

            searchMembers();
        }

        private void reloadMemberListView(List<MemberInfo> memberList) {
            // Checks are cleared before the list is replaced, because the same positions will now
            // refer to different members.
            mListAdapter.mCheckedList.clear();
            mDisplayMemberList.clear();
            mDisplayMemberList.addAll(memberList);
            // The adapter's mode is updated before notifying, so rebinding cells use the right
            // permission for their checkboxes.
            mListAdapter.setShowOnline(mShowOnline);
            mListAdapter.notifyDataSetChanged();
        }

        private void searchMembers() {
            // The search term is converted with toHalfChar, as are the names below, so both sides
            // are compared in the same form.
            String inputText = DranoRelApp.toHalfChar(mEtSearchTerm.getText().toString());
            List<MemberInfo> memberList = new ArrayList<>();
            if (mCurrentGroup != null) {
                for (MemberInfo memberInfo : mCurrentGroup.getParticipantMemberList()) {
                    // Members whose online state differs from the current tab are skipped, and an
                    // empty term keeps every member of that state.
                    if (mShowOnline != memberInfo.isOnline()) {
                        // オンライン・オフラインが一致しない時
                        continue;
                    }
                    if (TextUtils.isEmpty(inputText)) {
                        // 入力が空の場合は絞り込まない
                        memberList.add(memberInfo);
                        continue;
                    }
                    // Pattern.quote makes the term literal, and with the surrounding .* a full
                    // match means "contains". For example, the term 12 matches the extension 3120.
                    Pattern pattern = Pattern.compile(".*" + Pattern.quote(inputText) + ".*");
                    String[] inputs = new String[3];
                    // Name and phonetic name are converted to half-width before matching; the
                    // extension is compared as stored. Null fields are skipped in the loop below.
                    inputs[0] = DranoRelApp.toHalfChar(memberInfo.getName());
                    inputs[1] = DranoRelApp.toHalfChar(memberInfo.getPhoneticName());
                    inputs[2] = memberInfo.getExtNum();
                    boolean result = false;
                    for (String input : inputs) {
                        if (input != null && pattern.matcher(input).matches()) {
                            result = true;
                            break;
                        }
                    }
                    if (result) {
                        memberList.add(memberInfo);
                    }
                }
            }
            // With no current group, an empty list is loaded, which also clears the checks.
            reloadMemberListView(memberList);
        }

        /**
         * An empty selection only shows a toast. Otherwise it asks for confirmation with a
         * force-out or invite message; the dialog is not cancelable, so only OK or Cancel closes
         * it.
         */
        private void showActionConfirmDialog(boolean isForceOutAction, List<String> extNumList) {
            if (extNumList.isEmpty()) {
                // 未選択
                DranoRelApp.showToast(R.string.transceiver_msg_member_not_selected, 1);
                return;
            }
            int dlgMsgTextId;
            if (isForceOutAction) {
                dlgMsgTextId = R.string.transceiver_msg_confirm_forceOut_member;
            } else {
                dlgMsgTextId = R.string.transceiver_msg_confirm_invite_member;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(dlgMsgTextId)
                    .setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // mCurrentGroup is read when OK is pressed, not when the dialog
                            // opened, so the action targets whatever group is current at that
                            // moment and is skipped if none is.
                            if (mCurrentGroup == null) {
                                // グループが選択されていない
                                return;
                            }
                            if (isForceOutAction) {
                                TransceiverUtils.forceOutMembersAsync(mCurrentGroup.getExtNum(), extNumList, new ResultListener<TransceiverUtils.AuthResult>() {
                                    @Override
                                    public void onResultsSucceded(TransceiverUtils.AuthResult result) {
                                        String msg = null;
                                        // Success closes the member panel. A failure shows the
                                        // server's error message when it has one, otherwise the
                                        // generic failure text.
                                        if (result != null && result.isSuccess()) {
                                            msg = getString(R.string.transceiver_msg_forceOut_member_success);
                                            mMemberListView.hideView();
                                        } else {
                                            if (result != null) {
                                                msg = result.getErrorMsg();
                                            }
                                            if (TextUtils.isEmpty(msg)) {
                                                msg = getString(R.string.transceiver_msg_forceOut_member_failed);
                                            }
                                        }
                                        DranoRelApp.showToast(msg, 1);
                                    }

                                    @Override
                                    public void onResultsFail(Exception tr) {
                                        LogUtils.put(null, "[INTERCOM] forceOffMembers error: " + tr);
                                        DranoRelApp.showToast(R.string.transceiver_msg_forceOut_member_failed, 1);
                                    }
                                }, getActivity(), true);

                            } else {
                                // The invite path mirrors the force-out path, with its own success
                                // and failure texts.
                                TransceiverUtils.inviteMembersAsync(mCurrentGroup.getExtNum(), extNumList, new ResultListener<TransceiverUtils.AuthResult>() {
                                    @Override
                                    public void onResultsSucceded(TransceiverUtils.AuthResult result) {
                                        String msg = null;
                                        if (result != null && result.isSuccess()) {
                                            msg = getString(R.string.transceiver_msg_invite_member_success);
                                            mMemberListView.hideView();
                                        } else {
                                            if (result != null) {
                                                msg = result.getErrorMsg();
                                            }
                                            if (TextUtils.isEmpty(msg)) {
                                                msg = getString(R.string.transceiver_msg_invite_member_failed);
                                            }
                                        }
                                        DranoRelApp.showToast(msg, 1);
                                    }

                                    @Override
                                    public void onResultsFail(Exception tr) {
                                        LogUtils.put(null, "[INTERCOM] inviteMembers error: " + tr);
                                        DranoRelApp.showToast(R.string.transceiver_msg_invite_member_failed, 1);
                                    }
                                }, getActivity(), true);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cmd_cancel, null)
                    .setCancelable(false);

            // Replaces any dialog already open. builder.show creates and shows the dialog in one
            // call and keeps it in the shared slot.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = builder.show();
        }
    }

    @Override
    public void onNetworkConnected() {
        showAccountInfo();

    }

    @Override
    public void onNetworkDisconnected() {

    }

    @Override
    public void onCallStateChanged() {
        setCallStatusViews();
        GroupInfo target = null;
        if (TransceiverUtils.isOnCall()) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            target = TransceiverUtils.getCurrentCallGroup();
            if (target == null) {
                return;
            }
        } else {
            if (CallUtils.isOnCallState()) {
                Receiver.moveToMotInCallScreen();
                return;
            }
        }
        // mCurrentGroup changes at once, but the visible group text is updated later through the
        // handler. A null target, after a call ends, clears the selection.
        mCurrentGroup = target;
        long delay = 0;
        // The display delay depends on the user agent state: state 0 waits 2000 ms, states 1 to 3
        // post immediately, and any other state returns without scheduling. For example, state 0
        // after a call ends shows "unselected" two seconds later.
        switch (CallConnectionManager.getTransceiverUaState()) {
            case 0:
                delay = 2_000;
                break;
            case 1:
            case 2:
            case 3:
                break;
            default:
                return;
        }

        // 遅延して選択グループ情報を表示する
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_SELECTED_GROUP_INFO, target), delay);
        NotificationHandler.updateCallProgressNotification(CallConnectionManager.getTransceiverUa());

        if (TransceiverUtils.isOnCall()) {
            String targetNum = TransceiverUtils.getCallTargetNum();
            // Fetches the called number's group without a loading indicator and redraws only when
            // a group is returned.
            TransceiverUtils.getGroupInfoAsync(targetNum, new ResultListener<GroupInfo>() {
                @Override
                public void onResultsSucceded(GroupInfo group) {
                    if (group != null) {
                        mCurrentGroup = group;
                        showSelectedGroupInfo(mCurrentGroup);
                    }
                }

                @Override
                public void onResultsFail(Exception exception) {
                }
            }, getActivity(), false);
        }
    }

    /**
     * Posts a latest-info refresh through the handler. A delay of 0 still defers it to the next
     * turn of the main loop.
     */
    private void showLatestGroupInfoDelay(GroupInfo groupInfo, long delayTime) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_GROUP_LATEST_INFO, groupInfo), delayTime);
    }

    @Override
    public void onRegisterStateChanged() {
        showAccountInfo();
    }

    @Override
    public void onPxInfoReceived(String callId, String num, String content, String attach) {
        if (TransceiverUtils.isOnCall()) {
            GroupInfo groupInfo = TransceiverUtils.getCachedGroupInfo(callId);
            if (groupInfo != null) {
                showSelectedGroupInfo(groupInfo);
            }
        }
    }

    @Override
    public void onScreenDisplayChanged() {
        if (mCurrentGroup != null) {
            showLatestGroupInfoDelay(mCurrentGroup, 0);
        }
    }
}
