/*
 * Collects the fixed strings and numbers the app shares: request and response keys, server path
 * fragments, keys prefixed PUSH_, message type tags, size and time limits, and the table and
 * column names of the local database, grouped under LocalDB. Only two parts do work at runtime. A
 * static initializer builds USER_AGENT once from the package type, the app version and the
 * device's build fields. getBaseUrl and getApiUrl join the configured chat server URL, a fixed API
 * root and a caller's path. Nearly every other field is a compile-time constant, which Java copies
 * into each class that reads it, so changing one means rebuilding those readers too.
 */
package jp.dorleria.utils;

import android.os.Build;
import android.text.TextUtils;

import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.preference.MotSettings;

/**
 * Every member is static, so callers read fields straight off the class; LocalDB nests one class
 * per local table in the same style.
 */
public class Const {
    /**
     * A compile-time constant, so any branch that tests it is settled when the reading class is
     * compiled; flipping it has no effect until those classes are rebuilt.
     */
    public static final boolean IS_DEBUG = false;

    /**
     * Like IS_DEBUG, this constant is inlined into each reader at build time, so branches that
     * check it cannot change while the app runs.
     */
    public static final boolean ENABLE_CLOUD_ACCOUNT = true;

    /**
     * A blank final assigned exactly once in the static block below, so it is not a compile-time
     * constant; each read fetches it from this class at runtime and, on first use, runs that
     * block.
     */
    public static final String USER_AGENT;

    static {
        // Runs once, on the first use of USER_AGENT, getApiUrl or getBaseUrl, and never again.
        // PackageUtils and DranoRelApp must already answer at that point. If anything here throws,
        // the class fails with ExceptionInInitializerError and every later use of Const fails with
        // NoClassDefFoundError.
        StringBuilder builder = new StringBuilder();
        // Switching on an enum value that is null throws NullPointerException here, so
        // PackageUtils.getPackageType() must return a value before this class is first touched.
        switch (PackageUtils.getPackageType()) {
            case OEM_ISLENET:
                builder.append("ismart/");
            break;
            case OEM_TAYORERU:
                builder.append("tayoreru/");
            break;
            case OEM_ADJUST_ONE:
                builder.append("adjustone/");
            break;
            case OEM_BELLTECHNOS:
                builder.append("belltechnos/");
            break;
            case OEM_MEGA:
                builder.append("SPICA/");
            break;
            case OEM_ALEXON:
                builder.append("bizsynctime/");
            break;
            case OEM_ZLINK:
                builder.append("zlink/");
            break;
            // The two labels share one body, so both package types send the same prefix; to split
            // them, give each label its own append and break.
            case MOT_ENTRANCE:
            case MOT_ENTRANCE_CLIENT:
                builder.append("motmansion/");
            break;
            // These two labels also share one prefix, and it differs from the four
            // "frmember-...-2/" prefixes that follow.
            case RESERVE_CHECK:
            case BOOTH_IN:
                builder.append("frmember/");
            break;
            // Each of these four OEM types has its own prefix, built from "frmember-", a name and
            // "-2/"; they never fall back to the shared "frmember/" above.
            case OEM_REBITA:
                builder.append("frmember-rebita-2/");
            break;
            case OEM_TREEBASE:
                builder.append("frmember-treebase-2/");
            break;
            case OEM_LIBPORT:
                builder.append("frmember-libport-2/");
            break;
            case OEM_KAWATA:
                builder.append("frmember-kawata-2/");
            break;
            case MY_SEMINAR:
                builder.append("mirinor/");
            break;
            // Any package type not listed above falls here, including enum values added later, and
            // is sent as "dranorel/".
            default:
                builder.append("dranorel/");
            break;
        }
        // StringBuilder.append(String) writes the four letters "null" when given null, so a
        // missing version name still yields a string, just one that reads "dranorel/null (...".
        builder.append(DranoRelApp.getVersionName());
        builder.append(" (Android; ");
        // Build.MODEL and Build.VERSION.RELEASE are copied in as reported by the device, with no
        // escaping, so any parentheses or semicolons in them end up inside the string.
        builder.append(Build.MODEL).append(" OS ").append(Build.VERSION.RELEASE)
                .append("; ");
        builder.append("SDK ").append(Build.VERSION.SDK_INT);
        // With version name V, model M, release R and SDK level S, the default branch gives
        // "dranorel/V (Android; M OS R; SDK S)".
        USER_AGENT = builder.append(")").toString();
    }

    /**
     * "id" and "_id" are different keys; the underscore forms _ID, _REV and _ATTACHMENTS are
     * separate names and are not interchangeable with ID, REV or ATTACHMENTS.
     */
    public static final String ID = "id";
    public static final String _ID = "_id";
    public static final String _REV = "_rev";
    public static final String _ATTACHMENTS = "_attachments";
    public static final String ERROR = "error";
    public static final String FILE_NAME = "file_name";

