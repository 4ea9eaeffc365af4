package co.mellevel.lib.ad.reward;

import co.mellevel.lib.ad.loader.AdLoader;

/**
 * Another name of the reward ad (see RewardAd).
 */
public interface RewardedVideoAd extends AdLoader {
}
