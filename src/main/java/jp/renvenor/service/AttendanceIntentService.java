/*
 * Runs attendance jobs on a worker thread while holding a partial wake lock, with a short-lived
 * foreground notification on Android 8.0 and later. ACTION_AUTO_PUNCHIN logs in to the cloud,
 * reads the current attendance status and either changes the status, posts the auto-punch-in
 * notice or posts an error message. ACTION_PUNCHIN_NOTICE posts the punch-in reminder on
 * configured weekdays unless a valid login reports a status other than 1, then reschedules its
 * alarm. autoPunchInCheck starts the service as a foreground service only when an L-type account
 * is registered. The finally block always removes the foreground state and releases the wake lock.
 */
package jp.renvenor.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Calendar;

import jp.renvenor.data.CurrentStatus;
import jp.mivero.CloudUserInfo;
import jp.mivero.CloudUtility;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.ui.AlarmReceiver;
import jp.dranorel.sipua.ui.Receiver;

import org.json.JSONException;

/**
 * 勤怠のサービス
 */
public class AttendanceIntentService extends IntentService {
    /** action name */
    public static final String ACTION_AUTO_PUNCHIN = "auto_punchin";
    /**
     * Action strings matched in onHandleIntent; any other action still goes through the foreground
     * and wake lock handling but does no work.
     */
    public static final String ACTION_PUNCHIN_NOTICE = "show_punchin_notice";

    /**
     * Created once per service instance in the constructor, then acquired and released around each
     * intent in onHandleIntent.
     */
    private WakeLock mWakeLock;

    @SuppressLint("InvalidWakeLockTag")
    public AttendanceIntentService() {
        // IntentService uses this name for its worker thread.
        super(AttendanceIntentService.class.getSimpleName());

        PowerManager pm = (PowerManager) DranoRelApp.getSystemServiceInstance(Context.POWER_SERVICE);
        // The power service is taken from DranoRelApp because this service's own context is not
        // yet attached while the constructor runs.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            GlobalParam.APP_NAME + ":" + getClass().getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service launched with startForegroundService, as autoPunchInCheck does, must call
        // startForeground promptly on 8.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android OS 8.0以上
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                NotificationHandler.ChannelType.SERVICE.getChannelId())
                // プログレスバーを表示するために通知を一時的に設定する
                .setSmallIcon(R.drawable.icon_service_progress);

