package co.mellevel.lib;

import static co.mellevel.lib.VpnTestSupport.app;
import static co.mellevel.lib.VpnTestSupport.startRequestedService;
import static co.mellevel.lib.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.listener.EmptyVpnListener;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.storage.OpenVpnFiles;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.storage.VpnPrefs;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import local.api.ApiServer;
import local.vpn.VpnServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** Server refresh, connect and disconnect through VpnAgent as the screens call it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTestSupport.SystemVpn.class)
public class VpnAgentTest {
    private ApiServer api;
    private VpnAgent agent;
    private final List<String> events = new ArrayList<>();
    /**
     * onConnecting is logged as "idle": the tests wait for that string after a disconnect or a
     * failed connect.
     */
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

        @Override
        public void onServerSwitch(VpnServer server) {
            events.add("switch " + server.host);
        }

        @Override
        public boolean shouldRetry(int code, String message) {
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        api = VpnTestSupport.startApi();
        agent = VpnAgent.getInstance(app());
        agent.addListener(listener);
        // Running NetworkState here fills VpnCache before each test, so every test starts from
        // freshly fetched server lists.
        new NetworkState(app(), Priority.HIGH).run();
        // the user already allowed the VPN
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        // Disconnect first, then destroy the service and wait for the engine threads to end, so
        // their final reports reach the shared main looper before the next test. The API stops
        // last.
        agent.disconnect();
        agent.removeListener(listener);
        VpnTestSupport.destroyService();
        api.stop();
    }

    @Test
    public void serversAreFetchedPingedAndSaved() {
        // The counts come from the stub API data: five servers are valid, two of them are
        // candidates, and the five are also saved to storage.
        assertEquals(5, VpnCache.validServers.size());
        assertEquals(2, VpnCache.candidateServers.size());
        assertTrue(VpnCache.hasValidServerCache(app()));
        assertEquals(5, VpnAppUtils.loadValidServers(app()).size());
        // the fourth DE server is kept as a backup of its group
        assertEquals(1, VpnCache.serversByGroup.get("DE::free").size());
        // Exactly one ping report reached the API.
        assertEquals(1, api.pingResults.size());
    }

    @Test
    public void connectReachesConnectedAndDisconnectReturnsToIdle() throws Exception {
        // A null server lets the agent choose. startRequestedService then builds ACVpnService from
        // the intent the agent started.
        agent.connect(null);
        ACVpnService service = startRequestedService();
        waitFor("connected", agent::isConnected);

        VpnServer server = agent.getConnectedServer();
        assertEquals(ServerType.FREE, server.serverType);
        assertEquals("ov", service.getProtocol());
        assertTrue(events.contains("connected " + server.host));
        assertTrue(ACVpnService.isConnected());
        // sawStatus scans every recorded broadcast for the status action carrying this value.
        assertTrue(sawStatus(8));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is shown while the tunnel is up.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The connection log reaches the API asynchronously, so it is awaited rather than checked
        // at once.
        waitFor("connection log sent", () -> api.connectionLogs.size() == 1);
        assertEquals(server.host, api.connectionLogs.get(0).optString("host"));

        agent.disconnect();
        waitFor("idle", () -> events.contains("idle"));
        assertFalse(agent.isConnected());
        assertNull(agent.getConnectedServer());
    }

    @Test
    public void ipsecTakesTheIkev2Path() throws Exception {
        // The protocol extra of the start intent is read with peek before the service is built,
        // because startRequestedService then consumes that intent.
        agent.useIpsec();
        agent.connect(null);
        Intent started = shadowOf(app()).peekNextStartedService();
        assertEquals("ipsec", started.getStringExtra("protocol"));
        startRequestedService();
        waitFor("connected", agent::isConnected);
        assertEquals("ipsec", agent.getConnectedServer().protocol);
        agent.disconnect();
        waitFor("idle", () -> events.contains("idle"));
        // The agent is shared by later tests, so the protocol is set back to OpenVPN.
        agent.useOpenVpn();
    }

    @Test
    public void connectUsesAServerOfTheChosenProtocol() {
        // With auto-select off, connect uses the given server, or the protocol's substitute for
        // it, and does not pick its own.
        agent.setAutoSelect(false);
        agent.useIpsec();
        // a German OpenVPN server: IKEv2 has none in Germany, so its best free one
        agent.connect(VpnCache.validServers.stream().filter(s -> s.flag.equals("DE")).findFirst().get());
        assertEquals("127.0.0.7", agent.getCurrentServer().host);
        // back to OpenVPN from the US IKEv2 server: the US OpenVPN server
        agent.useOpenVpn();
        agent.connect(agent.getCurrentServer());
        assertEquals("127.0.0.1", agent.getCurrentServer().host);
    }

