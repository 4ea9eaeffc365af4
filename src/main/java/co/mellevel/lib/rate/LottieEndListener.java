/*
 * Hides the highlight animation view when its animation ends. It reaches the view through the
 * highlight task, its fill listener and the fill task; the other callbacks do nothing.
 */
package co.mellevel.lib.rate;

import android.animation.Animator;
import android.view.View;

class LottieEndListener implements Animator.AnimatorListener {

    final LottieHighlightTask highlight;

    LottieEndListener(LottieHighlightTask highlight) {
        this.highlight = highlight;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        highlight.listener.task.dialog.lottieView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

}
