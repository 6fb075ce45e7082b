/*
 * Runs the screen for a single SIP call on a fixed-phone layout, redrawing it from the call state
 * that CallConnectionManager reports. Listener callbacks such as setSpeakerBtn, lockOff and
 * onPxInfoReceived only hand a message code to sendMessage. handleMessage then does the UI work,
 * usually by re-running initMenu and resetSubTables. The inner CallPeerDisplay shows the peer, the
 * status text and the elapsed timer. The inner DialPad either sends DTMF or edits a transfer
 * target, depending on the state. onCreate must run initInCallScreen before any view field is
 * used, and onResume then rebuilds the whole display in a fixed order.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.dialog.EntranceListDialog;
import jp.dranorel.dialog.EntranceUnlockDialog;
import jp.dranorel.interpret.InterpretationActivity;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.management.ReceiverJobService;
import jp.dranorel.media.JAudioLauncherWebrtc;
import jp.dranorel.media.RtpStreamReceiver;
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
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.sipua.phone.VoipAudioService;
import jp.dranorel.smartentrance.EntranceData;

/**
 * FixedPhone's InCallScreen.
 */
public class FixedInCallScreen extends CallScreen 
								implements View.OnClickListener,
											LocalBroadcastReceiver.UpdateCallScreenListener,
											LocalBroadcastReceiver.RegisterStateChangeListener,
											LocalBroadcastReceiver.PxInfoListener {

	private static final String TAG = "FixedInCallScreen";

	/**
	 * Picked by DialPad.open from the call state: DTMF sends each key press into the call, and
	 * DIAL edits the transfer-target field and shows the hold and transfer buttons.
	 */
	private enum DialpadMode {
		DTMF,
		DIAL,
	}
	/**
	 * Selects which DialPad control isButtonEnabled, setButtonEnable and clickButton act on, so
	 * key handlers can reach dialpad buttons without holding the views.
	 */
	private enum ButtonType {
		DELETE,
		HOLD,
		TRANSFER,
	}
	/**
	 * Posted with a 5000 ms delay after hold() and after each transfer attempt, so the menus are
	 * rebuilt once the call state has had time to change; handleMessage treats it exactly like
	 * message 6, and onResume drops any pending copy before its own full refresh.
	 */
	private static final int MSG_UPDATE_SCREEN = 100;

	/**
	 * Maps each dialpad button id to a ToneGenerator DTMF tone; the values line up with
	 * ToneGenerator's TONE_DTMF_0 to TONE_DTMF_9, TONE_DTMF_S (10) and TONE_DTMF_P (11).
	 */
	private static final HashMap<Integer,Integer> TONE_MAP = new HashMap<Integer,Integer>();
	/**
	 * Maps each dialpad button id to the character sent as DTMF or typed into the transfer field;
	 * its key set also decides which views the DialPad constructor registers click listeners on.
	 */
	private static final HashMap<Integer,Character> DIGIT_MAP = new HashMap<Integer,Character>();
	/**
	 * Static, so it is shared by every instance and refreshed from settings on each onCreate; it
	 * picks the portrait button layout and whether the popup menu offers mute.
	 */
	private static boolean useMicMute;
	
	static {
		TONE_MAP.put(R.id.btn_dial_1,1);
		TONE_MAP.put(R.id.btn_dial_2,2);
		TONE_MAP.put(R.id.btn_dial_3,3);
		TONE_MAP.put(R.id.btn_dial_4,4);
		TONE_MAP.put(R.id.btn_dial_5,5);
		TONE_MAP.put(R.id.btn_dial_6,6);
		TONE_MAP.put(R.id.btn_dial_7,7);
		TONE_MAP.put(R.id.btn_dial_8,8);
		TONE_MAP.put(R.id.btn_dial_9,9);
		TONE_MAP.put(R.id.btn_dial_0,0);
		TONE_MAP.put(R.id.btn_dial_pound,11);
		TONE_MAP.put(R.id.btn_dial_star,10);
		
		DIGIT_MAP.put(R.id.btn_dial_0, '0');
		DIGIT_MAP.put(R.id.btn_dial_1, '1');
		DIGIT_MAP.put(R.id.btn_dial_2, '2');
		DIGIT_MAP.put(R.id.btn_dial_3, '3');
		DIGIT_MAP.put(R.id.btn_dial_4, '4');
		DIGIT_MAP.put(R.id.btn_dial_5, '5');
		DIGIT_MAP.put(R.id.btn_dial_6, '6');
		DIGIT_MAP.put(R.id.btn_dial_7, '7');
		DIGIT_MAP.put(R.id.btn_dial_8, '8');
		DIGIT_MAP.put(R.id.btn_dial_9, '9');
		DIGIT_MAP.put(R.id.btn_dial_pound,'#');
		DIGIT_MAP.put(R.id.btn_dial_star,'*');
		
	}
	
	/**
	 * Set to null in initInCallScreen when the proximity guard is disabled, so every later use
	 * checks for null first.
	 */
	private ProximityScreenGuard mScreenGuardPanel;

	private TitleHeaderView mTitleHeader;
	
	private CallPeerDisplay callPeerDisplay;
	private DialPad dialPad;
	private CallQualityView callQualityView;

	private Button muteMenuBtn;
	private Button dialerMenuBtn;
	private Button speakerMenuBtn;
	private Button holdMenuBtn;
	private Button parkMenuBtn;
	private Button contactsMenuBtn;
	private Button historyMenuBtn;
	private Button callAcceptBtn;
	private CallEndButton callEndBtn;
	private ParkKeyTable parkKeyTable;
	private Button unlockCallBtn;
	private Button videoAcceptBtn;
	
	// Account field
	private TextView mTvAcc1Text;
	private TextView mTvAcc2Text;
	private ImageView mIvAcc1Icon;
	private ImageView mIvAcc2Icon;
	private View mLlAcc2Field;
	//This is release version
	private TextView mTvVersion;
	
	/**
	 * Order matters beyond layout: on devices without a touch screen, onKeyDown maps number keys 1
	 * to 6 to indexes 0 to 5 of this array. With the default portrait layout, key 1 clicks the
	 * hold button.
	 */
	private Button[] menuButtons;
	
	/**
	 * Read from the call's UA profile in onCreate and passed to showMotPrivateHeadersInfo each
	 * time the private header info is shown; null when there is no profile.
	 */
	private String mTenantCode = null;
	/**
	 * Filled by setCallPeerInfo and used as the lookup key for entrance data, both when deciding
	 * whether the unlock button is visible and when it is clicked.
	 */
	private String mTargetTelNum = null;
	private String mTargetName = null;
	private String mLabel = null;
	/**
	 * Once it holds a non-empty value, setArrivalInfo calls with exec false are ignored, so the
	 * first arrival text stays until a forced update replaces it.
	 */
	private String mArrivalInfo = null;

	// Background images of menu buttons.
	private static int MENU_BAK_1;
	/**
	 * Static background resource ids loaded from the theme by initInCallScreen; they stay 0 when
	 * the theme lacks the attribute, and setMenuBgImg picks the normal or the active variant of
	 * each.
	 */
	private static int MENU_BAK_2;
	private static int MENU_BAK_3;
	private static int MENU_BAK_4;
	private static int MENU_BAK_5;
	private static int MENU_BAK_6;
	private static int MENU_BAK_1_ACTIVE;
	private static int MENU_BAK_2_ACTIVE;
	private static int MENU_BAK_3_ACTIVE;
	private static int MENU_BAK_4_ACTIVE;
	private static int MENU_BAK_5_ACTIVE;
	private static int MENU_BAK_6_ACTIVE;

	// Menu titles and icons.
	private static int MENU_SRC_MUTE;
	private static int MENU_SRC_DIALER;
	private static int MENU_SRC_SPEAKER;
	private static int MENU_SRC_HOLD;
	private static int MENU_SRC_PARK;
	private static int MENU_SRC_CONTACTS;
	private static int MENU_SRC_HISTORY;
	private static int MENU_SRC_BLUETOOTH;
	
	// Menu Icons
	private static Drawable ICON_MENU_SPEAKER;
	private static Drawable ICON_MENU_BLUETOOTH;
	
	// Text color of status.
	private static int COLOR_TEXT_BEFORE_ESTABLISHED;
	private static int COLOR_TEXT_CONNECTED;
	private static int COLOR_TEXT_ON_HOLD;
	private static int COLOR_TEXT_PARK_HOLD;
	private static int COLOR_TEXT_ENDED;

	// screen hardkey settings.
	private int answerCallMotion;
	private int answerCallMotionKey;
	private int endCallMotion;
	private int endCallMotionKey;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Registers this screen only when no in-call listener exists yet, so an instance that is
		// already registered is never replaced.
		if ( Receiver.listener_incall == null )
			Receiver.listener_incall = this;
		
		useMicMute = MotSettings.Phone.useMicMute();

		// setTheme must run before setContentView for the theme to affect the inflated views.
		if ( PackageUtils.isPackageType(PackageUtils.PackageType.DRANOREL) ) {
			if (!GlobalParam.useLandscapeScreen()) {
				setTheme(getResources().getIdentifier("BlueTheme", "style", getPackageName()));
			}
		}
		
		setContentView(R.layout.incall_fixed);

		// Depends on the content view set just above, because it looks up every view by id.
		initInCallScreen();
		
		// Get hardkey settings.
		String value = MotSettings.Phone.getAnswerMotion();
		if ( value.equals("tap") ) {
			answerCallMotion = 0;	// tap
		} else if ( value.equals("slide") ) {
			answerCallMotion = 1;	// slide
		} else if (Settings.HKKeyCodeMap.valueOf(Integer.valueOf(value))==Settings.HKKeyCodeMap.KEYCODE_UNKNOWN
				|| Settings.HKKeyCodeMap.valueOf(Integer.valueOf(value))==Settings.HKKeyCodeMap.KEYCODE_HOME) {
			answerCallMotion = 0;	// tap
		} else {
			answerCallMotion = 2;	// hard key
			answerCallMotionKey = Integer.valueOf(value);
		}
		
		// There is no tap option for ending a call, so both the slide setting and an unusable key
		// code give endCallMotion 1, and only a usable key code gives 2.
		value = MotSettings.Phone.getEndCallMotion();
		if ( value.equals("slide") ) {
			endCallMotion = 1;	// slide
		} else if (Settings.HKKeyCodeMap.valueOf(Integer.valueOf(value))==Settings.HKKeyCodeMap.KEYCODE_UNKNOWN
				|| Settings.HKKeyCodeMap.valueOf(Integer.valueOf(value))==Settings.HKKeyCodeMap.KEYCODE_HOME) {
			endCallMotion = 1;	// slide
		} else {
			endCallMotion = 2;	// hard key
			endCallMotionKey = Integer.valueOf(value);
		}

		UserAgentProfile profile = CallConnectionManager.getMotCallUaProfile();
		mTenantCode = (profile == null)? null: profile.tenantCode;
		// set flag for connecting or connected caller.
		if ( CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_OUTGOING_CALL) &&
				getCallPeerDisplay() != null )
			callPeerDisplay.setOutGoingFlg(true);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The rest of onResume redraws everything, so a pending delayed refresh would only repeat
		// that work.
		mHandler.removeMessages(MSG_UPDATE_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
		if ( GlobalParam.useLandscapeScreen() ) setAccountString();
		// Call state 0 stops the ring tone and leaves the screen through moveBack unless a message
		// 3 is already queued. States 1 and 2 hide the timer, and state 3 stops the ring tone.
		switch(CallConnectionManager.getMotCallUaState()){
		case 0:
			CallControlService.sendStopRingToneIntent();
			if (!mHandler.hasMessages(3)) {
				moveBack();
			}
			break;
		case 1:
		case 2:
			if ( getCallPeerDisplay() != null )
				callPeerDisplay.setTimerVisibility(false);
			break;
		case 3:
			CallControlService.sendStopRingToneIntent();
			break;
		}
		// Sub-tables are reset before initMenu(0), so the dialpad mode and the park table match
		// the state when the buttons are enabled.
		resetSubTables();
		// Init-Display control.
		displayCallStatus();
		// initialize all buttons.
		initMenu(0);
	}

	/**
	 * Fills the landscape title bar. The second account row stays visible only when both account
	 * names exist and no redundant PBX is used; every other branch hides it and shows at most one
	 * account. If no name survives, the row shows the unknown string with ERROR status.
	 */
	private void setAccountString() {
		// account title
		if (mTvAcc1Text != null) {
			// タイトルバーのアカウント情報部分は以下の場合を考慮して表示する
			// ・1アカウントのみの場合
			//   1本表示し、登録状態(ICON)も表示
			// ・2アカウントの場合
			//   2本を表示し、それぞれの登録状態(ICON)も表示
			// ・2アカウント＋冗長ありの場合
			//   Secondary がローカル/グローバル登録時は Secondary の登録情報のみ表示する
			//   上記以外の場合は Primary の登録情報のみ表示する。
			
			String acc1 = MotSettings.getPrimaryAccountName();
			String acc2 = MotSettings.getSecondaryAccountName();
			NotificationHandler.RegisterStatus st1 = NotificationHandler.getPrimaryRegisterStatus();
			NotificationHandler.RegisterStatus st2 = NotificationHandler.getSecondaryRegisterStatus();

			if (TextUtils.isEmpty(acc1)) {	// Primary アカウント名なし
				mLlAcc2Field.setVisibility(View.GONE);
				acc1 = acc2;
				st1 = st2;
			} else if (TextUtils.isEmpty(acc2)) {	// Secondary アカウント名なし
				mLlAcc2Field.setVisibility(View.GONE);
			} else if (MotSettings.Phone.useRedundantPbx()) {
				//　冗長設定あり
				if (st2 == NotificationHandler.RegisterStatus.REG_LOCAL ||
						st2 == NotificationHandler.RegisterStatus.REG_GLOBAL) {
					//　Secondary By Redundant Pbx: Use secondary(acc2).
					acc1 = acc2;
					st1 = st2;
				}
				mLlAcc2Field.setVisibility(View.GONE);
			} else {
				mTvAcc2Text.setText(acc2);
				setRegStatIcon(mIvAcc2Icon, st2);
				mLlAcc2Field.setVisibility(View.VISIBLE);
			}
			
			if (TextUtils.isEmpty(acc1)) {
				acc1 = getString(R.string.unknown);
				st1 = NotificationHandler.RegisterStatus.ERROR;
			}
			mTvAcc1Text.setText(acc1);
			setRegStatIcon(mIvAcc1Icon, st1);
		}
		
		// release version
		if (mTvVersion != null) {
			String version = DranoRelApp.getVersionName();
			// The version text is left blank when the app reports its version as "unknown", in any
			// letter case.
			if (!"unknown".equalsIgnoreCase(version))
				mTvVersion.setText("ver " + version);
			else
				mTvVersion.setText("");
		}
	}

	/**
	 * A null status leaves the current icon unchanged; otherwise the status's icon is tinted with
	 * its colour.
	 */
	private void setRegStatIcon(ImageView view, NotificationHandler.RegisterStatus st) {
		if (st != null) {
			int iconId = st.getIconId(); 
			Drawable icon = getDrawable(iconId);
			icon.setTint(st.getColor());
			view.setImageDrawable(icon);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only stops the chronometer; the next displayCallStatus call sets its base again from the
		// call, so no time is lost.
		if ( getCallPeerDisplay() != null )
			callPeerDisplay.pauseTimer(CallConnectionManager.getMotCallUaState());
	}

	/**
	 * Does nothing without a current call. When push calls are enabled and a push caller number
	 * exists, the peer comes from PushCallManager instead of the connection. The state view is
	 * refreshed even when there is no connection.
	 */
	@Override
	protected void displayCallStatus() {
		// get line1CallState
		Call call = CallConnectionManager.getMotCall();
		if ( call == null ) {
			return;
		}
		Connection conn = CallConnectionManager.getMotCallConn();
		if ( conn == null ) {
			Log.d(TAG, "no Call Connection.");
		} else {

			String callingNum;
			CallerInfo callerInfo;
			if ( !SipdroidEngine.isPushCallEnabled || TextUtils.isEmpty(PushCallManager.getCurrentCallerNum())) {
				callingNum = conn.getAddress();
				callerInfo = conn.getCallerInfo();
			} else {
				callingNum = PushCallManager.getCurrentCallerNum();
				callerInfo = PushCallManager.getCurrentCallerInfo();
			}
			if ( callerInfo != null ) {
				setCallPeerInfo(callerInfo.name, callerInfo.phoneNumber, callerInfo.phoneLabel,
						callerInfo.getInfoSource());
			}
			Receiver.engine();
			String userInfo = CallConnectionManager.getMotCallPXUserInfo();
			String extName = CallConnectionManager.getMotCallPXExtName();
			String calledpartyid = CallConnectionManager.getMotCallPXCalledPartyId();
			// Shows the private header info with the current connection data; message 7 later
			// repeats this with values from a received notification.
			showMotPrivateHeadersInfo(callingNum, mTenantCode, userInfo, extName, calledpartyid);
		}

		if ( getCallPeerDisplay() != null )
			callPeerDisplay.updateCallStateView(call);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The proximity sensor listener has to be removed here, because the guard panel registers
		// it independently of the view lifecycle.
		if ( mScreenGuardPanel != null ) mScreenGuardPanel.unregisterSensor();
		System.gc();
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		if ( newIntent == null ) return;

		// A "target_num" extra starts a transfer. In state 3 the call is held first, and state 4
		// goes straight on. Any other state, or a hold that never takes effect, drops the request.
		String transfer_to = newIntent.getStringExtra("target_num");

		if ( !TextUtils.isEmpty(transfer_to) ) {
			int callStat = CallConnectionManager.getMotCallUaState();
			if ( callStat == 3 ) {
				hold();
				// Wait up to 5 seconds for the call to be held.
				for ( int i = 0; i < 50 ; i++ ) {
					try { Thread.sleep(100); } catch (InterruptedException e) { break; }
					if ( CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD) )
						break;
				}  
				if ( !CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD) )
					return;
			} else if ( callStat != 4 ) {
				return;
			}
			// openDialPad also switches the pad into DIAL mode for the held state, which transfer
			// needs for its target field.
			if ( !openDialPad() ) return;
			dialPad.transfer(transfer_to);
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		// arg1 comes from setSpeakerBtn. On phone type 2001 the button is enabled when arg1 is
		// positive; on other types it is enabled when arg1 is zero or negative.
		case 13:	// speaker button
		{
			if ( GlobalParam.isPhoneType(2001) )
				setButtonEnable(speakerMenuBtn,msg.arg1>0);
			else
				setButtonEnable(speakerMenuBtn,msg.arg1<=0);
		}
			break;
		case 5:	// park status
			setParkStatus(msg.arg1,msg.arg2);
			break;
		case 10:	// park key lock off
			parkKeyLockOff();
			break;
		// Message 8 is sent by resetSlidingDrawers and is consumed here without action, so it
		// never reaches the superclass.
		case 8:
			break;
		case MSG_UPDATE_SCREEN:
		// Sent by setTransferButton; its state argument is not read, because initMenu and
		// resetSubTables query the current state themselves.
		case 6:	// transfer button
			initMenu(2);
			resetSubTables();
			break;
		case 7:	// PX extension info
			// The keys match the map that onPxInfoReceived builds, so the two must be changed
			// together.
			if ( msg.obj instanceof Map ) {
				@SuppressWarnings("unchecked")
				Map<String, String> m = (Map<String, String>)msg.obj;
				String callingNum = m.get("fr");
				String userInfo = m.get("pxui");
				String extName = m.get("pxen");
				String calledpartyid = m.get("pcpi");
				showMotPrivateHeadersInfo(callingNum, mTenantCode, userInfo, extName, calledpartyid);
			}
			break;		
		// Every other code, such as 1, 9, 11 and 12 sent by answerCall, showVolume, showVideoView
		// and rejectCall, is handled by the superclass.
		default:
			super.handleMessage(msg);
			break;
		}

	}

	// Changes bg-images of menu buttons.
	private void setMenuBgImg(View vb, boolean flag) {

		int resid = 0;
		boolean doit = true;
		switch (vb.getId()) {
		case R.id.btnMenu1:
			resid = (flag) ? MENU_BAK_1_ACTIVE: MENU_BAK_1;
			break;
		case R.id.btnMenu2:
			resid = (flag) ? MENU_BAK_2_ACTIVE: MENU_BAK_2;
			break;
		case R.id.btnMenu3:
			resid = (flag) ? MENU_BAK_3_ACTIVE: MENU_BAK_3;
			break;
		case R.id.btnMenu4:
			resid = (flag) ? MENU_BAK_4_ACTIVE: MENU_BAK_4;
			break;
		case R.id.btnMenu5:
			resid = (flag) ? MENU_BAK_5_ACTIVE: MENU_BAK_5;
			break;
		case R.id.btnMenu6:
			resid = (flag) ? MENU_BAK_6_ACTIVE: MENU_BAK_6;
			break;
		default:
			doit = false;
		}
		if (doit) vb.setBackgroundResource(resid);
	}

	private void initInCallScreen() {
		// Colours and drawables come from CustomTheme attributes read by index, so each value
		// follows the active theme; every colour has a resource fallback.
		TypedArray a = obtainStyledAttributes(null, R.styleable.CustomTheme);

		// Text colors of call status display.

		COLOR_TEXT_BEFORE_ESTABLISHED
		= a.getColor(95,
				ContextCompat.getColor(this,R.color.incall_textBeforeEstablished));

		COLOR_TEXT_CONNECTED 
		= a.getColor(96,
				ContextCompat.getColor(this,R.color.incall_textConnected));

		COLOR_TEXT_ENDED 
		= a.getColor(97,
				ContextCompat.getColor(this,R.color.incall_textEnded));
		
		COLOR_TEXT_ON_HOLD
		= a.getColor(98,
				ContextCompat.getColor(this,R.color.incall_textOnHold));

		COLOR_TEXT_PARK_HOLD
		= a.getColor(99,
				ContextCompat.getColor(this,R.color.incall_textParkHold));

		// Get images of menu buttons.
		MENU_BAK_1 = a.getResourceId(248,0);
		MENU_BAK_2 = a.getResourceId(250,0);
		MENU_BAK_3 = a.getResourceId(252,0);
		MENU_BAK_4 = a.getResourceId(254,0);
		MENU_BAK_5 = a.getResourceId(256,0);
		MENU_BAK_6 = a.getResourceId(258,0);

		MENU_BAK_1_ACTIVE = a.getResourceId(249,0);
		MENU_BAK_2_ACTIVE = a.getResourceId(251,0);
		MENU_BAK_3_ACTIVE = a.getResourceId(253,0);
		MENU_BAK_4_ACTIVE = a.getResourceId(255,0);
		MENU_BAK_5_ACTIVE = a.getResourceId(257,0);
		MENU_BAK_6_ACTIVE = a.getResourceId(259,0);

		MENU_SRC_MUTE = a.getResourceId(268,0);
		MENU_SRC_DIALER = a.getResourceId(265,0);
		MENU_SRC_SPEAKER = a.getResourceId(270,0);
		MENU_SRC_HOLD = a.getResourceId(267,0);
		MENU_SRC_PARK = a.getResourceId(269,0);
		MENU_SRC_CONTACTS = a.getResourceId(264,0);
		MENU_SRC_HISTORY = a.getResourceId(266,0);
		MENU_SRC_BLUETOOTH = a.getResourceId(263,0);

		// The TypedArray must not be read after recycle, so every attribute value above is copied
		// into the static fields first.
		a.recycle();

		// Get TitleHeaderView and create PopupMenu.
		mTitleHeader = (TitleHeaderView)findViewById(R.id.header);
		if ( mTitleHeader != null ) {
			mTitleHeader.setLeftMenuVisibility(View.GONE);
			// These package types get no popup menu at all; for the rest, the popup's listener
			// below is called before each display.
			if (PackageUtils.isMelriNorApp() ||
					PackageUtils.isPackageType(PackageUtils.PackageType.MY_SEMINAR) ||
					PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO) ||
					PackageUtils.isPackageType(PackageUtils.PackageType.OEM_FAVHOTEL) ||
					PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO_LITE) ) {
				mTitleHeader.setRightMenuVisibility(View.GONE);
			} else {
				mTitleHeader.createPopupMenu(this,R.menu.incall_screen,
					new PopMenuWindow.PopMenuListener() {
						@Override
						public void onPrepareMenu() {
							// The mute item is shown only while an audio media session exists, and
							// its title flips to menu_mute_off while the call UA is muted.
							JAudioLauncherWebrtc audioMedia = VoipAudioService.getAudioMedia();
							boolean isEnabled = (audioMedia != null);
							if ( useMicMute ) {
								// mic mute is used, menu_mute is invisible.
							} else {
								int resid = 0;
								boolean visibility = true;
								if ( isEnabled ) {
									resid  = (CallUtils.isMute(CallConnectionManager.getMotCallUa()))? R.string.menu_mute_off: R.string.menu_mute_on;
								} else {
									visibility = false;
								}
								mTitleHeader.setMenuVisible(R.id.menu_mute, visibility);
								mTitleHeader.setMenuTitle(R.id.menu_mute, resid);
							}
						}
						@Override
						public void onMenuClicked(int resid) {
							execPopupMenu(resid);
						}
				});
				// Filter undisplay menus. 
				List<Integer> filterList = new ArrayList<Integer>();
				filterList.add(R.id.menu_hold);
				filterList.add(R.id.menu_speaker);
				filterList.add(R.id.menu_answer);
				filterList.add(R.id.menu_transfer);
				filterList.add(R.id.menu_phonebook);
				if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK)) {
					filterList.add(R.id.menu_telhistory);
				}
				for (int resid : filterList) {
					mTitleHeader.setMenuVisible(resid, false);
				}
				if ( useMicMute ) {
					mTitleHeader.setMenuVisible(R.id.menu_mute, false);
				} else {
					mTitleHeader.setMenuVisible(R.id.menu_telhistory, false);
				}
			}
		}
		
		// Account field
		mTvAcc1Text = (TextView)findViewById(R.id.tvAcc1Text);
		mTvAcc2Text = (TextView)findViewById(R.id.tvAcc2Text);
		mIvAcc1Icon = (ImageView)findViewById(R.id.ivAcc1Icon);
		mIvAcc2Icon = (ImageView)findViewById(R.id.ivAcc2Icon);
		mLlAcc2Field = findViewById(R.id.llAcc2Field);
		// set release version
		mTvVersion = (TextView)findViewById(R.id.version_string);
		
		// get all views.
		callQualityView = (CallQualityView)findViewById(R.id.callQuality);
		callEndBtn = (CallEndButton) findViewById(R.id.btn_callEnd);
		callAcceptBtn = (Button)findViewById(R.id.btn_callAccept);
		videoAcceptBtn = (Button)findViewById(R.id.btn_videoAccept);
		unlockCallBtn = (Button)findViewById(R.id.btn_unlockCall);

		// Buttons are bound to fixed slots by orientation and package type. Each array lists only
		// the buttons that exist, in slot order, which fixes the number-key shortcuts. Fields with
		// no slot stay null, and every helper here skips null.
		if ( GlobalParam.useLandscapeScreen() ) {
			muteMenuBtn = (Button)findViewById(R.id.btnMenu1);
			speakerMenuBtn = (Button)findViewById(R.id.btnMenu3);
			if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK)) {
				View viewMenu = findViewById(R.id.btnMenu4);
				if (viewMenu != null) {
					viewMenu.setVisibility(View.GONE);
				}
				viewMenu = findViewById(R.id.btnMenu6);
				if (viewMenu != null) {
					viewMenu.setVisibility(View.GONE);
				}
				// OEM_ZLINK in landscape keeps only mute and speaker, and hides slots 4 and 6.
				menuButtons = new Button[] {
						muteMenuBtn, speakerMenuBtn
				};
			} else {
				holdMenuBtn = (Button)findViewById(R.id.btnMenu4);
				contactsMenuBtn = (Button)findViewById(R.id.btnMenu6);
				menuButtons = new Button[] {
						muteMenuBtn, speakerMenuBtn, holdMenuBtn, contactsMenuBtn
				};
			}
		} else {
			if (PackageUtils.isMelriNorApp() ||
					PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO) ||
					PackageUtils.isPackageType(PackageUtils.PackageType.OEM_FAVHOTEL) || 
					PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO_LITE) ) {
				muteMenuBtn = (Button)findViewById(R.id.btnMenu1);
				holdMenuBtn = (Button)findViewById(R.id.btnMenu2);
				speakerMenuBtn = (Button)findViewById(R.id.btnMenu3);
				menuButtons = new Button[] {
						muteMenuBtn, holdMenuBtn, speakerMenuBtn
				};
				
				View viewMenu = findViewById(R.id.btnMenu4);
				if (viewMenu != null) {
					viewMenu.setVisibility(View.GONE);
				}
				viewMenu = findViewById(R.id.btnMenu5);
				if (viewMenu != null) {
					viewMenu.setVisibility(View.GONE);
				}
				viewMenu = findViewById(R.id.btnMenu6);
				if (viewMenu != null) {
					viewMenu.setVisibility(View.GONE);
				}
			}
			else if ( PackageUtils.isPackageType(PackageUtils.PackageType.MY_SEMINAR) ) {
				muteMenuBtn = (Button)findViewById(R.id.btnMenu1);
				dialerMenuBtn = (Button)findViewById(R.id.btnMenu2);
				speakerMenuBtn = (Button)findViewById(R.id.btnMenu3);
				holdMenuBtn = (Button)findViewById(R.id.btnMenu4);
				menuButtons = new Button[] {
						muteMenuBtn, dialerMenuBtn, speakerMenuBtn, holdMenuBtn
				};
				
				// Slots 5 and 6 are set INVISIBLE rather than GONE, so they keep their space in
				// the row.
				int[] res = {
						R.id.btnMenu5, R.id.btnMenu6
				};
				for(int i=0; i < res.length; i++) {
					View viewMenu = findViewById(res[i]);
					if (viewMenu != null) {
						viewMenu.setVisibility(View.INVISIBLE);
					}
				}
			} 
			else if ( useMicMute ) {
				muteMenuBtn = (Button)findViewById(R.id.btnMenu1);
				dialerMenuBtn = (Button)findViewById(R.id.btnMenu2);
				speakerMenuBtn = (Button)findViewById(R.id.btnMenu3);
				holdMenuBtn = (Button)findViewById(R.id.btnMenu4);
				parkMenuBtn = (Button)findViewById(R.id.btnMenu5);
				contactsMenuBtn = (Button)findViewById(R.id.btnMenu6);
				menuButtons = new Button[] {
						muteMenuBtn, dialerMenuBtn, speakerMenuBtn, holdMenuBtn, parkMenuBtn, contactsMenuBtn		
				};
			} else {
				holdMenuBtn = (Button) findViewById(R.id.btnMenu1);
				dialerMenuBtn = (Button) findViewById(R.id.btnMenu2);
				speakerMenuBtn = (Button) findViewById(R.id.btnMenu3);
				parkMenuBtn = (Button)findViewById(R.id.btnMenu4);
				historyMenuBtn = (Button)findViewById(R.id.btnMenu5);
				contactsMenuBtn = (Button)findViewById(R.id.btnMenu6);
				menuButtons = new Button[] {
						holdMenuBtn, dialerMenuBtn, speakerMenuBtn, parkMenuBtn, historyMenuBtn, contactsMenuBtn		
				};
			}
		}
		
		// Calls for buttons absent from this layout pass null and do nothing.
		setMenuButton(muteMenuBtn, MENU_SRC_MUTE, R.string.menu_mute);
		setMenuButton(historyMenuBtn, MENU_SRC_HISTORY , R.string.menu_telhistory);
		setMenuButton(dialerMenuBtn, MENU_SRC_DIALER, R.string.menu_dialpad);
		setMenuButton(speakerMenuBtn, MENU_SRC_SPEAKER, R.string.menu_speaker);
		setMenuButton(holdMenuBtn, MENU_SRC_HOLD, R.string.menu_hold);
		setMenuButton(parkMenuBtn, MENU_SRC_PARK, R.string.menu_park);
		setMenuButton(contactsMenuBtn, MENU_SRC_CONTACTS, R.string.menu_phonebook);

		mScreenGuardPanel = (ProximityScreenGuard)findViewById(R.id.screenGuard);
		
		// Creates the lazily built helpers now, so later code can reach them through the fields.
		callPeerDisplay = getCallPeerDisplay();
		dialPad = getDialPad();
		parkKeyTable = getParkkeyTable();
		if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK)) {
			if (parkKeyTable != null) {
				parkKeyTable.close();
			}
		}
		
		// The tab menu is hidden because landscape works without it.
		if ( GlobalParam.useLandscapeScreen() ) {
			// Landscape-screen work normally without displaying tab-menu.
			// so, tab-menu is hidden.
			View vh = findViewById(R.id.tabmenu);
			if ( vh != null ) vh.setVisibility(View.GONE);
			vh = findViewById(R.id.tabmenu_bar);
			if ( vh != null ) vh.setVisibility(View.GONE);
		}
		
		// set click listener.
		for ( View vb: menuButtons )
			if ( vb != null ) vb.setOnClickListener(this);

		// These three buttons are used without a null check, so every layout variant must contain
		// them; the unlock button is optional.
		callEndBtn.setOnClickListener(this);
		callAcceptBtn.setOnClickListener(this);
		videoAcceptBtn.setOnClickListener(this);
		if (unlockCallBtn != null) {
			unlockCallBtn.setOnClickListener(this);
		}
		// Without the proximity guard, the sensor is released right away and the field is cleared,
		// so resetSubTables and onDestroy skip it.
		if ( !GlobalParam.useProximityScreenGuard() ) {
			if ( mScreenGuardPanel != null ) {
				mScreenGuardPanel.unregisterSensor();
				mScreenGuardPanel = null;
			}
		}
		
		if ( getCallPeerDisplay() != null )
			callPeerDisplay.setTimerVisibility(false);
	}
	
	private void setMenuButton(Button bt_menu, int resIcon, int resString) {
		if ( bt_menu != null ) {
			bt_menu.setText(resString);
			bt_menu.setCompoundDrawablesWithIntrinsicBounds(0, resIcon, 0, 0);
		}
	}
	
	private void setButtonEnable(View vb, boolean flag) {
		if ( vb != null ) vb.setEnabled(flag);
	}
	
	// reason: 0 = initialize, 1 = speaker button clicked, 2 = screen update.
	private void initMenu(int reason) {
		// initialize all buttons.
		int callStat = CallConnectionManager.getMotCallUaState();
		boolean enable = true;

		/**************************************************************
		 *	Speaker button.
		 **************************************************************/
		if (speakerMenuBtn!=null) { // Initialize Speaker button.
			// The same button serves as the bluetooth control whenever Receiver reports bluetooth
			// as available.
			if (Receiver.isBluetoothAvailable()) {
				setMenuButton(speakerMenuBtn, MENU_SRC_BLUETOOTH, R.string.menu_bluetooth);
			} else {
				setMenuButton(speakerMenuBtn, MENU_SRC_SPEAKER, R.string.menu_speaker);
			}
			if ( callStat==0
					|| callStat==1 
					|| callStat==10 ) {	// Disable button.
				speakerMenuBtn.setEnabled(false);
			} else {
			
				// Despite its name, this flag tests the headset and dock counters, not bluetooth.
				// Phone type 2001 needs a headset present; other types need none. Both need docked
				// to be zero or less.
				boolean bluetoothAvailable;
				if ( GlobalParam.isPhoneType(2001) )
					bluetoothAvailable = (Receiver.headset>0 && Receiver.docked<=0);
				else
					bluetoothAvailable = (Receiver.headset<=0 && Receiver.docked<=0);

				if ( bluetoothAvailable )
					enable = true;
				else
					enable = false;
	
				if ( enable ) {
					Connection conn = CallConnectionManager.getMotCallConn();
					// In state 2 with an incoming connection, the button stays disabled even when
					// the headset test passes.
					boolean onTwoPhases=(callStat==2
							&&conn!=null && conn.isIncoming());
					if (onTwoPhases)
						speakerMenuBtn.setEnabled(false);
					else
						speakerMenuBtn.setEnabled(true);
					if (Receiver.isBluetoothAvailable()) {
						// Reason 0 shows the current bluetooth connection. Reason 1 turns
						// bluetooth off when status 9 is reported and on otherwise. Reason 2
						// leaves the background alone.
						if (reason==0) {
							if (Receiver.isBTConnected())
								setMenuBgImg(speakerMenuBtn,true);
							else
								setMenuBgImg(speakerMenuBtn,false);
						}
						else if (reason==1) {
							if (Receiver.isBluetoothStatus(9)) {
								Receiver.bluetoothEnabled(false);
								setMenuBgImg(speakerMenuBtn,false);
							} else {
								Receiver.bluetoothEnabled(true);
								setMenuBgImg(speakerMenuBtn,true);
							}
						}
					}
					else {
						if ( CallUtils.isSpeakerOn() ) {
							setMenuBgImg(speakerMenuBtn,true);
						}
						else {
							setMenuBgImg(speakerMenuBtn,false);
						}
					}
				}
				else {
					speakerMenuBtn.setEnabled(false);
				}
			}
		}

		// In states 0, 1, 2, 7 and 10, every call-control button is disabled, except the dialpad,
		// which stays usable in state 7.
		if ( callStat==0
				|| callStat==1 
				|| callStat==2
				|| callStat==7
				|| callStat==10 ) {	// Disable button.

			setButtonEnable(dialerMenuBtn, (callStat==7));
			
			setButtonEnable(holdMenuBtn, false);
			enableParkMenu(false);
			setButtonEnable(contactsMenuBtn, false);
			
			setButtonEnable(muteMenuBtn, false);
			setButtonEnable(historyMenuBtn, false);
			
		} else {

			if ( dialerMenuBtn != null ) {
				// The landscape dialpad is always shown (see DialPad.isShown), so its toggle
				// button is disabled there.
				if ( GlobalParam.useLandscapeScreen() ) {
					dialerMenuBtn.setEnabled(false);
				} else {
					dialerMenuBtn.setEnabled(true);
				}
			}

			SipdroidEngine engine = Receiver.engine();
			UserAgent ua = CallConnectionManager.getMotCallUa();
			
			// A UA flagged sipcall never gets hold or park.
			if (ua != null && ua.sipcall) {
				// 保留ボタン非活性化
				setButtonEnable(holdMenuBtn, false);
				enableParkMenu(false);
			}
			else {
				if ( holdMenuBtn != null ) {
					// State 3 shows hold as available and state 4 shows it active; other states
					// disable it.
					switch ( callStat ) {
					case 3:
						holdMenuBtn.setEnabled(true);
						setMenuBgImg(holdMenuBtn, false);
						break;
					case 4:
						holdMenuBtn.setEnabled(true);
						setMenuBgImg(holdMenuBtn, true);
						break;
					default:
						holdMenuBtn.setEnabled(false);
					}
				}
				
				// Park needs at least one park key and is off in states 4, 5, 6 and 8. In portrait
				// it is also off unless the call's UA is the active primary UA, or the secondary
				// when no primary is active.
				enable = ( GlobalParam.KEY_COUNT > 0 );
				if ( enable ) {
					if ( callStat==4 
							|| callStat==5
							|| callStat==6
							|| callStat==8 ) {
						enableParkMenu(false);
					} else {
						if ( GlobalParam.useLandscapeScreen() ) {
							enableParkMenu(true);
						} else {
							UserAgent ua0 = engine.getActivePrimaryUa();
							if ( ua0 == null ) ua0 = engine.getActiveSecondaryUa();
							if ( ua == null || ua0 == null ) {
								enableParkMenu(false);
							} else if ( !ua.equals(ua0) ) {
								enableParkMenu(false);
							} else {
								enableParkMenu(true);
							}
						}
					}
				} else {
					enableParkMenu(false);
				}
			}

			setButtonEnable(contactsMenuBtn, true);
			setButtonEnable(historyMenuBtn, true);

			if ( muteMenuBtn!=null ) {
				muteMenuBtn.setEnabled(true);
				if ( CallUtils.isMute(CallConnectionManager.getMotCallUa()) )
					setMenuBgImg(muteMenuBtn, true);
				else
					setMenuBgImg(muteMenuBtn, false);
			}

		}

		// Voice accept shows only in state 1. Video accept also needs video enabled in settings
		// and a nonzero remote video value from the engine.
		callAcceptBtn.setVisibility((callStat==1)? View.VISIBLE: View.GONE);
		videoAcceptBtn.setVisibility(((MotSettings.Phone.useVideo()) && (Receiver.engine().getRemoteVideo() != 0) && (callStat == 1))? View.VISIBLE: View.GONE);
		callEndBtn.setStatus(callStat);
		if (unlockCallBtn != null) {
			boolean isVisible = false;
			// MelriNor apps show unlock in state 3 whenever the feature is enabled; other apps
			// also need entrance data with an extension number for the peer's number.
			if (MotSettings.EntranceUnlock.isEnable() && callStat == 3) {
				if (PackageUtils.isMelriNorApp()) {
					isVisible = true;
				} else {
					EntranceData data = MotSettings.EntranceUnlock.getEntranceData(mTargetTelNum);
					isVisible = (data != null) && !TextUtils.isEmpty(data.getExtNum());
				}
			}
			unlockCallBtn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
		
		// Runs last, so this setting overrides every enable decision above.
		if ( MotSettings.Phone.isUnactivateMenuInBlueTheme()) {
			setButtonEnable(dialerMenuBtn, false);
			setButtonEnable(speakerMenuBtn, false);
			setButtonEnable(holdMenuBtn, false);
			setButtonEnable(parkMenuBtn, false);
			setButtonEnable(contactsMenuBtn, false);
			setButtonEnable(historyMenuBtn, false);
			setButtonEnable(muteMenuBtn, false);
		}
	}

	@Override
	protected void answerWindows() {

		// Answering only needs the peer and status display redrawn; the menus are rebuilt by the
		// normal refresh paths.
		displayCallStatus();

	}

	@Override
	public void rejectWindows() {
		Log.d(TAG, "FixedInCallScreen rejectWindows");
		// Closes both sub-tables and disables dialpad and hold, so nothing can act on a call that
		// is being rejected.
		closeDialPad();
		closeParkkeyTable();
		setButtonEnable(dialerMenuBtn, false);
		setButtonEnable(holdMenuBtn, false);
	}

	/**
	 * Reopening a shown dialpad re-runs open, which resets its mode and buttons for the current
	 * state. State 0 shows the park table only when the call ended by parking. States 1 to 3 close
	 * both tables, and states 4, 5, 6 and 8 keep the dialpad for transfer.
	 */
	private void resetSubTables() {
		
		if ( isShownDialPad() )
			openDialPad();	// Reflect transferable state.

		switch(CallConnectionManager.getMotCallUaState()){
		case 0:
		{
			if ( Receiver.getCallEndReason() == Receiver.CallEndState.PARKED )
				openParkkeyTable();
			else
				closeParkkeyTable();
		}
		break;
		case 1:
		case 2:
		case 3:
			closeDialPad();
			closeParkkeyTable();
			break;
		case 4:
		case 5:
		case 6:
		case 8:
			closeParkkeyTable();
			break;
		default:
			CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_EARLY_MEDIA);
			closeParkkeyTable();
		} 
		// Re-arms the proximity guard on each reset, so it follows every state change.
		if ( mScreenGuardPanel != null) mScreenGuardPanel.setGuardOn();
	}

	/*************************************************************
	 *	CallPeerDisplay
	 *	
	 *	this class will play a role in caller infomation of device, 
	 *	also will be a holding-call timer. 
	 *************************************************************/
	private class CallPeerDisplay {

		// for call status view.
		private TextView callPeerNameView;
		private TextView callPeerLabelView;
		private TextView callPeerNumberView;
		private TextView arrivalDisplayView;
		private TextView statusView;
		private Chronometer elapsedChronometer;
		private boolean isOutGoing = false;

		/**
		 * Looks up its views once and is created lazily by getCallPeerDisplay; the layout must
		 * contain every one of these views, because its methods use them without null checks.
		 */
		private CallPeerDisplay() {
			callPeerNameView = (TextView)findViewById(R.id.callPeerName);
			callPeerLabelView = (TextView)findViewById(R.id.callPeerLabel);
			callPeerNumberView = (TextView)findViewById(R.id.callPeerNumber);
			arrivalDisplayView = (TextView)findViewById(R.id.arrivalDisplay);
			statusView = (TextView)findViewById(R.id.stats);
			elapsedChronometer = (Chronometer)findViewById(R.id.elapsedTime);
		}

		/**
		 * Shows the elapsed-time chronometer when flag is true.
		 */
		private void setTimerVisibility(boolean flag) {
			elapsedChronometer.setVisibility(((flag)? View.VISIBLE: View.INVISIBLE));
		}

		/**
		 * Stops the call timer.
		 */
		private void pauseTimer(int callStat) {
			elapsedChronometer.stop();
		}

		/**
		 * Chronometer counts from elapsedRealtime, so call.base must be on that clock for the time
		 * shown to be right.
		 */
		private void startTimer(Call call) {
			elapsedChronometer.setBase(call.base);
			elapsedChronometer.start();
			elapsedChronometer.setVisibility(View.VISIBLE);
		}

		/**
		 * Always uses the ended colour. A zero base hides the timer; otherwise the base is set and
		 * the timer is left showing the elapsed value without ticking.
		 */
		private void stopTimer(Call call) {
			elapsedChronometer.setTextColor(COLOR_TEXT_ENDED);
			if ( call.base != 0 ) {
				elapsedChronometer.setBase(call.base);
				elapsedChronometer.start();
				elapsedChronometer.stop();
				elapsedChronometer.setVisibility(View.VISIBLE);
			} else {
				elapsedChronometer.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * The callStat argument is not read. With an empty name, the number moves into the name
		 * view and the number view is hidden; for example, name "" and number "100" show "100" as
		 * the name. A call-reject number with a known service name shows that name instead.
		 */
		void setCallPeerInfo(int callStat, String name, String number, String label) {

			if ( TextUtils.isEmpty(name) ) {
				name = number;
				number = null;
			} else if ( MotSettings.Phone.isCallRejectSettingNumber(number) ) {
				String serviceName = PhoneLookupUtils.getServiceDisplayName(number);
				if ( !TextUtils.isEmpty(serviceName) ) {
					name = serviceName;
					number = null;
				}
			}

			callPeerNameView.setText(name);

			if ( !TextUtils.isEmpty(number) ) {
				callPeerNumberView.setText(number);
				callPeerNumberView.setVisibility(View.VISIBLE);
			} else {
				callPeerNumberView.setVisibility(View.GONE);
			}

			if ( !TextUtils.isEmpty(label) ) {
				callPeerLabelView.setText(label);
				callPeerLabelView.setVisibility(View.VISIBLE);
			} else {
				callPeerLabelView.setVisibility(View.GONE);
			}
		}
		/**
		 * With exec false, nothing changes once mArrivalInfo is non-empty; exec true always
		 * overwrites, and an empty info hides the view and clears the guard.
		 */
		void setArrivalInfo(String info, boolean exec) {
			if ( !exec ) {
				if ( !TextUtils.isEmpty(mArrivalInfo) ) return;
			}
			mArrivalInfo = info;
			if ( !TextUtils.isEmpty(info) ) {
				arrivalDisplayView.setText(getString(R.string.call_arrival, info));
				arrivalDisplayView.setVisibility(View.VISIBLE);
			} else {
				arrivalDisplayView.setVisibility(View.GONE);
			}
		}

		/**
		 * An entrance-unlock number replaces the generic state text. ACTIVE and HOLDING start the
		 * timer and hide the status view. DISCONNECTED freezes the timer in the ended colour, or
		 * in the park colour when the call ended by parking.
		 */
		void updateCallStateView(Call call) {
		
			if ( call == null ) return;
			if ( call.getEarliestConnection() == null ) return;
			
			String displayState = null;
			
			String phoneNum = call.getEarliestConnection().getAddress();
			if ( MotSettings.EntranceUnlock.isEntranceUnlockCall(phoneNum) )
				displayState = getString(R.string.call_state_unlock_door);
			
			Call.State callState = call.getState();

			if (TextUtils.isEmpty(displayState)) {
				displayState = CallScreen.getCallStateString(callState);
			}
			switch (callState) {
			case ACTIVE:
			case HOLDING:
				startTimer(call);
				statusView.setVisibility(View.GONE);
				statusView.setText(displayState);
				statusView.setTextColor(COLOR_TEXT_CONNECTED);
				elapsedChronometer.setTextColor(COLOR_TEXT_CONNECTED);
				break;

			case DISCONNECTED:
				// Stop timer.
				boolean useParkColor = false;
				if ( Receiver.getCallEndReason() == Receiver.CallEndState.PARKED )
					useParkColor = true;
				
				// Display call status.
				int state = COLOR_TEXT_ENDED;  
				if ( useParkColor ) state = COLOR_TEXT_PARK_HOLD;
				statusView.setTextColor(state);
				statusView.setText(displayState);
				statusView.setVisibility(View.VISIBLE);
				
				// Display call elapsed time.
				stopTimer(call);
				elapsedChronometer.setTextColor(state);
				break;

				// Dialing status.
			case INCOMING:
			case DIALING:
				statusView.setTextColor(COLOR_TEXT_BEFORE_ESTABLISHED);
				statusView.setText(displayState);
				statusView.setVisibility(View.VISIBLE);
				break;

			// These states keep whatever text colour was set last.
			default:
				// Idle, Ringing, Alternating, and other states:
				statusView.setText(displayState);
				statusView.setVisibility(View.VISIBLE);
				break;
			}
		}

		void setOutGoingFlg(boolean isOutGoing) {
			this.isOutGoing = isOutGoing;
		}
		
	}  // End of inner-class CallPeerDisplay .

	private CallPeerDisplay getCallPeerDisplay() {
		if ( callPeerDisplay == null )
			callPeerDisplay = new CallPeerDisplay();
		return callPeerDisplay;
	}
	
	/*************************************************************
	 *	DialPad
	 *************************************************************/
	private class DialPad implements View.OnClickListener, View.OnLongClickListener {

		private ViewGroup tbl;
		private LinearLayout dtmfLogField;
		private TextView dtmfLogView;
		private LinearLayout transferToField;
		private EditText transferToView;
		private ImageView deleteKey;
		private LinearLayout transferButtonField;
		private HoldButton holdButton;
		private TransferDialButton transferButton;

		private Context mContext = FixedInCallScreen.this;
		private DialpadMode mode = DialpadMode.DTMF;
		private boolean dtmf_inband = false;
		/**
		 * Set once state 0 is seen, and nothing in this class resets it, so hold and transfer stay
		 * disabled on this pad from then on.
		 */
		private boolean transferDone = false;
		private AlertDialog mDialog = null;

		/**
		 * Only the 0 key and the delete key get long-press listeners, which add '+' and clear the
		 * field in DIAL mode.
		 */
		public DialPad() {
			tbl = (ViewGroup) findViewById(R.id.dialpad_tbl);
			dtmfLogField = (LinearLayout) findViewById(R.id.dtmfLogField);
			dtmfLogView = (TextView) findViewById(R.id.dtmfLog);
			transferToField = (LinearLayout) findViewById(R.id.transferToField);
			transferToView = (EditText) findViewById(R.id.transferTo);
			deleteKey = (ImageView) findViewById(R.id.delkey);
			transferButtonField = (LinearLayout) findViewById(R.id.transferBtnField);
			holdButton = (HoldButton) findViewById(R.id.holdBtn);
			transferButton = (TransferDialButton) findViewById(R.id.transferBtn);

			for (int id : DIGIT_MAP.keySet()) {
				View view = findViewById(id);
				if(view != null) {
					view.setOnClickListener(this);
					if(id == R.id.btn_dial_0) view.setOnLongClickListener(this);
				}
			}
			if(deleteKey != null) {
				deleteKey.setOnClickListener(this);
				deleteKey.setOnLongClickListener(this);
			}
			if(holdButton != null) {
				holdButton.setOnClickListener(this);				
			}
			if(transferButton != null) {
				transferButton.setOnClickListener(this);				
			}
		}

		/**
		 * Clears the DTMF log on every open. States not listed, such as 10, keep the previous
		 * mode. In DIAL mode on landscape, the soft keyboard is hidden, and the end button is
		 * hidden so it does not compete with transfer.
		 */
		void open() {
			
			dtmfLogView.setText("");
			
			switch(CallConnectionManager.getMotCallUaState()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 7:
				mode = DialpadMode.DTMF;
				dtmfLogField.setVisibility(View.VISIBLE);
				transferToField.setVisibility(View.GONE);
				transferButtonField.setVisibility(View.GONE);
				break;
			case 4:
			case 5:
			case 6:
			case 8:
				mode = DialpadMode.DIAL;
				dtmfLogField.setVisibility(View.GONE);
				transferToField.setVisibility(View.VISIBLE);
				transferButtonField.setVisibility(View.VISIBLE);
				if ( GlobalParam.useLandscapeScreen() ) {
					InputMethodManager imm = (InputMethodManager)
							DranoRelApp.getSystemServiceInstance(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(transferToField.getWindowToken(), 0);
				}
				break;
			}
			
			setButtonStatus(CallConnectionManager.getMotCallUaState());
			
			if ( GlobalParam.useLandscapeScreen() ) {
				// Hide call-end button while the transfer dialpad is opened.
				callEndBtn.setVisibility((mode==DialpadMode.DTMF)? View.VISIBLE: View.INVISIBLE);
			} else {
				if(tbl != null) {
					tbl.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * In landscape this does nothing, so isShown stays true and closeDialPad reports failure.
		 */
		void close() {
			if ( !GlobalParam.useLandscapeScreen() ) {
				if(tbl != null) {
					tbl.setVisibility(View.GONE);
				}
			}
		}

		boolean isShown() {
			if ( GlobalParam.useLandscapeScreen() ) {
				// Dial-pad can be always displayed.
				return true;
			}
			return  (tbl != null) && (tbl.getVisibility()==View.VISIBLE);
		}

		/**
		 * A missing view counts as disabled, so callers can test and then click without checking
		 * for null.
		 */
		boolean isButtonEnabled(ButtonType button) {
			
			switch(button) {
			case DELETE:
				return (deleteKey!=null) ? deleteKey.isEnabled(): false;
			case HOLD:
				return (holdButton!=null) ? holdButton.isEnabled(): false;
			case TRANSFER:
				return (transferButton!=null) ? transferButton.isEnabled(): false;
			}
			return false;			
		}

		void setButtonEnable(ButtonType button, boolean flag) {
			switch(button) {
			case DELETE:
				if ( deleteKey != null ) deleteKey.setEnabled(flag);
				break;
			case HOLD:
				if ( holdButton != null ) holdButton.setEnabled(flag);
				break;
			case TRANSFER:
				if ( transferButton != null ) transferButton.setEnabled(flag);
				break;
			}
		}

		void clickButton(ButtonType button) {
			switch(button) {
			case DELETE:
				if ( deleteKey != null ) deleteKey.performClick();
				break;
			case HOLD:
				if ( holdButton != null ) holdButton.performClick();
				break;
			case TRANSFER:
				if ( transferButton != null ) transferButton.performClick();
				break;
			}
		}

		/**
		 * Once transferDone is set, it wins over the per-button setStatus logic.
		 */
		private void setButtonStatus(int state) {
			
			if(state == 0) transferDone = true;
			
			if ( transferDone ){
				holdButton.setEnabled(false);
				transferButton.setEnabled(false);
			} else {
				holdButton.setStatus(state);
				transferButton.setStatus(state);
			}
		}

		private void appendDigit(Character c){
			
			// Inserts at the cursor, not at the end, so the delete key and the digits can edit the
			// middle of the number.
			int pos = transferToView.getSelectionStart();
			transferToView.getText().insert(pos, c.toString());
		}

		String getTransferTo() {
			if ( transferToView != null )
				return transferToView.getText().toString();
			else
				return null;
		}

		/**
		 * An empty target shows a dialog, cancelling any earlier one, and re-enables the buttons
		 * that transfer just disabled, so the user can retry.
		 */
		private boolean checkInput() {
			
			if(TextUtils.isEmpty(transferToView.getText().toString())) {
				if(mDialog != null) {
					mDialog.cancel();					
				}

				TypedArray a = mContext.obtainStyledAttributes(null, R.styleable.CustomTheme);

				mDialog = new AlertDialog.Builder(mContext)
						.setMessage(R.string.empty)
						.setTitle(a.getString(2))
						.setIcon(a.getDrawable(216))
						.setCancelable(true)
						.show();
				
				a.recycle();

				holdButton.setEnabled(true);
				transferButton.setEnabled(true);
				return false;
			}
			return true;
		}

		void transfer() {
			
			transfer(null);
		}

		/**
		 * Buttons are disabled first and only the delayed refresh at the end re-enables them. A
		 * target with an interpretation language is not transferred while the call is in
		 * UA_STATE_HOLD or state 8, but the refresh is still posted.
		 */
		void transfer(String transfer_to) {
			
			holdButton.setEnabled(false);
			transferButton.setEnabled(false);

			if ( transfer_to != null ) transferToView.setText(transfer_to);

			if (checkInput()) {
				transfer_to = transferToView.getText().toString();
				// Destinations with an interpretation language are not transferred while held.
				String languagecode = InterpretationActivity.getInterpretLanguage(transfer_to);
				if (TextUtils.isEmpty(languagecode) 
						|| (!CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_HOLD)
							&& !CallConnectionManager.isMotCallUaState(8))) {
					CallUtils.transfer(transfer_to);
				}
			}
			
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCREEN, 5000);
		}

		@Override
		public void onClick(View v) {
			int id;

			LogUtils.put("SIP", "DialPad("+mode+") onClick["+
						((v.equals(holdButton))? "HOLD":
							(v.equals(transferButton))? "TRANSFER": "other")+
								"] callStat="+CallConnectionManager.getMotCallUaState());

			switch (mode) {
			case DTMF:
				
				id = v.getId();
				
				// Local tone playback only happens when dtmf_inband is true. The digit is always
				// sent through CallUtils.sendDtmf, and the tone plays for 200 ms before the
				// generator is released.
				if(TONE_MAP.containsKey(id)) {
					ToneGenerator tg=null;
					if(dtmf_inband) tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
					final int dtmfTone = TONE_MAP.get(id);
					final Character c = DIGIT_MAP.get(id);
					//send DTMF tone（inband or RFC2833）
					if(tg != null) tg.startTone(dtmfTone);
					CallUtils.sendDtmf(CallConnectionManager.getMotCallUa(),c);
					//append character to log window
					
					dtmfLogView.setText(dtmfLogView.getText() + c.toString());
					
					if(tg != null) {
						// To make sure that User can hear Tone.
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
						tg.stopTone();
						tg.release();
					}
				}
				
				break;
				
			case DIAL:
				Character c;
				
				// Removes the character before the cursor. For example, "1234" with the cursor at
				// 2 becomes "134" with the cursor at 1. Nothing happens at position 0.
				if(v.equals(deleteKey)) {
					int len = transferToView.length();
					int pos = transferToView.getSelectionStart();
					
					if (pos>0 && len>0) {
						String buf = transferToView.getText().subSequence(0, pos-1).toString()
								+transferToView.getText().subSequence(pos, len).toString();
						transferToView.setText(buf);
						transferToView.setSelection(pos-1);
					}
					
				} else if ( v.equals(holdButton) ) {
					hold();
				} else if ( v.equals(transferButton) ) {
					transfer();
				} else if (DIGIT_MAP.containsKey(v.getId())) {
					c = DIGIT_MAP.get(v.getId());
					appendDigit(c);
					
				}
				break;
			}
		}
		
		@Override
		public boolean onLongClick(View v) {
			
			// Long presses are used only in DIAL mode; returning false in DTMF mode lets the
			// normal click fire.
			if(mode == DialpadMode.DIAL) {
				int id = v.getId();
				if(id == R.id.btn_dial_0){
					appendDigit('+');
					return true;
				} else if (id == R.id.delkey) {
					transferToView.setText("");
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Always returns a pad once created, so the null checks in its callers always pass.
	 */
	private DialPad getDialPad() {
		if(dialPad == null) dialPad = new DialPad();
		return dialPad;
	}

	private boolean isShownDialPad() {
		return (getDialPad()!=null) && (dialPad.isShown());
	}
	
	/**
	 * Returns whether the pad ended up visible, which onNewIntent needs before it can transfer.
	 */
	private boolean openDialPad() {
		if(getDialPad() != null) {
			dialPad.open();
			return dialPad.isShown();
		}
		return false;
	}


	private boolean closeDialPad() {
		if(getDialPad() != null) {
			dialPad.close();
			return !dialPad.isShown();
		}
		return false;
	}

	@Override
	public  void onParkTblInitialized() {
		// Called when the park table is ready; all keys are marked idle.
		if ( getParkkeyTable() != null )
			parkKeyTable.setAllKeysIdle();
	}

	private void setParkStatus(int pk, int st) {
		if ( getParkkeyTable() != null )
			parkKeyTable.setParkStatus(pk, st);
	}

	private void parkKeyLockOff(){
		if ( getParkkeyTable() != null )
			parkKeyTable.parkKeyLockOff();
	}

	/**
	 * Finds the view the first time it is needed and stays null when the layout has none.
	 */
	private ParkKeyTable getParkkeyTable() {
		if ( parkKeyTable == null )
			parkKeyTable = (ParkKeyTable)findViewById(R.id.parkKeyTable);
		return parkKeyTable;
	}
	
	private boolean isShownParkkeyTable() {
		return (getParkkeyTable() != null) && (parkKeyTable.getVisibility()==View.VISIBLE);
	}

	private void openParkkeyTable() {
		// OEM_ZLINK never opens the park table; initInCallScreen also closes it at start.
		if (!PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK)) {
			if (getParkkeyTable() != null)
				parkKeyTable.open();
		}
	}

	private void closeParkkeyTable() {
		// The landscape park table is never closed, matching the always-shown landscape dialpad.
		if ( (getParkkeyTable() != null) && !GlobalParam.useLandscapeScreen() )
			parkKeyTable.close();
	}
	
	/**
	 * In landscape, park is controlled by enabling the table itself, because there is no park menu
	 * button.
	 */
	private void enableParkMenu(boolean flag) {
		if ( GlobalParam.useLandscapeScreen() ) {
			if ( getParkkeyTable() != null )
				parkKeyTable.setEnabled(flag);
		} else {
			setButtonEnable(parkMenuBtn, flag);			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		LogUtils.put("SIP","______ onKeyDown: "+keyCode);
		
		// The answer key is honoured only while the call is incoming; the end key below is always
		// consumed, and in state 1 it does nothing.
		if ( CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL) ) {
			if ( answerCallMotion == 2 && answerCallMotionKey == keyCode ) {
				LogUtils.put("SIP", "... push ANSWER key.");
				answer();
				return true;	//consumed
			}
		}
		if ( endCallMotion == 2 && endCallMotionKey == keyCode ) {
			LogUtils.put("SIP", "... push ENDCALL key.");
			switch(CallConnectionManager.getMotCallUaState()) {
			// States 5, 6 and 8 complete the transfer, state 4 holds, and any other state except 1
			// rejects.
			case 5:
			case 6:
			case 8:
				if ( getDialPad() != null )
					dialPad.transfer();
				break;
			case 4:
				hold();
				break;
			case 1:
				break;
			default:
				reject();
			}
			return true;	//consumed
		}
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// While ringing, volume keys only silence the ring tone; otherwise they adjust call
			// volume, and onKeyUp finishes the adjustment.
			if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL))
				CallControlService.sendStopRingToneIntent();
			else
				CallUtils.adjust2(CallConnectionManager.getMotCallUa(), keyCode, true);
			return true;

		case KeyEvent.KEYCODE_STAR:
		case KeyEvent.KEYCODE_POUND:
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			if ( isShownDialPad() ) {
				// Routes hardware digits through the on-screen button's click, so DTMF and
				// transfer editing behave exactly as a touch would.
				findViewById(
					(keyCode == KeyEvent.KEYCODE_0) ? R.id.btn_dial_0:
					(keyCode == KeyEvent.KEYCODE_1) ? R.id.btn_dial_1:
					(keyCode == KeyEvent.KEYCODE_2) ? R.id.btn_dial_2:
					(keyCode == KeyEvent.KEYCODE_3) ? R.id.btn_dial_3:
					(keyCode == KeyEvent.KEYCODE_4) ? R.id.btn_dial_4:
					(keyCode == KeyEvent.KEYCODE_5) ? R.id.btn_dial_5:
					(keyCode == KeyEvent.KEYCODE_6) ? R.id.btn_dial_6:
					(keyCode == KeyEvent.KEYCODE_7) ? R.id.btn_dial_7:
					(keyCode == KeyEvent.KEYCODE_8) ? R.id.btn_dial_8:
					(keyCode == KeyEvent.KEYCODE_9) ? R.id.btn_dial_9:
					(keyCode == KeyEvent.KEYCODE_STAR)? R.id.btn_dial_star:
						R.id.btn_dial_pound
				).performClick();
				return true;
			}
			if ( !DranoRelApp.hasTouchScreenFeature() ) {
				if ( isShownParkkeyTable() ) {
					// KEYCODE_1 to KEYCODE_9 are 8 to 16, so keyCode - 8 gives rows 0 to 8; for
					// example, KEYCODE_5 (12) gives row 4. Star, 0 and pound map to rows 9, 10 and
					// 11.
					int row;
					if ( keyCode == KeyEvent.KEYCODE_STAR )
						row =9;
					else if ( keyCode == KeyEvent.KEYCODE_0 )
						row = 10;
					else if ( keyCode == KeyEvent.KEYCODE_POUND )
						row = 11;
					else
						row = keyCode - 8;
					parkKeyTable.pushButton(row);
					return true;
				} else if ( keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_6
						&& keyCode - 8 < menuButtons.length ) {
					menuButtons[keyCode-8].performClick();
					return true;
				}
			}
			break;
 
		case KeyEvent.KEYCODE_MENU:
			if ( CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL) 
					&& running == false ) {
				answer();
				return true;
			}
			break;
		// The call key is always consumed: it answers in state 1, holds in state 3, and in states
		// 4 and 6 clicks transfer if the pad allows it.
		case KeyEvent.KEYCODE_CALL:
			switch(CallConnectionManager.getMotCallUaState()) {
			case 1:
				answer();
				break;
			case 3:
				hold();
				break;
			case 4:
			case 6:
				if ( getDialPad() != null && dialPad.isButtonEnabled(ButtonType.TRANSFER) )
					dialPad.clickButton(ButtonType.TRANSFER);
				break;
			}
			return true;
		case KeyEvent.KEYCODE_CAMERA:
			return true;

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		LogUtils.put("SIP", "______ onKeyUp: "+keyCode+", state="+CallConnectionManager.getMotCallUaState());
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Long-press back events are swallowed before any state handling.
			if (GlobalParam.isIgnoreBackKeyLongPressEvent(event)) {
				/*
				 * Ignore the key event.
				 */
				return true;
			}
			// States 1, 2, 5 and 8 act like the end button. States 3 and 7 close an open table
			// first. In state 4, back deletes a digit on non-touch devices with a non-empty
			// target. In state 6, back clicks the dialpad hold button, which reads "cancel
			// transfer".
			switch(CallConnectionManager.getMotCallUaState()){
			case 1:
			case 2:
			case 5:
			case 8:
				if ( callEndBtn.isEnabled() )
					callEndBtn.performClick();
				break;
			case 3:
			case 7:
				if ( isShownDialPad() )
				{
					closeDialPad();
					break;
				}
				if ( isShownParkkeyTable() )
				{
					closeParkkeyTable();
				} else if ( !DranoRelApp.hasTouchScreenFeature() ) {
					if ( callEndBtn.isEnabled() )
						callEndBtn.performClick();
				}
				break;
			case 4:
				if ( isShownDialPad() ) {
					if ( DranoRelApp.hasTouchScreenFeature()
							|| TextUtils.isEmpty(dialPad.getTransferTo()) ) {
						closeDialPad();
					} else {
						dialPad.clickButton(ButtonType.DELETE);
					}
					break;
				}
				if ( callEndBtn.isEnabled() )
					callEndBtn.performClick();
				break;
			case 6:
				if ( getDialPad() != null && dialPad.isButtonEnabled(ButtonType.HOLD) )
					dialPad.clickButton(ButtonType.HOLD);
				break;
			default:
				break;
			}
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			CallUtils.adjust2(CallConnectionManager.getMotCallUa(), keyCode, false);
			return true;
			
        case KeyEvent.KEYCODE_ENDCALL:
            // Rejects only when PSTN is idle and more than 3000 ms have passed since the PSTN
            // start time. Otherwise control falls through to default, which clears that time and
            // returns false.
            if (ReceiverJobService.isPstnState(ReceiverJobService.PstnState.IDLE) && 3000 < SystemClock.elapsedRealtime() - ReceiverJobService.getPstnStartTime()) {
                reject();
                break;
            }
		default:
            // Every key not handled above also resets the PSTN start time.
            ReceiverJobService.setPstnStartTime(0);
			return false;

		}

		return true;		
	}

	@Override
	protected void setCallPeerInfo(String name, String num, String label) {

		// Kept in fields so the unlock-button logic can look up entrance data for the peer number
		// later.
		mTargetName = name;
		mTargetTelNum = num;
		mLabel = label;

		LogUtils.put("SIP", "*** has CallPeerDisplay? "+(getCallPeerDisplay()!=null));
		if ( getCallPeerDisplay() != null )
			callPeerDisplay.setCallPeerInfo(CallConnectionManager.getMotCallUaState(), name, num, label);
	}

	@Override
	protected void setArrivalInfo(String info, boolean exec) {
		if ( getCallPeerDisplay() != null )
			callPeerDisplay.setArrivalInfo(info, exec);
	}

	@Override
	public void setSpeakerBtn(int msg) {
		// The UI change happens in handleMessage under code 13, where arg1 decides the enable
		// state.
		sendMessage(13,msg);
	}

	@Override
	public void setPark(int keyNo, int status) {
		if ( getParkkeyTable() != null )
			parkKeyTable.setPark(keyNo, status);
	}
	
	@Override
	public void setPark(String parkNo, int status) {
		if ( getParkkeyTable() != null )
			parkKeyTable.setPark(parkNo, status);
	}

	@Override
	public void lockOff() {
		// Without park keys there is no table to unlock, so no message is sent.
		if ( GlobalParam.KEY_COUNT > 0 )
			sendMessage(10);
	}

	@Override
	public void onPxInfoReceived(
			String from, String userinfo, String extName, String calledpartyid) {
		
		// Ignored outside a call, or when all three PX fields are empty; from may still be empty.
		if ( CallUtils.isOnCallState() ) {
			if ( !TextUtils.isEmpty(userinfo) || !TextUtils.isEmpty(extName) || !TextUtils.isEmpty(calledpartyid) ) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fr", from);
				map.put("pxui", userinfo);
				map.put("pxen", extName);
				map.put("pcpi", calledpartyid);
				sendMessage(7, map);
			}
		}
	}

	@Override
	public void setTransferButton(int state) {
		sendMessage(6, state);
	}

	@Override
	public void resetSlidingDrawers() {
		sendMessage(8);
	}

	@Override
	public void showVideoView() {
		sendMessage(11);
	}

	@Override
	public void answerCall() {
		// Code 1 is not handled in handleMessage here, so the superclass performs the answer.
		Message msg = mHandler.obtainMessage(1);
		mHandler.sendMessage(msg);
	}

	@Override
	public void rejectCall() {
		Message msg = mHandler.obtainMessage(12);
		mHandler.sendMessage(msg);
	}

	@Override
	public void showVolume(int volume) {
		sendMessage(9, volume);		
	}

	@Override
	public void onClick(View v) {

		// The log text is built with the same button checks and in the same order as the dispatch
		// below.
		Receiver.engine();
		UserAgent ua = CallConnectionManager.getMotCallUa();
		
		String state = "------------ Click Button[";
		state +=
			(v.equals(callAcceptBtn))? "Accept":
			(v.equals(videoAcceptBtn))? "Video":
			(v.equals(unlockCallBtn))? "Unlock":
			(v.equals(callEndBtn))? "CallEnd":
			(v.equals(muteMenuBtn))? ("Mute "+((CallUtils.isMute(ua))? "OFF": "ON")):
			(v.equals(dialerMenuBtn))? "showDialer":
			(v.equals(speakerMenuBtn))?
				((Receiver.isBluetoothAvailable())? ("Bluetooth "+
					((Receiver.isBluetoothStatus(9))? "OFF": "ON")):
					("Speaker "+((CallUtils.isSpeakerOn())? "OFF": "ON"))):
			(v.equals(holdMenuBtn))? "Hold":
			(v.equals(parkMenuBtn))? "showPark":
			(v.equals(contactsMenuBtn))? "Contact":
			(v.equals(historyMenuBtn))? "History":
			"(unknown)";
		state += "] callStat="+CallConnectionManager.getMotCallUaState();
		LogUtils.put("SIP", state);

		if ( v.equals(muteMenuBtn) ) {
			CallUtils.toggleMute(ua);
			if ( CallUtils.isMute(ua) )
				setMenuBgImg(muteMenuBtn, true);	
			else
				setMenuBgImg(muteMenuBtn, false);

		} else if (v.equals(dialerMenuBtn)) {
			if ( isShownDialPad() )
				closeDialPad();
			else
				openDialPad();

		} else if (v.equals(speakerMenuBtn)) {
			// Without bluetooth, an outgoing call toggles the platform speakerphone and other
			// states switch the RTP speaker mode between 0 and 2. initMenu(1) then redraws the
			// button and does the bluetooth toggle itself.
			if ( !Receiver.isBluetoothAvailable() ) {
				if(CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_OUTGOING_CALL)) {
					// toggle speakerphone
					AudioManager mAudioManager = (AudioManager)DranoRelApp.getSystemServiceInstance("audio");
					mAudioManager.setSpeakerphoneOn(!mAudioManager.isSpeakerphoneOn());
				} else {
					// toggle speaker mode
					CallUtils.setSpeaker(ua, (RtpStreamReceiver.speakermode == 0)? 2: 0);

				}
			}
			initMenu(1);	// clicked.

		} else if (v.equals(holdMenuBtn)) {
			hold();

		} else if (v.equals(parkMenuBtn)) {
			if ( isShownParkkeyTable() )
				closeParkkeyTable();
			else
				openParkkeyTable();

		} else if (v.equals(contactsMenuBtn)) {
			startActivity(DranoRelApp.getShowContactsIntent());

		} else if (v.equals(historyMenuBtn)) {
			startActivity(DranoRelApp.getShowHistoryIntent());
			
		} else if (v.equals(callAcceptBtn)) {
			CallControlService.sendAcceptCallIntent(Receiver.CallType.VOICE, null);

		} else if (v.equals(videoAcceptBtn)) {
			CallControlService.sendAcceptCallIntent(Receiver.CallType.VIDEO, null);

		} else if (v.equals(unlockCallBtn)) {
			if (PackageUtils.isMelriNorApp()) {
				boolean hasEntrance = false;
				// Checks entrance slots 1 to 5 and opens the entrance list only if at least one
				// has an extension number.
				for (int i = 1; i <= 5; i++) {
					final EntranceData data = MotSettings.EntranceUnlock.getEntranceData(i);
					if ((data != null) && !TextUtils.isEmpty(data.getExtNum())) {
						hasEntrance = true;
						break;
					}
				}
				
				if (hasEntrance) {
					final DialogFragment dialog = EntranceListDialog.newInstance();
					dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
				} else {
					DranoRelApp.showCustomToast(R.string.smartentrance_msg_no_entrance, Toast.LENGTH_LONG);
				}
			} else {
				EntranceData data = MotSettings.EntranceUnlock.getEntranceData(mTargetTelNum);
				if (data != null && !TextUtils.isEmpty(data.getExtNum())) {
					final EntranceUnlockDialog dialog = EntranceUnlockDialog.newInstance(data, true);
					dialog.show(getSupportFragmentManager());
				}
			}
		} else if (v.equals(callEndBtn)) {
			LogUtils.put("SIP", "-------- callEndBtn... callStat="+CallConnectionManager.getMotCallUaState());
			// States 5, 6 and 8 transfer, and state 4 holds. State 2 rejects only when cancelling
			// is allowed. State 1 stops the ring tone and rejects through CallUtils; other states
			// reject.
			switch(CallConnectionManager.getMotCallUaState()) {
			case 5:
			case 6:
			case 8:
				if ( getDialPad() != null )
					dialPad.transfer();
				break;
			case 4:
				hold();
				break;
			case 2:
				if ( isEnabledCancelCall() )
					reject();
				break;
			case 1:
				CallControlService.sendStopRingToneIntent();
				CallUtils.rejectCall(ua);
				break;
			default:
				reject();
			}
		}
	}

	@Override
	public void hold() {
		LogUtils.put("SIP", "*** hold(): ");
		// Every control that could start another hold or transfer is disabled first; the refresh 5
		// seconds later re-enables them through initMenu(2) and resetSubTables.
		if ( getDialPad() != null ) {
			dialPad.setButtonEnable(ButtonType.HOLD, false);
			dialPad.setButtonEnable(ButtonType.TRANSFER, false);
		}
		setButtonEnable(dialerMenuBtn, false);
		setButtonEnable(holdMenuBtn, false);
		enableParkMenu(false);
		
		super.hold();
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCREEN, 5000);
	}
	
	public static class HoldButton extends Button {

		public HoldButton(Context context, AttributeSet attrs) {
			super(context,attrs);
		}

		/**
		 * State 0 shows hold-on disabled and state 4 shows hold-off. States 5, 6 and 8 turn the
		 * button into cancel transfer. Every other state shows hold-on enabled.
		 */
		public void setStatus(int state) {
			switch(state) {
			case 0:
				setText(R.string.fixedincall_hold_on);
				setEnabled(false);
				break;
			case 4:
				setText(R.string.fixedincall_hold_off);
				setEnabled(true);
				break;
			case 5:
			case 6:
			case 8:
				setText(R.string.fixedincall_cancel_transfer);
				setEnabled(true);
				break;
			default:
				setText(R.string.fixedincall_hold_on);
				setEnabled(true);
			}
		}

	}

	public static class TransferDialButton extends Button {

		public TransferDialButton(Context context, AttributeSet attrs) {
			
			super(context,attrs);
		}

		/**
		 * Calling it with state 4 also sends the stop-PSTN-ringer intent each time. States 5 and 8
		 * hide the button but leave it enabled, state 6 shows transfer complete, and state 0
		 * disables it.
		 */
		public void setStatus(int state) {
			
			boolean isEnabled;
			boolean isVisible;
			
			switch(state) {
			case 0:
				isEnabled = false;
				isVisible = true;
				setText(R.string.fixedincall_transfer);
				break;
			case 4:
				isEnabled = true;
				isVisible = true;
				CallControlService.sendStopPstnRingerIntent();
				setText(R.string.fixedincall_transfer);
				break;
			case 5:
			case 8:
				isEnabled = true;
				isVisible = false;
				break;
			case 6:
				isEnabled = true;
				isVisible = true;
				setText(R.string.fixedincall_transfer_complete);
				break;
			default:
				isEnabled = true;
				isVisible = true;
				setText(R.string.fixedincall_transfer);
			}
			
			setVisibility(isVisible ? View.VISIBLE : View.GONE);
			setEnabled(isEnabled);
		}
	}

	@Override
	public void onVoipPacketLossed(float rate) {
		// Passes the loss rate to the quality view when the layout has one.
		if ( callQualityView != null )
			callQualityView.setLossRate(rate);
	}

	@Override
	public void onRegisterStateChanged() {
		// Registration changes only affect the account icons and names in the title bar.
		setAccountString();
	}

}
