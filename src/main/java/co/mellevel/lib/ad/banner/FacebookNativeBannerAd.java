/*
 * Wraps an Audience Network NativeBannerAd. load discards any previous banner and starts a new one
 * with adListener attached. The callbacks update the loading flag, notify the listener and
 * callback, and retry code 1000. The time of any other error is stored in AdPreferences under the
 * unit id and error code. isLoadBlocked compares those stored times with lock durations read from
 * an asset JSON. attachAdLayout puts an inflated layout inside a NativeAdLayout under the given
 * parent, and renderAdViews fills it from the loaded banner and registers the call-to-action view
 * for clicks.
 */
package co.mellevel.lib.ad.banner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.util.AdPreferences;
import co.mellevel.lib.stat.util.AssetUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FacebookNativeBannerAd extends BaseNativeAd {
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout adLayout;
    private String placementId;
    /**
     * Set in load; cleared by onAdLoaded, onError, or an exception in load.
     */
    private volatile boolean loading = false;

    private NativeAdListener adListener = new NativeAdListener() {
        @Override
        public void onMediaDownloaded(Ad ad) {
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Ignores callbacks from a banner that a later load has already replaced.
            if (nativeBannerAd == null || nativeBannerAd != ad) return;
            markLoadSuccess();
            retryCount = 0;
            loading = false;

            if (listener != null) {
                listener.onLoaded();
            }

            if (callback != null) {
                callback.onAdReady(FacebookNativeBannerAd.this);
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            loading = false;
            if (listener != null) {
                listener.onLoadFailed();
            }
            recordError(String.valueOf(adError.getErrorCode()));
            // Code 1000 is retried up to maxRetries. Every other code is stored as a timestamp
            // under "unitId/code", which isLoadBlocked reads back for 1001, 1002, 2000 and 2001.
            if (adError.getErrorCode() == 1000) {
                if (retryCount < maxRetries) {
                    retryCount++;
                    loadAd();
                }
            } else {
                AdPreferences.getPrefs(context).edit()
                        .putLong(getAdUnitId() + "/" + adError.getErrorCode(), System.currentTimeMillis())
                        .apply();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            recordClick();
            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Impressions are counted here, which is why trackImpression returns false.
            recordImpression();
            if (listener != null) {
                listener.onImpression();
            }

            if (callback != null) {
                callback.onImpression();
            }
        }
    };

    public FacebookNativeBannerAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * Left empty; views are filled through attachAdLayout and renderAdViews instead.
     */
    @Override
    public void bindView(View view) {
        // Empty
    }

    /**
     * Needs both nativeBannerAd and adLayout to be non-null. The previous view registration is
     * cleared first so the banner is registered only once.
     */
    private void renderAdViews() {
        nativeBannerAd.unregisterView();

        MediaView nativeAdIcon = adLayout.findViewById(R.id.ad_icon);
        TextView nativeAdTitle = adLayout.findViewById(R.id.ad_headline);
        TextView nativeAdBody = adLayout.findViewById(R.id.ad_body);
        View nativeAdCallToAction = adLayout.findViewById(R.id.ad_call_to_action);

        // Looks up an optional drawable by name in the host package. An id of 0 means it is
        // absent, and the layout's own background is kept.
        final int btnId = context.getResources().getIdentifier("native_ad_btn", "drawable", context.getPackageName());
        if (btnId != 0) {
            nativeAdCallToAction.setBackgroundResource(btnId);
        }
        if (nativeAdCallToAction instanceof TextView) {
            ((TextView) nativeAdCallToAction).setText(nativeBannerAd.getAdCallToAction());
        }
        nativeAdTitle.setText(nativeBannerAd.getAdHeadline());
        nativeAdBody.setText(nativeBannerAd.getAdBodyText());
        LinearLayout adChoicesContainer = adLayout.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(adLayout.getContext(), nativeBannerAd, adLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView);

        TextView nativeAdSocialContext = adLayout.findViewById(R.id.advertiser_name);
        nativeAdSocialContext.setText(nativeBannerAd.getAdvertiserName());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the call-to-action view is clickable; the icon is passed separately as the
        // MediaView.
        clickableViews.add(nativeAdCallToAction);

        // Register the CTA button to listen for clicks.
        nativeBannerAd.registerViewForInteraction(adLayout, nativeAdIcon, clickableViews);
    }

    @Override
    public void load() {
        super.load();
        try {
            // A banner that is still usable, including one loaded but invalidated, has its expiry
            // cleared and its source relabelled before it is replaced.
            if (isUsable()) {
                clearExpired();
                setSource("auto_load_after_expired");
            }
            loading = true;
            // Passing false keeps adLayout, so the new banner can render into the same layout.
            destroyAd(false);
            nativeBannerAd = new NativeBannerAd(context, placementId);
            nativeBannerAd.setAdListener(adListener);
            nativeBannerAd.loadAd(NativeBannerAd.MediaCacheFlag.ALL);
            markLoadStarted();
        } catch (Exception e) {
            loading = false;
        }
    }

    @Override
    public void release() {
        detachAdView();
    }

    @Override
    public void detachAdView() {
        if (nativeBannerAd != null) {
            nativeBannerAd.unregisterView();
        }
    }

    @Override
    protected boolean isUsable() {
        // Also counts a banner that loaded but has since been invalidated.
        boolean ref = super.isUsable();
        return ref || (nativeBannerAd != null && nativeBannerAd.isAdLoaded() && nativeBannerAd.isAdInvalidated());
    }

    @Override
    public boolean isLoadBlocked() {
        // Returns false when the asset or its "facebook" object is missing, and a missing key
        // reads as 0 seconds. For example, with lock_secs_no_fill 600 and a 1001 error stored 120
        // s ago, the truncated seconds elapsed (120) are less than 600, so loading is blocked.
        JSONObject object = AssetUtils.readJson("ad_load_error_limits");
        if (object != null) {
            JSONObject facebook = object.optJSONObject("facebook");
            if (facebook != null) {
                long errTime = AdPreferences.getPrefs(context).getLong(getAdUnitId() + "/" + 1002, 0);
                int interval = facebook.optInt("lock_secs_frequent_load", 0);
                if ((System.currentTimeMillis() - errTime) / 1000 < interval) return true;

                interval = facebook.optInt("lock_secs_server_error", 0);
                errTime = AdPreferences.getPrefs(context).getLong(getAdUnitId() + "/" + 2000, 0);
                if ((System.currentTimeMillis() - errTime) / 1000 < interval) return true;

                interval = facebook.optInt("lock_secs_no_fill", 0);
                errTime = AdPreferences.getPrefs(context).getLong(getAdUnitId() + "/" + 1001, 0);
                if ((System.currentTimeMillis() - errTime) / 1000 < interval) return true;

                interval = facebook.optInt("lock_secs_internal_error", 0);
                errTime = AdPreferences.getPrefs(context).getLong(getAdUnitId() + "/" + 2001, 0);
                return (System.currentTimeMillis() - errTime) / 1000 < interval;
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Invalidated banners do not count as loaded.
        return nativeBannerAd != null && nativeBannerAd.isAdLoaded() && !nativeBannerAd.isAdInvalidated();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void loadAd() {
        super.loadAd();
        // Every call replaces the current banner, because load destroys it first.
        load();
    }

    public void destroyAd(boolean removeLayout) {
        if (nativeBannerAd != null) {
            nativeBannerAd.unregisterView();
            // The listener is detached before destroy, and the field is nulled so that isLoaded
            // and isUsable report false.
            nativeBannerAd.setAdListener(null);
            nativeBannerAd.destroy();
            nativeBannerAd = null;
        }

        if (removeLayout) {
            adLayout = null;
        }
    }

    @Override
    public String getAdUnitId() {
        return placementId;
    }

    public void attachAdLayout(ViewGroup parent, int layoutRes) {
        attachAdLayoutWithParams(parent, layoutRes, null);
    }

    public void attachAdLayoutWithParams(ViewGroup parent, int layoutRes, ViewGroup.LayoutParams lp) {
        // A layout id of 0 falls back to the default child layout. Nothing happens until a banner
        // exists.
        if (layoutRes == 0) {
            layoutRes = R.layout.fb_ad_child_layout;
        }

        if (nativeBannerAd != null) {
            // A new NativeAdLayout is built only when none exists or it is not a child of this
            // parent. With layout params it is added next to existing children; without them, the
            // parent is emptied first.
            if (adLayout == null || parent.indexOfChild(adLayout) == -1) {
                adLayout = new NativeAdLayout(context);
                adLayout.setId(R.id.fbBannerRootView);
                View contentView = LayoutInflater.from(context).inflate(layoutRes, null);
                adLayout.addView(contentView);
                if (lp != null) {
                    parent.addView(adLayout, lp);
                } else {
                    parent.removeAllViews();
                    parent.addView(adLayout);
                }
            }

            // Re-renders on every call, even when the existing layout is reused.
            if (nativeBannerAd != null) renderAdViews();
        }
    }

    @Override
    public String getAdTypeName() {
        return "native_banner_fb";
    }

    @Override
    public boolean trackImpression() {
        // Always false; impressions are recorded from onLoggingImpression.
        return false;
    }
}
