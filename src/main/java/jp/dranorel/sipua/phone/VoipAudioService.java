/*
 * Keeps the audio media of one SIP call running inside an Android foreground service and watches
 * its packet loss. Callers reach it through the binder's launchAudioMedia and closeAudioMedia,
 * which check that the UserAgent matches the one the service holds, or through start intents
 * carrying the open or close action. Opening switches the service to a call notification, picks a
 * codec, builds and starts the media, then starts a main-thread handler that polls packet loss
 * every 2 seconds. That poll warns about poor quality or hangs up after long silence. Closing
 * stops the poll, stops the media (on some phone types on a separate thread watched by a timer)
 * and leaves the foreground state, while lock serializes creating and releasing the media.
 */
package jp.dranorel.sipua.phone;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.codecs.Codecs;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.media.JAudioLauncherWebrtc;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.Receiver;

import org.dratevan.sip.message.SipResponses;

/**
 * Bound and started service; the live instance is published in sInstance so the static accessors
 * below can reach its state.
 */
public class VoipAudioService extends Service {
    /**
     * Monitor for creating, starting and releasing audio_app and for handing off mStopMediaTask;
     * Java monitors are reentrant, so hangupCall can reach closeAudioMedia while this is held.
     */
    private final Object lock = new Object();
    /**
     * Media of the current call; set by launchAudioMedia and detached or nulled by the close
     * paths.
     */
    private JAudioLauncherWebrtc audio_app = null;
    /**
     * UserAgent whose call owns the media; the binder refuses requests for any other UserAgent
     * while this is set, and the close paths reset it to null.
     */
    private UserAgent mCurrentUa = null;

    private final IBinder binder = new VoipAudioServiceBinder();
    /**
     * Partial wake lock created in onCreate and held only for the length of each onStartCommand.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Thread running stopMedia on the threaded close path; null when no such stop is registered.
     */
    private Thread mStopMediaTask = null;
    /**
     * Set in onCreate, cleared in onDestroy only if it still points at this instance.
     */
    private static VoipAudioService sInstance = null;

    /**
     * Intent action and extras read by onStartCommand; missing extras fall back to 0, null or
     * false.
     */
    private static final String ACTION_OPEN_AUDIO = "openAudio";
    private static final String EXTRA_LOCAL_AUDIO_PORT = "localAudioPort";
    private static final String EXTRA_REMOTE_MEDIA_ADDR = "remoteMediaAddr";
    private static final String EXTRA_REMOTE_AUDIO_PORT = "remoteAudioPort";
    private static final String EXTRA_DIRECTION = "direction";
    private static final String EXTRA_AUDIO_SAMPLE_SIZE = "audioSampleSize";
    private static final String EXTRA_DTMF_PT = "dtmfPt";
    private static final String ACTION_CLOSE_AUDIO = "closeAudio";
    private static final String EXTRA_PLAY_BUSYTONE = "playBusyTone";

    private static VoipAudioService getInstance() {
        return sInstance;
    }

    /**
     * These static accessors return null or false when no service instance exists, so callers need
     * not check that the service is running.
     */
    public static UserAgent getCurrentUa() {
        return (getInstance() != null) ? getInstance().mCurrentUa : null;
    }
    /**
     * The value is dropped while no instance exists.
     */
    public static void setCurrentUa(UserAgent ua) {
        if (getInstance() != null) {
            getInstance().mCurrentUa = ua;
        }
    }
    public static JAudioLauncherWebrtc getAudioMedia() {
        return getInstance() != null ? getInstance().audio_app : null;
    }

    public static boolean isPacketLossRinging() {
        return (getInstance() != null) ? getInstance().mIsPacketLossRinging : false;
    }

    /**
     * Binder handed to bound clients; it wraps the private launch and close methods with a check
     * that the caller's UserAgent is the one in use.
     */
    public class VoipAudioServiceBinder extends Binder {
        private VoipAudioService getService() {
            return VoipAudioService.this;
        }

