package com.velvovia.vpn.data;

import co.mellevel.lib.ad.BannerAdAgent;
import co.mellevel.lib.model.VpnServer;

/**
 * Process-wide state kept in static fields with no synchronization. Everything returns to Java
 * defaults when the process restarts.
 */
public class AppState {

    public static String debugHost;
    public static int debugPort;
    public static BannerAdAgent bannerAd;
    public static boolean isReturnApp;
    public static String debugProtocol;
    public static long leaveTime;
    public static float receivedBytes;
    private static VpnServer currentServer;
    private static boolean exited;

    private static boolean connecting;
    private static int retryCount;
    public static boolean lastExited;
    private static long connectedTime;

    public static void setCurrentServer(VpnServer currentServer) {
        AppState.currentServer = currentServer;
    }

    public static VpnServer getCurrentServer() {
        return currentServer;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static boolean isConnecting() {
        return connecting;
    }

    public static boolean isExited() {
        return exited;
    }

    public static long getConnectedTime() {
        return connectedTime;
    }

    /**
     * Copies the old value into lastExited before overwriting, so callers can see a transition.
     * Two calls with the same value leave lastExited equal to exited. Once the exit flag was set,
     * the app counts as returned (isReturnApp) for the rest of the process.
     */
    public static void setExited(boolean exited) {
        lastExited = AppState.exited;
        AppState.exited = exited;
        isReturnApp |= exited;
    }

    public static void setConnectedTime(long connectedTime) {
        AppState.connectedTime = connectedTime;
    }

    public static void setRetryCount(int retryCount) {
        AppState.retryCount = retryCount;
    }

    public static void setConnecting(boolean connecting) {
        AppState.connecting = connecting;
    }

}
