/*
 * Shared base for call screens that answers, rejects and closes calls, leaving window changes and
 * the final close to subclasses. Timed work runs on a main-thread Handler keyed by MessageType
 * ordinals. Cancel is enabled two seconds after start, and rejects and ended push calls queue a
 * forced finish three seconds later. moveBack queues a fallback close while it broadcasts the call
 * end. Push calls consult PushCallManager pickup state, so a number already marked canceled ends
 * the screen instead of being answered or rejected.
 */
package jp.dranorel.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import jp.alrinor.ui.BaseFragment;
import jp.dranorel.CallUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.Call;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.sipua.ui.CallScreen;
import jp.dranorel.sipua.ui.Receiver;

public abstract class IncallFragment extends BaseFragment implements LocalBroadcastReceiver.CallStateChangeListener{

	private AlertDialog mDialog = null;

	private enum MessageType {
		ANSWER,
		REJECT,
		FORCE_FINISH,
		ENABLE_CANCELCALL,
		CLOSE_FRAGMENT;

		/**
		 * Maps Message.what back to a type. An out-of-range value becomes ANSWER, which the
		 * handler has no case for, so nothing happens.
		 */
		public static MessageType fromOrdinal(int ordinal) {
			MessageType[] items = values();
			if (ordinal>=0 && ordinal < items.length) return items[ordinal];
			else return ANSWER;
		}
	}
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			// The agent is looked up when the message is delivered, so each delayed message acts
			// on whichever agent is current at that moment.
			UserAgent ua = CallConnectionManager.getMotCallUa();
			MessageType type = MessageType.fromOrdinal(msg.what);
			switch (type) {

			case REJECT:
				CallUtils.cancelCall(ua);
				break;

			case FORCE_FINISH:
				LogUtils.put("SIP", "force_reject().......");
				CallControlService.sendStopRingToneIntent();
				// This is the fallback after a reject or call end. If the call can be rejected,
				// the idle state is reported and the screen closes; otherwise the agent is returned
				// to listening.
				if(CallUtils.rejectCall(ua)) {
					Receiver.onState(ua, UserAgent.UA_STATE_IDLE, null);
					moveBack();
				}
				else if(ua != null) ua.listen();
				break;

			case ENABLE_CANCELCALL:
				setEnabledCancelCall(true);
				break;

			case CLOSE_FRAGMENT:
				closeFragment();
				break;
			default:
			}
		}
	};
	/**
	 * Set once this screen issues a reject. It blocks repeat rejects and shortens the close delay
	 * in setMoveBackTimer to 500 ms.
	 */
	private boolean mRejectFromMe = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Push-call progress is reset to idle on each creation, using the configured calling
		// timeout.
		PushCallManager.setProgressState(PushCallManager.ProgressState.IDLE, MotSettings.Phone.getPushCallCallingTimeout());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cleared on each start. For outgoing calls, cancel stays off until the ENABLE_CANCELCALL
		// message fires 2000 ms later.
		mRejectFromMe = false;
		if(getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity)getActivity()).unlockScreen();
		setMoveBackTimer();
		mHandler.sendEmptyMessageDelayed(MessageType.ENABLE_CANCELCALL.ordinal(), 2000);
		if (CallConnectionManager.getMotCallUaState() == UserAgent.UA_STATE_INCOMING_CALL)
		CallControlService.sendStartRingToneIntent(Receiver.getSipRingtone());
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!CallUtils.isOnCallState()) {
			// A media failure is reported once. The reason is reset to NORMAL after the toast, so
			// later pauses show nothing.
			if(Receiver.getCallEndReason()==Receiver.CallEndState.MEDIA_FAILED) {
	            DranoRelApp.showCustomToast(getString(R.string.media_failed, "000"), Toast.LENGTH_LONG);
				Receiver.setCallEndReason(Receiver.CallEndState.NORMAL);
			}
		}
	}

	protected void answerCall() {
		CallControlService.sendStopRingToneIntent();
		CallUtils.answerCallAsync(CallConnectionManager.getMotCallUa(), null);
	}

	/** モバイルコール着信応答
	 * @param number  発信先
	 * @param context モバイルコールパラメータ
	 */
	protected void answerPushCall(final String number, final Bundle context) {
		// A pickup is attempted only while this number's state is not canceled; otherwise the
		// screen takes the call-ended path. The cancel timer is started with 0 in both cases.
		if (!PushCallManager.isPickupStateCanceled(number)) {
			callPickupNum(Receiver.CallType.VOICE, number, null, context);
		} else {
			onCallEnded();
		}
		PushCallManager.startCancelTimer(0);
	}

	/** モバイルコール着信拒否
	 * @param number  発信先
	 * @param context モバイルコールパラメータ
	 */
	protected void rejectPushCall(final String number, final Bundle context) {
		final boolean isPickupStateCanceled = PushCallManager.isPickupStateCanceled(number);
		LogUtils.put("HOTEL", "******* PUSH Call canceled: " + number + "(already canceled?: "+isPickupStateCanceled+")");
		// With an empty number or an already canceled pickup, no reject intent is sent and the
		// screen ends as a normal call end.
		if (!TextUtils.isEmpty(number) && !isPickupStateCanceled) {
			CallControlService.sendRejectCallIntent(context);
		} else {
			onCallEnded();
		}
	}

	private boolean callPickupNum(final Receiver.CallType type, final String number, final String callid, final Bundle context) {
		// Returns false with no side effects for an empty number or when the call agent is not
		// idle.
		if (TextUtils.isEmpty(number))
			return false;
		if (!CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE))
			return false;
		Receiver.setCallType(type);
		final SipdroidEngine engine = Receiver.engine();
		// On success the number is marked logged and canceled and cleared as the current pickup. A
		// second answer or reject for it then takes the ended path.
		if (engine.pushAnswerCall(number, context)) {
			PushCallManager.setPickupStateIsLogged(number);
			PushCallManager.clearCurrentPickupNum();
			PushCallManager.setPickupStateCancel(number);
			return true;
		} else {
			final AlertDialog.Builder builder;
			final Context themeContext = getActivity();
			// On failure the engine's error message is shown in a themed dialog, and cancelling
			// that dialog leads back through moveBack.
			TypedArray a = themeContext.obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);
			builder = new AlertDialog.Builder(themeContext)
				.setMessage(engine.get_ErrorMes())
				.setTitle(a.getString(2))
				.setIcon(a.getDrawable(216))
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						moveBack();
					}
				});
			mDialog = builder.show();
			a.recycle();
			return false;
		}
	}

	private void onCallEnded() {
		PushCallManager.startCancelTimer(0);

		// The FORCE_FINISH message three seconds later is a fallback in case the ended broadcast
		// does not lead to a close.
		Message msg = mHandler.obtainMessage(MessageType.FORCE_FINISH.ordinal());
		mHandler.sendMessageDelayed(msg, 3000);
		CallScreen.sendCallEndedBroadcast(Receiver.CallEndState.NORMAL, new ResultListener<Integer>() {

			@Override
			public void onResultsSucceded(Integer resultCode) {
				LogUtils.put("SIP", "......  send CallEndedBroadcast finished. resultCode=["
					+ (resultCode==Activity.RESULT_OK ? "RESULT_OK" : (resultCode==Activity.RESULT_CANCELED) ? "RESULT_CANCELED" : resultCode)
					+ "]");
				moveBack();
			}

			@Override
			public void onResultsFail(Exception e) {
				moveBack();
			}
		});
	}

	protected boolean rejectCall() {
		// A reject is accepted only once per start and only while cancel is enabled; otherwise
		// this returns false and does nothing.
		if (isEnabledCancelCall() && !mRejectFromMe) {
			mHandler.removeMessages(MessageType.ENABLE_CANCELCALL.ordinal());
			if (CallConnectionManager.getMotCall() != null) {
				CallControlService.sendStopRingToneIntent();
				CallControlService.sendStopWarningToneIntent();
				// The call is marked disconnected and the subclass updates its windows before the
				// agent-level reject runs on the handler.
				CallConnectionManager.setMotCallState(Call.State.DISCONNECTED, -1L);
				rejectWindows();
			}
			mRejectFromMe = true;
			// The reject is queued at once, with a forced finish queued three seconds behind it.
			mHandler.sendEmptyMessage(MessageType.REJECT.ordinal());
			Message msg = mHandler.obtainMessage(MessageType.FORCE_FINISH.ordinal());
			mHandler.sendMessageDelayed(msg, 3000);
			return mRejectFromMe;
		}
		return false;

	}

	private boolean enabledCancelCall = false;
	public void setEnabledCancelCall(boolean enabled) {
		enabledCancelCall = enabled;
	}
	public boolean isEnabledCancelCall() {
		// Only outgoing calls wait for the enable flag. Every other state allows cancel
		// immediately.
		if(CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_OUTGOING_CALL) && !enabledCancelCall)
			return false;
		return true;
	}

	private boolean isExecuteMoveBack = false;
	protected void moveBack() {
		// Runs once per fragment instance, because the flag is set after the broadcast and later
		// calls return at once.
		if(isExecuteMoveBack) return;
		Message msg = mHandler.obtainMessage(MessageType.CLOSE_FRAGMENT.ordinal());
		// Whichever comes first reaches closeFragment: the broadcast result callback or this
		// message three seconds later.
		mHandler.sendMessageDelayed(msg, 3000);
		final ResultListener<Integer> listener = new ResultListener<Integer>() {

			@Override
			public void onResultsSucceded(Integer resultCode) {
				LogUtils.put("SIP", "......  send CallEndedBroadcast finished. resultCode=["
					+ (resultCode==Activity.RESULT_OK ? "RESULT_OK" : (resultCode==Activity.RESULT_CANCELED) ? "RESULT_CANCELED" : resultCode)
					+ "]");
				closeFragment();
			}

			@Override
			public void onResultsFail(Exception e) {
				closeFragment();
			}
		};
		final Receiver.CallEndState state = Receiver.getCallEndReason();
		CallScreen.sendCallEndedBroadcast(state, listener);
		isExecuteMoveBack = true;
	}

	protected void setMoveBackTimer() {
		// Only when no call is active. The delay is 0 when the disconnect tone is off, 800 ms for
		// a parked call, 500 ms after this screen's own reject, and otherwise 3000 ms. For
		// example, with the tone on and an own reject the delay is 500.
		if (!CallUtils.isOnCallState()) {
			int delay = 3000;
			if(!MotSettings.Phone.isRingDisconnectTone()) {
				delay = 0;
			}
			else if(Receiver.getCallEndReason()==Receiver.CallEndState.PARKED) {
				delay = 800;
			}
			else if (mRejectFromMe) {
				delay = 500;
			} else {
				Receiver.getCallEndReason();
			}
			// A close already queued is left in place, so the timer is never scheduled twice.
			if(!mHandler.hasMessages(MessageType.CLOSE_FRAGMENT.ordinal()))
			mHandler.sendEmptyMessageDelayed(MessageType.CLOSE_FRAGMENT.ordinal(), delay);
		}
	}

	protected abstract void answerWindows();
	/**
	 * rejectWindows is called from rejectCall, and closeFragment is reached from the handler and
	 * from moveBack's broadcast callbacks.
	 */
	protected abstract void rejectWindows();
	protected abstract void closeFragment();
}
