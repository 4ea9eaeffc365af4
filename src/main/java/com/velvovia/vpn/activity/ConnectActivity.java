/*
 * Runs the VPN home screen: one connect button that starts or stops the tunnel, surrounded by
 * state icons, a banner slot, upgrade icons, a rate prompt and a grace-period tip. The activity is
 * the view side of a presenter pair. onCreate binds views, sets the first step, starts the
 * presenter, then handles a deep link or auto-connect, and the presenter calls back through
 * setStepIndex, showConnectingDialog, showBannerAd, exitAfterAd and similar methods. A connect
 * attempt goes through toggleConnection and the connecting dialog, whose dismissal leads to
 * onConnectionSuccess or the failure ad. The top layout is shared by the grace tip and the rate
 * prompt fragment, and AppState fields link one visit to the next for the return usage report.
 */
package com.velvovia.vpn.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.ConnectingDialog;
import app.mvp.BaseMvpActivity;
import app.vpn.connect.ConnectPresenter;
import app.mvp.home.HomePresenter;
import app.mvp.home.HomeView;
import app.update.UpdateChecker;
import app.util.AppHelper;
import app.client.core.util.DisplayUtils;
import app.util.ToastHelper;

import common.app.setup.AppConfig;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdGroupLoader;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.banner.AdmobBannerAd;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdCallback;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.reward.RewardVideoAd;
import co.mellevel.lib.rate.RateDialog;
import co.mellevel.lib.rate.RateCallback;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.util.JsonHelper;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.log.VipUtils;

import com.crashlytics.android.Crashlytics;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.data.DisplayConfig;
import com.velvovia.vpn.data.PrefsManager;
import com.velvovia.vpn.view.NativeBannerAdView;

import free.vpnunblock.proxy.pro.R;

import java.util.HashMap;
import java.util.Map;

public class ConnectActivity extends BaseMvpActivity<HomePresenter> implements HomeView, View.OnClickListener {
    /**
     * The rate prompt fragment for the top layout. It stays non-null from when RateManager
     * supplies one until its dismiss callback or a step-0 retry clears it, and while it is set
     * updateUpgradeIcons keeps both upgrade icons hidden.
     */
    private RateDialog rateView;
    private ImageView goIcon, vipCrown, tickIcon;
    private TextView timeText;
    private ImageView successFlag;
    private View connectButtonLayout;
    private AppCompatImageView tryVipIcon;
    private AppCompatImageView videoIcon;
    private ImageView adIcon;
    private FrameLayout topLayout;
    private FrameLayout bannerLayout;
    private BillingAgent billingAgent;
    private ObjectAnimator tipAnimator;
    private TextView policyText, tipText;
    /**
     * The grace-period tip inflated into the top layout. While it is non-null showRateDialog does
     * nothing, and a tap on the tip clears it.
     */
    private View graceView;
    /**
     * Set by the connecting dialog's listener and reset on every showConnectingDialog call, so it
     * only reflects the current attempt.
     */
    private boolean connectedAdShown;
    private ConnectingDialog connectingDialog;

    /**
     * toggleConnection calls this first. The first connect tap while the policy notice is visible
     * therefore also records the policy as agreed and stops the bouncing tip.
     */
    private void hideTipViews() {
        if (policyText != null && policyText.getVisibility() == View.VISIBLE) {
            policyText.setVisibility(View.GONE);
            PrefsManager.getDefaultInstance().setPolicyAgreed(true);
        }
        if (tipText != null) {
            tipText.setVisibility(View.GONE);
            if (tipAnimator != null) {
                tipAnimator.cancel();
            }
        }
    }

    private void handleUpgradeClick() {
        // When both icons are visible the reward video wins, so the trial purchase is reached only
        // while the video icon is hidden.
        if (videoIcon.getVisibility() == View.VISIBLE) {
            RewardVideoAd rewardAd = getPresenter().getRewardAd();
            if (rewardAd != null) {
                rewardAd.show();
            }
            AppHelper.reportEvent(this, "reward_home_click");
        } else if (tryVipIcon.getVisibility() == View.VISIBLE) {
            // billingAgent is non-null here. The try-VIP icon becomes visible only in
            // showUpgradeIcon(false), which creates the agent first.
            billingAgent.purchaseSku("vpn_sub_1month_trial", "subs");
            VipUtils.logBuyClick(AppContext.getInstance(), "home");
            BillingAgent.source = "home";
        }
    }

