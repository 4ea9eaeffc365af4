package co.mellevel.lib.ad.base;

/**
 * Tells a waiting caller (AdShow and the screens) that an ad became ready or failed. Ads report
 * readiness through onAdReady and failure through onAdFailed; an implementer overrides the one
 * name it knows (onAdLoaded, onLoaded or onAdShown for readiness, onAdFailed or onFailed for
 * failure), and each default hands the event on to the next name, so every override is reached.
 */
public interface AdCallback {

    default void onAdReady(AdBase ad) {
        onAdLoaded(ad);
    }

    default void onAdLoaded(AdBase ad) {
        onLoaded(ad);
    }

    default void onLoaded(AdBase ad) {
        onAdShown(ad);
    }

    default void onAdShown(AdBase ad) {
    }

    default void onAdFailed() {
        onFailed();
    }

    default void onFailed() {
    }

    /**
     * The ad was put on screen.
     */
    default void onAdShown() {
    }

    default void onAdImpression() {
        onImpression();
    }

    default void onImpression() {
    }
}
