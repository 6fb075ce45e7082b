/*
 * Shows a page of staff index keys from the local database and opens the matching staff list when
 * one is tapped. onStart reads the page number and replaces mItemList with the key list in a
 * MotAsyncTask; on success it shows that page, and a failure is only logged. Next opens a new
 * instance for the following page through the host listener.
 */
package jp.raldatec.ui.fragment;

import android.os.Bundle;
import android.view.View;

import java.io.IOException;
import java.util.List;

import jp.dranorel.LogUtils;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.management.data.KeyIndex;
import jp.raldatec.preference.PreferenceUtils;

import org.json.JSONException;

/**
 * 担当者五十音リスト表示用Fragment
 */
public class StaffInitialListFragment extends ItemListFragment {
	public StaffInitialListFragment() {
	}

	public static StaffInitialListFragment newInstance(int pageNo) {
		StaffInitialListFragment fragment = new StaffInitialListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_PAGE_NO, pageNo);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();

		Bundle bundle = getArguments();
		if (bundle != null) {
			mCurrentPageNum = bundle.getInt(EXTRA_PAGE_NO);
			getItemListAsync();
		}
	}

	private void getItemListAsync() {
		new MotAsyncTask<>(new Command<Void>() {
			@Override
			public Void execute() throws JSONException, IOException {
				mItemList.clear();
				List<KeyIndex> data = ReceptionDBUtils.getStaffKeyList();
				mItemList.addAll(data);

				return null;
			}
		}, new ResultListener<Void>() {
			@Override
			public void onResultsSucceded(Void result) {
				showItemList(mCurrentPageNum);
			}

			@Override
			public void onResultsFail(Exception e) {
				LogUtils.put("RCPT", "get initialList Data failed: " + e);
			}
		}, getActivity(), true).execute();
	}

	@Override
	public void onClick(View v) {
		// Views without a tag are ignored; for the Next button, the tag is the page number set by
		// showItemList.
		if (v.getTag() == null) return;

		if (v.equals(mBtnNext) ) {
			int nextPage = (int)v.getTag();
			if (mActionListener != null) {
				mActionListener.changeFragment(StaffInitialListFragment.newInstance(nextPage));
			}
		}else {
			Object obj = v.getTag();
			if (obj instanceof KeyIndex) {
				if (mActionListener != null) {
					// A tapped key opens the first page of a SEARCH_CONTACT staff list filtered by
					// that key's index.
					StaffListFragment staffListFragment =
							StaffListFragment.newInstance(
									PreferenceUtils.CustomMenuType.SEARCH_CONTACT,
									0, obj);

					mActionListener.changeFragment(staffListFragment);
				}
			}
		}
	}
}
