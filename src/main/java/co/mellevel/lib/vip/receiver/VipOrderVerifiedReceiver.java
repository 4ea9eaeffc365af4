/*
 * Passes order results and store purchase reports to in-app listeners as broadcasts scoped to this
 * package. sendResult, or its alias notifyResult, broadcasts the order_verified action with a
 * result extra. register subscribes an OrderListener to that action and to play_buy_result, and
 * onReceive routes each intent to the matching callbacks. A listener must be unregistered with the
 * same instance it was registered with.
 */
package co.mellevel.lib.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import co.mellevel.lib.vip.log.VipUtils;

import java.lang.ref.WeakReference;

/**
 * Tells registered listeners how an order or bonus ended ("success", "cancel"), and when the store
 * reported a purchase (the play_buy_result broadcast of VipUtils.sendBuyResult).
 */
public class VipOrderVerifiedReceiver {

    public static void sendResult(Context context, String result) {
        Intent intent = new Intent(VipUtils.buildVipAction(context, "order_verified"));
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("result", result);
        context.sendBroadcast(intent);
    }

    public static void notifyResult(Context context, String result) {
        sendResult(context, result);
    }

    public static void register(Context context, OrderListener<?> listener) {
        IntentFilter filter = new IntentFilter(VipUtils.buildVipAction(context, "order_verified"));
        filter.addAction(VipUtils.buildVipAction(context, "play_buy_result"));
        // From API 33 a runtime receiver can be flagged as not exported, which keeps other apps
        // from delivering these actions to it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(listener, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(listener, filter);
        }
    }

    public static void unregister(Context context, OrderListener<?> listener) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so an early or repeated unregister does nothing.
            context.unregisterReceiver(listener);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Holds its owner weakly. Callers override only the callbacks they need.
     */
    public abstract static class OrderListener<T> extends BroadcastReceiver {
        /**
         * Both fields hold the same WeakReference, so either name reads the same owner, and a
         * registered receiver does not keep its owner from being collected.
         */
        protected final WeakReference<T> ref;
        protected final WeakReference<T> reference;

        public OrderListener(T owner) {
            ref = new WeakReference<>(owner);
            reference = ref;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A purchase report calls onPurchased only when play_buy_successful is true; a false
            // or missing flag triggers no callback at all.
            if (VipUtils.buildVipAction(context, "play_buy_result").equals(intent.getAction())) {
                if (intent.getBooleanExtra("play_buy_successful", false)) {
                    onPurchased();
                }
            } else if ("success".equals(intent.getStringExtra("result"))) {
                onOrderVerified();
                onVerified();
            } else {
                onOrderFailed();
            }
        }

        public void onOrderVerified() {
        }

        public void onOrderFailed() {
        }

        public void onPurchased() {
        }

        public void onVerified() {
        }
    }

    public abstract static class VipOrderListener<T> extends OrderListener<T> {
        public VipOrderListener(T owner) {
            super(owner);
        }
    }
}
