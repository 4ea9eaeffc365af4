/*
 * Display settings with fixed defaults: enabled, a delay of 180 seconds (3 * 60), and a scale
 * ratio of one half.
 */
package com.velvovia.vpn.data;

public class DisplayConfig {
    public boolean enabled = true;
    public int delaySeconds = 3 * 60;
    public float scaleRatio = 0.5f;
}
