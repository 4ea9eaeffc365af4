/*
 * Each test starts with the tunnel up. setUp starts the local API server, picks free servers,
 * fetches the server list synchronously with NetworkState, marks VPN consent as granted, and
 * blocks in Screens.connect until connected. The tests then open the server list or the disconnect
 * dialog while connected. tearDown disconnects, destroys the VPN service and stops the API server,
 * so the next test starts with no tunnel.
 */
package com.velvovia.vpn.activity;

import static co.mellevel.lib.VpnTestSupport.app;
import static co.mellevel.lib.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.stat.executor.Priority;

import free.vpnunblock.proxy.pro.R;

import local.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The screens home opens while the tunnel is up (servers from the API replacement, VPN stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTestSupport.SystemVpn.class)
public class ConnectedScreensTest {
    private ApiServer api;
    private VpnAgent agent;

    @Before
    public void setUp() throws Exception {
        api = VpnTestSupport.startApi();
        agent = VpnAgent.getInstance(app());
        agent.setServerType(ServerType.FREE);
        // Calling run() on this thread fills the server list before connect picks a server.
        new NetworkState(app(), Priority.HIGH).run();
        // the user granted the VPN consent before
        ShadowVpnService.setPrepareResult(null);
        Screens.connect(agent);
    }

    @After
    public void tearDown() {
        agent.disconnect();
        VpnTestSupport.destroyService();
        api.stop();
    }

    @Test
    public void pickingTheConnectedServerOnlyToasts() throws Exception {
        VpnServer connected = agent.getConnectedServer();
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class, new Intent(app(), ServerActivity.class)).setup().get();
        // One-element arrays let the polling lambda hand back the list and row it found.
        final ListView[] list = new ListView[1];
        final int[] row = new int[1];
        assertTrue(Screens.waitFor(() -> {
            for (ListView lv : Screens.findAll(activity.getWindow().getDecorView(), ListView.class)) {
                for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                    Object item = lv.getAdapter().getItem(i);
                    // The row is found by the connected server's host; rows whose type is 2 are
                    // passed over.
                    if (item instanceof VpnServer && ((VpnServer) item).type != 2 && connected.host.equals(((VpnServer) item).host)) {
                        list[0] = lv;
                        row[0] = i;
                        return true;
                    }
                }
            }
            return false;
        }));
        // The click uses the row's own view from the adapter and an id of 0.
        list[0].performItemClick(list[0].getAdapter().getView(row[0], null, list[0]), row[0], 0);

        VpnServer tapped = (VpnServer) list[0].getAdapter().getItem(row[0]);
        // The failure message records the tapped row and the connected server, which helps when a
        // different row was matched.
        assertEquals("tapped " + tapped + " (signal " + tapped.getSignal() + "), connected " + agent.getConnectedServer(),
                activity.getString(R.string.network_same_server), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void disconnectDialogCancelKeepsAndDisconnectEndsTheTunnel() throws Exception {
        Intent intent = new Intent(app(), VpnDisconnectAdActivity.class);
        VpnDisconnectAdActivity cancel = Robolectric.buildActivity(VpnDisconnectAdActivity.class, intent).setup().get();
        cancel.findViewById(R.id.cancel_button).performClick();
        // Cancel finishes with RESULT_CANCELED and leaves the tunnel up.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        assertTrue(cancel.isFinishing());
        assertTrue(agent.isConnected());

        // A second dialog is built from the same intent for the disconnect path.
        VpnDisconnectAdActivity dialog = Robolectric.buildActivity(VpnDisconnectAdActivity.class, intent).setup().get();
        dialog.findViewById(R.id.disconnect_button).performClick();
        assertTrue(dialog.isFinishing());
        // The disconnect completes asynchronously; VpnTestSupport.waitFor polls until the agent
        // reports down.
        waitFor("disconnected", () -> !agent.isConnected());
    }
}
