/*
 * For each broadcast it receives, builds an ad group loader for the config key go_to_background
 * and the current scene from AppHelper, then starts loading. VIP users skip all of it. An
 * OutOfMemoryError while building or loading calls AdGroupLoader.releaseAll instead of crashing
 * the process.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppHelper;
import co.mellevel.lib.ad.AdGroupLoader;
import co.mellevel.lib.storage.VpnCache;

public class VpnTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (VpnCache.isVip()) {
            return;
        }
        try {
            AdGroupLoader.AdLoaderBuilder builder = new AdGroupLoader.AdLoaderBuilder(context);
            builder.setConfigKey("go_to_background"); //配置信息meta key
            builder.setScene(AppHelper.getCurrentFlag()); //设置场景
            builder.build().loadGroup();
        } catch (OutOfMemoryError e) {
            AdGroupLoader.releaseAll();
        }
    }
}
