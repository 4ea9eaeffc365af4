package com.velvovia.vpn.activity;

/**
 * Base of the plain (non-MVP) screens: the toolbar, status-bar colour and StatAgent session
 * handling of ToolbarActivity.
 */
public class BaseActivity extends ToolbarActivity {
}
