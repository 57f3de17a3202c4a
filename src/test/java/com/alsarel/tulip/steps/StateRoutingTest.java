package com.alsarel.tulip.steps;

import static com.alsarel.tulip.steps.Steps.click;
import static com.alsarel.tulip.steps.Steps.next;
import static com.alsarel.tulip.steps.Steps.open;
import static com.alsarel.tulip.steps.Steps.route;
import static com.alsarel.tulip.steps.Steps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alsarel.tulip.Activity.InitialActivity;
import com.alsarel.tulip.Activity.IntroActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.SignupBasicActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppPreferences;
import standin.server.Store;

/** What the app does when the user state moves under a sign-up step, and log-out. */
@RunWith(RobolectricTestRunner.class)
public class StateRoutingTest {

    @BeforeClass
    public static void server() throws Exception {
        // Starts the server once for this class, before any screen is built.
        StandIn.start();
    }

    /** The sign-up was finished elsewhere: back on a step, the user is taken to the main screen. */
    @Test
    public void stateMovedElsewhereIsFollowedOnResume() throws Exception {
        Store.User user = user("01044000101", 4);
        // Changed on the server only, after the user is set up, so the app still holds the old
        // state.
        user.verified = 101;

        IntroActivity intro = open(route(), IntroActivity.class);
        assertEquals(MainActivity.class.getName(), next(intro).getComponent().getClassName());
        // The outdated step closes itself as well as starting the main screen.
        assertTrue(intro.isFinishing());
        // The app takes over the server's state.
        assertEquals(101, AppPreferences.getUserVerified());
    }

    /** The session ended elsewhere: back on a step, the user is logged out to the start screen. */
    @Test
    public void lostSessionIsLoggedOutOnResume() throws Exception {
        Store.User user = user("01044000103", 4);
        synchronized (StandIn.server.store) {
            // Every session of this user is removed, under the store's lock.
            StandIn.server.store.sessions.values().removeIf(id -> id == user.id);
        }

        IntroActivity intro = open(route(), IntroActivity.class);
        assertEquals(InitialActivity.class.getName(), next(intro).getComponent().getClassName());
        // Losing the session also clears the stored user.
        assertEquals(0, AppPreferences.getUserMe());
    }

    /** Log-out (SignupBasic's button) ends the session and clears the stored user, not the push token. */
    @Test
    public void logoutClearsTheUserAndKeepsThePushToken() throws Exception {
        Store.User user = user("01044000102", 3);
        AppPreferences.setGcmRegistrationToken("push-token");
        // Opened from the app's routing, as a logged-in user would reach it.
        SignupBasicActivity basic = open(route(), SignupBasicActivity.class);

        click(basic, R.id.logout_button);
        // at once: the screen's on-resume refresh of the user may still answer afterwards
        assertEquals(0, AppPreferences.getUserMe());
        assertEquals(0, AppPreferences.getUserVerified());
        assertEquals("push-token", AppPreferences.getGcmRegistrationToken());
        Intent initial = next(basic);
        assertEquals(InitialActivity.class.getName(), initial.getComponent().getClassName());
        // Compared for equality, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, initial.getFlags());
        // The session ends asynchronously on the server, after the app has already moved on.
        StandIn.waitFor(() -> !StandIn.server.store.sessions.containsValue(user.id));
    }
}