    @Test
    public void failingServerIsScoredAndSwitchedToABackupOfItsGroup() throws Exception {
        VpnServer de = VpnCache.validServers.stream().filter(s -> s.flag.equals("DE")).findFirst().get();
        // The first server of the DE::free group is the backup expected to take the failing
        // server's place.
        String backup = VpnCache.serversByGroup.get("DE::free").get(0).host;
        // its VPN server refuses every connect
        api.getVpnServers().stream().filter(s -> s.getPort() == de.getTotalPorts().get(0).port).forEach(VpnServerStandIn::close);
        agent.setAutoSelect(false);
        // Events are cleared before each attempt, so every "idle" that is awaited belongs to that
        // attempt's failure.
        for (int i = 0; i < 3; i++) {
            events.clear();
            agent.connect(de);
            startRequestedService();
            waitFor("failed", () -> events.contains("idle"));
        }
        // the third failure takes the score under 4: the backup replaces it
        waitFor("switched", () -> events.contains("switch " + backup));
        // The saved list keeps the failed server with scoreRecord 3, the value after three
        // failures.
        assertEquals(3, VpnAppUtils.loadValidServers(app()).stream().filter(s -> s.host.equals(de.host)).findFirst().get().scoreRecord);
    }

    @Test
    public void secondFailureDuringTheBackupPingTakesNoOtherBackup() throws Exception {
        VpnServer de = VpnCache.validServers.stream().filter(s -> s.flag.equals("DE")).findFirst().get();
        List<VpnServer> group = VpnCache.serversByGroup.get("DE::free");
        InetAddress local = InetAddress.getLoopbackAddress();
        // a first backup whose port never answers (its accept queue is full): its ping takes the whole timeout
        try (ServerSocket full = new ServerSocket(0, 1, local);
             Socket first = new Socket(local, full.getLocalPort());
             Socket second = new Socket(local, full.getLocalPort())) {
            // The silent server goes to index 0 of the group, so it is the first backup the switch
            // takes and pings.
            VpnServer silent = new VpnServer();
            silent.flag = de.flag;
            silent.area = de.area;
            silent.host = local.getHostAddress();
            silent.port = full.getLocalPort();
            group.add(0, silent);
            // The failing server is not in the group, and its scoreRecord of 3 is the value the
            // switch acts on.
            VpnServer failed = new VpnServer();
            failed.flag = de.flag;
            failed.area = de.area;
            failed.host = "127.0.0.99";
            failed.scoreRecord = 3;
            // switchServer blocks while it pings, so it runs on its own thread.
            Thread switching = new Thread(() -> VpnCache.switchServer(app(), failed));
            switching.start();
            // The group held the silent server plus one backup, so a size of one means the silent
            // one was taken and its ping has begun.
            waitFor("backup taken", () -> group.size() == 1);
            // The pause lets the ping get under way before the second report arrives.
            Thread.sleep(300);
            // a second failure report while the ping runs
            Thread again = new Thread(() -> VpnCache.switchServer(app(), failed));
            again.start();
            again.join();
            // Still one: the report made during the ping left the remaining backup in the group.
            assertEquals(1, group.size());
            switching.join();
        }
    }

    @Test
    public void bypassedAppIsLeftOutOfTheTunnel() throws Exception {
        // The package is installed so that SystemVpn's lookup in addDisallowedApplication finds
        // it.
        PackageInfo bypassed = new PackageInfo();
        bypassed.packageName = "com.example.browser";
        bypassed.applicationInfo = new ApplicationInfo();
        bypassed.applicationInfo.packageName = bypassed.packageName;
        shadowOf(app().getPackageManager()).installPackage(bypassed);
        VpnPrefs.setBypassVpnPackages(app(), Collections.singleton("com.example.browser"));
        agent.connect(null);
        startRequestedService();
        waitFor("connected", agent::isConnected);
        // SystemVpn copies its left-out list when the tunnel is established, so this is the list
        // the connection used.
        assertEquals("[com.example.browser]", VpnTestSupport.SystemVpn.lastDisallowed.toString());
    }

    @Test
    public void refusedConsentGoesToTheScreenAndStartsNothing() {
        // A non-null prepare intent means consent is missing: connect hands it to onBroadcast and
        // starts no service.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETTINGS"));
        agent.connect(null);
        assertEquals("[consent]", events.toString());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void engineExitIsAnErrorAndIdle() throws Exception {
        // a VIP server refuses a free user: the engine ends with AUTH_FAILED
        VpnServer vip = null;
        // The loop keeps the last VIP server in the list.
        for (VpnServer server : VpnCache.validServers) {
            if (server.serverType == ServerType.VIP) vip = server;
        }
        agent.setAutoSelect(false);
        agent.connect(vip);
        startRequestedService();
        waitFor("idle", () -> events.contains("idle"));
        // The event log is the failure message, so a failing run shows what the listener heard.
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
