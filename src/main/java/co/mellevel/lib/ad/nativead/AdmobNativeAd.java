/*
 * Wraps an AdMob unified native ad. loadAd checks a device ban config, then builds an AdLoader
 * whose callbacks store the ad, reset retry state and notify the listener and callback. attachTo
 * later inflates a layout into a UnifiedNativeAdView and binds the ad's assets to it. The loaded
 * ad, the last built ad view and the image fields inherited from BaseNativeAd are shared state:
 * destroyAd and reload clear them, and attachTo does nothing until an ad has been accepted. Icons
 * the SDK returns only as URLs are downloaded through BaseNativeAd.loadIcon and reach the view
 * through an icon listener set while binding.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.stat.util.AssetUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmobNativeAd extends BaseNativeAd {
    /**
     * The accepted ad. It is null until onUnifiedNativeAdLoaded keeps one and again after
     * destroyAd; isAdReady and attachTo both test it.
     */
    private UnifiedNativeAd nativeAd;
    /**
     * Ad view most recently built by attachTo. The click handler reads its spinner and
     * call-to-action views, and the image listeners check that it is still non-null before
     * updating.
     */
    private UnifiedNativeAdView adView;
    private String placementId;
    /**
     * When true (the default), the SDK is asked for image drawables. When false, it returns only
     * image URLs, and loaded ads no longer need a call to action to be kept.
     */
    private boolean preferDrawableImages;
    /**
     * Guards loadAd against stacking requests. Load callbacks and reload clear it.
     */
    private boolean loading;

    public AdmobNativeAd(Context context, String placementId) {
        this.loading = false;
        this.preferDrawableImages = true;
        this.context = context;
        this.placementId = placementId;
        // Starts with no cached bitmaps, URLs or image listeners from BaseNativeAd.
        clearCachedState();
    }

    /**
     * Drops the image state shared with BaseNativeAd, listeners included, so callbacks registered
     * for a previous ad view stop updating it.
     */
    private void clearCachedState() {
        this.iconBitmap = null;
        this.imageBitmap = null;
        this.iconListener = null;
        this.imageListener = null;
        this.iconUrl = null;
        this.imageUrl = null;
    }

    // Returns false only when the device's SDK version is banned and its brand is not excluded
    private boolean isBannedOnDevice() {
        // A missing config counts as not blocked, and loadAd skips requests only when this returns
        // false. Example: with ban_sdk_versions [28] on SDK 28 and a brand not in excluded_brands,
        // the result is false; with that brand listed, it is true.
        JSONObject cfg = AssetUtils.getConfig("admob_native_ad_ban_config");
        if (cfg == null) return true;

        int sdk = Build.VERSION.SDK_INT;

        try {
            // getJSONArray throws when a key is absent. So a config lacking ban_sdk_versions, or a
            // banned SDK with no excluded_brands key, falls to the catch and returns true.
            JSONArray bannedSdkArray = cfg.getJSONArray("ban_sdk_versions");
            boolean banned = false;
            if (bannedSdkArray != null) {
                for (int i = 0; i < bannedSdkArray.length(); i++) {
                    int bannedSdk = bannedSdkArray.getInt(i);
                    if (sdk == bannedSdk) {
                        banned = true;
                        break;
                    }
                }
            }

            if (banned) {
                String brand = Build.BRAND;
                JSONArray excludedBrands = cfg.getJSONArray("excluded_brands");
                if (excludedBrands != null) {
                    for (int j = 0; j < excludedBrands.length(); j++) {
                        String excludedBrand = excludedBrands.getString(j);
                        // Brands compare case-insensitively, and empty entries never match.
                        if (!TextUtils.isEmpty(excludedBrand) && excludedBrand.equalsIgnoreCase(brand)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        } catch (JSONException ignored) {
            return true;
        }

        return true;
    }

    @Override
    public void reload() {
        super.reload();
        // Order matters: clearing loading and destroying the current ad make both isLoading and
        // isAdReady false, so the following loadAd passes its guard and issues a fresh request.
        this.clearCachedState();
        this.loading = false;
        this.destroyAd();
        this.loadAd();
    }

    public void destroyAd() {
        // The cached images belong to this ad, so destroying it clears them too.
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
            this.nativeAd = null;
            this.clearCachedState();
        }

        // Dropped in every case so the next attachTo inflates a new view rather than rebinding
        // this one.
        this.adView = null;
    }

    public void setPreferDrawableImages(boolean preferDrawableImages) {
        this.preferDrawableImages = preferDrawableImages;
    }

    @Override
    public boolean isAdReady() {
        // isExpired comes from AdBase. An expired ad is reported not ready while nativeAd is still
        // held, until loadAd clears it.
        return this.nativeAd != null && !this.isExpired();
    }

    @Override
    public boolean isLoading() {
        return this.loading;
    }

    @Override
    public void loadAd() {
        super.loadAd();

        // On a banned device no request is sent. loading is set so isLoading reports true, and
        // later loadAd calls take this same path.
        if (!isBannedOnDevice()) {
            this.loading = true;
            return;
        }

        // An expired ad is cleared first so the guard below lets a replacement load, tagged with
        // the source auto_load_after_expired.
        if (this.isExpired()) {
            this.clearExpiredAd();
            this.destroyAd();
            this.setSource("auto_load_after_expired");
        }

        // Skips the request while one is in flight or a valid ad is held, so repeated calls do not
        // stack requests.
        if (!this.loading && !this.isAdReady()) {
            // The AdChoices icon goes top-left for right-to-left layouts and top-right otherwise.
            int adChoicePlace = NativeAdOptions.ADCHOICES_TOP_LEFT;
            if (!context.getResources().getBoolean(R.bool.ad_is_right_to_left)) {
                adChoicePlace = NativeAdOptions.ADCHOICES_TOP_RIGHT;
            }

            try {
                // The loader asks for landscape media and the AdChoices placement chosen above.
                // When preferDrawableImages is false, it also asks for image URLs instead of
                // drawables.
                AdLoader.Builder builder = new AdLoader.Builder(this.context, this.placementId).withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        trackClick();
                        if (listener != null) {
                            listener.onClick();
                        }

                        // Shows the forwarding spinner and hides the call-to-action while the
                        // click is handled; bindNativeAd restores both on the next bind.
                        if (adView != null) {
                            View view = adView.findViewById(R.id.progressForwarding);
                            view.setVisibility(View.VISIBLE);
                            View cta = adView.findViewById(R.id.ad_call_to_action);
                            // The button's tag picks how it hides: no tag or INVISIBLE keeps its
                            // space, GONE collapses it, and any other tag leaves it visible.
                            if (cta.getTag() == null) {
                                cta.setVisibility(View.INVISIBLE);
                            } else {
                                if (cta.getTag().toString().equalsIgnoreCase("INVISIBLE")) {
                                    cta.setVisibility(View.INVISIBLE);
                                } else if (cta.getTag().toString().equalsIgnoreCase("GONE")) {
                                    cta.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        loading = false;
                        if (listener != null) {
                            listener.onAdFailed();
                        }
                        trackError(String.valueOf(errorCode));
                        // Retries only for error codes 1 and 2, and only while retryCount is below
                        // maxRetries. With maxRetries 2, the third failure in a row stops
                        // retrying. Any successful load resets retryCount.
                        if (!(errorCode == 2 || errorCode == 1) || retryCount >= maxRetries) {
                            return;
                        }
                        retryCount++;
                        // loading was cleared above, so this loadAd passes the in-flight guard.
                        loadAd();
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        if (listener != null) {
                            listener.onAdLeftApplication();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // This success path also runs in onUnifiedNativeAdLoaded when that method
                        // accepts an ad, so the listener and callback can hear onAdLoaded from
                        // both.
                        loading = false;
                        retryCount = 0;
                        markLoaded();
                        if (listener != null) {
                            listener.onAdLoaded();
                        }

                        if (callback != null) {
                            callback.onAdLoaded(AdmobNativeAd.this);
                        }
                    }
                }).withNativeAdOptions((new NativeAdOptions.Builder()).setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE).setAdChoicesPlacement(adChoicePlace).setReturnUrlsForImageAssets(!this.preferDrawableImages).build());
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        if (unifiedNativeAd != null) {
                            // An ad is kept only if it has a call to action or drawables are not
                            // preferred. Otherwise it is ignored and no state changes here.
                            if (unifiedNativeAd.getCallToAction() != null || !preferDrawableImages) {
                                nativeAd = unifiedNativeAd;
                                NativeAd.Image icon = nativeAd.getIcon();
                                // An icon without a drawable, as when URLs were requested, is
                                // downloaded from its URI. The bitmap reaches the view through the
                                // icon listener set in bindNativeAd.
                                if (icon != null && icon.getDrawable() == null) {
                                    iconUrl = icon.getUri().toString();
                                    loadIcon();
                                }

                                loading = false;
                                retryCount = 0;
                                markLoaded();
                                if (listener != null) {
                                    listener.onAdLoaded();
                                }

                                if (callback != null) {
                                    callback.onAdLoaded(AdmobNativeAd.this);
                                }

                            }
                        }
                    }
                });
                builder.build().loadAd((new AdRequest.Builder()).build());
                // Tracked only when building and sending the request did not throw; any throw is
                // swallowed by the catch below.
                this.trackLoadRequest();
            } catch (Throwable ignored) {
            }
            // Set even when building the request threw, in which case only reload clears it again.
            this.loading = true;
        }
    }

    @Override
    public String getPlacementId() {
        return this.placementId;
    }

    public void attachTo(ViewGroup container, int childLayoutResId) {
        this.attachTo(container, childLayoutResId, null);
    }

    public void attachTo(ViewGroup container, int childLayoutResId, ViewGroup.LayoutParams layoutParams) {
        // Zero selects the library's default AdMob child layout.
        if (childLayoutResId == 0) {
            childLayoutResId = R.layout.admob_ad_child_layout;
        }

        try {
            if (nativeAd != null) {
                // If this view is still a child of the container, only the assets are rebound,
                // which also counts another impression.
                if (this.adView != null && container.indexOfChild(this.adView) != -1) {
                    this.bindNativeAd(this.adView, nativeAd);
                    return;
                }

                // The inflated layout needs the ids bindNativeAd reads, such as ad_headline,
                // ad_body, ad_call_to_action and progressForwarding. If one is missing, binding
                // throws before the view is added, and the catch below swallows the error.
                this.adView = new UnifiedNativeAdView(this.context);
                this.adView.setId(R.id.admobRootView);
                View adBodyView = LayoutInflater.from(this.context).inflate(childLayoutResId, null);
                this.adView.addView(adBodyView);
                this.bindNativeAd(this.adView, nativeAd);
                // With layout params, the ad view is appended beside existing children; without
                // them, the container is emptied first.
                if (layoutParams != null) {
                    container.addView(this.adView, layoutParams);
                } else {
                    container.removeAllViews();
                    container.addView(this.adView);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void attachWithLayoutParams(ViewGroup container, ViewGroup.LayoutParams layoutParams) {
        // Uses the default child layout.
        this.attachTo(container, 0, layoutParams);
    }

    /**
     * Registers the layout's views with the ad view and fills text and images from the ad. It then
     * hands the ad over with setNativeAd and counts an impression on every call.
     */
    private void bindNativeAd(UnifiedNativeAdView unifiedView, UnifiedNativeAd ad) {
        unifiedView.setHeadlineView(unifiedView.findViewById(R.id.ad_headline));
        // A drawable named native_ad_btn in the host app's package restyles the call-to-action
        // button when present; getIdentifier returns 0 when it is absent.
        int defResId = this.context.getResources().getIdentifier("native_ad_btn", "drawable", this.context.getPackageName());
        if (defResId != 0) {
            unifiedView.findViewById(R.id.ad_call_to_action).setBackgroundResource(defResId);
        }

        unifiedView.setCallToActionView(unifiedView.findViewById(R.id.ad_call_to_action));
        unifiedView.setIconView(unifiedView.findViewById(R.id.ad_icon));
        unifiedView.setStarRatingView(unifiedView.findViewById(R.id.ad_stars));
        // Media is optional: layouts without mediaView skip it.
        MediaView mediaView = unifiedView.findViewById(R.id.mediaView);
        if (mediaView != null) {
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_XY);
            mediaView.setMediaContent(ad.getMediaContent());
            unifiedView.setMediaView(mediaView);
        }

        unifiedView.setBodyView(unifiedView.findViewById(R.id.ad_body));
        ((TextView) unifiedView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) unifiedView.findViewById(R.id.ad_body)).setText(ad.getBody());
        View callToAction = unifiedView.getCallToActionView();
        if (callToAction instanceof TextView) {
            ((TextView) unifiedView.getCallToActionView()).setText(ad.getCallToAction());
        }

        // Undoes the hiding done by the click handler.
        unifiedView.getCallToActionView().setVisibility(View.VISIBLE);
        // The spinner's tag picks how it hides: no tag collapses it with GONE, while any tag keeps
        // its space with INVISIBLE.
        if (unifiedView.findViewById(R.id.progressForwarding).getTag() == null) {
            unifiedView.findViewById(R.id.progressForwarding).setVisibility(View.GONE);
        } else {
            unifiedView.findViewById(R.id.progressForwarding).setVisibility(View.INVISIBLE);
        }

        ImageView badge = unifiedView.findViewById(R.id.adBadgeImgView);
        if (badge != null) {
            if (context.getResources().getBoolean(R.bool.ad_is_right_to_left)) {
                badge.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                badge.setImageResource(R.drawable.ic_ad_badge);
            }
        }

        // Runs only when the ad view has a registered image view. Until a bitmap is cached, a
        // placeholder shows, and the listener swaps in the bitmap when it arrives, provided the ad
        // and view still exist.
        if (unifiedView.getImageView() != null) {
            List<NativeAd.Image> images = ad.getImages();
            if (images != null && !images.isEmpty()) {
                if (this.imageBitmap != null) {
                    ((ImageView) unifiedView.getImageView()).setImageBitmap(this.imageBitmap);
                } else {
                    ((ImageView) unifiedView.getImageView()).setImageResource(R.drawable.native_ad_load_image);
                    this.setImageListener(new BitmapReadyListener() {
                        @Override
                        public void onImageReady(BaseNativeAd baseNativeAd, Bitmap imageBitmap) {
                            if (nativeAd != null && adView != null) {
                                ((ImageView) unifiedView.getImageView()).setImageBitmap(AdmobNativeAd.this.imageBitmap);
                            }
                        }
                    });
                }
            }
        }

        ImageView iconView = (ImageView) unifiedView.getIconView();
        if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
            // With drawables preferred, the SDK's icon drawable is used directly, or a placeholder
            // when the ad has no icon. Otherwise the downloaded bitmap is used, or a listener
            // waits for the download started in onUnifiedNativeAdLoaded.
            if (this.preferDrawableImages) {
                if (ad.getIcon() == null) {
                    iconView.setImageResource(R.drawable.ad_load_icon);
                } else {
                    Drawable drawable = ad.getIcon().getDrawable();
                    iconView.setImageDrawable(drawable);
                }
            } else if (this.iconBitmap != null) {
                    iconView.setImageBitmap(this.iconBitmap);
            } else {
                this.setIconListener(new BitmapLoadListener() {
                    @Override
                    public void onImageLoaded(BaseNativeAd baseNativeAd, Bitmap iconBitmap) {
                        if (nativeAd !=null && adView != null) {
                            iconView.setImageBitmap(AdmobNativeAd.this.iconBitmap);
                        }
                    }
                });
            }
        }

        unifiedView.setNativeAd(ad);
        // Impressions here are counted per bind rather than from an SDK callback, so rebinding the
        // same ad counts again.
        this.trackImpression();
        if (this.listener != null) {
            this.listener.onAdImpression();
        }

        if (this.callback != null) {
            this.callback.onAdImpression();
        }

    }

    @Override
    public void bindView(View view) {
    }

    @Override
    public void release() {
    }

    @Override
    public String getAdType() {
        return "native_admob";
    }

    @Override
    public boolean isInterstitial() {
        return false;
    }
}
