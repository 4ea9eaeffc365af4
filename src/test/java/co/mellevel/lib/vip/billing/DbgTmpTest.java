package co.mellevel.lib.vip.billing;

import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.network.VipHttp;
import co.mellevel.lib.VpnAgent;
import ac.network.proxy.ProxyServers;
import local.api.ApiServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbgTmpTest {
    @Test
    public void dbg() throws Exception {
        ApiServer server = new ApiServer(8089, "stubs/local/api/api_data.json");
        try {
            android.content.Context c = RuntimeEnvironment.getApplication();
            VpnCache.currentUser = VpnAppUtils.activateUser(c);
            System.out.println("DBG user " + (VpnCache.currentUser == null ? null : VpnCache.currentUser.userId + " " + VpnCache.currentUser.userToken));
            VpnAgent.getInstance(c);
            System.out.println("DBG pick " + ProxyServers.pickServer(false));
            System.out.println("DBG reply " + VipHttp.postWithBackupRetry("{\"token\":\"" + VpnCache.currentUser.userToken + "\",\"user_id\":" + VpnCache.currentUser.userId + ",\"purchaseToken\":\"x\"}"));
            System.out.println("DBG bonus " + VipHttp.postWithRetry("{\"token\":\"" + VpnCache.currentUser.userToken + "\",\"user_id\":" + VpnCache.currentUser.userId + ",\"amount\":1}"));
        } finally { server.stop(); }
    }
}
