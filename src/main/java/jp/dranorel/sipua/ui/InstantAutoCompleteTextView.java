/*
 * Lets an auto-complete field list suggestions with nothing typed, and opens the list as soon as
 * its window gains focus.
 */
package jp.dranorel.sipua.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * インクリメンタルTextView
 * 
 */
public class InstantAutoCompleteTextView extends AutoCompleteTextView {

	public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 画面表示した後に既にフォーカスが当たっていた場合はドロップダウン表示する
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus) {
			// Skips the dropdown when the adapter is missing or has no rows.
			if (getAdapter() != null && getAdapter().getCount() > 0) {
				showDropDown();
			}
		}
	}

	/**
	 * 入力文字数に関係なく常に補完リストを表示する
	 */
	@Override
	public boolean enoughToFilter() {
		return true;
	}
}
