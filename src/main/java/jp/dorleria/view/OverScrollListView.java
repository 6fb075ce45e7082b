/*
 * ListView that lets the list be pulled past its top or bottom by distances set in layout
 * attributes, and tells a listener once each time a pull reaches that limit. overScrollBy() picks
 * the allowed distance from the scroll direction and records the delta. onOverScrolled() then uses
 * the clamped flag to fire onPullDown or onPullUp.
 */
package jp.dorleria.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import jp.dranorel.sipua.R;

public class OverScrollListView extends ListView {

	/**
	 * These limits are static, so they are shared by every instance and set by the last one built
	 * with attributes; without attributes they keep their earlier value, which starts at 0.
	 */
	static private int DIST_PULLDOWN;
	static private int DIST_PULLUP;

	/**
	 * Last vertical delta, used to tell the direction when onOverScrolled receives a scrollY of 0.
	 */
	private int mScrollY = 0;
	// 以下のイベントは前回と状態が違う場合に発行する
	private boolean pulledUp = false;
	private boolean pulledDown = false;

	/** オーバースクロール(引き戻し)リスナー */
	public interface OverScrollListener {
		/** １番上を越えて引き戻されたイベント(一回だけ呼ばれる引き戻すとまた呼ばれる) */
		void onPullDown();
		/** １番下を超えて引き戻されたイベント(一回だけ呼ばれる引き戻すとまた呼ばれる) */
		void onPullUp();
	}

	private OverScrollListener listener = null;
	private boolean enablePullUp = true;
	private boolean enablePullDown = true;

	public OverScrollListView(Context context) {
		this(context, null);
	}

	public OverScrollListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public OverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.OverScrollListView);
			// Reads the first and second attribute of the styleable as pixel sizes, defaulting to
			// 0.
			DIST_PULLDOWN = arr.getDimensionPixelSize(0, 0);
			DIST_PULLUP = arr.getDimensionPixelSize(1, 0);
			arr.recycle();
		}
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
		int scrollY, int scrollRangeX, int scrollRangeY,
		int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		int max = 0;
		// Positive delta means dragging past the bottom; negative means past the top. A disabled
		// direction gets a limit of 0, which stops the overscroll.
		if (deltaY > 0) {
			if (enablePullUp) max = DIST_PULLUP;
		} else if (deltaY < 0){
			if (enablePullDown) max = DIST_PULLDOWN;
		}

		mScrollY = deltaY;

		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, max, isTouchEvent);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

		int value;
		// The direction comes from the current offset, or from the last delta when the offset is
		// 0.
		if (scrollY != 0)	value = scrollY;
		else				value = mScrollY;

		if (value < 0) {
			// Example with a pull-down limit of 100: scrollY moves through -40 and -80, then is
			// clamped at -100, and onPullDown fires once. Further clamped calls do not fire again.
			// When the list comes back to -50, clampedY is false, the flag resets, and the next
			// clamp fires again.
			if (!pulledDown && clampedY && listener != null)
				listener.onPullDown();

			// The flag changes only while the list is actually offset, so calls made at offset 0
			// leave it alone.
			if (scrollY != 0)	pulledDown = clampedY;
		} else if (value > 0) {
			if (!pulledUp && clampedY && listener != null)
				listener.onPullUp();

			if (scrollY != 0)	pulledUp = clampedY;
		}
	}

	public void setEnablePullDown(boolean enable) {
		enablePullDown = enable;
	}

	public void setEnablePullUp(boolean enable) {
		enablePullUp = enable;
	}

	public void setOverScrollListener(OverScrollListener listener) {
		this.listener = listener;
	}
}
