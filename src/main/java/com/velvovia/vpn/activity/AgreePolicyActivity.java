/*
 * Shows the privacy policy line with a tappable link and offers agree and close buttons. Agreeing
 * saves the acceptance in PrefsManager. Either button then shows a message dialog and, after 100
 * ms, initialises AppContext, opens ConnectActivity and finishes this screen. The dialog is kept
 * in a field so onDestroy can dismiss it.
 */
package com.velvovia.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.PrefsManager;

import free.vpnunblock.proxy.pro.R;

public class AgreePolicyActivity extends ToolbarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_policy_fragment);
        setupPolicyText();
    }

    private AlertDialog dialog;

    private void setupPolicyText() {
        String policy = getString(R.string.privacy_policy_line);
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(policy);
        // The last 14 characters of the line act as the privacy policy link
        spannableBuilder.setSpan(new PolicyLinkSpan(), policy.length() - 14,
                policy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView policyTv = findViewById(R.id.policy_tv);
        // Without LinkMovementMethod, taps on the span are not passed to its onClick.
        policyTv.setMovementMethod(LinkMovementMethod.getInstance());
        policyTv.setText(spannableBuilder);
        findViewById(R.id.policy_agree_tv).setOnClickListener(this);
        findViewById(R.id.policy_close_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Close skips saving the agreement but still goes on to initialise the app and open
        // ConnectActivity.
        if (v.getId() == R.id.policy_agree_tv) {
            PrefsManager.getDefaultInstance().setPolicyAgreed(true);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.init_text));
        dialog = builder.create();
        dialog.show();

        // The task is posted to this thread's looper with a 100 ms delay, so the dialog is shown
        // before init(true) runs on that same thread.
        new Handler().postDelayed(() -> {
            AppContext.getInstance().init(true);
            Intent mainActivityIntent = new Intent(AgreePolicyActivity.this, ConnectActivity.class);
            mainActivityIntent.putExtra("show_splash", false);
            startActivity(mainActivityIntent);
            // Finishing removes this screen from the back stack, so Back from ConnectActivity does
            // not return here.
            finish();
        }, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is null when neither button was tapped.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Draws the link in the primary colour with an underline and opens PrivacyPolicyActivity when
     * tapped.
     */
    private class PolicyLinkSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            startActivity(new Intent(AgreePolicyActivity.this, PrivacyPolicyActivity.class));
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.colorPrimary));
            ds.setUnderlineText(true);
        }
    }

}
