/*
 * Shows a home menu with entrance unlock, call history, chat and an absence-action toggle, and
 * runs a chain of permission and setting checks each time the screen starts. onCreate builds the
 * themed backgrounds and wires the clicks. onStart enables chat from the config, repaints the
 * absence button and starts the chain. The chain runs from the call permissions to Bluetooth
 * permissions (Android 12 and up, when supported), then to exact-alarm/silent-mode, then to
 * full-screen-intent; a step that stops it is carried on from onRequestPermissionsResult or
 * onActivityResult under its request code. Every dialog goes through the single mDialog field, so
 * a new one dismisses whichever one is showing.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.media.BluetoothWrapper;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;

public class MotMansionActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * These request codes serve both permission results and activity results;
	 * REQUEST_MOTCALL_PERMISSIONS is also handed to checkSilentModePolicy, so a result under it
	 * reruns the exact-alarm/silent-mode step in onActivityResult.
	 */
	protected static final int REQUEST_MOTCALL_PERMISSIONS = 1;
	protected static final int REQUEST_BLUETOOTH_PERMISSIONS = 2;
	protected static final int REQUEST_CALL_SCREENING = 4;
    /**
     * A result under this code sets retrySSLProviderCheck, so the provider check runs again in
     * onPostResume.
     */
    private static final int REQUEST_SSL_SECURITY_UPDATE_DIALOG = 999;
    private static final int MSG_ENABLE_VIEW = 1;
    /**
     * Static, so every instance shares them; each onCreate rebuilds both from the current theme
     * colours.
     */
    private static Drawable BG_ABSENCE_ACTIVATED;
    private static Drawable BG_ABSENCE_OFF;

    private View mBtnEntranceUnlock;
    private View mBtnTelHistory;
    private View mBtnChat;
    private View mBtnAbsence;
	private AlertDialog mDialog = null;
	/**
	 * Set in onActivityResult and read then cleared in onPostResume, so the SSL check reruns once
	 * per return from its dialog.
	 */
	private boolean retrySSLProviderCheck = false;

	/**
	 * Enables or disables the View carried in msg.obj: arg1 0 disables it and any other value
	 * enables it, and a null obj is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ENABLE_VIEW:
					View view = (View) msg.obj;
					boolean enable = msg.arg1 != 0;
					if (view != null) {
						view.setEnabled(enable);
					}
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Both checks run before the layout is set; each gets this activity and a request code so
        // its result comes back to onActivityResult.
        MotSettings.Phone.checkRoleSettingsForBlockPstnCall(this,REQUEST_CALL_SCREENING);
			DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG,this);

		setContentView(R.layout.activity_motmansion);

		TitleHeaderView titleHeaderView = (TitleHeaderView) findViewById(R.id.header);
		
		// The left header menu is wired only in smart-menu-home mode; it opens the launcher and
		// finishes this screen so it does not stay on the back stack.
		if(GlobalParam.useSmartMenuHome())
		{
			titleHeaderView.setLeftMenuClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = DranoRelApp.createLauncherActivityIntent();
					startActivity(intent);
					MotMansionActivity.this.finish();
				}
			});
		}
		
		titleHeaderView.setRightMenuClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent showSettings = DranoRelApp.getShowSettingsIntent();
				startActivity(showSettings);
			}
		});

		mBtnEntranceUnlock = findViewById(R.id.menu_entranceUnlock);
    	mBtnTelHistory = findViewById(R.id.menu_history);
    	mBtnChat = findViewById(R.id.menu_chat);
    	mBtnAbsence = findViewById(R.id.menu_absence);

    	// A colour whose attribute is missing from the theme reads as 0.
    	TypedArray themeResources = obtainStyledAttributes(null, R.styleable.CustomTheme);
		int fgColor = themeResources.getColor(R.styleable.CustomTheme_DlgFgColor, 0);
    	int bgColor = themeResources.getColor(R.styleable.CustomTheme_DlgBgColor, 0);
    	int btnColor = themeResources.getColor(R.styleable.CustomTheme_DlgBtnColor, 0);
    	// The two absence backgrounds swap foreground and background colour, so the activated
    	// state shows inverted colours.
    	BG_ABSENCE_OFF = new RoundRectSelectorDrawable(fgColor,bgColor ,btnColor ,15);
		BG_ABSENCE_ACTIVATED = new RoundRectSelectorDrawable(bgColor,fgColor ,btnColor ,15);

    	// The absence button is left out here because its background depends on the live setting
    	// and is set in onStart.
    	DranoRelApp.setViewBackground(mBtnEntranceUnlock,new RoundRectSelectorDrawable(fgColor,bgColor ,btnColor ,15));
    	DranoRelApp.setViewBackground(mBtnTelHistory,new RoundRectSelectorDrawable(fgColor,bgColor ,btnColor ,15));
    	DranoRelApp.setViewBackground(mBtnChat,new RoundRectSelectorDrawable(fgColor,bgColor ,btnColor ,15));
    	// Recycled only after all three colours have been read.
    	themeResources.recycle();

    	mBtnEntranceUnlock.setOnClickListener(this);
    	mBtnTelHistory.setOnClickListener(this);
    	mBtnChat.setOnClickListener(this);
    	mBtnAbsence.setOnClickListener(this);
	}

	@Override
    protected void onStart()
	{
		super.onStart();

        // Runs on every start, so coming back from a settings screen re-walks the chain.
        checkPermissions();

    	// Chat stays disabled until the MiveRo config check passes.
    	if(MotSettings.MiveRo.checkConfig())
    	{
    		mBtnChat.setEnabled(true);
    	}
    	else
    	{
    		mBtnChat.setEnabled(false);
    	}

    	// Repainted on each start because the setting can change while this screen is stopped.
    	if(MotSettings.EntranceUnlock.isAbsenceActionOn())
		{
			DranoRelApp.setViewBackground(mBtnAbsence, BG_ABSENCE_ACTIVATED);
		}
		else
		{
			DranoRelApp.setViewBackground(mBtnAbsence, BG_ABSENCE_OFF);
		}

			NotificationHandler.updateCallProgressNotification(CallConnectionManager.getMotCallUa());

			// Runs only while no dialog is showing. onStop dismisses the dialog but keeps the
			// reference.
			if (mDialog == null || !mDialog.isShowing()) {
				// A null result means no background-data dialog is needed and nothing is shown.
				mDialog = DranoRelApp.checkBackgroundDataRestriction(this);
				if (mDialog != null) {
					mDialog.show();
				}
			}
			PhoneAppliManager.checkSendCallLogResult();
	}

	@Override
    protected void onPostResume()
	{
		super.onPostResume();
		// The flag is cleared whether or not the check ran, so one dialog result triggers one
		// recheck.
		if( retrySSLProviderCheck )
		{
			DranoRelApp.checkSSLSecurytProviderAsync( REQUEST_SSL_SECURITY_UPDATE_DIALOG, this );
		}
		retrySSLProviderCheck = false;
    }

	@Override
    protected void onStop()
	{
		super.onStop();
		// Only the window is dismissed; the reference stays, so onStart sees it as not showing and
		// may replace it.
		if(mDialog != null && mDialog.isShowing())
    	{
    		mDialog.dismiss();
    	}
	}

    private void checkPermissions() {
        // The rationale text depends on whether video calling is on.
        int permReasonMsgId = PermissionUtils.getMotCallRequiredPermissionsMsgId( MotSettings.Phone.useVideo());

        if ( checkPermissions(
                PermissionUtils.getMotCallRequiredPermissions(), permReasonMsgId, REQUEST_MOTCALL_PERMISSIONS) ) {
            // Bluetooth permissions are asked only on Android 12 (S) and up, and only when the
            // device supports Bluetooth.
            if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    && BluetoothWrapper.getInstance().isSupported() ) {
                if( !checkPermissions( PermissionUtils.getBluetoothRequiredPermissions(),
                    R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS) ) {
                    // On false the chain stops here; onRequestPermissionsResult continues it for
                    // REQUEST_BLUETOOTH_PERMISSIONS.
                    return;
                }
            }
			checkFirmupPermission();
			// The full-screen-intent check runs only when the previous step showed no dialog.
			if( checkExactAlarmAndSilentModePermission() )
			{
				checkFullScreenIntentPermission();
			}

        }
    }

    /**
     * Returns true only when neither an exact-alarm dialog nor a silent-mode dialog was shown;
     * false tells callers to hold back the full-screen-intent check.
     */
    private boolean checkExactAlarmAndSilentModePermission()
	{

		AlertDialog dialog = DranoRelApp.checkExactAlarmPermission(this
				, R.string.dialog_msg_use_exactAlarm_forPhone, new ResultListener<Boolean>() {
					@Override
					public void onResultsSucceded(Boolean allowed) {
						// An answer of not allowed still goes on to the silent-mode policy dialog,
						// replacing any dialog that is showing.
						if (!allowed) {
							AlertDialog dialog = DranoRelApp.checkSilentModePolicy(MotMansionActivity.this,REQUEST_MOTCALL_PERMISSIONS);
							if (dialog != null) {
								if (mDialog != null && mDialog.isShowing()) {
									mDialog.dismiss();
								}
								mDialog = dialog;
								mDialog.show();
							}
						}

					}

					@Override
					public void onResultsFail(Exception e) {

					}
				});
		// With no exact-alarm dialog needed, the silent-mode check runs at once.
		if( dialog ==null )
		{
			dialog = DranoRelApp.checkSilentModePolicy(this,REQUEST_MOTCALL_PERMISSIONS);
		}
		if(dialog!=null)
		{
			// Replaces whichever dialog is up so only one shows at a time.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = dialog;
			mDialog.show();
			return false;
		}

		return true;
	}

	private boolean checkFullScreenIntentPermission()
	{

		AlertDialog dialog
				= DranoRelApp.checkFullScreenIntentPermission(this);
		// Same pattern as the exact-alarm step: a dialog replaces the current one and the result
		// is false.
		if( dialog!=null )
		{
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = dialog;
			mDialog.show();
			return false;
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch( requestCode ) {
			// The chain continues whatever the user answered to Bluetooth.
			case REQUEST_BLUETOOTH_PERMISSIONS: {
				checkFirmupPermission();
				if( checkExactAlarmAndSilentModePermission() )
				{
					checkFullScreenIntentPermission();
				}

				break;
			}
			case REQUEST_MOTCALL_PERMISSIONS: {
				checkFirmupPermission();
				// Later steps run only if PermissionUtils.isAllGranted accepts the returned
				// permissions; otherwise the chain ends here until the next onStart.
				if ( PermissionUtils.isAllGranted( permissions ) ) {
                    if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            && BluetoothWrapper.getInstance().isSupported()) {
                        if( !checkPermissions( PermissionUtils.getBluetoothRequiredPermissions(),
                                R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS) ) {
                            return;
                        }
                    }
                   if( checkExactAlarmAndSilentModePermission() )
				   {
					   checkFullScreenIntentPermission();
				   }

                }
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_MOTCALL_PERMISSIONS:
				// A return under this code reruns the exact-alarm/silent-mode step and, if it
				// shows nothing, the full-screen-intent check.
				if( checkExactAlarmAndSilentModePermission() )
				{
					checkFullScreenIntentPermission();
				}
				break;
			case REQUEST_CALL_SCREENING:
			{
				// Any result other than RESULT_OK, including a cancel, shows a toast saying call
				// screening must be enabled to reject PSTN calls.
				if(resultCode != RESULT_OK)
				{
					DranoRelApp.showCustomToast(R.string.dialog_msg_enable_callscreening_for_reject_pstncall, Toast.LENGTH_LONG);
				}
			}break;
            case REQUEST_SSL_SECURITY_UPDATE_DIALOG:
                retrySSLProviderCheck = true;
                break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View view)
	{
		Intent intent = null;
		// The absence button opens a dialog instead of an activity, so intent stays null and
		// nothing is started.
		if(view.equals(mBtnChat))
		{
			intent = DranoRelApp.getCloudChatIntent();
		}
		else if(view.equals(mBtnTelHistory))
		{
			intent = DranoRelApp.getShowHistoryIntent();
		}
		else if(view.equals(mBtnEntranceUnlock))
		{
			intent = DranoRelApp.getEntranceUnlockIntent();
		}
		else if(view.equals(mBtnAbsence))
		{
			showAbsenceActionDialog();
		}

		if(intent != null)
		{
			startActivity(intent);
		}
	}

	/**
	 * 不在アクション設定ダイアログ表示.
	 */
	private void showAbsenceActionDialog()
	{
		// Any dialog that is showing is closed first because mDialog is replaced below.
		if(mDialog != null && mDialog.isShowing())
    	{
    		mDialog.dismiss();
    	}

		// The current state is captured when the dialog is built; the message offers to turn it
		// off when on and on when off, with the action's display name filled in.
		final boolean isActionOn = MotSettings.EntranceUnlock.isAbsenceActionOn();
    	int msgId = isActionOn?
    			R.string.dialog_msg_entranceUnlockAbsenceAction_off:R.string.dialog_msg_entranceUnlockAbsenceAction_on;
    	mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_ttl_entranceUnlockAbsenceAction)
                .setMessage(getString(msgId,MotSettings.EntranceUnlock.getAbsenceAction().getDisplayName()))
                .setPositiveButton(R.string.cmd_ok,new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		// The target state is the inverse of the state captured when the dialog
                		// opened.
                		final boolean on = !isActionOn;
                		ResultListener<Boolean> listener = new ResultListener<Boolean>() {

							@Override
							public void onResultsSucceded(Boolean success) {
								// The setting is saved and the background repainted only on a
								// non-null true; false or null leaves both unchanged.
								if(success !=null && success)
								{
									MotSettings.EntranceUnlock.setAbsenceActionOn(on);
									if(on)
									{
										DranoRelApp.setViewBackground(mBtnAbsence, BG_ABSENCE_ACTIVATED);
									}
									else
									{
										DranoRelApp.setViewBackground(mBtnAbsence, BG_ABSENCE_OFF);
									}
		                		}
							}

							@Override
							public void onResultsFail(Exception e) {

							}
						};

                		// Only the answer-phone action needs an asynchronous activation through
                		// the call UA, which is first recorded as the last used UA; any other
                		// action succeeds at once.
                		if(MotSettings.EntranceUnlock.getAbsenceAction() == MotSettings.EntranceUnlock.AbsenceAction.ANSWERPHONE)
                		{
                			UserAgent ua = CallConnectionManager.getMotCallUa();
                			CallConnectionManager.setLastUseUa(ua);
            				CallUtils.activateAnswerPhoneCallAsync(MotMansionActivity.this, ua, on, listener);
                		}
                		else
                		{
            				listener.onResultsSucceded(true);
                		}
                	}
                })
                .setNegativeButton(R.string.cmd_cancel,null)
                .create();
    	mDialog.show();
	}

	private void checkFirmupPermission()
	{
	}
}
