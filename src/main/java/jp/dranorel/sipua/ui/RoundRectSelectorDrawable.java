/*
 * Builds a rounded-rectangle background that changes with view state, from solid colours or
 * two-colour gradients. The public constructors fill in defaults and all end in the private full
 * constructor, which converts the four corner radii from dp to pixels, makes one GradientDrawable
 * each for normal, pressed and disabled, and registers them as states. The stroke defaults to
 * white with width 0, which means no border.
 */
package jp.dranorel.sipua.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;

import jp.dranorel.DranoRelApp;

public class RoundRectSelectorDrawable extends StateListDrawable
{
	/**
	 * Uses one colour for every state, so the drawable looks the same when pressed or disabled.
	 */
	public RoundRectSelectorDrawable(int normalColor, float radius) {
		this(normalColor, normalColor, normalColor, radius);
	}

	public RoundRectSelectorDrawable(int normalColor, int pressColor, int disableColor, float radius) {
		this(normalColor, pressColor, disableColor, radius, Color.WHITE, 0);
	}

	/**
	 * Each state uses its colour as both gradient ends, which gives a solid fill; the stroke width
	 * is passed through in pixels.
	 */
	public RoundRectSelectorDrawable(int normalColor, int pressColor, int disableColor, float radius, int strokeColor, int strokeWidth) {
		this(Orientation.TOP_BOTTOM, normalColor, normalColor, strokeColor, strokeWidth,
			 Orientation.TOP_BOTTOM, pressColor, pressColor, strokeColor, strokeWidth,
			 Orientation.TOP_BOTTOM, disableColor, disableColor, strokeColor, strokeWidth,
			 radius, radius, radius, radius);
	}
	
	/**
	 * The same gradient is used for the normal, pressed and disabled states.
	 */
	public RoundRectSelectorDrawable(Orientation orientation, int normalStartColor, int normalEndColor, float radius) {
		this(orientation, normalStartColor, normalEndColor, radius, Color.WHITE, 0);
	}

	private RoundRectSelectorDrawable(Orientation orientation, int normalStartColor, int normalEndColor, float radius, int strokeColor, int strokeWidth) {
		this(orientation, normalStartColor, normalEndColor, strokeColor, strokeWidth,
			 orientation, normalStartColor, normalEndColor, strokeColor, strokeWidth,
			 orientation, normalStartColor, normalEndColor, strokeColor, strokeWidth,
			 radius, radius, radius, radius);
	}

	private RoundRectSelectorDrawable(Orientation normalOrientation, int normalColor1, int normalColor2, int normalStrokeColor, int normalStrokeWidth,
			Orientation pressOrientation, int pressColor1, int pressColor2, int pressStrokeColor, int pressStrokeWidth,
			Orientation disableOrientation, int disableColor1, int disableColor2, int disableStrokeColor, int disableStrokeWidth,
			float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius) {
		// Radii are given in dp and converted here; stroke widths are not converted.
		topLeftRadius = DranoRelApp.dp2px(topLeftRadius);
		topRightRadius = DranoRelApp.dp2px(topRightRadius);
		bottomLeftRadius = DranoRelApp.dp2px(bottomLeftRadius);
		bottomRightRadius = DranoRelApp.dp2px(bottomRightRadius);

		GradientDrawable normal = new GradientDrawable(normalOrientation, new int[]{normalColor1, normalColor2});
		GradientDrawable press = new GradientDrawable(pressOrientation, new int[]{pressColor1, pressColor2});
		GradientDrawable disable = new GradientDrawable(disableOrientation, new int[]{disableColor1, disableColor2});
		
		// Each corner needs an x and a y radius, in the order top-left, top-right, bottom-right,
		// bottom-left, so each value appears twice.
		float[] radii = new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius};
		normal.setShape(GradientDrawable.RECTANGLE);
		normal.setCornerRadii(radii);
		press.setShape(GradientDrawable.RECTANGLE);
		press.setCornerRadii(radii);
		disable.setShape(GradientDrawable.RECTANGLE);
		disable.setCornerRadii(radii);
		// A width of 0 or less leaves that state's shape without a border.
		if (normalStrokeWidth > 0) normal.setStroke(normalStrokeWidth, normalStrokeColor);
		if (pressStrokeWidth > 0) press.setStroke(pressStrokeWidth, pressStrokeColor);
		if (disableStrokeWidth > 0) disable.setStroke(disableStrokeWidth, disableStrokeColor);

		// StateListDrawable uses the first entry that matches, so disabled wins over pressed,
		// checked and selected, and the empty state set, which matches anything, has to come last.
		addState(new int[] {-android.R.attr.state_enabled}, disable);	//receiver_state_not_enabled
		addState(new int[]{android.R.attr.state_pressed}, press);		//receiver_state_pressed
		addState(new int[]{android.R.attr.state_checked}, press);		//receiver_state_checked
		addState(new int[]{android.R.attr.state_selected}, press);		//receiver_state_selected
		addState(new int[0], normal);									//receiver_state_normal
	}
}
