/*
 * Shows a ready native ad as a banner that can be closed, picking the Admob or Facebook binding by
 * the ad's runtime type and hiding itself for VIP users or when nothing can be shown. Each bind
 * clears the children, lets the ad attach its own layout, registers the shared listener, stores
 * the ad in currentAd, resets clicked and then wires the close icon, so the icon is looked up only
 * after the attach. A click on the ad marks the banner for retryShow, which passes the same ad
 * back through showAd, and the ad is released when the view leaves the window.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import co.mellevel.lib.ad.banner.FacebookNativeBannerAd;
import co.mellevel.lib.ad.base.AdEventListener;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.storage.VpnCache;

import free.vpnunblock.proxy.pro.R;

public class NativeBannerAdView extends NativeAdView implements View.OnClickListener {
    private Context context;
    /**
     * Set by the listener's onClick and cleared by each successful bind; retryShow acts only while
     * it is true.
     */
    private boolean clicked;
    /**
     * The ad bound most recently; null until the first bind.
     */
    private BaseNativeAd currentAd;
    /**
     * Shared by both ad types: Admob ads are reloaded when opened, other types right after a
     * click, and every click releases the current ad first.
     */
    private AdEventListener bannerAdListener = new SimpleAdListener() {
        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (currentAd instanceof AdmobNativeAd) {
                currentAd.reload();
            }
        }

        @Override
        public void onClick() {
            clicked = true;
            currentAd.release();
            if (!(currentAd instanceof AdmobNativeAd)) {
                currentAd.reload();
            }
        }
    };

    public NativeBannerAdView(Context context) {
        this(context, null);
    }

    public NativeBannerAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeBannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Inflating here gives the view content before any ad is bound; the first bind removes it
        // again.
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_native_banner_ad, this, true);
    }

    private void bindCloseIcon() {
        // The attached layout brings the close icon; a failed attach leaves none.
        View closeIcon = findViewById(R.id.iv_close_ad);
        if (closeIcon != null) {
            closeIcon.setOnClickListener(this);
        }
    }

    @Override
    public void retryShow() {
        // Without a prior click there is nothing to refresh; after one, the same ad goes back
        // through showAd with an empty placement and shows only if isAdReady is true.
        if (!clicked) {
            return;
        }

        showAd("", currentAd);
    }

    @Override
    public boolean showAd(String placement, BaseNativeAd nativeAd) {
        // Checks run in order: missing or unready ad, then VIP status, then type, and each failure
        // hides the view and returns false. Example: a ready ad of another BaseNativeAd subtype
        // passes the first two checks, is set VISIBLE, then hidden again at the end.
        if (nativeAd == null || !nativeAd.isAdReady()) {
            setVisibility(GONE);
            return false;
        }

        if (VpnCache.isVip()) { // VIP 不显示
            setVisibility(GONE);
            return false;
        }

        setVisibility(VISIBLE);
        if (nativeAd instanceof AdmobNativeAd) {
            bindAdmobBannerAd(nativeAd);
            return true;
        } else if (nativeAd instanceof FacebookNativeBannerAd) {
            bindFacebookBannerAd(nativeAd);
            return true;
        }
        setVisibility(GONE);
        return false;
    }

    private void bindFacebookBannerAd(BaseNativeAd nativeAd) {
        // Drops the previous ad's views, or the initial layout, before the new ad attaches.
        removeAllViews();
        FacebookNativeBannerAd bannerAd = (FacebookNativeBannerAd) nativeAd;
        bannerAd.attachAdLayout(this, R.layout.layout_native_banner_ad_view_fb);
        bannerAd.setAdListener(bannerAdListener);


        currentAd = nativeAd;
        clicked = false;
        bindCloseIcon();
    }

    private void bindAdmobBannerAd(BaseNativeAd nativeAd) {
        removeAllViews();
        AdmobNativeAd admobAd = (AdmobNativeAd) nativeAd;
        admobAd.attachTo(this, R.layout.layout_native_banner_ad);
        nativeAd.setAdListener(bannerAdListener);

        currentAd = nativeAd;
        clicked = false;
        bindCloseIcon();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // currentAd is still null if no ad was ever bound.
        if (currentAd != null) {
            currentAd.release();
        }
    }

    @Override
    public void onClick(View v) {
        // Closing only hides the banner; the ad stays bound until detach.
        if (v.getId() == R.id.iv_close_ad) {
            setVisibility(GONE);
        }
    }
}
