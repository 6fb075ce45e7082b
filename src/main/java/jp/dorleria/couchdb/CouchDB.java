/*
 * Wraps the app's server API calls. Each static method builds a JSON body or a URL path, sends it
 * through ConnectionHandler under an integer account type, and turns the reply into model objects
 * with CouchDBHelper. Many methods then copy the result into the local database through
 * DorleriaDBUtils, or into UsersManagement. Most operations also have an ...Async variant: it
 * packs the call into a small Command class and passes it, with a ResultListener, a Context and a
 * progress flag, to DorleriaAsyncTask. The login flows (phone number, PBX extension, cloud) store
 * tokens and success flags in ChatPreferences and fetch the user's activity summary after a
 * successful login. A static in-memory map caches avatar file ids by sender across message
 * fetches.
 */
package jp.dorleria.couchdb;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.dorleria.couchdb.model.ActivitySummary;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.couchdb.model.Emoticon;
import jp.dorleria.couchdb.model.EmoticonGroup;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.GroupCategory;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.localdb.TalkHistory;
import jp.dorleria.management.UsersManagement;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.Const;
import jp.dorleria.utils.Logger;
import jp.dorleria.utils.DorleriaUtils;
import jp.mivero.CloudUserInfo;
import jp.mivero.CloudUtility;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouchDB {

    /**
     * Log tag passed to Logger.debug when a cached avatar id is reused in the message fetch loops.
     */
    private static String TAG = CouchDB.class.getSimpleName();

    /**
     * JSON key under which getUsersByTelnum sends its array of phone numbers.
     */
    private static final String SEARCH_TEL_LIST = "telnoList";

    /**
     * Holds the instance most recently built by the constructor; getCouchDB returns it, and it
     * stays null until the first construction.
     */
    private static CouchDB sCouchDB;

    /**
     * Each construction replaces the static instance with this one, so only the latest object is
     * reachable through getCouchDB. The ConnectionHandler created here is not kept, so only its
     * constructor's side effects matter.
     */
    public CouchDB() {
        sCouchDB = this;

        // initialize ConnectionHandler
        new ConnectionHandler();
    }

    /**
     * Process-wide map shared by all callers. The message fetch methods key it by sender user id
     * and store that sender's avatar file id. Nothing here removes entries, and a later save for
     * the same key overwrites the earlier value.
     */
    private static HashMap<String, String> keyValueCache = new HashMap<String, String>();

    public static void saveToMemCache(String key, String value) {
        keyValueCache.put(key, value);
    }

    /**
     * Returns null both for a key never saved and for a key saved with a null value, so callers
     * treat the two cases alike as a miss.
     */
    public static String getFromMemCache(String key) {
        return keyValueCache.get(key);
    }

    public static CouchDB getCouchDB() {
        return sCouchDB;
    }

    /**
     * Base server URL from Const. getAllCloudUsers appends its path to it directly instead of
     * going through Const.getApiUrl.
     */
    public static String getUrl() {
    	return Const.getBaseUrl();
    }

    /**
     * Returns null without sending anything when the path or the uploader URL is empty. Otherwise
     * the returned value is the file id that ConnectionHandler extracts from the uploader's reply.
     */
    public static String uploadFile(int accType,final String filePath) throws DorleriaException, ClientProtocolException, IOException, UnsupportedOperationException, JSONException {
        final String url =  Const.getApiUrl("fileuploader");

        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url)) {

            // If file size is over 2MB, then can't upload
            File file = new File(filePath);
            // The limit is 2097152 bytes, which is 2 × 1024 × 1024. A file of 2,097,152 bytes
            // passes, and one of 2,097,153 bytes throws a DorleriaException whose localized
            // message is formatted with the number 2. File.length() gives 0 for a missing file, so
            // a missing file passes this check.
            if (file.length() > 2097152L) {
                throw new DorleriaException(DranoRelApp.getInstance().getString(
                        R.string.errmsg_cant_upload_oversize_file, Integer.valueOf(2)));
            }

            // The local path, not the file contents, is put under the "file" pair;
            // ConnectionHandler.getIdFromFileUploader receives the list together with the account
            // type and the URL.
            List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>();
            mNameValuePairs.add(new BasicNameValuePair("file", filePath));

            String fileId = ConnectionHandler.getIdFromFileUploader(accType, url, mNameValuePairs);

            return fileId;
        } else {
            return null;
        }
    }


    public static File downloadFile(int accType, final String fileId, final File file) throws DorleriaException, ClientProtocolException, IOException, IllegalStateException, JSONException {
        // The URL already ends in "?", so only "file=" and the id are appended below. The id is
        // added as is, without URL encoding.
        final String url = Const.getApiUrl("filedownloader?");

        if (!TextUtils.isEmpty(url)) {
            ConnectionHandler.getFile(accType, url + "file=" + fileId, file);
        }

        // The caller's File object is returned whether or not a download ran; when the URL is
        // empty nothing is fetched, and the return value alone does not show that.
        return file;
    }

    /**
     * The command captures the arguments so that DorleriaAsyncTask can later call downloadFile
     * through Command.execute.
     */
    public static void downloadFileAsync(int accType, String fileId, File file,
            ResultListener<File> listener, Context context, boolean progress) {
        new DorleriaAsyncTask<File>(new DownloadFile(accType, fileId, file), listener, context, progress).execute();
    }

    /**
     * Holds downloadFile's three arguments; execute forwards them unchanged.
     */
    private static class DownloadFile implements Command<File> {
        private int mAccType;
        private String fileId;
        private File file;

        public DownloadFile(int accType, String fileId, File file) {
            mAccType = accType;
            this.fileId = fileId;
            this.file = file;
        }

        @Override
        public File execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.downloadFile(mAccType, fileId, file);
        }

    }



    /**
     * The key is appended as the user_id query value without encoding. The method returns the
     * server's reply string, or null when the URL is empty.
     */
    public static String unregisterPushToken(int accType, final String key) throws ClientProtocolException, IllegalStateException, IOException, DorleriaException, JSONException {
        final String url = Const.getApiUrl("unregistToken?");

        if (!TextUtils.isEmpty(url)) {
            return ConnectionHandler.getString(accType, url + "user_id=" + key);
        } else {
            return null;
        }
    }


    /**
     * Register tel number
     * @param telNum Registered Tel Number
     * @param securityCode Security Code from SMS
     * @param countryCode Country Code
     * @param listener
     * @param context
     */
    public static void registrationAsync(final String telNum, final String securityCode, final String countryCode, final ResultListener<AuthResult> listener, final Context context) {
        // Unlike most Async methods here, this one always passes true for progress plus a string
        // resource id, and it uses an anonymous Command instead of a named class.
        new DorleriaAsyncTask<AuthResult>(new Command<AuthResult>() {
            @Override
            public AuthResult execute() throws JSONException, IOException, DorleriaException {
                return registration(telNum, securityCode, countryCode, context);
            }
        }, listener, context, true, R.string.msg_get_data).execute();
    }

    /**
     * Steps run in a fixed order: activate the number with the SMS code, store the account-0
     * settings and token, then log in with authTelNum. Because the token is written before
     * authTelNum, it is already in preferences when the login request is sent.
     */
    private static AuthResult registration(String telNum, String securityCode, String countryCode, Context context) throws IllegalStateException, IOException, JSONException, DorleriaException {
        AuthResult result = activateTelNum(telNum, securityCode);

        // If Activate TelNum fail, Return error
        if (result == null || !result.isSuccess() || TextUtils.isEmpty(result.getToken())) {
            return result;
        }

        // The sent-SMS flag is cleared only after activation succeeded with a token.
        DranoRelApp.getChatPreferences().setSentSMSFlg(false);

        String token = result.getToken();
        // Registration always targets account type 0 and also makes it the active account.
        int accType = 0;
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        prefs.setActiveAccountType(accType);
        prefs.setUserCountryCode(accType,countryCode);
        prefs.setUserTelNum(accType,telNum);
        prefs.setUserToken(accType,token);

        result = authTelNum(telNum);

        // Only a successful login clears account 0's talk history and recomputes the talk and
        // unread counts. On failure, the preferences written above stay in place.
        if (result != null && result.isSuccess() == true) {
            // Logged In successfully
            // Clear All Histories
            DorleriaDBUtils.clearTalkHistory(accType);
            // reset unread message number;
            DorleriaUtils.updateAllTalkAndUnreadCnt(accType);
        }

        return result;
    }

    /**
     * Authenticate tel number to login server
     *
     * @param telNum
     */
    public static AuthResult authTelNum(final String telNum) throws IOException, JSONException, IllegalStateException, DorleriaException {
        // Phone-number login is fixed to account type 0.
        final int accType = 0;

        JSONObject jsonParam = new JSONObject();
        jsonParam.put("telno", telNum);

        //1. authentication
        JSONObject jsonResult = ConnectionHandler.postJsonObject(accType, "authTelNo", jsonParam);

        // CouchDBHelper.getAuthResult receives the account type along with the reply. The login
        // user that is read right after is looked up for the same account.
        AuthResult result = CouchDBHelper.getAuthResult(accType, jsonResult);

        if (result != null) {
            // The activity summary is fetched and saved only when the login succeeded and
            // UsersManagement has a login user for account 0; that user's id is sent in the
            // summary request.
            if (result.isSuccess() && DranoRelApp.getUsersManagement().getLoginUser(accType) != null) {
                DorleriaDBUtils.saveActivitySummary(accType, findUserActivitySummary(accType, DranoRelApp.getUsersManagement().getLoginUser(accType).getId()));
            }
            // Records the outcome, true or false, whenever a result was parsed. A null result
            // leaves the stored flag unchanged.
            DranoRelApp.getChatPreferences().setSmsAuthSuccess(result.isSuccess());
        }

        return result;
    }


    /**
     * Passes the caller's progress flag through, unlike registrationAsync, which always shows
     * progress.
     */
    public static void authTelNumAsync(final String telNum, final ResultListener<AuthResult> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<AuthResult>(new AuthTelNum(telNum), listener, context, progress).execute();
    }

    /**
     * Holds the phone number for a later authTelNum call.
     */
    private static class AuthTelNum implements Command<AuthResult> {
        private String mTelNum;

        public AuthTelNum(String telNum) {
            mTelNum = telNum;
        }

        @Override
        public AuthResult execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.authTelNum(mTelNum);
        }
    }


    /**
     * Sends the same three parameters first to requestAddTelNo. If that reply reports
     * USER_ALREADY_EXISTS, they are sent again to requestSecurityNum and the second result
     * replaces the first. An unknown number therefore costs one request, and an already registered
     * number costs two.
     */
    private static AuthResult sendSecurityCodeRequest(String countryCode, String telNum, String language) throws IOException, JSONException, IllegalStateException, DorleriaException {
        int accType = 0;

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("countryCode",countryCode);
        jsonParams.put("telno",telNum);
        jsonParams.put("language", language);

        //1. sent SMS Security Code Request
        JSONObject jsonResult = ConnectionHandler.postJsonObject(accType, "requestAddTelNo", jsonParams);
        // The reply is wrapped directly in AuthResult rather than parsed by
        // CouchDBHelper.getAuthResult, so nothing about the login user is updated at this step.
        AuthResult result = new AuthResult(jsonResult);

        if (result.isError(AuthResult.ErrorType.USER_ALREADY_EXISTS)) {
            jsonResult = ConnectionHandler.postJsonObject(accType,"requestSecurityNum",jsonParams);
            result = new AuthResult(jsonResult);
        }
        return result;
    }

    /**
     * Always passes true for progress.
     */
    public static void sendSecurityCodeRequestAsync(final String countryCode, final String telNum, final String language, final ResultListener<AuthResult> listener, final Context context) {
        new DorleriaAsyncTask<AuthResult>(new SendSecurityCodeRequest(countryCode,telNum,language),listener,context,true).execute();
    }

    /**
     * Holds country code, number and language for sendSecurityCodeRequest.
     */
    private static class SendSecurityCodeRequest implements Command<AuthResult> {
        private String mCountryCode;
        private String mTelNum;
        private String mLanguage;

        public SendSecurityCodeRequest(String countryCode, String telNum, String language) {
            mCountryCode = countryCode;
            mTelNum = telNum;
            mLanguage = language;
        }

        @Override
        public AuthResult execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.sendSecurityCodeRequest(mCountryCode, mTelNum, mLanguage);
        }
    }

    /**
     * Activate tel number with the security code
     *
     * @param telNum
     * @param securityCode
     */
    private static AuthResult activateTelNum(String telNum, String securityCode) throws IOException, JSONException, IllegalStateException, DorleriaException {

        // Activation also uses account type 0. It only wraps the reply and stores nothing;
        // registration does the storing after a successful result.
        int accType = 0;

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("telno",   telNum);
        jsonParams.put("pass",    securityCode);

        //1. authentication
        JSONObject jsonResult = ConnectionHandler.postJsonObject(accType, "addTelNo", jsonParams);
        //2. convert result to AuthResult object
        AuthResult result = new AuthResult(jsonResult);

        return result;
    }

    /**
     * Exposes activation on its own. Run this way, the preferences and login steps that
     * registration adds are skipped.
     */
    public static void activateTelNumAsync(final String telNum, final String securityCode, final ResultListener<AuthResult> listener, final Context context) {
        new DorleriaAsyncTask<AuthResult>(new ActivateTelNum(telNum, securityCode), listener, context, true).execute();
    }

    /**
     * Holds the number and security code for activateTelNum.
     */
    private static class ActivateTelNum implements Command<AuthResult> {
        private String mTelNum;
        private String mSecurityCode;
        public ActivateTelNum(String telNum, String securityCode) {
            mTelNum = telNum;
            mSecurityCode = securityCode;
        }

        @Override
        public AuthResult execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.activateTelNum(mTelNum, mSecurityCode);
        }
    }

    /**
     * The customer code always comes from preferences. The staff code comes from preferences and
     * falls back to the staff code of the cloud login info only when the stored one is empty.
     * Returns null when CloudUtility.loginCheck gives no user or an invalid one.
     */
    public static AuthResult authMiveRoUser() throws JSONException, IllegalStateException, ClientProtocolException, IOException, DorleriaException {
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        String customerCode = prefs.getCustomerCode();
        String staffCode = prefs.getStaffCode();
        CloudUserInfo userInfo = CloudUtility.loginCheck();
        if (userInfo != null && userInfo.isValid()) {
            if (TextUtils.isEmpty(staffCode)) {
                staffCode = userInfo.getStaffCode();
            }
            return authMiveRoUser(customerCode, staffCode);
        }
        return null;
    }

    public static AuthResult authMiveRoUser(String customer_code, String mivero_id) throws JSONException, IllegalStateException, IOException, DorleriaException {
        // Returns null without any request when either code is empty. authMiveRoUser() also
        // returns null when the cloud login check gives no valid user.
        if (TextUtils.isEmpty(customer_code) || TextUtils.isEmpty(mivero_id)) {
            return null;
        }

        // Cloud login uses account type 1, so the token, login user and summary apply to that
        // account.
        int accType = 1;

        JSONObject param = new JSONObject();
        param.put("contractId",customer_code);
        param.put("miveroId",mivero_id);

        JSONObject jsonResult = ConnectionHandler.postJsonObject(accType,"authMiveRo", param);
        AuthResult result = CouchDBHelper.getAuthResult(accType,jsonResult);

        User user = DranoRelApp.getUsersManagement().getLoginUser(accType);

        // As in authTelNum, the summary is fetched only on success with a known login user. No
        // success flag is written to preferences on this path.
        if (result.isSuccess() && user != null) {
            DorleriaDBUtils.saveActivitySummary(accType, findUserActivitySummary(accType, user.getId()));
        }
        return result;
    }

    /**
     * Runs the no-argument authMiveRoUser, which reads its codes from preferences and the cloud
     * login check.
     */
    public static void authMiveRoUserAsync(final ResultListener<AuthResult> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<AuthResult>(new AuthMiveRoUser(), listener, context, progress).execute();
    }

    private static class AuthMiveRoUser implements Command<AuthResult> {
        public AuthMiveRoUser() {
        }

        @Override
        public AuthResult execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.authMiveRoUser();
        }
    }


    /**
     * Runs authPbxUser, which takes all its input from preferences.
     */
    public static void authPbxUserAsync(final ResultListener<AuthResult> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<AuthResult>(new AuthPbxUser(), listener, context, progress).execute();
    }

    private static class AuthPbxUser implements Command<AuthResult> {
        public AuthPbxUser() {
        }

        @Override
        public AuthResult execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.authPbxUser();
        }
    }

    /**
     * All three values come from preferences. If any is empty, the method returns null without a
     * request and without touching the PBX success flag.
     */
    public static AuthResult authPbxUser() throws JSONException, IllegalStateException, ClientProtocolException, IOException, DorleriaException {

        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        String mainNo = prefs.getMainNumber();
        String extNo = prefs.getExtensionNumber();
        String passNo = prefs.getPassNo();

        if (TextUtils.isEmpty(mainNo) || TextUtils.isEmpty(extNo) || TextUtils.isEmpty(passNo)) {
            return null;
        }

        // PBX login stores its token under account type 0, the same account the phone-number login
        // uses.
        int accType = 0;

        JSONObject param = new JSONObject();
        param.put("main_number",mainNo);
        param.put("extension_number",extNo);
        param.put("passno",passNo);

        JSONObject jsonResult = ConnectionHandler.postJsonObject(accType,"addExtensionNoUser", param);

        if (jsonResult != null) {
            AuthResult result;

            // A reply that contains an "error" key is parsed as a failure result; any other
            // non-null reply counts as success. For example, {"token":"t"} gives a success and
            // stores "t".
            if (jsonResult.has("error")) {
                result = new AuthResult(jsonResult);
            } else {
                result = new AuthResult(true);
            }


            // The token is saved only when the reply has one. The user id for the summary request
            // is parsed from this same reply, not taken from UsersManagement.
            if (result.isSuccess() && jsonResult.has("token")) {
                prefs.setUserToken(accType,jsonResult.getString("token"));

                DorleriaDBUtils.saveActivitySummary(accType, findUserActivitySummary(accType, CouchDBHelper.parseUserObjectFromPbxResultJson(jsonResult).getId()));
            }

            // The PBX flag is written for every non-null reply. A null reply returns null and
            // leaves the flag as it was.
            prefs.setPbxAuthSuccess(result.isSuccess());

            return result;

        } else {

            return null;
        }
    }

    /**
     * UTF-8 form encoding turns "a b" into "a+b". If encoding throws, the raw name is used and the
     * request still goes out, whereas findUserById returns null in that case.
     */
    private static User findUserByName(int accType, String name) throws ClientProtocolException, IOException, JSONException, DorleriaException {

        try {
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String url = Const.getApiUrl("findUser/name/");

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // A user found on the server is also saved into the local database for this account.
        User user =  CouchDBHelper.parseSingleUserObjectWithoutRowParam(ConnectionHandler.getJsonObject(accType, url + name));
        if (user != null) {
            DorleriaDBUtils.saveUser(accType, user);
        }
        return user;
    }

    /**
     * Wraps findUserByName for DorleriaAsyncTask.
     */
    public static void findUserByNameAsync(int accType, String name, final ResultListener<User> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<User>(new FindUserByName(accType, name), listener, context, progress).execute();
    }

    /**
     * Holds the account type and name for findUserByName.
     */
    private static class FindUserByName implements Command<User> {

        private int accType;
        private String username;

        public FindUserByName(int accType, String name) {
            this.accType = accType;
            username = name;
        }

        @Override
        public User execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.findUserByName(accType, username);
        }

    }

    /**
     * If encoding fails, the method returns null before any request is made.
     */
    public static User findUserById(int accType, String id) throws JSONException, ClientProtocolException, IOException, DorleriaException {
        try {
            id = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        final String url = Const.getApiUrl("findUserJson/id/");

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // The reply is parsed as a single user without a row wrapper. A non-null user is written
        // to the local database, so callers that loop over ids, such as findGroupSubscribedUsers,
        // refresh the local copies too.
        User user =  CouchDBHelper.parseSingleUserObjectWithoutRowParam(ConnectionHandler.getJsonObject(accType, url + id));
        if (user != null) {
            DorleriaDBUtils.saveUser(accType, user);
        }
        return user;
    }

    public static void findUserByIdAsync(int accType, String id, final ResultListener<User> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<User>(new FindUserById(accType, id), listener, context, progress).execute();
    }

    /**
     * Holds the account type and id for findUserById.
     */
    private static class FindUserById implements Command<User> {
        private int mAccType;
        private String id;

        public FindUserById(int accType, String id) {
            mAccType = accType;
            this.id = id;
        }

        @Override
        public User execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.findUserById(mAccType, id);
        }
    }

    /**
     * Sends the whole user document, including _rev. The token comes from preferences for the
     * given account, while the push token is read from preferences without an account type. The
     * contact and favorite limits come from Const, and the search flag is sent as "ok" or "ng".
     * How the reply becomes a boolean is decided in CouchDBHelper.updateUser.
     */
    public static boolean updateUser(int accType, User user) throws JSONException, ClientProtocolException, IllegalStateException, IOException, DorleriaException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("_id", user.getId());
        jsonParams.put("_rev", user.getRev());
        jsonParams.put("telno", user.getTelNum());
        jsonParams.put("name", user.getName());
        jsonParams.put("type", "user");
        jsonParams.put("last_login", user.getLastLogin());
        jsonParams.put("about", user.getAbout());
        jsonParams.put("language", user.getLanguage());
        jsonParams.put("token", DranoRelApp.getChatPreferences().getUserToken(accType));
        jsonParams.put("token_timestamp",user.getTokenTimestamp());
        jsonParams.put("android_push_token",DranoRelApp.getChatPreferences().getUserPushToken());
        jsonParams.put("avatar_file_id", user.getAvatarFileId());
        jsonParams.put("max_contact_count", Const.MAX_CONTACTS);
        jsonParams.put("max_favorite_count", Const.MAX_FAVORITES);
        jsonParams.put("avatar_thumb_file_id",user.getAvatarThumbFileId());
        jsonParams.put("online_status", user.getOnlineStatus());
        jsonParams.put("search_phone_num", user.isSearchPhoneNum() ? "ok" : "ng");

        JSONObject jsonResult = ConnectionHandler.postJsonObject(accType,"updateUser", jsonParams);
        boolean result = CouchDBHelper.updateUser(accType,jsonResult);

        return result;
    }

    /**
     * The Boolean result from updateUser reaches the listener through the task.
     */
    public static void updateUserAsync(int accType, User user, final ResultListener<Boolean> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Boolean>(new UpdateUser(accType, user), listener, context, progress).execute();
    }

    /**
     * Holds the account type and the user object to send.
     */
    private static class UpdateUser implements Command<Boolean> {
        private int mAccType;
        private User user;

        public UpdateUser(int accType, User user) {
            mAccType = accType;
            this.user = user;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, IllegalStateException, DorleriaException {
            return CouchDB.updateUser(mAccType, user);
        }
    }

    /**
     * @param telnums 電話番号。
     */
    public static List<User> getUsersByTelnum(int accType, List<String> telnums) throws JSONException, ClientProtocolException, IllegalStateException, IOException, DorleriaException {

        // The list becomes a JSON array, so ["0311", "0322"] is sent as
        // {"telnoList":["0311","0322"]}. The users found are returned but not saved locally.
        JSONObject jsonParamObj = new JSONObject();
        jsonParamObj.put(SEARCH_TEL_LIST, new JSONArray(telnums));

        JSONObject jsonResult = ConnectionHandler.postJsonObject(accType,"searchMotchaTelNo",jsonParamObj);

        List<User> result =  CouchDBHelper.parseFindUsersResult(jsonResult);

        return result;
    }

    public static List<User> getAllPbxUsers(int accType) throws JSONException, IOException, DorleriaException {
        // Only account type 0 is served; any other value returns null without a request. The main
        // number is read from preferences and may be null if none is stored.
        if (accType == 0) {
            ChatPreferences prefs = DranoRelApp.getChatPreferences();
            JSONObject param = new JSONObject();
            param.put("main_number", prefs.getMainNumber());

            JSONObject jsonResult = ConnectionHandler.postJsonObject(accType,"getAllUserByMainNumber", param);
            return CouchDBHelper.parsePbxAddContactUserObjects(jsonResult);
        } else {
            return null;
        }

    }

    public static List<User> getAllCloudUsers(int accType) throws JSONException, IOException, DorleriaException {

        // Only account type 1 is served; other types, or an empty base URL, return null. The same
        // PBX contact parser reads this reply.
        if (accType == 1) {
            final String url = getUrl();

            if (TextUtils.isEmpty(url)) {
                return null;
            }

            JSONObject jsonResult = ConnectionHandler.getJsonObject(accType, url + "getMotchaUsersFromMiveRo");

            return CouchDBHelper.parsePbxAddContactUserObjects(jsonResult);
        } else {
            return null;
        }

    }

    /**
     * The listener receives an Object, either a Message or a String; see finishServiceRequest.
     */
    public static void finishServiceRequestAsync(int accType, Group group, Message requestMsg, String regexMsg,
            final ResultListener<Object> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Object>(new FinishServiceRequest(accType, group, requestMsg, regexMsg), listener,
                context, progress).execute();
    }

    /**
     * Holds the group, the request message and the optional text for finishServiceRequest.
     */
    private static class FinishServiceRequest implements Command<Object> {
        private int mAccType;
        private Group mGroup;
        private Message mRequestMsg;
        private String mMessage;

        public FinishServiceRequest(int accType, Group group, Message requestMsg, String regexMsg) {
            mAccType = accType;
            mGroup = group;
            mRequestMsg = requestMsg;
            mMessage = regexMsg;
        }

        @Override
        public Object execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.finishServiceRequest(mAccType, mGroup, mRequestMsg, mMessage);
        }
    }

    /**
     * Returns a Message on success and a String error otherwise, so callers must check the type.
     * With account type 0, or a null request message, no request is sent and "invalid account(0)"
     * is returned.
     */
    private static Object finishServiceRequest(int accType, Group group, Message requestMsg, String regexMsg)
            throws JSONException, IOException, DorleriaException {
        String errMsg;

        if (accType == 1 && requestMsg != null) {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("message_id", requestMsg.getId());
            // The message text is sent only when it is non-empty; otherwise the key is omitted.
            if (!TextUtils.isEmpty(regexMsg)) {
                jsonParams.put("message", regexMsg);
            }

            JSONObject result = ConnectionHandler.postJsonObject(accType,"finishedService", jsonParams);

            // org.json getBoolean throws a JSONException if "result" is missing or not
            // boolean-like.
            if (result.getBoolean("result")) {
                // If success, save now message to DataBase
                DorleriaDBUtils.saveMessage(accType, findMessageById(accType, requestMsg.getId()));
                return DorleriaDBUtils.getMessage(accType, requestMsg.getId(), group);
            } else {
                // The error text and optional detail are joined: {"error":"x","message":"y"} gives
                // "x: y", and a missing or empty message gives just "x".
                errMsg = result.getString("error");
                String msg = result.optString("message");
                if (!TextUtils.isEmpty(msg)) {
                    errMsg += ": " + msg;
                }
            }
        } else {
            errMsg = "invalid account(" + accType + ")";
        }
        return errMsg;
    }

    /**
     * The id is form-encoded, and encoding failure returns null. The reply is reduced to a file id
     * by CouchDBHelper.findAvatarFileId. The message fetch methods call this method once per
     * uncached sender.
     */
    public static String findAvatarFileId(int accType, String id) throws ClientProtocolException, IOException, JSONException, DorleriaException {
        try {
            id = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        final String url = Const.getApiUrl("GetAvatarFileId/");

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        return CouchDBHelper.findAvatarFileId(ConnectionHandler.getJsonObject(accType, url + id));
    }

    /**
     * Holds the account type and user id for findAvatarFileId.
     */
    private static class FindAvatarFileId implements Command<String> {
        private int mAccType;
        private String id;

        public FindAvatarFileId(int accType, String id) {
            mAccType = accType;
            this.id = id;
        }

        @Override
        public String execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.findAvatarFileId(mAccType, id);
        }

    }

    /**
     * Runs findAvatarFileId on DorleriaAsyncTask.
     */
    public static void findAvatarByIdAsync(int accType, String id, ResultListener<String> listener, Context context, boolean progress) {
        new DorleriaAsyncTask<String>(new FindAvatarFileId(accType, id), listener, context, progress).execute();
    }

    // ==============GET CONTACTS / ACQUAITANCE===========================================================================================
    /**
     * ログインユーザーの友達リストを取得する。
     * @param user logined user.
     * @return
     */
    public static List<User> findUserContacts(int accType,User user) throws JSONException, IOException, DorleriaException {
        // Always returns a list, never null. The list is empty when the user is null or the URL is
        // empty. The user only gates the call; no user id appears in the request.
        List<User> userList = new ArrayList<User>();

        final String url = Const.getApiUrl("getContactUserInfoWithDeleted");

        if (user == null || TextUtils.isEmpty(url)) {
            return userList;
        }

        JSONObject jsonResult = ConnectionHandler.getJsonObject(accType, url);
        List<User> users =  CouchDBHelper.parseMultiUserObjects(jsonResult);

        // The fetched users are saved to the local database before they are copied into the
        // returned list.
        if (users != null) {
            DorleriaDBUtils.saveUserList(accType, users);
            userList.addAll(users);
        }

        return userList;
    }

    /**
     * On a non-null reply, the returned user replaces the account's login user in UsersManagement.
     * The listener always gets null.
     */
    private static class AddUserContacts implements Command<Void> {
        private int mAccType;
        private List<String> mIdList;

        public AddUserContacts(int accType, List<String> id) {
            mAccType = accType;
            mIdList = id;
        }

        @Override
        public Void execute() throws JSONException, IOException, DorleriaException {
            User user = CouchDB.addUserContacts(mAccType, mIdList);
            if (user != null) {
                DranoRelApp.getUsersManagement().setLoginUser(mAccType, user);
            }
            return null;
        }

    }

    /**
     * All ids go in one request as a JSON array. The reply is parsed as a single user, which the
     * async path treats as the updated login user, and it is also saved locally.
     */
    private static User addUserContacts(int accType, List<String> userIds) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        User result = null;
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("userIds", new JSONArray(userIds));

        result =  CouchDBHelper.parseSingleUserObjectWithoutRowParam(ConnectionHandler.postJsonObject(accType,"addContactWithMultiUser", jsonParams));
        if (result != null) {
            DorleriaDBUtils.saveUser(accType, result);
        }
        return result;
    }

    public static void addUserContactsAsync(int accType, List<String> id, final ResultListener<Void> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Void>(new AddUserContacts(accType, id), listener, context, progress).execute();
    }

    /**
     * Add selected friend to contact list of login user.
     * @param accType
     * @param id UserID of added friend.
     * @return
     */
    public static User addUserContact(int accType,String id) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        // An empty or null id returns null without a request; otherwise the id becomes a
        // one-element list for addUserContacts.
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        List<String> idList = new ArrayList<String>(1);
        idList.add(id);
        return addUserContacts(accType, idList);
    }

    /**
     * Unlike addUserContactsAsync, this path hands the user to the listener and does not update
     * UsersManagement.
     */
    public static void addUserContactAsync(int accType, String id, final ResultListener<User> listener, final Context context, final boolean progress){
        new DorleriaAsyncTask<User>(new AddUserContact(accType, id), listener, context, progress).execute();
    }

    private static class AddUserContact implements Command<User> {
        private int mAccType;
        private String userId;

        public AddUserContact(int accType, String id) {
            mAccType = accType;
            this.userId = id;
        }

        @Override
        public User execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.addUserContact(mAccType,userId);
        }

    }

    /**
     * Posts the id as user_id to removeContact. The parsed user is saved locally but, unlike the
     * add-contacts command, not set as the login user.
     */
    public static User removeUserContact(int accType,String id) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("user_id",id);
        User result = CouchDBHelper. parseSingleUserObjectWithoutRowParam(ConnectionHandler.postJsonObject(accType,"removeContact", jsonParams));
        if (result != null) {
            DorleriaDBUtils.saveUser(accType, result);
        }
        return result;
    }

    /**
     * Delivers the user from removeUserContact to the listener.
     */
    public static void removeUserContactAsync(int accType, String id, final ResultListener<User> listener, final Context context, final boolean progress){
        new DorleriaAsyncTask<User>(new RemoveUserContact(accType, id), listener, context, progress).execute();
    }

    private static class RemoveUserContact implements Command<User> {
        private int mAccType;
        private String userId;

        public RemoveUserContact(int accType, String id) {
            mAccType = accType;
            this.userId = id;
        }

        @Override
        public User execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.removeUserContact(mAccType,userId);
        }

    }



    /**
     * Delivers the user from removeUserAcquaitance to the listener.
     */
    public static void removeUserAcquaitanceAsync(int accType, String id, final ResultListener<User> listener, final Context context, final boolean progress){
        new DorleriaAsyncTask<User>(new RemoveUserAcquaitance(accType, id), listener, context, progress).execute();
    }

    private static class RemoveUserAcquaitance implements Command<User> {
        private int mAccType;
        private String userId;

        public RemoveUserAcquaitance(int accType, String id) {
            mAccType = accType;
            this.userId = id;
        }

        @Override
        public User execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.removeUserAcquaitance(mAccType,userId);
        }

    }


    /**
     * The id is sent as from_user_id to deleteDirectMessage. A non-null parsed user is saved
     * locally.
     */
    public static User removeUserAcquaitance(int accType, String id) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("from_user_id", id);
        User result = CouchDBHelper. parseSingleUserObjectWithoutRowParam(ConnectionHandler.postJsonObject(accType,"deleteDirectMessage", jsonParams));
        if (result != null) {
            DorleriaDBUtils.saveUser(accType, result);
        }
        return result;
    }



    // ================Group Operations===================================================================================================
    /**
     * Get Group Document by using id.
     * @param id Group ID
     * @return
     */
    public static Group findGroupById(int accType,String id) throws ClientProtocolException, IOException, JSONException, DorleriaException {
        // The id is form-encoded, and encoding failure returns null before any request.
        try {
            id = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        final String url = Const.getApiUrl("findGroupJson/id/");

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // A found group is saved to the local database for this account.
        Group group =  CouchDBHelper.parseSingleGroupObjectWithoutRowParam(ConnectionHandler.getJsonObject(accType, url + id));
        if (group != null) {
            DorleriaDBUtils.saveGroup(accType, group);
        }
        return group;
    }

    /**
     * Wraps findGroupById for DorleriaAsyncTask.
     */
    public static void findGroupByIdAsync(int accType, String id, final ResultListener<Group> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Group>(new FindGroupById(accType, id), listener, context, progress).execute();
    }

    private static class FindGroupById implements Command<Group> {
        private int mAccType;
        private String id;

        public FindGroupById(int accType, String id) {
            mAccType = accType;
            this.id = id;
        }

        @Override
        public Group execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.findGroupById(mAccType, id);
        }

    }

    /**
     * Returns null on encoding failure or an empty URL. The groups found are parsed with the
     * account type but not saved here.
     */
    public static List<Group> findGroupsByName(int accType, String name) throws ClientProtocolException, IOException, JSONException, DorleriaException {

        try {
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        final String url = Const.getApiUrl("findGroup/name/");

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        JSONObject jsonResult = ConnectionHandler.getJsonObject(accType, url + name);

        return   CouchDBHelper.parseMultiGroupObjects(accType, jsonResult);
    }

    public static void findGroupsByNameAsync(int accType, String name, ResultListener<List<Group>> listener, Context context, boolean progress) {
        new DorleriaAsyncTask<List<Group>>(new FindGroupsByName(accType, name), listener, context, progress).execute();
    }

    /**
     * Holds the account type and search name for findGroupsByName.
     */
    public static class FindGroupsByName implements Command<List<Group>> {

        private int mAccType;
        private String name;

        public FindGroupsByName(int accType, String name) {
            mAccType = accType;
            this.name = name;
        }

        @Override
        public List<Group> execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.findGroupsByName(mAccType, name);
        }
    }

    /**
     * Get all groups have been subscribed by user.
     * @param user
     * @return Group List that user subscribed.
     */
    public static List<Group> findUserSubscribedGroups(int accType, User user) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        // Groups are fetched one request per id, from a copy of the user's list. If any fetch
        // throws, the loop stops and the exception is only printed, so the caller gets the groups
        // gathered so far rather than an error. A null user gives an empty list.
        Group group;
        List<Group> groups = new ArrayList<Group>();
        if (user != null) {
            List<String> subscribedGroupIds = new ArrayList<String>(user.getSubscribedGroupIds());
            try {
                for (String id : subscribedGroupIds) {
                    group = findGroupById(accType, id);
                    if (group != null) {
                        groups.add(group);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                subscribedGroupIds.clear();
            }
        }

        // Each group was already saved by findGroupById. This step saves the collected list again,
        // and only when it has at least one group.
        if (!groups.isEmpty()) {
            DorleriaDBUtils.saveGroupList(accType, groups);
        }

        return groups;
    }


    /*
     * Get all groups have been invited by user.
     * @param user
     * @return Group List that user is invited to.
     */
    public static List<Group> findUserInvitedGroups(int accType, User user) throws ClientProtocolException, JSONException, IOException, DorleriaException{
        // Works like findUserSubscribedGroups but over the invited ids, again returning a partial
        // list when a fetch throws.
        Group group;
        List<Group> groups = new ArrayList<Group>();
        if (user != null) {
            List<String> invitedGroupIds = new ArrayList<String>(user.getInvitedGroupIds());
            try {
                for (String id : invitedGroupIds) {
                    group = findGroupById(accType, id);
                    if (group != null) {
                        groups.add(group);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                invitedGroupIds.clear();
            }
        }

        if (!groups.isEmpty()) {
            DorleriaDBUtils.saveGroupList(accType, groups);
        }

        return groups;
    }


    /**
     * 指定グループの登録ユーザーを取得する。
     * @param group グループ。
     */
    public static List<User> findGroupSubscribedUsers(int accType, Group group) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        // One findUserById request per subscribed id, in list order. Unlike the group loops,
        // exceptions here reach the caller, and ids that return no user are skipped.
        List<User> result = new ArrayList<User>();

        if (group != null) {
            for (String userId : group.getSubscribedUserIds()) {
                User user = findUserById(accType, userId);
                if (user != null) {
                    result.add(user);
                }
            }
        }

        return result;
    }


    /**
     * 指定グループの招待ユーザーを取得する。
     * @param group グループ。
     */
    public static List<User> findGroupInvitedUsers(int accType, Group group) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        List<User> result = new ArrayList<User>();

        if (group != null) {
            // Each pair gives both the invited user, which is fetched, and the inviter id, which
            // is copied onto that user so the caller can see who invited whom.
            for (Group.InvitedUserPair pair : group.getInvitedUserIdPairs()) {
                User user = findUserById(accType, pair.getInvitedUserId());
                if (user != null) {
                    // pairのinviterIdをセット。
                    user.setInviterId(pair.getInviterId());

                    result.add(user);
                }
            }
        }

        return result;
    }

    /**
     * Gets a specific user (login user or groupChat authenticated user) activitySummary by using accoutype.
     * @param accType DorleRia or MiveRo
     * @param id UserID of the login user or authenticated user from MiveRo.
     * @return activitySummary of the user.
     */
    public static ActivitySummary findUserActivitySummary(int accType, String id) throws ClientProtocolException, IOException, JSONException, DorleriaException {
        // The summary path is "activitySummary" plus "/" plus the id, and the id is not encoded
        // here. An empty URL returns null.
        final String url = Const.getApiUrl("activitySummary");

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        JSONObject jsonResult = ConnectionHandler.getJsonObject(accType, url + "/" + id);
        return CouchDBHelper.parseSingleActivitySummaryObject(accType, jsonResult);
    }

    /**
     * Wraps findUserActivitySummary for DorleriaAsyncTask.
     */
    public static void findUserActivitySummaryAsync(int accType, String id, ResultListener<ActivitySummary> listener, Context context, boolean progress) {
        new DorleriaAsyncTask<ActivitySummary>(new FindUserActivitySummary(accType, id), listener, context, progress).execute();
    }

    /**
     * Holds the account type and user id for the summary lookup.
     */
    private static class FindUserActivitySummary implements Command<ActivitySummary> {
        private int mAccType;
        private String id;

        public FindUserActivitySummary(int accType, String id) {
            mAccType = accType;
            this.id = id;
        }

        @Override
        public ActivitySummary execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.findUserActivitySummary(mAccType, id);
        }

    }

    /**
     * グループ作成。
     * @param accType アカウント種別
     * @param group グループ
     *
     * @return 作成されたグループオブジェクト。
     */
    public static Group createGroup(int accType, Group group) throws JSONException, IllegalStateException, IOException, DorleriaException {
        // The creator id comes from the account's login user, and the group is always sent as not
        // deleted. A created group is stored both in UsersManagement and in the local database.
        User user = DranoRelApp.getUsersManagement().getLoginUser(accType);
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("name",group.getName());
        jsonParams.put("group_password",group.getPassword());
        jsonParams.put("type","group");
        jsonParams.put("user_id",user.getId());
        jsonParams.put("description",group.getDescription());
        jsonParams.put("language",group.getLanguage());
        jsonParams.put("avatar_file_id",group.getAvatarFileId());
        jsonParams.put("avatar_thumb_file_id",group.getAvatarThumbFileId());
        jsonParams.put("category_id",group.getCategoryId());
        jsonParams.put("category_name",group.getCategoryName());
        jsonParams.put("deleted",false);

        Group createdGroup = CouchDBHelper.createGroup(ConnectionHandler.postJsonObject(accType,"createGroup",jsonParams));

        if (createdGroup != null) {
            DranoRelApp.getUsersManagement().setToGroup(accType, createdGroup);
            // ローカルDBに登録する。
            DorleriaDBUtils.saveGroup(accType, createdGroup);
        }
        return createdGroup;
    }

    /**
     * Wraps createGroup for DorleriaAsyncTask.
     */
    public static void createGroupAsync(int accType, Group group, ResultListener<Group> listener, Context context, boolean progress) {
        new DorleriaAsyncTask<Group>(new CreateGroup(accType, group), listener, context, progress).execute();
    }

    /**
     * Holds the account type and the group to create.
     */
    private static class CreateGroup implements Command<Group> {
        private int mAccType;
        private Group group;

        public CreateGroup(int accType, Group group) {
            mAccType = accType;
            this.group = group;
        }

        @Override
        public Group execute() throws JSONException, IOException, IllegalStateException, DorleriaException {
            return CouchDB.createGroup(mAccType, group);
        }

    }

    /**
     * Group Chatのグループを更新する。
     * @param group 更新するObject。
     * @return 更新成功の場合、true。
     */
    public static boolean updateGroup(int accType,Group group) throws ClientProtocolException, IllegalStateException, JSONException, IOException, DorleriaException {
        // Sends _id and _rev with the fields, and sends the group's user id as change_owner_id. On
        // success, the caller's group object, not a server copy, is stored in UsersManagement and
        // in the local database.
        boolean result = false;
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("name",group.getName());
        jsonParams.put("group_password",group.getPassword());
        jsonParams.put("type","group");
        jsonParams.put("change_owner_id",group.getUserId());
        jsonParams.put("description",group.getDescription());
        jsonParams.put("language",group.getLanguage());
        jsonParams.put("avatar_file_id",group.getAvatarFileId());
        jsonParams.put("avatar_thumb_file_id",group.getAvatarThumbFileId());
        jsonParams.put("_rev", group.getRev());
        jsonParams.put("_id", group.getId());
        jsonParams.put("category_id",group.getCategoryId());
        jsonParams.put("category_name",group.getCategoryName());
        jsonParams.put("deleted",group.isDeleted());

        result = CouchDBHelper.updateGroup(ConnectionHandler.postJsonObject(accType,"updateGroup",jsonParams));

        if (result) {
            DranoRelApp.getUsersManagement().setToGroup(accType, group);
            // ローカルDBにも登録しておく。
            DorleriaDBUtils.saveGroup(accType, group);
        }
        return result;
    }

    /**
     * グループを削除する。
     * @param strGroupId 削除するグループのID。
     * @param revision 未使用。
     * @return 削除成功の場合true。
     */
    private static boolean deleteGroup(int accType,String strGroupId,String revision) throws JSONException, ClientProtocolException, IllegalStateException, IOException, DorleriaException {
        // Only _id is sent, and the revision argument is not read. Local data is left unchanged;
        // only the server's boolean is returned.
        boolean result = false;

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("_id",strGroupId);

        result = CouchDBHelper.deleteUserGroup(ConnectionHandler.postJsonObject(accType,"deleteGroup",jsonParams));

        return result;
    }

    private static class DeleteGroup implements Command<Boolean> {
        private int mAccType;
        private String id;

        public DeleteGroup(int accType, String id) {
            mAccType = accType;
            this.id = id;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            // Passes an empty string for the revision, which deleteGroup ignores.
            return CouchDB.deleteGroup(mAccType, id, "");
        }

    }

    public static void deleteGroupAsync(int accType, String id, ResultListener<Boolean> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Boolean>(new DeleteGroup(accType, id), listener, context, progress).execute();
    }

    /**
     * The server returns the group the login user joined, and it is saved locally. The login
     * user's own lists are then changed in place: the group id is added to the subscribed ids if
     * absent and removed from the invited ids. The user is saved afterwards. A null group gives
     * false, and no local change is made.
     */
    private static boolean subscribeUserToGroup(int accType, final String id) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        boolean result = false;

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("group_id",id);

        User user = DranoRelApp.getUsersManagement().getLoginUser(accType);
        Group group =  CouchDBHelper.parseSingleGroupObjectWithoutRowParam(ConnectionHandler.postJsonObject(accType,"subscribeGroup",jsonParams));

        if (group != null) {
            // ローカルDBに登録しておく。
            DorleriaDBUtils.saveGroup(accType, group);

            // ログインユーザーの登録Groupリスト作成する。
            String newGroupId = group.getId();

            // Subscribe対象ID
            List<String> subscribedGroupIdList = user.getSubscribedGroupIds();
            if (!subscribedGroupIdList.contains(newGroupId)) {
                subscribedGroupIdList.add(newGroupId);
            }

            // 招待対象ID
            List<String> inviteGroupIdList = user.getInvitedGroupIds();
            if (inviteGroupIdList.contains(newGroupId)) {
                inviteGroupIdList.remove(newGroupId);
            }

            // Now sync login info to the local DB.
            DorleriaDBUtils.saveUser(accType, user);

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Wraps subscribeUserToGroup for DorleriaAsyncTask.
     */
    public static void subscribeUserToGroupAsync(int accType, String id, final ResultListener<Boolean> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Boolean>(new SubscribeUserToGroup(accType, id), listener, context, progress).execute();
    }

    private static class SubscribeUserToGroup implements Command<Boolean> {
        private int mAccType;
        private String id;

        public SubscribeUserToGroup(int accType, String id) {
            mAccType = accType;
            this.id = id;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.subscribeUserToGroup(mAccType, id);
        }

    }

    /**
     * One request invites all ids at once. After the group is saved, each invitee found in the
     * local database gets the group id in its invited list once, and is saved again. Invitees not
     * in the local database are skipped.
     */
    private static boolean inviteUsersToGroup(int accType,List<String> userIds,String groupId) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        boolean result = true;
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("to_user_id",new JSONArray(userIds));
        jsonParams.put("group_id",groupId);

        Group group =  CouchDBHelper.parseSingleGroupObjectWithoutRowParam(ConnectionHandler.postJsonObject(accType,"inviteGroupWithMultiUser",jsonParams));
        User user;
        if (group != null) {
            // ローカルDBに登録する。
            DorleriaDBUtils.saveGroup(accType,group);

            for(String userId :userIds){
                user = DorleriaDBUtils.getUser(accType, userId);

                if (user != null) {
                    List<String> inviteGroupIdList = user.getInvitedGroupIds();

                    if (inviteGroupIdList == null) {
                        inviteGroupIdList = new ArrayList<String>();
                    }

                    if (!inviteGroupIdList.contains(group.getId())) {
                        inviteGroupIdList.add(group.getId());
                    }

                    // Now sync the info to the local DB.
                    DorleriaDBUtils.saveUser(accType, user);

                }
            }

        } else {
            result = false;
        }

        return result;
    }

    public static void inviteUserToGroupAsync(int accType, String id, String groupId, final ResultListener<Boolean> listener, final Context context, final boolean progress) {
        // Wraps the single id in a one-element list and reuses the multi-user path.
        List<String> idList = new ArrayList<String>(1);
        idList.add(id);
        inviteUsersToGroupAsync(accType, idList, groupId, listener, context, progress);
    }

    public static void inviteUsersToGroupAsync(int accType, List<String> idList, String groupId, final ResultListener<Boolean> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Boolean>(new InviteUsersToGroup(accType, idList, groupId), listener, context, progress).execute();
    }

    /**
     * Holds the account type, the invitee ids and the group id.
     */
    private static class InviteUsersToGroup implements Command<Boolean> {
        private int mAccType;
        private List<String> userIds;
        private String groupId;

        public InviteUsersToGroup(int accType, List<String> id, String groupId) {
            mAccType = accType;
            this.userIds = id;
            this.groupId = groupId;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.inviteUsersToGroup(mAccType, userIds, groupId);
        }

    }

    /**
     * 管理者は、グループからUserを除名する。
     * @param accType
     * @param targetUserId
     * @param groupId
     * @return
     */
    private static boolean dismissUserFromGroup(int accType,String targetUserId,String groupId) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        // Success requires the reply to contain "ok" set to true. Only then is local data updated.
        JSONObject jsonParamObj = new JSONObject();
        jsonParamObj.put("user_id", targetUserId);
        jsonParamObj.put("group_id", groupId);

        JSONObject jsonResult = ConnectionHandler.postJsonObject(accType,"dismissalGroup",jsonParamObj);

        if ((jsonResult.has("ok") && jsonResult.getBoolean("ok"))) {
            // The target user's local copy loses the group from its subscribed ids, and the user
            // is saved only if the id was there.
            User targetUser = DorleriaDBUtils.getUser(accType,targetUserId);
            if (targetUser != null) {
                List<String> subscribedGroupIdList = targetUser.getSubscribedGroupIds();
                if (subscribedGroupIdList != null && subscribedGroupIdList.contains(groupId)) {
                    subscribedGroupIdList.remove(groupId);
                    DorleriaDBUtils.saveUser(accType, targetUser);
                }
            }

            // The local group drops the user from its subscribed ids, unless it is missing or
            // marked deleted.
            Group updateGroup = DorleriaDBUtils.getGroupById(accType, groupId);
            if (updateGroup != null && !updateGroup.isDeleted()) {
                updateGroup.getSubscribedUserIds().remove(targetUserId);
                DorleriaDBUtils.saveGroup(accType, updateGroup);
            }


            return true;

        } else {
            return false;
        }
    }

    /**
     * Wraps dismissUserFromGroup for DorleriaAsyncTask.
     */
    public static void dismissUserFromGroupAsync(int accType, String targetUserId, String groupId, final ResultListener<Boolean> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Boolean>(new DismissUserFromGroup(accType, targetUserId, groupId), listener, context, progress).execute();
    }

    private static class DismissUserFromGroup implements Command<Boolean> {
        private int mAccType;
        private String userId;
        private String groupId;

        public DismissUserFromGroup(int accType, String id, String groupId) {
            mAccType = accType;
            this.userId = id;
            this.groupId = groupId;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.dismissUserFromGroup(mAccType, userId, groupId);
        }

    }


    /**
     * The userId argument is not sent. The request carries only group_id, and the local update
     * applies to the account's login user.
     */
    private static boolean resignUserFromGroup(int accType, String userId, String groupId) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        boolean result = true;

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("group_id",groupId);

        User deleteUser = DranoRelApp.getUsersManagement().getLoginUser(accType);
        Group updateGroup =  CouchDBHelper.parseSingleGroupObjectWithoutRowParam(ConnectionHandler.postJsonObject(accType,"unSubscribeGroup",jsonParams));

        if (updateGroup != null) {
            DorleriaDBUtils.saveGroup(accType, updateGroup);

            // The group id is removed from the login user's subscribed list only if present, and
            // the user is saved either way.
            if (deleteUser.getSubscribedGroupIds().contains(updateGroup.getId())) {
                deleteUser.getSubscribedGroupIds().remove(updateGroup.getId());
            }

            // Now sync login info to the local DB.
            DorleriaDBUtils.saveUser(accType, deleteUser);

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Wraps resignUserFromGroup for DorleriaAsyncTask.
     */
    public static void resignUserFromGroupAsync(int accType, String userId, String groupId, final ResultListener<Boolean> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Boolean>(new ResignUserFromGroup(accType, userId, groupId), listener, context, progress).execute();
    }

    private static class ResignUserFromGroup implements Command<Boolean> {
        private int mAccType;
        private String userId;
        private String groupId;

        public ResignUserFromGroup(int accType, String id, String groupId) {
            mAccType = accType;
            this.userId = id;
            this.groupId = groupId;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.resignUserFromGroup(mAccType, userId, groupId);
        }

    }

    /**
     * Works like dismissUserFromGroup but for a pending invite: an ok reply clears the group id
     * from the user's invited list and removes the matching pair from the local group.
     */
    private static boolean cancelInviteUserFromGroup(int accType,String userId,String groupId) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        JSONObject jsonParamObj = new JSONObject();
        jsonParamObj.put("user_id", userId);
        jsonParamObj.put("group_id", groupId);

        JSONObject jsonResult = ConnectionHandler.postJsonObject(accType,"groupInviteCancel",jsonParamObj);

        if ((jsonResult.has("ok") && jsonResult.getBoolean("ok"))) {
            User targetUser = DorleriaDBUtils.getUser(accType,userId);
            if (targetUser != null) {
                List<String> invitedGroupIdList = targetUser.getInvitedGroupIds();
                if (invitedGroupIdList != null && invitedGroupIdList.contains(groupId)) {
                    invitedGroupIdList.remove(groupId);
                    DorleriaDBUtils.saveUser(accType, targetUser);
                }
            }

            Group updateGroup = DorleriaDBUtils.getGroupById(accType, groupId);
            if (updateGroup != null && !updateGroup.isDeleted()) {
                for(Group.InvitedUserPair pair :updateGroup.getInvitedUserIdPairs()){

                    // Only the first pair for this user is removed. Breaking right after the
                    // remove stops the for-each from advancing over the list it just changed,
                    // which for standard lists throws ConcurrentModificationException.
                    if(pair.getInvitedUserId().equals(userId)){
                        updateGroup.getInvitedUserIdPairs().remove(pair);
                        break;
                    }
                }

                DorleriaDBUtils.saveGroup(accType, updateGroup);
            }


            return true;

        } else {
            return false;
        }

    }

    /**
     * Wraps cancelInviteUserFromGroup for DorleriaAsyncTask.
     */
    public static void cancelInviteUserFromGroupAsync(int accType, String userId, String groupId, final ResultListener<Boolean> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Boolean>(new CancelInviteUserToGroup(accType, userId, groupId), listener, context, progress).execute();
    }

    private static class CancelInviteUserToGroup implements Command<Boolean> {
        private int mAccType;
        private String userId;
        private String groupId;

        public CancelInviteUserToGroup(int accType, String userId, String groupId) {
            mAccType = accType;
            this.userId = userId;
            this.groupId = groupId;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.cancelInviteUserFromGroup(mAccType, userId, groupId);
        }

    }

    /**
     * The given user id is sent as to_user_id, but the local invited-list update is applied to the
     * account's login user. A null group reply gives false, with no local change.
     */
    public static boolean declineUserFromGroup(int accType,String userId,String groupId) throws ClientProtocolException, JSONException, IOException, DorleriaException {
        boolean result = true;

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("to_user_id",userId);
        jsonParams.put("group_id",groupId);

        User deleteUser = DranoRelApp.getUsersManagement().getLoginUser(accType);

        Group updateGroup = CouchDBHelper.parseSingleGroupObjectWithoutRowParam(ConnectionHandler.postJsonObject(accType,"unInviteGroup",jsonParams));

        if (updateGroup != null) {
            DorleriaDBUtils.saveGroup(accType, updateGroup);

            if (deleteUser.getInvitedGroupIds().contains(updateGroup.getId())) {
                deleteUser.getInvitedGroupIds().remove(updateGroup.getId());
            }

            // Now sync login info to the local DB.
            DorleriaDBUtils.saveUser(accType, deleteUser);

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Wraps declineUserFromGroup for DorleriaAsyncTask.
     */
    public static void declineUserFromGroupAsync(int accType, String id, String groupId, final ResultListener<Boolean> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Boolean>(new DeclineUserToGroup(accType, id, groupId), listener, context, progress).execute();
    }

    private static class DeclineUserToGroup implements Command<Boolean> {
        private int mAccType;
        private String userId;
        private String groupId;

        public DeclineUserToGroup(int accType, String id, String groupId) {
            mAccType = accType;
            this.userId = id;
            this.groupId = groupId;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.declineUserFromGroup(mAccType, userId, groupId);
        }

    }

    /**
     * Returns null when the URL is empty; otherwise returns the categories parsed from the reply.
     * Nothing is saved locally.
     */
    public static List<GroupCategory> getGroupCategories(int accType) throws ClientProtocolException, IOException, JSONException, DorleriaException {
        final String url = Const.getApiUrl("findAllGroupCategory");

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        return CouchDBHelper.parseMultiGroupCategoryObjects(ConnectionHandler.getJsonObject(accType, url));
    }

    /**
     * Wraps getGroupCategories for DorleriaAsyncTask.
     */
    public static void getGroupCategoriesAsync(int accType, ResultListener<List<GroupCategory>> listener, Context context, boolean progress) {
        new DorleriaAsyncTask<List<GroupCategory>>(new GetGroupCategories(accType), listener, context, progress).execute();
    }

    private static class GetGroupCategories implements Command<List<GroupCategory>> {
        private int mAccType;

        public GetGroupCategories(int accType) {
            mAccType = accType;
        }

        @Override
        public List<GroupCategory> execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.getGroupCategories(mAccType);
        }

    }


    /**
     * Get messages by using @param messageId
     * @param accType
     * @param messageId
     * @return messages object
     */
    public static Message findMessageById(int accType, String messageId) throws ClientProtocolException, IOException, JSONException, DorleriaException {
        // The message id is appended to the path without encoding. An empty URL returns null.
        final String url = Const.getApiUrl("findMessageById/");

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        return  CouchDBHelper.findMessage(ConnectionHandler.getJsonObject(accType, url + messageId));
    }

    /**
     * Wraps findMessageById for DorleriaAsyncTask.
     */
    public static void findMessageByIdAsync(int accType, String messageId, final ResultListener<Message> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Message>(new FindMessageById(accType, messageId), listener, context, progress).execute();
    }

    private static class FindMessageById implements Command<Message> {
        private int mAccType;
        private String id;

        public FindMessageById(int accType, String messageId) {
            mAccType = accType;
            this.id = messageId;
        }

        @Override
        public Message execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.findMessageById(mAccType, id);
        }

    }

    /**
     * 現在のユーザーチャット話者、もしくはグループチャット内のメッセージを取得する。
     * @param accType アカウント種別(Cloud,Dorleria)
     * @param targetId メッセージの宛先(user_id or group_id)
     * @param isUserMsg		ターゲットはユーザー化のフラグ。true = userメッセージ, false != userメッセージ
     * @param startIndex
     * @param count
     * @return
     */
    public static List<Message> findMessagesForTarget(int accType, String targetId,boolean isUserMsg, int startIndex, int count) throws ClientProtocolException, IOException, JSONException, DorleriaException{
        final UsersManagement um = DranoRelApp.getUsersManagement();
        // Returns null when the account has no login user or the user's id is empty.
        if (um.getLoginUser(accType) == null) {
            return null;
        }
        String userId = um.getLoginUser(accType).getId();

        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        // When the target is the login user, the page size doubles, and the offset below uses the
        // doubled size. For count 20 and startIndex 3, another target gives /targetId/20/60, while
        // the login user's own id gives /targetId/40/120.
        if(userId.equals(targetId)){
            count = count * 2;
        }

        // startIndex is a page number, not a row offset: the row offset is the page number times
        // the page size.
        int offset = startIndex * count;
        String url;

        if (isUserMsg) {
            url = Const.getApiUrl("userMessages/");
        } else {
            url = Const.getApiUrl("groupMessages/");
        }

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        ArrayList<Message> messageList = CouchDBHelper.parseMessagesForUser(
                ConnectionHandler.getJsonObject(accType, url + targetId + "/" + count + "/" + offset));

        if (messageList != null) {
            for (Message message : messageList) {
                // A sender already in the memory cache costs no request. Thirty messages from two
                // uncached senders lead to two avatar lookups. A lookup that returns null is
                // stored as null and reads back as a miss, so it is repeated on the next fetch.
                String avatar = getFromMemCache(message.getFromUserId());
                if (avatar == null) {
                    avatar = findAvatarFileId(accType, message.getFromUserId());
                    saveToMemCache(message.getFromUserId(), avatar);
                } else {
                    Logger.debug(TAG,avatar);
                }

                message.setUserAvatarFileId(avatar);
            }
        }

        return messageList;
    }


    /**
     * Passes a fifth trailing true to DorleriaAsyncTask, which the other Async methods in this
     * class do not pass.
     */
    public static void searchTargetMessagesAsync(int accType,boolean isUserMsg,String targetId,String searchStr,int startIndex, int count,final ResultListener<List<Message>> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<List<Message>>(new SearchTargetMessages(accType, isUserMsg, targetId, searchStr, startIndex, count), listener, context, progress, true).execute();
    }

    /**
     * Holds the arguments for searchTargetMessages. Its page field feeds the startIndex parameter.
     */
    private static class SearchTargetMessages implements Command<List<Message>> {
        private int mAccType;
        private boolean mIsUserChat;
        private String mTargetId;
        private String mSearchStr;
        private int mPage;
        private int mCount;

        public SearchTargetMessages(int accType, boolean isUserChat, String targetId, String searchStr, int page, int count) {
            mAccType = accType;
            mIsUserChat = isUserChat;
            mTargetId = targetId;
            mSearchStr = searchStr;
            mPage = page;
            mCount = count;
        }

        @Override
        public List<Message> execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.searchTargetMessages(mAccType, mIsUserChat, mTargetId, mSearchStr, mPage, mCount);
        }
    }

    /**
     * メッセージを検索する。
     */
    private static List<Message> searchTargetMessages(int accType,boolean isUserMsg,String targetId,String searchStr,int startIndex, int count) throws ClientProtocolException, IOException, JSONException, DorleriaException{
        // Searching has the same login-user checks as findMessagesForTarget, but the page size is
        // not doubled when the target is the login user.
        final UsersManagement um = DranoRelApp.getUsersManagement();

        if (um.getLoginUser(accType) == null) {
            return null;
        }

        String userId = um.getLoginUser(accType).getId();

        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        String url;

        if (isUserMsg) {
            url = Const.getApiUrl("userMessagesSearch/");
        } else {
            url = Const.getApiUrl("groupMessagesSearch/");
        }

        if (TextUtils.isEmpty(url)) {
            return null;
        }


        StringBuilder sb = new StringBuilder(url);
        sb.append(targetId);
        sb.append("/");
        sb.append(count);	// limit
        sb.append("/");
        sb.append(startIndex * count);	// offset
        sb.append("/");
        // Uri.encode escapes the search text for the path, so "a b" becomes "a%20b". The order
        // limit/offset/text must match what the endpoint reads.
        sb.append(Uri.encode(searchStr));


        List<Message> messageList = CouchDBHelper.parseMessagesForUser(
                ConnectionHandler.getJsonObject(accType, sb.toString()));

        // Avatar ids are attached through the same memory cache as in findMessagesForTarget.
        if (messageList != null) {
            for (Message message : messageList) {
                String avatar = getFromMemCache(message.getFromUserId());
                if (avatar == null) {
                    avatar = findAvatarFileId(accType, message.getFromUserId());
                    saveToMemCache(message.getFromUserId(), avatar);
                } else {
                    Logger.debug(TAG,avatar);
                }

                message.setUserAvatarFileId(avatar);
            }
        }

        return messageList;
    }

    /**
     * With revisionNeeded, used by the update calls, the message id is sent both as message_id and
     * as _id, along with _rev and modified. The send calls leave these out.
     */
    private static JSONObject createMessageJson(Message msg, boolean revisionNeeded) throws JSONException {

        JSONObject json = new JSONObject();

        if(revisionNeeded){
            json.put("message_id", msg.getId());
            json.put("_id", msg.getId());
            json.put("_rev", msg.getRev());
            json.put("modified", msg.getModified());
        }

        // Only the exact target type "user" selects the to_user fields. Any other value, null
        // included, selects the group fields.
        if ("user".equals(msg.getMessageTargetType())) {
            json.put("to_user_name", msg.getToUserName());
            json.put("to_user_id", msg.getToUserId());
        } else {
            json.put("to_group_id", msg.getToGroupId());
            json.put("to_group_name", msg.getToGroupName());
        }
        json.put("message_type", msg.getMessageType());
        json.put("type", msg.getType());
        json.put("from_user_name", msg.getFromUserName());
        json.put("from_user_id", msg.getFromUserId());
        json.put("valid", msg.isValid());
        json.put("message_target_type", msg.getMessageTargetType());
        json.put("created", msg.getCreated());
        json.put("body", msg.getBody());
        // Location, attachment, file ids, file name and reply id are each added only when
        // non-empty, so absent keys mean no value.
        if (!TextUtils.isEmpty(msg.getLatitude())) {
            json.put("latitude",msg.getLatitude());
        }
        if (!TextUtils.isEmpty(msg.getLongitude())) {
            json.put("longitude",msg.getLongitude());
        }

        if (!TextUtils.isEmpty(msg.getAttachments())) {
            // The attachments string is parsed as JSON text; malformed text throws a JSONException
            // before any request is made.
            json.put("_attachments",new JSONObject(msg.getAttachments()));
        }
        if (!TextUtils.isEmpty(msg.getVideoFileId())) {
            json.put("video_file_id",msg.getVideoFileId());
        }
        if (!TextUtils.isEmpty(msg.getVoiceFileId())) {
            json.put("voice_file_id",msg.getVoiceFileId());
        }
        if (!TextUtils.isEmpty(msg.getImageFileId())) {
            json.put("picture_file_id",msg.getImageFileId());
        }
        if (!TextUtils.isEmpty(msg.getImageThumbFileId())) {
            json.put("picture_thumb_file_id",msg.getImageThumbFileId());
        }
        if (!TextUtils.isEmpty(msg.getEmoticonImageUrl())) {
            json.put("emoticon_image_url",msg.getEmoticonImageUrl());
        }
        if (!TextUtils.isEmpty(msg.getPdfFileId())) {
            json.put("pdf_file_id",msg.getPdfFileId());
        }
        if (!TextUtils.isEmpty(msg.getExcelFileId())) {
            json.put("excel_file_id",msg.getExcelFileId());
        }
        if (!TextUtils.isEmpty(msg.getWordFileId())) {
            json.put("word_file_id", msg.getWordFileId());
        }
        if (!TextUtils.isEmpty(msg.getPptFileId())) {
            json.put("ppt_file_id", msg.getPptFileId());
        }
        if (!TextUtils.isEmpty(msg.getTextFileId())) {
            json.put("txt_file_id", msg.getTextFileId());
        }
        if (!TextUtils.isEmpty(msg.getFileName())) {
            json.put("file_name", msg.getFileName());
        }
        if (!TextUtils.isEmpty(msg.getReplyId())) {
            json.put("reply_id", msg.getReplyId());
        }
        return json;
    }



    /**
     * ユーザーチャットメッセージを送信する。
     */
    public static boolean sendMessageToUser(int accType,Message message) throws ClientProtocolException, IllegalStateException, IOException, JSONException, DorleriaException {
        // Success means a non-null reply with "ok" true. Nothing is saved locally on send.
        JSONObject result = ConnectionHandler.postJsonObject(accType,"sendMessageToUser",createMessageJson(message,false));
        return result != null && result.has("ok") && result.getBoolean("ok");
    }

    /**
     * ユーザーチャットメッセージを更新する。
     */
    public static boolean updateMessageForUser(int accType,Message message) throws ClientProtocolException, IllegalStateException, IOException, JSONException, DorleriaException {
        // Sends the message with revision fields. Only a confirmed update copies modified into
        // downloaded and saves the message locally.
        JSONObject result = ConnectionHandler.postJsonObject(accType,"updateMessageToUser",createMessageJson(message,true));

        if (result != null && result.has("ok") && result.getBoolean("ok")) {
            message.setDownloaded(message.getModified());
            DorleriaDBUtils.saveMessage(accType, message);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps updateMessageForUser for DorleriaAsyncTask.
     */
    public static void updateMessageForUserAsync(int accType, Message message, final ResultListener<Boolean> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Boolean>(new UpdateMessageForUser(accType, message), listener, context, progress).execute();
    }

    /**
     * Holds the account type and the message to update.
     */
    private static class UpdateMessageForUser implements Command<Boolean> {
        private int mAccType;
        private Message m;

        public UpdateMessageForUser(int accType,Message message) {
            mAccType = accType;
            m = message;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.updateMessageForUser(mAccType, m);
        }

    }

    /**
     * グループチャットメッセージを送信する。
     */
    public static boolean sendMessageToGroup(int accType,Message message) throws ClientProtocolException, IllegalStateException, IOException, JSONException, DorleriaException {
        // Same success test as sendMessageToUser, using the group endpoint.
        JSONObject result = ConnectionHandler.postJsonObject(accType,"sendMessageToGroup",createMessageJson(message,false));
        return result != null && result.has("ok") && result.getBoolean("ok");
    }

    /**
     * グループチャットメッセージを更新する。
     */
    public static boolean updateMessageForGroup(int accType,Message message) throws ClientProtocolException, IllegalStateException, IOException, JSONException, DorleriaException {
        // Same flow as updateMessageForUser, using the group endpoint.
        JSONObject result = ConnectionHandler.postJsonObject(accType,"updateMessageToGroup",createMessageJson(message,true));

        if (result != null && result.has("ok") && result.getBoolean("ok")) {
            message.setDownloaded(message.getModified());
            DorleriaDBUtils.saveMessage(accType, message);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps updateMessageForGroup for DorleriaAsyncTask.
     */
    public static void updateMessageForGroupAsync(int accType, Message message, final ResultListener<Boolean> listener, final Context context, final boolean progress) {
        new DorleriaAsyncTask<Boolean>(new UpdateMessageForGroup(accType, message), listener, context, progress).execute();
    }

    /**
     * Holds the account type and the group message to update.
     */
    private static class UpdateMessageForGroup implements Command<Boolean> {
        private int mAccType;
        private Message m;

        public UpdateMessageForGroup(int accType,Message m) {
            mAccType = accType;
            this.m = m;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            return CouchDB.updateMessageForGroup(mAccType, m);
        }

    }


    /**
     * Returns an empty list, not null, when the URL is empty. Otherwise the emoticon list is
     * folded into one group per identifier.
     */
    public static List<EmoticonGroup> findAllEmoticonGroups(int accType) throws ClientProtocolException, IOException, JSONException, DorleriaException {
        final String url = Const.getApiUrl("IndexEmoticons");

        if (TextUtils.isEmpty(url)) {
            return new ArrayList<EmoticonGroup>();
        }

        List<Emoticon> emoticonList = CouchDBHelper.parseMultiEmoticonObjects(ConnectionHandler.getJsonObject(accType, url));
        // Insertion order is kept, so groups come out in the order each identifier first appears.
        // Putting an existing key again does not move it.
        Map<String, EmoticonGroup> groupMap = new LinkedHashMap<String, EmoticonGroup>(); // 順序維持

        EmoticonGroup group;
        for (Emoticon emoticonObject : emoticonList) {
            group = groupMap.get(emoticonObject.getIdentifier());
            if (group == null) {
                group = new EmoticonGroup();
                group.setIdentifier(emoticonObject.getIdentifier());
            }

            // Each emoticon gives its id to the group under its index type. Image data is loaded
            // once the active and inactive ids are both non-empty, and loading runs again for
            // every later entry with that identifier. For entries with identifiers A, B, A, the
            // result is [A, B].
            group.setIconId(emoticonObject.getIndexType(), emoticonObject.getId());
            //ローカルアイコンのデータを手に入れる
            if (!TextUtils.isEmpty(group.getActiveIconId()) && !TextUtils.isEmpty(group.getInactiveIconId())) {
                group.setImageDatas(accType);
            }
            groupMap.put(emoticonObject.getIdentifier(), group);
        }

        return new ArrayList<EmoticonGroup>(groupMap.values());
    }




    public static List<Emoticon> getGroupEmoticons(int accType,EmoticonGroup group) throws ClientProtocolException, IOException, JSONException, DorleriaException {

        return getGroupEmoticons(accType,group.getIdentifier());
    }

    /**
     * The identifier is escaped with Uri.encode before it is appended. Every returned emoticon has
     * its image data loaded for the account. An empty URL gives an empty list.
     */
    public static List<Emoticon> getGroupEmoticons(int accType,String groupId) throws ClientProtocolException, IOException, JSONException, DorleriaException {
        final String url = Const.getApiUrl("IdentifierEmoticon/");

        if (TextUtils.isEmpty(url)) {
            return new ArrayList<Emoticon>();
        }

        List<Emoticon> emoticonList = CouchDBHelper.parseMultiEmoticonObjects(ConnectionHandler.getJsonObject(accType, url + Uri.encode(groupId)));
        for (Emoticon e : emoticonList) {
            e.setImageData(accType);
        }
        return emoticonList;
    }

    /**
     * Same as the four-argument form with a null name.
     */
    public static TalkHistory getTalkHistory(int accType,String targetType,String targetId) throws ClientProtocolException, IOException, JSONException, DorleriaException {
        return getTalkHistory(accType, targetType, targetId, null);
    }

    public static TalkHistory getTalkHistory(int accType,String targetType,String targetId,String name) throws ClientProtocolException, IOException, JSONException, DorleriaException {
        String url;
        // Only the exact value "group" selects the group endpoint; anything else uses the user
        // endpoint.
        if ("group".equals(targetType)) {
            url = Const.getApiUrl("groupMessagesNotClearActivity");
        } else {
            url = Const.getApiUrl("userMessagesNotClearActivity");
        }

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // Path pieces are joined with "/", giving url/targetId/1/0, so only the newest message is
        // requested.
        StringBuilder sb = new StringBuilder(url);
        sb.append("/").append(targetId);
        sb.append("/").append(1);	// Limit
        sb.append("/").append(0);	// offset

        List<Message> messages = CouchDBHelper.parseMessagesForUser(ConnectionHandler.getJsonObject(accType, sb.toString()));

        // The history is built from that single message, with 0 passed as the third argument and
        // the caller's name. An empty or null list returns null.
        if (messages != null && !messages.isEmpty()) {
            return new TalkHistory(accType,messages.get(0),0,name);
        }

        return null;
    }


}