            int id = NotificationHandler.NotificationType.SERVICE.ordinal();
            // Android 14 and later need an explicit foreground service type, and the short-service
            // type is used here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android OS 14以上は引数を追加
                startForeground(id, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(id, builder.build());
            }
        }
        try {
            if (mWakeLock != null) {
                // Acquired without a timeout, so the release in finally is what ends it.
                mWakeLock.acquire();
            }

            String action = intent.getAction();
            if (ACTION_AUTO_PUNCHIN.equals(action)) {
                if (NotificationHandler.getNotifyFlg(NotificationHandler.NotifyType.ATTENDANCE_AUTO_PUNCHIN)
                    && MotSettings.MiveRo.checkConfig()) {
                    CloudUserInfo user = null;
                    String message = null;

                    try {
                        user = CloudUtility.loginCheck();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Message choice: a failed or null login gives the get-info error, and an
                    // invalid user gives the auth error.
                    if (user == null) {
                        message = getString(R.string.msg_attendance_failed_to_get_info);
                    } else if (!user.isValid()) {
                        message = getString(R.string.msg_cloud_auth_failed);
                    } else {
                        CurrentStatus currentStatus = null;
                        try {
                            currentStatus = CloudUtility.getAttendanceCurrentStatus();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (currentStatus == null) {
                            message = getString(R.string.msg_attendance_failed_to_get_info);
                        } else {
                            MotSettings.Attendance.AutoPunchinMode mode = MotSettings.Attendance.getAutoPunchinMode();
                            // Status 1 with AUTO_PUNCHIN sets the status and shows the returned
                            // text, while NOTIFY_IN_OFFICE posts the plain notice; statuses 4 to 6
                            // post the notice for any mode but NONE; other statuses do nothing.
                            switch (currentStatus.getStatus()) {
                                case 1:
                                    switch (mode) {
                                        case AUTO_PUNCHIN: // 自動打刻
                                            try {
                                                // The returned text, or the fallback error on any
                                                // exception, is posted below only when it is
                                                // non-empty.
                                                message = CloudUtility.setAttendanceCurrentStatus(1, -1.0, -1.0);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                message = getString(R.string.msg_attendance_failed_to_change_current_status);
                                            }
                                            break;
                                        case NOTIFY_IN_OFFICE:
                                            NotificationHandler.notifyAttendanceAutoPunchin();
                                            break;
                                    }
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                    if (mode != MotSettings.Attendance.AutoPunchinMode.NONE) {
                                        NotificationHandler.notifyAttendanceAutoPunchin();
                                    }
                                    break;
                            }
                        }
                    }
                    // Only error texts or the status-change result reach this point; a null or
                    // empty message adds no second notification.
                    if (!TextUtils.isEmpty(message)) {
                        NotificationHandler.notifyAttendanceAutoPunchin(message);
                    }
                }
            } else if (ACTION_PUNCHIN_NOTICE.equals(action)) {
                if (MotSettings.Attendance.isPunchinNoticeDow(Calendar.getInstance())) {
                    boolean notify = true;
                    // Without cloud configuration notify stays true, so the reminder is always
                    // posted on notice days.
                    if (MotSettings.MiveRo.checkConfig()) {
                        try {
                            CloudUserInfo user = CloudUtility.loginCheck();
                            if (user != null && user.isValid()) {
                                CurrentStatus status = CloudUtility.getAttendanceCurrentStatus();
                                // Only status 1 keeps the reminder; an invalid or null user leaves
                                // notify true.
                                if (status.getStatus() != 1) {
                                    notify = false;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while checking falls back to showing the reminder.
                            notify = true;
                        }
                    }
                    if (notify) {
                        NotificationHandler.notifyAttendancePunchinTimeNotice();
                    }
                }
                // Rescheduling runs whether or not today is a notice day, so the alarm chain
                // continues on later days.
                setPunchInTimeNoticeAlarm();
            }
        } finally {
            // stopForeground(true) also removes the temporary notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // フォアグラウンドサービスを終了
                stopForeground(true);
            }
            // Releasing a wake lock that is not held throws, so the lock is released only when
            // isHeld is true.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * The system calls this when the short foreground service type runs out of time; it logs the
     * startId and stops the service.
     */
    @Override
    public void onTimeout(int startId) {
        // 処理が残っていてもサービスを強制的に終了する
        LogUtils.put(null, "--------------- " + getClass().getSimpleName() + "[" + hashCode()
                + "] startId=" + startId);
        stopSelf();
    }

    /**
     * 自動打刻を実行できるかチェック、実行可能な場合はIntentServiceを起動します
     */
    public static void autoPunchInCheck() {
        DranoRelApp application = DranoRelApp.getInstance();

        // Both the auto punch-in setting and a network connection are required before the user
        // agents are checked.
        if (MotSettings.Attendance.enableAutoPunchin()
            && NetworkMonitor.isNetConnected()) {
            boolean canAutoPunch = false;
            boolean isLMainAccount = false;

            // LMain在席がONの場合のみ自動打刻を実行できる
            SipdroidEngine engine = Receiver.engine();
            if (engine != null) {
                // Both the primary and secondary user agents are checked; a null agent or profile
                // is skipped.
                UserAgent[] uas = { engine.getActivePrimaryUa(),
                    engine.getActiveSecondaryUa() };
                for (UserAgent ua : uas) {
                    UserAgentProfile profile = null;
                    if (ua != null) {
                        profile = ua.getUaProfile();
                    }
                    if (profile != null) {
                        // Only L-type accounts change the flags, and canAutoPunch is overwritten
                        // for each one, so an unregistered primary L followed by a registered
                        // secondary L still ends with both flags true.
                        switch (profile.getAccountType()) {
                            case PRIMARY_L:
                            case SECONDARY_L:
                                isLMainAccount = true;
                                canAutoPunch = Receiver.isRegisterSucceed(ua);
                                break;
                        }
                        if (isLMainAccount && canAutoPunch) {
                            break;
                        }
                    }
                }
            }
            if (isLMainAccount && canAutoPunch) {
                // API26以降はstartForegroundService(),startForegroundService()は
                // 必ずnotify()で通知表示をしないとエラーになる問題に対応
                Intent serviceIntent = new Intent(application,
                    AttendanceIntentService.class);
                serviceIntent.setAction(AttendanceIntentService.ACTION_AUTO_PUNCHIN);
                // ContextCompat picks startForegroundService on 8.0 and later, which is why
                // onHandleIntent calls startForeground.
                ContextCompat.startForegroundService(application, serviceIntent);
            }
        }
    }

    /**
     * 打刻忘れ通知のアラームをセット
     * <br>
     * 時刻未設定の場合はアラームを発行しない
     *
     * @see AlarmReceiver
     */
    public static void setPunchInTimeNoticeAlarm() {
        if (MotSettings.Attendance.usePunchinNotice()) {
            // When notices are enabled but the interval is zero or negative, no alarm request is
            // sent at all.
            long time = MotSettings.Attendance.getPunchinNoticeInterval();
            if (time > 0L) {
                Receiver.sendAlarm(AlarmReceiver.AlarmType.PUNCHIN_NOTICE, time);
            }
        } else {
            // アラーム停止
            Receiver.sendAlarm(AlarmReceiver.AlarmType.PUNCHIN_NOTICE, 0L);
        }
    }
}
