/*
 * Walks sign-up through the identity check under Robolectric, with the StandIn server shared by
 * the class. startCheck takes the intro screen through the policy sheet to the check screen;
 * passCheck then plays the WebView's part by fetching the check page over HTTP, filling its form
 * and handing the resulting URL to the app's WebViewClient, which starts either the account screen
 * or the refusal screen. Screens.open records every screen so the @After step can destroy them
 * all, and the tests then check the stored account, the refusal routing and each refusal
 * condition's text.
 */
package com.alsarel.tulip.signup;

import static com.alsarel.tulip.signup.Screens.click;
import static com.alsarel.tulip.signup.Screens.dialog;
import static com.alsarel.tulip.signup.Screens.message;
import static com.alsarel.tulip.signup.Screens.next;
import static com.alsarel.tulip.signup.Screens.open;
import static com.alsarel.tulip.signup.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alsarel.tulip.Activity.PhoneAuthActivity;
import com.alsarel.tulip.Activity.SignupAccountActivity;
import com.alsarel.tulip.Activity.SignupBasicActivity;
import com.alsarel.tulip.Activity.SignupIntroActivity;
import com.alsarel.tulip.Activity.SignupNiceAuthActivity;
import com.alsarel.tulip.Activity.SignupRefuseActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chat.SignupPolicyFragment;
import app.util.AppPreferences;
import standin.server.Store;

