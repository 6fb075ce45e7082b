/*
 * Drives the in-call screen of a SIP phone: it shows who is on the line, the account registration
 * state, the call timer and three sliding drawers (DTMF keypad, transfer dialer, hold button), and
 * it turns keys, taps and menu picks into hold, transfer, answer, reject and DTMF actions. It
 * reads the current call and its user-agent state from CallConnectionManager each time, so the
 * screen keeps no call state of its own beyond cached display strings. Callbacks from other
 * threads (answer, reject, park status, transfer-button state, proxy header info) are posted to
 * mHandler as numbered messages. handleMessage applies some of these here and passes the rest to
 * CallScreen. onCreate must run initInCallScreen before initSlideMenu, because the drawers, maps
 * and call card they wire are used by every later callback.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.interpret.InterpretationActivity;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.management.ReceiverJobService;
import jp.dranorel.media.JAudioLauncherWebrtc;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.phone.Call;
import jp.dranorel.sipua.phone.CallCard;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.CallerInfo;
import jp.dranorel.sipua.phone.Connection;
import jp.dranorel.sipua.phone.SlidingCardManager;
import jp.dranorel.sipua.phone.VoipAudioService;

public class InCallScreen extends CallScreen implements LocalBroadcastReceiver.UpdateCallScreenListener, LocalBroadcastReceiver.RegisterStateChangeListener, LocalBroadcastReceiver.PxInfoListener {
	private static final String TAG = InCallScreen.class.getSimpleName();

	private TitleHeaderView mTitleHeader;
	private TextView mTvAcc1Text;
	private TextView mTvAcc2Text;
	private ImageView mIvAcc1Icon;
	private ImageView mIvAcc2Icon;
	private View mLlAcc2Field;
	private View mTargetNameField;
	private TextView mTvTargetName;
	private View mArrivalNameField;
	private TextView mTvArrivalInfo;
	private CallQualityView callQualityView;

	public ParkKeyButton [] parkKeys = null;

	private boolean isTimerStarted = false;
	private Context mContext =this;
	private String mTenantCode = null;
	private String mTargetTelNum = null;
	private String mTargetName = null;
	private String mLabel = null;
	private String mArrivalInfo = null;

	public int answerCallMotion;
	public int answerCallMotionKey;
	public int endCallMotion;
	public int endCallMotionKey;

	public void putDtmfLog(String msg) {
		TextView tv = (TextView)(this.findViewById(R.id.txt_dtmf_log));
		tv.setText(tv.getText()+msg);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only an intent carrying a non-empty "target_num" starts a transfer. In state 3 the call
		// is held first, and this thread sleeps in 100 ms steps until the state leaves
		// UA_STATE_INCALL. There is no break, so it falls through to the state 4 branch, which
		// fills the transfer field, transfers and opens the transfer drawer.
		if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("target_num"))) {
			switch (CallConnectionManager.getMotCallUaState()) {
				case 3:
					hold();
					try {
						while (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL)) {
							Thread.sleep(100);
						}
					} catch (InterruptedException e) {
					}
				case 4:
					mTransfer.setText(intent.getStringExtra("target_num"));
					transfer();
					holdButtonDrawer.close();
					forwardDialDrawer.open();
					break;
				default:
					break;
			}
		}
	}

	Thread workerThread;

	/**
	 * The chronometer is stopped on pause except while the call is on hold, so a held call keeps
	 * counting in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// 保留中以外はタイマーストップ
		if (mElapsedTime != null && !CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD)) {
			mElapsedTime.stop();
		}
	}

	/**
	 * Rebuilds the peer area from the current connection. With no connection the call card is
	 * cleared; otherwise the caller info and the proxy private headers are shown, the latter using
	 * mTenantCode loaded in onCreate.
	 */
	@Override
	protected void displayCallStatus() {
		Connection conn = CallConnectionManager.getMotCallConn();
		if (conn == null) {
			Log.d(TAG, "no Call Connection.");
			mCallCard.setCallPeerInfo(null, null, null);
		} else {
			CallerInfo ci = conn.getCallerInfo();
			if (ci != null) {
				LogUtils.put("SIP", "set CallerInfo: num=" + ci.phoneNumber + ", name=" + ci.name);
				setCallPeerInfo(ci.name, ci.phoneNumber, ci.phoneLabel, ci.getInfoSource());
			}

			String fromAdd = conn.getAddress();
			SipdroidEngine engine = Receiver.engine();
			String pxUserInfo = CallConnectionManager.getMotCallPXUserInfo();
			String extName = CallConnectionManager.getMotCallPXExtName();
			String pcpi = CallConnectionManager.getMotCallPXCalledPartyId();
			showMotPrivateHeadersInfo(fromAdd, mTenantCode, pxUserInfo, extName, pcpi);
		}
		mCallCard.displayMainCallStatus(CallConnectionManager.getMotCall());
	}

	/**
	 * Refreshes account rows, drawers, call card and button states on every resume, because the
	 * call may have changed state while the screen was hidden.
	 */
	@Override
	public void onResume() {
		super.onResume();

		setAccount();

		switch (CallConnectionManager.getMotCallUaState()) {
			// initInCallScreen makes these tabs non-focusable; they become focusable again only
			// once state 3 is seen here.
			case 3:
				// 通話開始後はメニューバーのフォーカスを有効にし、リングトーンを停止
				findViewById(R.id.tab_setup).setFocusable(true);
				findViewById(R.id.tab_pbook).setFocusable(true);
				findViewById(R.id.tab_telhistory).setFocusable(true);
				CallControlService.sendStopRingToneIntent();
				break;
			case 0:
				CallControlService.sendStopRingToneIntent();

				// 終了ハンドラが処理されていなければ前画面に戻す
				if (!mHandler.hasMessages(3)) {
					moveBack();
				}
				break;
			default:
				break;
		}
		resetDrawers();

		displayCallStatus();
		if (null != mSlidingCardManager) {
			mSlidingCardManager.showPopup();
		}

		int state = CallConnectionManager.getMotCallUaState();
		forwardDialButton.setStatus(state);
		holdButton.setStatus(state);
		holdButton2.setStatus(state);
	}

	/**
	 * True only for a 320x427 screen, as judged by GlobalParam.isScreenSize; on that size the name
	 * stays in the call card and the separate target-name field is not updated.
	 */
	public boolean showNameInCallCard() {
		return GlobalParam.isScreenSize(320, 427);
	}

	/**
	 * Caches the peer name, number and label, then passes them to the call card. The larger
	 * target-name field is filled only when showNameInCallCard is false.
	 */
	@Override
	protected void setCallPeerInfo(String name, String number, String label) {
		mTargetName = name;
		mTargetTelNum = number;
		mLabel = label;
		mCallCard.setCallPeerInfo(name, number, label);
		if (!showNameInCallCard()) {
			setTargetName(name, number);
		}
	}

	/**
	 * For a number in the call-reject setting list, a non-empty service display name replaces the
	 * name and the number is dropped. Otherwise an empty name falls back to the number. If both
	 * end up empty, the field is hidden.
	 */
	private void setTargetName(String name, String number) {
		String displayName = name;

		if (MotSettings.Phone.isCallRejectSettingNumber(number)) {
			String serviceName = PhoneLookupUtils.getServiceDisplayName(number);
			if (!TextUtils.isEmpty(serviceName)) {
				displayName = serviceName;
				number = null;
			}
		}
		if (TextUtils.isEmpty(displayName)) {
			displayName = number;
		}

		if (!TextUtils.isEmpty(displayName)) {
			mTvTargetName.setText(displayName);
			mTargetNameField.setVisibility(View.VISIBLE);
		} else {
			mTargetNameField.setVisibility(View.GONE);
		}
	}

	/**
	 * Unless isSlotIn is set, the arrival text is written only while the field is still empty, so
	 * the first value sticks. An empty arrivalInfo hides the field only when the guard lets it
	 * through.
	 */
	@Override
	protected void setArrivalInfo(String arrivalInfo, boolean isSlotIn) {
		if (isSlotIn || TextUtils.isEmpty(mTvArrivalInfo.getText().toString())) {
			if (!TextUtils.isEmpty(arrivalInfo)) {
				mArrivalInfo = arrivalInfo;
				mTvArrivalInfo.setText(getString(R.string.call_arrival, arrivalInfo));
				mArrivalNameField.setVisibility(View.VISIBLE);
			} else {
				mArrivalNameField.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Posted as message 8 so resetDrawers runs on the handler's thread instead of the caller's.
	 */
	@Override
	public void resetSlidingDrawers() {
		// 入力スライダの状態をリセット
		Message msg = mHandler.obtainMessage(8);
        mHandler.sendMessage(msg);
	}

	/**
	 * Message 1 is not handled in this class and falls through to CallScreen.handleMessage.
	 */
	@Override
	public void answerCall() {
		Message msg = mHandler.obtainMessage(1);
		mHandler.sendMessage(msg);
	}

	/**
	 * Message 12 also goes to CallScreen.handleMessage.
	 */
	@Override
	public void rejectCall() {
		Message msg = mHandler.obtainMessage(12);
		mHandler.sendMessage(msg);
	}

	/**
	 * Picks which drawers are shown from the UA state. States 4, 5, 6 and 8 show the transfer and
	 * hold drawers and enable the forward button; the transfer drawer is opened unless the call is
	 * on hold. State 3 shows the DTMF keypad, hides the transfer drawer, and hides the hold drawer
	 * when the call's UA has sipcall set. Any other state shows the keypad only during early
	 * media.
	 */
	private void resetDrawers() {
		switch (CallConnectionManager.getMotCallUaState()) {
			case 4:
			case 5:
			case 6:
			case 8:
				// 保留等の場合 DTMFは閉じる
				dtmfDialDrawer.close();
				dtmfDialDrawer.setVisibility(View.GONE);
				forwardDialDrawer.setVisibility(View.VISIBLE);
				holdButtonDrawer.setVisibility(View.VISIBLE);
				if (!CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD)) {
					holdButtonDrawer.close();
					forwardDialDrawer.open();
				}
				forwardButton.setEnabled(true);
				break;
			case 3:
				// 通話中の場合 DTMF入力を表示
				dtmfDialDrawer.close();
				dtmfDialDrawer.setVisibility(View.VISIBLE);
				forwardDialDrawer.close();
				forwardDialDrawer.setVisibility(View.GONE);
				holdButtonDrawer.close();
				boolean isPods = false;
				UserAgent uaPods = CallConnectionManager.getMotCallUa();
				if (uaPods != null && uaPods.sipcall) {
					isPods = true;
				}
				if (isPods) {
					holdButtonDrawer.setVisibility(View.GONE);
				} else {
					holdButtonDrawer.setVisibility(View.VISIBLE);
				}
				forwardButton.setEnabled(false);
				break;
			default:
				// DTMFは閉じる
				dtmfDialDrawer.close();
				int visibility = CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_EARLY_MEDIA) ? View.VISIBLE : View.GONE;
				dtmfDialDrawer.setVisibility(visibility);

				forwardDialDrawer.close();
				forwardDialDrawer.setVisibility(View.GONE);
				holdButtonDrawer.close();
				holdButtonDrawer.setVisibility(View.GONE);
				break;
		}

		// DTMF、転送・保留のいずれかが表示中の場合には、INCALL-FOOT領域を表示
		boolean useFootMenu = dtmfDialDrawer.getVisibility() == View.VISIBLE
				|| forwardDialDrawer.getVisibility() == View.VISIBLE
				|| holdButtonDrawer.getVisibility() == View.VISIBLE;
		findViewById(R.id.incall_foot).setVisibility(
				useFootMenu ? View.VISIBLE : View.INVISIBLE);

		// The proximity guard is re-armed after every drawer change.
		if (mScreenGuardPanel != null) mScreenGuardPanel.setGuardOn();
	}

	@Override
	public void showVideoView() {
		Message msg = mHandler.obtainMessage(11);
		mHandler.sendMessage(msg);
	}

	@Override
	public void showVolume(int volume) {
		Message msg = mHandler.obtainMessage(9, volume, 0);
		mHandler.sendMessage(msg);
	}

	/**
	 * Messages 10, 8, 5, 6 and 7 are handled here, and 13 is consumed with no effect. Every other
	 * code goes to CallScreen. msg.obj is cast to a String map only after the instanceof check,
	 * which is why the unchecked warning is suppressed.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void handleMessage(Message msg) {
		switch (msg.what) {
			case 10:
				keylockOff();
				break;
			case 8:
				resetDrawers();
				break;
			case 5:
				setParkStatus(msg.arg1, msg.arg2);
				break;
			case 13:
				break;
			case 6:
				// arg1 carries the UA state passed to setTransferButton; all three buttons take
				// it, and the sliding card popup is refreshed.
				int state = msg.arg1;
				forwardDialButton.setStatus(state);
				holdButton.setStatus(state);
				holdButton2.setStatus(state);
				if (null != mSlidingCardManager) {
					mSlidingCardManager.showPopup();
				}
				break;
			case 7:
				if (msg.obj instanceof Map) {
					Map<String, String> pxInfo = (Map<String, String>) msg.obj;
					// The keys read here must match the ones onPxInfoReceived puts into the map.
					String fr = pxInfo.get("fr");
					String pxui = pxInfo.get("pxui");
					String pxen = pxInfo.get("pxen");
					String pcpi = pxInfo.get("pcpi");
					showMotPrivateHeadersInfo(fr, mTenantCode, pxui, pxen, pcpi);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}

	/**
	 * The three maps are static and shared by every instance. They are refilled in
	 * initInCallScreen with the same keys, so re-creating the screen overwrites entries instead of
	 * adding new ones. The first maps transfer-pad view IDs to characters, the second maps
	 * DTMF-pad view IDs, and the third maps characters to ToneGenerator tones.
	 */
	private final static HashMap<Integer, Character> mDisplayMap = new HashMap<>();
	private final static HashMap<Integer, Character> mDisplayMapDtmf = new HashMap<>();
	private final static HashMap<Character, Integer> mToneMap = new HashMap<Character, Integer>();
	private SlidingDrawer dtmfDialDrawer;
	private SlidingDrawer forwardDialDrawer;
	private SlidingDrawer holdButtonDrawer;
	private ImageButton forwardButton;
	private ProximityScreenGuard mScreenGuardPanel;
	private HoldButton holdButton;
	private HoldButton holdButton2;
	private TransferDialButton forwardDialButton;
	private CallCard mCallCard;
	private static AlertDialog m_AlertDlg;
	public SlidingCardManager mSlidingCardManager;

	TextView mStats;
	TextView mCodec;
	EditText mTransfer;
	ViewGroup mInCallPanel;
	ViewGroup mMainFrame;
	private Chronometer mElapsedTime;

	private void initInCallScreen() {
		mTitleHeader = findViewById(R.id.header);
		if (mTitleHeader != null) {
			mTitleHeader.setLeftMenuIcon(null);
			// The popup menu is rebuilt from live call state in onPrepareMenu each time it opens,
			// so titles and visibility never come from a stale snapshot.
			mTitleHeader.createPopupMenu(this, R.menu.incall_screen, new PopMenuWindow.PopMenuListener() {
				@Override
				public void onPrepareMenu() {
					JAudioLauncherWebrtc audio = VoipAudioService.getAudioMedia();
					boolean audioMediaReady = (audio != null);
					int holdId = 0;
					boolean holdVisible = false;

					// Hold shows "hold off" while on hold, or "hold" once audio media exists. It
					// is hidden otherwise, and its title ID then stays 0.
					if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD)) {
						holdId = R.string.menu_hold_off;
						holdVisible = true;
					} else if (audioMediaReady) {
						holdId = R.string.menu_hold;
						holdVisible = true;
					}
					mTitleHeader.setMenuVisible(R.id.menu_hold, holdVisible);
					mTitleHeader.setMenuTitle(R.id.menu_hold, holdId);

					int uaState = CallConnectionManager.getMotCallUaState();
					boolean speakerVisible = false;
					// 非表示の場合は直前のタイトルIDを引き継ぐ
					int speakerId = holdId;
					// The speaker toggle appears only outside states 0, 1 and 10, and only with no
					// wired headset, no dock and no Bluetooth audio connection.
					if (!((uaState == 0) || (uaState == 1) || (uaState == 10))
							&& (Receiver.headset <= 0) && (Receiver.docked <= 0) && (!Receiver.hasBluetoothAudioConnection())) {
						if (CallUtils.isSpeakerOn()) {
							speakerId = R.string.menu_speaker_off;
						} else {
							speakerId = R.string.menu_speaker_on;
						}
						speakerVisible = true;
					}
					mTitleHeader.setMenuVisible(R.id.menu_speaker, speakerVisible);
					mTitleHeader.setMenuTitle(R.id.menu_speaker, speakerId);

					int muteId = speakerId;
					boolean muteVisible = false;
					if (audioMediaReady) {
						muteId = CallUtils.isMute(CallConnectionManager.getMotCallUa()) ? R.string.menu_mute_off : R.string.menu_mute_on;
						muteVisible = true;
					}
					mTitleHeader.setMenuVisible(R.id.menu_mute, muteVisible);
					mTitleHeader.setMenuTitle(R.id.menu_mute, muteId);

					boolean answerVisible = CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL);
					mTitleHeader.setMenuVisible(R.id.menu_answer, answerVisible);

					// Phonebook and history entries appear in this menu only when the tab bar is
					// hidden, so they stay reachable either way.
					boolean hideMenu = MotSettings.Phone.isHideMenuTab();
					mTitleHeader.setMenuVisible(R.id.menu_phonebook, hideMenu);
					mTitleHeader.setMenuVisible(R.id.menu_telhistory, hideMenu);
					mTitleHeader.setMenuVisible(R.id.menu_transfer, audioMediaReady);
				}

				@Override
				public void onMenuClicked(int id) {
					execPopupMenu(id);
				}
			});
		}

		mTvAcc1Text = (TextView) findViewById(R.id.tvAcc1Text);
		mTvAcc2Text = (TextView) findViewById(R.id.tvAcc2Text);
		mIvAcc1Icon = (ImageView) findViewById(R.id.ivAcc1Icon);
		mIvAcc2Icon = (ImageView) findViewById(R.id.ivAcc2Icon);
		mLlAcc2Field = findViewById(R.id.llAcc2Field);

		// callQualityView stays null unless loss warning or quality display is enabled;
		// onVoipPacketLossed checks for null before using it.
		boolean useLossCount = MotSettings.Phone.isRingCallQualityWarning();
		boolean useStats = MotSettings.Phone.isShowCallQuality();
		if (useLossCount || useStats) {
			callQualityView = (CallQualityView) findViewById(R.id.callQuality);
		}

		// The setting must be "tap", "slide" or a decimal key code, because anything else reaches
		// Integer.valueOf and throws NumberFormatException. Motion 0 is tap, 1 is slide and 2 is a
		// hardware key. An unknown or HOME key falls back to tap, so HOME is never bound to
		// answering.
		String code = MotSettings.Phone.getAnswerMotion();
		if (code.equals("tap")) {
			answerCallMotion = 0;
		} else if (code.equals("slide")) {
			answerCallMotion = 1;
		} else if (Settings.HKKeyCodeMap.valueOf(Integer.valueOf(code)) == Settings.HKKeyCodeMap.KEYCODE_UNKNOWN ||
				Settings.HKKeyCodeMap.valueOf(Integer.valueOf(code)) == Settings.HKKeyCodeMap.KEYCODE_HOME) {
			answerCallMotion = 0;
		} else {
			answerCallMotion = 2;
			answerCallMotionKey = Integer.valueOf(code);
		}

		// The end-call setting has no tap mode, so an unknown or HOME key falls back to slide (1).
		// Only a real key code gives mode 2 with endCallMotionKey set, which onKeyDown then
		// matches.
		code = MotSettings.Phone.getEndCallMotion();
		if (code.equals("slide")) {
			endCallMotion = 1;
		} else if (Settings.HKKeyCodeMap.valueOf(Integer.valueOf(code)) == Settings.HKKeyCodeMap.KEYCODE_UNKNOWN ||
				Settings.HKKeyCodeMap.valueOf(Integer.valueOf(code)) == Settings.HKKeyCodeMap.KEYCODE_HOME) {
			endCallMotion = 1;
		} else {
			endCallMotion = 2;
			endCallMotionKey = Integer.valueOf(code);
		}

		mTargetNameField = findViewById(R.id.targetNameField);
		mTvTargetName = (TextView) findViewById(R.id.targetName);
		mArrivalNameField = findViewById(R.id.arrivalNameField);
		mTvArrivalInfo = (TextView) findViewById(R.id.arrivalName);

		mInCallPanel = (ViewGroup) findViewById(R.id.inCallPanel);
		mMainFrame = (ViewGroup) findViewById(R.id.mainFrame);
		LayoutInflater inflater = getLayoutInflater();

		// inflate with a root attaches the call card popup to mInCallPanel and returns that panel,
		// which is why the call card is looked up inside the returned group.
		ViewGroup callPopup = (ViewGroup) inflater.inflate(R.layout.call_card_popup, mInCallPanel);
		mCallCard = (CallCard) callPopup.findViewById(R.id.callCard);
		mCallCard.reset(this);

		// プロキシミティガードのセットアップ
		mScreenGuardPanel = findViewById(R.id.screenGuard);
		// When the proximity guard is turned off in the settings, its sensor is unregistered and
		// the field is nulled, so resetDrawers and onDestroy skip it.
		if (!GlobalParam.useProximityScreenGuard() && mScreenGuardPanel != null) {
			mScreenGuardPanel.unregisterSensor();
			mScreenGuardPanel = null;
		}

		// スライディングメニューマネージャを生成
		mSlidingCardManager = new SlidingCardManager(null, this, mMainFrame);
		// メインウィンドウにスライドウィンドウへのフォーカスを通知するためのレイアウトViewを作成
		SlidingCardManager.WindowAttachNotifierView notifierView = new SlidingCardManager.WindowAttachNotifierView(this);
		if (mSlidingCardManager != null) {
			// レイアウトViewにスライドウィンドウマネージャを渡す
			notifierView.setSlidingCardManager(mSlidingCardManager);
		}
		// 表示上は非表示。存在するだけ
		notifierView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
		// メインウィンドウに貼り付け
		mMainFrame.addView(notifierView, params);

		mStats = (TextView) findViewById(R.id.stats);
		mCodec = (TextView) findViewById(R.id.codec);
		mCallCard.displayOnHoldCallStatus(null, null);
		mCallCard.displayOngoingCallStatus(null, null);

		// 画面の回転を認識
		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mCallCard.setLandscapeMode();
		}

		// メニューバーの設定
		if (!MotSettings.Phone.isHideMenuTab()) {
			(findViewById(R.id.tab_setup)).setFocusable(false);
			(findViewById(R.id.tab_pbook)).setFocusable(false);
			(findViewById(R.id.tab_telhistory)).setFocusable(false);
		} else {
			findViewById(R.id.tabmenu).setVisibility(View.INVISIBLE);
		}

		dtmfDialDrawer = (SlidingDrawer) findViewById(R.id.dtmf_dialer_container);
		forwardDialDrawer = (SlidingDrawer) findViewById(R.id.forward_dialer_container);
		holdButtonDrawer = (SlidingDrawer) findViewById(R.id.hold_button_container);

		// FLAG_IGNORE_CHEEK_PRESSES tells the window to ignore touches from the face while the
		// phone is held to the ear.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

		mTransfer = (EditText) findViewById(R.id.transfer_no);
		mDisplayMap.put(R.id.btn_dial_trans_0, '0');
		mDisplayMap.put(R.id.btn_dial_trans_1, '1');
		mDisplayMap.put(R.id.btn_dial_trans_2, '2');
		mDisplayMap.put(R.id.btn_dial_trans_3, '3');
		mDisplayMap.put(R.id.btn_dial_trans_4, '4');
		mDisplayMap.put(R.id.btn_dial_trans_5, '5');
		mDisplayMap.put(R.id.btn_dial_trans_6, '6');
		mDisplayMap.put(R.id.btn_dial_trans_7, '7');
		mDisplayMap.put(R.id.btn_dial_trans_8, '8');
		mDisplayMap.put(R.id.btn_dial_trans_9, '9');
		mDisplayMap.put(R.id.btn_dial_trans_asterisk, '*');
		mDisplayMap.put(R.id.btn_dial_trans_sharp, '#');
		for (Integer key : mDisplayMap.keySet()) {
			findViewById(key).setOnClickListener(dialPadListener);
		}
		// A long press on 0 inserts '+' at the cursor, for international numbers in the transfer
		// field.
		findViewById(R.id.btn_dial_trans_0).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				appendDigit('+');
				return true;
			}
		});

		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_0, '0');
		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_1, '1');
		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_2, '2');
		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_3, '3');
		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_4, '4');
		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_5, '5');
		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_6, '6');
		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_7, '7');
		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_8, '8');
		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_9, '9');
		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_asterisk, '*');
		mDisplayMapDtmf.put(R.id.btn_dial_dtmf_sharp, '#');
		for (Integer key : mDisplayMapDtmf.keySet()) {
			findViewById(key).setOnClickListener(dtmfPadListener);
		}

		mToneMap.put('1', ToneGenerator.TONE_DTMF_1);
		mToneMap.put('2', ToneGenerator.TONE_DTMF_2);
		mToneMap.put('3', ToneGenerator.TONE_DTMF_3);
		mToneMap.put('4', ToneGenerator.TONE_DTMF_4);
		mToneMap.put('5', ToneGenerator.TONE_DTMF_5);
		mToneMap.put('6', ToneGenerator.TONE_DTMF_6);
		mToneMap.put('7', ToneGenerator.TONE_DTMF_7);
		mToneMap.put('8', ToneGenerator.TONE_DTMF_8);
		mToneMap.put('9', ToneGenerator.TONE_DTMF_9);
		mToneMap.put('0', ToneGenerator.TONE_DTMF_0);
		// '#' maps to TONE_DTMF_P and '*' to TONE_DTMF_S, ToneGenerator's pound and star tones.
		mToneMap.put('#', ToneGenerator.TONE_DTMF_P);
		mToneMap.put('*', ToneGenerator.TONE_DTMF_S);

		View delKey = findViewById(R.id.transfer_delkey);
		// Deletes the character just before the cursor by rebuilding the text. Example: "1234"
		// with the cursor at 2 gives "1" + "34" = "134", with the cursor moved to 1. At cursor 0
		// nothing changes.
		delKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Integer textLen = mTransfer.length();
				int cursorPos = mTransfer.getSelectionStart();

				if (cursorPos > 0 && textLen > 0) {
					Editable editable = mTransfer.getText();
					String str = new StringBuilder()
							.append(editable.subSequence(0, cursorPos - 1).toString())
							.append(mTransfer.getText().subSequence(cursorPos, textLen).toString()).toString();

					mTransfer.setText(str);
					mTransfer.setSelection(cursorPos - 1);
				}
			}
		});
		// A long press clears the whole field. It returns false, so the click listener may also
		// fire afterwards; on empty text that click does nothing.
		delKey.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				mTransfer.setText("");
				return false;
			}
		});

		// 通話時間表示用タイマー
		mElapsedTime = (Chronometer) findViewById(R.id.elapsedTime);
		// The timer stays hidden until startTimer runs.
		mElapsedTime.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reads the caption colour from the theme, then counts from call.base on the elapsedRealtime
	 * clock, so the shown time is the time since the call's base and not since this call to
	 * startTimer.
	 */
	public void startTimer(Call call) {
		TypedArray arr = obtainStyledAttributes(null, R.styleable.CustomTheme);
		int col = arr.getColor(R.styleable.CustomTheme_TxtCaptionCol, 0);
		arr.recycle();

		mElapsedTime.setTextColor(col);
		mElapsedTime.setBase(call.base);
		mElapsedTime.start();
		mElapsedTime.setVisibility(View.VISIBLE);
		isTimerStarted = true;
	}

	/**
	 * Greys the timer with the ended colour. A base of 0 means the call never started, so the
	 * timer is hidden. Otherwise start then stop refreshes the shown time from the base once and
	 * then freezes it.
	 */
	public void stopTimer(Call call) {
		mElapsedTime.setTextColor(ContextCompat.getColor(this, R.color.incall_textEnded));

		if (call.base != 0) {
			mElapsedTime.setBase(call.base);
			mElapsedTime.start();
			mElapsedTime.stop();
		} else {
			// タイマーを非表示
			mElapsedTime.setVisibility(View.INVISIBLE);
		}
	}

	public void setTimerVisibility(int visibility) {
		mElapsedTime.setVisibility(visibility);
	}

	public void setTimerColer(int color) {
		mElapsedTime.setTextColor(color);
	}

	public boolean isTimerStarted() {
		return isTimerStarted;
	}

	/**
	 * With no primary account, the secondary is shown in the first row. With no secondary, only
	 * the primary row is shown. With both accounts and a redundant PBX, one row shows the
	 * secondary if it is registered (REG_LOCAL or REG_GLOBAL) and the primary otherwise. Without a
	 * redundant PBX, both rows are shown.
	 */
	private void setAccount() {
		if (mTvAcc1Text != null) {
			String acc1 = MotSettings.getPrimaryAccountName();
			String acc2 = MotSettings.getSecondaryAccountName();
			NotificationHandler.RegisterStatus stat1 = NotificationHandler.getPrimaryRegisterStatus();
			NotificationHandler.RegisterStatus stat2 = NotificationHandler.getSecondaryRegisterStatus();

			if (TextUtils.isEmpty(acc1)) {
				mLlAcc2Field.setVisibility(View.GONE);
				acc1 = acc2;
				stat1 = stat2;
			} else if (TextUtils.isEmpty(acc2)) {
				mLlAcc2Field.setVisibility(View.GONE);
			} else {
				if (MotSettings.Phone.useRedundantPbx()) {
					if (NotificationHandler.RegisterStatus.REG_LOCAL == stat2 || NotificationHandler.RegisterStatus.REG_GLOBAL == stat2) {
						acc1 = acc2;
						stat1 = stat2;
					}
					mLlAcc2Field.setVisibility(View.GONE);
				} else {
					mTvAcc2Text.setText(acc2);
					setRegStatIcon(mIvAcc2Icon, stat2);
					mLlAcc2Field.setVisibility(View.VISIBLE);
				}
			}

			// If both account names are empty, the row reads "unknown" with the ERROR status icon.
			if (TextUtils.isEmpty(acc1)) {
				acc1 = getString(R.string.unknown);
				stat1 = NotificationHandler.RegisterStatus.ERROR;
			}
			mTvAcc1Text.setText(acc1);
			setRegStatIcon(mIvAcc1Icon, stat1);
		}
	}

	@SuppressWarnings("deprecation")
	private void setRegStatIcon(ImageView view, NotificationHandler.RegisterStatus stat) {
		// A null status leaves the previous icon in place. The drawable is tinted with the status
		// colour before it is set.
		if (stat != null) {
			Drawable icon = getDrawable(stat.getIconId());
			icon.setTint(stat.getColor());
			view.setImageDrawable(icon);
		}
	}

	private void initSlideMenu() {
		// Park keys are built only when line keys exist, the engine is running, and the call's UA
		// is the active primary UA (or the secondary when no primary is active). Otherwise
		// parkKeys stays null, and every park method returns early or returns 0.
		if (GlobalParam.KEY_COUNT > 0) {
			SipdroidEngine de = Receiver.engine();
			if (de != null) {
				UserAgent uaPods = CallConnectionManager.getMotCallUa();
				UserAgent uaPrimary = de.getActivePrimaryUa();
				UserAgent uaSub = uaPrimary != null ? uaPrimary : de.getActiveSecondaryUa();
				if (uaPods != null && uaPods.equals(uaSub)) {
					parkKeys = GlobalParam.initParkKey(this, findViewById(R.id.parkkey_tbl));
				}
			}
		}

		//DTMF:保留/転送ボタンを処理
		holdButton = findViewById(R.id.hold_button);
		{
			holdButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// 保留
					hold();
					// The button is made unclickable right after hold(), so repeated taps cannot
					// send more hold requests until something sets it clickable again.
					holdButton.setClickable(false);
				}
			});
		}

		forwardButton = findViewById(R.id.forward_button);
		{
			forwardButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					holdButtonDrawer.close();
					forwardDialDrawer.open();
				}
			});
		}

		holdButton2 = findViewById(R.id.hold_button2);
		holdButton2.setEnabled(true);
		{
			holdButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Taps are ignored while the hold drawer is open.
					if (!holdButtonDrawer.isOpened()) {
						// 保留
						hold();
						holdButton2.setClickable(false);
					}
				}
			});
		}

		forwardDialButton = findViewById(R.id.forward_dial_button);
		{
			forwardDialButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (!holdButtonDrawer.isOpened()) {
						// The button is disabled only when transfer() accepted the input. An empty
						// number leaves it usable after the warning dialog.
						if (transfer()) {
							forwardDialButton.setClickable(false);
						}
					}
				}
			});
		}

	}

	private View.OnClickListener dialPadListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Digits are not accepted while the hold drawer is open, so hidden keys cannot edit
			// the number.
			if (holdButtonDrawer.isOpened()) {
				return;
			}

			int key = view.getId();

			if (mDisplayMap.containsKey(key)) {
				appendDigit(mDisplayMap.get(key));
			}
		}
	};

	/**
	 * Inserts at the selection start, so digits go wherever the user placed the cursor instead of
	 * always at the end.
	 */
	private void appendDigit(Character digit) {
		int cursorPos = mTransfer.getSelectionStart();
		mTransfer.getText().insert(cursorPos, digit.toString());
	}

	/**
	 * On an empty transfer number it shows a warning dialog and returns false. Any previous dialog
	 * is cancelled first, because m_AlertDlg is static and reused. The theme array is recycled
	 * only after show() has read the title and icon from it.
	 */
	private boolean checkInput() {
		if (mTransfer.getText().toString().length() == 0) {
			if (m_AlertDlg != null)
				m_AlertDlg.cancel();

			TypedArray arr = obtainStyledAttributes(null, R.styleable.CustomTheme);
			m_AlertDlg = new AlertDialog.Builder(this)
					.setMessage(R.string.empty)
					.setTitle(arr.getString(R.styleable.CustomTheme_TxtTitle))
					.setIcon(arr.getDrawable(R.styleable.CustomTheme_ImgDialog))
					.setCancelable(true)
					.show();
			arr.recycle();

			return false;
		}
		return true;
	}

	private boolean dtmf_inband = false;

	/**
	 * Sends the DTMF digit to the call's UA and appends it to the on-screen log. When dtmf_inband
	 * is set, a local tone is also played at full volume for 200 ms on this thread; it is stopped
	 * in finally and then released, so the ToneGenerator does not outlive the tap.
	 */
	private View.OnClickListener dtmfPadListener = new View.OnClickListener() {

		public void onClick(View view) {
			if (holdButtonDrawer.isOpened()) {
				return;
			}

			int key = view.getId();
			ToneGenerator tone = null;
			if (dtmf_inband) {
				tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
			}
			if (mDisplayMapDtmf.containsKey(key)) {
				try {
					if (tone != null) {
						tone.startTone(mToneMap.get(mDisplayMapDtmf.get(key)));
					}
					CallUtils.sendDtmf(CallConnectionManager.getMotCallUa(), mDisplayMapDtmf.get(key));
					putDtmfLog(String.valueOf(mDisplayMapDtmf.get(key)));
					if (tone != null) {
						Thread.sleep(200);
					}
				} catch (InterruptedException e) {
				} finally {
					if (tone != null) {
						tone.stopTone();
					}
				}
			}
			if (tone != null) {
				tone.release();
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Registers this screen as the in-call listener only if none is set, so an existing
		// listener is not replaced.
		if (Receiver.listener_incall == null) {
			Receiver.listener_incall = this;
		}

		// The theme is applied before setContentView so the inflated views pick up its attributes.
		setTheme(GlobalParam.getThemeId());

		if (GlobalParam.useLandscapeScreen()) {
			setContentView(R.layout.incall);
		} else {
			setContentView(R.layout.incall);
		}
		initInCallScreen();
		initSlideMenu();

		UserAgentProfile profile = CallConnectionManager.getMotCallUaProfile();
		// The tenant code is captured once here; displayCallStatus and message 7 pass it with the
		// proxy header info.
		mTenantCode = (profile == null ? null : profile.tenantCode);
	}

	/**
	 * Closes and hides all three drawers. Unlike resetDrawers, it leaves the foot bar's visibility
	 * alone.
	 */
	@Override
	public void rejectWindows() {
		displayCallStatus();
		dtmfDialDrawer.close();
		dtmfDialDrawer.setVisibility(View.GONE);

		forwardDialDrawer.close();
		forwardDialDrawer.setVisibility(View.GONE);

		holdButtonDrawer.close();
		holdButtonDrawer.setVisibility(View.GONE);

		if (null != mSlidingCardManager) {
			mSlidingCardManager.showPopup();
		}
	}

	/**
	 * In landscape all drawers are hidden. In portrait the foot bar, DTMF keypad and hold drawer
	 * are shown and only the transfer drawer is hidden.
	 */
	@Override
	protected void answerWindows() {
		displayCallStatus();
		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dtmfDialDrawer.close();
			dtmfDialDrawer.setVisibility(View.GONE);

			forwardDialDrawer.close();
			forwardDialDrawer.setVisibility(View.GONE);

			holdButtonDrawer.close();
			holdButtonDrawer.setVisibility(View.GONE);
		} else {
			findViewById(R.id.incall_foot).setVisibility(View.VISIBLE);
			dtmfDialDrawer.setVisibility(View.VISIBLE);

			forwardDialDrawer.close();
			forwardDialDrawer.setVisibility(View.GONE);

			holdButtonDrawer.setVisibility(View.VISIBLE);
		}

		if (null != mSlidingCardManager) {
			mSlidingCardManager.showPopup();
		}
	}

	/**
	 * Validates the number with checkInput. It returns true whenever the field is non-empty, and
	 * callers such as forwardDialButton rely on that to disable the button.
	 */
	public boolean transfer() {
		if (checkInput()) {
			String translang = mTransfer.getText().toString();
			if (!TextUtils.isEmpty(InterpretationActivity.getInterpretLanguage(translang)) &&
					(CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD) ||
							CallConnectionManager.isMotCallUaState(8))) {
			} else {
				CallUtils.transfer(translang);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Order matters: the answer key applies only while ringing, the configured end key is
		// checked next for every state, and fixed keys after that. A key used for both answer and
		// end therefore answers while ringing and ends otherwise.
		LogUtils.put("SIP", "______ onKeyDown: " + keyCode);
		if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL)) {
			if (answerCallMotion == 2 && answerCallMotionKey == keyCode) {
				LogUtils.put("SIP", "... push ANSWER key.");
				// 着信中にANSWERキーが押された場合
				answer();
				return true;
			}
		}
		if (endCallMotion == 2 && endCallMotionKey == keyCode) {
			LogUtils.put("SIP", "... push ENDCALL key.");
			// The end key does nothing in state 1, transfers in states 5, 6 and 8, toggles hold in
			// state 4, and rejects in every other state. It is always consumed.
			switch (CallConnectionManager.getMotCallUaState()) {
				case 1:
					break;
				case 5:
				case 6:
				case 8:
					transfer();
					break;
				case 4:
					hold();
					break;
				default:
					reject();
					break;
			}
			return true;
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_CALL:
				switch (CallConnectionManager.getMotCallUaState()) {
					case 1:
						answer();
						break;
					case 3:
					case 4:
						hold();
						break;
					default:
						break;
				}
				return true;
			case KeyEvent.KEYCODE_MENU:
				// 着信中にメニューキーが押された場合
				if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL) && mSlidingCardManager == null) {
					answer();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// While ringing, volume keys only silence the ringtone. Otherwise they adjust call
				// volume on key down, and onKeyUp sends the matching release.
				if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL)) {
					CallControlService.sendStopRingToneIntent();
					return true;
				}
				CallUtils.adjust2(CallConnectionManager.getMotCallUa(), keyCode, true);
				return true;
			case KeyEvent.KEYCODE_POWER:
				if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL)) {
					CallControlService.sendStopRingToneIntent();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_CAMERA:
				return true;
			default:
				break;
		}
		// During a call, keys that produce a digit, '*' or '#' go into the transfer field at the
		// cursor instead of reaching the activity.
		if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL)) {
			char c = (char) event.getNumber();
			boolean validChar = Character.isDigit(c) || c == '*' || c == '#';
			if (validChar) {
				appendDigit(c);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		LogUtils.put("SIP", "______ onKeyUp: " + keyCode + ", state=" + CallConnectionManager.getMotCallUaState());
		UserAgent ua = CallConnectionManager.getMotCallUa();

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				CallUtils.adjust2(ua, keyCode, false);
				return true;
			case KeyEvent.KEYCODE_ENDCALL:
				// ENDCALL rejects only if the PSTN side is idle and more than 3000 ms have passed
				// since the PSTN start time. Example: a PSTN call that went idle 1.2 s ago lets
				// the key fall through.
				if (ReceiverJobService.isPstnState(ReceiverJobService.PstnState.IDLE) && (SystemClock.elapsedRealtime() - ReceiverJobService.getPstnStartTime()) > 3000) {
					reject();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				if (GlobalParam.isIgnoreBackKeyLongPressEvent(event)) {
					return true;
				}
				// BACK closes the first open drawer (DTMF, then transfer, then hold). Failing that
				// it rejects a ringing call, and in all cases it is consumed, so BACK never leaves
				// this screen.
				if (dtmfDialDrawer.isOpened()) {
					dtmfDialDrawer.animateClose();
					return true;
				} else if (forwardDialDrawer.isOpened()) {
					forwardDialDrawer.animateClose();
					return true;
				} else if (holdButtonDrawer.isOpened()) {
					holdButtonDrawer.animateClose();
					return true;
				} else if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL)) {
					LogUtils.put("SIP", "... push BACK key.. reject INCOMING Call");
					CallControlService.sendStopRingToneIntent();
					CallUtils.rejectCall(ua);
					return true;
				}
				return true;
			default:
				break;
		}
		// Every key that is not consumed above clears the PSTN start time, which resets the
		// ENDCALL 3000 ms window.
		ReceiverJobService.setPstnStartTime(0);
		return false;
	}

	@Override
	public void onPxInfoReceived(String fr, String pxui, String pxen, String pcpi) {
		// Header info is dropped when no call is active or when the three proxy values are all
		// empty. It is otherwise handed over as message 7, which handleMessage unpacks by the same
		// keys.
		if (CallUtils.isOnCallState()) {
			if (TextUtils.isEmpty(pxui) && TextUtils.isEmpty(pxen) && TextUtils.isEmpty(pcpi)) {
				return;
			}
			Map<String, String> pxmap = new HashMap<String, String>();
			pxmap.put("fr", fr);
			pxmap.put("pxui", pxui);
			pxmap.put("pxen", pxen);
			pxmap.put("pcpi", pcpi);
			sendMessage(7, pxmap);
		}
	}

	@Override
	public void setTransferButton(int status) {
		Message msg = mHandler.obtainMessage(6, status, 0);
		mHandler.sendMessage(msg);
	}

	@Override
	public void lockOff() {
		if (GlobalParam.KEY_COUNT > 0) {
			Message msg = mHandler.obtainMessage(10);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns the 1-based number of the first line-type park key whose line number equals "L" plus
	 * ruri. Example: ruri "2" matching index 1 gives 2. When no key matches, i ends at
	 * parkKeys.length + 1, and 0 is returned once that exceeds KEY_COUNT. With no park keys it
	 * returns 0.
	 */
	public int getKeyNo(String ruri)
	{
		int i = 0;
		if (parkKeys == null) {
			return 0;
		}
		while (i < parkKeys.length) {
			if ((parkKeys[i] != null) &&
					(MotSettings.Phone.LineKey.isType_Line(i)) &&
							(MotSettings.Phone.LineKey.getLineNo(i).equals("L" + ruri)))
				break;
			i++;
		}
		i++;
		if (i > GlobalParam.KEY_COUNT) {
			return 0;
		}
		return i;
	}

	@Override
	public void setSpeakerBtn(int status) {
		sendMessage(13, status);
	}

	@Override
	public void setPark(String ruri, int status)
	{
		setPark(getKeyNo(ruri), status);
	}

	@Override
	public void setPark(int keyNo, int status) {
		if (GlobalParam.KEY_COUNT > 0) {
			Message msg = mHandler.obtainMessage(5, keyNo, status);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * keyNo is 1-based. A value outside 1..length, a null array or a null slot gives status 0.
	 */
	public int getParkStatus(int keyNo) {
		if (parkKeys == null) {
			return 0;
		}
		if ((keyNo < 1) || (keyNo > parkKeys.length)) {
			return 0;
		}
		if (parkKeys[(keyNo - 1)] == null) {
			return 0;
		}
		return parkKeys[(keyNo - 1)].getStatus();
	}

	/**
	 * Uses the same 1-based range check as getParkStatus; an invalid key number is ignored.
	 */
	public void setParkStatus(int keyNo, int status) {
		if (parkKeys == null) {
			return;
		}
		if ((keyNo < 1) || (keyNo > parkKeys.length)) {
			return;
		}
		if (parkKeys[(keyNo - 1)] == null) {
			return;
		}
		parkKeys[(keyNo - 1)].setStatus(status);
	}

	public void keylockOff()
	{
		if (parkKeys == null) {
			return;
		}
		for (int i = 0; i < parkKeys.length; i++)
			if (parkKeys[i] != null)
				parkKeys[i].lockOff();
	}

	/**
	 * Resets every existing park key to status 0 when the park table is reinitialised.
	 */
	@Override
	public void onParkTblInitialized()
	{
		if (parkKeys == null) {
			return;
		}
		for (int i = 0; i < parkKeys.length; i++)
			if (parkKeys[i] != null)
				parkKeys[i].setStatus(0);
	}

	/**
	 * Changes brightness for this window only, through its LayoutParams; the system brightness is
	 * not touched.
	 */
	void setScreenBacklight(float value){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = value;
		getWindow().setAttributes(lp);
	}

	/**
	 * Slide gestures are refused while any visible drawer is open, so dragging inside a drawer is
	 * not taken as a slide action.
	 */
	public boolean isSlideMotionEnabled() {
		if (holdButtonDrawer.getVisibility() == View.VISIBLE
				&& holdButtonDrawer.isOpened()) {
			return false;
		}
		if (dtmfDialDrawer.getVisibility() == View.VISIBLE
				&& dtmfDialDrawer.isOpened()) {
			return false;
		}
		if (forwardDialDrawer.getVisibility() == View.VISIBLE
				&& forwardDialDrawer.isOpened()) {
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The proximity sensor is unregistered here, since the guard panel would otherwise keep
		// its listener after the screen is gone.
		if (mScreenGuardPanel != null) mScreenGuardPanel.unregisterSensor();
		System.gc();
	}

	@Override
	public void onVoipPacketLossed(float rate) {
		if (callQualityView != null) {
			callQualityView.setLossRate(rate);
		}
	}

	/**
	 * Registration changes repaint both account rows through setAccount.
	 */
	@Override
	public void onRegisterStateChanged() {
		setAccount();
	}
}
