/*
 * Shows one conversation, with a single user or a group, as a scrolling message list with panels
 * for posting, replying, approving and searching. checkIntent picks the target and clears state.
 * loadSavedMessagesAsync then shows stored messages and drafts and starts a page-0 server refresh;
 * pulling down fetches older pages through getServerMessagesAsync. Server results are merged into
 * mCurrentMessages by creation time and id, and refreshListView rebuilds mShownMessages, the
 * adapter's list, as sorted messages followed by drafts. A search fills mShownMessages directly
 * until it closes. Send results come back through onChatMessageSent and onActivityResult, which
 * update the lists and trigger another refresh.
 */
package jp.dorleria;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.dorleria.adapters.WallMessagesAdapter;
import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.ActivitySummary;
import jp.dorleria.couchdb.model.Emoticon;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.TempVideoChooseDialog;
import jp.dorleria.extendables.DorleriaFragmentActivity;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.localdb.TalkHistory;
import jp.dorleria.management.TimeMeasurer;
import jp.dorleria.management.UsersManagement;
import jp.dorleria.messageshandling.SendMessageAsync;
import jp.dorleria.uitems.SlideAnimation;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.CloudService;
import jp.dorleria.utils.DataUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dorleria.view.ApprovalView;
import jp.dorleria.view.EmoticonsView;
import jp.dorleria.view.OverScrollListView;
import jp.dorleria.view.PostReplyView;
import jp.dorleria.view.WallMenuView;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.json.JSONException;

public class WallActivity extends DorleriaFragmentActivity implements WallActivityListener {

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult. Camera and
     * gallery results are sent as images; the other media codes read the message type from the
     * returned bundle.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_GALLERY = 2;
    public static final int REQUEST_LOCATION = 3;
    public static final int REQUEST_RECORD = 4;
    public static final int REQUEST_VIDEO = 5;
    public static final int REQUEST_VIDEO_GALLERY = 6;
    public static final int REQUEST_EDIT_MESSAGE = 7;
    public static final int REQUEST_SHOW_DETAIL = 8;
    public static final int REQUEST_UPDATE_CONTACT = 9;

    /**
     * Permission request codes are delivered to onRequestPermissionsResult, not onActivityResult,
     * so they may reuse the numbers of the activity request codes above without clashing.
     */
    private static final int REQUEST_PERMISSION_VIDEO_CAMERA = 1;
    private static final int REQUEST_PERMISSION_VIDEO_STORAGE = 2;
    private static final int REQUEST_PERMISSION_CAMERA = 3;
    private static final int REQUEST_PERMISSION_LOCATION = 4;
    private static final int REQUEST_PERMISSION_VOICE = 5;

    /**
     * Static, so every instance shares them; initViews reassigns both on each creation.
     * setSearchFieldVisible swaps them in as the header's right icon when search opens and closes.
     */
    private static Drawable HEADER_ICON_SEARCH;
    private static Drawable HEADER_ICON_UP;

    private TitleHeaderView mTitleHeader;
    private OverScrollListView mLvWallMessages;
    private WallMessagesAdapter mMessagesAdapter;
    private View mRlSearchField;
    private View mBtnSearch;
    private EditText mEtSearchTerm;
    private WallMenuView mWallMenuView;
    private EmoticonsView mEmoticonsView;
    private PostReplyView mReplyView;
    private ApprovalView mApprovalView;
    private View mLlPostMessageView;
    private EditText mEtMessageText;
    private Button mBtnSendMessage;
    private ImageView mBtnShowWallMenu;
    private View mLlNewMessageNotification;
    private TextView mTvNewMessageSender;
    private TextView mTvNewMessage;
    private TempVideoChooseDialog mVideoChooseDialog;
    private View mTvNoMessages;

    /**
     * Server and locally stored messages for the current target. refreshListView sorts them in
     * place by creation time, oldest first. Both merge loops rely on this order to find
     * duplicates.
     */
    private final List<Message> mCurrentMessages = new LinkedList<Message>();
    /**
     * Unsent drafts for the target. refreshListView always appends them after every regular
     * message.
     */
    private final List<Message> mDraftMessages = new ArrayList<Message>();
    /**
     * The list the adapter renders. refreshListView rebuilds it as mCurrentMessages plus
     * mDraftMessages; doSearch replaces it with search hits until the search field closes.
     */
    private final List<Message> mShownMessages = new ArrayList<Message>();
    /**
     * Ids of approval messages whose action is finished. It stays null until GetLocalMessages
     * assigns it from the local database, and GetServerMessages checks for null before reading it.
     */
    Set<String> mFinishedApprovalMessageIds = null;

    private String mTargetId = null;
    private boolean mIsUserChat;
    /**
     * While true, pulling the list down does not load older pages, so search results are not mixed
     * with paged history.
     */
    private boolean mIsSearching = false;
    /**
     * Guards only the older-page loads in getServerMessagesAsync. It is cleared on every result
     * path, including a null result and a failure.
     */
    private boolean mIsServerDataLoading = false;
    /**
     * Page index for the next older-history request. It is reset to 0 on a new target, set to 1
     * after the first refresh and to page + 1 after each pulled page.
     */
    private int mNextPage = 0;

    /**
     * Non-null while a page-0 refresh is in flight. getNewServerMessagesAsync drops any call made
     * while it is set, and GetServerMessageFinish clears it on success and failure.
     */
    private DorleriaAsyncTask mGetServerMsgTask = null;

    /**
     * Used to post list scrolls so they run after the adapter has applied the latest
     * notifyDataSetChanged.
     */
    private Handler mHandler = new Handler();

    private Object refreshListViewLocked = new Object();

    /**
     * Starts true, so only a connect callback that follows a disconnect triggers a refresh in
     * networkIsConnected.
     */
    private boolean isNetworkConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard stays hidden when the wall opens, so the message list gets the full screen
        // until the user taps the input field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Views and the adapter must exist before checkIntent, because checkIntent clears the
        // lists and notifies the adapter.
        initViews();
        final Intent intent = getIntent();

        // With the "auth" extra, the intent is processed only inside the command that
        // DorleriaUtils.checkAuthAsync runs. Without the extra, it is processed straight away.
        if (intent.getBooleanExtra("auth", false)) {

            DorleriaUtils.checkAuthAsync(mAccType, this, new Command<Void>() {
                @Override
                public Void execute() throws JSONException, IOException, DorleriaException {
                    checkIntent(intent);
                    return null;
                }
            });

        } else {
            checkIntent(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clears the previous conversation before the new intent is read, so messages from the old
        // target never appear under the new one.
        mTargetId = null;
        mCurrentMessages.clear();
        mShownMessages.clear();
        mDraftMessages.clear();
        mMessagesAdapter.notifyDataSetChanged();
        setWallMenuViewVisible(false);
        if (intent != null) {
            // A null intent leaves the old intent in place, and checkIntent then re-reads it.
            setIntent(intent);
        }
        final Intent newIntent = getIntent();

        if (newIntent.getBooleanExtra("auth", false)) {

            DorleriaUtils.checkAuthAsync(mAccType, this, new Command<Void>() {
                @Override
                public Void execute() throws JSONException, IOException, DorleriaException {
                    // Calls getIntent() at run time; after setIntent above, this returns the new
                    // intent.
                    checkIntent(getIntent());
                    return null;
                }
            });

        } else {
            checkIntent(newIntent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setWallMenuViewVisible(false);
        // refreshContents starts a page-0 server refresh. If one is already pending, for example
        // from the local load, that refresh is kept and this call is dropped.
        refreshContents();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the reply panel first so its state is not restored half-open when the activity
        // returns.
        closeReplylView();
        // Unsent text in the input field is turned into a text draft and stored, then the draft
        // list is reloaded, so the text reappears as a draft at the end of the list.
        final String messageText = mEtMessageText.getText().toString();
        if (!TextUtils.isEmpty(messageText)) {
            mEtMessageText.setText(null);
            final Bundle args = new Bundle();
            args.putString("body", messageText);
            final Message draftMsg = SendMessageAsync.createMessage(mAccType, SendMessageAsync.Type.TEXT, args);

            DorleriaDBUtils.saveDraftMessage(mAccType, draftMsg);
            loadDraftMessagesAsync();
        }
        // The server-side read state is updated only when online. A user chat is updated only if
        // the partner is in the login user's contacts; a group chat always is.
        if (NetworkMonitor.hasNetworkConnection()) {
            String contactType = null;
            UsersManagement mgr = DranoRelApp.getUsersManagement();

            if (mIsUserChat) {
                if (mgr.getLoginUser(mAccType).getContactIds().contains(mTargetId)) {
                    contactType = "user";
                }
            } else {
                contactType = "group";
            }

            if (contactType != null) {
                // On success the returned history is marked read locally, its hidden-talk entry
                // for this target is deleted, and the unread badge is recomputed.
                DorleriaUtils.updateTalkHistoryAsync(mAccType, contactType, mTargetId, new ResultListener<TalkHistory>() {
                    @Override
                    public void onResultsSucceded(TalkHistory talkHistory) {
                        if (talkHistory != null) {
                            talkHistory.setUnreadCnt(0);
                            DorleriaDBUtils.saveTalkHistory(talkHistory);
                            DorleriaDBUtils.deleteTalkHide(mTargetId, mAccType);
                            DorleriaUtils.updateUnreadCnt(mAccType);
                        }
                    }

                    @Override
                    public void onResultsFail() {
                    }
                }, this, false);
            }
        }
    }

    private void initViews() {

        // The styled attributes must be recycled after reading, which is done straight after the
        // single drawable is taken.
        TypedArray themeAttrs = obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);
        HEADER_ICON_SEARCH = themeAttrs.getDrawable(345);
        themeAttrs.recycle();

        HEADER_ICON_UP = getDrawable(R.drawable.icon_up);
        // SRC_ATOP keeps the icon's shape and paints it white.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        HEADER_ICON_UP.setColorFilter(colorFilter);

        setContentView(R.layout.activity_wall);

        mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
        mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DorleriaUtils.backtoMenu(WallActivity.this);
            }
        });

