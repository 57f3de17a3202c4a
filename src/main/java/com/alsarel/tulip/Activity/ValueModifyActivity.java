/*
 * Loads three data sets for the value-editing screen through the reporter: the user's
 * multiple-choice answers, the question groups, and the answer options. The three requests run
 * independently, and each success callback calls `initViews`. `initViews` returns early until all
 * three fields are set, so the unanswered and answered tabs are built only when the last response
 * arrives, in whatever order that happens. Any single failure shows a toast and closes the screen.
 * Public getters expose the loaded data to other code.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.MultipleChoiceAnswer;
import com.alsarel.tulip.Type.MultipleChoiceAnswers;
import com.alsarel.tulip.Type.QuestionGroup;
import com.alsarel.tulip.Type.QuestionGroups;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserMultipleAnswers;

import java.util.ArrayList;

import app.adapter.FragmentTabAdapter;

import app.chat.UnansweredValueFragment;
import app.chat.AnsweredFragment;

import app.util.ResultCallback;
import app.util.TulipUtils;

public class ValueModifyActivity extends TulipActivity {
    /**
     * Each of these three fields stays null until its own request succeeds; together they form the
     * guard in `initViews`.
     */
    UserMultipleAnswers userAnswers;
    ArrayList<QuestionGroup> groups;
    ArrayList<MultipleChoiceAnswer> answers;

    /**
     * Kept in fields so that a repeated `initViews` call reuses the same fragment instances
     * instead of creating new ones.
     */
    UnansweredValueFragment notAnsweredFragment;
    AnsweredFragment answeredFragment;

    /**
     * Called from all three success callbacks. The toolbar is set on every call, but the tabs are
     * built only once all three data sets are present.
     */
    @Override
    protected void initViews() {
        super.initViews();
        setToolbar("", true);
        // Leaves the loading indicator on while any data set is still missing.
        if (userAnswers == null || groups == null || answers == null) {
            return;
        }

        // Initialize fragments
        if (notAnsweredFragment == null) notAnsweredFragment = UnansweredValueFragment.newInstance();
        if (answeredFragment == null) answeredFragment = AnsweredFragment.newInstance();

        // Init fragment container
        FragmentTabAdapter tabAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        tabAdapter.addFragment(notAnsweredFragment, getString(R.string.value_modify_not_answered));
        tabAdapter.addFragment(answeredFragment, getString(R.string.value_modify_answered));

        ViewPager pager = (ViewPager) findViewById(R.id.value_pager);
        pager.setAdapter(tabAdapter);
        TabLayout tabs = (TabLayout) findViewById(R.id.value_tabs);
        tabs.setupWithViewPager(pager);

        // The loading indicator is turned on in `loadContent` and cleared only here, after the
        // tabs exist.
        setLoading(false);
    }

    /**
     * Returns the activity's own list reference, or null before the options have loaded.
     */
    public ArrayList<MultipleChoiceAnswer> getAnswers() {
        return answers;
    }

    public ArrayList<QuestionGroup> getGroups() {
        return groups;
    }

    /**
     * Null until the user-answers request succeeds.
     */
    public UserMultipleAnswers getUserAnswers() {
        return userAnswers;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value_modify);
        loadContent();
    }

    /**
     * Sends the three requests one after another without waiting, so their completion order is not
     * fixed.
     */
    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getReporter().getUserMultipleAnswers(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // On success the result is cast straight to `UserMultipleAnswers`, so the reporter
                // must deliver that type here.
                userAnswers = (UserMultipleAnswers) result;
                initViews();
            }

            @Override
            public void onFail(TulipType result) {
                TulipUtils.showToast(ValueModifyActivity.this, getString(R.string.network_error_retry));
                // A failure in any one request closes the whole screen.
                finish();
            }
        });

        TULIP.getReporter().getQuestionGroups(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // Only the list inside the `QuestionGroups` wrapper is kept.
                groups = ((QuestionGroups) result).groups;
                initViews();
            }

            @Override
            public void onFail(TulipType result) {
                TulipUtils.showToast(ValueModifyActivity.this, getString(R.string.network_error_retry));
                finish();
            }
        });

        TULIP.getReporter().getMultipleChoiceAnswers(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // Only the list inside the `MultipleChoiceAnswers` wrapper is kept.
                answers = ((MultipleChoiceAnswers) result).answers;
                initViews();
            }

            @Override
            public void onFail(TulipType result) {
                TulipUtils.showToast(ValueModifyActivity.this, getString(R.string.network_error_retry));
                finish();
            }
        });
    }
}
