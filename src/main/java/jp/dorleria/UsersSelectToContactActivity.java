/*
 * Lets the user pick people to add as contacts and returns their ids to the caller. Each start,
 * and each search, runs a background command through MotAsyncTask. The command fetches either
 * cloud or PBX users for the account type mAccType. It drops deleted users, users already in the
 * login user's contacts and the login user, then applies the search term. The success listener
 * hands the filtered list to mHandler, which refills the shared mUsers list that the adapter
 * displays. The right header button returns the ids checked in the adapter.
 */
package jp.dorleria;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.dorleria.adapters.UsersSelectAdapter;
import jp.dorleria.adapters.UsersSelectAdapter.ContentType;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.HookUpAlertDialog;
import jp.dorleria.dialog.PrivacyPolicyDialog;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.utils.DataUtils;
import jp.dorleria.utils.Logger;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class UsersSelectToContactActivity extends DorleriaActivity {
	private Handler mHandler;
	private static final int MSG_SHOWLIST = 1;
	private static final String TAG = "UsersSelectToContactActivity";

	private TitleHeaderView mTitleHeader;
	private EditText mEtSearchTerm;
	private View mBtnSearch;
	private ListView mLvUsers;
	private MotAsyncTask<List<User>> mTask = null;
	private UsersSelectAdapter mUserListAdapter;
	private final List<User> mUsers = new ArrayList<User>();

	private PrivacyPolicyDialog mPolicyDialog = null;

	public UsersSelectToContactActivity() {
		// Created in the constructor so it exists before any task can post MSG_SHOWLIST. The list
		// is swapped here, not in the result listener, and the adapter is then told that mUsers
		// changed.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SHOWLIST:
					// Clears first, so a message whose obj is not a List leaves an empty list on
					// screen.
					mUsers.clear();
					if (msg.obj instanceof List<?>) {
						@SuppressWarnings("unchecked")
						List<User> users = (List<User>) msg.obj;

						mUsers.addAll(users);
					}
					mUserListAdapter.notifyDataSetChanged();
					break;
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cancelled is the default result, so leaving by the left button or Back returns
		// RESULT_CANCELED. Only the right button or an empty-list close sets RESULT_OK.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.activity_users);

		mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
		mTitleHeader.setTitle(getString(R.string.menu_add_contact));
		mTitleHeader.setLeftMenuClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleHeader.setRightMenuClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> userIds = mUserListAdapter.getSelectedUserIds();
				if (userIds.size() <= 0) {
					HookUpAlertDialog dialog = new HookUpAlertDialog(UsersSelectToContactActivity.this);
					dialog.show(getString(R.string.no_user_selected_to_add_contact));
				} else {
					Intent intent = new Intent();
					// The cast requires getSelectedUserIds to return an actual ArrayList; any
					// other List type would throw ClassCastException here.
					intent.putExtra("user_ids", (ArrayList<String>) userIds);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		mEtSearchTerm = (EditText) findViewById(R.id.etSearchTerm);
		mBtnSearch = findViewById(R.id.btnSearch);
		mLvUsers = (ListView) findViewById(R.id.lvUsers);

		mLvUsers.setItemsCanFocus(true);
		mLvUsers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		mUserListAdapter = new UsersSelectAdapter(this, mUsers, ContentType.CONTACT);
		mLvUsers.setAdapter(mUserListAdapter);

		mEtSearchTerm.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, whatever its actionId, runs the same search as the button;
				// returning true consumes the action.
				mBtnSearch.performClick();
				return true;
			}
		});
		mBtnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchTerm = mEtSearchTerm.getText().toString();
				showUserList(searchTerm);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getExcludeUserIds reads "user_id" from the most recent
		// launch.
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The adapter gets the account type before the first load; the list is reloaded unfiltered
		// on every start.
		mUserListAdapter.setAccountType(mAccType);

		showUserList();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Cancels any running load so its listener cannot act on a stopped activity; a new task is
		// created on the next start.
		if (mTask != null) {
			if (!mTask.isCancelled()) {
				mTask.cancel(true);
			}
			mTask = null;
		}

		if (mPolicyDialog != null && mPolicyDialog.isShowing()) {
			mPolicyDialog.cancel();
		}

	}

	private void showUserList() {
		showUserList(null);
	}

	private void showUserList(String searchTerm) {
		switch (mAccType) {
		// Account type 1 loads cloud users. Other types load PBX users only when the account is
		// linked with a PBX; otherwise nothing is fetched and the list stays as it was.
		case 1:
			getCloudUsersAsync(searchTerm);
			break;

		default:
			if (DranoRelApp.getChatPreferences().isLinkedWithPBX(mAccType)) {
				getPbxUserListAsync(searchTerm);
			}
			break;
		}
	}

	/**
	 * Resolves the login user, falling back to the cached user whose id is the intent's "user_id".
	 * When found this way, it is stored with setLoginUser for later calls. If no live login user
	 * exists, the activity finishes and an empty set is returned, so the caller still filters
	 * without exclusions.
	 */
	private Set<String> getExcludeUserIds() throws ClientProtocolException, JSONException, IOException {
		// 既に連絡先にいるユーザーと自分を除外対象とする
		User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
		if (loginUser == null) {
			try {
				String userId = getIntent().getStringExtra("user_id");
				loginUser = DataUtils.getCachedUserById(mAccType, userId);
			} catch (Exception e) {
				LogUtils.put("CHAT", "get loginUser error: " + e);
			}
			if (loginUser == null || loginUser.isDeleted()) {
				Logger.error(TAG, "Can't find Login User.");
				finish();
				return new HashSet<String>();
			} else {
				DranoRelApp.getUsersManagement().setLoginUser(mAccType, loginUser);
			}
		}

		// For example, contacts {"u2","u3"} and own id "u1" give {"u1","u2","u3"}.
		Set<String> excludeUserIds = new HashSet<String>(loginUser.getContactIds());
		excludeUserIds.add(loginUser.getId());

		return excludeUserIds;
	}

	private void getPbxUserListAsync(String searchTerm) {
		mTask = new MotAsyncTask<List<User>>(new GetPbxUserList(searchTerm), new GetShownUsersFinish(), this, true);
		mTask.execute();
	}

	private void getCloudUsersAsync(String searchTerm) {
		mTask = new MotAsyncTask<List<User>>(new GetCloudUserList(searchTerm), new GetShownUsersFinish(), this, true);
		mTask.execute();
	}

	private class GetShownUsersFinish implements ResultListener<List<User>> {

		@Override
		public void onResultsSucceded(List<User> results) {
			if (results != null) {
				Message msg = mHandler.obtainMessage(MSG_SHOWLIST, results);
				mHandler.sendMessage(msg);
			}

			// The decision reads the current search box, not the term the task used. With the box
			// empty and nobody addable, the activity closes with RESULT_OK and no data. With text
			// present, only a toast is shown.
			if (results == null || results.isEmpty()) {

				String searchTerms = mEtSearchTerm.getText().toString();
				if (TextUtils.isEmpty(searchTerms)) {
					// 連絡先に追加できるユーザーがいない場合アクティビティを閉じる
					setResult(RESULT_OK, null);
					finish();
				}
				else {
					DranoRelApp.showCustomToast(R.string.no_addable_user_to_contact, Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		public void onResultsFail(Exception ex) {
			Logger.error(TAG, "GetShownUsers() failed.");
			DranoRelApp.showToast(R.string.errmsg_cannnot_get_contact_list, Toast.LENGTH_LONG);
			finish();
		}
	}

	private class GetPbxUserList implements Command<List<User>> {
		private String mSearchTerm = null;
		public GetPbxUserList(String searchTerm) {
			mSearchTerm = searchTerm;
		}

		@Override
		public List<User> execute() throws JSONException, IOException {
			List<User> shownUsers = new ArrayList<User>();
			Set<String> excludeUserIds = getExcludeUserIds();

			List<User> pbxUsers = null;
			try {
				pbxUsers = CouchDB.getAllPbxUsers(mAccType);
			} catch (Exception e) {
				LogUtils.put("CHAT", "get pbxUsers error: " + e);
				// Every fetch failure becomes an IOException, so it reaches onResultsFail, which
				// shows a toast and closes the activity.
				throw new IOException(e);
			}
			if (pbxUsers != null) {
				shownUsers = thinOutUserList(pbxUsers, excludeUserIds, mSearchTerm);
			}

			// The sets are emptied only after filtering, which builds a new list, so the returned
			// result is unaffected.
			excludeUserIds.clear();
			if (pbxUsers != null) {
				pbxUsers.clear();
			}

			return shownUsers;
		}
	}

	private class GetCloudUserList implements Command<List<User>> {
		private String mSearchTerm = null;
		public GetCloudUserList(String searchTerm) {
			mSearchTerm = searchTerm;
		}

		@Override
		public List<User> execute() throws JSONException, IOException {
			List<User> shownUsers = new ArrayList<User>();
			Set<String> excludeUserIds = getExcludeUserIds();

			List<User> cloudUsers = null;
			try {
				cloudUsers = CouchDB.getAllCloudUsers(mAccType);
			} catch (Exception e) {
				LogUtils.put("CHAT", "get cloudUsers error: " + e);
				throw new IOException(e);
			}
			if (cloudUsers != null) {
				shownUsers = thinOutUserList(cloudUsers, excludeUserIds, mSearchTerm);
			}

			excludeUserIds.clear();
			if (cloudUsers != null) {
				cloudUsers.clear();
			}

			return shownUsers;
		}
	}

	/**
	 * Sorts users in place by User's natural order, then keeps users that are not deleted and not
	 * excluded. A user passes the search if the name contains the raw term, or the half-width kana
	 * name contains the half-width term. A null or empty term keeps all. For example, users a, b,
	 * c with c deleted and excluded {"a"} gives [b].
	 */
	private List<User> thinOutUserList(List<User> users, Set<String> excludeUserIds, String searchTerm) {
		List<User> filteredUsers = new ArrayList<User>();

		Collections.sort(users);

		for (User user : users) {
			if(user.isDeleted()) {
				// 削除ユーザー
				continue;
			}

			// 除外対象のユーザーを除外する
			if (excludeUserIds != null && excludeUserIds.contains(user.getId())) {
				continue;
			}

			// 一覧の絞り込み
			if (!TextUtils.isEmpty(searchTerm)) {
				String targetKanaName = DranoRelApp.toHalfChar(user.getNameKana());
				String searchTermHalf = DranoRelApp.toHalfChar(searchTerm);

				if ((user.getName() != null && user.getName().contains(searchTerm))
				    || (targetKanaName != null && targetKanaName.contains(searchTermHalf))) {
					filteredUsers.add(user);
				} else {
					continue;
				}
			} else {
				filteredUsers.add(user);
			}
		}

		return filteredUsers;
	}
}
