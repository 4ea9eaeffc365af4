/*
 * Tests the server list. setUp seeds VpnCache.validServers with us and de (free) and jp (VIP),
 * empties candidateServers and resets the user to non-VIP. Each test builds ServerActivity and
 * taps a row through tapRow, which polls every ListView under the decor view until a row with the
 * flag appears. The pick is checked through the activity result, PrefsManager, AppState and
 * VpnAgent. Three tests start the local API server to use its server list and stop it in finally.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.billing.BonusVerifyTask;

import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.data.PrefsManager;

import free.vpnunblock.proxy.pro.R;

import local.api.ApiServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The server list as home opens it (request 12): tabs filled from VpnCache, a pick returns home. */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
    /**
     * The same object is kept so that assertSame can prove the pick stores this exact server.
     */
    private VpnServer de;

    @Before
    public void setUp() {
        de = server("de", false);
        Screens.nonVipUser();
        VpnCache.validServers = new ArrayList<>(Arrays.asList(server("us", false), de, server("jp", true)));
        // An empty candidate list leaves the three seeded servers as the only rows.
        VpnCache.candidateServers = new ArrayList<>();
    }

    /**
     * The host is derived from the flag, so "de" gets "de.vpn.test"; every server gets a delay of
     * 150.
     */
    private static VpnServer server(String flag, boolean vip) {
        VpnServer server = new VpnServer(flag);
        server.host = flag + ".vpn.test";
        server.isVipServer = vip;
        server.serverType = vip ? ServerType.VIP : ServerType.FREE;
        server.delay = 150;
        return server;
    }

    private ServerActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerActivity.class);
        return Robolectric.buildActivity(ServerActivity.class, intent).setup().get();
    }

    /** Taps the row of the server with this flag, once the tab's list has been filled. */
    private static void tapRow(Activity activity, String flag) {
        final ListView[] list = new ListView[1];
        final int[] row = new int[1];
        assertTrue("row " + flag, Screens.waitFor(() -> {
            for (ListView lv : Screens.findAll(activity.getWindow().getDecorView(), ListView.class)) {
                for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                    Object item = lv.getAdapter().getItem(i);
                    // Rows whose type is 2 are passed over even when the flag matches.
                    if (item instanceof VpnServer && ((VpnServer) item).type != 2 && flag.equals(((VpnServer) item).flag)) {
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
    }

    @Test
    public void pickSavesTheServerAndReturnsOk() {
        ServerActivity activity = start();
        tapRow(activity, "de");

        // A free pick ends with RESULT_OK, finishes, saves "de" as the checked country with VIP
        // unchecked, makes de the current server, and turns off auto-select.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals("de", PrefsManager.getDefaultInstance().getCheckedCountry());
        assertFalse(PrefsManager.getDefaultInstance().isCheckedVip());
        assertSame(de, AppState.getCurrentServer());
        assertFalse(VpnAgent.getInstance(activity).isAutoSelect());
    }

    @Test
    public void refreshFillsTheTabsFromTheApi() throws Exception {
        ApiServer api = VpnTestSupport.startApi();
        try {
            ServerActivity activity = start();
            // settle lets the initial list load finish before the refresh click.
            Screens.settle();
            activity.findViewById(R.id.toolbar_btn_view).performClick();
            // the API replacement's servers carry upper-case flags
            tapRow(activity, "DE");
            assertTrue(activity.isFinishing());
            assertEquals("DE", PrefsManager.getDefaultInstance().getCheckedCountry());
        } finally {
            api.stop();
        }
    }

    @Test
    public void customTabOfTheApiListsItsServerForPicking() throws Exception {
        ApiServer api = VpnTestSupport.startApi();
        try {
            // the servers were fetched at start, and a reward video gave the user VIP time
            new NetworkState(RuntimeEnvironment.getApplication(), Priority.HIGH).run();
            new BonusVerifyTask(RuntimeEnvironment.getApplication(), "trial_vip", null, null, 1, false).run();
            ServerActivity activity = start();
            ViewPager pager = activity.findViewById(R.id.servers_viewpager);
            // With VIP time, the pager has three tabs and Custom is the first.
            assertEquals(3, pager.getAdapter().getCount());
            assertEquals("Custom", pager.getAdapter().getPageTitle(0));
            tapRow(activity, "GB");
            assertTrue(activity.isFinishing());
            // The GB server from the API's list has the host 127.0.0.6.
            assertEquals("127.0.0.6", AppState.getCurrentServer().host);
        } finally {
            api.stop();
            // This test made the user VIP, so the user is reset again for later tests in the
            // process.
            Screens.nonVipUser();
        }
    }

    @Test
    public void vipServerForNonVipUserOpensVipScreen() {
        // Precondition: with no user, VpnCache reports non-VIP.
        assertFalse(VpnCache.isVip());
        ServerActivity activity = start();
        tapRow(activity, "jp");

        // A VIP row tapped by a non-VIP user starts VipActivity for result with request code 112
        // and leaves the list open.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(VipActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(112, started.requestCode);
        assertFalse(activity.isFinishing());
    }
}