        /**
         * These go through the static accessors, and so through sInstance, not directly through
         * this binder's outer instance.
         */
        private void setCurrentUa(UserAgent ua) {
            getService().setCurrentUa(ua);
        }

        private UserAgent getCurrentUa() {
            return getService().getCurrentUa();
        }
        
        /**
         * Rejects a null UA, a UA other than the current one, or one for which statusIs(0) is
         * true. Example: with UA A current, a request for UA B returns false without touching the
         * media; a repeat request for A reaches launchAudioMedia, which then only stops the
         * ringback tone.
         */
        public boolean launchAudioMedia(UserAgent ua, int localAudioPort, String remoteMediaAddr, int remoteAudioPort,
                                        int direction, int audioSampleSize, int dtmfPt) {
            if (ua == null || (getCurrentUa() != null && !getCurrentUa().equals(ua)) || ua.statusIs(0) ) {
                return false;
            }
            // The UA is recorded before launching, so the codec lookup and any hangup inside
            // launchAudioMedia act on it.
            setCurrentUa(ua);
            return getService().launchAudioMedia(localAudioPort, remoteMediaAddr, remoteAudioPort,
                                                 direction, audioSampleSize, dtmfPt);
        }

        /**
         * Close requests from a UA that does not own the media, or when no UA is recorded, are
         * ignored.
         */
        public void closeAudioMedia(UserAgent ua, boolean playBusyTone) {
            if (getCurrentUa() == null || !getCurrentUa().equals(ua)) {
                return;
            }
            getService().closeAudioMedia(playBusyTone);
        }
    }

