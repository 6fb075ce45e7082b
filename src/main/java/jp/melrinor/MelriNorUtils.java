/*
 * Wraps the cloud account kept in MotSettings.MelriNor (server, account id and password) into URI
 * builders and background commands that run through MotAsyncTask and report to a ResultListener. A
 * login check clears the chat state at once when any credential is empty. Otherwise, in the
 * background, it fetches member info, authenticates with the chat server, stores the chat user and
 * starts an unread-count refresh. getMemberInfo is the shared step: it copies the user id, web
 * URL, chat client code and chat server address into settings, and clears the local chat DB when
 * the chat account changes or the login fails. News gathers the chat helpers keyed by one account
 * type, and further helpers give a manual URL per package type and build QR code bitmaps.
 */
package jp.melrinor;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.IOException;

import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.DataUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.gcm.FCMMessagingService;
import jp.dranorel.preference.MotSettings;
import jp.melrinor.data.MemberInfo;
import jp.melrinor.data.Message;
import jp.melrinor.data.ReserveInfo;
import jp.melrinor.facilitycloud.CloudUtils;
import jp.melrinor.notice.NoticeServerUtils;

import org.json.JSONException;

public class MelriNorUtils
{
    /**
     * Passes the three stored credentials to a CloudUtils builder; the four URI getters below
     * follow the same pattern, each with its own builder.
     */
    public static String getHomeUri()
    {
        return CloudUtils.getHomeUri(
                MotSettings.MelriNor.getServer(),
                MotSettings.MelriNor.getAccountId(),
                MotSettings.MelriNor.getAccountPwd());
    }

    public static String getProductReserveUri()
    {
        return CloudUtils.getProductReserveUri(
                MotSettings.MelriNor.getServer(),
                MotSettings.MelriNor.getAccountId(),
                MotSettings.MelriNor.getAccountPwd());
    }

    public static String getReservationListUri()
    {
        return CloudUtils.getReservationListUri(
                MotSettings.MelriNor.getServer(),
                MotSettings.MelriNor.getAccountId(),
                MotSettings.MelriNor.getAccountPwd());
    }

    public static String getInvoiceUri()
    {
        return CloudUtils.getInvoiceUri(
                MotSettings.MelriNor.getServer(),
                MotSettings.MelriNor.getAccountId(),
                MotSettings.MelriNor.getAccountPwd());
    }

    public static String getPINCodeUri()
    {
        return CloudUtils.getPINCodeUri(
                MotSettings.MelriNor.getServer(),
                MotSettings.MelriNor.getAccountId(),
                MotSettings.MelriNor.getAccountPwd());
    }

    public static void loginCheckAsync(
            ResultListener<MemberInfo> listener, Context context, boolean showProgress)
    {
        String server = MotSettings.MelriNor.getServer();
        String account = MotSettings.MelriNor.getAccountId();
        String password = MotSettings.MelriNor.getAccountPwd();
        // When any credential is empty, the chat state is cleared on the caller's thread and the
        // method returns without starting a task, so the listener gets no callback.
        if(TextUtils.isEmpty(server) || TextUtils.isEmpty(account) || TextUtils.isEmpty(password))
        {
            // ログインしていない状態にする
            News.clearUserInfo();
            return;
        }
        // クラウド・Chatアカウント情報を取得する
        final Context context_ref = context;
        new MotAsyncTask<>(
                new Command<MemberInfo>() {
                    @Override
                    public MemberInfo execute() throws JSONException, IOException {
                        // クラウドにアカウントログインする
                        MemberInfo member = getMemberInfo();
                        // A null or invalid member skips chat authentication entirely and is
                        // returned unchanged, so the listener receives the null or invalid object
                        // itself.
                        if(member == null || (!member.isValid()))
                        {
                            // ログインしていない状態にする
                            News.clearUserInfo();
                            return member;
                        }
                        // チャットサーバ認証する
                        AuthResult authResult = NoticeServerUtils.checkAuth();
                        // A null or failed auth result leaves the stored chat user untouched, yet
                        // the member is still returned as a success.
                        if(authResult != null && authResult.isSuccess())
                        {
                            // チャットアカウントの個人情報を取得する
                            final User chatUser = News.getChatUserInfo();
                            // A deleted chat user is not stored and no unread update is started.
                            if(chatUser != null && (!chatUser.isDeleted()))
                            {
                                News.setChatUserInfo(chatUser);
                                // 未読数を取得する
                                News.updateUnreadCntAsync(null, context_ref, false);
                            }
                        }
                        return member;
                    }
                },
                listener, context, showProgress).execute();
    }

