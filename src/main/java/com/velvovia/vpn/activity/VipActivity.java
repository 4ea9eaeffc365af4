/*
 * Runs the VIP subscription screen: non-VIP users see purchase options, VIP users see plan
 * details, and a reward video offers another route to a trial. onPostCreate sets the layout and
 * finds the views. initBilling then refreshes or reuses cached SKU prices, registers for purchase
 * updates, draws the VIP state and schedules tryShowRewardAd 200 ms later. updateVipState inflates
 * the two ViewStubs on first need, and fields such as planNameTv and monthlyPriceTv stay null
 * until then, so writers such as updatePrices and updateBonusDetails check them first. A plan tap
 * starts a billing purchase and registers an order receiver, whose verified callback resets the
 * stored server choices, switches to VIP servers and redraws the screen.
 */
package com.velvovia.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AppHelper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdGroupLoader;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.reward.RewardAd;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.NetworkTaskExecutor;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.billing.BonusVerifyTask;
import co.mellevel.lib.vip.billing.PurchaseListener;
import co.mellevel.lib.vip.config.SkuPriceListener;
import co.mellevel.lib.vip.config.VipPreferences;
import co.mellevel.lib.vip.log.VipUtils;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.reward.RewardItem;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.PrefsManager;
import com.velvovia.vpn.data.VipTryTree;

