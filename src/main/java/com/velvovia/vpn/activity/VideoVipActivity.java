/*
 * Shows a screen where a non-VIP user can watch a rewarded video to earn a trial, with a native ad
 * shown alongside it. onCreate finds the views and then calls loadAds, which starts two ad group
 * loads and asks for ready ads from two placements. Each placement is handled in two ways: at
 * once, when getAd already returns an ad of the right type, and through the listener's onAdLoaded.
 * A tap on the watch image does nothing until a reward ad is stored in rewardAd. After that, a tap
 * shows the ad, and a verified reward submits a bonus verification task whose result closes the
 * screen.
 */
package com.velvovia.vpn.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.util.AppHelper;

import co.mellevel.lib.ad.AdGroupLoader;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdCallback;
import co.mellevel.lib.ad.reward.RewardAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.stat.executor.NetworkTaskExecutor;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.billing.BonusVerifyTask;

import com.google.android.gms.ads.reward.RewardItem;
import com.velvovia.vpn.view.NativeAdView;

import free.vpnunblock.proxy.pro.R;

public class VideoVipActivity extends ToolbarActivity implements View.OnClickListener {
    private ImageView watchVideoView;
    private NativeAdView nativeAdView;
    /**
     * Stays null until the reward_video placement yields a RewardAd, and watchVideoForTrial checks
     * it, so a tap before then is ignored.
     */
    private RewardAd rewardAd;


    private void loadAds() {
        // loadGroup starts fetching for the "vip_reward_load" and "home_page_load" configs, and
        // the show builders below then ask for an ad for each placement.
        AdGroupLoader.AdLoaderBuilder rewardBuilder = new AdGroupLoader.AdLoaderBuilder(this);
        rewardBuilder.setConfigKey("vip_reward_load");
        rewardBuilder.setScene(AppHelper.getCurrentFlag());
        AdGroupLoader rewardLoader = rewardBuilder.build();
        rewardLoader.loadGroup();

        AdGroupLoader.AdLoaderBuilder builder = new AdGroupLoader.AdLoaderBuilder(this);
        builder.setConfigKey("home_page_load");
        builder.setScene(AppHelper.getCurrentFlag());
        AdGroupLoader adLoader = builder.build();
        adLoader.loadGroup();

        AdShow.Builder showBuilder = new AdShow.Builder(this);
        showBuilder.setPlacements("home_page");
        showBuilder.setScene(AppHelper.getCurrentFlag());
        showBuilder.setListener(new AdCallback() {
            @Override
            public void onAdFailed() {
            }

            @Override
            public void onAdLoaded(AdBase ad) {
                nativeAdView.setVisibility(View.VISIBLE);
                nativeAdView.setClickable(true);
                nativeAdView.showAd(ad.getPlacement(), (BaseNativeAd) ad);
            }
        });
        AdShow adShow = showBuilder.build();
        // getAd handles an ad that is already available, and the listener handles one reported
        // through onAdLoaded, so both paths run the same view setup.
        AdBase ad = adShow.getAd();
        if (ad instanceof BaseNativeAd) {
            nativeAdView.setVisibility(View.VISIBLE);
            nativeAdView.setClickable(true);
            nativeAdView.showAd(ad.getPlacement(), (BaseNativeAd) ad);
        }

        showBuilder = new AdShow.Builder(this);
        showBuilder.setPlacements("reward_video");
        showBuilder.setScene(AppHelper.getCurrentFlag());
        showBuilder.setListener(new AdCallback() {
            @Override
            public void onAdFailed() {
            }

            @Override
            public void onAdLoaded(AdBase adBase) {
                // Stores the ad for watchVideoForTrial, swaps in the watch image and logs that the
                // entry point was shown, which is the same work as the direct path below.
                rewardAd = (RewardAd) adBase;
                watchVideoView.setImageResource(R.drawable.video_watch);
                AppHelper.reportEvent(VideoVipActivity.this, "video_watch_show");
            }
        });
        adShow = showBuilder.build();
        ad = adShow.getAd();
        if (ad instanceof RewardAd) {
            rewardAd = (RewardAd) ad;
            watchVideoView.setImageResource(R.drawable.video_watch);
            AppHelper.reportEvent(this, "video_watch_show");
        }
    }

    private void initViews() {
        watchVideoView = findViewById(R.id.video_watch_iv);
        watchVideoView.setClickable(false);
        watchVideoView.setOnClickListener(this);
        nativeAdView = findViewById(R.id.video_native_ad);
    }

    private void watchVideoForTrial() {
        // VIP users never get the reward flow, and a tap before any reward ad is held returns
        // here.
        if (VpnCache.isVip() || rewardAd == null) {
            return;
        }
        AppHelper.reportEvent(this, "video_watch_click");
        // The listener is attached before show() so the reward callbacks for this showing reach
        // it.
        rewardAd.setRewardListener(new RewardAd.RewardListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {

            }

            @Override
            public void onRewardVerified(boolean success) {
                if (success) {
                    // On a verified reward, asks for the trial_vip bonus with the arguments null,
                    // 1 and false, and the result callback finishes this screen whatever
                    // verifyResult holds.
                    BonusVerifyTask verifyTask = new BonusVerifyTask(VideoVipActivity.this, "trial_vip", null, verifyResult -> finish(), 1, false);
                    NetworkTaskExecutor.getInstance().execute(verifyTask);
                }
            }
        });
        rewardAd.show();
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_OK before the back navigation so the caller receives that result.
        setResult(RESULT_OK);
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.video_watch_iv) {
            watchVideoForTrial();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_vip);
        initViews();
        // initViews must run first because the ad callbacks in loadAds write to the views it
        // finds.
        loadAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries only when the native ad view is visible, which loadAds sets once it shows an ad.
        if (nativeAdView.getVisibility() == View.VISIBLE) {
            nativeAdView.retryShow();
        }
    }
}
