/*
 * Shows one native ad on a full page, taken from the ad library for a placement passed in the
 * intent, and closes the page when no native ad is available or the shown one is no longer ready.
 * Two ad subtypes attach their own layouts into the root view, and any other subtype fills this
 * activity's own image, text and button views. The shared adClicked flag is set by each path's
 * click listener and read by onResume, which then closes the page, and by onStop, which skips its
 * reload. currentAd holds the ad on screen so it can be released, reloaded and detached across the
 * lifecycle.
 */
package com.velvovia.vpn.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;

import app.util.AppHelper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.image.AdImageLoader;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;

import com.crashlytics.android.Crashlytics;

import free.vpnunblock.proxy.pro.R;

public class FullNativeAdActivity extends BaseActivity {

    private Context context;
    /**
     * The ad now on screen; released before another replaces it, reloaded in onStop and stripped
     * of its listeners in onDestroy.
     */
    private BaseNativeAd currentAd;

    private ConstraintLayout rootView;
    private ImageView adPicView;
    private ImageView adIconView;
    private TextView appNameText;
    private TextView appDescText;
    private FrameLayout adChoiceLayout;
    private TextView actionText;
    private ContentLoadingProgressBar progressBar;
    private Space actionSpace;
    private Space adSpaceView;
    /**
     * Cleared each time an ad is shown and set by that ad's click listener; true makes onResume
     * close the page and stops onStop from reloading.
     */
    private boolean adClicked = false;

    /**
     * Releases the previous ad and removes any view left under R.id.admobRootView, so showing a
     * second ad does not stack two copies, then hands the two special subtypes to their own
     * methods.
     */
    private void showNativeAd(final BaseNativeAd ad) {
        if (currentAd != null) {
            currentAd.release();
        }

        View admobView = findViewById(R.id.admobRootView);
        if (admobView != null) {
            rootView.removeView(admobView);
        }

        if (ad instanceof AdmobNativeAd) {
            showAdmobAd(ad);
            return;
        }
        if (ad instanceof FacebookNativeAd) {
            showFbSplashAd(ad);
            return;
        }

        // Only ads of neither special subtype reach this point and use the activity's own views.
        showAdViews();

        adChoiceLayout.removeAllViews();
        appNameText.setText(ad.adTitle);
        // An empty or null description hides the text view that showAdViews has just made visible.
        if (!TextUtils.isEmpty(ad.adDescription)) {
            appDescText.setText(ad.adDescription);
        } else {
            appDescText.setVisibility(View.INVISIBLE);
        }

        actionText.setText(ad.title);
        // A preloaded bitmap is used unless it is null or already recycled; otherwise the image is
        // fetched from its URL into the view.
        if (ad.iconBitmap == null || ad.iconBitmap.isRecycled()) {
            AdImageLoader.loadIcon(context, ad.iconUrl, adIconView);
        } else {
            adIconView.setImageBitmap(ad.iconBitmap);
        }

        if (ad.imageBitmap == null || ad.imageBitmap.isRecycled()) {
            AdImageLoader.loadImage(context, ad.imageUrl, adPicView);
        } else {
            adPicView.setImageBitmap(ad.imageBitmap);
        }

        ad.bindView(actionText);
        adClicked = false;
        // On a click the ad is released, the action text gives way to the progress bar and a new
        // ad is requested; the flag makes onResume close the page on return.
        ad.setAdListener(new SimpleAdListener() {
            @Override
            public void onClick() {
                super.onClick();

                adClicked = true;
                ad.release();
                actionText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                ad.reload();
            }
        });

        currentAd = ad;
    }

