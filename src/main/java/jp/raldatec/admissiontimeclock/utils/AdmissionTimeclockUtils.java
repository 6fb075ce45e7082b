/*
 * Helpers for a reception terminal that works against a cloud API in two roles: logging visitor
 * entry and exit, and punching staff in and out of work. Terminal settings are fetched in the
 * background, then stored in preferences and in the local DB as a list of on/off switch times.
 * getPreferredActionMode and getNextChangeActionTime read those values back to choose the current
 * screen mode. Admission, exit and guest admission post a history record after first resending
 * records saved earlier as unsent, and they save records that fail or that the server asks to
 * resend. Go-work and leave-work turn QR text into credentials for CloudUtility. Each public async
 * method runs its work in a MotAsyncTask and hands the result to the given listener.
 */
package jp.raldatec.admissiontimeclock.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mivero.CloudUtility;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.raldatec.admissiontimeclock.data.PreferAttendanceTime;
import jp.raldatec.admissiontimeclock.data.ReservedVisitorInfo;
import jp.raldatec.admissiontimeclock.data.ServerResult;
import jp.raldatec.facilityreserve.CloudUtils;
import jp.raldatec.facilityreserve.QrReaderUtils;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.preference.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdmissionTimeclockUtils {

    /**
     * The two screen modes the terminal can be in; getPreferredActionMode chooses between them
     * from the stored available mode and switch times.
     */
    public enum ActionMode {
        ADMISSION,
        TIMECLOCK,
        ;
    }

    /**
     * Every endpoint used here resolves to the API type's default URI.
     */
    private static String getApiUrl(CloudUtils.ApiType apiType) {
        return apiType.getDefaultUri();
    }

    /**
     * 受付サイネージ利用設定取得
     */
    public static void getActionModeSettingsAsync(ResultListener<String> listener, Context context, boolean dialog) {
        // The command's return value is the error text delivered to the listener: null means the
        // settings were fetched and stored, anything else is a message to show.
        new MotAsyncTask<String>(new Command<String>() {
            @Override
            public String execute() throws JSONException, IOException {
                // The message starts as the generic connection-failure text, so a null connection
                // or an empty body returns it; only a true Result clears it.
                String errMsg = DranoRelApp.getInstance().getString(R.string.failed_to_connect);
                Map<String, String> params = new HashMap<String, String>();
                params.put("CloudClientID", PreferenceUtils.FacilityReserve.Cloud.getClientId());
                params.put("TerminalCode", PreferenceUtils.AdmissionTimeclock.getTerminalCode());

                String urlString = getApiUrl(CloudUtils.ApiType.GET_ADMISSION_TERMINAL_SETTINGS);

                HttpURLConnection conn = HttpConnUtils.sendPostRequest(urlString, "application/x-www-form-urlencoded", params);
                if (conn != null) {
                    String ret = HttpConnUtils.getHttpResponse(conn);
                    if (!TextUtils.isEmpty(ret)) {
                        JSONObject json = new JSONObject(ret);

                        // A response without a Result key takes the failure branch. getInt and
                        // getString below throw JSONException when a key is missing, and that
                        // exception leaves execute.
                        if (json.has("Result") && json.getBoolean("Result")) {
                            // 出退勤打刻をするかしないか
                            boolean actionFlg = json.getInt("AttendanceUseFlg") == 1;
                            PreferenceUtils.AdmissionTimeclock.setUseTimeClock(actionFlg);

                            {
                                // 出退勤時刻の取得
                                List<PreferAttendanceTime> times = new ArrayList<PreferAttendanceTime>();
                                // Reads three pairs of keys: i = 0 gives Value1/Value2, i = 1
                                // gives Value3/Value4, and i = 2 gives Value5/Value6. The odd key
                                // of each pair is the on time and the even key is the off time.
                                for (int i = 0; i < 3; i++) {
                                    int onHour = 2 * i + 1;
                                    int offHour = 2 * i + 2;
                                    String on = json.getString("Value" + onHour);
                                    String off = json.getString("Value" + offHour);
                                    // A pair whose two strings are equal is dropped, so the saved
                                    // list holds 0, 2, 4 or 6 entries, each on entry followed by
                                    // its off entry.
                                    if (!on.equals(off)) {
                                        // ON と OFF の値が異なる場合のみ切り替え登録する
                                        times.add(new PreferAttendanceTime(on, true));
                                        times.add(new PreferAttendanceTime(off, false));
                                    }
                                }
                                // The list is saved even when it is empty.
                                ReceptionDBUtils.savePreferAttendanceTimes(times);
                            }
                            // 成功時はエラーメッセージなし
                            errMsg = null;
                        } else {
                            // The server's message, or "unknown", becomes the returned error in
                            // place of the connection text.
                            String failMsg = json.has("ErrorMessage") ? json.getString("ErrorMessage") : "unknown";
                            LogUtils.put(null, "getTerminalSettings failed: " + failMsg);
                            errMsg = failMsg;
                        }
                    } else {
                        LogUtils.put(null,"getTerminalSettings failed: can\'t get data");
                    }
                } else {
                    LogUtils.put(null, "connection failed");
                }

                return errMsg;
            }
        }, listener, context, dialog).execute();
    }

    /**
     * ADMISSION_ONLY and TIMECLOCK_ONLY fix the mode. BOTH and any other value look at the next
     * switch: an upcoming on entry gives ADMISSION and an upcoming off entry gives TIMECLOCK,
     * which is the mode that holds until that switch.
     */
    public static ActionMode getPreferredActionMode() {
        ActionMode mode;
        switch (PreferenceUtils.AdmissionTimeclock.getAvailableMode()) {
            case ADMISSION_ONLY :
                mode = ActionMode.ADMISSION;
                break;
            case TIMECLOCK_ONLY :
                mode = ActionMode.TIMECLOCK;
                break;
            case BOTH :
            default :
                PreferAttendanceTime changeTime = getNextChangeActionTime();
                if (changeTime != null) {
                    mode = changeTime.isSetOn() ? ActionMode.ADMISSION : ActionMode.TIMECLOCK;
                } else {
                    // With no stored switch times, the terminal defaults to admission.
                    mode = ActionMode.ADMISSION;
                }
        }

        return mode;
    }

    /**
     * Returns null unless the available mode is BOTH. Otherwise it returns the first stored entry,
     * in list order, whose time today at hh:mm:00 is at or after now, and it wraps to the first
     * entry when none is. Example: with on at 09:00 and off at 18:00, at 12:30 it returns the
     * 18:00 off entry and at 19:00 it returns the 09:00 on entry. The result is the nearest switch
     * only when the stored list is sorted by time.
     */
    public static PreferAttendanceTime getNextChangeActionTime() {
        PreferAttendanceTime ret = null;

        PreferenceUtils.AdmissionTimeclock.AvailableMode availableMode = PreferenceUtils.AdmissionTimeclock.getAvailableMode();
        if (availableMode != PreferenceUtils.AdmissionTimeclock.AvailableMode.BOTH) {
            return null;
        }

        Calendar curCal = Calendar.getInstance();
        // Now is captured before seconds and milliseconds are zeroed, and each candidate is built
        // at second zero. At 12:30:20, a 12:30 switch has therefore already passed.
        long cur = curCal.getTimeInMillis();
        curCal.set(Calendar.SECOND, 0);
        curCal.set(Calendar.MILLISECOND, 0);

        List<PreferAttendanceTime> times = ReceptionDBUtils.getPreferAttendanceTimes();

        if (times == null || times.isEmpty()) {
            ret = null;
        } else {
            for (int i = 0; i < times.size(); i++) {
                PreferAttendanceTime time = times.get(i);
                curCal.set(Calendar.HOUR_OF_DAY, time.getTriggerHour());
                curCal.set(Calendar.MINUTE, time.getTriggerMin());
                if (curCal.getTimeInMillis() >= cur) {
                    ret = time;
                    break;
                }
            }

            if (ret == null) ret = times.get(0);
        }

        return ret;
    }

    /**
     * Posts one admission (1) or exit (2) record. Any unsent backlog is flushed first, and if the
     * flush stops early the new record is queued without being sent. It returns the parsed
     * ServerResult, a failure carrying the localized admission-failed text when the body cannot be
     * parsed, or ServerResult(false, null) after queueing when there is no connection or no body.
     */
    private static ServerResult sendAdmissionHistory(int access, ReservedVisitorInfo visitor, String guestCode) {
        Calendar cal = Calendar.getInstance();
        Map<String, String> params = new HashMap<String, String>();
        params.put("ReserveCode", visitor.getReserveCd());
        params.put("VisitorsName", visitor.getName());
        params.put("VisitorsEmail", visitor.getEmail());
        params.put("ExtensionNo", visitor.getExtNum());
        params.put("CloudClientID", PreferenceUtils.FacilityReserve.Cloud.getClientId());
        // 1 for admission and 2 for leaving, as passed by the callers below.
        params.put("AdmissionAndExitDiv", String.valueOf(access));
        // Date and time come from the Calendar taken at the start of the call, so a queued record
        // keeps the moment of the scan when it is resent later.
        params.put("AdmissionAndExitDate", DateFormat.format("yyyy/MM/dd", cal).toString());
        params.put("AdmissionAndExitTime", DateFormat.format("kk:mm:ss", cal).toString());
        params.put("AdmissionAndExitTerminalDiv", "1"); // 受付サイネージ固定

        // A guest admission sends the code read from the guest QR; otherwise GuestCode is empty.
        if (guestCode != null) params.put("GuestCode", guestCode);
        // The GuestCode key is always present: it holds the guest's QR text, or an empty string
        // for reserved visitors.
        if (!params.containsKey("GuestCode")) {
            // 空文字を送信する
            params.put("GuestCode", "");
        }

        {
            // 未送信ログが存在するかチェックし、ある場合は先に未送信分を送信する
            List<Map<String, String>> logs = ReceptionDBUtils.getUnSentAdmissionHistoryList();
            // Stored records are resent one at a time in list order, and the loop stops at the
            // first failure. Only records sent before that point are collected for deletion.
            if (logs != null && logs.size() > 0) {
                List<Long> sentIds = new ArrayList<Long>();
                boolean allSuccess = true;

                for (Map<String, String> log: logs) {
                    allSuccess = sendUnsentAdmissionHistory(log);
                    if (!allSuccess) break;

                    // Ids below zero are not added to the delete list.
                    long logId = Long.valueOf(log.get("_id"));
                    if (logId >= 0) sentIds.add(logId);
                }

                // 送信済みのものを削除
                ReceptionDBUtils.deleteUnSentAdmissionHistoryList(sentIds);

                // When the backlog could not be cleared, the current record is stored after the
                // remaining entries instead of being sent. This keeps the send order, and the
                // caller gets a failure with no message.
                if (!allSuccess) {
                    // 全て送信し終わっていないため、本処理は実行しない
                    ReceptionDBUtils.saveUnSentAdmissionHistory(params);
                    return new ServerResult(false, null);
                }
            }
        }

        String errMsg = null;
        String urlString = getApiUrl(CloudUtils.ApiType.SEND_ADMISSION_VISTOR_HISTORY);
        HttpURLConnection conn = HttpConnUtils.sendPostRequest(urlString, "application/x-www-form-urlencoded", params);
        if (conn != null) {
            String ret = HttpConnUtils.getHttpResponse(conn);
            if (!TextUtils.isEmpty(ret)) {
                ServerResult result = null;
                try {
                    result = new Gson().fromJson(ret, ServerResult.class);
                    // A result that asks for a resend is queued locally, but the same result is
                    // still returned to the caller.
                    if (result != null && result.needRespost()) {
                        // 送信失敗した場合はローカルDBに情報を記録して、あとで送信してみる
                        ReceptionDBUtils.saveUnSentAdmissionHistory(params);
                    }
                } catch (Exception e) {
                    LogUtils.put(null, "create ServerResult failed: " + e + "\ndata=" + ret);
                }

                // The message is used only for logging: "parse error" when the body could not be
                // parsed, null on success, and otherwise the server's message followed by its code
                // in parentheses.
                errMsg = result == null ? "parse error" : (
                        result.isSuccess() ? null : (result.getErrorMsg() + "(" + result.getErrorCd() + ")")
                );
                if (!TextUtils.isEmpty(errMsg)) {
                    LogUtils.put(null, "sendAdmissionHistory(dest=" + access + ") failed. [" + errMsg + "]");
                }

                // The unparseable case becomes a failure with the localized admission-failed
                // message, so the caller always gets a non-null result.
                if (result == null) {
                    result = new ServerResult(false,
                            DranoRelApp.getInstance().getString(R.string.reception_admissionTimeclock_readqr_msg_admission_failed));
                }
                return result;
            } else {
                LogUtils.put(null, "sendAdmissionHistory(dest=" + access + ") response is empty");
            }
        } else {
            LogUtils.put(null, "sendAdmissionHistory(dest=" + access + ") connection failed");
        }

        // 失敗した場合はローカルDBに情報を記録して、あとで送信してみる
        ReceptionDBUtils.saveUnSentAdmissionHistory(params);

        return new ServerResult(false, null);
    }

    /**
     * Resends one stored record by posting the stored map itself, after overwriting the client id
     * and terminal kind with current values. Any other stored keys, such as _id, are posted as
     * they are. It returns false when there is no connection, the body is empty, or the server
     * asks for a resend.
     */
    private static boolean sendUnsentAdmissionHistory(Map<String, String> params) {
        boolean allSuccess = false;

        params.put("CloudClientID", PreferenceUtils.FacilityReserve.Cloud.getClientId());
        params.put("AdmissionAndExitTerminalDiv", "1"); // 受付サイネージ固定

        if (!params.containsKey("GuestCode")) {
            // 空文字を送信する
            params.put("GuestCode", "");
        }

        String errMsg = null;
        String urlString = getApiUrl(CloudUtils.ApiType.SEND_ADMISSION_VISTOR_HISTORY);
        HttpURLConnection conn = HttpConnUtils.sendPostRequest(urlString, "application/x-www-form-urlencoded", params);
        if (conn != null) {
            String ret = HttpConnUtils.getHttpResponse(conn);
            if (!TextUtils.isEmpty(ret)) {
                ServerResult result = null;
                try {
                    result = new Gson().fromJson(ret, ServerResult.class);
                } catch (Exception e) {
                    LogUtils.put(null, "create ServerResult failed: " + e + "\ndata=" + ret);
                }

                errMsg = result == null ? "parse error" : (
                        result.isSuccess() ? null : (result.getErrorMsg() + "(" + result.getErrorCd() + ")")
                );
                if (!TextUtils.isEmpty(errMsg)) {
                    LogUtils.put(null, "sendUnsentAdmissionHistory failed. [" + errMsg + "]");
                }

                // An unparseable body counts as delivered. The record is then deleted from the
                // backlog and the flush moves on to the next one.
                allSuccess = result == null || !result.needRespost();
            } else {
                LogUtils.put(null, "sendUnsentAdmissionHistory response is empty");
            }
        } else {
            LogUtils.put(null, "sendUnsentAdmissionHistory connection failed");
        }

        return allSuccess;
    }

    /**
     * 入場
     */
    public static void processAdmissionAsync(final String data, final ResultListener<ReservedVisitorInfo> listener, Context context, boolean dialog) {
        // Parses the QR text into a visitor. Only a non-null, valid visitor triggers an admission
        // record (1), whose result is attached to the visitor. A null or invalid visitor is
        // returned as is without contacting the server, so the listener has to check it.
        new MotAsyncTask<ReservedVisitorInfo>(new Command<ReservedVisitorInfo>() {
            @Override
            public ReservedVisitorInfo execute() throws JSONException, IOException {
                // QRデータから来訪者の情報を取得する

                ReservedVisitorInfo visitor = QrReaderUtils.AdmissionTimeclock.parseReservedVisitorData(data);

                if (visitor != null && visitor.isValid()) {
                    // 入出場履歴送信
                    ServerResult sendResult = sendAdmissionHistory(1, visitor, null);
                    visitor.setSendLogResult(sendResult);
                }

                return visitor;
            }
        }, listener, context, dialog).execute();
    }

    /**
     * 退場
     */
    public static void processLeaveAsync(final String data, final ResultListener<ReservedVisitorInfo> listener, Context context, boolean dialog) {
        // Same flow as admission, but it sends an exit record (2) for a valid visitor.
        new MotAsyncTask<ReservedVisitorInfo>(new Command<ReservedVisitorInfo>() {
            @Override
            public ReservedVisitorInfo execute() throws JSONException, IOException {
                // QRデータから来訪者の情報を取得する

                ReservedVisitorInfo visitor = QrReaderUtils.AdmissionTimeclock.parseReservedVisitorData(data);
                if (visitor != null && visitor.isValid()) {
                    // 入出場履歴送信
                    ServerResult sendResult = sendAdmissionHistory(2, visitor, null);
                    visitor.setSendLogResult(sendResult);
                }

                return visitor;
            }
        }, listener, context, dialog).execute();

    }

    /**
     * ゲスト入場
     */
    public static void processGuestAdmissionAsync(final String data, final ResultListener<Boolean> listener, Context context, boolean dialog) {
        // A guest has no reservation, so the record uses an empty visitor with the raw QR text as
        // the guest code. The listener only receives whether the server reported success.
        new MotAsyncTask<Boolean>(new Command<Boolean>() {
            @Override
            public Boolean execute() throws JSONException, IOException {
                // A guest has no reservation: an empty visitor and the QR text as the guest code.
                return sendAdmissionHistory(1, new ReservedVisitorInfo(), data).isSuccess();
            }
        }, listener, context, dialog).execute();
    }

    /**
     * 出勤
     */
    public static void processGoWorkAsync(final String data, final ResultListener<String> listener, Context context, boolean dialog) {
        // Punches in (status 1). The listener gets the message built by
        // setAttendanceCurrentStatus.
        new MotAsyncTask<String>(new Command<String>() {
            @Override
            public String execute() throws JSONException, IOException {
                return setAttendanceCurrentStatus(1, data);
            }
        }, listener, context, dialog).execute();
    }

    /**
     * 退勤
     */
    public static void processLeaveWorkAsync(final String data, final ResultListener<String> listener, Context context, boolean dialog) {
        // Punches out (status 2). The listener gets the message built by
        // setAttendanceCurrentStatus.
        new MotAsyncTask<String>(new Command<String>() {
            @Override
            public String execute() throws JSONException, IOException {
                return setAttendanceCurrentStatus(2, data);
            }
        }, listener, context, dialog).execute();
    }

    /**
     * Turns QR text into the fields ContClientCd, uid and pw, and passes them to CloudUtility with
     * the given status. It returns the message from that call, the exception text if the call
     * throws, or a localized failure text when any of the three fields is missing or empty.
     */
    private static String setAttendanceCurrentStatus(int status, String data) {
        // Text of the form "key=k1&data=abc" is treated as encrypted: k1 is the key and abc the
        // body, which is decrypted into the query text. Any other text is parsed directly as a
        // query.
        Pattern p = Pattern.compile("key=(.+)&data=(.+)");
        Matcher m = p.matcher(data);
        if (m.matches()) {
            String key = m.group(1);
            String encryptedBody = m.group(2);

            data = QrReaderUtils.AdmissionTimeclock.decryptData(encryptedBody, key);
        }

        Map<String, String> params = new HashMap<String, String>();

        String[] pairs = data.split("&");
        for (String pair : pairs) {
            // The value is all text after the first "=", so "pw=a=b" gives "a=b"; pairs
            // with no value or no name are skipped, and a later duplicate key wins.
            String[] kv = pair.split("=", 2);
            // The value is all text after the first "=", so "pw=a=b" gives "a=b". Pairs with no
            // value or no name are skipped, and a later duplicate key wins.
            if (kv.length > 1 && !TextUtils.isEmpty(kv[0]) && !TextUtils.isEmpty(kv[1])) {
                params.put(kv[0], kv[1]);
            }
        }

        Context appContext = DranoRelApp.getInstance();
        String resultMsg = null;

        String contClientCd = params.get("ContClientCd");
        String uid = params.get("uid");
        String pw = params.get("pw");
        if (!TextUtils.isEmpty(contClientCd) && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(pw)) {
            try {
                // Exceptions from the cloud call are caught, and their text becomes the returned
                // message instead of escaping to the async task.
                resultMsg = CloudUtility.setAttendanceCurrentStatus(contClientCd, uid, pw, status, -1.0, -1.0);
            } catch (Exception e) {
                resultMsg = "SetCurrentStatus[status=" + status + "] error: " + e;
                LogUtils.put(null, resultMsg + ": " + e);
            }
        } else {
            // Status 1 picks the go-work failure text and any other status picks the leave-work
            // failure text.
            resultMsg = appContext.getString(status == 1 ?
                    R.string.reception_admissionTimeclock_readqr_msg_goWork_failed :
                        R.string.reception_admissionTimeclock_readqr_msg_leaveWork_failed);
        }

        return resultMsg;
    }
}
