/*
 * Drives the welcome screen under Robolectric against the StandIn server. Each test clicks or
 * types on the screen, then checks which activity it starts next and what AppPreferences and
 * StandIn.server.store hold afterwards. The first test joins through the fb join button. It then
 * reopens the screen, waits for the user's session to be gone, and logs in again to the same
 * account. The second test creates a user in the store and signs in by typing that user's id into
 * the test log-in field.
 */
package com.alsarel.tulip.signup;

import static com.alsarel.tulip.signup.Screens.click;
import static com.alsarel.tulip.signup.Screens.next;
import static com.alsarel.tulip.signup.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.SignupBasicActivity;
import com.alsarel.tulip.Activity.WelcomeActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppPreferences;
import standin.server.Store;

/** The older Facebook entry: join, then log in again, through app_login; its debug test log-in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Runs once before any test in the class, so both tests rely on StandIn.server being up and
     * reachable through its store.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void facebookJoinThenLogIn() throws Exception {
        // setup() takes the activity through create, start and resume, so its start-up work has
        // run before the first click.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(welcome, R.id.fb_join_button);
        assertEquals(SignupBasicActivity.class.getName(), next(welcome).getComponent().getClassName());

        Store.User user = StandIn.server.store.users.get(AppPreferences.getUserMe());
        assertNotNull(user.facebookId);
        assertEquals(3, AppPreferences.getUserVerified());

        // Started again mid sign-up, the screen logs out first; "log in" finds the same account.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The reopened screen's log-out finishes on its own. Waiting until no session maps to the
        // user id keeps the log-in click from running ahead of it.
        StandIn.waitFor(() -> !StandIn.server.store.sessions.containsValue(user.id));
        click(again, R.id.fb_login_button);
        assertEquals(SignupBasicActivity.class.getName(), next(again).getComponent().getClassName());
        // Log-in ends with the same id the join stored, so it found the existing account instead
        // of making a second one.
        assertEquals(user.id, AppPreferences.getUserMe());
    }

    @Test
    public void debugTestLogInSignsInANumberedTestAccount() throws Exception {
        Store.User tester;
        // The new user is created and filled in while holding the store's lock, so its name and
        // state are set together.
        synchronized (StandIn.server.store) {
            tester = StandIn.server.store.newUser();
            tester.name = "tester";
            // With this state, the test log-in below must land on MainActivity rather than a
            // sign-up step.
            tester.verified = 1;
        }
        // the push token Firebase handed the app, as its messaging service stores it
        AppPreferences.setGcmRegistrationToken(FirebaseMessaging.getInstance().getToken().getResult());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The field takes the account's numeric id as decimal text, not a phone number.
        type(welcome, R.id.test_id, String.valueOf(tester.id));
        click(welcome, R.id.test_login);
        assertEquals(MainActivity.class.getName(), next(welcome).getComponent().getClassName());
        assertEquals(tester.id, AppPreferences.getUserMe());
    }
}
