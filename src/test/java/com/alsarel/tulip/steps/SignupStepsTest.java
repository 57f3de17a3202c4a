/*
 * Walks one new account through every sign-up screen against the StandIn server. The first screen
 * comes from route(). Each later one is opened from the intent the previous screen started. Each
 * is filled through the Steps helpers, and the server's Store.User is checked after every move.
 * The user's verified value goes 3, 4, 20, 7, 21 and finally 101, so the order is not numeric and
 * each assertion pins the state one step leaves behind. A second test sends basic info the server
 * refuses in three ways. It checks the resulting toast or dialog and that the refused field was
 * cleared.
 */
package com.alsarel.tulip.steps;

import static com.alsarel.tulip.steps.Steps.answerGroup;
import static com.alsarel.tulip.steps.Steps.basicInfo;
import static com.alsarel.tulip.steps.Steps.click;
import static com.alsarel.tulip.steps.Steps.dialog;
import static com.alsarel.tulip.steps.Steps.faceImage;
import static com.alsarel.tulip.steps.Steps.loaded;
import static com.alsarel.tulip.steps.Steps.locationFix;
import static com.alsarel.tulip.steps.Steps.message;
import static com.alsarel.tulip.steps.Steps.next;
import static com.alsarel.tulip.steps.Steps.ok;
import static com.alsarel.tulip.steps.Steps.open;
import static com.alsarel.tulip.steps.Steps.pickPhoto;
import static com.alsarel.tulip.steps.Steps.route;
import static com.alsarel.tulip.steps.Steps.string;
import static com.alsarel.tulip.steps.Steps.toast;
import static com.alsarel.tulip.steps.Steps.type;
import static com.alsarel.tulip.steps.Steps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.alsarel.tulip.Activity.BasicLocationActivity;
import com.alsarel.tulip.Activity.BasicNotificationActivity;
import com.alsarel.tulip.Activity.BlockedActivity;
import com.alsarel.tulip.Activity.EssayActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.PhotoActivity;
import com.alsarel.tulip.Activity.SignupBasicActivity;
import com.alsarel.tulip.Activity.ValueActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppPreferences;
import standin.server.Store;

/** A new account through the sign-up steps, each screen reached by the app's routing. */
@RunWith(RobolectricTestRunner.class)
public class SignupStepsTest {

    /**
     * Runs once before the class's tests; every test here needs StandIn.server running.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void newAccountWalksTheStepsToTheMainScreen() throws Exception {
        // The returned object is the server's own record, so its fields change as the app's
        // requests land and can be asserted directly.
        Store.User user = user("01044000001", 3);

        // route() reads the state the log-in stored. open fails its own assertion unless that
        // state names SignupBasicActivity.
        SignupBasicActivity basic = open(route(), SignupBasicActivity.class);
        // basicInfo picks the female button and 15 May of the given year. That yields birthDay
        // 1990-05-15 and genderInteger 1 below.
        basicInfo(basic, "걷는튤립", 1990, "WELCOME1");
        ValueActivity value = open(next(basic), ValueActivity.class);
        // These fields are read only after next() has seen ValueActivity started, which happens
        // once the server has answered the form.
        assertEquals(4, user.verified);
        assertEquals("걷는튤립", user.name);
        assertEquals("1990-05-15", user.birthDay);
        assertEquals(1, user.genderInteger);
        assertEquals("WELCOME1", user.promotionCode);
        assertEquals(0, user.tulipAmount);

        // Five groups in all. Each call picks option 1 for every row and waits for the next group
        // or the screen finishing. Together they leave 10 stored answers.
        for (int group = 0; group < 5; group++) {
            answerGroup(value);
        }
        EssayActivity essay = open(next(value), EssayActivity.class);
        assertEquals(20, user.verified);
        assertEquals(10, user.answers.size());

        // Text is typed only after the essay screen's loading overlay has gone.
        loaded(essay);
        type(essay, R.id.essay_1_input, "저는 주말마다 산에 오르는 것을 좋아하는 회사원입니다.");
        type(essay, R.id.essay_2_input, "쉬는 날에는 친구들과 맛있는 음식을 먹으러 다녀요.");
        type(essay, R.id.essay_3_input, "서로의 이야기를 잘 들어 주는 따뜻한 사람을 만나고 싶어요.");
        click(essay, R.id.next_button);
        // Each of the three answers is long enough. StepRulesTest shows a short one is refused on
        // next.
        PhotoActivity photo = open(next(essay), PhotoActivity.class);
        assertEquals(7, user.verified);
        // The three inputs are stored in order in tempEssay, so the third input sits at index 2.
        assertEquals("서로의 이야기를 잘 들어 주는 따뜻한 사람을 만나고 싶어요.", user.tempEssay[2]);

        // faceImage draws a skin-toned oval with eyes, so the photo step accepts it and moves on.
        pickPhoto(photo, faceImage());
        click(photo, R.id.next_button);
        BasicLocationActivity location = open(next(photo), BasicLocationActivity.class);
        assertEquals(21, user.verified);
        assertNotNull(user.tempPhoto);

        // The fix must be in place before the click, because the update reads the last known GPS
        // location. These coordinates yield the regionText asserted below.
        locationFix(37.5735, 126.9790);
        click(location, R.id.basic_location_update_button);
        BasicNotificationActivity notification = open(next(location), BasicNotificationActivity.class);
        assertEquals("서울 종로구", user.regionText);

        // Bypassing notifications asks for confirmation first; only OK lets the screen go on.
        click(notification, R.id.basic_notification_bypass_button);
        ok(dialog());
        Intent main = next(notification);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The final state must agree on the server and in the app's stored preferences.
        assertEquals(101, user.verified);
        assertEquals(101, AppPreferences.getUserVerified());
        assertEquals(Integer.valueOf(2), user.counts.get("essayStatus"));
        assertEquals(Integer.valueOf(2), user.counts.get("photoStatus"));
    }

    /** Refused by the server: a taken nickname, an unknown code, then an age that may not join. */
    @Test
    public void refusedBasicInfoShowsItsMessage() throws Exception {
        // The first log-in claims the nickname; the second makes the new user the one the app has
        // stored.
        user("01044000002", 1).name = "먼저온사람";
        Store.User user = user("01044000003", 3);
        SignupBasicActivity basic = open(route(), SignupBasicActivity.class);

        // An empty promotion code, so only the nickname can be refused.
        basicInfo(basic, "먼저온사람", 1990, "");
        assertEquals(string(R.string.duplicated_nickname), toast());
        // The refused nickname is cleared from its field.
        assertEquals("", ((EditText) basic.findViewById(R.id.nickname_input)).getText().toString());

        basicInfo(basic, "새튤립", 1990, "NOSUCH01");
        assertEquals(string(R.string.promotion_code_invalid), toast());
        assertEquals("", ((EditText) basic.findViewById(R.id.promotion_code_input)).getText().toString());
        // The refused code leaves the state at 3 and stores no promotion code.
        assertEquals(3, user.verified);
        assertNull(user.promotionCode);

        // With birth year 2015 the server refuses by age. The dialog's OK leads to
        // BlockedActivity, and the state drops to 0.
        basicInfo(basic, "새튤립", 2015, "");
        assertEquals(string(R.string.age_range_exceed), message(dialog()));
        ok(dialog());
        assertEquals(BlockedActivity.class.getName(), next(basic).getComponent().getClassName());
        assertEquals(0, user.verified);
    }
}
