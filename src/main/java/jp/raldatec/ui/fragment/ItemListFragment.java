/*
 * Base for paged grid screens: onCreateView builds a fixed grid of five rows by a
 * preference-chosen column count, plus a Next button, all painted from stored colour preferences.
 * Subclasses fill mItemList, set mCurrentPageNum and call showItemList. showItemList copies one
 * page of items into the reused cell views and either arms or blanks the Next button. Colour
 * changes arrive through onDisplayPartsColorChanged and repaint the existing views in place.
 */
package jp.raldatec.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.R;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;
import jp.raldatec.management.data.DepartmentInfo;
import jp.raldatec.management.data.KeyIndex;
import jp.raldatec.management.data.SectionInfo;
import jp.raldatec.management.data.StaffInfo;
import jp.raldatec.preference.PreferenceUtils;
import jp.raldatec.ui.activity.ReceptionHomeActionListener;
import jp.raldatec.ui.view.ReceptionListItemView;

/**
 * 画面リスト Fragment base class
 */
public abstract class ItemListFragment extends BaseReceptionFragment
		implements View.OnClickListener, SetColorDialogFragment.SetColorDialogListener {
	protected static final String EXTRA_MENUTYPE = "menuType";
	protected static final String EXTRA_PAGE_NO = "page";
	/**
	 * Page size, set in onCreateView to the column count times five. Because it is static, the
	 * most recently built view sets it for every instance of every subclass.
	 */
	protected static int MAX_ITEM_COUNT;

	private TableLayout mTlTargetList;
	protected TextView mBtnNext;

	protected int mCurrentPageNum = 0;
	protected List<Object> mItemList = new ArrayList<>();
	/**
	 * Cells are stored in row-major order, so index i in showItemList is row i / columnNum, column
	 * i % columnNum.
	 */
	private List<ReceptionListItemView> mItemViewList = new ArrayList<>();

	private int mBorderColor;
	private int mBtnTextColor;
	private int mBtnBgColor;
	private int mBtnBgColor_active;

	protected ReceptionHomeActionListener mActionListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = getActivity().getLayoutInflater().inflate(R.layout.reception_fragment_call_target_list, null);

		mBorderColor = PreferenceUtils.getTargetListBorderColor();
		mBtnTextColor = PreferenceUtils.getTargetListTextColor();
		mBtnBgColor = PreferenceUtils.getTargetListBgColor();
		mBtnBgColor_active = PreferenceUtils.getTargetListBgColor_active();

		root.setBackgroundColor(mBorderColor);
		// A fragment instance can have its view recreated. Without this clear, a second set of
		// cells would be appended and indexes from 0 would point at the old, detached views.
		mItemViewList.clear();

		mTlTargetList = root.findViewById(R.id.tlTargetTbl);

		int columnNum = PreferenceUtils.getDepartmentColumnNum();
		MAX_ITEM_COUNT = columnNum * 5;

		// Rows get zero height and weight 1, so the five rows share the table height equally; the
		// cells below do the same across the width. For example, three columns give 15 cells per
		// page.
		TableLayout.LayoutParams rowLp = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, 0);
		rowLp.weight = 1;

		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				0, TableRow.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		lp.setMargins(5, 5, 5, 5);

		// initialize ItemViews (5 rows per page)
		for (int j=0; j < 5; j++){
			TableRow tr = new TableRow(getActivity());
			tr.setLayoutParams(rowLp);
			mTlTargetList.addView(tr);

			for (int i=0; i < columnNum; i++) {
				ReceptionListItemView itemView = new ReceptionListItemView(getActivity());
				itemView.setLayoutParams(lp);
				itemView.changeDisplayPartsColor(mBtnTextColor, mBtnBgColor, mBtnBgColor_active);
				itemView.setOnClickListener(this);
				mItemViewList.add(itemView);
				tr.addView(itemView);
			}
		}

		mBtnNext = root.findViewById(R.id.btnNext);
		mBtnNext.setBackground(new RoundRectSelectorDrawable(
				mBtnBgColor, mBtnBgColor_active, 0xFFAAAAAA, 0));
		mBtnNext.setTextColor(mBtnTextColor);
		mBtnNext.setOnClickListener(this);

		return root;
	}

	/**
	 * Walks the table's rows rather than mItemViewList; the instanceof test skips any child that
	 * is not a cell. The Next background is rebuilt because the drawable is created from the
	 * colours rather than bound to them.
	 */
	private void changeTableItemColors() {
		for (int rowIndex=0; rowIndex < mTlTargetList.getChildCount(); rowIndex++) {
			TableRow row = (TableRow) mTlTargetList.getChildAt(rowIndex);

			for (int tblItemIdx=0; tblItemIdx < row.getChildCount(); tblItemIdx++) {
				View view = row.getChildAt(tblItemIdx);

				if (view instanceof ReceptionListItemView) {
					((ReceptionListItemView) view).changeDisplayPartsColor(
							mBtnTextColor, mBtnBgColor, mBtnBgColor_active);
				}
			}
		}

		mBtnNext.setBackground(new RoundRectSelectorDrawable(
				mBtnBgColor, mBtnBgColor_active, 0xFFAAAAAA, 0));
		mBtnNext.setTextColor(mBtnTextColor);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// If the host does not implement the interface, the listener stays null, and both onStart
		// and the subclasses' navigation do nothing.
		if (context instanceof ReceptionHomeActionListener) {
			mActionListener = (ReceptionHomeActionListener) context;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (mActionListener != null) mActionListener.onFragmentChanged(this);
	}

	/**
	 * Example with 15 cells per page and 20 items, page 1: start is 15 and the end of 30 clamps to
	 * 20, so cells 0 to 4 get items 15 to 19 and cells 5 to 14 are cleared. With exactly 15 items,
	 * page 0 already reaches the end, so no Next is offered. An item of any other type leaves its
	 * cell showing the previous content.
	 */
	protected void showItemList(int pageNum) {
		int startPosition = pageNum * MAX_ITEM_COUNT;
		int lastPosition = startPosition + MAX_ITEM_COUNT;
		boolean isLastPage = false;
		if (lastPosition >= mItemList.size()) {
			isLastPage = true;
			lastPosition = mItemList.size();
		}

		int i;
		for (i=0; i < MAX_ITEM_COUNT; i++) {
			int cursor = startPosition + i;
			if (cursor >= lastPosition) break;

			ReceptionListItemView itemView = mItemViewList.get(i);
			Object obj = mItemList.get(cursor);
			if (obj instanceof SectionInfo) {
				itemView.setSectionInfo((SectionInfo)obj);
			}else if (obj instanceof DepartmentInfo) {
				itemView.setDepartmentInfo((DepartmentInfo)obj);
			}else if (obj instanceof StaffInfo) {
				itemView.setStaffInfo((StaffInfo)obj);
			}else if (obj instanceof KeyIndex) {
				itemView.setKeyIndex((KeyIndex)obj);
			}
		}

		// clear remains
		for (; i< MAX_ITEM_COUNT; i++) {
			ReceptionListItemView itemView = mItemViewList.get(i);
			itemView.clearInfo();
		}

		if (isLastPage) {
			mBtnNext.setText(null);
			mBtnNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		}else {
			// The tag comes from mCurrentPageNum, not pageNum, so callers must set mCurrentPageNum
			// first; subclasses read this tag as the page to open.
			mBtnNext.setTag(mCurrentPageNum+1);
			mBtnNext.setText(PreferenceUtils.getSelectedLanguageButtonTextResId("reception_cmd_next_"));
			mBtnNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.reception_arrow_right, 0);
		}
	}

	/**
	 * A border colour change only repaints the root. The other three keys each update one stored
	 * colour, then repaint every cell and the Next button. Null or unknown keys are ignored, and
	 * nothing is stored here.
	 */
	@Override
	public void onDisplayPartsColorChanged(String prefKey, int value) {
		if (prefKey == null) return;

		switch (prefKey){
			case "prefs_targetList_border_color":
				mBorderColor = value;
				root.setBackgroundColor(mBorderColor);
				break;

			case "prefs_targetList_text_color":
			case "prefs_targetList_bgcolor":
			case "prefs_targetList_bgcolor_active":
				switch (prefKey){
					case "prefs_targetList_text_color":
						mBtnTextColor = value;
						break;
					case "prefs_targetList_bgcolor_active":
						mBtnBgColor_active = value;
						break;
					case "prefs_targetList_bgcolor":
						mBtnBgColor = value;
						break;
				}
				changeTableItemColors();
				break;
		}
	}
}
