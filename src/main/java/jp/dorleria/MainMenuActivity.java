/*
 * Builds the chat home from the local database and then refreshes it from the server.
 * showLocalContents rebuilds two row lists in place. The contacts tab gets profile, contact and
 * group sections, with invited groups before subscribed ones. The talks tab gets talk histories
 * newest first, each typed as a group, a contact or an acquaintance. refreshContents shows the
 * local data, then, when a user is logged in, re-fetches the login user, contacts, groups and talk
 * counts in the background and runs showLocalContents again. Intents carrying acquaintance_flag
 * open a dialog that either adds the sender as a contact or deletes their talk.
 */
package jp.dorleria;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.dorleria.adapters.MainMenuAdapter;
import jp.dorleria.adapters.MainMenuTalkAdapter;
import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.ActivitySummary;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Notification;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.HookUpDialog;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.localdb.DorleriaIntentService;
import jp.dorleria.localdb.TalkHistory;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.json.JSONException;

/**
 * The chat home: the login user's profile, contacts and groups on one tab, the talks (latest
 * message and unread count of each conversation) on the other. Opened by Authentication after
 * login; a push from someone not in the contacts arrives with acquaintance_flag and
 * acquaintance_user_id and asks whether to add them.
 */
public class MainMenuActivity extends DorleriaActivity {

    private static final String TAG = "MainMenuActivity";

    private TitleHeaderView mTitleHeader;
    private Button mBtnTabContacts;
    private Button mBtnTabTalks;
    private ListView mLvContacts;
    private ListView mLvTalks;

    /**
     * Shared with the two adapters and always cleared and refilled in place, never reassigned, so
     * the adapters keep valid references.
     */
    private final List<Object> mContactItems = new ArrayList<Object>();
    private final List<Object> mTalkItems = new ArrayList<Object>();
    /**
     * The summary's "user" and "group" notifications, kept apart and both handed to
     * MainMenuAdapter.
     */
    private final List<Notification> mUserNotifications = new ArrayList<Notification>();
    private final List<Notification> mGroupNotifications = new ArrayList<Notification>();

    private MainMenuAdapter mContactAdapter;
    private MainMenuTalkAdapter mTalkAdapter;

