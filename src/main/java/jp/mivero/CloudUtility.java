/*
 * Wraps the HTTP endpoints of a cloud service for account login checks, attendance records, smart
 * lock doors and reception directory lists, turning form or JSON POST replies into data objects or
 * user-facing messages. Attendance calls first ask the API-info endpoint for a dedicated
 * attendance URL and otherwise build a path on the stored data server address with getDataPath;
 * credentials come from MotSettings.MiveRo. The blocking methods are wrapped by the *Async
 * methods, which run them in a MotAsyncTask and hand the result to a ResultListener. Most write
 * operations report success as null and failure as a localized message, with server English errors
 * translated by translateErrorMsg.
 */
package jp.mivero;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.renvenor.data.AttendanceInfo;
import jp.renvenor.data.AttendanceSettings;
import jp.renvenor.data.ChangeReasonInfo;
import jp.renvenor.data.CurrentStatus;
import jp.renvenor.data.PeriodInfo;
import jp.renvenor.localdb.DBUtils;
import jp.mivero.data.CloudApiInfo;
import jp.dranorel.GlobalParam;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.smartlock.data.AuthResult;
import jp.dranorel.smartlock.data.DoorInfo;
import jp.raldatec.preference.PreferenceUtils;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; the nested private classes hold only endpoint path constants, and the
 * shared state is the pair of static host fields set once when the class loads.
 */
public class CloudUtility {
    private static final String TAG = "MOTC/CloudUtility";
    public static final String CHARCODE = "UTF-8";

    /**
     * Host for the login-check and API-info endpoints; the per-customer data server address comes
     * from stored settings instead.
     */
    public static String CLOUD_HOST;
    public static String CLOUD_DEFAULT_SCHEME;

    static {
        // Selects host and scheme by the package type the app was built as; every branch sets
        // https and only the host differs, with the default branch covering any package type not
        // listed.
        switch (PackageUtils.getPackageType()) {
            case OEM_ALEXON:
                CLOUD_DEFAULT_SCHEME = "https";
                CLOUD_HOST = "service-a.example";
                break;
            case OEM_ADJUST_ONE:
                CLOUD_DEFAULT_SCHEME = "https";
                CLOUD_HOST = "service-b.example";
                break;
            case OEM_BELLTECHNOS:
                CLOUD_DEFAULT_SCHEME = "https";
                CLOUD_HOST = "service-c.example";
                break;
            default:
                CLOUD_DEFAULT_SCHEME = "https";
                CLOUD_HOST = "service-d.example";
                break;
        }
    }

    private class MotCalendar {
        private static final String CMD_DIR = "/outside_api/Schedule/";
        private static final String CMD_GET_SCHEDULE = "getSchedule.aspx";
    }

    /**
     * Directory and file names for attendance endpoints; the directory is combined with the
     * virtual code by getDataPath, while a dedicated attendance URL from CloudApiInfo is followed
     * by the file name alone.
     */
    private class Attendance {
        private static final String CMD_DIR = "/outside_api/Attendance/";
        private static final String CMD_GET_SETTINGS = "getAttendanceSetting.aspx";
        private static final String CMD_GET_CURRENT_STATUS = "getCurrentStatus.aspx";
        private static final String CMD_SET_TIMESTAMP = "setTimeStamp.aspx";
        private static final String CMD_GET_INFO = "getAttendance.aspx";
        private static final String CMD_EDIT_INFO = "editAttendance.aspx";
        private static final String CMD_DEL_INFO = "delAttendance.aspx";
        private static final String CMD_SET_BODY_TEMPERATURE = "setBodyTemp.aspx";
        private static final String CMD_APPLY_DAYOFF = "setPaidLeave.aspx";
        private static final String CMD_APPLY_SPECIAL_LEAVE = "setSpecialLeave.aspx";
        private static final String CMD_APPLY_DIRECT_GO = "setGoStraight.aspx";
    }

    /**
     * Key acquisition and the unlock-result report both post to the same file name; the
     * RequestType parameter tells the server which one is meant.
     */
    private class SmartLock {
        private static final String CMD_DIR = "/outside_api/SmartLock/";
        private static final String CMD_GET_DOOR_KEY = "getKeyInfo.aspx";
        private static final String CMD_GET_DOOR_LIST = "getDoorInfo.aspx";
        private static final String CMD_SEND_UNLOCK_RESULT = "getKeyInfo.aspx";
    }

    /**
     * Unlike the other groups, these names carry their own slashes: the directory has no trailing
     * slash and each file name starts with one, so plain concatenation gives a single separator.
     */
    private class RaldaTec {
        private static final String CMD_DIR = "/outside_api/Acceptance";
        private static final String CMD_GET_DEPARTMENTS = "/getDeptInfoAction.aspx";
        private static final String CMD_GET_STAFFS = "/getStaffInfoAction.aspx";
        private static final String CMD_GET_SECTIONS = "/getSectInfoAction.aspx";
    }

    /**
     * Concatenates a leading slash, vcid, cmd and apyKey, skipping any empty part and adding no
     * separators of its own; callers pass the directory as cmd and the file name as apyKey. With
     * vcid abc, Attendance.CMD_DIR and CMD_GET_SETTINGS it yields
     * /abc/outside_api/Attendance/getAttendanceSetting.aspx; with an empty vcid the directory's
     * own leading slash follows the first one, giving a path that starts with two slashes.
     */
    private static String getDataPath(final String cmd, final String vcid, final String apyKey) {
        StringBuilder path = new StringBuilder("/");
        if (!TextUtils.isEmpty(vcid)) {
            path.append(vcid);
        }
        if (!TextUtils.isEmpty(cmd)) {
            path.append(cmd);
        }
        if (!TextUtils.isEmpty(apyKey)) {
            path.append(apyKey);
        }
        return path.toString();
    }

