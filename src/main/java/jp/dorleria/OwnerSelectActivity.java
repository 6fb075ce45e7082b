/*
 * Lets the user pick one member of the current account's group and returns that member's id to the
 * calling screen. On every resume it fetches the group for mAccType and loads the group's
 * subscribed users from the cache in a DorleriaAsyncTask, skipping missing or deleted ones. The
 * users are then sorted by name and copied into the list the adapter reads. Tapping a row whose
 * user has a non-empty id sets RESULT_OK with that id under EXTRA_OWNER_ID; every other way out
 * keeps the RESULT_CANCELED set in onCreate.
 */
package jp.dorleria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.dorleria.adapters.OwnerSelectAdapter;
import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.utils.DataUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.json.JSONException;

public class OwnerSelectActivity extends DorleriaActivity {

	/**
	 * Key of the result-intent extra that carries the chosen user's id.
	 */
	public static final String EXTRA_OWNER_ID = "ownerId";

	/**
	 * Handed to the adapter by reference, so it is only cleared and refilled in place and never
	 * reassigned.
	 */
	private final List<User> mShownMemberList = new ArrayList<>();

	private ListView mLvMember;

	private OwnerSelectAdapter mMemberAdapter;

	/**
	 * Null when no group is returned for the account, in which case the load yields an empty list.
	 */
	private Group mGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ownerselect);
		initialization();
		int accType = mAccType;
		DranoRelApp.getChatPreferences().setActiveAccountType(accType);
		// Default result, so closing from the header, pressing back or tapping a row without an id
		// all report a cancel.
		setResult(Activity.RESULT_CANCELED);
	}

	private void initialization() {
		TitleHeaderView header = (TitleHeaderView) findViewById(R.id.header);
		header.setLeftMenuClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mLvMember = (ListView) findViewById(R.id.lvMenu);
		mMemberAdapter = new OwnerSelectAdapter(this, mShownMemberList);
		mLvMember.setAdapter(mMemberAdapter);
		mLvMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User user = mMemberAdapter.getItem(position);
				// A null user or an empty id closes the screen without overriding the canceled
				// result.
				if (user != null && !TextUtils.isEmpty(user.getId())) {
					Intent intent = new Intent();
					intent.putExtra(EXTRA_OWNER_ID, user.getId());
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMemberAdapter.setAccountType(mAccType);
		// The group is fetched again on each resume, so the list reloads whenever the screen comes
		// back to the front.
		mGroup = DranoRelApp.getUsersManagement().getToGroup(mAccType);
		showLocalDataAsync();
	}

	private void showLocalDataAsync() {
		new DorleriaAsyncTask<>(new LoadLocalData(), new LoadLocalDataFinish(), OwnerSelectActivity.this, false, false).execute();
	}

	private class LoadLocalDataFinish implements ResultListener<List<User>> {
		@Override
		public void onResultsSucceded(List<User> users) {
			// A null result leaves the previous rows on screen, and onResultsFail does nothing, so
			// a failed load also keeps them.
			if (users != null) {
				showMemberList(users);
			}
		}

		@Override
		public void onResultsFail() {
		}
	}

	private class LoadLocalData implements Command<List<User>> {
		@Override
		public List<User> execute() throws JSONException, IOException, DorleriaException {
			List<User> userList = new ArrayList<>();
			if (mGroup == null) {
				return userList;
			}
			// Ids with no cached user or with a deleted user are skipped; for example three ids
			// with one deleted user give two rows.
			for (String userId : mGroup.getSubscribedUserIds()) {
				User user = DataUtils.getCachedUserById(mAccType, userId);
				if (user != null && !user.isDeleted()) {
					userList.add(user);
				}
			}
			return userList;
		}
	}

	private synchronized void showMemberList(List<User> userList) {
		// Sorts the received list in place before copying it into the shown list.
		userList = sortByUserName(userList);
		mShownMemberList.clear();
		for (User user : userList) {
			mShownMemberList.add(user);
		}
		mMemberAdapter.notifyDataSetChanged();
	}

	private List<User> sortByUserName(List<User> userList) {
		Collections.sort(userList, new Comparator<User>() {
			@Override
			public int compare(User lhs, User rhs) {
				// Null users and null names sort last, so names "Bob", null, "Ann" become "Ann",
				// "Bob", null; String.compareTo is case-sensitive, so "Zed" comes before "amy".
				if ((lhs == null || lhs.getName() == null) && (rhs == null || rhs.getName() == null)) {
					return 0;
				}
				if (lhs == null || lhs.getName() == null) {
					return 1;
				}
				if (rhs == null || rhs.getName() == null) {
					return -1;
				}
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		return userList;
	}

	@Override
	public void finish() {
		super.finish();
		// Zero animation resources turn off the closing transition.
		overridePendingTransition(0, 0);
	}
}
