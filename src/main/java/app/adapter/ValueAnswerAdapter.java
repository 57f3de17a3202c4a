/*
 * Lists the questions not yet answered in savedAnswers, grouped into sticky sections, one per
 * QuestionGroup that still has any. Each row shows the question and its options as tappable text
 * views. The constructor flattens the groups into visibleQuestions and fills the parallel arrays
 * sectionStarts and sectionTitles. These arrays drive header ids, header titles and the
 * SectionIndexer lookups. Each option view carries its MultipleChoiceAnswer as a tag and hands
 * taps to an outside listener. The caller reports a choice through addAnswer, which appends it to
 * pendingAnswers and redraws, so the chosen option is highlighted. After that, new option views
 * for the question get no click listener. savedAnswers filters rows only during construction;
 * pendingAnswers changes only how rows are drawn.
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
import com.alsarel.tulip.Type.UserMultipleAnswer;
import com.alsarel.tulip.Type.UserMultipleAnswers;

import java.util.ArrayList;
import java.util.Collections;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import app.util.AppPreferences;
import app.util.Constants;
import app.util.TulipUtils;

public class ValueAnswerAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    private final Context context;
    private LayoutInflater inflater;
    View.OnClickListener clickListener;
    /**
     * Options for every question; each row picks out its own by question id.
     */
    ArrayList<MultipleChoiceAnswer> allAnswers;
    /**
     * Read only while building sections, so later changes to it do not change which rows appear.
     */
    UserMultipleAnswers savedAnswers;
    /**
     * Choices made through addAnswer; starts empty and grows only through addAnswer.
     */
    UserMultipleAnswers pendingAnswers;
    ArrayList<Question> visibleQuestions = new ArrayList<>();

    /**
     * Ascending indexes into visibleQuestions where each section begins, parallel to
     * sectionTitles. The first entry is always 0 when there is any section, because the first
     * non-empty group starts at an empty visibleQuestions.
     */
    int[] sectionStarts;
    String[] sectionTitles;

    public ValueAnswerAdapter(Context context, ArrayList<QuestionGroup> questionGroups, ArrayList<MultipleChoiceAnswer> allAnswers, UserMultipleAnswers savedAnswers, View.OnClickListener clickListener) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.allAnswers = allAnswers;
        this.savedAnswers = savedAnswers;
        // savedAnswers must be set before buildSections, since it decides which questions are
        // skipped.
        buildSections(questionGroups);
        initPendingAnswers();
    }

    private String formatQuestionTitle(String question) {
        return "Q. " + question;
    }

    private void initPendingAnswers() {
        pendingAnswers = new UserMultipleAnswers();
        pendingAnswers.userAnswers = new ArrayList<>();
    }

    // Skips already answered questions; a group gets a section only if some of its questions remain
    private void buildSections(ArrayList<QuestionGroup> questionGroups) {
        ArrayList<Integer> sections = new ArrayList<>();
        ArrayList<String> sectionTitles = new ArrayList<>();
        for (QuestionGroup group : questionGroups) {
            // Example: group A with 3 questions (1 answered), group B fully answered and group C
            // with 2 questions give starts [0, 2] and titles [A, C].
            int startPosition = visibleQuestions.size();
            boolean hasVisibleQuestions = false;
            for (int i = 0; i < group.getQuestions().size(); i++) {
                Question question = group.getQuestions().get(i);
                if (savedAnswers.containsQuestion(question.id))
                    continue;
                visibleQuestions.add(question);
                hasVisibleQuestions = true;
            }
            if (hasVisibleQuestions) {
                sections.add(startPosition);
                sectionTitles.add(group.name);
            }
        }

        // The lists are copied into arrays, which the lookups and getSections use.
        this.sectionStarts = new int[sections.size()];
        for (int i = 0; i < sections.size(); i++)
            this.sectionStarts[i] = sections.get(i);

        this.sectionTitles = new String[sectionTitles.size()];
        for (int i = 0; i < sectionTitles.size(); i++)
            this.sectionTitles[i] = sectionTitles.get(i);
    }

    public void addAnswer(MultipleChoiceAnswer answer) {
        UserMultipleAnswer userAnswer = new UserMultipleAnswer();
        // The user reference is built by joining "/api/users/" with the current user's id.
        userAnswer.user = TulipUtils.joinPath("/api/users/", String.valueOf(AppPreferences.getUserMe()));
        userAnswer.id = 0;
        userAnswer.answer = answer;
        // Appended only; notifyDataSetChanged then rebinds the visible rows so the highlight and
        // click rules apply.
        pendingAnswers.userAnswers.add(userAnswer);
        this.notifyDataSetChanged();
    }

    @Override
    public long getHeaderId(int position) {
        // Rows in one section share one header id, so the sticky list shows one header per
        // section.
        return getSectionForPosition(position);
    }

    @Override
    public int getCount() {
        return visibleQuestions.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleQuestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class AnswerViewHolder {
        TextView questionView;
        LinearLayout answerWrapper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AnswerViewHolder holder;
        if (convertView == null) {
            // Inflated once; a recycled row brings its holder back through the tag.
            convertView = inflater.inflate(R.layout.adapter_profile_value_list, parent, false);
            convertView.setEnabled(false);
            holder = new AnswerViewHolder();
            holder.questionView = (TextView) convertView.findViewById(R.id.question_text);
            holder.answerWrapper = (LinearLayout) convertView.findViewById(R.id.answer_wrapper);
            convertView.setTag(holder);
        } else {
            holder = (AnswerViewHolder) convertView.getTag();
        }

        Question question = (Question) getItem(position);
        // A recycled row still holds the previous question's option views, so they are removed
        // before new ones are added.
        holder.answerWrapper.removeAllViews();
        holder.questionView.setText(formatQuestionTitle(question.question));
        // Options are picked by question id and ordered with the Constants.byOptionNumber
        // comparator.
        ArrayList<MultipleChoiceAnswer> answers = new ArrayList<>();
        for (MultipleChoiceAnswer answer : allAnswers) {
            if (answer.question.id == question.id)
                answers.add(answer);
        }
        Collections.sort(answers, Constants.byOptionNumber);
        for (MultipleChoiceAnswer answer : answers) {
            // A new TextView is built for each option on every bind, with margins and padding
            // converted from dp.
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, TulipUtils.dpToPx(6), 0, 0);
            textView.setPadding(TulipUtils.dpToPx(10), TulipUtils.dpToPx(9), TulipUtils.dpToPx(10), TulipUtils.dpToPx(9));
            textView.setLayoutParams(params);
            // Once the question has a pending answer, new option views get no click listener, so
            // its choice cannot be made again from this list.
            if (!pendingAnswers.containsQuestion(answer.question.id))
                textView.setOnClickListener(clickListener);
            textView.setText(answer.optionText);
            // Every option starts with the unselected look, and only the pending choice is
            // switched to the selected look below.
            textView.setBackgroundResource(R.drawable.drawable_unselect_answer);
            textView.setTextColor(ContextCompat.getColor(context, R.color.essay_text_color));
            // The tag lets the click listener read which option was tapped.
            textView.setTag(answer);

            if (pendingAnswers.containsQuestion(question.id)) {
                if (pendingAnswers.getAnswerIDfromQuestion(question.id) == answer.id) {
                    textView.setBackgroundResource(R.drawable.drawable_select_answer);
                    textView.setTextColor(ContextCompat.getColor(context, R.color.tulip_text));
                }
            }
            holder.answerWrapper.addView(textView);
        }
        return convertView;
    }


    class SectionHeaderViewHolder {
        TextView titleView;
        ImageView emojiView;
        ImageView textImageView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        SectionHeaderViewHolder holder;
        if (convertView == null) {
            holder = new SectionHeaderViewHolder();
            convertView = inflater.inflate(R.layout.layout_detail_value_group, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.group_text);
            holder.emojiView = (ImageView) convertView.findViewById(R.id.group_emoji);
            holder.textImageView = (ImageView) convertView.findViewById(R.id.group_text_image);
            convertView.setTag(holder);
        } else {
            holder = (SectionHeaderViewHolder) convertView.getTag();
        }
        // Title of the section the position falls into
        String title = "Test";
        // Example: starts [0, 2, 5] and position 6 give the last title. Position 3 fails the check
        // at 2, stops at 5 and takes title index 1. Because the first start is 0, a valid position
        // always finds a title and "Test" is never shown. Rows exist only when sections exist, so
        // the array is never empty here.
        if (sectionStarts[sectionStarts.length - 1] <= position)
            title = sectionTitles[sectionStarts.length - 1];
        else {
            for (int i = 1; i < sectionStarts.length; i++) {
                if (sectionStarts[i] > position) {
                    title = sectionTitles[i - 1];
                    break;
                }
            }
        }
        holder.titleView.setText(title);
        // Only these five exact titles set the icons; any other title leaves the image views as
        // they were.
        if (title.equals("LOVE")) {
            holder.emojiView.setImageResource(R.drawable.love_icon);
            holder.textImageView.setImageResource(R.drawable.love_black);
        } else if (title.equals("WORK")) {
            holder.emojiView.setImageResource(R.drawable.work_icon);
            holder.textImageView.setImageResource(R.drawable.work_black);
        } else if (title.equals("EAT")) {
            holder.emojiView.setImageResource(R.drawable.eat_icon);
            holder.textImageView.setImageResource(R.drawable.eat_black);
        } else if (title.equals("PLAY")) {
            holder.emojiView.setImageResource(R.drawable.play_icon);
            holder.textImageView.setImageResource(R.drawable.play_black);
        } else if (title.equals("THINK")) {
            holder.emojiView.setImageResource(R.drawable.think_icon);
            holder.textImageView.setImageResource(R.drawable.think_black);
        }
        return convertView;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With no sections the list is empty and 0 is returned. Other indexes are clamped, so 5
        // with three sections gives the start of section 2.
        if (sectionStarts.length == 0)
            return 0;
        if (sectionIndex >= sectionStarts.length) {
            sectionIndex = sectionStarts.length - 1;
        } else if (sectionIndex < 0) {
            sectionIndex = 0;
        }
        return sectionStarts[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the index of the last start at or below the position. With starts [0, 2, 5],
        // position 3 stops at 5 and returns 1, and position 7 passes every start and returns 2.
        for (int i = 0; i < sectionStarts.length; i++) {
            if (position < sectionStarts[i]) {
                return i - 1;
            }
        }
        return sectionStarts.length - 1;
    }

    @Override
    public Object[] getSections() {
        // The section titles array itself, in the same order as sectionStarts.
        return sectionTitles;
    }
}
