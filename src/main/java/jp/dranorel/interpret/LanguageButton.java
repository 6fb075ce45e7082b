/*
 * Compound view made of a text label and an image button, inflated into this layout. It takes its
 * label and image from the standard android:text and android:src XML attributes. The tag and the
 * click listener are passed on to the inner button.
 */
package jp.dranorel.interpret;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.dranorel.R;

public class LanguageButton extends LinearLayout {

  protected static final String androidns = "http://schemas.android.com/apk/res/android";

  private ImageButton button;

  public LanguageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    LinearLayout v = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.interpret_language_button, this, true);
    // A result of 0 means the attribute is missing, so only a positive resource id is applied.
    int stringId = attrs.getAttributeResourceValue(androidns, "text", 0);
    if (stringId > 0) {
      ((TextView)v.findViewById(R.id.text)).setText(stringId);
    }
    button = v.findViewById(R.id.button);
    int drawableId = attrs.getAttributeResourceValue(androidns, "src", 0);
    if (drawableId > 0) {
      button.setImageResource(drawableId);
    }
  }
  @Override
  public void setTag(Object tag) {
    super.setTag(tag);
    // The tag is copied so that a listener, which receives the inner button as its view, can read
    // it back with getTag.
    button.setTag(tag);
  }
  @Override
  public void setOnClickListener(View.OnClickListener l) {
    // Only the inner button gets the listener, so a click on the label does not trigger it.
    button.setOnClickListener(l);
  }
}
