/*
 * Lets the user pick up to five multiple-choice answers as search filters, shown under one tab per
 * question group, and saves them on the server and in AppPreferences. loadContent starts two
 * requests (the user's answers and the question groups), reads the saved filters, and calls
 * initViews after each. initViews returns early until userAnswers, questionGroups and filterValues
 * are all set, so the call that finds all three set builds the screen. selectedAnswers is shared
 * by the row click listener, the adapter, the counter and submitFilter. While isFilterMandatory
 * holds, both back and cancel are refused.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.adapter.FilterValueAdapter;
import app.util.AppPreferences;
import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.MultipleChoiceAnswer;
import com.alsarel.tulip.Type.QuestionGroup;
import com.alsarel.tulip.Type.QuestionGroups;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserFilterValue;
import com.alsarel.tulip.Type.UserMultipleAnswer;
import com.alsarel.tulip.Type.UserMultipleAnswers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;

public class FilterSelectActivity extends TulipActivity {

    /**
     * Index into questionGroups of the shown tab. It also equals the tab's child index in
     * groupArea, because each tab is added at its list index.
     */
    int selectedGroupIndex;
    UserMultipleAnswers userAnswers;
    ArrayList<QuestionGroup> questionGroups;
    /**
     * The working selection. It starts with the saved filter answers from loadContent, and the
     * click listener never adds an answer once five are held.
     */
    ArrayList<MultipleChoiceAnswer> selectedAnswers = new ArrayList<MultipleChoiceAnswer>();
    ListView filterList;
    LinearLayout groupArea;
    FilterValueAdapter adapter;
    TextView counterText;
    ArrayList<UserFilterValue> filterValues;

    /**
     * Picks the user's answers whose question group name equals the current tab's group name.
     * Matches are inserted at the front, but the sort by Constants.byUserAnswerQuestionId sets the
     * final order.
     */
    private ArrayList<UserMultipleAnswer> getAnswersForSelectedGroup() {
        ArrayList<UserMultipleAnswer> answers = new ArrayList<UserMultipleAnswer>();
        for (UserMultipleAnswer a : userAnswers.userAnswers) {
            if (a.answer.question.group.contentEquals(questionGroups.get(selectedGroupIndex).name)) {
                answers.add(0, a);
            }
        }

        Collections.sort(answers, Constants.byUserAnswerQuestionId);

        return answers;
    }

    // A filter is required when the user's group is listed and no filter has been saved yet.
    private boolean isFilterMandatory() {
        return Constants.group6Ids.contains(AppPreferences.getUserVerified())
                && filterValues.size() == 0;
    }

    private void submitFilter() {
        setLoading(true);

        // The analytics event carries a JSON array holding the question id of each selected
        // answer.
        TulipAmpli.track("search: filter edited", new HashMap<String, Object>(){{
            put("questions", new JSONArray(){{
                for (MultipleChoiceAnswer a: selectedAnswers) {
                    put(a.question.id);
                }
            }});
        }});

        // On success the count is logged, the selection is saved to preferences, RESULT_OK goes
        // back to the caller and the screen closes. On failure the screen stays open with the
        // selection intact.
        TULIP.getInstance().getUserFilters(selectedAnswers, new ResultCallback() {
            @Override
            public void onFail(TulipType response) {
                setLoading(false);
                TulipUtils.showToast(FilterSelectActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(TulipType response) {
                setLoading(false);
                logEventWithValue(
                        "Search",
                        "search_value_setting_ok",
                        selectedAnswers.size());
                AppPreferences.saveFilterAnswers(selectedAnswers);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void setupDefaults() {
    }

    private void updateCounter() {
        if (selectedAnswers.size() == 0) {
            counterText.setText(R.string.filter_counter_intro);
        } else {
            // The format gets the limit 5 and the current count; with two answers picked, the
            // arguments are 5 and 2.
            counterText.setText(String.format(getString(R.string.filter_counter_format), 5, selectedAnswers.size()));
        }
    }

    private void refreshGroupTabs() {
        // Tabs are inflated only on the first call. Later calls, made from tab clicks, skip
        // straight to the restyling loop.
        if (groupArea == null) {
            groupArea = (LinearLayout)findViewById(R.id.group_area);

            for (QuestionGroup g : questionGroups) {
                LinearLayout tab = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_filter_value_group, null);
                // Width 0 with weight 1 gives every tab an equal share of the row.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                TextView textView = tab.findViewById(R.id.group_text);
                ImageView imageView = tab.findViewById(R.id.group_emoji);
                ImageView textImg = tab.findViewById(R.id.group_text_image);
                String name = g.name.length() > 3 ? g.name : g.name;
                // The shown text is what the icon checks below compare. A name matching none of
                // the five exact upper-case strings keeps the layout's default images.
                textView.setText(name);

                // Icons are hardcoded per group name.
                if(name.equals("LOVE")){
                    imageView.setImageResource(R.drawable.love_icon);
                    textImg.setImageResource(R.drawable.love_black);
                }
                else if(name.equals("WORK")){
                    imageView.setImageResource(R.drawable.work_icon);
                    textImg.setImageResource(R.drawable.work_black);
                }
                else if(name.equals("EAT")){
                    imageView.setImageResource(R.drawable.eat_icon);
                    textImg.setImageResource(R.drawable.eat_black);
                }
                else if(name.equals("PLAY")){
                    imageView.setImageResource(R.drawable.play_icon);
                    textImg.setImageResource(R.drawable.play_black);
                }
                else if(name.equals("THINK")){
                    imageView.setImageResource(R.drawable.think_icon);
                    textImg.setImageResource(R.drawable.think_black);
                }


                // The group's index is stored as a tag so the click handler can read it back.
                textView.setTag(questionGroups.indexOf(g));

                tab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // After reading the index, the list gets that group's rows, the tabs are
                        // restyled without being re-inflated, and the list scrolls to the top.
                        selectedGroupIndex = (Integer)view.findViewById(R.id.group_text).getTag();
                        adapter.resetItems(selectedGroupIndex, getAnswersForSelectedGroup());

                        refreshGroupTabs();

                        filterList.smoothScrollToPosition(0);
                    }
                });

                // Inserting at the list index keeps child i matched to group i, which the loop
                // below relies on.
                groupArea.addView(tab, questionGroups.indexOf(g));
            }
        }

        // Restyles every tab. The selected tab gets the main text colour and black label image,
        // and the others get the unselected colour and grey images.
        for (int i=0;i<groupArea.getChildCount();i++){
            View v = groupArea.getChildAt(i);
            TextView textView = v.findViewById(R.id.group_text);
            ImageView textImg = v.findViewById(R.id.group_text_image);

            if (i == selectedGroupIndex) {
                textView.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
                if(textView.getText().toString().equals("LOVE")){
                    textImg.setImageResource(R.drawable.love_black);
                }
                else if(textView.getText().toString().equals("WORK")){
                    textImg.setImageResource(R.drawable.work_black);
                }
                else if(textView.getText().toString().equals("EAT")){
                    textImg.setImageResource(R.drawable.eat_black);
                }
                else if(textView.getText().toString().equals("PLAY")){
                    textImg.setImageResource(R.drawable.play_black);
                }
                else if(textView.getText().toString().equals("THINK")){
                    textImg.setImageResource(R.drawable.think_black);
                }
            }
            else{
                textView.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));
                if(textView.getText().toString().equals("LOVE")){
                    textImg.setImageResource(R.drawable.love_grey);
                }
                else if(textView.getText().toString().equals("WORK")){
                    textImg.setImageResource(R.drawable.work_grey);
                }
                else if(textView.getText().toString().equals("EAT")){
                    textImg.setImageResource(R.drawable.eat_grey);
                }
                else if(textView.getText().toString().equals("PLAY")){
                    textImg.setImageResource(R.drawable.play_grey);
                }
                else if(textView.getText().toString().equals("THINK")){
                    textImg.setImageResource(R.drawable.think_grey);
                }
            }
        }
    }

    @Override
    protected void initViews(){
        // Guards against building with partial data, since this method is called after each of the
        // two responses and after the preferences read.
        if (userAnswers == null || questionGroups == null || filterValues == null) {
            return;
        }

        // The layout is set only once the data is ready, and every view lookup below depends on
        // it.
        setContentView(R.layout.activity_filter_select);
        super.initViews();

        // Each build starts on the first group's tab.
        selectedGroupIndex = 0;
        refreshGroupTabs();
        setupDefaults();

        View.OnClickListener answerClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's tag holds the UserMultipleAnswer it shows.
                UserMultipleAnswer answer = (UserMultipleAnswer)view.getTag();
                boolean alreadySelected = false;
                MultipleChoiceAnswer selectedAnswer = null;
                // Matches by answer id, so an answer restored from preferences is recognised even
                // when it is a different object from the row's answer.
                for (MultipleChoiceAnswer a : selectedAnswers) {
                    if (a.id == answer.answer.id) {
                        alreadySelected = true;
                        selectedAnswer = a;
                        break;
                    }
                }
                if (alreadySelected) {
                    selectedAnswers.remove(selectedAnswer);
                } else {
                    // A sixth pick shows the limit toast and leaves the selection unchanged. The
                    // counter and adapter are refreshed in every case.
                    if (selectedAnswers.size() < 5) {
                        selectedAnswers.add(answer.answer);
                    } else {
                        TulipUtils.showToast(FilterSelectActivity.this, getString(R.string.filter_limit));
                    }
                }
                updateCounter();
                adapter.setSelectedAnswers(selectedAnswers);
            }
        };

        filterList = (ListView)findViewById(R.id.filter_list);
        // A 100dp white footer adds blank space after the last row.
        View footer = new View(this);
        footer.setBackgroundColor(Color.WHITE);
        footer.setLayoutParams(new android.widget.AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, TulipUtils.dpToPx(100)));
        filterList.addFooterView(footer);
        adapter = new FilterValueAdapter(this, getAnswersForSelectedGroup(), selectedAnswers, answerClicked, selectedGroupIndex);
        filterList.setAdapter(adapter);

        TextView saveButton = (TextView)findViewById(R.id.save_filter_text);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving needs at least one answer. When the filter is mandatory, the user must
                // confirm a dialog first; otherwise the filter is submitted directly.
                if(selectedAnswers.size() == 0) {
                    TulipUtils.showToast(FilterSelectActivity.this, getString(R.string.filter_minimum_requirement));
                } else if (isFilterMandatory()) {
                    TulipUtils.showTitledConfirmDialog(
                            FilterSelectActivity.this,
                            getString(R.string.filter_select_ok_dialog_title),
                            getString(R.string.filter_select_ok_dialog_guide),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitFilter();
                                }
                            });
                } else {
                    submitFilter();
                }
            }
        });

        TextView cancelButton = (TextView)findViewById(R.id.filter_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel goes through onBackPressed, so the mandatory-filter block applies to it
                // too.
                onBackPressed();
            }
        });

        counterText = (TextView)findViewById(R.id.filter_counter);
        // counterText is assigned before this first update. The answer listener can only call
        // updateCounter after this point, once the screen is built.
        updateCounter();

        // Clears the loading state set at the start of loadContent.
        setLoading(false);
    }

    @Override
    public void onBackPressed() {
        // While a filter is mandatory, back is refused with a toast, so the user must save a
        // filter to leave.
        if (isFilterMandatory()) {
            TulipUtils.showToast(this, getString(R.string.filter_back_press_denied));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadContent();
    }

    @Override
    protected void loadContent() {
        setLoading(true);

        TULIP.getInstance().getUserMultipleAnswers(new ResultCallback() {
            @Override
            public void onSuccess(TulipType response) {
                // Each response is stored and then a build is attempted, so whichever response
                // arrives last triggers the build.
                userAnswers = (UserMultipleAnswers)response;
                initViews();
            }

            @Override
            public void onFail(TulipType response) {
                TulipUtils.showToast(FilterSelectActivity.this, getString(R.string.network_error_retry));
                // If either request fails, the screen closes.
                finish();
            }
        });

        TULIP.getInstance().getQuestionGroups(new ResultCallback() {
            @Override
            public void onSuccess(TulipType response) {
                questionGroups = ((QuestionGroups)response).groups;
                initViews();
            }

            @Override
            public void onFail(TulipType response) {
                TulipUtils.showToast(FilterSelectActivity.this, getString(R.string.network_error_retry));
                finish();
            }
        });

        // Saved filters are read at once and copied into selectedAnswers. They then show as
        // selected and count toward the five-answer limit.
        filterValues = AppPreferences.getFilterAnswers();
        for (UserFilterValue a : filterValues) {
            selectedAnswers.add(a.answer);
        }

        // This call covers the case where both responses were handled before filterValues was set.
        initViews();
    }
}
