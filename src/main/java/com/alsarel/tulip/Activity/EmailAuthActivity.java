/*
 * Runs the university email verification screen, reading and changing its state through
 * `TULIP.getReporter()` calls. `onCreate` hides all three panels and calls `loadContent`, which
 * fetches the current status into `email`, `university` and `authStatus`; `initViews` then shows
 * either the request panel or the status panel. In the request flow, `requestEmailCode` sends the
 * address and, on success, locks it and reveals the confirm panel. `confirmCode` then sends that
 * address with the code and, on success, moves to the next screen. From the status panel,
 * `showCancelDialog` asks for confirmation before `cancelAuth` sends the cancel request. Each
 * request turns loading on, and every callback turns it off before anything else.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppPreferences;
import app.util.TulipUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

/**
 * Holds no auth data between launches: every open starts hidden and rebuilds its panels from the
 * server reply.
 */
public class EmailAuthActivity extends TulipActivity {

    LinearLayout requestWrapper;
    LinearLayout confirmWrapper;
    LinearLayout statusWrapper;
    EditText emailInput;
    EditText codeInput;
    EditText emailText;
    EditText universityInput;
    TextView statusText;
    TextView statusSubtitle;
    Button codeRequestButton;
    Button codeConfirmButton;
    Button cancelAuthButton;
    /**
     * Filled from the server's "authStatus" field. 0 means not yet authenticated and shows the
     * request panel; 1 complete, 2 review and 3 cancel each show the status panel; any other value
     * hides every panel.
     */
    int authStatus = 0;

