/*
 * Shows the incoming-call screen for a call announced by a push message, before any SIP call
 * exists. It reads the push bundle and its pickup number from PushCallManager and finishes unless
 * that number matches the current pickup. Otherwise it fills the caller, arrival-number and
 * account views and starts the ringtone. Answer, video answer and reject are sent to
 * CallControlService as intents that carry the push bundle. The activity registers as
 * Receiver.listener_gcmincall so call and register changes reach it, and on cancel or end it shows
 * a disconnected status, broadcasts the end and finishes.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.alrinor.Utility;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.phone.Call;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.CallerInfo;
import jp.dranorel.sipua.phone.PushCallManager;

public class InCallGCMMessage extends BaseActivity implements View.OnClickListener, InCallScreenListener, LocalBroadcastReceiver.CallStateChangeListener, LocalBroadcastReceiver.RegisterStateChangeListener
{
	private static final String TAG = "InCallGCMMessage";
	
	/**
	 * Handler message codes. MSG_UPDATE_CALL_STATE carries a Call.State ordinal in arg1 and a
	 * Receiver.CallEndState ordinal in arg2. MSG_FORCE_FINISH closes the screen if the call-ended
	 * broadcast result has not done so first.
	 */
	private static final int MSG_ANSWER = 1;
	private static final int MSG_UPDATE_CALL_STATE = 4;
	private static final int MSG_FORCE_FINISH = 5;

	/**
	 * Static, so it is shared by every instance of this screen. It is created on the first
	 * onStart, acquired on each onStart and released in onStop while it is held.
	 */
	private static PowerManager.WakeLock wl = null;

	/**
	 * 0 means tap, 1 means slide and 2 means a hardware key, as chosen in onCreate.
	 * answerCallMotionKey is read only when this is 2, and it holds the key code that onKeyDown
	 * compares with.
	 */
	private int answerCallMotion;
	private int answerCallMotionKey;
	private Button callDenyBtn;
	private Button callAcceptBtn;
	private Button videoAcceptBtn;
	private TextView callPeerNumberView;
	private TextView callPeerLabelView;
	private TextView callPeerNameView;
	private TextView arrivalDisplayView;
	private TextView statusView;

	/**
	 * Push payload bundle, reloaded in onCreate, onNewIntent and onStart. Keys read here are
	 * pickup, video, type, fr, to, callid, timestamp, pcpi, pxui and pxen, and the whole bundle is
	 * passed on with accept and reject intents.
	 */
	private Bundle mPushInfo;
	/**
	 * Must equal PushCallManager.getCurrentPickupNum(), or the screen finishes. It is also the key
	 * for the canceled-state checks before every action.
	 */
	private String mPickupNum = null;  // from PUSH Call

	private TitleHeaderView mTitleHeader;
	private TextView mTvAcc1Text;
	private TextView mTvAcc2Text;
	private ImageView mIvAcc1Icon;
	private ImageView mIvAcc2Icon;
	private View mLlAcc2Field;
	private TextView mTvVersion;
	
	/**
	 * Tenant code of the user agent that the push bundle selects. It is null when there is no
	 * agent or profile, and it is stripped from the caller number before display and lookup.
	 */
	private String tenantCode;

	/**
	 * Status text colors read from the theme in initInCallScreen. They are static, so each new
	 * screen overwrites the values for all instances.
	 */
	private static int COLOR_TEXT_BEFORE_ESTABLISHED;
	private static int COLOR_TEXT_CONNECTED;
	private static int COLOR_TEXT_ON_HOLD;
	private static int COLOR_TEXT_ENDED;
    private static int COLOR_TEXT_PARK_HOLD;

    /**
     * Menu background and icon resource ids read from the theme by fixed index. An id is 0 when
     * the theme does not define it, and passing 0 to setMenuButton leaves the button without a top
     * icon.
     */
    private static int MENU_BAK_1;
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
    private static int MENU_SRC_MUTE;
    private static int MENU_SRC_DIALER;
    private static int MENU_SRC_SPEAKER;
    private static int MENU_SRC_HOLD;
    private static int MENU_SRC_PARK;
    private static int MENU_SRC_CONTACTS;
    private static int MENU_SRC_HISTORY;
    private static int MENU_SRC_BLUETOOTH;

	/**
	 * Static dialog reference. onStart and onPause cancel it and set it to null whenever it is
	 * showing.
	 */
	private static AlertDialog m_AlertDlg = null;
	
	/**
	 * Reached from the delayed MSG_ANSWER message and through InCallScreenListener. A push call
	 * already canceled on the server side gets the ended screen instead of an answer attempt, and
	 * the answer is always a voice call.
	 */
	@Override
	public void answerCall()
	{
		if (PushCallManager.isPickupStateCanceled(mPickupNum)) {
			onCallEnded();
		}
		else {
			call(Receiver.CallType.VOICE, mPickupNum);
		}
	}

	/**
	 * Returns false and does nothing when there is no pickup number. The call type is stored in
	 * Receiver before the agent check, so it is set even when the answer is not sent. If the main
	 * user agent is not idle, the screen just finishes and no accept intent goes out.
	 */
	private boolean call(Receiver.CallType calltype, String pickupNum)
	{
		if (TextUtils.isEmpty(pickupNum)) {
			return false;
		}

		Receiver.setCallType(calltype);

		if (CallConnectionManager.getMotCallUaState() != UserAgent.UA_STATE_IDLE) {
    	    finish();
    	    return false;
		}

		CallControlService.sendAcceptCallIntent(calltype, mPushInfo);
		return true;
	}

	/**
	 * Rank of the caller information currently shown, as last accepted by setCallPeerInfo.
	 */
	protected PhoneLookupUtils.InfoSource getInfoSource()
	{
		return mCurrentInfoSource;
	}

	/**
	 * The canceled check comes first, so a late tap on a call that is already canceled ends the
	 * screen instead of answering or rejecting. After accept, video or reject, startCancelTimer(0)
	 * runs whatever the result of call(). An unknown view returns before that line, so the timer
	 * is left alone.
	 */
	@Override
	public void onClick(View paramView)
	{
		LogUtils.put("SIP", "------------ Click Button["+
				(paramView.getId()==R.id.btn_callAccept ? "Accept" :
					paramView.getId()==R.id.btn_videoAccept ? "Video" :
					paramView.getId()==R.id.btn_callEnd ? "Cancel" : "(unknown)")+"]");
		
		if (PushCallManager.isPickupStateCanceled(mPickupNum)) {
			LogUtils.put("SIP", "PUSH call("+mPickupNum+") already Canceled.");
			onCallEnded();
			return;
		}

		switch(paramView.getId())
		{
		case R.id.btn_callAccept:
			call(Receiver.CallType.VOICE, mPickupNum);
			break;
		case R.id.btn_videoAccept:
			call(Receiver.CallType.VIDEO, mPickupNum);
			break;
		case R.id.btn_callEnd:
			rejectCall();
			break;
		default:
			Log.v(TAG, "onClick(): OTHER VIEW");
			return;
		}
		PushCallManager.startCancelTimer(0);
	}

	/**
	 * The push info is loaded and checked before any layout work. A null bundle leaves mPickupNum
	 * null and finishes here, which is why initInCallScreen can read mPushInfo without a null
	 * check.
	 */
	@Override
	protected void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);

		mPushInfo = PushCallManager.getCurrentPushCallInfo();
		if (mPushInfo != null) {
			mPickupNum = mPushInfo.getString("pickup");
		}

		LogUtils.put("SIP", "-------- (get from PushCallManager): pickupNum= "+mPickupNum+
				", CurrentPickup= "+PushCallManager.getCurrentPickupNum());
		
		if (TextUtils.isEmpty(mPickupNum) ||
			!mPickupNum.equals(PushCallManager.getCurrentPickupNum())) {
			finish();
			return;
		}

		Receiver.listener_gcmincall = this;

		// Resets the push call progress to IDLE, using the calling timeout from settings.
		PushCallManager.setProgressState(PushCallManager.ProgressState.IDLE, MotSettings.Phone.getPushCallCallingTimeout());

		// The theme is set before setContentView so that the inflated layout and the later
		// obtainStyledAttributes call use it.
		if (PackageUtils.isPackageType(PackageUtils.PackageType.DRANOREL) && !GlobalParam.useLandscapeScreen()) {
			setTheme(getResources().getIdentifier("BlueTheme", "style", getPackageName()));
		}

		setContentView(R.layout.incall_fixed);
		initInCallScreen();

		// The proximity sensor guard in the layout is switched off on this ringing screen, so it
		// cannot blank the display.
		ProximityScreenGuard localProximityScreenGuard = (ProximityScreenGuard)findViewById(R.id.screenGuard);
		if (localProximityScreenGuard != null) {
			localProximityScreenGuard.unregisterSensor();
		}

		// "tap" gives 0 and "slide" gives 1. Any other value is parsed as a key code: a known key
		// other than HOME gives motion 2 and stores that code, and UNKNOWN or HOME falls back to
		// tap. For example, the value "tap" sets answerCallMotion to 0 and answerCallMotionKey is
		// never read.
		String answerMotion = MotSettings.Phone.getAnswerMotion();
		if (answerMotion.equals("tap")) {
			answerCallMotion = 0;
		}
		else if (answerMotion.equals("slide")) {
			answerCallMotion = 1;
		}
		else if (Settings.HKKeyCodeMap.valueOf(Integer.valueOf(answerMotion).intValue()) != Settings.HKKeyCodeMap.KEYCODE_UNKNOWN &&
				 Settings.HKKeyCodeMap.valueOf(Integer.valueOf(answerMotion).intValue()) != Settings.HKKeyCodeMap.KEYCODE_HOME) {
			answerCallMotion = 2;
			answerCallMotionKey = Integer.valueOf(answerMotion).intValue();
		}
		else {
			answerCallMotion = 0;
		}
	}

	/**
	 * Binds the views, then applies layout rules in order: video button, landscape trimming, park
	 * keys, click listeners, reject button, theme colors, the menu layout and finally Bluetooth.
	 * All six menu buttons stay disabled here, so they only show a label and an icon.
	 */
	private void initInCallScreen()
    {
		mTitleHeader = findViewById(R.id.header);
		if (PackageUtils.isMelriNorApp() ||
				PackageUtils.isPackageType(PackageUtils.PackageType.MY_SEMINAR) ||
				PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO) ||
				PackageUtils.isPackageType(PackageUtils.PackageType.OEM_FAVHOTEL) ||
				PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO_LITE)) {
			mTitleHeader.setRightMenuVisibility(View.GONE);
		}
		mTvAcc1Text = findViewById(R.id.tvAcc1Text);
		mTvAcc2Text = findViewById(R.id.tvAcc2Text);
		mIvAcc1Icon = findViewById(R.id.ivAcc1Icon);
		mIvAcc2Icon = findViewById(R.id.ivAcc2Icon);
		mLlAcc2Field = findViewById(R.id.llAcc2Field);
		mTvVersion = findViewById(R.id.version_string);
        callPeerNameView = (TextView) findViewById(R.id.callPeerName);
        callPeerLabelView = (TextView) findViewById(R.id.callPeerLabel);
        callPeerNumberView = (TextView) findViewById(R.id.callPeerNumber);
        arrivalDisplayView = (TextView) findViewById(R.id.arrivalDisplay);
        statusView = (TextView)findViewById(R.id.stats);
        callAcceptBtn = (Button) findViewById(R.id.btn_callAccept);
        videoAcceptBtn = (Button) findViewById(R.id.btn_videoAccept);
        callDenyBtn = (Button) findViewById(R.id.btn_callEnd);

		// ビデオ通話設定が有効で、プッシュ情報のvideoが"ON"の場合のみ表示
		String isVideoCall = mPushInfo.getString("video");
		videoAcceptBtn.setVisibility(MotSettings.Phone.useVideo() && "ON".equals(isVideoCall) ? View.VISIBLE : View.GONE);
		
		// The landscape layout keeps only the header and the call buttons. It is also the layout
		// with the account rows that setAccountString fills.
		if (GlobalParam.useLandscapeScreen()) {
			// ヘッダー、発信、終話ボタン以外は表示しない。
			setAccountString();

			View tabMenu = findViewById(R.id.tabmenu);
			if (tabMenu != null) {
				tabMenu.setVisibility(View.GONE);
			}
			View tabMenuBar = findViewById(R.id.tabmenu_bar);
			if (tabMenuBar != null) {
				tabMenuBar.setVisibility(View.GONE);
			}
			findViewById(R.id.elapsedTime).setVisibility(View.INVISIBLE);
			findViewById(R.id.transferToField).setVisibility(View.GONE);
			findViewById(R.id.transferBtnField).setVisibility(View.GONE);
		}
		// The park key table is closed for the OEM_ZLINK package and only disabled in landscape.
		// Other cases leave it as the layout built it.
		ParkKeyTable parkKeyTable = findViewById(R.id.parkKeyTable);
		if (parkKeyTable != null) {
			if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK)) {
				parkKeyTable.close();
			}
			else if (GlobalParam.useLandscapeScreen()) {
				parkKeyTable.setEnabled(false);
			}
		}

		callAcceptBtn.setOnClickListener(this);
		videoAcceptBtn.setOnClickListener(this);
		callDenyBtn.setOnClickListener(this);

        // When the setting hides the reject button, the call can only be answered or left to ring.
        if (MotSettings.Phone.isShowRejectCallBtn()) {
        	callDenyBtn.setVisibility(View.VISIBLE);
        } else {
        	callDenyBtn.setVisibility(View.GONE);
        }
        
        Button menuBtn1 = (Button) findViewById(R.id.btnMenu1);
        Button menuBtn2 = (Button) findViewById(R.id.btnMenu2);
        Button menuBtn3 = (Button) findViewById(R.id.btnMenu3);
        Button menuBtn4 = (Button) findViewById(R.id.btnMenu4);
        Button menuBtn5 = (Button) findViewById(R.id.btnMenu5);
        Button menuBtn6 = (Button) findViewById(R.id.btnMenu6);
        menuBtn1.setEnabled(false);
        menuBtn2.setEnabled(false);
        menuBtn3.setEnabled(false);
        menuBtn4.setEnabled(false);
        menuBtn5.setEnabled(false);
        menuBtn6.setEnabled(false);
        
        // 各状態の表示色とメニューアイコンをテーマから取得
        TypedArray ta = obtainStyledAttributes(null, R.styleable.CustomTheme);
        COLOR_TEXT_BEFORE_ESTABLISHED = ta.getColor(95, ContextCompat.getColor(this, R.color.incall_textBeforeEstablished));
        COLOR_TEXT_CONNECTED = ta.getColor(96, ContextCompat.getColor(this, R.color.incall_textConnected));
        COLOR_TEXT_ENDED = ta.getColor(97, ContextCompat.getColor(this, R.color.incall_textEnded));
        COLOR_TEXT_ON_HOLD = ta.getColor(98, ContextCompat.getColor(this, R.color.incall_textOnHold));
        COLOR_TEXT_PARK_HOLD = ta.getColor(99, ContextCompat.getColor(this, R.color.incall_textParkHold));
        MENU_BAK_1 = ta.getResourceId(248, 0);
        MENU_BAK_2 = ta.getResourceId(250, 0);
        MENU_BAK_3 = ta.getResourceId(252, 0);
        MENU_BAK_4 = ta.getResourceId(254, 0);
        MENU_BAK_5 = ta.getResourceId(256, 0);
        MENU_BAK_6 = ta.getResourceId(258, 0);
        MENU_BAK_1_ACTIVE = ta.getResourceId(249, 0);
        MENU_BAK_2_ACTIVE = ta.getResourceId(251, 0);
        MENU_BAK_3_ACTIVE = ta.getResourceId(253, 0);
        MENU_BAK_4_ACTIVE = ta.getResourceId(255, 0);
        MENU_BAK_5_ACTIVE = ta.getResourceId(257, 0);
        MENU_BAK_6_ACTIVE = ta.getResourceId(259, 0);
        MENU_SRC_MUTE = ta.getResourceId(268, 0);
        MENU_SRC_DIALER = ta.getResourceId(265, 0);
        MENU_SRC_SPEAKER = ta.getResourceId(270, 0);
        MENU_SRC_HOLD = ta.getResourceId(267, 0);
        MENU_SRC_PARK = ta.getResourceId(269, 0);
        MENU_SRC_CONTACTS = ta.getResourceId(264, 0);
		MENU_SRC_HISTORY = ta.getResourceId(266, 0);
        MENU_SRC_BLUETOOTH = ta.getResourceId(263, 0);
        ta.recycle();

        // The first matching branch wins: landscape, then the listed package types, then
        // MY_SEMINAR, then the mic-mute preference. For example, a portrait MY_SEMINAR build gets
        // mute, dialpad, speaker and hold, with buttons 5 and 6 INVISIBLE so they keep their
        // space. The earlier package branch uses GONE for buttons 4 to 6 instead.
        boolean micMute = MotSettings.Phone.useMicMute();
        if (GlobalParam.useLandscapeScreen()) {
        	setMenuButton(menuBtn1, MENU_SRC_MUTE, R.string.menu_mute);
        	setMenuButton(menuBtn3, MENU_SRC_SPEAKER, R.string.menu_speaker);
        	setMenuButton(menuBtn4, MENU_SRC_HOLD, R.string.menu_hold);
        	setMenuButton(menuBtn6, MENU_SRC_CONTACTS, R.string.menu_phonebook);
        	if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK)) {
        		if (menuBtn4 != null) {
        			menuBtn4.setVisibility(View.GONE);
        		}
        		if (menuBtn6 != null) {
        			menuBtn6.setVisibility(View.GONE);
        		}
        	}
        }
        else if (PackageUtils.isMelriNorApp() ||
        		   PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO) ||
        		   PackageUtils.isPackageType(PackageUtils.PackageType.OEM_FAVHOTEL) ||
        		   PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO_LITE)) {
            setMenuButton(menuBtn1, MENU_SRC_MUTE, R.string.menu_mute);
        	setMenuButton(menuBtn2, MENU_SRC_HOLD, R.string.menu_hold);
            setMenuButton(menuBtn3, MENU_SRC_SPEAKER, R.string.menu_speaker);
            View[] views = { menuBtn4, menuBtn5, menuBtn6 };
            for (int i = 0; i < views.length; i++) {
            	if (views[i] != null) {
            		views[i].setVisibility(View.GONE);
            	}
            }
        }
        else if (PackageUtils.isPackageType(PackageUtils.PackageType.MY_SEMINAR)) {
            setMenuButton(menuBtn1, MENU_SRC_MUTE, R.string.menu_mute);
            setMenuButton(menuBtn2, MENU_SRC_DIALER, R.string.menu_dialpad);
            setMenuButton(menuBtn3, MENU_SRC_SPEAKER, R.string.menu_speaker);
            setMenuButton(menuBtn4, MENU_SRC_HOLD, R.string.menu_hold);
            View[] views = { menuBtn5, menuBtn6 };
            for (int i = 0; i < views.length; i++) {
            	if (views[i] != null) {
            		views[i].setVisibility(View.INVISIBLE);
            	}
            }
        }
        else if (micMute) {
            setMenuButton(menuBtn1, MENU_SRC_MUTE, R.string.menu_mute);
            setMenuButton(menuBtn2, MENU_SRC_DIALER, R.string.menu_dialpad);
            setMenuButton(menuBtn3, MENU_SRC_SPEAKER, R.string.menu_speaker);
            setMenuButton(menuBtn4, MENU_SRC_HOLD, R.string.menu_hold);
        	setMenuButton(menuBtn5, MENU_SRC_PARK, R.string.menu_park);
        	setMenuButton(menuBtn6, MENU_SRC_CONTACTS, R.string.menu_phonebook);
        }
        else {
        	setMenuButton(menuBtn1, MENU_SRC_HOLD, R.string.menu_hold);
        	setMenuButton(menuBtn2, MENU_SRC_DIALER, R.string.menu_dialpad);
        	setMenuButton(menuBtn3, MENU_SRC_SPEAKER, R.string.menu_speaker);
        	setMenuButton(menuBtn4, MENU_SRC_PARK, R.string.menu_park);
        	setMenuButton(menuBtn5, MENU_SRC_HISTORY, R.string.menu_telhistory);
            setMenuButton(menuBtn6, MENU_SRC_CONTACTS, R.string.menu_phonebook);
        }

        // 特定の機種かつ特定のBluetooth状態ではBluetoothボタンを表示しない
    	boolean isBluetooth = Receiver.isBluetoothAvailable();
    	// Runs after the menu layout so that Bluetooth replaces whatever icon button 3 received.
    	if (isBluetooth && GlobalParam.isPhoneType(1605) && Receiver.isBluetoothStatus(0)) {
    		isBluetooth = false;
    	}
    	if (isBluetooth) {
    		setMenuButton(menuBtn3, MENU_SRC_BLUETOOTH, R.string.menu_bluetooth);
    	}
	}
	
	/**
	 * Does nothing for a null button. The icon is placed above the label, and a resId of 0 leaves
	 * no top icon.
	 */
	private void setMenuButton(Button btn, int resId, int labelId) {
		if (btn != null) {
			btn.setText(labelId);
			btn.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
		}
	}

	/**
	 * Repeats the onCreate validation for a reused activity but does not rebuild any views. The
	 * caller and arrival views are filled in onStart.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mPushInfo = PushCallManager.getCurrentPushCallInfo();
		if (mPushInfo != null) {
			mPickupNum = mPushInfo.getString("pickup");
		}
		
		LogUtils.put("SIP", "-------- (get from PushCallManager): pickupNum= "+mPickupNum+
				", CurrentPickup= "+PushCallManager.getCurrentPickupNum());
		
		if (TextUtils.isEmpty(mPickupNum) ||
			!mPickupNum.equals(PushCallManager.getCurrentPickupNum())) {
			finish();
			return;
		}
		Receiver.listener_gcmincall = this;
		
		PushCallManager.setProgressState(PushCallManager.ProgressState.IDLE, MotSettings.Phone.getPushCallCallingTimeout());
	}

	/**
	 * A main user agent that is not idle means a SIP call already exists, so control moves to the
	 * regular in-call screen and nothing below runs. This check also runs before the push info is
	 * reloaded.
	 */
	@Override
	protected void onStart()
	{
		Log.v("DEBUG3", "+++ InCallGCM onStart()");

		super.onStart();

		if (!CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
			Receiver.moveToMotInCallScreen();
			return;
		}

		Receiver.listener_gcmincall = this;
		
    	NotificationHandler.updateCallProgressNotification(CallConnectionManager.getMotCallUa());

		mPushInfo = PushCallManager.getCurrentPushCallInfo();
		mPickupNum = (mPushInfo == null) ? null : mPushInfo.getString("pickup");

		LogUtils.put("SIP", "----- onStart(): PushCallInfo"+(mPushInfo==null ? " is NULL" : "= ")+
			mPushInfo+"("+mPickupNum+")"+", isCancel? "+PushCallManager.isPickupStateCanceled(mPickupNum)+
			", CurrentPickup= "+PushCallManager.getCurrentPickupNum());
		
		// A null bundle is checked explicitly here, unlike in onCreate, because the current push
		// info may have changed since creation.
		if (mPushInfo == null ||
			TextUtils.isEmpty(mPickupNum) ||
			!mPickupNum.equals(PushCallManager.getCurrentPickupNum())) {
			finish();
			return;
		}
		
		// A canceled pickup goes straight to the ended screen, which also stops the ringtone from
		// starting.
		if (PushCallManager.isPickupStateCanceled(mPickupNum)) {
			onCallEnded();
		}
		else {
			CallControlService.sendStartRingToneIntent(Receiver.getSipRingtone());
		}

		// Forces full screen and unlocks the screen so the ringing screen shows over the lock
		// screen. onStop reverses both.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		unlockScreen();

		// ACQUIRE_CAUSES_WAKEUP with SCREEN_BRIGHT_WAKE_LOCK turns the display on when the lock is
		// acquired. The acquire has no timeout, so the display stays on until onStop releases the
		// lock.
		PowerManager localPowerManager = (PowerManager)getSystemService("power");
		if (null == wl) {
			wl = localPowerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, GlobalParam.APP_NAME+":IncallGCM");
		}
		if (null != wl) {
			wl.acquire();
		}
		
		String isVideoCall = mPushInfo.getString("type");	// callType
		String from = mPushInfo.getString("fr");			// 発信元
		String to = mPushInfo.getString("to");				// 宛先
		String call_id = mPushInfo.getString("callid");		// コールID
		String gcmId = mPushInfo.getString("timestamp");	// タイムスタンプ
		String video = mPushInfo.getString("video");		// ビデオフラグ
		String arrivalNum = mPushInfo.getString("pcpi");	// 着信先番号
		String pxui = mPushInfo.getString("pxui");			// PXヘッダのユーザ情報
		String paen = mPushInfo.getString("pxen");			// PXヘッダの内線情報
		
		// Caller display takes the PX header path when pxui or pxen is non-empty. Otherwise it
		// takes the plain contact search.
		boolean isPxHeaders = !TextUtils.isEmpty(pxui);
		
		UserAgent ua = Receiver.engine().getPushCallUa(mPushInfo);
		UserAgentProfile uaProf = (ua == null) ? null : ua.getUaProfile();
		tenantCode = (uaProf == null) ? null : uaProf.tenantCode;
		
		String peerNumber = Receiver.removeTenantCode(from, tenantCode);
		
		// The label and number rows stay hidden until a lookup fills them through setCallPeerInfo.
		callPeerLabelView.setVisibility(View.GONE);
		callPeerNumberView.setVisibility(View.GONE);
		// The status title uses the video flag with the value "1", while the video button in
		// initInCallScreen checks the same key for "ON".
		if (video != null && video.equals("1")) {
			statusView.setText(R.string.card_title_incoming_video_call);
		} else {
			statusView.setText(R.string.card_title_incoming_audio_call);
		}
		statusView.setTextColor(COLOR_TEXT_BEFORE_ESTABLISHED);

		showPCPIHeaderInfo(arrivalNum, uaProf);

		// Cached caller info from PushCallManager is shown first, then the new lookups start.
		// setCallPeerInfo drops any result whose source ranks below the one already shown.
		CallerInfo callerInfo = PushCallManager.getCurrentCallerInfo();
		if (callerInfo != null) {
			setCallPeerInfo(callerInfo.name, callerInfo.phoneNumber, callerInfo.phoneLabel, callerInfo.getInfoSource());
		}
		if (isPxHeaders || !TextUtils.isEmpty(paen)) {
			showPxHeadersInfo(peerNumber, tenantCode, pxui, paen);
		}
		else {
			searchAlriNorForCallPeer(peerNumber);
		}

		if (m_AlertDlg != null && m_AlertDlg.isShowing()) {
			m_AlertDlg.cancel();
			m_AlertDlg = null;
		}
	}

	/**
	 * Does nothing for the account rows when the layout has no account views. An empty primary
	 * shows the secondary in row 1. With a redundant PBX, row 1 shows the secondary only when it
	 * is registered as REG_LOCAL or REG_GLOBAL. Otherwise both rows show. If both names are empty,
	 * row 1 reads the unknown string with the ERROR icon.
	 */
	private void setAccountString() {
		if (mTvAcc1Text != null) {
	    	String acc1 = MotSettings.getPrimaryAccountName();
	    	String acc2 = MotSettings.getSecondaryAccountName();

	    	NotificationHandler.RegisterStatus acc1Stat = NotificationHandler.getPrimaryRegisterStatus();
	    	NotificationHandler.RegisterStatus acc2Stat = NotificationHandler.getSecondaryRegisterStatus();
	        
			if (TextUtils.isEmpty(acc1)) {
				acc1 = acc2;
				acc1Stat = acc2Stat;
				mLlAcc2Field.setVisibility(View.GONE);
			}
			else if (TextUtils.isEmpty(acc2)) {
				mLlAcc2Field.setVisibility(View.GONE);
			}
			else if (MotSettings.Phone.useRedundantPbx()) {
				if (acc2Stat == NotificationHandler.RegisterStatus.REG_LOCAL || acc2Stat == NotificationHandler.RegisterStatus.REG_GLOBAL) {
					acc1 = acc2;
					acc1Stat = acc2Stat;
				}
				mLlAcc2Field.setVisibility(View.GONE);
			}
			else {
				mTvAcc2Text.setText(acc2);
				setRegStatIcon(mIvAcc2Icon, acc2Stat);
				mLlAcc2Field.setVisibility(View.VISIBLE);
			}
			if (TextUtils.isEmpty(acc1)) {
				acc1 = getString(R.string.unknown);
				acc1Stat = NotificationHandler.RegisterStatus.ERROR;
			}

			mTvAcc1Text.setText(acc1);
			setRegStatIcon(mIvAcc1Icon, acc1Stat);
	    }
		
        // The version text is blanked when the version name reads "unknown" in any letter case.
        if (mTvVersion != null) {
        	String verName = DranoRelApp.getVersionName();
        	if (!"unknown".equalsIgnoreCase(verName)) {
        		mTvVersion.setText("ver "+verName);
        	}
        	else {
        		mTvVersion.setText("");
        	}
        }
	}

	/**
	 * A null status leaves the previous icon in place. Otherwise the status icon is tinted with
	 * the status color.
	 */
	private void setRegStatIcon(ImageView view, NotificationHandler.RegisterStatus status) {
		if (status != null) {
			Drawable icon = getDrawable(status.getIconId());
			icon.setTint(status.getColor());
			view.setImageDrawable(icon);
		}
	}
	
	/**
	 * Asynchronous lookup in the external contact service. Only a result with a non-empty name is
	 * applied, at PHONE_APPLI_CONTACTS rank, so the ranking in setCallPeerInfo decides whether it
	 * replaces the current display.
	 */
	private void searchPhoneAppliContactAsync(String peerNumber) {
		PhoneLookupUtils.getPhoneAppliContactAsync(peerNumber, new ResultListener<PhoneAppliManager.PhoneAppliContactInfo>() {
			@Override
			public void onResultsSucceded(PhoneAppliManager.PhoneAppliContactInfo contactInfo) {
				if (contactInfo != null && !TextUtils.isEmpty(contactInfo.getName())) {
					setCallPeerInfo(contactInfo.getName(), contactInfo.getNumber(), contactInfo.getLabel(),
							PhoneLookupUtils.InfoSource.PHONE_APPLI_CONTACTS);
				}
			}

			@Override
			public void onResultsFail(Exception appliException) {
				/* とりあえず失敗時は何もしない */
			}
		});
	}
	
	/**
	 * getPxHeadersInfo returns a name and number pair. With no number nothing changes here, and
	 * any cached caller info stays. A name is shown at PBX_CTI rank while the external lookup may
	 * still replace it. With a number but no name, the full contact search runs on that number.
	 */
	private void showPxHeadersInfo(String peerNumber, String peerTenant, String pxui, String pxen) {
		Pair<String, String> pxresult = CallScreen.getPxHeadersInfo(peerNumber, peerTenant, pxui, pxen);
		String name = pxresult.first;
		String number = pxresult.second;
		if (TextUtils.isEmpty(number)) {
			return;
		}
		if (!TextUtils.isEmpty(name)) {
			searchPhoneAppliContactAsync(number);
			setCallPeerInfo(name, number, null, PhoneLookupUtils.InfoSource.PBX_CTI);
		}
		else {
			searchAlriNorForCallPeer(number);
		}
	}

	/**
	 * Only runs when the setting to show the arrival number is on. The number is cut from its SIP
	 * URI and the tenant code is removed. It is shown only when it differs from this agent's own
	 * stripped username: an arrival number equal to the own extension shows nothing, and a
	 * different number is shown and looked up.
	 */
	private void showPCPIHeaderInfo(String arrivalNum, UserAgentProfile uaProfile) {
		if (!MotSettings.Phone.isShownArrivalNumber()) {
			return;
		}
		arrivalNum = Utility.getNumberFromSipUri(arrivalNum);
		
		String tenant = (uaProfile == null) ? null : uaProfile.tenantCode;
		arrivalNum = Receiver.removeTenantCode(arrivalNum, tenant);
		if (TextUtils.isEmpty(arrivalNum)) {
			return;
		}
		
		String myNumber = uaProfile == null ? null : Receiver.removeTenantCode(uaProfile.username, tenant);
		
		LogUtils.put("SIP", "showArrivalNum(num="+arrivalNum+")? uaProf="+uaProfile+", extNum="+myNumber);
		if (TextUtils.isEmpty(myNumber) || !myNumber.equals(arrivalNum)) {
			showArrivalNumber(arrivalNum);
		}
	}
	
	/**
	 * Created on the activity's thread, so messages run on the UI thread. MSG_ANSWER checks again
	 * that the agent is idle, because a call may have started during the 500 ms key delay. For a
	 * state update, DISCONNECTED with PARKED uses the park color, DISCONNECTED otherwise uses the
	 * ended color, and every other state uses the connected color.
	 */
	protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
		        // Handle the message sent to MSG_FORCE_FINISH message.
            case MSG_FORCE_FINISH:
			    LogUtils.put("SIP", "######## .... force finish(isFinish? "+isFinishing()+")");
			    if (!isFinishing()) {
				    finish();
			    }
			    break;
            case MSG_ANSWER:
        	    if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
        		    answerCall();
        	    }
        	    break;
            case MSG_UPDATE_CALL_STATE:
        		Call.State state = Call.State.fromOrdinal(msg.arg1);
            	Receiver.CallEndState endstate = Receiver.CallEndState.fromOrdinal(msg.arg2);
            	Receiver.setCallEndReason(endstate);
    			String stateText = CallScreen.getCallStateString(state);
    			int color = (state == Call.State.DISCONNECTED) ? ((endstate == Receiver.CallEndState.PARKED) ? COLOR_TEXT_PARK_HOLD : COLOR_TEXT_ENDED) : COLOR_TEXT_CONNECTED;
        	    statusView.setTextColor(color);
        	    statusView.setText(stateText);
            	break;
            }
        }
    };

    /**
     * Starts at NONE and never moves to a lower ordinal, because setCallPeerInfo returns early for
     * lower-ranked sources.
     */
    private PhoneLookupUtils.InfoSource mCurrentInfoSource = PhoneLookupUtils.InfoSource.NONE;

	// 発信元の情報を検索してコンタクトを表示する。
	protected void searchAlriNorForCallPeer(final String peerNumber) {
		// Starts three steps whose results can arrive in any order: the external lookup, the
		// number shown at once at NONE rank, and the device contact lookup at CONTACTS rank.
		searchPhoneAppliContactAsync(peerNumber);
		setCallPeerNumber(peerNumber);
		PhoneLookupUtils.getContactAsync(getApplicationContext(), peerNumber,
			new PhoneLookupUtils.OnLookupCompleteListener() {
			    @Override
			    public void onLookupComplete(String number, Cursor cursor) {
				    Pair<String, String> lookupResult = getContactLookupResult(cursor);
				    String name = lookupResult.first;
				    String label = lookupResult.second;
				    setCallPeerInfo(name, number, label, PhoneLookupUtils.InfoSource.CONTACTS);
			    }
		    });
	}
	
	/**
	 * The raw number is shown at once unless the view already has text. The contact lookup then
	 * overwrites it with the contact name, or with the number when no name is found.
	 */
	private void showArrivalNumber(final String arrivalNum) {
		setArrivalInfo(arrivalNum, false);

		PhoneLookupUtils.getContactAsync(getApplicationContext(), arrivalNum,
			new PhoneLookupUtils.OnLookupCompleteListener() {
				@Override
				public void onLookupComplete(String number, Cursor cursor) {
					Pair<String, String> lookupResult = getContactLookupResult(cursor);
					String name = lookupResult.first;
					name = !TextUtils.isEmpty(name) ? name : number;
					setArrivalInfo(name, true);
				}
			});
	}
	
	/**
	 * Handles two cursor shapes. A system contact row with DISPLAY_NAME gets its label from TYPE
	 * and LABEL through getTypeLabel. Any other row uses the app's s_name and i_inoutType columns,
	 * with the type indexing the phone type name array, so "1" gives labels[1]. A non-numeric type
	 * is logged and leaves the label null. A null or empty cursor gives (null, null), and a
	 * non-null cursor is always closed here.
	 */
	private Pair<String, String> getContactLookupResult(Cursor cursor) {
		String name = null;
		String label = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
				if (index >= 0) {
					name = cursor.getString(index);
					if (cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE) >= 0 &&
						cursor.getColumnIndex(ContactsContract.PhoneLookup.LABEL) >= 0) {
						final int phoneType = cursor.getInt(
								cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.TYPE));
						final String customLabel = cursor.getString(
								cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LABEL));
						CharSequence phoneLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
								phoneType, customLabel);
						label = phoneLabel != null ? phoneLabel.toString() : null;
					}
				}
				else {
    			    index = cursor.getColumnIndex("s_name");
    			    name = index < 0 ? null : cursor.getString(index);
    			    index = cursor.getColumnIndex("i_inoutType");
    			    if (index >= 0) {
    			    	String[] labels = DranoRelApp.getInstance().getResources()
                                .getStringArray(R.array.contactedit_select_phonetype_names);
                        try {
    			        	label = labels[Integer.parseInt(cursor.getString(index))];
                        } catch (NumberFormatException e) {
						    LogUtils.put("SIP", "getContactLookupResult(): get phoneLabel error: "+e);
                        }
    			    }
				}
			}
			cursor.close();
		}
		return new Pair<String, String>(name, label);
	}

	/**
	 * Uses NONE, the lowest rank here, so any later lookup result can replace this number-only
	 * display.
	 */
	private void setCallPeerNumber(String number) {
		setCallPeerInfo(null, number, null, PhoneLookupUtils.InfoSource.NONE);
	}
	
	/**
	 * An equal rank is accepted, so the latest result from the same source wins. Number rules:
	 * empty shows the unknown name, "anonymous" shows the anonymous label with no number, and
	 * service or park key names replace the number. In the non-reject branch a park key name
	 * overrides a service name. onSearch records whether the source was NONE or CONTACTS. For
	 * example, name null, number "101" and source NONE with no service match puts "101" in the
	 * name view and hides the number row.
	 */
	private void setCallPeerInfo(String name, String number, String nameLabel, PhoneLookupUtils.InfoSource infoSource) {
		synchronized (mCurrentInfoSource) {
			if (mCurrentInfoSource.ordinal() > infoSource.ordinal()) {
				LogUtils.put("SIP", "................... ignored.");
				return;
			}
			mCurrentInfoSource = infoSource;

			if (TextUtils.isEmpty(number)) {
				name = getString(R.string.unknown);
			}
			else if ("anonymous".equalsIgnoreCase(number)) {
				name = DranoRelApp.getInstance().getString(R.string.anonymous);
				number = null;
			}
			else {
				if (MotSettings.Phone.isCallRejectSettingNumber(number)) {
					String d = PhoneLookupUtils.getServiceDisplayName(number);
					if (!TextUtils.isEmpty(d)) {
						name = d;
						number = null;
					}
				}
				else {
					String d = PhoneLookupUtils.getServiceDisplayName(number);
					String parkName = PhoneLookupUtils.getParkKeyDisplayName(number);
					if (!TextUtils.isEmpty(d)) {
						name = d;
						number = null;
					}
					d = parkName;
					if (!TextUtils.isEmpty(d)) {
						name = d;
						number = null;
					}
				}
			}
			
			PhoneLookupUtils.InfoSource[] searchingTypes = { PhoneLookupUtils.InfoSource.NONE, PhoneLookupUtils.InfoSource.CONTACTS };
			boolean onSearch = false;
			for (PhoneLookupUtils.InfoSource i : searchingTypes) {
				if (infoSource == i) {
					onSearch = true;
					break;
				}
			}
			PushCallManager.setCurrentCallerInfo(new CallerInfo(number, name, nameLabel, null, onSearch, infoSource));

			if (!TextUtils.isEmpty(name)) {
				callPeerNameView.setText(name);
			}
			else {
				callPeerNameView.setText(number);
				number = null;
			}
			
			if (!TextUtils.isEmpty(number)) {
				callPeerNumberView.setText(number);
				callPeerNumberView.setVisibility(View.VISIBLE);
			}
			else {
				callPeerNumberView.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(nameLabel)) {
				callPeerLabelView.setText(nameLabel);
				callPeerLabelView.setVisibility(View.VISIBLE);
			}
			else {
				callPeerLabelView.setVisibility(View.GONE);
			}
		}
	}

	private void setArrivalInfo(String arrivalNum, boolean overwriteLabel) {
		// With overwriteLabel false, the call only fills an empty view, so an earlier contact name
		// is not replaced by the raw number.
		if (!overwriteLabel && !TextUtils.isEmpty(arrivalDisplayView.getText().toString())) {
			return;
		}
		if (!TextUtils.isEmpty(arrivalNum)) {
			arrivalDisplayView.setText(getString(R.string.call_arrival, arrivalNum));
			arrivalDisplayView.setVisibility(View.VISIBLE);
		}
		else {
			arrivalDisplayView.setVisibility(View.GONE);
		}
	}
	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
	{
		// The configured answer key is checked before the switch, so it wins even when it is a
		// volume, menu or back key. The 500 ms delay goes through MSG_ANSWER, which checks that
		// the agent is still idle.
		if (answerCallMotion == 2 && answerCallMotionKey == paramInt) {
			mHandler.sendEmptyMessageDelayed(MSG_ANSWER, 500);
			return true;
		}

		switch(paramInt)
		{
		// Volume keys only silence the ringtone. BACK is consumed so the user cannot leave the
		// ringing screen with it, and MENU and CALL answer after the same delay as the answer key.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			CallControlService.sendStopRingToneIntent();
			return true;
		case KeyEvent.KEYCODE_HOME:
			return super.onKeyDown(paramInt, paramKeyEvent);
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_CALL:
			mHandler.sendEmptyMessageDelayed(MSG_ANSWER, 500);
			return true;
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(paramInt, paramKeyEvent);
	}

	@Override
	public boolean onKeyUp(int paramInt, KeyEvent paramKeyEvent)
	{
		// Volume key releases are consumed, so they do not change the system volume on this
		// screen.
		if (paramInt == (KeyEvent.KEYCODE_VOLUME_UP)) {
			return true;
		} else if (paramInt == (KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return true;
		}
		return super.onKeyUp(paramInt, paramKeyEvent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (m_AlertDlg != null && m_AlertDlg.isShowing()) {
			m_AlertDlg.cancel();
			m_AlertDlg = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Clears the listener only if it still points to this instance, so a newer screen's
		// registration stays in place. The wake lock, keyguard and window flags set in onStart are
		// undone here.
		if (equals(Receiver.listener_gcmincall)) {
			Receiver.listener_gcmincall = null;
		}
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
		
		reenableKeyguard();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
			PhoneAppliManager.checkSendCallLogResult();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops any pending forced finish so the handler does not act after destruction.
		mHandler.removeMessages(MSG_FORCE_FINISH);

		if (equals(Receiver.listener_gcmincall)) {
			Receiver.listener_gcmincall = null;
		}
	}

	@Override
	public void rejectCall() {
		// With no pickup number or an already canceled call, the screen only ends locally.
		// Otherwise the reject intent carries the push bundle.
		boolean isCancel = PushCallManager.isPickupStateCanceled(mPickupNum);
		LogUtils.put("SIP", "******* PUSH Call canceled: "+mPickupNum+"(already canceled?: "+isCancel+")");
		if (TextUtils.isEmpty(mPickupNum) || isCancel) {
			onCallEnded();
		}
		else {
            CallControlService.sendRejectCallIntent(mPushInfo);
		}
	}

	@Override
	public void lockOff() {
	}

	// 固定着信画面では動作しない
	@Override
	public void resetSlidingDrawers() {
	}

	@Override
	public void setEnabledCancelCall(boolean flag) {
	}

	@Override
	public void setPark(int id, int newState) {
	}

	@Override
	public void setPark(String ParkingNo, int newState) {
	}

	@Override
	public void setSpeakerBtn(int state) {
	}

	@Override
	public void setTransferButton(int state) {
	}

	@Override
	public void showVideoView() {
	}

	@Override
	public void showVolume(int volume) {
	}

	@Override
	public void setCallPeerUpdatable(boolean updatable) {
	}

	/**
	 * Ends the screen whenever CallUtils reports that no call is in progress.
	 */
	@Override
	public void onCallStateChanged() {
		if (!CallUtils.isOnCallState()) {
			onCallEnded();
		}
	}
	
	private void onCallEnded() {
		LogUtils.put("SIP", "(PUSH)------- onCallEnded: ["+mPickupNum+"] Activity is already finishing? "+isFinishing());

		// Once finishing, later end events return here, so only the first one schedules a forced
		// finish and a broadcast.
		if (isFinishing()) {
			return;
		}
		setCallEndedScreen();
	}

	/**
	 * Steps in order: startCancelTimer(0), a forced finish scheduled 3000 ms later, a DISCONNECTED
	 * status with a NORMAL end state posted to the handler, and the call-ended broadcast. The
	 * screen finishes on the broadcast result, success or failure, or on the timer, whichever
	 * comes first, and the isFinishing checks stop a second finish().
	 */
	private void setCallEndedScreen() {
		PushCallManager.startCancelTimer(0);

		Message msg = mHandler.obtainMessage(MSG_FORCE_FINISH);
		mHandler.sendMessageDelayed(msg, 3000);

		// 画面の終了時の表示
		Receiver.CallEndState endstate = Receiver.CallEndState.NORMAL;
		msg = mHandler.obtainMessage(MSG_UPDATE_CALL_STATE,
				Call.State.DISCONNECTED.ordinal(), endstate.ordinal());
		mHandler.sendMessage(msg);
			
		CallScreen.sendCallEndedBroadcast(endstate, new ResultListener<Integer>() {
			@Override
			public void onResultsSucceded(Integer resultCode) {
				LogUtils.put("SIP", "......  send CallEndedBroadcast finished. resultCode=["+
						(resultCode == RESULT_OK ? "RESULT_OK" : resultCode == RESULT_CANCELED ? "RESULT_CANCELED" : resultCode)+"], Activity isFinishing? "+isFinishing());
				if (!isFinishing()) {
					finish();
				}
			}
			@Override
			public void onResultsFail(Exception e) {
				if (!isFinishing()) {
					finish();
				}
			}
		});
	}

	@Override
	public void onRegisterStateChanged() {
		// Account names or registration states may have changed, so the account rows are rebuilt.
		setAccountString();
	}
}
