package jp.dorleria.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import jp.dorleria.MainMenuActivity;
import jp.dorleria.WallActivity;
import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.ConnectionHandler;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.ActivitySummary;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.Notification;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.HookUpGroupPasswordDialog;
import jp.dorleria.lazy.FileCache;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.localdb.TalkHistory;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.FileUtils;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers the chat screens share: images from the chat server, unread counts and talk list,
 * re-authentication, keyboard and navigation.
 */
public class DorleriaUtils {

    private static final String TAG = "DorleriaUtils";

    private static final int MAX_NAME_LENGTH = 50;

    // what each view is to show last (views also carry tags of their own, so no view tag is used)
    private static final Map<ImageView, String> sShownImages = new WeakHashMap<ImageView, String>();

    public static void displayImage(int accType, String fileId, ImageView imageView, String size,
            int stubResId, boolean refresh) {
        displayImage(accType, fileId, imageView, null, size, stubResId, false, refresh);
    }

    public static void displayImage(int accType, String fileId, ImageView imageView, ProgressBar progressBar,
            String size, int stubResId, boolean refresh) {
        displayImage(accType, fileId, imageView, progressBar, size, stubResId, false, refresh);
    }

    /**
     * Shows the image of a chat server file (or, with isUrl, of a URL) in imageView. The stub shows
     * until the image is there and stays when there is none. Images are kept in the FileCache
     * under the account type, keyed by id and size; refresh fetches again.
     */
    public static void displayImage(final int accType, final String fileId, final ImageView imageView,
            final ProgressBar progressBar, final String size, final int stubResId, final boolean isUrl,
            final boolean refresh) {
        if (imageView == null) {
            return;
        }
        final String key = fileId + (size != null ? size : "");
        sShownImages.put(imageView, key);

        if (TextUtils.isEmpty(fileId)) {
            imageView.setImageResource(stubResId);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            return;
        }

        final File cacheFile = new FileCache().getFile(accType, key);
        if (!refresh && cacheFile.exists() && cacheFile.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                return;
            }
        }

