/*
 * Ad display settings that Gson fills from snake_case JSON keys. Gson builds the object through
 * the implicit no-arg constructor, so any key missing from the JSON keeps its initializer value,
 * such as a 300 animation time and a visible close button.
 */
package com.velvovia.vpn.data;

import com.google.gson.annotations.SerializedName;

public class AdDisplayConfig {
    // 是否禁止返回键
    @SerializedName(value = "back_block")
    public boolean backBlock = false;
    // 是否显示关闭按钮
    @SerializedName(value = "show_close")
    public boolean showClose = true;
    // 关闭按钮显示类型
    @SerializedName(value = "close_icon_type")
    public int closeIconType = 1;
    // 关闭按钮延时显示
    @SerializedName(value = "close_icon_delay")
    public int closeIconDelay = 0;
    @SerializedName(value = "action_type")
    public int actionType = 1; // 点击跳转方式
    @SerializedName(value = "animator_type")
    public int animatorType = 0; // 动画切换类型
    @SerializedName(value = "animator_time")
    public int animatorTime = 300; //动画时长
}
