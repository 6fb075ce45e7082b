/*
 * Stores the chat app's local data in SQLite and reads it back: users, groups, group categories,
 * activity summaries, messages and drafts, emoticons, fax cover letters, talk history with its
 * hide list, and finished approval messages. Each database access locks on the shared open helper
 * from DranoRelApp, so work from different threads never interleaves, and most writes run as one
 * transaction per call. Writes mostly update a row keyed by account type and document id and
 * insert only when nothing matched. Private create methods rebuild model objects from cursor rows
 * and parse the JSON id lists kept in text columns. Some reads call other lookups while already
 * holding the lock, which works because Java monitors are reentrant.
 */
package jp.dorleria.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.ActivitySummary;
import jp.dorleria.couchdb.model.Emoticon;
import jp.dorleria.couchdb.model.EmoticonGroup;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.GroupCategory;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.Notification;
import jp.dorleria.couchdb.model.NotificationMessage;
import jp.dorleria.couchdb.model.RecentActivity;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.utils.Const;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over the local chat SQLite database. Each method synchronizes on the shared open
 * helper from DranoRelApp, so calls are serialized across threads, and most rows are scoped by
 * i_account_type.
 */
public class DorleriaDBUtils {

    /**
     * Log tag; in this class only clearTbl's failure message uses it.
     */
    private static final String TAG = "DorleriaDBUtils";

