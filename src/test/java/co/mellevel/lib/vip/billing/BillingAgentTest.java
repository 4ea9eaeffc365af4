/*
 * Drives BillingAgent from a Host activity the way app screens do, with BillingClient's static
 * state reset before each test. setUp installs an empty VpnUser as both the current and the saved
 * user. It then registers an OrderListener that appends verified or failed to results, so each
 * test reads its outcome from that list. tearDown unregisters the listener before destroying the
 * activity. Each call is followed by idle() so that work queued on the main looper runs before
 * anything is asserted.
 */
package co.mellevel.lib.vip.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.storage.VpnPrefs;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.config.SkuPriceListener;
import co.mellevel.lib.vip.config.VipPreferences;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Buying through BillingAgent as the screens call it, with the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {
    /**
     * AppCompat views and dialogs need an AppCompat theme, and it must be set before
     * super.onCreate; VipServerTest reuses this activity.
     */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    private ActivityController<Host> controller;
    private Host activity;
    private final List<String> results = new ArrayList<>();
    /**
     * Built in setUp around results, which its callbacks reach through ref.
     */
    private VipOrderVerifiedReceiver.OrderListener<List<String>> listener;

    @Before
    public void setUp() {
        BillingClient.reset();
        controller = Robolectric.buildActivity(Host.class).setup();
        activity = controller.get();
        VpnCache.currentUser = new VpnUser();
        VpnCache.saveUser(activity, VpnCache.currentUser, false);
        listener = new VipOrderVerifiedReceiver.OrderListener<List<String>>(results) {
            @Override
            public void onOrderVerified() {
                ref.get().add("verified");
            }

            @Override
            public void onOrderFailed() {
                ref.get().add("failed");
            }
        };
        VipOrderVerifiedReceiver.register(activity, listener);
    }

    @After
    public void tearDown() {
        // Unregistered before the activity is destroyed, since it was registered through that
        // activity.
        VipOrderVerifiedReceiver.unregister(activity, listener);
        controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyFlowEndsUnpaid() {
        BillingAgent agent = BillingAgent.getInstance(activity);
        // Lets whatever getInstance queued on the main looper run before the purchase starts.
        idle();
        agent.purchaseSku("vip_1_month", "subs");
        idle();

        // Exactly one failed entry and no verified: the unpaid flow reports failure once.
        assertEquals("[failed]", results.toString());
        assertFalse(VpnCache.isVip());
    }

    @Test
    public void pricesListedPerMonth() {
        final List<String> prices = new ArrayList<>();
        BillingAgent.getInstance(activity).querySkuDetails(BillingClient.SkuType.SUBS, Arrays.asList("vip_1_month", "vip_12_months"),
                new SkuPriceListener(activity, new SkuPriceListener.PricesCallback() {
                    @Override
                    public void onPricesReady(String yearPrice, String monthPrice, String currency) {
                        prices.addAll(Arrays.asList(yearPrice, monthPrice, currency));
                    }
                }));
        idle();

        // The order is year price, month price, currency. The year plan is shown as its monthly
        // amount, 2.50 against 4.99, and the year price is also saved in VipPreferences.
        assertEquals("[US$2.50, US$4.99, US$]", prices.toString());
        assertEquals("US$2.50", VipPreferences.getInstance(activity).getSubYearPrice());
    }

    @Test
    public void addedPurchaseIsRefusedBySignatureCheck() throws Exception {
        VpnCache.currentUser.userId = 7;
        // Added before getInstance, so this purchase is already on record when the agent first
        // connects. The signature check refuses it.
        BillingClient.addPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"vip_1_month\","
                + "\"purchaseTime\":1,\"purchaseToken\":\"tok-added\",\"autoRenewing\":true}", "c2lnbmF0dXJl"),
                BillingClient.SkuType.SUBS);
        BillingAgent agent = BillingAgent.getInstance(activity);
        idle();
        final List<List<Purchase>> seen = new ArrayList<>();
        agent.addPurchaseListener(new PurchaseListener() {
            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                seen.add(purchases);
            }
        });

        // A listener added late is still called at once, and the call carries null. The refused
        // purchase is not handed on, not kept as pending and does not make the user VIP.
        assertNull(seen.get(0));
        assertFalse(BillingPrefs.isPendingSku(activity, "tok-added"));
        assertFalse(VpnCache.isVip());
    }

    @Test
    public void banStatusDialogs() {
        BillingAgent agent = BillingAgent.getInstance(activity);
        idle();

        // Ban level 1 blocks buying: the dialog shows connect_banned with no positive button, and
        // closing it reports no result.
        VpnPrefs.setIapBanned(activity, 1);
        agent.purchaseSku("vip_1_month", "subs");
        idle();
        AlertDialog banned = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.connect_banned),
                ((TextView) banned.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, banned.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        banned.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(results.isEmpty());

        // Level 2 only warns with vip_banned; confirming the warning ends the purchase as failed.
        VpnPrefs.setIapBanned(activity, 2);
        agent.purchaseSku("vip_1_month", "subs");
        idle();
        AlertDialog warned = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.vip_banned),
                ((TextView) warned.findViewById(android.R.id.message)).getText().toString());
        warned.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[failed]", results.toString());
    }
}