import free.vpnunblock.proxy.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VipActivity extends ToolbarActivity implements View.OnClickListener, PurchaseListener {
    private TextView renewedDateTv;
    private TextView renewDayTitleTv;
    private TextView renewalStateTv;
    private TextView planNameTv;
    private TextView monthlyPriceTv;
    private TextView yearlyPriceTv;
    private TextView sixMonthPriceTv;
    private ImageView adImage;
    private RewardAd rewardAd;
    /**
     * Inflated on first need by updateVipState; after inflation, findViewById returns the views of
     * the inflated layout.
     */
    private ViewStub businessStub, infoStub;
    private VipOrderVerifiedReceiver.OrderListener orderVerifiedReceiver;
    private TextView weekPriceTv;
    /**
     * Trial product config, fetched lazily by initBilling or updateVipState; when it is null, the
     * weekly row stays hidden and no extra SKU is queried.
     */
    private VipTryTree tryTree;
    private BillingAgent billingAgent;
    /**
     * Kept as one Runnable instance so onPause can remove the same callback that initBilling
     * posted.
     */
    private final Runnable rewardAdTask = this::tryShowRewardAd;

    private void updateVipState(boolean isVip) {
        // Both stubs are set in initViews, and before that this call does nothing.
        if (infoStub == null || businessStub == null) {
            return;
        }
        if (isVip) {
            // planNameTv marks that the info stub is already inflated, so the lookups run only
            // once.
            if (planNameTv == null) {
                // Making a ViewStub visible inflates it, and the views found below exist only
                // after this.
                infoStub.setVisibility(View.VISIBLE);

                planNameTv = findViewById(R.id.vip_plan_name);
                renewedDateTv = findViewById(R.id.vip_renewed_date_tv);
                renewDayTitleTv = findViewById(R.id.vip_renewday_title_tv);
                renewalStateTv = findViewById(R.id.vip_renewal_state_tv);
            }
            if (businessStub.getVisibility() == View.VISIBLE) {
                businessStub.setVisibility(View.GONE);
            }
            if (infoStub.getVisibility() != View.VISIBLE) {
                infoStub.setVisibility(View.VISIBLE);
            }
        } else {
            // monthlyPriceTv marks that the business stub was inflated and its click listeners
            // wired, so later calls only toggle visibility.
            if (monthlyPriceTv == null) {
                businessStub.setVisibility(View.VISIBLE);

                RelativeLayout monthlyLayout = findViewById(R.id.vip_sku_monthly_layout);
                RelativeLayout yearlyLayout = findViewById(R.id.vip_content_yearly_layout);
                RelativeLayout sixMonthlyLayout = findViewById(R.id.vip_content_6month_layout);
                TextView tryVipTv = findViewById(R.id.vip_sku_try_vip_tv);
                monthlyPriceTv = findViewById(R.id.vip_monthly_price_tv);
                yearlyPriceTv = findViewById(R.id.vip_yearly_price_tv);
                sixMonthPriceTv = findViewById(R.id.vip_6month_price_tv);
                monthlyLayout.setOnClickListener(this);
                yearlyLayout.setOnClickListener(this);
                tryVipTv.setOnClickListener(this);
                sixMonthlyLayout.setOnClickListener(this);

                // When VipUtils reports the guide hidden, the try button stays and turns into a
                // restore button for users who tried VIP before; otherwise the try button is
                // removed.
                if (VipUtils.isVipGuideHidden(AppContext.getInstance())) {
                    if (VipPreferences.getInstance(this).isVipTryed()) {
                        tryVipTv.setText(getText(R.string.vip_restore));
                        VipUtils.logBuyShow(this, "page_restore");
                    }
                } else {
                    tryVipTv.setVisibility(View.GONE);
                }
                RelativeLayout weekLayout = findViewById(R.id.vip_content_week_layout);
                if (tryTree == null) {
                    tryTree = AppHelper.getVipTryConfig();
                }
                // A trial config that shows its product replaces the try button with the weekly
                // row, which is pre-filled with the config's price text until updatePrices writes
                // a cached store price.
                if (tryTree != null && tryTree.isShowProduct()) {
                    weekLayout.setVisibility(View.VISIBLE);
                    tryVipTv.setVisibility(View.GONE);
                    weekLayout.setOnClickListener(this);
                    TextView weekPeriodTv = findViewById(R.id.week_period_tv);
                    weekPriceTv = findViewById(R.id.vip_week_price_tv);
                    weekPeriodTv.setText(tryTree.getPeriodText());
                    weekPriceTv.setText(tryTree.getPriceText() + tryTree.getUnit());
                }
                // Fills the newly found price views with whatever prices are cached now.
                updatePrices();
            }
            if (infoStub.getVisibility() == View.VISIBLE) {
                infoStub.setVisibility(View.GONE);
            }
            if (businessStub.getVisibility() != View.VISIBLE) {
                businessStub.setVisibility(View.VISIBLE);
            }
        }
    }

    private void registerOrderReceiver() {
        // Created and registered once per screen instance, on the first purchase tap; onDestroy
        // unregisters it and clears the field.
        if (orderVerifiedReceiver == null) {
            orderVerifiedReceiver = new VipOrderVerifiedReceiver.OrderListener<VipActivity>(this) {
                // Reads the activity from ref once, when the listener is created, and
                // onOrderVerified does nothing if that read returned null.
                VipActivity activity = ref.get();

                @Override
                public void onOrderVerified() {
                    if (activity == null) {
                        return;
                    }
                    // After a verified order, opens the welcome screen, marks VIP as checked,
                    // clears the stored country and area and the expired-notice flag, redraws, and
                    // moves the agent to VIP servers; a network check task is queued only when no
                    // network is available.
                    activity.openWelcome();
                    PrefsManager prefsManager = PrefsManager.getDefaultInstance();
                    prefsManager.setCheckedVip(true);
                    prefsManager.setCheckedCountry("");
                    prefsManager.setCheckedArea("");
                    prefsManager.setVipExpiredShowed(false);
                    activity.refreshVipState();
                    if (!NetworkState.isNetworkAvailable()) {
                        NetworkState networkStateTask = new NetworkState(activity, Priority.IMMEDIATE);
                        NetworkTaskExecutor.getInstance().execute(networkStateTask);
                    }
                    VpnAgent.getInstance(activity).setServerType(ServerType.VIP);
                }

                @Override
                public void onOrderFailed() {
                }
            };
            VipOrderVerifiedReceiver.register(this, orderVerifiedReceiver);
        }
    }

    private void tryShowRewardAd() {
        // Runs 200 ms after initBilling, and for VIP users it only hides the ad image.
        boolean vip = VpnCache.isVip();
        if (vip) {
            hideAdImage();
        } else {
            AdShow.Builder showBuilder = new AdShow.Builder(this);
            showBuilder.setPlacements("reward_video");
            showBuilder.setScene(AppHelper.getCurrentFlag());
            AdShow adShow = showBuilder.build();
            AdBase adBase = adShow.getAd();
            // A ready RewardAd is stored and the image shown; a verified reward requests the
            // trial_vip bonus with no result callback, so this screen stays open.
            if (adBase instanceof RewardAd) {
                if (adImage != null) {
                    adImage.setVisibility(View.VISIBLE);
                }
                rewardAd = (RewardAd) adBase;
                rewardAd.setRewardListener(new RewardAd.RewardListener() {
                    @Override
                    public void onRewarded(RewardItem rewardItem) {

                    }

                    @Override
                    public void onRewardVerified(boolean success) {
                        if (success) {
                            BonusVerifyTask verifyTask = new BonusVerifyTask(VipActivity.this, "trial_vip", null, null, 1, false);
                            NetworkTaskExecutor.getInstance().execute(verifyTask);
                        }
                    }
                });
            } else {
                // With no ready reward ad, the image is hidden and a group load is started; this
                // method does not wait for that load, so the loaded ad is used only if
                // tryShowRewardAd runs again.
                hideAdImage();
                AdGroupLoader.AdLoaderBuilder builder = new AdGroupLoader.AdLoaderBuilder(this);
                builder.setConfigKey("vip_reward_load");
                builder.setScene(AppHelper.getCurrentFlag());
                AdGroupLoader adLoader = builder.build();
                adLoader.loadGroup();
            }
        }
    }

    private void hideAdImage() {
        if (adImage != null && adImage.getVisibility() == View.VISIBLE) {
            adImage.setVisibility(View.GONE);
        }
    }

    private void initBilling() {
        if (!VpnCache.isVip()) {
            if (tryTree == null) {
                tryTree = AppHelper.getVipTryConfig();
            }
            billingAgent = BillingAgent.getInstance(this);
            VipPreferences preferences = VipPreferences.getInstance(this);
            long lastCheckTime = preferences.getRefreshSkuPricesTime();
            // Prices older than 24 h (86,400,000 ms), or any missing cached price, trigger a fresh
            // query; for example, a refresh 25 h ago gives 90,000,000 > 86,400,000, so the prices
            // count as expired.
            boolean pricesExpired = System.currentTimeMillis() - lastCheckTime > 24 * 60 * 60 * 1000L;
            if (pricesExpired || TextUtils.isEmpty(preferences.getSubMonthPrice())
                    || TextUtils.isEmpty(preferences.getSubYearPrice())
                    || TextUtils.isEmpty(preferences.getSub6MonthPrice())
                    || (tryTree != null && TextUtils.isEmpty(preferences.getString(tryTree.getProductId())))) {
                // refresh the subscription prices
                List<String> skuList = new ArrayList<>();
                skuList.add("vip_1_month");
                skuList.add("vip_12_months");
                skuList.add("sub_6month");
                if (tryTree != null) {
                    skuList.add(tryTree.getProductId());
                }
                // The callback redraws the prices through updatePrices once the subscription query
                // reports back.
                billingAgent.querySkuDetails(BillingClient.SkuType.SUBS, skuList, new SkuPriceListener(AppContext.getInstance(),
                        (billingResult, skuDetails, product) -> updatePrices()));
            } else {
                updatePrices();
            }
            // Only non-VIP users get purchase updates here; onDestroy removes this listener
            // whenever billingAgent was set.
            billingAgent.addPurchaseListener(this);
        }
        refreshVipState();
        // Defers the reward ad check by 200 ms using adImage's handler, so initViews must have
        // run; onPause removes the task if the screen is finishing.
        adImage.postDelayed(rewardAdTask, 200);
    }

    private void initViews() {
        adImage = findViewById(R.id.vip_ad_iv);
        businessStub = findViewById(R.id.vip_business_stub);
        infoStub = findViewById(R.id.vip_info_stub);
        adImage.setOnClickListener(this);
        findViewById(R.id.close_iv).setOnClickListener(this);
    }

    private void showRewardAd() {
        // Shows only a loaded ad, so a tap before loading completes does nothing.
        if (rewardAd != null && rewardAd.isLoaded()) {
            rewardAd.show();
            AppHelper.logEvent(VipActivity.this, "reward_video_show", "from", "vip_page");
        }
    }

    private void openWelcome() {
        Intent intent = new Intent(this, VipWelcomeActivity.class);
        // free_vip false makes VipWelcomeActivity take its fade-in branch.
        intent.putExtra("free_vip", false);
        startActivity(intent);
    }

    private void updatePrices() {
        VipPreferences config = VipPreferences.getInstance(AppContext.getInstance());
        String monthPrice = config.getSubMonthPrice();
        // Each price is written only if it is cached and its view exists, so calls before the
        // business stub is inflated, or before prices arrive, change nothing.
        if (!TextUtils.isEmpty(monthPrice) && monthlyPriceTv != null) {
            monthlyPriceTv.setText(getString(R.string.vip_item_month_unit, monthPrice));
        }
        String yearPrice = config.getSubYearPrice();
        if (!TextUtils.isEmpty(yearPrice) && yearlyPriceTv != null) {
            yearlyPriceTv.setText(getString(R.string.vip_item_month_unit, yearPrice));
        }

        String sixMonthPrice = config.getSub6MonthPrice();
        if (!TextUtils.isEmpty(sixMonthPrice) && sixMonthPriceTv != null) {
            sixMonthPriceTv.setText(getString(R.string.vip_item_month_unit, sixMonthPrice));
        }
        if (tryTree != null && weekPriceTv != null) {
            String weekPrice = config.getString(tryTree.getProductId());
            if (!TextUtils.isEmpty(weekPrice)) {
                weekPriceTv.setText(weekPrice + tryTree.getUnit());
            }
        }
    }

    public void refreshVipState() {
        // Starts from not VIP with zero times; with no current user it still calls
        // updateVipState(false), which shows the purchase options.
        boolean isVip = false;
        boolean autoPay = false;
        long expireTime = 0L;
        long bonusMillis = 0L;
        String sku = null;
        int serviceType = 0;
        if (VpnCache.currentUser != null) {
            VipInfo userVipInfo = VpnCache.currentUser.getVipInfo();
            expireTime = userVipInfo.getExpireTime();
            autoPay = userVipInfo.isAutoRenewing();
            bonusMillis = userVipInfo.getRemainTime();
            isVip = VpnCache.isVip();

            autoPay = userVipInfo.isAutoRenewing();
            serviceType = userVipInfo.getServiceType();
            sku = userVipInfo.getProductId();
        }
        updateVipState(isVip);
        // Auto-renewing plans show plan details dated by expireTime, and other VIP users get a
        // bonus end date counted from now plus the remaining time.
        if (isVip) {
            if (autoPay) {
                updateVipDetails(expireTime, autoPay, serviceType, sku);
            } else {
                updateBonusDetails(bonusMillis);
            }
            hideAdImage();
        }
    }

    @Override
    public void onClick(View v) {
        // Each plan tap starts a subscription purchase, logs it with the shared
        // BillingAgent.source and registers the order receiver.
        if (v.getId() == R.id.vip_sku_monthly_layout) {
            billingAgent.purchaseSku("vip_1_month", BillingClient.SkuType.SUBS);
            VipUtils.logBuyClickWithType(this, BillingAgent.source, "vpn_sub_month1");
            registerOrderReceiver();
        } else if (v.getId() == R.id.vip_content_yearly_layout) {
            billingAgent.purchaseSku("vip_12_months", BillingClient.SkuType.SUBS);
            VipUtils.logBuyClickWithType(this, BillingAgent.source, "vpn_sub_year1");
            registerOrderReceiver();
        } else if (v.getId() == R.id.vip_content_6month_layout) {
            billingAgent.purchaseSku("sub_6month", BillingClient.SkuType.SUBS);
            VipUtils.logBuyClickWithType(this, BillingAgent.source, "sub_6month");
            registerOrderReceiver();
        } else if (v.getId() == R.id.vip_sku_try_vip_tv) {
            // A user who tried VIP before and has a latest SKU buys that SKU again under the
            // page_restore source; everyone else gets the one-month trial SKU.
            String sku = VipPreferences.getInstance(this).getLatestProductSku();
            if (VipPreferences.getInstance(this).isVipTryed() && !TextUtils.isEmpty(sku)) {
                BillingAgent.source = "page_restore";
            } else {
                sku = "vpn_sub_1month_trial";
            }
            billingAgent.purchaseSku(sku, BillingClient.SkuType.SUBS);
            VipUtils.logBuyClickWithType(this, BillingAgent.source, sku);
            registerOrderReceiver();
        } else if (v.getId() == R.id.vip_content_week_layout) {
            // Falls back to a fixed weekly SKU when no trial config is loaded.
            String trySku = tryTree != null ? tryTree.getProductId() : "vpn_sub_1week_id";
            billingAgent.purchaseSku(trySku, BillingClient.SkuType.SUBS);
            VipUtils.logBuyClickWithType(this, BillingAgent.source, trySku);
            registerOrderReceiver();
        } else if (v.getId() == R.id.vip_ad_iv) {
            showRewardAd();
        } else if (v.getId() == R.id.close_iv) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingAgent != null) {
            billingAgent.removePurchaseListener(this);
        }
        if (orderVerifiedReceiver != null) {
            VipOrderVerifiedReceiver.unregister(this, orderVerifiedReceiver);
            orderVerifiedReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops the pending reward ad attempt.
        if (adImage != null && isFinishing()) {
            adImage.removeCallbacks(rewardAdTask);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Layout and view setup run here, after onCreate, and initViews must come before
        // initBilling because initBilling posts on adImage and reads the stubs.
        setContentView(R.layout.activity_vip);
        overridePendingTransition(R.anim.slide_in_top, R.anim.none);

        initViews();
        initBilling();
    }

    private void updateVipDetails(long expireTime, boolean autoPay, int serviceType, String sku) {
        // Formats the date with a fixed US locale pattern: abbreviated month, two-digit day and
        // four-digit year.
        String renewedDate = new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date(expireTime));
        renewedDateTv.setText(renewedDate);
        if (autoPay) {
            String on = getString(R.string.vip_on_upper);
            renewalStateTv.setText(on);
            renewDayTitleTv.setText(R.string.vip_text_renew_day);
        } else {
            String off = getString(R.string.vip_off_upper);
            renewalStateTv.setText(off);
            renewDayTitleTv.setText(R.string.vip_text_expire_day);
        }

        // Service type 1 or SKU vip_1_month shows the one-month name, and type 3 or vip_12_months
        // shows the one-year name; any other case shows the free trial name.
        if (serviceType == 1 || "vip_1_month".equalsIgnoreCase(sku)) {
            planNameTv.setText(R.string.vip_plan_name_one_month);
        } else if (serviceType == 3 || "vip_12_months".equalsIgnoreCase(sku)) {
            planNameTv.setText(R.string.vip_plan_name_one_year);
        } else {
            planNameTv.setText(getString(R.string.vip_free_trial));
        }
    }

    private void updateBonusDetails(long remainTime) {
        // Returns early when the info stub has not been inflated.
        if (renewalStateTv == null) return;
        String off = getString(R.string.vip_off_upper);
        renewalStateTv.setText(off);
        renewDayTitleTv.setText(R.string.vip_text_expire_day);

        // The bonus end is now plus remainTime; for example, 2 days left adds 172,800,000 ms to
        // the current time.
        String expireDate = new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date(System.currentTimeMillis() + remainTime));
        renewedDateTv.setText(expireDate);
        planNameTv.setText(getString(R.string.vip_bonus));
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // With no purchases or no current user, the renewal state shows off.
        if (purchases == null || purchases.isEmpty() || VpnCache.currentUser == null) {
            if (renewalStateTv != null) {
                renewalStateTv.setText(R.string.vip_off_upper);
            }
        } else {
            for (Purchase purchase : purchases) {
                // Only a purchase whose SKU matches the user's current product updates the renewal
                // text, and if the info views are not inflated, the loop stops at the first match.
                if (TextUtils.equals(purchase.getSku(), VpnCache.currentUser.getVipInfo().getProductId())) {
                    if (renewalStateTv != null) {
                        if (purchase.isAutoRenewing()) {
                            renewalStateTv.setText(R.string.vip_on_upper);
                            renewDayTitleTv.setText(R.string.vip_text_renew_day);
                        } else {
                            renewalStateTv.setText(R.string.vip_off_upper);
                            renewDayTitleTv.setText(R.string.vip_text_expire_day);
                        }
                    } else {
                        break;
                    }
                }
            }
        }
    }
}