/**
 * Sign-up through the identity check: the policies, the check page the stand-in serves in the
 * WebView, its result, and the account made from it or the refusal shown.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityCheckTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @After
    public void close() {
        // Destroys every screen opened through Screens.open, so none carries into the next test.
        Screens.closeAll();
    }

    /** SignupIntro -> policies accepted -> the check page's screen (app_info's applyNewPolicy is on). */
    private static SignupNiceAuthActivity startCheck() throws Exception {
        // Opens the launcher first and waits until it has stored app_info, because the sign-up
        // screens read its flags.
        Screens.launcher();
        SignupIntroActivity intro = open(new Intent(RuntimeEnvironment.getApplication(), SignupIntroActivity.class)
                .putExtra("action", "signup"), SignupIntroActivity.class);
        click(intro, R.id.mobile_auth_button);
        // Idles the main looper so the policy sheet fragment is attached; the sheet is taken as
        // the only fragment on the intro screen.
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ((SignupPolicyFragment) intro.getSupportFragmentManager().getFragments().get(0)).getView();

        sheet.findViewById(R.id.signup_policy_checkbox_1).performClick();
        sheet.findViewById(R.id.signup_policy_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With only the first box checked, OK raises the need-accept alert instead of moving on.
        assertEquals(intro.getString(R.string.signup_policy_accept_need_accept_alert_text), message(dialog()));

        sheet.findViewById(R.id.signup_policy_checkbox_2).performClick();
        sheet.findViewById(R.id.signup_policy_ok_button).performClick();
        // After both boxes are checked the accepted policy is recorded as "12", which the stored
        // account is later expected to carry.
        assertEquals("12", AppPreferences.getAcceptedPolicy());
        return open(next(intro), SignupNiceAuthActivity.class);
    }

    /**
     * Does what the WebView does with the page: posts query_string to it, fills in its form and
     * submits it; the app's WebViewClient is handed the navigation to the return URL.
     */
    private static Intent passCheck(SignupNiceAuthActivity screen, String name, String birthdate, String phone)
            throws Exception {
        // The check screen was started with the page URL and the query_string to post; both are
        // read from its own intent.
        Intent started = screen.getIntent();
        HttpURLConnection page = (HttpURLConnection) new URL(started.getStringExtra("nice_service_url")).openConnection();
        // setDoOutput makes the request a POST, with query_string written as the form body.
        page.setDoOutput(true);
        page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = page.getOutputStream()) {
            out.write(started.getStringExtra("query_string").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        try (InputStream in = page.getInputStream()) {
            in.transferTo(html);
        }
        String form = html.toString("UTF-8");
        // Pulls the form's action URL and its EncodeData value out of the page; the assertion
        // prints the whole page if either is missing.
        Matcher action = Pattern.compile("<form method=\"get\" action=\"([^\"]+)\"").matcher(form);
        Matcher reqNo = Pattern.compile("name=\"EncodeData\" value=\"([^\"]+)\"").matcher(form);
        assertTrue(form, action.find() && reqNo.find());
        // The page must offer all four fields the submission below fills in.
        for (String field : new String[] {"name", "birthdate", "gender", "mobileno"}) {
            assertTrue(field, form.contains("name=\"" + field + "\""));
        }
        // Rebuilds the GET submission as a browser would: the action URL with EncodeData and the
        // entered fields as query parameters, gender always "0".
        String submitted = Uri.parse(action.group(1)).buildUpon()
                .appendQueryParameter("EncodeData", reqNo.group(1))
                .appendQueryParameter("name", name)
                .appendQueryParameter("birthdate", birthdate)
                .appendQueryParameter("gender", "0")
                .appendQueryParameter("mobileno", phone)
                .build().toString();

        WebView webView = screen.findViewById(R.id.webview);
        // Hands that URL to the app's WebViewClient as a navigation; true means the app takes it
        // over instead of letting the WebView load it, and the app then starts the next screen,
        // which next waits for.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, submitted));
        return next(screen);
    }

    @Test
    public void passedCheckMakesTheAccount() throws Exception {
        SignupNiceAuthActivity check = startCheck();
        // The req_no the check screen was started with must come back on the account screen's
        // intent.
        String reqNo = check.getIntent().getStringExtra("req_no");
        Intent account = passCheck(check, "김하나", "19950310", "01038000001");
        assertEquals(reqNo, account.getStringExtra("req_no"));

        SignupAccountActivity signup = open(account, SignupAccountActivity.class);
        type(signup, R.id.password_input, "tulip123");
        type(signup, R.id.password_check_input, "tulip123");
        click(signup, R.id.signup_account_button);

        // Checks the account stored from the check's result: birthdate "19950310" is stored as
        // "1995-03-10", the submitted gender "0" as genderInteger 1, and the policy "12" accepted
        // in startCheck is carried over.
        assertEquals(SignupBasicActivity.class.getName(), next(signup).getComponent().getClassName());
        Store.User user = StandIn.server.store.userByPhone("01038000001");
        assertEquals("tulip123", user.password);
        assertEquals("1995-03-10", user.birthDay);
        assertEquals(1, user.genderInteger);
        assertEquals("12", user.acceptedPolicy);
        // The app is also logged in as the new account, with verified level 3.
        assertEquals(user.id, AppPreferences.getUserMe());
        assertEquals(3, AppPreferences.getUserVerified());
    }

    /** A number that has an account is refused and sent to log-in by phone ("find id"). */
    @Test
    public void checkOfAKnownNumberIsRefused() throws Exception {
        // Locks the store because the server thread uses it at the same time; seeding a user with
        // this number makes the check refuse it.
        synchronized (StandIn.server.store) {
            StandIn.server.store.newUser().phoneNumber = "01038000002";
        }
        Intent refused = passCheck(startCheck(), "이둘", "19900101", "01038000002");
        // getIntExtra falls back to 0, so a missing condition fails this check.
        assertEquals(11, refused.getIntExtra("refusal_condition", 0));

        SignupRefuseActivity refuse = open(refused, SignupRefuseActivity.class);
        assertEquals(refuse.getString(R.string.signup_refuse_text_and_ask_login),
                ((TextView) refuse.findViewById(R.id.signup_refuse_description)).getText().toString());
        // The find-id button sends the user to the phone check in find_password mode.
        click(refuse, R.id.find_id_button);
        Intent findId = shadowOf(refuse).getNextStartedActivity();
        assertEquals(PhoneAuthActivity.class.getName(), findId.getComponent().getClassName());
        assertEquals("find_password", findId.getStringExtra("action"));
    }

    /** Each refusal condition's text. */
    @Test
    public void refusalTexts() throws Exception {
        // Sets the rejoin limit before any screen opens, so the condition-14 text is the format
        // filled with 30.
        AppPreferences.setRejoinLimitDay(30);
        // Each case pairs a refusal condition with either a finished String or a string resource
        // id; conditions 1 and 3 share a text, and 50 is expected to show the default text.
        Object[][] cases = {
                {14, String.format(RuntimeEnvironment.getApplication().getString(R.string.signup_refuse_text_rejoin_restriction_format), 30)},
                {1, R.string.signup_refuse_text_auth_incomplete},
                {3, R.string.signup_refuse_text_auth_incomplete},
                {4, R.string.signup_refuse_text_already_migrated},
                {13, R.string.signup_refuse_text_and_ask_login},
                {21, R.string.age_range_exceed},
                {99, R.string.signup_refuse_network_error},
                {50, R.string.signup_refuse_text_default},
        };
        for (Object[] each : cases) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupRefuseActivity.class)
                    .putExtra("refusal_condition", (int) each[0]);
            SignupRefuseActivity refuse = open(intent, SignupRefuseActivity.class);
            // A String is compared as it is; an id is resolved through the opened screen.
            String expected = each[1] instanceof String ? (String) each[1] : refuse.getString((int) each[1]);
            assertEquals("condition " + each[0], expected,
                    ((TextView) refuse.findViewById(R.id.signup_refuse_description)).getText().toString());
        }
        // When refusal_text is given, it replaces the default text for condition 50.
        SignupRefuseActivity withText = open(new Intent(RuntimeEnvironment.getApplication(), SignupRefuseActivity.class)
                .putExtra("refusal_condition", 50).putExtra("refusal_text", "server says no"), SignupRefuseActivity.class);
        assertEquals("server says no", ((TextView) withText.findViewById(R.id.signup_refuse_description)).getText().toString());
    }
}
