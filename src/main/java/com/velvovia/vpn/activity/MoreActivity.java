/*
 * Runs the "More" menu page, sending each row's tap through one onClick to feedback, share,
 * rating, a social page, settings, protocol, app list, payment guide, house-ad promotion, reward
 * video or purchase restore. initViews decides which optional rows appear: rating by a country
 * config, the house-ad row only for non-VIP users without the promoted app installed, and restore
 * only when a product SKU is stored and the user is not VIP. loadRewardAd inflates the video row
 * on demand and starts a trial-VIP verify task when a reward is earned. onCreate sets up
 * billingAgent after the views, and the restore tap depends on it.
 */
package com.velvovia.vpn.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.lanrivia.LanriViaManager;
import app.util.AppHelper;

import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.image.AdImageLoader;
import co.mellevel.lib.ad.reward.RewardVideoAd;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.executor.NetworkTaskExecutor;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.billing.BonusVerifyTask;
import co.mellevel.lib.vip.config.VipPreferences;
import co.mellevel.lib.vip.log.VipUtils;
import co.mellevel.lib.storage.VpnCache;

import com.google.android.gms.ads.reward.RewardItem;
import com.velvovia.vpn.app.AppContext;

import free.vpnunblock.proxy.pro.R;

import org.json.JSONObject;

