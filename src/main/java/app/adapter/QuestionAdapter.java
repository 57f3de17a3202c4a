/*
 * Renders multiple-choice questions in a ListView, each row showing the question text and a column
 * of tappable answer views that are rebuilt on every bind. Answers come from one shared list, are
 * filtered per row by question id, and are then sorted and inserted by option number. Each answer
 * view carries its MultipleChoiceAnswer as its tag and uses the shared click listener, so the
 * caller reads the tapped answer from the view and redraws the highlights by passing an updated
 * map to setSelectedAnswers or updateItems.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.MultipleChoiceAnswer;
import com.alsarel.tulip.Type.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import app.util.Constants;
import app.util.TulipUtils;

public class QuestionAdapter extends ArrayAdapter<Question> {

    ArrayList<Question> questions = new ArrayList<Question>();
    Context context;
    ArrayList<MultipleChoiceAnswer> answers;
    /**
     * Keyed by question id, with the chosen answer id as the value.
     */
    Map<Integer, Integer> selectedAnswers;
    View.OnClickListener clickListener;
    int selectedIndex;

    public QuestionAdapter(Context c, ArrayList<Question> items, ArrayList<MultipleChoiceAnswer> answers, Map<Integer, Integer> selectedAnswers, View.OnClickListener clickListener, int selectedIndex) {
        super(c, R.layout.adapter_value_list, items);

        this.context = c;
        this.answers = answers;
        this.selectedAnswers = selectedAnswers;
        this.clickListener = clickListener;
        this.selectedIndex = selectedIndex;
    }

    private String formatQuestion(String quesitonString) {
        return "Q. " + quesitonString;
    }

    public void setSelectedAnswers(Map<Integer, Integer> selectedAnswers) {
        this.selectedAnswers = selectedAnswers;
        notifyDataSetChanged();
    }

    /**
     * Clears the items, stores the new selection state, then adds the new questions, so every row
     * is rebuilt against the new map.
     */
    public void updateItems(int selectedIndex, Map<Integer, Integer> selectedAnswers, ArrayList<Question> items) {
        clear();

        this.selectedIndex = selectedIndex;
        this.selectedAnswers = selectedAnswers;

        addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuestionHolder holder;

        Question q = getItem(position);

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_value_list, parent, false);
            convertView.setEnabled(false);
            holder = new QuestionHolder();

            holder.questionText = (TextView)convertView.findViewById(R.id.question_text);
            holder.answerWrapper = (LinearLayout) convertView.findViewById(R.id.answer_wrapper);

            convertView.setTag(holder);
        } else {
            holder = (QuestionHolder)convertView.getTag();
        }

        // A recycled row still holds the previous question's answer views, so they are removed
        // before the new ones are added.
        holder.answerWrapper.removeAllViews();

        holder.questionText.setText(formatQuestion(q.question));

        ArrayList<MultipleChoiceAnswer> filteredAnswers = new ArrayList<MultipleChoiceAnswer>();

        // Every answer is scanned for every row, and only the answers whose question id equals
        // this row's id are kept.
        for (MultipleChoiceAnswer a: answers) {
            if (a.question.id == q.id)
                filteredAnswers.add(a);
        }

        Collections.sort(filteredAnswers, Constants.byOptionNumber);

        for (MultipleChoiceAnswer answer: filteredAnswers) {
            TextView answerView = new TextView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,TulipUtils.dpToPx(6),0,0);
            answerView.setPadding(TulipUtils.dpToPx(10),TulipUtils.dpToPx(9),TulipUtils.dpToPx(10),TulipUtils.dpToPx(9));
            answerView.setLayoutParams(lp);
            answerView.setOnClickListener(clickListener);
            answerView.setText(answer.optionText);
            answerView.setBackgroundResource(R.drawable.drawable_unselect_answer);
            answerView.setTextColor(ContextCompat.getColor(context, R.color.essay_text_color));
            answerView.setTag(answer);

            // Checking the key first avoids unboxing a null when the question has no selection; a
            // matching answer id swaps the default style for the selected one.
            if (selectedAnswers.keySet().contains(q.id) && (int)selectedAnswers.get(q.id) == answer.id) {
                answerView.setBackgroundResource(R.drawable.drawable_select_answer);
                answerView.setTextColor(ContextCompat.getColor(context, R.color.tulip_text));
            }

            // addView throws if the index exceeds the current child count, so the sorted option
            // numbers must keep each insert in range, e.g. options 1, 2, 3 go in at 0, 1, 2.
            holder.answerWrapper.addView(answerView, answer.optionNumber - 1);
        }

        return convertView;
    }

    private static class QuestionHolder {
        TextView questionText;
        LinearLayout answerWrapper;
    }

}
