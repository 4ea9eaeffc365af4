/*
 * Presenter for the home connect screen: it starts VPN connections with a retry policy read from
 * an asset file, shows ads and dialogs around connecting, failing and exiting, and pushes
 * connection step, elapsed time and VIP state to the attached view. start() adds the VPN listener
 * and registers the traffic, VIP-order, home-key and step-broadcast receivers, and destroy()
 * removes them and clears the handler. The VPN listener's failed-attempt branch advances
 * retryCount and onConnected resets it, and connectWithRetry reads it to choose the next action.
 * Setting retrying makes StepReceiver reconnect once a server refresh reports a ping success.
 * scanDialog is opened by refreshServers and closed by StepReceiver, and timerTask reposts itself
 * every second while connected. Every view access is guarded by isViewAttached because listeners
 * and receivers can fire after the view is gone.
 */
package app.vpn.connect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.EmergencyDialog;
import app.dialog.ProcessingDialog;
import app.mvp.BasePresenter;
import app.mvp.home.HomePresenter;
import app.mvp.home.HomeView;
import app.util.AppHelper;
import app.util.ToastHelper;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnListener;
import co.mellevel.lib.ad.AdGroupLoader;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.BannerAdAgent;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdCallback;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.callback.AdStrategy;
import co.mellevel.lib.ad.interstitial.HomeInterstitialAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.reward.RewardedVideoAd;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ApiStatus;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.NetworkTaskExecutor;
import co.mellevel.lib.stat.util.JsonHelper;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.storage.OpenVpnFiles;
import co.mellevel.lib.storage.TrafficMonitor;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.storage.VpnPrefs;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.billing.BonusVerifyTask;
import co.mellevel.lib.vip.log.VipUtils;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.reward.RewardItem;
import com.velvovia.vpn.activity.ConnectActivity;
import com.velvovia.vpn.activity.FullNativeAdActivity;
import com.velvovia.vpn.activity.VipWelcomeActivity;
import com.velvovia.vpn.app.ActivityTracker;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.ActionConfig;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.data.EmergencyBean;
import com.velvovia.vpn.data.PrefsManager;
import com.velvovia.vpn.data.RateAdParallel;
import com.velvovia.vpn.receiver.HomeReceiver;

