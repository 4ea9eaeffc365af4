package app.listener;

import co.mellevel.lib.model.VpnServer;

/**
 * Callbacks for a server picker: selection, a VIP server tapped without VIP, the VIP entry tapped,
 * and a refresh asked for with its reason.
 */
public interface ServerSelectListener {
    void onServerSelected(VpnServer server);

    void onVipRequired();

    void onVipEntryClicked();

    void onRefreshRequested(String reason);
}
