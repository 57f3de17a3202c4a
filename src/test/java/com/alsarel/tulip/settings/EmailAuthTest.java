/*
 * Walks university email authentication through its screens. A code is requested for an address, a
 * wrong code is refused, and the right code is read back from the server log. The test then picks
 * the institution and finally cancels from the detail screen. Each screen is built from the intent
 * the previous one started. EmailAuthRoutes confirms the server's verified state for type 0 after
 * confirming and again after cancelling.
 */
package com.alsarel.tulip.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.Activity.EmailAuthDetailActivity;
import com.alsarel.tulip.Activity.EmailAuthListActivity;
import com.alsarel.tulip.Activity.EmailAuthNameSelectActivity;
import com.alsarel.tulip.Activity.EmailAuthVerifyActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.EmailAuthRoutes;
import standin.server.Store;
import standin.server.TulipServer;

/** University email authentication: requested, refused with a wrong code, confirmed, cancelled. */
@RunWith(RobolectricTestRunner.class)
public class EmailAuthTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void universityEmailIsAuthenticatedWithTheMailedCodeThenCancelled() throws Exception {
        // Logs in a user by phone number through the Members helper.
        Store.User user = Members.logIn("01032000001");
        // The type0 extras choose which authentication type the list shows, and its page becomes
        // visible only after it loads.
        EmailAuthListActivity list = Robolectric.buildActivity(EmailAuthListActivity.class, type0()).setup().get();
        StandIn.waitFor(() -> list.findViewById(R.id.email_auth_list_page).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.email_auth_request).performClick();
        // The request button starts the verify screen, which is built from that started intent.
        EmailAuthVerifyActivity verify = Robolectric.buildActivity(EmailAuthVerifyActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        ((EditText) verify.findViewById(R.id.email_auth_verify_request_email_input)).setText("mina@hanbit.ac.kr");
        // tapForDialog taps the view and returns the dialog it raises; after the request this is
        // the enter-code alert.
        AlertDialog sent = Members.tapForDialog(verify.findViewById(R.id.email_auth_verify_request_button));
        assertEquals(verify.getString(R.string.email_auth_enter_code_alert), Members.message(sent));
        // The code is read after the request, so the log already holds the mail line.
        String code = mailedCode("mina@hanbit.ac.kr");

        EditText codeInput = verify.findViewById(R.id.email_auth_verify_confirm_code_input);
        // Picks a six-digit string that always differs from the real code.
        codeInput.setText(code.equals("123456") ? "654321" : "123456");
        AlertDialog wrong = Members.tapForDialog(verify.findViewById(R.id.email_auth_verify_confirm_button));
        assertEquals(verify.getString(R.string.email_auth_wrong_code_alert), Members.message(wrong));
        // A wrong code also clears the input field.
        assertEquals("", codeInput.getText().toString());

        codeInput.setText(code);
        // With the right code, accepting the dialog moves on to institution selection.
        Members.ok(Members.tapForDialog(verify.findViewById(R.id.email_auth_verify_confirm_button)));
        Intent next = shadowOf(verify).getNextStartedActivity();
        assertEquals(EmailAuthNameSelectActivity.class.getName(), next.getComponent().getClassName());

        EmailAuthNameSelectActivity select = Robolectric.buildActivity(EmailAuthNameSelectActivity.class, next).setup().get();
        LinearLayout options = select.findViewById(R.id.email_auth_name_select_list_wrapper);
        // Waits for the options to load; exactly one is expected.
        StandIn.waitFor(() -> options.getChildCount() == 1);
        assertEquals("Hanbit University", Members.text(options.getChildAt(0), R.id.email_auth_name_select_option_label));
        options.getChildAt(0).findViewById(R.id.email_auth_name_select_option_button).performClick();
        // Accepting the dialog raised by the toolbar button finishes the screen, and the server
        // then reports type 0 as verified.
        Members.ok(Members.tapForDialog(select.findViewById(R.id.toolbar_menu_button)));
        assertTrue(select.isFinishing());
        assertTrue(EmailAuthRoutes.of(StandIn.server.store).isVerified(user.id, 0));

        // A fresh list shows the verified item in slot 1 with its title and status.
        EmailAuthListActivity listed = Robolectric.buildActivity(EmailAuthListActivity.class, type0()).setup().get();
        StandIn.waitFor(() -> listed.findViewById(R.id.email_auth_item1).getVisibility() == View.VISIBLE);
        assertEquals("Hanbit University", Members.text(listed, R.id.email_auth_item_title1));
        assertEquals(listed.getString(R.string.email_auth_item_status_verified), Members.text(listed, R.id.email_auth_item_status1));
        listed.findViewById(R.id.email_auth_item1).performClick();
        EmailAuthDetailActivity detail = Robolectric.buildActivity(EmailAuthDetailActivity.class,
                shadowOf(listed).getNextStartedActivity()).setup().get();
        // Cancel asks for confirmation, and its positive button raises the cancelled alert and
        // clears the server's verified state.
        AlertDialog confirm = Members.tapForDialog(detail.findViewById(R.id.email_auth_cancel_button));
        AlertDialog cancelled = Members.tapForDialog(confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        assertEquals(detail.getString(R.string.email_auth_auth_canceled_alert), Members.message(cancelled));
        assertFalse(EmailAuthRoutes.of(StandIn.server.store).isVerified(user.id, 0));
    }

    /**
     * Sends EMAIL_AUTH_TYPE 0, the same type checked with isVerified.
     */
    private static Intent type0() {
        return new Intent().putExtra("EMAIL_AUTH_TYPE", 0);
    }

    /** The code in the latest mail the server would have sent to the address. */
    private static String mailedCode(String email) {
        // Matches a line containing "mail to", the quoted address and a colon, and ending in six
        // digits. Quoting keeps the address's dots literal, and the lazy .*? lets the digits
        // anchor at line end.
        Pattern mail = Pattern.compile("mail to " + Pattern.quote(email) + ": .*?(\\d{6})$");
        String code = null;
        // Holds the log's lock for the whole loop. Later matches overwrite earlier ones, so the
        // last mail to the address wins.
        synchronized (TulipServer.LOG) {
            for (String line : TulipServer.LOG) {
                Matcher matcher = mail.matcher(line);
                if (matcher.find()) {
                    code = matcher.group(1);
                }
            }
        }
        // Fails with the address in the message when no line matched.
        assertTrue("no mail to " + email, code != null);
        return code;
    }
}
