/*
 * Lists the value questions the user has not yet answered and sends a chosen answer to the server.
 * The data comes from the host `ValueModifyActivity`: `onCreate` resets the adapter state,
 * `onCreateView` inflates the layout, and `loadData` pulls answers and groups from the host and
 * builds the adapter in `setupList`. Each tap on an answer view reads the `MultipleChoiceAnswer`
 * from the view's tag and submits it. On success the preferences and unanswered count are updated
 * and the answer is passed to the adapter. An empty list is replaced by the "all answered" view.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.alsarel.tulip.Activity.ValueModifyActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.MultipleChoiceAnswer;
import com.alsarel.tulip.Type.QuestionGroup;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserMultipleAnswers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.adapter.ValueAnswerAdapter;
import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

public class UnansweredValueFragment extends BaseFragment {
    ArrayList<QuestionGroup> questionGroups;
    UserMultipleAnswers userMultipleAnswers;
    ArrayList<MultipleChoiceAnswer> multipleChoiceAnswers;
    ValueAnswerAdapter adapter;
    ExpandableStickyListHeadersListView listView;

    Map<Integer, Integer> answerMap = new HashMap<Integer, Integer>();

    private void loadData() {
        // `setupList` turns full screen off at its end. If any of the three host values is null,
        // it returns before that step and full screen stays on.
        setFullscreen(true);
        // The cast requires the host to be a `ValueModifyActivity`.
        userMultipleAnswers = ((ValueModifyActivity) activity).getUserAnswers();
        questionGroups = ((ValueModifyActivity) activity).getGroups();
        multipleChoiceAnswers = ((ValueModifyActivity) activity).getAnswers();
        setupList();
    }

    public static UnansweredValueFragment newInstance() {
        UnansweredValueFragment fragment = new UnansweredValueFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void submitAnswer(final MultipleChoiceAnswer answer) {
        // A detached fragment sends nothing, and no full-screen state is set for it.
        if (!isAdded()) {
            return;
        }
        setFullscreen(true);
        TULIP.getReporter().answerMultipleChoice(answer.id, new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                trackEvent("Setting", "setting_new_answer");
                setFullscreen(false);
                // The filter answer is updated even if the fragment has been detached meanwhile.
                // The tracking, count decrement, toast and adapter update run only while it is
                // still added.
                AppPreferences.updateFilterAnswer(answer);
                if (isAdded()) {
                    // For example, question id 7 produces the event name "settings: question 7
                    // answered".
                    TulipAmpli.track(String.format("settings: question %d answered", answer.question.id),
                            new HashMap<String, Object>() {{
                                put("answer id", answer.id);
                            }});
                    AppPreferences.decrementNotAnsweredCount();
                    TulipUtils.showToast(activity, activity.getString(R.string.value_answered));
                    adapter.addAnswer(answer);
                }
            }

            @Override
            public void onFail(TulipType t) {
                setFullscreen(false);
                TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
            }
        });
    }

    private void setupList() {
        if (userMultipleAnswers == null || questionGroups == null || multipleChoiceAnswers == null) {
            return;
        }
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each clickable answer view must carry its `MultipleChoiceAnswer` as its tag, or
                // this cast fails.
                final MultipleChoiceAnswer answer = (MultipleChoiceAnswer) view.getTag();
                submitAnswer(answer);
            }
        };
        listView = (ExpandableStickyListHeadersListView) rootView.findViewById(R.id.value_list);
        adapter = new ValueAnswerAdapter(activity,
                questionGroups, multipleChoiceAnswers, userMultipleAnswers, clickListener);

        listView.setAdapter(adapter);
        listView.setDivider(null);

        //add space at bottom to see footer
        if (listView.getFooterViewsCount() == 0) {
            View emptyFooter = new View(activity);
            listView.addFooterView(
                    emptyFooter, null, false);
            emptyFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TulipUtils.dpToPx(100)));
        }

        // When the adapter has no rows, the list is hidden and the "all answered" view is shown
        // instead.
        if (adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            rootView.findViewById(R.id.all_value_answered).setVisibility(View.VISIBLE);
        }
        setFullscreen(false);
    }


    /**
     * Drops the list state of an earlier view, so onCreateView builds it again from the host's
     * current data.
     */
    private void init() {
        adapter = null;
        answerMap.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `rootView` must be assigned before `loadData`, because `setupList` looks up the list
        // view inside it.
        rootView = inflater.inflate(R.layout.fragment_not_answered, container, false);

        loadData();

        return rootView;
    }
}
