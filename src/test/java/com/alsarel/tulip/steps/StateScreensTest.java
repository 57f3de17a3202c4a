/*
 * Covers the screens route() sends users to between the form steps: awaiting review, blocked,
 * continuing and suspended. Each test logs a user in at a given state through Steps.user and opens
 * the matching screen. It then changes the server's store or clicks buttons, and checks the next
 * started screen, the toast, and the user's fields in the store. routed() keeps the
 * ActivityController, so the review test can pause and resume the screen and make it look at the
 * state again.
 */
package com.alsarel.tulip.steps;

import static com.alsarel.tulip.steps.Steps.click;
import static com.alsarel.tulip.steps.Steps.dialog;
import static com.alsarel.tulip.steps.Steps.loaded;
import static com.alsarel.tulip.steps.Steps.next;
import static com.alsarel.tulip.steps.Steps.ok;
import static com.alsarel.tulip.steps.Steps.route;
import static com.alsarel.tulip.steps.Steps.string;
import static com.alsarel.tulip.steps.Steps.toast;
import static com.alsarel.tulip.steps.Steps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.alsarel.tulip.Activity.BlockedActivity;
import com.alsarel.tulip.Activity.ConfirmActivity;
import com.alsarel.tulip.Activity.ContinueActivity;
import com.alsarel.tulip.Activity.EssayActivity;
import com.alsarel.tulip.Activity.InitialActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.SuspendActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.server.Store;

/** The screens for users between the steps: awaiting review, blocked, resuming, pausing. */
@RunWith(RobolectricTestRunner.class)
public class StateScreensTest {

    /**
     * Runs once before the class's tests, so each test can reach StandIn.server.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The routed screen, started as the system would, kept so it can be paused and resumed. */
    private static <T extends Activity> ActivityController<T> routed(Class<T> screen) throws Exception {
        // Asserts that route() names this screen before building it. Both route() calls read the
        // same stored state.
        assertEquals(screen.getName(), route().getComponent().getClassName());
        // Built from the route intent, so the screen gets the intent the app's routing makes.
        ActivityController<T> controller = Robolectric.buildActivity(screen, route()).setup();
        loaded(controller.get());
        return controller;
    }

    @Test
    public void confirmScreenWaitsUntilTheReviewPasses() throws Exception {
        // State 8 must route to ConfirmActivity, or routed() fails.
        Store.User user = user("01044000201", 8);
        ActivityController<ConfirmActivity> confirm = routed(ConfirmActivity.class);
        // Nothing has been started and the screen isn't finishing, so the user stays on the
        // waiting screen.
        assertNull(shadowOf(confirm.get()).getNextStartedActivity());
        assertFalse(confirm.get().isFinishing());

        // The store marks the review passed. The screen only notices after a pause and resume,
        // when it reads the state again.
        StandIn.server.store.confirm(user.id);
        confirm.pause().resume();
        assertEquals(MainActivity.class.getName(), next(confirm.get()).getComponent().getClassName());
        // Confirmation sets the state to 1, which leads to MainActivity.
        assertEquals(1, user.verified);
    }

    @Test
    public void blockedUserCanOnlyLogOut() throws Exception {
        Store.User user = user("01044000202", 0);
        BlockedActivity blocked = routed(BlockedActivity.class).get();
        assertNull(shadowOf(blocked).getNextStartedActivity());

        // Log-out asks for confirmation. After OK come the start screen and the logout_success
        // toast, and the server no longer holds a session for the user.
        click(blocked, R.id.logout_button);
        ok(dialog());
        assertEquals(InitialActivity.class.getName(), next(blocked).getComponent().getClassName());
        assertEquals(string(R.string.logout_success), toast());
        assertFalse(StandIn.server.store.sessions.containsValue(user.id));
    }

    @Test
    public void continueTakesUpTheSignupWhereItStopped() throws Exception {
        // At state 20, ContinueActivity goes on to EssayActivity, the same screen route() gives
        // state 20 in StepRulesTest.
        user("01044000203", 20);
        ContinueActivity screen = Robolectric.buildActivity(ContinueActivity.class).setup().get();

        click(screen, R.id.continue_continue_button);
        assertEquals(EssayActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void memberPausesTheAccountThenAsksToResume() throws Exception {
        Store.User user = user("01044000204", 1);
        // Built without an intent, for a user at state 1.
        SuspendActivity suspend = Robolectric.buildActivity(SuspendActivity.class).setup().get();
        loaded(suspend);

        // After confirming the suspend request, the state becomes 11 and the release section
        // appears.
        click(suspend, R.id.suspend_request_button);
        ok(dialog());
        assertEquals(string(R.string.suspend_request_complete), toast());
        assertEquals(11, user.verified);
        assertEquals(View.VISIBLE, suspend.findViewById(R.id.suspend_release_wrapper).getVisibility());

        // The release request is confirmed by the button's new text. The state becomes 17, which
        // still routes to SuspendActivity.
        click(suspend, R.id.suspend_release_button);
        ok(dialog());
        Button release = suspend.findViewById(R.id.suspend_release_button);
        StandIn.waitFor(() -> release.getText().toString().equals(string(R.string.suspend_release_requested)));
        assertEquals(17, user.verified);
        assertEquals(SuspendActivity.class.getName(), route().getComponent().getClassName());
    }
}
