/*
 * Puts the SDK's rewarded video instance behind AdBase and the RewardVideoAd interfaces. load()
 * gets the instance on first use, attaches videoListener once and requests a video. videoListener
 * updates AdBase's counters and passes events to listener, callback and rewardListener, then loads
 * the next video after each close. show() clears earned, onRewarded sets it and the close callback
 * reports it, so the result sent on close belongs to the latest show.
 */
package co.mellevel.lib.ad.reward;

import android.content.Context;

import co.mellevel.lib.ad.base.AdBase;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * AdMob rewarded video. show() plays a loaded video; the reward listener hears onRewarded when
 * the user earns it and, when the video closes, whether it was earned.
 */
public class RewardAd extends AdBase implements RewardedVideoAd {
    /**
     * Taken from MobileAds on the first load() and kept; every later load uses the same instance.
     */
    private com.google.android.gms.ads.reward.RewardedVideoAd videoAd;
    private String unitId;
    /**
     * volatile because listener callbacks clear it, and load() reads it.
     */
    private volatile boolean loading = false;
    /**
     * Cleared by show() and set by onRewarded; onRewardedVideoAdClosed reads it.
     */
    private boolean earned;
    private RewardListener rewardListener;

    private RewardedVideoAdListener videoListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            loading = false;
            // A success resets the retry budget that AdBase holds.
            retryCount = 0;
            markLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdReady(RewardAd.this);
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            markShown();
            if (listener != null) {
                listener.onShown();
            }
            if (callback != null) {
                callback.onAdShown();
            }
        }

        // Start and completion need no handling here; the reward comes through onRewarded.
        @Override
        public void onRewardedVideoStarted() {
        }

        @Override
        public void onRewardedVideoCompleted() {
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            earned = true;
            if (rewardListener != null) {
                rewardListener.onRewarded(rewardItem);
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (rewardListener != null) {
                // Reports earned as it stands since the last show(). For example, a user who
                // closes before onRewarded gets onRewardVerified(false), which the default
                // RewardListener passes on to onRewardResult(false).
                rewardListener.onRewardVerified(earned);
            }
            if (listener != null) {
                listener.onAdClosed();
            }
            // A watched video is used up; the next one is loaded for later.
            load();
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            // Leaving the app from the video is what gets counted as a click.
            recordClick();
            if (listener != null) {
                listener.onLeftApplication();
            }
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            // Unlike the interstitial, a failed load is not retried here; loading is only cleared
            // so the next load() call can start over.
            loading = false;
            if (listener != null) {
                listener.onAdFailed();
            }
            recordError(String.valueOf(errorCode));
        }
    };

    public RewardAd(Context context, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    @Override
    public void setRewardListener(RewardListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    @Override
    public void load() {
        // A loaded video that is still held blocks a new request, so the reload after a close
        // can't stack on a pending one.
        if (loading || isLoaded()) {
            return;
        }
        // The listener is attached only when the instance is first obtained, not on each load.
        if (videoAd == null) {
            videoAd = MobileAds.getRewardedVideoAdInstance(context);
            videoAd.setRewardedVideoAdListener(videoListener);
        }
        loading = true;
        // Each request is built from a fresh AdRequest with no extra settings.
        videoAd.loadAd(unitId, new AdRequest.Builder().build());
        markLoadStarted();
    }

    @Override
    public boolean isLoaded() {
        return videoAd != null && videoAd.isLoaded();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean show() {
        if (!isLoaded()) {
            return false;
        }
        // Cleared before playing, so a reward from a previous show can't be reported for this one.
        earned = false;
        videoAd.show();
        // True means only that show() was handed to the SDK; the opening is reported later through
        // onRewardedVideoAdOpened.
        return true;
    }

    @Override
    public String getAdUnitId() {
        return unitId;
    }

    @Override
    public String getAdTypeName() {
        return "reward_admob";
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }
}