    /**
     * The constant name and its value differ: the key actually sent or read is "telno".
     */
    public static final String TEL_NUM = "telno";
    public static final String USER_NAME = "user_name";
    public static final String AVATAR_NAME = "avatar_name";

    /**
     * A plain key string for passing a set of user ids, declared apart from USER_ID, whose value
     * is "user_id".
     */
    public static final String EXTRA_USER_IDS = "user_ids";

    // timestamp
    public static final String CREATED = "created";
    public static final String MODIFIED = "modified";

    // target
    public static final String TARGET_ID = "target_id";
    public static final String TARGET_TYPE = "target_type";
    public static final String USER_ID = "user_id";
    public static final String USER_URI_NAME = "user_uri_name";
    public static final String USER_URI_INTENT = "user_uri_intent";
    public static final String GROUP_URI_NAME = "group_uri_name";
    public static final String GROUP_URI_INTENT = "group_uri_intent";

    public static final String SEARCH_PHONE_NUM = "search_phone_num";
    /**
     * Despite the short constant name, the key written is "change_owner_id", so code that looks
     * for "owner" will not match it.
     */
    public static final String OWNER = "change_owner_id";

    // message
    public static final String TEXT = "text";
    public static final String BODY = "body";
    public static final String COUNT = "count";
    public static final String COMMENT = "comment";

    // contacts
    public static final String CONTACTS = "contacts";
    /**
     * This is a key name ("max_contact_count"), not a limit; the numeric cap sits in MAX_CONTACTS
     * further down, and MAX_FAVORITE_COUNT and MAX_FAVORITES pair up the same way.
     */
    public static final String MAX_CONTACT_COUNT = "max_contact_count";
    public static final String ACQUAINTANCE = "acquaitance";
    public static final String ACQUAINTANCE_FLAG = "acquaintance_flag";
    public static final String ACQUAINTANCE_USER_ID = "acquaintance_user_id";

    // favorites
    public static final String MAX_FAVORITE_COUNT = "max_favorite_count";

    public static final String FROM_USER_ID = "from_user_id";
    public static final String FROM_USER_NAME = "from_user_name";
    public static final String TO_USER_ID = "to_user_id";
    public static final String TO_USER_NAME = "to_user_name";
    public static final String TO_GROUP_ID = "to_group_id";
    public static final String TO_GROUP_NAME = "to_group_name";
    public static final String GROUP_ID = "group_id";

    // groups
    public static final String GROUP = "group";
    public static final String GROUP_PASSWORD = "group_password";
    public static final String GROUP_CATEGORY = "group_category";
    /**
     * Four category title strings; comparisons against a category value match only these exact
     * lowercase texts.
     */
    public static final String GROUP_CATEGORY_TITLE_FAX = "fax";
    public static final String GROUP_CATEGORY_TITLE_HOTEL = "hotel";
    public static final String GROUP_CATEGORY_TITLE_NEWS = "news";
    public static final String GROUP_CATEGORY_TITLE_PUBLIC = "public";
    /**
     * File names for stored images; the group image and user avatar use the .jpg extension, while
     * the category image uses .png.
     */
    public static final String GROUP_AVATAR = "group_image.jpg";
    public static final String GROUP_CATEGORY_AVATAR = "picture.png";
    public static final String USER_AVATAR = "avatar.jpg";
    public static final String USER_GROUP = "user_group";

    /**
     * Short type tags. TXTFILE also feeds the constant expression TEXT_FILE_ID below, so changing
     * it renames that key as well.
     */
    public static final String TXTFILE = "txt";
    public static final String FILE = "file";
    public static final String IMAGE = "image";
    public static final String VIDEO = "video";
    public static final String VOICE = "voice";
    public static final String EMOTICON = "emoticon";
    public static final String NEWS = "news";
    public static final String DOC = "doc";
    public static final String WORD = "word";
    public static final String PPT = "ppt";
    public static final String EXCEL = "excel";
    public static final String PDF = "pdf";
    public static final String UPLOADS = "uploads";

    /**
     * Concatenating two constants is still a compile-time constant: "txt" + "_file_id" gives
     * "txt_file_id", which matches the naming of the other *_FILE_ID keys.
     */
    public static final String TEXT_FILE_ID = TXTFILE + "_file_id";
    public static final String PICTURE_FILE_ID = "picture_file_id";
    public static final String PICTURE_THUMB_FILE_ID = "picture_thumb_file_id";
    public static final String VIDEO_FILE_ID = "video_file_id";
    public static final String VOICE_FILE_ID = "voice_file_id";
    public static final String WORD_FILE_ID = "word_file_id";
    public static final String PPT_FILE_ID = "ppt_file_id";
    public static final String EXCEL_FILE_ID = "excel_file_id";
    public static final String PDF_FILE_ID = "pdf_file_id";
    public static final String AVATAR_FILE_ID = "avatar_file_id";
    public static final String AVATAR_THUMB_FILE_ID = "avatar_thumb_file_id";

