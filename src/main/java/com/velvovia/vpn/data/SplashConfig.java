/*
 * Splash settings. Gson fills show_animator and ad_time, while defaultTimeout has no annotation
 * and keeps 3000 unless the JSON has that exact key.
 */
package com.velvovia.vpn.data;

import com.google.gson.annotations.SerializedName;

public class SplashConfig {
    @SerializedName(value = "show_animator")
    public boolean showAnimator = true;
    public int defaultTimeout = 3000;
    @SerializedName(value = "ad_time")
    public int adTime = 3000;
}