    public static void getMemberInfoAsync(
            ResultListener<MemberInfo> listener, Context context, boolean showProgress)
    {
        new MotAsyncTask<>(new GetMemberInfo(), listener, context, showProgress).execute();
    }
    /**
     * Runs getMemberInfo inside MotAsyncTask, so its settings and DB side effects happen off the
     * caller's thread.
     */
    private static class GetMemberInfo implements Command<MemberInfo>
    {
        @Override
        public MemberInfo execute() throws JSONException, IOException {
            MemberInfo memberInfo = getMemberInfo();
            return memberInfo;
        }
    }

    /**
     * Fetches member info with the stored credentials and syncs the settings from it; a valid
     * result updates the chat account data, while a null or invalid one wipes it.
     */
    private static MemberInfo getMemberInfo() {
        MemberInfo memberInfo =
                CloudUtils.getMemberInfo(
                        MotSettings.MelriNor.getServer(),
                        MotSettings.MelriNor.getAccountId(),
                        MotSettings.MelriNor.getAccountPwd());

        boolean haschanged = false;
        if (null != memberInfo && memberInfo.isValid()) {
            // The old values are read before the setters below overwrite them, so the comparison
            // can detect a change.
            String chatClientCode = MotSettings.MelriNor.getChatClientCode();
            String chatServerAddr = MotSettings.MelriNor.getChatServerAddr();

            String chatClientCodeNew = memberInfo.getChatClientId();
            String chatServerAddrNew = memberInfo.getChatServerAddr();

            MotSettings.MelriNor.setUserId(memberInfo.getUserId());
            MotSettings.MelriNor.setUserWebUrl(memberInfo.getUserWebUrl());
            MotSettings.MelriNor.setChatClientCode(chatClientCodeNew);
            MotSettings.MelriNor.setChatServerAddr(chatServerAddrNew);
            // A field only counts as changed when its new value is non-empty and differs from the
            // old one. Stored address "a" with new "b" is a change; a new empty address is not,
            // even though the setting above is still overwritten with it.
            if ((!TextUtils.isEmpty(chatServerAddrNew) && (!chatServerAddrNew.equals(chatServerAddr))) ||
                    (!TextUtils.isEmpty(chatClientCodeNew) && (!chatClientCodeNew.equals(chatClientCode)))) {
                haschanged = true;
            }
            // A changed chat account clears the account-type DB and registers the push token with
            // the server again.
            if (haschanged) {
                // チャットアカウントが変更された場合、DB も初期化する
                DorleriaDBUtils.clearDB(News.ACCOUNT_TYPE);
                //デバイストークン登録（サーバ）
                FCMMessagingService.registDeviceTokenToServer(MotSettings.getPushToken());
            }

            ChatPreferences chatPreferences = DranoRelApp.getChatPreferences();
            // Cloud auth is marked successful only when both chat fields are present, and only
            // then is this account type made the active one.
            if (TextUtils.isEmpty(chatClientCodeNew) || TextUtils.isEmpty(chatServerAddrNew)) {
                chatPreferences.setCloudAuthSuccess(false);
            } else {
                chatPreferences.setCloudAuthSuccess(true);
                chatPreferences.setActiveAccountType(News.ACCOUNT_TYPE);
            }
        } else {
            // クラウドログアウト時は DB も削除する
            MotSettings.MelriNor.setUserId("");
            MotSettings.MelriNor.setUserWebUrl("");
            MotSettings.MelriNor.setChatClientCode("");
            MotSettings.MelriNor.setChatServerAddr("");
            DorleriaDBUtils.clearDB(News.ACCOUNT_TYPE);
        }
        return memberInfo;
    }

    /**
     * Fetches the most recent reservation with the stored credentials; unlike member info, nothing
     * is written back to settings.
     */
    public static void getRecentReserveInfoAsync(
            ResultListener<ReserveInfo> listener, Context context, boolean showProgress)
    {
        new MotAsyncTask<>(new GetRecentReserveInfo(), listener, context, showProgress).execute();
    }
    private static class GetRecentReserveInfo implements Command<ReserveInfo>
    {
        @Override
        public ReserveInfo execute() throws JSONException, IOException {
            return CloudUtils.getRecentReserveInfo(
                    MotSettings.MelriNor.getServer(),
                    MotSettings.MelriNor.getAccountId(),
                    MotSettings.MelriNor.getAccountPwd());
        }
    }