    private void onConnectionSuccess() {
        // Runs from the connecting dialog's dismiss listener once the agent reports connected. For
        // a new user no prompt is requested, so rateView keeps whatever value it already held.
        boolean isVip = VpnCache.isVip();
        if (!AppHelper.isNewUser(this)) {
            rateView = RateManager.getRateScene(this, "conn_succ");
        }
        // A rate prompt takes the place of the success icons. updateUpgradeIcons also backs off while
        // rateView is set.
        if (rateView != null) {
            showRateDialog();
        } else if (!isVip) {
            updateUpgradeIcons();
            // Banners are loaded only when the slot is empty and the shared AppState banner loader
            // exists.
            if (bannerLayout.getChildCount() == 0 && AppState.bannerAd != null) {
                AppState.bannerAd.loadAll();
            }
        }
        // connectedAdShown is set when the connecting dialog has shown an ad, and then the progress
        // state is left alone.
        if (!connectedAdShown) {
            // The argument tells the presenter whether a rate prompt is on screen.
            getPresenter().loadConnectedAd(rateView != null);
        }
        // Purchases are restored after every successful connection, whether or not the user is
        // VIP.
        BillingAgent.getInstance(this).restorePurchases();
    }

    private void setupConnectView() {
        // Step 8 is the connected layout and step 2 the idle one, so a screen opened during a
        // running session shows the right state.
        if (VpnAgent.getInstance(this).isConnected()) {
            setStepIndex(8);
        } else {
            setStepIndex(2);
        }
        if (!PrefsManager.getDefaultInstance().isPolicyAgreed()) {
            setupPolicyText();
            startTipAnimation();
        }
        // The runnable runs after onCreate has also called getPresenter().start(). The presenter
        // is therefore started before the presenter calls here run.
        connectButtonLayout.postDelayed(() -> {
            getPresenter().showGraceTipAndBanners();
            loadRewardAd();
            UpdateChecker checker = UpdateChecker.getInstance(getApplicationContext());
            checker.checkUpdate(this);
            getPresenter().recordFirstLaunchTime();
        }, 150);
    }

    private void startTipAnimation() {
        tipText = findViewById(R.id.connect_tip_tv);
        tipText.setVisibility(View.VISIBLE);
        // Moves the tip down 18 dp and back, one second each way, forever. At density 2.0 that is
        // 36 px. It is cancelled in hideTipViews and onDestroy.
        tipAnimator = ObjectAnimator.ofFloat(tipText, View.TRANSLATION_Y, 0.0f, DisplayUtils.dpToPx(this, 18.0f));
        tipAnimator.setDuration(1000L);
        tipAnimator.setRepeatCount(ValueAnimator.INFINITE);
        tipAnimator.setRepeatMode(ValueAnimator.REVERSE);
        tipAnimator.setStartDelay(1000L);
        tipAnimator.start();
    }

    /**
     * Must run before setupConnectView, which uses connectButtonLayout and calls setStepIndex.
     * setStepIndex returns early while these fields are still null.
     */
    private void bindViews() {
        bannerLayout = findViewById(R.id.connect_banner_layout);
        connectButtonLayout = findViewById(R.id.connect_btn_layout);
        goIcon = findViewById(R.id.connect_go_icon);
        vipCrown = findViewById(R.id.connect_vip_crown);
        timeText = findViewById(R.id.connect_time_tv);
        successFlag = findViewById(R.id.connect_success_flag);
        tickIcon = findViewById(R.id.connect_tick_iv);
        topLayout = findViewById(R.id.connect_top_layout);
        adIcon = findViewById(R.id.connect_ad_iv);
        videoIcon = findViewById(R.id.connect_video_iv);
        tryVipIcon = findViewById(R.id.connect_tryvip_iv);
        adIcon.setOnClickListener(this);
        connectButtonLayout.setOnClickListener(this);
        videoIcon.setOnClickListener(this);
        tryVipIcon.setOnClickListener(this);
        findViewById(R.id.location_tv).setOnClickListener(this);
        findViewById(R.id.connect_vip_iv).setOnClickListener(this);
        findViewById(R.id.connect_nav_iv).setOnClickListener(this);
    }

