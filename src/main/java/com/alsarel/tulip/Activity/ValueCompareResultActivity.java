/*
 * Compares one user's multiple-choice answers with a target's answers, question by question, and
 * shows the outcome in a summary tab and a detail tab. All input arrives as three JSON strings in
 * the launching intent, which Gson parses into the user answers, target answers and question
 * groups. The steps must run in order: `onCreate` sets the layout, then `loadContent` parses the
 * extras, splits the answers, and only then builds the tabs from the split results. Pressing back
 * asks for confirmation before the screen closes.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.QuestionGroups;
import com.alsarel.tulip.Type.UserMultipleAnswer;
import com.alsarel.tulip.Type.UserMultipleAnswers;

import java.util.HashMap;
import java.util.Map;

import app.adapter.FragmentTabAdapter;

import app.chat.CompareDetailFragment;
import app.chat.CompareSummaryFragment;

import app.util.TulipUtils;

public class ValueCompareResultActivity extends TulipActivity {
    QuestionGroups questionGroups;
    UserMultipleAnswers targetAnswers;
    UserMultipleAnswers userAnswers;
    UserMultipleAnswers correctAnswers;
    UserMultipleAnswers wrongAnswers;
    /**
     * Keyed by question id; the value is true when the user's answer id equals the target's answer
     * id for that question.
     */
    Map<Integer, Boolean> answerResults;

    /**
     * Walks the user's answers and looks up the target's answer to the same question. For example,
     * if the user picked answer 21 for question 7 and the target also picked 21, the target's
     * answer goes into `correctAnswers` and the map gets {7: true}; if the target picked 22, it
     * goes into `wrongAnswers` and the map gets {7: false}. The lookup result is dereferenced
     * directly, so the target must have an answer for every question the user answered.
     */
    private void buildAnswerSplit() {
        correctAnswers = new UserMultipleAnswers();
        wrongAnswers = new UserMultipleAnswers();
        answerResults = new HashMap<>();
        for (UserMultipleAnswer answer : userAnswers.userAnswers) {
            UserMultipleAnswer targetAnswer = targetAnswers.getFromQuestion(answer.answer.question.id);
            // Right or wrong?
            if (answer.answer.id == targetAnswer.answer.id) {
                // Both sets store the target's answer object, not the user's, so the detail tab
                // shows what the target chose.
                correctAnswers.setUserAnswer(targetAnswer);
            } else {
                wrongAnswers.setUserAnswer(targetAnswer);
            }
            // Save the score into a map
            answerResults.put(answer.answer.question.id, answer.answer.id == targetAnswer.answer.id);
        }
    }

    /**
     * Depends on `buildAnswerSplit` having filled `answerResults`, `correctAnswers` and
     * `wrongAnswers`, since these go straight into the fragments.
     */
    @Override
    protected void initViews() {
        super.initViews();

        setToolbar(getString(R.string.compare_result_title), true);

        // Tabs take their order from the order of `addFragment` calls: summary is index 0 and
        // detail is index 1.
        FragmentTabAdapter tabAdapter = new FragmentTabAdapter(getSupportFragmentManager());

        // Init one fragment for each tab

        // Summary tab
        CompareSummaryFragment summaryFragment = CompareSummaryFragment.newInstance(answerResults, questionGroups);
        tabAdapter.addFragment(summaryFragment, getString(R.string.compare_summary_title));
        // Detail tab
        CompareDetailFragment detailFragment = CompareDetailFragment.newInstance(correctAnswers, wrongAnswers, questionGroups);
        tabAdapter.addFragment(detailFragment, getString(R.string.compare_detail_title));

        ViewPager pager = (ViewPager) findViewById(R.id.result_pager);
        pager.setAdapter(tabAdapter);
        TabLayout tabs = (TabLayout) findViewById(R.id.result_tabs);
        // Links the tab strip to the pager so that tapping a tab and swiping stay in step.
        tabs.setupWithViewPager(pager);
    }

    /**
     * Index 1 is the detail tab only because it is added second in `initViews`; `true` animates
     * the scroll.
     */
    public void showDetailTab() {
        ((ViewPager) findViewById(R.id.result_pager)).setCurrentItem(1, true);
    }

    /**
     * Handle back button press
     */
    @Override
    public void onBackPressed() {
        // Overrides the default back behaviour, so the activity finishes only when the user
        // confirms in the dialog.
        TulipUtils.showConfirmDialog(this, getString(R.string.compare_exit_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before `loadContent`, because `initViews` looks up the pager and
        // tabs by id.
        setContentView(R.layout.activity_value_compare_result);
        loadContent();
    }

    @Override
    protected void loadContent() {
        super.loadContent();

        // Get objects and content from intent
        Gson gson = new Gson();
        // The extra keys must match the ones the launching screen used when it serialized these
        // objects.
        userAnswers = gson.fromJson(getIntent().getStringExtra("user_answers"), UserMultipleAnswers.class);
        targetAnswers = gson.fromJson(getIntent().getStringExtra("target_answers"), UserMultipleAnswers.class);
        questionGroups = gson.fromJson(getIntent().getStringExtra("question_groups"), QuestionGroups.class);

        // Must run before `initViews`, which reads the split results.
        buildAnswerSplit();

        initViews();
    }
}
