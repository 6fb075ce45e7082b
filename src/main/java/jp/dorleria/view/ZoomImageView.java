/*
 * Shows a picture fitted by FIT_CENTER until the first pinch, which copies the fitted matrix into
 * mMatrix and switches to MATRIX mode. From then on, pinches scale that matrix and drags shift it.
 * setImageBitmap returns to the fitted state for each new picture.
 */
package jp.dorleria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * PhotoActivity's picture: fits the view, pinch to zoom, drag to move. getImageBitmap gives the
 * picture shown (to save it); release drops it.
 */
public class ZoomImageView extends ImageView {

    /**
     * Relative to the fitted size, since mZoom is clamped between 1 and this value.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mZoom = 1f;
    private float mLastX, mLastY;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The fitted scale and offset carry over, so zooming starts from what is on screen
                // rather than from the picture's raw size.
                if (getScaleType() != ScaleType.MATRIX) {
                    mMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // With mZoom 3 and a detector factor of 1.5, the zoom clamps to 4, so the matrix
                // is scaled by only 4/3.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastX = event.getX();
            mLastY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Before the first pinch the view is still in FIT_CENTER, and a drag only updates the
            // last point.
            if (!mScaleDetector.isInProgress() && getScaleType() == ScaleType.MATRIX) {
                mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                setImageMatrix(mMatrix);
            }
            mLastX = event.getX();
            mLastY = event.getY();
            break;
        case MotionEvent.ACTION_POINTER_UP:
            int other = event.getActionIndex() == 0 ? 1 : 0;
            mLastX = event.getX(other);
            mLastY = event.getY(other);
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Reset before super, so the new picture appears fitted and the next pinch copies its
        // fitted matrix afresh.
        mZoom = 1f;
        mMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
        super.setImageBitmap(bm);
    }

    public Bitmap getImageBitmap() {
        Drawable drawable = getDrawable();
        // Null for any drawable that is not a BitmapDrawable, including after release clears it.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    public void release() {
        setImageDrawable(null);
    }
}
