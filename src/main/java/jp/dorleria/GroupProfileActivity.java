/*
 * Shows one group's profile and keeps its member list and action buttons in step with how the
 * login user relates to the group. refreshContents first draws the locally stored group through
 * showGroup. A DorleriaAsyncTask then fetches the group, its owner and its subscribed and invited
 * users from CouchDB, and turns them into header strings and UserInGroup rows that
 * GroupProfileAdapter shows next to the login user's "user" notifications. Subscribe, leave and
 * invite report back through MembershipChanged, and the edit and invite screens report back
 * through onActivityResult. The activity result switches to RESULT_OK once the group or its
 * membership has changed.
 */
package jp.dorleria;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.dorleria.adapters.GroupProfileAdapter;
import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.ActivitySummary;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Notification;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.json.JSONException;

/**
 * A group's profile (extra to_group_id): its picture, description and members (subscribed and
 * invited, through GroupProfileAdapter). The login user can open its wall, subscribe when
 * invited, invite others, leave it, and (as owner) edit it.
 */
public class GroupProfileActivity extends DorleriaActivity {

    /**
     * Request codes for startActivityForResult. onActivityResult refreshes on
     * REQUEST_MEMBERS_CHANGED whatever the result code, but acts on the other two only with
     * RESULT_OK.
     */
    private static final int REQUEST_MEMBERS_CHANGED = 1;
    private static final int REQUEST_INVITE = 2;
    private static final int REQUEST_EDIT = 3;

    private TitleHeaderView mTitleHeader;
    private ImageView mIvGroupImage;
    private ProgressBar mPbLoading;
    private TextView mTvDescription;
    private TextView mTvCategory;
    private Button mBtnOpenWall;
    private Button mBtnSubscribe;
    private Button mBtnInvite;
    private Button mBtnLeave;
    private Button mBtnEdit;

    /**
     * Rows shared with GroupProfileAdapter: String section headers, each followed by its
     * UserInGroup rows. The list is cleared and refilled in place, never replaced, so the adapter
     * keeps seeing it.
     */
    private final List<Object> mItems = new ArrayList<Object>();
    /**
     * The login user's "user" notifications from the local activity summary, given to the adapter
     * with the rows and refilled on each successful fetch.
     */
    private final List<Notification> mNotifications = new ArrayList<Notification>();
    private GroupProfileAdapter mAdapter;

