/*
 * Collects a second set of answers, compareAnswers, for the questions the user has already
 * answered, one question group at a time. It then opens ValueCompareResultActivity with both
 * answer sets and the groups serialized as JSON. The comparing flag switches the screen between a
 * start panel and the question panel. onCreate calls initViews with the flag false; the start
 * button sets it, and loadContent then fetches any missing data and starts a fresh compareAnswers.
 * Each fetch success calls initViews, which builds the question panel once all three results are
 * present.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.MultipleChoiceAnswer;
import com.alsarel.tulip.Type.MultipleChoiceAnswers;
import com.alsarel.tulip.Type.Question;
import com.alsarel.tulip.Type.QuestionGroup;
import com.alsarel.tulip.Type.QuestionGroups;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserMultipleAnswers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.adapter.QuestionAdapter;

import app.util.ResultCallback;
import app.util.TulipUtils;

public class ValueCompareActivity extends TulipActivity {

    /**
     * Kept as the wrapper object so it can be serialized whole for the result screen.
     */
    QuestionGroups groups;
    MultipleChoiceAnswers answers;
    /**
     * The user's own saved answers; only questions found here are listed.
     */
    UserMultipleAnswers userAnswers;
    UserMultipleAnswers compareAnswers;

    ListView valueList;
    QuestionAdapter adapter;

    int currentGroupIndex;
    LinearLayout groupArea;

    Map<Integer, Integer> selectedAnswers = new HashMap<>();

    int answeredCount = 0;
    /**
     * False shows the start panel and true the question panel. The start button sets it, and
     * confirming an exit from the first group clears it.
     */
    boolean comparing = false;

    /**
     * Picks the current group's questions that the user has answered, not those flagged as
     * required, and stores their count in answeredCount for the next-button check. A group where
     * the user answered 4 of 6 questions lists 4.
     */
    private ArrayList<Question> getRequiredQuestions() {
        ArrayList<Question> requiredQuestions = new ArrayList<>();
        answeredCount = 0;
        for (Question question : groups.getGroups().get(currentGroupIndex).getQuestions()) {
            if (userAnswers.containsQuestion(question.id)) {
                requiredQuestions.add(question);
            }
        }
        answeredCount = requiredQuestions.size();
        return requiredQuestions;
    }

    private void advanceOrFinish() {
        // After the last group, the three objects are serialized with Gson and passed under fixed
        // extra keys. This activity then finishes, so going back from the result screen does not
        // return here.
        if (currentGroupIndex + 1 == groups.getGroupCount()) {
            String targetJson = new Gson().toJson(compareAnswers, UserMultipleAnswers.class);
            String myJson = new Gson().toJson(userAnswers, UserMultipleAnswers.class);
            String groupsJson = new Gson().toJson(groups, QuestionGroups.class);

            Intent intent = new Intent(ValueCompareActivity.this, ValueCompareResultActivity.class);
            intent.putExtra("target_answers", targetJson);
            intent.putExtra("user_answers", myJson);
            intent.putExtra("question_groups", groupsJson);
            logEvent("Friend", "setting_compare_finish");
            startActivity(intent);
            finish();
        } else {
            currentGroupIndex += 1;
            buildGroupTabs();
            restoreSelections();
            adapter.updateItems(currentGroupIndex, selectedAnswers, getRequiredQuestions());
            valueList.smoothScrollToPosition(0);

            // Entering the last group changes the next button label to the finish text.
            if (currentGroupIndex + 1 == groups.getGroupCount()) {
                TextView nextText = (TextView) findViewById(R.id.next_button);
                nextText.setText(getString(R.string.compare_finish));
            }
        }
    }

    private void previousOrExit() {
        if (currentGroupIndex == 0) {
            // While comparing, leaving from the first group asks for confirmation; confirming
            // clears comparing, and initViews shows the start panel again. Outside comparing, the
            // activity simply closes.
            if (comparing) {
                TulipUtils.showConfirmDialog(this, getString(R.string.compare_exit_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        comparing = false;
                        initViews();
                    }
                });
            } else {
                finish();
            }
        } else {
            currentGroupIndex -= 1;
            buildGroupTabs();
            restoreSelections();
            adapter.updateItems(currentGroupIndex, selectedAnswers, getRequiredQuestions());
            valueList.smoothScrollToPosition(0);

            // Restores the plain next label whenever the new group is not the last one.
            if (currentGroupIndex + 1 != groups.getGroupCount()) {
                TextView nextText = (TextView) findViewById(R.id.next_button);
                nextText.setText(getString(R.string.compare_next));
            }
        }
    }

    /**
     * Copies each selection of the current group into compareAnswers by looking its answer id up
     * in answers, then moves on at once without any network call.
     */
    private void submitComparison() {
        ArrayList<Integer> answerIds = new ArrayList<Integer>(selectedAnswers.values());

        for (int i = 0; i < answerIds.size(); i++) {
            MultipleChoiceAnswer answer = answers.getAnswerFromId(answerIds.get(i));
            compareAnswers.setAnswer(answer);
        }
        advanceOrFinish();
    }

    /**
     * Preloads picks for questions that the user answered and that compareAnswers already holds,
     * so returning to a group shows its earlier choices.
     */
    private void restoreSelections() {
        selectedAnswers.clear();
        for (Question question : groups.getGroups().get(currentGroupIndex).getQuestions()) {
            if (userAnswers.containsQuestion(question.id) &&
                    compareAnswers.containsQuestion(question.id)) {
                selectedAnswers.put(question.id,
                        compareAnswers.getAnswerIDfromQuestion(question.id));
            }
        }
    }

    /**
     * Tabs are built once while groupArea is null: one equally weighted text tab per group, tagged
     * with its index. Each call then gives the current tab the selected background and the others
     * the unselected one; the text color is the same for both.
     */
    private void buildGroupTabs() {
        if (groupArea == null) {
            groupArea = (LinearLayout) findViewById(R.id.group_area);
            for (QuestionGroup group : groups.getGroups()) {
                LinearLayout groupLayout = (LinearLayout) LayoutInflater.from(this)
                        .inflate(R.layout.layout_value_group, null);
                groupLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                TextView groupText = (TextView) groupLayout.findViewById(R.id.group_text);
                String str = group.name;
                groupText.setText(str.length() > 3 ? group.name : group.name);
                groupText.setTag(groups.getGroups().indexOf(group));
                groupArea.addView(groupLayout, groups.getGroups().indexOf(group));
            }
        }
        for (int i = 0; i < groupArea.getChildCount(); i++) {
            View groupLayout = groupArea.getChildAt(i);
            TextView groupText = (TextView) groupLayout.findViewById(R.id.group_text);
            if (i == currentGroupIndex) {
                groupText.setBackgroundResource(R.drawable.drawable_black_selected);
                groupText.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
            } else {
                groupText.setBackgroundResource(R.drawable.drawable_black_unselected);
                groupText.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
            }
        }
    }

    @Override
    protected void initViews() {
        // Returns early when data is missing or comparing is off. Only when comparing is off does
        // it also show the start panel, so a call while fetches are pending does nothing.
        if (userAnswers == null || groups == null || answers == null || !comparing) {
            if (!comparing) {
                setupToolbarWithoutMenu(getString(R.string.compare_title), true);
                View startWrapper = findViewById(R.id.compare_start_wrapper);
                startWrapper.setVisibility(View.VISIBLE);
                View answerWrapper = findViewById(R.id.compare_target_wrapper);
                answerWrapper.setVisibility(View.GONE);

                Button startButton = (Button) findViewById(R.id.start_compare_button);
                // comparing is set first, so the initViews calls triggered by loadContent can get
                // past the guard.
                startButton.setOnClickListener(view -> {
                    logEvent("Friend", "setting_compare_start");
                    comparing = true;
                    loadContent();
                });
                setLoading(false);
            }
            return;
        }

        super.initViews();
        View startWrapper = findViewById(R.id.compare_start_wrapper);
        startWrapper.setVisibility(View.GONE);
        View answerWrapper = findViewById(R.id.compare_target_wrapper);
        answerWrapper.setVisibility(View.VISIBLE);
        // Each full pass restarts at group 0 with that group's earlier picks restored.
        currentGroupIndex = 0;
        buildGroupTabs();
        restoreSelections();

        View.OnClickListener itemClickListener = view -> {
            MultipleChoiceAnswer answer = (MultipleChoiceAnswer) view.getTag();
            selectedAnswers.put(answer.question.id, answer.id);
            adapter.setSelectedAnswers(selectedAnswers);
        };

        // The list, adapter, footer and button listeners are created only on the first full pass,
        // and later passes keep them. The previous button is hidden, so the back press is the only
        // way to go back a group.
        if (valueList == null) {
            valueList = (ListView) findViewById(R.id.value_list);
            adapter = new QuestionAdapter(this, getRequiredQuestions(), answers.answers,
                    selectedAnswers, itemClickListener, currentGroupIndex);
            valueList.setAdapter(adapter);
            LinearLayout footer = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.layout_join_footer, null);
            footer.setBackgroundColor(Color.WHITE);
            valueList.addFooterView(footer);

            ((Button) findViewById(R.id.prev_button)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.next_button)).setOnClickListener(v -> {
                // Every listed question needs a pick; with 4 listed and 3 picked, the user gets a
                // toast.
                if (answeredCount == selectedAnswers.size()) {
                    submitComparison();
                } else {
                    TulipUtils.showToast(ValueCompareActivity.this, getString(R.string.not_enough_answers));
                }
            });
        }
        setLoading(false);
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous group; on the first group it either confirms leaving the
        // comparison or closes the screen.
        previousOrExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value_compare);
        // Called with comparing still false and no data loaded, so the start panel is shown first.
        initViews();
    }

    @Override
    protected void loadContent() {
        super.loadContent();

        // A fresh, empty answer set on each start discards picks from an earlier, abandoned
        // comparison.
        compareAnswers = new UserMultipleAnswers();

        // Data fetched on an earlier start is reused. Only the missing pieces are requested, and
        // each success retries initViews.
        if (userAnswers != null && groups != null && answers != null) {
            initViews();
        } else {
            setLoading(true);
            if (userAnswers == null) {
                TULIP.getReporter().getUserMultipleAnswers(new ResultCallback() {
                    @Override
                    public void onSuccess(TulipType type) {
                        userAnswers = (UserMultipleAnswers) type;
                        initViews();
                    }

                    @Override
                    public void onFail(TulipType type) {
                        // After a start-button press, comparing is true and the index is 0, so
                        // this asks whether to leave the comparison.
                        TulipUtils.showToast(ValueCompareActivity.this, getString(R.string.network_error_retry));
                        ValueCompareActivity.this.previousOrExit();
                    }
                });
            }

            if (groups == null) {
                TULIP.getReporter().getQuestionGroups(new ResultCallback() {
                    @Override
                    public void onSuccess(TulipType type) {
                        groups = (QuestionGroups) type;
                        initViews();
                    }

                    @Override
                    public void onFail(TulipType type) {
                        TulipUtils.showToast(ValueCompareActivity.this, getString(R.string.network_error_retry));
                        ValueCompareActivity.this.previousOrExit();
                    }
                });
            }

            if (answers == null) {
                TULIP.getReporter().getMultipleChoiceAnswers(new ResultCallback() {
                    @Override
                    public void onSuccess(TulipType type) {
                        answers = (MultipleChoiceAnswers) type;
                        initViews();
                    }

                    @Override
                    public void onFail(TulipType type) {
                        TulipUtils.showToast(ValueCompareActivity.this, getString(R.string.network_error_retry));
                        ValueCompareActivity.this.previousOrExit();
                    }
                });
            }
        }
    }

}
