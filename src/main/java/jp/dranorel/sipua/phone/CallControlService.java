/*
 * Runs ringer, tone and incoming-call accept/reject commands on the IntentService worker thread,
 * so commands are handled one at a time in arrival order. The static send and get helpers build an
 * explicit intent with an action and extras, and the send helpers start it with
 * startForegroundService. onHandleIntent first enters the foreground, then holds a wake lock while
 * it logs the request and dispatches on the action and the tone type. The ringtone, vibrator and
 * tone players live in static fields, each family guarded by its own lock, so a stop command in a
 * later intent can halt what an earlier intent started.
 */
package jp.dranorel.sipua.phone;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.Serializable;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.management.ReceiverJobService;
import jp.dranorel.media.RingbackPlayer;
import jp.dranorel.media.RingbackPlayer.Tone;
import jp.dranorel.media.RingtonePlayer;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.MotSettings.Phone.AccountType;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.ui.Receiver;
import jp.weltenex.TransceiverUtils;

public class CallControlService extends IntentService {

    /**
     * Accept and reject take the call-handling branch of onHandleIntent. Every other action falls
     * to the tone branch, where only "startRingtone" means start and any other value means stop.
     */
    private static final String ACTION_START_RINGTONE = "startRingtone";
    private static final String ACTION_STOP_RINGTONE = "stopRingtone";
    private static final String ACTION_ACCEPT_CALL = "acceptCall";
    private static final String ACTION_REJECT_CALL = "rejectCall";

    /**
     * The tone type is a serializable Tone value. When it is absent, the intent controls the plain
     * incoming ringtone given by the URI extra.
     */
    private static final String EXTRA_TONE_TYPE = "toneType";
    private static final String EXTRA_RINGTONE_URI = "ringtone";
    private static final String EXTRA_IS_SPEAKER_ON = "isSpeakerOn";
    private static final String EXTRA_ACCOUNT_TYPE = "accType";

    private static final String EXTRA_CALL_TYPE = "callType";

    /**
     * Each tone family has its own lock, so stopping one family never waits on another.
     * sIncomingLock guards sRingtone and sRingerThread.
     */
    private static final Object sIncomingLock = new Object();
    private static final Object sRbtLock = new Object();
    private static final Object sBusyToneLock = new Object();
    private static final Object sPstnLock = new Object();
    private static final Object sWarningLock = new Object();

    /**
     * These fields are static so that playback started while handling one intent can still be
     * reached from a later intent or a new service instance.
     */
    private static Ringtone sRingtone;
    private static RingtonePlayer sRingerThread;
    private static Vibrator sVibrator;
    private static RingbackPlayer sRbtRingerThread;
    private static RingbackPlayer sBtRingerThread;
    private static RingbackPlayer sPstnRingerThread;
    private static RingbackPlayer sWarnRingerThread;
    /**
     * Set under sBusyToneLock by startBusyTone and cleared by stopBusyTone. The public setter and
     * getter change and read it without any lock.
     */
    private static boolean sIsBusyToneStarting;

    /**
     * Assigned in the constructor. The static start and stop helpers are reached only from
     * onHandleIntent, which runs after construction.
     */
    private static AudioManager sAudioManager;

    /**
     * Partial wake lock that keeps the CPU running while one intent is handled. It is acquired and
     * released inside onHandleIntent.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Waveform: 0 ms delay, 1000 ms on, 1000 ms off. The repeat index 1 loops from the "on" entry,
     * so the vibration lasts until cancel() is called in stopRinger.
     */
    static final long[] vibratePattern = {0, 1000, 1000};

