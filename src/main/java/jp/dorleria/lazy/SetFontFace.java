/*
 * Holds two Typefaces loaded from app assets in static fields, so the instance setters, called
 * once with a Context, make them readable anywhere through the static getters.
 */
package jp.dorleria.lazy;

import android.content.Context;
import android.graphics.Typeface;

public class SetFontFace {
	static Typeface font;
	static Typeface fontBold;
	public void setFont(String name, Context context)
	{
		font = Typeface.createFromAsset(context.getAssets(), name);
	}
	public void setFontBold(String name, Context context)
	{
		fontBold = Typeface.createFromAsset(context.getAssets(), name);
	}
	/**
	 * Returns null until setFont has run.
	 */
	public static Typeface getFont(){
		return font;
	}
	public static Typeface getFontBold(){
		return fontBold;
	}
}
