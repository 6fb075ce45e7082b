// Stand-in for MuPDF's viewer com.artifex.mupdf.mini.PageView: shows the page bitmap it is given
// and reports size changes and taps (left edge back, right edge forward, middle toggles the UI)
// to its PDFViewerActionListener.
package com.artifex.mupdf.mini;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.artifex.mupdf.fitz.Link;
import com.artifex.mupdf.fitz.Quad;

public class PageView extends View {

    public interface PDFViewerActionListener {
        void onPageViewSizeChanged(int w, int h);

        void onPageViewZoomChanged(float zoom);

        void toggleUI();

        void goBackward();

        void goForward();

        void gotoPage(int page);

        void gotoURI(String uri);
    }

    private PDFViewerActionListener mListener;
    private Bitmap mBitmap;
    private Link[] mLinks;
    private boolean mError;
    private final Paint mPaint = new Paint();

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActionListener(PDFViewerActionListener listener) {
        mListener = listener;
    }

    public void setBitmap(Bitmap bitmap, float zoom, boolean wentBack, Link[] links, Quad[] hits) {
        mBitmap = bitmap;
        mLinks = links;
        mError = false;
        invalidate();
    }

    public void setError() {
        mBitmap = null;
        mError = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null && w > 0 && h > 0) {
            mListener.onPageViewSizeChanged(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            float x = Math.max(0, (getWidth() - mBitmap.getWidth()) / 2f);
            float y = Math.max(0, (getHeight() - mBitmap.getHeight()) / 2f);
            canvas.drawBitmap(mBitmap, x, y, null);
        } else if (mError) {
            mPaint.setColor(Color.RED);
            canvas.drawLine(0, 0, getWidth(), getHeight(), mPaint);
            canvas.drawLine(getWidth(), 0, 0, getHeight(), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mListener != null) {
            float x = event.getX();
            if (mLinks != null) {
                for (Link link : mLinks) {
                    if (link.bounds != null && x >= link.bounds.x0 && x <= link.bounds.x1
                            && event.getY() >= link.bounds.y0 && event.getY() <= link.bounds.y1 && link.uri != null) {
                        mListener.gotoURI(link.uri);
                        return true;
                    }
                }
            }
            if (x < getWidth() / 3f) {
                mListener.goBackward();
            } else if (x > getWidth() * 2f / 3f) {
                mListener.goForward();
            } else {
                mListener.toggleUI();
            }
        }
        return true;
    }
}
