package com.velvovia.vpn.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.ui.vpn.VpnAppsAdapter;

import co.mellevel.lib.storage.VpnPrefs;

import free.vpnunblock.proxy.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** More > apps: the installed apps are listed; a switch turned off is the bypass set the tunnel reads. */
@RunWith(RobolectricTestRunner.class)
public class VpnAppsActivityTest {

    @Test
    public void switchOffPutsTheAppInTheBypassSet() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Main";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        mail.nonLocalizedLabel = "Mail";
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, mail);

        VpnAppsActivity activity = Robolectric.buildActivity(VpnAppsActivity.class, new Intent(app, VpnAppsActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.apps_rv);
        assertTrue(Screens.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null));
        VpnAppsAdapter.AppViewHolder row = (VpnAppsAdapter.AppViewHolder) list.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        assertTrue(row.nameView.getText().toString().equals("Mail"));
        assertTrue(row.switchView.isChecked());

        row.switchView.performClick();
        assertTrue(VpnPrefs.getBypassVpnPackages(app).contains("com.example.mail"));
        row.switchView.performClick();
        assertFalse(VpnPrefs.getBypassVpnPackages(app).contains("com.example.mail"));
    }
}