    /**
     * Path fragments that end in "/" leave room for a value to follow as a new path segment.
     * getApiUrl(FIND_USER_BY_ID) + "42" gives base + "findUserJson/id/42".
     */
    public static final String FIND_USER_BY_ID = "findUserJson/id/";
    public static final String FIND_USER_BY_NAME = "findUser/name/";
    public static final String FIND_GROUP_BY_ID = "findGroupJson/id/";
    public static final String FIND_MESSAGE_BY_ID = "findMessageById/";
    public static final String FIND_GROUP_BY_NAME = "findGroup/name/";
    public static final String FIND_GROUP_MESSAGES = "groupMessages/";
    /**
     * These two fragments have no trailing slash, so they form a complete path and take nothing
     * appended after them.
     */
    public static final String GET_GROUP_MESSAGE_NOCLEAR = "groupMessagesNotClearActivity";
    public static final String GET_USER_MESSAGE_NOCLEAR = "userMessagesNotClearActivity";

    public static final String SEARCH_GROUP_MESSAGES = "groupMessagesSearch/";
    public static final String SEARCH_USER_MESSAGES = "userMessagesSearch/";
    public static final String GET_GROUP_CATEGORIES = "findAllGroupCategory";
    public static final String FIND_USER_MESSAGES = "userMessages/";
    public static final String FIND_USERACTIVITY_SUMMARY = "activitySummary";
    public static final String FILE_UPLOADER_URL = "fileuploader";
    /**
     * Both fragments end in "?", so text appended afterward becomes the query string:
     * getApiUrl(FILE_DOWNLOADER_URL) + "a=b" gives base + "filedownloader?a=b". If getApiUrl
     * returns null, that concatenation yields "nulla=b", so callers check the result before
     * appending.
     */
    public static final String FILE_DOWNLOADER_URL = "filedownloader?";
    public static final String DELETE_DIRECT_MESSAGE_URL = "deleteDirectMessage";
    public static final String UNREGISTER_PUSH_URL = "unregistToken?";

    public static final String GET_EMOTICON_GROUPS = "IndexEmoticons";
    public static final String GET_GROUPED_EMOTICONS = "IdentifierEmoticon/";

    public static final String GET_AVATAR_FILE_ID = "GetAvatarFileId/";

    /**
     * Command names sorted alphabetically by constant name; none ends in "/" or "?", so each names
     * a whole endpoint.
     */
    public static final String CMD_ACTIVATE_TELNUM = "addTelNo";
    public static final String CMD_ADD_CONTACTS = "addContactWithMultiUser";
    public static final String CMD_AUTH_CLOUDUSER = "authMiveRo";
    public static final String CMD_AUTH_PBXUSER = "addExtensionNoUser";
    public static final String CMD_AUTH_SMSUSER = "authTelNo";
    public static final String CMD_CANCEL_INVITE_GROUP = "groupInviteCancel";
    public static final String CMD_CREATE_GROUP = "createGroup";
    public static final String CMD_CREATE_USER = "createUser";
    public static final String CMD_DECLINE_INVITE_GROUP = "unInviteGroup";
    public static final String CMD_DELETE_CONTACT = "removeContact";
    public static final String CMD_DELETE_GROUP = "deleteGroup";
    public static final String CMD_DISMISS_FROM_GROUP = "dismissalGroup";
    public static final String CMD_FIND_USERS_BY_TELNUM = "searchMotchaTelNo";
    public static final String CMD_FINISH_SERVICE = "finishedService";
    public static final String CMD_GET_ALL_CLOUD_USERS = "getMotchaUsersFromMiveRo";
    public static final String CMD_GET_ALL_PBX_USERS = "getAllUserByMainNumber";
    public static final String CMD_GET_CONTACTS = "getContactUserInfoWithDeleted";
    public static final String CMD_INVITE_GROUP = "inviteGroupWithMultiUser";
    public static final String CMD_RESIGN_FROM_GROUP = "unSubscribeGroup";
    public static final String CMD_SEND_COMMENT = "sendComment";
    public static final String CMD_SEND_MESSAGE_TO_GROUP = "sendMessageToGroup";
    public static final String CMD_SEND_MESSAGE_TO_USER = "sendMessageToUser";
    public static final String CMD_SEND_SECCODE_FOR_EXISTS = "requestSecurityNum";
    public static final String CMD_SEND_SECCODE_FOR_NEWER = "requestAddTelNo";
    public static final String CMD_SUBSCRIBE_GROUP = "subscribeGroup";
    public static final String CMD_UNWATCH_GROUP = "unWatchGroup";
    public static final String CMD_UPDATE_GROUP = "updateGroup";
    public static final String CMD_UPDATE_MESSAGE_TO_GROUP = "updateMessageToGroup";
    public static final String CMD_UPDATE_MESSAGE_TO_USER = "updateMessageToUser";
    public static final String CMD_UPDATE_USER = "updateUser";
    public static final String CMD_WATCH_GROUP = "watchGroup";

