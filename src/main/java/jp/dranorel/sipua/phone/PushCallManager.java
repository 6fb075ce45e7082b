/*
 * Handles incoming calls that arrive as push messages: each payload is queued under the register
 * agents whose username matches the sender, a fresh registration is started, and when an agent
 * registers successfully the listener takes its newest valid payload and either rejects it, logs
 * it as busy, drops it, or rings it as a notification or the incoming-call screen. One lazily
 * created instance holds the shared state: a progress state (IDLE, REGISTERING, START_ACTIVITY)
 * backed by a timeout message on a main-looper handler, a map of per-pickup states, a per-agent
 * payload queue, and one current-call record. A pickup state of CANCEL cannot be overwritten by
 * INVITE, and a cancelled pickup is dropped from the map 30 seconds later. Callers queue with
 * addPushCallInfo and then call startRegister. Registration callbacks drive the rest, and
 * stopRegister or the timeout return everything to IDLE.
 */
package jp.dranorel.sipua.phone;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.gcm.FCMMessagingService;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.management.ReceiverJobService;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.RegisterAgent;
import jp.dranorel.sipua.RegisterAgentAdapter;
import jp.dranorel.sipua.RegisterAgentListener;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.ui.Receiver;
import jp.weltenex.TransceiverUtils;
import jp.weltenex.data.GroupInfo;

import org.dratevan.sip.address.NameAddress;

public class PushCallManager {

    /**
     * Registration expiry in seconds: 24 * 3600 = 86400, one day.
     */
    public static final int REGISTER_EXPIRE = 24 * 3600;

    /**
     * Lifecycle of one pickup number. An entry starts as NONE when first looked up and becomes
     * INVITE when an invite is recorded. CANCEL is final: setPickupState ignores a later INVITE,
     * and the entry is removed from the map 30 s after it first turns CANCEL.
     */
    public enum PickupState {
        NONE,
        INVITE,
        CANCEL
    }

    /**
     * REGISTERING arms a 10 s timeout while the agents re-register. START_ACTIVITY arms the
     * calling timeout from settings while the call rings. IDLE stops the timer.
     */
    public enum ProgressState {
        IDLE,
        REGISTERING,
        START_ACTIVITY
    }


    // Timeout handler
    private static final int MSG_CANCEL_PUSHCALL = 1;
    /**
     * Main-looper handler with two jobs: the delayed cancel message below, and each
     * PickupStateEntry's delayed removal task. startCancelTimer and PickupStateEntry.setState also
     * use it as a lock object.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // On timeout, a call that is still ringing (a current pickup that is not cancelled) is
            // rejected through the control service. A registration still in progress is given up
            // and reset to IDLE, and the queued payloads are dropped. In START_ACTIVITY with no
            // live pickup, nothing happens.
            if (MSG_CANCEL_PUSHCALL == msg.what) {
                PushCallManager manager = PushCallManager.getInstance();
                synchronized (manager) {
                    if (isIncomingState()) {
                        LogUtils.put("SIP", "(PUSH)[CancelTask] timeout occured(ProgressState=" + manager.mState + "). Forcefully set to IDLE.");
                        CallControlService.sendRejectCallIntent(getCurrentPushCallInfo());
                    } else if (getProgressState() == ProgressState.REGISTERING) {
                        // Seconds spent in REGISTERING, used only for the log. For example, 10 500
                        // ms elapsed divides down to 10.
                        int sec = (int) (System.currentTimeMillis() - manager.mRegStartTime) / 1000;
                        LogUtils.put("SIP", "(PUSH)... Progress=" + manager.mState + ", but " + sec + " sec has elapsed. Forcefully set to IDLE.");
                        // IDLE maps to a timeout of 0, so this also removes any pending cancel
                        // message before the queues are cleared.
                        setProgressState(ProgressState.IDLE);
                        clearAllPushCallInfo();
                    }
                }
            }
        }
    };

    /**
     * mOldState keeps the state from before the last setProgressState call. startCancelTimer reads
     * it to tell a REGISTERING-to-next transition from a repeated state.
     */
    private ProgressState mState;
    private ProgressState mOldState;
    /**
     * Wall-clock ms at which REGISTERING was entered; it is reset to 0 by any other state.
     */
    private long mRegStartTime;
    /**
     * The single call being rung, rejected or marked busy. Its fields are read and written only
     * while holding the CurrentCall object's own monitor.
     */
    private CurrentCall mCurrentCall;
    /**
     * Keyed by the pickup number with any "**406", "**486" or "**180" suffix removed.
     * getPickupStateEntry adds entries on first lookup, and the removal task of a cancelled entry
     * deletes them.
     */
    private Map<String, PickupStateEntry> mPickupStateList;

    /**
     * Push payloads that arrived while their agent was re-registering, with one entry per
     * RegisterAgent. Both the map and each entry's list have their own lock.
     */
    private Map<RegisterAgent, PushCallInfoEntry> mPushCallInfoList;

