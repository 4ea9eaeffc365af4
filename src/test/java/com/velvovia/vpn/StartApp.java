/*
 * Drives the app through one full session inside Robolectric with native graphics: it starts a
 * local API server, launches through AppDriver, and steps the looper with run, runUntil and
 * waitFor between the taps a user would make. Each step calls shot, which draws the top activity's
 * decor view into a PNG, adds a shown dialog centred over a dimmed backdrop, and prints the screen
 * texts. driver.onScreen also passes each activity the driver reports to shot, so automatic and
 * explicit shots share one numbering through count. The API server is stopped in finally even when
 * a wait throws.
 */
package com.velvovia.vpn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import co.mellevel.lib.VpnAgent;

import com.velvovia.vpn.activity.ConnectActivity;
import com.velvovia.vpn.activity.VpnDisconnectAdActivity;

import local.api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import free.vpnunblock.proxy.pro.R;

/**
 * The start command (see README): starts the app as Android would (the manifest's Application, then
 * the launcher activity) with the API replacement and VPN stand-ins, and follows splash, home,
 * connect, connected and disconnect. Each screen reached is written to target/screens/NN-name.png
 * and its visible texts are printed. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = co.mellevel.lib.VpnTestSupport.SystemVpn.class)
public class StartApp {
    /**
     * Relative to the working directory; start creates it before the first shot, since the
     * FileOutputStream in shot cannot create missing directories.
     */
    private final File dir = new File("target/screens");
    /**
     * Bumped just before each file is written, so numbering starts at 01 and skipped shots use no
     * number; explicit and onScreen shots share it, so file order follows capture order.
     */
    private int count;
    private AppDriver driver;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        ApiServer api = co.mellevel.lib.VpnTestSupport.startApi();
        try {
            driver = new AppDriver();
            // A shown dialog names the shot by the dialog's class, otherwise the activity's class
            // is used.
            driver.onScreen = a -> shot(AppDriver.shownDialog() != null ? AppDriver.shownDialog().getClass().getSimpleName() : a.getClass().getSimpleName());
            driver.launch();
            driver.run(1500);
            shot("splash");
            driver.run(2000);
            // After 3.5 s of looper time, anything other than home on top is taken to be a screen
            // shown over the splash, and it is captured as splash-ad.
            if (!(driver.top() instanceof ConnectActivity)) shot("splash-ad");
            ConnectActivity home = driver.waitFor(ConnectActivity.class, 10000);
            driver.run(1500);
            shot("home");

            VpnAgent agent = VpnAgent.getInstance(home);
            System.out.println("> tap connect");
            home.findViewById(R.id.connect_btn_layout).performClick();
            // The tunnel gets up to 30 s to come up after the tap.
            driver.runUntil(agent::isConnected, 30000);
            // The "connected" ad comes up full screen: the user closes it.
            driver.runUntil(() -> {
                // Each pass finishes whatever activity sits above home while no dialog is open;
                // the loop ends once home is on top with no dialog.
                if (driver.top() != home && AppDriver.shownDialog() == null) driver.top().finish();
                return driver.top() == home && AppDriver.shownDialog() == null;
            }, 5000);
            View time = home.findViewById(R.id.connect_time_tv);
            // The shot is taken only after the timer text leaves 00:00:00, so it shows a running
            // clock; the wait lasts up to 20 s.
            driver.runUntil(() -> !"00:00:00".contentEquals(((android.widget.TextView) time).getText()), 20000);
            shot("connected");

            System.out.println("> tap the connected button");
            home.findViewById(R.id.connect_btn_layout).performClick();
            // Null when the confirmation screen does not open within 2 s; the if below then skips
            // the tap, and the idle wait alone decides the outcome.
            Activity ask = driver.waitFor(VpnDisconnectAdActivity.class, 2000);
            driver.run(500);
            shot("disconnect");
            if (ask != null) {
                System.out.println("> tap Disconnect");
                ask.findViewById(R.id.disconnect_button).performClick();
            }
            View go = home.findViewById(R.id.connect_go_icon);
            // Idle needs all three conditions together: the agent is down, home is on top, and the
            // go icon is visible again.
            driver.runUntil(() -> !agent.isConnected() && driver.top() == home && go.getVisibility() == View.VISIBLE, 10000);
            driver.run(1000);
            shot("idle");
        } finally {
            api.stop();
        }
    }

    /** Writes the top screen (and a dialog over it) to a PNG and prints its texts. */
    private void shot(String name) {
        Activity top = driver.top();
        if (top == null) {
            System.out.println("[" + name + "] no screen");
            return;
        }
        // The decor view covers the whole window, so the PNG includes the window's own
        // decorations.
        View root = top.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            // A new window is laid out on the next frame.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        // One 20 ms idle is all the layout gets; a size that is still zero skips the file and
        // leaves count unchanged.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            System.out.println("[" + name + "] " + top.getClass().getSimpleName() + " not laid out");
            return;
        }
        // With the configured w360dp-h640dp-xhdpi qualifiers (density 2), a full-window decor view
        // gives a 720 × 1280 px bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = AppDriver.shownDialog();
        if (dialog != null && dialog.getWindow() != null) {
            View d = dialog.getWindow().getDecorView();
            if (d.getWidth() == 0) {
                // A dialog that has not been laid out is measured at most as large as the activity
                // window and then laid out at its measured size.
                d.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
                d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            }
            // Black at alpha 120 of 255 dims the activity beneath the dialog.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            // The offset centres the dialog: a 600 px wide dialog on a 720 px window is shifted
            // (720 − 600) / 2 = 60 px right.
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        // The number is zero-padded to two digits, so the fifth shot named home becomes
        // 05-home.png; from the 100th shot the prefix has three digits.
        String file = String.format("%02d-%s.png", ++count, name);
        try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Wrapping the I/O failure unchecked keeps shot free of checked exceptions, which lets
            // the onScreen lambda call it.
            throw new IllegalStateException(e);
        }
        System.out.println("[" + file + "] " + top.getClass().getSimpleName()
                + (dialog != null ? " + " + dialog.getClass().getSimpleName() : "") + ": " + driver.screenTexts());
    }
}