    /**
     * Activity type values; note that the group messages type is the string "group_posts", not
     * "group_messages".
     */
    public static final String ACTIVITY_TYPE_DIRECT_MESSAGES = "direct_messages";
    public static final String ACTIVITY_TYPE_GROUP_MESSAGES = "group_posts";
    public static final String ACTIVITY_TYPE_GROUP_ACTIONS = "group_actions";
    public static final String MESSAGES = "messages";
    public static final String ROWS = "rows";
    public static final String RECENT_ACTIVITY = "recent_activity";
    public static final String ACTIVITY_SUMMARY = "activity_summary";
    public static final String NOTIFICATIONS = "notifications";
    public static final String USER_IMAGE_URL = "user_image_url";
    /**
     * GROUP_ACTION_INVITE and GROUP_ACTION_ACCEPT_INVITE hold the same strings as
     * PUSH_GROUP_ACTION_INVITE and PUSH_GROUP_ACTION_ACCEPT_INVITE, so values from either family
     * compare equal with equals().
     */
    public static final String GROUP_ACTION_INVITE = "invite";
    public static final String GROUP_ACTION_ACCEPT_INVITE = "subscribe";
    public static final String GROUP_ACTION = "group_action";
    public static final String COUNTRY_CODE = "countryCode";
    /**
     * The security code travels under the key "pass", which is distinct from PASSWORD's
     * "password"; swapping the two changes which field is read or written.
     */
    public static final String SECURITY_CODE = "pass";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String MESSAGE = "message";
    public static final String MESSAGE_TARGET_TYPE = "message_target_type";
    public static final String REPLY_MESSAGE_ID = "reply_id";
    public static final String BIRTHDAY = "birthday";
    public static final String ABOUT = "about";
    public static final String DESCRIPTION = "description";
    public static final String GENDER = "gender";
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    public static final String LOCATION = "location";
    public static final String EMAIL = "email";
    public static final String KEY = "key";
    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_NAME = "category_name";
    public static final String INVITED_USERS = "invited_users";
    public static final String SUBSCRIBED_GROUPS = "subscribed_groups";
    public static final String INVITED_GROUPS = "invited_groups";

    public static final String SIGN_IN = "sign_in";
    public static final String PASSWORD = "password";
    public static final String EMOTICON_IMAGE_URL = "emoticon_image_url";
    public static final String ONLINE_STATUS = "online_status";
    /**
     * Three separate result keys: "auth", "result" and "send".
     */
    public static final String AUTH_RESULT = "auth";
    public static final String CMD_RESULT = "result";
    public static final String SEND_RESULT = "send";

    public static final String COMMENTS = "comments";

    /**
     * An exact, case-sensitive text including its space; equals() matches only "Invalid token" as
     * written.
     */
    public static final String INVALID_TOKEN = "Invalid token";

    public static final String TOKEN = "token";
    public static final String ANDROID_PUSH_TOKEN = "android_push_token";
    public static final String DELETED = "deleted";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String USER = "user";
    public static final String STUB = "stub";
    public static final String REV = "rev";
    public static final String REVPOS = "revpos";
    public static final String DATA = "data";
    public static final String LAST_LOGIN = "last_login";
    /**
     * These two keys are camelCase, unlike the snake_case keys around them, and must be sent
     * exactly as written.
     */
    public static final String CLOUD_CUSTOMER_CODE = "contractId";
    public static final String CLOUD_STAFF_CODE = "miveroId";
    /**
     * Numeric caps of 1000 each, distinct from the key names MAX_CONTACT_COUNT and
     * MAX_FAVORITE_COUNT.
     */
    public static final int MAX_CONTACTS = 1000;
    public static final int MAX_FAVORITES = 1000;
    /**
     * Four distinct lowercase status strings; ONLINE_STATUS above is the key, and these are plain
     * values.
     */
    public static final String ONLINE = "online";
    public static final String OFFLINE = "offline";
    public static final String AWAY = "away";
    public static final String BUSY = "busy";
    /**
     * Set to 20; MAX_MESSAGE_COUNT_FOR_ONE_TARGET below is a separate value of 10.
     */
    public static final int MESSAGE_COUNT_GET_FROM_SERVER = 20;
    public static final String SUPPORT_USER = "88ee633db11d260b3102baafd000058c";
    /**
     * Two required sizes: 400 for profiles and 140 for list avatars. The thumbnail sizes of 120
     * and 240 and PICTURE_SIZE of 640 are declared further down.
     */
    public static final int PROFILE_REQUIRED_SIZE = 400;
    public static final int LIST_AVATAR_REQUIRED_SIZE = 140;
    /**
     * Both are lowercase, so a case-sensitive equals() will not match "NG" or "OK".
     */
    public static final String NG = "ng";
    public static final String OK = "ok";

