package co.mellevel.lib.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.velvovia.vpn.activity.BaseActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Instrumenting StatAgent gives this class its own sandbox (Flurry and StatAgent start
 * as in a fresh process) and puts StatAgent's clock on Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "co.mellevel.lib.stat.StatAgent")
public class StatAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<StatCacheEntity> cachedAfter(int seconds, int expected) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        List<StatCacheEntity> cached = null;
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            cached = StatRoomDatabase.getInstance(app).statCacheDao().getBatch(500);
            if (cached.size() == expected) {
                break;
            }
            Thread.sleep(50);
        }
        return cached;
    }

    /** The Firebase stand-in logs each event it is given. */
    private static boolean sent(String eventId) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("event " + eventId + " "));
    }

    @Test
    public void eventKeptWithoutSessionIsSentWhenSessionStarts() throws Exception {
        List<String> heard = new ArrayList<>();
        StatAgent.setListener((context, eventId) -> heard.add(eventId));

        // The app has started analytics (AppContext) but no screen yet: no session. (Robolectric's
        // clock starts near 0, where StatAgent's "no session yet" stamp of -1 would still count.)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        StatAgent.onEventWithParam(app, "server_vip_show", "tab");
        List<StatCacheEntity> cached = cachedAfter(5, 1);
        assertEquals(1, cached.size());
        assertEquals("server_vip_show", cached.get(0).eventId);
        assertEquals("{\"params\":\"tab\"}", cached.get(0).eventValue);
        assertFalse(sent("server_vip_show"));

        // A screen starts Flurry's session, which sends and removes what was kept.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(cachedAfter(0, 0).isEmpty());
        assertTrue(sent("server_vip_show"));

        // In the foreground the session has no time limit: a later event goes out at once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        StatAgent.onEvent(app, "update_show");
        assertTrue(sent("update_show"));
        assertEquals(2, heard.size());

        // Home hands over to a screen that keeps no session (an ad, the feedback form) for 12 s: an
        // event then is kept. The app stays in front, so Flurry starts no session; the return to
        // home starts it and sends what was kept.
        ActivityController<BaseActivity> home = Robolectric.buildActivity(BaseActivity.class).setup().pause();
        ActivityController<Activity> ad = Robolectric.buildActivity(Activity.class).setup();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(12));
        StatAgent.onEvent(app, "rate_show");
        assertEquals(1, cachedAfter(5, 1).size());
        ad.pause();
        home.resume();
        assertTrue(cachedAfter(0, 0).isEmpty());
        assertTrue(sent("rate_show"));
    }
}
