/*
 * Robolectric tests of AppHelper's store and feedback launches and of FileUtils.readString on an
 * absent file. installHandler registers a fake activity for one action and data scheme in the
 * shadow package manager, so each test decides which intents resolve. nextStarted takes the next
 * started activity and asserts that it carries FLAG_ACTIVITY_NEW_TASK, which a start from the
 * application context needs.
 */
package app.util;

import static co.mellevel.lib.VpnTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Store and feedback links opened from a context that is not an activity, and file reads. */
@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    private static void installHandler(String action, String scheme) {
        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Main");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(handler, filter);
    }

    private static Intent nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // The masked value is nonzero only when the flag is set.
        assertNotEquals("a new task", 0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Test
    public void marketWithoutStoreAppOpensTheWebPage() {
        // With checkActivities on, starting an intent that nothing resolves throws. Only an http
        // handler is installed, so the market link must take the web URL.
        shadowOf(app()).checkActivities(true);
        installHandler(Intent.ACTION_VIEW, "http");
        AppHelper.openMarket(app(), "org.example.app");
        assertEquals("http://play.google.com/store/apps/details?id=org.example.app", nextStarted().getDataString());
    }

    @Test
    public void feedbackFromServiceContext() {
        // With no mailto handler, feedback opens the app's own ACFeedbackActivity. Once a SENDTO
        // mailto handler exists, a chooser is started instead.
        AppHelper.sendFeedback(app(), "push");
        assertEquals(ACFeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());

        installHandler(Intent.ACTION_SENDTO, "mailto");
        AppHelper.sendFeedback(app(), "push");
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
    }

    @Test
    public void missingFileFailsToRead() {
        // Reading a path that does not exist must throw IOException rather than return an empty or
        // null string.
        assertThrows(IOException.class, () -> FileUtils.readString(new File(app().getFilesDir(), "none.json").getPath(), "UTF-8"));
    }
}
