package com.alsarel.tulip.values;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.TulipActivity;
import com.alsarel.tulip.Activity.ValueCompareActivity;
import com.alsarel.tulip.Activity.ValueCompareResultActivity;
import com.alsarel.tulip.Activity.ValueModifyActivity;
import com.alsarel.tulip.InitialActivityTest;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.Type.Question;
import com.google.gson.JsonElement;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.chat.AnsweredFragment;
import app.chat.CompareDetailFragment;
import app.chat.CompareSummaryFragment;
import app.chat.DetailValueFragment2;
import app.chat.UnansweredValueFragment;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.Store;

/** Value settings (answer, change, grouping), the comparison with another user, the guessing game (from the settings tab). */
@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void answersChangedAndGivenAreReadBack() throws Exception {
        Store.User user = InitialActivityTest.logIn("01091000001", 1);
        // Seeds question 1 with option 1 so that it starts in the answered list.
        answer(user, 1, 1);

        ValueModifyActivity screen = openValueModify();
        // Position 0 of the answered list is question 1; clicking its option 2 changes the answer,
        // and the wait checks the Store until the change arrives.
        optionOf(list(screen, AnsweredFragment.class), 0, 2).performClick();
        StandIn.waitFor(() -> chosen(user, 1) == option(1, 2));
        // Question 1 is answered, so question 2 heads the unanswered list.
        optionOf(list(screen, UnansweredValueFragment.class), 0, 3).performClick(); // question 2
        StandIn.waitFor(() -> chosen(user, 2) == option(2, 3));

        // A fresh screen must load both answers back from the server, not keep them from the first
        // screen.
        ValueModifyActivity again = openValueModify();
        assertEquals(option(1, 2), again.getUserAnswers().getAnswerIDfromQuestion(1));
        assertEquals(option(2, 3), again.getUserAnswers().getAnswerIDfromQuestion(2));
        // Both changes land in the answered list: one changed answer plus one new one.
        assertEquals(2, list(again, AnsweredFragment.class).getCount());
    }

    @Test
    public void questionsAreGroupedUnderTheirHeaders() throws Exception {
        Store.User user = InitialActivityTest.logIn("01091000002", 1);
        answer(user, 1, 1);
        answer(user, 4, 1);
        answer(user, 5, 2);

        ValueModifyActivity screen = openValueModify();
        StickyListHeadersAdapter answered = list(screen, AnsweredFragment.class);
        StickyListHeadersAdapter unanswered = list(screen, UnansweredValueFragment.class);
        assertEquals(3, answered.getCount());
        // Three answered plus eight unanswered: eleven questions in all.
        assertEquals(8, unanswered.getCount());
        for (StickyListHeadersAdapter adapter : new StickyListHeadersAdapter[]{answered, unanswered}) {
            FrameLayout parent = new FrameLayout(screen);
            for (int i = 0; i < adapter.getCount(); i++) {
                String group = ((Question) adapter.getItem(i)).group;
                View header = adapter.getHeaderView(i, null, parent);
                assertEquals(group, ((TextView) header.findViewById(R.id.group_text)).getText().toString());
                if (i > 0) {
                    boolean sameGroup = group.equals(((Question) adapter.getItem(i - 1)).group);
                    // Adjacent rows share a header id exactly when their questions share a group.
                    assertEquals(sameGroup, adapter.getHeaderId(i) == adapter.getHeaderId(i - 1));
                }
            }
        }
        assertEquals(0, answered.getHeaderId(0));
        // Position 2 (question 5) sits under the second header, id 1.
        assertEquals(1, answered.getHeaderId(2));
        assertEquals(0, unanswered.getHeaderId(0));
    }

    @Test
    public void comparisonWithAnotherUserSplitsSameAndDifferentAnswers() throws Exception {
        // The first user's answers are compared against; it matches on questions 1 and 6, differs
        // on 2, and questions 8 and 10 are each answered by one side only, so they appear in
        // neither list.
        Store.User other = InitialActivityTest.logIn("01091000003", 1);
        answer(other, 1, 1);
        answer(other, 2, 2);
        answer(other, 6, 3);
        answer(other, 8, 1);
        // This user logs in last, and the fragment is opened with the other user's id.
        Store.User me = InitialActivityTest.logIn("01091000004", 1);
        answer(me, 1, 1);
        answer(me, 2, 1);
        answer(me, 6, 3);
        answer(me, 10, 1);

        TulipActivity host = Robolectric.buildActivity(TulipActivity.class).setup().get();
        Fragment values = DetailValueFragment2.newInstance(String.valueOf(other.id));
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, values).commitNow();
        ViewGroup same = values.getView().findViewById(R.id.same_value_list_wrapper);
        ViewGroup diff = values.getView().findViewById(R.id.diff_value_list_wrapper);
        // Waits for the same-answers list to fill before reading either list.
        StandIn.waitFor(() -> same.getChildCount() > 0);

        assertEquals("[LOVE, Q1, EAT, Q6]", rows(same));
        // Only question 2 differs: option 2 against option 1.
        assertEquals("[LOVE, Q2]", rows(diff));
        // the other user's answer is shown
        assertEquals("반반씩", ((TextView) diff.getChildAt(1).findViewById(R.id.answer_text)).getText().toString());
    }

    @Test
    public void guessingFromTheSettingsTabWithNoAnswerInCommonScoresZeroAndNamesEveryGroup() throws Exception {
        Store.User me = InitialActivityTest.logIn("01091000005", 1);
        answer(me, 1, 1);
        // Both questions get option 1 here, and the guesses below pick option 2, so no guess
        // matches.
        answer(me, 2, 1);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_settings).performClick();
        // The menu item may exist before its listener is attached, so the wait checks both.
        StandIn.waitFor(() -> main.findViewById(R.id.profile_value_compare_menu) != null
                && main.findViewById(R.id.profile_value_compare_menu).hasOnClickListeners());
        main.findViewById(R.id.profile_value_compare_menu).performClick();
        Intent toCompare = shadowOf(main).getNextStartedActivity();
        assertEquals(ValueCompareActivity.class.getName(), toCompare.getComponent().getClassName());
        ValueCompareActivity compare = Robolectric.buildActivity(ValueCompareActivity.class, toCompare).setup().get();
        compare.findViewById(R.id.start_compare_button).performClick();
        ListView questions = compare.findViewById(R.id.value_list);
        // Waits until at least the two questions are listed.
        StandIn.waitFor(() -> questions.getAdapter() != null && questions.getAdapter().getCount() > 1);
        FrameLayout parent = new FrameLayout(compare);
        for (int i = 0; i < 2; i++) { // a guess other than the user's own answer for both questions
            ViewGroup row = (ViewGroup) questions.getAdapter().getView(i, null, parent);
            ((ViewGroup) row.findViewById(R.id.answer_wrapper)).getChildAt(1).performClick();
        }
        // Five Next taps step through five groups; the last one starts the result screen.
        for (int group = 0; group < 5; group++) {
            compare.findViewById(R.id.next_button).performClick();
        }
        Intent result = shadowOf(compare).getNextStartedActivity();

        ActivityController<ValueCompareResultActivity> shown = Robolectric.buildActivity(ValueCompareResultActivity.class, result).setup();
        for (int turn = 0; turn < 2; turn++) { // and again, rotated
            // The second pass recreates the activity, as a rotation would, and the same values
            // must still show.
            ValueCompareResultActivity screen = turn == 0 ? shown.get() : shown.recreate().get();
            StandIn.waitFor(() -> fragment(screen, CompareSummaryFragment.class).getView() != null
                    && fragment(screen, CompareDetailFragment.class).getView() != null);
            View summary = fragment(screen, CompareSummaryFragment.class).getView();
            // No guess matched, so the score is 0 %.
            assertEquals("0 %", ((TextView) summary.findViewById(R.id.summary_percent)).getText().toString());
            ViewGroup groups = summary.findViewById(R.id.summary_detail_wrapper);
            // Five groups at three to a row need two rows.
            assertEquals(2, groups.getChildCount()); // five groups, three a row
            // Row 1 holds the fourth and fifth groups; its first name cell shows THINK.
            assertEquals("THINK", ((TextView) groups.getChildAt(1).findViewById(R.id.group_1_name)).getText().toString());
            ViewGroup wrong = fragment(screen, CompareDetailFragment.class).getView().findViewById(R.id.diff_value_list_wrapper);
            // Both questions were guessed wrong and share the LOVE header.
            assertEquals("[LOVE, Q1, Q2]", rows(wrong));
        }
    }

    private static ValueModifyActivity openValueModify() throws Exception {
        ValueModifyActivity screen = Robolectric.buildActivity(ValueModifyActivity.class).setup().get();
        // Ready only when more than two fragments exist and both list fragments have views.
        StandIn.waitFor(() -> screen.getSupportFragmentManager().getFragments().size() > 2
                && fragment(screen, AnsweredFragment.class).getView() != null
                && fragment(screen, UnansweredValueFragment.class).getView() != null);
        return screen;
    }

    /**
     * Returns the first fragment of the given type and fails the test if there is none.
     */
    private static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static StickyListHeadersAdapter list(FragmentActivity screen, Class<? extends Fragment> type) {
        // Both list fragments keep their list under the same view id, so the type alone picks
        // which list is read.
        StickyListHeadersListView list = fragment(screen, type).getView().findViewById(R.id.value_list);
        return list.getAdapter();
    }

    /** The option view of the row at this position, by its option number. */
    private static View optionOf(StickyListHeadersAdapter adapter, int position, int number) {
        // Builds a fresh row with no recycled view; clicks on it reach the option listeners the
        // adapter set.
        View row = adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        // Options are numbered from 1, children from 0.
        return ((ViewGroup) row.findViewById(R.id.answer_wrapper)).getChildAt(number - 1);
    }

    /** Group headers by name and answers as "Q<question id>", in order. */
    private static String rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A child with a group_text view is a header; any other child is a question row.
            View row = list.getChildAt(i);
            TextView group = row.findViewById(R.id.group_text);
            rows.add(group != null ? group.getText().toString()
                    : "Q" + questionId(((TextView) row.findViewById(R.id.question_text)).getText().toString()));
        }
        return rows.toString();
    }

    private static int questionId(String text) {
        for (JsonElement group : Store.seed("value_questions").getAsJsonArray("groups")) {
            for (JsonElement question : group.getAsJsonObject().getAsJsonArray("questions")) {
                // Matches by exact question text, so any change to the shown wording breaks the
                // lookup.
                if (question.getAsJsonObject().get("question").getAsString().equals(text)) {
                    return question.getAsJsonObject().get("id").getAsInt();
                }
            }
        }
        return -1;
    }

    /** The server's option id of a question's option, numbered from 1 in the seed's order. */
    private static int option(int questionId, int number) {
        // Option ids run on across all questions in seed order: if question 1 has 3 options,
        // option(2, 2) is 3 + 2 = 5.
        int id = 0;
        for (JsonElement group : Store.seed("value_questions").getAsJsonArray("groups")) {
            for (JsonElement question : group.getAsJsonObject().getAsJsonArray("questions")) {
                if (question.getAsJsonObject().get("id").getAsInt() == questionId) {
                    return id + number;
                }
                // Adds this question's option count before moving on to the next question.
                id += question.getAsJsonObject().getAsJsonArray("options").size();
            }
        }
        throw new AssertionError("no question " + questionId);
    }

    private static void answer(Store.User user, int questionId, int number) {
        // Locks the same store object as the server, so the seeded answer is not written while
        // other code holding that lock reads it.
        synchronized (StandIn.server.store) {
            Store.Answer answer = new Store.Answer();
            answer.id = StandIn.server.store.nextId();
            answer.optionId = option(questionId, number);
            // Keyed by question id, so a second answer to the same question replaces the first.
            user.answers.put(questionId, answer);
        }
    }

    private static int chosen(Store.User user, int questionId) {
        synchronized (StandIn.server.store) {
            Store.Answer answer = user.answers.get(questionId);
            // 0 when the question is unanswered, so the waits above keep waiting until an answer
            // arrives.
            return answer == null ? 0 : answer.optionId;
        }
    }
}
