package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.BillingClient;
import com.velvovia.vpn.activity.ConnectActivity;
import com.velvovia.vpn.activity.VipActivity;
import com.velvovia.vpn.activity.VipWelcomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import free.vpnunblock.proxy.pro.R;

/** A verified order while the VIP screen is open: home and the VIP screen both hear it, one welcome shows. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VipWelcomeTest {
    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
        BillingClient.reset();
        VpnCache.saveUser(RuntimeEnvironment.getApplication(), new VpnUser(), false);
        VpnCache.currentUser = null;
    }

    @Test
    public void oneVerifiedOrderOpensOneWelcome() {
        AppDriver driver = new AppDriver();
        List<Activity> welcomes = new ArrayList<>();
        driver.onScreen = a -> {
            if (a instanceof VipWelcomeActivity && !welcomes.contains(a)) welcomes.add(a);
        };
        driver.launch();
        driver.waitFor(ConnectActivity.class, 10000).findViewById(R.id.connect_vip_iv).performClick();
        VipActivity vip = driver.waitFor(VipActivity.class, 2000);
        // a buy click makes the VIP screen listen for the order as home does (the billing stand-in answers unpaid)
        vip.findViewById(R.id.vip_content_yearly_layout).performClick();
        driver.run(500);

        // what the purchase verification broadcasts once the server accepts the order
        VipOrderVerifiedReceiver.sendResult(RuntimeEnvironment.getApplication(), "success");
        driver.run(500);
        assertEquals(1, welcomes.size());
        welcomes.get(0).findViewById(R.id.vip_welcome_iv).performClick();
        driver.serve();
        assertSame(vip, driver.top());
        // home refreshes the servers for the new VIP; later tests start without that task
        assertTrue(driver.runUntil(() -> !NetworkState.isRunning(), 10000));
        VpnAgent.getInstance(vip).setServerType(ServerType.FREE);
    }
}
