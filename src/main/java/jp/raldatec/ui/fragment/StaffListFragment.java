/*
 * Shows a page of staff filtered by one source: an index key, a search term, a department or a
 * section, or all staff when none is set. newInstance encodes the menu type, page and parent into
 * arguments. onStart decodes them into the filter fields and loads the list in a MotAsyncTask,
 * which fills mItemList before showItemList draws the page. Next rebuilds the same arguments for
 * the following page, and tapping a cell reports its staff to the host.
 */
package jp.raldatec.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.io.IOException;
import java.util.List;

import jp.dranorel.LogUtils;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.management.data.DepartmentInfo;
import jp.raldatec.management.data.KeyIndex;
import jp.raldatec.management.data.SectionInfo;
import jp.raldatec.management.data.StaffInfo;
import jp.raldatec.preference.PreferenceUtils;

import org.json.JSONException;

/**
 * 担当者リスト表示用Fragment
 */
public class StaffListFragment extends ItemListFragment {
	private static final String EXTRA_DEPARTMENT_CD = "deptCd";
	private static final String EXTRA_DEPARTMENT_GROUP_ID = "deptGroupCd";
	private static final String EXTRA_SECTION_CD = "sectionCd";
	private static final String EXTRA_SEARCH_TERM = "searchTerm";
	private static final String EXTRA_SEARCH_KEYINDEX = "searchKeyIdx";

	private PreferenceUtils.CustomMenuType mMenuType;

	private DepartmentInfo mParentDepartmentInfo;
	private SectionInfo mParentSectionInfo;
	private String mSearchTerm;
	/**
	 * A negative value means no index-key filter; getStaffListAsync uses it only when it is zero
	 * or more.
	 */
	private int mSearchKeyIndex = -1;

	public StaffListFragment(){}

	public static StaffListFragment newInstance(
			PreferenceUtils.CustomMenuType menuType, int pageNo, Object parent){
		StaffListFragment fragment = new StaffListFragment();
		Bundle bundle = new Bundle();
		// Stored as an ordinal and turned back into the type by fromOrdinal in onStart.
		bundle.putInt(EXTRA_MENUTYPE, menuType.ordinal());
		bundle.putInt(EXTRA_PAGE_NO, pageNo);

		if (parent instanceof DepartmentInfo) {
			DepartmentInfo department = (DepartmentInfo)parent;
			bundle.putString(EXTRA_DEPARTMENT_CD, department.getDepartmentCd());
			bundle.putInt(EXTRA_DEPARTMENT_GROUP_ID, department.getDeptGroupId());
		}else if (parent instanceof SectionInfo) {
			SectionInfo section = (SectionInfo)parent;
			bundle.putString(EXTRA_DEPARTMENT_CD, section.getDepartmentCd());
			bundle.putInt(EXTRA_DEPARTMENT_GROUP_ID, section.getDepartmentGroupId());
			bundle.putString(EXTRA_SECTION_CD, section.getSectionCd());
		}else if (parent instanceof KeyIndex) {
			bundle.putInt(EXTRA_SEARCH_KEYINDEX, ((KeyIndex) parent).getIndex());
		}else if (parent instanceof String) {
			bundle.putString(EXTRA_SEARCH_TERM, (String)parent);
		}

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (mActionListener != null) mActionListener.onFragmentChanged(this);
		// Labelled before loading; showItemList later blanks the button on the last page.
		mBtnNext.setText(PreferenceUtils.getSelectedLanguageButtonTextResId("reception_cmd_next_"));

		Bundle bundle = getArguments();
		if (bundle != null) {
			mMenuType = PreferenceUtils.CustomMenuType.fromOrdinal(bundle.getInt(EXTRA_MENUTYPE));
			mCurrentPageNum = bundle.getInt(EXTRA_PAGE_NO);

			switch (mMenuType){
				case SEARCH_CONTACT:
					// In search mode the parent fields are cleared, and the index key takes
					// priority over the term when both are present.
					mParentDepartmentInfo = null;
					mParentSectionInfo = null;

					if (bundle.containsKey(EXTRA_SEARCH_KEYINDEX)) {
						mSearchKeyIndex = bundle.getInt(EXTRA_SEARCH_KEYINDEX);
					}else if (bundle.containsKey(EXTRA_SEARCH_TERM)) {
						mSearchTerm = bundle.getString(EXTRA_SEARCH_TERM);
					}
					break;

				default:
					mSearchKeyIndex = -1;
					mSearchTerm = null;

					// Section arguments also carry a department code, so the section check must
					// come first or a section would be read as its department. Objects are rebuilt
					// from the codes alone, with an empty string for the remaining argument.
					if (bundle.containsKey(EXTRA_SECTION_CD)) {
						String deptCd = bundle.getString(EXTRA_DEPARTMENT_CD);
						String sectCd = bundle.getString(EXTRA_SECTION_CD);

						if (!TextUtils.isEmpty(deptCd) && !TextUtils.isEmpty(sectCd)) {
							mParentSectionInfo = new SectionInfo(deptCd, sectCd, "");
						}

					}else if (bundle.containsKey(EXTRA_DEPARTMENT_CD)) {
						String deptCd = bundle.getString(EXTRA_DEPARTMENT_CD);
						int deptId = bundle.getInt(EXTRA_DEPARTMENT_GROUP_ID);

						if (!TextUtils.isEmpty(deptCd)) {
							mParentDepartmentInfo = new DepartmentInfo(deptCd, "");
						}
					}
					break;
			}

			// load staff list
			getStaffListAsync();
		}
	}

