/*
 * Runs purchase and bonus verification end to end against a local ApiServer loaded from
 * api_data.json. setUp activates a user, registers a listener that records only verified, and
 * creates the BillingAgent. tearDown undoes these and stops the server. Verification runs off the
 * main thread, so tests either join PurchaseVerifyTask or poll with await, idling the main looper
 * to deliver results. Adding codes to server.nextStatusCodes makes the next replies fail, which
 * drives the no-reply paths.
 */
package co.mellevel.lib.vip.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.stat.executor.NetworkTaskExecutor;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.module.VpnBonus;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import local.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Purchase and bonus verification against the API replacement (stubs/local/api). */
@RunWith(RobolectricTestRunner.class)
public class VipServerTest {
    private ApiServer server;
    private ActivityController<BillingAgentTest.Host> controller;
    private BillingAgentTest.Host activity;
    private BillingAgent agent;
    private final List<String> results = new ArrayList<>();
    private VipOrderVerifiedReceiver.OrderListener<List<String>> listener;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer(8089, "stubs/local/api/api_data.json");
        BillingClient.reset();
        controller = Robolectric.buildActivity(BillingAgentTest.Host.class).setup();
        activity = controller.get();
        // activateUser supplies a user whose token the server accepts; refusedBonusAddsNothing
        // overwrites that token to get a refusal.
        VpnCache.currentUser = VpnAppUtils.activateUser(activity);
        VpnCache.saveUser(activity, VpnCache.currentUser, false);
        // Only success is recorded, so an empty results list means no order was verified.
        listener = new VipOrderVerifiedReceiver.OrderListener<List<String>>(results) {
            @Override
            public void onOrderVerified() {
                ref.get().add("verified");
            }
        };
        VipOrderVerifiedReceiver.register(activity, listener);
        agent = BillingAgent.getInstance(activity);
        idle();
    }

    @After
    public void tearDown() {
        VipOrderVerifiedReceiver.unregister(activity, listener);
        controller.pause().stop().destroy();
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper after each
     * sleep. On timeout it returns quietly and leaves the failure to the assertions.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static Purchase purchase(String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.7\",\"packageName\":\"free.vpnunblock.proxy.pro\",\"productId\":\"vip_1_month\","
                + "\"purchaseTime\":1,\"purchaseToken\":\"" + token + "\",\"autoRenewing\":true}", "sig");
    }

    /**
     * The task is a thread: join waits for its exchange with the server, then idle runs what it
     * posted to the main looper.
     */
    private static void verify(Context context, BillingAgent agent, Purchase purchase) throws Exception {
        PurchaseVerifyTask task = new PurchaseVerifyTask(context, agent, purchase);
        task.start();
        task.join();
        idle();
    }

    @Test
    public void registeredPurchaseMakesUserVip() throws Exception {
        // Only registered tokens are expected to verify; tok-forged below is never registered and
        // ends up marked illegal.
        BillingClient.registerToken("tok-paid");
        verify(activity, agent, purchase("tok-paid"));

        assertTrue(VpnCache.isVip());
        assertEquals("[verified]", results.toString());
        // The server's own record for the user also gets an expiry later than now.
        assertTrue(server.findUser(VpnCache.currentUser.userId).expireTime > System.currentTimeMillis());
    }

    @Test
    public void unregisteredPurchaseIsRefused() throws Exception {
        verify(activity, agent, purchase("tok-forged"));

        assertFalse(VpnCache.isVip());
        assertTrue(results.isEmpty());
        assertTrue(BillingPrefs.isIllegalOrder(activity, "tok-forged"));
    }

    /** A paid purchase whose verification gets no answer from the API. */
    private AlertDialog chargeFailedDialog() throws Exception {
        // The purchase flow is started first. The next two API requests are then answered with
        // 503, so verifying the paid token gets no usable reply and the charge-failed dialog
        // appears.
        agent.purchaseSku("vip_1_month", "subs");
        idle();
        BillingClient.registerToken("tok-paid");
        server.nextStatusCodes.add(503);
        server.nextStatusCodes.add(503);
        verify(activity, agent, purchase("tok-paid"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_charge_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(VpnCache.isVip());
        return dialog;
    }

    @Test
    public void noReplyShowsChargeFailedDialogAndRetryVerifies() throws Exception {
        // The positive button retries in the background, so await polls until the user is VIP.
        chargeFailedDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> VpnCache.isVip());
        assertEquals("[verified]", results.toString());
    }

    @Test
    public void chargeFailedFeedbackOpensOneFormWithTheItem() throws Exception {
        // The negative button opens feedback: exactly one ACFeedbackActivity start, with
        // default_expand_item set to the charge item and fb_source 9.
        chargeFailedDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("Can't become VIP after payment.", feedback.getStringExtra("default_expand_item"));
        assertEquals(9, feedback.getIntExtra("fb_source", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bonusAddsVipTime() throws Exception {
        final List<VpnBonus> bonuses = new ArrayList<>();
        // bonuses::add is how the test learns that the task, running on NetworkTaskExecutor, has
        // finished.
        NetworkTaskExecutor.getInstance().execute(new BonusVerifyTask(activity, "trial_vip", null, bonuses::add, 1, false));
        await(() -> !bonuses.isEmpty());

        // A trial_vip bonus adds one day: 86400 seconds times 1000 gives 86,400,000 ms of
        // remaining VIP time.
        assertEquals(86400L * 1000, VpnCache.currentUser.getVipInfo().getRemainTime());
        assertTrue(VpnCache.isVip());
        assertEquals("[verified]", results.toString());
    }

    @Test
    public void refusedBonusAddsNothing() throws Exception {
        // With a token the server does not know, the callback still fires but no VIP time is
        // added.
        VpnCache.currentUser.userToken = "unknown";
        final List<VpnBonus> bonuses = new ArrayList<>();
        NetworkTaskExecutor.getInstance().execute(new BonusVerifyTask(activity, "trial_vip", null, bonuses::add, 1, false));
        await(() -> !bonuses.isEmpty());

        assertEquals(0, VpnCache.currentUser.getVipInfo().getRemainTime());
        assertFalse(VpnCache.isVip());
    }

    @Test
    public void bonusWithoutReplyIsKeptAndReplayedOnResume() throws Exception {
        // With the next two replies set to 503, the bonus gets no answer. It is then saved in
        // billing.prefs under key_bonus_set_to_verify as trial_vip,1, the bonus key and the number
        // passed to the task joined by a comma.
        server.nextStatusCodes.add(503);
        server.nextStatusCodes.add(503);
        NetworkTaskExecutor.getInstance().execute(new BonusVerifyTask(activity, "trial_vip", null, null, 1, false));
        await(() -> activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).contains("key_bonus_set_to_verify"));
        assertEquals(new HashSet<>(java.util.Collections.singleton("trial_vip,1")), activity.getSharedPreferences("billing.prefs",
                Context.MODE_PRIVATE).getStringSet("key_bonus_set_to_verify", null));

        // Pausing and resuming the activity replays the saved bonus, which now reaches the server
        // and adds the day of VIP time.
        controller.pause().resume();
        await(() -> VpnCache.isVip());
        assertEquals(86400L * 1000, VpnCache.currentUser.getVipInfo().getRemainTime());
    }
}
