package co.mellevel.lib.stat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void probe() throws Exception {
        run();
    }

    @Test
    public void probe2() throws Exception {
        run();
    }

    private void run() throws Exception {
        Field f = StatAgent.class.getDeclaredField("sessionEndTime");
        f.setAccessible(true);
        f.set(null, -1L);
        System.out.println("PROBE app=" + app.getClass() + " stamp=" + f.get(null));
        Robolectric.buildActivity(Activity.class).setup();
        for (int i = 0; i < 150; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            if ((long) f.get(null) != -1) break;
        }
        System.out.println("PROBE after=" + f.get(null));
        assertEquals(1, 1);
    }
}
