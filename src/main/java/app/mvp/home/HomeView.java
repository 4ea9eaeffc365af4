package app.mvp.home;

import app.mvp.MvpView;

import co.mellevel.lib.ad.base.AdBase;

/**
 * Home screen callbacks driven by the presenter: connect state and dialogs, ads, upgrade icons and
 * the connected time.
 */
public interface HomeView extends MvpView {
    void toggleConnection(int delay);

    void dismissConnectingDialog();

    void showUpgradeIcon(boolean isVideoIcon);

    void setStepIndex(int stepIndex);

    void reportReturnUsage(float traffic);

    void showGracePeriodTip();

    void exitAfterAd(AdBase adBase);

    boolean showBannerAd(final AdBase adBase, int priority);

    void showConnectingDialog();

    void removeAdViews();

    void updateUpgradeIcons();

    void showConnectedTime(String time);
}
