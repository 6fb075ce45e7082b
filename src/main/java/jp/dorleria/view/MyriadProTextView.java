/*
 * TextView that applies the shared typeface from SetFontFace in its normal style in each
 * constructor, and forces left gravity when the OS release string is exactly "2.3.7". It reports
 * itself as focused when its ellipsize mode is MARQUEE, so marquee text keeps scrolling without
 * focus.
 */
package jp.dorleria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import jp.dorleria.lazy.SetFontFace;

public class MyriadProTextView extends TextView {
    private String font = "fonts/Roboto-Regular.ttf";
    private Typeface mTypeface;

    public MyriadProTextView(Context context) {
        super(context);
        mTypeface = SetFontFace.getFont();
        setTypeface(mTypeface);
        if (Build.VERSION.RELEASE.equals("2.3.7")) {
         	setGravity(Gravity.LEFT);
         }

   }

   public MyriadProTextView(Context context, AttributeSet attrs) {
       super(context, attrs);
       mTypeface = SetFontFace.getFont();
       setTypeface(mTypeface);
       if (Build.VERSION.RELEASE.equals("2.3.7")) {
        	setGravity(Gravity.LEFT);
        }

   }

   public MyriadProTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
       mTypeface = SetFontFace.getFont();
       setTypeface(mTypeface);
       if (Build.VERSION.RELEASE.equals("2.3.7")) {
        	setGravity(Gravity.LEFT);
        }
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean isFocused() {
		// Returning true here lets the marquee run even though the view never actually takes
		// focus.
		if (TextUtils.TruncateAt.MARQUEE.equals(getEllipsize()))
			return true;
		return super.isFocused();
	}
}
