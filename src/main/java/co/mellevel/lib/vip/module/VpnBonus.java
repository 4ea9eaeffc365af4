package co.mellevel.lib.vip.module;

import com.google.gson.annotations.SerializedName;

/**
 * The bonus server's reply: the VIP time granted, in seconds.
 */
public class VpnBonus {
    @SerializedName("remain_time")
    private long remainTime;

    public long getRemainTime() {
        return remainTime;
    }
}
