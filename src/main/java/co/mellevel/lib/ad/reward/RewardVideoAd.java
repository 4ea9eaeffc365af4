package co.mellevel.lib.ad.reward;

import com.google.android.gms.ads.reward.RewardItem;

/**
 * A reward ad as the screens hold it; RewardAd is the one implementation, RewardedVideoAd and
 * ad.loader.AdLoader are further names of it.
 */
public interface RewardVideoAd {

    boolean show();

    boolean isAdReady();

    boolean isLoaded();

    void setRewardListener(RewardListener rewardListener);

    /**
     * onRewarded when the user earned the reward, then on close whether it was earned, under the
     * name the listener overrides.
     */
    interface RewardListener {
        void onRewarded(RewardItem rewardItem);

        default void onRewardVerified(boolean success) {
            onRewardResult(success);
        }

        default void onRewardResult(boolean isEarned) {
        }
    }
}