    public static void downloadFileAsync(
            String url, String filePath, ResultListener<Boolean> listener, Context context, boolean showProgress)
    {
        new MotAsyncTask<>(new DownloadFile(url, filePath),
                listener, context, showProgress).execute();
    }
    /**
     * Holds the URL and target path until the task runs; the Boolean result comes straight from
     * HttpConnUtils.downloadFile.
     */
    private static class DownloadFile implements Command<Boolean>
    {
        private String mUrl;
        private String mOutFilePath;
        public DownloadFile(String url, String filePath)
        {
            mUrl = url;
            mOutFilePath = filePath;
        }
        @Override
        public Boolean execute()
                throws JSONException, IOException
        {
            return HttpConnUtils.downloadFile(mUrl, mOutFilePath);
        }
    }

    public static String getManualPageUri()
    {
        // Each listed package type has its own manual URL; any other type falls through to the
        // default return below the switch.
        switch(PackageUtils.getPackageType())
        {
            case OEM_REBITA:
                return "https://manual.example/12/app_manual.pdf";
            case OEM_TREEBASE:
                return "https://manual.example/oem2/app_manual.pdf";
            case OEM_LIBPORT:
                return "https://manual.example/oem3_manual.pdf";
            case OEM_KAWATA:
                return "https://manual.example/oem4_manual.pdf";
        }
        //予約チェック
        return "https://manual.example/app_manual.pdf";
    }

    public static Bitmap createQRCodeBitmap(String text, int sizeDp)
    {
        Bitmap result = null;
        // Width and height are both the pixel size converted from sizeDp, so the bitmap is square.
        int size = DranoRelApp.dp2px(sizeDp);
        try {
            BarcodeEncoder encoder = new BarcodeEncoder();
            result = encoder.encodeBitmap(text, BarcodeFormat.QR_CODE, size, size);
        }
        catch(WriterException e)
        {
            LogUtils.put("MelriNor", "create QRcode failed: " + e);
        }
        return result;
    }

    public static String getProductTerms() {
        return "https://www.pref.kyoto.jp/kenkoshishin/pdfdown.html";
    }

    /**
     * Chat helpers that all pass the single ACCOUNT_TYPE to the shared user management, local DB
     * and unread counters.
     */
    public static class News
    {
        /**
         * Key shared by the user management, DB clearing and unread-count calls throughout this
         * file.
         */
        public static final int ACCOUNT_TYPE = 1;

        public static User getChatUserInfo()
        {
            return DranoRelApp.getUsersManagement().getLoginUser(ACCOUNT_TYPE);
        }
        public static void setChatUserInfo(User user)
        {
            DranoRelApp.getUsersManagement().setLoginUser(ACCOUNT_TYPE, user);
        }

        public static void setTargetUser(User targetUser)
        {
            DranoRelApp.getUsersManagement().setToUser(ACCOUNT_TYPE, targetUser);
            // 前回読み込んだGroup情報をクリアする
            DranoRelApp.getUsersManagement().setToGroup(ACCOUNT_TYPE, null);
        }

        public static String getTextToMessageType(Message msg)
        {
            return DorleriaUtils.getTextToMessageType(msg.getMessageType(), msg.getBody());
        }

        public static User getCloudAdminUser()
        {
            return DorleriaDBUtils.getCloudAdminUser(ACCOUNT_TYPE);
        }

        /**
         * Any exception from the cache lookup is printed and turned into null, so a missing user
         * and a failed lookup look the same to callers.
         */
        public static User getCachedUser(String userId)
        {
            try
            {
                return DataUtils.getCachedUserById(
                        ACCOUNT_TYPE,
                        userId);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * loginCheckAsync uses this on both of its logout paths: it drops the login user, deletes
         * talk history and resets the unread count to zero.
         */
        public static void clearUserInfo()
        {
            setChatUserInfo(null);
            // DB も削除する
            DorleriaDBUtils.clearTalkHistory(ACCOUNT_TYPE);
            // アプリ内の未読数を 0 にする
            DranoRelApp.setUnreadCnt(0, ACCOUNT_TYPE);
        }

        public static void updateUnreadCntAsync(final ResultListener<Integer> listener,
                                                Context context, boolean showProgress)
        {
            // Adapts this file's ResultListener to the couchdb listener type. Since that type's
            // onResultsFail takes no argument, a failure is wrapped in a new DorleriaException. A
            // null listener is passed on as null rather than wrapped.
            DorleriaUtils.updateAllTalkAndUnreadCntAsync(
                    ACCOUNT_TYPE,
                    (listener != null) ? new jp.dorleria.couchdb.ResultListener<Integer>() {
                        @Override
                        public void onResultsSucceded(Integer result) {
                            listener.onResultsSucceded(result);
                        }

                        @Override
                        public void onResultsFail() {
                            listener.onResultsFail(new DorleriaException("updateUnreadCntAsync failed"));
                        }
                    } : null,
                    context, showProgress);
        }
    }
}