    private void recordLeaveTime() {
        // Read by reportReturnUsage on the next visit. It stays 0 until the first onDestroy.
        AppState.leaveTime = System.currentTimeMillis();
    }

    private void showRateDialog() {
        // The grace tip owns the top layout while shown. The prompt is then skipped, although
        // rateView stays set and keeps the upgrade icons hidden.
        if (graceView != null) return;
        replaceTopFragment(rateView);
        rateView.setCallback(new RateCallback() {
            @Override
            public void onFeedbackRequested() {
                AppHelper.sendFeedback(ConnectActivity.this, "rate");
            }

            @Override
            public void onDismiss() {
                removeTopFragment(rateView);
                // rateView must be cleared before updateUpgradeIcons runs, or it would return
                // early.
                rateView = null;
                bannerLayout.postDelayed(ConnectActivity.this::updateUpgradeIcons, 1000);
            }
        });
    }

    @Override
    public void updateUpgradeIcons() {
        // Neither icon is shown to VIP users or while a rate prompt is pending. Otherwise the
        // choice depends on whether a reward video is ready now: a RewardVideoAd from findAd shows
        // the video icon, and anything else, null included, shows the try-VIP icon. An exception
        // leaves the icons as they were.
        if (VpnCache.isVip() || rateView != null) {
            hideVideoAndTryVipIcons();
            return;
        }
        try {
            AdShow.Builder builder = new AdShow.Builder(this);
            builder.setPlacements("reward_video");
            builder.setScene(AppHelper.getCurrentFlag());
            AdBase adBase = builder.build().findAd(false);
            showUpgradeIcon(adBase instanceof RewardVideoAd);
        } catch (Exception ignored) {
        }
    }

