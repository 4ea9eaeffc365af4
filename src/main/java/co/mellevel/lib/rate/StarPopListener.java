/*
 * Lights each star as its intro pop starts and counts finished pops on the dialog. The fifth
 * finish, when the count read is 4, posts the description measurement to the last star's queue and
 * runs the post-pop step 480 ms later.
 */
package co.mellevel.lib.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class StarPopListener extends AnimatorListenerAdapter {

    final StarPopAnim popAnim;

    StarPopListener(StarPopAnim popAnim) {
        this.popAnim = popAnim;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (popAnim.dialog.animDoneCount++ == 4) {
            popAnim.dialog.starViews[4].post(new DescBottomMeasure(this));
            popAnim.dialog.handler.postDelayed(new PostPopStep(this), 480L);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        popAnim.star.setImageResource(popAnim.dialog.checkedStarRes);
        popAnim.star.setVisibility(View.VISIBLE);
    }

}
