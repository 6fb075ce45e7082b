/*
 * Lets the user pick users to invite to a group and returns their ids. Each start or search runs
 * GetShownUsers through MotAsyncTask. It reads the login user's contacts from the local database
 * and removes deleted users, ids passed in EXTRA_EXCLUDE_USER_IDS, and the login user. It then
 * filters by the search term and refills mUsers in the result listener for the adapter. The right
 * header button returns the ids selected in the adapter.
 */
package jp.dorleria;

import android.content.Intent;
import android.os.Bundle;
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
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.HookUpDialog;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.localdb.DorleriaDBUtils;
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

/**
 * 招待ユーザー選択アクティビティ
 */
public class UsersSelectToInviteActivity extends DorleriaActivity {
	public static final String EXTRA_EXCLUDE_USER_IDS = "exclude_user_ids";

	private static final String TAG = "UsersSelectToInviteActivity";

	private TitleHeaderView mTitleHeader;
	private EditText mEtSearchTerm;
	private View mBtnSearch;
	private ListView mLvUsers;
	private MotAsyncTask<List<User>> mTask = null;
	private UsersSelectAdapter mUserListAdapter;
	private final List<User> mUsers = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// RESULT_CANCELED stays the result unless the right button or an empty-list close replaces
		// it with RESULT_OK.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.activity_users);

		mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
		mTitleHeader.setTitle(getString(R.string.INVITE_TO_GROUP));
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
					HookUpDialog dialog = new HookUpDialog(UsersSelectToInviteActivity.this);
					dialog.showOnlyOK(getString(R.string.no_user_selected_to_invite));
				} else {
					Intent intent = new Intent();
					// Requires getSelectedUserIds to return a real ArrayList, or the cast throws
					// ClassCastException.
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

		mUserListAdapter = new UsersSelectAdapter(this, mUsers, ContentType.MOTCHA_USER);
		mLvUsers.setAdapter(mUserListAdapter);

		mEtSearchTerm.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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
		// Keeps getIntent current so "user_id" and the exclude list come from the latest launch.
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		mUserListAdapter.setAccountType(mAccType);

		showUserList();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stops an in-flight load so its listener does not run after the activity is stopped.
		if (mTask != null) {
			if (!mTask.isCancelled()) {
				mTask.cancel(true);
			}
			mTask = null;
		}
	}

	private void showUserList() {
		showUserList(null);
	}

	private void showUserList(String searchTerm) {
		// Unlike the contact picker, every account type takes the same path.
		getExcludeUsersAndShowListAsync(searchTerm);
	}

	private void getExcludeUsersAndShowListAsync(String searchTerm) {
		mTask = new MotAsyncTask<List<User>>(new GetShownUsers(searchTerm), new GetShownUsersFinish(), this, true);
		mTask.execute();
	}

	private class GetShownUsersFinish implements ResultListener<List<User>> {

		@Override
		public void onResultsSucceded(List<User> results) {
			// Updates the adapter directly, without a Handler. A null result leaves the old list
			// but still counts as empty below.
			if (results != null) {
				mUsers.clear();
				mUsers.addAll(results);
				mUserListAdapter.notifyDataSetChanged();
			}
			if (results == null || results.isEmpty()) {
				String searchTerms = mEtSearchTerm.getText().toString();
				// An empty box with no invitable users closes with RESULT_OK and null data; a
				// non-empty box only shows a toast.
				if (TextUtils.isEmpty(searchTerms)) {
					// 招待できるユーザーがいない場合アクティビティを閉じる
					setResult(RESULT_OK, null);
					finish();
				}
				else {
					DranoRelApp.showCustomToast(R.string.no_invitable_user_to_group, Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		public void onResultsFail(Exception ex) {
			// Failures, including a missing login user, are only logged. The screen stays open
			// with its previous list.
			LogUtils.put("CHAT", "GetShownUsers() failed.");
		}
	}

	private class GetShownUsers implements Command<List<User>> {
		private String mSearchTerm = null;
		public GetShownUsers(String searchTerm) {
			mSearchTerm = searchTerm;
		}

		@Override
		public List<User> execute() throws JSONException, IOException {
			// Stays null when getUserContacts returns null, which the listener treats as empty.
			List<User> shownUsers = null;
			Set<String> excludeUserIds = getExculdeUserIds();

			// Read again after getExculdeUserIds, which has stored the login user if it had to
			// look it up.
			User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
			List<User> friends = DorleriaDBUtils.getUserContacts(mAccType, loginUser);
			if (friends != null) {
				shownUsers = thinOutUserList(friends, excludeUserIds, mSearchTerm);
			}

			excludeUserIds.clear();
			if (friends != null) {
				friends.clear();
			}

			return shownUsers;
		}

		@SuppressWarnings("unchecked")
		private Set<String> getExculdeUserIds() throws ClientProtocolException, JSONException, IOException {
			Intent intent = getIntent();
			User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
			if (loginUser == null) {
				try {
					String userId = intent.getStringExtra("user_id");
					loginUser = DataUtils.getCachedUserById(mAccType, userId);
				} catch (Exception e) {
					LogUtils.put("CHAT", "get loginUser error: " + e);
				}
				if (loginUser == null || loginUser.isDeleted()) {
					Logger.error(TAG, "Can't find Login User.");
					finish();
					throw new IOException("Can't find Login User.");
				} else {
					DranoRelApp.getUsersManagement().setLoginUser(mAccType, loginUser);
				}
			}
			Set<String> excludeUserIds;
			if (intent.getSerializableExtra(EXTRA_EXCLUDE_USER_IDS) instanceof ArrayList<?>) {
				excludeUserIds = new HashSet<String>((ArrayList<String>) intent.getSerializableExtra(EXTRA_EXCLUDE_USER_IDS));
			} else {
				excludeUserIds = new HashSet<String>(1);
			}
			excludeUserIds.add(loginUser.getId());

			return excludeUserIds;
		}

		/**
		 * Sorts the given list in place, then skips deleted and excluded users. It matches the raw
		 * term against the name, or the half-width term against the half-width kana name. A null
		 * or empty term keeps every remaining user, in sorted order.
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
}
