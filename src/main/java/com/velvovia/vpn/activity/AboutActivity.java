/*
 * Shows the app version, opens the store page and the privacy policy, and hides a debug settings
 * dialog behind five taps on the logo. One shared click listener routes taps by view id, and
 * initViews must run after the layout is set, because it looks up every view the listener and
 * onLogoClicked use. The dialog writes host, port and protocol into static AppState fields, where
 * other code can read them, and keeps the chosen protocol in an instance field until the entry is
 * confirmed.
 */
package com.velvovia.vpn.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppHelper;

import com.velvovia.vpn.data.AppState;

import free.vpnunblock.proxy.pro.R;

public class AboutActivity extends ToolbarActivity {

    /**
     * Counts logo taps toward the reveal and goes back to zero on the fifth, so each later reveal
     * needs five more taps.
     */
    private int logoClickCount;
    EditText hostEdit;
    EditText portEdit;

    /**
     * One listener is shared by all four tappable views, and the view id picks the action.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textViewVersion:
                    AppHelper.openMarket(AboutActivity.this, getPackageName());
                    break;
                case R.id.textViewPrivacyPolicy:
                    openPrivacyPolicy();
                    break;
                case R.id.iv_logo:
                    onLogoClicked();
                    break;
                case R.id.tv_debug_setting:
                    showDebugDialog();
                    break;
            }
        }
    };
    /**
     * Assigned in initViews in the same pass that attaches the logo listener, so it is already set
     * when onLogoClicked runs.
     */
    TextView debugSettingView;

    private void initViews() {
        TextView versionNameTextView = findViewById(R.id.textViewCurrentVersion);
        // For example, a version name of 1.4 is shown as "V 1.4".
        versionNameTextView.setText("V " + AppHelper.getVersionName(this));
        findViewById(R.id.iv_logo).setOnClickListener(clickListener);
        findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
        findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);
        debugSettingView = findViewById(R.id.tv_debug_setting);
        debugSettingView.setOnClickListener(clickListener);
        // INVISIBLE keeps the view's layout space, so showing it later does not move the other
        // views.
        debugSettingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Held as a field because the radio listener writes it, and it reaches AppState.debugProtocol
     * only when an entry is confirmed.
     */
    String protocol = "";

    private void showDebugDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("调试模式设置");
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_debug_setting, null);
        hostEdit = view.findViewById(R.id.et_host);
        portEdit = view.findViewById(R.id.et_port);
        // Both fields are filled only when a host and a non-zero port are already stored, so a
        // port of 0 counts as not set.
        if (!TextUtils.isEmpty(AppState.debugHost) && AppState.debugPort != 0) {
            hostEdit.setText(AppState.debugHost);
            portEdit.setText(String.valueOf(AppState.debugPort));
        }

        RadioGroup rgProtocol = view.findViewById(R.id.rg_protocol);
        // This listener is attached before the TCP button is checked further down, so that check
        // triggers it and protocol is "tcp" each time the dialog opens.
        rgProtocol.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_tcp) {
                    protocol = "tcp";
                } else if (checkedId == R.id.rb_udp) {
                    protocol = "udp";
                }
            }
        });

        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppState.debugHost = hostEdit.getText().toString();
                if (TextUtils.isEmpty(AppState.debugHost)) {
                    Toast.makeText(AboutActivity.this, "IP 地址不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                String portValue = portEdit.getText().toString();
                // A blank port leaves debugPort unchanged, so the zero check below tests the
                // earlier value.
                if (!TextUtils.isEmpty(portValue)) {
                    try {
                        // For example, "8080" becomes 8080, while "80a" throws, shows a toast and
                        // leaves the earlier debugPort in place.
                        AppState.debugPort = Integer.valueOf(portValue);
                    } catch (NumberFormatException e) {
                        Toast.makeText(AboutActivity.this, "端口无效", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (AppState.debugPort == 0) {
                    Toast.makeText(AboutActivity.this, "端口不能为 0", Toast.LENGTH_SHORT).show();
                    return;
                }
                // debugProtocol changes only after host and port have passed; a rejected entry
                // leaves it as it was.
                AppState.debugProtocol = protocol;
                Toast.makeText(AboutActivity.this, "设置为-->"
                        + AppState.debugHost + ":" + AppState.debugPort + "["
                        + AppState.debugProtocol + "]", Toast.LENGTH_LONG).show();
            }
        });
        ((RadioButton) view.findViewById(R.id.rb_tcp)).setChecked(true);
        builder.show();

    }

    // Tapping the logo five times reveals the debug setting entry
    private void onLogoClicked() {
        logoClickCount++;
        // Taps one to four do nothing, and the fifth reveals the entry and resets the count.
        if (logoClickCount == 5) {
            logoClickCount = 0;
            debugSettingView.setVisibility(View.VISIBLE);

        }

    }

    private void openPrivacyPolicy() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews comes after setContentView because it calls findViewById on this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
    }
}
