/*
 * Drives the FAQ and feedback activities under Robolectric and checks what they show and send.
 * open builds ACFeedbackActivity with the user's id, token and email_required extras and lets the
 * main looper run for a second, and row fetches a laid-out row's view holder from rv_feedback by
 * adapter position. The submit test starts the local ApiServer, activates a real user so the
 * screen's credentials are accepted, fills a question and the email, and reads back what the
 * server received. Other tests check row rebinding, a dropped delayed expand and the messages
 * shown without a question or a mail app; toasts are compared with app string resources.
 */
package co.mellevel.lib.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.fb.activity.ACFaqActivity;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.storage.VpnAppUtils;

import java.time.Duration;

import local.api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The FAQ screen from faq.json, and the feedback screen's submit to the API server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh VpnUser whose fields feed open()'s extras; the submit test replaces it with an
     * activated user.
     */
    private VpnUser user = new VpnUser();

    private static void idle() {
        // Runs main-looper work due within one second of Robolectric time, such as posted layout
        // and callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void faqListsTheAssetQuestions() throws Exception {
        // the feedback screen's FAQ link starts it
        open(false).findViewById(R.id.tv_faq).performClick();
        // The click only records the intent; the activity is built from it by hand next.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ACFaqActivity.class.getName(), intent.getComponent().getClassName());
        ACFaqActivity faq = Robolectric.buildActivity(ACFaqActivity.class, intent).setup().get();
        // The adapter appears only after the file read posts back, so the loop below waits up to
        // 100 rounds of a 20 ms real sleep plus a looper idle.
        ExpandableListView list = faq.findViewById(R.id.list_faq_questions);
        // faq.json is read on the task executor the first time
        for (int i = 0; i < 100 && list.getExpandableListAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // the "general" part of faq.json
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // The first group's title is the question and its first child the answer.
        assertEquals("Why can't I connect?", list.getExpandableListAdapter().getGroup(0));
        assertEquals("Check your network, then pick another server in the server list and try again.", list.getExpandableListAdapter().getChild(0, 0));
    }

    private ACFeedbackActivity open(boolean emailRequired) {
        Intent intent = new Intent(app, ACFeedbackActivity.class).putExtra("user_id", user.userId)
                .putExtra("token", user.userToken).putExtra("email_required", emailRequired);
        // setup takes the activity through create, start and resume, so the list is bound.
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView.ViewHolder row(ACFeedbackActivity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a row not yet laid out, so callers use
        // it only after the looper has run.
        return ((RecyclerView) activity.findViewById(R.id.rv_feedback)).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void submitSendsCheckedQuestionDetailAndEmailToTheApiServer() throws Exception {
        ApiServer api = VpnTestSupport.startApi();
        ACFeedbackActivity activity;
        RecyclerView.ViewHolder question;
        try {
            // Registers a user with the local server so the submit carries an id and token it
            // accepts.
            user = VpnAppUtils.activateUser(app);
            activity = open(true);
            // Position 1 is a question row; clicking it checks it and opens its detail field.
            question = row(activity, 1);
            question.itemView.performClick();
            ((EditText) question.itemView.findViewById(R.id.et_question_detail)).setText("fails on wifi");
            // This first submit has a question but no email while email_required is true.
            activity.findViewById(R.id.btn_submit).performClick();
            // email_required and no email: the screen says so and sends nothing
            assertEquals(app.getString(R.string.fb_text_email_required), ShadowToast.getTextOfLatestToast());

            ((EditText) row(activity, 6).itemView.findViewById(R.id.et_email)).setText("me@mail.test");
            // Position 6 holds the email field; with it filled, this submit goes to the server,
            // and the screen finishing marks success.
            activity.findViewById(R.id.btn_submit).performClick();
            VpnTestSupport.waitFor("sent", activity::isFinishing);
        } finally {
            // Stopping in finally frees the server even when an assertion above throws; the checks
            // after it only read what the server already recorded.
            api.stop();
        }
        assertEquals(app.getString(R.string.fb_text_sent), ShadowToast.getTextOfLatestToast());
        String text = api.feedbacks.get(0).getString("content");
        String category = ((TextView) question.itemView.findViewById(R.id.tv_category)).getText().toString();
        // The content starts with the checked row's category text, its detail and the email, each
        // on its own line, and carries the user id further on.
        assertTrue(text, text.startsWith("- " + category + ": fails on wifi\nEmail: me@mail.test\n"));
        assertTrue(text, text.contains("User ID: " + user.userId));

        // the server down: the screen says so and stays
        activity = open(false);
        row(activity, 1).itemView.performClick();
        activity.findViewById(R.id.btn_submit).performClick();
        // Polls until the failure toast shows, since the request fails off the main thread.
        VpnTestSupport.waitFor("failed", () -> app.getString(R.string.fb_text_send_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reboundRowShowsItsOwnQuestion() {
        ACFeedbackActivity activity = open(false);
        RecyclerView list = activity.findViewById(R.id.rv_feedback);
        RecyclerView.ViewHolder question = row(activity, 1);
        question.itemView.performClick();
        ((EditText) question.itemView.findViewById(R.id.et_question_detail)).setText("fails on wifi");
        // a change notification rebinds the checked row: it stays open
        list.getAdapter().notifyDataSetChanged();
        idle();
        // A height above 0 shows the expand layout is still open after the rebind.
        assertTrue(row(activity, 1).itemView.findViewById(R.id.layout_expand).getHeight() > 0);

        // the row reused for a question never chosen shows it unchecked and without the old detail
        question = row(activity, 1);
        // Binds the same holder to position 2, a question never clicked, as reuse during scrolling
        // would.
        list.getAdapter().bindViewHolder(question, 2);
        assertFalse(((CheckBox) question.itemView.findViewById(R.id.cb_question)).isChecked());
        assertEquals("", ((EditText) question.itemView.findViewById(R.id.et_question_detail)).getText().toString());
    }

    @Test
    public void delayedExpandOfARemovedRowIsDropped() {
        // The default_expand_item extra makes the screen expand the Other question once layout
        // allows.
        Intent intent = new Intent(app, ACFeedbackActivity.class).putExtra("default_expand_item", "Other");
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class, intent).setup().get();
        // the rows are removed while the default question's expand still waits for layout
        ((RecyclerView) activity.findViewById(R.id.rv_feedback)).setAdapter(null);
        // Runs the waiting expand; the test passes if it ends without throwing now that the rows
        // are gone.
        idle();
    }

    @Test
    public void contactUsWithoutMailAppShowsTheAddress() {
        ACFeedbackActivity activity = open(false);
        // No question checked: the submit is refused with the choose-question toast.
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.fb_text_choose_question), ShadowToast.getTextOfLatestToast());

        row(activity, 6).itemView.findViewById(R.id.tv_contact_us).performClick();
        // With no app to handle mail under Robolectric, the contact link opens a dialog instead;
        // its title is read from the AppCompat alert layout.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("No Available Email Client", title.getText().toString());
    }
}
