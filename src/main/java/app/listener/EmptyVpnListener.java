/*
 * Implements VpnListener with empty bodies: onPrepared, onConnecting, onConnected, onError,
 * onStopped, onServerSwitch and onBroadcast do nothing. shouldRetry and isServerAvailable always
 * return false, and measurePing always returns 0, whatever server, code, event name or intent is
 * passed.
 */
package app.listener;

import android.content.Intent;

import co.mellevel.lib.VpnListener;
import co.mellevel.lib.model.VpnServer;

public class EmptyVpnListener implements VpnListener {
    @Override
    public void onPrepared() {

    }

    @Override
    public void onConnecting(VpnServer s) {

    }

    @Override
    public void onConnected(VpnServer s) {

    }

    @Override
    public void onError(int error, String message) {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public boolean shouldRetry(int errorCode, String eventName) {
        return false;
    }

    @Override
    public long measurePing(VpnServer server) {
        return 0;
    }

    @Override
    public boolean isServerAvailable(VpnServer server) {
        return false;
    }

    @Override
    public void onServerSwitch(VpnServer newServer) {

    }

    @Override
    public void onBroadcast(Intent intent) {

    }
}