    public static final String TOKEN_TIMESTAMP = "token_timestamp";
    /**
     * Push-style camelCase keys for invitations, separate from INVITED_USERS ("invited_users").
     */
    public static final String INVITED_USER_ID = "toInvite";
    public static final String INVITER_ID = "fromInvite";
    public static final int MAX_MESSAGE_COUNT_FOR_ONE_TARGET = 10;
    /**
     * The four-character text "null", not a null reference; equals(NULL) is true only for that
     * text, and TextUtils.isEmpty returns false for it.
     */
    public static final String NULL = "null";
    public static final String LAST_UPDATE = "lastupdate";
    public static final String VALUE = "value";
    public static final String LENGTH = "length";
    public static final String CHAT_TYPE_TARGET = "chat_type_target";
    public static final String TITLE = "title";
    /**
     * Same value as _ATTACHMENTS, so either constant reads the same key.
     */
    public static final String ATTACHMENTS = "_attachments";
    public static final String CONTENT_TYPE = "content_type";

    /**
     * Set to 320 by 240, a 4:3 frame.
     */
    public static final int RECORDING_VIDEO_WIDTH = 320;
    public static final int RECORDING_VIDEO_HEIGHT = 240;

    public static final int MAX_RECORDING_TIME_VIDEO = 30 * 1000; //msec 30s
    /**
     * These work out to 30,000 and 180,000 milliseconds.
     */
    public static final int MAX_RECORDING_TIME_VOICE = 3 * 60 * 1000; //msec 3m

    public static final int MAX_UPLOAD_FILESIZE = 2;

    /**
     * These four values equal their PUSH_GROUP_ACTION_ counterparts below, string for string.
     */
    public static final String GROUP_ACTION_DECLINE_INVITE = "unInvite";
    public static final String GROUP_ACTION_CANCEL_INVITE = "inviteCancel";
    public static final String GROUP_ACTION_DISMISS_FROM_GROUP = "dismissal";
    public static final String GROUP_ACTION_RESIGN_FROM_GROUP = "unSubscribe";

    /**
     * The push keys are mostly camelCase ("fromUser", "groupId"), while the push action itself
     * sits under the key "action".
     */
    public static final String PUSH_GROUP_ACTION = "action";
    public static final String PUSH_GROUP_ACTION_INVITE = "invite";
    public static final String PUSH_GROUP_ACTION_ACCEPT_INVITE = "subscribe";
    public static final String PUSH_GROUP_ACTION_DECLINE_INVITE = "unInvite";
    public static final String PUSH_GROUP_ACTION_CANCEL_INVITE = "inviteCancel";
    public static final String PUSH_GROUP_ACTION_DISMISS_FROM_GROUP = "dismissal";
    public static final String PUSH_GROUP_ACTION_RESIGN_FROM_GROUP = "unSubscribe";
    public static final String PUSH_FROM_USER_ID = "fromUser";
    public static final String PUSH_FROM_USER_NAME = "fromUserName";
    public static final String PUSH_GROUP_ID = "groupId";
    /**
     * Shares the value "group_password" with GROUP_PASSWORD, so both constants read the same key.
     */
    public static final String PUSH_GROUP_HAS_PASSWORD = "group_password";
    public static final String PUSH_GROUP_NAME = "groupName";
    public static final String PUSH_MESSAGE = "message";
    public static final String PUSH_TYPE = "type";
    /**
     * "messageTargetType" differs from MESSAGE_TARGET_TYPE's "message_target_type". Its two
     * values, "user" and "group", equal USER and GROUP.
     */
    public static final String PUSH_TARGET_TYPE = "messageTargetType";
    public static final String PUSH_TARGET_TYPE_USER = "user";
    public static final String PUSH_TARGET_TYPE_GROUP = "group";
    public static final String PUSH_ACCOUNT_TYPE = "cflag";

    public static final String PUSH_INTENT = "push_intent";

    /**
     * The local database file name; changing it makes the app open a different, empty database,
     * because nothing here migrates data.
     */
    public static final String DATABASE = "spikademo";

    /**
     * Thumbnail sizes: 120 for avatars and 240 for pictures.
     */
    public static final int AVATAR_THUMB_SIZE = 120;
    public static final int PICTURE_THUMB_SIZE = 240;

