/*
 * Registers a launcher app named "Mail" with Robolectric's package manager and opens the app list.
 * It toggles that app's switch and reads the bypass set in VpnPrefs after each click. It then
 * connects through VpnTestSupport's local API and the SystemVpn shadow that @Config installs. That
 * shadow records in lastDisallowed the packages the tunnel was built to exclude, which is what the
 * final assertion compares.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.ui.vpn.VpnAppsAdapter;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.storage.VpnPrefs;

import free.vpnunblock.proxy.pro.R;

import java.util.Collections;

import local.api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** More > apps: the installed apps are listed; an app switched off is left out of the tunnel on connect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTestSupport.SystemVpn.class)
public class VpnAppsActivityTest {

    @Test
    public void switchedOffAppBypassesTheTunnel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app is both installed through installPackage and matched to the launcher intent
        // through addResolveInfoForIntent, and both share one ApplicationInfo.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Main";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        // nonLocalizedLabel is the text the row's name view is expected to show.
        mail.nonLocalizedLabel = "Mail";
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.mail";
        installed.applicationInfo = mail.activityInfo.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(installed);
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, mail);

        VpnAppsActivity activity = Robolectric.buildActivity(VpnAppsActivity.class, new Intent(app, VpnAppsActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.apps_rv);
        // The list is filled in the background, so waitFor polls until row 0 has been bound to a
        // view holder.
        assertTrue(Screens.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null));
        VpnAppsAdapter.AppViewHolder row = (VpnAppsAdapter.AppViewHolder) list.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        assertTrue(row.nameView.getText().toString().equals("Mail"));
        // The switch starts checked, and checked means the app goes through the tunnel.
        assertTrue(row.switchView.isChecked());

        // Three clicks give off (the package is added to the bypass set), on (it is removed), then
        // off again. The connect below therefore runs with mail excluded.
        row.switchView.performClick();
        assertTrue(VpnPrefs.getBypassVpnPackages(app).contains("com.example.mail"));
        row.switchView.performClick();
        assertFalse(VpnPrefs.getBypassVpnPackages(app).contains("com.example.mail"));
        row.switchView.performClick();

        // The API server is stopped in the finally block even when the connect or the assertion
        // fails.
        ApiServer api = VpnTestSupport.startApi();
        VpnAgent agent = VpnAgent.getInstance(app);
        agent.setServerType(ServerType.FREE);
        try {
            // run() is called directly, so the network-state task completes on this thread before
            // connecting.
            new NetworkState(app, Priority.HIGH).run();
            // With a null prepare result, VpnService.prepare reports that permission is already
            // granted, so the connect proceeds without a consent screen.
            ShadowVpnService.setPrepareResult(null);
            Screens.connect(agent);
            // singletonList equality requires mail to be the only disallowed package, in a list of
            // exactly one.
            assertEquals(Collections.singletonList("com.example.mail"), VpnTestSupport.SystemVpn.lastDisallowed);
        } finally {
            // The agent, service and API are torn down here so later tests do not start with a
            // live connection.
            agent.disconnect();
            VpnTestSupport.destroyService();
            api.stop();
        }
    }
}
