/*
 * Creates slide-in and slide-out translate animations for a view along one of four edges. Each
 * animation is tied to a listener that shows the view as a slide-in starts and sets it GONE when a
 * slide-out ends. getSlideAnimation picks one of eight private TranslateAnimation subclasses by
 * Direction. Each subclass fixes its start and end offsets, duration, fill-after and interpolator.
 * The animation is returned unstarted, so the caller still starts it on the view.
 */
package jp.dorleria.uitems;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * The SlideAnimation.
 *
 */
public class SlideAnimation {

    /**
     * The Direction.
     *
     */
    public static enum Direction {
        /**
         * FROM_ values slide the view in and make it visible; OUT_ values slide it out and set it
         * GONE once finished.
         */
        FROM_TOP, OUT_TOP, FROM_BOTTOM, OUT_BOTTOM, FROM_LEFT, OUT_LEFT, FROM_RIGHT, OUT_RIGHT
    }

    /**
     * @param direction
     * @param targetView
     * @param duration
     * @return Animation
     */
    public static Animation getSlideAnimation(Direction direction, View targetView, long duration) {
        // A null interpolator makes each animation fall back to a LinearInterpolator.
        return getSlideAnimation(direction, targetView, duration, null);
    }

    /**
     * @param direction
     * @param targetView
     * @param duration
     * @param interpolator
     * @return Animation
     */
    public static Animation getSlideAnimation(Direction direction, View targetView, long duration,
            Interpolator interpolator) {
        Animation anim = null;
        // Every Direction value has a case, so anim is non-null after the switch; a null direction
        // throws a NullPointerException at the switch.
        switch (direction) {
        case FROM_TOP:
            anim = new ShowFromTop(duration, interpolator);
            break;
        case OUT_TOP:
            anim = new HideToTop(duration, interpolator);
            break;
        case FROM_BOTTOM:
            anim = new ShowFromBottom(duration, interpolator);
            break;
        case OUT_BOTTOM:
            anim = new HideToBottom(duration, interpolator);
            break;
        case FROM_LEFT:
            anim = new ShowFromLeft(duration, interpolator);
            break;
        case OUT_LEFT:
            anim = new HideToLeft(duration, interpolator);
            break;
        case FROM_RIGHT:
            anim = new ShowFromRight(duration, interpolator);
            break;
        case OUT_RIGHT:
            anim = new HideToRight(duration, interpolator);
            break;
        }
        if (anim != null) {
            // The listener is what changes visibility; without it an OUT_ animation would leave
            // the view VISIBLE, held at its off-screen end offset by fill-after.
            anim.setAnimationListener(new SlideAnimationListener(direction, targetView));
        }
        return anim;
    }

    /**
     * Holds the direction and view for one animation, because visibility changes depend on whether
     * it slides in or out.
     */
    private static class SlideAnimationListener implements Animation.AnimationListener {
        private Direction mDir;
        private View mTargetView;

        /**
         * @param animationClose
         * @param targetView
         */
        public SlideAnimationListener(Direction animationClose, View targetView) {
            super();
            mDir = animationClose;
            mTargetView = targetView;
        }

        /**
         * {@inheritDoc}
         *
         * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
         */
        public void onAnimationStart(Animation animation) {
            // With a null target the listener does nothing: the animation still runs, but
            // visibility is left to the caller.
            if (mTargetView == null) {
                return;
            }
            // Slide-ins are made visible as they start, so the view is drawn from its off-screen
            // starting offset; slide-outs need no change here.
            switch (mDir) {
            case FROM_TOP:
            case FROM_BOTTOM:
            case FROM_LEFT:
            case FROM_RIGHT:
                mTargetView.setVisibility(View.VISIBLE);
                break;
            }
        }

