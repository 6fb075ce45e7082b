/*
 * Shows a picture through one Matrix that fitImage resets to a center crop on each new size or
 * bitmap, and that touches then change in place: pinches scale it around the fingers' focus, and
 * one-finger moves shift it. mZoom is the scale relative to that crop and is kept between 1 and
 * mMaxZoom.
 */
package jp.dorleria.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The crop frame of CameraCropActivity: the picture can be dragged and pinch-zoomed (up to
 * setMaxZoom) inside the square view, and what the view shows is the cropped photo.
 */
public class CroppedImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * At the default of 1, pinches leave the picture unchanged until setMaxZoom raises it.
     */
    private float mMaxZoom = 1f;
    private float mZoom = 1f;
    private float mLastX, mLastY;

    public CroppedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The zoom is clamped first, then turned back into a relative factor so postScale
                // applies only the change: with mZoom 2, mMaxZoom 3 and a detector factor of 2,
                // zoom becomes 3 and the matrix is scaled by 1.5.
                float zoom = Math.max(1f, Math.min(mMaxZoom, mZoom * factor));
                factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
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
            if (!mScaleDetector.isInProgress()) {
                mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                setImageMatrix(mMatrix);
            }
            mLastX = event.getX();
            mLastY = event.getY();
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // After one of two fingers lifts, the last point moves to the remaining finger, so the
            // next move does not jump by the distance between them.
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
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            fitImage();
        }
        return changed;
    }

    @Override
    public void setImageBitmap(android.graphics.Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    /** The picture fills the frame (center crop) at zoom 1. */
    private void fitImage() {
        mZoom = 1f;
        mMatrix.reset();
        // With no size yet, only the reset applies; setFrame refits once layout gives the view a
        // size.
        if (getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
            float dw = getDrawable().getIntrinsicWidth();
            float dh = getDrawable().getIntrinsicHeight();
            if (dw > 0 && dh > 0) {
                // The larger ratio covers both sides: a 300x300 view and a 600x400 picture give
                // 0.75, so the image is 450x300 and is shifted left by 75.
                float scale = Math.max(getWidth() / dw, getHeight() / dh);
                mMatrix.postScale(scale, scale);
                mMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
            }
        }
        setImageMatrix(mMatrix);
    }
}
