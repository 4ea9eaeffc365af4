/*
 * Drives a RecyclerView feedback form built from ViewModel items whose view type selects a header
 * (0), a question (1) or, for any other value, a footer. Question rows show a category, a checkbox
 * and an optional detail box. Tapping a row flips the check, records it in both the ViewModel and
 * the FeedbackQuestion state (9 checked, 1 unchecked) and toggles the detail area. A text watcher
 * copies typed detail back into the question, so rebinding rebuilds each row from the model. The
 * footer holds an email field and a "contact us" link that opens a mail app with device
 * information prefilled.
 */
package co.mellevel.lib.fb.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.other.ExpandLayout;
import co.mellevel.lib.fb.other.FeedbackQuestion;
import co.mellevel.lib.fb.other.ViewModel;
import co.mellevel.lib.fb.util.FeedbackHelper;
import co.mellevel.lib.stat.StatAgent;

import java.util.ArrayList;
import java.util.Map;

public class FeedbackAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<ViewModel<FeedbackQuestion>> items;
    private boolean emailRequired;
    private int userId;

    /**
     * With a null map, emailRequired stays false and userId 0. user_id is taken only when it is an
     * Integer.
     */
    public FeedbackAdapter(Context context, ArrayList<ViewModel<FeedbackQuestion>> items, Map<String, Object> extra) {
        this.context = context;
        this.items = items;
        if (extra != null) {
            emailRequired = (boolean) extra.get("email_required");
            Object intValue = extra.get("user_id");
            if (intValue instanceof Integer) {
                userId = (int) intValue;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows carry no per-item data to bind.
        if (holder instanceof QuestionHolder) {
            final FeedbackQuestion question = items.get(position).getBean();
            final QuestionHolder questionHolder = (QuestionHolder) holder;
            final View itemView = holder.itemView;
            questionHolder.categoryView.setText(question.getCategory());
            questionHolder.detailInput.setHint(question.getDetailHint());
            // A question without a detail hint has no detail area, so it acts as a plain checkbox.
            if (TextUtils.isEmpty(question.getDetailHint())) {
                questionHolder.expandLayout.setVisibility(View.GONE);
            } else {
                questionHolder.expandLayout.setVisibility(View.VISIBLE);
            }

            // A reused row may still show another question's check, detail area and text.
            questionHolder.checkBox.setChecked(false);
            questionHolder.expandLayout.setExpanded(false);
            questionHolder.detailInput.setText(question.getDetail());

            // State 9 marks a checked question. Without a hint, checking is all it needs. With a
            // hint the area must also open, which expandQuestion defers until the row has a width.
            if (question.getState() == 9) {
                if (TextUtils.isEmpty(question.getDetailHint())) {
                    questionHolder.checkBox.setChecked(true);
                    items.get(position).setChecked(true);
                } else {
                    expandQuestion(itemView, questionHolder, question);
                }
            } else if (!(TextUtils.isEmpty(question.getDetailHint()) || TextUtils.isEmpty(question.getDetail()))) {
                questionHolder.detailInput.setText(question.getDetail());
                questionHolder.detailInput.setSelection(questionHolder.detailInput.getText().length());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 0 or 1, such as 2, gets a footer.
        if (viewType == 0) {
            return new HeaderHolder(LayoutInflater.from(context).inflate(R.layout.item_header, parent, false));
        } else if (viewType == 1) {
            return new QuestionHolder(LayoutInflater.from(context).inflate(R.layout.item_question, parent, false));
        } else {
            return new FooterHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
        }
    }

    /**
     * Polls every 40 ms until the row has a width, and stops early if the activity is finishing.
     * Then it restores the detail, checks the row in both view and model, and opens the detail
     * area.
     */
    private void expandQuestion(final View itemView, final QuestionHolder holder, final FeedbackQuestion questionBean) {
        // Retry until the item has been laid out
        if (itemView.getWidth() == 0) {
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (context instanceof Activity && ((Activity) context).isFinishing()) {
                        return;
                    }
                    expandQuestion(itemView, holder, questionBean);
                }
            }, 40);
            return;
        }

        // A row recycled while waiting has no position, or shows another question by now.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || items.get(position).getBean() != questionBean) {
            return;
        }
        // With empty detail, the text set by onBindViewHolder is kept.
        if (!TextUtils.isEmpty(questionBean.getDetail())) {
            holder.detailInput.setText(questionBean.getDetail());
            holder.detailInput.setSelection(holder.detailInput.getText().length());
        }
        holder.checkBox.setChecked(true);
        items.get(position).setChecked(true);
        holder.expandLayout.setExpanded(true);
    }

    private class QuestionHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView categoryView;
        EditText detailInput;
        ExpandLayout expandLayout;

        QuestionHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_question);
            categoryView = itemView.findViewById(R.id.tv_category);
            expandLayout = itemView.findViewById(R.id.layout_expand);
            detailInput = itemView.findViewById(R.id.et_question_detail);

            // Stores every edit in the question at the holder's current adapter position. This
            // includes the setText calls made during binding, which write the model's own value
            // back.
            detailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    FeedbackQuestion questionBean = items.get(getAdapterPosition()).getBean();
                    questionBean.setDetail(s.toString());
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be an Activity for this cast. The keyboard is hidden before
                    // the row changes.
                    FeedbackHelper.hideKeyboard((Activity) context);
                    checkBox.setChecked(!checkBox.isChecked());
                    items.get(getAdapterPosition()).setChecked(checkBox.isChecked());
                    // Mirrors the check into the state that onBindViewHolder reads back on the
                    // next bind.
                    items.get(getAdapterPosition()).getBean().setState(checkBox.isChecked() ? 9 : 1);
                    expandLayout.toggleExpand();
                }
            });
        }
    }

    public class FooterHolder extends RecyclerView.ViewHolder {
        TextView contactUsView;
        /**
         * Public, so code outside the adapter can read the entered email.
         */
        public EditText emailInput;

        FooterHolder(View itemView) {
            super(itemView);
            emailInput = itemView.findViewById(R.id.et_email);
            // Only the hint changes here; the adapter itself never checks the field.
            if (emailRequired) {
                emailInput.setHint(context.getString(R.string.fb_text_required));
            }
            contactUsView = itemView.findViewById(R.id.tv_contact_us);
            final ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#0099EE"));
            String contactUsText = context.getString(R.string.fb_contact_us);
            SpannableString spannableString = new SpannableString(contactUsText);
            String contactUsItem = context.getString(R.string.fb_contact_us_item);
            // Example: with text "Questions? Contact us" and item "Contact us", start is 11 and
            // both spans cover 11 to 21. If the item is not found, the text is shown plain and
            // gets no click listener.
            int start = contactUsText.indexOf(contactUsItem);
            if (start == -1) {
                contactUsView.setText(contactUsText);
            } else {
                // With INCLUSIVE_EXCLUSIVE, text inserted at the span's start joins the span, and
                // text inserted at its end does not.
                spannableString.setSpan(colorSpan, start, start + contactUsItem.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), start, start + contactUsItem.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                contactUsView.setText(spannableString);
                contactUsView.setOnClickListener(contactClickListener);
            }

        }

        /**
         * This field initializer runs after super(itemView) and before the rest of the constructor
         * body, so the listener exists when the constructor attaches it.
         */
        View.OnClickListener contactClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_contact_us) {
                    StatAgent.onEvent(context, "fb_contact_us");
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    String email = FeedbackHelper.getConfigString(context, "ac_fb_email");
                    intent.setData(Uri.parse("mailto:" + email));
                    // If no app handles mailto, a dialog shows the address and nothing is sent.
                    if (!FeedbackHelper.isIntentAvailable(context, intent)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("No Available Email Client");
                        builder.setMessage("Please contact\n\"" + email + "\".");
                        builder.show();
                        return;
                    }
                    // The body is the formatted string filled with feedback info that includes
                    // userId. The chooser lets the user pick the mail app.
                    String message = context.getString(R.string.ac_fb_format_email_content, FeedbackHelper.getFeedbackInfo(context, userId));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Android-Feedback");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    intent.setData(Uri.parse("mailto:" + email));
                    Intent data = Intent.createChooser(intent, "Feedback by");
                    context.startActivity(data);
                }
            }
        };
    }

    /**
     * The header layout is static, so the holder only wraps the view.
     */
    private static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }
}
