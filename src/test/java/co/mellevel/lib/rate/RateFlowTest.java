/*
 * Runs RateManager and RateDialog under Robolectric: show attaches a dialog as a fragment in a
 * fresh activity with a callback that records dismiss and feedback into events, and the tests
 * click stars and buttons, then read the started intents, drawables and RatePrefs counters. The
 * scene tests write a modified rating_config2.json where the downloaded copy is read, then call
 * getRateScene. showsAfter sets rate_try_show_times and asks for conn_succ, so a null scene means
 * the dialog would not show. Delays posted by the dialog run only when a test advances the main
 * looper with idle.
 */
package co.mellevel.lib.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;
import co.mellevel.lib.rate.model.RateConfig;
import co.mellevel.lib.rate.util.RatePrefs;
import co.mellevel.lib.stat.util.AssetUtils;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** RateManager picks the conn_succ scene from the bundled rating_config2.json; stars lead on. */
@RunWith(RobolectricTestRunner.class)
public class RateFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback calls in the order they came; lowStarAsksForFeedback compares the whole list.
     */
    private final List<String> events = new ArrayList<>();

    /** Shows the dialog as ConnectActivity does: a fragment in the screen, with a callback. */
    private RateDialog showConnSucc() {
        return show(RateManager.getRateScene(app, "conn_succ"));
    }

    /** Template 1 waits for its rate button after a star. */
    private RateDialog showTemplate1() {
        RateConfig config = new RateConfig();
        // Template 1 with the feedback page on, so the rate button decides what a star leads to.
        config.setTemplate(1);
        config.setNeedFeedbackPage(true);
        RateDialog dialog = new RateDialog();
        dialog.applyConfig(config);
        return show(dialog);
    }

    private RateDialog show(RateDialog dialog) {
        assertNotNull(dialog);
        dialog.setCallback(new RateCallback() {
            @Override
            public void onDismiss() {
                events.add("dismiss");
            }

            @Override
            public void onFeedbackRequested() {
                events.add("feedback");
            }
        });
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the dialog at once, so getView is ready when show returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialog).commitNow();
        idle(1000);
        // Drops anything started while showing, so the tests see only the activities their clicks
        // start.
        shadowOf(app).clearNextStartedActivities();
        return dialog;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void fiveStarsOpenTheStore() {
        RateDialog dialog = showConnSucc();
        assertEquals(app.getString(R.string.rate_title), ((TextView) dialog.getView().findViewById(R.id.tv_rate_title)).getText().toString());

        dialog.getView().findViewById(R.id.iv_star5).performClick();
        // The chosen score is stored at once, before the delayed step.
        assertEquals(5, RatePrefs.getInt(app, "click_star_num"));
        // After 900 ms the dialog has started ACDataActivity for the five stars.
        idle(900);
        Intent data = shadowOf(app).getNextStartedActivity();
        assertEquals(ACDataActivity.class.getName(), data.getComponent().getClassName());
        // The intent carries back_seconds_limit 20 for the data activity.
        assertEquals(20, data.getIntExtra("back_seconds_limit", 0));

        // the system starts the data activity, which opens the store page of this app
        Robolectric.buildActivity(ACDataActivity.class, data).setup();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());

        // need_feedback_page: the hint over the store page, then the dialog goes
        idle(2100);
        // After 2.1 s more, the hint activity starts and the dismiss callback has fired.
        assertEquals(ACRateHintActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(events.contains("dismiss"));
    }

    @Test
    public void lowStarAsksForFeedback() {
        RateDialog dialog = showConnSucc();
        dialog.getView().findViewById(R.id.iv_star2).performClick();
        // the chosen stars take the drawable of the score, the others stay empty
        assertEquals(R.drawable.ic_star2_tmpl2, shadowOf(((ImageView) dialog.getView().findViewById(R.id.iv_star2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_star_normal_tmpl2, shadowOf(((ImageView) dialog.getView().findViewById(R.id.iv_star3)).getDrawable()).getCreatedFromResId());
        // 600 ms later the feedback area shows, and no store activity was started.
        idle(600);
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.layout_area_feedback).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        dialog.getView().findViewById(R.id.tv_feedback_btn).performClick();
        // Feedback is requested before the dialog is dismissed.
        assertEquals("[feedback, dismiss]", events.toString());
        assertEquals(2, RatePrefs.getInt(app, "click_star_num"));
    }

    @Test
    public void templateOneLowStarAsksForFeedbackAfterTheRateButton() {
        RateDialog dialog = showTemplate1();
        // With template 1 the star alone does nothing; the rate button then leads to feedback.
        dialog.getView().findViewById(R.id.iv_star2).performClick();
        dialog.getView().findViewById(R.id.tv_rate).performClick();
        idle(600);
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.layout_area_feedback).getVisibility());
    }

    @Test
    public void templateOneFiveStarsOpenTheStoreOnlyFromTheRateButton() {
        RateDialog dialog = showTemplate1();
        dialog.getView().findViewById(R.id.iv_star5).performClick();
        idle(900);
        // With template 1, five stars alone start nothing, even after 900 ms.
        assertNull(shadowOf(app).getNextStartedActivity());
        dialog.getView().findViewById(R.id.tv_rate).performClick();
        idle(600);
        assertEquals(ACDataActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Puts config where AssetUtils finds the downloaded rating_config2.json. */
    private void writeRemoteConfig(JSONObject config) throws Exception {
        File dir = new File(app.getFilesDir(), "remote_config");
        dir.mkdirs();
        // Same folder and file name AssetUtils reads the downloaded rating config from; each test
        // builds its write from the asset copy.
        try (FileWriter writer = new FileWriter(new File(dir, "rating_config2.json"))) {
            writer.write(config.toString());
        }
    }

    @Test
    public void sceneNamingAnUnknownConditionLeavesTheSceneBeforeIt() throws Exception {
        JSONObject config = new JSONObject(AssetUtils.readAsset("rating_config2.json"));
        // conn_succ as in the asset, since RateManager keeps a downloaded config for later tests
        config.getJSONObject("scene").put("home_back", new JSONObject().put("enable", true).put("condition", "home_back"));
        writeRemoteConfig(config);
        // The home_back scene names a condition that does not exist; conn_succ, listed before it,
        // must still be found.
        assertNotNull(RateManager.getRateScene(app, "conn_succ"));
    }

    /** Its own sandbox: RateManager's day limit stays there, on Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "co.mellevel.lib.rate.RateManager")
    public void startDayWaitsForTheDayAfterAShow() throws Exception {
        JSONObject config = new JSONObject(AssetUtils.readAsset("rating_config2.json"));
        // start_day 2 is the rule under test.
        config.getJSONObject("common").put("start_day", 2);
        writeRemoteConfig(config);
        // Moves Robolectric's clock 10 days on before the first show.
        ShadowSystemClock.advanceBy(Duration.ofDays(10));
        // The first check shows; the next one on the same day does not, and after two more days it
        // shows again.
        assertTrue(showsAfter(0));
        assertFalse(showsAfter(1));
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        assertTrue(showsAfter(1));
    }

    /** Returns whether the check after priorTries earlier checks shows the dialog. */
    private boolean showsAfter(int priorTries) {
        // Sets the stored try counter, so each check starts from that many earlier tries whatever
        // ran before.
        RatePrefs.putInt(app, "rate_try_show_times", priorTries);
        return RateManager.getRateScene(app, "conn_succ") != null;
    }

    @Test
    public void showRules() {
        // start_count 1, new_show_times 3, rate_cycle 2, show_times_after_cycle 1: tries 1-3 show, then every third
        StringBuilder cadence = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            // Index i is the number of earlier tries: 0 to 2 show, 3 and 4 do not, 5 does, 6 and 7
            // do not, 8 does.
            cadence.append(showsAfter(i) ? 'T' : 'F');
        }
        assertEquals("TTTFFTFFT", cadence.toString());

        // a low star on try 9 blocks until times_after_low_star (3) - 1 more tries have passed
        RatePrefs.putInt(app, "click_star_num", 2);
        // The low star is recorded as given on try 9.
        RatePrefs.putInt(app, "count_click_star", 9);
        assertFalse(showsAfter(9));
        assertFalse(showsAfter(10));
        // By the end of try 10 the stored star has been cleared, which lets try 11 show.
        assertEquals(0, RatePrefs.getInt(app, "click_star_num"));
        assertTrue(showsAfter(11));

        // five stars count as rated: never again
        RatePrefs.putInt(app, "click_star_num", 5);
        // Even a first try is refused after five stars.
        assertFalse(showsAfter(0));
        // Reset so the show limit below is tested on its own.
        RatePrefs.putInt(app, "click_star_num", 0);

        // max_rate_count 3 shows at most
        RatePrefs.putInt(app, "rate_show_times", 2);
        // Two shows so far is under the limit of 3; at 3 the scene is refused.
        assertTrue(showsAfter(0));
        RatePrefs.putInt(app, "rate_show_times", 3);
        assertFalse(showsAfter(0));

        // an unknown scene never shows
        assertNull(RateManager.getRateScene(app, "disconnect"));
    }
}
