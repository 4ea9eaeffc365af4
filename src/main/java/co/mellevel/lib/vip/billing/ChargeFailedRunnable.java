/*
 * Builds and shows the charge-failed dialog on the UI thread for one purchase, after dismissing
 * the agent's other dialogs. The dialog is stored as the agent's errorDialog so later dismissals
 * reach it. ChargeFailedClickListener reads the fields kept here.
 */
package co.mellevel.lib.vip.billing;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import ac.network.proxy.ProxyServers;

import co.mellevel.lib.vip.R;

import com.android.billingclient.api.Purchase;

class ChargeFailedRunnable implements Runnable {
    final BillingAgent agent;
    final Activity activity;
    final Purchase purchase;

    ChargeFailedRunnable(BillingAgent agent, Activity activity, Purchase purchase) {
        this.agent = agent;
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        // dismissTransformDialog posts its own runnable, so that dismissal runs after this one
        // finishes.
        agent.dismissTransformDialog();
        agent.dismissErrorDialog();
        agent.dismissServiceDialog();
        ChargeFailedClickListener l = new ChargeFailedClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.transform_error_title);
        builder.setMessage(R.string.error_charge_failed);
        builder.setPositiveButton(R.string.transform_retry, l);
        builder.setNegativeButton(R.string.transform_feedback, l);
        builder.setCancelable(false);
        // builder.show() returns the shown dialog, letting the agent's dismissErrorDialog close it
        // later.
        this.agent.errorDialog = builder.show();

        // Every time the dialog is shown, ProxyServers' index is advanced.
        ProxyServers.advanceServerIndex();
    }
}
