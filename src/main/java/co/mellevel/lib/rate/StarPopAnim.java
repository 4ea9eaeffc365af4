/*
 * Plays the intro pop of one star. It first sets the dialog's shared checked drawable for
 * templates 2, 1 and 6, leaving it unchanged for the others. It then starts the template 6 or
 * general pop animation, stored in popAnimator, which each star overwrites.
 */
package co.mellevel.lib.rate;

import android.widget.ImageView;

import co.mellevel.lib.rate.util.RateAnimations;

class StarPopAnim implements Runnable {

    final RateDialog dialog;
    final ImageView star;

    StarPopAnim(RateDialog dialog, ImageView star) {
        this.dialog = dialog;
        this.star = star;
    }

    @Override
    public void run() {
        if (dialog.template == 2) dialog.checkedStarRes = R.drawable.ic_star5_tmpl2;
        else if (dialog.template == 1) dialog.checkedStarRes = R.drawable.ic_star_checked_tmpl2;
        else if (dialog.template == 6) dialog.checkedStarRes = R.drawable.ic_star_checked_tmpl4;

        if (dialog.template == 6) dialog.popAnimator = RateAnimations.createStarPopAlt(star);
        else dialog.popAnimator = RateAnimations.createStarPop(star);
        dialog.popAnimator.addListener(new StarPopListener(this));
        dialog.popAnimator.start();
    }

}
