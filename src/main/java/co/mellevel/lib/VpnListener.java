/*
 * Callbacks a host app supplies to the VPN library. They report progress and results for a
 * VpnServer, raw broadcast intents and errors, and query methods return a ping time, a retry
 * decision and server availability.
 */
package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.model.VpnServer;

public interface VpnListener {

    void onConnecting(VpnServer server);

    void onConnected(VpnServer server);

    void onServerSwitch(VpnServer server);

    void onBroadcast(Intent intent);

    void onError(int code, String message);

    long measurePing(VpnServer server);

    boolean shouldRetry(int code, String message);

    boolean isServerAvailable(VpnServer server);

    void onPrepared();

    void onStopped();
}
