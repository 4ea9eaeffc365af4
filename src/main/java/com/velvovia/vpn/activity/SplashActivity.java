/*
 * Launch screen whose onCreate picks one route: the policy screen for EU-region users, a deep
 * link, ConnectActivity at once for VIP users, or a wait that may end in an ad. On the timed path,
 * ad groups load through AdGroupLoader, and after the configured delay the screen shows a native
 * splash ad in SplashAdView or a return ad, or opens ConnectActivity directly. Every route ends in
 * ConnectActivity after an ad closes, after FullNativeAdActivity returns, or straight away.
 * loadAds, showReturnAd and checkSplashAd share appInitialized so AdGroupLoader.initialize runs
 * once among them.
 */
package com.velvovia.vpn.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppHelper;

import lib.device.core.DeviceInfo;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdGroupLoader;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.BannerAdAgent;
import co.mellevel.lib.ad.callback.AdStrategy;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.interstitial.HomeInterstitialAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.util.JsonHelper;
import co.mellevel.lib.storage.VpnCache;

import com.velvovia.vpn.app.ActivityTracker;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.data.SplashConfig;
import com.velvovia.vpn.view.SplashAdView;
import com.velvovia.vpn.view.SpreadImageView;

import free.vpnunblock.proxy.pro.R;

public class SplashActivity extends AppCompatActivity {
    /**
     * Set by checkSplashAd; on the non-timed path true means show the return ad after 500 ms and
     * false means open ConnectActivity at once.
     */
    private boolean showAd = true;
    private boolean appInitialized = false;
    private SpreadImageView spreadImageView;
    private SplashAdView splashAdView;
    /**
     * Created on the activity's thread during construction, so its posts run there; it carries the
     * 100 ms load, the timed decision and the 500 ms return ad.
     */
    private final Handler handler = new Handler();

    private void launchConnectActivity() {
        startActivity(new Intent(this, ConnectActivity.class));
        // Finishing takes the splash off the back stack, so pressing back in ConnectActivity does
        // not come back here.
        finish();
    }

