package com.facebook.ads;

/**
 * Stand-in for Audience Network's Ad (audience-network-sdk 5.x; its implementation is a DEX file
 * the JVM can't load): the ad object handed to listeners.
 */
public interface Ad {
}
