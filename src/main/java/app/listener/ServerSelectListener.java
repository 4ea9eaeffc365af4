package app.listener;

import co.mellevel.lib.model.VpnServer;

/**
 * Callbacks for a server picker: selection, connection, dismissal and error text.
 */
public interface ServerSelectListener {
    void onServerSelected(VpnServer server);

    void onConnected();

    void onDismiss();

    void onError(String message);
}
