/*
 * Runs the API client against the local ApiServer and checks its failures: 401 and 403 answers
 * raise AuthorizeException, an unreachable server fails the server-list refresh without dropping
 * cached servers, and a dead API address is passed over for the next configured one. tearDown
 * stops the server and resets ProxyServers' static server list and initialized flag by reflection
 * before calling init, since a test here loads its own server list into that static state.
 */
package co.mellevel.lib.net.api;

import static co.mellevel.lib.VpnTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ac.network.proxy.ProxyServers;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import local.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API client's error paths: refusals, unreachable server, rotation to the next API server. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = VpnTestSupport.startApi();
    }

    @After
    public void tearDown() throws Exception {
        api.stop();
        // back to the manifest's API servers for the next tests
        for (String name : new String[]{"servers", "initialized"}) {
            Field field = ProxyServers.class.getDeclaredField(name);
            field.setAccessible(true);
            // servers is a static list, so it is emptied in place; initialized goes back to false
            // so init loads again.
            if (name.equals("servers")) ((List<?>) field.get(null)).clear(); else field.set(null, false);
        }
        ProxyServers.init(app());
    }

    @Test
    public void refusalsRaiseAuthorizeException() throws Exception {
        try {
            // An unknown token gets 401 from the server, which the client turns into
            // AuthorizeException.
            ServerApi.getServers(app(), new HashMap<String, String>(), "{\"token\":\"unknown\",\"user_id\":1}");
            fail("401 expected");
        } catch (AuthorizeException expected) {
        }
        // Queues 403 as the next response status, so the activate call is refused.
        api.nextStatusCodes.add(403);
        try {
            VpnAppUtils.activateUser(app());
            fail("403 expected");
        } catch (AuthorizeException expected) {
        }
    }

    @Test
    public void unreachableApiFailsTheRefreshAndKeepsTheCache() throws Exception {
        // A first successful run fills VpnCache.validServers, giving the count to compare against.
        new NetworkState(app(), Priority.HIGH).run();
        int cached = VpnCache.validServers.size();
        api.stop();
        // Clears the in-memory user before the second run.
        VpnCache.currentUser = null;
        new NetworkState(app(), Priority.HIGH).run();
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // The last broadcast reports the failed fetch, and the earlier server list is kept.
        assertEquals(STEP.STEP_GET_SERVER_FAILED, broadcasts.get(broadcasts.size() - 1).getSerializableExtra("step"));
        assertEquals(cached, VpnCache.validServers.size());
    }

    @Test
    public void failedApiServerIsLeftForTheNextOne() throws Exception {
        int deadPort;
        // Port 0 takes a free port; closing the socket leaves nothing listening there, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        String dead = "https://127.0.0.1:" + deadPort + "/";
        File dir = new File(app().getFilesDir(), "remote_config");
        dir.mkdirs();
        Files.write(new File(dir, "proxy_server_config").toPath(),
                ("{\"server\":[\"" + dead + "\",\"https://localhost:8089/\"]}").getBytes());
        ProxyServers.loadConfig(app());
        // Advances at most twice until the dead address is the current one, so activation tries it
        // first.
        for (int i = 0; i < 2 && !ProxyServers.nextServer(false).equals(dead); i++) ProxyServers.advanceServerIndex();

        assertNotNull(VpnAppUtils.activateUser(app()));
        // After the failure the index has moved on and stays on the working server.
        assertEquals("https://localhost:8089/", ProxyServers.nextServer(false));
    }
}
