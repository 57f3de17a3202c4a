package com.alsarel.tulip.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.Activity.InitialActivity;
import com.alsarel.tulip.Activity.PhoneAuthActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import app.util.AppPreferences;

/** Steps the sign-up and log-in tests take through the app's screens. */
final class Screens {

    /**
     * Shared by every test in the class; closeAll empties it after each test.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Screens() {
    }

    /** The launcher, after it fetched app_info (the flags the sign-up screens read). */
    static InitialActivity launcher() throws Exception {
        // setup() runs create, start and resume, as the system would.
        InitialActivity launcher = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // app_info is fetched asynchronously; a non-empty policy list shows it has arrived.
        StandIn.waitFor(() -> !AppPreferences.getSignupPolicyList().isEmpty());
        return launcher;
    }

    /** Starts the screen an intent names, as the system would. */
    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // Fails at once if the intent names a different screen, instead of building the wrong one.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Destroys the screens a test opened (PhoneAuth's resend countdown stops only then). */
    static void closeAll() {
        for (ActivityController<?> controller : opened) {
            // The lifecycle is driven in the order the system uses; destroy alone would skip pause
            // and stop.
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /** The next screen the activity starts, once the server's answer has arrived. */
    static Intent next(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one that ended the wait is
        // kept in the array; a second call would return the next intent.
        StandIn.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The click runs on the calling thread; anything the screen sends to the server is still to
     * come.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The dialog shown last. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return (AlertDialog) dialog;
    }

    static String message(AlertDialog dialog) {
        // The message view of the dialog is used, so only the body is compared and not the title.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Requests a code for the number and returns it, read from the SMS the sign-in stand-in logs. */
    static String requestCode(PhoneAuthActivity screen, String phone) throws Exception {
        // Only log lines added after this count are read, so an SMS from an earlier request is not
        // mistaken for this one.
        int before = ShadowLog.getLogsForTag("FirebaseAuthStandIn").size();
        type(screen, R.id.phone_number_input, phone);
        click(screen, R.id.auth_request_button);
        StandIn.waitFor(() -> ShadowLog.getLogsForTag("FirebaseAuthStandIn").size() > before);
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("FirebaseAuthStandIn");
        // The newest line is the SMS for this request.
        String text = sms.get(sms.size() - 1).msg;
        assertNotNull(text);
        // For 01039000001 the line starts "SMS to +8201039000001: ", followed by the six-digit
        // code.
        String prefix = "SMS to +82" + phone + ": ";
        assertEquals(prefix, text.substring(0, prefix.length()));
        // Exactly six characters are taken; anything after the code is ignored.
        return text.substring(prefix.length(), prefix.length() + 6);
    }

    /** PhoneAuth: the number's code typed and confirmed. */
    static void confirmPhone(PhoneAuthActivity screen, String phone) throws Exception {
        String code = requestCode(screen, phone);
        type(screen, R.id.auth_confirm_input, code);
        click(screen, R.id.auth_confirm_button);
    }

    /** PhoneAuth: the number confirmed; the screen it leads to. */
    static Intent verifyPhone(PhoneAuthActivity screen, String phone) throws Exception {
        confirmPhone(screen, phone);
        // Waits for the intent PhoneAuth starts after the server accepts the code.
        return next(screen);
    }
}
