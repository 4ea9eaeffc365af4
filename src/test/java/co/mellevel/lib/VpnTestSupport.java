package co.mellevel.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import local.api.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the API replacement for a test and plays the system's part for ACVpnService. */
public class VpnTestSupport {
    public static ApiServer startApi() throws Exception {
        return new ApiServer(8089, "stubs/local/api/api_data.json");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (15 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, condition.getAsBoolean());
    }

    /** Builds the service the app started, as the system would, and delivers its start intent. */
    public static ACVpnService startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertTrue("a service was started", intent != null);
        return Robolectric.buildService(ACVpnService.class, intent).create().startCommand(0, 1).get();
    }
}
