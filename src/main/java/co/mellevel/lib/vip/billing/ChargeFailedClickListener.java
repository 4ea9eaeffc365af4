/*
 * Handles both buttons of the charge-failed dialog. Retry shows the progress dialog and starts a
 * new PurchaseVerifyTask for the same purchase. Any other button opens the in-app feedback screen
 * with the user's id, token and a default text.
 */
package co.mellevel.lib.vip.billing;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.storage.VpnCache;

import org.json.JSONObject;

class ChargeFailedClickListener implements DialogInterface.OnClickListener {
    final ChargeFailedRunnable runnable;

    ChargeFailedClickListener(ChargeFailedRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                runnable.agent.showTransformDialog();
                new PurchaseVerifyTask(runnable.activity, runnable.agent, runnable.purchase).start();
            } else {
                JSONObject configJson = AssetUtils.getJsonConfig("premium_plan_feedback_config");
                // With the asset config present but missing the key, optString yields an empty
                // string, so the default-text extras below are skipped. Without the config, the
                // fixed sentence is used.
                String experienceText = configJson != null ? configJson.optString("premium_plan_default_feedback") : "Can't become VIP after payment.";
                Intent feedback = new Intent(runnable.activity, ACFeedbackActivity.class);
                if (VpnCache.currentUser != null) {
                    feedback.putExtra("user_id", VpnCache.currentUser.userId);
                    feedback.putExtra("token", VpnCache.currentUser.userToken);
                }
                if (!TextUtils.isEmpty(experienceText)) {
                    feedback.putExtra("default_expand_item", experienceText);
                    feedback.putExtra("fb_source", 9);
                }
                runnable.activity.startActivity(feedback);
            }
    }
}