        imageView.setImageResource(stubResId);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        new DorleriaAsyncTask<Bitmap>(new Command<Bitmap>() {
            @Override
            public Bitmap execute() throws JSONException, IOException, DorleriaException {
                if (isUrl) {
                    InputStream is = ConnectionHandler.httpGetRequest(accType, fileId);
                    OutputStream os = new FileOutputStream(cacheFile);
                    try {
                        copyStream(is, os);
                    } finally {
                        os.close();
                        is.close();
                    }
                } else {
                    CouchDB.downloadFile(accType, fileId, cacheFile);
                }
                return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            }
        }, new ResultListener<Bitmap>() {
            @Override
            public void onResultsSucceded(Bitmap result) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // the view may show another row's image by now
                if (result != null && key.equals(sShownImages.get(imageView))) {
                    imageView.setImageBitmap(result);
                } else if (result == null) {
                    cacheFile.delete();
                }
            }

            @Override
            public void onResultsFail() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                cacheFile.delete();
            }
        }, imageView.getContext(), false, false).execute();
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        return saveBitmapToFile(bitmap, new File(path));
    }

    /**
     * Writes the bitmap as JPEG; false when there is no bitmap or the file can't be written.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Logger.error(TAG, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Scales the bitmap to fit within maxWidth x maxHeight, keeping its aspect ratio. A bitmap
     * already small enough is returned as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)),
                Math.max(1, Math.round(height * ratio)), true);
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }

    /**
     * Where downloaded chat files go, one folder per account type.
     */
    public static File getDownloadDirectory(int accType) {
        File dir = FileUtils.getInnerDataDir("download" + File.separator + accType);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Now, in milliseconds. */
    public static long getCurrentDateTime() {
        return System.currentTimeMillis();
    }

    /**
     * The device language when the chat offers it (language_values), else English.
     */
    public static String getDefaultLanguage() {
        Locale locale = Locale.getDefault();
        String[] values = DranoRelApp.getInstance().getResources().getStringArray(R.array.language_values);
        String withCountry = locale.getLanguage() + "-" + locale.getCountry();
        for (String value : values) {
            if (value.equalsIgnoreCase(withCountry)) {
                return value;
            }
        }
        for (String value : values) {
            if (value.equalsIgnoreCase(locale.getLanguage())) {
                return value;
            }
        }
        return "en";
    }

    /**
     * null when the name can be used, else the message to show (fieldName names the field).
     */
    public static String checkName(Context context, String name, String fieldName) {
        if (name == null || TextUtils.isEmpty(name.trim())) {
            return context.getString(R.string.errmsg_name_empty, fieldName);
        }
        if (name.length() > MAX_NAME_LENGTH) {
            return context.getString(R.string.errmsg_name_too_long, fieldName, MAX_NAME_LENGTH);
        }
        return null;
    }

    /**
     * Hides the soft keyboard; true when it was open.
     */
    public static boolean hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Back to the chat main menu, closing the screens above it.
     */
    public static void backtoMenu(Activity activity) {
        Intent intent = new Intent(activity, MainMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void openGroupWall(Activity activity, int accType, Group group) {
        openGroupWall(activity, accType, group, false);
    }

    /**
     * Opens the group's wall. A group with a password that the login user doesn't own asks for
     * the password first (HookUpGroupPasswordDialog opens the wall).
     */
    public static void openGroupWall(Activity activity, int accType, Group group, boolean finishActivity) {
        User loginUser = DranoRelApp.getUsersManagement().getLoginUser(accType);
        boolean isMyGroup = loginUser != null && loginUser.getId() != null && loginUser.getId().equals(group.getUserId());
        if (!TextUtils.isEmpty(group.getPassword()) && !isMyGroup) {
            new HookUpGroupPasswordDialog(activity).show(accType, group, finishActivity);
            return;
        }
        DranoRelApp.getUsersManagement().setToGroup(accType, group);
        DranoRelApp.getUsersManagement().setToUser(accType, null);
        Intent intent = new Intent(activity, WallActivity.class);
        intent.putExtra("to_group_id", group.getId());
        activity.startActivity(intent);
        if (finishActivity) {
            activity.finish();
        }
    }

    public static String getTextToMessageType(Context context, Message message) {
        return getTextToMessageType(message.getMessageType(), message.getBody());
    }

    /**
     * What a message shows in a one-line preview: the body of a text, else the name of its kind.
     */
    public static String getTextToMessageType(String messageType, String body) {
        Context context = DranoRelApp.getInstance();
        if (messageType == null) {
            return "";
        }
        switch (messageType) {
        case "text":
            return body;
        case "emoticon":
            return context.getString(R.string.msgtype_emoticon);
        case "image":
            return context.getString(R.string.msgtype_image);
        case "video":
            return context.getString(R.string.msgtype_video);
        case "voice":
            return context.getString(R.string.msgtype_voice);
        case "pdf":
            return TextUtils.isEmpty(body) ? context.getString(R.string.msgtype_pdf) : body;
        case "txt":
            return context.getString(R.string.msgtype_textfile);
        case "word":
            return context.getString(R.string.msgtype_word);
        case "excel":
            return context.getString(R.string.msgtype_excel);
        case "ppt":
            return context.getString(R.string.msgtype_ppt);
        case "location":
            return context.getString(R.string.msgtype_location);
        default:
            return context.getString(R.string.unknown);
        }
    }

    /**
     * Sums the unread counts of the stored talks and keeps the sum for the account type
     * (DranoRelApp.setUnreadCnt tells the screens' badges).
     */
    public static int updateUnreadCnt(int accType) {
        int unread = 0;
        for (TalkHistory history : DorleriaDBUtils.getTalkHistoryList(accType)) {
            unread += history.getUnreadCnt();
        }
        DranoRelApp.setUnreadCnt(unread, accType);
        return unread;
    }

    /**
     * Fetches the login user's activity summary and the latest message of each talk (contacts,
     * subscribed groups and whoever sent something unread), stores the talks with their unread
     * counts and updates the total.
     */
    public static int updateAllTalkAndUnreadCnt(int accType) throws JSONException, IOException, DorleriaException {
        User loginUser = DranoRelApp.getUsersManagement().getLoginUser(accType);
        if (loginUser == null) {
            return updateUnreadCnt(accType);
        }

        ActivitySummary summary = CouchDB.findUserActivitySummary(accType, loginUser.getId());
        if (summary != null) {
            DorleriaDBUtils.saveActivitySummary(accType, summary);
            loginUser.setActivitySummary(summary);
        }

        Set<String> userIds = new LinkedHashSet<String>();
        Set<String> groupIds = new LinkedHashSet<String>();
        if (loginUser.getContactIds() != null) {
            userIds.addAll(loginUser.getContactIds());
        }
        if (loginUser.getSubscribedGroupIds() != null) {
            groupIds.addAll(loginUser.getSubscribedGroupIds());
        }
        if (summary != null) {
            for (Notification n : summary.getNotifications("user")) {
                userIds.add(n.getTargetId());
            }
            for (Notification n : summary.getNotifications("group")) {
                groupIds.add(n.getTargetId());
            }
        }

        List<TalkHistory> histories = new ArrayList<TalkHistory>();
        for (String userId : userIds) {
            TalkHistory history = CouchDB.getTalkHistory(accType, "user", userId);
            if (history != null && history.getTargetId() != null) {
                history.setUnreadCnt(countUnread(summary, "user", userId));
                histories.add(history);
            }
        }
        for (String groupId : groupIds) {
            TalkHistory history = CouchDB.getTalkHistory(accType, "group", groupId);
            if (history != null && history.getTargetId() != null) {
                history.setUnreadCnt(countUnread(summary, "group", groupId));
                histories.add(history);
            }
        }
        DorleriaDBUtils.saveTalkHistoryList(histories);

        return updateUnreadCnt(accType);
    }

    private static int countUnread(ActivitySummary summary, String targetType, String targetId) {
        if (summary == null) {
            return 0;
        }
        for (Notification n : summary.getNotifications(targetType)) {
            if (targetId.equals(n.getTargetId())) {
                return n.getCount();
            }
        }
        return 0;
    }

    public static void updateAllTalkAndUnreadCntAsync(final int accType, ResultListener<Integer> listener,
            Context context, boolean progress) {
        new DorleriaAsyncTask<Integer>(new Command<Integer>() {
            @Override
            public Integer execute() throws JSONException, IOException, DorleriaException {
                return updateAllTalkAndUnreadCnt(accType);
            }
        }, listener, context, progress).execute();
    }

    /**
     * Fetches the latest message of one talk (targetType "user" or "group") as its TalkHistory.
     */
    public static void updateTalkHistoryAsync(final int accType, final String targetType, final String targetId,
            ResultListener<TalkHistory> listener, Context context, boolean progress) {
        new DorleriaAsyncTask<TalkHistory>(new Command<TalkHistory>() {
            @Override
            public TalkHistory execute() throws JSONException, IOException, DorleriaException {
                return CouchDB.getTalkHistory(accType, targetType, targetId);
            }
        }, listener, context, progress).execute();
    }

    /**
     * Refreshes the login user's activity summary (what is unread) from the server.
     */
    public static void updateActivitySummaryAsync(final int accType, Context context) {
        final User loginUser = DranoRelApp.getUsersManagement().getLoginUser(accType);
        if (loginUser == null) {
            return;
        }
        new DorleriaAsyncTask<ActivitySummary>(new Command<ActivitySummary>() {
            @Override
            public ActivitySummary execute() throws JSONException, IOException, DorleriaException {
                ActivitySummary summary = CouchDB.findUserActivitySummary(accType, loginUser.getId());
                if (summary != null) {
                    DorleriaDBUtils.saveActivitySummary(accType, summary);
                    loginUser.setActivitySummary(summary);
                }
                return summary;
            }
        }, null, context, false).execute();
    }

    /**
     * Removes the status bar notification of one talk.
     */
    public static void clearNotificationCounter(String targetId) {
        if (TextUtils.isEmpty(targetId)) {
            return;
        }
        NotificationManager nm = (NotificationManager) DranoRelApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(targetId, NotificationHandler.NotificationType.CHAT.ordinal());
        }
    }

    /**
     * Logs in again with the stored account (PBX, SMS number or cloud); null when nothing is stored.
     */
    public static AuthResult authenticate(int accType) throws JSONException, IOException, DorleriaException {
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        if (accType == 1) {
            return CouchDB.authMiveRoUser();
        }
        AuthResult result = null;
        if (prefs.getPbxAuthSuccess() || TextUtils.isEmpty(prefs.getUserTelNum(accType))) {
            result = CouchDB.authPbxUser();
        }
        if (result == null && !TextUtils.isEmpty(prefs.getUserTelNum(accType))) {
            result = CouchDB.authTelNum(prefs.getUserTelNum(accType));
        }
        return result;
    }

    public static void checkAuthAsync(int accType, Context context, Command<Void> afterAuth) {
        checkAuthAsync(accType, context, afterAuth, true);
    }

    /**
     * Logs in again in the background; when that succeeds afterAuth runs on the main thread.
     * A failed login opens the chat login screen.
     */
    public static void checkAuthAsync(final int accType, final Context context, final Command<Void> afterAuth,
            boolean progress) {
        new DorleriaAsyncTask<AuthResult>(new Command<AuthResult>() {
            @Override
            public AuthResult execute() throws JSONException, IOException, DorleriaException {
                return authenticate(accType);
            }
        }, new ResultListener<AuthResult>() {
            @Override
            public void onResultsSucceded(AuthResult result) {
                if (result != null && result.isSuccess()) {
                    if (afterAuth != null) {
                        try {
                            afterAuth.execute();
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                } else if (context instanceof Activity) {
                    // no stored account or a refused one: the PBX/SMS login screen (the cloud
                    // account is set in the settings)
                    if (accType == 0) {
                        context.startActivity(new Intent(context, jp.dorleria.PbxorSmsRegisterActivity.class));
                    } else {
                        DranoRelApp.showCustomToast(R.string.msg_auth_failed, android.widget.Toast.LENGTH_LONG);
                    }
                    ((Activity) context).finish();
                }
            }

            @Override
            public void onResultsFail() {
            }
        }, context, progress).execute();
    }

    /**
     * Logs the chat accounts that logged in before in again, without a dialog, so the home
     * screen's unread counts are right. The listener hears the last result.
     */
    public static void checkBackGroundAuthAsync(Context context, ResultListener<AuthResult> listener) {
        new DorleriaAsyncTask<AuthResult>(new Command<AuthResult>() {
            @Override
            public AuthResult execute() throws JSONException, IOException, DorleriaException {
                ChatPreferences prefs = DranoRelApp.getChatPreferences();
                AuthResult last = null;
                if (PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT)
                        && (prefs.getPbxAuthSuccess() || prefs.getSmsAuthSuccess())) {
                    last = authenticate(0);
                    if (last != null && last.isSuccess()) {
                        updateAllTalkAndUnreadCnt(0);
                    }
                }
                if (PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT) && prefs.getCloudAuthSuccess()) {
                    AuthResult cloud = authenticate(1);
                    if (cloud != null && cloud.isSuccess()) {
                        updateAllTalkAndUnreadCnt(1);
                    }
                    if (last == null || cloud != null) {
                        last = cloud;
                    }
                }
                return last;
            }
        }, listener, context, false, false).execute();
    }

    /**
     * A chat push arrived: the open screens hear it, and the talks and unread counts of its
     * account type ("cflag") are fetched again.
     */
    public static void processPushMessage(Context context, Bundle data) {
        if (data == null) {
            return;
        }
        int accType = 0;
        try {
            accType = Integer.parseInt(data.getString("cflag", "0"));
        } catch (NumberFormatException e) {
            Logger.error(TAG, e);
        }
        LocalBroadcastReceiver.sendChatMessageReceivedIntent(data);
        updateAllTalkAndUnreadCntAsync(accType, null, context, false);
        // The talk's status bar notification, tagged with the group or the sender that
        // clearNotificationCounter cancels; it opens the talk through Authentication.
        String tag = !TextUtils.isEmpty(data.getString("groupId")) ? data.getString("groupId") : data.getString("fromUser");
        Intent intent = new Intent(context, jp.dorleria.Authentication.class).putExtras(data);
        intent.putExtra(Const.PUSH_INTENT, true);
        intent.putExtra("cflag", accType);
        NotificationHandler.notifyChatMsgReceived(GlobalParam.getDialogIconId(), tag, GlobalParam.APP_NAME,
                data.getString("message"), intent, 0);
    }

    /**
     * Keeps the device's push token and registers it, with the online status, for each chat
     * account that is logged in.
     */
    public static void savePushTokenAsync(final String token, final String status, Context context) {
        DranoRelApp.getChatPreferences().setUserPushToken(token);
        new DorleriaAsyncTask<Boolean>(new Command<Boolean>() {
            @Override
            public Boolean execute() throws JSONException, IOException, DorleriaException {
                boolean result = false;
                for (int accType = 0; accType < 2; accType++) {
                    User loginUser = DranoRelApp.getUsersManagement().getLoginUser(accType);
                    if (loginUser == null) {
                        continue;
                    }
                    JSONObject params = new JSONObject();
                    params.put("user_id", loginUser.getId());
                    params.put(Const.ANDROID_PUSH_TOKEN, token);
                    params.put(Const.ONLINE_STATUS, status);
                    JSONObject reply = ConnectionHandler.postJsonObject(accType, "registDeviceToken", params);
                    if (reply != null && reply.optBoolean("ok")) {
                        loginUser.setAndroidToken(token);
                        loginUser.setOnlineStatus(status);
                        result = true;
                    }
                }
                return result;
            }
        }, null, context, false, false).execute();
    }
}