    /**
     * Which tab showTab last chose; true means the talks tab.
     */
    private boolean mShowTalks = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
        mTitleHeader.setTitle(getString(R.string.CHAT));
        mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header's left button leaves chat: it starts the launcher activity and
                // finishes this one.
                startActivity(DranoRelApp.createLauncherActivityIntent());
                finish();
            }
        });

        mContactAdapter = new MainMenuAdapter(this, mContactItems, mUserNotifications, mGroupNotifications);
        mContactAdapter.setAccountType(mAccType);
        // Easy mode is read once per account when the screen is created, not on each refresh.
        mContactAdapter.setEasyMode(DranoRelApp.getChatPreferences().isEasyMode(mAccType));
        mLvContacts = (ListView) findViewById(R.id.lvContacts);
        mLvContacts.setAdapter(mContactAdapter);
        // The adapter is both the click and the long-click listener, so row behaviour is decided
        // there.
        mLvContacts.setOnItemClickListener(mContactAdapter);
        mLvContacts.setOnItemLongClickListener(mContactAdapter);

        mTalkAdapter = new MainMenuTalkAdapter(this, mTalkItems);
        mTalkAdapter.setAccountType(mAccType);
        mLvTalks = (ListView) findViewById(R.id.lvTalks);
        mLvTalks.setAdapter(mTalkAdapter);
        mLvTalks.setOnItemClickListener(mTalkAdapter);
        mLvTalks.setOnItemLongClickListener(mTalkAdapter);

        mBtnTabContacts = (Button) findViewById(R.id.btnTabContacts);
        mBtnTabContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(false);
            }
        });
        mBtnTabTalks = (Button) findViewById(R.id.btnTabTalks);
        mBtnTabTalks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(true);
            }
        });
        // The contacts tab is shown first.
        showTab(false);

        // Opened through Authentication ("auth"): log in again first, as WallActivity does.
        if (getIntent().getBooleanExtra(Authentication.EXTRA_AUTH, false)) {
            // The refresh and the acquaintance check run inside the command given to
            // checkAuthAsync rather than directly. Without the extra, only the acquaintance check
            // runs here, and onStart does the refresh.
            DorleriaUtils.checkAuthAsync(mAccType, this, new Command<Void>() {
                @Override
                public Void execute() throws JSONException, IOException, DorleriaException {
                    refreshContents();
                    checkAcquaintance(getIntent());
                    return null;
                }
            });
        } else {
            checkAcquaintance(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);
        checkAcquaintance(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshContents();
    }

    private void checkAcquaintance(Intent intent) {
        // A dialog appears only when the flag is set and the id matches a user in the local
        // database; an unknown id does nothing.
        if (intent != null && intent.getBooleanExtra("acquaintance_flag", false)) {
            User user = DorleriaDBUtils.getUser(mAccType, intent.getStringExtra("acquaintance_user_id"));
            if (user != null) {
                createAcquaintanceDialog(user, this);
            }
        }
    }

    private void showTab(boolean talks) {
        mShowTalks = talks;
        // Exactly one list is visible, and each tab button's selected state follows it.
        mLvContacts.setVisibility(talks ? View.GONE : View.VISIBLE);
        mLvTalks.setVisibility(talks ? View.VISIBLE : View.GONE);
        mBtnTabContacts.setSelected(!talks);
        mBtnTabTalks.setSelected(talks);
    }

    /**
     * Shows what the local database holds, then fetches contacts, groups and talks from the
     * server and shows them again.
     */
    @Override
    public void refreshContents() {
        super.refreshContents();
        showLocalContents();

        // With no login user, this stops after showLocalContents has emptied both tabs.
        if (DranoRelApp.getUsersManagement().getLoginUser(mAccType) == null) {
            return;
        }
        // emoticons and group categories, fetched again at most once per check interval
        DorleriaIntentService.sendGetEmoticonAndGroupCategoryIntent(mAccType, false);
        new DorleriaAsyncTask<Boolean>(new Command<Boolean>() {
            @Override
            public Boolean execute() throws JSONException, IOException, DorleriaException {
                User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
                // The fetched user replaces the login user but takes over the old activity
                // summary. If nothing is found, the stored login user is kept and used for the
                // calls below.
                User fresh = CouchDB.findUserById(mAccType, loginUser.getId());
                if (fresh != null) {
                    fresh.setActivitySummary(loginUser.getActivitySummary());
                    DranoRelApp.getUsersManagement().setLoginUser(mAccType, fresh);
                    loginUser = fresh;
                }
                // These calls' return values are not used; the screen is redrawn afterwards from
                // the local database.
                CouchDB.findUserContacts(mAccType, loginUser);
                CouchDB.findUserSubscribedGroups(mAccType, loginUser);
                CouchDB.findUserInvitedGroups(mAccType, loginUser);
                DorleriaUtils.updateAllTalkAndUnreadCnt(mAccType);
                return Boolean.TRUE;
            }
        }, new ResultListener<Boolean>() {
            @Override
            public void onResultsSucceded(Boolean result) {
                // Redraws from local data after the fetch; a failure leaves the current rows as
                // they are.
                showLocalContents();
            }

            @Override
            public void onResultsFail() {
            }
        }, this, false).execute();
    }

    private void showLocalContents() {
        User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
        // All four lists are cleared first, so a missing login user leaves both tabs empty.
        mContactItems.clear();
        mTalkItems.clear();
        mUserNotifications.clear();
        mGroupNotifications.clear();
        if (loginUser == null) {
            mContactAdapter.notifyDataSetChanged();
            mTalkAdapter.notifyDataSetChanged();
            return;
        }

        ActivitySummary summary = DorleriaDBUtils.getActivitySummary(mAccType, loginUser.getId());
        if (summary != null) {
            mUserNotifications.addAll(summary.getNotifications("user"));
            mGroupNotifications.addAll(summary.getNotifications("group"));
        }

        // profile
        mContactItems.add(getString(R.string.MY_PROFILE));
        mContactItems.add(new MainMenuAdapter.ListContent(loginUser, MainMenuAdapter.ContentType.PROFILE));

        // contacts
        List<User> contacts = new ArrayList<User>();
        // Null and deleted contacts are dropped before counting, so the MY_CONTACTS number matches
        // the rows below it.
        for (User user : DorleriaDBUtils.getUserContacts(mAccType, loginUser)) {
            if (user != null && !user.isDeleted()) {
                contacts.add(user);
            }
        }
        mContactItems.add(getString(R.string.MY_CONTACTS, contacts.size()));
        for (User user : contacts) {
            mContactItems.add(new MainMenuAdapter.ListContent(user, MainMenuAdapter.ContentType.CONTACT));
        }

        // groups
        List<Group> subscribed = DorleriaDBUtils.getUserSubscribedGroups(mAccType, loginUser);
        List<Group> invited = DorleriaDBUtils.getUserInvitedGroups(mAccType, loginUser);
        // Counts only non-null, non-deleted groups of both lists, the same test the rows use.
        // Example: one live subscribed group, one live invited group and one deleted one give a
        // header with 2, then the invited row, then the subscribed row.
        int groupCount = 0;
        for (Group group : subscribed) {
            if (group != null && !group.isDeleted()) {
                groupCount++;
            }
        }
        for (Group group : invited) {
            if (group != null && !group.isDeleted()) {
                groupCount++;
            }
        }
        mContactItems.add(getString(R.string.SUBSCRIBED_AND_INVITED_GROUPS, groupCount));
        for (Group group : invited) {
            if (group != null && !group.isDeleted()) {
                mContactItems.add(new MainMenuAdapter.ListContent(group, MainMenuAdapter.ContentType.INVITED_GROUP));
            }
        }
        for (Group group : subscribed) {
            if (group != null && !group.isDeleted()) {
                mContactItems.add(new MainMenuAdapter.ListContent(group, MainMenuAdapter.ContentType.SUBSCRIBED_GROUP));
            }
        }

        // talks, newest first
        List<TalkHistory> histories = DorleriaDBUtils.getTalkHistoryList(mAccType);
        Collections.sort(histories, new Comparator<TalkHistory>() {
            @Override
            public int compare(TalkHistory lhs, TalkHistory rhs) {
                // Comparing rhs to lhs reverses the natural order of the created values, so the
                // newest talk comes first.
                return rhs.getCreated().compareTo(lhs.getCreated());
            }
        });
        for (TalkHistory history : histories) {
            // Histories with an empty target id get no talk row.
            if (TextUtils.isEmpty(history.getTargetId())) {
                continue;
            }
            MainMenuAdapter.ContentType type;
            // A "group" message is typed SUBSCRIBED_GROUP. Otherwise the row is CONTACT when the
            // target is in the login user's contacts and ACQUAINTANCE when it is not.
            if ("group".equals(history.getMessageType())) {
                type = MainMenuAdapter.ContentType.SUBSCRIBED_GROUP;
            } else if (loginUser.hasUserInContacts(history.getTargetId())) {
                type = MainMenuAdapter.ContentType.CONTACT;
            } else {
                type = MainMenuAdapter.ContentType.ACQUAINTANCE;
            }
            mTalkItems.add(new MainMenuTalkAdapter.ListContent(history, type));
        }

        mContactAdapter.notifyDataSetChanged();
        mTalkAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null
                && data.getSerializableExtra("user_ids") instanceof ArrayList<?>) {
            // contacts picked in UsersSelectToContactActivity
            @SuppressWarnings("unchecked")
            List<String> userIds = (ArrayList<String>) data.getSerializableExtra("user_ids");
            // On success the lists are rebuilt from the server; on failure an error toast is
            // shown.
            CouchDB.addUserContactsAsync(mAccType, userIds, new ResultListener<Void>() {
                @Override
                public void onResultsSucceded(Void result) {
                    refreshContents();
                }

                @Override
                public void onResultsFail() {
                    DranoRelApp.showCustomToast(R.string.errmsg_failed_to_add_contact, Toast.LENGTH_LONG);
                }
            }, this, true);
            return;
        }
        // Any other result, such as coming back from the wall opened with request code 5, reloads
        // the lists.
        refreshContents();
    }

    /**
     * Someone not in the contacts wrote: add them to the contacts (and open the talk) or remove
     * the talk.
     */
    public void createAcquaintanceDialog(final User user, Context context) {
        final HookUpDialog dialog = new HookUpDialog(context);
        dialog.setTitle(user.getName());
        dialog.setMessage(getString(R.string.msg_acquaintance, user.getName()));
        dialog.setOnButtonClickListener(HookUpDialog.BUTTON_OK, getString(R.string.add_contact), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // On success a returned user replaces the login user. The new contact then becomes
                // the target user, the target group is cleared, and the wall opens for them; its
                // return reloads the lists.
                CouchDB.addUserContactAsync(mAccType, user.getId(), new ResultListener<User>() {
                    @Override
                    public void onResultsSucceded(User result) {
                        if (result != null) {
                            DranoRelApp.getUsersManagement().setLoginUser(mAccType, result);
                        }
                        DranoRelApp.getUsersManagement().setToUser(mAccType, user);
                        DranoRelApp.getUsersManagement().setToGroup(mAccType, null);
                        Intent intent = new Intent(MainMenuActivity.this, WallActivity.class);
                        intent.putExtra("to_user_id", user.getId());
                        startActivityForResult(intent, 5);
                    }

                    @Override
                    public void onResultsFail() {
                        DranoRelApp.showCustomToast(R.string.errmsg_failed_to_add_contact, Toast.LENGTH_LONG);
                    }
                }, MainMenuActivity.this, true);
            }
        });
        dialog.setOnButtonClickListener(HookUpDialog.BUTTON_CANCEL, getString(R.string.cmd_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // On success the local talk history with this user is deleted and the lists are
                // rebuilt; a failure does nothing.
                CouchDB.removeUserAcquaitanceAsync(mAccType, user.getId(), new ResultListener<User>() {
                    @Override
                    public void onResultsSucceded(User result) {
                        DorleriaDBUtils.deleteTalkHistory(mAccType, user.getId());
                        refreshContents();
                    }

                    @Override
                    public void onResultsFail() {
                    }
                }, MainMenuActivity.this, true);
            }
        });
        dialog.show();
    }
}
