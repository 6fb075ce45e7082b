/*
 * Plays a repeating tone for the disconnect alert, either at once or later through a scheduled
 * alarm. startDisconnAlert reads a delay from settings: zero starts the tone through the single
 * shared instance, and any other value schedules a WIFI_DISCONNECT_ALERT alarm through Receiver.
 * stopDisconnAlert stops the running tone loop and also cancels any alarm still pending. The tone
 * plays on its own thread in RingtoneRunnable, which replays it once a second until its volatile
 * flag is cleared, then releases the ToneGenerator.
 */
package jp.dranorel.sipua.util;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;

import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.AlarmReceiver;
import jp.dranorel.sipua.ui.Receiver;

public class WifiDisconnectAlert {


    private static final String TAG = "WifiDisconnectAlert";
    /**
     * Created lazily by getInstance, so the static entry points and startAlert and stopAlert all
     * share the same runner.
     */
    private static WifiDisconnectAlert instance;
    private ConnectivityManager connectivityManager;
    /**
     * The loop most recently started, or null before the first startAlert; stopAlert and
     * startAlert both act on it.
     */
    private WifiDisconnectAlert.RingtoneRunnable runner;

    private WifiDisconnectAlert(){}

    public static WifiDisconnectAlert getInstance(){
        if(instance == null){
            instance = new WifiDisconnectAlert();
        }
        return instance;
    }

    public static void startDisconnAlert(){
        int delay = MotSettings.Brariro.getWifiDisconnAlertDelay();
        // A delay of 0 means the tone starts now; any other value is passed on as the alarm delay.
        if(delay == 0){
            getInstance().startAlert();
        } else {
            Receiver.sendAlarm(AlarmReceiver.AlarmType.WIFI_DISCONNECT_ALERT, delay);
        }
    }

    public static void stopDisconnAlert(){
        getInstance().stopAlert();
        // Both steps are needed, because a tone already sounding and a delayed start not yet fired
        // are separate states.
        AlarmReceiver.cancelAlarm(AlarmReceiver.AlarmType.WIFI_DISCONNECT_ALERT);
    }

    public void startAlert(){
        //既に鳴動中の場合は何もしない。
        if (runner != null){
            // A runner whose flag is still set is still looping, so a second start does not launch
            // a parallel tone; a stopped runner is dropped and replaced.
            if(runner.isContinue){
                return;
            } else {
                runner = null;
            }
        }
        runner = new WifiDisconnectAlert.RingtoneRunnable();
        // The sleep loop runs on a new thread so the caller is not blocked for as long as the
        // alert lasts.
        new Thread(runner).start();
    }

    private void stopAlert() {
        if (runner != null)
            runner.stop();
    }

    class RingtoneRunnable implements Runnable {

        /**
         * Volatile so that a write from stop() on another thread is seen by the loop in run().
         */
        private volatile boolean isContinue = true;

        @Override
        public void run() {
            try {
                String type =MotSettings.Brariro.getWifiDisconnRingtone();
                // System stream at volume 100, the top of ToneGenerator's 0–100 range.
                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
                try {
                switch (type){
                    case "CDMA_ALERT_NETWORK_LITE":
                        while(isContinue) {
                            toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE);
                            // The flag is checked once per pass, so after stop() the loop ends
                            // after the current one-second sleep.
                            Thread.sleep(1000);
                        }
                        break;
                    case "PROP_BEEP":
                        while(isContinue) {
                            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP);
                            Thread.sleep(1000);
                        }
                        break;
                    case "PROP_BEEP2":
                        while(isContinue) {
                            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP2);
                            Thread.sleep(1000);
                        }
                        break;
                    // Any other setting value, including one not listed, gets the same tone as
                    // PROP_BEEP2.
                    default:
                        while(isContinue) {
                            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP2);
                            Thread.sleep(1000);
                        }
                }
                } finally {
                    // The finally releases the generator whether the loop ends through the flag or
                    // through an interrupt.
                    toneGen.release();
                }
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the loop; the trace is printed and the thread
                // exits.
                e.printStackTrace();
            }
        }

        void stop(){
            // This only clears the flag and does not interrupt the thread, so the last tone can
            // still start before the loop notices.
            isContinue = false;
        }

    }

}
