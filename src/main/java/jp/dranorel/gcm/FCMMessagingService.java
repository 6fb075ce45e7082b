/*
 * Handles Firebase push tokens and push messages. A new token goes through updatePushToken, which
 * stores it, posts it to the app's server, and passes it to the SIP engine, chat and notice
 * services, depending on which functions are enabled. Each message holds a partial wake lock for
 * up to 10 seconds and is logged. It is then dispatched on its "type" data field. REGISTER turns
 * the app on just long enough to send a SIP registration and then hangs up. MOTCHA goes to chat
 * handling, selected by cflag. INTERNAL_NOTIFICATION refreshes the notice list. Any other type
 * must carry a recent timestamp before INVITE or CANCEL reaches the engine. The wake lock field is
 * shared with the REGISTER callbacks, which release it early.
 */
package jp.dranorel.gcm;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garlerix.noticeincompany.NoticeInCompanyUtils;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.Const;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.Constants;
import jp.dranorel.sipua.RegisterAgent;
import jp.dranorel.sipua.RegisterAgentAdapter;
import jp.dranorel.sipua.RegisterAgentListener;
import jp.dranorel.sipua.ui.Receiver;

import org.dratevan.sip.address.NameAddress;

/**
 * Firebase Messaging Service.
 */
public class FCMMessagingService extends FirebaseMessagingService {

    /**
     * Used only for the logcat line written when debug log output is off.
     */
    private static final String TAG = "FCMMessagingService";

    /**
     * Command name that Const.getApiUrl turns into the token-registration URL.
     */
    private static final String CMD_REGISTER_DEVICE_TOKEN = "registDeviceToken";

