package com.google.android.gms.ads.reward;

/**
 * Stand-in for AdMob's RewardItem (play-services-ads 19 legacy rewarded API): what a watched
 * video earns.
 */
public interface RewardItem {

    String getType();

    int getAmount();
}
