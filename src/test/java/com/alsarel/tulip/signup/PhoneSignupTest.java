/*
 * Checks phone sign-up and password log-in end to end under Robolectric against the StandIn server
 * the class shares. signUp chains the launcher, the phone check and the password screen through
 * Screens, which reads the SMS code from the FirebaseAuthStandIn log lines and waits for each next
 * screen's intent. The other tests open the phone check or log-in screen directly, often after
 * seeding a user into the server's store under its lock, and check what the screens show, which
 * screen they start, and what the store and AppPreferences hold afterwards.
 */
package com.alsarel.tulip.signup;

import static com.alsarel.tulip.signup.Screens.click;
import static com.alsarel.tulip.signup.Screens.confirmPhone;
import static com.alsarel.tulip.signup.Screens.dialog;
import static com.alsarel.tulip.signup.Screens.message;
import static com.alsarel.tulip.signup.Screens.next;
import static com.alsarel.tulip.signup.Screens.open;
import static com.alsarel.tulip.signup.Screens.requestCode;
import static com.alsarel.tulip.signup.Screens.type;
import static com.alsarel.tulip.signup.Screens.verifyPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.Activity.InitialActivity;
import com.alsarel.tulip.Activity.LoginActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.PhoneAuthActivity;
import com.alsarel.tulip.Activity.SignupActivity;
import com.alsarel.tulip.Activity.SignupBasicActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.util.AppPreferences;
import standin.server.Store;

