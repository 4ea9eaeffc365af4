package co.mellevel.lib.vip.module;

import com.google.gson.annotations.SerializedName;

/**
 * vip_hide_tryfree.json: whether the VIP guide shows, and the comma-separated countries it is
 * hidden in.
 */
public class VipGuideModel {
    @SerializedName("show")
    private boolean show;
    @SerializedName("shield_countries")
    private String shieldCountries;

    public boolean isShow() {
        return show;
    }

    public String getShieldCountries() {
        return shieldCountries;
    }
}
