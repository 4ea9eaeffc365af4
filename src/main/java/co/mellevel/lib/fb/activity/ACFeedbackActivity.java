/*
 * Builds the feedback list from intent extras and the fb_questions string array, and hands it to
 * FeedbackAdapter. On submit, the checked questions become a plain-text report that is sent as
 * JSON on NetworkTaskExecutor. submit() reads the checked state and the details from the same
 * items list the adapter was given. Position 0 is the header (view type 0), the questions are type
 * 1, and the last position is the footer (type 2), whose email field submit() reads from its view
 * holder. A successful send logs a stat event and closes the screen; a failure only shows a toast.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.adapter.FeedbackAdapter;
import co.mellevel.lib.fb.other.FeedbackQuestion;
import co.mellevel.lib.fb.other.ViewModel;
import co.mellevel.lib.fb.util.FeedbackHelper;
import co.mellevel.lib.net.api.ServerApi;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.NetworkTaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Lists a header, the feedback questions and a footer with the email field. Submit sends the
 * checked questions with their details, the email and the user info to the app's API server, with
 * the user id and token.
 * The question named by default_expand_item starts checked and expanded (it is added when the
 * list lacks it).
 */
public class ACFeedbackActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    /**
     * Header, questions, then footer; the footer must stay last because submit() looks it up at
     * items.size() - 1.
     */
    private ArrayList<ViewModel<FeedbackQuestion>> items = new ArrayList<>();
    private int userId;
    private String token;
    private boolean emailRequired;
    private String type;
    private int fbSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_feedback);
        Intent intent = getIntent();
        // user_id and fb_source default to 0 when the caller passes none; token, type and
        // default_expand_item may be null.
        userId = intent.getIntExtra("user_id", 0);
        token = intent.getStringExtra("token");
        emailRequired = intent.getBooleanExtra("email_required", false);
        type = intent.getStringExtra("type");
        fbSource = intent.getIntExtra("fb_source", 0);
        String defaultExpandItem = intent.getStringExtra("default_expand_item");

        // The header row carries no question bean.
        items.add(new ViewModel<FeedbackQuestion>(0));
        boolean found = false;
        for (String category : getResources().getStringArray(R.array.fb_questions)) {
            FeedbackQuestion question = new FeedbackQuestion(category, getString(R.string.fb_detail_hint));
            // The match is exact and case-sensitive against the array entries; a null
            // defaultExpandItem matches none of them.
            if (category.equals(defaultExpandItem)) {
                question.setState(9);
                found = true;
            }
            items.add(new ViewModel<>(1, question));
        }
        // A requested topic missing from the array is added as its own question. Inserting at
        // index 1 puts it right after the header, so a topic absent from the array becomes the
        // first question row.
        if (!found && !TextUtils.isEmpty(defaultExpandItem)) {
            FeedbackQuestion question = new FeedbackQuestion(defaultExpandItem, getString(R.string.fb_detail_hint));
            question.setState(9);
            items.add(1, new ViewModel<>(1, question));
        }
        // The footer row, also without a bean, is added last, after any insert above.
        items.add(new ViewModel<FeedbackQuestion>(2));

        // The email setting and the user id go to the adapter along with the list.
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("email_required", emailRequired);
        extra.put("user_id", userId);
        recyclerView = findViewById(R.id.rv_feedback);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FeedbackAdapter(this, items, extra));

        findViewById(R.id.tv_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ screen receives type, email_required and user_id, but not token or
                // fb_source.
                Intent faq = new Intent(ACFeedbackActivity.this, ACFaqActivity.class);
                faq.putExtra("type", type);
                faq.putExtra("email_required", emailRequired);
                faq.putExtra("user_id", userId);
                startActivity(faq);
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Needs at least one checked question, and an email when email_required was passed.
     */
    private void submit() {
        FeedbackHelper.hideKeyboard(this);
        StringBuilder content = new StringBuilder();
        for (ViewModel<FeedbackQuestion> item : items) {
            // Header and footer have no bean, so only question rows can add a line.
            if (item.isChecked() && item.getBean() != null) {
                // Each checked question becomes "- category" or "- category: detail" plus a
                // newline, e.g. "- Slow: after update".
                content.append("- ").append(item.getBean().getCategory());
                if (!TextUtils.isEmpty(item.getBean().getDetail())) {
                    content.append(": ").append(item.getBean().getDetail());
                }
                content.append('\n');
            }
        }
        // With nothing checked, content is still empty, so the user is asked to choose a question
        // and nothing is sent.
        if (content.length() == 0) {
            Toast.makeText(this, R.string.fb_text_choose_question, Toast.LENGTH_SHORT).show();
            return;
        }
        String email = "";
        // The email is read from the footer's current view holder. When no holder is bound at that
        // position, findViewHolderForAdapterPosition returns null and email stays "", which
        // email_required then rejects.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(items.size() - 1);
        if (holder instanceof FeedbackAdapter.FooterHolder) {
            email = ((FeedbackAdapter.FooterHolder) holder).emailInput.getText().toString().trim();
        }
        if (emailRequired && TextUtils.isEmpty(email)) {
            Toast.makeText(this, R.string.fb_text_email_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // When email is not required, the Email line is written even if the field is empty.
        content.append("Email: ").append(email).append('\n');
        if (!TextUtils.isEmpty(type)) {
            content.append("Type: ").append(type).append('\n');
        }

        // The user and device block from FeedbackHelper is formatted through the
        // ac_fb_format_email_content string and appended last.
        content.append(getString(R.string.ac_fb_format_email_content, FeedbackHelper.getFeedbackInfo(this, userId)));
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("user_id", userId);
        fields.put("token", token);
        fields.put("email", email);
        fields.put("type", type);
        fields.put("fb_source", fbSource);
        fields.put("content", content.toString());
        final String body = new JSONObject(fields).toString();
        // The network call runs off the main thread; the toast and finish() go back to it through
        // runOnUiThread.
        NetworkTaskExecutor.getInstance().execute(() -> {
            // Any non-null response counts as sent; its content is not checked.
            boolean sent = ServerApi.sendFeedback(this, body) != null;
            runOnUiThread(() -> {
                Toast.makeText(this, sent ? R.string.fb_text_sent : R.string.fb_text_send_failed, Toast.LENGTH_SHORT).show();
                if (sent) {
                    // Logged only for a successful send, with fb_source as the parameter, before
                    // the screen closes.
                    StatAgent.onEventWithParam(this, "fb_submit", String.valueOf(fbSource));
                    finish();
                }
            });
        });
    }
}
