/*
 * Base activity for the in-call screen, covering the call from ringing or dialing through the
 * return to the previous screen. Lifecycle callbacks schedule and cancel delayed work on mHandler:
 * the 2-second unlock of outgoing-call cancel, the delayed force_reject, and the MSG_BACK that
 * leads to moveBack and finish once the user agent is idle. For H.263 video, a background thread
 * probes the remote RTP port, and the static socketstate, read by startVideoView, records whether
 * packets came back. Caller details come from protocol headers and asynchronous contact lookups;
 * setCallPeerInfo picks among them by source priority and passes the winner to the subclass.
 * Nested widgets supply the auto-closing volume dialog, the loss-rate label and buttons whose
 * images follow an integer call status.
 */
package jp.dranorel.sipua.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

import jp.garlerix.ExtAppUtils;
import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.alrinor.Utility;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.codecs.VideoConfig;
import jp.dranorel.media.RtpStreamReceiver;
import jp.dranorel.net.RtpPacket;
import jp.dranorel.net.RtpSocket;
import jp.dranorel.net.SipdroidSocket;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.phone.Call;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.CallerInfo;
import jp.dranorel.sipua.phone.Connection;

/**
 * Subclasses must implement setArrivalInfo and the three-argument setCallPeerInfo. They may
 * override the empty answerWindows, rejectWindows and displayCallStatus hooks and extend
 * handleMessage; the screen registers as a listener for park-table and message-dialog events.
 */
public abstract class CallScreen extends BaseFragmentActivity implements InCallScreenListener, LocalBroadcastReceiver.ParkTableActionListener, LocalBroadcastReceiver.DisplayMessageListener {


    private static final String TAG = "CallScreen";


    /**
     * Menu item ids are offsets from Menu.FIRST and are not in menu order; each id must stay
     * distinct so a selection maps to one action.
     */
    public static final int FIRST_MENU_ID = Menu.FIRST;

    public static final int ANSWER_MENU_ITEM = FIRST_MENU_ID + 8;

    public static final int HANG_UP_MENU_ITEM = FIRST_MENU_ID + 1;

    public static final int HOLD_MENU_ITEM = FIRST_MENU_ID + 2;

    public static final int MUTE_MENU_ITEM = FIRST_MENU_ID + 3;

    public static final int SPEAKER_MENU_ITEM = FIRST_MENU_ID + 6;

    public static final int TRANSFER_MENU_ITEM = FIRST_MENU_ID + 7;

    public static final int VIDEO_MENU_ITEM_CAMERA = FIRST_MENU_ID + 5;

    public static final int SHOW_PHONEBOOK_ITEM = FIRST_MENU_ID + 9;

    public static final int SHOW_TELHISTORY_ITEM = FIRST_MENU_ID + 10;




    /**
     * Created on first use by showVolumeDialog and then reused, so repeated volume messages update
     * one dialog instead of stacking new ones.
     */
    VolumeDialog volumeDialog;

    /**
     * Guards the probe sockets and vThread during teardown in stopVideo, and is held by
     * startVideoView while it starts the probe and sleeps, so the two cannot interleave.
     */
    private Object lock = new Object();

    /**
     * Static, so its value is shared by every instance and outlives the activity. The video thread
     * writes it: 1 when a non-empty packet has arrived, 2 after a send error or a receive timeout.
     * startVideoView and the thread's retry path read 0 as "not yet decided".
     */
    private static int socketstate;

    /**
     * Set at the end of onStart and cleared in onStop once the call is idle.
     * Receiver.listener_incall is cleared in onStop only when this is true.
     */
    private static boolean started = false;

    /**
     * Set by reject() and cleared in every onStart; setBackCallBack uses it to pick the shorter
     * 500 ms return delay for a rejected call.
     */
    private static boolean reject = false;

    private static EditText transferText;

    /**
     * Posted with a 3000 ms delay by reject() and for entrance-unlock calls in onStart, so the
     * call is torn down even if the normal cancel does not finish it; removeCallBacks drops it in
     * onStop.
     */
    private Runnable mInitCallRunnable = new Runnable() {
        @Override
        public void run() {
            force_reject();
        }
    };

    /**
     * Set when startVideoView acts, so repeated menu or message requests do not open video twice;
     * onStop resets it so the next visit can start video again.
     */
    boolean vlock = false;

    /**
     * Loop condition of the video thread. stopVideo clears it first so the thread stops at its
     * next check even before the sockets are closed.
     */
    boolean running = false;

    boolean stop = true;

    /**
     * Starts true and becomes false after the first successful receive; the receive loop reports
     * state 1 only once this is false.
     */
    boolean nopacket = true;

    /**
     * Created by the video thread on the local video port and closed and nulled by stopVideo;
     * runVideoThread refuses to start while it is non-null.
     */
    private SipdroidSocket socket;

    private RtpSocket rtp_socket;

    /**
     * Non-null from runVideoThread until the thread's loop ends or stopVideo runs; while set,
     * runVideoThread starts no second thread.
     */
    Thread vThread = null;

    Thread idleThread = null;

    /**
     * Assigned when VideoPlayerActivity is launched. The video thread treats a null value, like a
     * null rtp_socket, as the cue to create its own sockets.
     */
    Intent intent;

    Context mContext = this;

    /**
     * False until mCancellock fires 2000 ms after onStart. It matters only in the outgoing-call
     * state; see isEnabledCancelCall.
     */
    private boolean enabledCancelCall;

    /**
     * Source of the caller details currently shown. setCallPeerInfo ignores a new result for the
     * same number whose source has a lower ordinal; setCallPeerUpdatable(true) resets it to NONE.
     */
    private PhoneLookupUtils.InfoSource mCurrentInfoSource = PhoneLookupUtils.InfoSource.NONE;

    /**
     * Makes the compare-and-replace in setCallPeerInfo atomic, because several lookups for one
     * call can report back close together.
     */
    private final Object mInfoSourceLock = new Object();

    /**
     * Schedules MSG_BACK, which leads to moveBack, but only once the user agent is idle. The delay
     * is 0 unless the disconnect-tone setting is on; then it is 800 ms for a parked call, 500 ms
     * after reject() and 3000 ms otherwise. For example, an ordinary hang-up with the tone enabled
     * returns after 3000 ms.
     */
    private void setBackCallBack() {
        int delay = 0;
        if(CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
            // 終話直後
            if(MotSettings.Phone.isRingDisconnectTone()) {
                if(Receiver.getCallEndReason() == Receiver.CallEndState.PARKED) {
                    delay = 800;
                } else if(reject) {
                    delay = 500;
                } else {
                    delay = 3000;
                }
            }
            // onStart and onPause both call this, so an already queued MSG_BACK is left alone
            // rather than doubled.
            if (!mHandler.hasMessages(MSG_BACK)) {
                mHandler.sendEmptyMessageDelayed(MSG_BACK, delay);
            }
        }
    }

    private Runnable mCancellock = new Runnable() {
        @Override
        public void run() {
            setEnabledCancelCall(true);
        }
    };

    private AlertDialog mDialog = null;

