/*
 * Shows one native ad inside a frame. AdMob and Facebook ads attach a layout of their own in place
 * of this view's children, and any other ad fills the headline, body and image views of the layout
 * inflated at construction. getLayoutId and getLayoutFbId read the config from DisconnectAdCache
 * and store it in adConfig, and that config picks the layout variant, the close-button behavior
 * and the entrance animation. Those lookups therefore run before setupCloseButton and animateIn. A
 * shared listener marks clicks and reloads the ad, retryShow uses that mark to show the same ad
 * again, and the ad is released when the view leaves the window.
 */
package com.velvovia.vpn.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import app.util.DisconnectAdCache;
import co.mellevel.lib.ad.base.AdEventListener;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.storage.VpnCache;
import com.velvovia.vpn.data.AdDisplayConfig;

import free.vpnunblock.proxy.pro.R;

public class DisconnectNativeAdView extends FrameLayout implements View.OnClickListener {
    private Context context;
    private ImageView adImage;
    private TextView headlineView;
    private TextView bodyView;
    private ContentLoadingProgressBar progressBar;
    private BaseNativeAd adData;
    private ViewGroup adLayout;
    private ViewGroup.LayoutParams layoutParams;
    private ImageView closeButton;
    /**
     * Set only as a side effect of the two layout-id lookups. Null means no cached config, which
     * shows the close button at once and skips the animation.
     */
    private AdDisplayConfig adConfig;

    public DisconnectNativeAdView(Context context) {
        this(context, null);
    }

