package co.mellevel.lib.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.fb.activity.ACFaqActivity;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the FAQ screen from faq.json, and the feedback screen's mail. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void faqListsTheAssetQuestions() throws Exception {
        // the feedback screen's FAQ link starts it
        open(false).findViewById(R.id.tv_faq).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ACFaqActivity.class.getName(), intent.getComponent().getClassName());
        ACFaqActivity faq = Robolectric.buildActivity(ACFaqActivity.class, intent).setup().get();
        ExpandableListView list = faq.findViewById(R.id.list_faq_questions);
        // faq.json is read on the task executor the first time
        for (int i = 0; i < 100 && list.getExpandableListAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // the "general" part of faq.json
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Why can't I connect?", list.getExpandableListAdapter().getGroup(0));
        assertEquals("Check your network, then pick another server in the server list and try again.", list.getExpandableListAdapter().getChild(0, 0));
    }

    private ACFeedbackActivity open(boolean emailRequired) {
        Intent intent = new Intent(app, ACFeedbackActivity.class).putExtra("user_id", 42).putExtra("email_required", emailRequired);
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView.ViewHolder row(ACFeedbackActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.rv_feedback)).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void submitMailsCheckedQuestionDetailAndEmail() {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);

        ACFeedbackActivity activity = open(true);
        RecyclerView.ViewHolder question = row(activity, 1);
        question.itemView.performClick();
        ((EditText) question.itemView.findViewById(R.id.et_question_detail)).setText("fails on wifi");
        activity.findViewById(R.id.btn_submit).performClick();
        // email_required and no email: the screen says so and sends nothing
        assertEquals(app.getString(R.string.fb_text_email_required), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        ((EditText) row(activity, 6).itemView.findViewById(R.id.et_email)).setText("me@mail.test");
        activity.findViewById(R.id.btn_submit).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@example.com", sent.getDataString());
        assertEquals("Android-Feedback", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        String category = ((TextView) question.itemView.findViewById(R.id.tv_category)).getText().toString();
        assertTrue(text, text.startsWith("- " + category + ": fails on wifi\nEmail: me@mail.test\n"));
        assertTrue(text, text.contains("User ID: 42"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactUsWithoutMailAppShowsTheAddress() {
        ACFeedbackActivity activity = open(false);
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.fb_text_choose_question), ShadowToast.getTextOfLatestToast());

        row(activity, 6).itemView.findViewById(R.id.tv_contact_us).performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("No Available Email Client", title.getText().toString());
    }
}
