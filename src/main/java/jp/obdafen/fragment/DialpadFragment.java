/*
 * Runs a dial pad screen with a number field, twelve keypad buttons, hardware keys, a delete key
 * and a call button, plus a header with the registration state of up to two accounts. Keypad and
 * key input go through appendDigit, which inserts at the cursor. Every dialing path ends in
 * call(String), which passes the number to CallUtils.motCall and shows any dialog it returns.
 * mDialog holds the dialog currently shown, so a new one cancels the old one and onStop cancels
 * it. The package type decides which tabs and header menu appear, and onRegisterStateChanged
 * refreshes the account header and the call button.
 */
package jp.obdafen.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import jp.brariro.utils.LanguageUtils;
import jp.alrinor.ui.BaseFragment;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.management.NotificationHandler.RegisterStatus;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.PopMenuWindow;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.TabMenu;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * ダイヤル画面用のFragment
 */
public class DialpadFragment extends BaseFragment implements
		LocalBroadcastReceiver.RegisterStateChangeListener {

	/**
	 * Maps each keypad button view id to the character it inserts. The click listener ignores any
	 * id that is not in this map.
	 */
	private final static HashMap<Integer, Character> DIALPAD_MAP = new HashMap<>();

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

	private TitleHeaderView mTitleHeader;
	private TabMenu mTabPhone;
	private TabMenu mTabContact;
	private TabMenu mTabTelHistory;
	private TabMenu mTabSettings;
	private EditText mEtCallTo;
	private ImageView mBtnDelete;
	private Button mBtnCall;
	private TextView mTvAcc1Text;
	private TextView mTvAcc2Text;
	private ImageView mIvAcc1Icon;
	private ImageView mIvAcc2Icon;
	private View mLlAcc2Field;

	/**
	 * Twelve slots: indices 0 to 9 hold the digit buttons, 10 the asterisk and 11 the sharp
	 * button, filled by a resource-name lookup in onCreateView.
	 */
	private View[] mTenkeyButtons = new View[12];

	private Dialog mDialog = null;

	public static Fragment newInstance() {
		return new DialpadFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater
				.inflate(R.layout.fragment_dialpad, container, false);

		mTitleHeader = (TitleHeaderView) v.findViewById(R.id.header);
		mTvAcc1Text = (TextView) v.findViewById(R.id.tvAcc1Text);
		mTvAcc2Text = (TextView) v.findViewById(R.id.tvAcc2Text);
		mIvAcc1Icon = (ImageView) v.findViewById(R.id.ivAcc1Icon);
		mIvAcc2Icon = (ImageView) v.findViewById(R.id.ivAcc2Icon);
		mLlAcc2Field = v.findViewById(R.id.llAcc2Field);

		// Tab
		mTabPhone = (TabMenu) v.findViewById(R.id.tab_phone);
		mTabContact = (TabMenu) v.findViewById(R.id.tab_pbook);
		mTabTelHistory = (TabMenu) v.findViewById(R.id.tab_telhistory);
		mTabSettings = (TabMenu) v.findViewById(R.id.tab_setup);

		mEtCallTo = (EditText) v.findViewById(R.id.etCallTo);
		mBtnDelete = (ImageView) v.findViewById(R.id.btnDelete);
		mBtnCall = (Button) v.findViewById(R.id.call_button);

		// テンキーボタン
		StringBuilder sb = new StringBuilder();
		// Builds each button's resource name from its index and resolves it with
		// DranoRelApp.getResourceId. For example, i=3 gives "btn_dial_3" and i=10 gives
		// "btn_dial_asterisk".
		for (int i = 0; i < mTenkeyButtons.length; i++) {
			sb.setLength(0);
			sb.append("btn_dial_");
			switch (i) {
			case 10:
				sb.append("asterisk");
				break;
			case 11:
				sb.append("sharp");
				break;
			default:
				sb.append(i);
				break;
			}
			int resId = DranoRelApp.getResourceId(sb.toString(), "id");
			mTenkeyButtons[i] = v.findViewById(resId);
		}

		if (mTitleHeader != null) {
			final Context context = this.getActivity();
			// Only BRARIRO_LITE and MY_SEMINAR change the header. Any other package type leaves it
			// as inflated, with no popup menu.
			switch (PackageUtils.getPackageType()) {
			case BRARIRO_LITE:
				mTitleHeader.setVisibility(View.GONE);
				break;
			case MY_SEMINAR:
				mTitleHeader.createPopupMenu(this.getActivity(),
						R.menu.dialpad, new PopMenuWindow.PopMenuListener() {
							@Override
							public void onPrepareMenu() {
								// The reject-call item is shown only when the reject mode is PBX.
								// The check runs each time the menu is prepared, so a settings
								// change takes effect without rebuilding the view.
								boolean visiblePbxReject = (MotSettings.Phone
										.getCallRejectMode() == MotSettings.Phone.CallRejectMode.PBX);
								mTitleHeader.setMenuVisible(
										R.id.menu_setRejectCall,
										visiblePbxReject);
							}

							@Override
							public void onMenuClicked(int menuId) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);

								if (menuId == R.id.menu_exit) {
									DranoRelApp.onHangup();
								} else if (menuId == R.id.menu_setRejectCall) {
									startActivity(DranoRelApp
											.getCallRejectSetttingsIntent());
								} else if (menuId == R.id.menu_about) {
									// The earlier dialog is dismissed before mDialog is replaced,
									// so only one dialog is tracked and shown at a time.
									if (mDialog != null) {
										mDialog.dismiss();
									}
									final TypedArray a = context
											.obtainStyledAttributes(
													GlobalParam.getThemeId(),
													jp.dranorel.sipua.R.styleable.CustomTheme);
									mDialog = builder
											.setTitle(R.string.menu_about)
											.setMessage(
													getString(
															R.string.about_app,
															a.getString(2),
															DranoRelApp
																	.getVersionName()
																	.toUpperCase()))
											.setIcon(a.getDrawable(216))
											.setCancelable(true).show();
									// The attribute array is recycled only after its string and
									// drawable have been read into the shown dialog.
									a.recycle();
								}
							}
						});
				break;
			}
		}

		// Enter on key-down calls the typed number. Key-up and all other keys return false, so the
		// field still handles them.
		mEtCallTo.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						call(mEtCallTo.getText().toString());
						return true;
					}
					break;
				}
				return false;
			}
		});

		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String numStr = mEtCallTo.getText().toString();
				// If the field has no focus, the cursor is first moved to the end, so the delete
				// key removes the last character.
				if (!mEtCallTo.hasFocus()) {
					mEtCallTo.requestFocus();
					mEtCallTo.setSelection(numStr.length());
				}

				int selStart = mEtCallTo.getSelectionStart();
				// Removes the character before the cursor. For example, "12345" with the cursor at
				// 3 becomes "1245" with the cursor at 2. Nothing happens at position 0 or on empty
				// text.
				if (!numStr.isEmpty() && selStart > 0) {
					String frontStr = numStr.substring(0, selStart - 1);
					String backStr = numStr.substring(selStart);
					mEtCallTo.setText(frontStr + backStr);
					mEtCallTo.setSelection(selStart - 1);
				}
			}
		});

		// 長押しで入力をすべて消去
		mBtnDelete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				mEtCallTo.setText("");
				return false;
			}
		});

		if ("en".equals(LanguageUtils.getLanguageCode())) {
			mBtnCall.setTextSize(17);
		}

		mBtnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call();
			}
		});

		// A long press on the call button redials the latest outgoing number, but only when the
		// call-history function is available.
		if (PackageUtils.isFunctionAvailable(PackageUtils.Function.TELHISTORY)) {
			mBtnCall.setOnLongClickListener(new View.OnLongClickListener() {
				String[] projection = { CallLog.Calls.DATE,
						CallLog.Calls.NUMBER };
				// Outgoing entries only, newest first, read from the app's own call log provider.
				String selection = CallLog.Calls.TYPE + "="
						+ CallLog.Calls.OUTGOING_TYPE;
				String[] selectionArgs = null;
				String order = CallLog.Calls.DATE + " desc";

				@Override
				public boolean onLongClick(View view) {
					Cursor cursor = getActivity().getContentResolver().query(
							MotProvider.CONTENT_URI_IPCALL_LOG, projection,
							selection, selectionArgs, order);
					if (cursor != null) {

						String str = null;
						// Walks the entries from newest to oldest, keeping only digits, +, *, #
						// and commas in each number. The first non-empty result stops the loop. If
						// none is found, str is left null or empty and no call is made below.
						if (cursor.moveToFirst()) {
							do {
								cursor.getLong(0);
								str = cursor.getString(1);
								if (str != null) {
									// 数字,+,*,#,カンマ だけ残す
									str = str.replaceAll("[^\\d\\+\\*#,]", "");
									// 最新発信番号 取得時、空文字の場合は次の番号を参照
									if(!TextUtils.isEmpty(str)) {
										break;
									}
								}
							} while (cursor.moveToNext());
						}
						cursor.close();

						if (!TextUtils.isEmpty(str)) {
							call(str);
						}
					}
					// The long press is consumed even when nothing was dialed.
					return true;
				}
			});
		}

		// テンキーのコールバック設定
		View.OnClickListener onDigitButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int buttonId = v.getId();
				if (DIALPAD_MAP.containsKey(buttonId)) {
					char c = DIALPAD_MAP.get(buttonId);
					appendDigit(c);
				}
			}
		};
		View.OnLongClickListener onDigitButtonLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int buttonId = v.getId();
				// A long press on 0 inserts '+' and a long press on asterisk inserts ','. Other
				// keys return false, so only their normal click input applies.
				if (buttonId == R.id.btn_dial_0) { // 0 + -> '+'
					appendDigit('+');
					return true;
				} else if (buttonId == R.id.btn_dial_asterisk) { // * → ','
					appendDigit(',');
					return true;
				}
				return false;
			}
		};
		// Each of the twelve layout ids has to resolve to a view, because every slot is used here
		// without a null check.
		for (View tenkey : mTenkeyButtons) {
			tenkey.setOnClickListener(onDigitButtonClickListener);
			tenkey.setOnLongClickListener(onDigitButtonLongClickListener);
		}

		// PackageType によるタブの表示切替
		switch (PackageUtils.getPackageType()) {
		case BRARIRO_LITE:
			if (mTabPhone != null) {
				mTabPhone.setVisibility(View.GONE);
			}
			if (mTabSettings != null) {
				mTabSettings.setVisibility(View.GONE);
			}
			break;

		case MY_SEMINAR:
			if (mTabPhone != null)
				mTabPhone.setVisibility(View.VISIBLE);
			if (mTabContact != null)
				mTabContact.setVisibility(View.GONE);
			if (mTabSettings != null)
				mTabSettings.setVisibility(View.GONE);
			break;
		}

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The call button is enabled only while the account is registered. It is set on start and
		// again whenever onRegisterStateChanged fires.
		setCallBtnEnabled();
	}

	@Override
	public void onResume() {
		super.onResume();

		// While a call is active or an in-call listener exists, the screen forwards to the in-call
		// screen instead of refreshing itself.
		if (CallUtils.isOnCallState() || Receiver.listener_incall != null) {
			Receiver.moveToMotInCallScreen();
		} else {
			// 通信中の通話が無い場合は通知を更新する
			NotificationHandler.updateCallProgressNotification(CallConnectionManager.getMotCallUa());

			SipdroidEngine engine = Receiver.engine();
			// Starts registration on resume if the account is not registered yet. The header shows
			// the state at this moment and is updated later through onRegisterStateChanged.
			if (!engine.isMotCallAccountRegistered()) {
				engine.register();
			}

			setAccount();

			// Without a touch screen, the call button takes focus so that hardware navigation
			// starts from it.
			if (!DranoRelApp.hasTouchScreenFeature()) {
				mBtnCall.requestFocus();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// ダイアログが表示されたままになるのを
		// 防止するため、Stopになったらキャンセルしておく
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
			mDialog = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-up is handled here. Back deletes one character on devices without a touch
		// screen while the field is non-empty. The call key places the call, and digit, star and
		// pound keys insert their character. Anything else goes to the base class.
		switch (event.getAction()) {
		case KeyEvent.ACTION_UP:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (GlobalParam.isIgnoreBackKeyLongPressEvent(event)) {
					return true;
				}
				if (!TextUtils.isEmpty(mEtCallTo.getText().toString())) {
					if (!DranoRelApp.hasTouchScreenFeature()) {
						mBtnDelete.performClick();
						return true;
					}
				}
				break;
			case KeyEvent.KEYCODE_CALL:
				call();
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
				// getNumber gives the key's character, for example '5' for KEYCODE_5 and '#' for
				// KEYCODE_POUND.
				appendDigit(event.getNumber());
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onRegisterStateChanged() {
		setAccount();
		setCallBtnEnabled();
	}

	private void setCallBtnEnabled() {
		if (mBtnCall != null) {
			mBtnCall.setEnabled(Receiver.isMotCallAccountRegistered());
		}
	}

	private void appendDigit(Character c) {
		// Inserts at the cursor rather than at the end, so a digit typed after moving the cursor
		// goes into the middle of the number.
		int selStart = mEtCallTo.getSelectionStart();
		mEtCallTo.getText().insert(selStart, c.toString());
	}

	/**
     * 上部のアカウント部分の表示をセット
     */
	private void setAccount() {
		// アカウント１（プライマリアカウント）の名前を取得
		// アカウント２（セカンダリアカウント）の名前を取得
		// 表示用
		String priAccountName = null;
		String secAccountName = null;
		// 状態用
		RegisterStatus priStat = null;
		RegisterStatus secStat = null;
		// The header is filled only when the layout has the account text view.
		if (mTvAcc1Text != null) {
			priAccountName = MotSettings.getPrimaryAccountName();
			secAccountName = MotSettings.getSecondaryAccountName();
			priStat = NotificationHandler.getPrimaryRegisterStatus();
			secStat = NotificationHandler.getSecondaryRegisterStatus();

			// Empty primary name: the secondary is shown in the single primary row. Empty
			// secondary: only the primary is shown. Redundant PBX: one row, showing the secondary
			// if it is registered locally or globally, else the primary. Otherwise both rows are
			// shown.
			if (TextUtils.isEmpty(priAccountName)) {
				mLlAcc2Field.setVisibility(View.GONE);
				priAccountName = secAccountName;
				priStat = secStat;
			} else if (TextUtils.isEmpty(secAccountName)) {
				mLlAcc2Field.setVisibility(View.GONE);
			} else if (MotSettings.Phone.useRedundantPbx()) {
				if (secStat == RegisterStatus.REG_LOCAL
						|| secStat == RegisterStatus.REG_GLOBAL) {
					// セカンダリアカウントが登録状態ならセカンダリアカウントを表示
					priAccountName = secAccountName;
					priStat = secStat;
				}
				mLlAcc2Field.setVisibility(View.GONE);
			} else {
				mTvAcc2Text.setText(secAccountName);
				setRegStatIcon(mIvAcc2Icon, secStat);
				mLlAcc2Field.setVisibility(View.VISIBLE);
			}

			// When both names are empty, the row shows the unknown string with the ERROR status
			// icon.
			if (TextUtils.isEmpty(priAccountName)) {
				priAccountName = getString(R.string.unknown);
				priStat = RegisterStatus.ERROR;
			}
			mTvAcc1Text.setText(priAccountName);
			setRegStatIcon(mIvAcc1Icon, priStat);

		}
	}

	/**
	 * A null status leaves the icon unchanged. Otherwise the status's icon drawable is tinted with
	 * its color.
	 */
	private void setRegStatIcon(ImageView icon, RegisterStatus stat) {
		if (stat != null) {
			Drawable drawable = getActivity().getDrawable(stat.getIconId());
			drawable.setTint(stat.getColor());
			icon.setImageDrawable(drawable);
		}
	}

	private void call() {
		call(mEtCallTo.getText().toString());
	}

	/**
	 * When motCall returns false with a dialog, that dialog cancels any dialog already showing,
	 * replaces mDialog and is shown. In every other case nothing more happens here.
	 */
	private void call(String numStr) {
		Pair<Boolean, AlertDialog> result = CallUtils.motCall(getActivity(), numStr,
				mEtCallTo);
		// DialogがnullでなくDialogの表示が必要のばあい
		if (!result.first && result.second != null) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.cancel();
			}
			mDialog = result.second;
			mDialog.show();
		}
	}
}
