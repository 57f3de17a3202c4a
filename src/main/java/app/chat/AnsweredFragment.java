/*
 * Shows the user's answered value questions in an expandable sticky-header list and lets a tap on
 * a different option resubmit the answer. onCreateView inflates the layout, then loadData pulls
 * the answers, groups and options from the host ValueModifyActivity, and setupList builds the
 * GroupedQuestionAdapter with a click listener. A click compares the tapped option with the
 * current answer and only then calls submitAnswer, which reports it to the server and, on success,
 * stores it in AppPreferences and tells the adapter.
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
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserMultipleAnswers;

import java.util.ArrayList;

import app.adapter.GroupedQuestionAdapter;
import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

/**
 * Lists the value questions the user has already answered, grouped under sticky headers. A tap on
 * another option of a question submits it and marks it as the chosen one.
 */
public class AnsweredFragment extends BaseFragment {
    ArrayList<QuestionGroup> questionGroups;
    UserMultipleAnswers userMultipleAnswers;
    ArrayList<MultipleChoiceAnswer> multipleChoiceAnswers;
    GroupedQuestionAdapter adapter;
    ExpandableStickyListHeadersListView listView;

    /**
     * The bundle is empty; all data comes from the host activity in loadData.
     */
    public static AnsweredFragment newInstance() {
        AnsweredFragment fragment = new AnsweredFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires the host to be a ValueModifyActivity; with any other host these casts throw.
     */
    private void loadData() {
        userMultipleAnswers = ((ValueModifyActivity) activity).getUserAnswers();
        questionGroups = ((ValueModifyActivity) activity).getGroups();
        multipleChoiceAnswers = ((ValueModifyActivity) activity).getAnswers();
        setupList();
    }

    private void submitAnswer(final MultipleChoiceAnswer answer) {
        if (!isAdded()) {
            return;
        }
        // Set back to false in both callbacks, whichever one the reporter calls.
        setFullscreen(true);
        TULIP.getReporter().answerMultipleChoice(answer.id, new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                setFullscreen(false);
                // Runs even after the fragment has been detached, so the stored filter answer
                // follows the server; the toast and the adapter update need the fragment attached.
                AppPreferences.updateFilterAnswer(answer);
                if (isAdded()) {
                    TulipUtils.showToast(activity, activity.getString(R.string.value_answered));
                    adapter.updateAnswer(answer);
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
        // If any of the three lists is missing, the list view is left without an adapter.
        if (userMultipleAnswers == null || questionGroups == null || multipleChoiceAnswers == null) {
            return;
        }
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter stores each option's MultipleChoiceAnswer in the view's tag.
                MultipleChoiceAnswer answer = (MultipleChoiceAnswer) view.getTag();
                // The option already chosen needs no request.
                if (userMultipleAnswers.getAnswerIDfromQuestion(answer.question.id) != answer.id) {
                    submitAnswer(answer);
                }
            }
        };
        listView = (ExpandableStickyListHeadersListView) rootView.findViewById(R.id.value_list);
        adapter = new GroupedQuestionAdapter(activity,
                questionGroups, multipleChoiceAnswers, userMultipleAnswers, clickListener);

        listView.setAdapter(adapter);
        listView.setDivider(null);

        // Space at the bottom so the last options are not hidden under the footer.
        if (listView.getFooterViewsCount() == 0) {
            // The footer-count check keeps a second setupList call from adding another spacer.
            View emptyFooter = new View(activity);
            // Passing false makes the spacer unselectable, so taps on it do nothing.
            listView.addFooterView(emptyFooter, null, false);
            // The height is 100 dp converted to pixels for the device's density.
            emptyFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TulipUtils.dpToPx(100)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before loadData, because setupList looks the list view up in it.
        rootView = inflater.inflate(R.layout.fragment_answered, container, false);

        loadData();

        return rootView;
    }
}
