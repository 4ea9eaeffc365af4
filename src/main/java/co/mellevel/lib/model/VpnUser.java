/*
 * Holds account data parsed by Gson and decides VIP status from the nested VipInfo.
 */
package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VpnUser implements Serializable {
    @SerializedName("user_token")
    public String userToken = "";
    @SerializedName("activate_at")
    public String activatedAt = "";
    @SerializedName("user_id")
    public int userId = 0;
    @SerializedName("activated_hours")
    public int activatedHours = -1;

    @SerializedName("vip_info")
    private VipInfo vipInfo = new VipInfo();

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    public boolean isVip() {
        if (vipInfo.isAutoRenewing()) {
            // Auto-renewing subscriptions keep counting for two days (172,800,000 ms) past
            // expireTime.
            return vipInfo.getExpireTime() + (1000 * 3600 * 24 * 2) > vipInfo.getRequestTime();
        } else {
            // Without auto-renewal, either an expiry after the request time or any positive
            // remainTime is enough.
            return vipInfo.getExpireTime() > vipInfo.getRequestTime()
                    || vipInfo.getRemainTime() > 0;
        }

    }

    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }
}
