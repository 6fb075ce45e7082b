/*
 * Schedules or clears the alarm that brings the standby screen back after an idle delay. Each call
 * of setBackToTopTimer looks again at settings mode, screen saver use, the call state and the
 * delay, then either arms the alarm or cancels it.
 */
package jp.raldatec.management;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import jp.dranorel.CallUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.raldatec.preference.PreferenceUtils;
import jp.raldatec.ui.activity.StandbyScreenActivity;

/**
 * アラーム制御に関するメソッドを集めたユーティリティクラス.
 */
public class AlarmReceiver {
    /**
     * The set and cancel paths use the same request code, so a later call rebuilds the same
     * PendingIntent and can replace or cancel the alarm armed earlier.
     */
    private static final int REQCODE_BACK_TO_TOP = 0;

    public static void setBackToTopTimer() {
        Context context = DranoRelApp.getInstance();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, REQCODE_BACK_TO_TOP, StandbyScreenActivity.getStandbyScreenIntent(),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        LogUtils.put(null, "setBackTopTimer(): get mgr? " + (mgr != null));
        if (mgr != null) {
            int backDelay = PreferenceUtils.getBackToTopDelay();
            LogUtils.put(null, "set BackToTop Timer(after " + backDelay + " sec. " +
                    "[isSettingMode? " + PreferenceUtils.isSettingsModeOn() +
                    ", useScreenSaver? " + PreferenceUtils.isUseScreenSaver() +
                    "], callStat=" + CallConnectionManager.getMotCallUaState());
            // The alarm is armed only outside settings mode, without a screen saver, with no call
            // in progress and with a positive delay, so a delay of zero or less turns the return
            // off.
            if (!PreferenceUtils.isSettingsModeOn() && !PreferenceUtils.isUseScreenSaver() &&
                !CallUtils.isOnCallState() && backDelay > 0) {
                // This is an absolute wall-clock time. For example, a backDelay of 30 fires 30,000
                // ms from now.
                long delayMillis = System.currentTimeMillis() + (backDelay * 1000);
                mgr.set(AlarmManager.RTC,
                        delayMillis, pendingIntent);
            } else {
                // 待受に戻す条件を満たさない場合はアラームを解除
                mgr.cancel(pendingIntent);
            }
        }
    }

}