    /**
     * The progress bar stays invisible here and in hideAdViews; only the click listener shows it.
     */
    private void showAdViews() {
        adPicView.setVisibility(View.VISIBLE);
        adIconView.setVisibility(View.VISIBLE);
        appNameText.setVisibility(View.VISIBLE);
        appDescText.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.VISIBLE);
        actionSpace.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.VISIBLE);
    }

    private void hideAdViews() {
        adPicView.setVisibility(View.INVISIBLE);
        adIconView.setVisibility(View.INVISIBLE);
        appNameText.setVisibility(View.INVISIBLE);
        appDescText.setVisibility(View.INVISIBLE);

        progressBar.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.INVISIBLE);
        actionSpace.setVisibility(View.INVISIBLE);
        actionText.setVisibility(View.INVISIBLE);
    }

    private void loadAd() {
        String placement;
        try {
            placement = getIntent().getStringExtra("placement");
        } catch (Exception e) {
            placement = null;
        }

        // A missing or empty extra, or one that throws while being read, falls back to the
        // "return_app" placement.
        placement = TextUtils.isEmpty(placement) ? "return_app" : placement;

        AdShow.Builder builder = new AdShow.Builder(this);
        builder.setIncludedIds("native_admob", "native_fb");
        builder.setPlacements(placement);
        builder.setScene(AppHelper.getCurrentFlag());
        // A result that is not a BaseNativeAd, null included, closes the page at once.
        AdBase ad = builder.build().findAd(false);
        if (ad instanceof BaseNativeAd) {
            showNativeAd((BaseNativeAd) ad);
        } else {
            finish();
        }
    }

    private void bindViews() {
        rootView = findViewById(R.id.rootView);
        adPicView = findViewById(R.id.imageViewAdPic);
        adIconView = findViewById(R.id.imageViewAdIcon);
        appNameText = findViewById(R.id.textViewAppName);
        appDescText = findViewById(R.id.textViewAppDesc);
        actionText = findViewById(R.id.textViewAction);
        progressBar = findViewById(R.id.progressForwardingAd);
        adChoiceLayout = findViewById(R.id.adChoiceLayout);
        actionSpace = findViewById(R.id.actionSpace);
        adSpaceView = findViewById(R.id.adSpaceView);
    }

    /**
     * Finishes the page; an exception thrown by finish is logged instead of escaping.
     */
    public void closePage(View v) {
        try {
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_full_native_ad);
        // The views must be bound after setContentView and before loadAd, because showNativeAd
        // writes to these fields.
        bindViews();

        loadAd();
    }

    @Override
    protected void onDestroy() {
        // Detaches the ad, icon and image callbacks so the pooled ad neither keeps nor reports to
        // this destroyed activity.
        if (currentAd != null) {
            currentAd.setAdListener(null);
            currentAd.setIconListener(null);
            currentAd.setImageListener(null);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // No ad, or an ad that has stopped being ready, closes the page whenever it comes back to
        // the foreground.
        if (currentAd == null || !currentAd.isAdReady()) {
            finish();
            return;
        }

        // returning after the ad was clicked closes the page
        if (adClicked) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (adChoiceLayout.getChildCount() > 0) {
            adChoiceLayout.removeAllViews();
        }

        // The ad is reloaded on stop only while the VPN is connected, no click has happened and an
        // ad exists.
        if (VpnAgent.getInstance(context).isConnected() && !adClicked && currentAd != null) {
            currentAd.reload();
        }
    }

    /**
     * Hides the activity's own views and empties the root entirely before the subtype attaches its
     * own layout; its listener only records the click.
     */
    private void showFbSplashAd(BaseNativeAd ad) {
        hideAdViews();
        rootView.removeAllViews();

        FacebookNativeAd fbAd = (FacebookNativeAd) ad;
        fbAd.attachTo(rootView, R.layout.fb_splash_native_layout);
        ad.setAdListener(new SimpleAdListener() {
            @Override
            public void onClick() {
                super.onClick();
                adClicked = true;
            }
        });

        currentAd = ad;
        adClicked = false;
    }

    private void showAdmobAd(BaseNativeAd ad) {
        hideAdViews();
        // The placeholder's layout params are handed to attachTo along with the root view and the
        // content layout.
        ViewGroup.LayoutParams params = adSpaceView.getLayoutParams();

        AdmobNativeAd admobAd = (AdmobNativeAd) ad;
        admobAd.attachTo(rootView, R.layout.layout_return_admob_content, params);
        ad.setAdListener(new SimpleAdListener() {
            @Override
            public void onClick() {
                super.onClick();
                adClicked = true;
            }
        });

        currentAd = ad;
        // The flag is cleared after the new listener is set, so a click on the earlier ad cannot
        // leave it true.
        adClicked = false;
    }
}
