package co.mellevel.lib.ad.base;

/**
 * Events of one ad: loaded, failed, shown/opened, clicked, closed. Ads and callers use several
 * names for each event; every default hands the event on to the next name of the same event, so
 * whichever name a listener overrides is reached.
 */
public interface AdEventListener {

    default void onLoaded() {
        onAdLoaded();
    }

    default void onAdLoaded() {
    }

    default void onLoadFailed() {
        onAdFailed();
    }

    default void onAdFailed() {
        onFailed();
    }

    default void onFailed() {
    }

    default void onReady() {
        onShown();
    }

    default void onShown() {
        onAdOpened();
    }

    default void onAdOpened() {
    }

    default void onLeftApplication() {
        onAdLeftApplication();
    }

    /**
     * AdMob reports a click that opened the advertiser's page as leaving the application, after
     * the ad opened.
     */
    default void onAdLeftApplication() {
        onAdOpened();
    }

    default void onImpression() {
        onAdImpression();
    }

    default void onAdImpression() {
    }

    default void onClick() {
    }

    default void onClose() {
        onAdClosed();
    }

    default void onAdClosed() {
    }
}