    /**
     * Created on the first message and reused for later ones. Each acquire uses a 10-second
     * timeout, so the lock lapses even when no callback releases it.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * 新しいトークンが取得された時のイベント
     *
     * @param deviceToken
     */
    @Override
    public void onNewToken(String deviceToken) {
        super.onNewToken(deviceToken);

        // Read before updatePushToken overwrites the stored token, so the log shows both the old
        // and the new value.
        String prevToken = MotSettings.getPushToken();
        LogUtils.put("PUSH", "onNewToken() called. old PUSH Token=" + prevToken + " => \n" + deviceToken);

        updatePushToken(deviceToken);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        LogUtils.put("PUSH", "onDeletedMessages() called.");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager)DranoRelApp.getInstance().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    GlobalParam.APP_NAME + ":PushMessageReceived");
        }
        if (mWakeLock != null) {
            // The timeout caps how long the device stays awake for a message whose handling never
            // releases the lock.
            mWakeLock.acquire(10000L);
        } else {
            LogUtils.put("SIP", "(PUSH)...... NO Wakelock.");
        }

        StringBuilder buf = new StringBuilder();
        buf.append("=======(PUSH) FCM onMessageReceived(): ");

        buf.append("From:" + message.getFrom());

        Map<String, String> data = message.getData();
        if (data != null && !data.isEmpty()) {
            buf.append(", Message data payload: " + data);
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            buf.append(", Message Notification Body: " + message.getNotification().getBody());
        }

        DranoRelApp application = DranoRelApp.getInstance();

        // When debug output is off, the summary goes only to logcat. When it is on, the summary is
        // written to both the SIP and BT app logs.
        if (!MotSettings.outputDebugLog()) {
            Log.d(TAG, ">>>>>>>MOTPHONE>>>>>>>>>>>" + buf.toString());
        } else {
            LogUtils.put("SIP", buf.toString());
            LogUtils.put("BT", buf.toString());
        }

        // A message with only a notification payload is logged but not processed any further.
        if (data == null || data.isEmpty()) return;

        String type = data.get("type");
        String timestamp = data.get("timestamp");
        String to = data.get("to");
        String server = data.get("server");
        Constants.PushMsg.Type typeEnum;
        try {
            // An unknown type name makes valueOf throw, and the message is dropped after logging.
            typeEnum = Constants.PushMsg.Type.valueOf(type);
        } catch (IllegalArgumentException e) {
            LogUtils.put("SIP", "unknown PUSH type: " + type);
            return;
        }

        // Every data entry is copied so that downstream handlers receive the full payload, not
        // just the fields read above.
        Bundle dataBundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            dataBundle.putString(entry.getKey(), entry.getValue());
        }

        String cflag;
        ChatPreferences chatPreferences;
        switch (typeEnum) {
        case REGISTER:
            // The push token is registered for every REGISTER message, even when the phone
            // function is unavailable.
            DranoRelApp.registerPushToken();

            if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) return;

            LogUtils.put("SIP", "receive REGISTER message: app isOn? " + MotSettings.Phone.isOn());

            // If the phone is off, the app is switched on only to register and is hung up again
            // afterwards. If it is already on, it just re-registers below and stays on.
            if (!MotSettings.Phone.isOn()) {
                DranoRelApp.setOn(true);
                // Reports the outcome of registerAsync. It is also fed FALSE when the engine is
                // not ready, so every failure path hangs up and releases the wake lock. A
                // successful result does nothing here, because the final outcome arrives through
                // registerAgentListener.
                final ResultListener<Boolean> registerListener
                        = new ResultListener<Boolean>() {
                            @Override
                            public void onResultsSucceded(Boolean result) {
                                LogUtils.put("SIP", "(PUSH)REGISTER message ... register() " + (result ? "DONE" : "FAILED"));
                                if (result == null || !result) {
                                    LogUtils.put("SIP", "(REGISTER[PUSH]) execute 'register()' failed. stop APP");
                                    DranoRelApp.onHangup();
                                    if (mWakeLock != null && mWakeLock.isHeld()) {
                                        mWakeLock.release();
                                    }
                                }
                            }

                            @Override
                            public void onResultsFail(Exception e) {
                                LogUtils.put("SIP", "(PUSH)REGISTER message ... register() failed: " + e);
                                DranoRelApp.onHangup();
                                if (mWakeLock != null && mWakeLock.isHeld()) {
                                    mWakeLock.release();
                                }
                            }
                        };

                // Receives the SIP registration result. On success or failure it removes itself
                // from the engine so it fires once, then hangs up and releases the wake lock.
                final RegisterAgentListener registerAgentListener
                        = new RegisterAgentAdapter() {
                            @Override
                            public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
                                LogUtils.put("SIP", "(PUSH)REGISTER success. stop APP");
                                Receiver.engine().removeRegisterAgentListener(this);
                                DranoRelApp.onHangup();
                                if (mWakeLock != null && mWakeLock.isHeld()) {
                                    mWakeLock.release();
                                }
                            }

                            @Override
                            public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress registrar, int statusCode) {
                                LogUtils.put("SIP", "(PUSH)REGISTER failed. stop APP");
                                Receiver.engine().removeRegisterAgentListener(this);
                                DranoRelApp.onHangup();
                                if (mWakeLock != null && mWakeLock.isHeld()) {
                                    mWakeLock.release();
                                }
                            }
                        };

                // Registration must wait until the engine is ready. A not-ready result and an
                // error both route into registerListener with FALSE.
                CallUtils.waitForReadyEngineAsync(new ResultListener<Boolean>() {
                    @Override
                    public void onResultsSucceded(Boolean result) {
                        if (result) {
                            Receiver.engine().registerAsync(true, registerAgentListener, registerListener);
                        } else {
                            LogUtils.put("SIP", "(REGISTER[PUSH]) Engine is not initialized.");
                            registerListener.onResultsSucceded(Boolean.FALSE);
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                        LogUtils.put("SIP", "(REGISTER[PUSH]) waitEngine error: " + e);
                        registerListener.onResultsSucceded(Boolean.FALSE);
                    }
                }, application, false);
            } else {
                LogUtils.put("SIP", "(REGISTER[PUSH]) App is on. send REGISTER to update token");

                Receiver.engine().register();
            }

            break;

        case MOTCHA:
            // A missing or empty cflag counts as "0". "0" needs CHAT enabled plus PBX or SMS
            // authentication, and "1" needs CLOUD_CHAT plus cloud authentication. Any other number
            // is ignored.
            cflag = "0";
            if (!TextUtils.isEmpty(data.get("cflag"))) {
                cflag = data.get("cflag");
            }
            chatPreferences = DranoRelApp.getChatPreferences();
            if (Integer.valueOf(cflag) == 0) {
                if (PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT)
                        && (chatPreferences.getPbxAuthSuccess() || chatPreferences.getSmsAuthSuccess())) {
                    DorleriaUtils.processPushMessage(application, dataBundle);
                }
            } else if (Integer.valueOf(cflag) == 1) {
                if (PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT) && chatPreferences.getCloudAuthSuccess()) {
                    DorleriaUtils.processPushMessage(application, dataBundle);
                }
            }
            break;

        case INTERNAL_NOTIFICATION:
            // On a null or invalid result, the server's error message is shown if there is one,
            // otherwise a generic message, and no notification is posted. On success, a checked
            // broadcast is sent and a notification carries the payload's "message" value.
            NoticeInCompanyUtils.updateNoticeInCompanyListAsync(new ResultListener<NoticeInCompanyUtils.AuthResult>() {
                @Override
                public void onResultsSucceded(NoticeInCompanyUtils.AuthResult result) {
                    if (result == null || !result.isValid()) {
                        String errorMsg = result == null ? null : result.getErrorMsg();
                        if (!TextUtils.isEmpty(errorMsg)) {
                            DranoRelApp.showCustomToast(errorMsg, 1);
                        } else {
                            DranoRelApp.showCustomToast(R.string.noticeInCompany_errmsg, 1);
                        }
                        return;
                    }
                    LocalBroadcastReceiver.sendNoticeInCompanyCheckedIntent();

                    String msg = data.get("message");
                    NotificationHandler.notifyNoticeInCompanyReceived(msg);
                }

                @Override
                public void onResultsFail(Exception e) {
                    LogUtils.put("SIP", "faield to get new notice-in-company: " + e);
                    DranoRelApp.showCustomToast(R.string.noticeInCompany_errmsg, 1);
                }
            }, application, false);
            break;

        default:
            // The remaining types are handled only when the phone function is available and the
            // package type is not MOT_RECEPTION.
            if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) return;
            if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) return;

            // Stale messages are dropped. The log shows the device time in the same 14-digit
            // layout, with "kk" giving hours 1 to 24.
            if (!isValidTimestamp(timestamp)) {
                buf.setLength(0);
                buf.append("@@@ PUSH message has a invalid timestamp: ").append(timestamp);
                CharSequence dateStr = DateFormat.format("yyyyMMddkkmmss", Calendar.getInstance());
                buf.append(" system time: ").append(dateStr);
                LogUtils.put("SIP", buf.toString());
                return;
            }

            // Calls are handled only when push incoming calls are enabled and the phone is either
            // on or set to activate on a push call.
            if (MotSettings.Phone.usePushIncomingCall()
                    && (MotSettings.Phone.isOn() || MotSettings.Phone.isActivateWhenPushCallReceived())) {
                CallUtils.waitForReadyEngineAsync(new ResultListener<Boolean>() {
                    @Override
                    public void onResultsSucceded(Boolean result) {
                        if (result != null && result) {
                            StringBuilder buf = new StringBuilder();
                            // INVITE goes to popGCMMes and CANCEL goes to cancelGCMMes. Any other
                            // type that reaches this switch is ignored.
                            switch (typeEnum) {
                            case INVITE:
                                buf.append("@@@@ Arrival INVITE request! TO= " + to);
                                LogUtils.put("SIP", buf.toString());
                                Receiver.popGCMMes(dataBundle);
                                break;

                            case CANCEL:
                                buf.append("@@@@ Arrival CANCEL request TO= " + to);
                                LogUtils.put("SIP", buf.toString());
                                Receiver.cancelGCMMes(dataBundle);
                                break;

                            default:
                                break;
                            }
                        } else {
                            LogUtils.put("SIP", "@@@@ Arrival " + typeEnum + " msg... but Engine is not started");
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                        LogUtils.put("SIP", "@@@@ waiting startEngine failed: " + e);
                    }
                }, application, false);
            }
        }
    }

    /**
     * Static, so it can be called from outside a service instance. It stops before storing
     * anything if push messaging is unavailable or the token is empty. Otherwise it saves the
     * token and posts it to the server, then updates each enabled function in turn.
     */
    public static void updatePushToken(String deviceToken) {
        DranoRelApp application = DranoRelApp.getInstance();
        MotSettings.getSharedPreferences();

        if (!DranoRelApp.isAvailablePushMessage()) return;

        if (TextUtils.isEmpty(deviceToken)) return;

        MotSettings.setPushToken(deviceToken);
        registDeviceTokenToServer(deviceToken);

        if (MotSettings.Phone.usePushIncomingCall()) {
            // Tokenを新しいものに更新
            if (MotSettings.Phone.isOn()) {
                // The SIP engine gets the new token only while the phone is on.
                Receiver.registerGCM(deviceToken);
            }

            // Applies only to the DRANOREL package type. Theme names starting with "Default" or
            // "Orange" are replaced with the default theme.
            if (PackageUtils.isPackageType(PackageUtils.PackageType.DRANOREL)) {
                String theme = MotSettings.Phone.getTheme(true);
                // themeがOrange系や古いThemeの場合には、GCMトークンが設定された時点で新しいThemeに変更する
                if (theme.startsWith("Default") || theme.startsWith("Orange")) {
                        MotSettings.Phone.setTheme(GlobalParam.getDefaultThemeName());
                }
            }
        }

        // AlriNor Push
        if ((PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT)) ||
                (PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT))) {
            // Chat stores the token with status "online" and then re-registers the chat user info.
            DorleriaUtils.savePushTokenAsync(deviceToken, "online", application);
            Receiver.registerChatUserInfo();
        }

        // NoticeInCompany Push
        if (PackageUtils.isFunctionEnabled(PackageUtils.Function.NOTICE_IN_COMPANY)) {
            // An empty result string means the token was accepted, which triggers the checked
            // broadcast. A non-empty result is shown to the user as a message.
            NoticeInCompanyUtils.sendPushTokenAsync(deviceToken, new ResultListener<String>() {
                @Override
                public void onResultsSucceded(String result) {
                    if (TextUtils.isEmpty(result)) {
                        LocalBroadcastReceiver.sendNoticeInCompanyCheckedIntent();
                    } else {
                        DranoRelApp.showCustomToast(result, 1);
                    }
                }

                @Override
                public void onResultsFail(Exception e) {
                    LogUtils.put("NOTICE", "sendPuthToken to Notice-In-Company server error: " + e);
                    DranoRelApp.showCustomToast(R.string.noticeInCompany_msg_send_token_failed, 1);
                }
            }, application, false);
        }
    }

    private static String getRegisterDeviceTokenUrl() {
        return Const.getApiUrl(CMD_REGISTER_DEVICE_TOKEN);
    }

    /**
     * Posts the OS, the token and a project name chosen by package type. Nothing is sent if the
     * token or the URL is empty.
     */
    public static void registDeviceTokenToServer(String deviceToken) {
        if (TextUtils.isEmpty(deviceToken)) return;

        String registerTokenUrl = getRegisterDeviceTokenUrl();
        if (TextUtils.isEmpty(registerTokenUrl)) return;

        HttpPostTask httpPostTask = new HttpPostTask(registerTokenUrl, null);
        httpPostTask.addPostParam("os", "android");
        httpPostTask.addPostParam("token", deviceToken);
        // Package types not listed below send the project "dranorel".
        String project = "dranorel";
        switch (PackageUtils.getPackageType()) {
        case MY_SEMINAR:        project = "mirinor"; break;
        case BOOTH_IN:          project = "frmember"; break;
        case RESERVE_CHECK:     project = "frmember"; break;
        case OEM_REBITA:        project = "frmember-rebita-2"; break;
        case OEM_LIBPORT:       project = "frmember-libport-2"; break;
        case OEM_TREEBASE:      project = "frmember-treebase-2"; break;
        case OEM_MEGA:          project = "megaspica"; break;
        case OEM_KAWATA:        project = "frmember-kawata-2"; break;
        case OEM_ADJUST_ONE:    project = "adjust1-CloudPhoneBiz"; break;
        case OEM_BELLTECHNOS:   project = "belltechnos"; break;
        case OEM_TAYORERU:      project = "tayoreru"; break;
        case OEM_ISLENET:       project = "ismart"; break;
        case MOT_ENTRANCE:      project = "motmansion"; break;
        case MOT_ENTRANCE_CLIENT: project = "motmansion"; break;
        }
        httpPostTask.addPostParam("project", project);
        httpPostTask.execute();
    }

    /**
     * Accepts exactly 14 digits in the form yyyyMMddHHmmss, read as Tokyo time. The timestamp is
     * valid if it is at most 3 minutes older than the device clock. For example, a message sent at
     * 12:00:00 and checked at 12:02:59 differs by 179000 ms, which is not over 180000, so it
     * passes. At 12:03:01 it fails. A timestamp ahead of the device clock gives a negative
     * difference and passes.
     */
    public static boolean isValidTimestamp(String timestamp) {
        Pattern patternTimestamp = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");
        Matcher matcher = patternTimestamp.matcher(timestamp);
        if (!matcher.matches()) return false;
        try {
            // The calendar starts at the current time, and every field is then overwritten,
            // including milliseconds set to 0. Calendar is lenient by default, so an out-of-range
            // field such as month 13 rolls over instead of failing.
            Calendar sentTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            sentTime.set(Calendar.YEAR, Integer.valueOf(matcher.group(1)));
            sentTime.set(Calendar.MONTH, Integer.valueOf(matcher.group(2))-1);
            sentTime.set(Calendar.DAY_OF_MONTH, Integer.valueOf(matcher.group(3)));
            sentTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(matcher.group(4)));
            sentTime.set(Calendar.MINUTE, Integer.valueOf(matcher.group(5)));
            sentTime.set(Calendar.SECOND, Integer.valueOf(matcher.group(6)));
            sentTime.set(Calendar.MILLISECOND, 0);

            Calendar currentTime = Calendar.getInstance();

            // 送信からシステム時刻であまり時間が開いていなければ正しいPUSH通知だとする
            final long buffer = 3;  // 最大3分
            // 1000 * 60 * 3 gives 180000 ms as the largest allowed delay.
            if (currentTime.getTimeInMillis() - sentTime.getTimeInMillis() > 1000*60*buffer) {
                return false;
            }

            return true;

        } catch (NumberFormatException e) { }

        return false;
    }

}
