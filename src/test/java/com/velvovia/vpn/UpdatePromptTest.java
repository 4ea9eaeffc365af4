/*
 * Tests the update prompt by writing an app_update_config JSON into files/remote_config before the
 * code reads it. One test drives a full launch through AppDriver and taps the dialog's update
 * button; the other calls UpdateChecker.checkUpdate directly several times to check the version
 * and interval rules. freshProcess runs before each test.
 */
package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;

import app.update.UpdateChecker;

import com.velvovia.vpn.activity.ConnectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import free.vpnunblock.proxy.pro.R;

/** Home start reads app_update_config and prompts when a newer version is out. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdatePromptTest {
    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }


    /**
     * FileWriter truncates the file, so each call replaces the earlier config of the same name;
     * promptRules relies on this when it rewrites the config between checks.
     */
    static void remoteConfig(String name, String json) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "remote_config");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, name))) {
            writer.write(json);
        }
    }

    /**
     * Only version_code and interval_hours vary; the fixed title is the text asserted on the
     * dialog.
     */
    private static String config(int versionCode, int intervalHours) {
        return "{\"enable\":true,\"version_code\":" + versionCode + ",\"version_name\":\"2.0\",\"title\":\"Update to 2.0\","
                + "\"description\":\"Faster servers\",\"shows_daily\":1,\"interval_hours\":" + intervalHours
                + ",\"gp_url\":\"https://play.example/app\"}";
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws IOException {
        remoteConfig("app_update_config", config(2, 24));
        AppDriver driver = new AppDriver();
        driver.launch();
        assertNotNull(driver.waitFor(ConnectActivity.class, 10000));
        // The dialog may appear on a later looper pass than the one that shows home, so the test
        // waits up to 1 s for it.
        driver.runUntil(() -> AppDriver.shownDialog() != null, 1000);
        Dialog dialog = AppDriver.shownDialog();
        assertNotNull(dialog);
        assertEquals("Update to 2.0", ((TextView) dialog.findViewById(R.id.update_title)).getText().toString());
        // Update opens the store; here no store app exists, so the configured page is opened.
        dialog.findViewById(R.id.update_btn).performClick();
        driver.run(100);
        // Tapping update also dismisses the dialog.
        assertNull(AppDriver.shownDialog());
    }

    @Test
    public void promptRules() throws IOException {
        // Home is built directly with Robolectric here, without AppDriver's launch, so only the
        // explicit checkUpdate calls below raise the prompt.
        ConnectActivity home = org.robolectric.Robolectric.buildActivity(ConnectActivity.class).setup().get();
        UpdateChecker checker = UpdateChecker.getInstance(home);
        remoteConfig("app_update_config", config(1, 24));
        // With version_code 1 no dialog appears.
        checker.checkUpdate(home);
        assertNull("same version", AppDriver.shownDialog());
        // 800 hours, past what an int of milliseconds holds
        remoteConfig("app_update_config", config(2, 800));
        checker.checkUpdate(home);
        Dialog first = AppDriver.shownDialog();
        assertNotNull(first);
        first.dismiss();
        // This call comes right after the first prompt, well inside the 800-hour interval, so
        // nothing is shown.
        checker.checkUpdate(home);
        assertNull("within interval_hours", AppDriver.shownDialog());
    }
}
