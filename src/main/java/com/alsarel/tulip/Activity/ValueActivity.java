/*
 * Walks the user through onboarding question groups one tab at a time, posting the chosen answers
 * for each group to the server before moving on. loadContent starts three independent fetches: the
 * user's saved answers, the question groups and the answer choices. Each success stores its result
 * and calls initViews, which does nothing until all three are present. From then on
 * currentGroupIndex drives the screen: tabs, preloaded selections and the adapter's questions are
 * rebuilt from it on each move between groups. selectedAnswers holds only the current group's
 * choices, keyed by question id.
 */
package com.alsarel.tulip.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.MultipleChoiceAnswer;
import com.alsarel.tulip.Type.MultipleChoiceAnswers;
import com.alsarel.tulip.Type.Question;
import com.alsarel.tulip.Type.QuestionGroup;
import com.alsarel.tulip.Type.QuestionGroups;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserMultipleAnswer;
import com.alsarel.tulip.Type.UserMultipleAnswers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.QuestionAdapter;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class ValueActivity extends TulipActivity {

    /**
     * Filled by the question-group fetch and indexed by currentGroupIndex, so its order sets the
     * tab order.
     */
    ArrayList<QuestionGroup> groups;
    /**
     * All answer choices from the server; submitAnswers searches it to turn a returned answer id
     * back into an object.
     */
    ArrayList<MultipleChoiceAnswer> answers;
    /**
     * The user's answers already on the server; used to preload selections and updated in place
     * after each successful post.
     */
    UserMultipleAnswers userAnswers;

    ListView valueList;
    QuestionAdapter adapter;

    /**
     * Position of the shown group in groups, 0-based; set to 0 in initViews and then moved one
     * step at a time.
     */
    int currentGroupIndex;
    LinearLayout groupArea;

    /**
     * Question id to chosen answer id for the current group. A second pick for the same question
     * replaces the first, so its size counts distinct answered questions.
     */
    Map<Integer, Integer> selectedAnswers = new HashMap<>();

    int progress = 0;
    int answeredCount = 0;
    /**
     * Number of required questions in the current group, refreshed as a side effect of
     * getRequiredQuestions; the next button compares it with selectedAnswers.size().
     */
    int requiredCount = 0;

    /**
     * Collects the current group's questions whose requirement flag is set and stores their count
     * in requiredCount. Every caller hands the result to the adapter, so the adapter and the
     * next-button check use the same set. For example, a group of five questions with three
     * required gives requiredCount 3.
     */
    private ArrayList<Question> getRequiredQuestions() {
        ArrayList<Question> requiredQuestions = new ArrayList<>();
        requiredCount = 0;
        for (Question question : groups.get(currentGroupIndex).getQuestions()) {
            if (question.requirement) {
                requiredQuestions.add(question);
            }
        }
        requiredCount = requiredQuestions.size();
        return requiredQuestions;
    }

    private void showNextGroup() {
        // On the last group there is nothing further to show, so the flow leaves this screen; with
        // five groups this happens when currentGroupIndex is 4.
        if (currentGroupIndex + 1 == groups.size()) {
            logEvent("Signup", "signup_move_write");
            TulipUtils.navigateByVerified(this, 20);
        } else {
            // restoreSelections must run before updateItems, because the adapter is handed the
            // selectedAnswers map that it rebuilds for the new index.
            currentGroupIndex += 1;
            buildGroupTabs();
            restoreSelections();
            applyListBackground();
            adapter.updateItems(currentGroupIndex, selectedAnswers, getRequiredQuestions());
            valueList.setSelection(0);
        }
    }

    private void showPreviousGroup() {
        // Also called when any of the three fetches fails. currentGroupIndex is still 0 then,
        // since it only moves after a full initViews, so this branch runs and groups, which may be
        // null, is never touched.
        if (currentGroupIndex == 0) {
            TulipUtils.navigateByVerified(this, 4);
        } else {
            currentGroupIndex -= 1;
            buildGroupTabs();
            restoreSelections();
            adapter.updateItems(currentGroupIndex, selectedAnswers, getRequiredQuestions());
            valueList.smoothScrollToPosition(0);
        }
    }

    private void submitAnswers() {
        setLoading(true);
        // selectedAnswers holds only the current group's choices, so only they are posted.
        ArrayList<Integer> answerIds = new ArrayList<Integer>(selectedAnswers.values());
        TULIP.getReporter().postMultipleAnswers(answerIds, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Each element is a saved answer whose answer field ends in the answer id as its
                // last path segment. That id is matched against answers to rebuild the full
                // object, which then takes the place of the user's earlier answer to the same
                // question. A JSONException skips only that element.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        UserMultipleAnswer userAnswer = new UserMultipleAnswer();
                        JSONObject jsonObj = response.getJSONObject(i);
                        userAnswer.id = Integer.parseInt(jsonObj.get("id").toString());
                        userAnswer.user = jsonObj.getString("user");
                        String tempId = jsonObj.get("answer").toString();
                        int answerId = Integer.parseInt(TulipUtils.getLastPathSegment(tempId));
                        for (MultipleChoiceAnswer answer : answers) {
                            if (answer.id == answerId) {
                                userAnswer.answer = answer;
                                break;
                            }
                        }
                        // The earlier answer to the same question is removed before the new one is
                        // added, so later restoreSelections calls find the newly posted choice.
                        UserMultipleAnswer oldAnswer = userAnswers.getFromQuestion(userAnswer.answer.question.id);
                        userAnswers.userAnswers.remove(oldAnswer);
                        userAnswers.userAnswers.add(userAnswer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                setLoading(false);
                // The next group is shown only after a successful post. On failure the user stays
                // on this group.
                showNextGroup();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                // Loading is cleared while the group and its selections stay as they are, so
                // pressing next again retries the post.
                setLoading(false);
                TulipUtils.showToast(ValueActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject res) {
                setLoading(false);
                TulipUtils.showToast(ValueActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    /**
     * Rebuilds selectedAnswers for the current group from answers already saved on the server,
     * limited to required questions. A user who answered this group before can then press next
     * without choosing again.
     */
    private void restoreSelections() {
        selectedAnswers.clear();
        for (Question question : groups.get(currentGroupIndex).getQuestions()) {
            if (question.requirement && userAnswers.containsQuestion(question.id)) {
                selectedAnswers.put(question.id,
                        userAnswers.getAnswerIDfromQuestion(question.id));
            }
        }
    }

    private void applyListBackground() {
        if (valueList == null) {
            valueList = (ListView) findViewById(R.id.value_list);
        }
        // Each of the first five groups has its own color string from preferences, and an index of
        // 5 or more keeps the list's current color. Color.parseColor throws if the stored string
        // is not a valid color.
        if (currentGroupIndex == 0) {
            valueList.setBackgroundColor(Color.parseColor(AppPreferences.getValueColor1()));
        } else if (currentGroupIndex == 1) {
            valueList.setBackgroundColor(Color.parseColor(AppPreferences.getValueColor2()));
        } else if (currentGroupIndex == 2) {
            valueList.setBackgroundColor(Color.parseColor(AppPreferences.getValueColor3()));
        } else if (currentGroupIndex == 3) {
            valueList.setBackgroundColor(Color.parseColor(AppPreferences.getValueColor4()));
        } else if (currentGroupIndex == 4) {
            valueList.setBackgroundColor(Color.parseColor(AppPreferences.getValueColor5()));
        }
    }

    /**
     * The tab row is built once, on the first call while groupArea is still null. It holds one
     * inflated view per group, each with width 0 and weight 1 so all tabs share the row equally,
     * and each tagged with its group index. Later calls only restyle the existing tabs.
     */
    private void buildGroupTabs() {
        if (groupArea == null) {
            groupArea = (LinearLayout) findViewById(R.id.group_area);
            for (QuestionGroup group : groups) {
                LinearLayout groupLayout = (LinearLayout) LayoutInflater.from(this)
                        .inflate(R.layout.layout_value_group, null);
                groupLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                TextView groupText = (TextView) groupLayout.findViewById(R.id.group_text);
                ImageView groupEmoji = (ImageView) groupLayout.findViewById(R.id.group_emoji);
                ImageView groupTextImage = (ImageView) groupLayout.findViewById(R.id.group_text_image);
                String str = group.name.length() > 3 ? group.name : group.name;
                groupText.setText(str);
                // Icons are picked by exact group name; a name outside these five leaves both
                // images unset.
                if (str.equals("LOVE")) {
                    groupEmoji.setImageResource(R.drawable.love_icon);
                    groupTextImage.setImageResource(R.drawable.love_black);
                } else if (str.equals("WORK")) {
                    groupEmoji.setImageResource(R.drawable.work_icon);
                    groupTextImage.setImageResource(R.drawable.work_black);
                } else if (str.equals("EAT")) {
                    groupEmoji.setImageResource(R.drawable.eat_icon);
                    groupTextImage.setImageResource(R.drawable.eat_black);
                } else if (str.equals("PLAY")) {
                    groupEmoji.setImageResource(R.drawable.play_icon);
                    groupTextImage.setImageResource(R.drawable.play_black);
                } else if (str.equals("THINK")) {
                    groupEmoji.setImageResource(R.drawable.think_icon);
                    groupTextImage.setImageResource(R.drawable.think_black);
                }
                groupText.setTag(groups.indexOf(group));
                groupArea.addView(groupLayout, groups.indexOf(group));
            }
        }
        // Runs on every call. The tab at currentGroupIndex gets the main text color and black
        // label image, and every other tab gets the unselected color and grey image. It matches on
        // the tab's text, so it covers the same five names as the icon setup.
        for (int i = 0; i < groupArea.getChildCount(); i++) {
            View groupLayout = groupArea.getChildAt(i);
            TextView groupText = (TextView) groupLayout.findViewById(R.id.group_text);
            ImageView groupTextImage = (ImageView) groupLayout.findViewById(R.id.group_text_image);
            if (i == currentGroupIndex) {
                groupText.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
                if (groupText.getText().toString().equals("LOVE")) {
                    groupTextImage.setImageResource(R.drawable.love_black);
                } else if (groupText.getText().toString().equals("WORK")) {
                    groupTextImage.setImageResource(R.drawable.work_black);
                } else if (groupText.getText().toString().equals("EAT")) {
                    groupTextImage.setImageResource(R.drawable.eat_black);
                } else if (groupText.getText().toString().equals("PLAY")) {
                    groupTextImage.setImageResource(R.drawable.play_black);
                } else if (groupText.getText().toString().equals("THINK")) {
                    groupTextImage.setImageResource(R.drawable.think_black);
                }
            } else {
                groupText.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));
                if (groupText.getText().toString().equals("LOVE")) {
                    groupTextImage.setImageResource(R.drawable.love_grey);
                } else if (groupText.getText().toString().equals("WORK")) {
                    groupTextImage.setImageResource(R.drawable.work_grey);
                } else if (groupText.getText().toString().equals("EAT")) {
                    groupTextImage.setImageResource(R.drawable.eat_grey);
                } else if (groupText.getText().toString().equals("PLAY")) {
                    groupTextImage.setImageResource(R.drawable.play_grey);
                } else if (groupText.getText().toString().equals("THINK")) {
                    groupTextImage.setImageResource(R.drawable.think_grey);
                }
            }
        }
    }

    @Override
    protected void initViews() {
        // Each fetch callback calls this method, so it must return until all three results have
        // arrived. Only the first call that finds all three set builds the screen.
        if (userAnswers == null || groups == null || answers == null) {
            return;
        }

        super.initViews();
        currentGroupIndex = 0;
        buildGroupTabs();
        restoreSelections();

        // A tap stores the tapped answer under its question id, replacing any earlier pick for
        // that question, and pushes the map back to the adapter.
        View.OnClickListener itemClickListener = view -> {
            MultipleChoiceAnswer answer = (MultipleChoiceAnswer) view.getTag();
            TulipAmpli.track(String.format("onboarding value: question %d answered", answer.question.id), new HashMap<String, Object>(){{
                put("answer id", answer.id);
            }});
            selectedAnswers.put(answer.question.id, answer.id);
            adapter.setSelectedAnswers(selectedAnswers);
        };
        valueList = (ListView) findViewById(R.id.value_list);
        applyListBackground();
        // The adapter receives only group 0's required questions, along with the same
        // selectedAnswers map instance that later steps mutate.
        adapter = new QuestionAdapter(this, getRequiredQuestions(), answers, selectedAnswers,
                itemClickListener, currentGroupIndex);
        valueList.setAdapter(adapter);
        LinearLayout footer = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.layout_join_footer, null);
        footer.setBackgroundColor(Color.TRANSPARENT);
        // The footer is made transparent so the list's group background shows behind it.
        valueList.addFooterView(footer);

        ((Button) findViewById(R.id.prev_button)).setOnClickListener(v -> showPreviousGroup());
        ((Button) findViewById(R.id.next_button)).setOnClickListener(v -> {
            // Every required question needs a choice before posting; with 3 required and 2 chosen,
            // the user only sees a toast.
            if (requiredCount == selectedAnswers.size()) {
                String[] trackName = {
                        "onboarding value: relationship questions answered",
                        "onboarding value: family questions answered",
                        "onboarding value: career questions answered",
                        "onboarding value: style questions answered",
                        "onboarding value: faith questions answered"
                };
                // The bounds check stops an index past the five names from throwing; such groups
                // are submitted without a tracking event.
                if (currentGroupIndex < 5) {
                    TulipAmpli.track(trackName[currentGroupIndex]);
                }
                submitAnswers();
            } else {
                TulipUtils.showToast(ValueActivity.this, getString(R.string.not_enough_answers));
            }
        });

        // loadContent turned loading on, and it is cleared here once the screen is built.
        setLoading(false);
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when confirmExitOnBack returns true; otherwise the back press
        // has no effect.
        if (TulipUtils.confirmExitOnBack(this)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value);
        // The layout must be set before loadContent, because initViews looks up its views by id.
        loadContent();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        setupToolbarWithoutMenu("", false);

        // The three requests are started together and may finish in any order; none waits for
        // another.
        TULIP.getReporter().getUserMultipleAnswers(new ResultCallback() {
            @Override
            public void onSuccess(TulipType type) {
                userAnswers = (UserMultipleAnswers) type;
                initViews();
            }

            @Override
            public void onFail(TulipType type) {
                TulipUtils.showToast(ValueActivity.this, getString(R.string.network_error_retry));
                ValueActivity.this.showPreviousGroup();
            }
        });

        TULIP.getReporter().getQuestionGroups(new ResultCallback() {
            @Override
            public void onSuccess(TulipType type) {
                QuestionGroups result = (QuestionGroups) type;
                groups = result.groups;
                initViews();
            }

            @Override
            public void onFail(TulipType type) {
                TulipUtils.showToast(ValueActivity.this, getString(R.string.network_error_retry));
                ValueActivity.this.showPreviousGroup();
            }
        });

        TULIP.getReporter().getMultipleChoiceAnswers(new ResultCallback() {
            @Override
            public void onSuccess(TulipType type) {
                MultipleChoiceAnswers result = (MultipleChoiceAnswers) type;
                answers = result.answers;
                initViews();
            }

            @Override
            public void onFail(TulipType type) {
                TulipUtils.showToast(ValueActivity.this, getString(R.string.network_error_retry));
                ValueActivity.this.showPreviousGroup();
            }
        });
    }


}
