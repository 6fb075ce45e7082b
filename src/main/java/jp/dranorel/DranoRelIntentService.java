/*
 * Runs background jobs chosen by intent action on the service's worker thread: SIP engine upkeep
 * (expire, subscribe, options, keep-alive, screen-on reconnect), the announcement check, log
 * rotation and log upload. On API 26+ each intent is handled inside a foreground-service window
 * with a minimal notification. Each intent also runs under a partial wake lock. Both are released
 * in a finally block, so the device can sleep again once the action returns. The announcement and
 * rotation actions re-arm themselves through Receiver.sendAlarm, so each run schedules the next.
 * The log actions are private and can only be sent through the two static helpers, which start the
 * service in foreground mode.
 */
package jp.dranorel;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import jp.dranorel.management.CheckAnnounceManager;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.ui.AlarmReceiver;
import jp.dranorel.sipua.ui.Receiver;

public class DranoRelIntentService extends IntentService {

    private static final String TAG = DranoRelIntentService.class.getSimpleName();

    public static final String ACTION_EXPIRE                 = "expire";
    public static final String ACTION_SUBSCRIBE              = "subscribe";
    public static final String ACTION_OPTIONS                = "options";
    public static final String ACTION_KEEP_ALIVE             = "keepAlive";
    public static final String ACTION_KEEP_ALIVE_INCALL      = "keepAlive_incall";
    public static final String ACTION_CHECK_ANNOUNCEMENT     = "checkAnnouncement";
    private static final String ACTION_ROTATE_LOGS           = "roteteLogs";
    private static final String ACTION_UPLOAD_LOGS           = "uploadLogs";

    /**
     * Created once per service instance; acquired at the start of each onHandleIntent and released
     * in its finally block, so it is not held between intents.
     */
    private PowerManager.WakeLock mWakeLock;

    public DranoRelIntentService() {
        super("DranoRelIntentService");
        // Uses the application-level system service because this service's own context is not yet
        // attached while the constructor runs.
        mWakeLock = ((PowerManager)DranoRelApp.getSystemServiceInstance(POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, GlobalParam.APP_NAME + ":" + this.getClass().getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service started with startForegroundService must call startForeground promptly on API
        // 26+, so the notification is posted before any work begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    NotificationHandler.ChannelType.SERVICE.getChannelId());
            Notification notification = builder
                    .setSmallIcon(R.drawable.icon_service_progress)
                    .build();
            // API 34+ requires a foreground service type; the short-service type is time-limited
            // by the system, which then calls onTimeout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NotificationHandler.NotificationType.SERVICE.ordinal(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            }
            else {
                startForeground(NotificationHandler.NotificationType.SERVICE.ordinal(), notification);
            }
        }
        try {
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
            // Acquiring inside the try means the finally block still runs if acquire throws, and
            // the isHeld check there avoids releasing a lock that was never taken.
            String action = intent.getAction();

            // An intent without an action does nothing beyond the foreground and wake-lock
            // bracket.
            if (action != null) {
                SipdroidEngine engine = Receiver.engine();
                switch (action) {
                    case ACTION_EXPIRE:
                        engine.expire();
                        break;
                    case ACTION_SUBSCRIBE:
                        engine.sendSubscribe();
                        break;
                    case ACTION_OPTIONS:
                        engine.option();
                        break;
                    case ACTION_KEEP_ALIVE:
                        engine.keepAlive();
                        break;
                    case ACTION_KEEP_ALIVE_INCALL:
                        engine.start_keepAlive_incall();
                        break;
                    // Screen-on marks the network as connected before notifying the engine, then
                    // reloads the account.
                    case Intent.ACTION_SCREEN_ON:
                        engine.setNetConn(true);
                        engine.screen_on();
                        Receiver.reloadAcc();
                        break;
                    case ACTION_CHECK_ANNOUNCEMENT:
                        CheckAnnounceManager.checkNewAnnounce();
                        // Re-arms the next announcement check with the fixed value 3600 passed
                        // straight to sendAlarm.
                        Receiver.sendAlarm(
                                AlarmReceiver.AlarmType.CHK_ANNOUNCE,
                                3600L);
                        break;
                    case ACTION_ROTATE_LOGS:
                        LogUtils.rotateLog();
                        // The delay to the next rotation comes from getIntervalUpTo(0, 0, 30), so
                        // rotation keeps rescheduling itself after each run.
                        long nextTime = DranoRelApp.getIntervalUpTo(0, 0, 30);
                        Receiver.sendAlarm(AlarmReceiver.AlarmType.LOGROTATE, nextTime);
                        break;
                    case ACTION_UPLOAD_LOGS:
                        // The upload runs synchronously on this worker thread; one toast is shown
                        // before it starts and a second reports the boolean result of
                        // uploadLogFiles.
                        DranoRelApp.showToast(super.getString(R.string.msg_uploading_file), Toast.LENGTH_LONG);
                        NotificationHandler.notifyServiceProgress(
                                this, getString(R.string.msg_uploading_file), -1, 0);
                        DranoRelApp.showToast(
                                super.getString(LogUtils.uploadLogFiles() ? R.string.msg_upload_file_success : R.string.msg_upload_file_failed),
                                                Toast.LENGTH_LONG);
                        break;
                }
            }
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Passing true also removes the service notification posted above.
                stopForeground(true);
            }
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Called by the system when the short-service time limit runs out; it logs the start id and
     * stops the service, as the platform expects after this callback.
     */
    @Override
    public void onTimeout(int startId) {
        LogUtils.put(null, "--------------- " + this.getClass().getSimpleName() + "[" + this.hashCode() + "] startId=" + startId);
        stopSelf();
    }

    /**
     * Can be called from any thread; it uses the application context and queues rotation on the
     * service's worker thread.
     */
    public static void sendRotateDebugLogIntent() {
        Context context = DranoRelApp.getInstance();
        Intent intent = new Intent(context, DranoRelIntentService.class);
        intent.setAction(ACTION_ROTATE_LOGS);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Queues the upload so the network work runs on the service's worker thread rather than the
     * caller's.
     */
    public static void sendUploadDebugLogsIntent() {
        Context context = DranoRelApp.getInstance();
        Intent intent = new Intent(context, DranoRelIntentService.class);
        intent.setAction(ACTION_UPLOAD_LOGS);
        ContextCompat.startForegroundService(context, intent);
    }

}
