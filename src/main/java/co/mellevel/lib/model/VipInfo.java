/*
 * Holds subscription state read through Gson, whose SerializedName annotations map the snake_case
 * JSON keys onto these fields. VpnUser.isVip compares the expiry, request and remaining times to
 * decide membership.
 */
package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

public class VipInfo {
    @SerializedName("expire_time")
    private long expireTime;
    @SerializedName("auto_renewing")
    private boolean autoRenewing = false;
    /**
     * Stays an int as it arrives in JSON. isInGracePeriod treats only the value 1 as true, so 0, 2
     * or a missing key all read as false.
     */
    @SerializedName("in_grace_period")
    private int inGracePeriod;
    @SerializedName("service_type")
    private int serviceType = 0;
    @SerializedName("product_id")
    private String productId;
    /**
     * VpnUser.isVip measures expireTime against this moment rather than against the device clock.
     */
    @SerializedName("request_time")
    private long requestTime;
    @SerializedName("remain_time")
    private long remainTime;

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setRemainTime(long remainTime) {
        this.remainTime = remainTime;
    }

    public long getRemainTime() {
        return remainTime;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public String getProductId() {
        return productId;
    }

    public int getServiceType() {
        return serviceType;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public boolean isInGracePeriod() {
        return inGracePeriod == 1;
    }

    @Override
    public String toString() {
        return "expire_time: " + expireTime + " auto_renewing:" + autoRenewing + " product_id:" + productId;
    }
}