    /**
     * Poll settings: one check every 2000 ms, a warning once loss above 0.13 persists past 3
     * readings, and a hang-up after 15 silent readings, 15 × 2000 ms = 30 s.
     */
    private static final int MSG_CHECK_PACKETLOSS = 0;
    private static final float PACKETLOSS_THRESHOLD = 0.13f;
    private static final int CHECK_INTERVAL = 2000;
    private static final int CONTINUOUS_COUNT = 3;
    private static final int SILENT_TIMER_COUNT = 15;
    /**
     * Copied from the settings on each successful launch; they gate the warning tone and the
     * on-screen quality text and toast.
     */
    private boolean isRingWarning;
    private boolean isShowText;
    /**
     * Consecutive readings counted by the poll: silent (loss of 1.0 or more), above the threshold,
     * and at or below it.
     */
    private int silentCnt = 0;
    private int errCnt = 0;
    private int normalCnt = 0;
    /**
     * Runs on the main thread; each MSG_CHECK_PACKETLOSS reads the loss once and re-posts itself,
     * so after startCheckPacketLoss clears the queue a single chain of checks runs.
     */
    private Handler mCallQualltyHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_PACKETLOSS) {
                if (audio_app != null) {
                    float packetLoss = audio_app.getPacketLoss();
                    // A negative loss is treated as no reading and leaves all counters unchanged,
                    // but the poll still re-arms below.
                    if (packetLoss >= 0f) {
                        if (isShowText) {
                            LocalBroadcastReceiver.sendVoipPacketLossedIntent(packetLoss);
                        }
                        // Only states 3, 6 and 7 are tracked; any other state resets all three
                        // counters.
                        int state = CallConnectionManager.getUaState(mCurrentUa);
                        switch (state) {
                            case 3:
                            case 6:
                            case 7: {
                                // Full loss counts as silence; any reading below 1.0 resets the
                                // silence count.
                                if (packetLoss >= 1.0f) {
                                    // 長時間に渡り無音の場合は応答なし
                                    silentCnt ++;
                                    // On the 15th consecutive silent reading the log reports 15 ×
                                    // 2000 / 1000 = 30 seconds.
                                    if (silentCnt >= SILENT_TIMER_COUNT) {
                                        LogUtils.put("SIP", "Silent state lasted " + silentCnt * CHECK_INTERVAL/1000
                                                           + " seconds... HangUp! (stat=" + state + ")");
                                        // In state 6 the hold is toggled instead of hanging up,
                                        // and silentCnt is not reset here.
                                        if (state == 6) {
                                            CallUtils.toggleHold(mCurrentUa);
                                        } else {
                                            // hangupCall also clears mCurrentUa and closes the
                                            // media.
                                            hangupCall();
                                            if (Receiver.listener_incall instanceof Activity) {
                                                Activity activity = (Activity)Receiver.listener_incall;
                                                if (activity.isFinishing() == false) {
                                                    // hangup callback が来ない場合は自動で終了させる
                                                    LogUtils.put("SIP", ".. close listener_incall(" + Receiver.listener_incall.getClass().getSimpleName() + ")");
                                                    activity.finish();
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    silentCnt = 0;
                                }

                                // 状態3の場合のみ、劣化時に警告を出す
                                if (state == 3) {
                                    // Example: readings 0.2, 0.2, 0.2 raise errCnt to 3; a fourth
                                    // 0.2 shows the toast and starts the tone, and the toast
                                    // repeats on each further bad reading. Any reading at or below
                                    // 0.13 sets errCnt back to 0.
                                    if (packetLoss > PACKETLOSS_THRESHOLD) {
                                        normalCnt = 0;
                                        if (errCnt < CONTINUOUS_COUNT) {
                                            errCnt ++;
                                        } else {
                                            if (isRingWarning || isShowText) {
                                                DranoRelApp.showCustomToast(R.string.msg_low_call_quality, 0);
                                            }
                                            if (isRingWarning && !mIsPacketLossRinging) {
                                                startWarningTone();
                                            }
                                        }
                                    } else {
                                        // In the same way, the tone stops on the fourth
                                        // consecutive reading at or below 0.13.
                                        errCnt = 0;
                                        if (normalCnt < CONTINUOUS_COUNT) {
                                            normalCnt ++;
                                        } else {
                                            if (mIsPacketLossRinging) {
                                                stopWarningTone();
                                            }
                                        }
                                    }
                                }
                            } break;
                            default: {
                                silentCnt = normalCnt = errCnt = 0;
                            } break;
                        }
                    }
                }
                // Re-arms the next check after CHECK_INTERVAL unless the UA has gone idle.
                if (!CallConnectionManager.isUaState(mCurrentUa, UserAgent.UA_STATE_IDLE)) {
                    sendEmptyMessageDelayed(MSG_CHECK_PACKETLOSS, CHECK_INTERVAL);
                }
            }
        }
    };

    /**
     * True while the warning tone has been requested; it keeps the tone from being started again
     * on every bad reading.
     */
    private boolean mIsPacketLossRinging = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so the static accessors work as soon as the service exists.
        sInstance = this;
        PowerManager pm = (PowerManager)DranoRelApp.getInstance().getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GlobalParam.APP_NAME + ":" + this.getClass().getSimpleName());
        
        // Enters the foreground with the service notification at once; launchAudioMedia later
        // posts the call notification.
        startForeground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Media is released while sInstance still points here, before the foreground state and
        // wake lock are dropped.
        closeAudioMedia(false);
        // A newer instance may already have replaced sInstance, so it is cleared only if it is
        // this one.
        if (sInstance == this) {
            sInstance = null;
        }
        stopForeground();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = null;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        LogUtils.put("SIP", ">>>>>>>>>>>>>> VoipAudioService onStartCommand: " + intent);
        // サービス開始時にまず呼び出されるメソッド
        startForeground();
        try {
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
            // A null intent gives no action and ends in START_NOT_STICKY.
            String action = ((intent != null) ? intent.getAction() : null);
            // Intents are acted on only while a UA is already set, since launch and close work on
            // mCurrentUa.
            if (!TextUtils.isEmpty(action) && mCurrentUa != null) {
                switch (action) {
                    case ACTION_OPEN_AUDIO: {
                        boolean success = launchAudioMedia(
                                intent.getIntExtra(EXTRA_LOCAL_AUDIO_PORT, 0),
                                intent.getStringExtra(EXTRA_REMOTE_MEDIA_ADDR),
                                intent.getIntExtra(EXTRA_REMOTE_AUDIO_PORT, 0),
                                intent.getIntExtra(EXTRA_DIRECTION, 0),
                                intent.getIntExtra(EXTRA_AUDIO_SAMPLE_SIZE, 0),
                                intent.getIntExtra(EXTRA_DTMF_PT, 0));
                        // A failed launch asks the system not to restart the service for this
                        // intent.
                        if (!success) {
                            return START_NOT_STICKY;
                        }
                    } break;
                    case ACTION_CLOSE_AUDIO: {
                        closeAudioMedia(intent.getBooleanExtra(EXTRA_PLAY_BUSYTONE, false));
                    } break;
                }
                // Any non-empty action, including an unknown one, asks the system to redeliver the
                // intent if the process is killed.
                return START_REDELIVER_INTENT;
            }
        } finally {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        return START_NOT_STICKY;
    }

    private void startForeground() {
        // Below API 26 the service does not enter the foreground; from API 34 the microphone
        // foreground type is declared.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationCompat.Builder b = new NotificationCompat.Builder(this,
                    NotificationHandler.ChannelType.SERVICE.getChannelId());
            b.setSmallIcon(R.drawable.icon_service_progress);
            // The notification id is the enum ordinal, so the service and call notifications use
            // different ids.
            final int fgId = NotificationHandler.NotificationType.SERVICE.ordinal();
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(fgId, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(fgId, b.build());
            }
        }
    }

    private void stopForeground() {
        if (Build.VERSION.SDK_INT >= 26) {
            // true also removes the notification.
            stopForeground(true);
        }
    }

    @Override
    public void onTimeout(int startId) {
        // System callback when the foreground time limit is reached; stopSelf leads to onDestroy,
        // which closes the media.
        LogUtils.put(null, "--------------- " + this.getClass().getSimpleName() + "[" + hashCode() + "] startId=" + startId);
        stopSelf();
    }

    private void hangupCall() {
        // -1 means a plain hangup with no SIP error code.
        hangupCall(-1);
    }
    private void hangupCall(int errorCode) {
        if (mCurrentUa != null) {
            // Codes such as 415 and 480 are sent with the reason phrase from SipResponses.
            if (errorCode < 0) {
                mCurrentUa.hangup();
            } else {
                mCurrentUa.hangup(errorCode, SipResponses.reasonOf(errorCode));
            }
            mCurrentUa = null;
        }
        // Runs even when no UA is set, so the media is closed in every case.
        closeAudioMedia(false);
    }

    private boolean launchAudioMedia(int localAudioPort, String remoteMediaAddr, int remoteAudioPort,
                                     int direction, int audioSampleSize, int dtmfPt) {
        // A second launch while media runs is treated as success and only stops the ringback tone.
        if (audio_app != null) {
            // already started
            LogUtils.put("SIP", "media application is already running.");
            CallControlService.sendStopRingBackToneIntent();
            return true;
        }
        // Switches the foreground notification to the call channel and updates its progress before
        // the media starts.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationCompat.Builder b = new NotificationCompat.Builder(DranoRelApp.getInstance(),
                    NotificationHandler.ChannelType.CALL.getChannelId());
            b.setSmallIcon(R.drawable.icon_service_progress);
            final int fgId = NotificationHandler.NotificationType.CALL.ordinal();
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(fgId, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(fgId, b.build());
            }
            NotificationHandler.updateCallProgressNotification(getCurrentUa());
        }
        boolean result = true;
        Codecs.Map codecMap = null;
        try {
            // Exceptions from the lookup are logged and handled like a missing codec.
            codecMap = Codecs.getCodec(mCurrentUa);
        } catch (java.lang.Exception ex) {
            LogUtils.put("SIP", "get Codecs.Map error: " + ex);
        }
        if (codecMap == null || codecMap.codec == null) {
            LogUtils.put("SIP", "---- no Codec: hangupCall(415)");
            // コーデックがどちらもない場合は、415で終話
            Receiver.setCallEndReason(Receiver.CallEndState.NO_CODEC);
            hangupCall(415);
            result = false;
        } else {
            // Construction and start happen under the lock, so a close from another thread waits
            // until startMedia has returned.
            synchronized (lock) {
                if (audio_app == null) {
                    if (GlobalParam.isPhoneType(1304)) {
                        // 対象機種では、音声が出力される前にノイズが発生するため、ダミーの0を出力させる
                        byte[] BUFF = {0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0};
                        // 24 bytes of 8-bit mono at 16000 Hz is 1.5 ms of silence; the track is
                        // released right after writing.
                        AudioTrack audioTrack = new AudioTrack(
                                AudioManager.STREAM_VOICE_CALL,
                                16000,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_8BIT,
                                1024,
                                AudioTrack.MODE_STREAM);
                        audioTrack.play();
                        audioTrack.write(BUFF, 0, BUFF.length);
                        audioTrack.stop();
                        audioTrack.release();
                    }
                    // Sample rate and frame size come from the codec picked for the UA, the other
                    // values from the caller.
                    audio_app = new JAudioLauncherWebrtc(localAudioPort, remoteMediaAddr, remoteAudioPort,
                                                         direction, codecMap.codec.samp_rate(), audioSampleSize,
                                                         codecMap.codec.frame_size(), codecMap, dtmfPt);
                }
                // A false result hangs up with 480, and that hangup runs closeAudioMedia
                // reentrantly under the same lock.
                result = audio_app.startMedia();
                if (!result) {
                    LogUtils.put("SIP", "------ startMedia() failed: hangupCall(480)");
                    Receiver.setCallEndReason(Receiver.CallEndState.MEDIA_FAILED);
                    hangupCall(480);
                }
            }
            if (result) {
                // Settings are read once per call, so changes during a call take effect on the
                // next launch.
                isRingWarning = MotSettings.Phone.isRingCallQualityWarning();
                isShowText = MotSettings.Phone.isShowCallQuality();
                Connection conn = CallConnectionManager.getCallConn(mCurrentUa);
                // Incoming calls wait 1200 ms before the first check, others check at once; the
                // counters start from zero.
                startCheckPacketLoss((conn != null && conn.isIncoming()) ? 1200 : 0);
            }
        }
        // On any failure the service leaves the foreground state.
        if (!result) {
            stopForeground();
        }
        return result;
    }

    private void closeAudioMedia(final boolean playBusyTone) {
        // Pending quality checks are removed before the media is touched.
        stopCheckPacketLoss();
        synchronized (lock) {
            // With no media only the UA is cleared; the foreground state is still dropped below.
            if (audio_app == null) {
                mCurrentUa = null;
            } else {
                if (GlobalParam.isPhoneType(2106)) {
                    // startMedia完了前にキャンセルを設定しておく
                    audio_app.cancelStartMedia();
                }
                AudioManager audioManager= (AudioManager) DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
                // Speaker state is read before stopping and passed on to the busy tone request.
                final boolean isSpeakerOn = audioManager.isSpeakerphoneOn();

                // On these phone types the media and UserAgent are detached under the lock and
                // stopMedia runs on its own thread. A timer fires after CHECK_INTERVAL (2 s) and,
                // if the thread is still alive, interrupts it, plays the busy tone and clears the
                // stop thread field itself.
                if (GlobalParam.isPhoneType(1606) || GlobalParam.isPhoneType(2106)) {
                    // スレッドでstopMediaを動作させる
                    if (mStopMediaTask == null) {
                        // Detached under the lock, so a new launch can create fresh media while
                        // the old one is still stopping.
                        final JAudioLauncherWebrtc media = audio_app;
                        audio_app = null;
                        mCurrentUa = null;
                        mStopMediaTask = new Thread() {
                            public void run() {
                                stopMedia(media, playBusyTone, isSpeakerOn);
                                synchronized (lock) {
                                    // Cleared only if this thread is still the registered one,
                                    // since the timer may have cleared it already.
                                    if (mStopMediaTask == this) {
                                        mStopMediaTask = null;
                                    }
                                }
                            }
                        };
                        final Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                // Cancelling first makes the timer one-shot and lets its thread
                                // end.
                                timer.cancel();
                                if (mStopMediaTask != null && mStopMediaTask.isAlive()) {
                                    // スレッドが動作しているので、停止する
                                    mStopMediaTask.interrupt();

                                    // Checked again after the interrupt; if the thread still runs,
                                    // the user is told the stop failed.
                                    if (mStopMediaTask != null && mStopMediaTask.isAlive()) {
                                        // 停止できなかった旨を通知する
                                        DranoRelApp.showToast(DranoRelApp.getInstance().getString(R.string.msg_stop_media_failed, SILENT_TIMER_COUNT), Toast.LENGTH_LONG);
                                    }
                                    if (playBusyTone) {
                                        CallControlService.sendStartBusyToneIntent(isSpeakerOn);
                                    }
                                    // 終了時の処理
                                    synchronized (lock) {
                                        mStopMediaTask = null;
                                    }
                                }
                            }
                        };
                        mStopMediaTask.start();
                        timer.schedule(task, CHECK_INTERVAL);
                    }
                } else {
                    // Other phone types stop the media synchronously while holding the lock.
                    closeMediaProcess(playBusyTone, isSpeakerOn);
                }
            }
        }
        // Runs on every close, even when nothing was open.
        stopForeground();
    }

    /**
     * Runs inside the lock.
     */
    private void closeMediaProcess(final boolean playBusyTone, final boolean isSpeakerOn) {
        // stopMedia accepts a null media, so the busy tone can still be requested when nothing was
        // running.
        stopMedia(audio_app, playBusyTone, isSpeakerOn);
        if (audio_app != null) {
            audio_app = null;
            mStopMediaTask = null;
        }
        mCurrentUa = null;
    }

    /**
     * Stops the media, when there is one, then plays the busy tone when asked.
     */
    private static void stopMedia(JAudioLauncherWebrtc media, boolean playBusyTone, boolean isSpeakerOn) {
        // On the threaded path this runs on the stop thread, which the timer interrupts if it is
        // still alive after 2000 ms.
        if (media != null) {
            LogUtils.put("BT", "------ stopMedia()");
            media.stopMedia();
            LogUtils.put("BT", "------ stopMedia() DONE. media=" + media);
        }
        if(playBusyTone) {
            CallControlService.sendStartBusyToneIntent(isSpeakerOn);
        }
    }

    private void startCheckPacketLoss(int initialDelay) {
        // Resets the tone flag and all counters so each call's checks start from zero.
        mIsPacketLossRinging = false;
        errCnt = normalCnt = silentCnt = 0;
        if (mCallQualltyHandler != null) {
            mCallQualltyHandler.removeMessages(MSG_CHECK_PACKETLOSS);
            // No check is posted when the UA is already idle.
            if (!CallConnectionManager.isUaState(mCurrentUa, UserAgent.UA_STATE_IDLE)) {
                mCallQualltyHandler.sendEmptyMessageDelayed(MSG_CHECK_PACKETLOSS, initialDelay); 
            }
        }
    }

    private void stopCheckPacketLoss() {
        if (mCallQualltyHandler != null) {
            mCallQualltyHandler.removeMessages(MSG_CHECK_PACKETLOSS);
        }
    }

    /**
     * Both tone helpers do nothing while the ring-warning setting is off, leaving
     * mIsPacketLossRinging unchanged.
     */
    private void startWarningTone() {
        if (isRingWarning) {
            mIsPacketLossRinging = true;
            CallControlService.sendStartWarningToneIntent();
        }
    }

    private void stopWarningTone() {
        if (isRingWarning) {
            mIsPacketLossRinging = false;
            CallControlService.sendStopWarningToneIntent();
        }
    }
}
