/*
 * After any setContentView, wires an optional toolbar as the action bar with an up arrow, tints
 * the status bar, and reports pause and resume to StatAgent. The up arrow is routed to
 * onBackPressed, so a subclass's back handling also governs it.
 */
package com.velvovia.vpn.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import base.app.common.util.StatusBarHelper;

import co.mellevel.lib.stat.StatAgent;

import free.vpnunblock.proxy.pro.R;

public class ToolbarActivity extends AppCompatActivity {
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before super.onCreate and before any content is
        // added to the window.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Because up goes through onBackPressed, a subclass that overrides it to ignore back
            // also ignores the up arrow.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this);
    }

    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        // Layouts without a view with id toolbar get no action bar setup here.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        }
    }

    protected void initStatusBar() {
        StatusBarHelper.setStatusBarColor(this, getResources().getColor(R.color.colorPrimary), 0);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Runs after super so the toolbar lookup sees the newly inflated views; the other two
        // overloads do the same.
        initToolbar();
        initStatusBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        initToolbar();
        initStatusBar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initToolbar();
        initStatusBar();
    }
}
