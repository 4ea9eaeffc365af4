/*
 * Read-only config bean, extending ConfigBean, whose private fields are filled only by Gson from
 * JSON, because there are getters and no setters. Most fields take snake_case keys through
 * SerializedName. Any key absent from the JSON leaves a string null, an int 0 and a boolean false.
 */
package com.velvovia.vpn.data;

import co.mellevel.lib.stat.config.ConfigBean;

import com.google.gson.annotations.SerializedName;

public class EmergencyBean extends ConfigBean {

    @SerializedName("left_text")
    private String leftText;

    @SerializedName("product_id")
    private String productId;

    /**
     * No SerializedName, so Gson reads this from the key country exactly as the field is named;
     * description below works the same way.
     */
    private String country;

    /**
     * Zero when the key is missing, so a caller comparing a show count against it sees a limit of
     * 0.
     */
    @SerializedName("max_times")
    private int maxTimes;

    @SerializedName("right_text")
    private String rightText;

    @SerializedName("show_ad")
    private boolean showAd;

    @SerializedName("splash_animator")
    private int splashAnimator;

    @SerializedName("show_dialog")
    private boolean showDialog;

    @SerializedName("show_menu_rate")
    private boolean showMenuRate;

    @SerializedName("start_time")
    private int startTime;

    private String description;

    public String getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }

    public String getLeftText() {
        return leftText;
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    public String getProductId() {
        return productId;
    }

    public String getRightText() {
        return rightText;
    }

    public int getSplashAnimator() {
        return splashAnimator;
    }

    public int getStartTime() {
        return startTime;
    }

    public boolean isShowAd() {
        return showAd;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public boolean isShowMenuRate() {
        return showMenuRate;
    }
}