import free.vpnunblock.proxy.pro.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ConnectPresenter extends BasePresenter<HomeView> implements HomePresenter {
    /**
     * Created on the first showScanningDialog call and reused after that. StepReceiver changes its
     * title and dismisses it as refresh steps arrive.
     */
    private ProcessingDialog scanDialog;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that creates the
     * presenter. timerTask is scheduled here, and destroy clears every pending post.
     */
    public Handler handler = new Handler();
    /**
     * Becomes true after the first traffic update has been passed to the view, and nothing in this
     * class sets it back.
     */
    private boolean returnUsageReported;
    /**
     * Counts failed attempts in the current retry cycle and is compared with
     * retryConfig.actionTime. onConnecting moves it through 1, 2, 3, 4 and then back to 1, and
     * onConnected sets it to 0.
     */
    private int retryCount = 0;

    /**
     * While true, a matching ping-success step in StepReceiver starts a new connection.
     */
    private boolean retrying = false;

    /**
     * Each start() calls this method. The null check on receiver keeps the step receiver from
     * being registered twice, and the broadcast action comes from OpenVpnFiles for this context.
     */
    private void registerReceivers() {
        if (!isViewAttached()) return;

        TrafficMonitor.addListener(trafficListener);

        VipOrderVerifiedReceiver.register(getView().getContext(), vipOrderListener);
        HomeReceiver.addListener(getView().getContext(), homeKeyListener);
        if (receiver == null) {
            receiver = new StepReceiver();
            getView().getActivity().registerReceiver(receiver,
                    new IntentFilter(OpenVpnFiles.getActivateAction(getView().getContext())));
        }
    }

    /**
     * Runs only when AppHelper allows the dialog and an emergency config exists. The left button
     * retries the connection and the right button buys a subscription. Each display restores
     * purchases, adds one to the stored show count and logs a show event.
     */
    private void showEmergencyDialog() {
        if (AppHelper.shouldShowEmergencyDialog() && isViewAttached()) {
            EmergencyBean emergency = AppHelper.getEmergencyConfig();

            if (emergency == null) return;

            EmergencyDialog dialog = new EmergencyDialog(getView().getActivity());
            dialog.setDesc(emergency.getDescription());
            dialog.setLeftText(emergency.getLeftText());
            dialog.setRightText(emergency.getRightText());
            dialog.setListener(new EmergencyDialog.EmergencyListener() {
                @Override
                public void onLeftClick() {
                    dialog.dismiss();

                    if (isViewAttached()) {
                        getView().toggleConnection(100);
                        VpnAgent.getInstance(getView().getContext()).logEvent("vpn_6_connect_fail_popup_retry");
                    }
                }

                @Override
                public void onRightClick() {
                    String skuId;

                    // An empty or missing product id in the config falls back to the weekly
                    // subscription SKU.
                    if (!TextUtils.isEmpty(emergency.getProductId()))
                        skuId = emergency.getProductId();
                    else
                        skuId = "vpn_sub_1week_id";

                    // If the view has detached, the method returns before the purchase starts and
                    // the dialog is left open.
                    if (!isViewAttached()) return;

                    BillingAgent.getInstance(getView().getActivity()).purchaseSku(skuId, "subs");
                    VipUtils.logBuyClickWithType(getView().getContext(), "fail", skuId);
                    dialog.dismiss();

                    VpnAgent.getInstance(getView().getContext()).logEvent("vpn_6_connect_fail_popup_upgrade");
                }
            });
            dialog.show();
            BillingAgent.getInstance(getView().getActivity()).restorePurchases();
            // The show count is read and written back plus one. A count of 2 becomes 3.
            int showTimes = PrefsManager.getDefaultInstance().getEmergencyShowTimes();
            PrefsManager.getDefaultInstance().setEmergencyShowTimes(showTimes + 1);

            VpnAgent.getInstance(getView().getContext()).logEvent("vpn_6_connect_fail_popup_show");
        }
    }

    /**
     * Opens the full-screen native ad activity for the app_exit placement with request code 10020.
     * It returns true whenever the view is attached, whether or not that activity goes on to show
     * anything.
     */
    private boolean showExitNativeAd() {
        if (!isViewAttached()) return false;

        Intent intent = new Intent(getView().getActivity(), FullNativeAdActivity.class);
        intent.putExtra("placement", "app_exit");
        getView().getActivity().startActivityForResult(intent, 10020);
        return true;
    }

    /**
     * Creates the dialog with the scanning title only the first time. Later calls reuse the same
     * instance, whose title StepReceiver may already have changed.
     */
    private void showScanningDialog() {
        if (!isViewAttached()) return;

        if (scanDialog == null) {
            scanDialog = new ProcessingDialog(getView().getActivity());
            scanDialog.setTitle(getView().getContext().getString(R.string.scanning));
        }
        scanDialog.show();
    }

    private void openVipWelcome() {
        if (isViewAttached()) {
            Intent vipWelcome = new Intent(getView().getActivity(), VipWelcomeActivity.class);
            vipWelcome.putExtra("free_vip", false);
            getView().getActivity().startActivity(vipWelcome);
        }
    }

    /**
     * Removes the VIP-order and home-key listeners, then unregisters the step receiver. Setting
     * receiver to null lets a later registerReceivers call register it again.
     */
    private void unregisterReceivers() {
        if (!isViewAttached()) return;

        VipOrderVerifiedReceiver.unregister(getView().getContext(), vipOrderListener);
        HomeReceiver.removeListener(getView().getContext(), homeKeyListener);

        // Android's unregisterReceiver throws if the receiver is not registered, so the exception
        // is caught and printed here instead of being propagated.
        try {
            if (receiver != null) {
                getView().getActivity().unregisterReceiver(receiver);
                receiver = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the shared banner agent, removes the VPN listener and unregisters the step receiver
     * while the view is still reachable. It then calls unregisterReceivers for the remaining
     * listeners. Because receiver is already null by then, the step receiver is not unregistered
     * twice.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (AppState.bannerAd != null) AppState.bannerAd.release();
        if (isViewAttached()) {
            VpnAgent.getInstance(getView().getContext()).removeListener(vpnListener);

            if (receiver != null) {
                getView().getActivity().unregisterReceiver(receiver);
                receiver = null;
            }
        }
        unregisterReceivers();
        // Passing null removes every pending callback and message, so no timerTask tick runs after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        TrafficMonitor.removeListener(trafficListener);
    }

    /**
     * A stored value of 0 means the time was never recorded, so the first launch time is written
     * once and never overwritten.
     */
    @Override
    public void recordFirstLaunchTime() {
        if (AppContext.getPrefs().getLong("first_launch_app_time", 0) == 0L) {
            AppContext.getPrefs().edit().putLong("first_launch_app_time", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Parsed on first use from the retry_connect.json asset. If parsing yields null, the field
     * stays null and each later call parses the asset again.
     */
    private ActionConfig retryConfig;

    @Override
    public ActionConfig getRetryConfig() {
        if (retryConfig == null) {
            String retryConnectJson = AssetUtils.getString("retry_connect.json");
            retryConfig = JsonHelper.fromJson(retryConnectJson, ActionConfig.class);
        }
        return retryConfig;
    }

    /**
     * Stops the elapsed-time ticks while the screen is paused. onResume posts the task
     * immediately, so the time is correct as soon as the screen returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(timerTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(timerTask);
    }

    /**
     * The VPN listener is added only while a view is attached, but registerReceivers is called
     * either way and does its own check.
     */
    @Override
    public void start() {
        super.start();

        if (isViewAttached()) {
            VpnAgent.getInstance(getView().getContext()).addListener(vpnListener);
        }
        registerReceivers();
    }

    /**
     * Returns true when it shows the policy dialog. That happens when the account is banned: the
     * free ban counts only for non-VIP users, and the VIP ban counts for everyone. It also happens
     * when the device locale is zh-CN and the country code is CN or the literal "??".
     */
    @Override
    public boolean showPolicyDialogIfBlocked() {
        if (!isViewAttached()) return false;

        AppCompatActivity activity = getView().getActivity();
        if ((VpnPrefs.getFreeBanStatus(activity) == ApiStatus.BANNED && !VpnCache.isVip())
                || VpnPrefs.getVipBanStatus(activity) == ApiStatus.BANNED) {
            showPolicyDialog(activity);
            return true;
        } else {
            // device language
            Locale locale;
            // From Android N on, the first entry of the user's locale list is used. Older versions
            // use the default locale. Language "zh" with country "CN" builds "zh-CN", and the
            // comparison ignores case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                locale = LocaleList.getDefault().get(0);
            else
                locale = Locale.getDefault();
            String deviceLang = locale.getLanguage() + "-" + locale.getCountry();
            // device country
            String country = NetworkUtils.getCountryCode(activity);

            if ("zh-CN".equalsIgnoreCase(deviceLang)
                    && ("CN".equalsIgnoreCase(country) || "??".equals(country))) {
                showPolicyDialog(activity);
                return true;
            }
        }
        return false;
    }

    /**
     * Without a product id in the current user's VIP info, it opens the general subscriptions
     * page. With one, it appends the sku and the app's package name as query parameters. The click
     * is logged with the sku, which may be null.
     */
    @Override
    public void openSubscriptionPage() {
        if (!isViewAttached()) return;

        String sku = null;
        if (VpnCache.currentUser != null) {
            sku = VpnCache.currentUser.getVipInfo().getProductId();
        }

        String url;
        if (TextUtils.isEmpty(sku))
            url = "http://play.google.com/store/account/subscriptions";
        else
            url = String.format("http://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                    sku, getView().getContext().getPackageName());
        getView().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        AppHelper.logEvent(getView().getContext(), "vip_grace_period_alert_click", "vip_type", sku);
    }

    @Override
    public void showReauthorizeDialog() {
        if (!isViewAttached()) return;

        // VpnService.prepare returns null when VPN permission is already granted, and startVpnAuth
        // ignores a null intent. Otherwise the system consent screen is launched.
        DialogInterface.OnClickListener clickListener = (dialogInterface, i) ->
        {
            if (isViewAttached()) {
                Intent intent = VpnService.prepare(getView().getContext());
                startVpnAuth(intent);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getActivity());
        builder.setTitle(R.string.dialog_title_tip);
        builder.setMessage(R.string.reauthorize_message);
        builder.setPositiveButton(R.string.dialog_reauthority_msg, clickListener);
        builder.setNegativeButton(R.string.dialog_feedback_no, null);
        // Below Lollipop, the dialog also gets the layout_reauthority_dialog view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View view = LayoutInflater.from(getView().getActivity()).inflate(R.layout.layout_reauthority_dialog, null);
            builder.setView(view);
        }
        builder.show();
        // Records that this dialog has been shown, right after builder.show().
        AppContext.getPrefs().edit().putBoolean("is_shown_reauthority_dialog", true).apply();
    }

    /**
     * The emergency dialog always follows a connection failure. When emergency ads are allowed and
     * a connect_fail ad is ready, the ad is shown first and the dialog waits until the ad closes.
     * If no ad is ready, the dialog shows at once and the vpn_connect_fail group is loaded so an
     * ad may be ready next time.
     */
    @Override
    public void showConnectFailAd() {
        if (!isViewAttached()) return;

        if (AppHelper.shouldShowEmergencyAd()) {

            AdShow.Builder builder = new AdShow.Builder(getView().getActivity());
            builder.setPlacements("connect_fail");
            builder.setScene(AppHelper.getCurrentFlag());

            final AdBase ad = builder.build().getAd();

            if (ad != null) {
                ad.show();
                PrefsManager.getDefaultInstance().incrementCount("fail_ad_show_times");

                ad.setAdListener(new SimpleAdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        showEmergencyDialog();
                        // Reloading after close prepares a fresh ad for the next failure.
                        ad.reload();
                    }
                });
            } else {
                showEmergencyDialog();

                AdGroupLoader.AdLoaderBuilder adBuilder = new AdGroupLoader.AdLoaderBuilder(getView().getActivity());
                adBuilder.setConfigKey("vpn_connect_fail");
                adBuilder.setScene(AppHelper.getCurrentFlag());
                adBuilder.build().loadGroup();
            }
        } else {
            showEmergencyDialog();
        }
    }

    /**
     * Returns null when the view is detached or when the found reward_video ad is not a
     * RewardedVideoAd. onRewarded does nothing, and the outcome is handled only in onRewardResult.
     */
    @Override
    public RewardedVideoAd getRewardAd() {
        if (!isViewAttached()) return null;

        AdShow.Builder builder = new AdShow.Builder(getView().getActivity());
        builder.setPlacements("reward_video");
        builder.setScene(AppHelper.getCurrentFlag());

        final AdBase ad = builder.build().findAd(false);

        if (!(ad instanceof RewardedVideoAd)) return null;

        final RewardedVideoAd rewardAd = (RewardedVideoAd) ad;
        // Kept here, so a reward earned after the view is gone is still verified.
        final Context context = getView().getContext().getApplicationContext();
        rewardAd.setRewardListener(new RewardedVideoAd.RewardListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {
            }

            @Override
            public void onRewardResult(boolean isEarned) {
                // An earned reward starts bonus verification on the executor. A skipped reward
                // shows the try-VIP icon.
                if (isEarned) {
                    NetworkTaskExecutor.getInstance().execute(new BonusVerifyTask(context, "trial_vip", null, null, 1, false));
                } else {
                    if (isViewAttached()) {
                        getView().showUpgradeIcon(false);
                    }
                }
            }
        });
        return rewardAd;
    }

    /**
     * Once retryCount equals actionTime, the configured action runs. For example, with actionTime
     * 2, counts 0 and 1 connect to the current server as usual, and 1 also logs a retry start. At
     * 2, actionDone with action type 1 or 2 shows the scanning dialog, refreshes servers and sets
     * retrying, so StepReceiver reconnects later. Without actionDone, types 1 and 2 start a
     * background network refresh and connect at once, type 3 connects to the agent's selected
     * server, and other types connect to the current server. A count of 5 or more is never
     * reached, so an actionTime above 4 never matches.
     */
    @Override
    public void connectWithRetry() {
        if (!isViewAttached()) return;

        // Called only so that the retryConfig field is filled before it is read below.
        getRetryConfig();

        Context context = getView().getContext();
        VpnAgent vpnAgent = VpnAgent.getInstance(context);
        try {
            // With no config, every call is a plain connect to the current server.
            if (retryConfig == null || retryCount != retryConfig.actionTime) {
                vpnAgent.connect(AppState.getCurrentServer());

                if (retryCount > 0) {
                    AppHelper.logEvent(context, "vpn4_connect_retry_start", "time", String.valueOf(retryCount));
                }
            } else {
                // Cleared first, so retrying stays true only after the two refresh branches below.
                retrying = false;
                if (retryConfig.actionDone) {
                    if (retryConfig.actionType == 1) {
                        showScanningDialog();
                        refreshServers(true);
                        retrying = true;
                    } else if (retryConfig.actionType == 2) {
                        showScanningDialog();
                        refreshServers(false);
                        retrying = true;
                    } else {
                        vpnAgent.connect(AppState.getCurrentServer());
                    }
                } else {
                    // Type 1 uses the default refresh and type 2 passes the extra true flag, the
                    // same split refreshServers makes on defaultMode.
                    if (retryConfig.actionType == 1) {
                        NetworkTaskExecutor.getInstance().execute(new NetworkState(context, Priority.HIGH));
                        vpnAgent.connect(AppState.getCurrentServer());
                        AppHelper.logEvent(context, "vpn4_connect_retry_start", "time", String.valueOf(retryCount));
                    } else if (retryConfig.actionType == 2) {
                        NetworkTaskExecutor.getInstance().execute(new NetworkState(context, Priority.HIGH, true));
                        vpnAgent.connect(AppState.getCurrentServer());
                        AppHelper.logEvent(context, "vpn4_connect_retry_start", "time", String.valueOf(retryCount));
                    } else if (retryConfig.actionType == 3) {
                        // Unlike the other branches, this one uses the agent's selected server
                        // instead of AppState's current server.
                        vpnAgent.connect(vpnAgent.getSelectedServer());
                        AppHelper.logEvent(context, "vpn4_connect_retry_start", "time", String.valueOf(retryCount));
                    } else if (retryConfig.actionType == 4) {
                        vpnAgent.connect(AppState.getCurrentServer());
                        AppHelper.logEvent(context, "vpn4_connect_retry_start", "time", String.valueOf(retryCount));
                    } else {
                        vpnAgent.connect(AppState.getCurrentServer());
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The grace-period tip can appear for a user in the grace period at most once every
     * DAY_IN_MILLIS (86,400,000 ms) after the last stored show time. VIP users stop before
     * banners. Otherwise an existing agent that has banners is pointed at the current activity and
     * strategy and reloaded, and in any other case a new agent replaces it.
     */
    @Override
    public void showGraceTipAndBanners() {
        if (!isViewAttached()) return;
        if (VpnCache.currentUser != null && VpnCache.currentUser.getVipInfo().isInGracePeriod()) {

            // at most once per day
            if (System.currentTimeMillis() - PrefsManager.getDefaultInstance().getGracePeriodShowTime() >= DateUtils.DAY_IN_MILLIS) {
                getView().showGracePeriodTip();
            }
        }

        if (VpnCache.isVip()) return;

        if (AppState.bannerAd != null && AppState.bannerAd.hasBanners()) {
            BannerAdAgent agent = AppState.bannerAd;
            agent.setActivity(getView().getActivity());
            agent.setConfig(bannerStrategy);
            agent.loadAll();
        } else {
            AppState.bannerAd = new BannerAdAgent(getView().getActivity(), bannerStrategy);
        }
    }

    /**
     * Connects the shared BannerAdAgent to this presenter. Ad placement is left to the view, and
     * the type string depends on whether the last session ended by exiting.
     */
    private AdStrategy bannerStrategy = new AdStrategy() {
        // Returns false when detached, so the agent sees that the banner at this index was not
        // placed.
        @Override
        public boolean attemptLoad(AdBase ad, int index) {
            if (isViewAttached()) {
                return getView().showBannerAd(ad, index);
            }
            return false;
        }

        @Override
        public boolean isBlockedFor(String type) {
            // This reports no ad type as blocked.
            return false;
        }

        // Returns "return_app" when AppState.lastExited is set and "launch" otherwise.
        @Override
        public String getType() {
            return AppState.lastExited ? "return_app" : "launch";
        }

        @Override
        public void reset() {

        }
    };

    /**
     * Skipped for a null or finishing activity, since showing a dialog on a finishing activity can
     * fail with a bad window token. The dialog is not cancelable, so only OK closes it.
     */
    private void showPolicyDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(activity.getString(R.string.note));
        builder.setPositiveButton(activity.getString(android.R.string.ok), null);
        builder.setMessage(R.string.policy_violation);
        builder.show();
    }

    private VpnListener vpnListener = new VpnListener() {
        // Starts the elapsed-time ticks, moves the view to step 8 and stores the connect time that
        // timerTask counts from. A successful retry is logged with its count before retryCount is
        // reset.
        @Override
        public void onConnected(VpnServer server) {
            handler.post(timerTask);

            if (isViewAttached()) {
                getView().setStepIndex(8);
            }

            AppState.setConnectedTime(System.currentTimeMillis());
            AppState.setRetryCount(0);
            ACVpnService.setServiceClass(ConnectActivity.class);

            // update stats
            long connectedCount = PrefsManager.getDefaultInstance().getConnectedCount();
            // This count is what shouldShowRateAd compares with startTimes.
            PrefsManager.getDefaultInstance().setConnectedCount(connectedCount + 1);

            // retry success
            if (retryCount > 0 && isViewAttached()) {
                AppHelper.logEvent(getView().getContext(), "vpn4_connect_retry_succ", "time", String.valueOf(retryCount));
            }
            retryCount = 0;
        }

        // Stops the timer and closes the connecting dialog. retryCount is left as it is.
        @Override
        public void onError(int error, String message) {
            handler.removeCallbacks(timerTask);
            if (isViewAttached()) {
                getView().dismissConnectingDialog();
            }
        }

        // Forwards the intent to startVpnAuth, which launches it with request code 10019.
        @Override
        public void onBroadcast(Intent intent) {
            startVpnAuth(intent);
        }

        @Override
        public boolean shouldRetry(int error, String message) {
            return true;
        }

        // Chooses one of three cases. A stored connect time above 0 means an established
        // connection went down: step 2 and a disconnect event. No connect time while an attempt is
        // still in progress is treated as a cancel: step 2 and a cancel event. Otherwise the
        // attempt failed: a retry failure is logged, the view goes to step 0 and retryCount
        // advances.
        @Override
        public void onConnecting(VpnServer server) {
            handler.removeCallbacks(timerTask);
            if (AppState.getConnectedTime() <= 0) {
                if (AppState.isConnecting()) {
                    if (isViewAttached()) {
                        getView().setStepIndex(2);
                        AppHelper.reportEvent(getView().getContext(), "vpn_4_connect_cancel");
                    }
                } else {
                    if (retryCount > 0 && isViewAttached()) {
                        AppHelper.logEvent(getView().getContext(), "vpn4_connect_retry_fail", "time", String.valueOf(retryCount));
                    }

                    if (isViewAttached()) {
                        getView().setStepIndex(0);
                    }

                    // The count wraps, so 4 becomes 5 and then 1, and the sequence runs 1, 2, 3,
                    // 4, 1.
                    retryCount++;
                    if (retryCount > 4) retryCount = 1;
                }
            } else {
                if (isViewAttached()) {
                    getView().setStepIndex(2);
                    AppHelper.reportEvent(getView().getContext(), "vpn_5_disconnect");
                }
            }
        }

        // Returns a fixed 0 for every server.
        @Override
        public long measurePing(VpnServer server) {
            return 0;
        }

        // Returns false for every server.
        @Override
        public boolean isServerAvailable(VpnServer server) {
            return false;
        }

        @Override
        public void onPrepared() {

        }

        // Clearing the connect time makes the next onConnecting treat this as a new attempt rather
        // than a dropped connection. The current server is updated before the connecting dialog
        // appears.
        @Override
        public void onServerSwitch(VpnServer server) {
            AppState.setConnectedTime(0L);
            AppState.setCurrentServer(server);

            if (isViewAttached()) {
                getView().showConnectingDialog();
            }
        }

        @Override
        public void onStopped() {

        }
    };

    /**
     * Shows the time since connecting as HH:MM:SS and reposts itself every 1000 ms while
     * connected. For 3,725,000 ms the hours are 1, minutes are 62 - 60 = 2 and seconds are 3725 -
     * 3720 = 5, which gives "01:02:05".
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Returning here ends the repost chain when the view has detached.
            if (!isViewAttached()) return;

            // Removing its own pending posts first means the posts from onResume and onConnected
            // cannot stack up into several parallel chains.
            handler.removeCallbacks(timerTask);
            boolean isConnected = VpnAgent.getInstance(getView().getContext()).isConnected();
            if (isConnected) {
                long connectedTime = AppState.getConnectedTime();
                // A missing connect time counts from now, so the display reads 00:00:00.
                if (connectedTime == 0) connectedTime = System.currentTimeMillis();

                long durationInMillis = System.currentTimeMillis() - connectedTime;
                String time = String.format(Locale.US, "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(durationInMillis),
                        TimeUnit.MILLISECONDS.toMinutes(durationInMillis) - TimeUnit.HOURS.toMinutes(
                                TimeUnit.MILLISECONDS.toHours(durationInMillis)),
                        TimeUnit.MILLISECONDS.toSeconds(durationInMillis) - TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(durationInMillis)));
                getView().showConnectedTime(time);

                handler.postDelayed(timerTask, 1000);
            } else {
                // Clears the time text and does not repost, which stops the ticks until the next
                // post.
                getView().showConnectedTime("");
            }
        }
    };

    /**
     * Skipped for VIP users and whenever shouldShowRateAd says no. The connected placement is
     * loaded, and the ad is shown from the onLoaded callback, so the value returned by getAd() is
     * not used. A failed load does nothing.
     */
    @Override
    public void loadConnectedAd(boolean rateShown) {
        if (VpnCache.isVip()) return;

        if (!shouldShowRateAd(rateShown)) return;

        if (!isViewAttached()) return;

        AdShow.Builder builder = new AdShow.Builder(getView().getActivity());
        builder.setPlacements("connected");
        builder.setScene(AppHelper.getCurrentFlag());
        builder.setListener(new AdCallback() {
            @Override
            public void onLoaded(AdBase ad) {
                // The connected ad is skipped once AppState.isExited() is true. The home-key
                // listener sets that flag on exit.
                if (AppState.isExited()) return;
                showConnectedAd(ad);
            }

            @Override
            public void onFailed() {

            }
        });

        builder.build().getAd();
    }

    /**
     * Without a rate prompt (rateShown is false), the rate config is skipped and the ad always
     * loads. With one, the config must enable it and the connected count must reach startTimes.
     * With startTimes 3, ads start from the third successful connection.
     */
    private boolean shouldShowRateAd(boolean rateShown) {
        if (!rateShown) return true;

        // The rate_ad_parallel asset is read and parsed on every call. A missing or unparsable
        // config, or one with isShow false, returns false.
        String json = AssetUtils.getString("rate_ad_parallel");
        RateAdParallel data = JsonHelper.fromJson(json, RateAdParallel.class);
        if (data != null && data.isShow()) {
            return PrefsManager.getDefaultInstance().getConnectedCount()
                    >= data.getStartTimes();
        }

        return false;
    }

    @Override
    public void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    /**
     * A null intent is ignored. If launching fails, the exception goes to Crashlytics, a long
     * toast with the reauthorize message appears, and a cancel event with reason not_supported is
     * recorded.
     */
    private void startVpnAuth(Intent intent) {
        if (intent == null) return;

        if (!isViewAttached()) return;

        try {
            getView().getActivity().startActivityForResult(intent, 10019);

            StatAgent.onEvent(getView().getContext(), "vpn_4_vpn_auth_show");
        } catch (Throwable e) {
            Crashlytics.logException(e);
            ToastHelper.showLongToast(AppContext.getInstance(), R.string.reauthorize_message);
            StatAgent.onEventWithKeyValue(getView().getContext(), "vpn_4_vpn_auth_cancel", "reason", "not_supported");
        }
    }

    /**
     * Shows the scanning dialog and starts a high-priority NetworkState task. defaultMode false
     * passes the extra true flag. The task's progress comes back as STEP broadcasts to
     * StepReceiver.
     */
    @Override
    public void refreshServers(boolean defaultMode) {
        if (!isViewAttached()) return;

        showScanningDialog();
        AppCompatActivity activity = getView().getActivity();
        if (defaultMode) {
            NetworkTaskExecutor.getInstance().execute(new NetworkState(activity, Priority.HIGH));
        } else {
            NetworkTaskExecutor.getInstance().execute(new NetworkState(activity, Priority.HIGH, true));
        }
    }

    /**
     * Receives refresh progress as a serialized STEP extra. A filter success changes the dialog
     * title, a get-server failure closes it and shows a toast, and a server list from the API can
     * trigger a disconnect when the user is banned. A ping success closes the dialog only when it
     * matches the agent's current protocol.
     */
    private class StepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            STEP step;
            try {
                // If the extra cannot be read or cast to STEP, the broadcast is dropped. A missing
                // extra gives a null step, which reaches the non-ping branch below and returns.
                step = (STEP) intent.getSerializableExtra("step");
            } catch (Exception ignore) {
                return;
            }
            if (step == STEP.STEP_FILTER_SERVER_SUCCESS) {
                if (scanDialog != null)
                    scanDialog.setTitle(context.getString(R.string.checking_network));
                return;
            }

            if (step != STEP.STEP_PING_SERVER_SUCCESS_IPSEC
                    && step != STEP.STEP_PING_SERVER_SUCCESS) {
                if (step == STEP.STEP_GET_SERVER_FAILED) {
                    if (scanDialog != null) {
                        scanDialog.dismiss();
                    }
                    ToastHelper.showLongToast(context,
                            context.getString(R.string.network_notify_refresh));
                    return;
                }

                if (step == STEP.STEP_GET_SERVER_FROM_API) {
                    // The free ban applies only to non-VIP users, while the VIP ban applies to
                    // everyone. This is the same rule showPolicyDialogIfBlocked uses.
                    if ((VpnPrefs.getFreeBanStatus(context) == ApiStatus.BANNED && !VpnCache.isVip())
                            || VpnPrefs.getVipBanStatus(context) == ApiStatus.BANNED) {
                        VpnAgent.getInstance(context).disconnect();
                    }
                }
                return;
            }

            VpnAgent vpnAgent = VpnAgent.getInstance(context);
            String protocol = vpnAgent.getProtocol();
            // A ping success counts only when its type matches the protocol: the IPsec step with
            // "ipsec", or the plain step with "ov". For example, the IPsec step while the protocol
            // is "ov" returns here and leaves the dialog open.
            if ((step != STEP.STEP_PING_SERVER_SUCCESS_IPSEC
                    || !TextUtils.equals("ipsec", protocol)) &&
                    (step != STEP.STEP_PING_SERVER_SUCCESS
                            || !TextUtils.equals("ov", protocol))) {
                return;
            }

            if (scanDialog != null) scanDialog.dismiss();
            // retrying is set only by connectWithRetry's actionDone branch or by setRetrying. Without it, a
            // ping success just closes the dialog.
            if (retrying) {
                try {
                    // With auto-select, the stored server is cleared and connect receives null
                    // instead of a specific server.
                    if (vpnAgent.isAutoSelect()) {
                        AppState.setCurrentServer(null);
                        vpnAgent.connect((VpnServer) null);
                    } else {
                        vpnAgent.connect(AppState.getCurrentServer());
                    }

                    AppHelper.reportEvent(context, "vpn4_connect_retry_start");
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Non-null exactly while this presenter has the step receiver registered.
     */
    private StepReceiver receiver;

    private HomeReceiver.HomeKeyListener homeKeyListener = () -> {
        if (!isViewAttached()) return;

        // The exit is logged only when the exit flag was not yet set. All tracked activities
        // are then finished.
        if (!AppState.isExited()) {
            AppState.setExited(true);
            AppHelper.logEvent(getView().getContext(), "app_0_exit", "exit", "home");
        }

        ActivityTracker.getInstance().finishAll();
    };

    private TrafficMonitor.TrafficListener trafficListener = new TrafficMonitor.TrafficListener() {
        @Override
        public void onTrafficChanged(long inSpeed, long outSpeed, long inTraffic, long outTraffic) {
            // Only the first traffic update reaches the view. returnUsageReported is never reset in
            // this class, so later updates only refresh AppState.receivedBytes.
            if (!returnUsageReported) {
                if (isViewAttached()) {
                    getView().reportReturnUsage(inSpeed);
                }
                returnUsageReported = true;
            }

            AppState.receivedBytes = inSpeed;
        }
    };

    /**
     * The presenter is read from reference once, when this listener is constructed. A purchase
     * refreshes the upgrade icons only when the billing source is "home". Verification opens the
     * VIP welcome screen, resets the stored country and area choices, removes ads, starts an
     * immediate NetworkState refresh unless one is running, and switches the agent to VIP servers.
     */
    private VipOrderVerifiedReceiver.VipOrderListener vipOrderListener = new VipOrderVerifiedReceiver.VipOrderListener<ConnectPresenter>(this) {

        ConnectPresenter presenter = reference.get();

        @Override
        public void onPurchased() {
            if (presenter != null &&
                    TextUtils.equals("home", BillingAgent.source)
                    && presenter.isViewAttached()) {
                presenter.getView().updateUpgradeIcons();
            }
        }

        @Override
        public void onVerified() {
            if (presenter != null && presenter.isViewAttached()) {
                presenter.openVipWelcome();

                PrefsManager prefs = PrefsManager.getDefaultInstance();
                prefs.setCheckedVip(true);
                prefs.setCheckedCountry("");
                prefs.setCheckedArea("");
                prefs.setVipExpiredShowed(false);

                presenter.getView().removeAdViews();

                // Checking isRunning first avoids starting a second refresh while one is still in
                // progress.
                if (!NetworkState.isRunning()) {
                    NetworkTaskExecutor.getInstance().execute(new NetworkState(presenter.getView().getContext(), Priority.IMMEDIATE));
                }
                VpnAgent.getInstance(presenter.getView().getContext()).setServerType(ServerType.VIP);
            }
        }
    };

    /**
     * Plays the in and out flip animators together and hides outView when its animation ends. The
     * camera distance is the display density times 26000, for example 52,000 at density 2.0. A
     * large distance keeps the rotated views from being clipped by perspective while they turn.
     */
    @Override
    public void flipViews(View inView, View outView) {
        if (!isViewAttached()) return;

        AnimatorSet frontAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getView().getContext(), R.animator.reverse_x_in);
        final AnimatorSet backAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getView().getContext(), R.animator.reverse_x_out);
        backAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                outView.setVisibility(View.GONE);
            }
        });

        float scale = getView().getContext().getResources().getDisplayMetrics().density * 26000;
        inView.setCameraDistance(scale);
        outView.setCameraDistance(scale);

        frontAnim.setTarget(inView);
        backAnim.setTarget(outView);
        backAnim.start();
        frontAnim.start();
    }

    /**
     * Returns false for VIP users, a detached view or no app_exit ad. Otherwise it returns whether
     * the ad was shown. The close listener is set before showing, so closing any exit ad leads to
     * exitAfterAd.
     */
    @Override
    public boolean showExitAd() {
        if (VpnCache.isVip() || !isViewAttached()) return false;

        AdShow.Builder builder = new AdShow.Builder(getView().getActivity());
        builder.setPlacements("app_exit");
        builder.setScene(AppHelper.getCurrentFlag());
        final AdBase ad = builder.build().getAd();

        if (ad == null) return false;

        ad.setAdListener(new SimpleAdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                if (isViewAttached()) {
                    getView().exitAfterAd(ad);
                }
            }
        });

        // Native exit ads are shown through the full-screen activity, and other ads show
        // themselves.
        if (ad instanceof BaseNativeAd) {
            return showExitNativeAd();
        } else {
            return ad.show();
        }
    }

    private void showConnectedAd(AdBase ad) {
        if (ad != null && isViewAttached()) {
            // Native ads open the full-screen activity unless they are HomeInterstitialAd, which
            // shows itself.
            if ((ad instanceof BaseNativeAd) && !(ad instanceof HomeInterstitialAd)) {
                Intent intent = new Intent(getView().getActivity(), FullNativeAdActivity.class);
                intent.putExtra("placement", ad.getPlacement());
                getView().getActivity().startActivity(intent);
            } else {
                ad.show();
            }
            // Runs after either display path.
            ActivityTracker.getInstance().setAdEnabled(true);
        }
    }
}
