/*
 * Wraps a Facebook native ad. reload destroys any current ad and starts a new request whose
 * callbacks, in the shared adListener, mark success, retry or record error times. Those recorded
 * times feed isLockedByErrorLimits, which blocks loading for configured periods per error code.
 * attachTo places a NativeAdLayout holding an inflated child layout in a container, and renderAd
 * fills its views and registers them with the SDK. The SDK then reports impressions and clicks
 * back through adListener.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.util.AdPreferences;
import co.mellevel.lib.stat.util.AssetUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FacebookNativeAd extends BaseNativeAd {
    private String placementId;
    /**
     * Layout built by attachTo. It is kept across reloads so a new ad can render into it, and only
     * destroyAd(true) drops it.
     */
    private NativeAdLayout adLayout;
    private NativeAd nativeAd;
    /**
     * Volatile so changes made in SDK callbacks are seen by callers of isLoading.
     */
    private volatile boolean loading;
    /**
     * This single listener instance is attached to every NativeAd that reload creates.
     */
    private NativeAdListener adListener = new NativeAdListener() {
        @Override
        public void onMediaDownloaded(Ad ad) {
        }

        @Override
        public void onError(Ad ad, com.facebook.ads.AdError fbError) {
            loading = false;
            if (listener != null) {
                listener.onAdFailed();
            }
            trackError(String.valueOf(fbError.getErrorCode()));
            // Only code 1000 is retried, up to maxRetries times. Every other code is stored as the
            // current time under placementId/code, for example placementId/1001, which
            // isLockedByErrorLimits reads.
            if (fbError.getErrorCode() == 1000) {
                if (retryCount < maxRetries) {
                    ++retryCount;
                    loadAd();
                }
            } else {
                AdPreferences.getPreferences(context).edit().putLong(getPlacementId() + "/" + fbError.getErrorCode(), System.currentTimeMillis()).apply();
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Racing condition check
            if (nativeAd != null && nativeAd == ad) {
                // Reached only for the current instance; a callback from an ad that reload has
                // already replaced is dropped.
                markLoaded();
                retryCount = 0;
                loading = false;
                if (listener != null) {
                    listener.onAdLoaded();
                }

                if (callback != null) {
                    callback.onAdLoaded(FacebookNativeAd.this);
                }

            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            trackClick();
            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Impressions come from the SDK's own logging callback once renderAd has registered
            // the views.
            trackImpression();
            if (listener != null) {
                listener.onAdImpression();
            }
            if (callback != null) {
                callback.onAdImpression();
            }
        }
    };

    public FacebookNativeAd(Context context, String placementId) {
        loading = false;
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * Requires a loaded nativeAd and an adLayout that holds the child layout's ids. Unregistering
     * first lets the same ad be rendered again into a new or reused layout.
     */
    private void renderAd() {
        this.nativeAd.unregisterView();
        MediaView iconView = adLayout.findViewById(R.id.ad_icon);
        TextView headlineView = adLayout.findViewById(R.id.ad_headline);
        TextView bodyView = adLayout.findViewById(R.id.ad_body);
        MediaView mediaView = adLayout.findViewById(R.id.mediaView);

        View callToAction = adLayout.findViewById(R.id.ad_call_to_action);

        // Applies the same optional native_ad_btn drawable override as the AdMob ad, looked up by
        // name in the host package.
        int defResId = context.getResources().getIdentifier("native_ad_btn", "drawable", context.getPackageName());
        if (defResId != 0) {
            callToAction.setBackgroundResource(defResId);
        }

        ImageView badge = adLayout.findViewById(R.id.adBadgeImgView);
        if (badge != null) {
            if (context.getResources().getBoolean(R.bool.ad_is_right_to_left)) {
                badge.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                badge.setImageResource(R.drawable.ic_ad_badge);
            }
        }

        if (callToAction instanceof TextView) {
            ((TextView) callToAction).setText(this.nativeAd.getAdCallToAction());
        }

        headlineView.setText(this.nativeAd.getAdHeadline());
        bodyView.setText(this.nativeAd.getAdBodyText());

        LinearLayout adChoicesContainer = adLayout.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(adLayout.getContext(), this.nativeAd, adLayout);
        // Emptied first so re-rendering does not stack AdOptionsView instances.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView);

        TextView nativeAdSponsoredLabel = adLayout.findViewById(R.id.advertiser_name);
        nativeAdSponsoredLabel.setText(this.nativeAd.getAdvertiserName());

        // Only the call-to-action is clickable; the media and icon views are passed separately for
        // the SDK to fill.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(callToAction);
        this.nativeAd.registerViewForInteraction(adLayout, mediaView, iconView, clickableViews);
    }

    @Override
    public void reload() {
        super.reload();

        try {
            // An expired ad is cleared, and the new request is tagged auto_load_after_expired.
            if (isExpired()) {
                clearExpiredAd();
                setSource("auto_load_after_expired");
            }
            this.loading = true;
            // Keeps adLayout so attachTo can reuse it if it is still in the container.
            destroyAd(false);
            this.nativeAd = new NativeAd(this.context, this.placementId);
            this.nativeAd.setAdListener(this.adListener);
            // MediaCacheFlag.ALL asks the SDK to cache all media before reporting the load.
            this.nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
            trackLoadRequest();
        } catch (Exception e) {
            // Any failure creating or starting the request leaves the ad not loading.
            loading = false;
        }
    }

    @Override
    public void release() {
        // Only detaches the views; the ad stays loaded and can be rendered again.
        if (this.nativeAd != null) {
            this.nativeAd.unregisterView();
        }
    }

    @Override
    protected boolean isExpired() {
        // Also expired once the SDK reports a loaded ad as invalidated.
        return super.isExpired() ||
                (this.nativeAd != null && this.nativeAd.isAdLoaded() && this.nativeAd.isAdInvalidated());

    }

    @Override
    public boolean isLockedByErrorLimits() {
        // Each check compares the seconds since the last stored error of one code against a
        // configured lock: 1002 with lock_secs_frequent_load, 2000 with lock_secs_server_error,
        // 1001 with lock_secs_no_fill, 2001 with lock_secs_internal_error. Example: a no-fill
        // stored 30 s ago with a 60 s lock gives 30 < 60, so loading is locked. A missing limit
        // defaults to 0, which never locks for a past error time.
        JSONObject limitsConfigJson = AssetUtils.getConfigJson("ad_load_error_limits");
        if (limitsConfigJson != null) {
            JSONObject fbLimitsConfigJson = limitsConfigJson.optJSONObject("facebook");
            if (fbLimitsConfigJson != null) {

                long lastLoadTime = AdPreferences.getPreferences(context).getLong(getPlacementId() + "/1002", 0L);
                int limit = fbLimitsConfigJson.optInt("lock_secs_frequent_load", 0);
                if ((System.currentTimeMillis() - lastLoadTime) / 1000 < limit) {
                    return true;
                }

                lastLoadTime = AdPreferences.getPreferences(context).getLong(getPlacementId() + "/2000", 0L);
                limit = fbLimitsConfigJson.optInt("lock_secs_server_error", 0);
                if ((System.currentTimeMillis() - lastLoadTime) / 1000 < limit) {
                    return true;
                }

                lastLoadTime = AdPreferences.getPreferences(context).getLong(getPlacementId() + "/1001", 0L);
                limit = fbLimitsConfigJson.optInt("lock_secs_no_fill", 0);
                if ((System.currentTimeMillis() - lastLoadTime) / 1000 < limit) {
                    return true;
                }

                lastLoadTime = AdPreferences.getPreferences(context).getLong(getPlacementId() + "/2001", 0L);
                limit = fbLimitsConfigJson.optInt("lock_secs_internal_error", 0);
                if ((System.currentTimeMillis() - lastLoadTime) / 1000 < limit) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isAdReady() {
        // Reads the SDK's state directly, so a loaded but invalidated ad is not ready.
        return this.nativeAd != null && this.nativeAd.isAdLoaded() && !this.nativeAd.isAdInvalidated();
    }

    @Override
    public boolean isLoading() {
        return this.loading;
    }

    @Override
    public void loadAd() {
        // Unlike the AdMob ad, there is no in-flight guard: every call discards the current ad and
        // requests a new one.
        super.loadAd();
        this.reload();
    }

    /**
     * Clearing the listener before destroy keeps late SDK callbacks for this ad from reaching
     * adListener. Pass true to also forget the layout.
     */
    public void destroyAd(boolean destroyView) {
        loading = false;
        if (this.nativeAd != null) {
            this.nativeAd.unregisterView();
            this.nativeAd.setAdListener(null);
            this.nativeAd.destroy();
            this.nativeAd = null;
        }

        if (destroyView) {
            adLayout = null;
        }
    }

    @Override
    public String getPlacementId() {
        return this.placementId;
    }

    public void attachTo(ViewGroup adContainer, int childLayoutId) {
        this.attachTo(adContainer, childLayoutId, null);
    }

    public void attachTo(ViewGroup adContainer, int childLayoutId, ViewGroup.LayoutParams layoutParams) {
        // Zero selects the library's default Facebook child layout.
        if (childLayoutId == 0) {
            childLayoutId = R.layout.fb_ad_child_layout;
        }

        // A new layout is built when none exists or the old one is not in this container;
        // otherwise the existing layout is re-rendered. Nothing happens until an ad exists.
        if (this.nativeAd != null && (adLayout == null || adContainer.indexOfChild(adLayout) == -1)) {
            adLayout = new NativeAdLayout(context);
            adLayout.setId(R.id.fbRootView);
            View adBodyView = LayoutInflater.from(context).inflate(childLayoutId, null);
            adLayout.addView(adBodyView);
            // With layout params, the layout is appended beside existing children; without them,
            // the container is emptied first.
            if (layoutParams != null) {
                adContainer.addView(adLayout, layoutParams);
            } else {
                adContainer.removeAllViews();
                adContainer.addView(adLayout);
            }

            if (this.nativeAd != null) {
                this.renderAd();
            }
        } else {
            if (this.nativeAd != null) {
                renderAd();
            }
        }

    }

    @Override
    public void bindView(View view) {
    }

    @Override
    public String getAdType() {
        return "native_fb";
    }

    @Override
    public boolean isInterstitial() {
        return false;
    }
}