    /**
     * Opens the deep_link extra as a browsable VIEW intent and returns true. It returns false when
     * there are no extras, no link or starting fails, and onCreate then goes on normally. With
     * component and selector cleared, the target is resolved from the URI and category alone.
     */
    private boolean handleDeepLink() {
        if (getIntent().getExtras() == null) return false;

        String link = getIntent().getExtras().getString("deep_link");
        if (link == null) return false;

        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            viewIntent.setComponent(null);
            viewIntent.setSelector(null);
            startActivity(viewIntent);
            finish();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns ConnectActivity only when ads are off, because the user is VIP or the app was
     * exited, and the app was not long in the background. Null lets the timed step show an ad. The
     * value is computed once, before the delay.
     */
    private Intent getNextIntent() {
        if (shouldShowAds()) return null;

        boolean longBackground = ActivityTracker.getInstance().isLongBackground();
        return longBackground ? null : new Intent(SplashActivity.this, ConnectActivity.class);
    }

    /**
     * Parses the splash_ad config; onCreate treats a null result as a 3000 ms wait with the
     * animation left running.
     */
    private SplashConfig getSplashAdConfig() {
        return JsonHelper.fromJson(AssetUtils.loadConfig(AppContext.getInstance(), "splash_ad", false),
                SplashConfig.class);
    }

    private boolean shouldShowAds() {
        return !VpnCache.isVip() && !AppState.isExited();
    }

    /**
     * After an exit, preload the back-to-foreground group after a long background, or the
     * connected group if the agent is connected. Without an exit, the launch group loads 1 s
     * later. The banner strategy rejects every load attempt and reports every placement blocked.
     */
    private void loadAds() {
        if (!appInitialized) {
            AdGroupLoader.initialize(this);
            appInitialized = true;
        }

        if (AppState.isExited()) {
            if (ActivityTracker.getInstance().isLongBackground()) {
                AdGroupLoader.AdLoaderBuilder builder = new AdGroupLoader.AdLoaderBuilder(this);
                builder.setConfigKey("back_to_foreground");
                builder.setScene(AppHelper.getCurrentFlag());
                builder.build().loadGroup();
            } else if (VpnAgent.getInstance(this).isConnected()) {
                AdGroupLoader.AdLoaderBuilder builder = new AdGroupLoader.AdLoaderBuilder(this);
                builder.setConfigKey("back_to_foreground_connected");
                builder.setScene(AppHelper.getCurrentFlag());
                builder.build().loadGroup();
            }
        } else {
            spreadImageView.postDelayed(() -> {
                AdGroupLoader.AdLoaderBuilder builder = new AdGroupLoader.AdLoaderBuilder(this);
                builder.setConfigKey("app_launch");
                builder.setScene(AppHelper.getCurrentFlag());
                builder.build().loadGroup();
            }, 1000);
        }

        // The banner agent is kept in AppState, typed return_app or launch by
        // AppState.isReturnApp, and onDestroy releases it.
        AppState.bannerAd = new BannerAdAgent(this, new AdStrategy() {
            @Override
            public String getType() {
                return AppState.isReturnApp ? "return_app" : "launch";
            }

            @Override
            public void reset() {

            }

            @Override
            public boolean attemptLoad(AdBase adBase, int retryCount) {
                return false;
            }

            @Override
            public boolean isBlockedFor(String key) {
                return false;
            }
        }, false);
    }

    /**
     * Takes a ready return_app ad. A native ad that is not a HomeInterstitialAd is shown full
     * screen in FullNativeAdActivity under request code 1000, and onActivityResult then opens
     * ConnectActivity. Any other ad opens ConnectActivity when it closes, and with no ad it opens
     * at once.
     */
    private void showReturnAd() {
        if (!appInitialized) {
            AdGroupLoader.initialize(this);
            appInitialized = true;
        }
        AdShow.Builder builder = new AdShow.Builder(this);
        builder.setPlacements("return_app");
        builder.setScene(AppHelper.getCurrentFlag());
        AdBase adBase = builder.build().getAd();

        if (adBase instanceof BaseNativeAd && !(adBase instanceof HomeInterstitialAd)) {
            Intent intent = new Intent(this, FullNativeAdActivity.class);
            intent.putExtra("placement", "return_app");
            startActivityForResult(intent, 1000);
        } else if (adBase != null) {
            adBase.setAdListener(new SimpleAdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    launchConnectActivity();
                }
            });
            adBase.show();
        } else {
            launchConnectActivity();
        }
    }

    /**
     * True means onCreate runs the timed splash path. No exit: true with no return ad. Exited
     * but not long in background: false with no ad. Long background: true only when no
     * return ad is ready yet; otherwise the ready ad shows after 500 ms.
     */
    private boolean checkSplashAd() {
        if (!AppState.isExited()) {
            showAd = false;
            return true;
        } else if (!ActivityTracker.getInstance().isLongBackground()) {
            showAd = false;
            return false;
        }

        if (!appInitialized) {
            AdGroupLoader.initialize(this);
            appInitialized = true;
        }
        showAd = true;
        AdShow.Builder builder = new AdShow.Builder(this);
        builder.setPlacements("return_app");
        builder.setScene(AppHelper.getCurrentFlag());
        return builder.build().findAd(false) == null;
    }

    private void stopSpreadAnimation() {
        if (spreadImageView != null) {
            spreadImageView.complete();
        }
    }

    /**
     * Any result moves on to ConnectActivity, because the request code is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        launchConnectActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before every routing check, so it happens on each launch path.
        DeviceInfo.init(this);

        // EU-region users go to the policy screen first, before deep links or ads are considered.
        if (AppHelper.isInEuRegion(this)) {
            startActivity(new Intent(this, AgreePolicyActivity.class));
            finish();
            return;
        }

        if (handleDeepLink()) {
            finish();
            return;
        }

        // VIP users skip the layout, the wait and all ads.
        if (VpnCache.isVip()) {
            launchConnectActivity();
            return;
        }

        setContentView(R.layout.layout_splash);
        spreadImageView = findViewById(R.id.splash_spread_iv);
        if (checkSplashAd()) {
            SplashConfig adConfig = getSplashAdConfig();
            // Default wait is 3000 ms, and a config's defaultTimeout replaces it. Example:
            // defaultTimeout 5000 with showAnimator true sets the spread animation to 5000 ms.
            // With showAnimator false the animation completes at once whatever the delay.
            int delay = 3000;
            if (adConfig != null) {
                delay = adConfig.defaultTimeout;
                if (!adConfig.showAnimator) {
                    stopSpreadAnimation();
                } else if (delay != 3000) {
                    spreadImageView.setTime(delay);
                }
            }

            // Loading starts after 100 ms, while the decision below waits the full delay, so the
            // ad loaders get nearly that whole time.
            handler.postDelayed(() -> loadAds(), 100);
            Intent intent = getNextIntent();
            // After the delay a computed next intent wins; otherwise users who may see ads get the
            // splash ad and the rest get the return ad.
            handler.postDelayed(() -> {
                if (intent != null) {
                    startActivity(intent);
                    finish();
                } else if (shouldShowAds()) {
                    showSplashAd(adConfig);
                } else {
                    showReturnAd();
                }
            }, delay);
        } else {
            stopSpreadAnimation();
            // Non-timed path: showAd tells a long background with a ready return ad, which is
            // shown after 500 ms while loadAds preloads now, from an exit with no ad.
            if (showAd) {
                handler.postDelayed(() -> showReturnAd(), 500);
                loadAds();
            } else {
                launchConnectActivity();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left before its wait ends neither moves on nor shows ads.
        handler.removeCallbacksAndMessages(null);
        if (AppState.bannerAd != null) {
            AppState.bannerAd.release();
        }
    }

    /**
     * Only after showSplashAd has created a SplashAdView does resuming call showPendingAd on it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (splashAdView != null) {
            splashAdView.showPendingAd();
        }
    }

    /**
     * Shows a ready splash-placement ad only when it is native and not a HomeInterstitialAd. The
     * app icon is then hidden and a SplashAdView added to splash_ad_layout plays it, timed by
     * config.adTime when a config exists. Any other ad, or none, opens ConnectActivity directly.
     */
    private void showSplashAd(SplashConfig config) {
        if (!appInitialized) {
            AdGroupLoader.initialize(this);
        }

        AdShow.Builder builder = new AdShow.Builder(this);
        builder.setPlacements("splash");
        builder.setScene(AppHelper.getCurrentFlag());
        AdBase adBase = builder.build().getAd();

        if (adBase instanceof BaseNativeAd && !(adBase instanceof HomeInterstitialAd)) {
            findViewById(R.id.splash_app_icon).setVisibility(View.GONE);
            FrameLayout adLayout = findViewById(R.id.splash_ad_layout);
            splashAdView = new SplashAdView(this);
            if (config != null) {
                splashAdView.setAdTime(config.adTime);
            }
            adLayout.addView(splashAdView);
            splashAdView.showAd((BaseNativeAd) adBase);
        } else {
            launchConnectActivity();
        }
    }
}
