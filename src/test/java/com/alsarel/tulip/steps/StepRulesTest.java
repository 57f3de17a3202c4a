/*
 * Checks what the questionnaire and essay steps refuse, for users logged in at states 4 and 20.
 * The questionnaire test reads question ids through ids() and picks options row by row. It watches
 * the first row's id to tell that the next group has loaded, since the switch waits on the server.
 * The essay test checks the character counter, the toasts for too-short and too-long answers, the
 * 600-character cut, and the pass button, which saves the answers unchanged.
 */
package com.alsarel.tulip.steps;

import static com.alsarel.tulip.steps.Steps.blankImage;
import static com.alsarel.tulip.steps.Steps.click;
import static com.alsarel.tulip.steps.Steps.dialog;
import static com.alsarel.tulip.steps.Steps.loaded;
import static com.alsarel.tulip.steps.Steps.message;
import static com.alsarel.tulip.steps.Steps.next;
import static com.alsarel.tulip.steps.Steps.ok;
import static com.alsarel.tulip.steps.Steps.open;
import static com.alsarel.tulip.steps.Steps.pick;
import static com.alsarel.tulip.steps.Steps.pickPhoto;
import static com.alsarel.tulip.steps.Steps.questionId;
import static com.alsarel.tulip.steps.Steps.questions;
import static com.alsarel.tulip.steps.Steps.route;
import static com.alsarel.tulip.steps.Steps.string;
import static com.alsarel.tulip.steps.Steps.toast;
import static com.alsarel.tulip.steps.Steps.type;
import static com.alsarel.tulip.steps.Steps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alsarel.tulip.Activity.EssayActivity;
import com.alsarel.tulip.Activity.IntroActivity;
import com.alsarel.tulip.Activity.PhotoActivity;
import com.alsarel.tulip.Activity.ValueActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.Store;

/** What each step refuses: unanswered questions, short or long essays, a photo without a face. */
@RunWith(RobolectricTestRunner.class)
public class StepRulesTest {

    /**
     * Runs once before the class's tests, so both tests can reach StandIn.server.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * Collects the id of every row in the adapter, in row order; with zero rows the list is empty.
     */
    private static List<Integer> ids(Adapter questions) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < questions.getCount(); i++) {
            ids.add(questionId(questions, i));
        }
        return ids;
    }

    /** Only required questions are asked; a group goes on when each has a pick; back from the first leaves. */
    @Test
    public void questionnaireGoesGroupByGroup() throws Exception {
        // State 4 routes to IntroActivity, whose next_process button leads to the questionnaire.
        Store.User user = user("01044000301", 4);
        IntroActivity intro = open(route(), IntroActivity.class);
        click(intro, R.id.next_process);
        ValueActivity value = open(next(intro), ValueActivity.class);
        loaded(value);
        // The first group holds questions 1 and 2; the next group starts at 4.
        assertEquals(Arrays.asList(1, 2), ids(questions(value)));
        // Row 0 gets option 2 and row 1 gets nothing, so next is refused and the server stores no
        // answers.
        pick(value, 0, 2);
        click(value, R.id.next_button);
        assertEquals(string(R.string.not_enough_answers), toast());
        assertTrue(user.answers.isEmpty());

        pick(value, 1, 1);
        click(value, R.id.next_button);
        // The group switches only after the server answers, so the test waits for question 4 to
        // head the list.
        StandIn.waitFor(() -> questionId(questions(value), 0) == 4);
        assertEquals(Arrays.asList(4, 5), ids(questions(value)));
        // Answers are keyed by question id. Question 1 with option 2 stores option id 2, and
        // question 2 with option 1 stores 5, so an option id is not its position.
        assertEquals(2, user.answers.get(1).optionId);
        assertEquals(5, user.answers.get(2).optionId);

        // back to the first group: its picks are kept, so it may go on without new ones
        click(value, R.id.prev_button);
        assertEquals(Arrays.asList(1, 2), ids(questions(value)));
        // Clears earlier toasts, so the null check below sees only what this click shows.
        ShadowToast.reset();
        click(value, R.id.next_button);
        StandIn.waitFor(() -> questionId(questions(value), 0) == 4);
        // No toast: the kept picks are enough to go on.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The first prev returns to group one; the second leaves the questionnaire for
        // IntroActivity, with the state still 4.
        click(value, R.id.prev_button);
        click(value, R.id.prev_button);
        assertEquals(IntroActivity.class.getName(), next(value).getComponent().getClassName());
        assertEquals(4, user.verified);
    }

    /** Each answer needs its minimum length and is cut at 600 characters; "pass" saves it as it is. */
    @Test
    public void essayLengthRules() throws Exception {
        // State 20 routes straight to EssayActivity.
        Store.User user = user("01044000302", 20);
        EssayActivity essay = open(route(), EssayActivity.class);
        loaded(essay);

        // This answer is 4 characters including the space, which the counter shows against its
        // minimum as 4/20.
        type(essay, R.id.essay_1_input, "짧은 답");
        type(essay, R.id.essay_2_input, "쉬는 날에는 친구들과 맛있는 음식을 먹으러 다녀요.");
        type(essay, R.id.essay_3_input, "서로의 이야기를 잘 들어 주는 따뜻한 사람을 만나고 싶어요.");
        assertEquals("4/20", ((TextView) essay.findViewById(R.id.essay_1_count)).getText().toString());
        // Next is refused for the short first answer, and nothing is stored on the server.
        click(essay, R.id.next_button);
        assertEquals(string(R.string.essay_limited), toast());
        assertNull(user.tempEssay);

        // Resets toasts, so toast() below waits for the one about length and not the earlier
        // refusal.
        ShadowToast.reset();
        // 601 characters, one over the 600 limit.
        StringBuilder long601 = new StringBuilder();
        for (int i = 0; i < 601; i++) {
            long601.append('가');
        }
        // Typing the long text shows the limit toast, and the field is cut back to 600 characters.
        type(essay, R.id.essay_2_input, long601.toString());
        assertEquals(string(R.string.essay_limit_exceeded), toast());
        assertEquals(600, ((EditText) essay.findViewById(R.id.essay_2_input)).getText().length());

        // Pass, once confirmed, stores the answers as they are. The 4-character answer is kept
        // despite its minimum, the second answer keeps 600 characters, and the state becomes 7.
        click(essay, R.id.pass_button);
        ok(dialog());
        assertEquals(PhotoActivity.class.getName(), next(essay).getComponent().getClassName());
        assertEquals("짧은 답", user.tempEssay[0]);
        assertEquals(600, user.tempEssay[1].length());
        assertEquals(7, user.verified);
    }
}
