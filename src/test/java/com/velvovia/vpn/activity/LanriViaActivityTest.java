/*
 * Opens the house ad page the way the More entry does: LanriViaManager.getAdInfo("").open records
 * a started intent on the application, and the test feeds that intent to buildActivity. After the
 * ad button is tapped, it checks that the next started intent views the store page and that
 * house_ad_stat.json marks the package as both shown and clicked.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.lanrivia.LanriViaManager;
import app.util.FileUtils;

import com.velvovia.vpn.app.AppContext;

import free.vpnunblock.proxy.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The house ad page, started by LanriViaInfo.open as the More entry does, from house_ad_config.json. */
@RunWith(RobolectricTestRunner.class)
public class LanriViaActivityTest {

    @Test
    public void showsTheHouseAdAndAClickOpensTheMarketAndIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LanriViaManager.getAdInfo("").open("more_page");
        // open does not build the page here; its intent is taken from the application's
        // started-activity queue.
        Intent intent = shadowOf(app).getNextStartedActivity();
        LanriViaActivity activity = Robolectric.buildActivity(LanriViaActivity.class, intent).setup().get();

        assertEquals("Secure Browser", ((TextView) activity.findViewById(R.id.tv_ad_title)).getText().toString());
        activity.findViewById(R.id.ad_button).performClick();

        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.securebrowser", market.getDataString());
        // The stats file is read as UTF-8 from the app file path for house_ad_stat.json.
        String stat = FileUtils.readString(AppContext.getFilePath("house_ad_stat.json"), "UTF-8");
        assertTrue(stat, stat.contains("\"click\":{\"com.example.securebrowser\":true}"));
        assertTrue(stat, stat.contains("\"shown\":{\"com.example.securebrowser\":true}"));
    }
}
