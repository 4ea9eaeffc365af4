/*
 * Shows the VIP welcome screen, where tapping the image returns RESULT_OK and closes it. The
 * description switches to a one-day message when the user's plan has expired but bonus time
 * remains. onStart builds a scale or fade animation depending on the free_vip extra.
 */
package com.velvovia.vpn.activity;

import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.storage.VpnCache;

import free.vpnunblock.proxy.pro.R;

public class VipWelcomeActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.vip_welcome_iv).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        TextView descTv = findViewById(R.id.vip_welcome_desc_tv);
        VipInfo info = null;
        if (VpnCache.currentUser != null) {
            info = VpnCache.currentUser.getVipInfo();
        }
        // For example, a past expireTime with remainTime 3,600,000 gives the one-day text, while a
        // user with no VIP info keeps the layout's text.
        if (info != null && info.getExpireTime() < System.currentTimeMillis() && info.getRemainTime() > 0) {
            descTv.setText(R.string.vip_enjoy_1day);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default is false, so an intent without the extra takes the fade branch.
        boolean isTrial = getIntent().getBooleanExtra("free_vip", false);

        if (isTrial) {
            ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new OvershootInterpolator());
            animation.setDuration(1000);
        } else {
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(2000);
        }
    }

}
