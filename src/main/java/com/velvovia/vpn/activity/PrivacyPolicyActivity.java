/*
 * Shows the privacy policy page in a WebView built in code, drawn in software with a transparent
 * background; if creating it throws, a toast appears and the container stays empty.
 */
package com.velvovia.vpn.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.util.ToastHelper;

import free.vpnunblock.proxy.pro.R;

/**
 * a simple WebView to display the privacy policy
 */
public class PrivacyPolicyActivity extends BaseActivity {
    private WebView webView;

    private void loadPolicy() {
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A color of 0 is fully transparent, so the container's background shows through.
        webView.setBackgroundColor(0);
        webView.loadUrl("http://policy.example/privacy_policy.html");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        FrameLayout layout = findViewById(R.id.web_container);

        // The WebView is created inside try so a construction failure ends in a toast rather than
        // a crash.
        try {
            webView = new WebView(this);
            layout.addView(webView);
            loadPolicy();
        } catch (Exception e) {
            ToastHelper.showShortToast(this, "Error: No WebView installed");
        }
    }
}
