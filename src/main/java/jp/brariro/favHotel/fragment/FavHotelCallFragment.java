/*
 * Drives an in-call screen for one call. It inflates the layout, wires the accept, end and speaker
 * buttons, and redraws the title, button visibility and speaker icon from the current call
 * progress. Button taps go to either the push-call path or the SIP user-agent path, checking
 * PushCallManager first and CallConnectionManager second. The redraw in updateScreenInfo runs on
 * every resume and on every call-state notification, and the proximity screen guard from the
 * layout is unregistered on destroy.
 */
package jp.brariro.favHotel.fragment;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.dranorel.CallUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.fragment.IncallFragment;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.media.RtpStreamReceiver;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.sipua.ui.ProximityScreenGuard;
import jp.dranorel.sipua.UserAgent;

/**
 * ホットル：「通話中画面」フラグメント
 */
public class FavHotelCallFragment extends IncallFragment
    implements LocalBroadcastReceiver.CallStateChangeListener, LocalBroadcastReceiver.UpdateCallScreenListener {

    private TextView mTvMessage; // メッセージテキスト
    private View mBtnCallAccept; // 通話応答ボタン
    private View mBtnCallEnd; // 通話終了ボタン
    private ImageView mBtnSpeaker; // スピーカボタン
    private ProximityScreenGuard mScreenGuard; // 誤タップ防止レイヤ

    /**
     * インスタンス取得
     * 
     * @return newインスタンス
     */
    public static FavHotelCallFragment newInstance() {
        // An empty Bundle is attached so getArguments() returns a non-null Bundle after creation.
        final FavHotelCallFragment fragment = new FavHotelCallFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.brariro_fragment_favhotel_call, container,
                        false);

        // 画面構築用View取得
        mTvMessage = (TextView) view.findViewById(R.id.tvMessage);
        mBtnCallAccept = view.findViewById(R.id.btnCallAccept);
        mBtnCallEnd = view.findViewById(R.id.btnCallEnd);
        mBtnSpeaker = (ImageView) view.findViewById(R.id.btnSpeaker);
        mScreenGuard = (ProximityScreenGuard) view.findViewById(R.id.screenGuard);

        mBtnCallAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The push incoming state is checked before the SIP state, so a pending push call
                // is answered even if the user agent also reports an incoming call.
                if (PushCallManager.isMotCallIncomingState()) {
                    // プッシュ着信
                    Bundle pushMsg = PushCallManager.getCurrentPushCallInfo();
                    // With no stored push info the tap does nothing; otherwise the "pickup" entry
                    // is passed as from, together with the whole push Bundle.
                    if (pushMsg != null) {
                        String from = pushMsg.getString("pickup");
                        answerPushCall(from, pushMsg);
                    }
                } else if (CallConnectionManager.getMotCallUaState() == UserAgent.UA_STATE_INCOMING_CALL) {
                        // SIP通話着信
                    answerCall();
                }
             }
        });

        mBtnCallEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // When no push call is pending, rejectCall runs for any user-agent state except
                // UA_STATE_IDLE, which covers both incoming and outgoing calls.
                if (PushCallManager.isMotCallIncomingState()) {
                    // プッシュ着信
                    Bundle pushMsg = PushCallManager.getCurrentPushCallInfo();
                    // Unlike accept, rejecting still goes ahead when the push info is missing,
                    // passing null for both the caller and the Bundle.
                    String from = pushMsg == null ? null : pushMsg.getString("pickup");
                    rejectPushCall(from, pushMsg);
                } else if(!CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
                    // SIP通話着信, 発信
                    rejectCall();
                }
            }
        });

        mBtnSpeaker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 通話状態を判定
                boolean isIncomeCall = CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_OUTGOING_CALL);
                boolean isOnSp = false;
                // Only the UA_STATE_OUTGOING_CALL state toggles the AudioManager speakerphone flag
                // directly; every other state goes through CallUtils.setSpeaker with a new audio
                // mode.
                if (isIncomeCall) {
                    // 着信済みの場合は、スピーカォン・オフを切り替える。
                    AudioManager audioManager = (AudioManager)DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
                    // The new value is the inverse of what AudioManager reports, so each tap flips
                    // it, and the same value then picks the icon below.
                    isOnSp = !audioManager.isSpeakerphoneOn();
                    audioManager.setSpeakerphoneOn(isOnSp);
                } else {
                    // 未着信時の場合［発信中］、スピーカーモードを切り替える
                    int newmode;
                    // Any speaker mode other than MODE_NORMAL switches back to MODE_NORMAL, and
                    // MODE_NORMAL switches to MODE_IN_CALL.
                    if (RtpStreamReceiver.speakermode != AudioManager.MODE_NORMAL) {
                        newmode = AudioManager.MODE_NORMAL;
                    } else {
                        newmode = AudioManager.MODE_IN_CALL;
                    }
                    CallUtils.setSpeaker(CallConnectionManager.getMotCallUa(), newmode);
                    // The icon state is read back from CallUtils.isSpeakerOn() after the mode
                    // change, not derived from newmode.
                    isOnSp = CallUtils.isSpeakerOn();
                }
                // スピーカーアイコンをOnOff状態に設定
                if (isOnSp) {
                    mBtnSpeaker.setImageResource(R.drawable.ic_speaker_on);
                } else {
                    mBtnSpeaker.setImageResource(R.drawable.ic_speaker_off);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 画面情報更新
        updateScreenInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard is null if onCreateView never ran, so the sensor is only unregistered when the
        // view was built.
        if (mScreenGuard != null) {
            mScreenGuard.unregisterSensor();
        }
    }

    /**
     * 画面情報更新処理<br>
     * 通話状態に応じた情報を画面に反映する。
     */
    private void updateScreenInfo() {
        int titleId, btnStartVisi, btnEndVisi;
        // Progress is taken for the UA returned by getMotCallUa(); a null result would throw
        // NullPointerException at the enum switch.
        NotificationHandler.CallProgress progress = CallConnectionManager.getCallProgress(CallConnectionManager.getMotCallUa());
        switch (progress) {
        case INCOMING:
            // 着信
            // titleの表示
            titleId = R.string.card_title_incoming_audio_call;
            // Only INCOMING shows the accept button, and the end button stays visible beside it so
            // the call can be declined.
            btnStartVisi = View.VISIBLE;
            btnEndVisi = View.VISIBLE;
            break;
        case OUTGOING:
            // 発信中
            // titleの表示
            titleId = R.string.card_title_dialing;
            btnStartVisi = View.GONE;
            btnEndVisi = View.VISIBLE;
            break;
        case IDLE:
            // 通話終了
            titleId = R.string.card_title_call_ended;
            btnStartVisi = View.GONE;
            btnEndVisi = View.GONE;
            break;
            // 通話中
        default:
            // Every progress value not matched above is treated as an active call: the accept
            // button is hidden and the end button is shown.
            titleId = R.string.card_title_in_progress;
            btnStartVisi = View.GONE;
            btnEndVisi = View.VISIBLE;
            break;
        }

        // 各表示内容を設定
        mTvMessage.setText(titleId);
        mBtnCallAccept.setVisibility(btnStartVisi);
        mBtnCallEnd.setVisibility(btnEndVisi);

        // 画面自動終了のための時間設定
        setMoveBackTimer();
        // The speaker icon is resynced from CallUtils on each refresh, so a change made outside
        // this screen shows up on resume or on a state change.
        if(CallUtils.isSpeakerOn()) {
            mBtnSpeaker.setImageResource(R.drawable.ic_speaker_on);
        }
        else {
            mBtnSpeaker.setImageResource(R.drawable.ic_speaker_off);
        }

        if(!CallUtils.isOnCallState()) {
            // 通話中でない場合は終了する
            onStop();
        }
    }

    @Override
    public void onCallStateChanged() {
        // Called through LocalBroadcastReceiver.CallStateChangeListener, it reuses the same
        // refresh as onResume.
        updateScreenInfo();
    }

    @Override
    public void onVoipPacketLossed(float percentage) {
        // 未使用
    }

    @Override
    protected void closeFragment() {
        // getActivity() is null once the fragment is detached, and a finishing activity is already
        // closing, so both cases are skipped and back navigation only runs on a live activity.
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            // 前画面に戻る
            activity.onBackPressed();
        }
    }

    @Override
    protected void answerWindows() {
    }

    @Override
    protected void rejectWindows() {
    }
}