        mTitleHeader.setRightMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header's right button toggles the search field: open when hidden, closed
                // when shown.
                final boolean visible = mRlSearchField.getVisibility() != View.VISIBLE;
                setSearchFieldVisible(visible);
            }
        });

        mLvWallMessages = (OverScrollListView) findViewById(R.id.lvWallMessages);
        mMessagesAdapter = new WallMessagesAdapter(this, mShownMessages);
        mLvWallMessages.setAdapter(mMessagesAdapter);

        mRlSearchField = findViewById(R.id.rlSearchField);
        mEtSearchTerm = (EditText) findViewById(R.id.etSearchTerm);
        mBtnSearch = findViewById(R.id.btnSearch);
        mTvNoMessages = findViewById(R.id.tvNoMessages);

        mWallMenuView = (WallMenuView) findViewById(R.id.wallMenu);
        mWallMenuView.setAdapter(getSupportFragmentManager());

        mEmoticonsView = (EmoticonsView) findViewById(R.id.evEmoticons);
        mEmoticonsView.setAccountType(mAccType);

        mReplyView = (PostReplyView) findViewById(R.id.cvReply);
        mApprovalView = (ApprovalView) findViewById(R.id.avApproval);

        mLlPostMessageView = findViewById(R.id.llPostMsgView);
        mEtMessageText = (EditText) findViewById(R.id.etWallMessage);
        mEtMessageText.setTypeface(DranoRelApp.getTfMyriadPro());
        mBtnSendMessage = (Button) findViewById(R.id.btnWallSend);
        mBtnSendMessage.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
        mBtnShowWallMenu = (ImageView) findViewById(R.id.btnShowWallMenu);

        mLlNewMessageNotification = findViewById(R.id.llNewMessageNotification);
        mTvNewMessageSender = (TextView) findViewById(R.id.tvNewMessageSender);
        mTvNewMessage = (TextView) findViewById(R.id.tvNewMessage);

        mVideoChooseDialog = new TempVideoChooseDialog(this);

        ChatPreferences chatPref = DranoRelApp.getChatPreferences();
        // The post bar is hidden from the start only when the account is in easy mode and also
        // linked with PBX; setTitle can change this again later.
        if (chatPref.isEasyMode(mAccType) && chatPref.isLinkedWithPBX(mAccType)) {
            mLlPostMessageView.setVisibility(View.GONE);
        } else {
            mLlPostMessageView.setVisibility(View.VISIBLE);
        }

        mLvWallMessages.setOverScrollListener(new OverScrollListView.OverScrollListener() {

            @Override
            public void onPullUp() {
            }

            // Pulling past the top loads the next older page, unless a search is shown or a page
            // load is already running.
            @Override
            public void onPullDown() {
                if (mIsSearching) {
                    return;
                }
                if (mIsServerDataLoading) {
                    return;
                }
                getServerMessagesAsync(mNextPage);
            }
        });

        mLvWallMessages.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When the last item is on screen, the user has reached the newest messages, so
                // the floating new-message banner is dismissed.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    closeNewMessageNotification();
                }
            }
        });

        // Focusing the input field closes the wall menu and scrolls to the first unread message,
        // or to the newest message before the drafts.
        mEtMessageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setWallMenuViewVisible(false);
                scrollList();
            }
        });

        mEtMessageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollList();
            }
        });

        mBtnSendMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty input is ignored. The field is cleared before sending so a second tap
                // cannot send the same text again.
                final String messageText = mEtMessageText.getText().toString();
                if (!TextUtils.isEmpty(messageText)) {
                    mEtMessageText.setText("");
                    sendTextMessage(messageText, null);
                }
            }
        });

        mBtnShowWallMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWallMenuView.isOpened()) {
                    setWallMenuViewVisible(false);
                } else {
                    setWallMenuViewVisible(true);
                }
            }
        });

        mEtSearchTerm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus matters here: the post bar and menu are hidden while a search
                // term is typed, and setSearchFieldVisible(false) restores them later.
                if (hasFocus) {
                    setWallMenuViewVisible(false);
                    mLlPostMessageView.setVisibility(View.GONE);
                }
            }
        });

        mEtSearchTerm.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME action buttons can call this without a KeyEvent; those calls are not
                // handled, and only a hardware or soft Enter key-down starts the search.
                if (event == null) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        mBtnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSearch();
            }
        });

        mLlNewMessageNotification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeNewMessageNotification();
            }
        });

        mVideoChooseDialog.setOnButtonClickListener(1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first dialog button needs both camera and audio permission. checkPermissions
                // returns false when any is missing; in that case the dialog is still dismissed
                // below.
                final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                if (!checkPermissions(permissions, R.string.permission_rationale_get_movie, REQUEST_PERMISSION_VIDEO_CAMERA)) {
                    // neverAsk stays true only if every permission is marked never-ask-again and
                    // none is being asked for the first time. Only then is the rationale shown as
                    // a toast, because no system prompt will appear.
                    boolean neverAsk = true;
                    for (String permission : permissions) {
                        if (!PermissionUtils.isNeverAskAgain(WallActivity.this, permission) ||
                                MotSettings.isFirstAskPermission(permission)) {
                            neverAsk = false;
                            break;
                        }
                    }
                    if (neverAsk) {
                        DranoRelApp.showCustomToast(R.string.permission_rationale_get_movie, Toast.LENGTH_LONG);
                    }
                } else {
                    final Intent intent = new Intent(WallActivity.this, RecordingVideoActivity.class);
                    intent.putExtra("fromDevice", 56);
                    intent.putExtra("accType", mAccType);
                    startActivityForResult(intent, REQUEST_VIDEO);
                }
                mVideoChooseDialog.dismiss();
            }
        });
        mVideoChooseDialog.setOnButtonClickListener(2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] permissions = PermissionUtils.getStorageRequiredPermissions();
                // When MotSettings.USE_SAF is set, the storage permission check is skipped
                // entirely and the picker activity starts at once.
                if (!MotSettings.USE_SAF && !checkPermissions(permissions, R.string.permission_rationale_use_saved_movie, REQUEST_PERMISSION_VIDEO_STORAGE)) {
                    boolean neverAsk = true;
                    for (String permission : permissions) {
                        if (!PermissionUtils.isNeverAskAgain(WallActivity.this, permission) ||
                                MotSettings.isFirstAskPermission(permission)) {
                            neverAsk = false;
                            break;
                        }
                    }
                    if (neverAsk) {
                        DranoRelApp.showCustomToast(R.string.permission_rationale_use_saved_movie, Toast.LENGTH_LONG);
                    }
                } else {
                    final Intent intent = new Intent(WallActivity.this, RecordingVideoActivity.class);
                    // RecordingVideoActivity gets a different "fromDevice" value for each of the
                    // two buttons. Its result comes back under REQUEST_VIDEO_GALLERY, not
                    // REQUEST_VIDEO, so only camera cancellations delete a temp file in
                    // onActivityResult.
                    intent.putExtra("fromDevice", 55);
                    intent.putExtra("accType", mAccType);
                    startActivityForResult(intent, REQUEST_VIDEO_GALLERY);
                }
                mVideoChooseDialog.dismiss();
            }
        });
    }

    private void checkIntent(Intent intent) {
        // Resets every piece of per-conversation state, including the loading and search flags,
        // before reading the intent; otherwise a stale load flag would block paging for the new
        // target.
        mNextPage = 0;
        mTargetId = null;
        mCurrentMessages.clear();
        mShownMessages.clear();
        mDraftMessages.clear();
        mMessagesAdapter.notifyDataSetChanged();
        mIsServerDataLoading = false;
        mIsSearching = false;
        if (intent == null) {
            return;
        }
        final UsersManagement mgr = DranoRelApp.getUsersManagement();
        final ChatPreferences pref = DranoRelApp.getChatPreferences();
        // The account type falls back to the active account when the intent does not carry one.
        mAccType = intent.getIntExtra("accType", pref.getActiveAccountType());
        if (intent.getBooleanExtra("push_intent", false)) {
            // The push marker is removed so the same intent, re-read later through onNewIntent or
            // getIntent, is handled as a normal open.
            intent.removeExtra("push_intent");
            final String messageTargetType = intent.getStringExtra("messageTargetType");
            if ("user".equals(messageTargetType)) {
                mIsUserChat = true;
                mTargetId = intent.getStringExtra("fromUser");
                // Local messages are loaded at once. Title and adapter settings wait for the
                // cached user, and only a non-deleted user becomes the chat target.
                loadSavedMessagesAsync(mTargetId, mIsUserChat);
                DataUtils.getCachedUserByIdAsync(mAccType, mTargetId, new ResultListener<User>() {
                    @Override
                    public void onResultsSucceded(User user) {
                        if (user != null && !user.isDeleted()) {
                            // Setting the user and clearing the group makes UsersManagement agree
                            // with this screen. setTitle and the non-push branch read the target
                            // from there, and a group is checked first.
                            mgr.setToUser(mAccType, user);
                            mgr.setToGroup(mAccType, null);
                            setTitle();
                            setAdapterParams(mAccType, mIsUserChat, user);
                        }
                    }

                    @Override
                    public void onResultsFail() {
                    }
                }, this, false);
            } else if ("group".equals(messageTargetType)) {
                mIsUserChat = false;
                mTargetId = intent.getStringExtra("groupId");
                loadSavedMessagesAsync(mTargetId, mIsUserChat);
                DataUtils.getCachedGroupByIdAsync(mAccType, mTargetId, new ResultListener<Group>() {
                    @Override
                    public void onResultsSucceded(Group group) {
                        if (group != null && !group.isDeleted()) {
                            mgr.setToUser(mAccType, null);
                            mgr.setToGroup(mAccType, group);
                            setTitle();
                            setAdapterParams(mAccType, mIsUserChat, null);
                        }
                    }

                    @Override
                    public void onResultsFail() {
                    }
                }, this, false);
            } else {
                // An unknown target type closes the screen. The code below the branch still runs
                // with a null mTargetId.
                finish();
            }
        } else {
            intent.getStringExtra("message_id");
            getIntent().removeExtra("message_id");

            // A group target takes precedence over a user target when both are set in
            // UsersManagement.
            if (mgr.getToGroup(mAccType) != null) {
                mIsUserChat = false;
                mTargetId = mgr.getToGroup(mAccType).getId();
            } else if (mgr.getToUser(mAccType) != null) {
                mIsUserChat = true;
                mTargetId = mgr.getToUser(mAccType).getId();
            } else {
                mTargetId = null;
            }
            // No target at all means there is nothing to show, so the screen closes without
            // touching history.
            if (TextUtils.isEmpty(mTargetId)) {
                finish();
                return;
            }

            if (mIsUserChat) {
                loadSavedMessagesAsync(mTargetId, mIsUserChat);
                setTitle();
            } else {
                setTitle();
                // Online, a group chat is opened only after the server confirms the group exists
                // and is not deleted. Offline, the local copy is shown without that check.
                if (NetworkMonitor.hasNetworkConnection()) {

                    // グループが存在するかの確認
                    CouchDB.findGroupByIdAsync(mAccType, mTargetId,
                            new ResultListener<Group>() {
                                @Override
                                public void onResultsSucceded(Group group) {
                                    if (group != null) {
                                        if (group.isDeleted()) {
                                            //指定のグループは削除されたので、会話を起動できない
                                            DranoRelApp.showToast(R.string.errmsg_failed_to_watch_group, Toast.LENGTH_LONG);
                                            WallActivity.this.finish();
                                        } else {
                                            loadSavedMessagesAsync(mTargetId, mIsUserChat);
                                        }
                                    } else {
                                        //指定のグループは存在しないので、会話を起動できない
                                        DranoRelApp.showToast(R.string.errmsg_failed_to_watch_group, Toast.LENGTH_LONG);
                                        WallActivity.this.finish();
                                    }
                                }

                                @Override
                                public void onResultsFail() {
                                    //ネットワーク経由でデータが取れないので、会話を起動できない
                                    DranoRelApp.showToast(R.string.errmsg_failed_to_watch_group, Toast.LENGTH_LONG);
                                    WallActivity.this.finish();
                                }
                            }, DranoRelApp.getInstance().getApplicationContext(), false);
                } else {
                    loadSavedMessagesAsync(mTargetId, mIsUserChat);
                }
            }
            // For a group chat getToUser may return null; isUserChatWithCloudAdmin then returns
            // false, so workflow stays enabled.
            setAdapterParams(mAccType, mIsUserChat, mgr.getToUser(mAccType));
        }

        // Opening a conversation marks it read locally and recomputes the unread badge. This also
        // runs when a push names an unknown target type.
        TalkHistory history = DorleriaDBUtils.getTalkHistory(mAccType, mTargetId);
        if (history != null) {
            history.setUnreadCnt(0);
            DorleriaDBUtils.saveTalkHistory(history);
        }
        DorleriaUtils.updateUnreadCnt(mAccType);
    }

    private boolean isUserChatWithCloudAdmin(final int accType, final boolean isUserChat, final User chatUser) {
        // True only for a user chat on account type 1 with a known user whose staff code equals
        // one of four fixed codes. Any other combination, including a null user, gives false.
        if (isUserChat && accType == 1 && chatUser != null) {
            final String[] cloudAdminStaffCodes = {"0080000000000", "0081000000000", "0082000000000", "0083000000000"};
            for (String cloudAdminStaffCode : cloudAdminStaffCodes) {
                if (cloudAdminStaffCode.equals(chatUser.getStaffCode())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setAdapterParams(final int accType, final boolean isUserChat, final User chatUser) {
        // Workflow actions in the adapter are turned off for exactly the chats that
        // isUserChatWithCloudAdmin accepts.
        final boolean canDoWorkflow = !isUserChatWithCloudAdmin(accType, isUserChat, chatUser);
        mMessagesAdapter.setParams(accType, isUserChat, canDoWorkflow);
        mMessagesAdapter.notifyDataSetChanged();
        mApprovalView.setParams(accType);
    }

    private void setTitle() {
        // The post bar is shown by default and hidden again below for the admin user chats and for
        // read-only groups. The user check comes first, matching setWallMenuViewVisible.
        mLlPostMessageView.setVisibility(View.VISIBLE);
        final UsersManagement mgr = DranoRelApp.getUsersManagement();
        String title;
        if (mgr.getToUser(mAccType) != null) {
            final User chatUser = mgr.getToUser(mAccType);
            title = chatUser.getName();

            // ACCOUNT_CLOUDの時だけ処理
            if (isUserChatWithCloudAdmin(mAccType, true, chatUser)) {
                title = null;
                mLlPostMessageView.setVisibility(View.GONE);
            }
        } else if (mgr.getToGroup(mAccType) != null) {
            Group group = mgr.getToGroup(mAccType);
            title = mgr.getToGroup(mAccType).getName();
            if (group.isReadOnly()) {
                mLlPostMessageView.setVisibility(View.GONE);
            }
        } else {
            // Without a user or group target the generic wall title is shown.
            title = getString(R.string.WALL);
        }
        mTitleHeader.setTitle(title);
    }

    private void loadSavedMessagesAsync(String id, boolean isUserChat) {

        // The last two constructor flags differ from loadDraftMessagesAsync. The result pair holds
        // stored messages first and drafts second.
        final DorleriaAsyncTask getLocalMessages = new DorleriaAsyncTask<>(new GetLocalMessages(id, isUserChat), new ResultListener<Pair<List<Message>, List<Message>>>() {
            @Override
            public void onResultsSucceded(Pair<List<Message>, List<Message>> results) {
                // A null result, from an empty target id, keeps the current lists. The list is
                // still refreshed and the server fetch still called; the fetch returns at once for
                // an empty target.
                if (results != null) {
                    mCurrentMessages.clear();
                    mDraftMessages.clear();
                    mNextPage = 0;
                    final List<Message> messages = results.first;
                    if (messages != null && !messages.isEmpty()) {
                        // Both lists are reversed before use. For drafts, which refreshListView
                        // does not sort, this order is the one shown.
                        Collections.reverse(messages);
                        mCurrentMessages.addAll(messages);
                    }
                    final List<Message> drafts = results.second;
                    if (drafts != null && !drafts.isEmpty()) {
                        Collections.reverse(drafts);
                        mDraftMessages.addAll(drafts);
                    }
                }
                synchronized (refreshListViewLocked) {
                    refreshListView();
                    scrollList();
                }
                // isFirstLoad true makes GetServerMessageFinish replace this local copy with the
                // server's page 0 and set mNextPage to 1.
                getNewServerMessagesAsync(true);
            }

            @Override
            public void onResultsFail() {
                LogUtils.put("CHAT", "loadLocalMessages() failed");
            }
        }, this, true, false);

        getLocalMessages.execute();
    }

    public void loadDraftMessagesAsync() {
        final DorleriaAsyncTask getDraftMessages = new DorleriaAsyncTask<>(new GetDraftMessages(mTargetId), new ResultListener<List<Message>>() {
            @Override
            public void onResultsSucceded(List<Message> results) {
                // Only drafts are replaced; regular messages are kept, and a null or empty result
                // leaves no drafts shown.
                mDraftMessages.clear();
                if (results != null && !results.isEmpty()) {
                    Collections.reverse(results);
                    mDraftMessages.addAll(results);
                }
                synchronized (refreshListViewLocked) {
                    refreshListView();
                    scrollList();
                }
            }

            @Override
            public void onResultsFail() {
                LogUtils.put("CHAT", "loadDraftMessages() failed");
            }
        }, this, true);
        getDraftMessages.execute();
    }

    private void getServerMessagesAsync(final int page) {

        // An empty target or a page load already in progress ends the call, so repeated pull-down
        // gestures do not queue duplicate pages.
        if (TextUtils.isEmpty(mTargetId) || mIsServerDataLoading) {
            return;
        }

        //オフライン時、サーバーからデータが取れないので、ローカルからのデータのみですむ。
        if (!NetworkMonitor.hasNetworkConnection()) {
            return;
        }

        mIsServerDataLoading = true;

        // Whether the list was empty when the request was made. It is passed as the task's flag,
        // so the flag differs between the first page and later pages.
        final boolean isFirstLoad = mCurrentMessages.isEmpty();

        final DorleriaAsyncTask getServerMessages = new DorleriaAsyncTask<>(new GetServerMessages(mTargetId, mIsUserChat, page), new ResultListener<Pair<Integer, List<Message>>>() {

            @Override
            public void onResultsSucceded(Pair<Integer, List<Message>> results) {

                if (results == null) {
                    mIsServerDataLoading = false;
                    return;
                }


                // The page counter advances even when the page is empty. The empty case also turns
                // off pull-down, so that counter is not used again.
                mNextPage = page + 1;
                int resCode = results.first;
                final List<Message> messages = results.second;

                if (!messages.isEmpty()) {

                    // The message at the top of the screen is remembered before merging, and the
                    // list is scrolled back to it afterwards. Older messages inserted above then
                    // do not move the view.
                    final int topIndex = mLvWallMessages.getFirstVisiblePosition();
                    final int bottomIndex = mLvWallMessages.getLastVisiblePosition();
                    Message msgToMove = null;
                    if (!mShownMessages.isEmpty() && topIndex < mShownMessages.size()) {
                        msgToMove = mShownMessages.get(topIndex);
                    }

                    final List<Message> addedMessages = new ArrayList<Message>();

                    // Each fetched message is matched against the oldest cached messages first.
                    // Older cached entries are skipped, an entry with the same time and id is
                    // replaced, and the scan stops at the first newer entry. Example: cached times
                    // [10, 20, 30] and a fetched message at 20 with a matching id replaces index
                    // 1; a fetched message at 5 stops at 10 and is added.
                    for (int i = messages.size() - 1; i >= 0; i--) {

                        final Message newMsg = messages.get(i);
                        boolean isFound = false;

                        for (int j = 0; j < mCurrentMessages.size(); j++) {

                            final Message cached = mCurrentMessages.get(j);

                            if (cached.getCreated() < newMsg.getCreated()) {
                                continue;
                            }
                            if (cached.getCreated() == newMsg.getCreated()) {
                                if (cached.getId().equals(newMsg.getId())) {
                                    mCurrentMessages.set(j, newMsg);
                                    isFound = true;
                                    break;
                                }
                                continue;
                            }
                            break;
                        }
                        if (!isFound) {
                            addedMessages.add(newMsg);
                        }
                    }
                    // Added messages go to the end unsorted; refreshListView sorts them into place
                    // by creation time. Collections.sort is stable, so messages with equal times
                    // keep their relative order.
                    mCurrentMessages.addAll(addedMessages);

                    synchronized (refreshListViewLocked) {
                        refreshListView();
                        scrollList(msgToMove);
                    }
                } else {
                    // An empty page means there is no older history, so the pull-down gesture is
                    // switched off until search closes and turns it back on.
                    mLvWallMessages.setEnablePullDown(false);
                }

                mIsServerDataLoading = false;
            }

            @Override
            public void onResultsFail() {
                mIsServerDataLoading = false;
            }

        }, this, isFirstLoad);

        getServerMessages.execute();

    }

    private void getNewServerMessagesAsync() {
        getNewServerMessagesAsync(false);
    }

    private void getNewServerMessagesAsync(boolean isFirstLoad) {

        if (TextUtils.isEmpty(mTargetId)) {
            return;
        }

        //オフライン時、サーバーからデータが取れないので、ローカルからのデータのみですむ。
        if (!NetworkMonitor.hasNetworkConnection()) {
            return;
        }

        // Only one page-0 refresh can be pending. A call made while one runs is ignored, along
        // with its isFirstLoad value.
        if (mGetServerMsgTask == null) {
            mGetServerMsgTask = new DorleriaAsyncTask<>(new GetServerMessages(mTargetId, mIsUserChat, 0), new GetServerMessageFinish(isFirstLoad), this, true);
            mGetServerMsgTask.execute();
        }
    }

    private void showNewMessageNotification(Message notifyMsg) {
        // The banner shows the sender's name followed by a colon and a text form of the message,
        // which getTextToMessageType produces for every message type, then slides in from the
        // bottom.
        mTvNewMessageSender.setText(notifyMsg.getFromUserName() + ":");
        final String notifyBody = DorleriaUtils.getTextToMessageType(DranoRelApp.getInstance().getApplicationContext(), notifyMsg);
        mTvNewMessage.setText(notifyBody);
        DranoRelApp.startSlideAnimation(SlideAnimation.Direction.FROM_BOTTOM, mLlNewMessageNotification, 1000);
    }

    private void closeNewMessageNotification() {
        if (mLlNewMessageNotification.getVisibility() == View.VISIBLE) {
            mLlNewMessageNotification.setVisibility(View.GONE);
            // Closing the banner scrolls to the first unread message, so the messages it announced
            // come into view.
            scrollList();
        }
    }

    private void scrollList() {
        // Walks back from the newest entry. Unread incoming messages are marked read and the index
        // moves up to them; the walk stops at the first incoming message already read. Each own
        // draft moves the index above itself, and own sent messages leave it alone. Example: [A
        // read, B unread, C unread, D own draft] marks C and B, and scrolls to index 1.
        int index = mShownMessages.size() - 1;
        final List<Message> toReadList = new ArrayList<Message>();
        for (int i = mShownMessages.size() - 1; i >= 0; i--) {
            Message currMsg = mShownMessages.get(i);
            if (!currMsg.isFromMe(mAccType)) {
                if (!currMsg.isRead()) {
                    currMsg.setReadFlg(true);
                    toReadList.add(currMsg);
                    index = i;
                } else {
                    break;
                }
            } else if (currMsg.isDraft()) {
                index = i - 1;
            }
        }
        if (!toReadList.isEmpty()) {
            // Only the messages changed here are written back, so their read flag persists
            // locally.
            DorleriaDBUtils.saveMessageList(mAccType, toReadList);
        }
        scrollList(index);
    }

    private void scrollList(Message message) {
        if (message == null) {
            scrollList();
        } else {
            // Looks the message up by id. When it is missing, index stays at size, which
            // scrollList(int) rejects, so the view does not move.
            if (mShownMessages.isEmpty() || message == null) {
                return;
            }
            // no scroll when the message is not in the list
            int index = mShownMessages.size();
            for (int i = 0; i < mShownMessages.size(); i++) {
                final Message refMsg = mShownMessages.get(i);
                if (refMsg.getId().equals(message.getId())) {
                    index = i;
                    break;
                }
            }
            scrollList(index);
        }
    }

    private void scrollList(final int index) {
        // Out-of-range indexes, including -1 from an empty list, are ignored.
        if (index >= 0 && index < mShownMessages.size() && mLvWallMessages != null) {

            // The last visible position is read before posting, so the decision uses the position
            // at call time.
            final int currentLastPos = mLvWallMessages.getLastVisiblePosition();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A target more than 100 rows below the last visible row is jumped to
                    // directly. Nearer targets are smooth-scrolled and then pinned with
                    // setSelection. Example: last visible 5 and index 150 gives 5 < 50, so it
                    // jumps.
                    if (currentLastPos < index - 100) {
                        mLvWallMessages.setSelection(index);
                    } else {
                        mLvWallMessages.smoothScrollToPosition(index);
                        mLvWallMessages.setSelection(index);
                    }
                }
            });
        }
    }

    private void refreshListView() {

        mShownMessages.clear();

        // Sorts the shared list in place by creation time, oldest first. The merge loops rely on
        // this order on their next run.
        Collections.sort(mCurrentMessages, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                if (lhs.getCreated() < rhs.getCreated()) {
                    return -1;
                } else if (lhs.getCreated() > rhs.getCreated()) {
                    return 1;
                }
                return 0;
            }
        });

        mShownMessages.addAll(mCurrentMessages);
        // Drafts are appended after all regular messages whatever their times, so they always sit
        // at the bottom.
        mShownMessages.addAll(mDraftMessages);

        mMessagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshContents() {
        super.refreshContents();
        TimeMeasurer.start();
        // TimeMeasurer is started just before the page-0 refresh.
        getNewServerMessagesAsync();
    }

    @Override
    protected void networkIsConnected() {
        super.networkIsConnected();

        // Refreshes only when coming back from a recorded disconnect, not on repeated connected
        // callbacks.
        if(!isNetworkConnected) {
            refreshContents();
            isNetworkConnected = true;
        }
    }

    @Override
    protected void networkIsDisconnected() {
        super.networkIsDisconnected();

        isNetworkConnected = false;
    }


    @Override
    public void onPushMsgReceived(Intent intent) {
        super.onPushMsgReceived(intent);

        // Every push received while this screen is shown resets the current target's unread count
        // and recomputes the badge.
        TalkHistory history = DorleriaDBUtils.getTalkHistory(mAccType, mTargetId);
        if (history != null) {
            history.setUnreadCnt(0);
            DorleriaDBUtils.saveTalkHistory(history);
        }
        DorleriaUtils.updateUnreadCnt(mAccType);
    }

    private void doSearch() {
        final String term = mEtSearchTerm.getText().toString();
        // An empty term does nothing. Otherwise the list is cleared at once and filled when the
        // server returns the hits.
        if (!TextUtils.isEmpty(term)) {
            mIsSearching = true;
            DorleriaUtils.hideKeyboard(this);

            mShownMessages.clear();
            mMessagesAdapter.notifyDataSetChanged();
            CouchDB.searchTargetMessagesAsync(mAccType, mIsUserChat, mTargetId, term, 0, 100, new ResultListener<List<Message>>() {
                @Override
                public void onResultsSucceded(List<Message> messages) {
                    // Hits are prepared as server pages are: service request type set from the
                    // current group, and incoming hits marked read in memory only, with nothing
                    // written to the database. mCurrentMessages is not touched, so closing the
                    // search restores the conversation.
                    if (messages != null) {
                        final Group toGroup = DranoRelApp.getUsersManagement().getToGroup(mAccType);
                        for (Message msg : messages) {
                            msg.setServiceRequestType(mAccType, toGroup);
                            if (!msg.isFromMe(mAccType)) {
                                msg.setReadFlg(true);
                            }
                            mShownMessages.add(msg);
                        }
                        mMessagesAdapter.notifyDataSetChanged();
                        // The empty-result text is only updated when a list came back; a null
                        // result leaves it as it was.
                        if (mShownMessages.size() > 0) {
                            mTvNoMessages.setVisibility(View.GONE);
                        } else {
                            mTvNoMessages.setVisibility(View.VISIBLE);
                        }
                    }
                    scrollList();
                }

                @Override
                public void onResultsFail() {
                }
            }, this, true);
        }
    }

    /** methods of menu */
    private boolean isMenuViewsVisible() {
        // True when either bottom panel is open; the menu key uses this to decide between opening
        // and closing.
        return mWallMenuView.isOpened() || mEmoticonsView.isOpened();
    }

    private void setEmoticonsViewVisible(boolean visible) {
        if (visible) {
            mEmoticonsView.open();
            mWallMenuView.close();
        } else {
            mEmoticonsView.close();
            // Closing the emoticons returns to the wall menu, unless a reply is being written;
            // then both stay closed.
            if (!mReplyView.isOpened()) {
                mWallMenuView.open();
            }
        }
    }

    /**
     * トークルームの状態（クラウド管理者とのチャット中、読み取り専用グループなど）を考えて
     * 「+」ボタンなどのメニュー項目をOn/OFFにします。
     * @param visible メニューを開く場合はtrue
     */
    private void setWallMenuViewVisible(boolean visible) {
        final UsersManagement mgr = DranoRelApp.getUsersManagement();
        // Posting is blocked for the fixed admin user chats and for read-only groups. The user is
        // read synchronously from the cache; when the lookup throws, the user stays null and
        // posting is allowed.
        boolean canPostOrReply = true;
        if (mIsUserChat) {
            User chatUser = null;
            try {
                chatUser = DataUtils.getCachedUserById(mAccType, mTargetId);
            } catch (Exception e) {
                LogUtils.put("CHAT", "getting User(accType=" + mAccType + ", id=" + mTargetId + ") ...failed: " + e);
            }
            if (isUserChatWithCloudAdmin(mAccType, true, chatUser)) {
                canPostOrReply = false;
            }
        } else {
            final Group group = mgr.getToGroup(mAccType);
            if (group != null && group.isReadOnly()) {
                canPostOrReply = false;
            }
        }
        // When posting is blocked, both panels are closed even if the caller asked to open the
        // menu.
        if (!canPostOrReply) {
            mEmoticonsView.close();
            mWallMenuView.close();
            return;
        }
        if (visible) {
            // The menu opens only if neither panel is open. The keyboard is hidden and the input
            // loses focus first, so the input's focus listener does not close the menu straight
            // away.
            if (!mWallMenuView.isOpened() && !mEmoticonsView.isOpened()) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtMessageText.getWindowToken(), 0);
                mEtMessageText.clearFocus();
                mWallMenuView.open();
                mBtnShowWallMenu.setImageResource(R.drawable.hide_more_button_selector);
                DranoRelApp.startSlideAnimation(SlideAnimation.Direction.FROM_BOTTOM, mLlPostMessageView, 200);
            }
        } else {
            // Closing swaps the button back to the "more" icon and closes whichever panel is open.
            if (mWallMenuView.isOpened() || mEmoticonsView.isOpened()) {
                mBtnShowWallMenu.setImageResource(R.drawable.more_button_selector);
                if (mEmoticonsView.isOpened()) {
                    mEmoticonsView.close();
                }
                if (mWallMenuView.isOpened()) {
                    mWallMenuView.close();
                }
            }
        }
    }

    private void setSearchFieldVisible(boolean visible) {
        if (visible) {
            if (mRlSearchField.getVisibility() != View.VISIBLE) {
                setWallMenuViewVisible(false);
                mRlSearchField.setVisibility(View.VISIBLE);
                mTitleHeader.setRightMenuIcon(HEADER_ICON_UP);
                // Paging is off while searching because the list then holds search hits rather
                // than the paged history.
                mLvWallMessages.setEnablePullDown(false);
            }
        } else {
            if (mRlSearchField.getVisibility() == View.VISIBLE) {
                // Closing the search brings back the post bar, except for a read-only group, and
                // rebuilds the list from mCurrentMessages and drafts. This replaces the search
                // hits.
                mIsSearching = false;
                mRlSearchField.setVisibility(View.GONE);
                mTvNoMessages.setVisibility(View.GONE);
                final Group group = !mIsUserChat ? DranoRelApp.getUsersManagement().getToGroup(mAccType) : null;
                if (group != null && group.isReadOnly()) {
                    mLlPostMessageView.setVisibility(View.GONE);
                } else {
                    mLlPostMessageView.setVisibility(View.VISIBLE);
                }
                mEtSearchTerm.setText(null);
                refreshListView();
                scrollList();
                mTitleHeader.setRightMenuIcon(HEADER_ICON_SEARCH);
                mLvWallMessages.setEnablePullDown(true);
            }
        }
    }

    private void setReplyViewVisible(boolean visible, Message msgToReply) {
        // The message is set even when closing; closeReplylView passes null here, so the view no
        // longer holds the old reply target.
        mReplyView.setMessage(msgToReply);
        if (visible) {
            if (!mReplyView.isOpened()) {
                // The reply view records the post bar's current visibility before hiding it, so
                // closing the reply restores exactly that state.
                mReplyView.setBottomFieldVisibility(mLlPostMessageView.getVisibility());
                mLlPostMessageView.setVisibility(View.GONE);
                mWallMenuView.close();
                mEmoticonsView.close();
                mReplyView.open();
                DranoRelApp.startSlideAnimation(SlideAnimation.Direction.FROM_BOTTOM, mReplyView, 200);
            } else if (!mReplyView.isMenuViewVisible()) {
                mReplyView.open();
                DranoRelApp.startSlideAnimation(SlideAnimation.Direction.FROM_BOTTOM, mReplyView);
            }
        } else if (mReplyView.isOpened()) {
            DorleriaUtils.hideKeyboard(this);
            mReplyView.close();
            mLlPostMessageView.setVisibility(mReplyView.getBottomFieldVisibility());
            mMessagesAdapter.clearReplyMsg();
        }
    }

    private void setApprovalViewVisible(boolean visible) {
        setApprovalViewVisible(visible, null);
    }

    private void setApprovalViewVisible(boolean visible, Message approvalMsg) {
        if (mApprovalView != null) {
            if (visible) {
                if (!mApprovalView.isOpened()) {
                    // As with replies, the post bar's visibility is stored in the approval view on
                    // first open and restored on close. Later calls only change the shown message.
                    mApprovalView.setBottomFieldVisibility(mLlPostMessageView.getVisibility());
                    mLlPostMessageView.setVisibility(View.GONE);
                    mWallMenuView.close();
                    mEmoticonsView.close();
                }
                mApprovalView.setMessage(approvalMsg);
                mApprovalView.setVisibility(View.VISIBLE);
                DranoRelApp.startSlideAnimation(SlideAnimation.Direction.FROM_BOTTOM, mApprovalView);
            } else {
                DorleriaUtils.hideKeyboard(this);
                mApprovalView.setVisibility(View.GONE);
                mMessagesAdapter.clearApprovalMsg();
                mLlPostMessageView.setVisibility(mApprovalView.getBottomFieldVisibility());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                case REQUEST_GALLERY:
                case REQUEST_LOCATION:
                case REQUEST_RECORD:
                case REQUEST_VIDEO:
                case REQUEST_VIDEO_GALLERY:
                    // Media results without extras are dropped, because the message content is
                    // read from the bundle.
                    if (data == null || data.getExtras() == null) {
                        return;
                    }
                    SendMessageAsync.Type type = null;
                    final Bundle bundle = data.getExtras();
                    if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY) {
                        type = SendMessageAsync.Type.IMAGE;
                    } else {
                        type = SendMessageAsync.Type.fromOrdinal(bundle.getInt("type"));
                    }
                    // When the reply panel is open, the media is sent as a reply to its message;
                    // the panel is then closed.
                    final String parentMsgId = mReplyView.getMessageId();
                    new SendMessageAsync(mAccType, this, type, bundle, parentMsgId, true).execute();
                    closeReplylView();
                    break;
                case REQUEST_EDIT_MESSAGE:
                    if (data == null) {
                        return;
                    }
                    final Message message = (Message) data.getSerializableExtra("message");
                    if (message != null) {
                        // An edited message is sent back with its draft flag, so the send path can
                        // treat unsent drafts apart from already-posted messages.
                        final boolean isDraft = message.isDraft();
                        new SendMessageAsync(mAccType, this, message, isDraft).execute();
                    }
                    break;
                case REQUEST_UPDATE_CONTACT: {
                    UsersManagement mgr = DranoRelApp.getUsersManagement();
                    User loginUser = mgr.getLoginUser(mAccType);
                    // Only a user chat is affected: if the partner is no longer in the login
                    // user's contacts, the screen returns RESULT_OK and closes.
                    if (mgr.getToGroup(mAccType) == null &&
                            !loginUser.hasUserInContacts(mgr.getToUser(mAccType))) {
                        // 一時ユーザーとして View へ遷移した際、メンバーへの一時ユーザー登録・取消のいずれが行われた場合、View は終了する
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        } else if (requestCode == REQUEST_VIDEO && data != null && data.hasExtra("output_filepath")) {
            // A cancelled camera recording may leave a temporary file; its path is returned and
            // the file is deleted here.
            final String tempFilepath = data.getStringExtra("output_filepath");
            if (!TextUtils.isEmpty(tempFilepath)) {
                new File(tempFilepath).delete();
            }
        }
    }

    /**
     * Menu key toggles the wall menu
     */
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu key toggles the panels: if either the menu or the emoticons are open,
                // both close; otherwise the wall menu opens.
                if (isMenuViewsVisible()) {
                    setWallMenuViewVisible(false);
                } else {
                    setWallMenuViewVisible(true);
                }
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /** BackKey pressed events */
    @Override
    public void onBackPressed() {

        // Back first closes the topmost open panel; only when nothing was closed or hidden does it
        // leave for the menu.
        if (!onMessageViewClicked()) {
            DorleriaUtils.backtoMenu(this);
        }
    }

    /*
     * Sends a text message, as a reply when replyMsg is given
     */
    private void sendTextMessage(String message, Message replyMsg) {
        final Bundle args = new Bundle();
        args.putString("body", message);
        // A null reply target sends a plain message; otherwise the parent's id links the new one
        // as a reply.
        final String parentMsgId = (replyMsg != null) ? replyMsg.getId() : null;
        final SendMessageAsync sendMessageAsync = new SendMessageAsync(mAccType, this, SendMessageAsync.Type.TEXT, args, parentMsgId, false);
        sendMessageAsync.execute();
    }

    @Override
    public boolean onMessageViewClicked() {
        // Checks the panels in a fixed order, emoticons, menu, search, approval, reply, and closes
        // only the first open one, returning true. With none open, the result is whether the
        // keyboard was hidden.
        if (mEmoticonsView.isOpened()) {
            setEmoticonsViewVisible(false);
            return true;
        }
        if (mWallMenuView.isOpened()) {
            setWallMenuViewVisible(false);
            return true;
        }
        if (mRlSearchField.getVisibility() == View.VISIBLE) {
            setSearchFieldVisible(false);
            return true;
        }
        if (mApprovalView.getVisibility() == View.VISIBLE) {
            setApprovalViewVisible(false);
            return true;
        }
        if (mReplyView.isOpened()) {
            setReplyViewVisible(false, null);
            return true;
        }
        return DorleriaUtils.hideKeyboard(this);
    }

    @Override
    public void onDraftMessagesChanged() {
        loadDraftMessagesAsync();
    }

    @Override
    public void onChatMessageSent(boolean asNewMessage, Message message) {
        // Drafts are reloaded on every result, success or failure, before a null message ends the
        // method.
        loadDraftMessagesAsync();
        if (message == null) {
            return;
        }

        if (asNewMessage) {
            message.setDraftFlg(false);
            afterSendMessageSucceeded(message);
        } else {
            // Failure text is chosen in order: a cloud service request gets its own message,
            // otherwise a draft means sending failed and any other message means an update failed.
            int failMsgStrId = message.getServiceRequestType() != CloudService.RequestType.NONE ? R.string.cloudsrv_failed_to_finish_request :
                    message.isDraft() ? R.string.errmsg_failed_to_send_message :
                            R.string.errmsg_failed_to_update_message;
            DranoRelApp.showCustomToast(failMsgStrId, Toast.LENGTH_SHORT);
        }
    }

    private void afterSendMessageSucceeded(Message message) {
        // A successful send closes the menu and the search, so the list shows the conversation
        // again.
        setWallMenuViewVisible(false);
        setSearchFieldVisible(false);

        // An edited existing message replaces its cached copy, found by id scanning from the
        // newest, and the list scrolls to it. New messages are not inserted here; they arrive with
        // the refresh below.
        if (!message.isNewMessage()) {
            for (int i = mCurrentMessages.size() - 1; i >= 0; i--) {
                final Message cachedMsg = mCurrentMessages.get(i);
                if (message.getId().equals(cachedMsg.getId())) {
                    mCurrentMessages.set(i, message);
                    break;
                }
            }
            synchronized (refreshListViewLocked) {
                refreshListView();
                scrollList(message);
            }
        }
        // The page-0 refresh picks up the sent message from the server and merges it in.
        getNewServerMessagesAsync();
    }

    @Override
    public void onWallMenuSelected(WallMenuView.Menu menu) {

        final Intent intent = new Intent();

        switch (menu) {

            case EMOTICON:
                setEmoticonsViewVisible(true);
                break;

            case VIDEO:
                mVideoChooseDialog.show();
                break;

            case CAMERA:
                intent.setClass(WallActivity.this, CameraCropActivity.class);
                intent.putExtra("accType", mAccType);
                intent.putExtra("type", "camera");
                startActivityForResult(intent, REQUEST_CAMERA);
                break;

            case GALLERY:
                intent.setClass(getApplicationContext(), CameraCropActivity.class);
                intent.putExtra("accType", mAccType);
                intent.putExtra("type", "gallery");
                startActivityForResult(intent, REQUEST_GALLERY);
                break;

            case LOCATION: {
                String [] requiredPermissions = { Manifest.permission.ACCESS_FINE_LOCATION };
                // Location and voice use the same permission pattern as the video dialog: start
                // the activity when granted, else show the rationale toast only when the system
                // will not ask again.
                if (checkPermissions(requiredPermissions, R.string.permission_rationale_location, REQUEST_PERMISSION_LOCATION)) {
                    intent.setClass(WallActivity.this, LocationActivity.class);
                    intent.putExtra("accType", mAccType);
                    intent.putExtra("location", LocationActivity.LocationType.CURRENT);
                    startActivityForResult(intent, REQUEST_LOCATION);
                } else {
                    boolean neverAsk = true;
                    for (String permission : requiredPermissions) {
                        if (!PermissionUtils.isNeverAskAgain(this, permission) ||
                                MotSettings.isFirstAskPermission(permission)) {
                            neverAsk = false;
                            break;
                        }
                    }
                    if (neverAsk) {
                        DranoRelApp.showCustomToast(R.string.permission_rationale_location, Toast.LENGTH_LONG);
                    }
                }
                break;
            }

            case VOICE: {
                String[] permissions = {Manifest.permission.RECORD_AUDIO};
                if (checkPermissions(permissions, R.string.permission_rationale_record_voice, REQUEST_PERMISSION_VOICE)) {
                    intent.setClass(WallActivity.this, RecordingActivity.class);
                    intent.putExtra("accType", mAccType);
                    startActivityForResult(intent, REQUEST_RECORD);
                } else {
                    boolean neverAsk = true;
                    for (String permission : permissions) {
                        if (!PermissionUtils.isNeverAskAgain(this, permission) ||
                                MotSettings.isFirstAskPermission(permission)) {
                            neverAsk = false;
                            break;
                        }
                    }
                    if (neverAsk) {
                        DranoRelApp.showCustomToast(R.string.permission_rationale_record_voice, Toast.LENGTH_LONG);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onEmoticonSelected(Emoticon emoticon) {
        setWallMenuViewVisible(false);
        // An open reply panel makes the emoticon a reply to its message; the panel is then closed.
        final String parentMsgId = mReplyView.getMessageId();
        new SendMessageAsync(mAccType, this, SendMessageAsync.Type.EMOTICON, emoticon, parentMsgId, false).execute();
        closeReplylView();
    }

    @Override
    public void onReplyMsgSelected(Message replyMsg) {
        if (replyMsg != null) {
            // Scrolls the chosen message into view before the reply panel covers the bottom of the
            // list.
            scrollList(replyMsg);
            setReplyViewVisible(true, replyMsg);
        }
    }

    @Override
    public void closeReplylView() {
        setReplyViewVisible(false, null);
    }

    @Override
    public void sendReplyMsg(String body, Message replyMsg) {
        // The text is sent before the panel is closed, because closing clears the panel's message.
        sendTextMessage(body, replyMsg);
        closeReplylView();
    }

    @Override
    public void onApprovalMsgSelected(Message approvalMsg) {
        if (approvalMsg != null) {
            setApprovalViewVisible(true, approvalMsg);
        }
    }

    @Override
    public void closeApprovalView() {
        setApprovalViewVisible(false);
    }

    @Override
    public void setApprovalActionDoneAsync(final Message msg) {
        // The finished flag is stored on the message and recorded separately in the approval
        // table; both writes run inside the task's command.
        MotAsyncTask asyncTask = new MotAsyncTask<>(new jp.dranorel.asynctask.Command<Void>() {
            @Override
            public Void execute() throws JSONException, IOException {
                msg.setFinishedFlg(true);
                DorleriaDBUtils.saveMessage(mAccType, msg);
                DorleriaDBUtils.ApprovalMessages.setActionFinished(msg);
                return null;
            }
        }, new jp.dranorel.asynctask.ResultListener<Void>() {
            @Override
            public void onResultsSucceded(Void unused) {
                // Expects mFinishedApprovalMessageIds to have been assigned by a local load. The
                // id is added so later server pages mark this message as finished too.
                mFinishedApprovalMessageIds.add(msg.getId());
                updateApprovalActioneFinishedFlg();
                // The approval panel is closed whether the update succeeded or failed.
                closeApprovalView();
            }

            @Override
            public void onResultsFail(Exception e) {
                LogUtils.put("CHAT", "set ApprovalFinishedFlg failed: " + e);
                closeApprovalView();
            }
        }, this, false);
        asyncTask.execute();
    }

    private void updateApprovalActioneFinishedFlg() {
        // Both lists are updated because search hits in mShownMessages are separate objects from
        // those in mCurrentMessages.
        for (Message msg : mCurrentMessages) {
            if (mFinishedApprovalMessageIds.contains(msg.getId())) {
                msg.setFinishedFlg(true);
            }
        }
        for (Message msg : mShownMessages) {
            if (mFinishedApprovalMessageIds.contains(msg.getId())) {
                msg.setFinishedFlg(true);
            }
        }
    }

    /**
     * Reads one conversation's stored messages and drafts for loadSavedMessagesAsync. It also
     * assigns the shared mFinishedApprovalMessageIds, which server pages read afterwards.
     */
    private class GetLocalMessages implements Command<Pair<List<Message>, List<Message>>> {

        private String targetId;
        private boolean isUserChat;

        public GetLocalMessages(String targetId, boolean isUserChat) {
            this.targetId = targetId;
            this.isUserChat = isUserChat;
        }

        @Override
        public Pair<List<Message>, List<Message>> execute() throws JSONException, IOException, DorleriaException {

            // An empty target gives a null result, which the listener treats as "keep the current
            // lists".
            if (!TextUtils.isEmpty(targetId)) {
                // The stored message count for the target is adjusted before the messages are
                // read.
                DorleriaDBUtils.adjustMessageCount(mAccType, targetId);
                // For account type 1 only, the ids of four special users found in the local
                // database are copied into ChatPreferences; missing users leave their stored ids
                // unchanged.
                if (mAccType == 1) {
                    ChatPreferences prefs = DranoRelApp.getChatPreferences();
                    User user;
                    user = DorleriaDBUtils.getCloudAdminUser(mAccType);
                    if (user != null) {
                        prefs.setCloudAdminUserId(user.getId());
                    }
                    user = DorleriaDBUtils.getApplySettleApprovalUser(mAccType);
                    if (user != null) {
                        prefs.setApplySettleApprovalUserId(user.getId());
                    }
                    user = DorleriaDBUtils.getApplyExpenseApprovalUser(mAccType);
                    if (user != null) {
                        prefs.setApplyExpenseApprovalUserId(user.getId());
                    }
                    user = DorleriaDBUtils.getApplyOvertimeApprovalUser(mAccType);
                    if (user != null) {
                        prefs.setApplyOvertimeApprovalUserId(user.getId());
                    }
                }
                mFinishedApprovalMessageIds = DorleriaDBUtils.ApprovalMessages.getFinishedMessageIds();
                final List<Message> messages = DorleriaDBUtils.getMessages(mAccType, targetId, isUserChat);
                final List<Message> drafts = DorleriaDBUtils.getDraftMessages(mAccType, targetId);
                return new Pair<List<Message>, List<Message>>(messages, drafts);
            }
            return null;
        }
    }

    /**
     * Reads only the drafts for one target; an empty target gives null, and the listener then
     * clears the draft list.
     */
    private class GetDraftMessages implements Command<List<Message>> {

        private String targetId;

        public GetDraftMessages(String targetId) {
            this.targetId = targetId;
        }

        @Override
        public List<Message> execute() throws JSONException, IOException, DorleriaException {
            if (!TextUtils.isEmpty(targetId)) {
                return DorleriaDBUtils.getDraftMessages(mAccType, targetId);
            }
            return null;
        }
    }

    /**
     * Result handler for page-0 refreshes. It merges new messages near the newest end, then either
     * scrolls to unread messages or shows the banner, and it always releases mGetServerMsgTask.
     */
    private class GetServerMessageFinish implements ResultListener<Pair<Integer, List<Message>>> {

        private Message moveToMessage;
        private boolean isFirstLoad;

        public GetServerMessageFinish(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
            this.moveToMessage = null;
        }

        @Override
        public void onResultsSucceded(Pair<Integer, List<Message>> results) {

            if (results != null) {
                final int resCode = results.first;
                final List<Message> messages = results.second;

                // On the first load the server page replaces the locally loaded messages instead
                // of being merged into them.
                if (isFirstLoad) {
                    mCurrentMessages.clear();
                    mMessagesAdapter.notifyDataSetChanged();
                }
                final int topIndex = mLvWallMessages.getFirstVisiblePosition();
                final int bottomIndex = mLvWallMessages.getLastVisiblePosition();
                // Decides, from positions before the list changes, whether the user is far from
                // the bottom. Example: 30 shown with rows 0 to 9 visible gives 30 - 9 = 21 > 9, so
                // the banner is used; with rows 20 to 29 visible, 21 > 29 is false, so the list
                // scrolls instead.
                boolean showNewMessageNotification = !mShownMessages.isEmpty() &&
                        topIndex < mShownMessages.size() &&
                        mShownMessages.size() - (bottomIndex - topIndex) > bottomIndex;

                final List<Message> addedMessages = new ArrayList<Message>();
                Message lastMessageFromUser = null;

                for (Message newMsg : messages) {

                    if (!newMsg.isFromMe(mAccType) && !newMsg.isRead()) {
                        // Keeps the unread incoming message with the smallest creation time, that
                        // is, the oldest one. Example: unread times 100, 50, 80 select 50.
                        lastMessageFromUser = (lastMessageFromUser == null || lastMessageFromUser.getCreated() > newMsg.getCreated()) ?
                                newMsg : lastMessageFromUser;
                    }

                    boolean isFound = false;

                    // Scans from the newest cached message, because refreshed messages are mostly
                    // recent. Newer entries are skipped, an equal time with the same id replaces
                    // the entry, and the first older entry ends the scan.
                    for (int j = mCurrentMessages.size() - 1; j >= 0; j--) {

                        final Message cached = mCurrentMessages.get(j);

                        if (cached.getCreated() > newMsg.getCreated()) {
                            continue;
                        }
                        if (cached.getCreated() == newMsg.getCreated()) {
                            if (cached.getId().equals(newMsg.getId())) {
                                mCurrentMessages.set(j, newMsg);
                                isFound = true;
                                break;
                            }
                            continue;
                        }
                        break;
                    }
                    if (!isFound) {
                        addedMessages.add(newMsg);
                    }
                }

                mCurrentMessages.addAll(addedMessages);

                synchronized (refreshListViewLocked) {
                    refreshListView();
                }

                if (moveToMessage != null) {
                    if (lastMessageFromUser != null) {
                        showNewMessageNotification(lastMessageFromUser);
                    }
                    scrollList(moveToMessage);
                } else if (isFirstLoad) {
                    // After the first refresh the next pull-down asks for page 1. The
                    // finished-approval table is also cleared of ids of deleted messages.
                    mNextPage = 1;
                    scrollList(lastMessageFromUser);
                    DorleriaDBUtils.ApprovalMessages.removeDeletedMessageIdsAsync();
                } else {
                    // On later refreshes nothing moves unless messages were added. Far from the
                    // bottom, with an unread incoming message, the banner appears; otherwise the
                    // list scrolls to the oldest unread message, or, when there is none, to the
                    // newest non-draft position.
                    if (!addedMessages.isEmpty()) {
                        if (showNewMessageNotification && lastMessageFromUser != null) {
                            showNewMessageNotification(lastMessageFromUser);
                        } else {
                            scrollList(lastMessageFromUser);
                        }
                    }
                }
            }
            mGetServerMsgTask = null;
        }

        @Override
        public void onResultsFail() {
            DranoRelApp.showCustomToast(R.string.an_internal_error_has_occurred, Toast.LENGTH_LONG);
            mGetServerMsgTask = null;
        }
    }

    /**
     * Fetches one page of messages for a target and updates the login user's activity summary. It
     * sets read and finished flags on each message and stores the page locally, replacing stored
     * messages and talk history when the page is 0.
     */
    private class GetServerMessages implements Command<Pair<Integer, List<Message>>> {

        private String targetId;
        private boolean isUserChat;
        private int page;
        private Message lastReadMessage;

        public GetServerMessages(String targetId, boolean isUserChat, int page) {
            this.targetId = targetId;
            this.isUserChat = isUserChat;
            this.page = page;
            // Captured when the command is built, not when it runs: the newest cached message is
            // the boundary between read and unread incoming messages.
            this.lastReadMessage = mCurrentMessages.isEmpty() ? null : mCurrentMessages.get(mCurrentMessages.size() - 1);
        }

        @Override
        public Pair<Integer, List<Message>> execute() throws JSONException, IOException, DorleriaException {

            final UsersManagement mgr = DranoRelApp.getUsersManagement();
            final User loginUser = mgr.getLoginUser(mAccType);

            ActivitySummary summary = null;
            // The login user's summary is fetched and saved only when the user and its id are
            // known; otherwise summary stays null.
            if (loginUser != null && !TextUtils.isEmpty(loginUser.getId())) {
                summary = CouchDB.findUserActivitySummary(mAccType, loginUser.getId());
                if (summary != null) {
                    DorleriaDBUtils.saveActivitySummary(mAccType, summary);
                    loginUser.setActivitySummary(summary);
                }
            }

            // my messages not yet read by the chat partner
            final Set<String> unreadMessageIds = new HashSet<String>();
            final Set<String> myUnreadMessageIds = new HashSet<String>();

            if (summary != null) {
                myUnreadMessageIds.addAll(summary.getUnreadMessageIdsFromUser(targetId));
            }

            if (isUserChat) {
                // Only in a user chat is the partner's summary read, to learn which of my messages
                // the partner has not read yet.
                final ActivitySummary chatSummary = CouchDB.findUserActivitySummary(mAccType, targetId);
                if (chatSummary != null) {
                    unreadMessageIds.addAll(chatSummary.getUnreadMessageIdsFromUser(loginUser.getId()));
                }
            }

            // Requests one page of 20 messages for the given page index.
            final List<Message> messages = CouchDB.findMessagesForTarget(mAccType, targetId, isUserChat, page, 20);

            Message lastReadMessage = this.lastReadMessage;

            final Group toGroup = DranoRelApp.getUsersManagement().getToGroup(mAccType);
            for (Message msg : messages) {
                msg.setServiceRequestType(mAccType, toGroup);
                msg.parseBody();
                // Uses mFinishedApprovalMessageIds, which is only assigned by
                // GetLocalMessages. Before the local load has run, no message is marked
                // finished.
                msg.setFinishedFlg(mFinishedApprovalMessageIds != null && mFinishedApprovalMessageIds.contains(msg.getId()));
                // My messages are unread only if the partner's summary lists them. Incoming
                // messages are unread only when newer than the captured boundary, so with an empty
                // cache every incoming message counts as read.
                if (msg.isFromMe(mAccType)) {
                    if (unreadMessageIds.contains(msg.getId())) {
                        msg.setReadFlg(false);
                    } else {
                        msg.setReadFlg(true);
                    }
                } else {
                    if (lastReadMessage != null && lastReadMessage.getCreated() < msg.getCreated()) {
                        msg.setReadFlg(false);
                    } else {
                        msg.setReadFlg(true);
                    }
                }
            }

            // Page 0 replaces the stored conversation: old messages for the target are deleted,
            // and the talk history is rebuilt from the page's last message with an unread count of
            // 0.
            if (page == 0) {
                DorleriaDBUtils.deleteMessages(mAccType, targetId);

                if (messages.size() > 0) {
                    Message lastMessage = messages.get(messages.size() - 1);
                    if (lastMessage != null) {
                        TalkHistory talkHistory = new TalkHistory(mAccType, lastMessage, 0, null);
                        DorleriaDBUtils.deleteTalkHistory(mAccType, targetId);
                        DorleriaDBUtils.saveTalkHistory(talkHistory);
                    }
                }
            }

            // The save result is returned with the messages.
            int resCode = DorleriaDBUtils.saveMessageList(mAccType, messages);

            return new Pair<Integer, List<Message>>(resCode, messages);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.isAllGranted(permissions);
    }
}
