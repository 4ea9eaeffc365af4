package co.mellevel.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import java.util.function.BooleanSupplier;

import local.api.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ServiceController;

/** Starts the API replacement for a test and plays the system's part for ACVpnService. */
public class VpnTestSupport {

    /**
     * The system's side of VpnService.Builder: checks a left-out app is installed, and on
     * establish records the apps the tunnel leaves out and hands back a tunnel descriptor.
     */
    @Implements(VpnService.Builder.class)
    public static class SystemVpn {
        public static final List<String> lastDisallowed = new ArrayList<>();
        private final List<String> disallowed = new ArrayList<>();
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String pkg) throws PackageManager.NameNotFoundException {
            app().getPackageManager().getApplicationInfo(pkg, 0);
            disallowed.add(pkg);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            lastDisallowed.clear();
            lastDisallowed.addAll(disallowed);
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    /** On port 8089, where the manifest's API settings point. */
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

    private static ServiceController<ACVpnService> service;

    /** Builds the service the app started, as the system would, and delivers its start intent. */
    public static ACVpnService startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertTrue("a service was started", intent != null);
        service = Robolectric.buildService(ACVpnService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /**
     * Destroys the service a test started, as the system does when it is stopped, and waits (5 s at most) for the
     * engine to end: it reports its end through the main looper, which the next test shares, so that comes now.
     */
    public static void destroyService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("openvpn-output") || t.getName().equals("charon")); i++) {
            LockSupport.parkNanos(50_000_000L);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
