/*
 * Binds the home presenter to HomeView through Presenter, so implementations also receive
 * attachView, onResume, onPause, destroy and start. The methods cover connect retries and their
 * ActionConfig, reauthorization and subscription screens, and the connect-fail, exit, connected
 * and reward ads. flipViews takes an incoming view first and an outgoing view second.
 */
package app.mvp.home;

import android.view.View;

import app.mvp.Presenter;

import co.mellevel.lib.ad.loader.AdLoader;

import com.velvovia.vpn.data.ActionConfig;

/**
 * Home screen contract: connect retries and their config, server refresh, ads and the home dialogs.
 */
public interface HomePresenter extends Presenter<HomeView> {

    ActionConfig getRetryConfig();

    void connectWithRetry();

    void showReauthorizeDialog();

    void showConnectFailAd();

    boolean showExitAd();

    void setRetrying(boolean retrying);

    void openSubscriptionPage();

    AdLoader getRewardAd();

    void showGraceTipAndBanners();

    void recordFirstLaunchTime();

    void flipViews(View inView, View outView);

    void refreshServers(boolean defaultMode);

    void loadConnectedAd(boolean rateShown);

    boolean showPolicyDialogIfBlocked();
}
