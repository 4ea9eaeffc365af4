/*
 * Shows a FAQ as an expandable question-and-answer list read from a JSON asset chosen by device
 * language. onCreate picks the asset name, then either parses it at once or hands a FaqLoadTask to
 * the shared TaskExecutor. That task parses it off the UI thread and posts the result back. Both
 * paths end in setupList, which reads the intent extras, adds a feedback footer for the "vip"
 * types and installs a FaqAdapter. The asset name lives in a static field, so it is shared by
 * every instance and by the load task.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.adapter.FaqAdapter;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PrioritizedTask;
import co.mellevel.lib.stat.executor.TaskExecutor;
import co.mellevel.lib.stat.util.AssetUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class ACFaqActivity extends AppCompatActivity {
    private ExpandableListView listView;
    private boolean emailRequired = false;
    private int userId;
    /**
     * Empty until the first onCreate. After that the locale check is skipped, and any fallback
     * written by FaqLoadTask stays in effect for later openings.
     */
    private static String faqFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.fb_text_faq));
        }
        setContentView(R.layout.activity_ac_faq);
        listView = findViewById(R.id.list_faq_questions);
        // Only ru, in and ar have their own asset; every other language gets "faq.json". A Russian
        // locale, for example, gives "faq_ru.json". A language change after the first opening
        // keeps the earlier name.
        if (TextUtils.isEmpty(faqFile)) {
            faqFile = "faq.json";
            if ("ru".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                faqFile = "faq_ru.json";
            } else if ("in".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                faqFile = "faq_in.json";
            }else if ("ar".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                faqFile = "faq_ar.json";
            }
        }
        // AssetUtils decides per file whether parsing may block here or must go to the background
        // task.
        if (!AssetUtils.shouldLoadAsync(faqFile)) {
            setupList(AssetUtils.loadJson(faqFile));
        } else {
            TaskExecutor.getInstance().execute(new FaqLoadTask(this));
        }
    }

    /**
     * Reached only for the vip types, from setupList, before the adapter is set.
     */
    private void addMoreFaqFooter() {
        View faqFooter = getLayoutInflater().inflate(R.layout.layout_ac_more_faq, null);
        ImageView imageView = faqFooter.findViewById(R.id.iv_app_icon);
        // SRC_OUT paints the primary colour only where the drawable is transparent, so the icon's
        // shape shows as a cut-out in a coloured area.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.colorFbPrimary), PorterDuff.Mode.SRC_OUT);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_ac_fb_more_faq);
        drawable.setColorFilter(filter);
        imageView.setImageDrawable(drawable);
        // userId is read only here, so for non-vip types it stays 0.
        userId = getIntent().getIntExtra("user_id", 0);
        imageView.setOnClickListener(feedbackClickListener);
        listView.addFooterView(faqFooter);
    }

    private View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_app_icon) {
                Intent intent = new Intent(ACFaqActivity.this, ACFeedbackActivity.class);
                intent.putExtra("type", "vip");
                intent.putExtra("email_required", emailRequired);
                intent.putExtra("user_id", userId);
                startActivity(intent);
                // Closes the FAQ once feedback has started, so Back from the feedback screen does
                // not return here.
                onBackPressed();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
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

    private void setupList(JSONObject source) {
        String type = getIntent().getStringExtra("type");
        // Kept in a field so the footer's click listener can pass it on to the feedback screen.
        emailRequired = getIntent().getBooleanExtra("email_required", false);
        // A missing extra falls back to "general", which is also the JSON key the adapter reads.
        if (TextUtils.isEmpty(type)) {
            type = "general";
        }
        if ("vip".equals(type) || "vip_user".equals(type)) {
            addMoreFaqFooter();
        }
        listView.setAdapter(new FaqAdapter(this, type, source));
    }

    /**
     * Holds the activity weakly so a queued or running task does not keep a closed screen in
     * memory. The reference is checked before loading and again after it.
     */
    private static class FaqLoadTask implements Runnable, PrioritizedTask {
        private WeakReference<ACFaqActivity> activityRef;
        private Priority priority = Priority.IMMEDIATE;

        FaqLoadTask(ACFaqActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public int getPriority() {
            // Reports the ordinal of IMMEDIATE to the executor.
            return priority.ordinal();
        }

        @Override
        public void run() {
            if (activityRef.get() == null) {
                return;
            }
            JSONObject jsonObject = AssetUtils.loadJson(faqFile);
            // Fall back to the default FAQ when the localized one can't be loaded
            if (jsonObject == null) {
                faqFile = "faq.json";
                jsonObject = AssetUtils.loadJson(faqFile);
            }
            // Read again because the activity may have been released during the load. If both
            // loads return null, nothing is shown.
            ACFaqActivity activity = activityRef.get();
            if (activity != null && jsonObject != null) {
                final JSONObject faqObject = jsonObject;
                // setupList touches views, so it must run on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setupList(faqObject);
                    }
                });
            }
        }
    }
}
