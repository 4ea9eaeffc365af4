package co.mellevel.lib;

import static co.mellevel.lib.VpnTestSupport.app;
import static co.mellevel.lib.VpnTestSupport.startRequestedService;
import static co.mellevel.lib.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.listener.EmptyVpnListener;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.storage.OpenVpnFiles;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;

import java.util.ArrayList;
import java.util.List;

import local.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/** Server refresh, connect and disconnect through VpnAgent as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class VpnAgentTest {
    private ApiServer api;
    private VpnAgent agent;
    private final List<String> events = new ArrayList<>();
    private final EmptyVpnListener listener = new EmptyVpnListener() {
        @Override
        public void onConnected(VpnServer server) {
            events.add("connected " + server.host);
        }

        @Override
        public void onConnecting(VpnServer server) {
            events.add("idle");
        }

        @Override
        public void onError(int code, String message) {
            events.add("error " + message);
        }

        @Override
        public void onBroadcast(Intent intent) {
            events.add("consent");
        }
    };

    @Before
    public void setUp() throws Exception {
        api = VpnTestSupport.startApi();
        agent = VpnAgent.getInstance(app());
        agent.addListener(listener);
        new NetworkState(app(), Priority.HIGH).run();
    }

    @After
    public void tearDown() {
        agent.disconnect();
        agent.removeListener(listener);
        api.stop();
    }

    @Test
    public void serversAreFetchedPingedAndSaved() {
        assertEquals(4, VpnCache.validServers.size());
        assertEquals(2, VpnCache.candidateServers.size());
        assertTrue(VpnCache.hasValidServerCache(app()));
        assertEquals(4, VpnAppUtils.loadValidServers(app()).size());
        // the fourth DE server is kept as a backup of its group
        assertEquals(1, VpnCache.serversByGroup.get("DE::free").size());
        assertEquals(1, api.pingResults.size());
    }

    @Test
    public void connectReachesConnectedAndDisconnectReturnsToIdle() throws Exception {
        agent.connect(null);
        ACVpnService service = startRequestedService();
        waitFor("connected", agent::isConnected);

        VpnServer server = agent.getConnectedServer();
        assertEquals("US", server.flag);
        assertEquals("ov", service.getProtocol());
        assertTrue(events.contains("connected " + server.host));
        assertTrue(sawStatus(8));
        waitFor("connection log sent", () -> api.connectionLogs.size() == 1);
        assertEquals(server.host, api.connectionLogs.get(0).optString("host"));

        agent.disconnect();
        waitFor("idle", () -> events.contains("idle"));
        assertFalse(agent.isConnected());
        assertNull(agent.getConnectedServer());
    }

    @Test
    public void ipsecTakesTheIkev2Path() throws Exception {
        agent.useIpsec();
        agent.connect(null);
        Intent started = shadowOf(app()).peekNextStartedService();
        assertEquals("ipsec", started.getStringExtra("protocol"));
        startRequestedService();
        waitFor("connected", agent::isConnected);
        assertEquals("ipsec", agent.getConnectedServer().protocol);
        agent.useOpenVpn();
    }

    @Test
    public void refusedConsentGoesToTheScreenAndStartsNothing() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETTINGS"));
        agent.connect(null);
        assertEquals("[consent]", events.toString());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void engineExitIsAnErrorAndIdle() throws Exception {
        // a VIP server refuses a free user: the engine ends with AUTH_FAILED
        VpnServer vip = null;
        for (VpnServer server : VpnCache.validServers) {
            if (server.isVipServer && server.serverType.type.equals("vip")) vip = server;
        }
        agent.setAutoSelect(false);
        agent.connect(vip);
        startRequestedService();
        waitFor("idle", () -> events.contains("idle"));
        assertTrue(events.toString(), events.contains("error AUTH_FAILED"));
        assertFalse(agent.isConnected());
    }

    private static boolean sawStatus(int status) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (OpenVpnFiles.getBroadcastStatusAction(app()).equals(intent.getAction())
                    && intent.getIntExtra("status", -1) == status) return true;
        }
        return false;
    }
}