    public DisconnectNativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisconnectNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflateViews();
    }

    private String placement = "";
    private boolean adClicked;
    /**
     * Non-AdMob ads reload right after a click, while AdMob ads reload only when their ad is
     * closed. Either way the progress bar stays visible until the next generic showAd hides it.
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
            if (progressBar != null) {
                progressBar.setVisibility(VISIBLE);
            }

            adData.release();
            if (!(adData instanceof AdmobNativeAd)) {
                adData.reload();
            }
        }
    };

    public void onDestroy() {

    }

    /**
     * Returns true when an ad is shown. It returns false, with the view gone, when the ad is null,
     * not ready, or the user is VIP. The AdMob and Facebook branches return before placement is
     * stored, so retryShow passes the last placement stored by the generic path.
     */
    public boolean showAd(String placement, BaseNativeAd baseNativeAd) {
        if (baseNativeAd != null && baseNativeAd.isAdReady()) {
            if (VpnCache.isVip()) {
                setVisibility(GONE);
                return false;
            }
            setVisibility(VISIBLE);
            if (baseNativeAd instanceof AdmobNativeAd) {
                bindAdmobAd(baseNativeAd);

                return true;
            } else if (baseNativeAd instanceof FacebookNativeAd) {
                bindFbAd(baseNativeAd);
                return true;
            }

            // Restores the inflated layout as the only child if an AdMob or Facebook binding
            // replaced it, so the field references used below point at attached views.
            reattachAdLayout(baseNativeAd);
            this.placement = placement;
            adData = baseNativeAd;
            setupCloseButton();
            headlineView.setText(baseNativeAd.adTitle);
            bodyView.setText(baseNativeAd.adDescription);
            progressBar.setVisibility(INVISIBLE);
            ImageLoader.loadImage(context, baseNativeAd.imageUrl, adImage);
            baseNativeAd.release();
            setOnClickListener(null);
            baseNativeAd.setAdListener(adListener);
            baseNativeAd.bindView(adLayout);
            // Cleared after binding, so a click on this binding is needed before retryShow acts
            // again.
            adClicked = false;
            adData = baseNativeAd;
            animateIn();
            return true;
        } else {
            setVisibility(GONE);
            return false;
        }
    }

    private void bindFbAd(BaseNativeAd baseNativeAd) {
        removeAllViews();
        FacebookNativeAd facebookNativeAd = (FacebookNativeAd) baseNativeAd;
        // getLayoutFbId also refreshes adConfig, so the close button and the animation below
        // follow the same config as the chosen layout.
        facebookNativeAd.attachTo(this, getLayoutFbId());
        setupCloseButton();
        facebookNativeAd.setAdListener(adListener);
        adData = baseNativeAd;
        animateIn();
    }

    private void setupCloseButton() {
        // Looked up again because the binders remove all children before attaching a new layout,
        // which would leave the earlier reference pointing at a detached view.
        closeButton = findViewById(R.id.iv_close_ad);
        closeButton.setOnClickListener(this);

        if (adConfig == null) {
            closeButton.setVisibility(VISIBLE);
        } else if (adConfig.showClose) {
            // A delay of 100 ms or less shows the styled icon at once. A longer delay hides the
            // button and reveals it afterwards; for example, 1500 hides it for 1.5 seconds.
            if (adConfig.closeIconDelay > 100) {
                closeButton.setVisibility(GONE);
                postDelayed(this::updateCloseIcon, adConfig.closeIconDelay);
            } else {
                updateCloseIcon();
            }
        } else {
            closeButton.setVisibility(GONE);
        }
    }

    private void inflateViews() {
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        adImage = findViewById(R.id.ad_image);
        headlineView = findViewById(R.id.ad_headline);
        bodyView = findViewById(R.id.ad_body);
        progressBar = findViewById(R.id.progressForwarding);
        adLayout = findViewById(R.id.native_ad_layout);
        closeButton = findViewById(R.id.iv_close_ad);
        layoutParams = adLayout.getLayoutParams();
        closeButton.setOnClickListener(this);
    }

    private void updateCloseIcon() {
        if (closeButton == null) {
            return;
        }

        // The default of 1 applies only when no config is cached. A type outside 1 to 6 keeps the
        // layout's own image but still shows the button.
        int closeIconType = adConfig != null ? adConfig.closeIconType : 1;
        switch (closeIconType) {
            case 1:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close1);
                break;
            case 2:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close2);
                break;
            case 3:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close3);
                break;
            case 4:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close4);
                break;
            case 5:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close5);
                break;
            case 6:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close6);
                break;
        }
        closeButton.setVisibility(VISIBLE);
    }

    private void bindAdmobAd(BaseNativeAd baseNativeAd) {
        removeAllViews();
        AdmobNativeAd admobNativeAd = (AdmobNativeAd) baseNativeAd;
        admobNativeAd.attachTo(this, getLayoutId());
        baseNativeAd.setAdListener(adListener);
        adData = baseNativeAd;
        setupCloseButton();
        animateIn();
    }

    private void animateIn() {
        if (adConfig != null && adConfig.animatorType > 0) {
            // With the pivot at the top, scaling Y from 0 to 1 unfolds the view downward over
            // animatorTime milliseconds. An animatorType of 0 or less shows the view without
            // animation.
            setPivotY(0F);
            ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(this, "scaleY", 0F, 1F);
            scaleAnimator.setDuration(adConfig.animatorTime);
            scaleAnimator.start();
        }
    }

    private void reattachAdLayout(BaseNativeAd baseNativeAd) {
        // addView throws if adLayout still has a parent, so the layout is first detached from any
        // other parent and then re-added with the params captured at inflation.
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

    private int getLayoutFbId() {
        // Reads the config on every call. actionType 2 and 3 each select their own Facebook
        // layout, and any other value, or no config, selects the default.
        adConfig = DisconnectAdCache.getDisconnectAd();
        if (adConfig == null) {
            return R.layout.layout_native_ad_view_fb_disconnect;
        }

        if (adConfig.actionType == 2) {
            return R.layout.layout_native_ad_view_fb_disconnect2;
        } else if (adConfig.actionType == 3) {
            return R.layout.layout_native_ad_view_fb_disconnect3;
        } else {
            return R.layout.layout_native_ad_view_fb_disconnect;
        }
    }

    private int getLayoutId() {
        // Same selection as the Facebook lookup. It is used both for the layout inflated at
        // construction and for AdMob binding.
        adConfig = DisconnectAdCache.getDisconnectAd();
        if (adConfig == null) {
            return R.layout.layout_native_ad_view_disconnect;
        }

        if (adConfig.actionType == 2) {
            return R.layout.layout_native_ad_view_disconnect2;
        } else if (adConfig.actionType == 3) {
            return R.layout.layout_native_ad_view_disconnect3;
        } else {
            return R.layout.layout_native_ad_view_disconnect;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_close_ad) {
            setVisibility(GONE);
        }
    }

    /**
     * 重新加载当前的广告
     */
    public void reload() {
        if (adData != null) {
            adData.reload();
        }
    }

    /**
     * Shows the stored ad again with the stored placement, but only after a click.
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
        if (adData != null) {
            adData.release();
        }
    }
}