    /**
     * Deletes every row of one account type from thirteen tables inside one transaction. Either
     * all of them are cleared, or, if any delete throws, endTransaction rolls every one back and
     * the exception reaches the caller. FaxCoverLetters is not touched, since saveCoverLetters
     * writes no account column.
     */
    public static void clearDB(int accType) {
        String where = "i_account_type=?";
        String[] args = new String[] {
                String.valueOf(accType)
        };

        // The helper object doubles as the lock that serializes all database work in this class.
        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {
            SQLiteDatabase db = motchatdb.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("Users", where, args);
                db.delete("Groups", where, args);
                db.delete("GroupCategories", where, args);
                db.delete("Messages", where, args);
                db.delete("DraftMessages", where, args);
                db.delete(Const.LocalDB.SearchMessageTbl.TABLE, where, args);
                db.delete("Comments", where, args);
                db.delete("RecentStatus", where, args);
                db.delete("Emoticons", where, args);
                db.delete("EmoticonGroups", where, args);
                db.delete("TalkHistory", where, args);
                db.delete("TalkHideList", where, args);
                db.delete("ApprovalMessages", where, args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Passing -1 turns off the account filter, so every row of the table is removed whatever its
     * account type.
     */
    public static void clearTbl(String tblName) {
        clearTbl(tblName, -1);
    }

    /**
     * Deletes rows from any named table. Any negative accType leaves where and args null, and
     * SQLiteDatabase.delete then removes all rows. Unlike clearDB, a failure is caught and logged
     * at debug level, the transaction rolls back and the caller gets no signal. tblName goes
     * straight into the SQL, so it must be an existing table name.
     */
    public static void clearTbl(String tblName, int accType) {
        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {
            SQLiteDatabase db = motchatdb.getWritableDatabase();
            db.beginTransaction();
            try {
                String where = null;
                String[] args = null;
                // Example: accType 0 still filters, because 0 >= 0, and binds "0"; accType -1
                // empties the whole table.
                if (accType >= 0) {
                    where = "i_account_type=?";
                    args = new String[] {
                            String.valueOf(accType)
                    };
                }

                db.delete(tblName, where, args);
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                Log.d(TAG, "clearTbl(" + tblName + ") failed: " + Log.getStackTraceString(ex));
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Stores the login user exactly as saveUser does. A null user is ignored without touching the
     * database.
     */
    public static void saveLoginUser(int accType, User user) {
        if (user == null) {
            return;
        }

        // ログインユーザーを記録
        saveUser(accType, user);
    }

    /** User **/

    public static void saveUserList(int accType, List<User> userList) {
        // Null or empty input returns before the lock or a transaction is taken.
        if (userList == null || userList.size() <= 0) {
            return;
        }

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {
            SQLiteDatabase db = motchatdb.getWritableDatabase();

            String table = "Users";
            // One ContentValues is reused for every user. clear() at the top of each pass keeps
            // one user's columns from leaking into the next row.
            ContentValues values = new ContentValues();
            db.beginTransaction();
            try {
                for (User user : userList) {
                    values.clear();
                    values.put("i_account_type", accType);
                    values.put("s_document_id", user.getId());
                    values.put("s_rev", user.getRev());
                    // tm_modified records when this device wrote the row, taken from
                    // DorleriaUtils.getCurrentDateTime.
                    values.put("tm_modified", DorleriaUtils.getCurrentDateTime());

                    values.put("s_name", user.getName());
                    values.put("s_tel_number", user.getTelNum());
                    values.put("s_about", user.getAbout());
                    values.put("s_language", user.getLanguage());
                    // Id lists are stored as JSON array text. createUser parses these three
                    // columns back and drops empty entries, so both sides must keep the same
                    // shape.
                    values.put("s_contacts", new JSONArray(user.getContactIds()).toString());
                    values.put("s_subscribed_groups", new JSONArray(user.getSubscribedGroupIds()).toString());
                    values.put("s_invited_groups", new JSONArray(user.getInvitedGroupIds()).toString());
                    values.put("s_avatar_file_id", user.getAvatarFileId());
                    values.put("s_avatar_thumb_file_id", user.getAvatarThumbFileId());
                    // Stored as 1 or 0; createUser treats only the value 1 as deleted.
                    values.put("i_is_deleted", user.isDeleted() ? 1 : 0);
                    values.put("tm_last_login", user.getLastLogin());

                    values.put("mivero_Id", user.getStaffCode());
                    values.put("main_number", user.getMainNumber());
                    values.put("extension_number", user.getExtensionNumber());
                    values.put("s_name_kana", user.getNameKana());
                    values.put("s_email", user.getEmail());
                    values.put("s_mot_branch_name", user.getCloudBranchName());
                    values.put("s_mot_bu_name", user.getCloudDepartmentName());
                    values.put("s_group_name", user.getCloudGroupName());
                    values.put("s_kbn", user.getCloudKbn());
                    values.put("s_extension_num", user.getCloudExtensionNum());
                    values.put("s_mot_telno", user.getCloudTelno());
                    values.put("s_mot_moblie_telno", user.getCloudMobileTelno());
                    values.put("s_remarks", user.getRemarks());

                    // Upsert keyed by account type and document id: update first, and insert only
                    // when no row matched. i_message_count and s_search_phone_num are not in
                    // values, so an update leaves their stored values as they were.
                    int updateCnt = db.update(table, values, "i_account_type=? AND s_document_id=?", new String[] {
                            String.valueOf(accType), user.getId()
                    });
                    if (updateCnt <= 0) {
                        db.insert(table, "", values);
                    }
                }

                // Marked successful only after every user is written. An exception on any user
                // rolls back the whole batch and propagates.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Single-user form of saveUserList; null is ignored.
     */
    public static void saveUser(int accType, User user) {
        if (user == null) {
            return;
        }

        List<User> userList = new ArrayList<User>(1);
        userList.add(user);
        saveUserList(accType, userList);
    }

    /**
     * Default lookup, which hides users flagged deleted.
     */
    public static User getUser(int accType, String userId) {
        return getUser(accType, userId, false);
    }

    /**
     * Returns the first user for userId in the given account. It returns null when the id is
     * empty, no row matches or the row fails to parse. With contDeleted false, deleted users are
     * excluded twice: by the SQL filter in getUsers and again by the isDeleted check below.
     */
    public static User getUser(int accType, String userId, boolean contDeleted) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        List<String> userIdList = new ArrayList<String>(1);
        userIdList.add(userId);
        // Sorting by message count inside getUsers makes no difference for a single id.
        List<User> userList = getUsers(accType, userIdList, contDeleted);
        if (userList != null) {
            for (User user : userList) {
                // With contDeleted true, the first parsed row is returned whether it is deleted or
                // not.
                if (user != null && (contDeleted || !user.isDeleted())) {
                    return user;
                }
            }
        }

        return null;
    }

    /**
     * Loads the users whose ids appear in userIdList with one IN query, then sorts them by message
     * count. Any exception is printed, and whatever was collected so far is returned, so callers
     * may get a partial list rather than an error. Rows that fail to parse are skipped.
     */
    private static List<User> getUsers(int accType, List<String> userIdList, boolean contDeleted) {
        List<User> userList = new ArrayList<User>();
        // Empty input returns a fresh empty list without a query.
        if (userIdList == null || userIdList.size() <= 0) {
            return userList;
        }

        // Works on a copy because the finally block clears the list. Without the copy, the
        // caller's list, such as a user's contact ids, would be emptied.
        userIdList = new ArrayList<String>(userIdList);

        try {
            SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
            synchronized (motchatdb) {
                SQLiteDatabase db = motchatdb.getReadableDatabase();

                StringBuilder sql = new StringBuilder();
                // Example: ids [a, b] with contDeleted false give WHERE i_account_type=? AND
                // i_is_deleted=0 AND s_document_id IN (?,?), with args [accType, a, b].
                sql.append("SELECT * FROM ").append("Users").append(" WHERE ").append("i_account_type").append("=? AND ");
                if (!contDeleted) {
                    sql.append("i_is_deleted").append("=0 AND ");
                }
                sql.append("s_document_id").append(" IN (");
                // args[0] holds the account type, and each id takes the next slot in the same
                // order as its placeholder.
                String[] args = new String[userIdList.size() + 1];
                args[0] = String.valueOf(accType);

                int n = 1;
                for (String userId : userIdList) {
                    sql.append("?,");
                    args[n++] = userId;
                }
                // Drops the trailing comma left by the loop. The list is non-empty here, so there
                // is always one to remove.
                sql.setLength(sql.length() - 1);
                sql.append(")");

                Cursor c = db.rawQuery(sql.toString(), args);
                if (c != null) {
                    // moveToFirst guards the do-while, so an empty cursor yields no rows.
                    if (c.moveToFirst()) do {
                        User user = createUser(c);
                        if (user != null) {
                            userList.add(user);
                        }
                    } while (c.moveToNext());
                    c.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            userIdList.clear();
        }
        // Sorting runs after the lock is released because it only touches the local list.
        sortUserByMessageCount(userList);
        return userList;
    }

    /**
     * Orders users by message count, highest first. Equal counts compare as 0, and
     * Collections.sort is stable, so ties keep the order the query returned. Example: counts [3,
     * 7, 7] become [7, 7, 3].
     */
    private static void sortUserByMessageCount(List<User> userList) {
        if (userList == null || userList.size() <= 1) {
            return;
        }

        // メッセージ数の多い順
        Collections.sort(userList, new Comparator<User>() {
            @Override
            public int compare(User e1, User e2) {
                int e1Count = e1.getMessageCount();
                int e2Count = e2.getMessageCount();
                if (e1Count == e2Count) {
                    return 0;
                } else {
                    if (e1Count < e2Count) {
                    return 1;
                    } else {
                        return -1;
                    }
                }
            }
        });
    }

    /**
     * Returns the non-deleted contacts of user. user must not be null, since its getter is called
     * directly.
     */
    public static List<User> getUserContacts(int accType, User user) {
        return getUsers(accType, user.getContactIds(), false);
    }

    /**
     * Deleted groups are left out because getGroups filters on i_is_deleted=0.
     */
    public static List<Group> getUserSubscribedGroups(int accType, User user) {
        return getGroups(accType, user.getSubscribedGroupIds());
    }

    public static List<Group> getUserInvitedGroups(int accType, User user) {
        return getGroups(accType, user.getInvitedGroupIds());
    }

    /** Cloud service users **/

    public static User getCloudAdminUser(int accType) {
        // Each of these four methods passes a fixed staff code, which getCloudServiceUser matches
        // against the mivero_Id column.
        return getCloudServiceUser(accType, "0080000000000");
    }

    public static User getApplySettleApprovalUser(int accType) {
        return getCloudServiceUser(accType, "0081000000000");
    }

    public static User getApplyExpenseApprovalUser(int accType) {
        return getCloudServiceUser(accType, "0082000000000");
    }

    public static User getApplyOvertimeApprovalUser(int accType) {
        return getCloudServiceUser(accType, "0083000000000");
    }

    /**
     * Looks up a non-deleted user by staff code, but only for account type 1; any other type
     * returns null without a query. If several rows match, the loop overwrites user each time, so
     * the last row read wins. Errors are logged through LogUtils and null is returned.
     */
    private static User getCloudServiceUser(int accType, String cloudStaffCd) {
        if (accType != 1) {
            return null;
        }

        User user = null;
        try {
            SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
            synchronized (motchatdb) {
                SQLiteDatabase db = motchatdb.getReadableDatabase();

                String table = "Users";

                String where = "i_account_type" + "=? AND " +
                               "i_is_deleted" + "=0 AND " +
                               "mivero_Id" + "=?";
                String[] args = new String[] {
                        String.valueOf(accType), cloudStaffCd
                };

                // All columns are selected because createUser requires every one of them.
                Cursor c = db.query(table, null, where, args, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) do {
                        user = createUser(c);
                    } while (c.moveToNext());
                    c.close();
                }
            }
        } catch (Exception ex) {
            LogUtils.put("CHAT", "Failed to get adminUser[" + cloudStaffCd + "] from LocalDB: " + ex);
        }

        return user;
    }

    /**
     * Builds a User from the current cursor row. Every column is fetched with
     * getColumnIndexOrThrow, so this works only on full Users rows. If any of the three JSON id
     * lists fails to parse, the whole user is discarded and null is returned; callers skip nulls.
     */
    private static User createUser(Cursor c) {
        User user = new User();
        user.setId(c.getString(c.getColumnIndexOrThrow("s_document_id")));
        user.setRev(c.getString(c.getColumnIndexOrThrow("s_rev")));

        user.setName(c.getString(c.getColumnIndexOrThrow("s_name")));
        user.setTelNum(c.getString(c.getColumnIndexOrThrow("s_tel_number")));
        user.setAbout(c.getString(c.getColumnIndexOrThrow("s_about")));
        user.setLanguage(c.getString(c.getColumnIndexOrThrow("s_language")));

        // Only the exact string ok counts as true; null or any other value gives false.
        user.setSearchPhoneNum("ok".equals(c.getString(c.getColumnIndexOrThrow("s_search_phone_num"))));

        user.setAvatarFileId(c.getString(c.getColumnIndexOrThrow("s_avatar_file_id")));
        user.setAvatarThumbFileId(c.getString(c.getColumnIndexOrThrow("s_avatar_thumb_file_id")));

        user.setLastLogin(c.getLong(c.getColumnIndexOrThrow("tm_last_login")));

        user.setDeleted(c.getInt(c.getColumnIndexOrThrow("i_is_deleted")) == 1);

        // This count drives sortUserByMessageCount, and saveUserMessageCount is its only writer in
        // this class.
        user.setMessageCount(c.getInt(c.getColumnIndexOrThrow("i_message_count")));

        user.setStaffCode(c.getString(c.getColumnIndexOrThrow("mivero_Id")));
        user.setMainNumber(c.getString(c.getColumnIndexOrThrow("main_number")));
        user.setExtensionNumber(c.getString(c.getColumnIndexOrThrow("extension_number")));
        user.setNameKana(c.getString(c.getColumnIndexOrThrow("s_name_kana")));
        user.setEmail(c.getString(c.getColumnIndexOrThrow("s_email")));
        user.setCloudBranchName(c.getString(c.getColumnIndexOrThrow("s_mot_branch_name")));
        user.setCloudDepartmentName(c.getString(c.getColumnIndexOrThrow("s_mot_bu_name")));
        user.setCloudGroupName(c.getString(c.getColumnIndexOrThrow("s_group_name")));
        user.setCloudKbn(c.getString(c.getColumnIndexOrThrow("s_kbn")));
        user.setCloudExtensionNum(c.getString(c.getColumnIndexOrThrow("s_extension_num")));
        user.setCloudTelno(c.getString(c.getColumnIndexOrThrow("s_mot_telno")));
        user.setCloudMobileTelno(c.getString(c.getColumnIndexOrThrow("s_mot_moblie_telno")));
        user.setRemarks(c.getString(c.getColumnIndexOrThrow("s_remarks")));

        try {
            // Empty strings inside the array are dropped, so ["a", ""] yields contacts [a]. The
            // same rule applies to both group lists below.
            String jsonStr = c.getString(c.getColumnIndexOrThrow("s_contacts"));
            JSONArray jsonArray = new JSONArray(jsonStr);

            List<String> contacts = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String contactId = jsonArray.getString(i);
                if (!TextUtils.isEmpty(contactId)) {
                    contacts.add(contactId);
                }
            }
            user.setContactIds(contacts);

            jsonStr = c.getString(c.getColumnIndexOrThrow("s_subscribed_groups"));
            jsonArray = new JSONArray(jsonStr);

            List<String> subscribedGroups = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String groupId = jsonArray.getString(i);
                if (!TextUtils.isEmpty(groupId)) {
                    subscribedGroups.add(groupId);
                }
            }
            user.setSubscribedGroupIds(subscribedGroups);

            jsonStr = c.getString(c.getColumnIndexOrThrow("s_invited_groups"));
            jsonArray = new JSONArray(jsonStr);

            List<String> invitedGroups = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String groupId = jsonArray.getString(i);
                if (!TextUtils.isEmpty(groupId)) {
                    invitedGroups.add(groupId);
                }
            }
            user.setInvitedGroupIds(invitedGroups);

        } catch (JSONException ex) {
            ex.printStackTrace();
            // Returning null rather than a partial user means callers never see a user with some
            // id lists missing.
            return null;
        }

        return user;
    }

    /**
     * Stores a message count only for a user that already exists and is not deleted; if getUser
     * finds none, nothing is written. Only i_message_count is in values, so the row's other
     * columns stay as they were. The lock is taken after getUser returns, and getUser takes the
     * same lock itself.
     */
    public static void saveUserMessageCount(int accType, String userId, int count) {
        User user = getUser(accType, userId);
        if (user == null) {
            return;
        }
        // The count is set on the loaded user only so it can be read back into values below.
        user.setMessageCount(count);

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        String table = "Users";
        ContentValues values = new ContentValues();

        db.beginTransaction();
        try {
            values.put("i_message_count", user.getMessageCount());

            int updateCnt = db.update(table, values, "i_account_type=? AND s_document_id=?", new String[] {
                    String.valueOf(accType), user.getId()
            });
            if (updateCnt <= 0) {
                db.insert(table, "", values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        }
    }

    /** Group **/

    public static void saveGroupList(int accType, List<Group> groupList) {
        // Upserts each group in one transaction. A null list returns early, null entries are
        // skipped, and an empty list opens and commits an empty transaction. An exception on any
        // group rolls back the batch.
        if (groupList == null) {
            return;
        }

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        String table = "Groups";
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try {
            for (Group group : groupList) {
                if(group==null) continue;

                values.clear();

                values.put("i_account_type", accType);
                values.put("s_document_id", group.getId());
                values.put("s_rev", group.getRev());
                values.put("tm_modified", DorleriaUtils.getCurrentDateTime());

                values.put("s_name", group.getName());
                values.put("s_password", group.getPassword());
                values.put("s_owner_user_id", group.getUserId());
                values.put("s_description", group.getDescription());
                values.put("s_language", group.getLanguage());
                values.put("s_avatar_file_id", group.getAvatarFileId());
                values.put("s_avatar_thumb_file_id", group.getAvatarThumbFileId());
                values.put("i_is_deleted", group.isDeleted() ? 1 : 0);
                values.put("s_category_id", group.getCategoryId());
                values.put("s_category_name", group.getCategoryName());

                    // The expose-only Gson turns the member lists into JSON text. createGroup
                    // reads each invited pair back as an object with toInvite and fromInvite keys,
                    // so the serialized pair must keep those names.
                    Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
                    values.put("s_subscribed_users", gson.toJson(group.getSubscribedUserIds()));
                    values.put("s_invited_users", gson.toJson(group.getInvitedUserIdPairs()));

                // Same account-and-document-id upsert as saveUserList, so saving a group again
                // overwrites its row in place.
                int updateCnt = db.update(table, values, "i_account_type=? AND s_document_id=?", new String[] {
                        String.valueOf(accType), group.getId()
                });
                if (updateCnt <= 0) {
                    db.insert(table, "", values);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        }
    }

    public static void saveGroup(int accType, Group group) {
        if (group == null) {
            return;
        }

        List<Group> groupList = new ArrayList<Group>(1);
        groupList.add(group);
        saveGroupList(accType, groupList);
    }

    /**
     * Soft-deletes a group: the row stays, with i_is_deleted set to 1 and a fresh tm_modified, and
     * then the group's talk history and hide-list entry are removed. An empty id returns at once.
     * An unknown id updates nothing but still runs the talk history cleanup.
     */
    public static void deleteGroup(int accType, String docId) {
        if (TextUtils.isEmpty(docId)) {
            return;
        }

        String table = "Groups";

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        String whereClause = "i_account_type=? AND s_document_id=?";
        String[] whereArgs = new String[] {
                String.valueOf(accType), docId
        };
        // Only the flag and the timestamp change. Name, members and the other fields remain, so
        // getGroupById can still return the group, marked deleted.
        ContentValues cv = new ContentValues(2);
        cv.put("i_is_deleted", 1);
        cv.put("tm_modified", DorleriaUtils.getCurrentDateTime());

        // A single update, so no explicit transaction is opened.
        db.update(table, cv, whereClause, whereArgs);

        }

        // トークリストからも削除する
        deleteTalkHistory(accType, docId);
    }

    /**
     * Returns the first Groups row that matches the given clause, or null. Deleted groups are not
     * filtered here, so callers must check isDeleted themselves. A row whose JSON fails to parse
     * also yields null.
     */
    private static Group getGroup(String whereClause, String[] whereArgs) {
        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getReadableDatabase();

        String table = "Groups";
        String[] columns = null; // all
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Group group = null;
        Cursor c = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy);
        if (c != null) {
            if (c.moveToFirst()) {
                group = createGroup(c);
            }
            c.close();
        }
        return group;

        }
    }

    /**
     * Unlike getGroups, this also returns soft-deleted groups, with isDeleted true.
     * getActivitySummary relies on checking that flag.
     */
    public static Group getGroupById(int accType, String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }

        String whereClause = "i_account_type" + "=? AND " + "s_document_id" + "=?";
        String[] whereArgs = new String[] {
                String.valueOf(accType), groupId
        };
        return getGroup(whereClause, whereArgs);
    }

    /**
     * Same IN-list pattern as getUsers, limited to non-deleted groups and not sorted afterwards.
     * The copied id list is cleared in finally, so the caller's list stays intact. Exceptions are
     * printed and the groups read so far are returned.
     */
    private static List<Group> getGroups(int accType, List<String> groupIdList) {
        List<Group> groupList = new ArrayList<Group>();
        if (groupIdList == null || groupIdList.size() <= 0) {
            return groupList;
        }

        groupIdList = new ArrayList<String>(groupIdList);

        try {
            SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
            synchronized (motchatdb) {

            SQLiteDatabase db = motchatdb.getReadableDatabase();

            StringBuilder sql = new StringBuilder();
            // Example: two ids give i_account_type=? AND i_is_deleted=0 AND s_document_id IN
            // (?,?), with args [accType, id1, id2].
            sql.append("SELECT * FROM ").append("Groups").append(" WHERE ").append("i_account_type").append("=? AND ").append("i_is_deleted").append("=0 AND ").append("s_document_id").append(" IN (");

            String[] args = new String[groupIdList.size() + 1];
            args[0] = String.valueOf(accType);

            int n = 1;
            for (String groupId : groupIdList) {
                sql.append("?,");
                args[n++] = groupId;
            }
            sql.setLength(sql.length() - 1);
            sql.append(")");

            Cursor c = db.rawQuery(sql.toString(), args);
            if (c != null) {
                if (c.moveToFirst()) do {
                    Group group = createGroup(c);
                    if (group != null) {
                        groupList.add(group);
                    }
                } while (c.moveToNext());
                c.close();
            }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            groupIdList.clear();
        }
        return groupList;
    }

    public static List<User> getGroupSubscribedUsers(int accType, Group group) {
        return getUsers(accType, group.getSubscribedUserIds(), false);
    }

    public static List<User> getGroupInvitedUsers(int accType, Group group) {
        return getUsers(accType, group.getInvitedUserIds(), false);
    }

    /**
     * Builds a Group from a full Groups row. Empty JSON columns become empty lists rather than
     * errors. Malformed JSON, or an invited entry without toInvite or fromInvite, makes the method
     * return null.
     */
    private static Group createGroup(Cursor c) {
        Group group = new Group();
        group.setId(c.getString(c.getColumnIndexOrThrow("s_document_id")));
        group.setRev(c.getString(c.getColumnIndexOrThrow("s_rev")));

        group.setName(c.getString(c.getColumnIndexOrThrow("s_name")));
        group.setPassword(c.getString(c.getColumnIndexOrThrow("s_password")));
        group.setUserId(c.getString(c.getColumnIndexOrThrow("s_owner_user_id")));
        group.setDescription(c.getString(c.getColumnIndexOrThrow("s_description")));
        group.setLanguage(c.getString(c.getColumnIndexOrThrow("s_language")));

        group.setAvatarFileId(c.getString(c.getColumnIndexOrThrow("s_avatar_file_id")));
        group.setAvatarThumbFileId(c.getString(c.getColumnIndexOrThrow("s_avatar_thumb_file_id")));

        group.setDeleted(c.getInt(c.getColumnIndexOrThrow("i_is_deleted")) == 1);

        String categoryId = c.getString(c.getColumnIndexOrThrow("s_category_id"));
        String categorysName = c.getString(c.getColumnIndexOrThrow("s_category_name"));
        group.setCategoryId(categoryId);
        group.setCategoryName(categorysName);

        try {
                List<String> subscribedUsers = new ArrayList<String>();

                String jsonStr = c.getString(c.getColumnIndexOrThrow("s_subscribed_users"));
                if (!TextUtils.isEmpty(jsonStr)) {
                    JSONArray jsonArray = new JSONArray(jsonStr);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        String userId = jsonArray.getString(i);
                        // Unlike createUser, empty ids are kept here.
                        subscribedUsers.add(userId);
                    }
                }
                group.setSubscribedUserIds(subscribedUsers);

                List<Group.InvitedUserPair> invitedUsers = new ArrayList<Group.InvitedUserPair>();

                jsonStr = c.getString(c.getColumnIndexOrThrow("s_invited_users"));
                if (!TextUtils.isEmpty(jsonStr)) {
                    JSONArray jsonArray = new JSONArray(jsonStr);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // JSONObject.getString throws when the key is absent, which ends in the
                        // null return below.
                        String toInvite = jsonObject.getString("toInvite");
                        String fromInvite = jsonObject.getString("fromInvite");
                        invitedUsers.add(new Group.InvitedUserPair(toInvite, fromInvite));
                    }
                }
                group.setInvitedUserIdPairs(invitedUsers);

        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        return group;
    }

    /** GroupCategory **/

    public static void saveGroupCategoryList(int accType, List<GroupCategory> categoryList) {
        // Saves categories so that each title is unique within an account: any row with the same
        // title is deleted before the upsert. Example: stored (A, Sales) plus incoming (B, Sales)
        // leaves only B. Incoming (A, Sales) deletes A's row, the update then matches nothing, and
        // A is inserted again. A null list returns; null entries are skipped.
        if (categoryList == null) {
            return;
        }

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        String table = "GroupCategories";
        ContentValues values = new ContentValues(4);
        db.beginTransaction();
        try {
            for (GroupCategory category : categoryList) {
                if(category == null) continue;

                values.clear();
                values.put("i_account_type", accType);
                values.put("s_document_id", category.getId());
                values.put("s_rev", category.getRev());
                values.put("tm_modified", DorleriaUtils.getCurrentDateTime());
                values.put("s_name", category.getTitle());

                // Because this delete runs first, the update below finds a row only when the same
                // id was stored under another title. That is how a renamed category is updated in
                // place.
                db.delete(table, "i_account_type=? AND s_name=?",
                    new String[] { String.valueOf(accType), category.getTitle() });

                int updateCnt = db.update(table, values, "i_account_type=? AND s_document_id=?", new String[] {
                        String.valueOf(accType), category.getId()
                });
                if (updateCnt <= 0) {
                    db.insert(table, "", values);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        }
    }

    /**
     * Returns the first category with this exact title in the account, or null. The type string is
     * fixed to group_category, since saveGroupCategoryList stores no type.
     */
    public static GroupCategory getGroupCategorybyName(int accType, String name) {
        GroupCategory category = null;

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getReadableDatabase();

        String table = "GroupCategories";
        String whereClause = "i_account_type=? AND s_name=?";
        String[] whereArgs = new String[] {
                String.valueOf(accType), name
        };
        Cursor c = db.query(table, null, whereClause, whereArgs, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                category = new GroupCategory(c.getString(c.getColumnIndexOrThrow("s_document_id")),
                        c.getString(c.getColumnIndexOrThrow("s_rev")),
                        "group_category",
                        c.getString(c.getColumnIndexOrThrow("s_name")));
            }
            c.close();
        }

        }
        return category;
    }

    /** ActivitySummary **/

    public static void saveActivitySummary(int accType, ActivitySummary recentStatus) {
        if (recentStatus == null) {
            return;
        }

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        String table = "RecentStatus";
        ContentValues values = new ContentValues();
        values.put("i_account_type", accType);
        values.put("s_document_id", recentStatus.getId());
        values.put("s_rev", recentStatus.getRev());
        values.put("tm_modified", DorleriaUtils.getCurrentDateTime());
        values.put("s_user_id", recentStatus.getUserId());

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        JSONObject recentStatusObj = new JSONObject();

        try {
            // Each activity is filed under one of three keys by its target type: user goes to
            // direct_messages, group to group_posts, and anything else to group_actions.
            // JSONObject.put replaces an existing key, so when two activities share a bucket only
            // the later one is stored.
            for (RecentActivity recentActivity : recentStatus.getRecentActivityList()) {
                    String key = "";
                    if (recentActivity.getTargetType().equals("user")) {
                        key = "direct_messages";
                    } else if (recentActivity.getTargetType().equals("group")) {
                        key = "group_posts";
                    } else {
                        key = "group_actions";
                    }
                    // The activity is serialized with only its exposed fields and then parsed
                    // again, so it nests as an object rather than as an escaped string.
                    recentStatusObj.put(key, new JSONObject(gson.toJson(recentActivity)));

            }

            values.put("s_recent_activity", recentStatusObj.toString());

            // A new document id or revision on an existing user's row is overwritten in place by
            // this update.
            int updateCnt = db.update(table, values, "i_account_type=? AND s_user_id=?", new String[] {
                    String.valueOf(accType), recentStatus.getUserId()
            });
            if (updateCnt <= 0) {
                db.insert(table, "", values);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        }
    }

    /**
     * Reads back the summary written by saveActivitySummary and rebuilds its activities and
     * notifications. Each notification gets the name and avatar of its target from the local Users
     * or Groups table, and activities whose notification count is not positive are dropped.
     * Returns null when no row exists. On malformed JSON, the summary is returned with its
     * activity list left unset.
     */
    public static ActivitySummary getActivitySummary(int accType, String userId) {
        ActivitySummary recentStatus = null;

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getReadableDatabase();

        String table = "RecentStatus";
        String whereClause = "i_account_type=? AND s_user_id=?";
        String[] whereArgs = new String[] {
                String.valueOf(accType), userId
        };
        Cursor c = db.query(table, null, whereClause, whereArgs, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // The document type is fixed to activity_summary, and the user id comes from the
                // argument rather than from the row.
                recentStatus = new ActivitySummary(c.getString(c.getColumnIndexOrThrow("s_document_id")),
                        c.getString(c.getColumnIndexOrThrow("s_rev")),
                        "activity_summary", userId);

                String activityJsonStr = c.getString(c.getColumnIndexOrThrow("s_recent_activity"));
                if (!TextUtils.isEmpty(activityJsonStr)) {

                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();

                    List<RecentActivity> recentActivities = new ArrayList<RecentActivity>();

                    try {
                        JSONObject activityJson = new JSONObject(activityJsonStr);
                        // The keys are only bucket names here; each activity's target type comes
                        // from its own JSON.
                        Iterator<String> it = activityJson.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            JSONObject activity = activityJson.getJSONObject(key);

                            RecentActivity recentActivity = gson.fromJson(activity.toString(), RecentActivity.class);
                            // Notifications are read from the raw JSON one at a time, so each can
                            // be given its target's name and avatar before being attached.
                            if (activity.has("notifications")) {
                                List<Notification> notifications = new ArrayList<Notification>();

                                JSONArray notificationsArray = activity.getJSONArray("notifications");
                                for (int i = 0; i < notificationsArray.length(); i++) {
                                    JSONObject item = notificationsArray.getJSONObject(i);

                                    Notification notification = gson.fromJson(item.toString(), Notification.class);

                                    // The target type comes from the enclosing activity, so every
                                    // notification in it is resolved the same way.
                                    String targetType = recentActivity.getTargetType();

                                    String targetName = null, avatarFileId = null;
                                    if ("user".equals(targetType)) {
                                        // getUser and getGroupById lock on the same helper. The
                                        // current thread already holds it, and the reentrant
                                        // monitor lets them proceed.
                                        User user = getUser(accType, notification.getTargetId());
                                        if (user != null && !user.isDeleted()) {
                                            targetName = user.getName();
                                            avatarFileId = user.getAvatarThumbFileId();
                                            // The thumbnail is preferred; the full avatar is used
                                            // only when no thumbnail id is stored. A missing or
                                            // deleted target leaves both name and avatar null.
                                            if (avatarFileId == null) {
                                                avatarFileId = user.getAvatarFileId();
                                            }
                                        }
                                    } else if ("group".equals(targetType)) {
                                        Group group = getGroupById(accType, notification.getTargetId());
                                        if (group != null && !group.isDeleted()) {
                                            targetName = group.getName();
                                            avatarFileId = group.getAvatarThumbFileId();
                                            if (avatarFileId == null) {
                                                avatarFileId = group.getAvatarFileId();
                                            }
                                        }
                                    }

                                    notification.setTargetName(targetName);
                                    notification.setAvatarFileId(avatarFileId);

                                    // A notification's messages are deserialized one by one and
                                    // attached only when the messages key is present.
                                    if (item.has("messages")) {
                                        List<NotificationMessage> messageList = new ArrayList<NotificationMessage>();
                                        JSONArray messageArray = item.getJSONArray("messages");
                                        for (int n = 0; n < messageArray.length(); n++) {
                                            JSONObject jsonObject = messageArray.getJSONObject(n);

                                            NotificationMessage message = gson.fromJson(jsonObject.toString(), NotificationMessage.class);
                                            messageList.add(message);
                                        }
                                        notification.setMessages(messageList);
                                    }

                                    notifications.add(notification);
                                }
                                recentActivity.setNotifications(notifications);
                            }
                            // Activities with a notification count of zero or below are left out
                            // of the returned list.
                            if (recentActivity.getNotificationCount() > 0) {
                                recentActivities.add(recentActivity);
                            }
                        }
                        recentStatus.setRecentActivityList(recentActivities);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        }
        return recentStatus;
    }

    /** Message **/

    public static void adjustMessageCount(int accType, String targetId) {
        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {
            SQLiteDatabase db = motchatdb.getWritableDatabase();

            // The two args bind, in order, to the account and target placeholders inside the
            // subquery.
            String[] args = new String[] {
                    String.valueOf(accType), targetId
            };
            // 新しい順に10件を残し、それより古いメッセージを削除する
            db.execSQL("DELETE FROM Messages WHERE s_document_id IN (SELECT s_document_id FROM Messages WHERE "
                    + "i_account_type=? AND s_message_target_id=?" + " ORDER BY " + "tm_created"
                    + " desc LIMIT -1 OFFSET " + 10 + ")", args);
        }
    }

    /**
     * Inserts a draft built from message. Unlike saveMessageList it never updates, so each call
     * adds a row. Unknown target or message types return inside the try; endTransaction then ends
     * the transaction without a commit, and nothing is written.
     */
    public static void saveDraftMessage(int accType, Message message) {
        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        db.beginTransaction();
        try {
            String targetType = message.getMessageTargetType();

            String targetId = null;
            String toUserId = null;
            String toUserName = null;

            if ("user".equals(targetType)) {
                toUserId = message.getToUserId();
                toUserName = message.getToUserName();
                // A login user must exist for accType, since its id is read without a check.
                User loginUser = DranoRelApp.getUsersManagement().getLoginUser(accType);

                // Example: with login user U, a message from P to U and one from U to P both get
                // target id P, so both directions are filed under the same conversation.
                if (loginUser.getId().equals(toUserId)) {
                    // （自分宛て）targetIdをmessage.fromUserId
                    targetId = message.getFromUserId();
                } else {
                    targetId = toUserId;
                }
            } else if ("group".equals(targetType)) {
                toUserId = message.getToGroupId();
                toUserName = message.getToGroupName();

                targetId = message.getToGroupId();
            } else {
                // invalid messageTargetType
                return;
            }

            // 添付データ：ID
            String data1 = null;
            // 添付データ：添付データ名など
            String data2 = null;

            // messageTypeでdata1とdata2の意味を切替える
            final String msgType = message.getMessageType();

            // data1 and data2 carry type-specific payloads, which createMessage maps back the same
            // way. Text uses neither.
            if ("text".equals(msgType)) {
                ;
            } else if ("image".equals(msgType)) {
                data1 = message.getImageFileId();
                data2 = message.getImageThumbFileId();
            } else if ("voice".equals(msgType)) {
                data1 = message.getVoiceFileId();
            } else if ("video".equals(msgType)) {
                data1 = message.getVideoFileId();
            } else if ("location".equals(msgType)) {
                data1 = message.getLatitude();
                data2 = message.getLongitude();
            } else if ("emoticon".equals(msgType)) {
                data1 = message.getEmoticonImageUrl();
            } else if ("pdf".equals(msgType)) {
                data1 = message.getPdfFileId();
                data2 = message.getFileName();
            } else if ("excel".equals(msgType)) {
                data1 = message.getExcelFileId();
                data2 = message.getFileName();
            } else if ("word".equals(msgType)) {
                data1 = message.getWordFileId();
                data2 = message.getFileName();
            } else if ("ppt".equals(msgType)) {
                data1 = message.getPptFileId();
                data2 = message.getFileName();
            } else if ("txt".equals(msgType)) {
                data1 = message.getTextFileId();
                data2 = message.getFileName();
            } else {
                return;
            }

            // 下書きの作成・更新日時（秒）
            long now = DorleriaUtils.getCurrentDateTime() / 1000L;
            // Draft times are stored in seconds, so 12,345,678 ms becomes 12,345. A draft without
            // an id is new and gets both created and modified; one with an id only has modified
            // refreshed.
            if (TextUtils.isEmpty(message.getId())) {
                message.setCreated(now);
                message.setModified(now);
            } else {
                message.setModified(now);
            }

            ContentValues values = new ContentValues();

            values.put("i_account_type", accType);
            // For a new draft this id is empty, so drafts cannot be found again by id;
            // deleteDraftMessage matches on tm_modified instead.
            values.put("s_document_id", message.getId());
            values.put("s_rev", message.getRev());
            values.put("tm_modified", DorleriaUtils.getCurrentDateTime());

            values.put("s_message_target_type", message.getMessageTargetType());
            values.put("s_message_target_id", targetId);

            values.put("s_from_user_id", message.getFromUserId());
            values.put("s_from_user_name", message.getFromUserName());

            values.put("s_to_target_id", toUserId);
            values.put("s_to_target_name", toUserName);

            values.put("s_message_type", message.getMessageType());
            values.put("s_body", message.getBody());
            values.put("s_data1", data1);
            values.put("s_data2", data2);

            values.put("tm_created", message.getCreated());
            // This second put replaces the millisecond tm_modified set above. The stored value is
            // therefore the draft's modified time in seconds, which is the value
            // deleteDraftMessage matches.
            values.put("tm_modified", message.getModified());

            db.insert("DraftMessages", "", values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        }
    }

    /**
     * Deletes every draft of the account whose tm_modified equals the message's modified time, and
     * returns whether at least one row was removed. Two drafts saved in the same second share that
     * value and are removed together.
     */
    public static boolean deleteDraftMessage(int accType, Message message) {
        SQLiteOpenHelper motchaDBOpenHelper = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchaDBOpenHelper) {
            SQLiteDatabase db = motchaDBOpenHelper.getWritableDatabase();

            String whereClause = "i_account_type=? AND tm_modified=?";
            String[] whereArgs = new String[] {
                    String.valueOf(accType), String.valueOf(message.getModified())
            };
            int deleted = db.delete("DraftMessages", whereClause, whereArgs);
            return (deleted > 0);
        }
    }

    /**
     * Runs deleteDraftMessage through DorleriaAsyncTask and reports the result to resultListener.
     */
    public static void deleteDraftMessageAsync(int accType, Message message, ResultListener<Boolean> resultListener, Context context) {
        Command<Boolean> command = new DeleteDraftMessage(accType, message);
        new DorleriaAsyncTask<Boolean>(command, resultListener, context, false, false).execute();
    }

    /**
     * Lists the drafts of one conversation, newest created first. Each row goes through
     * createMessage, which also looks up the sender's avatar, and is then flagged as a draft and
     * has its body parsed.
     */
    public static List<Message> getDraftMessages(int accType, String message_target_id) {
        List<Message> messageList = new ArrayList<Message>();

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getReadableDatabase();

        String where = "i_account_type=? AND s_message_target_id=?";
        String[] args = new String[] {
                String.valueOf(accType), message_target_id
        };
        Cursor c = db.query("DraftMessages", null, where, args, null, null, "tm_created desc");
        if (c != null) {
            // A fresh cursor sits before the first row, so moveToNext visits every row and an
            // empty cursor skips the loop.
            while (c.moveToNext()) {
                Message message = createMessage(accType, c, null);
                message.setDraftFlg(true);
                message.parseBody();
                messageList.add(message);
            }

            c.close();
        }

        }
        return messageList;
    }

    // 新規に保存したmessage数を返す
    public static int saveMessageList(int accType, List<Message> messageList) {
        if (messageList == null || messageList.isEmpty()) {
            return 0;
        }

        int resultCount = 0;

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        db.beginTransaction();
        try {
            DranoRelApp.getChatPreferences().getUserId(accType);

            for (Message message : messageList) {
                // user or group
                String targetType = message.getMessageTargetType();

                // 対象Id（toUserIdとtoGroupIdどっちか入ってる）
                String targetId = null;

                // 相手Id
                String toUserId = null;
                String toUserName = null;

                if ("user".equals(targetType)) {
                    toUserId = message.getToUserId();
                    toUserName = message.getToUserName();
                    // A login user must exist for accType; its id decides which party gives the
                    // conversation its id.
                    User loginUser = DranoRelApp.getUsersManagement().getLoginUser(accType);

                    if (loginUser.getId().equals(toUserId)) {
                        // （自分宛て）targetIdをmessage.fromUserId
                        targetId = message.getFromUserId();
                    } else {
                        // （相手宛て）targetIdのみ
                        targetId = toUserId;
                    }
                } else if ("group".equals(targetType)) {
                    // groupの場合はgroupIdを相手Idとする
                    toUserId = message.getToGroupId();
                    toUserName = message.getToGroupName();

                    targetId = message.getToGroupId();
                } else {
                    // invalid messageTargetType
                    continue;
                }

                // 添付データ：ID
                String data1 = null;
                // 添付データ：添付データ名など
                String data2 = null;

                // messageTypeでdata1とdata2の意味を切替える
                final String msgType = message.getMessageType();

                if ("text".equals(msgType)) {
                    ;
                } else if ("image".equals(msgType)) {
                    data1 = message.getImageFileId();
                    data2 = message.getImageThumbFileId();
                } else if ("voice".equals(msgType)) {
                    data1 = message.getVoiceFileId();
                } else if ("video".equals(msgType)) {
                    data1 = message.getVideoFileId();
                } else if ("location".equals(msgType)) {
                    data1 = message.getLatitude();
                    data2 = message.getLongitude();
                } else if ("emoticon".equals(msgType)) {
                    data1 = message.getEmoticonImageUrl();
                } else if ("pdf".equals(msgType)) {
                    data1 = message.getPdfFileId();
                    data2 = message.getFileName();
                } else if ("excel".equals(msgType)) {
                    data1 = message.getExcelFileId();
                    data2 = message.getFileName();
                } else if ("word".equals(msgType)) {
                    data1 = message.getWordFileId();
                    data2 = message.getFileName();
                } else if ("ppt".equals(msgType)) {
                    data1 = message.getPptFileId();
                    data2 = message.getFileName();
                } else if ("txt".equals(msgType)) {
                    data1 = message.getTextFileId();
                    data2 = message.getFileName();
                } else {
                    // 未対応のmessageTypeは保存しない
                    continue;
                }

                // A fresh ContentValues for each message, so no column carries over between rows.
                ContentValues values = new ContentValues();

                values.put("i_account_type", accType);
                values.put("s_document_id", message.getId());
                values.put("s_rev", message.getRev());
                values.put("tm_modified", DorleriaUtils.getCurrentDateTime());

                values.put("s_message_target_type", message.getMessageTargetType());
                // 対象のId（自分宛ての場合もfromUserId）
                values.put("s_message_target_id", targetId);

                values.put("s_from_user_id", message.getFromUserId());
                values.put("s_from_user_name", message.getFromUserName());

                values.put("s_to_target_id", toUserId);
                values.put("s_to_target_name", toUserName);

                values.put("s_message_type", message.getMessageType());
                values.put("s_body", message.getBody());
                values.put("s_data1", data1);
                values.put("s_data2", data2);

                values.put("tm_created", message.getCreated());
                // This put replaces the millisecond tm_modified above with the message's own
                // modified time.
                values.put("tm_modified", message.getModified());

                values.put("i_is_valid", message.isValid() ? 1 : 0);

                values.put("i_is_read", message.isRead() ? 1 : 0);

                values.put("i_is_finished", message.isFinishedFlgOn() ? 1 : 0);

                values.put("s_reply_id", message.getReplyId());

                // Set to the current time on every save, so a message saved again also gets a new
                // download time.
                values.put("tm_downloaded", DorleriaUtils.getCurrentDateTime());

                String tbl = "Messages";
                String[] args = new String[] {
                        String.valueOf(accType), message.getId()
                };
                // Upsert keyed by account and document id, so saving the same message again
                // refreshes its flags and body.
                int updated = db.update(tbl, values, "i_account_type=? AND s_document_id=?", args);
                if (updated <= 0) {
                    // insert returns the new row id, or -1 on failure, so only real inserts are
                    // counted.
                    long insertedId = db.insert(tbl, "", values);
                    if (insertedId > 0) {
                        ++resultCount;
                    }
                }
            }

            // Committed once after the loop. An exception on any message rolls back the batch, and
            // no count is returned.
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        }
        return resultCount;
    }

    /**
     * Single-message form of saveMessageList; the inserted count is discarded.
     */
    public static void saveMessage(int accType, Message message) {
        if (message == null) {
            return;
        }

        List<Message> messageList = new ArrayList<Message>(1);
        messageList.add(message);
        saveMessageList(accType, messageList);
    }

    /**
     * Runs deleteMessage through DorleriaAsyncTask and reports whether a row was removed.
     */
    public static void deleteMessageAsync(int accType, final Message message, ResultListener<Boolean> resultListener, Context context) {
        Command<Boolean> command = new DeleteMessage(accType, message);
        new DorleriaAsyncTask<Boolean>(command, resultListener, context, false, false).execute();
    }

    /**
     * Adapts deleteMessage to the Command interface so it can run on DorleriaAsyncTask.
     */
    private static class DeleteMessage implements Command<Boolean> {
        /**
         * Captured at construction so execute can run later on the task's thread.
         */
        private int mAccType;
        private Message mMessage;

        public DeleteMessage(int accType, Message msg) {
            mAccType = accType;
            mMessage = msg;
        }

        /**
         * Returns true when a row with the message's id was deleted in its account.
         */
        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            return DorleriaDBUtils.deleteMessage(mAccType, mMessage);
        }
    }

    /**
     * Adapts deleteDraftMessage to the Command interface so it can run on DorleriaAsyncTask.
     */
    private static class DeleteDraftMessage implements Command<Boolean> {
        private int mAccType;
        private Message mDraft;

        public DeleteDraftMessage(int accType, Message draft) {
            mAccType = accType;
            mDraft = draft;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            // Returns true when at least one draft with the same modified time was deleted.
            return DorleriaDBUtils.deleteDraftMessage(mAccType, mDraft);
        }
    }

    /**
     * Deletes one stored message by account and document id, and reports whether a row was
     * removed.
     */
    private static boolean deleteMessage(int accType, Message message) {
        SQLiteOpenHelper motchaDBOpenHelper = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchaDBOpenHelper) {
            SQLiteDatabase db = motchaDBOpenHelper.getWritableDatabase();

            String whereClause = "i_account_type=? AND s_document_id=?";
            String[] whereArgs = new String[] {
                    String.valueOf(accType), String.valueOf(message.getId())
            };
            int deleted = db.delete("Messages", whereClause, whereArgs);
            return (deleted > 0);
        }
    }

    // Message 履歴削除
    public static boolean deleteMessages(int accType, String deleteTargetId) {
        SQLiteOpenHelper motchaDBOpenHelper = DranoRelApp.getMotchaDBOpenHelper();

        synchronized (motchaDBOpenHelper) {
            SQLiteDatabase db = motchaDBOpenHelper.getWritableDatabase();

            String whereClause = "i_account_type=? AND s_message_target_id=?";
            String[] whereArgs = new String[] {
                    String.valueOf(accType), deleteTargetId
            };
            int deleted = db.delete("Messages", whereClause, whereArgs);
            return (deleted > 0);
        }

    }

    /**
     * Syncs read flags for a one-to-one chat with userId from two activity summaries. Messages to
     * the login user are first all marked read, and then those that fromToUser reports as unread
     * from userId are set back to 0. Messages from the login user get the same treatment using
     * fromOtherUser. Either summary may be null to skip its half, and both halves commit together.
     */
    public static void setUnreadFlgToUserChatMessages(int accType, String userId, ActivitySummary fromToUser, ActivitySummary fromOtherUser) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // The login user id appears in both passes: as receiver in the first and as sender in the
        // second.
        String loginUserId = DranoRelApp.getChatPreferences().getUserId(accType);

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        db.beginTransaction();
        try {
            // 一旦すべて既読にし、未読として残っているメッセージだけ未読に戻す
            if (fromToUser != null) {
                String[] args = new String[] {
                        String.valueOf(accType), userId, loginUserId
                };
                ContentValues values = new ContentValues();
                values.put("i_is_read", 1);
                // Example: five incoming messages are unread and the summary lists two ids as
                // unread. This update sets all five to 1, and the next one sets those two back to
                // 0.
                db.update("Messages", values, "i_account_type=? AND s_message_target_id=? AND s_to_target_id=? AND " + "i_is_read" + "=0", args);

                // The returned set must not be null, since size() is called on it.
                Set<String> unreadIds = fromToUser.getUnreadMessageIdsFromUser(userId);
                if (unreadIds.size() > 0) {
                    StringBuilder where = new StringBuilder("i_account_type=? AND s_message_target_id=? AND s_to_target_id=? AND ");
                    List<String> argList = new ArrayList<String>();
                    // The three base args are copied first, so the IN placeholders append after
                    // them in the same order.
                    argList.addAll(Arrays.asList(args));
                    where.append("s_document_id IN (");
                    for (String messageId : unreadIds) {
                        where.append("?,");
                        argList.add(messageId);
                    }
                    where.replace(where.length() - 1, where.length(), ")");

                    // Reuses values; this put replaces the earlier 1 with 0.
                    values.put("i_is_read", 0);
                    db.update("Messages", values, where.toString(), argList.toArray(new String[0]));
                }
            }

            if (fromOtherUser != null) {
                String[] args = new String[] {
                        String.valueOf(accType), userId, loginUserId
                };
                ContentValues values = new ContentValues();
                values.put("i_is_read", 1);
                // Outgoing pass: same conversation, but matched on the login user as sender.
                db.update("Messages", values, "i_account_type=? AND s_message_target_id=? AND s_from_user_id=? AND " + "i_is_read" + "=0", args);

                Set<String> unreadIds = fromOtherUser.getUnreadMessageIdsFromUser(loginUserId);
                if (unreadIds.size() > 0) {
                    StringBuilder where = new StringBuilder("i_account_type=? AND s_message_target_id=? AND s_from_user_id=? AND ");
                    List<String> argList = new ArrayList<String>();
                    argList.addAll(Arrays.asList(args));
                    where.append("s_document_id IN (");
                    for (String messageId : unreadIds) {
                        where.append("?,");
                        argList.add(messageId);
                    }
                    where.replace(where.length() - 1, where.length(), ")");

                    values.put("i_is_read", 0);
                    db.update("Messages", values, where.toString(), argList.toArray(new String[0]));
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        }
    }

    /**
     * Marks every unread message of a group conversation as read; nothing is set back to unread
     * here.
     */
    public static void setUnreadFlgToGroupChatMessages(int accType, String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }

        DranoRelApp.getChatPreferences().getUserId(accType);

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        db.beginTransaction();
        try {
            String tbl = "Messages";
            String[] args = new String[] {
                    String.valueOf(accType), groupId
            };

            ContentValues values = new ContentValues();
            values.put("i_is_read", 1);

            db.update(tbl, values, "i_account_type=? AND s_message_target_id=? AND i_is_read=0", args);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        }
    }

    /**
     * Returns the first message with this document id in the account, or null. The group is handed
     * to createMessage for setServiceRequestType.
     */
    public static Message getMessage(int accType, String docId, Group group) {
        Message message = null;

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getReadableDatabase();

        String tbl = "Messages";
        String[] columns = null; // all
        String where = "i_account_type=? AND s_document_id=?";
        String[] args = new String[] {
                String.valueOf(accType), docId
        };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;
        Cursor c = db.query(tbl, columns, where, args, groupBy, having, orderBy, limit);
        if (c != null) {
            if (c.moveToNext()) {
                message = createMessage(accType, c, group);
            }
            c.close();
        }

        }
        return message;
    }

    /**
     * Counts a conversation's messages by querying every matching row and reading the cursor's row
     * count.
     */
    public static int getMessageCount(int accType, String targetId) {
        int messageCount = 0;

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getReadableDatabase();

        String tbl = "Messages";
        String[] columns = null; // all
        String where = "i_account_type=? AND s_message_target_id=?";
        String[] args = new String[] {
                String.valueOf(accType), targetId
        };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor c = db.query(tbl, columns, where, args, groupBy, having, orderBy);
        if (c != null) {
            messageCount = c.getCount();
            c.close();
        }

        }
        return messageCount;
    }

    /**
     * Loads a conversation newest first, with bodies parsed. A group is looked up only when
     * accType is 1 and groupFlg is false; otherwise null goes to createMessage. The lookup runs
     * before this method takes the lock, because getGroupById locks on its own.
     */
    public static List<Message> getMessages(int accType, String message_target_id, boolean groupFlg) {
        List<Message> messageList = new ArrayList<Message>();

        Group group = null;
        if (accType == 1 && !groupFlg) {
            group = getGroupById(accType, message_target_id);
        }

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getReadableDatabase();

        String tbl = "Messages";
        String[] columns = null; // all
        String where = "i_account_type=? AND s_message_target_id=?";
        String[] args = new String[] {
                String.valueOf(accType), message_target_id
        };
        String groupBy = null;
        String having = null;
        String orderBy = "tm_created desc";
        Cursor c = db.query(tbl, columns, where, args, groupBy, having, orderBy);
        if (c != null) {
            while (c.moveToNext()) {
                Message message = createMessage(accType, c, group);
                message.parseBody();
                messageList.add(message);
            }

            c.close();
        }

        }
        return messageList;
    }

    /**
     * Finds messages whose sender name contains query, or text messages whose body contains it,
     * newest first. An empty target id searches every conversation of the account. Example: query
     * abc binds %abc% to both LIKE terms; a % or _ inside query acts as a wildcard. Bodies are not
     * parsed here, unlike getMessages.
     */
    public static List<Message> searchMessages(int accType, String message_target_id, String query, Group group) {
        List<Message> messageList = new ArrayList<Message>();

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {
            SQLiteDatabase db = motchatdb.getReadableDatabase();

            StringBuilder sb = new StringBuilder();
            List<String> argList = new ArrayList<String>();

            sb.append("i_account_type=? AND ");
            argList.add(String.valueOf(accType));

            if (!TextUtils.isEmpty(message_target_id)) {
                sb.append("s_message_target_id=? AND ");
                argList.add(message_target_id);
            }

            sb.append("(s_from_user_name LIKE ? OR (s_message_type=? AND s_body LIKE ? ))");
            argList.add("%" + query + "%");
            argList.add("text");
            argList.add("%" + query + "%");

            String tbl = "Messages";
            String[] columns = null; // all
            String where = sb.toString();
            String[] args = argList.toArray(new String[] {});
            String groupBy = null;
            String having = null;
            String orderBy = "tm_created desc";
            String limit = null;
            Cursor c = db.query(tbl, columns, where, args, groupBy, having, orderBy, limit);
            if (c != null) {
                while (c.moveToNext()) {
                    Message message = createMessage(accType, c, group);
                    messageList.add(message);
                }

                c.close();
            }
        }
        return messageList;

    }

    /**
     * Rebuilds a Message from a Messages or DraftMessages row. Required columns use
     * getColumnIndexOrThrow. Optional ones use getColumnIndex, which returns -1 when the cursor
     * lacks the column, so drafts and stored messages share this code. The data1 and data2 mapping
     * mirrors the save methods.
     */
    private static Message createMessage(int accType, Cursor c, Group group) {
        Message message = new Message();
        final String msgType = c.getString(c.getColumnIndexOrThrow("s_message_type"));

        int index = c.getColumnIndex("s_document_id");
        if (index > -1) {
            message.setId(c.getString(index));
        }

        index = c.getColumnIndex("s_rev");
        if (index > -1) {
            message.setRev(c.getString(index));
        }

        message.setType("message");
        message.setMessageType(msgType);
        message.setMessageTargetType(c.getString(c.getColumnIndexOrThrow("s_message_target_type")));
        message.setBody(c.getString(c.getColumnIndexOrThrow("s_body")));

        // Both payload columns are read for every type; text and unknown types leave them unused.
        String data1 = c.getString(c.getColumnIndexOrThrow("s_data1"));
        String data2 = c.getString(c.getColumnIndexOrThrow("s_data2"));

        if ("image".equals(msgType)) {
            message.setImageFileId(data1);
            message.setImageThumbFileId(data2);
        } else if ("voice".equals(msgType)) {
            message.setVoiceFileId(data1);
        } else if ("video".equals(msgType)) {
            message.setVideoFileId(data1);
        } else if ("location".equals(msgType)) {
            message.setLatitude(data1);
            message.setLongitude(data2);
        } else if ("emoticon".equals(msgType)) {
            message.setEmoticonImageUrl(data1);
        } else if ("pdf".equals(msgType)) {
            message.setPdfFileId(data1);
            message.setFileName(data2);
        } else if ("excel".equals(msgType)) {
            message.setExcelFileId(data1);
            message.setFileName(data2);
        } else if ("word".equals(msgType)) {
            message.setWordFileId(data1);
            message.setFileName(data2);
        } else if ("ppt".equals(msgType)) {
            message.setPptFileId(data1);
            message.setFileName(data2);
        } else if ("txt".equals(msgType)) {
            message.setTextFileId(data1);
            message.setFileName(data2);
        }

        message.setFromUserId(c.getString(c.getColumnIndexOrThrow("s_from_user_id")));
        message.setFromUserName(c.getString(c.getColumnIndexOrThrow("s_from_user_name")));

        final String targetType = c.getString(c.getColumnIndexOrThrow("s_message_target_type"));
        message.setMessageTargetType(targetType);
        // Any target type other than user is treated as a group here.
        if ("user".equals(targetType)) {
            message.setToUserId(c.getString(c.getColumnIndexOrThrow("s_to_target_id")));
            message.setToUserName(c.getString(c.getColumnIndexOrThrow("s_to_target_name")));
        } else {
            message.setToGroupId(c.getString(c.getColumnIndexOrThrow("s_to_target_id")));
            message.setToGroupName(c.getString(c.getColumnIndexOrThrow("s_to_target_name")));
        }

        message.setCreated(c.getLong(c.getColumnIndexOrThrow("tm_created")));

        index = c.getColumnIndex("tm_modified");
        if (index > -1) {
            message.setModified(c.getLong(index));
        }

        index = c.getColumnIndex("tm_downloaded");
        if (index > -1) {
            message.setDownloaded(c.getLong(index));
        }

        index = c.getColumnIndex("i_is_valid");
        if (index > -1) {
            message.setValid(c.getInt(index) == 1);
        }

        index = c.getColumnIndex("i_is_read");
        if (index > -1) {
            message.setReadFlg(c.getInt(index) == 1);
        }

        index = c.getColumnIndex("i_is_finished");
        if (index > -1) {
            message.setFinishedFlg(c.getInt(index) == 1);
        }

        index = c.getColumnIndex("s_reply_id");
        if (index > -1) {
            message.setReplyId(c.getString(index));
        }

        // The avatar comes from a non-deleted local sender, whose thumbnail id is also passed to
        // CouchDB.saveToMemCache. When no such user exists, the id cached by
        // CouchDB.getFromMemCache is used, and it may be null.
        String avatarFileId = null;
        User user = getUser(accType, message.getFromUserId());
        if (user != null) {
            // thumbから取得
            avatarFileId = user.getAvatarThumbFileId();
            CouchDB.saveToMemCache(user.getId(), avatarFileId);
        } else {
            // メモリキャッシュから取得
            avatarFileId = CouchDB.getFromMemCache(message.getFromUserId());
        }
        message.setUserAvatarFileId(avatarFileId);

        // Called for every row, with group possibly null.
        message.setServiceRequestType(accType, group);

        return message;
    }

    /** Emoticon **/

    public static void saveEmoticons(int accType, EmoticonGroup group, List<Emoticon> emoticons) {
        if (emoticons == null) {
            return;
        }

        SQLiteOpenHelper motchadb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchadb) {
            SQLiteDatabase db = motchadb.getWritableDatabase();

            String table = "Emoticons";
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // One timestamp for the whole batch, so every emoticon saved in a call shares
            // tm_updated.
            long updated = System.currentTimeMillis();
            // Resolved before the loop. group must not be null, and an unknown group gives -1,
            // which is stored as the group id.
            int groupId = getEmoticonGroupId(accType, group);
            try {
                for (Emoticon emoticon : emoticons) {
                    if (emoticon == null) {
                        continue;
                    }

                    values.clear();
                    values.put("i_account_type", accType);
                    values.put("s_document_id", emoticon.getId());
                    values.put("s_rev", emoticon.getRev());
                    values.put("tm_modified", DorleriaUtils.getCurrentDateTime());
                    values.put("s_identifier", emoticon.getIdentifier());
                    values.put("i_group_id", groupId);
                    values.put("tm_updated", updated);

                    int updateCount = db.update(table, values, "i_account_type=? AND s_document_id=?", new String[] {
                            String.valueOf(accType), emoticon.getId()
                    });
                    if (updateCount <= 0) {
                        db.insert(table, "", values);
                    }

                    // The download runs while the lock is held, so other database callers wait for
                    // it.
                    emoticon.downloadImageFile(accType);
                }

                db.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the first non-deleted emoticon with this identifier, with its image data loaded, or
     * null. In SQL, i_deleted!=1 is not true for NULL, so rows whose flag is NULL do not match.
     */
    public static Emoticon getEmoticonByIdentifier(int accType, String identifier) {
        Emoticon emoticon = null;

        SQLiteOpenHelper motchaDBOpenHelper = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchaDBOpenHelper) {
            SQLiteDatabase db = motchaDBOpenHelper.getReadableDatabase();

            Cursor c = db.query("Emoticons", null, "i_account_type=? AND s_identifier=? AND i_deleted!=1", new String[] {
                    String.valueOf(accType), identifier
            }, null, null, null);

            if (c != null) {
                if (c.moveToNext()) {
                    emoticon = new Emoticon(c);
                    emoticon.setImageData(accType);
                }
                c.close();
            }
        }

        return emoticon;
    }

    /**
     * 全てのEmoticonを取得します。<br>
     * グループで絞込みたい場合、{@link #getGroupEmoticons(int, EmoticonGroup)}を呼び出してください。
     */
    public static List<Emoticon> getAllEmoticons(int accType) {
        return getGroupEmoticons(accType, null);
    }

    /**
     * 特定グループ のEmoticonリストを取得します。nullの場合、全てのEmoticonを取得します。
     */
    public static List<Emoticon> getGroupEmoticons(int accType, EmoticonGroup group) {
        List<Emoticon> emoticons = new ArrayList<Emoticon>();

        SQLiteOpenHelper motchaDBOpenHelper = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchaDBOpenHelper) {
            SQLiteDatabase db = motchaDBOpenHelper.getReadableDatabase();

            StringBuilder sb = new StringBuilder();
            List<String> argList = new ArrayList<String>();

            sb.append("i_account_type" + "=? AND ");
            argList.add(String.valueOf(accType));

            // Same NULL rule as in getEmoticonByIdentifier: only rows with a non-null flag other
            // than 1 are returned.
            sb.append("i_deleted" + "!=1");

            // IDが負のグループは空リストを返す
            if (group != null) {
                if (group.getId() < 0) {
                    return emoticons;
                }

                // The group's getId value is matched against i_group_id, the column saveEmoticons
                // fills from getEmoticonGroupId.
                sb.append(" AND i_group_id=?");
                argList.add(String.valueOf(group.getId()));
            }

            // Sorted by identifier, and each emoticon loads its image data before it is added.
            Cursor c = db.query("Emoticons", null, sb.toString(), argList.toArray(new String[] {}), null, null, "s_identifier");
            if (c != null) {
                while (c.moveToNext()) {
                    Emoticon emoticon = new Emoticon(c);
                    emoticon.setImageData(accType);
                    emoticons.add(emoticon);
                }
                c.close();
            }
        }
        return emoticons;
    }

    /**
     * Returns the _id of the EmoticonGroups row with the matching identifier in the account, or -1
     * when none exists. group must not be null.
     */
    public static int getEmoticonGroupId(int accType, EmoticonGroup group) {
        int groupId = -1;

        SQLiteOpenHelper motchadb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchadb) {
            SQLiteDatabase db = motchadb.getReadableDatabase();

            String table = "EmoticonGroups";
            String[] cols = new String[] {
                    "_id"
            };

            // "mikumo"は"asou"のグループとして扱う
            String[] args = null;
            if ("mikumo".equals(group.getIdentifier())) {
                args = new String[] {
                        String.valueOf(accType), "asou"
                };
            } else {
                args = new String[] {
                        String.valueOf(accType), group.getIdentifier()
                };
            }
            Cursor c = db.query(table, cols, "i_account_type=? AND s_identifier=?", args, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    groupId = c.getInt(0);
                }
                c.close();
            }
        }
        return groupId;
    }

