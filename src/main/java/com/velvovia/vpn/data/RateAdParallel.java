/*
 * Config bean that Gson fills from JSON: show_ad becomes a show flag and start_connected_time
 * becomes a count. Both are read-only through their getters.
 */
package com.velvovia.vpn.data;

import co.mellevel.lib.stat.config.ConfigBean;

import com.google.gson.annotations.SerializedName;

public class RateAdParallel extends ConfigBean {

    @SerializedName("show_ad")
    private boolean isShow;

    @SerializedName("start_connected_time")
    private int startTimes;

    public int getStartTimes() {
        return startTimes;
    }

    public boolean isShow() {
        return isShow;
    }
}
