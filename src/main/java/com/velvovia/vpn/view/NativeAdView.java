/*
 * Shows one native ad in a frame. AdMob and Facebook ads attach their own fixed layouts in place
 * of this view's children. Any other ad fills the icon, image, headline, body and call-to-action
 * views of the layout inflated at construction. A shared listener marks clicks, swaps the
 * call-to-action for a progress bar and reloads the ad, and retryShow uses the click mark to show
 * the stored ad again. The bound ad is released when the view leaves the window.
 */
package com.velvovia.vpn.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import co.mellevel.lib.ad.base.AdEventListener;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.storage.VpnCache;

import free.vpnunblock.proxy.pro.R;

public class NativeAdView extends FrameLayout {
    private Context context;
    private ImageView mainImage;
    private ImageView iconImage;
    private TextView headlineView;
    private TextView bodyView;
    private TextView ctaView;
    private ContentLoadingProgressBar progressBar;
    private BaseNativeAd adData;
    private RelativeLayout adLayout;
    private ViewGroup.LayoutParams layoutParams;
    private FrameLayout adChoiceLayout;

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflateViews();
    }

    private String placement = "";
    private boolean adClicked;
    /**
     * AdMob ads reload when their ad is closed, while other ads are released and reloaded
     * immediately on click.
     */
    private AdEventListener adListener = new SimpleAdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (adData instanceof AdmobNativeAd) {
                adData.reload();
            }
        }

        @Override
        public void onClick() {
            adClicked = true;
            if (ctaView != null) {
                ctaView.setVisibility(INVISIBLE);
            }

            if (progressBar != null) {
                progressBar.setVisibility(VISIBLE);
            }

            adData.release();
            if (!(adData instanceof AdmobNativeAd)) {
                adData.reload();
            }
        }
    };


    /**
     * Returns true when an ad is shown. A null or unready ad, or a VIP user, hides the view and
     * returns false. The ad-choice container is emptied on every shown ad, before the branch by ad
     * type.
     */
    public boolean showAd(String placement, BaseNativeAd baseNativeAd) {
        if (baseNativeAd != null && baseNativeAd.isAdReady()) {
            if (VpnCache.isVip()) {
                setVisibility(GONE);
                return false;
            }
            setVisibility(VISIBLE);
            adChoiceLayout.removeAllViews();
            if (baseNativeAd instanceof AdmobNativeAd) {
                bindAdmobAd(baseNativeAd);
                return true;
            } else if (baseNativeAd instanceof FacebookNativeAd) {
                bindFbAd(baseNativeAd);
                return true;
            }

            reattachAdLayout(baseNativeAd);

            // The tag records that the fade-in has run, so only the first generic show of this
            // layout fades in from transparent over 200 ms.
            if (adLayout.getTag() == null) {
                adLayout.setTag(0);
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(adLayout, "alpha", 0F, 1F);
                alphaAnimator.setDuration(200L);
                alphaAnimator.start();
            }

            this.placement = placement;
            adData = baseNativeAd;
            // Looked up again when null. If the layout has no such view, the call-to-action is
            // skipped.
            if (ctaView == null) {
                ctaView = findViewById(R.id.ad_call_to_action);
            }
            if (ctaView != null) {
                // The call-to-action text comes from the ad's title field, while the headline uses
                // adTitle.
                ctaView.setText(baseNativeAd.title);
                ctaView.setVisibility(VISIBLE);
            }
            headlineView.setText(baseNativeAd.adTitle);
            bodyView.setText(baseNativeAd.adDescription);
            progressBar.setVisibility(INVISIBLE);
            ImageLoader.loadIcon(context, baseNativeAd.iconUrl, iconImage);
            ImageLoader.loadImage(context, baseNativeAd.imageUrl, mainImage);
            baseNativeAd.release();
            setOnClickListener(null);
            baseNativeAd.setAdListener(adListener);
            baseNativeAd.bindView(adLayout);
            // Reset after binding, so a new click is required before retryShow shows the ad again.
            adClicked = false;
            adData = baseNativeAd;
            return true;
        } else {
            setVisibility(GONE);
            return false;
        }
    }

    private void bindFbAd(BaseNativeAd baseNativeAd) {
        removeAllViews();
        FacebookNativeAd facebookNativeAd = (FacebookNativeAd) baseNativeAd;
        facebookNativeAd.attachTo(this, R.layout.fb_native_ad_layout);
        facebookNativeAd.setAdListener(adListener);
        adData = baseNativeAd;
        // Placement is not stored on this path, so retryShow reuses whatever the last generic show
        // stored.
        adClicked = false;
    }

    private void bindAdmobAd(BaseNativeAd baseNativeAd) {
        removeAllViews();
        AdmobNativeAd admobNativeAd = (AdmobNativeAd) baseNativeAd;
        admobNativeAd.attachTo(this, R.layout.layout_native_ad_admob);
        baseNativeAd.setAdListener(adListener);
        adData = baseNativeAd;
        adClicked = false;
    }

    private void inflateViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_native_ad_connect, this, true);
        mainImage = findViewById(R.id.ad_image);
        iconImage = findViewById(R.id.ad_icon);
        headlineView = findViewById(R.id.ad_headline);
        bodyView = findViewById(R.id.ad_body);
        ctaView = findViewById(R.id.ad_call_to_action);
        progressBar = findViewById(R.id.progressForwarding);
        adLayout = findViewById(R.id.native_ad_layout);
        adChoiceLayout = findViewById(R.id.ad_choice_layout);
        layoutParams = adLayout.getLayoutParams();
    }

    private void reattachAdLayout(BaseNativeAd baseNativeAd) {
        // addView throws if adLayout still has a parent, so the layout is removed from any other
        // parent and re-added with the params captured at inflation. Nothing happens when it is
        // already a direct child.
        if (indexOfChild(adLayout) == -1) {
            removeAllViews();
            ViewParent viewParent = adLayout.getParent();
            if (viewParent != null) {
                ViewGroup lastParent = (ViewGroup) viewParent;
                lastParent.removeView(adLayout);
            }
            addView(adLayout, layoutParams);
        }
    }


    /**
     * Does nothing until a click has been seen since the last bind.
     */
    public void retryShow() {
        if (!adClicked) {
            return;
        }
        showAd(placement, adData);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the bound ad whenever the view is detached, including a detach that is later
        // followed by reattachment.
        if (adData != null) {
            adData.release();
        }
    }
}
