/*
 * Drives one star's fill in template 6. The star switches to the checked drawable as its fill
 * starts. When the last selected star's fill ends, the highlight is posted to that star's queue.
 */
package co.mellevel.lib.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class StarFillListener extends AnimatorListenerAdapter {

    final StarFillTask task;

    StarFillListener(StarFillTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        task.dialog.starViews[task.index].setImageResource(task.dialog.checkedStarRes);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (task.index == task.count - 1) {
            task.dialog.starViews[task.count - 1].post(new LottieHighlightTask(this));
        }
    }
}
