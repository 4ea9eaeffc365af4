/*
 * Extends the house native ad into a full-screen one: show looks up its own registry id and passes
 * it to HomeAdActivity as "home_ad_id", returning whether the page was started. It reports type
 * interstitial_home and, through isFullScreen, counts as an interstitial.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.AdRegistry;
import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.nativead.HomeNativeAd;

import java.util.Map;

/**
 * House ad shown full screen: show() opens HomeAdActivity on this ad's registry id, which tells
 * the listener when the page opens and closes.
 */
public class HomeInterstitialAd extends HomeNativeAd implements ReleasableAd {

    public HomeInterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    @Override
    public boolean show() {
        // An ad that is not ready starts nothing and returns false.
        if (!isAvailable()) {
            return false;
        }
        // The id is found by identity, so an instance not in AdRegistry.ads, such as one dropped
        // by a later init, returns false.
        for (Map.Entry<String, AdBase> entry : AdRegistry.ads.entrySet()) {
            if (entry.getValue() == this) {
                Intent intent = new Intent(context, HomeAdActivity.class);
                intent.putExtra("home_ad_id", entry.getKey());
                // Needed because context need not be an Activity, and Android requires a new task
                // to start an activity from any other context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getType() {
        return "interstitial_home";
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }
}
