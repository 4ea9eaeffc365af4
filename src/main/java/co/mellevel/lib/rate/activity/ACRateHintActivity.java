/*
 * Plays a hint animation on an image and shows a long toast naming the app, then closes. onStart
 * starts the animation; the shared listener runs it one more time after it first ends and finishes
 * the activity after the second end. onStop also finishes it, so the activity never stays alive in
 * the background.
 */
package co.mellevel.lib.rate.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import co.mellevel.lib.rate.R;

public class ACRateHintActivity extends Activity {

    /**
     * One listener serves both runs, so playCount counts ends across them.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        private int playCount = 0;

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The post-increment makes the first end see 0 and restart the hint; any later end
            // finishes the activity.
            if (playCount++ == 0) {
                View imageViewHint = findViewById(R.id.imageViewHint);
                imageViewHint.startAnimation(createHintAnimation());
            } else {
                finish();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Builds a new set on each call so each run starts fresh while all runs report to the same
     * listener.
     */
    private Animation createHintAnimation() {
        Animation animation;

        // 淡入动画
        AlphaAnimation animAppear = new AlphaAnimation(0.f, 1.f);
        animAppear.setDuration(600);

        // 上移动画
        TranslateAnimation animMove = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, -0.5f);
        // The image keeps its X position and rises by half of its parent's height; the start
        // offset delays the rise 300 ms.
        animMove.setDuration(600);
        animMove.setStartOffset(300);
        animMove.setInterpolator(new AccelerateDecelerateInterpolator());

        // 淡出动画
        AlphaAnimation animDisappear = new AlphaAnimation(1.f, 0.f);
        // The 600 ms offset starts the fade-out after the fade-in's start.
        animDisappear.setDuration(600);
        animDisappear.setStartOffset(600);

        // false keeps each child's own interpolator instead of a shared one.
        animation = new AnimationSet(false);
        ((AnimationSet) animation).addAnimation(animAppear);
        ((AnimationSet) animation).addAnimation(animMove);
        ((AnimationSet) animation).addAnimation(animDisappear);
        ((AnimationSet) animation).setFillAfter(true);

        // On an AnimationSet, setDuration also sets the duration of each child; with fill-after
        // the image stays at its last, faded and raised, frame.
        animation.setDuration(1500);
        animation.setAnimationListener(animationListener);

        return animation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_hint);
    }

    @Override
    protected void onStart() {
        super.onStart();
        View imageViewHint = findViewById(R.id.imageViewHint);
        imageViewHint.startAnimation(createHintAnimation());
        // getAppName fills the string resource's format argument with the app label.
        Toast.makeText(this, getString(R.string.rate_star_hint, getAppName()), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    /**
     * Returns the label of this package, or an empty string if the package lookup throws
     * NameNotFoundException.
     */
    public String getAppName() {
        PackageManager packageManager = getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getPackageInfo(getPackageName(), 0).applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