    private String mGroupId;
    /**
     * First the local copy, then replaced by the server copy inside the background command.
     * mGroupOwner is set only there, so getGroupOwner stays null until a fetch has found a group
     * that is not deleted.
     */
    private Group mGroup;
    private User mGroupOwner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);

        // Same key that is passed on to GroupEditActivity.
        mGroupId = getIntent().getStringExtra("to_group_id");

        mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
        mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mIvGroupImage = (ImageView) findViewById(R.id.ivGroupImage);
        mPbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        mTvDescription = (TextView) findViewById(R.id.tvGroupDescription);
        mTvCategory = (TextView) findViewById(R.id.tvGroupCategory);

        mAdapter = new GroupProfileAdapter(this, mItems, mNotifications);
        mAdapter.setAccountType(mAccType);
        ListView lvMembers = (ListView) findViewById(R.id.lvGroupMembers);
        lvMembers.setAdapter(mAdapter);

        mBtnOpenWall = (Button) findViewById(R.id.btnOpenWall);
        mBtnOpenWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a group has been loaded, locally or from the server.
                if (mGroup != null) {
                    DorleriaUtils.openGroupWall(GroupProfileActivity.this, mAccType, mGroup);
                }
            }
        });
        mBtnSubscribe = (Button) findViewById(R.id.btnSubscribe);
        mBtnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also used to accept an invitation, since showGroup relabels this button when the
                // login user is invited.
                CouchDB.subscribeUserToGroupAsync(mAccType, mGroupId, new MembershipChanged(R.string.errmsg_failed_to_subscribe_group),
                        GroupProfileActivity.this, true);
            }
        });
        mBtnInvite = (Button) findViewById(R.id.btnInvite);
        mBtnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroup == null) {
                    return;
                }
                // Users already subscribed or invited are passed as exclusions to the picker. The
                // new ArrayList copy keeps addAll from changing the subscribed list that mGroup
                // returns.
                ArrayList<String> exclude = new ArrayList<String>(mGroup.getSubscribedUserIds());
                exclude.addAll(mGroup.getInvitedUserIds());
                Intent intent = new Intent(GroupProfileActivity.this, UsersSelectToInviteActivity.class);
                intent.putExtra("accType", mAccType);
                intent.putExtra(UsersSelectToInviteActivity.EXTRA_EXCLUDE_USER_IDS, exclude);
                startActivityForResult(intent, REQUEST_INVITE);
            }
        });
        mBtnLeave = (Button) findViewById(R.id.btnLeave);
        mBtnLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resigns the login user by id. showGroup shows this button only to subscribed
                // users who are not the owner.
                User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
                CouchDB.resignUserFromGroupAsync(mAccType, loginUser.getId(), mGroupId,
                        new MembershipChanged(R.string.errmsg_failed_to_resign_from_group), GroupProfileActivity.this, true);
            }
        });
        mBtnEdit = (Button) findViewById(R.id.btnEditGroup);
        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupProfileActivity.this, GroupEditActivity.class);
                intent.putExtra("accType", mAccType);
                intent.putExtra("to_group_id", mGroupId);
                startActivityForResult(intent, REQUEST_EDIT);
            }
        });
        // Starts as RESULT_CANCELED; later steps switch to RESULT_OK only when something changed.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the wall, edit or invite screens shows fresh
        // data.
        refreshContents();
    }

    public Group getGroup() {
        return mGroup;
    }

    public User getGroupOwner() {
        return mGroupOwner;
    }

    @Override
    protected void refreshContents() {
        super.refreshContents();
        // The local copy is drawn first so the screen fills before the network answers. If none is
        // stored, showGroup returns without drawing.
        mGroup = DorleriaDBUtils.getGroupById(mAccType, mGroupId);
        showGroup();
        // The final argument is true only when no local copy was found, and it is evaluated when
        // the task is built.
        new DorleriaAsyncTask<List<Object>>(new Command<List<Object>>() {
            @Override
            public List<Object> execute() throws JSONException, IOException, DorleriaException {
                Group group = CouchDB.findGroupById(mAccType, mGroupId);
                List<Object> items = new ArrayList<Object>();
                // Not found on the server: an empty list, so the listener clears the member rows
                // but keeps whatever mGroup already held.
                if (group == null) {
                    return items;
                }
                mGroup = group;
                if (group.isDeleted()) {
                    // A null result tells the listener that the group is deleted, which differs
                    // from the empty list for "not found".
                    return null;
                }
                mGroupOwner = CouchDB.findUserById(mAccType, group.getUserId());
                List<User> subscribed = CouchDB.findGroupSubscribedUsers(mAccType, group);
                List<User> invited = CouchDB.findGroupInvitedUsers(mAccType, group);
                // Example: 3 subscribed and 0 invited users give a GROUP_MEMBERS header with 3,
                // then three SUBSCRIBED rows. The INVITED_MEMBERS section is added only when at
                // least one user is invited.
                items.add(getString(R.string.GROUP_MEMBERS, subscribed.size()));
                for (User user : subscribed) {
                    items.add(new GroupProfileAdapter.UserInGroup(user, GroupProfileAdapter.GroupType.SUBSCRIBED));
                }
                if (!invited.isEmpty()) {
                    items.add(getString(R.string.INVITED_MEMBERS, invited.size()));
                    for (User user : invited) {
                        items.add(new GroupProfileAdapter.UserInGroup(user, GroupProfileAdapter.GroupType.INVITED));
                    }
                }
                return items;
            }
        }, new ResultListener<List<Object>>() {
            @Override
            public void onResultsSucceded(List<Object> result) {
                if (result == null) {
                    // the group was deleted elsewhere
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                mItems.clear();
                mItems.addAll(result);
                mNotifications.clear();
                User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
                // With no login user or no stored summary, the notification list stays empty.
                ActivitySummary summary = loginUser != null ? DorleriaDBUtils.getActivitySummary(mAccType, loginUser.getId()) : null;
                if (summary != null) {
                    mNotifications.addAll(summary.getNotifications("user"));
                }
                mAdapter.notifyDataSetChanged();
                // Drawn again because the command may have replaced mGroup with the server copy.
                showGroup();
            }

            @Override
            public void onResultsFail() {
            }
        }, this, mGroup == null).execute();
    }

    private void showGroup() {
        if (mGroup == null) {
            return;
        }
        // Passes the shown group to setToGroup before drawing it.
        DranoRelApp.getUsersManagement().setToGroup(mAccType, mGroup);
        mTitleHeader.setTitle(mGroup.getName());
        mTvDescription.setText(mGroup.getDescription());
        mTvCategory.setText(mGroup.getCategoryName());
        DorleriaUtils.displayImage(mAccType, mGroup.getAvatarFileId(), mIvGroupImage, mPbLoading, "_large",
                R.drawable.group_stub_large, false);

        User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
        String loginUserId = loginUser != null ? loginUser.getId() : null;
        // Example: a user who is invited but not subscribed sees Subscribe labelled
        // ACCEPT_INVITATION, and the wall only if the group has no password. A subscribed owner
        // sees the wall, invite and edit buttons but not leave. With no login user all three flags
        // are false.
        boolean isOwner = loginUserId != null && loginUserId.equals(mGroup.getUserId());
        boolean subscribed = loginUserId != null && mGroup.getSubscribedUserIds().contains(loginUserId);
        boolean invited = loginUserId != null && mGroup.getInvitedUserIds().contains(loginUserId);

        mBtnOpenWall.setVisibility(subscribed || TextUtils.isEmpty(mGroup.getPassword()) ? View.VISIBLE : View.GONE);
        mBtnSubscribe.setVisibility(!subscribed ? View.VISIBLE : View.GONE);
        mBtnSubscribe.setText(invited ? R.string.ACCEPT_INVITATION : R.string.SUBSCRIBE);
        mBtnInvite.setVisibility(subscribed ? View.VISIBLE : View.GONE);
        mBtnLeave.setVisibility(subscribed && !isOwner ? View.VISIBLE : View.GONE);
        mBtnEdit.setVisibility(isOwner ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The instanceof check covers both a missing "user_ids" extra and one of another type.
        // Handling the invite returns early, so none of the checks below run for it.
        if (requestCode == REQUEST_INVITE && resultCode == RESULT_OK && data != null
                && data.getSerializableExtra("user_ids") instanceof ArrayList<?>) {
            @SuppressWarnings("unchecked")
            List<String> userIds = (ArrayList<String>) data.getSerializableExtra("user_ids");
            CouchDB.inviteUsersToGroupAsync(mAccType, userIds, mGroupId,
                    new MembershipChanged(R.string.errmsg_failed_to_invite_to_group), this, true);
            return;
        }
        Group group = DorleriaDBUtils.getGroupById(mAccType, mGroupId);
        // After an edit with RESULT_OK, a group that is gone or marked deleted in the local
        // database closes this screen with RESULT_OK.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK
                && (group == null || group.isDeleted())) {
            // the group was deleted
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Any other RESULT_OK, or any return from REQUEST_MEMBERS_CHANGED, marks the result
        // changed and reloads.
        if (resultCode == RESULT_OK || requestCode == REQUEST_MEMBERS_CHANGED) {
            setResult(RESULT_OK);
            refreshContents();
        }
    }

    /**
     * Listener shared by subscribe, resign and invite. A true result sets RESULT_OK and reloads;
     * false, null or a failed call shows the error message given at construction.
     */
    private class MembershipChanged implements ResultListener<Boolean> {
        private final int mErrMsgId;

        MembershipChanged(int errMsgId) {
            mErrMsgId = errMsgId;
        }

        @Override
        public void onResultsSucceded(Boolean result) {
            if (result != null && result) {
                setResult(RESULT_OK);
                refreshContents();
            } else {
                DranoRelApp.showCustomToast(mErrMsgId, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onResultsFail() {
            DranoRelApp.showCustomToast(mErrMsgId, Toast.LENGTH_LONG);
        }
    }
}
