/*
 * Turns question groups into a sticky-header list in which each group becomes a section and each
 * question becomes a row. The constructor flattens the groups into one question list, keeping only
 * the questions found in userAnswers, and records where each section starts. getHeaderId,
 * getHeaderView and the SectionIndexer methods all map positions to sections through
 * sectionStarts. Each row lists the question's options sorted by option number, marks the user's
 * chosen option, and tags each option view with its answer for the shared click listener.
 * updateAnswer changes the stored choice and redraws the list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.MultipleChoiceAnswer;
import com.alsarel.tulip.Type.Question;
import com.alsarel.tulip.Type.QuestionGroup;
import com.alsarel.tulip.Type.UserMultipleAnswers;

import java.util.ArrayList;
import java.util.Collections;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import app.util.Constants;
import app.util.TulipUtils;

public class GroupedQuestionAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    /**
     * Holds only the kept questions, in group order; every row position indexes into this list.
     */
    ArrayList<Question> questions = new ArrayList<>();
    ArrayList<MultipleChoiceAnswer> answers;
    /**
     * Used both to filter which questions are shown and to find each question's chosen answer id.
     */
    UserMultipleAnswers userAnswers;

    View.OnClickListener clickListener;

    /**
     * sectionStarts[i] is the index in questions where group i begins. A group with no kept
     * questions gets the same start as the next group: if three, zero and two questions are kept,
     * the starts are {0, 3, 3}.
     */
    int[] sectionStarts;
    /**
     * Group names, kept parallel to sectionStarts; getSections returns this array.
     */
    String[] sectionTitles;

    private LayoutInflater inflater;
    private final Context context;

    public GroupedQuestionAdapter(Context ctx, ArrayList<QuestionGroup> groups,
                                  ArrayList<MultipleChoiceAnswer> answers, UserMultipleAnswers userAnswers,
                                  View.OnClickListener clickListener) {
        this.context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;

        this.answers = answers;
        this.userAnswers = userAnswers;

        // Runs after userAnswers is assigned because the filtering in buildSections reads it.
        buildSections(groups);
    }

    private String formatQuestionTitle(String title) {
        return "Q. " + title;
    }

    private void buildSections(ArrayList<QuestionGroup> groups) {
        ArrayList<Integer> startIndexes = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        for (QuestionGroup group : groups) {
            // The start is recorded before any of the group's questions are added, so it is the
            // index of the group's first kept question.
            startIndexes.add(questions.size());
            titles.add(group.name);

            for (int i = 0; i < group.getQuestions().size(); i++) {
                Question q = group.getQuestions().get(i);

                if (userAnswers.containsQuestion(q.id)) {
                    questions.add(q);
                }
            }
        }

        sectionStarts = new int[startIndexes.size()];

        for (int i = 0; i < startIndexes.size(); i++) {
            sectionStarts[i] = startIndexes.get(i);
        }

        sectionTitles = new String[titles.size()];

        for (int i = 0; i < titles.size(); i++) {
            sectionTitles[i] = titles.get(i);
        }
    }

    public void updateAnswer(MultipleChoiceAnswer answer) {
        // Questions that are not in userAnswers have no row, so their answers are ignored. The
        // stored choice is changed in place, and notifyDataSetChanged redraws the rows so that the
        // highlight moves to the new option.
        if (userAnswers.containsQuestion(answer.question.id)) {
            userAnswers.getFromQuestion(answer.question.id).answer = answer;
            notifyDataSetChanged();
        }
    }

    /**
     * The header id of a position is the index of its section.
     */
    @Override
    public long getHeaderId(int position) {
        return getSectionForPosition(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        GroupHeaderViewHolder holder;
        // Header views are recycled through the holder kept in the view's tag, so the view lookups
        // run only when a new header is inflated.
        if (convertView == null) {
            holder = new GroupHeaderViewHolder();
            convertView = inflater.inflate(R.layout.layout_detail_value_group, parent, false);
            holder.titleText = (TextView) convertView.findViewById(R.id.group_text);
            holder.emojiImage = (ImageView) convertView.findViewById(R.id.group_emoji);
            holder.textImage = (ImageView) convertView.findViewById(R.id.group_text_image);
            convertView.setTag(holder);
        } else {
            holder = (GroupHeaderViewHolder) convertView.getTag();
        }
        // Title of the section that contains this position
        String titleString;

        // Finds the title in the same way that getSectionForPosition finds the section. With
        // starts {0, 3, 3} and titles {A, B, C}, position 1 stops at index 1 because 3 > 1 and
        // gives A. Position 3 is not below the last start, so it gives C, which matches section 2.
        if(sectionStarts[sectionStarts.length - 1] > position) {
            titleString = "Test";
            int index = 1;
            while(index < sectionStarts.length) {
                if(sectionStarts[index] > position) {
                    titleString = sectionTitles[index - 1];
                    break;
                }
                index++;
            }
        } else {
            titleString = sectionTitles[sectionStarts.length - 1];
        }

        holder.titleText.setText(titleString);
        // Only these five exact titles set the icon and text images; any other title sets only the
        // text.
        if(titleString.equals("LOVE")){
            holder.emojiImage.setImageResource(R.drawable.love_icon);
            holder.textImage.setImageResource(R.drawable.love_black);
        }else if(titleString.equals("WORK")){
            holder.emojiImage.setImageResource(R.drawable.work_icon);
            holder.textImage.setImageResource(R.drawable.work_black);
        }else if(titleString.equals("EAT")){
            holder.emojiImage.setImageResource(R.drawable.eat_icon);
            holder.textImage.setImageResource(R.drawable.eat_black);
        }else if(titleString.equals("PLAY")){
            holder.emojiImage.setImageResource(R.drawable.play_icon);
            holder.textImage.setImageResource(R.drawable.play_black);
        }else if(titleString.equals("THINK")){
            holder.emojiImage.setImageResource(R.drawable.think_icon);
            holder.textImage.setImageResource(R.drawable.think_black);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever the question list changes.
        return position;
    }

    @Override
    public int getPositionForSection(int section) {
        // With no sections the result is 0; otherwise the section index is clamped to the valid
        // range before its start is returned.
        if (sectionStarts.length == 0) {
            return 0;
        }
        if (section >= sectionStarts.length) {
            section = sectionStarts.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return sectionStarts[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the index of the last section that starts at or before the position, so with
        // starts {0, 3} position 1 gives 0; positions at or past the last start give the last one.
        for (int i = 0; i < sectionStarts.length; i++) {
            if (position < sectionStarts[i]) {
                return i - 1;
            }
        }
        return sectionStarts.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuestionViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_profile_value_list, parent, false);
            // The row view itself is disabled, and taps are handled by the answer views that are
            // added below, each with the shared listener.
            convertView.setEnabled(false);

            holder = new QuestionViewHolder();
            holder.questionText = (TextView) convertView.findViewById(R.id.question_text);
            holder.answerWrapper = (LinearLayout) convertView.findViewById(R.id.answer_wrapper);

            convertView.setTag(holder);
        } else {
            holder = (QuestionViewHolder) convertView.getTag();
        }

        Question question = (Question) getItem(position);

        // A recycled row still holds the previous question's option views, so they are cleared
        // before new ones are built.
        holder.answerWrapper.removeAllViews();

        holder.questionText.setText(formatQuestionTitle(question.question));

        ArrayList<MultipleChoiceAnswer> possibleAnswers = new ArrayList<>();

        // Scans the full answers list for each row, keeping the options whose question id matches
        // this row's question.
        for (MultipleChoiceAnswer answer : answers) {
            if (answer.question.id == question.id) {
                possibleAnswers.add(answer);
            }
        }

        // Sorts with Constants.byOptionNumber so the options appear in option order, whatever
        // order the answers list is in.
        Collections.sort(possibleAnswers, Constants.byOptionNumber);

        for (MultipleChoiceAnswer answer : possibleAnswers) {
            TextView answerText = new TextView(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Spacing is given in dp and converted to pixels with TulipUtils.dpToPx.
            params.setMargins(0, TulipUtils.dpToPx(6), 0, 0);

            answerText.setPadding(TulipUtils.dpToPx(10), TulipUtils.dpToPx(9),
                    TulipUtils.dpToPx(10), TulipUtils.dpToPx(9));
            answerText.setLayoutParams(params);
            answerText.setOnClickListener(clickListener);
            answerText.setText(answer.optionText);
            answerText.setBackgroundResource(R.drawable.drawable_unselect_answer);
            answerText.setTextColor(ContextCompat.getColor(context, R.color.essay_text_color));
            // The tag carries the answer, so the single clickListener can tell which option was
            // tapped.
            answerText.setTag(answer);

            // Every option starts with the unselected look, and only the option whose id equals
            // the user's stored answer id gets the selected background and text colour.
            if (userAnswers.containsQuestion(question.id)) {
                int answerID = userAnswers.getAnswerIDfromQuestion(question.id);

                if (answerID == answer.id) {
                    answerText.setBackgroundResource(R.drawable.drawable_select_answer);
                    answerText.setTextColor(ContextCompat.getColor(context, R.color.tulip_text));
                }
            }

            holder.answerWrapper.addView(answerText);
        }

        return convertView;
    }

    class QuestionViewHolder {
        TextView questionText;
        LinearLayout answerWrapper;
    }

    class GroupHeaderViewHolder {
        TextView titleText;
        ImageView emojiImage;
        ImageView textImage;
    }
}
