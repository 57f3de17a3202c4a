/*
 * Drives InitialActivity under Robolectric against the server that StandIn starts once for the
 * class, with three user states. The first test waits until the launcher has filled AppPreferences
 * from the server, then checks where the sign-up button leads. The other two first create and log
 * in a user in the server's store through logIn; with verified 101 the screen forwards to
 * MainActivity, and with 3 it logs the user out and stays.
 */
package com.alsarel.tulip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alsarel.tulip.Activity.InitialActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.PhoneAuthActivity;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.util.AppPreferences;
import app.util.ResultCallback;
import standin.server.Store;

/** The app's start: the launcher as a new user, a logged-in member, and a user in another state. */
@RunWith(RobolectricTestRunner.class)
public class InitialActivityTest {

    /**
     * Runs once before all tests of the class, so every test shares one server and one store, and
     * users made by earlier tests remain in it.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void newUserSeesLoginAndSignupAndAppInfoIsStored() throws Exception {
        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // setup() returns before the server's answers have arrived; waiting for a non-empty
        // sign-up policy list makes the stored colour and flags below readable.
        StandIn.waitFor(() -> !AppPreferences.getSignupPolicyList().isEmpty());

        assertEquals("#E57373", AppPreferences.getValueColor1());
        assertTrue(AppPreferences.isFirebaseLogin());
        assertTrue(AppPreferences.getSignupPolicyList().contains("Terms of service"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());

        // The click is not followed into a real launch: the started intent is read from
        // Robolectric's shadow and must name PhoneAuthActivity with the action "signup".
        activity.findViewById(R.id.signup_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneAuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("signup", next.getStringExtra("action"));
    }

    @Test
    public void memberIsRoutedOn() throws Exception {
        // Verified 101 is the state this test expects to be forwarded.
        logIn("01020000001", 101);

        ActivityController<InitialActivity> start = Robolectric.buildActivity(InitialActivity.class).setup();
        InitialActivity activity = start.get();

        // The forward happens during setup(), so its intent is already queued here, and the
        // launcher finishes itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // a new intent to the running screen (a push's) is routed on with its type
        start.newIntent(new Intent().putExtra("type", "333"));
        // newIntent reaches the same activity instance, and the next started intent must carry the
        // type "333" unchanged.
        assertEquals("333", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void userInAnotherStateIsLoggedOutSilently() throws Exception {
        // Verified 3 is the state this test expects to be logged out without any screen being
        // started.
        Store.User user = logIn("01020000002", 3);
        // Stored before the launcher starts, so the assertions can show that the log-out leaves
        // this token in place.
        AppPreferences.setGcmRegistrationToken("gcm-token");

        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // The log-out counts as done once no session in the server's store maps to this user's id.
        StandIn.waitFor(() -> !StandIn.server.store.sessions.containsValue(user.id));

        // Nothing started and not finishing means the user stays on the launcher, with user id 0
        // stored and the sign-up button shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertEquals(0, AppPreferences.getUserMe());
        assertEquals("gcm-token", AppPreferences.getGcmRegistrationToken());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signup_button).getVisibility());
    }

    /** A user the server holds, logged in through the app's own phone-and-password log-in. */
    public static Store.User logIn(String phone, int verified) throws Exception {
        Store.User user;
        // The user's fields are filled while holding the store's lock, the same lock the other
        // tests take when they change stored users, so no reader sees a half-filled user.
        synchronized (StandIn.server.store) {
            user = StandIn.server.store.newUser();
            user.phoneNumber = phone;
            user.password = "secret12";
            user.name = "user" + user.id;
            user.verified = verified;
        }
        StandIn.logIn(user);
        // A failed log-in would leave a different verified value stored, so this check stops the
        // test here rather than later.
        assertEquals(verified, AppPreferences.getUserVerified());
        return user;
    }
}
