/*
 * Turns each alarm broadcast into its work. The "alarmType" extra is read as an AlarmType ordinal,
 * and the matching case does one of three things: it starts DranoRelIntentService with an engine
 * action, it asks another service to start, or it starts the Wi-Fi disconnect alert.
 * Receiver.sendAlarm schedules these alarms, and cancelAlarm goes through that same call with a
 * time of 0.
 */
package jp.dranorel.sipua.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import jp.alrinor.service.AlriNorIntentService;
import jp.dranorel.DranoRelIntentService;
import jp.dranorel.LogUtils;
import jp.dranorel.sipua.util.WifiDisconnectAlert;
import jp.renvenor.service.AttendanceIntentService;

/**
 * Receives the alarms that Receiver.sendAlarm sets (extra "alarmType" = AlarmType ordinal) and
 * starts the work of each type.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The ordinal, not the name, travels in the intent, so reordering or inserting constants
     * changes what an already scheduled alarm runs; for example, a pending KEEP_ALIVE (ordinal 3)
     * would run whatever constant sits at 3 afterwards.
     */
    public enum AlarmType {
        EXPIRE,
        SUBSCRIBE,
        OPTIONS,
        KEEP_ALIVE,
        KEEP_ALIVE_INCALL,
        WAKEUP,
        CHK_ANNOUNCE,
        LOGROTATE,
        SYNC_SHARED_CONTACT,
        PUNCHIN_NOTICE,
        WIFI_DISCONNECT_ALERT;
    }

    /**
     * Cancels a pending alarm of the type: sendAlarm with 0 only cancels.
     */
    public static void cancelAlarm(AlarmType type) {
        Receiver.sendAlarm(type, 0L);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1 and fails the range check below, as does an ordinal past the
        // last constant (10, WIFI_DISCONNECT_ALERT), so such broadcasts are dropped without
        // logging.
        int ordinal = intent.getIntExtra("alarmType", -1);
        AlarmType[] types = AlarmType.values();
        if (ordinal < 0 || ordinal >= types.length) {
            return;
        }
        AlarmType type = types[ordinal];
        LogUtils.put("SIP", "AlarmReceiver: " + type);
        switch (type) {
            case EXPIRE:
                startEngineService(context, DranoRelIntentService.ACTION_EXPIRE);
                break;
            case SUBSCRIBE:
                startEngineService(context, DranoRelIntentService.ACTION_SUBSCRIBE);
                break;
            case OPTIONS:
                startEngineService(context, DranoRelIntentService.ACTION_OPTIONS);
                break;
            case KEEP_ALIVE:
                startEngineService(context, DranoRelIntentService.ACTION_KEEP_ALIVE);
                break;
            case KEEP_ALIVE_INCALL:
                startEngineService(context, DranoRelIntentService.ACTION_KEEP_ALIVE_INCALL);
                break;
            case WAKEUP:
                // Doze wake-up while the screen is off: refresh the registration.
                startEngineService(context, DranoRelIntentService.ACTION_EXPIRE);
                break;
            case CHK_ANNOUNCE:
                startEngineService(context, DranoRelIntentService.ACTION_CHECK_ANNOUNCEMENT);
                break;
            case LOGROTATE:
                DranoRelIntentService.sendRotateDebugLogIntent();
                break;
            case SYNC_SHARED_CONTACT:
                AlriNorIntentService.startSyncSharedContacts();
                break;
            case PUNCHIN_NOTICE: {
                Intent serviceIntent = new Intent(context, AttendanceIntentService.class);
                serviceIntent.setAction(AttendanceIntentService.ACTION_PUNCHIN_NOTICE);
                ContextCompat.startForegroundService(context, serviceIntent);
                break;
            }
            case WIFI_DISCONNECT_ALERT:
                WifiDisconnectAlert.getInstance().startAlert();
                break;
        }
    }

    /**
     * ContextCompat starts a foreground service on Android O and later and a plain service before,
     * so the engine actions can be delivered while the app is in the background.
     */
    private static void startEngineService(Context context, String action) {
        Intent serviceIntent = new Intent(context, DranoRelIntentService.class);
        serviceIntent.setAction(action);
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
