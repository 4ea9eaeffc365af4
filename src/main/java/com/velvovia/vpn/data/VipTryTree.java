/*
 * Read-only config bean, extending ConfigBean, that holds a product offer: product id, price and
 * period texts, unit, and two display flags. Gson fills it from snake_case JSON keys, and there
 * are no setters. Missing strings stay null and missing flags stay false.
 */
package com.velvovia.vpn.data;

import co.mellevel.lib.stat.config.ConfigBean;

import com.google.gson.annotations.SerializedName;

public class VipTryTree extends ConfigBean {

    @SerializedName("period_text")
    private String periodText;

    @SerializedName("price_text")
    private String priceText;

    @SerializedName("product_id")
    private String productId;

    @SerializedName("show_product")
    private boolean showProduct;

    @SerializedName("show_try_free")
    private boolean showTryFree;

    /**
     * No SerializedName, so Gson maps this only from the key unit.
     */
    private String unit;

    public String getPeriodText() {
        return periodText;
    }

    public String getPriceText() {
        return priceText;
    }

    public String getProductId() {
        return productId;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isShowProduct() {
        return showProduct;
    }

    public boolean isShowTryFree() {
        return showTryFree;
    }
}
