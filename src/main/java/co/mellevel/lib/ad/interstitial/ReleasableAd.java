package co.mellevel.lib.ad.interstitial;

/**
 * An ad that holds SDK objects or views to let go of when the registry is rebuilt.
 */
public interface ReleasableAd {

    void release();
}
