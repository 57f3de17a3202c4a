/*
 * Shows a user's answers in two lists, matching and differing, each split into sections with a
 * header per question group, and two buttons that switch which list is visible. The answers and
 * groups arrive as JSON strings in the fragment arguments: newInstance writes them and onCreate
 * parses them back. onCreateView inflates the layout and only then calls populateLists, which
 * sorts both answer lists, fills the two containers and wires the buttons. After that, the only
 * state that changes is showingSame. The button listeners set it and then call updateTabs to
 * restyle the buttons and swap the containers' visibility.
 */
package app.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.Constants;

import com.google.gson.Gson;
import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.QuestionGroup;
import com.alsarel.tulip.Type.QuestionGroups;
import com.alsarel.tulip.Type.UserMultipleAnswer;
import com.alsarel.tulip.Type.UserMultipleAnswers;

import java.util.ArrayList;
import java.util.Collections;

public class CompareDetailFragment extends BaseFragment {

    /**
     * Filled from the arguments in onCreate. Once populateLists sorts them, their order decides
     * the row order within each group section.
     */
    ArrayList<UserMultipleAnswer> sameAnswers;
    ArrayList<UserMultipleAnswer> diffAnswers;
    /**
     * Their order decides the order of the group sections in both lists.
     */
    ArrayList<QuestionGroup> groups;
    /**
     * Containers for the two lists, looked up from rootView in populateLists. After a button click
     * only one of them is visible.
     */
    LinearLayout sameValueList;
    LinearLayout diffValueList;

    TextView sameAnswersButton;
    TextView diffAnswersButton;

    /**
     * Which list the last button click selected, read by updateTabs. It starts true, but nothing
     * applies it until a button is clicked.
     */
    boolean showingSame = true;