        /**
         * {@inheritDoc}
         *
         * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
         */
        public void onAnimationEnd(Animation animation) {
            if (mTargetView == null) {
                return;
            }
            switch (mDir) {
            case OUT_TOP:
            case OUT_BOTTOM:
            case OUT_LEFT:
            case OUT_RIGHT:
                mTargetView.setVisibility(View.GONE);
                break;
            }
            // Clearing drops the transform kept by fill-after, so a view that slid in rests at its
            // laid-out place and one that slid out is already GONE.
            mTargetView.clearAnimation();
        }

        /**
         * {@inheritDoc}
         *
         * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
         */
        public void onAnimationRepeat(Animation animation) {
            // NOP
        }

    }

    /**
     * Moves on Y only, from -1.0 of its own height to 0; for example, a 200 px tall view starts
     * 200 px above its place. The X values are 0, so their parent-relative type has no effect.
     */
    private static class ShowFromTop extends TranslateAnimation {
        public ShowFromTop(long duration, Interpolator interpolator) {
            super(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            setDuration(duration);
            // Fill-after keeps the end offset after the run until the listener clears the
            // animation.
            setFillAfter(true);
            setFillEnabled(true);
            setInterpolator(interpolator == null ? new LinearInterpolator() : interpolator);
        }
    }

    /**
     * Mirror of ShowFromTop: Y goes from 0 to -1.0 of the view's own height, ending one full
     * height above.
     */
    private static class HideToTop extends TranslateAnimation {
        public HideToTop(long duration, Interpolator interpolator) {
            super(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
            setDuration(duration);
            setFillAfter(true);
            setFillEnabled(true);
            setInterpolator(interpolator == null ? new LinearInterpolator() : interpolator);
        }
    }

    /**
     * Y starts 1.0 of the view's own height below its place and ends at 0.
     */
    private static class ShowFromBottom extends TranslateAnimation {
        public ShowFromBottom(long duration, Interpolator interpolator) {
            super(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            setDuration(duration);
            setFillAfter(true);
            setFillEnabled(true);
            setInterpolator(interpolator == null ? new LinearInterpolator() : interpolator);
        }
    }

    /**
     * Y goes from 0 to 1.0 of the view's own height, ending one full height below.
     */
    private static class HideToBottom extends TranslateAnimation {
        public HideToBottom(long duration, Interpolator interpolator) {
            super(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
            setDuration(duration);
            setFillAfter(true);
            setFillEnabled(true);
            setInterpolator(interpolator == null ? new LinearInterpolator() : interpolator);
        }
    }

    /**
     * Moves on X only, from -1.0 of the view's own width to 0; for example, a 300 px wide view
     * starts 300 px to the left.
     */
    private static class ShowFromLeft extends TranslateAnimation {
        public ShowFromLeft(long duration, Interpolator interpolator) {
            super(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            setDuration(duration);
            setFillAfter(true);
            setFillEnabled(true);
            setInterpolator(interpolator == null ? new LinearInterpolator() : interpolator);
        }
    }

    private static class HideToLeft extends TranslateAnimation {

        /**
         * X goes from 0 to -1.0 of the view's own width, ending one full width to the left.
         */
        public HideToLeft(long duration, Interpolator interpolator) {
            super(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            setDuration(duration);
            setFillAfter(true);
            setFillEnabled(true);
            setInterpolator(interpolator == null ? new LinearInterpolator() : interpolator);
        }

    }

    /**
     * X starts 1.0 of the view's own width to the right and ends at 0.
     */
    private static class ShowFromRight extends TranslateAnimation {
        public ShowFromRight(long duration, Interpolator interpolator) {
            super(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            setDuration(duration);
            setFillAfter(true);
            setFillEnabled(true);
            setInterpolator(interpolator == null ? new LinearInterpolator() : interpolator);
        }
    }

    /**
     * X goes from 0 to 1.0 of the view's own width, ending one full width to the right.
     */
    private static class HideToRight extends TranslateAnimation {
        public HideToRight(long duration, Interpolator interpolator) {
            super(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            setDuration(duration);
            setFillAfter(true);
            setFillEnabled(true);
            setInterpolator(interpolator == null ? new LinearInterpolator() : interpolator);
        }
    }

}
