/*
 * Keeps the standard ImageView constructors and changes only measurement, where the height is
 * derived from the width spec instead of the height spec.
 */
package jp.dorleria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 幅を基準に画像の縦横比を保って表示するImageView<br>
 * 計測時に指定された幅と画像の横幅の比と、画像の縦幅から、画像の縦横の実長を求めてsetMeasuredDimensionで設定する。
 *
 */
public class AspectRatioImageView extends ImageView {

  public AspectRatioImageView(Context context) {
    super(context);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Without a drawable that has an intrinsic size there is no ratio to apply.
    if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0) {
      final int w = MeasureSpec.getSize(widthMeasureSpec);
      // Integer division truncates: a width of 300 with a 640×480 drawable gives 300*480/640 =
      // 225. The height spec is not consulted, so the result can exceed what the parent offers.
      final int h = w * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
      setMeasuredDimension(w, h);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
