/*
 * Runs the phone dial screen. The user builds a number in a text field with on-screen keys,
 * hardware keys or a long press that redials from the IP call log, and every call goes through
 * CallUtils.motCall. It also shows the registered account names with status icons, a park key
 * table whose toggle button slides in and out as keys become held, and one-touch actions on long
 * presses of keys 1 to 6. Callbacks from the SIP side are posted to mHandler, so the view work
 * runs on the main thread. mDialog is one shared slot: most paths that show a new dialog first
 * close the one still on screen.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog.Calls;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import jp.garlerix.ExtAppUtils;
import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.uitems.SlideAnimation;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.activity.FragmentHandler;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.dranorel.dialog.ShowNewAnnounceDialog;
import jp.dranorel.management.CheckAnnounceManager;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.ui.OneTouchKeyPreference;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.provider.MotProvider;

/**
 * onCreate stores this instance in Receiver.listener_main, so it receives the SIP listener
 * callbacks such as setPark, lineKeysOff, showDialog and lockOff.
 */
public class MotMansionEntranceActivity extends DranoRel implements SipdroidListener,
		LocalBroadcastReceiver.UnreadCountChangeListener,
		LocalBroadcastReceiver.NetworkChangeListener,
		LocalBroadcastReceiver.AnnounceCheckListener,
		LocalBroadcastReceiver.RegisterStateChangeListener,
		FragmentHandler.OnHandleFragmentMessageLisener,
		ChatServerSettingsDialog.ChatServerSettingsDialogListener {
	private static final String TAG = "DranoRel";

	public static final boolean market = false;
	public static final boolean release = true;

	private EditText sip_uri_box;
	private View callButton;
	private View showParkTblBtn;
	private ImageView backButton;
	private TextView mTvVersion;
	private ParkKeyTable parkKeyTable;

	private Dialog mDialog = null;

	private TitleHeaderView mTitleHeader;
	private TextView mTvAcc1Text;
	private ImageView mIvAcc1Icon;
	private TextView mTvAcc2Text;
	private ImageView mIvAcc2Icon;
	private View mLlAcc2Field;
	private BottomMenu mBottomMenu;

	private static final int MSG_SHOW_ANNOUNCE_DIALOG = 1;

	/**
	 * Slot i holds one-touch key number i + 1. The slots are filled near the end of onCreate, and
	 * a long press on dial key n uses slot n - 1.
	 */
	private final OneTouchKeyPreference.OneTouchKey[] oneTouchKey = new OneTouchKeyPreference.OneTouchKey[6];

	private Animation mParkBtnInAnimation = null;
	private Animation mParkBtnOutAnimation = null;

	private static final int ONETOUCH_MENU_ITEM = Menu.FIRST + 8;
	private static final int SETTING_MENU_ITEM = Menu.FIRST + 9;
	private static final int FIRST_MENU_ID = Menu.FIRST;
	private static final int EXIT_MENU_ITEM = Menu.FIRST + 1;
	private static final int ABOUT_MENU_ITEM = Menu.FIRST + 0;
	private static final int ONETOUCH_SUBMENU_ITEM = Menu.FIRST + 2;

	private PowerManager.WakeLock wl = null;

	/**
	 * Sends a screen name to analytics that depends on whether the smart menu home is in use. It
	 * then starts an asynchronous refresh of the server IPs.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!GlobalParam.useSmartMenuHome()) {
			DranoRelApp.sendAnalyticsData(this, "MOT/Phone(Android) Home Screen");
		} else {
			DranoRelApp.sendAnalyticsData(this, "MOT/Phone(Android) Phone Screen");
		}

		SipdroidEngine e = Receiver.engine();
		e.updateAllServerIpsAsync();

		// Clears any stored from-user and domain for accounts 1 through 4. The empty check skips
		// the write when a value is already blank.
		for (int i = 1; i <= 4; i++) {
			if (!TextUtils.isEmpty(MotSettings.Phone.getFromUser(i))) {
				MotSettings.Phone.setFromUser(i, "");
			}
			if (!TextUtils.isEmpty(MotSettings.Phone.getDomain(i))) {
				MotSettings.Phone.setDomain(i, "");
			}
		}

		// Closes a leftover dialog before the background-data check, which returns either a dialog
		// to show or null.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		mDialog = DranoRelApp.checkBackgroundDataRestriction(this);
		if (mDialog != null) {
			mDialog.show();
		}

		// The call button is enabled only while the account is registered. onRegisterStateChanged
		// keeps it in step after this.
		setCallBtnEnabled();

		if (!GlobalParam.useSmartMenuHome()) {
			CheckAnnounceManager.startCheckAnnounce();
		}

		PhoneAppliManager.checkSendCallLogResult();

		// The park table is refreshed and the engine registered only when the layout contains a
		// park key table.
		if (parkKeyTable != null) {
			onParkTblInitialized();
			Receiver.engine().register();
		}
	}

	/**
	 * Inserts at the cursor position rather than at the end, so digits land where the user placed
	 * the caret.
	 */
	private void appendDigit(Character digit) {
		final int sel = sip_uri_box.getSelectionStart();
		sip_uri_box.getText().insert(sel, digit.toString());
	}

	/**
	 * Wires every control of the dial screen. It also shows the first-run questions about the chat
	 * tab and the default outgoing method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!this.equals(Receiver.listener_main))
			Receiver.listener_main = this;

		setContentView(R.layout.activity_entrance);

		View sett = findViewById(R.id.btnMenu);
		if(sett != null) {
			sett.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = DranoRelApp.getShowSettingsIntent();
					startActivity(intent);
				}
			});
		}

		mBottomMenu = (BottomMenu)findViewById(R.id.bottom_menu);

		//(サービス中)情報を表示する
		mTvAcc1Text = (TextView)findViewById(R.id.tvAcc1Text);
		mTvAcc2Text = (TextView)findViewById(R.id.tvAcc2Text);
		mIvAcc1Icon = (ImageView) findViewById(R.id.ivAcc1Icon);
		mIvAcc2Icon = (ImageView) findViewById(R.id.ivAcc2Icon);
		mLlAcc2Field = findViewById(R.id.llAcc2Field);

		mTvVersion = (TextView)findViewById(R.id.version_string);
		if (mTvVersion != null) {
			mTvVersion.setText("ver " + DranoRelApp.getVersionName());
		}

		parkKeyTable = (ParkKeyTable) findViewById(R.id.parkKeyTable);

		if (!GlobalParam.useSmartMenuHome()) {
			// The chat tab question is asked only while the "showDorleRiaTab" preference is absent.
			if (!MotSettings.getSharedPreferences().contains("showDorleRiaTab")) {
				createCheckChatTabDialog();
			}
		}

		// When background authentication succeeds, the bottom menu reloads its unread count.
		DorleriaUtils.checkBackGroundAuthAsync(this, new ResultListener<AuthResult>() {
			@Override
			public void onResultsSucceded(AuthResult result) {
				if (result != null && result.isSuccess()) {
					mBottomMenu.setUnReadCnt();
				}
			}
			@Override
			public void onResultsFail() { }
		});

		sip_uri_box = (EditText) findViewById(R.id.txt_callee);

		// Pressing Enter in the number field places the call, just as the call button does.
		sip_uri_box.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					call(sip_uri_box.getText().toString());
					return true;
				}
				return false;
			}
		});

		getApplicationContext();
		callButton = findViewById(R.id.call_button);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call(sip_uri_box.getText().toString());
			}
		});
		// A long press redials the newest outgoing entry in the IP call log. Entries are read
		// newest first.
		callButton.setOnLongClickListener(new View.OnLongClickListener() {
			final String[] projection = { Calls.DATE, Calls.NUMBER };
			final String selection = Calls.TYPE + "=" + Calls.OUTGOING_TYPE;
			final String[] selectionArgs = null;
			final String order = Calls.DATE + " desc";

			@Override
			public boolean onLongClick(View v) {
				final ContentResolver cr = getContentResolver();
				final Cursor cur = cr.query(MotProvider.CONTENT_URI_IPCALL_LOG, projection, selection, selectionArgs,
						order);
				String number = null;
				if (cur != null) {
					if (cur.moveToFirst()) {
						do {
							final long date = cur.getLong(0);
							number = cur.getString(1);
							if (number != null) {
								// Keeps only digits, +, *, # and commas. For example
								// "03-1234-5678" becomes "0312345678". The loop stops at the first
								// entry that is not empty after this cleaning.
								number = number.replaceAll("[^\\d\\+\\*#,]", "");
								if (!TextUtils.isEmpty(number)) {
									break;
								}
							}
						} while (cur.moveToNext());
					}
					cur.close();
					// If no entry gives a usable number, nothing is dialled, but the long press is
					// still consumed.
					if (!TextUtils.isEmpty(number)) {
						call(number);
					}
				} //if cur != null
				return true;
			}
		});

		showParkTblBtn = findViewById(R.id.showParkTblButton);
		if (showParkTblBtn != null) {
			if (parkKeyTable != null) {
				showParkTblBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (parkKeyTable.isShown()) {
							parkKeyTable.close();
						} else {
							parkKeyTable.open();
						}
					}
				});
				mParkBtnInAnimation = SlideAnimation.getSlideAnimation(SlideAnimation.Direction.FROM_LEFT, showParkTblBtn,
						100, new DecelerateInterpolator());
				mParkBtnOutAnimation = SlideAnimation.getSlideAnimation(SlideAnimation.Direction.OUT_LEFT, showParkTblBtn,
						150);
			} else {
				showParkTblBtn.setVisibility(View.GONE);
			}

		}

		backButton = (ImageView) findViewById(R.id.backspace);
		// Deletes the character before the caret by joining the text before sel - 1 with the text
		// after sel. For "1234" with the caret at 2, this gives "1" + "34" = "134" with the caret
		// at 1. Nothing happens when the caret is at 0.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Integer len = sip_uri_box.length();
				final int sel = sip_uri_box.getSelectionStart();
				if (sel > 0 && len > 0) {
					final Editable e = sip_uri_box.getText();
					final String txt = e.subSequence(0, sel - 1).toString()
							+ sip_uri_box.getText().subSequence(sel, len).toString();
					sip_uri_box.setText(txt);
					sip_uri_box.setSelection(sel - 1);
				}
			}
		});

		backButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				sip_uri_box.setText("");
				return false;
			}
		});

		findViewById(R.id.smobi_talk_top).setVisibility(View.GONE);

		View.OnClickListener dialpadClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int resid = v.getId();
				if (DIALPAD_MAP.containsKey(resid)) {
					appendDigit(DIALPAD_MAP.get(resid));
				}
			}
		};

		// A long press on * appends a comma and on 0 appends +. Keys 1 to 6 use case fall-through:
		// the first matching case sets key, and the later "key < 0" guards leave it unchanged. For
		// button 3, key is set to 3 and passes the guards for 4 to 6, so slot 2 is used. Other
		// buttons return false, leaving the press unconsumed.
		View.OnLongClickListener dialpadLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int key = -1;
				final int resid = v.getId();
				switch (resid) {
				case R.id.btn_dial_asterisk:
					appendDigit(',');
					return true;
				case R.id.btn_dial_0:
					appendDigit('+');
					return true;
				case R.id.btn_dial_1:
					key = 1;
				case R.id.btn_dial_2:
					if (key < 0) key = 2;
				case R.id.btn_dial_3:
					if (key < 0) key = 3;
				case R.id.btn_dial_4:
					if (key < 0) key = 4;
				case R.id.btn_dial_5:
					if (key < 0) key = 5;
				case R.id.btn_dial_6:
					if (key < 0) key = 6;
					// Reloads the key's stored data before the title check, so changes made in
					// settings take effect. The key runs only when it has a title.
					oneTouchKey[key - 1].loadData();

					if (oneTouchKey[key - 1].getTitle() != null) {
						//ダイアルボタン長押しでの転送・担当変更 ＜実行内容＞を表示させる。
						oneTouchKey[key - 1].exec();
					}
					return true;
				}
				return false;
			}
		};

		// Every id in DIALPAD_MAP must exist in the layout, because the result of findViewById is
		// used without a null check.
		for (Integer resid : DIALPAD_MAP.keySet()) {
			View dialButton = findViewById(resid);
			dialButton.setOnClickListener(dialpadClickListener);
			dialButton.setOnLongClickListener(dialpadLongClickListener);
		}

		// The keys are created after the listeners are attached. No press can reach them before
		// onCreate returns.
		for (int i = 0; i < oneTouchKey.length; i++) {
			oneTouchKey[i] = new OneTouchKeyPreference.OneTouchKey(this, i + 1);
		}

		// 発信方法がPSTNの場合、SIPをデフォルトにするか確認する
		if (!GlobalParam.isFirmType_V3()
				&& MotSettings.Phone.getOutgoingFromMobileApp() == MotSettings.Phone.OutgoingMobileType.PSTN
				&& !MotSettings.getSharedPreferences().getBoolean("nodefault", false)) {
			// Cancels any dialog still on screen so that only this question is shown.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.cancel();
			}
			final TypedArray a = obtainStyledAttributes(null, R.styleable.CustomTheme);
			// Yes stores SIP as the outgoing method, and "don't ask" sets nodefault so the
			// condition above fails from then on. No writes nothing, so the question comes back on
			// the next create.
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.dialog_default, a.getString(2), a.getString(2)))
					.setPositiveButton(R.string.cmd_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = MotSettings.getSharedPreferences().edit();
							editor.putString("pref", MotSettings.Phone.OutgoingMobileType.SIP.toString());
							editor.apply();
						}
					})
					.setNeutralButton(R.string.cmd_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setNegativeButton(R.string.dontask, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = MotSettings.getSharedPreferences().edit();
							editor.putBoolean("nodefault", true);
							editor.apply();
						}
					})
					.show();
			// The themed strings were already read into the message, so the TypedArray can be
			// recycled after show().
			a.recycle();
		}

		// For these phone types the soft keyboard is kept hidden.
		int phoneType = GlobalParam.getPhoneType();
		if (phoneType == 319
				|| phoneType == 2001) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * Maps each dial button's view id to the character it types. It is used both to attach the
	 * listeners and to look up the character on a click.
	 */
	private static final HashMap<Integer, Character> DIALPAD_MAP = new HashMap<Integer, Character>();
	static {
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

	@Override
	public int getKeyNo(String number) {
		//KEY_COUNT=0の場合のエラー対策
		if (parkKeyTable == null)
			return 0;

		// Returns the number of the park key matching the given number. getKeyNo answers 0 when
		// the layout has no park table.
		return parkKeyTable.getKeyNo(number);
	}

	/**
	 * Fills the account rows, but only when the layout has the first row. If the primary name is
	 * empty, the secondary is shown in row one and row two is hidden. With both names and a
	 * redundant PBX, row one shows the secondary only while it is registered locally or globally,
	 * and otherwise the primary. Without a redundant PBX, both rows are shown. An empty final name
	 * becomes "unknown" with the ERROR status.
	 */
	@Override
	public void setAccount() {
		if(mTvAcc1Text != null) {
			String account1 = MotSettings.getPrimaryAccountName();
			String account2 = MotSettings.getSecondaryAccountName();
			NotificationHandler.RegisterStatus regStat1 = NotificationHandler.getPrimaryRegisterStatus();
			NotificationHandler.RegisterStatus regStat2 = NotificationHandler.getSecondaryRegisterStatus();
			if (TextUtils.isEmpty(account1)) {
				mLlAcc2Field.setVisibility(View.GONE);
				account1 = account2;
				regStat1 = regStat2;
			} else if (TextUtils.isEmpty(account2)) {
				mLlAcc2Field.setVisibility(View.GONE);
			} else {
				if (MotSettings.Phone.useRedundantPbx()) {
					if (regStat2 == NotificationHandler.RegisterStatus.REG_LOCAL
							|| regStat2 == NotificationHandler.RegisterStatus.REG_GLOBAL) {
						account1 = account2;
						regStat1 = regStat2;
					}
					mLlAcc2Field.setVisibility(View.GONE);
				} else {
					mTvAcc2Text.setText(account2);
					setRegStatIcon(mIvAcc2Icon, regStat2);
					mLlAcc2Field.setVisibility(View.VISIBLE);
				}
			}

			if (TextUtils.isEmpty(account1)) {
				account1 = getString(R.string.unknown);
				regStat1 = NotificationHandler.RegisterStatus.ERROR;
			}
			mTvAcc1Text.setText(account1);
			setRegStatIcon(mIvAcc1Icon, regStat1);
		}
	}

	/**
	 * A null status leaves the icon as it was. Otherwise the status icon is tinted with the status
	 * colour.
	 */
	private void setRegStatIcon(ImageView iv, NotificationHandler.RegisterStatus regStat) {
		if(regStat != null) {
			Drawable drawable = getDrawable(regStat.getIconId());
			drawable.setTint(regStat.getColor());
			iv.setImageDrawable(drawable);
		}
	}

	/**
	 * Stores the new intent, so that checkIntent in the following onResume reads it instead of the
	 * one that started the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * The bottom menu is hidden in smart-menu-home mode and otherwise shows the phone tab. The
	 * rest of the refresh runs only when the call agent is idle and no in-call screen listener is
	 * set. In any other case, the user is sent back to the in-call screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (GlobalParam.useSmartMenuHome()) {
			mBottomMenu.setVisibility(View.GONE);
		} else {
			mBottomMenu.setVisibility(View.VISIBLE);
			mBottomMenu.show(FunctionMenu.PHONE);
			mBottomMenu.setUnReadCnt();
		}

		if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE) && Receiver.listener_incall == null) {
			NotificationHandler
					.updateCallProgressNotification(CallConnectionManager.getMotCallUa());

			//このタイミングでも、再登録処理を行う
			SipdroidEngine engine = Receiver.engine();
			// Registration is retried here as well, whenever the account is not registered.
			if (!engine.isMotCallAccountRegistered()) {
				engine.register();
			}

			setAccount();

			// On this phone type a held wake lock is released. Other devices clear the
			// turn-screen-on and keep-screen-on window flags instead.
			if (GlobalParam.isPhoneType(1607)) {
				if (wl != null && wl.isHeld()) {
					wl.release();
				}

			}
			else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}


			if (parkKeyTable != null) {
				parkKeyTable.parkKeyLockOff();
			}
			// Devices without a touch screen get the focus on the call button, so a hardware key
			// can select it.
			if (!DranoRelApp.hasTouchScreenFeature()) {

				callButton.requestFocus();
			}

			checkIntent();
		} else {
			Receiver.moveToMotInCallScreen();
		}
	}

	/**
	 * Handles an intent that uses the app's call scheme. The URI host is taken as the callee and
	 * confirmed with the user first.
	 */
	private void checkIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			String scheme = intent.getScheme();
			if (ExtAppUtils.Call.SCHEME_MOTCALL.equals(scheme)) {
				Uri data = intent.getData();
				if (data != null) {
					String callee = data.getHost();
					if (!TextUtils.isEmpty(callee)) {
						confirmCall(callee);
					}
				}
				// Replaces the handled intent with an empty one, so the same request is not
				// confirmed again on the next resume.
				setIntent(new Intent());
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Mirrors the release done in onResume, so the screen is not kept on while the activity is
		// paused.
		if (GlobalParam.isPhoneType(1607)) {
			if (wl != null && wl.isHeld()) {
				wl.release();
			}

		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Drops the dialog reference so that onStart begins with an empty slot.
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
			mDialog = null;
		}
	}

	/**
	 * Shows the callee as the message. Yes places the call, and No only closes the dialog.
	 */
	private void confirmCall(final String callee) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
		mDialog = new AlertDialog.Builder(this)
				.setMessage(callee)
				.setPositiveButton(R.string.cmd_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						call(callee);
					}
				})
				.setNegativeButton(R.string.cmd_no, null)
				.show();
	}

	private void call(String callee) {
		// motCall returns a pair. When its first value is false and it supplies a dialog, that
		// dialog takes over the shared slot. Otherwise nothing more happens here.
		Pair<Boolean, AlertDialog> ret = CallUtils.motCall(MotMansionEntranceActivity.this, callee, sip_uri_box);
		if (!ret.first && ret.second != null) {
			if(mDialog != null && mDialog.isShowing()) {
				mDialog.cancel();
			}
			mDialog = ret.second;
			mDialog.show();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The Back key is checked in order: an ignored long press, then closing an open park
		// table, then acting as backspace on devices without a touch screen while the field has
		// text. Only after these does the default handling run.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(GlobalParam.isIgnoreBackKeyLongPressEvent(event)) {
				return true;
			}
			if (parkKeyTable != null && parkKeyTable.isShown()) {
				parkKeyTable.close();
				return true;
			}

			if(!TextUtils.isEmpty(sip_uri_box.getText().toString()) && !DranoRelApp.hasTouchScreenFeature()) {
				backButton.performClick();
				return true;
			}

			return super.onKeyUp(keyCode, event);

		default:
			break;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The hardware call key dials the current text, after moving the focus to the call button.
		case KeyEvent.KEYCODE_CALL:
			callButton.requestFocus();
			call(sip_uri_box.getEditableText().toString());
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
			// On devices without a touch screen, digit keys drive the park table while it is shown
			// instead of typing.
			if (!DranoRelApp.hasTouchScreenFeature()) {
				if (parkKeyTable != null && parkKeyTable.isShown()) {
					// 1～9は0～8、*は9、0は10、#は11のボタンに対応
					int which = keyCode - KeyEvent.KEYCODE_1;
					if(keyCode == KeyEvent.KEYCODE_STAR)
						which = 9;
					else if(keyCode == KeyEvent.KEYCODE_0)
						which = 10;
					else if(keyCode == KeyEvent.KEYCODE_POUND)
						which = 11;
					parkKeyTable.pushButton(which);
					return true;
				}
			}
			// Appends the character the key event produces.
			appendDigit(event.getNumber());
			return true;
		default:
			return super.onKeyDown(keyCode, event);

		}
	}

	/**
	 * Posted to mHandler so that the text is set on the main thread.
	 */
	@Override
	public void setTargetNumber(String targetNumber) {
		Message mes = mHandler.obtainMessage(MSG_SET_TARGETNUM, targetNumber);
		mHandler.sendMessage(mes);
	}

	/**
	 * These codes are read only by mHandler. MSG_SHOW_ANNOUNCE_DIALOG goes through
	 * sendFragmentHandlerMessage instead.
	 */
	private static final int MSG_PARK = 1;
	private static final int MSG_SHOW_DIALOG = 2;
	private static final int MSG_LOCKOFF = 3;
	private static final int MSG_SET_TARGETNUM = 5;

	@Override
	public void setPark(String cid, int active) {
		// Maps the caller id to a park key number, which is 0 when there is no table, and then
		// posts the update.
		int key = getKeyNo(cid);
		setPark(key, active);
	}

	@Override
	public void setPark(int key, int active) {
		Message mes = mHandler.obtainMessage(MSG_PARK, key, active);
		mHandler.sendMessage(mes);
	}

	/**
	 * Updates one key and then decides the toggle button's slide. It expects the button and both
	 * animations that onCreate sets up together with the table.
	 */
	private void setParkStatus(int key, int active) {
		if (parkKeyTable == null)
			return;

		parkKeyTable.setParkStatus(key,  active);

		Animation anim = showParkTblBtn.getAnimation();
		// While any key is held, the button slides in unless it is already showing and not in the
		// middle of sliding out. Comparing against the current animation catches a button that is
		// visible but still running its out animation.
		if (parkKeyTable.isHeld()) {
			if (!showParkTblBtn.isShown() || mParkBtnOutAnimation.equals(anim)) {
				if (anim != null) {
					anim.reset();
				}
				showParkTblBtn.setVisibility(View.VISIBLE);
				showParkTblBtn.startAnimation(mParkBtnInAnimation);
			}
		} else {
			// When no key is held, the button slides out if it is visible or still sliding in. The
			// table is then closed.
			if (showParkTblBtn.isShown() || mParkBtnInAnimation.equals(anim)) {

				if (anim != null) {
					anim.reset();
				}
				showParkTblBtn.startAnimation(mParkBtnOutAnimation);
			}
			parkKeyTable.close();
		}
	}

	private static final int MSG_ALL_CLEAER = 4;

	@Override
	public void lineKeysOff() {
		Message mes = mHandler.obtainMessage(MSG_ALL_CLEAER);
		mHandler.sendMessage(mes);
	}

	@Override
	public void onHangup() {
		DranoRelApp.onHangup();
	}

	@Override
	public void showDialog(Dialog dialog) {
		Message mes = mHandler.obtainMessage(MSG_SHOW_DIALOG, dialog);
		mHandler.sendMessage(mes);
	}

	/**
	 * A lock-off message is posted only when GlobalParam.KEY_COUNT is above zero.
	 */
	@Override
	public void lockOff() {
		if (GlobalParam.KEY_COUNT > 0) {
			Message mes = mHandler.obtainMessage(MSG_LOCKOFF);
			mHandler.sendMessage(mes);
		}
	}



	/**
	 * Created while the activity is constructed, so messages are handled on the main thread. The
	 * cases check parkKeyTable or sip_uri_box for null before using them.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PARK:
				if (parkKeyTable != null) {
					setParkStatus(msg.arg1, msg.arg2);
				}
				break;
			case MSG_SHOW_DIALOG:
				if(mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				// The new dialog replaces the shared slot after the one on screen is dismissed.
				mDialog = (Dialog)msg.obj;
				mDialog.show();
				break;
			case MSG_LOCKOFF:
				if (parkKeyTable != null) {
					parkKeyTable.parkKeyLockOff();
				}
				break;
			case MSG_ALL_CLEAER:
				setAllKeysIdle();
				break;
			case MSG_SET_TARGETNUM:
				if (sip_uri_box != null) {
					sip_uri_box.setText((String)msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};

	private void setAllKeysIdle() {
		if (parkKeyTable != null) {
			parkKeyTable.setAllKeysIdle();
		}
	}

	/**
	 * Asks about the chat tab only when the chat or cloud chat function is enabled. The dialog
	 * cannot be cancelled, so one of the two answers is always taken. The chat name for the
	 * messages comes from a theme attribute.
	 */
	private void createCheckChatTabDialog() {
		if ((PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT)) ||
			(PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT))) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final TypedArray a = obtainStyledAttributes(null, R.styleable.CustomTheme);
			final String chatName = a.getString(126);
			a.recycle();
			builder.setMessage(getString(R.string.create_chattab_dialog_msg))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setShowDorleRiaTab(true, getString(R.string.create_chattab_on_msg, chatName));
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setShowDorleRiaTab(false, getString(R.string.create_chattab_off_msg, chatName));
						}
					})
					.setCancelable(false).show();
		}
	}

	private void setShowDorleRiaTab(boolean showFlg, String msg) {
		// Turning the tab on before chat is activated opens the chat server settings dialog
		// instead of storing the flag. In every other case the flag is stored, a toast is shown
		// and the bottom menu is refreshed.
		if (showFlg && !MotSettings.MotCha.hasActiveted()) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = new ChatServerSettingsDialog(MotMansionEntranceActivity.this).show();
		} else {
			MotSettings.SelectApp.setShowFunctionTabFlg(FunctionMenu.CHAT, showFlg);
			DranoRelApp.showCustomToast(msg,  Toast.LENGTH_SHORT);
			onChatServerSettingsDone();
		}
	}

	@Override
	public void onUnreadCountChanged(final int cnt) {
		// Ignored while the bottom menu is hidden. A negative count asks the menu to reload it,
		// and any other value is shown as it is.
		if (mBottomMenu.isShown()) {
			if (cnt < 0) {
				mBottomMenu.setUnReadCnt();
			} else {
				mBottomMenu.setUnReadCnt(cnt);
			}
		}
	}

	@Override
	public void onNetworkConnected() {
		mBottomMenu.setUnReadCnt();
	}

	@Override
	public void onNetworkDisconnected() {
	}

	@Override
	public void onAnnounceChecked(boolean result) {
		// Ignored once the activity is finishing. The header icon and popup are handled only
		// outside smart-menu-home mode.
		if (this.isFinishing()) {
			return;
		}
		if (!GlobalParam.useSmartMenuHome()) {
			if (result) {
				if (mTitleHeader != null) {
					mTitleHeader.setLeftMenuIcon(R.drawable.icon_announce_new);
				}
				if (MotSettings.AnnounceInfo.isShowPopup()) {
					sendFragmentHandlerMessage(MSG_SHOW_ANNOUNCE_DIALOG);
				}
			} else if (mTitleHeader != null) {
				mTitleHeader.setLeftMenuIcon(R.drawable.icon_announce);
			}
		}
	}

	@Override
	public void onRegisterStateChanged() {
		setCallBtnEnabled();
	}

	private void setCallBtnEnabled() {
		if (callButton != null) {
			callButton.setEnabled(Receiver.isMotCallAccountRegistered());
		}
	}

	@Override
	public void onHandleFragmentMessageReceived(Message msg) {
		switch (msg.what) {
		case MSG_SHOW_ANNOUNCE_DIALOG :
			// Checks again whether the popup is allowed, because the setting may have changed
			// since the message was posted.
			if (MotSettings.AnnounceInfo.isShowPopup()) {
				ShowNewAnnounceDialog.newInstance().show(getSupportFragmentManager());
			}
			break;
		}

	}

	@Override
	public void onChatServerSettingsDone() {
		// Both the done and the cancel paths show the phone tab again, but only while the bottom
		// menu is visible.
		if (mBottomMenu != null && mBottomMenu.isShown()) {
			mBottomMenu.show(FunctionMenu.PHONE);
		}
	}

	@Override
	public void onChatServerSettingsCanceled() {
		if (mBottomMenu != null && mBottomMenu.isShown()) {
			mBottomMenu.show(FunctionMenu.PHONE);
		}
	}

	private void createToolbarMenu() {
	}

}
