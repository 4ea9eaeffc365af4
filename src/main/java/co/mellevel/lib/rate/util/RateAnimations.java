/*
 * Builds ready-to-start animations for the rate dialog; each factory only configures and returns,
 * so callers decide when to start them and in what order. The property animators change the view's
 * real translation, scale and alpha. The two area animations are view Animations that only move
 * the drawing, which is why the rate area gets a listener that hides it when its slide ends.
 */
package co.mellevel.lib.rate.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Animations of the rate dialog: star pops and fills, the guide dot's flight, fades, and the
 * switch from the rate area to the feedback area.
 */
public class RateAnimations {

    /**
     * The dot is given the star-to-dot offset (dx, dy) and flies back along it, from its resting
     * place onto the star, fading out on arrival.
     */
    public static AnimatorSet createDotFlight(View dot, float dx, float dy) {
        AnimatorSet set = new AnimatorSet();
        // Moving from 0 to -dx and -dy brings the dot back from where it sits by the given offset,
        // landing it on the star.
        ObjectAnimator moveX = ObjectAnimator.ofFloat(dot, "translationX", 0f, -dx);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(dot, "translationY", 0f, -dy);
        ObjectAnimator fade = ObjectAnimator.ofFloat(dot, "alpha", 1f, 0f);
        fade.setStartDelay(800L);
        fade.setDuration(200L);
        // Both axes start together, and the fade starts only after the move; the fade also carries
        // its own 800 ms start delay.
        set.play(moveX).with(moveY).before(fade);
        moveX.setDuration(800L);
        moveY.setDuration(800L);
        // Set on the whole AnimatorSet, this interpolator replaces each child's interpolator,
        // including the fade's.
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        return set;
    }

    public static AnimatorSet createStarFill(View star) {
        AnimatorSet set = new AnimatorSet();
        // Scales from 0.6 up past full size to 1.2 and back to 1 within 200 ms, giving a quick
        // bounce.
        set.playTogether(ObjectAnimator.ofFloat(star, "scaleX", 0.6f, 1.2f, 1f), ObjectAnimator.ofFloat(star, "scaleY", 0.6f, 1.2f, 1f));
        set.setDuration(200L);
        return set;
    }

    public static Animator createStarPop(View star) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(star, "scaleX", 0f, 1f), ObjectAnimator.ofFloat(star, "scaleY", 0f, 1f));
        // The overshoot lets the star grow a little past full size before settling at 1.
        set.setInterpolator(new OvershootInterpolator());
        set.setDuration(300L);
        return set;
    }

    public static Animator createStarPopAlt(View star) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(star, "alpha", 0f, 1f), ObjectAnimator.ofFloat(star, "scaleX", 0.5f, 1f), ObjectAnimator.ofFloat(star, "scaleY", 0.5f, 1f));
        set.setDuration(300L);
        return set;
    }

    public static Animator createFadeOut(View view) {
        return ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(300L);
    }

    public static Animator createFadeIn(View view) {
        return ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(300L);
    }

    public static Animator createStarIn(View star) {
        return ObjectAnimator.ofFloat(star, "alpha", 0f, 1f).setDuration(200L);
    }

    /**
     * Always starts from translationY 0, whatever the view's current offset.
     */
    public static Animator createSlideY(View view, float dy) {
        return ObjectAnimator.ofFloat(view, "translationY", 0f, dy).setDuration(300L);
    }

    /**
     * Slides the rate area out to the left and hides it when done.
     */
    public static Animation createRateAreaAnim(final View area) {
        // Measured relative to the area's own width, -1 moves it exactly one width to the left,
        // while its vertical position stays the same.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(300L);
        // A view Animation leaves the view in place once it is over, so without this switch to
        // GONE the area would reappear.
        animation.setAnimationListener(new AreaVisibility(area, View.GONE));
        return animation;
    }

    /**
     * Shows the feedback area at once and slides it in from the right.
     */
    public static Animation createFeedbackAreaAnim(View area) {
        // Made visible before the slide starts, because a hidden view would not draw the
        // animation.
        area.setVisibility(View.VISIBLE);
        // Starts one width of its own to the right and ends in its laid-out place.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(300L);
        return animation;
    }

    /**
     * Applies a fixed visibility when an animation ends; the start and repeat callbacks need
     * nothing.
     */
    private static class AreaVisibility implements Animation.AnimationListener {
        private final View area;
        private final int endVisibility;

        AreaVisibility(View area, int endVisibility) {
            this.area = area;
            this.endVisibility = endVisibility;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            area.setVisibility(endVisibility);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
