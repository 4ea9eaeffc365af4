/*
 * Full-screen page that shows a HomeNativeAd taken from AdRegistry by the intent's "home_ad_id"
 * extra. onCreate picks a layout by the ad's layoutType, binds the views, tells the ad's listeners
 * it is ready and disables the ad while the page is up. Back or the close button releases the ad,
 * fires onClose, re-enables and reloads it. If the page is destroyed without a close, onDestroy
 * only re-enables the ad. Any missing, unusable or failing ad closes the page at once.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.nativead.HomeNativeAd;

public class HomeAdActivity extends Activity implements View.OnClickListener {

    /**
     * Set only when a usable ad is found, and cleared on close so that onDestroy does not handle
     * it a second time.
     */
    private HomeNativeAd homeAd;

    /**
     * Requires the activity_home_ad1 layout and both bitmaps, which onCreate checks before calling
     * this. The image bitmap fills both the picture view and its shadow view.
     */
    private void bindAdViews() {
        ImageView adLogo = findViewById(R.id.imageViewAdIcon);
        TextView adName = findViewById(R.id.textViewAppName);
        TextView adTitle = findViewById(R.id.textViewAppDesc);
        TextView adBtnText = findViewById(R.id.textViewAction);

        findViewById(R.id.closeAdImageView).setOnClickListener(this);

        adName.setText(homeAd.adTitle);
        adTitle.setText(homeAd.adDescription);
        adBtnText.setText(homeAd.title);

        adLogo.setImageBitmap(homeAd.iconBitmap);
        homeAd.bindView(adBtnText);
        // The drawable is looked up by name, so an app can supply its own button background; an ID
        // of 0 means none is defined and the layout's default stays.
        int drawableId = getResources().getIdentifier("native_ad_btn", "drawable", getPackageName());
        if (drawableId != 0) {
            adBtnText.setBackgroundResource(drawableId);
        }

        ((ImageView) findViewById(R.id.imageViewAdPicShadow)).setImageBitmap(homeAd.imageBitmap);
        ((ImageView) findViewById(R.id.imageViewAdPic)).setImageBitmap(homeAd.imageBitmap);
    }

    /**
     * Used for layoutType 3, where one image view carries the ad and is passed to bindView.
     */
    private void bindImageAd() {
        findViewById(R.id.closeAdImageView).setOnClickListener(this);
        ImageView adIV = findViewById(R.id.adImageView);
        adIV.setImageBitmap(homeAd.imageBitmap);
        homeAd.bindView(adIV);
    }

    /**
     * Because && binds tighter than ||, portrait is locked unless the device runs 8.0 or 8.1 and
     * the target is 8.1 or higher. For example, SDK 26 with target 26 locks, SDK 27 with target 30
     * does not, and SDK 33 always locks.
     */
    private void lockOrientation() {
        int applyOrientationSdk = Build.VERSION_CODES.O;

        // Portrait is not forced on Android 8.0/8.1 when the app targets 8.1 or higher
        if (Build.VERSION.SDK_INT != applyOrientationSdk
                && Build.VERSION.SDK_INT != (applyOrientationSdk + 1)//8.1 next
                || getApplicationInfo().targetSdkVersion < applyOrientationSdk + 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // The order matters: the listener is fired once and then cleared so that it cannot fire
        // again, the ad is re-enabled before it reloads, and the reference is dropped last.
        if (homeAd != null) {
            homeAd.release();
            if (homeAd.eventListener != null) {
                homeAd.eventListener.onClose();
                homeAd.eventListener = null;
            }
            homeAd.setDisabled(false);
            homeAd.reload();
            homeAd = null;
        }

        try {
            super.onBackPressed();
        } catch (Exception ignore) {
            // the activity may already be finishing
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A page destroyed without a close, e.g. to be recreated, enables its ad again.
        if (homeAd != null) {
            homeAd.setDisabled(false);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // The close button goes through back handling, so both paths run the same cleanup.
        if (v.getId() == R.id.closeAdImageView) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockOrientation();

        // A missing extra gives a null ID, which finds no usable ad, and the page then finishes.
        String adId = getIntent().getStringExtra("home_ad_id");
        try {
            AdBase adBase = AdRegistry.ads.get(adId);
            if (adBase instanceof HomeNativeAd && adBase.isAvailable()) {
                homeAd = (HomeNativeAd) adBase;

                // Layout types 2, 4, 5 and 6 finish at once, without notifying listeners or
                // disabling the ad; type 3 uses the image page; every other type needs both
                // bitmaps.
                if (homeAd.layoutType == 4 || homeAd.layoutType == 5
                        || homeAd.layoutType == 6 || homeAd.layoutType == 2) {
                    finish();
                    return;
                } else if (homeAd.layoutType == 3) {
                    setContentView(R.layout.activity_home_ad3);
                    bindImageAd();
                } else {
                    if (homeAd.iconBitmap == null || homeAd.imageBitmap == null) {
                        finish();
                        return;
                    }
                    setContentView(R.layout.activity_home_ad1);
                    int drawableId = getResources().getIdentifier("native_ad_page_bg1", "drawable", getPackageName());
                    if (drawableId != 0) {
                        findViewById(R.id.homeAdContainer).setBackgroundResource(drawableId);
                    }
                    bindAdViews();
                }

                // Listeners are told only after the layout is bound, and both listeners are
                // notified when both are set.
                if (homeAd.eventListener != null) {
                    homeAd.eventListener.onReady();
                }
                if (homeAd.displayListener != null) {
                    homeAd.displayListener.onReady();
                }
                // The ad stays disabled while the page is open; closing it or destroying the page
                // re-enables it.
                homeAd.setDisabled(true);
                return;
            }
        } catch (Exception e) {
            // any failure closes the page below
        }
        // Reached when no usable ad was found or any step above threw.
        finish();
    }
}
