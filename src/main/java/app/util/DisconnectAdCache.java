/*
 * Loads the "disconnect_ad" config into an AdDisplayConfig on first request and returns that same
 * object afterwards. If parsing yields null, nothing is cached and the next call loads again.
 */
package app.util;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AdDisplayConfig;

import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.util.JsonHelper;

public class DisconnectAdCache {

    private static AdDisplayConfig cachedAd;

    public static AdDisplayConfig getDisconnectAd() {
        if (cachedAd != null) {
            return cachedAd;
        }
        cachedAd = JsonHelper.fromJson(AssetUtils.getConfig(AppContext.getInstance(), "disconnect_ad", false), AdDisplayConfig.class);
        return cachedAd;
    }

}