    /**
     * Upserts emoticon groups by identifier and downloads their images while holding the lock. An
     * exception on any group is printed and rolls back all of them. groups must not be null.
     */
    public static void saveEmoticonGroups(int accType, List<EmoticonGroup> groups) {
        SQLiteOpenHelper motchadb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchadb) {
            SQLiteDatabase db = motchadb.getWritableDatabase();

            String table = "EmoticonGroups";
            db.beginTransaction();

            ContentValues values = new ContentValues();
            try {
                for (EmoticonGroup group : groups) {
                    values.clear();
                    values.put("i_account_type", accType);
                    values.put("s_identifier", group.getIdentifier());
                    // Icon ids are put only when non-empty, so an update with empty ids keeps the
                    // stored ones.
                    if (!TextUtils.isEmpty(group.getActiveIconId())) {
                        values.put("s_icon_id_on", group.getActiveIconId());
                    }
                    if (!TextUtils.isEmpty(group.getInactiveIconId())) {
                        values.put("s_icon_id_off", group.getInactiveIconId());
                    }

                    int updateCount = db.update(table, values, "i_account_type=? AND s_identifier=?", new String[] {
                            String.valueOf(accType), group.getIdentifier()
                    });
                    if (updateCount <= 0) {
                        db.insert(table, "", values);
                    }

                    // Images are downloaded after each row is written and before the batch
                    // commits.
                    group.downloadImageFiles(accType);
                }

                db.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static List<EmoticonGroup> getEmoticonGroups(int accType) {
        List<EmoticonGroup> groups = new ArrayList<EmoticonGroup>();
        SQLiteOpenHelper motchaDBOpenHelper = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchaDBOpenHelper) {
            SQLiteDatabase db = motchaDBOpenHelper.getReadableDatabase();

            Cursor c = db.query("EmoticonGroups", null, "i_account_type=?", new String[] {
                    String.valueOf(accType)
            }, null, null, "s_identifier");

            if (c != null) {
                while (c.moveToNext()) {
                    EmoticonGroup group = new EmoticonGroup(c);
                    group.setImageDatas(accType);
                    groups.add(group);
                }
                c.close();
            }
        }
        return groups;
    }

    /** FaxCoverLetter **/

    public static void saveCoverLetters(List<FaxCoverLetter> coverLetters) {

        SQLiteOpenHelper motchadb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchadb) {
            SQLiteDatabase db = motchadb.getWritableDatabase();

            String table = "FaxCoverLetters";
            db.beginTransaction();
            // The delete runs inside the transaction, so a failure while inserting brings back the
            // previous letters.
            db.delete(table, null, null);
            // values is reused without clear(); each letter overwrites the same three keys, so
            // nothing carries over.
            ContentValues values = new ContentValues();
            try {
                for (FaxCoverLetter coverLetter : coverLetters) {
                    values.put("s_fileno", coverLetter.getFileNo());
                    values.put("s_filename", coverLetter.getFileName());
                    values.put("s_filepath", coverLetter.getFilePath());
                    db.insert(table, "", values);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                coverLetters.clear();
            }
        }
    }

    /**
     * Returns the stored cover letters ordered by file number, keeping only those with a two-digit
     * number and a non-empty path.
     */
    public static List<FaxCoverLetter> getCoverLetters() {
        List<FaxCoverLetter> letters = new ArrayList<FaxCoverLetter>();

        SQLiteOpenHelper motchadb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchadb) {
            SQLiteDatabase db = motchadb.getWritableDatabase();
            db.beginTransaction();
            try {
                String table = "FaxCoverLetters";
                // s_fileno is ordered as text; for two-digit strings this matches numeric order.
                Cursor c = db.query(table, null, null, null, null, null, "s_fileno");

                if (c != null) {
                    while (c.moveToNext()) {
                        String fileNo = c.getString(c.getColumnIndexOrThrow("s_fileno"));
                        String fileName = c.getString(c.getColumnIndexOrThrow("s_filename"));
                        String filePath = c.getString(c.getColumnIndexOrThrow("s_filepath"));

                        // Example: 05 and 12 pass; 5, 100 and 1a are skipped.
                        if (!fileNo.matches("\\d{2}")) {
                            // 2桁の番号以外は対象外
                            continue;
                        }
                        if (TextUtils.isEmpty(filePath)) {
                            continue;
                        }

                        FaxCoverLetter coverLetter = new FaxCoverLetter(fileNo, fileName, filePath);
                        letters.add(coverLetter);
                    }
                    c.close();
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        return letters;
    }

    /** TalkHistory **/

    public static void saveTalkHistory(TalkHistory talkHistory) {
        List<TalkHistory> talkHistorys = new ArrayList<TalkHistory>(1);
        talkHistorys.add(talkHistory);
        saveTalkHistoryList(talkHistorys);
    }

    /**
     * Upserts talk history rows in one transaction, each keyed by its own account type and target
     * id. An entry is skipped when the stored row is strictly newer, and equal timestamps
     * overwrite. Example: with 200 stored, an incoming 150 is skipped and an incoming 200 or 250
     * is written. Null entries are skipped.
     */
    public static void saveTalkHistoryList(List<TalkHistory> talkHistoryList) {
        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        String table = "TalkHistory";
        db.beginTransaction();
        try {
            for (TalkHistory talkHistory : talkHistoryList) {
                if(talkHistory == null){
                   continue;
                }

            // getTalkHistory runs on this thread under the lock already held, and its own begin
            // and end calls nest inside this transaction.
            TalkHistory history = getTalkHistory(talkHistory.getAccType(),talkHistory.getTargetId());

            // 保存済みの方が新しければ保存しない
            if (history != null && history.getCreated() > talkHistory.getCreated()) {
                continue;
            }

                ContentValues values = new ContentValues();
                values.put("s_document_id", talkHistory.getTargetId());
                values.put("i_account_type", talkHistory.getAccType());
                values.put("s_message_type", talkHistory.getMessageType());
                values.put("s_lastmessage", talkHistory.getLastMessage());
                values.put("tm_created", talkHistory.getCreated());
                values.put("i_unread", talkHistory.getUnreadCnt());

                // The same account and target id used for the lookup above key the update, so the
                // compared row is the one replaced.
                int updated = db.update(table, values, "i_account_type=? AND s_document_id=?", new String[] {
                        String.valueOf(talkHistory.getAccType()), talkHistory.getTargetId()
                });

            if (updated <= 0) {
                db.insert(table, "", values);
            }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        }
    }

    // 個人のトーク履歴削除
    public static void deleteTalkHistory(int accType, String deleteTargetId) {
        // TalkHistory rows with this id are removed for accType only. The hide-list cleanup below
        // is scoped to accType as well.
        String[] args = new String[] {
                String.valueOf(accType), deleteTargetId
        };

        // Only the TalkHistory delete runs under the lock here. The hide-list delete below locks
        // on its own, and the unread count is refreshed last, after both deletes.
        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {
            SQLiteDatabase db = motchatdb.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("TalkHistory", "i_account_type=? AND s_document_id=?", args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // 非表示リストからも削除する
        deleteTalkHide(deleteTargetId, accType);
        // 未読数を更新する
        DorleriaUtils.updateUnreadCnt(accType);
    }

    /**
     * Clears all talk history and then the hide list of one account, each in its own transaction.
     * A failure in the second leaves the first already committed.
     */
    public static void clearTalkHistory(int accType) {
        String[] args = new String[] {
                String.valueOf(accType)
        };

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {
            SQLiteDatabase db = motchatdb.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("TalkHistory", "i_account_type=?", args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        }

        // 非表示リストもクリアする
        clearTalkHideList(accType);
    }

    /**
     * Returns the account's talk history ordered by tm_created ascending, oldest first.
     */
    public static List<TalkHistory> getTalkHistoryList(int accType) {
        List<TalkHistory> talkHistoryList = new ArrayList<TalkHistory>();

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getReadableDatabase();

        db.beginTransaction();
        try {

            String table = "TalkHistory";
            Cursor c = db.query(table, null, "i_account_type=?", new String[] {
                    String.valueOf(accType)
            }, null, null, "tm_created");
            if (c != null) {
                while (c.moveToNext()) {
                    String targetId = c.getString(c.getColumnIndexOrThrow("s_document_id"));
                    String messageType = c.getString(c.getColumnIndexOrThrow("s_message_type"));
                    String lastMessage = c.getString(c.getColumnIndexOrThrow("s_lastmessage"));
                    Long created = c.getLong(c.getColumnIndexOrThrow("tm_created"));
                    int unread = c.getInt(c.getColumnIndexOrThrow("i_unread"));

                    TalkHistory history = new TalkHistory(accType, targetId, messageType, lastMessage, created, unread);
                    talkHistoryList.add(history);
                }

                c.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        }
        return talkHistoryList;
    }

    /**
     * Returns the talk history row for one target, or null for an empty id or no match. If several
     * rows match, the loop keeps the last, which is the newest by tm_created.
     */
    public static TalkHistory getTalkHistory(int accType, String targetId) {
        TalkHistory talkHistory = null;

    	if (TextUtils.isEmpty(targetId)) {
    		return null;
    	}

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getReadableDatabase();

        db.beginTransaction();
        try {

            String table = "TalkHistory";
            Cursor c = db.query(table, null, "i_account_type=? AND s_document_id=?", new String[] {
                    String.valueOf(accType), targetId
            }, null, null, "tm_created");
            if (c != null) {
                while (c.moveToNext()) {
                    String messageType = c.getString(c.getColumnIndexOrThrow("s_message_type"));
                    String lastMessage = c.getString(c.getColumnIndexOrThrow("s_lastmessage"));
                    Long created = c.getLong(c.getColumnIndexOrThrow("tm_created"));
                    int unread = c.getInt(c.getColumnIndexOrThrow("i_unread"));

                    talkHistory = new TalkHistory(accType, targetId, messageType, lastMessage, created, unread);
                }

                c.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        }
        return talkHistory;
    }

    /**
     * Upserts a hide entry keyed by the entry's own account type and target id. The accType
     * parameter is used only for the unread count refresh afterwards.
     */
    public static void saveTalkHide(int accType, TalkHideList talkHideList) {

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        String table = "TalkHideList";
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            values.put("s_user_id", talkHideList.getTargetId());
            values.put("tm_lastupdate", talkHideList.getLastUpdate());
            values.put("i_account_type", talkHideList.getAccType());

            int updated = db.update(table, values, "i_account_type=? AND s_user_id=?", new String[] {
                    String.valueOf(talkHideList.getAccType()), talkHideList.getTargetId()
            });

            if (updated <= 0) {
                db.insert(table, "", values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        }
        // Runs after the row is committed and the lock released.
        DorleriaUtils.updateUnreadCnt(accType);
    }

    /**
     * Returns the account's hide entries ordered by s_user_id.
     */
    public static List<TalkHideList> getTalkHideList(int accType) {
        List<TalkHideList> talkHideLists = new ArrayList<TalkHideList>();

        SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchatdb) {

        SQLiteDatabase db = motchatdb.getWritableDatabase();

        db.beginTransaction();
        try {

            String table = "TalkHideList";
            Cursor c = db.query(table, null, "i_account_type=?", new String[] {
                    String.valueOf(accType)
            }, null, null, "s_user_id");
            if (c != null) {
                while (c.moveToNext()) {
                    String targetId = c.getString(c.getColumnIndexOrThrow("s_user_id"));
                    Long lastUpdate = c.getLong(c.getColumnIndexOrThrow("tm_lastupdate"));
                    TalkHideList hideList = new TalkHideList(accType, targetId, lastUpdate);
                    talkHideLists.add(hideList);
                }

                c.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        }
        return talkHideLists;
    }

    /**
     * Takes the target id first and the account type second, the reverse of most methods here.
     */
    public static void deleteTalkHide(String targetId, int accType) {
        String[] args = new String[] {
                String.valueOf(accType), targetId
        };

        SQLiteOpenHelper motchaDBOpenHelper = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (motchaDBOpenHelper) {
            SQLiteDatabase db = motchaDBOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("TalkHideList", "i_account_type=? AND s_user_id=?", args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    // 履歴をクリアする場合に使用する
    private static void clearTalkHideList(int accType) {
        String[] args = new String[] {
                String.valueOf(accType)
        };

        SQLiteOpenHelper dorleriaDBOpenHelper = DranoRelApp.getMotchaDBOpenHelper();
        synchronized (dorleriaDBOpenHelper) {
            SQLiteDatabase db = dorleriaDBOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("TalkHideList", "i_account_type=?", args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Tracks approval messages that are marked finished. All three methods fix the account type at
     * 1.
     */
    public static class ApprovalMessages {

        /**
         * Upserts a finished flag of 1 for the message's id; only the account type, the id and the
         * flag are written.
         */
        public static void setActionFinished(Message message) {
            int acctype = 1;
            String id = message.getId();

            SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
            synchronized (motchatdb) {
                SQLiteDatabase db = motchatdb.getWritableDatabase();
                String table = "ApprovalMessages";
                db.beginTransaction();
                ContentValues values = new ContentValues();
                try {
                    values.put("i_account_type", acctype);
                    values.put("s_document_id", id);
                    values.put("i_is_finished", 1);

                    int updateCount = db.update(table, values, "i_account_type=? AND s_document_id=?", new String[] {
                            String.valueOf(acctype), id
                    });
                    if (updateCount <= 0) {
                        db.insert(table, "", values);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }

        /**
         * Returns the ids of all finished approval messages, skipping empty ids; the Set drops
         * duplicates.
         */
        public static Set<String> getFinishedMessageIds() {
            int accType = 1;
            Set<String> messageIds = new HashSet<String>();

            SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
            synchronized (motchatdb) {
                SQLiteDatabase db = motchatdb.getReadableDatabase();
                db.beginTransaction();
                try {
                    String table = "ApprovalMessages";
                    Cursor c = db.query(table, null, "i_account_type=? AND i_is_finished=?", new String[] {
                            String.valueOf(accType), "1"
                    }, null, null, null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            String messageId = c.getString(c.getColumnIndexOrThrow("s_document_id"));
                            if (!TextUtils.isEmpty(messageId)) {
                                messageIds.add(messageId);
                            }
                        }
                        c.close();
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            return messageIds;
        }

        /**
         * Runs on a plain background thread with no completion callback. Each id costs one CouchDB
         * lookup before any local delete; a failed lookup ends the run and nothing is deleted.
         */
        public static void removeDeletedMessageIdsAsync() {
            Thread t = new Thread() {
                @Override
                public void run() {
                    int accType = 1;

                    // The finished ids are read under the lock, and the CouchDB lookups then run
                    // with the lock released, so other database callers are not held up by them.
                    Set<String> messageIds = getFinishedMessageIds();
                    List<String> missingIdList = new ArrayList<String>();
                    for (String messageId : messageIds) {
                        try {
                            Message msg = CouchDB.findMessageById(accType, messageId);
                            // A null result means CouchDB no longer has the message, so its local
                            // row is queued for removal.
                            if (msg == null) {
                                missingIdList.add(messageId);
                            }
                        } catch (Exception ex) {
                            LogUtils.put("CHAT", "findMessage(" + messageId + ") failed: " + ex);
                            return;
                        }
                    }

                    // When nothing is missing, there is no write and no lock.
                    if (missingIdList.isEmpty()) {
                        return;
                    }

                    StringBuilder selection = new StringBuilder();
                    String[] selectionArgs = new String[missingIdList.size() + 1];
                    selectionArgs[0] = String.valueOf(accType);
                    for (int i = 0; i < missingIdList.size(); i++) {
                        selection.append("?,");
                        selectionArgs[i + 1] = missingIdList.get(i);
                    }
                    selection.setLength(selection.length() - 1);

                    // Example: two missing ids give i_account_type=? AND s_document_id IN (?,?),
                    // with args [1, id1, id2].
                    final String whereClause = "i_account_type=? AND s_document_id IN (" + selection.toString() + ")";

                    SQLiteOpenHelper motchatdb = DranoRelApp.getMotchaDBOpenHelper();
                    synchronized (motchatdb) {
                        SQLiteDatabase db = motchatdb.getWritableDatabase();
                        db.beginTransaction();
                        try {
                            db.delete("ApprovalMessages", whereClause, selectionArgs);
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                }
            };
            t.start();
        }
    }
}
