/*
 * Fetches authentication results and chat message pages from the server through CouchDB calls,
 * wrapping each blocking operation in a Command that MotAsyncTask runs and reports to the given
 * listener. A message fetch first refreshes the chat user's activity summary, then loads a page of
 * messages. It marks each message read or unread from the target's activity summary and the newest
 * unread message, and saves the page through LocalDBUtils before returning it. Failures in
 * checkAuth and getActivitySummary are logged and become null results, while a failed message
 * query surfaces as an IOException.
 */
package jp.melrinor.notice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.model.ActivitySummary;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.utils.ChatPreferences;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.melrinor.MelriNorUtils;
import jp.melrinor.data.Message;

import org.json.JSONException;

/**
 * 【Motcha】
 * MiveRo へのアクセスに使う、CouchDB ライクなユーティリティ
 */
public class NoticeServerUtils {

    private static final int ACCOUNT_TYPE = 1;

    /**
     * Runs checkAuth inside a MotAsyncTask; context and isShowProgress go straight to the task.
     */
    public static void checkAuthAsync(ResultListener<AuthResult> listener,
            Context context, boolean isShowProgress) {
        final Command<AuthResult> command = new Command<AuthResult>() {
            @Override
            public AuthResult execute() throws JSONException, IOException {
                AuthResult result = checkAuth();
                return result;
            }
        };
        MotAsyncTask<AuthResult> task = new MotAsyncTask<AuthResult>(command, listener,
                context, isShowProgress);
        task.execute();
    }

    /**
     * Authenticates with the customer and staff codes from the chat preferences. Any exception is
     * logged and yields null, so callers must treat null as failure.
     */
    public static AuthResult checkAuth() {
        AuthResult result = null;
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        String compId = prefs.getCustomerCode();
        String userId = prefs.getStaffCode();
        try {
            result = CouchDB.authMiveRoUser(compId, userId);
        } catch (Exception e) {
            LogUtils.put("CHAT", "checkAuth() failed: " + e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The result pair holds first the number of messages newly inserted into the local database
     * and second the converted page. offset selects the page, and each request asks for 20
     * messages.
     */
    public static void getChatMessagesFromServerAsync(final String targetId,
            final int offset, final Message newestUnreadMsg,
            ResultListener<Pair<Integer, List<Message>>> listener, Context context,
            boolean isShowProgress) {
        Command<Pair<Integer, List<Message>>> command = new Command<Pair<Integer, List<Message>>>() {
            @Override
            public Pair<Integer, List<Message>> execute() throws JSONException, IOException {
                List<Message> msgList = new ArrayList<Message>();
                int newCount = 0;
                User chatDstUser = MelriNorUtils.News.getChatUserInfo();
                ActivitySummary summary = null;
                // The summary is cached locally and attached to the user object before the message
                // query; with no user or an empty id, summary stays null.
                if (chatDstUser != null && !TextUtils.isEmpty(chatDstUser.getId())) {
                    summary = getActivitySummary(chatDstUser.getId());
                    if (summary != null) {
                        LocalDBUtils.saveActivitySummary(summary);
                        chatDstUser.setActivitySummary(summary);
                    }
                }
                try {
                    List<jp.dorleria.couchdb.model.Message> messages = CouchDB
                            .findMessagesForTarget(ACCOUNT_TYPE, targetId, true, offset,
                                    20);
                    if (messages != null) {
                        Set<String> myUnreadMsgIds = new HashSet<String>();
                        Set<String> dstUnreadMsgIds = new HashSet<String>();
                        if (summary != null) {
                            myUnreadMsgIds.addAll(summary.getUnreadMessageIdsFromUser(targetId));
                        }
                        // Ids the target still lists as unread from the chat user decide the read
                        // flag of messages sent from this side.
                        ActivitySummary dstSummary = getActivitySummary(targetId);
                        if (dstSummary != null && chatDstUser != null) {
                            dstUnreadMsgIds
                                    .addAll(dstSummary.getUnreadMessageIdsFromUser(chatDstUser.getId()));
                        }
                        for (jp.dorleria.couchdb.model.Message message : messages) {
                            Message msg = Message.fromChatMessage(message);
                            // Messages from this side count as read unless the target's summary
                            // lists them as unread. Other messages count as unread only when
                            // created after newestUnreadMsg. Example: with newestUnreadMsg created
                            // at 1000, an incoming message at 1200 is unread and one at 900 is
                            // read; a null newestUnreadMsg marks every incoming message read.
                            if (msg.isFromMe()) {
                                if (!dstUnreadMsgIds.contains(msg.getId())) {
                                    msg.setReadFlg(true); // 既読
                                } else {
                                    msg.setReadFlg(false); // 未読
                                }
                            } else {
                                if (newestUnreadMsg != null
                                        && newestUnreadMsg.getCreated() < msg.getCreated()) {
                                    msg.setReadFlg(false); // 未読
                                } else {
                                    msg.setReadFlg(true); // 既読
                                }
                            }
                            msgList.add(msg);
                        }
                    }
                } catch (DorleriaException e) {
                    LogUtils.put("CHAT", "getMsgFromServerAsync() failed: " + e);
                    // Rethrown as IOException because execute declares only JSONException and
                    // IOException; the local save below is then skipped.
                    throw new IOException("DorleriaException: " + e);
                }
                // When the server returned no list, msgList is empty, so saveMessageList returns 0
                // and the pair holds 0 and an empty list.
                newCount = LocalDBUtils.saveMessageList(msgList);
                return new Pair<Integer, List<Message>>(newCount, msgList);
            }
        };
        MotAsyncTask<Pair<Integer, List<Message>>> task = new MotAsyncTask<Pair<Integer, List<Message>>>(
                command, listener, context, isShowProgress);
        task.execute();
    }

    /**
     * Returns null for an empty id or on any exception, which is logged; both callers check for
     * null before using the result.
     */
    private static ActivitySummary getActivitySummary(String user) {
        ActivitySummary retval = null;
        try {
            if (!TextUtils.isEmpty(user)) {
                retval = CouchDB.findUserActivitySummary(ACCOUNT_TYPE, user);
            }
        } catch (Exception e) {
            LogUtils.put("CHAT",
                    "getActivitySummary(user=" + user + ") failed: " + e);
        }
        return retval;
    }

}
