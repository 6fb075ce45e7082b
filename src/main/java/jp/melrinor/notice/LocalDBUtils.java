/*
 * Reads and writes chat messages for account type 1 in the local SQLite Messages table, and hands
 * talk-history, message-count and activity-summary storage to DorleriaDBUtils with the same
 * account type. Both direct table accesses lock the shared open helper, so a read waits for any
 * batch write going through it. saveMessageList is the write path fed by server fetches, and
 * getChatMessagesFromLocalDB is the read path keyed by conversation partner.
 * clearUnreadMsgCountAsync resets unread state, through the server when a network is present and
 * straight in local storage otherwise.
 */
package jp.melrinor.notice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.ActivitySummary;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.localdb.TalkHistory;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.melrinor.MelriNorUtils;
import jp.melrinor.data.Message;

/**
 * 【Motcha】
 * ローカルDBへのアクセスに使う、CouchDB ライクなユーティリティ
 */
public class LocalDBUtils {

    private static final String TARGET_TYPE = "user"; // チャットの応答先は user 固定
    /**
     * Written to and filtered on in every Messages query here; NoticeServerUtils uses the same
     * value, so the rows it saves are the rows read back here.
     */
    private static final int ACCOUNT_TYPE = 1;

    /**
     * Returns every stored message whose s_message_target_id equals targetId, newest tm_created
     * first, or an empty list when none match. Each Message is built from the cursor at its
     * current row.
     */
    public static List<Message> getChatMessagesFromLocalDB(String targetId) {
        List<Message> msgList = new ArrayList<Message>();
        SQLiteOpenHelper dbOpenHelper = DranoRelApp.getMotchaDBOpenHelper();
        // Locks the same helper instance as saveMessageList, so a read never sees half of a batch
        // write.
        synchronized (dbOpenHelper) {
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            String where = "i_account_type=? AND s_message_target_id=?";
            String[] whereArgs = new String[] {String.valueOf(ACCOUNT_TYPE), targetId};
            String order = "tm_created desc";
            Cursor cursor = db.query("Messages", null, where, whereArgs,
                    null, null, order);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    msgList.add(new Message(ACCOUNT_TYPE, cursor));
                }
                cursor.close();
            }
        }
        return msgList;
    }

    /**
     * Upserts only the user-targeted messages in one transaction, matching rows on account type
     * and document id, and returns how many rows were newly inserted. Example: of three messages,
     * one aimed at a non-user target is skipped, one already stored is updated and one is
     * inserted, so the result is 1. Null or empty input returns 0 without opening the database.
     */
    public static int saveMessageList(List<Message> messageList) {
        int newCount = 0;
        if (messageList == null || messageList.isEmpty()) {
            return 0;
        }
        SQLiteOpenHelper dbOpenHelper = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (dbOpenHelper) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            // All rows commit together; if any step throws, endTransaction runs without
            // setTransactionSuccessful and the whole batch is rolled back.
            db.beginTransaction();
            try {
                for (Message message : messageList) {
                    if (!TARGET_TYPE.equals(message.getMessageTargetType())) {
                        continue; // user 宛て以外のメッセージはスキップする
                    }
                    // Toが自分の場合はFromを相手のIDとする
                    String userId = message.getToUserId();
                    // Storing the other party's id as the target lets messages in both directions
                    // share one key, which is the key getChatMessagesFromLocalDB filters on.
                    User chatDstUser = MelriNorUtils.News.getChatUserInfo();
                    if (chatDstUser != null && chatDstUser.getId().equals(userId)) {
                        userId = message.getFromUserId();
                    }
                    String msg_type = message.getMessageType();
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("i_account_type", ACCOUNT_TYPE);
                    insertValues.put("s_document_id", message.getId());
                    insertValues.put("s_rev", message.getRev());
                    insertValues.put("tm_modified",
                            DorleriaUtils.getCurrentDateTime());
                    insertValues.put("s_message_target_type", message.getMessageTargetType());
                    insertValues.put("s_message_target_id", userId);
                    insertValues.put("s_from_user_id", message.getFromUserId());
                    insertValues.put("s_from_user_name", message.getFromUserName());
                    insertValues.put("s_to_target_id", message.getToUserId());
                    insertValues.put("s_to_target_name", message.getToUserName());
                    insertValues.put("s_message_type", msg_type);
                    insertValues.put("s_body", message.getBody());
                    insertValues.put("s_data1", (String)null);
                    insertValues.put("s_data2", (String)null);
                    insertValues.put("tm_created", message.getCreated());
                    insertValues.put("tm_modified", message.getModified());
                    insertValues.put("i_is_valid", message.isValid() ? 1 : 0);
                    insertValues.put("i_is_read", message.isRead() ? 1 : 0);
                    insertValues.put("i_is_finished", message.isFinished() ? 1 : 0);
                    insertValues.put("s_reply_id", message.getReplyId());
                    insertValues.put("tm_downloaded",
                            DorleriaUtils.getCurrentDateTime());
                    // Update comes first, and insert runs only when no existing row matched, so
                    // fetching the same page again does not duplicate rows.
                    int updateCount = db.update("Messages", insertValues,
                            "i_account_type=? AND s_document_id=?",
                            new String[] { String.valueOf(ACCOUNT_TYPE),
                                    message.getId() });
                    if (updateCount <= 0) {
                        long insertId = db.insert("Messages",
                                "", insertValues);
                        // insert returns -1 on failure, so only rows actually created raise the
                        // count.
                        if (insertId > 0) {
                            newCount++;
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return newCount;
    }

    public static void adjustMessageCount(String targetId) {
        DorleriaDBUtils.adjustMessageCount(ACCOUNT_TYPE, targetId);
    }

    public static void saveActivitySummary(ActivitySummary activitySummary) {
        DorleriaDBUtils.saveActivitySummary(ACCOUNT_TYPE, activitySummary);
    }

    /**
     * The notification counter is cleared first in every case, even when no talk history exists or
     * the server call fails.
     */
    public static void clearUnreadMsgCountAsync(final String targetId, Context context) {
        DorleriaUtils.clearNotificationCounter(targetId);
        if(NetworkMonitor.hasNetworkConnection()){
            // NW有り：CouchDB上の最終既読も更新しつつ、ローカルも更新
            DorleriaUtils.updateTalkHistoryAsync(ACCOUNT_TYPE, TARGET_TYPE, targetId,
                    new ResultListener<TalkHistory>() {
                        @Override
                        public void onResultsSucceded(TalkHistory result) {
                            // Runs when the server update returns; a null result leaves the local
                            // unread state unchanged.
                            if (result != null) {
                                result.setUnreadCnt(0);
                                DorleriaDBUtils.saveTalkHistory(result);
                                DorleriaDBUtils.deleteTalkHide(targetId, ACCOUNT_TYPE);
                                DorleriaUtils.updateUnreadCnt(ACCOUNT_TYPE);
                            }
                        }
                        // A failed server update is ignored, so the local unread count stays as it
                        // was until a later call.
                        @Override
                        public void onResultsFail() {
                            // do nothing
                        }
                    }, context, false);
        }else{
            // NW無し：ローカルのみ更新(CouchDBは放置)
            TalkHistory talkHistory = DorleriaDBUtils.getTalkHistory(ACCOUNT_TYPE, targetId);
            // This branch runs synchronously on the calling thread. With no local history for
            // targetId, nothing beyond the notification counter changes.
            if (talkHistory != null) {
                talkHistory.setUnreadCnt(0);
                DorleriaDBUtils.saveTalkHistory(talkHistory);
                DorleriaDBUtils.deleteTalkHide(targetId, ACCOUNT_TYPE);
                DorleriaUtils.updateUnreadCnt(ACCOUNT_TYPE);
            }
        }
    }

}
