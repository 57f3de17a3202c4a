/*
 * Lets the user submit a university name for email authentication and turns the server's reply
 * into a dialog or toast. onCreate binds the text field and points the toolbar's menu button at
 * submitUniversity and its back button at a cancel confirmation. submitUniversity checks the
 * name's length locally, then posts it through the reporter with loading shown. Every callback
 * clears loading before handling the reply, and the completion and timeout dialogs close the
 * screen when confirmed.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

public class AuthRequestActivity extends TulipActivity {
    /**
     * Bound in onCreate, read on submit, and emptied when the server rejects the university.
     */
    EditText universityInput;

    private void confirmCancel() {
        // The screen closes only after the user confirms, through onCancelConfirmed.
        TulipUtils.showConfirmDialog(this, getString(R.string.auth_request_cancel_alert), this::onCancelConfirmed);
    }

    private void submitUniversity() {
        // The raw text is measured without trimming, so "ab" is refused while "  a" (three
        // characters) passes.
        if (universityInput.getText().toString().length() < 3) {
            TulipUtils.showAlertDialog(this, getString(R.string.auth_request_enter_valid_university_alert));
        } else {
            // Loading stays visible until one of the three callbacks below clears it as its first
            // step.
            setLoading(true);

            RequestParams params = new RequestParams();
            params.put("university_name", universityInput.getText().toString());
            TULIP.getReporter().addEmailAuthUniversity(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    setLoading(false);

                    try {
                        // getInt throws JSONException for a missing or non-numeric status, and the
                        // catch turns that into the retry toast.
                        int status = response.getInt("status");

                        // 0: request complete, 1: timeout, 2: university not accepted
                        if (status == 0) {
                            // The method reference points at the handler's own private
                            // onCompleteConfirmed, which ends the activity once OK is pressed.
                            TulipUtils.showOkDialog(AuthRequestActivity.this, getString(R.string.auth_request_complete_alert), this::onCompleteConfirmed);
                        } else if (status == 1) {
                            TulipUtils.showOkDialog(AuthRequestActivity.this, getString(R.string.auth_request_timeout_alert), this::onTimeoutConfirmed);
                        } else if (status == 2) {
                            // Only this outcome keeps the screen open; clearing the field lets the
                            // user type another name.
                            universityInput.setText("");
                            TulipUtils.showAlertDialog(AuthRequestActivity.this, getString(R.string.auth_request_enter_wrong_university_alert));
                        } else {
                            // Any other status, for example 3, gets the same toast as a network
                            // error.
                            TulipUtils.showToast(AuthRequestActivity.this, getString(R.string.network_error_retry));
                        }
                    } catch (JSONException e) {
                        TulipUtils.showToast(AuthRequestActivity.this, getString(R.string.network_error_retry));
                    }
                }

                // This overload covers a failed request with a JSON body, and the next covers a
                // non-JSON body; both act the same.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    setLoading(false);

                    TulipUtils.showToast(AuthRequestActivity.this, getString(R.string.network_error_retry));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    setLoading(false);

                    TulipUtils.showToast(AuthRequestActivity.this, getString(R.string.network_error_retry));
                }

                // Completion and timeout both close the screen but keep separate handlers per
                // outcome.
                private void onCompleteConfirmed(DialogInterface dialog, int which) {
                    finish();
                }

                private void onTimeoutConfirmed(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    private void onCancelConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void onSubmitClicked(View view) {
        submitUniversity();
    }

    private void onCancelClicked(View view) {
        confirmCancel();
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth_request);

        // The menu text is the OK label; the menu button wired below acts as submit.
        setToolbarWithMenuText("", true, getString(R.string.toolbar_ok_button));

        universityInput = (EditText) findViewById(R.id.auth_request_university_input);
        menuButton.setOnClickListener(this::onSubmitClicked);
        backButton.setOnClickListener(this::onCancelClicked);

        // loadContent here only runs initViews; no request is made until submit.
        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }
}
