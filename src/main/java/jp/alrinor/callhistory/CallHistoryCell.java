/*
 * Draws one call-history row as text on a canvas: the display name at top left, and the call
 * duration and start time at the right edge. setData must be called before the first draw, because
 * onDraw reads the data fields directly. On each draw, setViewBounds rebuilds the paints and
 * measures the strings, then onDraw uses the resulting paints and baselines.
 */
package jp.alrinor.callhistory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import jp.alrinor.data.HistoryData;

public class CallHistoryCell extends View {
  private HistoryData data;
  /**
   * Read once, on the first draw where width is not yet positive; later draws keep using these
   * values.
   */
  private int width = 0;
  private int height = 0;

  /**
   * Slot 0 is the name, 2 the duration and 3 the start time; slot 1 is never given text, so its
   * measured width stays zero.
   */
  Paint[] paints = new Paint[4];
  float[] posY = new float[4];
  Rect[] bounds = new Rect[4];

  public CallHistoryCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setData(HistoryData data) {
    this.data = data;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (width <= 0) {
      width = getWidth();
      height = getHeight();
    }

    // Paints are rebuilt on every draw, so changes to data.fgColor show up at once.
    setViewBounds(width, height);

    canvas.drawText(data.dispName, 0, posY[0], paints[0]);
    if (data.duration != null) {
      // Right-aligned paints (slots 2 and 3) anchor their text at the view's right edge.
      canvas.drawText(data.duration, width, posY[2], paints[2]);
    }
    canvas.drawText(data.startTime, width, posY[3], paints[3]);

  }

  private void setViewBounds(int width, int height) {
    float baseline = 0f;

    for (int i = 0; i < 4; ++i) {
      paints[i] = new Paint();
      paints[i].setAntiAlias(true);
      paints[i].setColor(data.fgColor);

      // Slots 0–1 are left-aligned and slots 2–3 right-aligned, which is why onDraw passes width
      // as x for them.
      paints[i].setTextAlign(i < 2 ? Paint.Align.LEFT : Paint.Align.RIGHT);
      bounds[i] = new Rect();

      switch (i) {
      case 0:
        paints[i].setTextSize(CallHistoryFragment.TEXTSIZE_DISPLAYNAME);
        paints[i].setTypeface(Typeface.DEFAULT_BOLD);
        paints[i].getTextBounds(data.dispName, 0, data.dispName.length(), bounds[i]);
        posY[i] = CallHistoryFragment.TEXTSIZE_DISPLAYNAME;
        baseline = posY[i] + paints[i].getFontMetrics().descent;
        // Midway between the bottom of the name and the view bottom, e.g. text size 40 and descent
        // 10 in a 100px view give 50, then 50 + 25 = 75.
        baseline = baseline + (height - baseline) / 2f;
        break;

      case 1:
        break;

      case 2:
        if (data.duration != null) {
          paints[i].setTextSize(CallHistoryFragment.TEXTSIZE_PHONENUM);
          paints[i].setColor(CallHistoryFragment.COLOR_FG_HISTORY_DURATION);
          paints[i].getTextBounds(data.duration, 0, data.duration.length(), bounds[i]);
        }
        posY[i] = CallHistoryFragment.TEXTSIZE_PHONENUM;
        break;

      case 3:
        paints[i].setTextSize(CallHistoryFragment.TEXTSIZE_DATE);
        paints[i].getTextBounds(data.startTime, 0, data.startTime.length(), bounds[i]);
        // Centres the date text vertically on the baseline computed in case 0.
        posY[i] = (bounds[i].bottom - bounds[i].top) / 2 + paints[i].getFontMetrics().descent + baseline;
      }
    }

    // The name is squeezed horizontally to fit beside the duration, e.g. width 300 and duration
    // 60px give w = 225, so a 300px name gets scale 0.75.
    float w = width - (bounds[2].right - bounds[2].left) - 15f;
    float w_ = bounds[0].right - bounds[0].left;
    if (w_ > w) {
      paints[0].setTextScaleX(w / w_);
    }
    w = width - (bounds[3].right - bounds[3].left) - 15f;
    w_ = bounds[1].right - bounds[1].left;
    if (w_ > w) {
      paints[1].setTextScaleX(w / w_);
    }
  }

}