/**
 * @des More选项页面
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set only when the library returns a RewardVideoAd; stays null for VIP users or when no such
     * ad exists.
     */
    private RewardVideoAd rewardAd;
    /**
     * Null until the stub is inflated; a non-null value means inflation has already happened.
     */
    private FrameLayout videoLayout;
    private ViewStub videoStub;

    private View appWallView;
    private LanriViaManager.LanriViaInfo lanriViaData;
    private ImageView lanriViaImage;
    private TextView lanriViaText;
    private BillingAgent billingAgent;
    private TextView restoreText;

    private void initViews() {
        findViewById(R.id.tv_feedback).setOnClickListener(this);
        findViewById(R.id.tv_share).setOnClickListener(this);
        findViewById(R.id.tv_like_facebook).setOnClickListener(this);
        findViewById(R.id.tv_setting).setOnClickListener(this);
        findViewById(R.id.tv_vpn_protector).setOnClickListener(this);
        findViewById(R.id.tv_vpn_protocol).setOnClickListener(this);
        findViewById(R.id.tv_pay_guide).setOnClickListener(this);

        ((TextView) findViewById(R.id.toolbar_title_view)).setText(getText(R.string.tab_more));
        findViewById(R.id.toolbar_btn_view).setVisibility(View.GONE);
        ImageView backIV = findViewById(R.id.back_iv);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);

        videoStub = findViewById(R.id.more_video_stub);

        appWallView = findViewById(R.id.ll_appwall);
        lanriViaImage = findViewById(R.id.iv_more_house_ad);
        lanriViaText = findViewById(R.id.tv_more_house_ad);
        restoreText = findViewById(R.id.tv_vip_restore);
        restoreText.setOnClickListener(this);

        TextView rateText = findViewById(R.id.tv_rate);
        // The rate row is made visible and clickable only when shouldShowRate agrees.
        if (shouldShowRate()) {
            rateText.setVisibility(View.VISIBLE);
            rateText.setOnClickListener(this);
        }

        lanriViaData = LanriViaManager.getAdInfo("");
        // The house-ad row is hidden when there is no ad info, the user is VIP, or the promoted
        // package is already installed.
        if (lanriViaData == null || VpnCache.isVip() || AppHelper.isPackageInstalled(AppContext.getInstance(), lanriViaData.packageName)) {
            appWallView.setVisibility(View.GONE);
        } else {
            appWallView.setVisibility(View.VISIBLE);
            appWallView.setOnClickListener(this);
            lanriViaText.setText(lanriViaData.name);
            AdImageLoader.loadHouseIcon(this, lanriViaData.smallIcon, lanriViaImage);
        }

        String sku = VipPreferences.getInstance(this).getLatestProductSku();
        // Restore shows only for a non-VIP user with a stored SKU, and its display is logged under
        // "more_restore".
        if (!TextUtils.isEmpty(sku) && !VpnCache.isVip()) {
            restoreText.setVisibility(View.VISIBLE);
            VipUtils.logBuyShow(this, "more_restore");
        }

    }

    private void loadRewardAd() {
        if (VpnCache.isVip()) {
            hideRewardVideo();
            return;
        }

        AdShow.Builder builder = new AdShow.Builder(this);
        builder.setPlacements("reward_video");
        builder.setScene(AppHelper.getCurrentFlag());
        AdBase ad = builder.build().getAd();
        if (!(ad instanceof RewardVideoAd)) {
            hideRewardVideo();
            return;
        }

        // Making a ViewStub visible inflates it once and removes the stub, so the null check keeps
        // later calls from inflating again and reuses the found layout.
        if (videoLayout == null) {
            videoStub.setVisibility(View.VISIBLE);
            videoLayout = findViewById(R.id.more_video_layout);
            videoLayout.setOnClickListener(this);
        }
        videoLayout.setVisibility(View.VISIBLE);
        rewardAd = (RewardVideoAd) ad;
        rewardAd.setRewardListener(new RewardVideoAd.RewardListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {
            }

            @Override
            public void onRewardResult(boolean isRewarded) {
                // Only a rewarded result starts the verify task, which runs on the network
                // executor with the "trial_vip" type.
                if (isRewarded) {
                    NetworkTaskExecutor.getInstance().execute(new BonusVerifyTask(MoreActivity.this, "trial_vip", null, null, 1, false));
                }
            }
        });
    }

    private void hideRewardVideo() {
        // Does nothing before the stub is inflated or when the row is already hidden.
        if (videoLayout != null && videoLayout.getVisibility() == View.VISIBLE) {
            videoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pairs with the slide-in animation set in onCreate so the page slides out on leaving.
        overridePendingTransition(R.anim.none, R.anim.slide_out_left);
    }

    @Override
    public void onClick(View v) {
        // One empty intent is reused by the share and settings rows through setClass.
        Intent intent = new Intent();
        int id = v.getId();
        if (id == R.id.tv_feedback) {
            AppHelper.sendFeedback(MoreActivity.this, "setting");
        } else if (id == R.id.tv_share) {
            startActivity(intent.setClass(MoreActivity.this, ShareActivity.class));
        } else if (id == R.id.tv_rate) {
            AppHelper.openMarket(MoreActivity.this, getPackageName());
            // The "rating_client" flag is stored once the market page has been opened.
            AppContext.getPrefs().edit().putBoolean("rating_client", true).apply();
        } else if (id == R.id.tv_like_facebook) {
            try {
                Intent fbIntent = AppHelper.getFacebookIntent(MoreActivity.this, getResources().getString(R.string.facebook_page_id));
                startActivity(fbIntent);
                StatAgent.onEvent(this, "user_feedback_click");
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MoreActivity.this, "Something wrong happens!", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.tv_setting) {
            startActivity(intent.setClass(MoreActivity.this, SettingActivity.class));
        } else if (id == R.id.ll_appwall) {
            // The house-ad action runs after a 200 ms delay.
            new Handler().postDelayed(appWallRunnable, 200);
        } else if (id == R.id.tv_vpn_protector) {
            startActivity(new Intent(MoreActivity.this, VpnAppsActivity.class));

        } else if (id == R.id.more_video_layout) {
            // A tap when the video is missing or not ready does nothing.
            if (rewardAd != null && rewardAd.isAdReady()) {
                rewardAd.show();
                AppHelper.logEvent(this, "reward_video_show", "from", "setting");
            }
        } else if (id == R.id.tv_vip_restore) {
            String sku = VipPreferences.getInstance(this).getLatestProductSku();
            // The stored SKU and VIP state are rechecked at tap time, since they may have changed
            // after initViews showed the row.
            if (!TextUtils.isEmpty(sku) && !VpnCache.isVip()) {
                billingAgent.purchaseSku(sku, "subs");
                BillingAgent.source = "more_restore";
                VipUtils.logBuyClickWithType(this, BillingAgent.source, sku);
            }
        } else if (id == R.id.tv_vpn_protocol) {
            startActivity(new Intent(MoreActivity.this, VPNProtocolActivity.class));
        } else if (id == R.id.tv_pay_guide) {
            // The guide knows it came from here by the "from" extra.
            startActivity(new Intent(MoreActivity.this, PayMethodGuideActivity.class).putExtra("from", "more"));
        } else if (id == R.id.back_iv) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more);

        // Enter animation; onBackPressed plays the matching exit.
        overridePendingTransition(R.anim.slide_in_right, R.anim.none);

        initViews();
        loadRewardAd();
        // The billing agent is created after the views and asked to restore past purchases at
        // once.
        billingAgent = BillingAgent.getInstance(this);
        billingAgent.restorePurchases();
    }

    private Runnable appWallRunnable = new Runnable() {
        @Override
        public void run() {
            // Launches the promoted app if it has been installed by now; otherwise the house ad
            // page opens with the "more_page" scene.
            String pkgName = lanriViaData.packageName;
            if (AppHelper.isPackageInstalled(MoreActivity.this, pkgName)) {
                AppHelper.launchApp(MoreActivity.this, pkgName);
            } else {
                lanriViaData.open("more_page");
            }
        }
    };

    /**
     * Reads the "rate_show" asset config and returns its "show" value when its "country" field
     * contains the current country code or is exactly "all"; for example "US,GB" with current code
     * "GB" matches. A missing config, key or type, or no match, gives false.
     */
    public boolean shouldShowRate() {
        JSONObject object = AssetUtils.getJsonConfig("rate_show");
        if (object == null) {
            return false;
        }

        try {
            String country = object.getString("country");
            String currCountry = NetworkUtils.getCountryCode(AppContext.getInstance());
            if (country.contains(currCountry) || TextUtils.equals("all", country)) {
                return object.getBoolean("show");
            }
        } catch (Exception e) {
            // empty
        }

        return false;
    }
}