    /**
     * Passed to registerAsync by startRegister and removed once a call is chosen or registration
     * stops. The callbacks are synchronized on this listener object, so success and failure
     * reports are handled one at a time.
     */
    private RegisterAgentListener mRaListener = new RegisterAgentAdapter() {
        @Override
        public synchronized void onUaRegistrationSuccess(
            RegisterAgent registerAgent, NameAddress target, NameAddress contact,
            String result) {

            // With no profile, username and tenantCode stay null and the UA is found from the
            // payload instead of the account type.
            UserAgentProfile profile = (registerAgent != null) ? registerAgent.getUaProfile() : null;
            String username = (profile != null) ? profile.username : null;
            String tenantCode = (profile != null) ? profile.tenantCode : null;
            // Marks this agent as done before reading its queue, so any push for this agent
            // arriving afterwards is refused by PushCallInfoEntry.addPushCallInfo rather than left
            // unhandled.
            setPushCallRegisterFinished(registerAgent);

            // Returns the last payload in INVITE state whose timestamp is still valid. Cancelled
            // and stale payloads are removed from the queue along the way.
            Bundle pushCallInfo = getValidPushCallInfo(registerAgent, true);
            LogUtils.put("SIP", "(PUSH)>>>>> UA(" + username + ") REG Success: pushInfo=" + pushCallInfo);
            // This agent has nothing to ring. checkRegisteringUa ends the whole registration with
            // stopRegister unless another agent that is still registering holds a valid payload.
            if (pushCallInfo == null) {
                LogUtils.put("SIP", "(PUSH)>>>>> UA(" + username + ") has no valid PUSH incoming Call. still exist Registering UA? " + checkRegisteringUa());
                return;
            }

            // A call is chosen. Detaching the listener and dropping every queued payload keeps
            // other agents' later success callbacks from ringing a second call.
            SipdroidEngine se = Receiver.engine();
            se.removeRegisterAgentListener(PushCallManager.getInstance().mRaListener);
            clearAllPushCallInfo();

            // Payload keys as read here: pickup identifies the call, fr carries the caller, pxui
            // and pxen are the external-caller headers, and pcpi is the arrival number.
            String pickup     = pushCallInfo.getString("pickup");
            String fromHeader = pushCallInfo.getString("fr");
            pushCallInfo.getString("to");
            String pxui       = pushCallInfo.getString("pxui");
            String pxen       = pushCallInfo.getString("pxen");

            // A call counts as external exactly when pxui is non-empty. That choice decides the
            // arrival number stored, the ring tone, the filter and the broadcast "to" value.
            boolean isExternalCall = (!TextUtils.isEmpty(pxui));
            String arrivalNum      = pushCallInfo.getString("pcpi");

            // The caller with the tenant code removed; an empty result is shown as "anonymous".
            String caller = Receiver.removeTenantCode(fromHeader, tenantCode);
            // 表示電話番号を非通知とする
            final String from = TextUtils.isEmpty(caller) ? "anonymous" : caller;

            // With a profile, the UA matches its account type. Without one, the engine resolves
            // the UA from the payload itself.
            UserAgent ua = (profile != null)
                         ? Receiver.engine().getUserAgent(profile.getAccountType())
                         : Receiver.engine().getPushCallUa(pushCallInfo);
            ReceiverJobService.PstnState pstnState = ReceiverJobService.getPstnState();
            LogUtils.put("SIP", "(PUSH)--------- callState=" + CallConnectionManager.getUaState(ua)
                    + ", pstn is used? [" + (pstnState != ReceiverJobService.PstnState.IDLE)
                    + "], or other PUSH incomingCall starting? [" + PushCallManager.isIncomingState() + "]");

            // The call is busy if PSTN is not idle, another push call is already ringing, this UA
            // is not idle, or this is a transceiver UA during an ongoing call. A busy call is
            // logged as busy and its pickup cancelled. Progress returns to IDLE only when no other
            // push call is ringing, so a call already in progress keeps its state and timer.
            boolean isBusy = (pstnState != ReceiverJobService.PstnState.IDLE);
            isBusy = isBusy || PushCallManager.isIncomingState();
            isBusy = isBusy || !CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_IDLE);
            isBusy = isBusy || (ua.isForTransceiver() && CallUtils.isOnCallState());
            if (isBusy) {
                if (!PushCallManager.isIncomingState()) {
                    clearPickupStateList();
                    setProgressState(ProgressState.IDLE);
                }
                saveBusyCallLogAsync(ua, pickup, from, arrivalNum, getCurrentCallerInfo(from), isExternalCall);
                return;
            }


            // A CANCEL may have arrived while registration was running. The call is then dropped
            // without ringing or logging.
            if (isPickupStateCanceled(pickup)) {
                setProgressState(ProgressState.IDLE);
                return;     // CANCELを受け取った場合は着信できない状態にする
            }

            // 着信開始
            setCurrentCall(pickup, pushCallInfo, from, arrivalNum, isExternalCall);
            // Entering START_ACTIVITY replaces the 10 s registration timer with the calling
            // timeout from settings, because the old state was REGISTERING.
            setProgressState(PushCallManager.ProgressState.START_ACTIVITY);

            LogUtils.put("SIP", "------(PUSH) [START_ACTIVITY] setCurrentCall: " + pickup + "(from="+from+", arrival="+arrivalNum + ")");

            // Resets the end reason before any of the reject, busy or ring paths below set it.
            Receiver.setCallEndReason(Receiver.CallEndState.NORMAL);

            // フィルタリング設定のリロード
            Receiver.reloadAcc();

            // フィルタリング対応
            if ( ! SipdroidEngine.isAcceptIncomingCall(from, arrivalNum, isExternalCall, profile)) {
                LogUtils.put("SIP", "Auto rejected from: " + from + "(arrival="+arrivalNum+") isExternal? " + isExternalCall);

                // The current pickup becomes the pickup plus "**406", flagged as cancelled and
                // auto-rejected. getPickupStateEntry strips that suffix, so state lookups still
                // reach the same entry: "1234**406" maps to "1234".
                setCurrentCallAsRejected(pickup, from);

                // The suffixed number is captured, so the watchdog below can tell whether the
                // current call has changed since.
                final String targetNum = getCurrentPickupNum();
                // Answers the pushed call under the suffixed number to turn it away. On success
                // the log is marked as written, so no cancel or busy entry is added later.
                if (se.pushAnswerCall(targetNum, pushCallInfo)) {
                    setPickupStateIsLogged(pickup);
                    PushCallManager.setPickupStateCancel(pickup);
                    PushCallManager.setProgressState(ProgressState.IDLE);

                    // 応答されたにもかかわらず切断イベントがこない場合
                    // 強制ＦＩＮ処理を行う
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {}

                            // After 1 s the current pickup is still the suffixed number, meaning
                            // no disconnect event cleared it. The UA is then forced to idle and
                            // the current call is cleared.
                            if (targetNum.equals(getCurrentPickupNum())) {
                                LogUtils.put("SIP", "(PUSH)after auto reject... force onState(IDLE) to finish the call.");
                                UserAgent ua = Receiver.engine()==null ? null :
                                               Receiver.engine().getPushCallUa(pushCallInfo);
                                if (ua != null) {
                                    Receiver.onState(ua, UserAgent.UA_STATE_IDLE, targetNum);
                                }
                                clearCurrentPickupNum();
                                clearCurrentCall();
                            }
                        }
                    }.start();
                }
                else {
                    // The reject answer failed, so the call is logged here as cancelled and every
                    // piece of state is reset at once.
                    LogUtils.put("SIP", "Auto reject call failed... clear push call info");
                    saveCancelCallLogAsync(ua, pickup, from, arrivalNum, null, getCurrentCallerInfo(from), isExternalCall);
                    clearCurrentPickupNum();
                    PushCallManager.setPickupStateCancel(pickup);
                    PushCallManager.setProgressState(ProgressState.IDLE);
                    clearCurrentCall();
                }
                return;
            }

            // ＰＳＴＮが通信中の場合、
            // SIPからの着信を受けないために切断する
            if (pstnState != ReceiverJobService.PstnState.IDLE) {
                LogUtils.put("SIP", "PSTN call is in progress..... ");

                // Same handling as the reject path, but with the "**486" suffix and the
                // auto-rejected flag left false.
                setCurrentCallAsBusy(pickup, from);

                // The log is marked as written only when the answer succeeds. Cleanup happens
                // either way.
                if (se.pushAnswerCall(getCurrentPickupNum(), pushCallInfo)) {
                    setPickupStateIsLogged(pickup);
                }
                clearCurrentPickupNum();
                PushCallManager.setPickupStateCancel(pickup);
                PushCallManager.setProgressState(ProgressState.IDLE);
                clearCurrentCall();
                return;
            }

            // Entrance 不在着信応答機能
            if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE_CLIENT)
                    && MotSettings.EntranceUnlock.isAbsenceActionOn()) {

                // For the entrance client with the absence action on, the call never rings. With
                // IGNORE it is written as a missed call through the "**180"-suffixed pickup. With
                // any other action the pickup is only cancelled.
                LogUtils.put("SIP", "Absence Action is ON: action= " + MotSettings.EntranceUnlock.getAbsenceAction());
                if (MotSettings.EntranceUnlock.getAbsenceAction()
                    == MotSettings.EntranceUnlock.AbsenceAction.IGNORE) {
                    // 未着信としてログ登録
                    CallUtils.behindCall(pickup + "**180", ua);
                    setPickupStateIsLogged(pickup);
                }

                PushCallManager.setPickupStateCancel(pickup);
                PushCallManager.setProgressState(ProgressState.IDLE);
                clearCurrentCall();
                return;
            }

            // Start PUSH call Activity
            {
                // Bluetooth headset を使用可能にする
                if (Receiver.isBluetoothAvailable()) {
                    // Turns Bluetooth on before ringing, so a headset can be used for the call.
                    Receiver.bluetoothEnabled(true);
                }

                // Disable GCM
                se.option_gcm("incoming");

                // showIncomingCallUi()
                PowerManager.WakeLock wl = null;
                // The incoming-call intent carries the whole payload as extras. It is started from
                // the application context, which is why NEW_TASK is set.
                Context context = DranoRelApp.getInstance();
                Intent intent = DranoRelApp.getIncomingCallScreenIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtras(pushCallInfo);
                // Cancel is checked again just before showing anything, because a CANCEL may have
                // arrived while the earlier steps ran.
                boolean isCanceled = isPickupStateCanceled(pickup);
                boolean isForegroundActivity = DranoRelApp.checkInForeground();
                boolean isScreenOn = DranoRelApp.isScreenOn();

                LogUtils.put("SIP", "(PUSH) [" + pickup + "] isCanceled? " + isCanceled + ", APP isForeground? " + isForegroundActivity + " , screenOn? " + isScreenOn);
                if (isCanceled) {
                    LogUtils.put("SIP", "pickup["+pickup+"] is already canceled... ignore.");
                    setProgressState(PushCallManager.ProgressState.IDLE);
                }
                else {
                    // 端末設定に従う
                    AudioManager am = (AudioManager) DranoRelApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
                    // Speakerphone is switched off so the call starts on the device's normal audio
                    // route.
                    am.setSpeakerphoneOn(false);

                    // ringTone の設定
                    String ringTone = Receiver.getRingTone(isExternalCall, from, arrivalNum);
                    // The ring tone depends on the external flag, the caller and the arrival
                    // number. It is stored on Receiver, and the control service is asked to start
                    // playing it.
                    Receiver.setSipRingtone(ringTone);
                    CallControlService.sendStartRingToneIntent(ringTone);

                    // Announces RINGING with the caller, then sends the app-local state-change
                    // intent.
                    Receiver.broadcastCallStateChanged(Receiver.CallState.RINGING, from);
                    LocalBroadcastReceiver.sendCallStateChangeIntent();

                    // Auto Answer 設定
                    if (MotSettings.Phone.isAutoAnswerOn() || MotSettings.Phone.isAutoAnswerHeadsetOn()) {
                        // Auto answer runs asynchronously whenever either auto-answer setting is
                        // on. The headset-only setting is passed along so the service can tell the
                        // two apart.
                        CallControlService.autoAnswerAsync(ua,
                                Receiver.CallType.VOICE,
                                pushCallInfo, MotSettings.Phone.isAutoAnswerHeadsetOn());
                    }

                    // onCall is true when the other kind of call is busy: a transceiver UA while a
                    // phone call is ongoing, or a phone UA while the transceiver is in a call. In
                    // that case, or when the notification style is configured, a notification is
                    // shown instead of the full incoming screen.
                    boolean onCall = (ua.isForTransceiver() && CallUtils.isOnCallState())
                                  || (!ua.isForTransceiver() && TransceiverUtils.isOnCall());
                    if (GlobalParam.useIncomingNotification() || onCall) {
                        // Notifies only if the call is still ringing. The arrival number appears
                        // in the notification only for external calls.
                        if (PushCallManager.isIncomingState()) {
                            String arrival = isExternalCall ? arrivalNum : null;
                            if (ua.isForTransceiver()) {
                                final String groupId = TransceiverUtils.getCallTargetNum();
                                final String finalArrival = arrival;
                                // For a transceiver call the notification shows the group name, or
                                // a fallback string when the name is empty. If the group is null
                                // or the lookup fails, no notification is posted here.
                                TransceiverUtils.getGroupInfoAsync(groupId, new ResultListener<GroupInfo>() {
                                    @Override
                                    public void onResultsSucceded(GroupInfo group) {
                                        LogUtils.put("SIP", "---------- [INTERCOM] update INCOMING Notification. Group="+group);
                                        if (group != null) {
                                            String groupName = group.getGroupName();
                                            groupName = TextUtils.isEmpty(groupName) ? DranoRelApp.getUIString(R.string.transceiver_groupName_not_set) : groupName;
                                            CallerInfo info = new CallerInfo(null, groupName, null, null, false, PhoneLookupUtils.InfoSource.PBX_CTI);
                                            NotificationHandler.notifyIncomingCall(ua, from, info, finalArrival, pushCallInfo);
                                        }
                                    }
                                    @Override
                                    public void onResultsFail(Exception e) {
                                        LogUtils.put("SIP", "---------- [INTERCOM] update INCOMING Notification... error: " + e);
                                    }
                                }, DranoRelApp.getInstance(), false);
                            }
                            else {
                                final String finalArrival = arrival;
                                // For a phone call, caller details are looked up from the px
                                // headers and contacts. If the lookup fails, the notification is
                                // still posted, with null caller info.
                                CallerInfo.getCallerInfoFromPxHeadersAndContactsAsync(from, tenantCode, pxui, pxen, new ResultListener<CallerInfo>() {
                                    @Override
                                    public void onResultsSucceded(CallerInfo callerInfo) {
                                        LogUtils.put("SIP", "---------- show INCOMING Notification. callerInfo=" + callerInfo);
                                        NotificationHandler.notifyIncomingCall(ua, from, callerInfo, finalArrival, pushCallInfo);
                                    }
                                    @Override
                                    public void onResultsFail(Exception e) {
                                        LogUtils.put("SIP", "---------- show INCOMING Notification.(get CallerInfo failed) ");
                                        NotificationHandler.notifyIncomingCall(ua, from, null, finalArrival, pushCallInfo);
                                    }
                                });
                            }


                            // On this phone type with the screen off, the activity is also
                            // started, because a notification alone does not light the screen
                            // there.
                            if (!isScreenOn && GlobalParam.isPhoneType(1911)) {
                                // 通知を出しただけでは画面点灯しないため、アクティビティを直接起動する（通話画面は表示されない）
                                context.startActivity(intent);
                            }
                        }
                    }
                    else {
                        try {
                            // The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on
                            // only when it is off. It is released in finally right after
                            // startActivity, and ON_AFTER_RELEASE keeps the screen lit a little
                            // longer after the release.
                            if (!isScreenOn) {
                                // WAKE_ALLで画面点灯する
                                LogUtils.put("SIP", "---------- get wakeLock(pushIncoming). ");
                                final String lockName = GlobalParam.APP_NAME + ":pushIncoming";
                                PowerManager pm = (PowerManager) DranoRelApp.getSystemServiceInstance(Context.POWER_SERVICE);
                                wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, lockName);
                                if (wl != null) {
                                    wl.acquire();
                                }
                            }

                            // IncallActivityをstartする
                            context.startActivity(intent);
                        }
                        catch (Exception e) {
                            // IncallActivity の生成に失敗した場合はエラーとする。
                            // 着信通話を拒否する。
                            LogUtils.put("SIP", "show IncallActivity failed: "+e);
                            // If the activity cannot start, the pickup is cancelled and progress
                            // goes back to IDLE, so the call is not left half ringing.
                            PushCallManager.setPickupStateCancel(pickup);
                            PushCallManager.setProgressState(ProgressState.IDLE);
                        }
                        finally {
                            if (wl != null && wl.isHeld()) { wl.release(); }
                        }
                    }


                    {
                        // Broadcast mot incoming
                        LogUtils.put("SIP", "---------- send MOTCALL_STAT_CHANGED to other App(PUSH incoming). ");
                        // Sent on both the notification path and the activity path, but not when
                        // the call was already cancelled. It tells other apps that a call is
                        // incoming.
                        Intent mot_intent = new Intent("jp.dranorel.action.MOT_CALL_STAT_CHANGED");
                        mot_intent.putExtra("state", CallLog.Calls.INCOMING_TYPE);
                        if (Build.VERSION.SDK_INT > 11) {
                            // 3.1 HoneyComp MR1
                            mot_intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        }

                        // The "to" extra is the arrival number for an external call that has one;
                        // otherwise it is the account username.
                        String to = isExternalCall && !TextUtils.isEmpty(arrivalNum) ? arrivalNum : username;
                        mot_intent.putExtra("from", from);
                        mot_intent.putExtra("to", to);

                        context.sendBroadcast(mot_intent);
                    }
                }
            }
        }


        // Failure handler. It marks the agent finished, just like the success handler.
        @Override
        public synchronized void onUaRegistrationFailure(
            RegisterAgent registerAgent, NameAddress target, NameAddress contact,
            int errorCode) {
            String username = (registerAgent != null && registerAgent.getUaProfile() != null) ? registerAgent.getUaProfile().username : null;
            setPushCallRegisterFinished(registerAgent);
            LogUtils.put("SIP", "(PUSH)>>>>> UA(" + username + ") REG failed...");

            // The agent has no valid payload, so its queue is dropped. checkRegisteringUa then
            // decides whether any agent is still worth waiting for.
            if (getValidPushCallInfo(registerAgent, false) == null) {
                removePushCallInfo(registerAgent);
                LogUtils.put("SIP", "(PUSH)>>>>> other UA(" + username + ") REG Failed.  still exist Registering UA? " + checkRegisteringUa());
                return;
            }

            // For error code 408 the method returns without checking the other agents. Progress
            // stays REGISTERING until another callback arrives or the 10 s timeout resets it.
            switch (errorCode) {
                case 408:
                    // 408 ignore
                    return;
            }

            // Any other error code falls through to checkRegisteringUa, which may call
            // stopRegister.
            LogUtils.put("SIP", "(PUSH)>>>>> UA(" + username + ") REG Failed.  still exist Registering UA? " + checkRegisteringUa());
        }
    };
    //
    // END OF LISTENER DEFINITION
    //


    private static PushCallManager sInstance;


    /**
     * Starts in IDLE with no timer, an empty current call and empty maps. The payload map starts
     * with capacity 4.
     */
    private PushCallManager() {
        mState = ProgressState.IDLE;
        mOldState = ProgressState.IDLE;
        mRegStartTime = 0;
        mCurrentCall = new CurrentCall();
        mPickupStateList = new HashMap<String, PickupStateEntry>();
        mPushCallInfoList = new HashMap<RegisterAgent, PushCallManager.PushCallInfoEntry>(4);
    }

    /**
     * Lazily creates the shared instance on first use. Every static method works through this one
     * object.
     */
    public static PushCallManager getInstance() {
        if (null == sInstance) {
            sInstance = new PushCallManager();
        }

        return sInstance;
    }

    /**
     * A positive timeout re-arms the message in two cases: when the previous state was
     * REGISTERING, or when no message is pending. So REGISTERING to START_ACTIVITY swaps the 10 s
     * timer for the calling timeout, while START_ACTIVITY to START_ACTIVITY keeps the first
     * deadline. Zero or negative stops the timer. For example, 30 s is posted as a 30 000 ms
     * delay.
     */
    public static void startCancelTimer(int timeoutSec) {
        synchronized(mHandler) {
            LogUtils.put("SIP", "(PUSH)check... startCancelTimer: progressState: " + getOldProgressState() + "=>" + getProgressState() + ", delay=" + timeoutSec + ",      handler hasMessage? " + mHandler.hasMessages(MSG_CANCEL_PUSHCALL));
            if (timeoutSec > 0) {
                if (getOldProgressState() == ProgressState.REGISTERING || !mHandler.hasMessages(MSG_CANCEL_PUSHCALL)) {
                    LogUtils.put("SIP", "set PUSH cancel timer: " + timeoutSec + " sec.");
                    mHandler.removeMessages(MSG_CANCEL_PUSHCALL);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage (MSG_CANCEL_PUSHCALL), timeoutSec * 1000);
                }
            }
            else {
                LogUtils.put("SIP", "_______ PUSH cancel timer is stopped.");
                mHandler.removeMessages(MSG_CANCEL_PUSHCALL);
            }
        }
    }


    //
    // ProgressState
    //
    public static ProgressState getProgressState() {
        return getInstance().mState;
    }
    public static ProgressState getOldProgressState() {
        return getInstance().mOldState;
    }

    /**
     * Picks the timeout for the new state: 10 s for REGISTERING, 0 (stop) for IDLE, and the
     * calling timeout from settings for START_ACTIVITY.
     */
    public static void setProgressState(ProgressState state) {
        int timeoutSec = MotSettings.Phone.getPushCallCallingTimeout();

        if (state == ProgressState.REGISTERING) {
            timeoutSec = 10;
        }
        else if (state == ProgressState.IDLE) {
            timeoutSec = 0;
        }

        setProgressState(state, timeoutSec);
    }

    /**
     * The states and the registration start time are updated and the timer is armed while holding
     * the manager lock, so the timeout handler never sees a half-done transition. The local
     * broadcast is sent after the lock is released.
     */
    public static void setProgressState(ProgressState state, int timeoutSec) {
        LogUtils.put("SIP", "(PUSH)@@@@@@@@@@@@@@@@ setProgressStatus: " + state);

        PushCallManager manager = getInstance();
        synchronized (manager) {
            manager.mOldState = manager.mState;
            manager.mState = state;
            if (state == ProgressState.REGISTERING) {
                manager.mRegStartTime = System.currentTimeMillis();
            }
            else {
                manager.mRegStartTime = 0;
            }
            startCancelTimer(timeoutSec);
        }

        // PUSHCALL_IDLE状態へ遷移する時は、
        // 着信処理が全て終了した後にアプリに通知する。
        if (state == ProgressState.START_ACTIVITY
            || (state == ProgressState.IDLE && !isIncomingState())) {
            // The app is told of START_ACTIVITY right away. It is told of IDLE only when no pickup
            // is still ringing.
            LocalBroadcastReceiver.sendCallStateChangeIntent();
        }
    }


    //
    // false if PUSH call is not progress(IDLE state).
    //
    public static boolean isIncomingState(UserAgent ua) {
        // Answers for the kind of UA given: a transceiver UA checks for a ringing transceiver
        // call; a null or phone UA checks for a ringing phone call.
        if (ua != null && ua.isForTransceiver()) {
            return isTransceiverIncomingState();
        }
        else {
            return isMotCallIncomingState();
        }
    }
    /**
     * With the transceiver function enabled, this is true only when the current payload resolves
     * to a UA that is not a transceiver UA; an unresolved engine or UA gives false. Without that
     * function, any ringing push call counts.
     */
    public static boolean isMotCallIncomingState() {
        if (isIncomingState()) {
            if (PackageUtils.isFunctionEnabled(PackageUtils.Function.TRANSCEIVER)) {
                SipdroidEngine se = Receiver.engine();
                if (se != null) {
                    UserAgent ua = se.getPushCallUa(getCurrentPushCallInfo());
                    if (ua != null) {
                        return !ua.isForTransceiver();
                    }
                }
            }
            else {
                return true;
            }
        }

        return false;
    }
    /**
     * True only when the transceiver function is enabled, a push call is ringing, and its UA
     * resolves to a transceiver UA.
     */
    public static boolean isTransceiverIncomingState() {
        if (PackageUtils.isFunctionEnabled(PackageUtils.Function.TRANSCEIVER) && isIncomingState()) {
            SipdroidEngine se = Receiver.engine();
            if (se != null) {
                UserAgent ua = se.getPushCallUa(getCurrentPushCallInfo());
                if (ua != null) {
                    return ua.isForTransceiver();
                }
            }
        }

        return false;
    }
    /**
     * Always false while REGISTERING. Otherwise it is true when a current pickup is set and not
     * cancelled. The lookup strips a suffix such as "**406", and it creates a NONE entry for a
     * pickup not yet in the map.
     */
    private static boolean isIncomingState() {
        switch (getProgressState()) {
            case REGISTERING:
                return false;

            default:
                String pickup = getCurrentPickupNum();
                return (!TextUtils.isEmpty(pickup) && !isPickupStateCanceled(pickup));
        }
    }


    /**
     * Enters REGISTERING, which arms the 10 s timer, and then refreshes the server IPs.
     * Registration with this listener starts whether or not the refresh succeeded. A false, null
     * or failed command result calls stopRegister.
     */
    public static void startRegister() {
        LogUtils.put("SIP", "(PUSH)******* startRegister()");
        setProgressState(ProgressState.REGISTERING);

        final ResultListener commandResultListener = new ResultListener<Boolean>() {
            @Override
            public void onResultsSucceded(Boolean result) {
                // commandの実行に失敗した場合は、ステートをIDLEに戻す。
                if (result == null || !result) {
                    stopRegister();
                }
            }
            @Override
            public void onResultsFail(Exception e) {
                LogUtils.put("SIP", "(PUSH)startRegister() failed: " + e);
                stopRegister();
            }
        };
        // REGISTERの前にServerIPを取得し直す。
        Receiver.engine().updateAllServerIpsAsync(new ResultListener<Void>() {
            @Override
            public void onResultsSucceded(Void aVoid) {
                Receiver.engine().registerAsync(true, PushCallManager.getInstance().mRaListener, commandResultListener);
            }
            @Override
            public void onResultsFail(Exception e) {
                // IP取得に失敗してもREGISTERを試す。
                Receiver.engine().registerAsync(true, PushCallManager.getInstance().mRaListener, commandResultListener);
            }
        });
    }

    /**
     * Detaches the listener, cancels every known pickup (each removal is deferred 30 s), drops all
     * queued payloads and returns to IDLE.
     */
    private static void stopRegister() {
        LogUtils.put("SIP", "----(PUSH) stopRegister()");
        Receiver.engine().removeRegisterAgentListener(getInstance().mRaListener);
        clearPickupStateList();
        clearAllPushCallInfo();
        setProgressState(ProgressState.IDLE);
    }


    //
    // current PUSH INVITE
    //
    private static CurrentCall getCurrentCall() {
        return getInstance().mCurrentCall;
    }
    /**
     * setCurrentCall does not touch mCallerInfo, so the caller info is cleared here separately.
     */
    public static void clearCurrentCall() {
        setCurrentCall(null, null, null, null, false);

        // CallerInfoも初期化
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            current.mCallerInfo = null;
        }
    }

    /**
     * The arrival number is stored only for external calls. Both flags are reset, while any caller
     * info already stored is kept.
     */
    private static void setCurrentCall(String pickupNum, Bundle pushCallInfo, String from, String arrivalNum, boolean isExternalCall) {
        if (!isExternalCall) {
            arrivalNum = null;
        }

        CurrentCall current = getCurrentCall();
        synchronized (current) {
            current.mPickupNum          = pickupNum;
            current.mPushCallInfo       = pushCallInfo;
            current.mCallerNum          = from;
            current.mArrivalNum         = arrivalNum;
            current.mIsCanceled         = false;
            current.mIsAutoRejected     = false;
        }
    }

    /**
     * Like every CurrentCall accessor here, the read is done inside the CurrentCall monitor, so it
     * never sees a half-written update from setCurrentCall or the setCurrentCallAs* methods.
     */
    public static String getCurrentPickupNum() {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            return current.mPickupNum;
        }
    }

    private static void setCurrentPickupNum(String pickupNum) {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            current.mPickupNum = pickupNum;
        }
    }

    public static void clearCurrentPickupNum() {
        setCurrentPickupNum(null);
    }

    public static Bundle getCurrentPushCallInfo() {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            return current.mPushCallInfo;
        }
    }

    public static String getCurrentCallerNum() {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            return current.mCallerNum;
        }
    }

    public static void setCurrentCallerNum(String callerNum) {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            current.mCallerNum = callerNum;
        }
    }

    public static String getCurrentArrivalNum() {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            return current.mArrivalNum;
        }
    }

    private static void setCurrentArrivalNum(String arrivalNum) {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            current.mArrivalNum = arrivalNum;
        }
    }

    public static CallerInfo getCurrentCallerInfo() {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            return current.mCallerInfo;
        }
    }

    /**
     * Starts from the stored caller info and adds a contact lookup for a non-empty caller. The
     * lookup wins if nothing is stored, or if its InfoSource ordinal is higher. For example, a
     * stored ordinal of 2 against a lookup ordinal of 3 returns the lookup. Lookup exceptions are
     * swallowed, and the stored info is returned.
     */
    public static CallerInfo getCurrentCallerInfo(String from) {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            CallerInfo info = current.mCallerInfo;

            if (!TextUtils.isEmpty(from)) {
                try {
                    CallerInfo anyInfo = PhoneLookupUtils.getCallerInfoFromAnyContacts(from);
                    if (info == null) {
                        info = anyInfo;
                    }
                    else if (anyInfo != null
                             && anyInfo.getInfoSource().ordinal() > info.getInfoSource().ordinal()) {
                        info = anyInfo;
                    }
                }
                catch (Exception e) {}
            }

            return info;
        }
    }

    /**
     * Returns NONE when no caller info is stored.
     */
    public static PhoneLookupUtils.InfoSource getCurrentCallInfoSource() {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            CallerInfo info = current.mCallerInfo;
            return (info != null) ? info.getInfoSource() : PhoneLookupUtils.InfoSource.NONE;
        }
    }

    /**
     * Null info, or info without a source, is ignored. New info replaces stored info unless the
     * stored source has a higher ordinal, so an equal ordinal replaces it. The comparison is made
     * before the lock is taken.
     */
    public static void setCurrentCallerInfo(CallerInfo info) {
        PhoneLookupUtils.InfoSource source2 = info == null ? null : info.getInfoSource();
        if (source2 == null) {
            return;
        }

        PhoneLookupUtils.InfoSource source1 = getCurrentCallInfoSource();
        if (source1 != null && source1.ordinal() > source2.ordinal()) {
            // callerInfoが登録済みの場合、InfoSourceの優先度が高い方のみ登録する
            return;
        }

        CurrentCall current = getCurrentCall();
        synchronized (current) {
            current.mCallerInfo = info;
        }
    }

    public static void clearCurrentCallerInfo() {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            current.mCallerInfo = null;
        }
    }

    public static boolean isCurrentCallCanceled() {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            return current.mIsCanceled;
        }
    }

    public static boolean isCurrentCallAutoRejected() {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            return current.mIsAutoRejected;
        }
    }
    public static void setCurrentCallAutoRejectedFlg(boolean isAutoRejected) {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            current.mIsAutoRejected = isAutoRejected;
        }
    }

    /**
     * Uses the same "**406" suffix as an auto-reject but leaves the auto-rejected flag false, so
     * the two cases differ only in that flag.
     */
    public static void setCurrentCallAsCanceled(String pickupNum, String from) {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            current.mCallerNum      = from;
            current.mPickupNum      = pickupNum + "**406";
            current.mIsCanceled     = true;
            current.mIsAutoRejected = false;
        }
    }
    /**
     * Busy marking uses the "**486" suffix and the cancelled flag.
     */
    private static void setCurrentCallAsBusy(String pickupNum, String from) {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            current.mCallerNum      = from;
            current.mPickupNum      = pickupNum + "**486";
            current.mIsCanceled     = true;
            current.mIsAutoRejected = false;
        }
    }
    /**
     * Rejection marking uses the "**406" suffix and sets both flags.
     */
    private static void setCurrentCallAsRejected(String pickupNum, String from) {
        CurrentCall current = getCurrentCall();
        synchronized (current) {
            current.mCallerNum      = from;
            current.mPickupNum      = pickupNum + "**406";
            current.mIsCanceled     = true;
            current.mIsAutoRejected = true;
        }
    }


    //
    // PhoneApp の外部インターフェイス
    //
    public static long getIncomingTime(String pickupNum) {
        // Returns the entry's creation time in ms. Because the lookup creates a missing entry, an
        // unknown pickup returns the current time, and only an empty pickup returns 0.
        long createdTime = 0;
        PickupStateEntry entry = getPickupStateEntry(pickupNum);
        if (entry != null) {
            synchronized (entry) {
                createdTime = entry.getIncomingTime();
            }
        }
        return createdTime;
    }



    private static Map<String, PickupStateEntry> getPickupStateList() {
        return getInstance().mPickupStateList;
    }
    /**
     * Marks each known pickup CANCEL. Removal from the map is deferred 30 s on the handler, so the
     * map is not changed while this loop walks it.
     */
    private static void clearPickupStateList() {
        Map<String, PickupStateEntry> stateList = getPickupStateList();
        synchronized(stateList) {
            for (String pickupNum : stateList.keySet()) {
                setPickupStateCancel(pickupNum);
            }
        }
    }
    /**
     * Removes at most one known suffix. For example, "1234**486" becomes "1234", while "1234" is
     * left unchanged. An empty number gives null. A missing entry is created as NONE, and no
     * removal is scheduled for it until it is cancelled.
     */
    private static PickupStateEntry getPickupStateEntry(String pickupNum) {
        if (TextUtils.isEmpty(pickupNum)) {
            return null;
        }

        int suffixLen = 0;
        if (      pickupNum.endsWith("**406")) {
            suffixLen = "**406".length();
        }
        else if ( pickupNum.endsWith("**486")) {
            suffixLen = "**486".length();
        }
        else if ( pickupNum.endsWith("**180")) {
            suffixLen = "**180".length();
        }
        if (0 < suffixLen) {
            pickupNum = pickupNum.substring(0, pickupNum.length() - suffixLen);
        }

        Map<String, PickupStateEntry> stateList = getPickupStateList();
        synchronized(stateList) {
            PickupStateEntry entry = stateList.get(pickupNum);
            if (entry == null) {
                entry = new PickupStateEntry(pickupNum, PickupState.NONE);
                stateList.put(pickupNum, entry);
            }

            return entry;
        }
    }
    public static void setPickupStateInvite(String pickupNum) {
        setPickupState(pickupNum, PickupState.INVITE);
    }
    public static void setPickupStateCancel(String pickupNum) {
        setPickupState(pickupNum, PickupState.CANCEL);
    }
    /**
     * CANCEL is final: an INVITE for an already cancelled pickup returns without change. CANCEL
     * can always be set.
     */
    private static void setPickupState(String pickupNum, PickupState state) {
        PickupStateEntry entry = getPickupStateEntry(pickupNum);
        if (entry != null) {
            synchronized(entry) {
                // 一度CANCELが来たら、INVITEでは上書きできない
                switch(state) {
                    case INVITE:
                        if (entry.getState() == PickupState.CANCEL) return;
                }

                entry.setState(state);
            }
        }
    }
    /**
     * NONE is returned only for an empty number. Any other number has an entry, even if it was
     * created by this lookup.
     */
    public static PickupState getPickupState(String pickupNum) {
        PickupStateEntry entry = getPickupStateEntry(pickupNum);
        if (entry != null) {
            synchronized (entry) {
                return entry.getState();
            }
        }

        return PickupState.NONE;
    }
    public static boolean isPickupStateCanceled(String pickupNum) {
        PickupState state = getPickupState(pickupNum);
        return (state == PickupState.CANCEL);
    }
    /**
     * Marking the pickup as logged stops the later cancel and busy helpers from writing another
     * log entry for it.
     */
    public static void setPickupStateIsLogged(String pickupNum) {
        PickupStateEntry entry = getPickupStateEntry(pickupNum);
        if (entry != null) {
            synchronized (entry) {
                entry.setLoggedFlg(true);
            }
        }
    }

    /**
     * PUSH着信したログを、ＰｈｏｎｅＡｐｐｌｉにも登録依頼する
     */
    public static void sendIncomingCallLogToPhoneAppli(String pickupNum, String from, String arrivalNum, String answerNum, boolean isExternalCall) {
        // Sends the log to the phone app only once per pickup, tracked by a separate flag on the
        // entry.
        PickupStateEntry entry = getPickupStateEntry(pickupNum);
        if (entry != null) {
            synchronized (entry) {
                if (!entry.isLoggedToPhoneAppli()) {
                    PhoneAppliManager.sendIncomingCallLogAsync(from, arrivalNum, answerNum, isExternalCall, null);
                    entry.setLoggedToPhoneAppliFlg(true);
                }
            }
        }
    }


    /**
     * The answer number is stored per pickup. It is null until setPickupAnswerNum runs, or if the
     * number is empty.
     */
    public static String getPickupAnswerNum(String pickupNum) {
        PickupStateEntry entry = getPickupStateEntry(pickupNum);
        if (entry != null) {
            synchronized(entry) {
                return entry.mAnswerNum;
            }
        }

        return null;
    }
    public static void setPickupAnswerNum(String pickupNum, String answerNum) {
        PickupStateEntry entry = getPickupStateEntry(pickupNum);
        if (entry != null) {
            synchronized(entry) {
                entry.mAnswerNum = answerNum;
            }
        }
    }


    /**
     * CANCEL_INVITE状態にする。
     */
    public static void saveCancelCallLogAsync(final UserAgent ua, final String pickupNum, final String from, final String arrivalNum, final String answerNum, final CallerInfo callerInfo, final boolean isExternalCall) {
        // Writes the cancelled-call log on a new thread, at most once per pickup. It shares the
        // logged flag with the busy log and setPickupStateIsLogged. The pickup is cancelled even
        // when a log was already written.
        PickupStateEntry entry = getPickupStateEntry(pickupNum);
        if (entry != null) {
            synchronized(entry) {
                if (!entry.isLogged()) {
                    entry.setLoggedFlg(true);
                    final long incomingTime = entry.getIncomingTime();
                    new Thread() {
                        @Override
                        public void run() {
                            Receiver.saveCancelCallLog(ua, from, arrivalNum, answerNum, callerInfo, isExternalCall, incomingTime);
                        }
                    }.start();
                }
            }
        }
        setPickupStateCancel(pickupNum);
    }



    /**
     * Same once-only rule as the cancel log. Here the incoming time is read inside the background
     * thread.
     */
    public static void saveBusyCallLogAsync(final UserAgent ua, final String pickupNum, final String from, final String arrivalNum, final CallerInfo callerInfo, final boolean isExternalCall) {
        PickupStateEntry entry = getPickupStateEntry(pickupNum);
        if (entry != null) {
            synchronized(entry) {
                if (!entry.isLogged()) {
                    entry.setLoggedFlg(true);
                    new Thread() {
                        @Override
                        public void run() {
                            long incomingTime = entry.getIncomingTime();
                            Receiver.saveBusyCallLog(ua, from, arrivalNum, callerInfo, isExternalCall, incomingTime);
                        }
                    }.start();
                }
            }
        }
        setPickupStateCancel(pickupNum);
    }


    //
    // UA REGISTERING を待っている間に届いた PUSH 着信の処理
    //
    private static Map<RegisterAgent, PushCallInfoEntry> getPushCallInfoList() {
        return getInstance().mPushCallInfoList;
    }
    /**
     * Records that this agent has finished registering. An agent with no queued entry is ignored.
     */
    private static void setPushCallRegisterFinished(RegisterAgent regAgent) {
        Map<RegisterAgent, PushCallInfoEntry> list = getPushCallInfoList();
        synchronized(list) {
            PushCallInfoEntry e = list.get(regAgent);
            if (e != null) {
                e.setRegisterFinishFlg(true);
            }
        }
    }
    /**
     * True if any registered agent that has not finished registering still holds a valid payload.
     * Reading the payloads prunes the queues as a side effect. A false result calls stopRegister,
     * which ends the whole push registration.
     */
    private static boolean checkRegisteringUa() {
        boolean flg = false;
        Map<RegisterAgent, PushCallInfoEntry> list = getPushCallInfoList();
        synchronized (list) {
            for (RegisterAgent ra : list.keySet()) {
                PushCallInfoEntry e = list.get(ra);
                if (ra.isRegistered() && e != null && !e.isRegisterFinished() && e.getValidPushCallInfo(false, ra.getUaProfile().tenantCode) != null) {
                    flg = true;
                }
            }
        }

        LogUtils.put("SIP", "(PUSH)checkRegisteringUa: flg=" + flg);

        // REGISTER対象のUAが残っていない場合、REGISTER処理を終了する。
        if (flg == false) {
            stopRegister();
        }

        return flg;
    }
    /**
     * Queues the payload under every enabled agent whose username equals the sender. The result is
     * true if at least one agent accepted it. It is false for a missing pickup, no matching agent,
     * or agents that have all finished registering; a duplicate pickup still counts as accepted.
     */
    public static boolean addPushCallInfo(String from, Bundle data) {
        boolean success = false;

        String pickup = data.getString("pickup");
        if (TextUtils.isEmpty(pickup)) {
            return false;
        }

        Map<RegisterAgent, PushCallInfoEntry> list = getPushCallInfoList();
        synchronized(list) {
            RegisterAgent[] regAgents = Receiver.engine().getRegisterAgentList();
            if (regAgents != null) {
                for (RegisterAgent ra : regAgents) {
                    UserAgentProfile profile = (ra == null) ? null : ra.getUaProfile();
                    if (profile != null && from.equals(profile.username) && profile.isEnabled()) {
                        PushCallInfoEntry e = list.get(ra);
                        if (e == null) {
                            e = new PushCallInfoEntry();
                            list.put(ra, e);
                        }
                        if (e.addPushCallInfo(data)) {
                            success = true;
                        }
                    }
                }
            }
            return success;
        }
    }
    /**
     * Returns null when the agent has no queued entry.
     */
    private static Bundle getValidPushCallInfo(RegisterAgent regAgent, boolean removeEllapsedTime) {
        Map<RegisterAgent, PushCallInfoEntry> list = getPushCallInfoList();
        synchronized(list) {
            PushCallInfoEntry e = list.get(regAgent);
            return (e != null) ? e.getValidPushCallInfo(removeEllapsedTime, regAgent.getUaProfile().tenantCode) : null;
        }
    }
    /**
     * Removes the agent's entry and empties its list.
     */
    private static void removePushCallInfo(RegisterAgent regAgent) {
        Map<RegisterAgent, PushCallInfoEntry> list = getPushCallInfoList();
        synchronized(list) {
            PushCallInfoEntry e = list.remove(regAgent);
            if (e != null) {
                e.clear();
            }
        }
    }
    /**
     * Empties every list before clearing the map.
     */
    private static void clearAllPushCallInfo() {
        Map<RegisterAgent, PushCallInfoEntry> list = getPushCallInfoList();
        synchronized(list) {
            for (RegisterAgent ra : list.keySet()) {
                PushCallInfoEntry e = list.get(ra);
                if (e != null) {
                    e.clear();
                }
            }
            list.clear();
        }
    }



    /**
     * One agent's queue of pending payloads, plus a flag set once that agent's registration has
     * finished. The list is guarded by its own monitor.
     */
    private static class PushCallInfoEntry {
        private boolean mIsRegFinished;
        private List<Bundle> mCallList;


        public PushCallInfoEntry() {
            mIsRegFinished = false;
            mCallList = new ArrayList<Bundle>();
        }

        public void clear() {
            synchronized(mCallList) {
                mCallList.clear();
            }
        }

        public void setRegisterFinishFlg(boolean isFinished) {
            mIsRegFinished = isFinished;
        }

        public boolean isRegisterFinished() {
            return mIsRegFinished;
        }

        /**
         * A duplicate pickup returns true without adding. A new pickup after registration has
         * finished returns false and is dropped. Otherwise the payload is appended.
         */
        public boolean addPushCallInfo(Bundle callInfo) {
            String pickup = callInfo.getString("pickup");
            synchronized(mCallList) {
                // 同じ着信が重複している場合、追加しない
                for (Bundle bundle : mCallList) {
                    if (pickup.equals(bundle.getString("pickup"))) {
                        return true;
                    }
                }

                // ＲＥＧＩＳＴＥＲが完了している場合は追加しない
                if (mIsRegFinished) {
                    LogUtils.put("SIP", "(PUSH)       (" + pickup + ") received after REGISTER finished. ------ ignored");
                    return false;
                }

                mCallList.add(callInfo);

                return true;
            }
        }

        /**
         * 有効なＰＵＳＨ着信情報を返す。
         * CANCEL済み、または期限切れのものはリストから削除する。
         */
        public Bundle getValidPushCallInfo(boolean removeEllapsedTime, String targetTenantCode) {
            // Walks the whole list, and a later valid payload overwrites an earlier one, so the
            // last valid entry is returned. Payloads whose pickup state is still NONE are neither
            // returned nor removed.
            synchronized(mCallList) {
                Iterator<Bundle> it = mCallList.iterator();
                Bundle validInfo = null;

                while (it.hasNext()) {
                    Bundle data = it.next();
                    String pickup = data.getString("pickup");

                    switch (getPickupState(pickup)) {
                        case INVITE:
                            // Whether the timestamp is still valid is decided by
                            // FCMMessagingService. An INVITE payload that fails the check is
                            // removed.
                            if (FCMMessagingService.isValidTimestamp(data.getString("timestamp"))) {
                                validInfo = data;
                            }
                            else {
                                it.remove();
                            }
                            break;

                        case CANCEL:
                            it.remove();
                            break;
                    }
                }

                return validInfo;
            }
        }
    }


    /**
     * State of one pickup number: its PickupState, the flags for logged and sent to the phone app,
     * the answer number, and the creation time used as the incoming time.
     */
    private static class PickupStateEntry {
        private final String  mPickupNum;
        private PickupState   mState;
        private boolean       mIsLogged;
        private String        mAnswerNum;
        private boolean       mIsLoggedToPhoneAppli;
        private long          mCreatedTime;
        private Runnable      mRemoveTask;


        public PickupStateEntry(String pickupNum, PickupState state) {
            mPickupNum  = pickupNum;
            mIsLogged   = false;
            mAnswerNum  = null;
            mIsLoggedToPhoneAppli = false;
            mCreatedTime= System.currentTimeMillis();
            // Removes this pickup from the map once it has been cancelled for 30 s. If no log was
            // written for it, that is noted first.
            mRemoveTask = new Runnable() {
                @Override
                public void run() {
                    if (!mIsLogged) {
                        LogUtils.put("SIP", "(PUSH)--------------------> remove Pickup(" + mPickupNum + ") no Logged.");
                    }

                    Map<String, PickupStateEntry> list = getPickupStateList();
                    synchronized(list) {
                        list.remove(mPickupNum);
                    }
                }
            };

            // The initial state goes through setState, so an entry created with CANCEL would also
            // schedule its removal.
            setState(state);
        }

        private PickupState getState() {
            return mState;
        }
        /**
         * Setting the same state again does nothing, so repeated cancels do not push the 30 s
         * removal back. The first move into CANCEL posts the removal 30 000 ms later, replacing
         * any pending one.
         */
        private void setState(PickupState state) {
            if (mState == state) return;

            // UPDATE STATE
            mState = state;

            switch (state) {
                case CANCEL:
                    synchronized (PushCallManager.mHandler) {
                        PushCallManager.mHandler.removeCallbacks(mRemoveTask);
                        // 30秒後にリストから削除する
                        PushCallManager.mHandler.postDelayed(mRemoveTask, 30000);
                    }
                    break;
            }
        }

        private boolean isLogged() {
            return mIsLogged;
        }
        private void setLoggedFlg(boolean isLogged) {
            mIsLogged = isLogged;
        }

        private boolean isLoggedToPhoneAppli() {
            return mIsLoggedToPhoneAppli;
        }
        private void setLoggedToPhoneAppliFlg(boolean isLogged) {
            mIsLoggedToPhoneAppli = isLogged;
        }

        public long getIncomingTime() {
            return mCreatedTime;
        }
    }


    //
    // 着信・着信キャンセル中状態を取り扱うオブジェクト
    //
    private static class CurrentCall {
        /**
         * mPickupNum may carry a "**406" or "**486" suffix after a reject, cancel or busy marking.
         * mIsCanceled and mIsAutoRejected tell those cases apart.
         */
        private String        mPickupNum;       // pickup
        private Bundle        mPushCallInfo;
        private String        mCallerNum;       // "fr" header
        private String        mArrivalNum;      // "pcpi" header
        private CallerInfo    mCallerInfo;
        private boolean       mIsCanceled;
        private boolean       mIsAutoRejected;

        public CurrentCall() {
            mPickupNum      = null;
            mPushCallInfo   = null;
            mCallerNum      = null;
            mArrivalNum     = null;
            mCallerInfo     = null;
            mIsCanceled     = false;
            mIsAutoRejected = false;
        }
    }
}