/** Sign-up by phone and log-in with its password, from the launcher's two buttons. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignupTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    private static Store store() {
        // The server's store, shared by all tests, so each test uses its own phone number.
        return StandIn.server.store;
    }

    /** Launcher "sign up" -> phone check -> password: the new account is stored and routed. */
    private static Intent signUp(String phone, String password) throws Exception {
        // Starts from the launcher so app_info is fetched before the sign-up screens read it.
        InitialActivity launcher = Screens.launcher();
        click(launcher, R.id.signup_button);
        PhoneAuthActivity phoneAuth = open(shadowOf(launcher).getNextStartedActivity(), PhoneAuthActivity.class);

        // verifyPhone requests the code, types it back, confirms, and waits for the screen the
        // phone check starts next.
        Intent passwordStep = verifyPhone(phoneAuth, phone);
        assertEquals("signup", passwordStep.getStringExtra("action"));
        assertEquals(phone, passwordStep.getStringExtra("phoneNumber"));
        SignupActivity signup = open(passwordStep, SignupActivity.class);
        type(signup, R.id.password_input, password);
        type(signup, R.id.password_check_input, password);
        // The same password twice; next waits for the screen the server's answer routes to.
        click(signup, R.id.signup_button);
        return next(signup);
    }

    @Test
    public void signUpByPhoneFromLauncher() throws Exception {
        Intent routed = signUp("01039000001", "tulip123");

        Store.User user = store().userByPhone("01039000001");
        assertEquals("tulip123", user.password);
        assertEquals(SignupBasicActivity.class.getName(), routed.getComponent().getClassName());
        // Sign-up also logs the app in as the new user, with verified level 3.
        assertEquals(user.id, AppPreferences.getUserMe());
        assertEquals(3, AppPreferences.getUserVerified());
    }

    @Test
    public void logInAgainWithThePasswordSetAtSignup() throws Exception {
        signUp("01039000002", "tulip123");
        int id = store().userByPhone("01039000002").id;

        // The launcher logs a user in the middle of sign-up out, and offers log-in.
        InitialActivity launcher = Screens.launcher();
        // sessions holds user ids as values; the wait ends once the server has no session left for
        // this user, and the app has cleared its own user id.
        StandIn.waitFor(() -> !store().sessions.containsValue(id));
        assertEquals(0, AppPreferences.getUserMe());
        click(launcher, R.id.login_button);
        LoginActivity login = open(shadowOf(launcher).getNextStartedActivity(), LoginActivity.class);
        type(login, R.id.login_phone_input, "01039000002");
        type(login, R.id.login_password_input, "tulip123");
        click(login, R.id.login_submit_button);

        // Log-in routes the unfinished account back to SignupBasic with the task cleared, and the
        // server holds a session for it again.
        Intent routed = next(login);
        assertEquals(SignupBasicActivity.class.getName(), routed.getComponent().getClassName());
        assertTrue((routed.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(id, AppPreferences.getUserMe());
        assertTrue(store().sessions.containsValue(id));
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        PhoneAuthActivity phoneAuth = open(new Intent(RuntimeEnvironment.getApplication(), PhoneAuthActivity.class)
                .putExtra("action", "signup"), PhoneAuthActivity.class);
        String code = requestCode(phoneAuth, "01039000003");
        // A code that always differs from the real one: one more, wrapped to six digits, so
        // "123456" becomes "123457" and "999999" becomes "000000".
        type(phoneAuth, R.id.auth_confirm_input, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        click(phoneAuth, R.id.auth_confirm_button);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(phoneAuth.getString(R.string.incorrect_verify_code), ShadowToast.getTextOfLatestToast());
        // A refused code is cleared from the input, no screen starts and no account is made.
        assertEquals("", ((EditText) phoneAuth.findViewById(R.id.auth_confirm_input)).getText().toString());
        assertNull(shadowOf(phoneAuth).getNextStartedActivity());
        assertNull(store().userByPhone("01039000003"));
    }

    /** A wrong password offers the reset: a new password through the phone check logs in. */
    @Test
    public void wrongPasswordLeadsToResetByPhone() throws Exception {
        Store.User user;
        // Seeds a verified user with a known password under the store's lock, since the server
        // thread uses the store too.
        synchronized (store()) {
            user = store().newUser();
            user.phoneNumber = "01039000004";
            user.password = "old-secret";
            user.verified = 1;
        }
        LoginActivity login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), LoginActivity.class);
        type(login, R.id.login_phone_input, "01039000004");
        type(login, R.id.login_password_input, "not-it");
        click(login, R.id.login_submit_button);
        // The password field is cleared once the server's refusal has been handled; only then is
        // the dialog read.
        StandIn.waitFor(() -> ((EditText) login.findViewById(R.id.login_password_input)).getText().length() == 0);

        AlertDialog wrong = dialog();
        assertEquals(login.getString(R.string.login_wrong_password_message), message(wrong));
        assertEquals(0, AppPreferences.getUserMe());
        // The dialog's positive button starts the phone check in find_password mode.
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent findPassword = shadowOf(login).getNextStartedActivity();
        assertEquals("find_password", findPassword.getStringExtra("action"));

        PhoneAuthActivity phoneAuth = open(findPassword, PhoneAuthActivity.class);
        // In find_password mode the confirmed phone leads to the password screen titled for a
        // reset.
        SignupActivity reset = open(verifyPhone(phoneAuth, "01039000004"), SignupActivity.class);
        assertEquals(reset.getString(R.string.signup_reset_password_title),
                ((TextView) reset.findViewById(R.id.signup_title)).getText().toString());
        type(reset, R.id.password_input, "new-secret");
        type(reset, R.id.password_check_input, "new-secret");
        click(reset, R.id.signup_button);

        // The reset logs straight in to MainActivity; user is the object seeded above, so the test
        // expects the store to update it in place.
        assertEquals(MainActivity.class.getName(), next(reset).getComponent().getClassName());
        assertEquals("new-secret", user.password);
        assertEquals(user.id, AppPreferences.getUserMe());
    }

    /** Sign-up with a number that has an account asks first, then leads to a new password. */
    @Test
    public void knownNumberAtSignupIsOfferedANewPassword() throws Exception {
        synchronized (store()) {
            Store.User user = store().newUser();
            user.phoneNumber = "01039000006";
            user.password = "old-secret";
        }
        PhoneAuthActivity phoneAuth = open(new Intent(RuntimeEnvironment.getApplication(), PhoneAuthActivity.class)
                .putExtra("action", "signup"), PhoneAuthActivity.class);
        confirmPhone(phoneAuth, "01039000006");
        // Confirming a number that has an account raises a dialog instead of starting a screen;
        // the wait covers the server's answer.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog ask = dialog();
        assertEquals(phoneAuth.getString(R.string.auth_reset_password_alert_text), message(ask));
        assertNull(shadowOf(phoneAuth).getNextStartedActivity());
        // Only the positive answer starts the password screen, in find_password mode with
        // usePassword set.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reset = shadowOf(phoneAuth).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("find_password", reset.getStringExtra("action"));
        assertTrue(reset.getBooleanExtra("usePassword", false));
    }

    /** Only 010 with 8 digits, or 011/016-019 with 7 or 8, gets a code. */
    @Test
    public void phoneNumberPattern() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhoneAuthActivity.class);
        PhoneAuthActivity phoneAuth = open(start, PhoneAuthActivity.class);
        // Each bad number breaks the rule once: "0101234567" is 010 with only 7 digits after it,
        // "01512345678" and "0121234567" have prefixes outside the list, "011123456" is 011 with 6
        // digits, and the last two have dashes or lack the leading 0.
        for (String bad : new String[] {"0101234567", "01512345678", "0121234567", "011123456", "01-1234-567", "1012345678"}) {
            // Counts the sign-in log lines before the tap; an unchanged count afterwards means no
            // code was sent.
            int sent = ShadowLog.getLogsForTag("FirebaseAuthStandIn").size();
            type(phoneAuth, R.id.phone_number_input, bad);
            click(phoneAuth, R.id.auth_request_button);
            shadowOf(Looper.getMainLooper()).idle();
            // Each assertion carries the number, so a failure names the number that was let
            // through.
            assertEquals(bad, phoneAuth.getString(R.string.correct_phone_number), ShadowToast.getTextOfLatestToast());
            assertEquals(bad, sent, ShadowLog.getLogsForTag("FirebaseAuthStandIn").size());
        }
        // A sent code locks the number until the countdown ends: each good one on a fresh screen.
        for (String good : new String[] {"01012345678", "0111234567", "01612345678", "0191234567"}) {
            // requestCode also checks that the logged SMS went to this number, so each good number
            // must really get a code.
            requestCode(open(start, PhoneAuthActivity.class), good);
        }
    }

    /** The server's refusal of a password is shown in its own words; no account is made. */
    @Test
    public void shortPasswordShowsTheServersReason() throws Exception {
        PhoneAuthActivity phoneAuth = open(new Intent(RuntimeEnvironment.getApplication(), PhoneAuthActivity.class)
                .putExtra("action", "signup"), PhoneAuthActivity.class);
        SignupActivity signup = open(verifyPhone(phoneAuth, "01039000005"), SignupActivity.class);
        type(signup, R.id.password_input, "abc");
        // Passwords that differ are refused on the screen with a toast.
        type(signup, R.id.password_check_input, "abd");
        click(signup, R.id.signup_button);
        assertEquals(signup.getString(R.string.signup_password_different_text), ShadowToast.getTextOfLatestToast());

        type(signup, R.id.password_check_input, "abc");
        click(signup, R.id.signup_button);
        // Matching passwords go to the server, which refuses "abc"; its reason is shown word for
        // word as the dialog's message, no screen starts and no account is stored.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals("the password is too short", message(dialog()));
        assertNull(shadowOf(signup).getNextStartedActivity());
        assertNull(store().userByPhone("01039000005"));
    }
}