    public static final String WATCHING_GROUP_LOG = "watching_group_log";

    public static final String LANGUAGE = "language";

    public static final String EASY_MODE = "easy_mode";

    public static final String VALID = "valid";
    /**
     * The value is "finished", the same word that appears in the Message column name
     * "i_is_finished".
     */
    public static final String FINISHED_FLG = "finished";

    /**
     * Gets its base from getBaseUrl on every call and keeps nothing between calls. If the base is
     * null or empty, that same value comes back and path is dropped, so callers must handle null
     * and "" alike.
     */
    public static String getApiUrl(String path) {
        String baseUrl = getBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            // TextUtils.isEmpty is true for both null and "", so this returns whichever of the two
            // the settings held.
            return baseUrl;
        }
        return baseUrl + path;
    }

    /**
     * Reads MotSettings.MotCha.getChatServerUrl() on every call, with no copy kept in Const, so a
     * changed server URL is used by the next call.
     */
    public static String getBaseUrl() {
        String url = MotSettings.MotCha.getChatServerUrl();
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // For a stored URL U, the result is U + "/wwwroot/api/", and getApiUrl(FIND_USER_MESSAGES)
        // then gives U + "/wwwroot/api/userMessages/". The stored URL is joined as it stands, with
        // no change to any slash at its end.
        return new StringBuilder(url).append("/wwwroot/api/").toString();
    }

    /**
     * Language codes as plain strings. Three are bare two-letter codes, while the Chinese entries
     * add a lowercase region after a hyphen, "zh-tw" and "zh-cn".
     */
    public static final class Language {
        /**
         * * 日本語。
         */
        public static final String JAPANESE = "ja";

        /**
         * * 英語。
         */
        public static final String ENGLISH = "en";

        /**
         * * 中国語(繁体)。
         */
        public static final String CHINESE_traditional = "zh-tw";

        /**
         * * 中国語(簡体)。
         */
        public static final String CHINESE_simplified = "zh-cn";

        /**
         * * 韓国語。
         */
        public static final String KOREAN = "ko";
    }

    /**
     * Table and column names for the local database; each nested class names one table, and its
     * constants are raw identifiers that go straight into SQL text.
     */
    public static class LocalDB {
        /**
         * Two distinct integer codes, 0 and 1.
         */
        public static class AccountType {
            public static final int DEFAULT = 0;
            public static final int MIVERO = 1;
        }

        /**
         * Static fields are not overridden, only inherited or hidden. User.ID resolves to Base's
         * "s_document_id", while a subclass that declares its own TABLE or DEFAULT_SORT_ORDER
         * hides Base's field.
         */
        public abstract static class Base {
            public static final String ACCOUNT_TYPE = "i_account_type";
            public static final String ID = "s_document_id";
            public static final String REV = "s_rev";
            public static final String LAST_MODIFIED = "tm_modified";
            /**
             * Subclasses that do not redeclare this field read null from it, as GroupCategory,
             * Comment, RecentStatus and Group do.
             */
            public static final String DEFAULT_SORT_ORDER = null;
            /**
             * Neither final nor initialized, so Base.TABLE is null. Each subclass shown declares
             * its own final TABLE, which hides this one.
             */
            public static String TABLE;
        }

        /**
         * Inherits ACCOUNT_TYPE, ID, REV and LAST_MODIFIED from Base and adds the user columns.
         */
        public static class User extends Base {
            public static final String TABLE = "Users";

            /**
             * Cloud-account columns. CLOUD_ID is "mivero_Id", with mixed case and no type prefix,
             * so SQL must spell it exactly as written.
             */
            public static final String CLOUD_ID = "mivero_Id";
            public static final String CLOUD_KBN = "s_kbn";
            public static final String CLOUD_DEPARTMENT_NAME = "s_mot_bu_name";
            public static final String CLOUD_BRANCH_NAME = "s_mot_branch_name";
            public static final String CLOUD_TELNO = "s_mot_telno";
            public static final String CLOUD_EXTNUM = "s_extension_num";
            public static final String CLOUD_MOBLIE_TELNO = "s_mot_moblie_telno";
            public static final String CLOUD_GROUP_NAME = "s_group_name";

            public static final String NAME = "s_name";
            public static final String NAME_KANA = "s_name_kana";
            public static final String EMAIL = "s_email";
            public static final String AVATAR_FILE_ID = "s_avatar_file_id";
            public static final String AVATAR_THUMB_FILE_ID = "s_avatar_thumb_file_id";
            public static final String TEL_NUM = "s_tel_number";
            public static final String INVITED_GROUPS = "s_invited_groups";
            public static final String SUBSCRIBED_GROUPS = "s_subscribed_groups";
            public static final String CONTACTS = "s_contacts";
            public static final String LAST_LOGIN = "tm_last_login";
            public static final String MESSAGE_COUNT = "i_message_count";
            public static final String IS_DELETED = "i_is_deleted";
            public static final String ABOUT = "s_about";
            public static final String LANGUAGE = "s_language";
            /**
             * Two column names with no "s_" prefix, unlike the rest of this table.
             */
            public static final String EXTENSION_NUMBER = "extension_number";
            public static final String MAIN_NUMBER = "main_number";
            public static final String REMARKS = "s_remarks";
            public static final String SEARCH_PHONE_NUM = "s_search_phone_num";

            /**
             * COLLATE LOCALIZED is Android's SQLite collation that sorts by the device's current
             * locale, so name order follows the device language.
             */
            public static final String DEFAULT_SORT_ORDER = "s_name COLLATE LOCALIZED ASC";
        }

        /**
         * Group.DEFAULT_SORT_ORDER resolves to Base's null; the name order for this table sits in
         * DEFAULT_ORDER, a differently named field.
         */
        public static class Group extends Base {
            public static final String TABLE = "Groups";
            public static final String NAME = "s_name";
            public static final String ABOUT = "s_description";
            public static final String AVATAR_FILE_ID = "s_avatar_file_id";
            public static final String AVATAR_THUMB_FILE_ID = "s_avatar_thumb_file_id";
            public static final String CATEGORY_ID = "s_category_id";
            public static final String CATEGORY_NAME = "s_category_name";
            public static final String OWNER_ID = "s_owner_user_id";
            public static final String INVITED_USERS = "s_invited_users";
            public static final String SUBSCRIBED_USERS = "s_subscribed_users";
            public static final String IS_DELETED = "i_is_deleted";
            public static final String LANGUAGE = "s_language";
            public static final String PASSWORD = "s_password";

            /**
             * Same collation and direction as User's order, sorting by the "s_name" column of this
             * table.
             */
            public static final String DEFAULT_ORDER = "s_name COLLATE LOCALIZED ASC";
        }

        /**
         * Only NAME is added; the sort order is Base's null.
         */
        public static class GroupCategory extends Base {
            public static final String TABLE = "GroupCategories";
            public static final String NAME = "s_name";
        }

        /**
         * TIME_MODIFIED declares "tm_modified", the same name Base.LAST_MODIFIED gives, so both
         * refer to one column.
         */
        public static class Message extends Base {
            public static final String TABLE = "Messages";
            public static final String TARGET_ID = "s_message_target_id";
            public static final String TARGET_TYPE = "s_message_target_type";
            public static final String SENDER_ID = "s_from_user_id";
            public static final String SENDER_NAME = "s_from_user_name";
            public static final String TIME_CREATED = "tm_created";
            public static final String TIME_MODIFIED = "tm_modified";
            public static final String TO_ID = "s_to_target_id";
            public static final String TO_NAME = "s_to_target_name";
            public static final String BODY = "s_body";
            public static final String REPLY_ID = "s_reply_id";
            public static final String MESSAGE_TYPE = "s_message_type";
            public static final String IS_FINISHED = "i_is_finished";
            public static final String IS_READ = "i_is_read";
            public static final String IS_VALID = "i_is_valid";
            public static final String DATA1 = "s_data1";
            public static final String DATA2 = "s_data2";
            public static final String TIME_DOWNLOADED = "tm_downloaded";

            /**
             * Newest first by creation time.
             */
            public static final String DEFAULT_SORT_ORDER = "tm_created desc";
        }

        /**
         * Does not extend Base. It repeats Base's ID and ACCOUNT_TYPE names and keeps null as its
         * sort order.
         */
        public static class SearchMessageTbl {
            /**
             * Not final, unlike the TABLE fields of the other classes, so assignments at runtime
             * can change it.
             */
            public static String TABLE = "SearchMessageTbl";
            public static final String ID = "s_document_id";
            public static final String TARGET_ID = "s_message_target_id";
            public static final String ACCOUNT_TYPE = "i_account_type";
            public static final String BODY = "s_body";
            public static final String SENDER_NAME = "s_from_user_name";
            public static final String DEFAULT_SORT_ORDER = null;
        }

        /**
         * Largely the same column set as Message, in its own "DraftMessages" table.
         */
        public static class DraftMessage extends Base {
            public static final String TABLE = "DraftMessages";
            public static final String TARGET_ID = "s_message_target_id";
            public static final String TARGET_TYPE = "s_message_target_type";
            public static final String SENDER_ID = "s_from_user_id";
            public static final String SENDER_NAME = "s_from_user_name";
            public static final String TIME_CREATED = "tm_created";
            public static final String TIME_MODIFIED = "tm_modified";
            public static final String TO_ID = "s_to_target_id";
            public static final String TO_NAME = "s_to_target_name";
            public static final String BODY = "s_body";
            public static final String MESSAGE_TYPE = "s_message_type";
            public static final String DATA1 = "s_data1";
            public static final String DATA2 = "s_data2";
            /**
             * Message.LAST_MODIFIED resolves to Base's "tm_modified", so this evaluates to
             * "tm_modified asc", oldest first, the reverse direction of Message's order.
             */
            public static final String DEFAULT_SORT_ORDER = Message.LAST_MODIFIED + " asc";
        }

        /**
         * Creation time here is "i_created", not the "tm_created" name used by Message and
         * DraftMessage.
         */
        public static class Comment extends Base {
            public static final String TABLE = "Comments";
            public static final String MESSAGE_ID = "s_message_id";
            public static final String USER_ID = "s_user_id";
            public static final String USER_NAME = "s_user_name";
            public static final String COMMENT = "s_comment";
            public static final String TIME_CREATED = "i_created";
        }

        /**
         * One row per user id, with the recent activity kept as text; the sort order is Base's
         * null.
         */
        public static class RecentStatus extends Base {
            public static final String TABLE = "RecentStatus";
            public static final String USER_ID = "s_user_id";
            public static final String RECENT_ACTIVITY = "s_recent_activity";
        }

        /**
         * The delete flag column is "i_deleted", which differs from the "i_is_deleted" used by
         * User and Group.
         */
        public static class Emoticons extends Base {
            public static final String TABLE = "Emoticons";

            public static final String IDENTIFIER = "s_identifier";
            public static final String GROUP_ID = "i_group_id";
            public static final String TIME_UPDATED = "tm_updated";
            public static final String IS_DELETED = "i_deleted";

            /**
             * Sorts by "s_identifier" with no direction given, which SQL treats as ascending.
             */
            public static final String DEFAULT_SORT_ORDER = IDENTIFIER;
        }

        /**
         * Does not extend Base; its ID column is "_id", not Base's "s_document_id".
         */
        public static class EmoticonGroup {
            public static final String TABLE = "EmoticonGroups";
            public static final String ID = "_id";
            public static final String ACCOUNT_TYPE = "i_account_type";
            public static final String IDENTIFIER = "s_identifier";
            public static final String ICON_ID_ACTIVE = "s_icon_id_on";
            public static final String ICON_ID_INACTIVE = "s_icon_id_off";

            public static final String DEFAULT_SORT_ORDER = IDENTIFIER;
        }

        /**
         * A standalone table with no account type or Base columns, ordered by "s_fileno".
         */
        public static class FaxCoverLetters {
            public static final String TABLE = "FaxCoverLetters";
            public static final String FILE_NO = "s_fileno";
            public static final String FILE_NAME = "s_filename";
            public static final String FILE_PATH = "s_filepath";

            public static final String DEFAULT_SORT_ORDER = FILE_NO;
        }

        /**
         * Does not extend Base. It reuses the names "s_document_id" and "i_account_type" and sorts
         * by "tm_created" ascending, since no direction is given.
         */
        public static class TalkHistoryTable {
            public static final String TABLE = "TalkHistory";

            public static final String ID = "s_document_id";
            public static final String ACCOUNT_TYPE = "i_account_type";
            public static final String CREATED = "tm_created";
            public static final String LAST_MESSAGE = "s_lastmessage";
            public static final String MESSAGE_TYPE = "s_message_type";
            public static final String UNREAD = "i_unread";

            public static final String DEFAULT_SORT_ORDER = CREATED;
        }

        /**
         * MESSAGE_ID maps to the column "s_document_id", the same name Base uses for ID.
         */
        public static class ApprovalMessage {
            public static final String TABLE = "ApprovalMessages";
            public static final String MESSAGE_ID = "s_document_id";
            public static final String ACCOUNT_TYPE = "i_account_type";
            public static final String IS_FINISHED = "i_is_finished";

            public static final String DEFAULT_SORT_ORDER = "id";
        }

        /**
         * Here ID is the user id column "s_user_id", and CREATED maps to "tm_lastupdate", not a
         * created column. Sorting uses ID in ascending order.
         */
        public static class TalkHideList {
            public static final String TABLE = "TalkHideList";
            public static final String ID = "s_user_id";
            public static final String ACCOUNT_TYPE = "i_account_type";
            public static final String CREATED = "tm_lastupdate";

            public static final String DEFAULT_SORT_ORDER = ID;
        }
    }

    // seven days in milliseconds
    public static final long FILE_CACHE_LIFETIME = 7 * 24 * 60 * 60 * 1000L;

    /**
     * The full picture size is 640, next to the 240 thumbnail size declared above.
     */
    public static final int PICTURE_SIZE = 640;
}
