/*
 * Shows the call log as four tabbed lists (incoming, outgoing, missed, all) and lets the user
 * delete single entries, all logs of one number, or a whole tab. A background loader reads every
 * row of the app's IP call-log provider, newest first, wraps each row in HistoryData with contact
 * names filled in, and refills the shared logList. onLoadFinished then has each CallHistoryList,
 * built over that same list, redraw itself, and it updates the title count. Deletes run through a
 * second loader whose arguments come from deleteLog, and a finished delete starts a fresh load.
 * The extension-only filter and the selected tab are stored in MotSettings and read back when the
 * fragment is created or resumed.
 */
package jp.alrinor.callhistory;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.alrinor.MotTaskLoader;
import jp.alrinor.PhoneUtils;
import jp.alrinor.Utility;
import jp.alrinor.data.HistoryData;
import jp.alrinor.data.HistoryData.CallType;
import jp.alrinor.data.HistoryData.PhoneContactData;
import jp.alrinor.listener.ContactDataChangedListener;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.ui.AlertDialogFragment;
import jp.alrinor.ui.TabFragment;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.R;
import jp.dranorel.interpret.InterpretationActivity;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.PopMenuWindow.PopMenuListener;
import jp.dranorel.sipua.ui.TitleHeaderView;

public class CallHistoryFragment extends TabFragment
		implements LoaderCallbacks<Object>, AlertDialogFragment.Callbacks, ContactDataChangedListener {
	private static final String TAG = "CallHistoryFragment";
	static final String ARG_DATA = "data";
	static final float TEXTSIZE_DISPLAYNAME;
	static final float TEXTSIZE_PHONENUM;
	static final float TEXTSIZE_DATE;
	static final float TEXTSIZE_DURATION;
	/**
	 * Loader ids: 0 reads the logs and 2 runs deletes. Restarting an id replaces whatever that id
	 * was doing.
	 */
	private static final int LOADER_ID_DELETELOGS = 2;
	private static final int LOADER_ID_LOADLOGS = 0;
	private static final String ARG_DELALL = "delAll";
	private static final String DIALOG_CLEARLOG = "clearLog";
	public static final String DIALOG_DELETE_LOG = "deleteLog";
	public static final String ARG_LOGLIST = "loglist";
	public static final String ARG_TABTYPE = "type";
	public static final int RESOURCE_ICON_INCALL;
	public static final int RESOURCE_ICON_OUTCALL;
	public static final int RESOURCE_ICON_ABSENCE;
	public static final int RESOURCE_ICON_REJECT;
	public static final int COLOR_FG_HISTORY_INCALL;
	public static final int COLOR_FG_HISTORY_OUTCALL;
	public static final int COLOR_FG_HISTORY_ABSENCE;
	static final int COLOR_FG_HISTORY_DURATION;
	/**
	 * Call type per tab, assigned in the last static block as 1, 2, 3 and 0. The first three equal
	 * the CallLog.Calls incoming, outgoing and missed type codes, and 0 marks the all tab. Class
	 * initialization assigns it before any instance field such as childViews reads its length.
	 */
	public static final int[] callTypes;
	/**
	 * Tab titles in the same order as callTypes, so TAB_IDX_SELECTED picks both the title and the
	 * call type of the current tab.
	 */
	private final int[] pageTitleId = { R.string.tab_history_in, R.string.tab_history_out, R.string.tab_history_absence, R.string.tab_history_all };
	/** リスト表示用Viewオブジェクト */
	private final CallHistoryList[] childViews = new CallHistoryList[callTypes.length];
	/** 着信履歴一覧 */
	private final ArrayList<HistoryData> logList = new ArrayList<HistoryData>();
	/**
	 * Cache from raw number to the contact found by the shared-contact lookup. A key mapped to
	 * null records a number already looked up with no match, so containsKey, not get, decides
	 * whether to query again. It is cleared at the start of each load and on detach.
	 */
	private final HashMap<String, PhoneContactData> contactList = new HashMap<String, PhoneContactData>();
	/** 内線番号つき着信履歴のみを表示/一覧 */
	private boolean SHOW_WITH_EXTNUM; /* false: 全部 true: 内線つきのみ */
	private TitleHeaderView mTitleHeader;
	private TextView mTitleView;

	/**
	 * Returns the field itself, which the loader thread clears and refills while holding the
	 * list's lock.
	 */
	public ArrayList<HistoryData> getLogList() {
		return logList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = getActivity().getLayoutInflater().inflate(R.layout.fragment_callhistory, null);
		setHasOptionsMenu(true);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mTitleHeader = (TitleHeaderView)this.root.findViewById(jp.dranorel.R.id.header);
		if (mTitleHeader != null) {
			// The prepare callback labels the display-mode item with the opposite of the current
			// filter: while only extension logs are shown it offers to show all.
			mTitleHeader.createPopupMenu(this.parent, R.menu.callhistory, new PopMenuListener() {
				@Override
				public void onPrepareMenu() {
					// 発着タブ選択はメニューにないので非表示
					mTitleHeader.setMenuVisible(R.id.menu_change_mode, false);
					// アクションメニュー初期化
					int titleId = (SHOW_WITH_EXTNUM) ? R.string.menu_show_all_log : R.string.menu_show_with_extnum_only;
					mTitleHeader.setMenuTitle(R.id.menu_display_mode, titleId);
				}
				@Override
				public void onMenuClicked(int menuId) {
					// Clearing asks for confirmation first. The answer comes back through
					// onDialogClicked under DIALOG_CLEARLOG, which deletes every log of the tab
					// selected at that moment.
					if (menuId == R.id.menu_clear_log) {
						AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
						builder.setTargetFragment(CallHistoryFragment.this, 0);
						builder.setTitle(R.string.menu_clear_log);
						builder.setMessage(getString(R.string.msg_clear_log, getString(pageTitleId[TAB_IDX_SELECTED])));
						builder.setPositiveText(R.string.cmd_ok);
						builder.setNegativeText(R.string.cmd_cancel);
						builder.create().show(getFragmentManager(), DIALOG_CLEARLOG);
					} else if(menuId == R.id.menu_display_mode) {
						// The new filter is saved before reloading, so a later onResume reads the
						// same value.
						SHOW_WITH_EXTNUM = !SHOW_WITH_EXTNUM;
						MotSettings.TelHistory.setShowLogWithExtnumOnly(SHOW_WITH_EXTNUM);
						// 一覧更新
						showLogsAsync();
					}
				}
			});
			mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The left header button opens the launcher screen and closes this activity.
					startActivity(DranoRelApp.createLauncherActivityIntent());
					getActivity().finish();
				}
			});
			// Titleタイトル決定
			if(PhoneUtils.isPhoneType(PhoneUtils.Type.GRANDSTREAM)){
				View field = this.root.findViewById(R.id.llTitleField);
				if (field != null)
					field.setVisibility(View.GONE);
			} else {
				switch(PackageUtils.getPackageType()){
				case MY_SEMINAR:
					break;
				default: {
						TextView tvVersion = (TextView) root.findViewById(R.id.tvVersion);
						if (tvVersion != null) {
							String version = DranoRelApp.getVersionName();
							if (tvVersion != null && !TextUtils.isEmpty(version)) {
								tvVersion.setText("Ver " + version);
							}
						}
					}
					break;
				}
			}
			// Only looked up when a header exists; otherwise it stays null and setTitle skips it.
			mTitleView = (TextView) root.findViewById(com.amalgam.R.id.title);
		}

		// 内線番号つきのみ表示/一覧設定
		SHOW_WITH_EXTNUM = MotSettings.TelHistory.isShowLogWithExtnumOnly();

		// 着信履歴リストアップ
		getLoaderManager().initLoader(LOADER_ID_LOADLOGS, null, this);

		// 着信の選択タブ
		TAB_IDX_SELECTED = MotSettings.TelHistory.getHistoryFirstTabIndex();

		// 項目数分ループ
		for (int idx = 0; idx < childViews.length; idx++) {
			// Every list gets the same logList instance, so one load refills all tabs and each
			// list filters by its own call type.
			childViews[idx] = new CallHistoryList(this, callTypes[idx], logList);
		}
		initScreen(TAB_IDX_SELECTED, pageTitleId, childViews);
	}

	/**
	 * タイトル文字列設定
	 */
	private void setTitle() {
		String title = getTitle();
		parent.setTitle(title);
		if (mTitleView != null)
			mTitleView.setText(title);
	}

	@Override
	protected void setViewPage(int tabidx) {
		// Saving the index here makes the tab last shown the one reopened next time, since
		// onActivityCreated reads it back.
		super.setViewPage(tabidx);
		MotSettings.TelHistory.setHistoryFirstTabIndex(TAB_IDX_SELECTED);
		setTitle();

		// For the missed tab (Calls.MISSED_TYPE) or the all tab (0), every missed-call row is set
		// to NEW = 0 and the missed-call notification is removed. Viewing either tab therefore
		// counts as having seen the missed calls.
		int type = callTypes[tabidx];
		// 不在着信タブまたは全件タブ
		if (type == Calls.MISSED_TYPE || type == 0) {
			// 未確認着信の既読処理
			ContentValues values = new ContentValues();
			values.put(Calls.NEW, 0);	// 既読にする
			String where = Calls.TYPE + "=?";
			String[] args = { String.valueOf(Calls.MISSED_TYPE) };
			getActivity().getContentResolver().update(
					MotProvider.CONTENT_URI_IPCALL_LOG, values, where, args);
			// かかってきた電話をステータスバーから消す
			NotificationHandler.cancelMissedCall();
		}
	}

	@Override
	public String getTitle() {
		// Joins the tab's base title and the selected list's item count through a format string.
		return getString(R.string.title_with_list_count, super.getTitle(), childViews[TAB_IDX_SELECTED].getListCount());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * initLoader reuses a loader still alive under the same id, so right after onActivityCreated
	 * it starts no second load. After onStop has destroyed the loader, a new load runs.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 内線番号つきのみ表示/一覧設定
		SHOW_WITH_EXTNUM = MotSettings.TelHistory.isShowLogWithExtnumOnly();
		// 着信履歴リストアップ
		getLoaderManager().initLoader(LOADER_ID_LOADLOGS, null, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes any progress dialog and destroys both loaders, which stops a running load or
		// delete.
		closeProgressDialog();
		// 読み込み中止
		getLoaderManager().destroyLoader(LOADER_ID_LOADLOGS);
		getLoaderManager().destroyLoader(LOADER_ID_DELETELOGS);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		contactList.clear();
	}

	protected void deleteLog(HistoryData data, boolean deleteAll) {
		// Uses the current tab's call type. With deleteAll false and an entry given, only rows
		// matching that entry's date, type and number are removed.
		deleteLog(callTypes[TAB_IDX_SELECTED], data, deleteAll);
	}

	private void deleteLog(int type, HistoryData data, boolean deleteAll){
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_TABTYPE, type);
		bundle.putSerializable(ARG_DATA, data);	// dataがnullの場合、全部削除
		bundle.putBoolean(ARG_DELALL, deleteAll);
		// restartLoader drops any earlier delete loader, so the new arguments take effect.
		getLoaderManager().restartLoader(LOADER_ID_DELETELOGS, bundle, this);
	}

	private void showLogsAsync() {
		// restartLoader rather than initLoader forces a reload even while a load loader exists.
		getLoaderManager().restartLoader(LOADER_ID_LOADLOGS, null, this);
	}

	@Override
	public void onDialogClicked(String tag, Bundle arguments, int which, boolean stateIsChecked) {
		// The do-while(false) acts as a block that each tag branch leaves with break.
		do {
			if (DIALOG_CLEARLOG.equals(tag)) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					// [OK]押下時
					deleteLog(callTypes[TAB_IDX_SELECTED], null, true);
				}
				break;
			}
			if (DIALOG_DELETE_LOG.equals(tag)) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					HistoryData data = (HistoryData) arguments.getSerializable(ARG_DATA);
					// The dialog's checkbox chooses between removing just this entry and removing
					// every log of its number on the current tab.
					deleteLog(data, arguments.getBoolean("checkbox_value"));
				}
				break;
			}
		} while (false);
	}

	@Override
	public void onDialogCancelled(String tag, Bundle arguments) {
	}

	@Override
	public void onDataChanged(boolean dataChanged, String source) {
		// Any contact change reloads, because the names shown come from lookups done during the
		// load.
		showLogsAsync();
	}

	/**
	 * Loaderリセット
	 */
	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	/**
	 * Loader生成
	 */
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case LOADER_ID_LOADLOGS: {
			// This progress dialog is closed in onLoadFinished or onStop.
			showProgressDialog();
			try {
				return (Loader<Object>) (Loader) new MotTaskLoader<Cursor>(this.parent) {
					@Override
					public Cursor loadInBackground() { return loadLogs(this); }
				};
			} catch (Exception e) {
				// On failure the case falls through to the final return null.
				Log.e(TAG, "loader[LOADLOGS]: " + e);
			}
			break;
		}
		case LOADER_ID_DELETELOGS: {
			return (Loader<Object>) (Loader) new MotTaskLoader<Integer>(this.parent) {
				@Override
				public Integer loadInBackground() {
					int ret=0;
					int type = args.getInt(ARG_TABTYPE);
					HistoryData data = (HistoryData)args.getSerializable(ARG_DATA);
					// Bulk path, taken when no entry is given or deleteAll is set. Example: if
					// getCallTypesOnTab gave 1 and 3, the clause becomes "type in (?,?)" with args
					// "1" and "3" once the trailing comma is cut.
					if ( (data == null) || args.getBoolean(ARG_DELALL) ) {
						StringBuilder where = new StringBuilder();
						List<String> sqlArgs = new ArrayList<String>();
						where.append("type in (");
						for (Integer callType : CallType.getCallTypesOnTab(type)) {
							where.append("?,");
							sqlArgs.add(String.valueOf(callType.intValue()));
						}
						where.setLength(where.length() - 1);	// 最後の,削除
						where.append(")");
						// A given entry's number narrows the bulk delete. Continuing the example
						// with number N, the clause becomes "type in (?,?) AND number in (?)".
						if (data != null && data.phoneNum != null) {
							if (where.length() > 0) {
								where.append(" AND ");
							}
							where.append("number in (");
							where.append("?");
							sqlArgs.add(data.phoneNum);

							// 先頭プレフィクスが付加された番号も削除対象にする
							if (Utility.isPhoneNumber(data.phoneNum) && data.phoneNum.length()>=9 && TextUtils.isEmpty(InterpretationActivity.getInterpretLanguage(data.phoneNum)) ) {
								// プレフィックス追加
								String[] prefixlist = CallHistoryFragment.this.getResources().getStringArray(
										jp.dranorel.R.array.dialog_call_select_prefix_values);
								// Each non-empty prefix P from the resource array adds ",?" and
								// the arg P+N, so rows stored with a dialled prefix are deleted
								// too. This only happens for phone-like numbers of at least 9
								// characters with no interpretation language.
								for(int i=0;i<prefixlist.length;i++){
									String prefix = prefixlist[i];
									if(prefix.length()>0) {
										where.append(",?");
										sqlArgs.add(prefix + data.phoneNum);
									}
								}
							}
							where.append(")");
						}
						// Returns the count of deleted rows, which onLoadFinished turns into a
						// toast.
						ret = MotDBUtils.deleteCallLogs((where.length() > 0) ? where.toString() : null, (sqlArgs.size() > 0) ? sqlArgs.toArray(new String[0]) : null);
					} else {
						// 指定アイテム削除
						String where = Calls.DATE + "=? AND " + Calls.TYPE + "=? AND " + Calls.NUMBER + "=?";
						// Matches rows by date, type code and number, so rows sharing all three
						// are removed together.
						String[] args = { String.valueOf(data.startTimeL), String.valueOf(data.callType.getValue()), data.phoneNum };
						ret = MotDBUtils.deleteCallLogs(where, args);
					}
					return ret;
				}
			};
		}
		}
		// Unknown ids and a failed load-loader creation both return null.
		return null;
	}

	/**
	 * Load完了
	 */
	@Override
	public void onLoadFinished(Loader<Object> loader, Object result) {
		// The cursor can be closed at once because loadLogs has already copied its rows into
		// HistoryData objects in logList.
		closeProgressDialog();
		if (result instanceof Cursor)
			((Cursor)result).close();
		switch (loader.getId()) {
		case LOADER_ID_LOADLOGS:
			// 一覧表示更新
			for (int i = 0; i < childViews.length; i++) {
				childViews[i].showHistoryList(logList);
			}
			break;
		case LOADER_ID_DELETELOGS:
			if (result instanceof Integer) {
				int ret = (Integer) result;
				// A count of zero is reported with the failure toast.
				if (ret > 0) {
					Toast.makeText(parent, R.string.msg_delete_done, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(parent, getString(R.string.msg_failed_to_operate_history, getString(R.string.cmd_delete)), Toast.LENGTH_LONG).show();
				}
				// ローダ解放
				getLoaderManager().destroyLoader(LOADER_ID_DELETELOGS);
				// 着信履歴リストアップ
				showLogsAsync();
			}
			break;
		}
		setTitle();
	}

	/**
	 * Runs on the loader's thread. It queries all rows, newest date first, and while locking
	 * logList clears the list and the contact cache before refilling them.
	 */
	private Cursor loadLogs(MotTaskLoader<?> loader) {
		Uri CALLS_URI = MotProvider.CONTENT_URI_IPCALL_LOG;
		Cursor cursor = parent.getContentResolver().query(CALLS_URI,
				null, null, null, Calls.DATE + " DESC");

		synchronized (logList) {
			// 初期化
			logList.clear();
			contactList.clear();

			// 着信情報取得
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// 読み込み中止要求
						if (loader != null && loader.isCanceled()) {
							// Returning on cancel leaves logList holding only the rows read so
							// far.
							return cursor;
						}

						HistoryData data = withContact(new HistoryData(parent, cursor, true));
						logList.add(data);
					} while (cursor.moveToNext());
				}
			}
		}
		return cursor;
	}

	/**
	 * 着信履歴設定・取得処理
	 *
	 * @param data 履歴データ
	 * @return 連絡先情報を設定した履歴データ
	 */
	private HistoryData withContact(HistoryData data) {
		// Fills in names for one entry. The caller's name comes from the stored name, a service
		// name or a contact; arrival and answerer numbers get display strings; every contact
		// lookup goes through contactList.
		String displayName = null;
		StringBuilder phoneLabel = null;

		// Entries that are not updatable keep their stored name.
		if (!data.isUpdatable()) {
			displayName = data.dispName;
		} else {
			do {
				// システム連絡先情報取得
				String number = Utility.getRawNumber(data.phoneNum);
				// A service display name wins and ends the lookup, so such an entry gets no label,
				// photo or thumbnail.
				displayName = PhoneLookupUtils.getServiceDisplayName(number);
				if (!TextUtils.isEmpty(displayName)) {
					// 内線番号取引先名->内線番号表示として先頭の表示名を
					LogUtils.put("CONTACT", "---------- getServiceName: " + displayName);
					break;
				}
				PhoneContactData match = null;
				// A number that misses the cache and does not look like a phone number is neither
				// queried nor cached.
				if (contactList.containsKey(number)) {
					match = contactList.get(number);
				} else if (Utility.isPhoneNumber(data.phoneNum)) {
					// 共通連絡先へ問い合わせ
					Cursor cc = Utility.sharedContactLookUp(number);
					if (cc != null) {
						if (cc.moveToFirst()) {
							match = new PhoneContactData(cc);
						}
						cc.close();
					}
					contactList.put(number, match/* null:未登録連絡先 */);
				}
				LogUtils.put("CONTACT", "---------- getContact[" + number + "]: " + match);
				if (match != null) {
					displayName = match.dispName;
					phoneLabel = (match.phoneLabel != null) ? new StringBuilder(match.phoneLabel.toString()) : new StringBuilder();
					data.photoId = match.photoId;
					data.thumbnailUri = match.thumbnailUri;
				}
			} while (false);
		}

		// Shown as "Name(number)" when a contact with a name is found, for example
		// "Reception(201)", and otherwise as the bare number. Unlike the caller lookup, it queries
		// without a phone-number check.
		if (!TextUtils.isEmpty(data.arrivalNum)) {
			String number = Utility.getRawNumber(data.arrivalNum);
			PhoneContactData match = null;
			if (contactList.containsKey(number)) {
				match = contactList.get(number);
			} else {
				// 共通連絡先へ問い合わせ
				Cursor cc = Utility.sharedContactLookUp(number);
				if (cc != null) {
					if (cc.moveToFirst()) {
						match = new PhoneContactData(cc);
					}
					cc.close();
				}
				contactList.put(number, match/* null:未登録連絡先 */);
			}
			if (match != null && !TextUtils.isEmpty(match.dispName)) {
				data.arrivalDisplay = new StringBuilder(match.dispName).append("(").append(data.arrivalNum).append(")").toString();
			} else {
				data.arrivalDisplay = data.arrivalNum;
			}
		}

		// Same scheme as the arrival number, sharing the same cache.
		if (!TextUtils.isEmpty(data.answererNum)) {
			String number = Utility.getRawNumber(data.answererNum);
			PhoneContactData match = null;
			if (contactList.containsKey(number)) {
				match = contactList.get(number);
			} else {
				Cursor cc = Utility.sharedContactLookUp(number);
				if (cc != null) {
					if (cc.moveToFirst()) {
						match = new PhoneContactData(cc);
					}
					cc.close();
				}
				contactList.put(number, match/* null:未登録連絡先 */);
			}
			if (match != null && !TextUtils.isEmpty(match.dispName)) {
				data.answererDisplay = new StringBuilder(match.dispName).append("(").append(data.answererNum).append(")").toString();
			} else {
				data.answererDisplay = data.answererNum;
			}
		}

		// The label stays null when no contact matched.
		data.setContactValue(displayName, (phoneLabel != null ? phoneLabel.toString() : null));
		return data;
	}

	/**
	 * テーマ属性から履歴表示の色・アイコン・文字サイズを取得
	 */
	static {
		// Theme attributes are read once, when the class loads. Colors and icon ids default to 0,
		// and text sizes default to 30 pixels when the theme lacks the attribute.
		TypedArray s = DranoRelApp.getInstance().obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);

		COLOR_FG_HISTORY_INCALL = s.getColor(322, 0);
		COLOR_FG_HISTORY_OUTCALL = s.getColor(323, 0);
		COLOR_FG_HISTORY_ABSENCE = s.getColor(302, 0);
		COLOR_FG_HISTORY_DURATION = s.getColor(311, 0);

		RESOURCE_ICON_INCALL = s.getResourceId(315, 0);
		RESOURCE_ICON_OUTCALL = s.getResourceId(316, 0);
		RESOURCE_ICON_ABSENCE = s.getResourceId(313, 0);
		RESOURCE_ICON_REJECT = s.getResourceId(317, 0);

		TEXTSIZE_DISPLAYNAME = s.getDimension(310, 30.f);
		TEXTSIZE_PHONENUM = s.getDimension(325, 30.f);
		TEXTSIZE_DATE = s.getDimension(309, 30.f);
		TEXTSIZE_DURATION = s.getDimension(312, 30.f);

		// The TypedArray is released after the last read; reading it after recycle is not allowed.
		s.recycle();
	}

	/**
	 * タブの種類に応じて表示するCallTypeの種類を変える.
	 */
	static {
		// 各タブ(着信/発信/不在/全部)の通話種別
		callTypes = new int[] { 1, 2, 3, 0 };
	}
}
