/*
 * All members are static and share one Gson instance, so nothing is kept between calls except what
 * the login parsers write out. Each list parser unwraps the view with rows() and hands every row
 * to the matching single-object parser, dropping rows that parse to null; the user, group and
 * message parsers return null when the object is null or has no "_id". Gson fills the @Expose
 * fields first and the id lists are set afterwards, so a new list field needs its own setter call
 * here. Both login parsers end in storeLoginUser, which writes the same user to preferences, the
 * in-memory users management and the local database.
 */
package jp.dorleria.couchdb;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.dorleria.couchdb.model.ActivitySummary;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.couchdb.model.Emoticon;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.GroupCategory;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.Notification;
import jp.dorleria.couchdb.model.NotificationMessage;
import jp.dorleria.couchdb.model.RecentActivity;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.Const;
import jp.dranorel.DranoRelApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the chat server's JSON replies into model objects. A list reply is a CouchDB view:
 * {"rows": [{"value": {...}}, ...]} (a row without "value" is the object itself); a single
 * object comes without the row wrapper. Lists of ids a user or group holds (contacts, groups,
 * subscribed users, invitations) are read here, the other fields through Gson (@Expose).
 */
public class CouchDBHelper {

    private static final Gson sGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Reads a login reply; on success the user it carries becomes the login user of accType, and
     * its id and token are stored.
     */
    public static AuthResult getAuthResult(int accType, JSONObject json) throws JSONException {
        AuthResult result = new AuthResult(json);
        // Nothing is stored when the login failed or the reply carries no user, so an earlier
        // login user of accType stays in place.
        if (result.isSuccess() && json != null && json.has(Const.USER)) {
            // getJSONObject throws JSONException when the user entry is not an object, which
            // aborts the call before anything is stored.
            User user = parseSingleUserObjectWithoutRowParam(json.getJSONObject(Const.USER));
            storeLoginUser(accType, user, result.getToken());
        }
        return result;
    }

    /**
     * The user in a PBX login reply (addExtensionNoUser); it becomes the login user of account 0.
     */
    public static User parseUserObjectFromPbxResultJson(JSONObject json) throws JSONException {
        // optJSONObject gives null for a missing or non-object user; the parser then returns null,
        // storeLoginUser does nothing and null is returned. A missing token leaves the stored
        // token unchanged.
        User user = parseSingleUserObjectWithoutRowParam(json.optJSONObject(Const.USER));
        storeLoginUser(0, user, json.optString(Const.TOKEN, null));
        return user;
    }

    /**
     * Writes in a fixed order: preferences (id, name, token), then the users management, then the
     * local database; a null token skips only the token write, so the previous token is kept.
     */
    private static void storeLoginUser(int accType, User user, String token) {
        if (user == null) {
            return;
        }
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        prefs.setUserId(accType, user.getId());
        prefs.setUserName(accType, user.getName());
        if (token != null) {
            prefs.setUserToken(accType, token);
        }
        DranoRelApp.getUsersManagement().setLoginUser(accType, user);
        DorleriaDBUtils.saveLoginUser(accType, user);
    }

    /**
     * The three id lists are read by hand after Gson; stringList turns a missing array into an
     * empty list, so these setters never receive null.
     */
    public static User parseSingleUserObjectWithoutRowParam(JSONObject json) throws JSONException {
        if (json == null || !json.has("_id")) {
            return null;
        }
        User user = sGson.fromJson(json.toString(), User.class);
        user.setContactIds(stringList(json.optJSONArray(Const.CONTACTS)));
        user.setSubscribedGroupIds(stringList(json.optJSONArray(Const.SUBSCRIBED_GROUPS)));
        user.setInvitedGroupIds(stringList(json.optJSONArray(Const.INVITED_GROUPS)));
        return user;
    }