    @Override
    protected void onStart() {
        super.onStart();
        // A new start clears the flag left by a reject during an earlier visit, so the return
        // delay is chosen afresh.
        reject = false;
        unlockScreen();
        // 終話直後
        setBackCallBack();
        // Outgoing-call cancel is held back for the first 2 seconds after the screen appears;
        // isEnabledCancelCall reads the flag this sets.
        mHandler.postDelayed(mCancellock, 2000);
        // Switches on the raw user-agent state. In state 1 the configured SIP ringtone is started;
        // in state 2, a call to an entrance-unlock number schedules force_reject after 3 seconds.
        // A missing connection gives a null number for the unlock check.
        switch(CallConnectionManager.getMotCallUaState()) {
            case 1:
                CallControlService.sendStartRingToneIntent(Receiver.getSipRingtone());
                break;
            case 2:
                Connection conn = CallConnectionManager.getMotCallConn();
                String number = (conn==null ? null : conn.getAddress());
                if(MotSettings.EntranceUnlock.isEntranceUnlockCall(number)) {
                    mHandler.postDelayed(mInitCallRunnable, 3000);
                }
                break;

        }
        started = true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        SipdroidEngine sipengine = Receiver.engine();
        // Restarts the H.263 probe when returning to a call that has a remote video port.
        // socketstate is reset to 0 under the lock so the thread's setup retry path treats the
        // result as undecided.
        if(CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL)
                && (sipengine.getRemoteVideo() != 0)) {
            if( sipengine.getVideoPayloadNo() == VideoConfig.RTP_H263_PAYLOADTYPE ) {
                synchronized(lock) {
                    socketstate = 0;
                    runVideoThread( sipengine.getRemoteAddr() , sipengine.getRemoteVideo() );
                }
            }
        }
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
    }


    @Override
    protected void onPause() {
        // The probe sockets are closed before anything else, so a paused screen holds no video
        // port.
        stopVideo();
        super.onPause();
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Once the call is idle, the final status is drawn and the return is scheduled. A
        // media-failure end shows its toast once, then the reason is reset to NORMAL so a later
        // pause does not show it again.
        if(CallConnectionManager.getMotCallUaState() == UserAgent.UA_STATE_IDLE) {
            if(CallConnectionManager.getMotCall()!=null) {
                displayCallStatus();
            }
            if(Receiver.getCallEndReason() == Receiver.CallEndState.MEDIA_FAILED) {
                // メディア受信無し
                DranoRelApp.showCustomToast(getString(R.string.media_failed, "000"), 1);
                Receiver.setCallEndReason(Receiver.CallEndState.NORMAL);
            }
            setBackCallBack();
        }

    }


    @Override
    protected void onStop() {
        // Pending cancel-unlock and forced-reject runnables and any queued MSG_BACK are dropped,
        // so none of them fire against a stopped screen.
        removeCallBacks();
        mHandler.removeMessages(MSG_BACK);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
        // The activity finishes only when the call is idle; during a live call it stays alive in
        // the background so the call can be resumed.
        if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
            if (started) {
                Receiver.listener_incall = null;
            }
            finish();
            started = false;
        }
        vlock = false;
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With the recall flag set, the saved target is redialled through the system ACTION_CALL
        // intent. This happens only if CALL_PHONE is granted; otherwise nothing is dialled. The
        // target is URI-decoded before being wrapped in a tel: URI.
        if(Receiver.recall) {
            if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent dial_intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel",Uri.decode(Receiver.engine().target_url_tmp),null));
                dial_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DranoRelApp.getInstance().startActivity(dial_intent);
            }
        }
        super.onStop();
        reenableKeyguard();
    }


    @Override
    protected void onDestroy() {
        stopVideo();
        // The shared listener is cleared only when it still points at this instance, so a newer
        // call screen that has registered itself is left untouched.
        if(this.equals(Receiver.listener_incall)) {
            Receiver.listener_incall = null;
        }
        // Removes the delayed finish queued by moveBack so it is not delivered after destruction.
        mHandler.removeMessages(MSG_FORCE_FINISH);
        super.onDestroy();
    }

    @Override
    public void setEnabledCancelCall(boolean enabled) {
        enabledCancelCall = enabled;
    }

    /**
     * Returns true in every state except an outgoing call. During an outgoing call it returns true
     * only after mCancellock has fired; for example, a reject 1 second after onStart on an
     * outgoing call returns false and reject() does nothing.
     */
    public boolean isEnabledCancelCall() {
        return !CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_OUTGOING_CALL) || enabledCancelCall;
    }

    /**
     * Removes only the two runnables; queued Message objects such as MSG_BACK are removed
     * separately by the caller.
     */
    private void removeCallBacks() {
        mHandler.removeCallbacks(mInitCallRunnable);
        mHandler.removeCallbacks(mCancellock);
    }

    /**
     * Ends the call from the UI. The pending unlock is dropped, and if a call object exists its
     * tones are stopped, it is marked DISCONNECTED and the rejectWindows hook runs. The network
     * cancel then runs on a new thread so the UI thread does not block. force_reject is queued 3
     * seconds later in case the call still has not ended.
     */
    public void reject() {
        if(!isEnabledCancelCall()) {
            return;
        }
        mHandler.removeCallbacks(mCancellock);
        if(CallConnectionManager.getMotCall() != null) {
            // 呼び出し中フェーズでの拒否時、着信音を停止する
            CallControlService.sendStopRingToneIntent();
            CallControlService.sendStopWarningToneIntent();
            // Marks the local call as disconnected at once, so getCallStateString shows the ended
            // text before the network cancel completes.
            CallConnectionManager.setMotCallState(Call.State.DISCONNECTED, -1);
            rejectWindows();
        }
        reject = true;
        new Thread() {
            public void run() {
                UserAgent ua = CallConnectionManager.getMotCallUa();
                CallUtils.cancelCall(ua);
            }
        }.start();
        mHandler.postDelayed(mInitCallRunnable, 3000);
    }


    /**
     * Rejects through CallUtils.rejectCall. On success the Receiver is driven to IDLE and the
     * screen returns via moveBack. On failure the user agent, if any, is told to listen again
     * instead of leaving the screen.
     */
    protected void force_reject() {
        LogUtils.put("SIP", "force_reject().......");
        // 呼び出し中フェーズでの拒否時、着信音を停止する
        CallControlService.sendStopRingToneIntent();
        UserAgent ua = CallConnectionManager.getMotCallUa();
        boolean result = CallUtils.rejectCall(ua);
        if (result) {
            Receiver.onState(ua, UserAgent.UA_STATE_IDLE, null);
            moveBack();
        }else {
            if(ua != null) {
                ua.listen();
            }
        }
    }

    /*
     * ビデオ通信画面を起動する
     */
    protected void startVideoView(final long sleeptime) {
        // Opens video once per visit, and only during a call with a remote video port. H.264, or
        // payload type 98 with video enabled, hands off to VideoPlayerActivity. Any other payload
        // goes through the in-process probe: the thread is started and the caller sleeps for
        // sleeptime while holding the lock. The result in socketstate is then read: 1 leads to the
        // movie view, 2 to a no-video message.
        SipdroidEngine sipengine = Receiver.engine();
        if( !vlock && CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL) && (sipengine.getRemoteVideo() != 0)) {
            vlock = true;

            if( sipengine.getVideoPayloadNo() == VideoConfig.RTP_H264_PAYLOADTYPE
                    || (sipengine.getVideoPayloadNo() == 98 && MotSettings.Phone.useVideo()) ) {
                intent = new Intent(this, VideoPlayerActivity.class );
                startActivity( intent );
            } else {
                // A probe starts only while no earlier probe has reported a result.
                // Receiver.video_state is set to 92 first, because the movie view check below
                // requires that value.
                if(socketstate == 0) {
                    synchronized(lock) {
                        Receiver.video_state = 92;
                        runVideoThread( sipengine.getRemoteAddr() , sipengine.getRemoteVideo() );
                        try {
                            Thread.sleep( sleeptime );
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // socketstate is read once into a local, so the branch taken matches a single
                // value even if the thread changes it meanwhile.
                int state = socketstate;
                if(state == 1) {
                    // The probe is stopped before the movie view opens. stopVideo clears running,
                    // which the check below requires to be false.
                    stopVideo();
                    synchronized(lock) {
                        try {
                            if( !running && Receiver.video_state == 92 ) {
                                Receiver.moveMovieView( mContext );
                            } else {
                                MotMessageBox.show(this, "MOT/Video", this.getString(R.string.no_video_packet) );
                            }
                        } catch (ActivityNotFoundException e) {}
                    }
                } else if(state == 2) {
                    try {
                        MotMessageBox.show(this, "MOT/Video", this.getString(R.string.no_video_packet));
                    }catch(Exception e){
                        Log.d(TAG, "@@@ Err : " +e);
                    }
                } else {
                    Log.d(TAG, "@@@ Err2 : ");
                }
            }
        }
    }


    /***
     * Videoストリーミング停止
     */
    private void stopVideo() {
        // running is cleared before the lock is taken, so the thread's own checks see it early.
        // Closing and nulling both sockets under the lock ends the receive loop, whose condition
        // needs both to be non-null. Nulling vThread does not interrupt the thread; it ends on its
        // own checks.
        running = false;
        synchronized(lock) {
            if (socket!=null) {
                socket.close();
                socket = null;
            }
            if (rtp_socket!=null) {
                rtp_socket.close();
                rtp_socket = null;
            }
            if (vThread != null) {
                vThread = null;
            }
        }
    }

    private void transfer() {
    }

    /**
     * Starts the probe only when neither a thread nor a socket exists. Each outer pass creates or
     * reuses the sockets and sends three probe packets. It then receives until the sockets are
     * gone, recording the result in socketstate. The outer loop repeats while running is true.
     */
    private void runVideoThread(final String addr, final int port) {
        final int videout_port = Receiver.engine().getLocalVideo();
        final String remote_addr = addr;
        final int remote_port = port;

        if (vThread == null && socket == null) {
            running = true;
            vThread = new Thread() {
                public void run() {
                    while (running) {
                        boolean ok = true;

                        // rtppacket1 has a 12-byte buffer, the size of a fixed RTP header with no
                        // payload, and is the probe that is sent. rtppacket2 is a 1000-byte buffer
                        // reused for every receive.
                        RtpPacket rtppacket1 = new RtpPacket(new byte[12], 0);
                        final RtpPacket rtppacket2 = new RtpPacket(new byte[1000], 0);
                        //ﾊﾟｹｯﾄ送信
                        try {
                            // Own sockets are created only when no player activity was launched or
                            // no RTP socket exists; otherwise the existing RTP socket's datagram
                            // socket is reused.
                            if(intent == null || rtp_socket == null) {
                                if(Receiver.video_state == 93) {
                                    Receiver.video_state = 92;
                                }
                                // Waits 600 ms before binding the local video port.
                                sleep(600);
                                socket = new SipdroidSocket( videout_port );
                                InetAddress sipAddr = InetAddress.getByName(remote_addr);
                                rtp_socket = new RtpSocket( socket , sipAddr , remote_port );
                                // Setup can block, so running is checked again; if stopVideo ran
                                // meanwhile, the sockets just created are closed and the thread
                                // exits.
                                if (!running) {
                                    stopVideo();
                                    return;
                                }
                                sleep(100);
                            } else {
                                socket = rtp_socket.getDatagramSocket();
                            }
                            // A 1000 ms receive timeout makes receive throw SocketTimeoutException
                            // instead of blocking forever, which lets the loop resend the probe.
                            rtp_socket.getDatagramSocket().setSoTimeout(1000);
                        } catch (Exception e) {
                            ok = false;
                        }
                        if (!ok)
                        {
                            try {
                                sleep(200);
                            } catch (InterruptedException e) {
                                return;
                            }
                            // A setup failure is retried every 200 ms while no result exists; once
                            // socketstate is 1 or 2, the thread exits instead.
                            if(socketstate == 0) {
                                continue;
                            } else {
                                // パケット無し
                                return;
                            }
                        }
                        // Payload type 98 is written into the probe header. Three probes are sent
                        // 200 ms apart; any send error sets state 2 and ends the thread.
                        rtppacket1.setPayloadType(98);
                        for(int num = 0 ; num<3 ; num++) {
                            try{
                                rtp_socket.send(rtppacket1);
                                sleep(200);
                            } catch(Exception e) {
                                // ソケットエラー
                                socketstate = 2;
                                return;
                            }
                        }
                        //パケットFULL受信
                        int i = 1;
                        // The loop runs until stopVideo nulls either socket. Each successful
                        // receive with payload sets state 1 and continues; anything else falls
                        // through to state 2.
                        while (socket != null && rtp_socket != null)
                        {
                            try {
                                rtp_socket.receive(rtppacket2);
                                nopacket = false;
                            } catch (SocketTimeoutException e) {
                                // 相手よりのパケットなし
                                try {
                                    // On timeout the probe is resent. The finally block sets state
                                    // 2 whether or not the resend worked; a later packet can still
                                    // raise it back to 1.
                                    rtp_socket.send(rtppacket1);
                                    sleep(200);
                                } catch (Exception e2) {
                                } finally {
                                    socketstate = 2;
                                }

                            }catch (IOException e) {
                                // On other I/O errors the datagram socket is disconnected and the
                                // loop pauses 200 ms. The counter starts at 1, so only the first
                                // such error skips the state update; for example, a second error
                                // makes i 3 and falls through to the check below.
                                if(socket != null && rtp_socket != null) {
                                    rtp_socket.getDatagramSocket().disconnect();
                                }
                                try {
                                    sleep(200);
                                } catch (InterruptedException e2) {
                                    e2.printStackTrace();
                                }
                                i++;
                                if(i == 2) {
                                    continue;
                                }
                            }
                            // rtppacket2 keeps the length from its last successful receive. After
                            // one good packet, a later pass through this check can therefore still
                            // report state 1.
                            if (rtppacket2.getPayloadLength() > 0 && !nopacket) {
                                socketstate  = 1;
                                continue;
                            }
                            socketstate = 2;
                        }
                        // Clearing vThread after the receive loop ends lets runVideoThread start a
                        // new probe once the sockets are also gone.
                        if (vThread != null) {
                            vThread = null;
                        }
                    }
                }
            };
            vThread.start();
        }
    }

    /**
     * These three hooks do nothing here. rejectWindows runs from reject() after the call is marked
     * DISCONNECTED, and displayCallStatus runs from onPause once the call is idle and a call
     * object remains.
     */
    protected void answerWindows() {
    }

    protected void rejectWindows() {
    }

    protected void displayCallStatus() {
    }

    /*
     * 保留動作、通話動作
     */
    public void hold() {
        // One toggle serves both directions; CallUtils decides from the user agent whether to hold
        // or resume.
        UserAgent ua = CallConnectionManager.getMotCallUa();
        CallUtils.toggleHold(ua);
    }

    /*
     * メニューから実行
     */
    protected void execPopupMenu(int id) {
        // Dispatches popup-menu ids; ids not listed are ignored. End-call goes straight to
        // force_reject, so unlike reject() it ignores the outgoing-call cancel lock.
        LogUtils.put("SIP", "+++++++++++ execute Popup menu: "+id);
        UserAgent ua = CallConnectionManager.getMotCallUa();

        switch(id) {
            case R.id.menu_answer:
                answer();
                break;
            case R.id.menu_endCall:
                force_reject();
                break;
            case R.id.menu_hold:
                hold();
                break;

            case R.id.menu_videoCall:
                // A held call is resumed before video starts, since startVideoView acts only in
                // the in-call state.
                if(CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD)) {
                    CallUtils.toggleHold(ua);
                }
                // enable Videoがオンもvideoパケットが無い場合
                if(Receiver.video_state == 91) {
                    // Receiver.video_state 91 shows the no-video toast instead of starting video.
                    DranoRelApp.showCustomToast(R.string.no_video_packet, 1);
                } else {
                    startVideoView(1000);
                }
                break;

            case R.id.menu_mute:
                CallUtils.toggleMute(ua);
                break;

            case R.id.menu_transfer:
                // Transfer first ensures the current call is on hold, then opens the forwarding
                // dialer drawer.
                if(!CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD)) {
                    hold();
                }

                SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.forward_dialer_container);
                drawer.setVisibility(View.VISIBLE);
                drawer.open();
                break;
            case R.id.menu_speaker: {
                // While dialing out, the speakerphone flag on AudioManager is flipped directly. In
                // a call, CallUtils receives the opposite mode: for example, a current speakermode
                // of MODE_NORMAL sends MODE_IN_CALL, and anything else sends MODE_NORMAL.
                if(CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_OUTGOING_CALL)) {
                    AudioManager audioManager = (AudioManager)DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
                    audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
                } else {
                    CallUtils.setSpeaker(ua, RtpStreamReceiver.speakermode == AudioManager.MODE_NORMAL ? AudioManager.MODE_IN_CALL  : AudioManager.MODE_NORMAL);
                }
            } break;

            case R.id.menu_phonebook:
                startActivity(DranoRelApp.getShowContactsIntent());
                break;

            case R.id.menu_telhistory:
                startActivity(DranoRelApp.getShowHistoryIntent());
                break;
        }
    }

    /**
     * Returns from the ended call, and does nothing once the activity is finishing. A forced
     * finish is queued for 3 seconds later. The call-ended result then decides where to go next,
     * and onStop is invoked directly, which finishes the activity when the call is idle.
     */
    protected void moveBack() {
        LogUtils.put("SIP", "....... moveBack(isFirst? "+(!isFinishing())+")");
        if(isFinishing()) {
            return;
        }
        // The delayed MSG_FORCE_FINISH makes sure the activity ends even if the listener path does
        // not finish it; onDestroy removes it.
        Message msg = mHandler.obtainMessage(MSG_FORCE_FINISH);
        mHandler.sendMessageDelayed(msg, 3000);
        ResultListener<Integer> mCallEndedBroadcastReceiver = new ResultListener<Integer>() {
            @Override
            public void onResultsSucceded(Integer resultCode) {
                LogUtils.put("SIP", "......  send CallEndedBroadcast finished. resultCode=["+(resultCode==Activity.RESULT_OK?"RESULT_OK":resultCode==Activity.RESULT_CANCELED?"RESULT_CANCELED":resultCode)+"], Activity isFinishing? "+isFinishing());
                if(resultCode == Activity.RESULT_OK) {
                    // On OK, one package type launches its external call-end activity, ignoring
                    // launch failures. Other builds go to the home screen after an outgoing call,
                    // but only when that setting is on and the number is not an entrance-unlock
                    // number.
                    if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK)) {
                        Intent intent = ExtAppUtils.Call.getCallEndActivityIntent();
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                // ActivityNotFoundException
                                // SecurityException
                            }

                        }
                    } else {
                        Connection connection = CallConnectionManager.getMotCallConn();
                        if(connection!=null && !connection.isIncoming() && MotSettings.Phone.isMoveHomeAfterOutgoingCall() && !MotSettings.EntranceUnlock.isEntranceUnlockCall(connection.getAddress())) {
                            LogUtils.put("SIP", "-----> moveHome(after OutgoingCall)");
                            Intent home = Receiver.createHomeIntent();
                            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(home);
                        }
                    }
                }
                // onStop is called by hand because the activity may still be in the foreground;
                // there it finishes the activity once the call is idle.
                if(!isFinishing()) {
                    onStop();
                }
            }
            @Override
            public void onResultsFail(Exception e) {
                if(!isFinishing()) {
                    onStop();
                }
            }
        };

        // sendCallEndedBroadcast invokes the listener synchronously, so the navigation above
        // completes before the call-log check runs.
        sendCallEndedBroadcast(Receiver.getCallEndReason(), mCallEndedBroadcastReceiver);

        PhoneAppliManager.checkSendCallLogResult();
    }


    /**
     * The switch in handleMessage here handles SHOW_VOLUME, ANSWER, SHOW_VIDEO, REJECT,
     * FORCE_FINISH and BACK; other codes pass through it without effect.
     */
    protected static final int MSG_ANSWER = 1;
    protected static final int MSG_BACK = 3;
    protected static final int MSG_TICK = 4;
    protected static final int MSG_PARK = 5;
    protected static final int MSG_FORWARDING = 6;
    protected static final int MSG_INFO = 7;
    protected static final int MSG_RESET_DRAWERS = 8;
    protected static final int MSG_SHOW_VOLUME = 9;
    protected static final int MSG_LOCKOFF = 10;
    protected static final int MSG_SHOW_VIDEO = 11;
    protected static final int MSG_REJECT = 12;
    protected static final int MSG_SPEAKER = 13;
    protected static final int MSG_FORCE_FINISH = 14;

    /**
     * A Handler built with no Looper argument binds to the thread that creates it, here the
     * activity's thread. Every message is forwarded to the overridable handleMessage.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            CallScreen.this.handleMessage(msg);
        }
    };

    protected void showVolumeDialog(int current) {
        if (volumeDialog == null) {
            volumeDialog = new VolumeDialog(this);
        }
        // The raw value is shifted by 32 before display: 35 shows as "+3db", 32 as "0db" and 30 as
        // "-2db".
        volumeDialog.setDispVolume(current - 32);
        volumeDialog.show();
    }

    /**
     * Each overload fills the missing arguments with 0 or null and funnels into the four-argument
     * form, which posts to mHandler.
     */
    protected void sendMessage(int what) {
        sendMessage( what, 0, 0, null );
    }

    protected void sendMessage(int what, Object obj) {
        sendMessage( what, 0, 0, obj );
    }

    protected void sendMessage(int what, int a1) {
        sendMessage( what, a1, 0, null );
    }

    protected void sendMessage(int what, int a1, int a2) {
        sendMessage( what, a1, a2, null );
    }

    protected void sendMessage(int what, int a1, int a2, Object obj) {
        Message msg = mHandler.obtainMessage(what, a1, a2, obj);
        mHandler.sendMessage(msg);
    }

    protected void handleMessage(Message msg) {
        LogUtils.put("SIP", "******* "+getClass().getSimpleName()+" handleMessage: "+msg.what);
        switch(msg.what) {
            case MSG_SHOW_VOLUME: {
                showVolumeDialog(msg.arg1);
            } break;

            case MSG_ANSWER: {
                // Answers only while the call is still incoming, so a stale message after the call
                // changes state does nothing.
                if(CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL)) {
                    answer();
                }
            } break;

            case MSG_SHOW_VIDEO:
                startVideoView(1500);
                break;

            case MSG_REJECT: {
                // Passes to reject() only in the in-call or outgoing states; reject() itself may
                // still ignore the request while the outgoing cancel lock is active.
                if(CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL)
                        || CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_OUTGOING_CALL)) {
                    reject();
                }
            } break;

            case MSG_FORCE_FINISH: {
                LogUtils.put("SIP", "######## .... force finish(isFinish? "+isFinishing()+")");
                if(!isFinishing()) {
                    finish();
                }
            } break;

            case MSG_BACK: {
                moveBack();
            } break;

        }
    }

    /**
     * Asks the control service to accept as a voice call; the answer happens asynchronously
     * through the service intent.
     */
    public void answer() {
        CallControlService.sendAcceptCallIntent(Receiver.CallType.VOICE, null);
    }

    /**
     * Returns null for states not listed. An incoming call reads as video only when video is
     * enabled and the call type is not VOICE.
     */
    public static String getCallStateString(Call.State state) {
        Context context = DranoRelApp.getUIContext();
        switch(state) {
            case ACTIVE:
                return context.getString(R.string.card_title_in_progress);
            case HOLDING:
                return context.getString(R.string.card_title_on_hold);
            case DIALING:
                return context.getString(R.string.card_title_dialing);
            case INCOMING:
                if(!MotSettings.Phone.useVideo() || Receiver.isCallType(Receiver.CallType.VOICE)) {
                    return context.getString(R.string.card_title_incoming_audio_call);
                }
                return context.getString(R.string.card_title_incoming_video_call);
            case DISCONNECTED:
                // Media failure is handled here because its string takes a format argument, which
                // getCallEndedStatusMsgId's id alone would not supply.
                if(Receiver.getCallEndReason() == Receiver.CallEndState.MEDIA_FAILED) {
                    return context.getString(R.string.media_failed, "000");
                }
                return context.getString(getCallEndedStatusMsgId(Receiver.getCallEndReason()));
            default:
                return null;
        }
    }

    /**
     * NORMAL and any other reason not listed fall to the generic call-ended text.
     */
    public static int getCallEndedStatusMsgId(Receiver.CallEndState reason) {
        switch(reason) {
            case BUSY:
                return R.string.card_title_call_busy;
            case NOT_FOUND:
                return R.string.card_title_notfound;
            case PARKED:
                return R.string.card_title_hold_end;
            case MEDIA_FAILED:
                return R.string.media_failed;
            case NO_CODEC:
                return R.string.card_title_ended_no_codec;
            case TEMPORARILY_UNAVAILABLE:
                return R.string.card_title_temporarily_unavailable;
            default:
                return R.string.card_title_call_ended;
        }
    }

    /**
     * Shows just the number with source NONE, which setCallPeerInfo marks as updatable.
     */
    private void setCallPeerNumber(String number) {
        setCallPeerInfo(null, number, null, PhoneLookupUtils.InfoSource.NONE);
    }

    protected void showMotPrivateHeadersInfo(String number, String tenantCode, String pxUserInfo, String pxExtensionName, String pcpiHeader) {
        // The arrival-number header is processed before the caller headers.
        showPCPIHeaderInfo(pcpiHeader);
        showPxHeadersInfo(number, tenantCode, pxUserInfo, pxExtensionName);
    }

    /**
     * With no caller number nothing is shown. A CTI name is shown at once while an external lookup
     * runs, which may replace it if its source ranks higher. Without a name, the contacts search
     * path is used instead.
     */
    private void showPxHeadersInfo(String number, String tenantCode, String pxUserInfo, String pxExtensionName) {
        Pair<String, String> info = getPxHeadersInfo(number, tenantCode, pxUserInfo, pxExtensionName);
        String name = info.first;
        String peerNumber = info.second;
        if(TextUtils.isEmpty(peerNumber)) {
            return;
        }
        if(!TextUtils.isEmpty(name)) {
            searchPhoneAppliContactAsync(peerNumber);
            LogUtils.put("SIP", "get CTI info: num="+peerNumber+", name="+name);
            setCallPeerInfo(name, peerNumber, null, PhoneLookupUtils.InfoSource.PBX_CTI);
        } else {
            searchAlriNorForCallPeer(peerNumber);
        }
    }

    private void showPCPIHeaderInfo(String header) {
        // Runs only when showing the arrival number is enabled. The tenant code is stripped from
        // both the arrival number and this account's username, and a call addressed to this
        // account's own number is not shown. If no profile or username is available, the number is
        // always shown.
        if(!MotSettings.Phone.isShownArrivalNumber()) {
            return;
        }
        String number = Utility.getNumberFromSipUri(header);
        UserAgent ua = CallConnectionManager.getCurrentUa();
        UserAgentProfile profile = (ua == null ? null : ua.getUaProfile());
        String arrivalNumber = Receiver.removeTenantCode(number, profile == null ? null : profile.tenantCode);
        if(TextUtils.isEmpty(arrivalNumber)) {
            return;
        }
        String myNumber = null;
        if(profile != null) {
            myNumber = Receiver.removeTenantCode(profile.username, profile.tenantCode);
        }
        // 自番号宛ての着信なら表示しない
        if(TextUtils.isEmpty(myNumber) || !myNumber.equals(arrivalNumber)) {
            searchAlriNorForArrivalNumber(arrivalNumber);
        }
    }

    /**
     * The number is shown immediately, then the external contact lookup and the device contacts
     * lookup run in parallel. Whichever finishes later wins only if setCallPeerInfo's source
     * priority allows it.
     */
    private void searchAlriNorForCallPeer(String number) {
        searchPhoneAppliContactAsync(number);
        setCallPeerNumber(number);
        PhoneLookupUtils.getContactAsync(getApplicationContext(), number, new PhoneLookupUtils.OnLookupCompleteListener() {
            @Override
            public void onLookupComplete(String lookupNumber, Cursor cursor) {
                Pair<String, String> result = getContactLookupResult(cursor);
                setCallPeerInfo(result.first, lookupNumber, result.second, PhoneLookupUtils.InfoSource.CONTACTS);
            }
        });
    }

    /**
     * The number is shown at once with found=false. After the lookup, the contact name or, failing
     * that, the number is shown with found=true.
     */
    private void searchAlriNorForArrivalNumber(String number) {
        setArrivalInfo(number, false);
        PhoneLookupUtils.getContactAsync(getApplicationContext(), number, new PhoneLookupUtils.OnLookupCompleteListener() {
            @Override
            public void onLookupComplete(String lookupNumber, Cursor cursor) {
                String name = getContactLookupResult(cursor).first;
                setArrivalInfo(!TextUtils.isEmpty(name) ? name : lookupNumber, true);
            }
        });
    }

    /*
     * 連絡先検索結果から（名前, 電話番号種別）を取得する
     */
    private Pair<String, String> getContactLookupResult(Cursor cursor) {
        // Reads the first row of either of two cursor shapes. Rows with display_name take the
        // system phone-type label from the type and label columns. Otherwise s_name and
        // i_inoutType are used, the latter as an index into the app's phone-type names. An empty
        // or null cursor yields (null, null). The cursor is always closed.
        String name = null;
        String label = null;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex("display_name");
                if(nameIndex >= 0) {
                    name = cursor.getString(nameIndex);
                    if(cursor.getColumnIndex("type") >= 0 && cursor.getColumnIndex("label") >= 0) {
                        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                        String customLabel = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                        CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, customLabel);
                        if(typeLabel != null) {
                            label = typeLabel.toString();
                        }
                    }
                } else {
                    int motNameIndex = cursor.getColumnIndex("s_name");
                    name = (motNameIndex >= 0 ? cursor.getString(motNameIndex) : null);
                    int typeIndex = cursor.getColumnIndex("i_inoutType");
                    if(typeIndex >= 0) {
                        String[] typeNames = DranoRelApp.getInstance().getResources().getStringArray(R.array.contactedit_select_phonetype_names);
                        try {
                            // Only a non-numeric type is caught and logged, leaving the label
                            // null.
                            label = typeNames[Integer.parseInt(cursor.getString(typeIndex))];
                        } catch(NumberFormatException e) {
                            LogUtils.put("SIP", "getContactLookupResult(): get phoneLabel error: "+e);
                        }
                    }
                }
            }
            cursor.close();
        }
        return new Pair<>(name, label);
    }

    private void searchPhoneAppliContactAsync(String number) {
        PhoneLookupUtils.getPhoneAppliContactAsync(number, new ResultListener<PhoneAppliManager.PhoneAppliContactInfo>() {
            @Override
            public void onResultsSucceded(PhoneAppliManager.PhoneAppliContactInfo info) {
                // Applied only when a non-empty name is found; lookup failures leave the current
                // display unchanged.
                if(info != null && !TextUtils.isEmpty(info.getName())) {
                    setCallPeerInfo(info.getName(), info.getNumber(), info.getLabel(), PhoneLookupUtils.InfoSource.PHONE_APPLI_CONTACTS);
                }
            }

            @Override
            public void onResultsFail(Exception e) {
            }
        });
    }

    /**
     * Passing true resets the priority so any next result is shown; false leaves the current
     * source in place.
     */
    @Override
    public void setCallPeerUpdatable(boolean updatable) {
        if(updatable) {
            mCurrentInfoSource = PhoneLookupUtils.InfoSource.NONE;
        }
    }

    /**
     * Chooses what to show under mInfoSourceLock and stores it on the earliest connection's
     * CallerInfo. For the number already shown, a lower-ranked source is ignored; a different
     * number always replaces the display. Service and park-key names replace the raw name and hide
     * the number, "anonymous" (any case) shows the anonymous label with no number, and dashes are
     * stripped, so "03-1234" becomes "031234".
     */
    protected void setCallPeerInfo(String name, String number, String label, PhoneLookupUtils.InfoSource infoSource) {
        String peerNumber = number;
        synchronized(mInfoSourceLock) {
            Call call = CallConnectionManager.getMotCall();
            Connection connection = (call != null ? call.getEarliestConnection() : null);
            String dispNumber = null;
            CallerInfo callerInfo = (connection != null ? connection.getCallerInfo() : null);
            // 同じ番号で、より優先度の高い情報源の表示があれば更新しない
            if(callerInfo != null && callerInfo.phoneNumber != null && callerInfo.phoneNumber.equals(number)
                    && mCurrentInfoSource.ordinal() > infoSource.ordinal()) {
                LogUtils.put("SIP", "infoSource="+infoSource+", (current="+mCurrentInfoSource+") ................... ignored.");
                return;
            }
            // The source is recorded before display, so a later lower-ranked result for this
            // number is refused.
            mCurrentInfoSource = infoSource;
            String dispName;
            if(TextUtils.isEmpty(number)) {
                if(TextUtils.isEmpty(name)) {
                    dispName = getString(R.string.unknown);
                } else {
                    dispName = name;
                }
                dispNumber = peerNumber;
            } else if(number.equalsIgnoreCase("anonymous")) {
                dispName = DranoRelApp.getInstance().getString(R.string.anonymous);
            } else if(MotSettings.Phone.isCallRejectSettingNumber(number)) {
                dispName = PhoneLookupUtils.getServiceDisplayName(number);
                if(!TextUtils.isEmpty(dispName)) {
                    peerNumber = null;
                } else {
                    dispName = name;
                }
                dispNumber = peerNumber;
            } else {
                dispName = PhoneLookupUtils.getServiceDisplayName(number);
                if(!TextUtils.isEmpty(dispName)) {
                    peerNumber = null;
                } else {
                    dispName = name;
                }
                // A park-key name overrides any service or contact name and leaves dispNumber
                // null; otherwise the number, or null if a service name hid it, is shown.
                String parkKeyName = PhoneLookupUtils.getParkKeyDisplayName(number);
                if(!TextUtils.isEmpty(parkKeyName)) {
                    dispName = parkKeyName;
                } else {
                    dispNumber = peerNumber;
                }
            }
            if(!TextUtils.isEmpty(dispNumber)) {
                dispNumber = dispNumber.replaceAll("-", "");
            }
            if(connection != null) {
                // Only NONE and CONTACTS results are marked updatable in the stored CallerInfo.
                boolean updatable = (infoSource == PhoneLookupUtils.InfoSource.NONE
                        || infoSource == PhoneLookupUtils.InfoSource.CONTACTS);
                connection.setCallerInfo(new CallerInfo(dispNumber, dispName, label, null, updatable, infoSource));
                CallConnectionManager.setMotCallConn(connection);
            }
            // Always called, even with no connection, so the subclass view updates regardless of
            // whether CallerInfo could be stored.
            setCallPeerInfo(dispName, dispNumber, label);
        }
    }

    /**
     * Prefers the user-info header. If it yields no name, the extension-name header supplies the
     * name and the number comes from user-info when parsed, else from the given number. Example:
     * "100,a,b,c,d,41 42" gives ("AB", "100"), assuming the tenant code leaves "100" unchanged.
     */
    public static Pair<String, String> getPxHeadersInfo(String number, String tenantCode, String pxUserInfo, String pxExtensionName) {
        Pair<String, String> info = null;
        if(!TextUtils.isEmpty(pxUserInfo)) {
            info = getPxUserInfo(pxUserInfo, tenantCode);
        }
        if(info == null || TextUtils.isEmpty(info.first)) {
            String name = getPXExtensionName(pxExtensionName);
            String peerNumber = (info != null ? info.second : number);
            info = new Pair<>(name, peerNumber);
        }
        return info;
    }

    /*
     * カンマ区切りのユーザ情報から（名前, 番号）を取得する
     */
    private static Pair<String, String> getPxUserInfo(String userInfo, String tenantCode) {
        // Field 0, minus the tenant code, is the number and field 5, hex-decoded, is the name.
        // String.split drops trailing empty fields, so fewer than six non-empty trailing fields
        // leave the name null.
        String name = null;
        String number = null;
        if(userInfo != null) {
            String[] fields = userInfo.split(",");
            if(fields.length > 0) {
                number = Receiver.removeTenantCode(fields[0], tenantCode);
                if(fields.length > 5 && fields[5].length() > 0) {
                    name = getUTFString(fields[5]);
                }
            }
        }
        return new Pair<>(name, number);
    }

    /*
     * 空白区切りの16進コードポイント列を文字列に変換する（変換できない要素はそのまま残す）
     */
    private static String getPXExtensionName(String codes) {
        // Null or empty input is returned unchanged. Each space-separated token that parses as a
        // hex code point becomes that character; other tokens are kept as text, so "41 zz 42"
        // becomes "AzzB". Values outside the Unicode range throw and are also kept.
        if(!TextUtils.isEmpty(codes)) {
            StringBuilder sb = new StringBuilder();
            for(String code : codes.split(" ")) {
                if(!TextUtils.isEmpty(code)) {
                    try {
                        int[] codePoints = { Integer.parseInt(code, 16) };
                        sb.append(new String(codePoints, 0, 1));
                    } catch(Exception e) {
                        sb.append(code);
                    }
                }
            }
            codes = sb.toString();
        }
        return codes;
    }

    /*
     * 空白区切りの16進コードポイント列を文字列に変換する（変換できない要素は捨てる）
     */
    private static String getUTFString(String codes) {
        // Same decoding but tokens that fail to parse are dropped, so "41 zz 42" becomes "AB";
        // empty tokens from doubled spaces fail to parse and vanish.
        StringBuilder sb = new StringBuilder();
        String[] codeArray = codes.split(" ");
        for(int i = 0; i < codeArray.length; i++) {
            try {
                int[] codePoints = { Integer.parseInt(codeArray[i], 16) };
                sb.append(new String(codePoints, 0, 1));
            } catch(Exception e) {
            }
        }
        return sb.toString();
    }

    public static void sendCallEndedBroadcast(Receiver.CallEndState reason, ResultListener<Integer> listener) {
        LogUtils.put("SIP", "...  isSend? "+MotSettings.Phone.isSendCallEndedEvent());
        if(listener != null) {
            // The setting is only logged. A non-null listener receives RESULT_OK on the calling
            // thread before this returns.
            listener.onResultsSucceded(Activity.RESULT_OK);
        }
    }

    /**
     * Replaces any message dialog already showing, so only one is open at a time. The OK button
     * has no listener, so it just dismisses; onStop also cancels it.
     */
    @Override
    public void onMessageDialogShown(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setPositiveButton(R.string.cmd_ok, null);
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
        mDialog = builder.show();
    }

    protected abstract void setArrivalInfo(String arrivalInfo, boolean found);

    protected abstract void setCallPeerInfo(String name, String number, String label);

    /**
     * Volume readout that closes itself 2 seconds after it is shown or after a volume key is
     * released. Holding a volume key cancels the timer and adjusts the call volume.
     */
    private static class VolumeDialog extends Dialog {
        private String msg = null;

        private Context mContext;

        private Timer closeTimer = null;

        protected VolumeDialog(Context context) {
            super(context);
            mContext = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Default width is 150; phone types 302 and 304 use 300 only below SDK level 10.
            int width = 150;
            if(GlobalParam.isPhoneType(302) || GlobalParam.isPhoneType(304)) {
                if(Build.VERSION.SDK_INT >= 10) {
                    // Android 2.3.3 以降
                    width = 150;
                } else {
                    width = 300;
                }
            }
            ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            setContentView(
                    getLayoutInflater().inflate(R.layout.volume_dialog, null),
                    layout);
        }

        @Override
        public void cancel() {
            clearCloseTimer();
            super.cancel();
        }

        @Override
        public void show() {
            // The label is refreshed on every show, so setDispVolume must be called first for the
            // latest value to appear.
            TextView mInfo = (TextView)findViewById(R.id.current_volume);
            mInfo.setText(msg);
            super.show();
            setCloseTimer();
        }

        /**
         * Volume keys are consumed here so the system volume UI does not also react; each press
         * stops the close timer and adjusts via CallUtils.adjust2.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    clearCloseTimer();
                    UserAgent mMotCallUa = CallConnectionManager.getMotCallUa();
                    CallUtils.adjust2(mMotCallUa, keyCode, true);
                    return true;
            }
            return false;
        }

        /**
         * Releasing a volume key restarts the close countdown; other keys are not consumed.
         */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    setCloseTimer();
                    return true;
            }
            return false;
        }

        /**
         * Positive values get a leading "+", while zero and negatives use the number's own form,
         * e.g. 0 gives "0db".
         */
        public void setDispVolume(int current) {
            if(current > 0) {
                msg = "+"+current+"db";
            }
            else {
                msg = current+"db";
            }
        }

        private void clearCloseTimer() {
            if(closeTimer!=null) {
                closeTimer.cancel();
                closeTimer = null;
            }
        }

        /**
         * Only one timer exists at a time; clearCloseTimer must run before a new countdown can
         * start. The daemon Timer does not keep the process alive, and cancel() also clears the
         * timer.
         */
        private void setCloseTimer() {
            if(closeTimer==null) {
                closeTimer = new Timer(true);
                closeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        VolumeDialog.this.cancel();
                    }
                }, 2000);
            }
        }
    }

    public static class CallQualityView extends TextView {

        /**
         * The setting is read once when the view is constructed; later changes take effect only
         * with a new view.
         */
        private boolean isShowText = MotSettings.Phone.isShowCallQuality();

        public CallQualityView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * rate is a fraction, so 0.0123 shows "1.23% LOSS". The label is visible only during an
         * active call and only when the setting is on.
         */
        protected void setLossRate(float rate) {
            setText(String.format("%.2f", 100*rate)+"% LOSS");
            if(CallConnectionManager.getMotCallUaState() != UserAgent.UA_STATE_INCALL) {
                setVisibility(INVISIBLE);
            } else {
                if(isShowText) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * Status-driven image button; subclasses map an integer status to theme-supplied foreground
     * and background resources.
     */
    public static abstract class FunctionButton extends ImageButton {
        public FunctionButton(Context context) {
            this(context, null);
        }
        public FunctionButton(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }
        public FunctionButton(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public abstract void setStatus(int status);

        protected void setResourceById(int fgId, int bgId) {

            // A resource id of 0, which getResourceId returns when the theme attribute is missing,
            // leaves the current image or background unchanged.
            if(fgId > 0) {
                setImageResource(fgId);
            }
            if(bgId > 0) {
                setBackgroundResource(bgId);
            }
        }
    }

    public static class TransferDialButton extends FunctionButton {
        private final int FOREGROUND_ID_NORMAL;
        private final int BACKGROUND_ID_NORMAL;
        private final int FOREGROUND_ID_CALLING;
        private final int BACKGROUND_ID_CALLING;
        private final int FOREGROUND_ID_CONNECTED;
        private final int BACKGROUND_ID_CONNECTED;

        public TransferDialButton(Context context) {
            this(context, null);
        }

        public TransferDialButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Passing a null AttributeSet reads the values from the current theme rather than from
            // layout attributes.
            TypedArray arr = context.obtainStyledAttributes(null, R.styleable.CustomTheme);
            FOREGROUND_ID_NORMAL = arr.getResourceId(R.styleable.CustomTheme_TransferDialButtonFGNormal, 0);
            BACKGROUND_ID_NORMAL = arr.getResourceId(R.styleable.CustomTheme_TransferDialButtonBGNormal, 0);
            FOREGROUND_ID_CALLING = arr.getResourceId(R.styleable.CustomTheme_TransferDialButtonFGCalling, 0);
            BACKGROUND_ID_CALLING = arr.getResourceId(R.styleable.CustomTheme_TransferDialButtonBGCalling, 0);
            FOREGROUND_ID_CONNECTED = arr.getResourceId(R.styleable.CustomTheme_TransferDialButtonFGConnected, 0);
            BACKGROUND_ID_CONNECTED = arr.getResourceId(R.styleable.CustomTheme_TransferDialButtonBGConnected, 0);
            arr.recycle();
        }

        @Override
        public void setStatus(int status) {

            boolean visible = true;

            // Status 6 shows the connected images, while 5 and 8 show the calling images and hide
            // the button. Status 4 first stops the PSTN ringer and then falls through to the
            // normal images, as every other status does. The button is made clickable again each
            // time.
            switch(status) {
                case 6:
                    setResourceById(FOREGROUND_ID_CONNECTED, BACKGROUND_ID_CONNECTED);
                    break;
                case 5:
                case 8:
                    setResourceById(FOREGROUND_ID_CALLING, BACKGROUND_ID_CALLING);
                    visible = false;
                    break;
                case 4:
                    CallControlService.sendStopPstnRingerIntent();
                    // fall through
                default:
                    setResourceById(FOREGROUND_ID_NORMAL, BACKGROUND_ID_NORMAL);
                    break;
            }
            setVisibility(visible ? View.VISIBLE : View.GONE);
            setClickable(true);
        }

    }

    public static class CallEndButton extends Button {

        /**
         * These ids are static, so each new button overwrites them for every instance; all
         * instances share the theme values last read.
         */
        private static int RESID_BAK_ENDCALL, RESID_BAK_REJECTCALL, RESID_BAK_HOLDOFF,
            RESID_BAK_TRANSFER, RESID_BAK_TRANSFEROFF;

        public CallEndButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray arr = context.obtainStyledAttributes(null, R.styleable.CustomTheme);
            RESID_BAK_ENDCALL = arr.getResourceId(R.styleable.CustomTheme_FixedInCallButton_Back_EndCall, 0);
            RESID_BAK_REJECTCALL = arr.getResourceId(R.styleable.CustomTheme_FixedInCallButton_Back_RejectCall, 0);
            RESID_BAK_HOLDOFF = arr.getResourceId(R.styleable.CustomTheme_FixedInCallButton_Back_HoldOff, 0);
            RESID_BAK_TRANSFER = arr.getResourceId(R.styleable.CustomTheme_FixedInCallButton_Back_TransferDial, 0);
            RESID_BAK_TRANSFEROFF = arr.getResourceId(R.styleable.CustomTheme_FixedInCallButton_Back_TransferDialOff, 0);
            arr.recycle();
        }

        /**
         * Enabled and visible are restored on every call before the status applies. Status 1 is
         * the reject button and is hidden when its setting is off, 4 is hold-off, 5 and 8 cancel
         * transfer, 6 is transfer, and 0 shows end-call disabled. Every other value shows an
         * enabled end-call.
         */
        public void setStatus(int status) {
            setEnabled(true);
            setVisibility(VISIBLE);
            switch(status) {
                case 1:
                    //着信時の拒否ボタン
                    setText(R.string.fixedincall_reject_call);
                    setBackgroundResource(RESID_BAK_REJECTCALL);
                    if (!MotSettings.Phone.isShowRejectCallBtn()) {
                        setVisibility(GONE);
                    }
                    break;
                case 4:
                    //保留中の保留解除ボタン
                    setText(R.string.fixedincall_hold_off);
                    setBackgroundResource(RESID_BAK_HOLDOFF);
                    break;
                case 5:
                case 8:
                    setText(R.string.fixedincall_cancel_transfer);
                    setBackgroundResource(RESID_BAK_TRANSFEROFF);
                    break;
                case 6:
                    setText(R.string.fixedincall_transfer);
                    setBackgroundResource(RESID_BAK_TRANSFER);
                    break;
                case 0:
                    //終話ボタン（無効）
                    setText(R.string.fixedincall_end_call);
                    setBackgroundResource(RESID_BAK_ENDCALL);
                    setEnabled(false);
                    break;
                default:
                    setText(R.string.fixedincall_end_call);
                    setBackgroundResource(RESID_BAK_ENDCALL);
                    break;
            }
        }
    }

    /**
     * Status 4 shows the held images, while 5, 6 and 8 show the stop-forwarding images and every
     * other value the normal ones; the button is made clickable after each update.
     */
    public static class HoldButton extends FunctionButton {
        private final int FOREGROUND_ID_NORMAL;
        private final int BACKGROUND_ID_NORMAL;
        private final int FOREGROUND_ID_HOLDED;
        private final int BACKGROUND_ID_HOLDED;
        private final int FOREGROUND_ID_STOPFWD;
        private final int BACKGROUND_ID_STOPFWD;

        public HoldButton(Context context) {
            this(context, null);
        }

        public HoldButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray arr = context.obtainStyledAttributes(null, R.styleable.CustomTheme);
            FOREGROUND_ID_NORMAL = arr.getResourceId(R.styleable.CustomTheme_HoldButtonFGNormal, 0);
            BACKGROUND_ID_NORMAL = arr.getResourceId(R.styleable.CustomTheme_HoldButtonBGNormal, 0);
            FOREGROUND_ID_HOLDED = arr.getResourceId(R.styleable.CustomTheme_HoldButtonFGHolded, 0);
            BACKGROUND_ID_HOLDED = arr.getResourceId(R.styleable.CustomTheme_HoldButtonBGHolded, 0);
            FOREGROUND_ID_STOPFWD = arr.getResourceId(R.styleable.CustomTheme_HoldButtonFGStopFwd, 0);
            BACKGROUND_ID_STOPFWD = arr.getResourceId(R.styleable.CustomTheme_HoldButtonBGStopFwd, 0);
            arr.recycle();
        }

        @Override
        public void setStatus(int status) {
            switch(status) {
                case 4:
                    setResourceById(FOREGROUND_ID_HOLDED, BACKGROUND_ID_HOLDED);
                    break;
                case 5:
                case 6:
                case 8:
                    setResourceById(FOREGROUND_ID_STOPFWD, BACKGROUND_ID_STOPFWD);
                    break;
                default:
                    setResourceById(FOREGROUND_ID_NORMAL, BACKGROUND_ID_NORMAL);
                    break;
            }
            setClickable(true);
        }
    }
}
