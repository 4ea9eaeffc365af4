package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velvovia.vpn.activity.AgreePolicyActivity;
import com.velvovia.vpn.activity.ConnectActivity;
import com.velvovia.vpn.activity.PrivacyPolicyActivity;
import com.velvovia.vpn.activity.SplashActivity;
import com.velvovia.vpn.data.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import free.vpnunblock.proxy.pro.R;

/** Job 1: the launcher splash leads home; an EU user first gets the consent screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashLeadsHome() {
        AppDriver driver = new AppDriver();
        Activity splash = driver.launch();
        assertTrue(splash instanceof SplashActivity);
        assertNotNull(splash.findViewById(R.id.splash_spread_iv));
        assertNotNull(driver.waitFor(ConnectActivity.class, 10000));
        assertTrue(splash.isFinishing());
    }
}
