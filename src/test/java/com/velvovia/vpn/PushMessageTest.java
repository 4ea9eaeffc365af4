/*
 * Posts Firebase messages to FCMService under Robolectric and follows the notification that
 * results. push builds the message intent, with show_notify as text plus a deep link, and runs the
 * service once. It returns the notification posted under id 0, or null if there is none. The tests
 * then start that notification's saved content intent through AppDriver, as a tap would.
 */
package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.stat.executor.Priority;

import com.velvovia.vpn.activity.ConnectActivity;
import com.velvovia.vpn.activity.ServerActivity;
import com.velvovia.vpn.service.FCMService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/** A push message posts a notification whose deep link opens home's /servers or /main route. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = co.mellevel.lib.VpnTestSupport.SystemVpn.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushMessageTest {
    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    private static Notification push(boolean showNotify, String deepLink) {
        Context app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        message.putExtra("show_notify", String.valueOf(showNotify));
        message.putExtra("deep_link", deepLink);
        message.putExtra("gcm.notification.title", "Servers updated");
        message.putExtra("gcm.notification.body", "New fast servers are ready");
        // create then startCommand, with flags 0 and start id 1, runs the service once on this
        // intent.
        Robolectric.buildService(FCMService.class, message).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only id 0 is read, so a notification posted under any other id would count as none.
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void notificationDeepLinkOpensServers() {
        Notification notification = push(true, "vpnpro://app/servers?action=refresh");
        assertNotNull(notification);
        assertEquals("Servers updated", shadowOf(notification).getContentTitle().toString());
        assertEquals("New fast servers are ready", shadowOf(notification).getContentText().toString());

        // The user taps it: the system starts what its intent resolves to.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        AppDriver driver = new AppDriver();
        driver.startIntent(tapped);
        assertNotNull(driver.waitFor(ServerActivity.class, 2000));
        // The action query parameter of the deep link reaches the opened screen as the action
        // extra.
        assertEquals("refresh", driver.top().getIntent().getStringExtra("action"));
    }

    @Test
    public void coldDeepLinkConnectsHome() throws Exception {
        // The API server is stopped in finally, together with a disconnect, so a failed assertion
        // leaves neither the tunnel nor the server running.
        local.api.ApiServer api = co.mellevel.lib.VpnTestSupport.startApi();
        try {
            // Servers are known from an earlier session; the app is not running when the user taps.
            new NetworkState(RuntimeEnvironment.getApplication(), Priority.HIGH).run();
            Intent tapped = shadowOf(push(true, "vpnpro://app/main?action=connect").contentIntent).getSavedIntent();
            AppDriver driver = new AppDriver();
            driver.startIntent(tapped);
            ConnectActivity home = driver.waitFor(ConnectActivity.class, 2000);
            assertNotNull(home);
            // The check succeeds on the first pass that finds the agent connected, within 30000
            // ms.
            assertTrue("connected", driver.runUntil(() -> {
                // the "connected" ad comes up full screen: the user closes it
                if (driver.top() != home && AppDriver.shownDialog() == null) driver.top().finish();
                return VpnAgent.getInstance(home).isConnected();
            }, 30000));
        } finally {
            VpnAgent.getInstance(RuntimeEnvironment.getApplication()).disconnect();
            api.stop();
        }
    }

    @Test
    public void onlyShowNotifyMessagesPost() {
        // With show_notify false, nothing is posted under id 0.
        assertNull(push(false, "vpnpro://app/main"));
    }
}