    /**
     * Rows without "_id" are skipped, so the result can be shorter than the view; a null reply
     * gives an empty list.
     */
    public static List<User> parseMultiUserObjects(JSONObject json) throws JSONException {
        List<User> users = new ArrayList<User>();
        for (JSONObject value : rows(json)) {
            User user = parseSingleUserObjectWithoutRowParam(value);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /** Users found by phone number (searchMotchaTelNo). */
    public static List<User> parseFindUsersResult(JSONObject json) throws JSONException {
        return parseMultiUserObjects(json);
    }

    /** The users of one PBX main number or of the cloud contract. */
    public static List<User> parsePbxAddContactUserObjects(JSONObject json) throws JSONException {
        return parseMultiUserObjects(json);
    }

    /**
     * True only when the reply is non-null and holds "ok": true; any other reply, including an
     * error object, counts as failure.
     */
    public static boolean updateUser(int accType, JSONObject json) throws JSONException {
        return isOk(json);
    }

    /** The avatar (thumbnail when there is one) of GetAvatarFileId. */
    public static String findAvatarFileId(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        // Example: thumb "" and avatar "f1" gives "f1"; thumb "t1" gives "t1" whatever the avatar
        // is; both missing or empty gives null, never an empty string.
        String thumb = json.optString(Const.AVATAR_THUMB_FILE_ID, "");
        if (thumb.length() > 0) {
            return thumb;
        }
        String avatar = json.optString(Const.AVATAR_FILE_ID, "");
        return avatar.length() > 0 ? avatar : null;
    }

    public static Group parseSingleGroupObjectWithoutRowParam(JSONObject json) throws JSONException {
        if (json == null || !json.has("_id")) {
            return null;
        }
        Group group = sGson.fromJson(json.toString(), Group.class);
        // Subscribers come from the "users" array; a missing array gives an empty list.
        group.setSubscribedUserIds(stringList(json.optJSONArray("users")));
        List<Group.InvitedUserPair> pairs = new ArrayList<Group.InvitedUserPair>();
        JSONArray invited = json.optJSONArray(Const.INVITED_USERS);
        if (invited != null) {
            for (int i = 0; i < invited.length(); i++) {
                JSONObject pair = invited.getJSONObject(i);
                // "toInvite" is required: a pair without it throws JSONException and the whole
                // group fails to parse, while a missing "fromInvite" only leaves the inviter null.
                pairs.add(new Group.InvitedUserPair(pair.getString("toInvite"), pair.optString("fromInvite", null)));
            }
        }
        group.setInvitedUserIdPairs(pairs);
        return group;
    }

    /** The group createGroup gave back. */
    public static Group createGroup(JSONObject json) throws JSONException {
        return parseSingleGroupObjectWithoutRowParam(json);
    }

    public static List<Group> parseMultiGroupObjects(int accType, JSONObject json) throws JSONException {
        List<Group> groups = new ArrayList<Group>();
        for (JSONObject value : rows(json)) {
            Group group = parseSingleGroupObjectWithoutRowParam(value);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    public static boolean updateGroup(JSONObject json) throws JSONException {
        return isOk(json);
    }

    public static boolean deleteUserGroup(JSONObject json) throws JSONException {
        return isOk(json);
    }

    /**
     * No "_id" check here: every row becomes a category, even an empty object.
     */
    public static List<GroupCategory> parseMultiGroupCategoryObjects(JSONObject json) throws JSONException {
        List<GroupCategory> categories = new ArrayList<GroupCategory>();
        for (JSONObject value : rows(json)) {
            categories.add(sGson.fromJson(value.toString(), GroupCategory.class));
        }
        return categories;
    }

    /**
     * {"_id", "_rev", "user_id", "recent_activity": {"direct_messages" | "group_posts" |
     * "group_actions": {"target_type", "notification_count", "notifications": [{"target_id",
     * "count", "messages": [...]}]}}}
     */
    public static ActivitySummary parseSingleActivitySummaryObject(int accType, JSONObject json) throws JSONException {
        if (json == null || !json.has("_id")) {
            return null;
        }
        // The type is always Const.ACTIVITY_SUMMARY, whatever the document's own type field says;
        // _rev and user_id may be null.
        ActivitySummary summary = new ActivitySummary(json.getString("_id"), json.optString("_rev", null),
                Const.ACTIVITY_SUMMARY, json.optString("user_id", null));
        List<RecentActivity> activities = new ArrayList<RecentActivity>();
        JSONObject recent = json.optJSONObject(Const.RECENT_ACTIVITY);
        if (recent != null) {
            // Every key of the recent-activity object is one activity block; the list follows the
            // object's key iteration order, and a value that is not an object throws
            // JSONException.
            Iterator<String> keys = recent.keys();
            while (keys.hasNext()) {
                JSONObject activityJson = recent.getJSONObject(keys.next());
                // Gson fills the block's scalar fields; its notifications and each notification's
                // messages are then built by hand and set, a missing array giving an empty list.
                RecentActivity activity = sGson.fromJson(activityJson.toString(), RecentActivity.class);
                List<Notification> notifications = new ArrayList<Notification>();
                JSONArray array = activityJson.optJSONArray(Const.NOTIFICATIONS);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Notification notification = sGson.fromJson(item.toString(), Notification.class);
                        List<NotificationMessage> messages = new ArrayList<NotificationMessage>();
                        JSONArray messageArray = item.optJSONArray(Const.MESSAGES);
                        if (messageArray != null) {
                            for (int n = 0; n < messageArray.length(); n++) {
                                messages.add(sGson.fromJson(messageArray.getJSONObject(n).toString(), NotificationMessage.class));
                            }
                        }
                        notification.setMessages(messages);
                        notifications.add(notification);
                    }
                }
                activity.setNotifications(notifications);
                activities.add(activity);
            }
        }
        summary.setRecentActivityList(activities);
        return summary;
    }

    public static Message findMessage(JSONObject json) throws JSONException {
        if (json == null || !json.has("_id")) {
            return null;
        }
        // _attachments is kept as JSON text
        Object attachments = json.opt("_attachments");
        // Gson cannot read a JSON object into the String field, so an object or array is replaced
        // by its text first; this changes the caller's JSONObject in place, and a value that is
        // already a string is left alone.
        if (attachments != null && !(attachments instanceof String)) {
            json.put("_attachments", attachments.toString());
        }
        return sGson.fromJson(json.toString(), Message.class);
    }

    /**
     * Same row handling as the other list parsers, returned as an ArrayList.
     */
    public static ArrayList<Message> parseMessagesForUser(JSONObject json) throws JSONException {
        ArrayList<Message> messages = new ArrayList<Message>();
        for (JSONObject value : rows(json)) {
            Message message = findMessage(value);
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    public static List<Emoticon> parseMultiEmoticonObjects(JSONObject json) throws JSONException {
        List<Emoticon> emoticons = new ArrayList<Emoticon>();
        for (JSONObject value : rows(json)) {
            emoticons.add(sGson.fromJson(value.toString(), Emoticon.class));
        }
        return emoticons;
    }

    /**
     * Example: {"rows":[{"id":"a","value":{"_id":"a"}},{"_id":"b"}]} yields
     * [{"_id":"a"},{"_id":"b"}]. A null reply or one without a rows array gives an empty list; a
     * row that is not an object throws JSONException.
     */
    private static List<JSONObject> rows(JSONObject json) throws JSONException {
        List<JSONObject> values = new ArrayList<JSONObject>();
        if (json == null) {
            return values;
        }
        JSONArray rows = json.optJSONArray(Const.ROWS);
        if (rows == null) {
            return values;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject value = row.optJSONObject("value");
            values.add(value != null ? value : row);
        }
        return values;
    }

    /**
     * A null array gives an empty list, so callers can pass the result on without a null check.
     */
    private static List<String> stringList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    private static boolean isOk(JSONObject json) {
        return json != null && json.optBoolean("ok", false);
    }
}
