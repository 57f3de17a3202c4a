/*
 * Lists UserMultipleAnswer rows, each showing the question text, the chosen option text and a
 * round button. The button is green when the row's answer id appears in selectedAnswers and
 * gray-bordered otherwise. Every button shares one click listener and carries its row's
 * UserMultipleAnswer as a tag, so the listener can tell which answer was tapped.
 * setSelectedAnswers swaps the selection and redraws. resetItems replaces the rows and stores a
 * new selectedId.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.MultipleChoiceAnswer;
import com.alsarel.tulip.Type.Question;
import com.alsarel.tulip.Type.UserMultipleAnswer;

import java.util.ArrayList;

public class FilterValueAdapter extends ArrayAdapter<UserMultipleAnswer> {

    Context context;
    View.OnClickListener clickListener;
    /**
     * Compared by id only, so an equal id marks a row as selected even if the object differs.
     */
    ArrayList<MultipleChoiceAnswer> selectedAnswers;
    ArrayList<Question> questions = new ArrayList<>();
    int selectedId;


    public FilterValueAdapter(Context context, ArrayList<UserMultipleAnswer> userMultipleAnswers, ArrayList<MultipleChoiceAnswer> selectedAnswers, View.OnClickListener clickListener, int selectedId) {
        super(context, R.layout.adapter_filter, userMultipleAnswers);
        this.context = context;
        this.selectedAnswers = selectedAnswers;
        this.clickListener = clickListener;
        this.selectedId = selectedId;
    }


    private String formatText(String text) {
        return text;
    }

    public void setSelectedAnswers(ArrayList<MultipleChoiceAnswer> selectedAnswers) {
        this.selectedAnswers = selectedAnswers;
        notifyDataSetChanged();
    }

    /**
     * clear runs before addAll, so none of the old rows remain next to the new ones.
     */
    public void resetItems(int selectedId, ArrayList<UserMultipleAnswer> userMultipleAnswers) {
        clear();
        this.selectedId = selectedId;
        addAll(userMultipleAnswers);
        notifyDataSetChanged();
    }

    private static class FilterViewHolder {
        TextView questionView;
        TextView answerView;
        Button button;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserMultipleAnswer userMultipleAnswer = getItem(position);
        FilterViewHolder viewHolder;
        // The layout is inflated once per row; recycled rows reuse the holder kept in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_filter, parent, false);
            convertView.setEnabled(false);
            viewHolder = new FilterViewHolder();
            viewHolder.questionView = (TextView) convertView.findViewById(R.id.filter_question);
            viewHolder.answerView = (TextView) convertView.findViewById(R.id.filter_answer);
            viewHolder.button = (Button) convertView.findViewById(R.id.filter_button);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FilterViewHolder) convertView.getTag();
        }

        viewHolder.questionView.setText(formatText(userMultipleAnswer.answer.question.question));
        viewHolder.answerView.setText(userMultipleAnswer.answer.optionText);

        // Linear scan by id; for example, an answer id of 7 against selected ids [3, 7] sets the
        // flag on the second entry and stops.
        boolean flag = false;
        for (MultipleChoiceAnswer answer : selectedAnswers) {
            if (userMultipleAnswer.answer.id == answer.id) {
                flag = true;
                break;
            }
        }
        if (flag)
            viewHolder.button.setBackgroundResource(R.drawable.drawable_green_circle);
        else
            viewHolder.button.setBackgroundResource(R.drawable.drawable_gray_circle_border);
        // The listener and tag are set on every bind because a recycled button would otherwise
        // still point to the previous row's answer.
        viewHolder.button.setOnClickListener(clickListener);
        viewHolder.button.setTag(userMultipleAnswer);
        return convertView;
    }
}
