/*
 * Schedules two AlarmManager timers from the app context. The back-to-top timer opens the standby
 * screen a configured number of seconds after it is set, unless settings mode, the screen saver or
 * a call is active. The same method cancels it, because setting and cancelling build the same
 * PendingIntent. The action-mode timer runs only in admission-timeclock reader mode. It sends a
 * broadcast to ReceptionBroadcastReceiver at the next configured hour and minute, and that
 * receiver calls setChangeActionModeTimer again, so each firing schedules the next one.
 */
package jp.raldatec.management;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.Calendar;

import jp.dranorel.CallUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.raldatec.admissiontimeclock.data.PreferAttendanceTime;
import jp.raldatec.admissiontimeclock.utils.AdmissionTimeclockUtils;
import jp.raldatec.preference.PreferenceUtils;
import jp.raldatec.ui.activity.StandbyScreenActivity;

public class ReceptionAlarmUtils {

    /**
     * Request codes for the two PendingIntents; set and cancel must use the same code for
     * AlarmManager to match an alarm set earlier.
     */
    private static final int REQCODE_BACK_TO_TOP = 0;
    private static final int REQCODE_AT_CHANGE_ACTION_MODE = 10;

    /**
     * back to top機能のタイマーをcancelする.
     */
    public static void cancelBackToTopTimer () {
        setBackToTopTimer(true);
    }
    
    /**
     * back to top機能（例：一定時間後に待受画面を自動的に再表示するなど）をするタイマーをセットする.
     */
    public static void setBackToTopTimer () {
        setBackToTopTimer(false);
    }

    /**
     * isCancel forces the cancel branch; without it the alarm is still cancelled instead of set
     * whenever any condition of the guard below fails.
     */
    private static void setBackToTopTimer (boolean isCancel) {
        final Context context = DranoRelApp.getInstance();

        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for this request code and intent
        // before a new one is created.
        PendingIntent pi = PendingIntent.getActivity(
                context, REQCODE_BACK_TO_TOP,
                StandbyScreenActivity.getStandbyScreenIntent(),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        LogUtils.put(null, "setBackTopTimer(): get mgr? " + (mgr != null));

        if (mgr != null) {
            // 開始から指定秒後にAlarmを発生させる
            int delay = PreferenceUtils.getBackToTopDelay();

            LogUtils.put(null, "set BackToTop Timer(after "
                    + delay + " sec. [isSettingMode? " + PreferenceUtils.isSettingsModeOn()
                    + ", useScreenSaver? " + PreferenceUtils.isUseScreenSaver()
                    + "(" + PreferenceUtils.getScreenSaverMode() + ")"
                    + "], callStat=" + CallConnectionManager.getMotCallUaState()
                    + ", isCancel? " + isCancel);

            // Example: with a delay of 30 and none of these states active, the alarm fires 30,000
            // ms from now by wall clock; a delay of 0 or less cancels instead. RTC does not wake a
            // sleeping device, and set may deliver late.
            if (!PreferenceUtils.isSettingsModeOn() && !PreferenceUtils.isUseScreenSaver() // 設定モードでもスクリーンセーバー使用中でもない場合
                    && !CallUtils.isOnCallState() // 通話中でない
                    && delay > 0 // タイマー時間は０またはマイナス値以外の場合
                    && !isCancel) // このタイマーをcancelしない
            {
                mgr.set(AlarmManager.RTC,
                        System.currentTimeMillis() + (delay * 1000),
                        pi);
            } else {
                mgr.cancel(pi);
            }
        }
    }

    /**
     * Arms the one-shot alarm for the next admission-timeclock action-mode change; in other reader
     * modes it returns without touching an alarm already set.
     */
    public static void setChangeActionModeTimer() {

        if (PreferenceUtils.FacilityReserve.getReaderMode() != PreferenceUtils.FacilityReserve.ReaderMode.ADMISSION_TIMECLOCK) {
            return;
        }

        PreferAttendanceTime nextChangeActionMode = AdmissionTimeclockUtils.getNextChangeActionTime();

        // With no next change time nothing is scheduled, and an earlier alarm is left as it is.
        if (nextChangeActionMode == null) return;

        Calendar preferredActionTime = Calendar.getInstance();
        long nowTime = preferredActionTime.getTimeInMillis();

        preferredActionTime.set(Calendar.HOUR_OF_DAY, nextChangeActionMode.getTriggerHour());
        preferredActionTime.set(Calendar.MINUTE, nextChangeActionMode.getTriggerMin());
        preferredActionTime.set(Calendar.SECOND, 0);
        preferredActionTime.set(Calendar.MILLISECOND, 0);

        // Example: at 18:30 with a trigger of 09:00 the time has passed, so the alarm moves to
        // 09:00 the next day; a 21:15 trigger stays today. A time exactly equal to now is not
        // moved.
        if (nowTime > preferredActionTime.getTimeInMillis()) {
            // 過ぎている場合は明日の時間に合わせる
            preferredActionTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        final Context context = DranoRelApp.getInstance();

        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for request code 10; the explicit
        // intent targets ReceptionBroadcastReceiver itself.
        PendingIntent pi = PendingIntent.getBroadcast(
                context, REQCODE_AT_CHANGE_ACTION_MODE,
                ReceptionBroadcastReceiver.getATChangePreferredActionModeIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (mgr != null) {
            // Cancelling first clears any alarm already set with this PendingIntent, so only the
            // new trigger time remains.
            mgr.cancel(pi);

            boolean canUseExactAlarm = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                canUseExactAlarm = mgr.canScheduleExactAlarms();
            }
            LogUtils.put(null, "set ChangeAction Timer(): "
                + preferredActionTime.getTime()
                + ", canUseExactAlarm? "
                + (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? "(SDK under " + Build.VERSION_CODES.S + ")" : canUseExactAlarm)
            );

            // On API 31 and later, without permission for exact alarms, the inexact
            // setAndAllowWhileIdle is used, so the mode change may arrive somewhat late; both
            // calls may fire during Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !mgr.canScheduleExactAlarms()) {
                mgr.setAndAllowWhileIdle(AlarmManager.RTC,
                        preferredActionTime.getTimeInMillis(),
                        pi);
            } else {
                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC,
                        preferredActionTime.getTimeInMillis(),
                        pi);
            }
        }
    }

}
