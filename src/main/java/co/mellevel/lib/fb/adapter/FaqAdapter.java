/*
 * Turns one array of the FAQ JSON into rows for an ExpandableListView: each element's "Q" string
 * becomes a group and its "A" string that group's single child. The constructor copies both into
 * parallel lists in array order, so index i of questions and answers belongs to the same entry.
 * The view methods inflate a row once and reuse it through a small holder object kept in the
 * view's tag.
 */
package co.mellevel.lib.fb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import co.mellevel.lib.fb.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private ArrayList<String> questions = new ArrayList<>();
    private ArrayList<String> answers = new ArrayList<>();

    public FaqAdapter(Context context, String type, JSONObject source) {
        inflater = LayoutInflater.from(context);
        // The type picks the array, such as "general" or "vip". optString yields "" for an absent
        // key, so both lists always grow together and stay the same length.
        JSONArray faqList = source.optJSONArray(type);
        for (int i = 0; i < faqList.length(); i++) {
            JSONObject jsonObject = faqList.optJSONObject(i);
            questions.add(jsonObject.optString("Q"));
            answers.add(jsonObject.optString("A"));
        }
    }

    @Override
    public int getGroupCount() {
        return questions.size();
    }

    // Each question has a single answer as its only child
    @Override
    public int getChildrenCount(int groupPosition) {
        return answers.size() == 0 ? 0 : 1;
    }

    @Override
    public String getGroup(int groupPosition) {
        return questions.size() == 0 ? null : questions.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return answers.size() == 0 ? null : answers.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The single child shares its group's id.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpand, View view, ViewGroup viewGroup) {
        String questionStr = getGroup(groupPosition);
        GroupHolder holder;
        // A fresh row is inflated and its TextView cached in the tag; a recycled row reuses the
        // cached view.
        if (view == null) {
            holder = new GroupHolder();
            view = inflater.inflate(R.layout.item_ac_faq_question, null);
            holder.questionText = view.findViewById(R.id.tv_faq_question);
            view.setTag(holder);
        } else {
            holder = (GroupHolder) view.getTag();
        }
        holder.questionText.setText(questionStr);
        // Set on every bind, because a recycled row may still carry the other state's icon. The
        // icon is drawn left of the question.
        int drawableId = isExpand ? R.drawable.ic_ac_fb_expand : R.drawable.ic_ac_fb_collapse;
        holder.questionText.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        String answerStr = getChild(groupPosition, childPosition);
        ChildHolder holder;
        if (view == null) {
            holder = new ChildHolder();
            view = inflater.inflate(R.layout.item_ac_faq_answer, null);
            holder.answerText = view.findViewById(R.id.tv_faq_answer);
            view.setTag(holder);
        } else {
            holder = (ChildHolder) view.getTag();
        }
        holder.answerText.setText(answerStr);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers cannot be selected, so tapping an answer does nothing.
        return false;
    }

    private static class GroupHolder {
        private TextView questionText;
    }

    private static class ChildHolder {
        private TextView answerText;
    }
}
