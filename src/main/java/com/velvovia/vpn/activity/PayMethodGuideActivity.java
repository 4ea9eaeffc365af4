/*
 * Walks the user through five guide pages held in a ViewPager, one PayMethodFragment per index
 * from 0 to 4. onPageSelected keeps currentPage and updates the title and page counter, and the
 * last page swaps these for an add button. That button opens the store app when it is installed
 * and sets addClicked, or goes straight to the connect page. On return, onResume closes the guide
 * when it was opened from the More page and goes to the connect page otherwise, and back presses
 * follow the same source check.
 */
package com.velvovia.vpn.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ui.vpn.FragmentPagerList;
import app.ui.pay.PayMethodFragment;
import app.util.AppHelper;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.PrefsManager;

import free.vpnunblock.proxy.pro.R;

/**
 * @functon: 开通指南
 */
public class PayMethodGuideActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private boolean addClicked;
    private String fromSource;
    /**
     * Index of the selected page, 0 to 4, updated only by onPageSelected, so it is 0 until the
     * first swipe.
     */
    private int currentPage;

    private TextView titleText;
    private TextView pageText;
    private View dividerView;
    private TextView addButton;

    /**
     * fromSource stays null when the extra is missing; TextUtils.equals treats null as unequal to
     * "more".
     */
    private void readFromExtra() {
        try {
            Intent intent = getIntent();
            fromSource = intent.getStringExtra("from");
        } catch (Exception e) {
            // empty
        }
    }

    public void launchPackage(String packageName) {
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // setFlags replaces any flags on the launch intent, and CLEAR_TASK only takes effect
            // together with the NEW_TASK flag added next.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // From the More page back just closes; otherwise only the last page leads to the connect
        // page, and back presses on the other pages are ignored.
        if (TextUtils.equals(fromSource, "more")) {
            finish();
        } else if (currentPage == 4) {
            goToConnect();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.guide_add_tv) {
            // Without the store package the add button skips the store and goes to the connect
            // page.
            if (AppHelper.isPackageInstalled(AppContext.getInstance(), "com.android.vending")) {
                launchPackage("com.android.vending");
                addClicked = true;
                AppHelper.reportEvent(PayMethodGuideActivity.this, "vip_alert_unown_add");
            } else {
                goToConnect();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_paymethod_guide);

        viewPager = findViewById(R.id.guide_viewpager);
        FragmentPagerList pagerList = new FragmentPagerList(getSupportFragmentManager());
        Fragment fragment1 = new PayMethodFragment();
        Fragment fragment2 = new PayMethodFragment();
        Fragment fragment3 = new PayMethodFragment();
        Fragment fragment4 = new PayMethodFragment();
        Fragment fragment5 = new PayMethodFragment();

        Bundle bundle1 = new Bundle();
        // Each fragment gets its page position as "index", 0 to 4, matching its order in the
        // pager.
        bundle1.putInt("index", 0);
        fragment1.setArguments(bundle1);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("index", 1);
        fragment2.setArguments(bundle2);

        Bundle bundle3 = new Bundle();
        bundle3.putInt("index", 2);
        fragment3.setArguments(bundle3);

        Bundle bundle4 = new Bundle();
        bundle4.putInt("index", 3);
        fragment4.setArguments(bundle4);

        Bundle bundle5 = new Bundle();
        bundle5.putInt("index", 4);
        fragment5.setArguments(bundle5);

        pagerList.addFragment(fragment1);
        pagerList.addFragment(fragment2);
        pagerList.addFragment(fragment3);
        pagerList.addFragment(fragment4);
        pagerList.addFragment(fragment5);

        viewPager.setAdapter(pagerList);
        // Keeps up to three pages on each side of the current one alive, so most of the five guide
        // pages persist while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);

        titleText = findViewById(R.id.guide_title_tv);
        pageText = findViewById(R.id.guide_page_tv);
        dividerView = findViewById(R.id.guide_divider_view);
        addButton = findViewById(R.id.guide_add_tv);
        addButton.setOnClickListener(this);

        // The counter is one-based: page 0 starts at 1.
        pageText.setText(getString(R.string.guide_page_index, 1));

        // The time the guide was shown is stored in the default prefs on each creation.
        PrefsManager.getDefaultInstance().setMethodShowTime(System.currentTimeMillis());

        readFromExtra();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        switch (position) {
            case 0:
                titleText.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
                titleText.setText(R.string.tap_menu);
                pageText.setVisibility(View.VISIBLE);
                // The counter shows position plus one, so position 2 reads as page 3.
                pageText.setText(getString(R.string.guide_page_index, position + 1));
                break;
            case 1:
                titleText.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
                titleText.setText(R.string.tap_menu2);
                pageText.setVisibility(View.VISIBLE);
                pageText.setText(getString(R.string.guide_page_index, position + 1));
                break;
            case 2:
                titleText.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
                titleText.setText(R.string.tap_menu3);
                pageText.setVisibility(View.VISIBLE);
                pageText.setText(getString(R.string.guide_page_index, position + 1));
                break;
            case 3:
                titleText.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
                titleText.setText(R.string.tap_menu4);
                pageText.setVisibility(View.VISIBLE);
                pageText.setText(getString(R.string.guide_page_index, position + 1));
                // Page 3 hides the add button again, so swiping back from page 4 removes it; pages
                // 0 to 2 leave it alone.
                addButton.setVisibility(View.INVISIBLE);
                break;
            case 4:
                titleText.setVisibility(View.INVISIBLE);
                dividerView.setVisibility(View.INVISIBLE);
                pageText.setVisibility(View.INVISIBLE);
                // Only the last page shows the add button and hides the title, divider and
                // counter.
                addButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // addClicked is set only after the store was launched, so this runs when the user returns
        // from it.
        if (addClicked) {
            if (TextUtils.equals(fromSource, "more")) {
                finish();
            } else {
                goToConnect();
            }
        }
    }

    /**
     * Opens the connect page with "show_more_reddot" set to true and closes the guide.
     */
    public void goToConnect() {
        Intent intent = new Intent(this, ConnectActivity.class);
        intent.putExtra("show_more_reddot", true);
        startActivity(intent);
        finish();
    }
}
