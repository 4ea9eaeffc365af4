package co.mellevel.lib.ad.loader;

import co.mellevel.lib.ad.reward.RewardVideoAd;

/**
 * The reward ad as the home presenter hands it out (see RewardAd).
 */
public interface AdLoader extends RewardVideoAd {
}