    /**
     * System services come from the application instance because the service's own base context is
     * not yet attached while the constructor runs.
     */
    public CallControlService() {
        super(CallControlService.class.getSimpleName());
        final DranoRelApp app = DranoRelApp.getInstance();
        PowerManager pm = (PowerManager) app.getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                GlobalParam.APP_NAME + ":" + getClass().getSimpleName());
        sVibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        sAudioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service started with startForegroundService on Android O and later must call
        // startForeground soon after, or the system stops it. On Android 14 and later the
        // short-service type is declared, and its time limit ends in onTimeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this,
                                     NotificationHandler.ChannelType.SERVICE.getChannelId())
                    .setSmallIcon(R.drawable.icon_service_progress)
                    .build();
            int id = NotificationHandler.NotificationType.SERVICE.ordinal();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE;
                startForeground(id, notification, type);
            } else {
                startForeground(id, notification);
            }
        }
        // The finally block leaves the foreground, removing the notification, and releases the
        // wake lock. It does this on every exit, including the early returns in the push-call
        // path.
        try {
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
            final String action = intent.getAction();
            final StringBuilder debugLog = new StringBuilder();
            debugLog.append("CallControlService: action=" + action);

            if (ACTION_ACCEPT_CALL.equals(action) || ACTION_REJECT_CALL.equals(action)) {
                debugLog.append(", Current pickupNum=")
                        .append(PushCallManager.getCurrentPickupNum());
            } else {
                final Serializable toneType = intent.getSerializableExtra(EXTRA_TONE_TYPE);
                if (toneType != null) {
                    debugLog.append(", toneType= " + toneType);
                }
                final String ringtoneUri = intent.getStringExtra(EXTRA_RINGTONE_URI);
                if (!TextUtils.isEmpty(ringtoneUri)) {
                    debugLog.append(", RingTone url=" + ringtoneUri);
                }
            }
            LogUtils.put("SIP", debugLog.toString());

            switch (action) {

                case ACTION_ACCEPT_CALL:
                case ACTION_REJECT_CALL:
                    //着発信音停止
                    stopRinger();
                    final Receiver.CallType type =
                            (Receiver.CallType) intent.getSerializableExtra(EXTRA_CALL_TYPE);
                    Bundle info = intent.getExtras();
                    final SipdroidEngine engine = Receiver.engine();
                    // Choosing the user agent. If no push UA is found for the extras, or it is not
                    // in the incoming state, the last used UA is handled as an ordinary SIP call.
                    // If the push UA is incoming and idle, it is a push call. If it is incoming
                    // but not idle, currentUA becomes null and nothing below runs, not even the
                    // notification cancel. Example: a non-null UA that is incoming and in
                    // UA_STATE_IDLE gives isPushCall true and currentUA equal to receivedUA.
                    final UserAgent receivedUA = engine.getPushCallUa(info);
                    boolean isPushCall = false;
                    UserAgent currentUA = receivedUA;
                    if (receivedUA == null || !PushCallManager.isIncomingState(receivedUA)) {
                        currentUA = CallConnectionManager.getLastUseUa();
                    } else if (CallConnectionManager.isUaState(receivedUA, UserAgent.UA_STATE_IDLE)) {
                        isPushCall = true;
                    } else {
                        currentUA = null;
                    }

                    // The same builder is reused for a second, more detailed log line.
                    debugLog.setLength(0);
                    debugLog.append("..... [").append(action).append("(callType=")
                            .append(type).append(")] callState=")
                            .append(CallConnectionManager.getMotCallUaState()).append(" / ")
                            .append(CallConnectionManager.getTransceiverUaState())
                            .append(", receivedUA=")
                            .append(currentUA == null ? "NULL" : currentUA.getUaProfile().getAccountType())
                            .append(" isPush? ").append(isPushCall);
                    String pickupNum = null;
                    if (currentUA != null) {
                        if (isPushCall && info != null) {
                            pickupNum = info.getString("pickup");
                            debugLog.append("... pickupNum=" + pickupNum);
                            if (pickupNum != null) {
                                debugLog.append(": isCurrentCall? ")
                                        .append(pickupNum.equals(
                                                PushCallManager.getCurrentPickupNum()))
                                        .append(", isCanceled? ").append(
                                                PushCallManager.isPickupStateCanceled(pickupNum));
                            }
                        }
                        LogUtils.put("SIP", debugLog.toString());
                        // Push calls pass three checks in order. With no current pickup, the
                        // progress state is reset to IDLE and the notification is cancelled. If
                        // the pickup does not match the current one, the method returns and leaves
                        // the notification in place. If the UA is no longer idle, or this pickup
                        // was already cancelled, only the notification is cancelled.
                        if (isPushCall) {
                            final String currentPickupNum = PushCallManager.getCurrentPickupNum();
                            if (TextUtils.isEmpty(currentPickupNum)) {
                                LogUtils.put("SIP", "PUSH call is not exists. "
                                        + pickupNum + " (current: " + currentPickupNum + ")");
                                PushCallManager.setProgressState(PushCallManager.ProgressState.IDLE);
                                NotificationHandler.cancelIncomingCall(currentUA);
                                return;
                            }
                            // A null pickupNum, from a null info bundle or a missing "pickup"
                            // extra, never equals a non-empty current number, so it also returns
                            // here.
                            if (!currentPickupNum.equals(pickupNum)) {
                                LogUtils.put("SIP", "not the Current Call: "
                                        + pickupNum + " (current: " + currentPickupNum + ")");
                                return;
                            }
                            if (!CallConnectionManager.isUaState(currentUA, UserAgent.UA_STATE_IDLE)
                                    || PushCallManager.isPickupStateCanceled(pickupNum)) {
                                NotificationHandler.cancelIncomingCall(currentUA);
                                return;
                            }
                            Receiver.setCallType(type);
                            String answerPickupNum;
                            // On reject, the caller from the "fr" extra, with the tenant code of
                            // the UA profile removed, marks this call as cancelled. The current
                            // pickup number is then read again, and that value, not pickupNum,
                            // goes to pushAnswerCall.
                            if (action.equals(ACTION_REJECT_CALL)) {
                                // 着信情報をキャンセル済みに
                                final String fr = intent.getStringExtra("fr");
                                final UserAgentProfile uaProfile = currentUA != null
                                                                 ? currentUA.getUaProfile() : null;
                                PushCallManager.setCurrentCallAsCanceled(pickupNum,
                                        Receiver.removeTenantCode(fr,
                                                uaProfile != null ? uaProfile.tenantCode : null));
                                // キャンセル後の通知済対象で更新
                                answerPickupNum = PushCallManager.getCurrentPickupNum();
                            } else {
                                // On accept, the UA on the other side (MOT call when this is a
                                // transceiver UA, and the reverse) is hung up if it is not idle,
                                // so the answered call is not left running beside another one.
                                UserAgent onCallUA = currentUA.isForTransceiver()
                                        ? CallConnectionManager.getMotCallUa()
                                        : CallConnectionManager.getTransceiverUa();
                                if (onCallUA != null && onCallUA.getState() != UserAgent.UA_STATE_IDLE) {
                                    CallUtils.hangupCall(onCallUA);
                                }
                                answerPickupNum = pickupNum;
                            }
                            // On success, the pickup is marked logged, the current pickup is
                            // cleared, and the pickup is marked cancelled, in that order.
                            if (engine.pushAnswerCall(answerPickupNum, info)) {
                                PushCallManager.setPickupStateIsLogged(pickupNum);
                                PushCallManager.clearCurrentPickupNum();
                                PushCallManager.setPickupStateCancel(pickupNum);
                            } else {
                                LogUtils.put("SIP", "call[" + answerPickupNum + "] failed:");
                                // On failure, only a reject clears the whole current call. A
                                // failed accept leaves the push state as it was.
                                if (action.equals(ACTION_REJECT_CALL)) {
                                    PushCallManager.clearCurrentCall();
                                }
                            }
                        } else {
                            // A SIP call is acted on only while its UA is still in the
                            // incoming-call state. Otherwise the code falls through to cancelling
                            // the notification.
                            if (CallConnectionManager.isUaState(currentUA, UserAgent.UA_STATE_INCOMING_CALL)) {
                                if (action.equals(ACTION_REJECT_CALL)) {
                                    LogUtils.put("SIP", "______ reject SIP call");
                                    CallUtils.rejectCall(currentUA);
                                } else {
                                    UserAgent onCallUA = currentUA.isForTransceiver()
                                            ? CallConnectionManager.getMotCallUa()
                                            : CallConnectionManager.getTransceiverUa();
                                    if (onCallUA != null && onCallUA.getState() != UserAgent.UA_STATE_IDLE) {
                                        CallUtils.hangupCall(onCallUA);
                                    }
                                    Receiver.setCallType(type);
                                    // The call type is set before the answer starts.
                                    // answerCallAsync starts the answer without waiting for it to
                                    // finish.
                                    CallUtils.answerCallAsync(currentUA, null);
                                }
                            }
                        }
                        // Every path that gets here with a non-null UA cancels the incoming-call
                        // notification. A push call also broadcasts end-of-call and resets the
                        // progress state to IDLE.
                        NotificationHandler.cancelIncomingCall(currentUA);
                        if (isPushCall) {
                            LocalBroadcastReceiver.sendEndCallIntent();
                            PushCallManager.setProgressState(PushCallManager.ProgressState.IDLE);
                        }
                    }
                    break;

                default:
                    final Tone toneType =
                            (Tone) intent.getSerializableExtra(EXTRA_TONE_TYPE);
                    // A missing tone type means the plain incoming ringtone. The ringtone starts
                    // only on the start action, and any other action stops it.
                    if (toneType == null) {
                        if (ACTION_START_RINGTONE.equals(action)) {
                            startRinger(intent.getStringExtra(EXTRA_RINGTONE_URI),
                                    /*useAlarmStream*/ false);
                        } else {
                            stopRinger();
                        }
                        break;
                    }
                    switch (toneType) {
                        // Sent by sendInitRingbackPlayerIntent. The player is halted right after
                        // it starts, so no tone keeps sounding. The audio mode stays at
                        // MODE_IN_CALL, and Bluetooth is marked as connected.
                        case NULL:
                            //Nullトーン再生
                            final RingbackPlayer ringbackPlayer
                                    = new RingbackPlayer(Tone.NULL);
                            ringbackPlayer.start();
                            ringbackPlayer.halt();
                            AudioManager audioManager = (AudioManager) DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                            Receiver.setBTConnected(true);
                            break;

                        case RINGBACK:
                            // The remaining tone types follow one pattern. The action picks start
                            // or stop, and extras are read only when starting.
                            if (ACTION_START_RINGTONE.equals(action)) {
                                startRingBackTone((AccountType) intent.getSerializableExtra(
                                        EXTRA_ACCOUNT_TYPE));
                            } else {
                                stopRingBackTone();
                            }
                            break;

                        case BUSY:
                            if (ACTION_START_RINGTONE.equals(action)) {
                                // A missing speaker extra defaults to playing the busy tone with
                                // the speaker off.
                                startBusyTone(intent.getBooleanExtra(EXTRA_IS_SPEAKER_ON,
                                        /*isSpeakerOn=*/false));
                            } else {
                                stopBusyTone();
                            }
                            break;

                        case PSTN:
                            if (ACTION_START_RINGTONE.equals(action)) {
                                startPstnRinger();
                            } else {
                                stopPstnRinger();
                            }
                            break;

                        case WARNING:
                            if (ACTION_START_RINGTONE.equals(action)) {
                                startWarningTone();
                            } else {
                                stopWarningTone();
                            }
                            break;
                    }
            }
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Called when the time limit for a short foreground service runs out. The service logs the
     * start ID and stops itself.
     */
    @Override
    public void onTimeout(int startId) {
        LogUtils.put(null, "--------"
                + "------- " + getClass().getSimpleName()
                + "[" + hashCode() + "] startId=" + startId);
        stopSelf();
    }

    /**
     * Runs on a new background thread, so the caller is not blocked during the wait. The thread
     * waits, then answers through the accept intent if a SIP or transceiver call is still
     * incoming. With a headset it also sets the speaker of the given UA to 0.
     */
    public static void autoAnswerAsync(UserAgent ua, Receiver.CallType type, Bundle info, boolean isHeadSet) {
        LogUtils.put("SIP", "----------"
                + " auto answer(isHeadSet? " + isHeadSet + ")");
        Thread autoAnswerThread = new Thread(){
            @Override
            public void run() {
                // 10 * 1000 = 10000 ms with a headset, and 2 * 1000 = 2000 ms without one. An
                // interrupt only shortens the wait.
                long waitTime = isHeadSet
                        ? 10 * 1000 : 2 * 1000;
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException ignored) {
                }
                // If the call stopped ringing during the wait, because it was hung up, answered or
                // rejected, nothing is sent.
                if (!CallUtils.isIncomingState() && !TransceiverUtils.isCallIncoming()) {
                    return;
                }
                sendAcceptCallIntent(type, info);
                // This runs right after the intent is queued, not after the service has handled
                // the answer.
                if (isHeadSet) {
                    CallUtils.setSpeaker(ua, 0);
                }
            }
        };
        autoAnswerThread.start();
    }

    /**
     * Stops any earlier ringer first, then does nothing during a PSTN call. A SIP call arriving
     * while a transceiver call is active, or a transceiver call arriving while a SIP call is
     * active, plays the PSTN ringer instead of the ringtone. With no incoming call, nothing plays.
     */
    private static void startRinger(String ringtone, boolean useAlarmStream) {
        stopRinger();

        ReceiverJobService.PstnState pstnState = ReceiverJobService.getPstnState();
        if (pstnState != ReceiverJobService.PstnState.IDLE) {
            // PSTN通話中は何もしない。
            return;
        }
        // SFiからの着信
        if (CallUtils.isIncomingState()) {
            // Transceiver通話中
            if (TransceiverUtils.isOnCall()) {
                // PSTN着発信優先
                startPstnRinger();
                return;
            }
        // Transceiverからの着信
        } else if (TransceiverUtils.isCallIncoming()){
            // 別MOT通話中
            if (CallUtils.isOnCallState()) {
                startPstnRinger();
                return;
            }
        // いずれも着信していない。
        } else {
            return;
        }
        // 自動応答時は鳴動せずバイブのみ
        final boolean autoAnswer = MotSettings.Phone.isAutoAnswerOn()
                || MotSettings.Phone.isAutoAnswerHeadsetOn();
        final boolean vibrate = autoAnswer || MotSettings.Phone.isVibrate();
        final boolean ring = !autoAnswer;

        // Vibration is skipped while the MediaPlayer ringer is running.
        if (vibrate && (sRingerThread == null || !sRingerThread.isRunning())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sVibrator.vibrate(VibrationEffect.createWaveform(vibratePattern, 1));
            } else {
                sVibrator.vibrate(vibratePattern, 1);
            }
        }
        if (!ring) {
            return;
        }

        // An empty or null URI leaves at most the vibration running.
        if (TextUtils.isEmpty(ringtone)) {
            return;
        }

        Uri uri = Uri.parse(ringtone);
        synchronized (sIncomingLock) {
            // There are two playback modes. The RingtoneManager path plays only when the ring
            // stream volume is above 0, so a muted ring stream gives silence. The other path
            // drives the RingtonePlayer.
            if (!GlobalParam.useMediaPlayerRingtone()) {
                if (sAudioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                    sRingtone = RingtoneManager.getRingtone(DranoRelApp.getInstance(), uri);
                    if (sRingtone != null) {
                        // With useAlarmStream, the ringtone is moved to the alarm stream before
                        // play. The call in onHandleIntent passes false.
                        if (useAlarmStream) {
                            final int streamType = AudioManager.STREAM_ALARM;
                            sRingtone.setStreamType(streamType);
                            sRingtone.play();
                        } else {
                            sRingtone.play();
                        }
                    }
                }
            } else if (pstnState == ReceiverJobService.PstnState.IDLE) {
                if (sRingerThread == null) {
                    sRingerThread = new RingtonePlayer(uri);
                } else if (sRingerThread.isRingtoneUri(uri)) {
                    return;
                } else {
                    sRingerThread.setRingtoneUri(uri);
                }

                // Locking on the player object matches stopRinger, which stops the same object
                // under the same lock.
                synchronized (sRingerThread) {
                    if (sRingerThread.isRunning()) {
                        sRingerThread.restartMedia();
                    } else {
                        sRingerThread.startMedia();
                    }
                }
            }
        }
    }

    /**
     * Cancels vibration, the PSTN ringer, the RingtoneManager ringtone and the MediaPlayer ringer,
     * in that order. It is also called at the start of startRinger and of the accept/reject
     * branch.
     */
    private static void stopRinger() {
        LogUtils.put("SIP", "stopIncomingRinger ....");
        if (sVibrator != null) {
            sVibrator.cancel();
        }
        stopPstnRinger();
        synchronized (sIncomingLock) {
            if (sRingtone != null) {
                LogUtils.put("SIP", "----"
                        + " stopIncomingRinger(RingtoneManager)");
                sRingtone.stop();
                sRingtone = null;
            }
            // An exception from stopMedia is logged and not thrown, so callers such as the
            // accept/reject branch carry on. In that case sRingerThread is not set to null.
            try {
                if (sRingerThread != null) {
                    LogUtils.put("SIP", "-----"
                            + " stopIncomingRinger(MediaPlayer)");
                    synchronized (sRingerThread) {
                        sRingerThread.stopMedia();
                        sRingerThread = null;
                    }
                }
            } catch (Exception e) {
                LogUtils.put("SIP", "stopIncomingRinger() error: " + e);
            }
        }
    }

    /**
     * The previous ringback tone is always stopped. A new one starts only if a user agent exists
     * for the account type, and the player is given that UA's SIP provider.
     */
    private static void startRingBackTone(AccountType accountType) {
        stopRingBackTone();
        final UserAgent ua = Receiver.engine().getUserAgent(accountType);
        if (ua != null) {
            synchronized (sRbtLock) {
                sRbtRingerThread = new RingbackPlayer(Tone.RINGBACK, ua.getSipProvider());
                sRbtRingerThread.start();
            }
        }
    }

    private static void stopRingBackTone() {
        synchronized (sRbtLock) {
            if (sRbtRingerThread != null) {
                // The player thread is interrupted before halt() is called.
                sRbtRingerThread.interrupt();
                sRbtRingerThread.halt();
                sRbtRingerThread = null;
            }
        }
    }

    /**
     * Read without locking. It reports the flag as of the last start, stop or setter call.
     */
    public static boolean isBusyToneStarting() {
        return sIsBusyToneStarting;
    }

    public static void setBusyToneStartFlg(boolean isStart) {
        sIsBusyToneStarting = isStart;
    }

    /**
     * The flag is set under the same lock that creates the player, and the speaker choice is
     * passed to the player.
     */
    private static void startBusyTone(boolean isSpeakerOn) {
        stopBusyTone();
        synchronized (sBusyToneLock) {
            sIsBusyToneStarting = true;
            sBtRingerThread = new RingbackPlayer(Tone.BUSY);
            sBtRingerThread.start(isSpeakerOn);
        }
    }

    private static void stopBusyTone() {
        synchronized (sBusyToneLock) {
            if (sBtRingerThread != null) {
                sBtRingerThread.halt();
                sBtRingerThread = null;
            }
            sIsBusyToneStarting = false;
        }
    }

    /**
     * The old PSTN player is halted before a new one is created, so at most one is held at a time.
     */
    private static void startPstnRinger() {
        stopPstnRinger();
        synchronized (sPstnLock) {
            sPstnRingerThread = new RingbackPlayer(Tone.PSTN);
            sPstnRingerThread.start();
        }
    }

    private static void stopPstnRinger() {
        synchronized (sPstnLock) {
            if (sPstnRingerThread != null) {
                sPstnRingerThread.halt();
                sPstnRingerThread = null;
            }
        }
    }

    /**
     * Follows the same stop-then-create pattern as the PSTN ringer, under its own lock.
     */
    private static void startWarningTone() {
        stopWarningTone();
        synchronized (sWarningLock) {
            sWarnRingerThread = new RingbackPlayer(Tone.WARNING);
            sWarnRingerThread.start();
        }
    }

    private static void stopWarningTone() {
        synchronized (sWarningLock) {
            if (sWarnRingerThread != null) {
                sWarnRingerThread.halt();
                sWarnRingerThread = null;
            }
        }
    }

    /**
     * Builds an explicit intent for this service. The bundle's extras are copied in, and a null
     * bundle adds none.
     */
    private static Intent getServiceIntent(String action, Bundle bundle) {
        DranoRelApp app = DranoRelApp.getInstance();
        Intent intent = new Intent(app, CallControlService.class);
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    private static void sendToneCommand(Tone type, boolean start) {
        sendToneCommand(type, start, /*Bundle bundle=*/null);
    }

    /**
     * start chooses the start or stop action. The tone goes in as a serializable extra, and null
     * selects the plain ringtone branch. Because the intent is started with
     * startForegroundService, onHandleIntent must call startForeground on Android O and later.
     */
    private static void sendToneCommand(Tone type, boolean start, Bundle bundle) {
        String action = start ? ACTION_START_RINGTONE : ACTION_STOP_RINGTONE;
        Intent intent = getServiceIntent(action, bundle);
        intent.putExtra(EXTRA_TONE_TYPE, type);
        ContextCompat.startForegroundService(DranoRelApp.getInstance(), intent);
    }

    /**
     * Uses a null tone type so that onHandleIntent sends the URI to startRinger.
     */
    public static void sendStartRingToneIntent(String uri) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_RINGTONE_URI, uri);
        sendToneCommand(/*type=*/null, /*start=*/true, bundle);
    }

    public static void sendStopRingToneIntent() {
        sendToneCommand(/*type=*/null, /*start=*/false);
    }

    public static void sendInitRingbackPlayerIntent() {
        sendToneCommand(Tone.NULL, /*start=*/true);
    }

    public static void sendStartRingBackToneIntent(AccountType accountType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_ACCOUNT_TYPE, accountType);
        sendToneCommand(Tone.RINGBACK, /*start=*/true, bundle);
    }

    public static void sendStopRingBackToneIntent() {
        sendToneCommand(Tone.RINGBACK, /*start=*/false);
    }

    /**
     * No busy tone plays if the current call was already cancelled, and that call's state is
     * cleared instead. No busy tone plays either when the disconnect-tone setting is off.
     */
    public static void sendStartBusyToneIntent(boolean isSpeakerOn) {
        // 着信切断済みの場合はビジー音を再生しない
        if (PushCallManager.isCurrentCallCanceled()) {
            PushCallManager.clearCurrentCall();
            return;
        }
        // 切断時音設定が必要。
        if (!MotSettings.Phone.isRingDisconnectTone()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_IS_SPEAKER_ON, isSpeakerOn);
        sendToneCommand(Tone.BUSY, /*start=*/true, bundle);
    }

    public static void sendStopBusyToneIntent() {
        sendToneCommand(Tone.BUSY, /*start=*/false);
    }

    public static void sendStartPstnRingerIntent() {
        sendToneCommand(Tone.PSTN, /*start=*/true);
    }

    public static void sendStopPstnRingerIntent() {
        sendToneCommand(Tone.PSTN, /*start=*/false);
    }

    public static void sendStartWarningToneIntent() {
        sendToneCommand(Tone.WARNING, /*start=*/true);
    }

    public static void sendStopWarningToneIntent() {
        sendToneCommand(Tone.WARNING, /*start=*/false);
    }

    /**
     * The info extras, such as "pickup" and "fr", are copied into the intent, and onHandleIntent
     * reads them back from there.
     */
    public static Intent getAcceptCallIntent(Receiver.CallType type, Bundle info) {
        Intent intent = getServiceIntent(ACTION_ACCEPT_CALL, info);
        intent.putExtra(EXTRA_CALL_TYPE, type);
        return intent;
    }

    /**
     * Reject intents always carry the VOICE call type.
     */
    public static Intent getRejectCallIntent(Bundle info) {
        Intent intent = getServiceIntent(ACTION_REJECT_CALL, info);
        intent.putExtra(EXTRA_CALL_TYPE, Receiver.CallType.VOICE);
        return intent;
    }

    /**
     * Starts the service right away with the accept intent built above.
     */
    public static void sendAcceptCallIntent(Receiver.CallType type, Bundle info) {
        Intent intent = getAcceptCallIntent(type, info);
        ContextCompat.startForegroundService(DranoRelApp.getInstance(), intent);
    }

    public static void sendRejectCallIntent(Bundle info) {
        Intent intent = getRejectCallIntent(info);
        ContextCompat.startForegroundService(DranoRelApp.getInstance(), intent);
    }
}
