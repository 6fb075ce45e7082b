/*
 * Draws one line of text that scrolls from right to left and cycles through a list of messages. A
 * background thread runs the runnable. On each pass it posts the next message, resets the x
 * position, then moves the text left by the speed every frame of about 16 ms and asks for a redraw
 * until the text has left the view. Text changes go through a main-looper Handler, so the drawn
 * text and its width are written on the UI thread while the position is written by the scroll
 * thread. startTelop and stopTelop start and stop the cycle.
 */
package jp.dranorel.sipua.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.DranoRelApp;

public class TelopTextView extends View {
    private static final int MSG_SET_TEXT = 1;
    /**
     * Messages shown in turn; mCurrentIndex points at the next one to show and wraps back to 0 in
     * setTelopText.
     */
    private final List<String> mTelopMessageList = new ArrayList<String>(3);
    private int mCurrentIndex = 0;

    private final Runnable runnable = new Runnable() {
        public void run() {
            // The end point is computed once per thread run from the text shown when the run
            // starts; e.g. text 200 px, view 480 px and screen 720 px give -480.
            int lock = getLastX();
            // A negative mRepeatLimit, such as the default -1, means scroll forever; otherwise
            // each finished pass counts once toward the limit.
            while ((mRepeatLimit < 0 || mRepeatCount < mRepeatLimit)
                    && mThread != null && !Thread.currentThread().isInterrupted()) {
                // Only posts the text change; mDisplayText and mTextWidth are updated later on the
                // UI thread, so this pass may still use the previous width.
                setTelopText();
                // A pass ends once x <= lock - mTextWidth; continuing the example, it starts at
                // 480 and runs to -480 - 200 = -680, which takes 232 frames at speed 5.
                mCurrentX = getMarqueeStartX();
                long sleep = 0;
                long sleep2 = 16L;
                long prevTime = System.currentTimeMillis();
                // 現在の位置がこの値以下になるまでループする
                while (!(mCurrentX <= (lock - mTextWidth))) {
                    // 文字を指定pixel分横にずらす
                    mCurrentX -= mTextMoveSpeed;
                    // 再描画を要求する
                    postInvalidate();
                    // sleepを取る
                    sleep = sleep2 - (System.currentTimeMillis() - prevTime);
                    // Sleeps only what is left of the 16 ms frame after the time spent since the
                    // last frame; if the frame already overran, the loop moves on at once.
                    if (sleep > 0) {
                        // An interrupt from stopThread that arrives during the sleep lands in the
                        // catch and ends this run.
                        try {
                            Thread.sleep(sleep);
                        } catch (Exception e) {
                            return;
                        }
                    }
                    prevTime = System.currentTimeMillis();
                }
                ++mRepeatCount;
            }
        }
    };

    /**
     * One running thread per view. A Thread can be started only once, so startMarquee replaces a
     * finished thread and checks isAlive before starting it.
     */
    private Thread mThread = new Thread(runnable);

    /**
     * Bound to the main looper, so setDisplayText may be called from the scroll thread while
     * measuring and layout requests still run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_TEXT:
                    String text = (String)msg.obj;
                    mDisplayText = text;
                    mTextWidth = mTextPaint.measureText(text);
                    // Layout is requested because measureWidth depends on the text width when the
                    // size is not exact.
                    requestLayout();
                    invalidate();
                    break;
            }
        }
    };

    private Paint mTextPaint;
    private int mCurrentX;
    private int mTextMoveSpeed;
    private String mDisplayText = "";
    private float mTextWidth;
    private int mRepeatLimit;
    private int mRepeatCount;
    private int mAscent;

    public TelopTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMarqueeView();
    }

    /**
     * Copies the list, so later changes to the caller's list do not affect the cycle, and restarts
     * from the first message.
     */
    public synchronized void startTelop(List<String> list) {
        mCurrentIndex = 0;
        mTelopMessageList.clear();
        mTelopMessageList.addAll(list);
        startMarquee();
    }

    public synchronized void stopTelop() {
        stopThread();
        clearMarquee();
        mTelopMessageList.clear();
        setDisplayText("");
    }

