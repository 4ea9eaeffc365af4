/*
 * Stores its creation time in click_star_millis, passes the app's package name to
 * AppHelper.openMarket, and finishes when the user comes back to it. The started flag lets the
 * first onStart after onCreate pass; any later onStart measures the time since click_star_millis,
 * and a return sooner than backSecondsLimit seconds clears click_star_num, the value RateManager
 * checks.
 */
package co.mellevel.lib.rate.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppHelper;

import co.mellevel.lib.rate.util.RatePrefs;
import co.mellevel.lib.rate.util.RateTracker;

public class ACDataActivity extends AppCompatActivity {

    private boolean started = false;
    private int backSecondsLimit = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RatePrefs.putLong(this, "click_star_millis", System.currentTimeMillis());
        // A missing or zero extra keeps the 20-second default.
        if (getIntent().getIntExtra("back_seconds_limit", 0) != 0) {
            backSecondsLimit = getIntent().getIntExtra("back_seconds_limit", 0);
        }
        AppHelper.openMarket(this, getPackageName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (started) {
            long time = System.currentTimeMillis() - RatePrefs.getLong(this, "click_star_millis");
            // Example: a limit of 20 and a return after 12 s give 12000 < 20000, so the stored
            // star count is cleared.
            if (time < backSecondsLimit * 1000) {
                RateTracker.log("评星操作时长不超过" + backSecondsLimit + "秒，视为未评星");
                RatePrefs.putInt(this, "click_star_num", 0);
            }
            finish();
        }
        started = true;
    }
}
