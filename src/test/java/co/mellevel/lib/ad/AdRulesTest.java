/*
 * Drives the ad library under Robolectric: each test loads a config into AdRegistry, triggers
 * loads with AdKindsTest's loadGroup and idle helpers, and checks which ad a placement yields
 * through pick, AdShow or the ad's own state. useConfig writes the JSON where the remote copy is
 * read and then calls AdGroupLoader.initialize, so it must run before any AdRegistry lookup that
 * should see the new ads. Load results are checked only after idle or loadGroup has let the main
 * looper run.
 */
package co.mellevel.lib.ad;

import static co.mellevel.lib.ad.AdKindsTest.idle;
import static co.mellevel.lib.ad.AdKindsTest.loadGroup;
import static co.mellevel.lib.ad.AdKindsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdCallback;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.util.AdPreferences;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The library's rules: placement order and carousel turns, late ads, fallbacks, load and show limits. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // Built, created, started and resumed, so the ads get a live activity as context; a new
        // one is made for each test.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Puts an ad config in place of the bundled one (the remote copy wins) and rebuilds the registry. */
    private void useConfig(String json) throws Exception {
        // Same folder and file name the loader reads the downloaded config from; mkdirs is needed
        // on a fresh files dir, where the folder does not exist yet.
        File dir = new File(activity.getFilesDir(), "remote_config");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "ad_config"))) {
            writer.write(json);
        }
        // Initialization reads the file at this point, so AdRegistry.ads reflects this JSON
        // afterwards.
        AdGroupLoader.initialize(activity);
    }

    @Test
    public void placementOrderAndCarouselTurns() {
        // No file is written here, so the registry comes from the bundled config, which holds both
        // ids looked up below.
        AdGroupLoader.initialize(activity);
        AdBase admob = AdRegistry.ads.get("admob_native_2");
        AdBase fb = AdRegistry.ads.get("fb_native_1");
        // only the second entry loaded: it is picked
        fb.load();
        // Gives the load's callback 100 ms of looper time to mark fb ready.
        idle(100);
        assertSame(fb, pick(activity, "home_page"));
        // both loaded: the config's order decides, then the carousel entries take turns
        loadGroup(activity, "home_page_load");
        // Three picks in a row show the turns: admob, fb, admob, starting with the first entry of
        // the config.
        assertSame(admob, pick(activity, "home_page"));
        assertSame(fb, pick(activity, "home_page"));
        assertSame(admob, pick(activity, "home_page"));
    }

    @Test
    public void lateAdReachesTheWaitingScreenUntilItsWaitEnds() throws Exception {
        useConfig("{\"ads\": {\"x\": {\"type\": \"native_admob\", \"unit_id\": \"ca-app-pub-1/1\"}},"
                + " \"placements\": {\"p\": {\"ads\": [{\"id\": \"x\"}], \"delay_seconds\": 2}}}");
        // The cast holds because the config gives x the native_admob type.
        AdmobNativeAd x = (AdmobNativeAd) AdRegistry.ads.get("x");
        List<AdBase> heard = new ArrayList<>();
        AdCallback screen = new AdCallback() {
            @Override
            public void onAdLoaded(AdBase ad) {
                heard.add(ad);
            }
        };
        // Nothing is loaded yet, so there is no ad to take; building the show still registers the
        // listener as a screen waiting for one.
        assertNull(new AdShow.Builder(activity).setPlacements("p").setListener(screen).build().getAd());
        x.load();
        idle(100);
        assertEquals(1, heard.size());
        assertSame(x, heard.get(0));

        // past the placement's delay_seconds a late ad is no longer reported
        x.destroyAd();
        // With x destroyed it is not ready, so this second show also starts without an ad.
        assertNull(new AdShow.Builder(activity).setPlacements("p").setListener(screen).build().getAd());
        // 3 s is past the 2 s delay_seconds of p, so this screen's wait has ended before x loads.
        idle(3_000);
        x.load();
        idle(100);
        // The ad itself still loads; only the report to the screen is gone, so the count stays at
        // the one from the first wait.
        assertTrue(x.isAdReady());
        assertEquals(1, heard.size());
    }

    @Test
    public void failedLoadFallsBack() throws Exception {
        // bad's unit id makes its load fail; connect_fail names the group spare as its fallback,
        // whose only slot loads good.
        useConfig("{\"ads\": {\"bad\": {\"type\": \"native_admob\", \"unit_id\": \"not-a-unit\"},"
                + " \"good\": {\"type\": \"native_fb\", \"unit_id\": \"1_2\"}},"
                + " \"placements\": {\"connect_fail\": {\"ads\": [{\"id\": \"bad\"}], \"fallback\": [\"spare\"]},"
                + " \"spare_slot\": {\"ads\": [{\"id\": \"good\"}]}},"
                + " \"groups\": {\"fail\": {\"slots\": [{\"key\": \"connect_fail\", \"stages\": [[\"bad\"]]}]},"
                + " \"spare\": {\"slots\": [{\"key\": \"spare_slot\", \"stages\": [[\"good\"]]}]}}}");
        boolean[] failed = {false};
        AdShow show = new AdShow.Builder(activity).setPlacements("connect_fail").setScene("test").setListener(new AdCallback() {
            @Override
            public void onFailed() {
                failed[0] = true;
            }
        }).build();
        // No ad has loaded yet, so findAd gives null before the group runs.
        assertNull(show.findAd(false));
        // Loading group fail tries bad, which fails and reports onFailed; the fallback then loads
        // the spare group.
        loadGroup(activity, "fail");
        assertTrue(failed[0]);
        // bad is left unavailable, while good, loaded through the fallback, is available.
        assertFalse(AdRegistry.ads.get("bad").isAvailable());
        assertTrue(AdRegistry.ads.get("good").isAvailable());
    }

    @Test
    public void noFillLocksAudienceNetworkLoads() throws Exception {
        // The no-fill unit id makes the Audience Network ad report no fill.
        useConfig("{\"ads\": {\"fb\": {\"type\": \"native_fb\", \"unit_id\": \"no-fill\"}},"
                + " \"placements\": {\"home_page\": {\"ads\": [{\"id\": \"fb\"}]}},"
                + " \"groups\": {\"g\": {\"slots\": [{\"key\": \"home_page\", \"stages\": [[\"fb\"]]}]}}}");
        AdBase fb = AdRegistry.ads.get("fb");
        assertFalse(fb.isLoadBlocked());
        loadGroup(activity, "g");
        // lock_secs_no_fill in ad_load_error_limits: the group skips the ad until the lock ends
        assertTrue(fb.isLoadBlocked());
        // Moves the stored lock stamp 601 000 ms (just over ten minutes) back, which is enough for
        // isLoadBlocked to read the lock as over.
        AdPreferences.getPrefs(activity).edit().putLong("no-fill/1001", System.currentTimeMillis() - 601_000).apply();
        assertFalse(fb.isLoadBlocked());
    }
}