    private void hideVideoAndTryVipIcons() {
        if (tryVipIcon != null) {
            tryVipIcon.setVisibility(View.GONE);
        }
        if (videoIcon != null) {
            videoIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void removeAdViews() {
        // The banner priority tag is kept, so a later showBannerAd is still compared against the
        // last priority set.
        bannerLayout.removeAllViews();
        adIcon.setVisibility(View.INVISIBLE);
        topLayout.removeAllViews();
    }

    @Override
    public void showConnectingDialog() {
        // Reset on every show, while the dialog and its listeners are built only once and reused
        // for later attempts.
        connectedAdShown = false;
        if (connectingDialog == null) {
            connectingDialog = new ConnectingDialog(this);
            connectingDialog.setConnectListener(() -> connectedAdShown = true);
            // The outcome is decided by the agent's state when the dialog closes, not by how it
            // was closed.
            connectingDialog.setOnDismissListener(d -> {
                if (VpnAgent.getInstance(this).isConnected()) {
                    onConnectionSuccess();
                } else {
                    getPresenter().showConnectFailAd();
                }
            });
        }
        try {
            connectingDialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 10019 carries the result logged as VPN authorization. On success the connection
        // starts with AppState's current server, and any exception from connect is dropped without
        // a message.
        if (requestCode == 10019) {
            if (resultCode == Activity.RESULT_OK) {
                setStepIndex(4);
                try {
                    VpnAgent.getInstance(this).connect(AppState.getCurrentServer());
                    StatAgent.onEvent(this, "vpn_4_vpn_auth_success");
                } catch (Exception ignored) {
                }
            } else {
                StatAgent.onEvent(this, "vpn_4_vpn_auth_cancel");
                setStepIndex(2);
                // The reauthorize dialog is offered only while the is_shown_reauthority_dialog
                // preference is false.
                if (!AppContext.getPrefs().getBoolean("is_shown_reauthority_dialog", false)) {
                    getPresenter().showReauthorizeDialog();
                }
            }
        } else if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                // Request 12 is the ServerActivity launch in onClick.
                int delay = 300;
                if (VpnAgent.getInstance(this).isConnected()) {
                    // toggleConnection opens VpnDisconnectAdActivity while the agent still reports
                    // connected. The longer delay gives the disconnect time before that check.
                    delay = 600;
                    VpnAgent.getInstance(this).disconnect();
                }
                // A picked server always leads to a fresh attempt. toggleConnection(0) runs after
                // 300 ms, or after 600 ms when the old connection had to be torn down first.
                connectButtonLayout.postDelayed(() -> toggleConnection(0), delay);
            }
        } else if (requestCode == 10020) {
            // A null ad takes the longer 1300 ms path in exitAfterAd.
            exitAfterAd(null);
        }
    }

    @Override
    public void onBackPressed() {
        // A true result from showExitAd means the presenter took over the back press, so the
        // default finish is skipped. The exited flag and the exit event are recorded either way.
        if (!getPresenter().showExitAd()) {
            super.onBackPressed();
        }
        AppState.setExited(true);
        StatAgent.onEvent(this, "user_exit_click");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.connect_btn_layout) {
            toggleConnection(0);
            AppHelper.reportEvent(AppContext.getInstance(), "user_connect_click");
        } else if (id == R.id.grace_layout) {
            getPresenter().openSubscriptionPage();
            // Clearing graceView lets a later rate prompt use the top layout again.
            topLayout.removeAllViews();
            graceView = null;
        } else if (id == R.id.location_tv) {
            startActivityForResult(new Intent(ConnectActivity.this, ServerActivity.class), 12);
        } else if (id == R.id.connect_nav_iv) {
            startActivity(new Intent(ConnectActivity.this, MoreActivity.class));
        } else if (id == R.id.connect_vip_iv) {
            startActivity(new Intent(ConnectActivity.this, VipActivity.class));
        } else if (id == R.id.connect_ad_iv) {
            startActivity(new Intent(getActivity(), VideoVipActivity.class));
            AppHelper.reportEvent(AppContext.getInstance(), "video_icon_click");
        } else if (id == R.id.connect_video_iv) {
            handleUpgradeClick();
        } else if (id == R.id.connect_tryvip_iv) {
            handleUpgradeClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppConfig is initialised before the layout is inflated and before the presenter starts.
        AppConfig.init(this);
        setContentView(R.layout.layout_connect_content);
        bindViews();
        setupConnectView();
        getPresenter().start();
        // A deep link is handled once the views are bound. Otherwise "Connect when the app starts"
        // (Settings): a new home connects as the /main?action=connect link does, once the policy is
        // agreed.
        PrefsManager prefs = PrefsManager.getDefaultInstance();
        if (getIntent().getData() != null) {
            handleIntent(getIntent());
        } else if (savedInstanceState == null && prefs.isAutoConnect() && prefs.isPolicyAgreed()
                && !VpnAgent.getInstance(this).isConnected()) {
            toggleConnection(100);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timestamp read later by reportReturnUsage to compute the interval.
        recordLeaveTime();
        // Dialogs still showing are dismissed so none stay open for a finished activity.
        dismissProgress();
        dismissConnectingDialog();
        if (tipAnimator != null) {
            tipAnimator.cancel();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public void loadRewardAd() {
        // VIP users get no video icon. GONE is used here, while a missing ad below uses INVISIBLE,
        // which keeps the icon's space in the layout.
        if (VpnCache.isVip()) {
            adIcon.setVisibility(View.GONE);
            return;
        }
        // Loading of the vip_reward_load group starts first, and the listener shows the icon if an
        // ad arrives later.
        AdGroupLoader.AdLoaderBuilder loaderBuilder = new AdGroupLoader.AdLoaderBuilder(this);
        loaderBuilder.setConfigKey("vip_reward_load");
        loaderBuilder.setScene(AppHelper.getCurrentFlag());
        AdGroupLoader adLoader = loaderBuilder.build();
        adLoader.loadGroup();
        AdShow.Builder builder = new AdShow.Builder(this);
        builder.setPlacements("reward_video");
        builder.setScene(AppHelper.getCurrentFlag());
        builder.setListener(new AdCallback() {
            @Override
            public void onAdLoaded(AdBase ad) {
                adIcon.setVisibility(View.VISIBLE);
                AppHelper.reportEvent(AppContext.getInstance(), "video_icon_show");
            }

            @Override
            public void onAdFailed() {
            }
        });
        AdShow adShow = builder.build();
        AdBase adBase = adShow.getAd();
        // getAd returns an ad that is already available. The visibility check keeps
        // video_icon_show from being reported again when the icon is already shown.
        if (adBase != null) {
            if (adIcon.getVisibility() != View.VISIBLE) {
                adIcon.setVisibility(View.VISIBLE);
                AppHelper.reportEvent(AppContext.getInstance(), "video_icon_show");
            }
        } else {
            adIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void toggleConnection(int delay) {
        hideTipViews();
        // A tap while connected opens the disconnect screen instead of connecting. The delay only
        // defers connectWithRetry, when a valid server cache exists.
        if (VpnAgent.getInstance(this).isConnected()) {
            startActivity(new Intent(ConnectActivity.this, VpnDisconnectAdActivity.class));
        } else if (!getPresenter().showPolicyDialogIfBlocked()) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastHelper.showLongToast(this, R.string.unable_connect_message2);
            } else if (!VpnCache.hasValidServerCache(this)) {
                getPresenter().refreshServers(true);
                getPresenter().setRetrying(true);
            } else {
                if (delay > 0) {
                    connectButtonLayout.postDelayed(() -> getPresenter().connectWithRetry(), delay);
                } else {
                    getPresenter().connectWithRetry();
                }
            }
        }
    }

    @Override
    public void showGracePeriodTip() {
        // Shown at most once while graceView is null. The tip replaces whatever is in the top
        // layout, and its show time is stored in preferences.
        if (graceView == null && topLayout != null) {
            graceView = LayoutInflater.from(this).inflate(R.layout.layout_expired_tip, null);
            graceView.findViewById(R.id.grace_layout).setOnClickListener(this);
            topLayout.removeAllViews();
            topLayout.addView(graceView);

            PrefsManager.getDefaultInstance().setGracePeriodShowTime(System.currentTimeMillis());

            // Reads VpnCache.currentUser's VIP info directly, so a grace tip request expects a
            // user with VIP info to be loaded.
            AppHelper.logEvent(this, "vip_grace_period_alert_show", "vip_type", String.valueOf(VpnCache.currentUser.getVipInfo().getServiceType()));
        }
    }

    @Override
    public ConnectPresenter createPresenter() {
        return new ConnectPresenter();
    }

    @Override
    public boolean showBannerAd(AdBase ad, int priority) {
        // The layout's tag holds the priority of the banner on show. A new ad is refused when the
        // tag is not an Integer or is above the new priority, and an equal or higher priority
        // replaces it. For example, with tag 2, priority 1 is refused, priorities 2 and 3 are
        // accepted, and with no tag any ad is accepted.
        Object tag = bannerLayout.getTag();
        if (tag != null && (!(tag instanceof Integer) || (Integer) tag > priority)) {
            return false;
        }
        bannerLayout.removeAllViews();
        if (ad instanceof AdmobBannerAd) {
            AdmobBannerAd bannerAd = (AdmobBannerAd) ad;
            ViewGroup adView = bannerAd.getAdView();
            // A view can have only one parent, so an AdMob view still attached elsewhere is
            // detached before it is added here.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            bannerLayout.addView(adView);
        } else if (ad instanceof BaseNativeAd) {
            NativeBannerAdView nativeBannerAdView = new NativeBannerAdView(this);
            bannerLayout.addView(nativeBannerAdView);
            nativeBannerAdView.showAd(ad.getPlacement(), (BaseNativeAd) ad);
        }
        // Ad types other than the two above still clear the slot and claim its priority, returning
        // true with nothing shown.
        bannerLayout.setTag(priority);
        return true;
    }

    // Handles the deep links /main, /servers and /purchase
    private void handleIntent(Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        String path = intent.getData().getPath();
        if (path == null) {
            return;
        }
        String query = intent.getData().getQuery();
        String action = "";
        // The query is split on every "=" and the second piece is the action. "action=connect"
        // gives "connect", "a=b&c=d" gives "b&c", and a query without "=" leaves the action empty.
        if (query != null) {
            String[] vars = query.split("=");
            if (vars.length > 1) {
                action = vars[1];
            }
        }
        Intent routeIntent = null;
        // Unknown paths match no case and do nothing. /servers and /purchase forward the action as
        // an "action" extra.
        switch (path) {
            case "/main":
                if (TextUtils.equals("connect", action)) {
                    if (!VpnAgent.getInstance(this).isConnected()) {
                        // The 100 ms delay only applies when a valid server cache leads to connectWithRetry.
                        toggleConnection(100);
                    }
                }
                break;
            case "/servers":
                routeIntent = new Intent(this, ServerActivity.class);
                routeIntent.putExtra("action", action);
                break;
            case "/purchase":
                routeIntent = new Intent(this, VipActivity.class);
                routeIntent.putExtra("action", action);
                break;
        }
        if (routeIntent != null) {
            startActivity(routeIntent);
        }
    }

    @Override
    public void dismissConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    private void setConnectedViews(boolean isConnected) {
        if (isConnected) {
            vipCrown.setVisibility(View.VISIBLE);
            successFlag.setVisibility(View.VISIBLE);
            tickIcon.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
        } else {
            successFlag.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            tickIcon.setVisibility(View.GONE);
            vipCrown.setVisibility(View.GONE);
        }
    }

    @Override
    public void showConnectedTime(String time) {
        if (timeText != null) {
            timeText.setText(time);
        }
    }

    private void replaceTopFragment(Fragment fragment) {
        try {
            if (topLayout != null) {
                // Views added directly, such as the grace tip, are removed before the fragment
                // takes the container.
                topLayout.removeAllViews();
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.connect_top_layout, fragment);
            // The prompt may come while an ad covers home (state saved): it shows on the return.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    // Reports usage since leaving the screen and may show the rate prompt
    @Override
    public void reportReturnUsage(float traffic) {
        // leaveTime is set only in onDestroy, so while it is still 0 there is no earlier visit to
        // report on.
        if (AppState.leaveTime == 0) {
            return;
        }
        // A missing or unparsable rate_return asset falls back to a default DisplayConfig.
        String rateJson = AssetUtils.readJson("rate_return", false);
        DisplayConfig rateConfig = JsonHelper.fromJson(rateJson, DisplayConfig.class);
        if (rateConfig == null) {
            rateConfig = new DisplayConfig();
        }
        // Whole seconds since leaveTime was recorded; 90,500 ms gives 90.
        int interval = (int) ((System.currentTimeMillis() - AppState.leaveTime) / 1000L);
        // The difference from AppState.receivedBytes divided by 1024 twice. A difference of
        // 5,242,880 gives 5.0.
        float flowSize = (traffic - AppState.receivedBytes) / 1024.0f / 1024.0f;
        boolean isConnected = VpnAgent.getInstance(this).isConnected();
        Map<String, String> params = new HashMap<>();
        params.put("interval", String.valueOf(interval));
        params.put("flowsize", String.valueOf(flowSize));
        params.put("connected", String.valueOf(isConnected));
        StatAgent.onEventWithParams(this, "return_usage_info", params);
        // The prompt needs the config disabled or the VPN connected, at least delaySeconds since
        // leaving, and a flowSize not below scaleRatio. With delaySeconds 60 and scaleRatio 1.0,
        // an interval of 90 with a flowsize of 5.0 qualifies, while an interval of 30 does not.
        if (!rateConfig.enabled || isConnected) {
            if (interval >= rateConfig.delaySeconds && !(flowSize < rateConfig.scaleRatio)) {
                if (!AppHelper.isNewUser(this)) {
                    rateView = RateManager.getRateScene(this, "conn_succ");
                }
                if (rateView != null) {
                    rateView.setSource("return");
                    showRateDialog();
                }
            }
        }
    }

    private void removeTopFragment(Fragment fragment) {
        try {
            // Does nothing for a null fragment or one that is not attached, as when rateView was
            // never shown or is already removed.
            if (fragment != null && fragment.isAdded()) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Created on first use and reused afterwards. The user cannot cancel it, and it is dismissed
     * by exitAfterAd's runnable or by onDestroy.
     */
    ProgressDialog progressDialog;

    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        try {
            progressDialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void setupPolicyText() {
        String policyContent = getString(R.string.home_privacy_policy);
        SpannableStringBuilder text = new SpannableStringBuilder(policyContent);
        // The last 14 characters of the policy string become a white, underlined link to
        // PrivacyPolicyActivity, drawn at 11 dp. The string must be at least 14 characters long,
        // or setSpan throws.
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConnectActivity.this, PrivacyPolicyActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.white));
                ds.setUnderlineText(true);
            }
        }, policyContent.length() - 14, policyContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(11, true), policyContent.length() - 14, policyContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyText = findViewById(R.id.connect_policy_tv);
        // LinkMovementMethod is what makes the ClickableSpan respond to taps.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        policyText.setText(text);
        policyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showUpgradeIcon(boolean isVideoIcon) {
        // When both icons are visible, the newly shown icon is passed first to flipViews.
        if (isVideoIcon) {
            videoIcon.setVisibility(View.VISIBLE);
            if (tryVipIcon.getVisibility() == View.VISIBLE) {
                getPresenter().flipViews(videoIcon, tryVipIcon);
            }
            AppHelper.reportEvent(this, "reward_home_show");
        } else {
            // The billing agent is created, and its purchases restored, only the first time the
            // try-VIP icon is shown. handleUpgradeClick relies on this.
            if (billingAgent == null) {
                billingAgent = BillingAgent.getInstance(this);
                billingAgent.restorePurchases();
            }
            tryVipIcon.setVisibility(View.VISIBLE);
            if (videoIcon.getVisibility() == View.VISIBLE) {
                getPresenter().flipViews(tryVipIcon, videoIcon);
            }
            VipUtils.logBuyShow(this, "home");
        }
    }

    @Override
    public void setStepIndex(int step) {
        // Ignores calls made before bindViews. Values other than 0, 2, 8 and 9 match no case and
        // change nothing.
        if (connectButtonLayout == null) return;
        switch (step) {
            case 0:
                // Step 0 is the retry state. It also removes any rate prompt and asks the
                // presenter for the retry config.
                goIcon.setImageResource(R.drawable.ic_connect_retry);
                goIcon.setVisibility(View.VISIBLE);
                timeText.setText("");
                setConnectedViews(false);
                removeTopFragment(rateView);
                rateView = null;
                getPresenter().getRetryConfig();
                break;
            case 8:
                goIcon.setVisibility(View.GONE);
                // setConnectedViews(true) shows the crown, and the lines below hide it again
                // unless a VIP user is on a VIP server.
                setConnectedViews(true);
                timeText.setTextColor(getResources().getColor(R.color.vpn_connected_color));
                if (AppState.getCurrentServer() != null) {
                    BitmapDrawable drawable = AppHelper.getFlagDrawable(this, AppState.getCurrentServer().flag);
                    successFlag.setImageDrawable(drawable);
                } else {
                    successFlag.setImageResource(R.drawable.default_flag);
                }
                if (VpnCache.isVip()) {
                    if (AppState.getCurrentServer() != null && AppState.getCurrentServer().isVipServer) {
                        vipCrown.setVisibility(View.VISIBLE);
                    } else {
                        vipCrown.setVisibility(View.GONE);
                    }
                } else {
                    vipCrown.setVisibility(View.GONE);
                }
                break;
            case 9:
                // Step 9 only updates the status text and leaves the icons as they are.
                timeText.setText(getResources().getString(R.string.status_connecting));
                break;
            case 2:
                timeText.setText("");
                goIcon.setImageResource(R.drawable.ic_connect_go);
                goIcon.setVisibility(View.VISIBLE);
                setConnectedViews(false);
                break;
        }
    }

    @Override
    public void exitAfterAd(AdBase ad) {
        showProgress(getString(R.string.exit_leaving));
        // Without an ad the leaving message stays for 1300 ms, with one for 1000 ms.
        int delay = ad == null ? 1300 : 1000;
        connectButtonLayout.postDelayed(() -> {
            dismissProgress();
            AppState.setExited(true);
            if (ad != null) {
                // Clearing the listener stops the ad from calling back into this activity after
                // finish.
                ad.setAdListener(null);
            }
            finish();
        }, delay);
    }
}