    /**
     * Both come from the status reply and are only displayed when `authStatus` is non-zero.
     */
    String email;
    String university;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_auth);

        setToolbar("", true);

        // views
        requestWrapper = (LinearLayout) findViewById(R.id.email_auth_request_wrapper);
        confirmWrapper = (LinearLayout) findViewById(R.id.email_auth_confirm_wrapper);
        statusWrapper = (LinearLayout) findViewById(R.id.email_auth_status_wrapper);
        emailInput = (EditText) findViewById(R.id.email_auth_email_input);
        codeInput = (EditText) findViewById(R.id.email_auth_code_input);
        emailText = (EditText) findViewById(R.id.email_auth_email);
        universityInput = (EditText) findViewById(R.id.email_auth_university);
        statusText = (TextView) findViewById(R.id.email_auth_status);
        statusSubtitle = (TextView) findViewById(R.id.email_auth_status_sub_title);

        codeRequestButton = (Button) findViewById(R.id.email_auth_code_request_button);
        codeConfirmButton = (Button) findViewById(R.id.email_auth_code_confirm_button);
        cancelAuthButton = (Button) findViewById(R.id.email_auth_cancel_auth_button);

        // setting button listener
        codeRequestButton.setOnClickListener(v -> onRequestCodeClicked(v));
        codeConfirmButton.setOnClickListener(v -> onConfirmCodeClicked(v));
        cancelAuthButton.setOnClickListener(v -> onCancelClicked(v));

        // Every panel stays hidden until a successful status reply reaches `initViews`, so a
        // failed or pending load leaves only the toolbar visible.
        requestWrapper.setVisibility(View.GONE);
        confirmWrapper.setVisibility(View.GONE);
        statusWrapper.setVisibility(View.GONE);

        // loading auth status and initilaize screen according to status
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Runs after `loadContent` has stored `authStatus`, so the branch reflects the server's
        // answer rather than the field's initial 0.
        if (authStatus == 0) {  // status first not authed
            requestWrapper.setVisibility(View.VISIBLE);
            confirmWrapper.setVisibility(View.GONE);
            statusWrapper.setVisibility(View.GONE);
        }else{
            requestWrapper.setVisibility(View.GONE);
            confirmWrapper.setVisibility(View.GONE);
            statusWrapper.setVisibility(View.VISIBLE);

            // The status panel reuses the server values, and `cancelAuth` later reads the address
            // back from `emailText`.
            emailText.setText(email);
            universityInput.setText(university);

            if (authStatus == 1) {  // complete
                statusText.setText(getString(R.string.email_auth_complete_status));
                statusSubtitle.setText(getString(R.string.email_auth_sub_title_complete_auth));
            }else if(authStatus == 2) { //review
                statusText.setText(getString(R.string.email_auth_review_status));
                statusSubtitle.setText(getString(R.string.email_auth_sub_title_review_auth));
            }else if(authStatus == 3) { //cancel
                statusText.setText(getString(R.string.email_auth_cancel_status));
                statusSubtitle.setText(getString(R.string.email_auth_sub_title_cancel_auth));
            }else{  // status is error.
                // For example, an `authStatus` of 4 reaches here and leaves all three wrappers
                // gone, with no message shown.
                statusWrapper.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void loadContent() {
        setLoading(true);

        TULIP.getReporter().getEmailAuthStatus(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                setLoading(false);

                try {
                    // "status" is the outcome of the request itself, separate from "authStatus". A
                    // missing key throws `JSONException`, which lands in the catch below and shows
                    // the retry toast.
                    int status = responseBody.getInt("status");

                    if (status == 0) {
                        email = responseBody.getString("email");
                        university = responseBody.getString("university");
                        // The fields must be assigned before `initViews` runs, because it reads
                        // all three; a non-zero request status skips this, and the panels stay
                        // hidden.
                        authStatus = responseBody.getInt("authStatus");

                        // initialize page
                        initViews();
                    } else  // unknown error
                        TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));

                }
                catch (JSONException e) {
                    TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
                }
            }
            // Both failure overloads, one for a non-JSON body and one for a JSON error body,
            // behave the same: stop loading and show the retry toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    /* [BEGIN] ----- Event Handlers ----- */
    /**
     * When requesting button is clicked
     */
    private void onRequestCodeClicked(View v) {
        requestEmailCode();
    }

    private void onConfirmCodeClicked(View v) {
        confirmCode();
    }

    private void onCancelClicked(View v) {
        showCancelDialog();
    }

    private void onCancelConfirmed(DialogInterface dialog, int which){
        cancelAuth();
    }
    /* [END] ----- Event Handlers ----- */

    /* [BEGIN] ----- Helper Methods ------ */
    private void showCancelDialog() {
        String dialogMessage = getString(R.string.email_auth_cancel_auth_cancel_alert);
        // Any other `authStatus` value, such as 2 for review, keeps the generic cancel message.
        if (authStatus == 1) {  // a completed auth gets its own confirmation message
            dialogMessage = getString(R.string.email_auth_cancel_auth_complete_alert);
        }

        // Nothing is sent until the user accepts the dialog; declining leaves the screen
        // unchanged.
        TulipUtils.showConfirmDialog(this, dialogMessage, (dialog, which) -> {onCancelConfirmed(dialog, which);});
    }

    /**
     * Request Network API to complete authentication
     */
    private void confirmCode() {
        // Only the length is checked, not the characters. "12ab56" is sent, while "12345" is
        // rejected here without a network call.
        if (codeInput.getText().toString().length() != 6) {
            TulipUtils.showAlertDialog(this, getString(R.string.email_auth_enter_valid_code_alert));
            return;
        }

        setLoading(true);

        RequestParams params = new RequestParams();
        // The address comes from the request panel's field, which was locked after a successful
        // code request, so it matches the address the code was sent to.
        params.put("email", emailInput.getText().toString());
        params.put("code", codeInput.getText().toString());

        TULIP.getReporter().confirmEmailAuth(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                setLoading(false);

                try {
                    int status = responseBody.getInt("status");

                    if (status == 0) {  // success
                        // get return value.(isSelectList)
                        boolean isSelectList = responseBody.getBoolean("isSelectList");

                        // show pop-up and go to next screen according to isSelectList
                        TulipUtils.showOkDialog(EmailAuthActivity.this,
                                getString(R.string.email_auth_confirm_code_alert),
                                (dialog, which) -> openNextScreen(isSelectList, dialog, which));
                    } else if (status == 1) {   // wrong code
                        // Clearing lets the user retype while the confirm panel stays open and the
                        // email stays locked.
                        codeInput.setText("");  // clear code text

                        TulipUtils.showAlertDialog(EmailAuthActivity.this, getString(R.string.email_auth_wrong_code_alert));
                    }else if (status == 2) { // timeout
                        // After a timeout the code is cleared, and dismissing the dialog finishes
                        // the activity instead of letting the user retry here.
                        codeInput.setText("");

                        TulipUtils.showOkDialog(EmailAuthActivity.this,
                                getString(R.string.email_auth_timeout_alert),
                                (dialog, which) -> finishAfterTimeout(dialog, which));
                    } else  // unknown error
                        TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));

                }
                catch (JSONException e) {
                    TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
            }

            /**
             * Go to next screen according the param
             */
            private void openNextScreen(boolean isSelectList, DialogInterface dialog, int which) {
                // Reached only after the user closes the success dialog. true opens
                // `AuthSelectActivity`; false opens `AuthRequestActivity`.
                if (isSelectList) { // show list
                    Intent intent = new Intent(EmailAuthActivity.this, AuthSelectActivity.class);

                    startActivity(intent);
                }else { // show detail
                    Intent intent = new Intent(EmailAuthActivity.this, AuthRequestActivity.class);
                    startActivity(intent);
                }

                // Removing this screen from the back stack means pressing back from the next
                // screen does not return to verification.
                finish();
            }

            private void finishAfterTimeout(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Request to Network API for cancel
     */
    private void cancelAuth() {
        setLoading(true);

        RequestParams params = new RequestParams();
        // Uses the status panel's address, which `initViews` filled from the server reply, not the
        // request panel input.
        params.put("email", emailText.getText().toString());

        TULIP.getReporter().cancelEmailAuth(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                setLoading(false);

                try {
                    int status = responseBody.getInt("status");

                    if (status == 0) {
                        // The local flag changes only when the server reports success; status 1
                        // and errors leave it as it was.
                        AppPreferences.setUniversityAuth(false);    // set false for cancel

                        TulipUtils.showOkDialog(EmailAuthActivity.this,
                                getString(R.string.email_auth_auth_canceled_alert),
                                (dialog, which) -> finishAfterCancel(dialog, which));
                    } else if (status == 1) {   // not canceled
                        TulipUtils.showAlertDialog(EmailAuthActivity.this, getString(R.string.email_auth_auth_not_canceled_alert));
                    } else
                        TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));

                }
                catch (JSONException e) {
                    TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
            }

            private void finishAfterCancel(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Request email code to applicant's email address
     */
    private void requestEmailCode() {
        if (emailInput.getText().toString().length() < 5 || !emailInput.getText().toString().contains("@")) {
            TulipUtils.showAlertDialog(this, getString(R.string.email_auth_enter_valid_email_alert));
            return;
        }

        setLoading(true);

        RequestParams params = new RequestParams();
        params.put("email", emailInput.getText().toString());
        // Marks the request as a university verification for the server.
        params.put("isUniversity", true);

        TULIP.getReporter().emailAuthRequest(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                setLoading(false);

                try {
                    int status = responseBody.getInt("status");

                    if (status == 0) {  // success
                        // disable editing email address
                        emailInput.setEnabled(false);
                        emailInput.setTextColor(ContextCompat.getColor(EmailAuthActivity.this, R.color.tulip_unselected_text));

                        // disable send request button
                        codeRequestButton.setEnabled(false);
                        codeRequestButton.setTextColor(ContextCompat.getColor(EmailAuthActivity.this, R.color.tulip_unselected_text));

                        // display confirm code wrapper
                        confirmWrapper.setVisibility(View.VISIBLE);

                        TulipUtils.showAlertDialog(EmailAuthActivity.this, getString(R.string.email_auth_enter_code_alert));
                    } else if (status == 1) {   // wrong email
                        // On a rejected or blocked address the field is cleared, but it stays
                        // editable and the request button stays enabled, so the user can try
                        // another address.
                        emailInput.setText("");  // clear email text

                        TulipUtils.showAlertDialog(EmailAuthActivity.this, getString(R.string.email_auth_wrong_email_alert));
                    }else if (status == 2) { // block email
                        emailInput.setText("");

                        TulipUtils.showAlertDialog(EmailAuthActivity.this, getString(R.string.email_auth_block_auth_alert));
                    } else  // unknown error
                        TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));

                }
                catch (JSONException e) {
                    TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthActivity.this, getString(R.string.network_error_retry));
            }
        });
    }
    /* [END] ------ Helper Methods ------ */
}
