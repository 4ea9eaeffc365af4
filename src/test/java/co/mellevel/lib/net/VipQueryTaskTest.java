/*
 * Checks that VipQueryTask picks up a VIP expiry set on the server side and stores it: an
 * activated user is saved as non-VIP, the server's record gets an expiry a day ahead, and one
 * synchronous run must update the cache, the saved user and the refresh flag, and broadcast a
 * user-info step.
 */
package co.mellevel.lib.net;

import static co.mellevel.lib.VpnTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.storage.OpenVpnFiles;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;

import java.util.List;

import local.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VIP status refresh from the API. */
@RunWith(RobolectricTestRunner.class)
public class VipQueryTaskTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own local API server, stopped in tearDown.
        api = VpnTestSupport.startApi();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void vipBoughtElsewhereIsQueriedAndSaved() throws Exception {
        VpnUser user = VpnAppUtils.activateUser(app());
        VpnCache.saveUser(app(), user, false);
        assertFalse(VpnCache.isVip());
        assertTrue(VipQueryTask.needRefresh(app()));

        // 86 400 000 ms is one day, so the server now sees the user as VIP until then.
        api.findUser(user.userId).expireTime = System.currentTimeMillis() + 86400000L;
        // run() is called directly, so all its effects are in place when it returns.
        new VipQueryTask(app(), user).run();

        assertTrue(VpnCache.isVip());
        assertTrue(VpnCache.loadUser(app()).isVip());
        assertFalse(VipQueryTask.needRefresh(app()));
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(OpenVpnFiles.getActivateAction(app()), last.getAction());
        assertEquals(STEP.STEP_REFRESH_USER_INFO, last.getSerializableExtra("step"));
    }
}
