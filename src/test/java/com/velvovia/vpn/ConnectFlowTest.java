package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.ConnectingDialog;
import app.dialog.EmergencyDialog;
import app.util.AppHelper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.rate.RateDialog;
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

import free.vpnunblock.proxy.pro.R;

/** Connect from home through the VPN stand-ins, disconnect, and a failed connect. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = co.mellevel.lib.VpnTestSupport.SystemVpn.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConnectFlowTest {
    private ApiServer api;
    private AppDriver driver;
    private ConnectActivity home;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
        api = co.mellevel.lib.VpnTestSupport.startApi();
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
        openHome();
        assertTrue(shows(R.id.connect_go_icon));
        home.findViewById(R.id.connect_btn_layout).performClick();
        VpnAgent agent = VpnAgent.getInstance(home);
        // Without a server cache the first tap fetches and pings the servers, then connects.
        assertTrue("connected", driver.runUntil(agent::isConnected, 30000));
        // The "connected" ad comes up full screen once the connecting dialog goes: the user closes it.
        driver.runUntil(() -> {
            if (driver.top() != home && AppDriver.shownDialog() == null) driver.top().finish();
            return driver.top() == home && AppDriver.shownDialog() == null;
        }, 5000);
        // The rate prompt asked for while the ad covered home shows now; two stars and Feedback open
        // the feedback form (no mail app here).
        assertTrue(driver.runUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.connect_top_layout) instanceof RateDialog, 3000));
        Fragment rate = home.getSupportFragmentManager().findFragmentById(R.id.connect_top_layout);
        rate.getView().findViewById(R.id.iv_star2).performClick();
        driver.run(800);
        rate.getView().findViewById(R.id.tv_feedback_btn).performClick();
        driver.serve();
        assertTrue(driver.top() instanceof ACFeedbackActivity);
        driver.top().finish();
        driver.serve();
        assertTrue(driver.runUntil(() -> shows(R.id.connect_success_flag), 3000));
        assertTrue(shows(R.id.connect_tick_iv));
        assertFalse(shows(R.id.connect_go_icon));
        // The timer shows the connected time once a second.
        TextView time = home.findViewById(R.id.connect_time_tv);
        assertTrue(time.getText().toString(), driver.runUntil(() -> time.getText().toString().matches("00:00:0[1-9]"), 20000));

        // Tapping while connected asks first; Disconnect ends the tunnel and home goes idle.
        home.findViewById(R.id.connect_btn_layout).performClick();
        VpnDisconnectAdActivity ask = driver.waitFor(VpnDisconnectAdActivity.class, 1000);
        assertNotNull(ask);
        ask.findViewById(R.id.disconnect_button).performClick();
        assertTrue("idle", driver.runUntil(() -> !agent.isConnected() && shows(R.id.connect_go_icon), 10000));
        assertFalse(shows(R.id.connect_success_flag));
    }

    @Test
    public void homeConnectsAtStartOnceAgreedUnlessSwitchedOff() {
        PrefsManager prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setPolicyAgreed(true);
        prefs.setAutoConnect(false);
        openHome();
        assertFalse(driver.runUntil(VpnAgent.getInstance(home)::isConnected, 10000));
        assertTrue(shows(R.id.connect_go_icon));

        // "Connect when the app starts" on: the next start connects by itself.
        prefs.setAutoConnect(true);
        home.finish();
        openHome();
        assertTrue("connected", driver.runUntil(VpnAgent.getInstance(home)::isConnected, 30000));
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
            if (server.isVipServer && "vip".equals(server.serverType.type)) vip = server;
        }
        VpnAgent.getInstance(home).setAutoSelect(false);
        AppState.setCurrentServer(vip);
        home.findViewById(R.id.connect_btn_layout).performClick();
        // The connect-fail ad shows first when one is loaded; the user closes it.
        assertTrue(driver.runUntil(() -> {
            Dialog shown = AppDriver.shownDialog();
            if (shown instanceof EmergencyDialog) return true;
            if (shown != null && !(shown instanceof ConnectingDialog)) shown.dismiss();
            if (driver.top() != home) driver.top().finish();
            return false;
        }, 30000));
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
