/*
 * Dial-pad home screen: number entry, dialing, registration status display and the park key table
 * for calls. Dial buttons, hardware keys and a call-log long press fill the number field or dial
 * directly, and every dial goes through call(), which hands the number to CallUtils.motCall.
 * Callbacks that may arrive from other threads post messages to mHandler, which updates the
 * dialogs, the park table and the call button on the main thread. onStart walks a permission chain
 * in a fixed order (MotCall, Bluetooth, exact alarm or silent mode, full-screen intent), and
 * onRequestPermissionsResult and onActivityResult resume it. One shared mDialog slot holds
 * whichever dialog is up, and each new dialog dismisses the previous one.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.garlerix.ExtAppUtils;
import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.uitems.SlideAnimation;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.FragmentHandler;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.dranorel.dialog.ShowNewAnnounceDialog;
import jp.dranorel.management.CheckAnnounceManager;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.management.NotificationHandler.RegisterStatus;
import jp.dranorel.media.BluetoothWrapper;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.ui.OneTouchKeyPreference;
import jp.dranorel.preference.ui.OneTouchKeyPreference.OneTouchKey;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.RegisterAgent;
import jp.dranorel.sipua.RegisterAgentAdapter;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.provider.MotProvider;

import org.dratevan.sip.address.NameAddress;

public class DranoRel extends BaseFragmentActivity implements SipdroidListener,
		LocalBroadcastReceiver.UnreadCountChangeListener,LocalBroadcastReceiver.NetworkChangeListener,
		LocalBroadcastReceiver.AnnounceCheckListener,
		LocalBroadcastReceiver.NoticeInCompanyListener,LocalBroadcastReceiver.DisplayMessageListener,
		LocalBroadcastReceiver.RegisterStateChangeListener,
		LocalBroadcastReceiver.ParkTableActionListener, FragmentHandler.OnHandleFragmentMessageLisener,
		ChatServerSettingsDialog.ChatServerSettingsDialogListener {

	private static final String TAG = "DranoRel";
	public static final boolean release = true;
	public static final boolean market = false;

	private static final int FIRST_MENU_ID = Menu.FIRST;
	private static final int ABOUT_MENU_ITEM = FIRST_MENU_ID;
	private static final int EXIT_MENU_ITEM = FIRST_MENU_ID + 1;
	private static final int ONETOUCH_MENU_ITEM = FIRST_MENU_ID + 8;
	private static final int SETTING_MENU_ITEM = ONETOUCH_MENU_ITEM + 1;

	private static final int MSG_SHOW_ANNOUNCE_DIALOG = 1;
	private static final int MSG_SHOW_DIALOG = 2;
	/**
	 * Message codes for mHandler. MSG_SHOW_ANNOUNCE_DIALOG also has the value 1, but it travels
	 * through the fragment handler instead, so it never reaches the same switch as MSG_PARK.
	 */
	private static final int MSG_PARK = 1;
	private static final int MSG_LOCKOFF = 3;
	private static final int MSG_ALL_CLEAER = 4;
	private static final int MSG_SET_CALL_BTN_ENABLED = 5;
    private static final int MSG_SET_TARGETNUM = 6;

	private static final int ONETOUCH_SUBMENU_ITEM = FIRST_MENU_ID + 2;
	/** プログラムの呼び出し元を特定するための、リクエストコード. */
    protected static final int REQUEST_MOTCALL_PERMISSIONS    = 1;
    /**
     * These codes also pick the branch in onRequestPermissionsResult and onActivityResult.
     * REQUEST_MOTCALL_PERMISSIONS is also passed to the silent-mode policy screen, so returning
     * from that screen resumes the alarm and full-screen checks in onActivityResult.
     */
    protected static final int REQUEST_BLUETOOTH_PERMISSIONS  = 2;
    protected static final int REQUEST_CALL_SCREENING         = 4;
    /** Google Play Service のアップデートを促すダイアログが終了したことを通知します. */
    protected static final int REQUEST_SSL_SECURITY_UPDATE_DIALOG = 999;

	/**
	 * Maps each dial-pad button id to the character it types. onCreate walks these keys to attach
	 * the click and long-click listeners, so a button left out of this map gets neither.
	 */
	private static final HashMap<Integer, Character> DIALPAD_MAP
    = new HashMap<Integer, Character>();
	static{
        DIALPAD_MAP.put(R.id.btn_dial_0, '0');
        DIALPAD_MAP.put(R.id.btn_dial_1, '1');
        DIALPAD_MAP.put(R.id.btn_dial_2, '2');
        DIALPAD_MAP.put(R.id.btn_dial_3, '3');
        DIALPAD_MAP.put(R.id.btn_dial_4, '4');
        DIALPAD_MAP.put(R.id.btn_dial_5, '5');
        DIALPAD_MAP.put(R.id.btn_dial_6, '6');
        DIALPAD_MAP.put(R.id.btn_dial_7, '7');
        DIALPAD_MAP.put(R.id.btn_dial_8, '8');
        DIALPAD_MAP.put(R.id.btn_dial_9, '9');
        DIALPAD_MAP.put(R.id.btn_dial_asterisk, '*');
        DIALPAD_MAP.put(R.id.btn_dial_sharp, '#');
    }

	/**
	 * The one dialog this screen owns at a time. Code that shows a new dialog first dismisses this
	 * one if it is showing, and onStop dismisses it and clears the slot.
	 */
	private Dialog mDialog = null;

	/**
	 * Number entry field. Dial keys insert at the cursor, and its text is what the call button and
	 * Enter key dial.
	 */
	private EditText sip_uri_box;

    /**
     * Its enabled state follows MotCall registration through setCallBtnEnabled and
     * MSG_SET_CALL_BTN_ENABLED.
     */
    private View callButton;

    private ImageView backButton;

    private TitleHeaderView mTitleHeader;

    private BottomMenu mBottomMenu;

    private TabMenu mTabContact;

    private TabMenu mTabTelhistory;

    private TabMenu mTabSettings;

    private TextView mTvVersion;

    /**
     * Six one-touch keys, created in onCreate with numbers 1 to 6 and reloaded in onStart.
     * Long-pressing dial keys 1 to 6 runs indexes 0 to 5.
     */
    private final OneTouchKeyPreference.OneTouchKey[] mOneTouchKeys =
                                    new OneTouchKeyPreference.OneTouchKey[6];
    /**
     * The slide-in and slide-out animations for showParkTblBtn are created only when the layout
     * has both that button and the park table.
     */
    private Animation mParkBtnInAnimation = null;

    private Animation mParkBtnOutAnimation = null;
    private TextView mTvAcc1Text;
    private TextView mTvAcc2Text;
    private ImageView mIvAcc1Icon;
    private ImageView mIvAcc2Icon;
    private View mLlAcc2Field;

    private PowerManager.WakeLock wakeLock = null;

    /**
     * May be null when the layout has no park table, so every use checks it first.
     */
    private ParkKeyTable parkKeyTable;

    private View showParkTblBtn;
    private boolean retrySSLProviderCheck = false; // Playアップデートを促し、戻った後にSSL接続用プロバイダの有効化をリトライするためのフラグです.
	/**
	 * A Handler built with no Looper binds to the thread that creates it, which for an activity
	 * field is the main thread. Posting here lets callers on other threads change views safely.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DIALOG:
				// Replaces any visible dialog, so only the newest one stays on screen.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				mDialog = (Dialog) msg.obj;
				mDialog.show();
				break;
			case MSG_PARK:
				if (parkKeyTable != null) {
					// arg1 carries the key number and arg2 the park status, as packed by
					// setPark(int, int).
					setParkStatus(msg.arg1,msg.arg2);
				}
				break;
			case MSG_LOCKOFF:
				if (parkKeyTable != null) {
					parkKeyTable.parkKeyLockOff();
				}
				break;
			case MSG_ALL_CLEAER:
				setAllKeysIdle();
				break;
			case MSG_SET_CALL_BTN_ENABLED :
			    if (callButton != null) {
			        // Reads the registration state when the message is handled, not when it was
			        // posted, so a delayed message shows the newest state.
			        callButton.setEnabled(Receiver.isMotCallAccountRegistered());
			    }
			    break;
			case MSG_SET_TARGETNUM :
			    if(sip_uri_box != null){
			        sip_uri_box.setText((String) msg.obj);
			    }
			    break;
			}
		}
	};
	
	
	/**
	 * Stops at the first step that needs the user. The matching result callback then goes on from
	 * the next step, so the order is MotCall permissions, Bluetooth permissions, exact alarm or
	 * silent mode, then full-screen intent. When the inherited checkPermissions reports false,
	 * nothing after it runs in this pass.
	 */
	private void checkPermissions(){
	    Log.v("DEBUG3", "checkPermission::::");
	    // 一般通話の権限チェック.
        int msgId = PermissionUtils.getMotCallRequiredPermissionsMsgId(MotSettings.Phone.useVideo());
        // 一般通話権限許可ダイアログ表示.
        if(!this.checkPermissions(
                PermissionUtils.getMotCallRequiredPermissions(),
                msgId, 
                REQUEST_MOTCALL_PERMISSIONS)
        ){
            Log.v("DEBUG3", "------(1)MotCall permission");
            return;
        }
        
      
        // Bluetooth使用するかつ S(12)以降のBluetooth許可チェック.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(BluetoothWrapper.getInstance().isSupported()){
                if(!this.checkPermissions(
                        PermissionUtils.getBluetoothRequiredPermissions(),
                        R.string.permission_rationale_bluetooth_for_call,
                        REQUEST_BLUETOOTH_PERMISSIONS)
                ){
                    Log.v("DEBUG3", "------(2)Bluetooth permission");
                    return;
                }
            }
        }
        
        checkFirmupPermission();
        
        // アラームの権限チェック.
        Log.v("DEBUG3", "------(3)checkAlarm permission");
        // The full-screen intent check runs only when no alarm or silent-mode dialog was shown, so
        // two permission dialogs never compete for mDialog.
        if(checkExactAlarmAndSilentModePermission()){
            //要求順序:フルスクリーンインテントを許可
            Log.v("DEBUG3", "------(4)FullScreenIntent permission");
            checkFullScreenIntentPermission();
        }
	}
	
	// 正確なアラーム権限チェック
	private boolean checkExactAlarmAndSilentModePermission(){
	    // Returns true only when neither the exact-alarm nor the silent-mode dialog is needed. If
	    // the exact-alarm dialog appears, the silent-mode check is deferred to its listener. If it
	    // does not appear, the silent-mode check runs at once below. Either dialog that is shown
	    // makes the result false.
	    Dialog dialog = DranoRelApp.checkExactAlarmPermission(
                DranoRel.this, 
	            R.string.dialog_msg_use_exactAlarm_forPhone, 
                new ResultListener<Boolean>() {
                    @Override
                    public void onResultsSucceded(Boolean result) {
                        // A false result means exact alarms are still not allowed, so the
                        // silent-mode policy is checked next from inside the callback.
                        if(!result){
                            // 正確なアラーム設定ができない場合は、サイレントモードポリシーをチェックします。
                            Dialog dialog = DranoRelApp.checkSilentModePolicy(DranoRel.this, REQUEST_MOTCALL_PERMISSIONS);
                            if(dialog != null){
                                if(mDialog != null && mDialog.isShowing()){
                                    mDialog.dismiss();
                                }
                                mDialog = dialog;
                                mDialog.show();
                            }
                        }
                        
                    }
                    
                    @Override
                    public void onResultsFail(Exception e) {
                        // 何もしない
                    }
                }
            );
	    
	    // A null dialog means exact alarms need no prompt, so the silent-mode policy is checked
	    // right away.
	    if (dialog == null) {
	        Log.v("DEBUG3", "------(6)SilentMode permission");
	        // サイレントモードポリシーをチェック.
	        dialog = DranoRelApp.checkSilentModePolicy(this, REQUEST_MOTCALL_PERMISSIONS);
        }
	    if(dialog != null){
	        if(mDialog != null && mDialog.isShowing()){
	            mDialog.dismiss();
	        }
	        mDialog = dialog;
	        mDialog.show();
	        return false;
	    } else {
	        return true;
	    }
	}
	
	// フルスクリーンインテントの権限チェック
	private boolean checkFullScreenIntentPermission(){
        // Returns false when it had to show the permission dialog, and true when nothing was
        // needed.
        Dialog dialog = DranoRelApp.checkFullScreenIntentPermission(DranoRel.this);
        if(dialog != null){
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }
            mDialog = dialog;
            mDialog.show();
            return false;
        }
        return true;
	}


	/**
	 * Runs each time the screen becomes visible. It restarts the permission chain, clears old
	 * per-slot settings, shows the background-data warning, resets park keys and re-registers,
	 * reloads the one-touch keys and applies the settings tab visibility.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.checkPermissions();

		if(!GlobalParam.useSmartMenuHome()){
			DranoRelApp.sendAnalyticsData(this, "MOT/Phone(Android) Home Screen");
		}else{
			DranoRelApp.sendAnalyticsData(this, "MOT/Phone(Android) Phone Screen");
		}
		// Refreshes server addresses in the background before the later register() call uses them.
		Receiver.engine().updateAllServerIpsAsync();
		//sipdroid4用設定値更新削除対応
		for(int i=1; i <= 4; i++){
			if(!TextUtils.isEmpty(MotSettings.Phone.getFromUser(i))){
				MotSettings.Phone.setFromUser(i, "");
			}
			if(!TextUtils.isEmpty(MotSettings.Phone.getDomain(i))){
				MotSettings.Phone.setDomain(i, "");
			}
		}

		// Skipped while a dialog is showing, so the background-data warning does not replace a
		// permission dialog that checkPermissions just opened.
		if(mDialog==null || !mDialog.isShowing()){
		    mDialog = DranoRelApp.checkBackgroundDataRestriction(this);
		    if(mDialog!=null){
	            mDialog.show();
	        }
		}
		
		if(!GlobalParam.useSmartMenuHome()){
		    CheckAnnounceManager.startCheckAnnounce();
		}

		PhoneAppliManager.checkSendCallLogResult();
		
		// All park keys are set back to idle before registering, so stale park states are cleared
		// before fresh notices arrive.
		if(parkKeyTable != null){
			onParkTblInitialized();
			Receiver.engine().register();
		}
		// onCreate fills every slot of mOneTouchKeys, so none of them is null here.
		for(OneTouchKey key: mOneTouchKeys){
		    key.loadData();
		}
		if(mTabSettings != null){
			// When settings are not always shown, the tab is hidden again on each start, even if
			// title taps revealed it earlier.
			if(MotSettings.SelectApp.isAlwaysShownSettingsMenu()){
				mTabSettings.setVisibility(View.VISIBLE);
			}else {
				mTabSettings.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Inserts at the selection start and does not replace any selected text. With the cursor at 1
	 * in "13", inserting '2' gives "123".
	 */
	private void appendDigit(Character ch) {
        final int selectionStart = sip_uri_box.getSelectionStart();
        sip_uri_box.getText().insert(selectionStart, ch.toString());
    }
	
	
	/**
	 * Wires the layout: header menus, the dial pad, the call and backspace buttons, the park table
	 * toggle, one-touch keys and tabs. It also registers this activity as Receiver.listener_main,
	 * so engine callbacks reach it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DranoRelApp.setOn(true);

		// onDestroy clears this reference only if it still points at this instance.
		if(!this.equals(Receiver.listener_main)){
			Receiver.listener_main = this;
		}
		
		// 通話スクリーニングのRole設定をチェックします.
		MotSettings.Phone.checkRoleSettingsForBlockPstnCall(this, REQUEST_CALL_SCREENING);

		// Play Serviceアップデートのチェックを行います.
		DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);

		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.sipdroid);

		this.mBottomMenu = (BottomMenu) this.findViewById(R.id.bottom_menu);
		this.mTitleHeader = (TitleHeaderView) this.findViewById(R.id.header);
		this.mTvAcc1Text = (TextView) this.findViewById(R.id.tvAcc1Text);
		this.mTvAcc2Text = (TextView) this.findViewById(R.id.tvAcc2Text);
		this.mIvAcc1Icon = (ImageView) this.findViewById(R.id.ivAcc1Icon);
		this.mIvAcc2Icon = (ImageView) this.findViewById(R.id.ivAcc2Icon);
		this.mLlAcc2Field = this.findViewById(R.id.llAcc2Field);

		this.mTvVersion = (TextView) this.findViewById(R.id.version_string);
		// タイトルを連続でタップすると設定タブの表示を切り替えます
		this.mTitleHeader.setTitleClickListener(new View.OnClickListener() {
            private final int EXEC_COUNT = 5;
            private final long TIMEOUT = 3000L;
            private int clickCount = 0;
            private Timer cancelTimer = null;

            @Override
            public void onClick(View view) {
                // Only the first tap of a series starts the timeout timer. Later taps just add to
                // the count.
                if(clickCount == 0){
                    final Timer timer = new Timer();
                    cancelTimer = timer;
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            clickCount = 0;
                            timer.cancel();
                        }
                    }, TIMEOUT);
                }
                clickCount++;
                if(clickCount>=EXEC_COUNT){
                    onMultiClickTriggered();
                    // Cancelling the timer after a trigger stops a stale timeout from resetting a
                    // new series that starts soon after.
                    if(cancelTimer != null){
                        cancelTimer.cancel();
                    }
                    clickCount = 0;
                }

            }
            private void onMultiClickTriggered(){
                // When settings are always shown, the tap gesture cannot hide the tab.
                if(MotSettings.SelectApp.isAlwaysShownSettingsMenu()){
                    return;
                }
                if(mTabSettings != null){
                    if(mTabSettings.getVisibility() == View.GONE){
                        mTabSettings.setVisibility(View.VISIBLE);
        			}else {
        				mTabSettings.setVisibility(View.GONE);
        			}
                }

            }
        });

		// The left header button leaves for the launcher in smart-menu mode, opens announcements
		// in non-OEM builds, and is hidden in OEM builds.
		if(GlobalParam.useSmartMenuHome()){
			this.mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(DranoRelApp.createLauncherActivityIntent());
                    finish();
                }
            });
			TypedArray customStyle = this.obtainStyledAttributes(
	                GlobalParam.getThemeId(), R.styleable.CustomTheme);
	        this.mTitleHeader.setLeftMenuIcon(customStyle.getDrawable(
	                R.styleable.CustomTheme_topPage_iconSmartMenuHome));
	        customStyle.recycle();
		}else if(!PackageUtils.isPackageTypeOEM()){
			View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowNewAnnounceDialog.showAnnouncePage();
                }
            };
			this.mTitleHeader.setLeftMenuIcon(R.drawable.icon_announce);
			this.mTitleHeader.setLeftMenuClickListener(listener);
		}else{
			this.mTitleHeader.setLeftMenuVisibility(View.GONE);
		}

		PopMenuWindow.PopMenuListener listener = new PopMenuWindow.PopMenuListener() {

            @Override
            public void onPrepareMenu() {
            	// The reject-call item is shown only in PBX reject mode, and this is checked again
            	// each time the menu opens.
            	boolean isCallRejectEnabled = MotSettings.Phone.getCallRejectMode()
                        == MotSettings.Phone.CallRejectMode.PBX;
            	DranoRel.this.mTitleHeader.setMenuVisible(R.id.menu_setRejectCall, isCallRejectEnabled);
            }

			@Override
			public void onMenuClicked(int menuId) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(DranoRel.this);
                switch (menuId) {
                case R.id.menu_onetouch:
                    // Only keys with a title go into the dialog. The list index `which` therefore
                    // refers to activeOnetouchKey, not to mOneTouchKeys. If only keys 2 and 5 have
                    // titles, which=1 runs key 5.
                    final List<OneTouchKey> activeOnetouchKey = new ArrayList<OneTouchKey>();
                    List<String> titles = new ArrayList<String>();
                    boolean setOnetouch = false;
                    for (int i = 0; i < mOneTouchKeys.length; i++) {
                        if (mOneTouchKeys[i].getTitle() != null) {
                            activeOnetouchKey.add(mOneTouchKeys[i]);
                            titles.add(mOneTouchKeys[i].getTitle());
                            setOnetouch = true;
                        }
                    }
                    if (!setOnetouch) {
                    	DranoRelApp.showCustomToast(R.string.msg_no_setting_onetouchkey, Toast.LENGTH_SHORT);
                        break;
                    }
                    DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OneTouchKey key = activeOnetouchKey.get(which);
                            key.exec();
                        }
                    };
                    builder.setTitle(R.string.menu_onetouch)
                    .setItems(titles.toArray(new String[0]), mOnClickListener);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    mDialog = builder.show();
                    break;
                case R.id.menu_about:
                    // Any previous dialog is dismissed before the About dialog takes the mDialog
                    // slot.
                    if (mDialog != null){
                        mDialog.dismiss();
                    }
                    {
                        TypedArray customStyle = DranoRel.this.obtainStyledAttributes(
                                GlobalParam.getThemeId(), R.styleable.CustomTheme);
                        CharSequence msg = customStyle.getString(R.styleable.CustomTheme_util_dialog_about_text);
                        // The theme's About text holds a ${VERSION} placeholder, which is replaced
                        // by the upper-cased version name.
                        msg = msg.toString().replace("${VERSION}", 
                                                    DranoRelApp.getVersionName().toUpperCase());
                        mDialog = builder.setMessage(msg)
                                .setTitle(R.string.menu_about)
                                .setIcon(customStyle.getDrawable(R.styleable.CustomTheme_mot_product_logo))
                                .setCancelable(true).show();
                        customStyle.recycle();
                    }
                    break;
                case R.id.menu_exit:
                    DranoRelApp.onHangup();
                    break;
                case R.id.menu_setRejectCall :
                    DranoRel.this.startActivity(DranoRelApp.getCallRejectSetttingsIntent());
                    break;
                default:
                    break;
                }
			}
        };

        // OEM builds hide About, and the OEM_ZLINK package type also hides the one-touch menu.
        this.mTitleHeader.createPopupMenu(this, R.menu.dialpad, listener);
        if(PackageUtils.isPackageTypeOEM()){
        	this.mTitleHeader.setMenuVisible(R.id.menu_about, false);
        }
        if(PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK)){
            this.mTitleHeader.setMenuVisible(R.id.menu_onetouch, false);
        }
        if(this.mTvVersion != null){
        	this.mTvVersion.setText("ver " + DranoRelApp.getVersionName());
        }
        this.parkKeyTable = (ParkKeyTable) findViewById(R.id.parkKeyTable);

        // The chat tab question is asked only when smart-menu home is off and the preferences have
        // no showDorleRiaTab entry yet.
        if(!GlobalParam.useSmartMenuHome()
        		&& !MotSettings.getSharedPreferences().contains("showDorleRiaTab")
        		){
			createCheckChatTabDialog();
        }

        // When the background auth succeeds, the unread counts are refreshed. A null or failed
        // result changes nothing.
        DorleriaUtils.checkBackGroundAuthAsync(this, new jp.dorleria.couchdb.ResultListener<AuthResult>() {
			@Override
	        public void onResultsFail() {
	        }
			@Override
	        public void onResultsSucceded(AuthResult result) {
				if(result == null){
					return;
				}
				if (!result.isSuccess() ) {
					return;
				}
				setUnReadCnt();
	        }
			});

        sip_uri_box = (EditText) findViewById(R.id.txt_callee);
        // Enter on the number field dials its text and consumes the key, so no newline is typed.
        sip_uri_box.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int key, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_ENTER) {
                    call(sip_uri_box.getText().toString());
                    return true;
                }
                return false;
            }
        });

        getApplicationContext();
        callButton = (View) findViewById(R.id.call_button);
        callButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				call(sip_uri_box.getText().toString());
			}
        });
        // 長押しで直近の発信履歴の番号に発信します
        callButton.setOnLongClickListener(new View.OnLongClickListener() {
            // Long press redials. It reads outgoing entries from the app's own IP call log, newest
            // first, and takes the first number that is still non-empty after removing every
            // character except digits, +, *, # and comma. For example "12-34" becomes "1234".
            String[] projection = {CallLog.Calls.DATE,CallLog.Calls.NUMBER};
            String selection = CallLog.Calls.TYPE+"="+CallLog.Calls.OUTGOING_TYPE;
            String[] selectionArgs = null;
            String order = "date desc";

            @Override
            public boolean onLongClick(View view) {
                ContentResolver resolver = DranoRel.this.getContentResolver();
                Cursor cs= resolver.query(MotProvider.CONTENT_URI_IPCALL_LOG, projection, selection, selectionArgs, order);
                String number = null;
                if(cs != null){
                	if (cs.moveToFirst()) {
                		do{
	                        cs.getLong(0);
	                        number =cs.getString(1);
	                        if(number != null){
	                            number=number.replaceAll("[^\\d\\+\\*#,]","");
	                            if(!TextUtils.isEmpty(number)){
	                            	break;
	                            }
	                        }
                		}while(cs.moveToNext());
	                }
                	cs.close();
	                if(!TextUtils.isEmpty(number)){
	                    call(number);
	                    return true;
	                }
                }
                // Returns true even when nothing was found, so the long press is always consumed
                // and the normal click dial does not also run.
                return true;
            }
        });

        this.showParkTblBtn = findViewById(R.id.showParkTblButton);
        if(this.showParkTblBtn != null){
            if(this.parkKeyTable != null){
                this.showParkTblBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (parkKeyTable.isShown()) {
                            parkKeyTable.close();
                        } else {
                            parkKeyTable.open();
                        }
                    }
                });
                // These animations are built only when the park table exists.
                // setParkTableVisibility needs them to slide the toggle button in and out.
                this.mParkBtnInAnimation = SlideAnimation.getSlideAnimation(
                                    SlideAnimation.Direction.FROM_LEFT, 
                                    this.showParkTblBtn, 
                                    100,
                                    new DecelerateInterpolator());
                this.mParkBtnOutAnimation = SlideAnimation.getSlideAnimation(
                                    SlideAnimation.Direction.OUT_LEFT,
                                    this.showParkTblBtn, 
                                    150);
            }else{
                this.showParkTblBtn.setVisibility(View.GONE);
            }
        }
        // Deletes the character before the cursor and moves the cursor back one place. With "123"
        // and the cursor at 2, the result is "13" with the cursor at 1. Nothing happens when the
        // cursor is at 0.
        backButton = (ImageView) findViewById(R.id.backspace);
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
			    Integer length = sip_uri_box.length();
				int selection = sip_uri_box.getSelectionStart();

				if (selection > 0 && length > 0) {
					Editable editText = sip_uri_box.getText();
					String st = editText.subSequence(0, selection - 1)
							.toString()
							+ sip_uri_box.getText().subSequence(selection, length).toString();
					sip_uri_box.setText(st);
					sip_uri_box.setSelection(selection - 1);
				}
			}
        });
        // Clears the field. Returning false leaves the event unconsumed, so the click handler may
        // also run, and on the now empty field it does nothing.
        backButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                sip_uri_box.setText("");
                return false;
            }
        });
        View v = findViewById(R.id.smobi_talk_top);
        v.setVisibility(View.GONE);
        View.OnClickListener dialKeyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int viewId = v.getId();
                if (!DIALPAD_MAP.containsKey(viewId)) {
                    return;
                }

                final char c = DIALPAD_MAP.get(viewId);
                appendDigit(c);
            }
        };
        // Long-press actions: 0 types '+', * types a comma, and keys 1 to 6 fall through the cases
        // so that only the first matching case sets the index. btn_dial_3, for example, sets key=2
        // and runs mOneTouchKeys[2] if it has a title. Keys 7, 8, 9 and # return false, so the
        // press is not consumed.
        View.OnLongClickListener dialKeyLongListener = new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                int key = -1;
                switch (v.getId()){
	                case R.id.btn_dial_0:{
	                    appendDigit('+');
	                    return true;}
	                case R.id.btn_dial_asterisk:{
	                    appendDigit(',');
	                    return true;}
	                case R.id.btn_dial_1:key = 0;
	                case R.id.btn_dial_2:if(key<0)key = 1;
	                case R.id.btn_dial_3:if(key<0)key = 2;
	                case R.id.btn_dial_4:if(key<0)key = 3;
	                case R.id.btn_dial_5:if(key<0)key = 4;
	                case R.id.btn_dial_6:{
	                    if(key<0)key = 5;
	                    if(mOneTouchKeys[key].getTitle() != null){
	                        mOneTouchKeys[key].exec();
	                    }
	                    return true;}
	                default:
	                	return  false;
                }
            }
        };
        for(Integer id : DIALPAD_MAP.keySet()) {
            final View button = findViewById(id);
            button.setOnClickListener(dialKeyListener);
            button.setOnLongClickListener(dialKeyLongListener);
        }

        // One-touch keys are numbered from 1, while the array index starts at 0.
        for(int i= 0; i < mOneTouchKeys.length; i++){
        	mOneTouchKeys[i] = new OneTouchKeyPreference.OneTouchKey(this, i+1);
        }

        this.mTabContact = (TabMenu) this.findViewById(R.id.tab_pbook);
        this.mTabTelhistory = (TabMenu) this.findViewById(R.id.tab_telhistory);
        this.mTabSettings = (TabMenu) this.findViewById(R.id.tab_setup);

        // 特定機種では起動時のソフトキーボードを非表示にする
        switch(GlobalParam.getPhoneType()){
        case 319:
        case 2001:
        	this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        	break;
        }

        // Sets the initial state directly. Later changes go through setCallBtnEnabled.
        if (callButton != null) {
            callButton.setEnabled(Receiver.isMotCallAccountRegistered());
        }
    }

	/**
	 * Returns 0 when there is no park table.
	 */
	public int getKeyNo(final String keyName){
		if (parkKeyTable == null) {
			return 0;
		}
		return parkKeyTable.getKeyNo(keyName);
	}


	/**
	 * Fills the one or two account rows. If the primary is empty, the secondary takes row one. In
	 * redundant-PBX mode a single row shows the secondary only when it is registered locally or
	 * globally. Otherwise both rows appear. If no name is left, row one shows "unknown" with the
	 * ERROR status.
	 */
	public void setAccount() {
	    if(this.mTvAcc1Text != null){
	    	String acc1Uri = MotSettings.getPrimaryAccountName();
	    	String acc2Uri = MotSettings.getSecondaryAccountName();
	    	RegisterStatus acc1Stat = NotificationHandler.getPrimaryRegisterStatus();
	    	RegisterStatus acc2Stat = NotificationHandler.getSecondaryRegisterStatus();
	    	if (TextUtils.isEmpty(acc1Uri)) {
	    	    acc1Uri = acc2Uri;
	    	    acc1Stat = acc2Stat;
                this.mLlAcc2Field.setVisibility(View.GONE);
            } else if (TextUtils.isEmpty(acc2Uri)) {
                this.mLlAcc2Field.setVisibility(View.GONE);
            } else if (MotSettings.Phone.useRedundantPbx()) {
                if (acc2Stat == RegisterStatus.REG_LOCAL
                        || acc2Stat == RegisterStatus.REG_GLOBAL) {
                    acc1Uri = acc2Uri;
                    acc1Stat = acc2Stat;
                }
                this.mLlAcc2Field.setVisibility(View.GONE);
            } else {
                this.mTvAcc2Text.setText(acc2Uri);
                this.setRegStatIcon(this.mIvAcc2Icon, acc2Stat);
                this.mLlAcc2Field.setVisibility(View.VISIBLE);
            }
	    	if (TextUtils.isEmpty(acc1Uri)) {
                acc1Uri = getString(R.string.unknown);
                acc1Stat = RegisterStatus.ERROR;
            }
	    	this.mTvAcc1Text.setText(acc1Uri);
	    	this.setRegStatIcon(this.mIvAcc1Icon, acc1Stat);
	    }
	}

    /**
     * A null status leaves the current image as it is. Otherwise the status icon is tinted with
     * the status colour.
     */
    private void setRegStatIcon(ImageView imageView, RegisterStatus stat) {
        if(stat != null){
            Drawable icon = this.getDrawable(stat.getIconId());
            icon.setTint(stat.getColor());
            imageView.setImageDrawable(icon);
        }
    }
	
	/**
	 * Storing the new intent lets checkIntent in the following onResume see the number it carries.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DranoRelApp.setOn(true);
		setIntent(intent);
	}

	/**
	 * When no call is active, this refreshes the notification, registers if needed, updates
	 * account rows and the call button, clears screen-on flags, unlocks park keys and handles a
	 * motcall intent. When a call is active, it jumps to the in-call screen.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(GlobalParam.useSmartMenuHome()){
		    this.mBottomMenu.setVisibility(View.GONE);
		}else{
		    this.mBottomMenu.setVisibility(View.VISIBLE);
			mBottomMenu.show(FunctionMenu.PHONE);
			setUnReadCnt();
		}

        if(!CallUtils.isOnCallState() && Receiver.listener_incall == null){
        	NotificationHandler.updateCallProgressNotification(CallConnectionManager.getMotCallUa());

        	SipdroidEngine engine = Receiver.engine();
        	// Registration is started only when the MotCall account is not registered yet, so
        	// resumes do not repeat it.
        	if(!engine.isMotCallAccountRegistered()){
        		engine.register();
        	}
        	this.setAccount();
        	this.setCallBtnEnabled();

        	if(GlobalParam.isPhoneType(1607)){
        		if(this.wakeLock != null
        				&& this.wakeLock.isHeld()){
        			this.wakeLock.release();
        		}
        	}else{
	            getWindow().clearFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
	            getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        	}

            if(this.parkKeyTable != null){
                this.parkKeyTable.parkKeyLockOff();
            }

        	if(!DranoRelApp.hasTouchScreenFeature()){
        		callButton.requestFocus();
        	}

            //呼び出し元の情報が取得できたら呼び出す
            checkIntent();


            return;
        }

        Receiver.moveToMotInCallScreen();
	}


	/**
	 * motcallスキームで呼び出された場合に、指定された番号へ発信します.
	 */
	private void checkIntent(){
        Intent intent = this.getIntent();
        if(intent == null){
            return;
        }
        if(ExtAppUtils.Call.SCHEME_MOTCALL.equals(intent.getScheme())){

            if(PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK)){
            	ExtAppUtils.Call.setCallEndActivity(intent);
            }

            Uri uri = intent.getData();
            final String telnum = uri==null ? null : uri.getHost();
            if(TextUtils.isEmpty(telnum)){
            	return;
            }
            // エンジンの準備完了後に登録を行い、登録成功時に発信します.
            CallUtils.waitForReadyEngineAsync(new ResultListener<Boolean>() {
				@Override
				public void onResultsSucceded(Boolean result) {
					Receiver.engine().registerAsync(null, false, new RegisterAgentAdapter() {
	                    boolean isDone = false;
	                    @Override
	                    public void onUaRegistrationSuccess(RegisterAgent ra, 
	                            NameAddress target, NameAddress contact_addr, String result) {
	                        if (!isDone) {
	                            isDone = true;
	                            call(telnum);
	                        }
	                    }
	                });

				}
				@Override
				public void onResultsFail(Exception e) {
				}
			}, this);

        }
        // 呼び出し元情報をクリア
        this.setIntent(new Intent());
	}

	@Override
	protected void onPostResume(){
		super.onPostResume();
		// SSL security provider の設定状態によって、処理を分岐します.
		if (retrySSLProviderCheck) {
		    // 情報の設定処理を再起動します.
		    DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
		}
		// リトライ設定を解除します.
		retrySSLProviderCheck = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(GlobalParam.isPhoneType(1607)){
			if(this.wakeLock != null
    				&& this.wakeLock.isHeld()){
    			this.wakeLock.release();
    		}
		}else{
			getWindow().clearFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
			getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

		}
	}

	@Override
	protected void onDestroy() {
		// Another instance may have replaced the listener meanwhile, so it is cleared only while
		// it still points here.
		if (Receiver.listener_main == this)
			Receiver.listener_main = null;
		super.onDestroy();
	}

	@Override
	protected void onStop(){
		super.onStop();
		if(this.mDialog!=null && this.mDialog.isShowing()){
			this.mDialog.dismiss();
			this.mDialog = null;
		}

	}


	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
        // MOT/Call権限結果処理.
        case REQUEST_MOTCALL_PERMISSIONS :
           this.checkFirmupPermission();
            if(PermissionUtils.isAllGranted(permissions)){
                // S以上の場合のみ処理を行います.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if(BluetoothWrapper.getInstance().isSupported()) {
                        if(!this.checkPermissions(
                                PermissionUtils.getBluetoothRequiredPermissions(), 
                                R.string.permission_rationale_bluetooth_for_call, 
                                REQUEST_BLUETOOTH_PERMISSIONS)
                        ){
                            return;
                        }
                    }
                }
                // アラームの権限チェック
                if(this.checkExactAlarmAndSilentModePermission()){
                    // フルスクリーンインテントの権限チェック
                    this.checkFullScreenIntentPermission();
                }
            }
            break;
        case REQUEST_BLUETOOTH_PERMISSIONS:
            this.checkFirmupPermission();
            // アラームの権限チェック
            if(this.checkExactAlarmAndSilentModePermission()){
                // フルスクリーンインテントの権限チェック
                this.checkFullScreenIntentPermission();
          }
            break;
		default:
		    break;
        }
    }	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_MOTCALL_PERMISSIONS:
			// アラームの権限チェック
			if(this.checkExactAlarmAndSilentModePermission()){
				// フルスクリーンインテントの権限チェック
				this.checkFullScreenIntentPermission();
			}
			break;
		case REQUEST_CALL_SCREENING:
			if(resultCode != RESULT_OK){
				DranoRelApp.showCustomToast(R.string.dialog_msg_enable_callscreening_for_reject_pstncall,
						Toast.LENGTH_LONG);
			}
			break;
		case REQUEST_SSL_SECURITY_UPDATE_DIALOG:
			// 画面復帰後にSSL接続用プロバイダのチェックをリトライします.
			retrySSLProviderCheck = true;
			break;
		default:
			break;
		}
	}

	private void checkFirmupPermission(){
	}

	/**
	 * 発信処理を行います.
	 *
	 * @param num 発信時指定番号
	 */
	private void call(final String num) {
	    Pair<Boolean,AlertDialog> callResult;

        callResult = CallUtils.motCall(this, num, sip_uri_box);

        // 発信に失敗した場合は、ダイアログを表示する。
        if(!callResult.first && callResult.second!=null){
        	if(this.mDialog!=null && this.mDialog.isShowing()){
                this.mDialog.cancel();
            }
            this.mDialog = callResult.second; //呼び出しに失敗した場合のダイアログを代入
            this.mDialog.show();
        }

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		if(keyCode != KeyEvent.KEYCODE_BACK){
			return super.onKeyUp(keyCode, event);
		}

		if(GlobalParam.isIgnoreBackKeyLongPressEvent(event)){
			//直前までの画面に戻ろうとする長押しイベントを無視する
			return true;
		}

		if(this.parkKeyTable != null
				&& this.parkKeyTable.isShown()){
			this.parkKeyTable.close();
			return true;
		}

        if(!TextUtils.isEmpty(sip_uri_box.getText().toString())
                && !DranoRelApp.hasTouchScreenFeature()){
            backButton.performClick();
            return true;
        }

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    switch (keyCode) {
	        case KeyEvent.KEYCODE_CALL: {
                callButton.requestFocus();
                call(sip_uri_box.getEditableText().toString());
	        }
	        return true;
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
	        case KeyEvent.KEYCODE_STAR:
	        case KeyEvent.KEYCODE_POUND:
	            // パークキーテーブル表示中はキー番号に応じてボタンを押下する
	            if(!DranoRelApp.hasTouchScreenFeature() &&
	                    (this.parkKeyTable != null && this.parkKeyTable.isShown())){
	                int number;
	                if(keyCode == KeyEvent.KEYCODE_STAR){
	                    number = 9;
	                }else if(keyCode == KeyEvent.KEYCODE_0){
	                    number = 10;
	                }else if(keyCode == KeyEvent.KEYCODE_POUND){
	                    number = 11;
	                }else{
	                    number = keyCode - KeyEvent.KEYCODE_1;
	                }
	                this.parkKeyTable.pushButton(number);
	                return true;
	            }
                appendDigit(event.getNumber());
                return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setTargetNumber(String targetNum) {
	    Message msg = mHandler.obtainMessage(MSG_SET_TARGETNUM, targetNum);
	    mHandler.sendMessage(msg);
	}

	private void setParkStatus(int keyNo, int status) {
		if (this.parkKeyTable == null) {
			return;
		}
		this.parkKeyTable.setParkStatus(keyNo, status);
		setParkTableVisibility();
	}

	private void setAllKeysIdle(){
		if (this.parkKeyTable != null) {
			this.parkKeyTable.setAllKeysIdle();
			setParkTableVisibility();
		}
	}

	/**
	 * Expects showParkTblBtn and both animations to exist. With nothing held, it slides the button
	 * out if it is visible or still sliding in, then closes the table. With a key held, it slides
	 * the button in if it is hidden or sliding out. Any running animation is reset first, so the
	 * two never overlap.
	 */
	private void setParkTableVisibility(){
		final Animation animation = this.showParkTblBtn.getAnimation();
		if(!this.parkKeyTable.isHeld()){ // Parking中がなくなったらParkKeyTableを非表示に
			if (this.showParkTblBtn.isShown() 
			        || this.mParkBtnInAnimation.equals(animation)){
				if (animation != null) {
					animation.reset();
				}
				this.showParkTblBtn.startAnimation(this.mParkBtnOutAnimation);
			}
			this.parkKeyTable.close();
		}else if(!this.showParkTblBtn.isShown() 
		        || this.mParkBtnOutAnimation.equals(animation)){ // Park中があればボタンを表示するが、テーブルは自動的に開かない
			if (animation != null) {
				animation.reset();
			}
			this.showParkTblBtn.setVisibility(View.VISIBLE);
			this.showParkTblBtn.startAnimation(this.mParkBtnInAnimation);
		}
	}

    @Override
    public void onHangup() {
    	DranoRelApp.onHangup();
    }

	@Override
	public void showDialog(Dialog dialog) {
		Message msg = mHandler.obtainMessage(MSG_SHOW_DIALOG, dialog);
		mHandler.sendMessage(msg);
	}

	@Override
	public void lockOff() {
		if(GlobalParam.KEY_COUNT > 0){
			Message msg = mHandler.obtainMessage(MSG_LOCKOFF);
			mHandler.sendMessage(msg);
		}
	}

	@Override
    public void setPark(String keyName, int status){
	    this.setPark(this.getKeyNo(keyName), status);
	}
	
    @Override
	public void setPark(int keyNo, int status) {
		Message msg = mHandler.obtainMessage(MSG_PARK, keyNo, status);
		mHandler.sendMessage(msg);
	}

    @Override
	public void lineKeysOff() {
		Message msg = mHandler.obtainMessage(MSG_ALL_CLEAER);
		mHandler.sendMessage(msg);
	}


	@Override
	public void onRegisterStateChanged() {
		setAccount();
		setCallBtnEnabled();
	}

	/**
	 * 発信可能ステータスを設定します.
	 * 登録状態が確認できていない場合は、
	 * 1.5秒後にステータスを更新するインターバルを設定します.
	 */
	private void setCallBtnEnabled(){
		// 登録されているかどうかチェックします
    	int delayMillis = Receiver.isMotCallAccountRegisterSucceed() ? 0 : 1500;
		this.mHandler.removeMessages(MSG_SET_CALL_BTN_ENABLED);
    	this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_SET_CALL_BTN_ENABLED), delayMillis);
	}

	private void createShortcut(){
		final Intent launcherIntent = new Intent(getApplicationContext(), StartActivity.class);
		launcherIntent.setAction(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launcherIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		final TypedArray customStyle = this.obtainStyledAttributes(
                GlobalParam.getThemeId(), R.styleable.CustomTheme);
		final String appName = customStyle.getString(R.styleable.CustomTheme_app_name);
		final int iconId = this.getApplication().getApplicationInfo().icon;
		customStyle.recycle();
		AlertDialog.Builder alertDialogBuilder
		= new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.create_shortcut_dialog_ttl)
		    .setMessage(getString(R.string.create_shortcut_dialog_msg,appName))
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    Context context = DranoRel.this.getApplicationContext();
					if(ShortcutManagerCompat.isRequestPinShortcutSupported(context)){
						ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, appName)
				                .setIntent(launcherIntent)
				                .setShortLabel(appName)
				                .setIcon(IconCompat.createWithResource(context, iconId))
				                .build();
						
						ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
					}else{
						Log.e("DranoRel", "Shortcut is not supported by your launcher");
					}
				}
			})
			.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .setCancelable(true)
            .create()
            .show();

	}

	/**
	 * The dialog cannot be cancelled, so the user must answer yes or no, and setShowDorleRiaTab
	 * handles the answer.
	 */
	private void createCheckChatTabDialog(){

		if(PackageUtils.isPackageTypeOEM()){
			return;		//OEM版はダイアログは出さない
		}

		boolean chatfunctionExists = PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT);
		boolean cloudChatFunctionExists = PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT);
		if(!chatfunctionExists && !cloudChatFunctionExists){
			return;			//チャット機能がない場合はダイアログは出さない
		}

        final TypedArray customStyle = this.obtainStyledAttributes(
                GlobalParam.getThemeId(), R.styleable.CustomTheme);
        final String productName = customStyle.getString(R.styleable.CustomTheme_chat_product_name);
		customStyle.recycle();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder
                        .setMessage(getString(R.string.create_chattab_dialog_msg))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        DranoRel.this.setShowDorleRiaTab(true,
                                                getString(R.string.create_chattab_on_msg, productName));
                                }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        DranoRel.this.setShowDorleRiaTab(false,
                                                getString(R.string.create_chattab_off_msg, productName));
                                }
                        })
                        .setCancelable(false)
                        .show();
    }

	/**
	 * Hiding the tab, or showing it when chat is already activated, saves the flag, shows a toast
	 * and redraws the bottom menu. Showing it before activation opens the chat server settings
	 * dialog instead, and its done or cancelled callback shows the toast.
	 */
	private void setShowDorleRiaTab(boolean showFlg, String message){
		if(!showFlg || MotSettings.MotCha.hasActiveted()){
			MotSettings.SelectApp.setShowFunctionTabFlg(FunctionMenu.CHAT, showFlg);
			DranoRelApp.showCustomToast(message, Toast.LENGTH_SHORT);
			if(this.mBottomMenu!=null && this.mBottomMenu.isShown()){
				this.mBottomMenu.show(FunctionMenu.PHONE);
			}
		}else{//SSL接続設定ダイアログ表示
			if(this.mDialog!=null && this.mDialog.isShowing()){
                this.mDialog.dismiss();
            }
			this.mDialog = new ChatServerSettingsDialog(DranoRel.this).show();
		}
	}

	private void setUnReadCnt(){
		setUnReadCnt(-1);
	}

	/**
	 * -1 refreshes every bottom-menu count. A specific id refreshes only that entry. Function id 2
	 * and -1 also refresh the call-history tab badge.
	 */
	private void setUnReadCnt(int fucId){
		//bottom menu 未読件数
		if(mBottomMenu != null && mBottomMenu.getVisibility() == View.VISIBLE){
			if(fucId == -1){
				mBottomMenu.setUnReadCnt();
			}else{
				mBottomMenu.setUnReadCnt(fucId);
			}
		}
		//tab 未読件数
		if(fucId == -1 || fucId == 2){
			mTabTelhistory.setUnReadCnt();
		}
	}

	@Override
	public void onUnreadCountChanged(int fuctionId) {
		setUnReadCnt(fuctionId);
	}

	/**
	 * After reconnecting, this refreshes unread counts, resets park keys to idle and registers
	 * again.
	 */
	@Override
	public void onNetworkConnected() {

		setUnReadCnt();
		onParkTblInitialized();
		Receiver.engine().register();
	}

	@Override
	public void onNetworkDisconnected() {
	}

	@Override
	public void onAnnounceChecked(boolean hasUnreadData) {
		if (this.isFinishing()) {
            return;
        }
		if(!GlobalParam.useSmartMenuHome()){

			if (hasUnreadData) {
			    this.mTitleHeader.setLeftMenuIcon(R.drawable.icon_announce_new);
			    if(MotSettings.AnnounceInfo.isShowPopup()){
			        this.sendFragmentHandlerMessage(MSG_SHOW_ANNOUNCE_DIALOG);
			    }
			 }else{
			     this.mTitleHeader.setLeftMenuIcon(R.drawable.icon_announce);
			 }
		}
	}

	@Override
	public void onNoticeInCompanyChecked() {
        this.mBottomMenu.setUnReadCnt(3);
	}

	@Override
	public void onMessageDialogShown(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.cmd_ok, null);
		if(this.mDialog != null && this.mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog = builder.show();
	}

	private void createToolbarMenu(){
	}

	@Override
	public void onHandleFragmentMessageReceived(Message message) {
	    if (message.what == MSG_SHOW_ANNOUNCE_DIALOG) {
	        if(!MotSettings.AnnounceInfo.isShowPopup()){
	            return;
	        }
	        ShowNewAnnounceDialog.newInstance().show(this.getSupportFragmentManager());
	    }
	}
	
	@Override
	public void onChatServerSettingsDone() {
		final TypedArray customStyle = this.obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
        final String productName = customStyle.getString(R.styleable.CustomTheme_chat_product_name);
		customStyle.recycle();
		DranoRelApp.showCustomToast(getString(R.string.create_chattab_on_msg, productName), Toast.LENGTH_SHORT);
		if(this.mBottomMenu!=null && this.mBottomMenu.isShown()){
			this.mBottomMenu.show(FunctionMenu.PHONE);
		}
	}
	@Override
	public void onChatServerSettingsCanceled() {
		final TypedArray customStyle = this.obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
        final String productName = customStyle.getString(R.styleable.CustomTheme_chat_product_name);
		customStyle.recycle();
		DranoRelApp.showCustomToast(getString(R.string.create_chattab_off_msg, productName), Toast.LENGTH_SHORT);
		if(this.mBottomMenu!=null && this.mBottomMenu.isShown()){
			this.mBottomMenu.show(FunctionMenu.PHONE);
		}
	}

	@Override
	public void onParkTblInitialized(){
		if(this.parkKeyTable != null){
			this.parkKeyTable.setAllKeysIdle();
		}
	}
}
