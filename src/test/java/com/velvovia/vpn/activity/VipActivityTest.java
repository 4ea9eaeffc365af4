/*
 * Tests the VIP screen against a billing client that reports no purchases and ends every buy flow
 * with USER_CANCELED. setUp clears the billing client's static purchases and tokens and makes the
 * user non-VIP, so each test starts unpaid. The tests cover prices appearing and a buy leaving the
 * user non-VIP, a verified-order broadcast opening the welcome screen, and the welcome screen
 * closing. VpnCache statics and the VpnAgent server type persist between tests, which is why the
 * second test puts the server type back to FREE before it ends.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.BillingClient;
import com.velvovia.vpn.data.PrefsManager;

import free.vpnunblock.proxy.pro.R;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The VIP screen as the home crown opens it, with the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VipActivityTest {
    /**
     * shadowOf(app) gives the queue of started activities that the first two tests drain.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // PURCHASES and TOKENS are static in BillingClient, so without reset a purchase added by
        // one test would still be owned in the next.
        BillingClient.reset();
        Screens.nonVipUser();
    }

    @Test
    public void showsPricesAndABuyLeavesAnUnpaidUserNonVip() {
        VipActivity activity = Robolectric.buildActivity(VipActivity.class, new Intent(app, VipActivity.class)).setup().get();
        TextView monthly = activity.findViewById(R.id.vip_monthly_price_tv);
        TextView yearly = activity.findViewById(R.id.vip_yearly_price_tv);
        // The SKU details callback is posted to the main looper, so the prices arrive later and
        // waitFor polls until both labels have text.
        assertTrue(Screens.waitFor(() -> monthly.getText().length() > 0 && yearly.getText().length() > 0));
        // 4.99 is the billing client's price, 4,990,000 micros, for any SKU name with none of
        // "12", "year", "6" or "week".
        assertTrue(monthly.getText().toString(), monthly.getText().toString().contains("4.99"));
        // the longer plans are shown per month: 29.99 / 12
        assertTrue(yearly.getText().toString(), yearly.getText().toString().contains("2.50"));
        // This is checked before and after the buy, and the id must be absent from the hierarchy
        // both times.
        assertNull(activity.findViewById(R.id.vip_plan_name));

        // Clearing the queue first means only the activities started by the buy click are
        // inspected.
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.vip_sku_monthly_layout).performClick();
        // Settling runs the posted USER_CANCELED callback, so the checks below see the state after
        // the flow has ended.
        Screens.settle();

        assertFalse(VpnCache.isVip());
        // The loop drains the queue until getNextStartedActivity returns null, checking every
        // recorded start.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals(VipWelcomeActivity.class.getName(), String.valueOf(next.getComponent()));
        }
        assertNull(activity.findViewById(R.id.vip_plan_name));
    }

    @Test
    public void verifiedOrderOpensTheWelcomeAndPicksVipServers() {
        // servers are loaded, so no server refresh is started
        VpnCache.validServers = new ArrayList<>(Collections.singletonList(new VpnServer("us")));
        VipActivity activity = Robolectric.buildActivity(VipActivity.class, new Intent(app, VipActivity.class)).setup().get();
        // The buy runs and is cancelled before the verification broadcast, so the broadcast alone
        // must bring the user to the welcome screen.
        activity.findViewById(R.id.vip_content_yearly_layout).performClick();
        Screens.settle();
        // The queue is cleared so that the first start recorded after the broadcast is the welcome
        // screen.
        shadowOf(app).clearNextStartedActivities();

        // what the purchase verification broadcasts once the server accepts the order
        VipOrderVerifiedReceiver.sendResult(app, "success");
        Screens.settle();
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertEquals(VipWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The default passed is true, so a false result means the intent set free_vip to false
        // explicitly.
        assertFalse(welcome.getBooleanExtra("free_vip", true));
        assertTrue(PrefsManager.getDefaultInstance().isCheckedVip());
        // After a verified order the checked country is an empty string, not a leftover country
        // code.
        assertEquals("", PrefsManager.getDefaultInstance().getCheckedCountry());
        // the agent outlives this test: later tests connect as a free user
        VpnAgent.getInstance(app).setServerType(ServerType.FREE);
    }

    @Test
    public void welcomeClosesWithOkOnTap() {
        // free_vip is false, as in the intent a verified order sends in the test above.
        Intent intent = new Intent(app, VipWelcomeActivity.class).putExtra("free_vip", false);
        VipWelcomeActivity activity = Robolectric.buildActivity(VipWelcomeActivity.class, intent).setup().get();
        activity.findViewById(R.id.vip_welcome_iv).performClick();
        // getResultCode reads the result the activity set before finish(), and isFinishing
        // confirms finish() was called.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
