/*
 * Plays the click highlight over the last filled star in template 6. It shifts the highlight view
 * by the difference between its screen center and the star's, so the two centers meet. It then
 * plays the animation once and hides the view when it ends.
 */
package co.mellevel.lib.rate;

import android.graphics.Rect;
import android.view.View;

class LottieHighlightTask implements Runnable {

    final StarFillListener listener;

    LottieHighlightTask(StarFillListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Rect targetStarRect = new Rect();
        listener.task.dialog.starViews[listener.task.index].getGlobalVisibleRect(targetStarRect);
        // Only template 6 looks this view up; other templates leave it null.
        if (listener.task.dialog.lottieView != null) {
            Rect from = new Rect();
            listener.task.dialog.lottieView.getGlobalVisibleRect(from);
            // For a highlight center x of 500 and a star center x of 320, dx is 180, and a
            // translation of -180 moves the highlight left onto the star.
            float dx = from.centerX() - targetStarRect.centerX();
            float dy = from.centerY() - targetStarRect.centerY();
            listener.task.dialog.lottieView.setVisibility(View.VISIBLE);
            listener.task.dialog.lottieView.setTranslationX(-dx);
            listener.task.dialog.lottieView.setTranslationY(-dy);
            listener.task.dialog.lottieView.setAnimation("rate_click_highlight.json");
            listener.task.dialog.lottieView.loop(false);
            listener.task.dialog.lottieView.addAnimatorListener(new LottieEndListener(this));
            listener.task.dialog.lottieView.playAnimation();
        }
    }

}
