package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import app.dialog.EmergencyDialog;
import app.util.AppHelper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.storage.VpnCache;

import com.velvovia.vpn.activity.ConnectActivity;
import com.velvovia.vpn.activity.VpnDisconnectAdActivity;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.data.PrefsManager;

import local.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowVpnService;

import free.vpnunblock.proxy.pro.R;

/** Jobs 2, 3 and 17: connect from home through the VPN stand-ins, disconnect, and a failed connect. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConnectFlowTest {
    private ApiServer api;
    private AppDriver driver;
    private ConnectActivity home;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
        api = new ApiServer(8089, "stubs/local/api/api_data.json");
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        VpnAgent.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        api.stop();
    }

    private void openHome() {
        driver.launch();
        home = driver.waitFor(ConnectActivity.class, 10000);
        assertNotNull(home);
    }

    private boolean shows(int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void connectThenDisconnect() {
        // The system asks for the VPN consent once; the driver allows it.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        openHome();
        assertTrue(shows(R.id.connect_go_icon));
        home.findViewById(R.id.connect_btn_layout).performClick();
        VpnAgent agent = VpnAgent.getInstance(home);
        agent.addListener(new app.listener.EmptyVpnListener() {
            public void onConnected(VpnServer s) { System.out.println("DBG connected " + s.host); }
            public void onConnecting(VpnServer s) { System.out.println("DBG idle " + s); }
            public void onError(int c, String m) { System.out.println("DBG error " + c + " " + m); }
            public void onServerSwitch(VpnServer s) { System.out.println("DBG switch " + s.host); }
            public void onPrepared() { System.out.println("DBG prepared " + driver.top()); }
            public void onBroadcast(Intent i) { System.out.println("DBG consent " + i); }
        });
        // Without a server cache the first tap fetches and pings the servers, then connects.
        boolean ok = driver.runUntil(agent::isConnected, 30000);
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) System.out.println("DBG b " + b.getAction() + " " + b.getExtras());
        System.out.println("DBG services " + driver.services + " ext " + driver.external);
        assertTrue("connected", ok);
        assertTrue(driver.runUntil(() -> shows(R.id.connect_success_flag), 3000));
        assertTrue(shows(R.id.connect_tick_iv));
        assertFalse(shows(R.id.connect_go_icon));
        driver.run(2100);
        String time = ((TextView) home.findViewById(R.id.connect_time_tv)).getText().toString();
        assertTrue(time, time.matches("00:00:0[1-9]"));

        // Tapping while connected asks first; Disconnect ends the tunnel and home goes idle.
        driver.runUntil(() -> driver.top() == home && AppDriver.shownDialog() == null, 3000);
        home.findViewById(R.id.connect_btn_layout).performClick();
        VpnDisconnectAdActivity ask = driver.waitFor(VpnDisconnectAdActivity.class, 1000);
        assertNotNull(ask);
        ask.findViewById(R.id.disconnect_button).performClick();
        assertTrue("idle", driver.runUntil(() -> !agent.isConnected() && shows(R.id.connect_go_icon), 10000));
        assertFalse(shows(R.id.connect_success_flag));
    }

    @Test
    public void failedConnectShowsEmergencyDialog() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("ir");
        // Servers are known from an earlier session.
        new NetworkState(RuntimeEnvironment.getApplication(), Priority.HIGH).run();
        openHome();
        // A free user picks a VIP server: the server refuses the account and the connect fails.
        VpnServer vip = null;
        for (VpnServer server : VpnCache.validServers) {
            if (server.isVipServer) vip = server;
        }
        VpnAgent.getInstance(home).setAutoSelect(false);
        AppState.setCurrentServer(vip);
        home.findViewById(R.id.connect_btn_layout).performClick();
        assertTrue(driver.runUntil(() -> AppDriver.shownDialog() instanceof EmergencyDialog, 30000));
        Dialog emergency = AppDriver.shownDialog();
        assertEquals("Retry", ((TextView) emergency.findViewById(R.id.emergen_left_tv)).getText().toString());
        assertFalse(VpnAgent.getInstance(home).isConnected());
    }

    @Test
    public void emergencyDialogRule() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("us");
        assertFalse("country not listed", AppHelper.shouldShowEmergencyDialog());
        shadowOf(tm).setSimCountryIso("ir");
        assertTrue(AppHelper.shouldShowEmergencyDialog());
        PrefsManager.getDefaultInstance().setEmergencyShowTimes(3);
        assertFalse("shown max_times already", AppHelper.shouldShowEmergencyDialog());
    }
}
