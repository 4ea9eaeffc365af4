/*
 * Starts the fill animation for the star at index, one task per selected star out of count. Its
 * listener swaps the drawable and, for the last star, triggers the highlight.
 */
package co.mellevel.lib.rate;

import android.animation.AnimatorSet;

import co.mellevel.lib.rate.util.RateAnimations;

class StarFillTask implements Runnable {

    final RateDialog dialog;
    final int index;
    final int count;

    StarFillTask(RateDialog dialog, int index, int count) {
        this.dialog = dialog;
        this.index = index;
        this.count = count;
    }

    @Override
    public void run() {
        AnimatorSet fillAnimSet = RateAnimations.createStarFill(dialog.starViews[index]);
        fillAnimSet.addListener(new StarFillListener(this));
        fillAnimSet.start();
    }

}
