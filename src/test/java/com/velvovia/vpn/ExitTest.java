/*
 * Checks how the app leaves and comes back: back on home, the home-key broadcast, home-key
 * listeners, the banner shown after a home-key return, and the crash handler. Each test starts
 * from AppDriver.freshProcess. Screen flows go through the home helper, which launches the app,
 * waits for ConnectActivity and runs a little longer. The listener and crash checks call
 * HomeReceiver and CrashHandler directly. Home-key presses are sent as ACTION_CLOSE_SYSTEM_DIALOGS
 * broadcasts carrying a reason extra.
 */
package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.storage.VpnCache;

import com.velvovia.vpn.activity.ConnectActivity;
import com.velvovia.vpn.activity.FullNativeAdActivity;
import com.velvovia.vpn.activity.ServerActivity;
import com.velvovia.vpn.app.CrashHandler;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.receiver.HomeReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Leaving home by back or the home key, and coming back; an uncaught exception ends the app. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExitTest {
    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    /**
     * Fails the test if home does not come up within 10000 ms, then gives home 500 ms more of
     * driver time before the caller acts on it.
     */
    private static ConnectActivity home(AppDriver driver) {
        driver.launch();
        ConnectActivity home = driver.waitFor(ConnectActivity.class, 10000);
        assertNotNull(home);
        driver.run(500);
        return home;
    }

    @Test
    public void backOnHomeShowsExitAdThenLeaves() {
        AppDriver driver = new AppDriver();
        ConnectActivity home = home(driver);
        // Back does not close home straight away: the exit ad comes first, and home must not be
        // finishing while the ad is shown.
        home.onBackPressed();
        driver.serve();
        // The exit ad opens full screen; once it is closed home shows the leaving message.
        assertTrue(driver.top() instanceof FullNativeAdActivity);
        assertFalse(home.isFinishing());
        driver.top().finish();
        driver.serve();
        // The leaving message must be among the texts on screen, and home then has up to 2000 ms
        // to finish.
        assertTrue(driver.screenTexts().contains(home.getString(free.vpnunblock.proxy.pro.R.string.exit_leaving)));
        assertTrue(driver.runUntil(home::isFinishing, 2000));
        // The exit is recorded, so no connected ad shows on the way out.
        assertTrue(AppState.isExited());
    }

    @Test
    public void homeKeyFinishesAllScreens() {
        AppDriver driver = new AppDriver();
        ConnectActivity home = home(driver);
        // Both broadcasts reuse one Intent, with putExtra replacing the reason. A recentapps
        // reason must leave home running; only the homekey reason finishes it.
        Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        close.putExtra("reason", "recentapps");
        RuntimeEnvironment.getApplication().sendBroadcast(close);
        driver.run(100);
        assertFalse(home.isFinishing());
        close.putExtra("reason", "homekey");
        RuntimeEnvironment.getApplication().sendBroadcast(close);
        driver.run(100);
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeKeyListenerMayLeaveWhileTold() {
        List<String> told = new ArrayList<>();
        // Two listeners are added in order, and the second removes itself from inside its own
        // callback.
        HomeReceiver.addListener(RuntimeEnvironment.getApplication(), () -> told.add("stays"));
        HomeReceiver.addListener(RuntimeEnvironment.getApplication(), new HomeReceiver.HomeKeyListener() {
            @Override
            public void onHomeKeyPressed() {
                told.add("leaves");
                HomeReceiver.removeListener(RuntimeEnvironment.getApplication(), this);
            }
        });
        Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        RuntimeEnvironment.getApplication().sendBroadcast(close);
        // idle() delivers the queued broadcast on the main looper before the next one is sent.
        shadowOf(Looper.getMainLooper()).idle();
        RuntimeEnvironment.getApplication().sendBroadcast(close);
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast tells both listeners in the order they were added; the second tells
        // only the one that stayed. Removing a listener during notification must therefore neither
        // skip the others nor keep the removed one.
        assertEquals(Arrays.asList("stays", "leaves", "stays"), told);
    }

    /**
     * Replaces the cached server list with one server so the list screen has content, then opens
     * the list from home's location text. Returns whether the banner text was on screen after 500
     * ms. The list is closed and served so that home is back on top for the next call.
     */
    private static boolean serverListShowsBanner(AppDriver driver, ConnectActivity home) {
        VpnCache.validServers = new ArrayList<>(Collections.singletonList(new VpnServer("us")));
        home.findViewById(free.vpnunblock.proxy.pro.R.id.location_tv).performClick();
        ServerActivity list = driver.waitFor(ServerActivity.class, 2000);
        driver.run(500);
        boolean shown = driver.screenTexts().contains("Ad \u00b7 placeholder banner");
        list.finish();
        driver.serve();
        return shown;
    }

    @Test
    public void launcherAfterHomeKeyUsesTheReturnBanner() throws Exception {
        // A non-VIP user; only the return_app banner id is valid, so the server list shows a banner on a return alone.
        VpnCache.saveUser(RuntimeEnvironment.getApplication(), new VpnUser(), false);
        VpnCache.currentUser = null;
        // The banner ids are read from a JSON file under the app's files directory. It is written
        // here, before any screen opens, with one id per placement key.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "remote_config");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "banner_id"))) {
            writer.write("{\"launch\": \"\", \"return_app\": \"ca-app-pub-3940256099942544/6300978111\"}");
        }
        AppDriver driver = new AppDriver();
        // The first open from the launcher must show no banner in the server list.
        assertFalse(serverListShowsBanner(driver, home(driver)));
        // After the home-key broadcast, launching again and opening the list must show the banner.
        Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        RuntimeEnvironment.getApplication().sendBroadcast(close);
        driver.run(100);
        assertTrue(serverListShowsBanner(driver, home(driver)));
    }

    @Test
    public void crashShowsToastAndEndsProcess() throws InterruptedException {
        // uncaughtException is called directly on the test thread rather than by throwing, so
        // Robolectric's shadows record both the toast and the kill.
        new CrashHandler(RuntimeEnvironment.getApplication())
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals("The program encountered an error and exited", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // A crash on a worker thread (no Looper for the toast) still ends the process.
        ShadowProcess.clearKilledProcesses();
        // clearKilledProcesses has reset the record, so the final assertion can pass only from the
        // worker's call, and join waits for that call to end first.
        Thread worker = new Thread(() -> new CrashHandler(RuntimeEnvironment.getApplication())
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
        worker.start();
        worker.join();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