    /**
     * Passes ContentType and the string map to HttpConnUtils.sendPostRequest and reads the reply
     * from the returned connection; when no connection comes back this returns null without
     * reading anything. A host with no scheme gets CLOUD_DEFAULT_SCHEME, so bare host names and
     * full URLs both work, and cmd is appended with no separator, so the host and cmd together
     * must form the path.
     */
    private static String sendPostRequest(String host, String cmd, String ContentType, Map<String, String> param) {
        String result = null;
        StringBuilder url = new StringBuilder();
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            url.append(CloudUtility.CLOUD_DEFAULT_SCHEME);
            url.append("://");
        }
        url.append(host);
        url.append(cmd);
        HttpURLConnection httpConn = HttpConnUtils.sendPostRequest(url.toString(), ContentType, param);
        if (httpConn != null) {
            result = HttpConnUtils.getHttpResponse(httpConn);
        }
        return result;
    }

    /**
     * Authenticated shorthand: always adds the stored customer code, user id and password to param
     * before sending.
     */
    private static String sendPostRequest(final String host, final String cmd, final JSONObject param) throws IOException, JSONException {
        return sendPostRequest(host, cmd, param, true);
    }

    /**
     * When isAuth is true the stored credentials are written into param under ContClientCd, uid
     * and pw, replacing same-named keys in the caller's object; a null param becomes a fresh
     * object. Callers that put their own credentials, or need other key names such as UserID and
     * UserPW, pass false, and a null param then reaches HttpConnectionHandler as null.
     */
    private static String sendPostRequest(final String host, final String cmd, JSONObject param, final boolean isAuth) throws IOException, JSONException {
        if (isAuth) {
            if (param == null) {
                param = new JSONObject();
            }
            param.put("ContClientCd", MotSettings.MiveRo.getCustomerCode());
            param.put("uid", MotSettings.MiveRo.getUserId());
            param.put("pw", MotSettings.MiveRo.getPasswd());
        }

        String result = null;
        String url = host;
        String scheme = CloudUtility.CLOUD_DEFAULT_SCHEME;
        if (host.startsWith("http://")) {
            url = host.substring("http://".length());
            scheme = "http";
        } else if (host.startsWith("https://")) {
            url = host.substring("https://".length());
        }
        // A new client per call; the outer finally shuts down its connection manager even when
        // sending or reading throws, and the inner finally closes the reply stream first.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // A null stream leaves result null, which callers handle the same way as an empty
            // reply.
            InputStream is = HttpConnectionHandler.sendPostRequest(httpClient, scheme, url, cmd, param);
            if (is != null) {
                try {
                    result = HttpConnectionHandler.readInputStream(is);
                } finally {
                    is.close();
                }
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    private static final String CMD_LOGINCHECK = "/bizcard/LoginCheck.aspx";

    /**
     * Returns an invalid CloudUserInfo carrying a message when offline or when any of the three
     * credentials is empty, null when no reply arrives or its text cannot be turned into a
     * CloudUserInfo, and otherwise the parsed reply. Parsing exceptions are logged and swallowed
     * rather than thrown.
     */
    private static CloudUserInfo getCloudUserInfo(final String customerCode, final String userId, final String passwd) {
        String result = null;
        CloudUserInfo resultInfo = null;
        Context context = DranoRelApp.getInstance();
        if (!TextUtils.isEmpty(customerCode) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(passwd)) {
            if (!NetworkMonitor.hasNetworkConnection()) {
                return new CloudUserInfo(false, context.getString(R.string.no_internet_connection));
            }
            Map<String, String> param = new HashMap<String, String>();
            param.put("cid", customerCode);
            param.put("uid", userId);
            param.put("pw", passwd);
            // Sent as form data to the fixed CLOUD_HOST with the customer code under cid, whereas
            // the attendance endpoints use ContClientCd.
            result = sendPostRequest(CLOUD_HOST, CMD_LOGINCHECK, "application/x-www-form-urlencoded", param);
            try {
                // A constructor exception on unexpected reply text is logged below and leaves
                // resultInfo null.
                if (result != null) {
                    resultInfo = new CloudUserInfo(result);
                }
            } catch (Exception e) {
                LogUtils.put(null, "get CloudUserInfo failed: " + e);
            }
        } else {
            // The missing-account message embeds the login URL from the current theme's
            // cloudLoginUrl attribute; the TypedArray is recycled once that string has been read.
            TypedArray ta = context.obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
            resultInfo = new CloudUserInfo(false, context.getString(R.string.msg_cloud_auth_no_account, ta.getString(jp.dranorel.sipua.R.styleable.CustomTheme_cloudLoginUrl)));
            ta.recycle();
        }

        return resultInfo;
    }

    /**
     * Refreshes the stored cloud account values from the login check. A valid result stores the
     * domain, virtual code and staff code and marks chat auth success; an invalid one clears them
     * and marks failure only while a connection exists, so an offline check, which yields an
     * invalid result without asking the server, keeps the last good values. A null result writes
     * nothing; apply() updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    public static CloudUserInfo loginCheck() throws IOException {
        CloudUserInfo resultInfo = getCloudUserInfo(MotSettings.MiveRo.getCustomerCode(), MotSettings.MiveRo.getUserId(), MotSettings.MiveRo.getPasswd());
        if (resultInfo != null) {
            SharedPreferences.Editor editor = MotSettings.getSharedPreferences().edit();
            if (resultInfo.isValid()) {
                editor.putString("cloud_dataServer", resultInfo.getDomain());
                editor.putString("cloud_virtualCode", resultInfo.getVirtual());
                editor.putString("cloud_staffCode", resultInfo.getStaffCode());
                DranoRelApp.getChatPreferences().setCloudAuthSuccess(true);
            } else {
                if (NetworkMonitor.hasNetworkConnection()) {
                    editor.remove("cloud_dataServer").remove("cloud_virtualCode").remove("cloud_staffCode");
                    DranoRelApp.getChatPreferences().setCloudAuthSuccess(false);
                }
            }
            editor.apply();
        }
        return resultInfo;
    }

    /**
     * Runs loginCheck in a MotAsyncTask; showProgress goes to the task and the listener receives
     * the CloudUserInfo, which may be null.
     */
    public static void loginCheckAsync(ResultListener<CloudUserInfo> listener, Context context, boolean showProgress) {
        MotAsyncTask<CloudUserInfo> task = new MotAsyncTask<CloudUserInfo>(new Command<CloudUserInfo>() {
            @Override
            public CloudUserInfo execute() throws JSONException, IOException {
                return CloudUtility.loginCheck();
            }
        }, listener, context, showProgress);
        task.execute();
    }

    /**
     * Posted to CLOUD_HOST rather than the per-customer data server to learn whether a dedicated
     * attendance URL exists and which attendance options apply.
     */
    private static final String CMD_CHECK_ATTENDANCE_API_PATH = "/outside_api/checkLoginAuth.aspx";

    /**
     * Returns null without any request when the stored configuration fails checkConfig, which
     * makes every attendance caller fall back to the data server path.
     */
    private static CloudApiInfo getCloudApiInfo() {
        if (!MotSettings.MiveRo.checkConfig()) {
            return null;
        }
        return getCloudApiInfo(MotSettings.MiveRo.getCustomerCode(), MotSettings.MiveRo.getUserId(), MotSettings.MiveRo.getPasswd());
    }

    private static CloudApiInfo getCloudApiInfo(String customerCode, String userId, String passwd) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ContClientCd", customerCode);
        params.put("uid", userId);
        params.put("pw", passwd);
        params.put("atp", "");
        // The content type says JSON, but the body is built by HttpConnUtils from the same kind of
        // string map the form requests use.
        String resultStr = sendPostRequest(CLOUD_HOST, CMD_CHECK_ATTENDANCE_API_PATH, "application/json", params);
        CloudApiInfo ret = null;
        if (resultStr != null) {
            Gson gson = new Gson();
            try {
                ret = gson.fromJson(resultStr, CloudApiInfo.class);
                // The reception package type skips the flag sync entirely.
                if (!PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) {
                    if (ret.useAttendanceApplyDayoff() != MotSettings.Attendance.useApplyDayOff()) {
                        MotSettings.Attendance.setApplyDayOff(ret.useAttendanceApplyDayoff());
                    }
                    if (ret.isEditableUser() != MotSettings.Attendance.isEditableUser()) {
                        MotSettings.Attendance.setEditableUserFlg(ret.isEditableUser());
                    }
                }
            } catch (Exception e) {
                LogUtils.put(null, "getCloudApiInfo error: " + e);
            }
        }
        return ret;
    }

    /**
     * Returns null when offline, when the reply is empty, or when it has neither errmsg nor
     * setting. An errmsg reply yields an otherwise empty AttendanceSettings holding only the
     * translated message, or a generic failure text when translation leaves nothing. A setting
     * reply is mapped, completed with rest times and the body-temperature flag, and saved to the
     * local database before being returned; malformed JSON throws JSONException to the async task.
     */
    private static AttendanceSettings getAttendanceSettings() throws IOException, JSONException {
        AttendanceSettings settings = null;

        CloudApiInfo cloudApi = getCloudApiInfo();
        String host;
        String cmdPart = Attendance.CMD_GET_SETTINGS;
        // A non-empty attendance URL from the API-info reply becomes the host with the bare file
        // name; otherwise the stored data server address is used with a virtual-code path from
        // getDataPath.
        if (cloudApi != null && !TextUtils.isEmpty(cloudApi.getAttendanceApiUrl())) {
            host = cloudApi.getAttendanceApiUrl();
        } else {
            host = MotSettings.MiveRo.getDataServerAddr();
            String dataPath = getDataPath(Attendance.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), Attendance.CMD_GET_SETTINGS);
            cmdPart = dataPath;
        }

        // Offline yields null, the same value an empty reply gives.
        if (!NetworkMonitor.hasNetworkConnection()) {
            return settings;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("ContClientCd", MotSettings.MiveRo.getCustomerCode());
        params.put("uid", MotSettings.MiveRo.getUserId());
        params.put("pw", MotSettings.MiveRo.getPasswd());
        // Credentials go as a string map here, unlike edit, delete and body temperature, which use
        // the JSON sender with isAuth.
        String result = sendPostRequest(host, cmdPart, "application/json", params);
        if (!TextUtils.isEmpty(result)) {
            JSONObject obj;
            obj = new JSONObject(result);
            // errmsg is checked first, so it wins even when a setting object is also present.
            if (obj.has("errmsg")) {
                String errMsg = getErrorResultsMsg(obj.getJSONArray("errmsg"));
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = DranoRelApp.getInstance().getString(R.string.msg_attendance_failed_to_get_info);
                }
                settings = new AttendanceSettings();
                settings.setErrorMsg(errMsg);
                return settings;
            }
            if (obj.has("setting")) {
                // Only @Expose-annotated fields are filled; RestTime is read by hand below and
                // always replaces the mapped rest times.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                JSONObject settingObj = obj.getJSONObject("setting");
                settings = gson.fromJson(settingObj.toString(), AttendanceSettings.class);

                if (settings != null) {
                    List<PeriodInfo> restPeriodInfoList = new ArrayList<PeriodInfo>();
                    if (settingObj.has("RestTime")) {
                        JSONArray restTimesObj = settingObj.getJSONArray("RestTime");
                        for (int i = 0; i < restTimesObj.length(); i++) {
                            JSONObject restTime = restTimesObj.getJSONObject(i);
                            String start = null, end = null;
                            if (restTime.has("StartTime")) {
                                start = restTime.getString("StartTime");
                            }
                            if (restTime.has("EndTime")) {
                                end = restTime.getString("EndTime");
                            }
                            // A rest entry is kept only when both StartTime and EndTime are
                            // present and non-empty; for example an entry with StartTime 12:00 and
                            // no EndTime is dropped, and the list stays empty rather than null
                            // when no entry qualifies.
                            if (!(TextUtils.isEmpty(start) || TextUtils.isEmpty(end))) {
                                PeriodInfo pi = new PeriodInfo();
                                pi.setStartTime(start);
                                pi.setEndTime(end);
                                restPeriodInfoList.add(pi);
                            }
                        }
                    }
                    settings.setRestTimes(restPeriodInfoList);

                    // A value getBoolean cannot read throws, which is logged and treated as no
                    // temperature required; when the key is absent the mapped value is left as it
                    // is.
                    if (settingObj.has("InputBodyTemp")) {
                        try {
                            settings.setIsNeedBodyTemperature(settingObj.getBoolean("InputBodyTemp"));
                        } catch (Exception e) {
                            Log.e(TAG, "getting NEED_REPORT_TEMP flg failed: " + e);
                            settings.setIsNeedBodyTemperature(false);
                        }
                    }

                    // Cached locally; getAttendanceInfoAsync and setBodyTemperature later read
                    // settings through DBUtils.getAttendanceSettings for the closing day and time
                    // zone.
                    DBUtils.saveAttendanceSettings(settings);
                }
            }
        }
        return settings;
    }

    /**
     * Background wrapper; the listener gets full settings, an error-only settings object, or null.
     */
    public static void getAttendanceSettingsAsync(ResultListener<AttendanceSettings> listener, Context context, boolean showProgress) {
        MotAsyncTask<AttendanceSettings> task = new MotAsyncTask<AttendanceSettings>(new Command<AttendanceSettings>() {
            @Override
            public AttendanceSettings execute() throws JSONException, IOException {
                return CloudUtility.getAttendanceSettings();
            }
        }, listener, context, showProgress);
        task.execute();
    }

    public static CurrentStatus getAttendanceCurrentStatus() throws IOException, JSONException {
        CurrentStatus currentStatus = null;

        CloudApiInfo cloudApi = getCloudApiInfo();
        String host;
        String cmdPart = Attendance.CMD_GET_CURRENT_STATUS;
        if (cloudApi != null && !TextUtils.isEmpty(cloudApi.getAttendanceApiUrl())) {
            host = cloudApi.getAttendanceApiUrl();
        } else {
            host = MotSettings.MiveRo.getDataServerAddr();
            String dataPath = getDataPath(Attendance.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), Attendance.CMD_GET_CURRENT_STATUS);
            cmdPart = dataPath;
        }

        if (!NetworkMonitor.hasNetworkConnection()) {
            return currentStatus;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("ContClientCd", MotSettings.MiveRo.getCustomerCode());
        params.put("uid", MotSettings.MiveRo.getUserId());
        params.put("pw", MotSettings.MiveRo.getPasswd());
        String result = sendPostRequest(host, cmdPart, "application/json", params);
        if (!TextUtils.isEmpty(result)) {
            JSONObject obj;
            obj = new JSONObject(result);
            // currentstatus is tested before errmsg, so a reply with both still returns a status.
            if (obj.has("currentstatus")) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                currentStatus = gson.fromJson(obj.getString("currentstatus"), CurrentStatus.class);
                return currentStatus;
            } else if (obj.has("errmsg")) {
                return currentStatus;
            }
        }

        return currentStatus;
    }

    /**
     * Fetches and caches the settings first and requests the status only when they come back
     * valid, so an account without valid attendance settings gets null with no status request; the
     * connectivity check returns null before either request.
     */
    public static void getAttendanceCurrentStatusAsync(ResultListener<CurrentStatus> listener, Context context, boolean showProgress) {
        MotAsyncTask<CurrentStatus> task = new MotAsyncTask<CurrentStatus>(new Command<CurrentStatus>() {
            @Override
            public CurrentStatus execute() throws JSONException, IOException {
                if (!NetworkMonitor.hasNetworkConnection()) {
                    return null;
                }
                AttendanceSettings settings = getAttendanceSettings();
                if (settings != null && settings.isValid()) {
                    return getAttendanceCurrentStatus();
                }
                return null;
            }
        }, listener, context, showProgress);
        task.execute();
    }

    /**
     * Stamps with the stored credentials; the overload below defines the result convention.
     */
    public static String setAttendanceCurrentStatus(int stampType, double latitude, double longitude) throws IOException, JSONException {
        return setAttendanceCurrentStatus(MotSettings.MiveRo.getCustomerCode(), MotSettings.MiveRo.getUserId(), MotSettings.MiveRo.getPasswd(), stampType, latitude, longitude);
    }

    /**
     * Sends one time stamp of type stampType and returns null on success or a user-facing message.
     * The passed credentials are used for the API-info lookup and in the body, while the
     * non-reception fallback path still reads the stored data server address and virtual code.
     */
    public static String setAttendanceCurrentStatus(String customerCode, String userId, String passwd, int stampType,
                                                    double latitude, double longitude) throws JSONException, IOException {
        String errMsg = null;
        CloudApiInfo cloudApi = getCloudApiInfo(customerCode, userId, passwd);
        String host;
        String cmdPart = Attendance.CMD_SET_TIMESTAMP;
        if (cloudApi != null && !TextUtils.isEmpty(cloudApi.getAttendanceApiUrl())) {
            host = cloudApi.getAttendanceApiUrl();
        } else {
            // Without a dedicated attendance URL, the reception package type runs a login check
            // with the given credentials instead of reading stored values and uses the returned
            // domain and virtual code; a failed check leaves host null, which is turned into a
            // failure message further down.
            if (!PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) {
                host = MotSettings.MiveRo.getDataServerAddr();
                String dataPath = getDataPath(Attendance.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), Attendance.CMD_SET_TIMESTAMP);
                cmdPart = dataPath;
            } else {
                CloudUserInfo cloudUserInfo = getCloudUserInfo(customerCode, userId, passwd);
                if (cloudUserInfo != null && cloudUserInfo.isValid()) {
                    host = cloudUserInfo.getDomain();
                    String dataPath = getDataPath(Attendance.CMD_DIR, cloudUserInfo.getVirtual(), Attendance.CMD_SET_TIMESTAMP);
                    cmdPart = dataPath;
                } else {
                    host = null;
                }
            }
        }

        Context context = DranoRelApp.getInstance();
        if (!NetworkMonitor.hasNetworkConnection()) {
            errMsg = context.getString(R.string.no_internet_connection);
            return errMsg;
        }

        // A reception stamp with no usable host ends here; stampType 1 selects the go-to-work
        // failure text and any other value the leave-work text.
        if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION) && TextUtils.isEmpty(host)) {
            errMsg = context.getString(stampType == 1 ? R.string.reception_admissionTimeclock_readqr_msg_goWork_failed : R.string.reception_admissionTimeclock_readqr_msg_leaveWork_failed);
            return errMsg;
        }

        JSONObject params = new JSONObject();
        params.put("ContClientCd", customerCode);
        params.put("uid", userId);
        params.put("pw", passwd);
        params.put("StampType", stampType);
        // Each coordinate is sent only when not negative: a value of -1.0 leaves the key out of
        // the body, while 0.0 is sent.
        if (latitude >= 0.0) {
            params.put("Latitude", latitude);
        }
        if (longitude >= 0.0) {
            params.put("Longitude", longitude);
        }
        // isAuth is false because the body already holds the passed credentials; true would
        // overwrite them with the stored account.
        String result = sendPostRequest(host, cmdPart, params, false);
        if (!TextUtils.isEmpty(result)) {
            JSONObject obj;

            obj = new JSONObject(result);
            // getBoolean throws JSONException when result is missing; a false result prefers the
            // translated errmsg lines and falls back to the generic update-failure text when those
            // come out empty.
            if (obj.getBoolean("result")) {
                errMsg = null;
            } else {
                if (obj.has("errmsg")) {
                    errMsg = getErrorResultsMsg(obj.getJSONArray("errmsg"));
                }
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = DranoRelApp.getInstance().getString(R.string.msg_attendance_failed_to_update);
                }
            }
        } else {
            errMsg = DranoRelApp.getInstance().getString(R.string.msg_attendance_failed_to_update);
        }
        return errMsg;
    }

    public static void setAttendanceCurrentStatusAsync(final int stampType, final double latitude, final double longitude,
                                                       ResultListener<String> listener, Context context, boolean showProgress) {
        MotAsyncTask<String> task = new MotAsyncTask<String>(new Command<String>() {
            @Override
            public String execute() throws JSONException, IOException {
                return setAttendanceCurrentStatus(stampType, latitude, longitude);
            }
        }, listener, context, showProgress);
        task.execute();
    }

    /**
     * Fetches attendance records for the target string, one day when acqUnit is 1 and one month
     * when it is 0 as getAttendanceInfoAsync sets them. Returns an empty list when offline or on
     * an empty reply, null on an errmsg reply, and otherwise one AttendanceInfo per element Gson
     * maps to non-null; a reply without an attendance array throws JSONException.
     */
    private static List<AttendanceInfo> getAttendanceInfo(int acqUnit, String target) throws JSONException, IOException {
        List<AttendanceInfo> infoList = new ArrayList<AttendanceInfo>();

        CloudApiInfo cloudApi = getCloudApiInfo();
        String host;
        String cmdPart = Attendance.CMD_GET_INFO;
        if (cloudApi != null && !TextUtils.isEmpty(cloudApi.getAttendanceApiUrl())) {
            host = cloudApi.getAttendanceApiUrl();
        } else {
            host = MotSettings.MiveRo.getDataServerAddr();
            String dataPath = getDataPath(Attendance.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), Attendance.CMD_GET_INFO);
            cmdPart = dataPath;
        }

        // Offline gives an empty list while an errmsg reply gives null, so callers can tell the
        // two apart.
        if (!NetworkMonitor.hasNetworkConnection()) {
            return infoList;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("ContClientCd", MotSettings.MiveRo.getCustomerCode());
        params.put("uid", MotSettings.MiveRo.getUserId());
        params.put("pw", MotSettings.MiveRo.getPasswd());
        params.put("AcquisitionUnit", String.valueOf(acqUnit));
        params.put("target", target);
        String result = sendPostRequest(host, cmdPart, "application/json", params);
        if (!TextUtils.isEmpty(result)) {
            JSONObject obj;
            JSONArray arr;
            obj = new JSONObject(result);
            if (obj.has("errmsg")) {
                return null;
            }
            arr = obj.getJSONArray("attendance");
            if (arr != null) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    AttendanceInfo attendanceInfo = gson.fromJson(object.toString(), AttendanceInfo.class);
                    if (attendanceInfo != null) {
                        // Punch-in coordinates are copied only when both keys exist with non-empty
                        // text; getDouble then parses the text, so a non-numeric value throws out
                        // of the whole call.
                        if (object.has("startlatitude")
                                && !TextUtils.isEmpty(object.getString("startlatitude"))
                                && object.has("startlongitude")
                                && !TextUtils.isEmpty(object.getString("startlongitude"))) {
                            double latitude = object.getDouble("startlatitude");
                            double longitude = object.getDouble("startlongitude");
                            attendanceInfo.setPunchInLatitude(latitude);
                            attendanceInfo.setPunchInLongitude(longitude);
                        }
                        if (object.has("endlatitude") && !TextUtils.isEmpty(object.getString("endlatitude"))
                                && object.has("endlongitude")
                                && !TextUtils.isEmpty(object.getString("endlongitude"))) {
                            double latitude = object.getDouble("endlatitude");
                            double longitude = object.getDouble("endlongitude");
                            attendanceInfo.setPunchOutLatitude(latitude);
                            attendanceInfo.setPunchOutLongitude(longitude);
                        }
                        if (object.has("out")) {
                            List<PeriodInfo> goOutPeriods = new ArrayList<PeriodInfo>();
                            JSONArray goOuts = object.getJSONArray("out");
                            for (int j = 0; j < goOuts.length(); j++) {
                                JSONObject goOut = goOuts.getJSONObject(j);
                                PeriodInfo periodInfo = gson.fromJson(goOut.toString(), PeriodInfo.class);
                                // Each out-period coordinate is read as text and parsed on its
                                // own; a non-numeric value or a negative number such as -1 is
                                // skipped, leaving that field as Gson mapped it, while the
                                // remaining keys are still processed.
                                String[] keys = {"startlatitude", "startlongitude",
                                        "endlatitude", "endlongitude"};
                                for (String key : keys) {
                                    if (goOut.has(key)) {
                                        double val;
                                        try {
                                            val = Double.valueOf(goOut.getString(key));
                                        } catch (NumberFormatException ex) {
                                            continue;
                                        }
                                        if (val < 0.0) {
                                            continue;
                                        }
                                        switch (key) {
                                            case "startlatitude":
                                                periodInfo.setStartLatitude(val);
                                                break;
                                            case "startlongitude":
                                                periodInfo.setStartLongitude(val);
                                                break;
                                            case "endlatitude":
                                                periodInfo.setEndLatitude(val);
                                                break;
                                            case "endlongitude":
                                                periodInfo.setEndLongitude(val);
                                                break;
                                        }
                                    }
                                }
                                goOutPeriods.add(periodInfo);
                            }
                            attendanceInfo.setOutPeriodInfoList(goOutPeriods);
                        }
                        // Rest periods are mapped directly with no coordinate handling, unlike the
                        // out periods above.
                        if (object.has("rest")) {
                            List<PeriodInfo> restPeriods = new ArrayList<PeriodInfo>();
                            JSONArray goOuts = object.getJSONArray("rest");
                            for (int j = 0; j < goOuts.length(); j++) {
                                JSONObject restObj = goOuts.getJSONObject(j);
                                PeriodInfo pi = gson.fromJson(restObj.toString(), PeriodInfo.class);
                                restPeriods.add(pi);
                            }
                            attendanceInfo.setRestPeriodInfoList(restPeriods);
                        }
                        // Each ReasonForChange entry is mapped to a ChangeReasonInfo in reply
                        // order.
                        if (object.has("ReasonForChange")) {
                            List<ChangeReasonInfo> changeReasons = new ArrayList<ChangeReasonInfo>();
                            JSONArray changeReasonsObj = object.getJSONArray("ReasonForChange");
                            for (int j = 0; j < changeReasonsObj.length(); j++) {
                                changeReasons.add(gson.fromJson(changeReasonsObj.getJSONObject(j).toString(), ChangeReasonInfo.class));
                            }
                            attendanceInfo.setChangeReasonInfoList(changeReasons);
                        }

                        // An empty-string bodyTemp means no measurement and leaves the field
                        // unset; a value that cannot be read as a double is logged and skipped, so
                        // the record is still added.
                        if (object.has("bodyTemp")) {
                            try {
                                if (!"".equals(object.get("bodyTemp"))) {
                                    attendanceInfo.setBodyTemperature(object.getDouble("bodyTemp"));
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "getAttendanceInfo(): get bodyTemp failed: " + e);
                            }
                        }
                        // The per-record setting block gives that day's attendance type and
                        // scheduled start, morning end, afternoon start and end times; each is
                        // copied only when present.
                        if (object.has("setting")) {
                            JSONObject settingObj = object.getJSONObject("setting");
                            if (settingObj.has("AttendanceType"))
                                attendanceInfo.setAttendanceType(settingObj.getInt("AttendanceType"));
                            if (settingObj.has("StartTime"))
                                attendanceInfo.setScheduledWorkStartTime(settingObj.getString("StartTime"));
                            if (settingObj.has("AMEndTime"))
                                attendanceInfo.setScheduledAMEndTime(settingObj.getString("AMEndTime"));
                            if (settingObj.has("PMStartTime"))
                                attendanceInfo.setScheduledPMStartTime(settingObj.getString("PMStartTime"));
                            if (settingObj.has("EndTime"))
                                attendanceInfo.setScheduledWorkEndTime(settingObj.getString("EndTime"));
                        }
                        infoList.add(attendanceInfo);
                    }
                }
            }
        }

        return infoList;
    }

    /**
     * Builds the query from the date parts: a positive day asks for that day (acqUnit 1, a target
     * of four-digit year, two-digit month and two-digit day separated by slashes, so month 5 day 7
     * ends in 05/07), and zero or less asks for the whole month (acqUnit 0, year and two-digit
     * month). The task is started and also returned to the caller.
     */
    public static MotAsyncTask<?> getAttendanceInfoAsync(final int year, final int month, final int day, ResultListener<List<AttendanceInfo>> listener, Context context, boolean showProgress) {
        int acqUnit;
        String target;
        if (day > 0) {
            acqUnit = 1;
            target = String.format("%4d/%02d/%02d", year, month, day);
        } else {
            acqUnit = 0;
            target = String.format("%4d/%02d", year, month);
        }
        final int finalAcqUnit = acqUnit;
        final String finalTarget = target;
        MotAsyncTask<List<AttendanceInfo>> task = new MotAsyncTask<List<AttendanceInfo>>(new Command<List<AttendanceInfo>>() {
            @Override
            public List<AttendanceInfo> execute() throws JSONException, IOException {
                List<AttendanceInfo> list = CloudUtility.getAttendanceInfo(finalAcqUnit, finalTarget);
                // Only a non-empty result touches the local database; a null or empty list leaves
                // cached records as they are.
                if (list != null && !list.isEmpty()) {
                    // For a single day only the first record is saved; any further records are
                    // returned but not cached.
                    if (day > 0) {
                        if (list.size() > 0) {
                            AttendanceInfo info = list.get(0);
                            DBUtils.saveAttendanceInfo(info);
                        }
                    } else {
                        // For a month the cached range is the closing period that ends in that
                        // month, computed in the settings' time zone. With closing day 20 and
                        // month 5, the first close date is day 20 of month 5, so from is that
                        // midnight plus 24 hours, day 21 of month 5; stepping back a month gives
                        // day 20 of month 4, plus one day, so to is day 21 of month 4.
                        // saveAttendanceInfoListRange receives the earlier bound first.
                        AttendanceSettings attendanceSettings = DBUtils.getAttendanceSettings();
                        Calendar calendar = Calendar.getInstance(attendanceSettings.getTimeZone());
                        // Day 1 is set before year and month so that a current day such as 31
                        // cannot roll the date into the following month when the target month is
                        // shorter.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month - 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.clear(Calendar.MILLISECOND);
                        Calendar currentCloseDate = setCurrentMonthCloseDate(attendanceSettings, calendar);
                        // 24 hours in milliseconds, 86,400,000, which fits in an int.
                        long from = currentCloseDate.getTimeInMillis() + (1000 * 60 * 60 * 24);
                        currentCloseDate.add(Calendar.MONTH, -1);
                        currentCloseDate = setCurrentMonthCloseDate(attendanceSettings, currentCloseDate);
                        currentCloseDate.add(Calendar.DAY_OF_MONTH, 1);
                        long to = currentCloseDate.getTimeInMillis();

                        DBUtils.saveAttendanceInfoListRange(to, from, list);
                    }
                }
                return list;
            }
        }, listener, context, showProgress);
        task.execute();
        return task;
    }

    /**
     * Sends the full edited record with the change reason and note, returning null on success or a
     * message. Out periods carry coordinates and locations, rest periods only dates, times and
     * note. errmsg is read with getString and re-parsed, which accepts either a JSON array or a
     * string holding one.
     */
    private static String editAttendanceInfo(AttendanceInfo info, String reasonForChange) throws JSONException, IOException {
        String errMsg = null;

        CloudApiInfo cloudApi = getCloudApiInfo();
        String host;
        String cmdPart = Attendance.CMD_EDIT_INFO;
        if (cloudApi != null && !TextUtils.isEmpty(cloudApi.getAttendanceApiUrl())) {
            host = cloudApi.getAttendanceApiUrl();
        } else {
            host = MotSettings.MiveRo.getDataServerAddr();
            String dataPath = getDataPath(Attendance.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), Attendance.CMD_EDIT_INFO);
            cmdPart = dataPath;
        }

        if (!NetworkMonitor.hasNetworkConnection()) {
            errMsg = DranoRelApp.getInstance().getString(R.string.no_internet_connection);
            return errMsg;
        }

        JSONObject params = new JSONObject();
        params.put("workdate", info.getWorkDate());
        params.put("vacationflg", info.getDayOffFlg().getValue());
        params.put("startdate", info.getPunchInDate());
        params.put("starttime", info.getPunchInTime());
        params.put("enddate", info.getPunchOutDate());
        params.put("endtime", info.getPunchOutTime());
        params.put("ReasonForChange", reasonForChange);
        params.put("note", info.getNote());
        JSONArray outs = new JSONArray();
        // Both period lists are iterated directly and so must be non-null; an empty list sends an
        // empty array.
        for (PeriodInfo goOut : info.getOutPeriodInfoList()) {
            JSONObject obj = new JSONObject();
            obj.put("startdate", goOut.getStartDate());
            obj.put("starttime", goOut.getStartTime());
            obj.put("enddate", goOut.getEndDate());
            obj.put("endtime", goOut.getEndTime());
            obj.put("note", goOut.getNote());
            obj.put("startlatitude", goOut.getStartLatitude());
            obj.put("startlongitude", goOut.getStartLongitude());
            obj.put("startlocation", goOut.getStartLocation());
            obj.put("endlatitude", goOut.getEndLatitude());
            obj.put("endlongitude", goOut.getEndLongitude());
            obj.put("endlocation", goOut.getEndLocation());
            outs.put(obj);
        }
        params.put("out", outs);
        JSONArray rests = new JSONArray();
        for (PeriodInfo rest : info.getRestPeriodInfoList()) {
            JSONObject obj = new JSONObject();
            obj.put("startdate", rest.getStartDate());
            obj.put("starttime", rest.getStartTime());
            obj.put("enddate", rest.getEndDate());
            obj.put("endtime", rest.getEndTime());
            obj.put("note", rest.getNote());
            rests.put(obj);
        }
        params.put("rest", rests);

        // The three-argument sender adds ContClientCd, uid and pw from the stored account into
        // params.
        String result = sendPostRequest(host, cmdPart, params);
        if (!TextUtils.isEmpty(result)) {
            JSONObject obj = new JSONObject(result);
            if (obj.getBoolean("result")) {
                errMsg = null;
            } else {
                if (obj.has("errmsg")) {
                    errMsg = getErrorResultsMsg(new JSONArray(obj.getString("errmsg")));
                }
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = DranoRelApp.getInstance().getString(R.string.msg_attendance_failed_to_update);
                }
            }
        } else {
            errMsg = DranoRelApp.getInstance().getString(R.string.msg_attendance_failed_to_update);
        }
        return errMsg;
    }

    public static void editAttendanceInfoAsync(final AttendanceInfo info, final String changeReason,
                                               ResultListener<String> listener, Context context, boolean showProgress) {
        MotAsyncTask<String> task = new MotAsyncTask<String>(new Command<String>() {
            @Override
            public String execute() throws JSONException, IOException {
                String msg = editAttendanceInfo(info, changeReason);
                // after a successful edit, also send the body temperature when the settings require it
                if (TextUtils.isEmpty(msg) && MotSettings.Attendance.isNeedBodyTemperature()) {
                    msg = setBodyTemperature(info.getWorkDate(), info.getBodyTempareture());
                }
                return msg;
            }
        }, listener, context, showProgress);
        task.execute();
    }

    /**
     * Deletes one work date on the server and, only after the server reports success, the local
     * cached record, so a failed call leaves the cache as it was. Returns null on success or a
     * message, with a delete-specific fallback text.
     */
    private static String deleteAttendanceInfo(String date) throws JSONException, IOException {
        String errMsg = null;
        CloudApiInfo cloudApi = getCloudApiInfo();
        String host;
        String cmdPart = Attendance.CMD_DEL_INFO;
        if (cloudApi != null && !TextUtils.isEmpty(cloudApi.getAttendanceApiUrl())) {
            host = cloudApi.getAttendanceApiUrl();
        } else {
            host = MotSettings.MiveRo.getDataServerAddr();
            String dataPath = getDataPath(Attendance.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), Attendance.CMD_DEL_INFO);
            cmdPart = dataPath;
        }

        if (!NetworkMonitor.hasNetworkConnection()) {
            errMsg = DranoRelApp.getInstance().getString(R.string.no_internet_connection);
            return errMsg;
        }

        JSONObject params = new JSONObject();
        params.put("workdate", date);
        String result = sendPostRequest(host, cmdPart, params);
        if (!TextUtils.isEmpty(result)) {
            JSONObject obj = new JSONObject(result);
            if (obj.getBoolean("result")) {
                errMsg = null;
                DBUtils.deleteAttendanceInfo(date);
            } else {
                if (obj.has("errmsg")) {
                    errMsg = getErrorResultsMsg(new JSONArray(obj.getString("errmsg")));
                }
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = DranoRelApp.getInstance().getString(R.string.msg_attendance_failed_to_delete);
                }
            }
        } else {
            errMsg = DranoRelApp.getInstance().getString(R.string.msg_attendance_failed_to_delete);
        }
        return errMsg;
    }

    public static void deleteAttendanceInfoAsync(final String date,
                                                 ResultListener<String> listener, Context context, boolean showProgress) {
        MotAsyncTask<String> task = new MotAsyncTask<String>(new Command<String>() {
            @Override
            public String execute() throws JSONException, IOException {
                return deleteAttendanceInfo(date);
            }
        }, listener, context, showProgress);
        task.execute();
    }

    /**
     * Background wrapper for setBodyTemperature, whose return convention the listener receives
     * unchanged.
     */
    public static void setBodyTemperatureAsync(final String workDate, final double temp,
                                               ResultListener<String> listener, Context context, boolean showProgress) {
        MotAsyncTask<String> task = new MotAsyncTask<String>(new Command<String>() {
            @Override
            public String execute() throws JSONException, IOException {
                return setBodyTemperature(workDate, temp);
            }
        }, listener, context, showProgress);
        task.execute();
    }

    /**
     * Sends a body temperature for the work day and returns null, a medicalConsultationURL from a
     * successful reply, or an error text, so a non-null return does not by itself mean failure. An
     * empty reply returns the reply itself, null or empty, and offline returns null without
     * sending anything.
     */
    private static String setBodyTemperature(String workDate, double temp) throws IOException, JSONException {
        String date = "";
        // workDate is parsed as UTC yyyy/MM/dd HH:mm:ss and re-expressed as a calendar date in the
        // attendance time zone: 23:00 UTC in a zone nine hours ahead becomes 08:00 the next day,
        // so that next day's date is sent. An empty workDate sends an empty date; an unparsable
        // one gives millisecond 0 and the date of that instant.
        if (!TextUtils.isEmpty(workDate)) {
            AttendanceSettings s = DBUtils.getAttendanceSettings();
            long time = parseDatetimeInSpecificTimeZone(workDate, "yyyy/MM/dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
            Calendar cal = Calendar.getInstance(s.getTimeZone());
            cal.setTimeInMillis(time);
            date = String.format("%4d/%02d/%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        }

        String errMsg = null;

        String cmdPart = Attendance.CMD_SET_BODY_TEMPERATURE;
        CloudApiInfo cloudApi = getCloudApiInfo();
        String host;
        if (cloudApi != null && !TextUtils.isEmpty(cloudApi.getAttendanceApiUrl())) {
            host = cloudApi.getAttendanceApiUrl();
        } else {
            host = MotSettings.MiveRo.getDataServerAddr();
            String dataPath = getDataPath(Attendance.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), Attendance.CMD_SET_BODY_TEMPERATURE);
            cmdPart = dataPath;
        }

        if (!NetworkMonitor.hasNetworkConnection()) {
            return errMsg;
        }

        JSONObject params = new JSONObject();
        params.put("date", date);
        params.put("bodyTemp", temp);
        String result = sendPostRequest(host, cmdPart, params);
        if (!TextUtils.isEmpty(result)) {
            JSONObject obj = new JSONObject(result);
            if (obj.getBoolean("result")) {
                errMsg = null;
                // On success the optional medicalConsultationURL is returned through the same
                // string that otherwise carries errors.
                if (obj.has("medicalConsultationURL")) {
                    errMsg = obj.getString("medicalConsultationURL");
                }
            } else {
                if (obj.has("errmsg")) {
                    errMsg = getErrorResultsMsg(obj.getJSONArray("errmsg"));
                } else {
                    // With no errmsg the raw reply text is returned as the message.
                    errMsg = result;
                }
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = DranoRelApp.getInstance().getString(R.string.msg_attendance_failed_to_send_temperature);
                }
            }
        } else {
            errMsg = result;
        }
        return errMsg;
    }

    /**
     * Applies for leave on a single date, sending it as both start and end target, with the leave
     * type's value as permittype. Returns null on success, otherwise the errmsg entries joined by
     * newlines with </br> turned into newlines, not passed through translateErrorMsg, or the
     * generic connection-failure text when the reply is null, lacks result, or has no usable
     * errmsg.
     */
    public static void applyDayOffAsync(final String date, final Const.Attendance.DayOff dayOff, final String applicantComment,
                                        final String startDatetime, final String endDatetime, ResultListener<String> listener, Context context, boolean showProgress) {
        MotAsyncTask<String> task = new MotAsyncTask<String>(new Command<String>() {
            @Override
            public String execute() throws JSONException, IOException {
                String errMsg = null;

                CloudApiInfo cloudApi = getCloudApiInfo();
                String host;
                String cmdPart = Attendance.CMD_APPLY_DAYOFF;
                if (cloudApi != null && !TextUtils.isEmpty(cloudApi.getAttendanceApiUrl())) {
                    host = cloudApi.getAttendanceApiUrl();
                } else {
                    host = MotSettings.MiveRo.getDataServerAddr();
                    String dataPath = getDataPath(Attendance.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), Attendance.CMD_APPLY_DAYOFF);
                    cmdPart = dataPath;
                }

                if (!NetworkMonitor.hasNetworkConnection()) {
                    errMsg = DranoRelApp.getInstance().getString(R.string.no_internet_connection);
                    return errMsg;
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("ContClientCd", MotSettings.MiveRo.getCustomerCode());
                params.put("uid", MotSettings.MiveRo.getUserId());
                params.put("pw", MotSettings.MiveRo.getPasswd());
                params.put("permittype", String.valueOf(dayOff.getValue()));
                params.put("starttargetdate", date);
                params.put("endtargetdate", date);
                params.put("applicantcomment", applicantComment);
                // Enum identity check; other leave types send no datetime keys even when values
                // are passed.
                if (dayOff == Const.Attendance.DayOff.HOURLY_OFF) {
                    params.put("applyStartDateTime", startDatetime);
                    params.put("applyEndDateTime", endDatetime);
                }
                String result = sendPostRequest(host, cmdPart, "application/json", params);
                // A non-null reply that is not JSON throws JSONException from the task instead of
                // reaching the fallback text.
                if (result != null) {
                    JSONObject obj = new JSONObject(result);
                    if (obj.has("result")) {
                        boolean bResult = obj.getBoolean("result");
                        if (bResult) {
                            return null;
                        }
                        if (obj.has("errmsg")) {
                            StringBuilder sb = new StringBuilder();
                            JSONArray ary = obj.getJSONArray("errmsg");
                            for (int i = 0; i < ary.length(); i++) {
                                if (sb.length() > 0) {
                                    sb.append("\n");
                                }
                                // Each element is appended through its string form, so a
                                // non-string element still appears as text.
                                sb.append(ary.get(i));
                            }
                            errMsg = sb.toString();
                            if (!TextUtils.isEmpty(errMsg)) {
                                return errMsg.replaceAll("</br>", "\n");
                            }
                        }
                    }
                }
                return DranoRelApp.getInstance().getString(R.string.failed_to_connect);
            }
        }, listener, context, showProgress);
        task.execute();
    }

    /**
     * Same flow and result convention as applyDayOffAsync against the special-leave endpoint, with
     * no datetime range.
     */
    public static void applySpecialLeaveAsync(final String date, final Const.Attendance.DayOff dayOff, final String applicantComment,
                                        ResultListener<String> listener, Context context, boolean showProgress) {
        MotAsyncTask<String> task = new MotAsyncTask<String>(new Command<String>() {
            @Override
            public String execute() throws JSONException, IOException {
                String errMsg = null;

                CloudApiInfo cloudApi = getCloudApiInfo();
                String host;
                String cmdPart = Attendance.CMD_APPLY_SPECIAL_LEAVE;
                if (cloudApi != null && !TextUtils.isEmpty(cloudApi.getAttendanceApiUrl())) {
                    host = cloudApi.getAttendanceApiUrl();
                } else {
                    host = MotSettings.MiveRo.getDataServerAddr();
                    String dataPath = getDataPath(Attendance.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), Attendance.CMD_APPLY_SPECIAL_LEAVE);
                    cmdPart = dataPath;
                }

                if (!NetworkMonitor.hasNetworkConnection()) {
                    errMsg = DranoRelApp.getInstance().getString(R.string.no_internet_connection);
                    return errMsg;
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("ContClientCd", MotSettings.MiveRo.getCustomerCode());
                params.put("uid", MotSettings.MiveRo.getUserId());
                params.put("pw", MotSettings.MiveRo.getPasswd());
                params.put("permittype", String.valueOf(dayOff.getValue()));
                params.put("starttargetdate", date);
                params.put("endtargetdate", date);
                params.put("applicantcomment", applicantComment);
                String result = sendPostRequest(host, cmdPart, "application/json", params);
                if (result != null) {
                    JSONObject obj = new JSONObject(result);
                    if (obj.has("result")) {
                        boolean bResult = obj.getBoolean("result");
                        if (bResult) {
                            return null;
                        }
                        if (obj.has("errmsg")) {
                            StringBuilder sb = new StringBuilder();
                            JSONArray ary = obj.getJSONArray("errmsg");
                            for (int i = 0; i < ary.length(); i++) {
                                if (sb.length() > 0) {
                                    sb.append("\n");
                                }
                                sb.append(ary.get(i));
                            }
                            errMsg = sb.toString();
                            if (!TextUtils.isEmpty(errMsg)) {
                                return errMsg.replaceAll("</br>", "\n");
                            }
                        }
                    }
                }
                return DranoRelApp.getInstance().getString(R.string.failed_to_connect);
            }
        }, listener, context, showProgress);
        task.execute();
    }

    /**
     * Same flow and result convention as applySpecialLeaveAsync for a direct-go request;
     * permittype comes from the DirectGo value instead of a DayOff.
     */
    public static void applyDirectGoAsync(final String date, final Const.Attendance.DirectGo dirGo, final String applicantComment,
                                        ResultListener<String> listener, Context context, boolean showProgress) {
        MotAsyncTask<String> task = new MotAsyncTask<String>(new Command<String>() {
            @Override
            public String execute() throws JSONException, IOException {
                String errMsg = null;

                CloudApiInfo cloudApi = getCloudApiInfo();
                String host;
                String cmdPart = Attendance.CMD_APPLY_DIRECT_GO;
                if (cloudApi != null && !TextUtils.isEmpty(cloudApi.getAttendanceApiUrl())) {
                    host = cloudApi.getAttendanceApiUrl();
                } else {
                    host = MotSettings.MiveRo.getDataServerAddr();
                    String dataPath = getDataPath(Attendance.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), Attendance.CMD_APPLY_DIRECT_GO);
                    cmdPart = dataPath;
                }

                if (!NetworkMonitor.hasNetworkConnection()) {
                    errMsg = DranoRelApp.getInstance().getString(R.string.no_internet_connection);
                    return errMsg;
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("ContClientCd", MotSettings.MiveRo.getCustomerCode());
                params.put("uid", MotSettings.MiveRo.getUserId());
                params.put("pw", MotSettings.MiveRo.getPasswd());
                params.put("permittype", String.valueOf(dirGo.getValue()));
                params.put("starttargetdate", date);
                params.put("endtargetdate", date);
                params.put("applicantcomment", applicantComment);
                String result = sendPostRequest(host, cmdPart, "application/json", params);
                if (result != null) {
                    JSONObject obj = new JSONObject(result);
                    if (obj.has("result")) {
                        boolean bResult = obj.getBoolean("result");
                        if (bResult) {
                            return null;
                        }
                        if (obj.has("errmsg")) {
                            StringBuilder sb = new StringBuilder();
                            JSONArray ary = obj.getJSONArray("errmsg");
                            for (int i = 0; i < ary.length(); i++) {
                                if (sb.length() > 0) {
                                    sb.append("\n");
                                }
                                sb.append(ary.get(i));
                            }
                            errMsg = sb.toString();
                            if (!TextUtils.isEmpty(errMsg)) {
                                return errMsg.replaceAll("</br>", "\n");
                            }
                        }
                    }
                }
                return DranoRelApp.getInstance().getString(R.string.failed_to_connect);
            }
        }, listener, context, showProgress);
        task.execute();

    }

    /**
     * Joins the non-empty entries with newlines after translating each, so ["Unexpected error.",
     * "", "x"] becomes the localized unexpected-error text, a newline and x; all-empty input gives
     * an empty string, which callers replace with their own fallback.
     */
    private static String getErrorResultsMsg(JSONArray errArray) throws JSONException {
        StringBuilder errMsg = new StringBuilder();
        for (int j = 0; j < errArray.length(); j++) {
            String str = errArray.getString(j);
            if (!TextUtils.isEmpty(str)) {
                if (errMsg.length() > 0) {
                    errMsg.append("\n");
                }
                errMsg.append(translateErrorMsg(str));
            }
        }
        return errMsg.toString();
    }

    /**
     * Maps known English server messages to localized strings; anything unmatched, and null or
     * empty input, is returned unchanged. Exact matches are tested before suffix matches, and the
     * order matters: "The working time is duplicated with existing data." also ends with the final
     * suffix but is caught by its own earlier branch.
     */
    private static String translateErrorMsg(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return msg;
        }
        Context context = DranoRelApp.getInstance();
        if ("Unexpected access.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_unexpected_access);
        } else if ("Service unavailable.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_service_unavailable);
        } else if ("Invalid Customer ID.".equals(msg)) {
            msg = context.getString(R.string.msg_cloud_auth_failed);
        } else if ("Login ID or Password is wrong.".equals(msg)) {
            msg = context.getString(R.string.msg_cloud_auth_failed);
        } else if ("Authentication error.".equals(msg)) {
            msg = context.getString(R.string.msg_cloud_auth_failed);
        } else if ("Unexpected error.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_unexpected_error);
        } else if ("Please input needed parameters.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_need_some_parameters);
        } else if ("This staff has no attendance setting.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_has_no_attendance_settings);
        } else if ("You have already come to the office.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_already_punchin);
        } else if ("You have already left the office.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_already_punchout);
        } else if ("You have already been out of office.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_already_goout);
        } else if ("You have already been back to the office.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_already_back_to_office);
        } else if ("You have already started break time.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_already_start_rest);
        } else if ("You have already finished break time.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_already_end_rest);
        } else if ("You have already had a record of attendance and leaving to the same day.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_already_registered_same_day);
        } else if ("The working time is duplicated with existing data.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_duplicated_working_time);
        } else if ("Not acceptable since you have been on duty in past days.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_on_duty_in_past_day);
        } else if ("Please input start of working day and time.".equals(msg)) {
            msg = context.getString(R.string.value_is_empty, context.getString(R.string.attendance_punchin_datetime));
        } else if ("Please input the end of working day and time.".equals(msg)) {
            msg = context.getString(R.string.value_is_empty, context.getString(R.string.attendance_punchout_datetime));
        } else if (msg.endsWith(": Please input the start day and time.")) {
            msg = parsePeriodErrorMsg(R.string.value_is_empty, context.getString(R.string.attendance_period_start_datetime), msg);
        } else if (msg.endsWith(": Please input the end day and time.")) {
            msg = parsePeriodErrorMsg(R.string.value_is_empty, context.getString(R.string.attendance_period_end_datetime), msg);
        } else if ("The end of working day and time must be after the start of working day and time.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_invalid_punchin_out_range);
        } else if (msg.endsWith(": The end day and time must be after the start day and time.")) {
            msg = parsePeriodErrorMsg(R.string.msg_attendance_invalid_period_range, context.getString(R.string.attendance_period_start_datetime), msg);
        } else if (msg.endsWith(": The start day and time must be inside of the working day and time.")) {
            msg = parsePeriodErrorMsg(R.string.msg_attendance_period_must_be_inside_of_workingtime, context.getString(R.string.attendance_period_start_datetime), msg);
        } else if (msg.endsWith(": The end day and time must be inside of the working day and time.")) {
            msg = parsePeriodErrorMsg(R.string.msg_attendance_period_must_be_inside_of_workingtime, context.getString(R.string.attendance_period_end_datetime), msg);
        } else if ("The start of working day and time in the future is invalid.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_cannot_set_future_time, context.getString(R.string.attendance_punchin_datetime));
        } else if ("The end of working day and time in the future is invalid.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_cannot_set_future_time, context.getString(R.string.attendance_punchout_datetime));
        } else if (msg.endsWith(": The start day and time in the future is invalid.")) {
            msg = parsePeriodErrorMsg(R.string.msg_attendance_period_cannot_set_future_time, context.getString(R.string.attendance_period_start_datetime), msg);
        } else if (msg.endsWith(": The end day and time in the future is invalid.")) {
            msg = parsePeriodErrorMsg(R.string.msg_attendance_period_cannot_set_future_time, context.getString(R.string.attendance_period_end_datetime), msg);
        } else if ("The start of working day and time is out of order.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_cannot_set_inside_of_offhours, context.getString(R.string.attendance_punchin_datetime));
        } else if ("The start of working hours is inside break time.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_cannot_set_inside_of_resttime, context.getString(R.string.attendance_punchin_datetime));
        } else if ("The end of working hours must be out of breaking time.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_cannot_set_inside_of_resttime, context.getString(R.string.attendance_punchout_datetime));
        } else if ("The start of working day and time is invalid according to timezone.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_cannot_set_in_current_timezone, context.getString(R.string.attendance_punchin_datetime));
        } else if ("The end of working day and time is invalid according to timezone.".equals(msg)) {
            msg = context.getString(R.string.msg_attendance_cannot_set_in_current_timezone, context.getString(R.string.attendance_punchout_datetime));
        } else if (msg.endsWith(": The start day is invalid according to timezone.")) {
            msg = parsePeriodErrorMsg(R.string.msg_attendance_period_cannot_set_in_current_timezone, context.getString(R.string.attendance_period_start_datetime), msg);
        } else if (msg.endsWith(": The end day is invalid according to timezone.")) {
            msg = parsePeriodErrorMsg(R.string.msg_attendance_period_cannot_set_in_current_timezone, context.getString(R.string.attendance_period_end_datetime), msg);
        } else if (msg.endsWith("is duplicated with existing data.")) {
            String fieldName = null;
            if (msg.startsWith(GO_OUT + " ")) {
                fieldName = context.getString(R.string.attendance_info_goout);
            } else if (msg.startsWith(REST_TIME + " ")) {
                fieldName = context.getString(R.string.attendance_info_resttime);
            }
            msg = context.getString(R.string.msg_attendance_range_is_overlapped, fieldName);
        }
        return msg;
    }

    /**
     * Prefixes the server puts before per-period messages; the overlap branch above and
     * parsePeriodErrorMsg both match them followed by a space.
     */
    private static final String GO_OUT = "Out of office";
    private static final String REST_TIME = "Break time";

    /**
     * For "Break time 2: The end day and time must be after the start day and time." the rest-time
     * label and 2 are found, and resId is formatted with the label, 2 and fieldName in that order,
     * so each resource used here must take those three arguments. A message with neither prefix,
     * or no digits after it, comes back unchanged.
     */
    private static String parsePeriodErrorMsg(int resId, String fieldName, String msg) {
        Pattern pattern = null;
        Context context = DranoRelApp.getInstance();
        String periodLabel = null;
        if (msg.startsWith(GO_OUT + " ")) {
            periodLabel = context.getString(R.string.attendance_info_goout);
            pattern = Pattern.compile(GO_OUT + " (\\d+)");
        } else if (msg.startsWith(REST_TIME + " ")) {
            periodLabel = context.getString(R.string.attendance_info_resttime);
            pattern = Pattern.compile(REST_TIME + " (\\d+)");
        }
        if (pattern != null) {
            Matcher matcher = pattern.matcher(msg);
            if (matcher.find()) {
                int periodNo = Integer.valueOf(matcher.group(1));
                msg = context.getString(resId, periodLabel, periodNo, fieldName);
            }
        }
        return msg;
    }

    /**
     * Parses with a fresh SimpleDateFormat in the given zone and the default locale and returns
     * epoch milliseconds; a parse failure is logged and returns 0.
     */
    public static long parseDatetimeInSpecificTimeZone(String datetimeStr, String format, TimeZone timeZone) {
        long time = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            formatter.setTimeZone(timeZone);
            time = formatter.parse(datetimeStr).getTime();
        } catch (ParseException e) {
            Log.e(TAG, "getCalendar(): " + e);
        }
        return time;
    }

    /**
     * Moves calendar in place to the closing day of its current month and returns the same
     * instance. A closing day of 0 or less, or past the month's length, means the last day: 31 in
     * a 30-day month gives 30, and 0 in any month gives its last day.
     */
    private static Calendar setCurrentMonthCloseDate(AttendanceSettings settings, Calendar calendar) {
        int closeDay = settings.getClosingDate();
        if (closeDay > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            closeDay = 0; // closing day beyond the end of this month: use the last day of the month
        }
        if (closeDay > 0) {
            calendar.set(Calendar.DAY_OF_MONTH, closeDay);
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        return calendar;
    }

    /**
     * Door-list request against the stored data server only, with no API-info lookup. Returns null
     * when unconfigured or offline, otherwise a list that stays empty unless the reply reports
     * success and holds DoorInfo. The reply may wrap its fields in DoorInfoResult; the unwrapped
     * object serves for both the AuthResult and the door array.
     */
    private static class GetSmartLockDoorList implements Command<List<DoorInfo>> {
        @Override
        public List<DoorInfo> execute() throws JSONException, IOException {
            List<DoorInfo> doorList = null;
            if (!MotSettings.MiveRo.checkConfig() || !NetworkMonitor.hasNetworkConnection()) {
                return doorList;
            }
            doorList = new ArrayList<DoorInfo>();
            String customerCode = MotSettings.MiveRo.getCustomerCode();
            String userId = MotSettings.MiveRo.getUserId();
            String passwd = MotSettings.MiveRo.getPasswd();
            String host = MotSettings.MiveRo.getDataServerAddr();
            String cmd = getDataPath(SmartLock.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), SmartLock.CMD_GET_DOOR_LIST);
            JSONObject params = new JSONObject();
            params.put("ContClientCd", customerCode);
            // Smart lock endpoints take UserID and UserPW, so the sender is called with isAuth
            // false and adds no uid or pw keys.
            params.put("UserID", userId);
            params.put("UserPW", passwd);
            String result = sendPostRequest(host, cmd, params, false);
            if (!TextUtils.isEmpty(result)) {
                JSONObject obj;
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                obj = new JSONObject(result);
                if (obj.has("DoorInfoResult")) {
                    obj = obj.getJSONObject("DoorInfoResult");
                }
                AuthResult authResult = gson.fromJson(obj.toString(), AuthResult.class);
                if (authResult.isSuccess() && obj.has("DoorInfo")) {
                    JSONArray infoList = obj.getJSONArray("DoorInfo");
                    for (int i = 0; i < infoList.length(); i++) {
                        // Each array element is mapped through its string form; elements mapping
                        // to null are skipped.
                        DoorInfo door = gson.fromJson(infoList.get(i).toString(), DoorInfo.class);
                        if (door != null) {
                            doorList.add(door);
                        }
                    }
                }
            }
            return doorList;
        }
    }

    public static void getSmartLockDoorListAsync(ResultListener<List<DoorInfo>> listener, Context context, boolean isVisibleLoadingDialog) {
        MotAsyncTask<List<DoorInfo>> task = new MotAsyncTask<List<DoorInfo>>(
                new GetSmartLockDoorList(), listener, context, isVisibleLoadingDialog);
        task.execute();
    }

    /**
     * Command adapter so the key request can run in a MotAsyncTask with its door number.
     */
    private static class GetSmartLockKey implements Command<AuthResult> {
        private String mDoorNo;

        public GetSmartLockKey(String doorNo) {
            mDoorNo = doorNo;
        }

        @Override
        public AuthResult execute() throws JSONException, IOException {
            return getSmartLockKey(mDoorNo);
        }
    }

    /**
     * Requests the door key and returns null when unconfigured, offline or on an empty reply;
     * otherwise the AuthResult mapped from the reply, unwrapped from KeyInfoResult when present.
     * setValue receives the whole object only when DoorKey is non-empty, so without a key it is
     * not called.
     */
    public static AuthResult getSmartLockKey(String doorNo) throws JSONException, IOException {
        AuthResult authResult = null;
        if (!MotSettings.MiveRo.checkConfig() || !NetworkMonitor.hasNetworkConnection()) {
            return authResult;
        }

        String customerCode = MotSettings.MiveRo.getCustomerCode();
        String userId = MotSettings.MiveRo.getUserId();
        String passwd = MotSettings.MiveRo.getPasswd();
        String host = MotSettings.MiveRo.getDataServerAddr();
        String cmd = getDataPath(SmartLock.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), SmartLock.CMD_GET_DOOR_KEY);
        JSONObject params = new JSONObject();
        params.put("ContClientCd", customerCode);
        params.put("UserID", userId);
        params.put("UserPW", passwd);
        params.put("RequestType", "1"); // 1:acquire key;  2:unlock result
        params.put("DoorNo", doorNo);
        String result = sendPostRequest(host, cmd, params, false);
        if (!TextUtils.isEmpty(result)) {
            JSONObject obj;
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            obj = new JSONObject(result);
            if (obj.has("KeyInfoResult")) {
                obj = obj.getJSONObject("KeyInfoResult");
            }
            authResult = gson.fromJson(obj.toString(), AuthResult.class);
            if (obj.has("DoorKey") && !TextUtils.isEmpty(obj.getString("DoorKey"))) {
                authResult.setValue(obj);
            }
        }
        return authResult;
    }

    /**
     * Reports the outcome of an unlock attempt to the same endpoint as the key request, told apart
     * by RequestType. Unlike the key request it runs without the configuration and connectivity
     * checks, and returns the mapped AuthResult or null on an empty reply.
     */
    private static class SendSmartLockLog implements Command<AuthResult> {
        private String mDoorNo;
        private boolean mResult;
        private String mResultMsg;

        public SendSmartLockLog(String doorNo, boolean result, String msg) {
            mDoorNo = doorNo;
            mResult = result;
            mResultMsg = msg;
        }

        @Override
        public AuthResult execute() throws JSONException, IOException {
            AuthResult authResult = null;
            String customerCode = MotSettings.MiveRo.getCustomerCode();
            String userId = MotSettings.MiveRo.getUserId();
            String passwd = MotSettings.MiveRo.getPasswd();
            String host = MotSettings.MiveRo.getDataServerAddr();
            String cmd = getDataPath(SmartLock.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), SmartLock.CMD_GET_DOOR_KEY);
            JSONObject params = new JSONObject();
            params.put("ContClientCd", customerCode);
            params.put("UserID", userId);
            params.put("UserPW", passwd);
            params.put("RequestType", "2"); // 1:acquire key;  2:unlock result
            params.put("DoorNo", mDoorNo);
            params.put("OpenResult", mResult ? 0 : 1); // 1: fail;  0: success
            params.put("OpenErrMsg", mResultMsg);
            String result = sendPostRequest(host, cmd, params, false);
            if (!TextUtils.isEmpty(result)) {
                JSONObject obj;
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                obj = new JSONObject(result);
                if (obj.has("KeyInfoResult")) {
                    obj = obj.getJSONObject("KeyInfoResult");
                }
                authResult = gson.fromJson(obj.toString(), AuthResult.class);
            }
            return authResult;
        }
    }

    public static void getSmartLockKeyAsync(final String doorNo,
                                            ResultListener<AuthResult> listener, Context context, boolean isVisibleLoadingDialog) {
        MotAsyncTask<AuthResult> task = new MotAsyncTask<AuthResult>(
                new GetSmartLockKey(doorNo), listener, context, isVisibleLoadingDialog);
        task.execute();
    }

    public static void sendSmartLockLogAsync(String doorNo, boolean result, String msg,
                                             ResultListener<AuthResult> listener, Context context, boolean isVisibleLoadingDialog) {
        MotAsyncTask<AuthResult> task = new MotAsyncTask<AuthResult>(
                new SendSmartLockLog(doorNo, result, msg), listener, context, isVisibleLoadingDialog);
        task.execute();
    }

    /**
     * Runs loginCheck first, which also refreshes the stored cloud account values, then requests
     * the department list as form data with SortOrder 0 and the last contact-sync time, returning
     * the raw reply. Null means the login check failed, the device is offline, or no connection
     * object was obtained.
     */
    public static String getReceptionDepartmentList()
            throws IOException {
        CloudUserInfo userInfo = loginCheck();
        if (userInfo != null && userInfo.isValid()) {
            String host = MotSettings.MiveRo.getDataServerAddr();
            String cmd = getDataPath(RaldaTec.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), RaldaTec.CMD_GET_DEPARTMENTS);
            Map<String, String> params = new HashMap<String, String>();
            params.put("ContClientCd", MotSettings.MiveRo.getCustomerCode());
            params.put("UserID", MotSettings.MiveRo.getUserId());
            params.put("UserPW", MotSettings.MiveRo.getPasswd());
            params.put("SortOrder", "0");
            params.put("LastUpdateDateTime", PreferenceUtils.getSyncCloudContactsLastTime());
            if (NetworkMonitor.hasNetworkConnection()) {
                return sendPostRequest(host, cmd, "application/x-www-form-urlencoded", params);
            }
        }
        return null;
    }

    /**
     * Same sequence as getReceptionDepartmentList for the section endpoint, with the last sync
     * time sent through String.valueOf.
     */
    public static String getReceptionSectionList()
            throws IOException {
        CloudUserInfo userInfo = loginCheck();
        if (userInfo != null && userInfo.isValid()) {
            String host = MotSettings.MiveRo.getDataServerAddr();
            String cmd = getDataPath(RaldaTec.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), RaldaTec.CMD_GET_SECTIONS);
            Map<String, String> params = new HashMap<String, String>();
            params.put("ContClientCd", MotSettings.MiveRo.getCustomerCode());
            params.put("UserID", MotSettings.MiveRo.getUserId());
            params.put("UserPW", MotSettings.MiveRo.getPasswd());
            params.put("SortOrder", "0");
            params.put("LastUpdateDateTime", String.valueOf(PreferenceUtils.getSyncCloudContactsLastTime()));
            if (NetworkMonitor.hasNetworkConnection()) {
                return sendPostRequest(host, cmd, "application/x-www-form-urlencoded", params);
            }
        }
        return null;
    }

    /**
     * Same sequence as getReceptionSectionList for the staff endpoint.
     */
    public static String getReceptionStaffList()
            throws IOException {
        CloudUserInfo userInfo = loginCheck();
        if (userInfo != null && userInfo.isValid()) {
            String host = MotSettings.MiveRo.getDataServerAddr();
            String cmd = getDataPath(RaldaTec.CMD_DIR, MotSettings.MiveRo.getVirtualCid(), RaldaTec.CMD_GET_STAFFS);
            Map<String, String> params = new HashMap<String, String>();
            params.put("ContClientCd", MotSettings.MiveRo.getCustomerCode());
            params.put("UserID", MotSettings.MiveRo.getUserId());
            params.put("UserPW", MotSettings.MiveRo.getPasswd());
            params.put("SortOrder", "0");
            params.put("LastUpdateDateTime", String.valueOf(PreferenceUtils.getSyncCloudContactsLastTime()));
            if (NetworkMonitor.hasNetworkConnection()) {
                return sendPostRequest(host, cmd, "application/x-www-form-urlencoded", params);
            }
        }
        return null;
    }
}
