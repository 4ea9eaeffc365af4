/*
 * Checks the More menu and the share screen by the intent each tap starts. tap clicks a view,
 * advances the main looper by 300 ms so delayed starts run, and pops the next intent the
 * application recorded. target reduces an intent to its component class name or to "action data"
 * for comparison. Each tap consumes one recorded intent, so the assertions follow the click order.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import free.vpnunblock.proxy.pro.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home's menu: each entry opens what it names; Share sends the share intents. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
    /**
     * One application instance serves every assertion, since started intents are recorded on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent tap(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        // the house ad entry opens after 200 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(app).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void entriesOpenWhatTheyName() {
        Screens.nonVipUser();
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class, new Intent(app, MoreActivity.class)).setup().get();
        // Intents started while the activity was set up are cleared, so the first tap reads
        // Share's intent.
        shadowOf(app).clearNextStartedActivities();

        assertEquals(ShareActivity.class.getName(), target(tap(activity, R.id.tv_share)));
        assertEquals(SettingActivity.class.getName(), target(tap(activity, R.id.tv_setting)));
        assertEquals(VpnAppsActivity.class.getName(), target(tap(activity, R.id.tv_vpn_protector)));
        assertEquals(VPNProtocolActivity.class.getName(), target(tap(activity, R.id.tv_vpn_protocol)));
        Intent guide = tap(activity, R.id.tv_pay_guide);
        assertEquals(PayMethodGuideActivity.class.getName(), target(guide));
        assertEquals("more", guide.getStringExtra("from"));
        // The page id comes from a string resource, so the expected link follows the resource.
        assertEquals("android.intent.action.VIEW https://m.facebook.com/" + activity.getString(R.string.facebook_page_id),
                target(tap(activity, R.id.tv_like_facebook)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_rate).getVisibility());
        assertEquals("android.intent.action.VIEW market://details?id=" + app.getPackageName(), target(tap(activity, R.id.tv_rate)));

        // the house ad entry, from house_ad_config.json, opens the house ad page in the "more_page" scene
        assertEquals("Secure Browser", ((TextView) activity.findViewById(R.id.tv_more_house_ad)).getText().toString());
        Intent houseAd = tap(activity, R.id.ll_appwall);
        assertEquals(LanriViaActivity.class.getName(), target(houseAd));
        assertEquals("more_page", houseAd.getStringExtra("scene"));
    }

    @Test
    public void shareOffersWhatsAppOnlyWhenInstalled() {
        ShareActivity plain = Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class)).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.tv_whatsapp_share).getVisibility());
        Intent chooser = tap(plain, R.id.tv_more_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A split with limit −1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: text ending in the package name gives 2 pieces, which is one link.
        assertEquals("the store link once", 1, send.getStringExtra(Intent.EXTRA_TEXT).split(app.getPackageName(), -1).length - 1);

        // The package is installed before the second ShareActivity is built, so its setup sees it
        // and shows the direct entry.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_whatsapp_share).getVisibility());
        Intent direct = tap(activity, R.id.tv_whatsapp_share);
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        // The direct share is targeted at that package rather than wrapped in a chooser.
        assertEquals("com.whatsapp", direct.getPackage());
    }
}
