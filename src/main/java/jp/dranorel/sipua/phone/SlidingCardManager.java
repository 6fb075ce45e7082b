package jp.dranorel.sipua.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.dranorel.sipua.R;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.InCallScreen;

/**
 * Shows the call card of the in-call screen over its main frame. The card can only be shown
 * once the main window is attached; WindowAttachNotifierView, a hidden view added to the main
 * frame, tells the manager when that happens.
 */
public class SlidingCardManager {

    private final InCallScreen mInCallScreen;
    private final ViewGroup mMainFrame;
    private boolean mWindowAttached = false;
    private boolean mPopupPending = false;

    public SlidingCardManager(UserAgent ua, InCallScreen inCallScreen, ViewGroup mainFrame) {
        mInCallScreen = inCallScreen;
        mMainFrame = mainFrame;
    }

    /**
     * Shows the call card now, or as soon as the main window is attached.
     */
    public void showPopup() {
        if (!mWindowAttached) {
            mPopupPending = true;
            return;
        }
        mPopupPending = false;
        View card = mInCallScreen.findViewById(R.id.callCard);
        if (card != null) {
            card.setVisibility(View.VISIBLE);
        }
        if (mMainFrame != null) {
            mMainFrame.setVisibility(View.VISIBLE);
        }
    }

    void handleWindowAttachChanged(boolean attached) {
        mWindowAttached = attached;
        if (attached && mPopupPending) {
            showPopup();
        }
    }

    /**
     * A view without content whose only task is to report the main window's attach and detach to
     * the SlidingCardManager.
     */
    public static class WindowAttachNotifierView extends View {
        private SlidingCardManager mSlidingCardManager;

        public WindowAttachNotifierView(Context context) {
            super(context);
        }

        public void setSlidingCardManager(SlidingCardManager manager) {
            mSlidingCardManager = manager;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (mSlidingCardManager != null) {
                mSlidingCardManager.handleWindowAttachChanged(true);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (mSlidingCardManager != null) {
                mSlidingCardManager.handleWindowAttachChanged(false);
            }
        }
    }
}
