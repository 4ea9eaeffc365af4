/*
 * Drives three settings screens in Robolectric and checks what each click leaves behind rather
 * than only how the views look. Each test builds its activity through start and then clicks views
 * by id. It then checks one kind of result: the protocol VpnAgent reports, a saved preference, the
 * next activity the screen asked to start, or the static debug fields on AppState.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.storage.VpnPrefs;

import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.data.PrefsManager;

import free.vpnunblock.proxy.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** More > protocol, More > settings and Settings > About, each opened by the intent its caller sends. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist and have
     * listeners before the test looks them up.
     */
    private static <T extends android.app.Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    @Test
    public void protocolSwitchIsUsedByTheNextConnect() {
        VPNProtocolActivity activity = start(VPNProtocolActivity.class);
        RadioButton openVpn = activity.findViewById(R.id.setting_rb_1);
        // The first radio button starts checked, so the click on the second is a real change and
        // the final click switches back.
        assertTrue(openVpn.isChecked());

        ((RadioButton) activity.findViewById(R.id.setting_rb_2)).performClick();
        // Both directions are checked, "ipsec" and then back to "ov", so a button that only sets
        // one value would fail.
        assertEquals("ipsec", VpnAgent.getInstance(activity).getProtocol());
        openVpn.performClick();
        assertEquals("ov", VpnAgent.getInstance(activity).getProtocol());
    }

    @Test
    public void settingSwitchesAreSavedAndAboutOpens() {
        SettingActivity activity = start(SettingActivity.class);
        SwitchCompat autoConnect = activity.findViewById(R.id.connect_vpn_starts_btn);
        SwitchCompat notification = activity.findViewById(R.id.switchNotification);
        // Both switches start on, so one click each turns them off.
        assertTrue(autoConnect.isChecked());
        assertTrue(notification.isChecked());

        autoConnect.performClick();
        notification.performClick();
        assertFalse(PrefsManager.getDefaultInstance().isAutoConnect());
        // This reads false after the click, so the switch stored its new state and did not only
        // redraw itself.
        assertFalse(VpnPrefs.isNotificationEnabled(activity, true));

        activity.findViewById(R.id.textview_about_us).performClick();
        // Robolectric does not launch the activity. getNextStartedActivity pops the intent that
        // startActivity recorded.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionAndFiveLogoTapsOpenTheDebugSetting() {
        AboutActivity activity = start(AboutActivity.class);
        // The whole text is compared, so a change to the label's prefix or to the build's version
        // name breaks this check.
        assertEquals("V 1.0.0", ((TextView) activity.findViewById(R.id.textViewCurrentVersion)).getText().toString());
        activity.findViewById(R.id.textViewPrivacyPolicy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View debug = activity.findViewById(R.id.tv_debug_setting);
        View logo = activity.findViewById(R.id.iv_logo);
        // The debug entry must stay hidden after four taps and appear on the fifth, which pins the
        // threshold at exactly five.
        for (int i = 0; i < 4; i++) {
            logo.performClick();
        }
        assertEquals(View.INVISIBLE, debug.getVisibility());
        logo.performClick();
        assertEquals(View.VISIBLE, debug.getVisibility());

        debug.performClick();
        // getLatestDialog gives the dialog shown most recently, which is the one the debug entry
        // opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_host)).setText("localhost");
        ((EditText) dialog.findViewById(R.id.et_port)).setText("1194");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the positive button posted before AppState is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("localhost", AppState.debugHost);
        assertEquals(1194, AppState.debugPort);
        // The test never picks a protocol, so "tcp" is the value the dialog saves when nothing is
        // chosen.
        assertEquals("tcp", AppState.debugProtocol);
    }
}