    private void stopThread() {
        mThread.interrupt();
        // A fresh, unstarted thread is kept so that startMarquee can start it later.
        mThread = new Thread(runnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopThread();
        super.onDetachedFromWindow();
    }

    /**
     * Picks messages round robin; with an empty list it leaves the current text on screen.
     */
    private synchronized void setTelopText() {
        if (mTelopMessageList.isEmpty()) {
            return;
        }
        if (mCurrentIndex >= mTelopMessageList.size()) {
            mCurrentIndex = 0;
        }
        setDisplayText(mTelopMessageList.get(mCurrentIndex++));
    }

    public void clearMarquee() {
        mCurrentX = getMarqueeStartX();
        mRepeatCount = 0;
    }

    /**
     * Resets the position and repeat count; a thread that is still alive keeps running with the
     * reset count instead of being restarted.
     */
    public void startMarquee() {
        clearMarquee();
        if (mThread.getState() == Thread.State.TERMINATED) {
            mThread = new Thread(runnable);
        }
        if (!mThread.isAlive()) {
            mThread.start();
        }
    }

    private void initMarqueeView() {
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(DranoRelApp.dp2px(20));
        // デフォルトの文字色は白
        mTextPaint.setColor(Color.WHITE);
        // デフォルトのスピード
        mTextMoveSpeed = 5;
        mRepeatCount = 0;
        setRepeatLimit(-1);
        // デフォルトのテキスト
        setDisplayText("");
        setPadding(0, 0, 0, 0);
    }

    public void setRepeatLimit(int repeatLimit) {
        mRepeatLimit = repeatLimit;
    }

    public void setTextMoveSpeed(int speed) {
        // Zero or negative values are ignored and the previous speed stays.
        if (speed > 0) {
            mTextMoveSpeed = speed;
        }
    }

    public void setDisplayText(String text) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TEXT, text));
    }

    public void setTextSize(int size) {
        mTextPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = 0;
        if (specMode == MeasureSpec.EXACTLY) {
            // match_parentのとき
            result = specSize;
        } else {
            // テキストの長さから表示に必要な幅を算出
            result = (int) mTextPaint.measureText(mDisplayText) + getPaddingLeft() + getPaddingRight();
            // UNSPECIFIED keeps the full text width; AT_MOST caps it at the parent's size.
            if (specMode == MeasureSpec.AT_MOST) {
                // wrap_contentのとき
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = 0;
        // ascent() is negative and is kept for onDraw to place the baseline; e.g. ascent -38 and
        // descent 10 give a height of 48 px with no padding.
        mAscent = (int) mTextPaint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            // match_parentのとき
            result = specSize;
        } else {
            // テキストのdescentとascentの差から表示に必要な高さを算出
            result = (int) (mTextPaint.descent() - mAscent) + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                // wrap_contentのとき
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Start x of a pass: the view width when it equals the screen width, the screen width when the
     * text is wider than the screen, and otherwise the larger of the view and text widths.
     */
    private int getMarqueeStartX() {
        Context context = getContext();
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int textWidth = (int) mTextPaint.measureText(mDisplayText);
        int layoutWidth = this.getMeasuredWidth();

        //画面幅とテレップ幅が同じ場合
        if (display.getWidth() == layoutWidth) {
            return layoutWidth;
        } else if (textWidth > display.getWidth()) {
            //文字列の長さが画面幅より長い場合
            return display.getWidth();
        } else if (layoutWidth > textWidth) {
            //画面幅が文字列より長い場合
            return layoutWidth;
        } else {
            return textWidth;
        }
    }

    /**
     * End x before the runnable subtracts the text width: minus the text width when the text is at
     * least as wide as the screen, otherwise minus the larger of the view and text widths.
     */
    private int getLastX() {
        Context context = getContext();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int textWidth = (int) mTextPaint.measureText(mDisplayText);
        int layoutWidth = this.getMeasuredWidth();

        if (textWidth >= display.getWidth()) {
            //文字列の長さが画面幅より長い場合
            return -textWidth;
        } else if (layoutWidth > textWidth) {
            //画面幅が文字列より長い場合
            return -layoutWidth;
        } else {
            return -textWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = this.getPaddingLeft() + mCurrentX;
        // Subtracting the negative ascent sets the baseline so the tallest glyphs start at the top
        // padding, e.g. baseline 38 for ascent -38.
        int y = this.getPaddingTop() - mAscent;

        canvas.drawText(mDisplayText, x, y, mTextPaint);
    }
}