    public CompareDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The lists go into the bundle as JSON, and onCreate reads them back from there, so a
     * fragment the framework recreates with the empty constructor gets them too. All three
     * arguments must be non-null.
     */
    public static CompareDetailFragment newInstance(
            UserMultipleAnswers sameAnswers,
            UserMultipleAnswers diffAnswers,
            QuestionGroups questionGroups) {
        CompareDetailFragment fragment = new CompareDetailFragment();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString("same_answers", gson.toJson(sameAnswers));
        args.putString("diff_answers", gson.toJson(diffAnswers));
        args.putString("question_groups", gson.toJson(questionGroups));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The selected list becomes VISIBLE and the other GONE, so the hidden one takes no space. The
     * selected button gets white text on the filled background and the other gets pink text on the
     * bordered one. It needs populateLists to have set all four view fields, and only the button
     * listeners call it, so until the first click the lists and buttons look as the layout
     * declares them.
     */
    private void updateTabs() {
        if (showingSame) {
            // same selected
            sameValueList.setVisibility(View.VISIBLE);
            diffValueList.setVisibility(View.GONE);

            sameAnswersButton.setTextColor(Color.WHITE);
            sameAnswersButton.setBackgroundResource(R.drawable.solid_pink_rect_content);
            diffAnswersButton.setTextColor(ContextCompat.getColor(activity,
                    R.color.tulip_pink));
            diffAnswersButton.setBackgroundResource(R.drawable.solid_pink_rect_border);
        } else {
            // diff selected
            sameValueList.setVisibility(View.GONE);
            diffValueList.setVisibility(View.VISIBLE);

            sameAnswersButton.setTextColor(ContextCompat.getColor(activity,
                    R.color.tulip_pink));
            sameAnswersButton.setBackgroundResource(R.drawable.solid_pink_rect_border);
            diffAnswersButton.setTextColor(Color.WHITE);
            diffAnswersButton.setBackgroundResource(R.drawable.solid_pink_rect_content);
        }
    }


    private void populateLists() {
        // Sorts the lists read from the arguments in place.
        Collections.sort(this.sameAnswers, Constants.byUserAnswerQuestionId);
        Collections.sort(this.diffAnswers, Constants.byUserAnswerQuestionId);

        // rootView is already inflated here, because onCreateView assigns it before calling this
        // method.
        sameValueList = (LinearLayout) rootView.findViewById(R.id.same_value_list_wrapper);
        diffValueList = (LinearLayout) rootView.findViewById(R.id.diff_value_list_wrapper);

        // Groups form the outer loop, so sections follow the order of groups and each answer list
        // is scanned once per group. Example: groups A, B with sorted matching answers q1 in B, q2
        // in A, q3 in A give header A, q2, q3, header B, q1. A group with no answers gets no
        // header, an answer whose group matches no group name is not shown, and a group name
        // listed twice shows its answers twice.
        for(QuestionGroup group:groups) {
            // Reset for every group, so each group can get its own header in the matching list.
            boolean countSame = false;
            for(UserMultipleAnswer userMultipleAnswer:sameAnswers) {
                if (userMultipleAnswer.answer.question.group.contentEquals(
                        group.name)) {

                    View qContainerLayout = activity.getLayoutInflater().
                            inflate(R.layout.layout_detail_value, null);
                    TextView questionText = (TextView) qContainerLayout.
                            findViewById(R.id.question_text);
                    questionText.setText(userMultipleAnswer.answer.question.question);


                    TextView answerText = (TextView) qContainerLayout.
                            findViewById(R.id.answer_text);
                    answerText.setText(userMultipleAnswer.answer.optionText);
                    answerText.setTextColor(ContextCompat.getColor(activity, R.color.essay_text_color));


                    // the first answer of a group is preceded by the group header
                    if (!countSame) {
                        View groupLayout = activity.getLayoutInflater().
                                inflate(R.layout.layout_detail_value_group, null);
                        TextView tmpText = (TextView) groupLayout.
                                findViewById(R.id.group_text);

                        tmpText.setText(group.name);

                        sameValueList.addView(groupLayout);

                        countSame = true;
                    }

                    sameValueList.addView(qContainerLayout);
                }
            }
            // Same pass for the differing list, with its own header flag, so a group can have a
            // header in one list and none in the other.
            boolean countDiff = false;
            for(UserMultipleAnswer userAnswer:diffAnswers) {
                if (userAnswer.answer.question.group.contentEquals(
                        group.name)) {

                    View qContainerLayout = activity.getLayoutInflater().
                            inflate(R.layout.layout_detail_value, null);
                    TextView questionText = (TextView) qContainerLayout.
                            findViewById(R.id.question_text);
                    questionText.setText(userAnswer.answer.question.question);

                    TextView answerText = (TextView) qContainerLayout.
                            findViewById(R.id.answer_text);
                    answerText.setText(userAnswer.answer.optionText);
                    answerText.setTextColor(ContextCompat.getColor(activity, R.color.essay_text_color));


                    if (!countDiff) {
                        View groupLayout = activity.getLayoutInflater().
                                inflate(R.layout.layout_detail_value_group, null);
                        TextView tmpText = (TextView) groupLayout.
                                findViewById(R.id.group_text);

                        tmpText.setText(group.name);
                        diffValueList.addView(groupLayout);

                        countDiff = true;
                    }

                    diffValueList.addView(qContainerLayout);
                }
            }

        }

        // The buttons are wired only after both lists are built; each click sets showingSame and
        // lets updateTabs redraw.
        sameAnswersButton = (TextView) rootView.findViewById(R.id.same_answers_button);

        sameAnswersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showingSame = true;
                updateTabs();
            }
        });

        diffAnswersButton = (TextView) rootView.findViewById(R.id.diff_answers_button);

        diffAnswersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showingSame = false;
                updateTabs();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = new Gson();
        // Reads back what newInstance stored. A fragment created without those arguments has no
        // bundle here, and these lines then throw.
        sameAnswers = gson.fromJson(getArguments().getString("same_answers"), UserMultipleAnswers.class).userAnswers;
        diffAnswers = gson.fromJson(getArguments().getString("diff_answers"), UserMultipleAnswers.class).userAnswers;
        groups = gson.fromJson(getArguments().getString("question_groups"), QuestionGroups.class).getGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView must be set before populateLists runs, because every view lookup there goes
        // through it.
        rootView = inflater.inflate(R.layout.fragment_compare_detail, container, false);

        populateLists();

        return rootView;
    }
}
