/*
 * Drives app start-up through AppDriver under Robolectric. Each test begins from
 * AppDriver.freshProcess, launches the launcher screen and waits, with a time limit, for the
 * screen that should follow. The SIM country set through the TelephonyManager shadow decides
 * whether the EU consent path is taken. Beside these flows, two tests check SpreadImageView
 * drawing and AppHelper.isInEuRegion on their own.
 */
package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import app.util.AppHelper;

import com.velvovia.vpn.activity.AgreePolicyActivity;
import com.velvovia.vpn.activity.ConnectActivity;
import com.velvovia.vpn.activity.PrivacyPolicyActivity;
import com.velvovia.vpn.activity.SplashActivity;
import com.velvovia.vpn.data.PrefsManager;
import com.velvovia.vpn.view.SpreadImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import free.vpnunblock.proxy.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The launcher splash leads home, and opens nothing once left; an EU user first gets the consent screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {
    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }


    /**
     * Robolectric's TelephonyManager shadow makes getSimCountryIso return iso, and that value
     * steers the EU checks in these tests.
     */
    private static void setSimCountry(String iso) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso(iso);
    }

    @Test
    public void splashLeadsHome() {
        AppDriver driver = new AppDriver();
        Activity splash = driver.launch();
        assertTrue(splash instanceof SplashActivity);
        assertNotNull(splash.findViewById(R.id.splash_spread_iv));
        // Home must appear within 10000 ms, and by then the splash must already be finishing, so
        // it leaves the back stack instead of staying under home.
        assertNotNull(driver.waitFor(ConnectActivity.class, 10000));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingTheSplashEarlyOpensNothing() {
        AppDriver driver = new AppDriver();
        // The splash is finished at once, and the driver then runs for 8000 ms; a null top
        // afterwards means no screen was started once the splash was left.
        driver.launch().finish();
        driver.run(8000);
        assertNull(driver.top());
    }

    @Test
    public void spreadImageViewMadeInCodeDrawsTheImageSetLater() {
        SpreadImageView view = new SpreadImageView(RuntimeEnvironment.getApplication());
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(image);
        List<Bitmap> drawn = new ArrayList<>();
        // Only the drawBitmap overload taking a source Rect and a destination RectF is recorded.
        // The assertion therefore needs exactly one draw through that overload, of the same Bitmap
        // instance that was set after the view was built in code.
        view.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                drawn.add(bitmap);
            }
        });
        assertEquals(Collections.singletonList(image), drawn);
    }

    @Test
    public void euUserAgreesToPolicyBeforeHome() {
        setSimCountry("de");
        AppDriver driver = new AppDriver();
        driver.launch();
        AgreePolicyActivity consent = driver.waitFor(AgreePolicyActivity.class, 1000);
        assertNotNull(consent);
        // The link at the end of the consent line opens the privacy policy.
        TextView policy = consent.findViewById(R.id.policy_tv);
        ClickableSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class);
        // getSpans is asked over the whole text, and the first ClickableSpan it returns is tapped
        // as a user would.
        links[0].onClick(policy);
        assertNotNull(driver.waitFor(PrivacyPolicyActivity.class, 500));
        // Closing the policy screen and running briefly puts the consent screen back on top before
        // its agree button is tapped.
        driver.top().finish();
        driver.run(200);

        consent.findViewById(R.id.policy_agree_tv).performClick();
        assertNotNull(driver.waitFor(ConnectActivity.class, 2000));
        // Agreeing must both open home and store the agreement in the default PrefsManager
        // instance.
        assertTrue(PrefsManager.getDefaultInstance().isPolicyAgreed());
        // Once agreed, the EU user is no longer sent to the consent screen.
        assertFalse(AppHelper.isInEuRegion(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void euRegionRule() {
        Context context = RuntimeEnvironment.getApplication();
        // Each call replaces the SIM country before asking again, so the three checks share one
        // context. France counts as EU, the United States does not, and neither does a SIM with no
        // country set.
        setSimCountry("fr");
        assertTrue(AppHelper.isInEuRegion(context));
        setSimCountry("us");
        assertFalse(AppHelper.isInEuRegion(context));
        setSimCountry("");
        assertFalse(AppHelper.isInEuRegion(context));
    }
}
