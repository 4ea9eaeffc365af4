/*
 * Holds one action setting that Gson fills from JSON: a type and a time, plus a done flag that
 * starts false.
 */
package com.velvovia.vpn.data;

import com.google.gson.annotations.SerializedName;

public class ActionConfig {
    /**
     * No SerializedName here, so Gson matches this field only by the key actionDone.
     */
    public boolean actionDone = false;

    @SerializedName(value = "action_type")
    public int actionType = 4;

    @SerializedName(value = "action_time")
    public int actionTime;
}