	private void getStaffListAsync() {
		new MotAsyncTask<>(new Command<Void>() {
			@Override
			public Void execute() throws JSONException, IOException {
				List<StaffInfo> data;

				// Filters are tried in this order: for example, an index of 3 ignores any term,
				// and with nothing set all staff are loaded.
				if (mSearchKeyIndex >= 0) {
					data = ReceptionDBUtils.getStaffInfoListWithKeyIndex(mSearchKeyIndex);
				}else if (!TextUtils.isEmpty(mSearchTerm)) {
					// search from string
					data = ReceptionDBUtils.getStaffInfoList(mSearchTerm);
				}else if (mParentDepartmentInfo != null) {
					data = ReceptionDBUtils.getDepartmentStaffInfoList(mParentDepartmentInfo);

				}else if (mParentSectionInfo != null) {
					data = ReceptionDBUtils.getSectionStaffInfoList(mParentSectionInfo);

				}else {
					data = ReceptionDBUtils.getStaffInfoList();
				}

				mItemList.clear();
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
				// Logs which parent was being loaded, then redraws anyway so the cells and Next
				// button match whatever mItemList still holds.
				LogUtils.put("RCPT", "getStaffData(parent: " +
						((mParentDepartmentInfo != null)
								? "[DEPT]" + mParentDepartmentInfo.getName()
								: (mParentSectionInfo != null)
								? "[SECT]" + mParentSectionInfo.getName()
								: "NULL")
						+ " failed: " + e);

				// refresh buttons
				showItemList(mCurrentPageNum);
			}
		}, getActivity(), true).execute();
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() == null) return;

		if (v.equals(mBtnNext) ) {
			int nextPage = (int)v.getTag();
			// The parent is chosen as section, then department, then search term. An index search
			// has no parent object, so the index is added to the arguments afterwards. Example:
			// index 3 on page 0 makes page 1 with EXTRA_SEARCH_KEYINDEX 3, and its onStart takes
			// the index branch.
			Object parentObj = mParentSectionInfo;
			if (parentObj == null) parentObj = mParentDepartmentInfo;
			if (parentObj == null) parentObj = mSearchTerm;

			if (mActionListener != null) {
				StaffListFragment nextFragment = StaffListFragment.newInstance(
						mMenuType, nextPage, parentObj);
				if (mSearchKeyIndex >= 0) {
					nextFragment.getArguments().putInt(EXTRA_SEARCH_KEYINDEX, mSearchKeyIndex);
				}
				mActionListener.changeFragment(nextFragment);
			}
		}else {
			// Any tagged cell is treated as holding a StaffInfo and passed to onStaffSelected.
			StaffInfo info = (StaffInfo)v.getTag();
			if (info != null) {
				if (mActionListener != null) {
					mActionListener.onStaffSelected(info);
				}
			}
		}
	}
}
