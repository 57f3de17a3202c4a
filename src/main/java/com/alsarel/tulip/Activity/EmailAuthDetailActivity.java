/*
 * Shows one existing email authentication, university or work, passed in through Intent extras,
 * and lets the user cancel it. `onCreate` reads the extras, sets labels by `authType` (0
 * university, 1 work) and sets the status line and subtitle by `status` (1 verified, 2 under
 * review, 3 rejected, anything else none). The cancel button opens a confirmation dialog;
 * accepting it calls `cancelAuth`, which sends `auth_id` through `cancelEmailAuthByType`. On
 * success it closes the screen once the OK dialog is dismissed.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppPreferences;
import app.util.TulipUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

public class EmailAuthDetailActivity extends TulipActivity {

    TextView titleText;
    TextView subtitleText;
    TextView nameTitleText;
    EditText nameInput;
    TextView statusText;
    TextView emailTitleText;
    EditText emailInput;
    Button cancelButton;

    /**
     * These numeric defaults apply when an extra is missing: university labels, id 0 and the
     * "none" status.
     */
    int authType = 0;
    int authId = 0;
    /**
     * `getStringExtra` returns null when an extra is absent, which replaces these empty defaults.
     */
    String name = "";
    String email = "";
    int status = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_auth_detail);

        setToolbar("", true);

        // getting param.
        Intent intent = getIntent();
        authType = intent.getIntExtra("EMAIL_AUTH_TYPE", 0);
        authId = intent.getIntExtra("ID", 0);
        name = intent.getStringExtra("NAME");
        email = intent.getStringExtra("EMAIL");
        status = intent.getIntExtra("STATUS", 0);

        // views
        titleText = (TextView) findViewById(R.id.email_auth_detail_title);
        subtitleText = (TextView) findViewById(R.id.email_auth_detail_sub_title);
        nameTitleText = (TextView) findViewById(R.id.email_auth_detail_name_title);
        nameInput = (EditText) findViewById(R.id.email_auth_detail_name_edit);
        statusText = (TextView) findViewById(R.id.email_auth_detail_status);
        emailTitleText = (TextView) findViewById(R.id.email_auth_detail_email_title);
        emailInput = (EditText) findViewById(R.id.email_auth_detail_email_edit);
        cancelButton = (Button) findViewById(R.id.email_auth_cancel_button);

        // Any `authType` other than 0 or 1 sets none of these labels, and the layout's own text
        // stays.
        if(authType == 0) { //university
            titleText.setText(getString(R.string.email_auth_univ_title));
            nameTitleText.setText(getString(R.string.email_auth_univ_name_title));
            emailTitleText.setText(getString(R.string.email_auth_univ_email_title));
        }else if(authType == 1) { //work
            titleText.setText(getString(R.string.email_auth_work_title));
            nameTitleText.setText(getString(R.string.email_auth_work_name_title));
            emailTitleText.setText(getString(R.string.email_auth_work_email_title));
        }

        // init screen.
        nameInput.setText(name);
        emailInput.setText(email);

        // For example, status 2 with `authType` 1 shows the under-review status and the work
        // in-review subtitle. With `authType` 5, the status text is set but the subtitle keeps its
        // layout text.
        switch (status) {
            case 1:
                statusText.setText(getString(R.string.email_auth_item_status_verified));
                if(authType == 0) { //university
                    subtitleText.setText(getString(R.string.email_auth_univ_detail_subtitle));
                }else if (authType == 1) {  //work
                    subtitleText.setText(getString(R.string.email_auth_work_detail_subtitle));
                }
                break;
            case 2:
                statusText.setText(getString(R.string.email_auth_item_status_under_review));
                if(authType == 0) { //university
                    subtitleText.setText(getString(R.string.email_auth_univ_detail_in_review_subtitle));
                }else if (authType == 1) {  //work
                    subtitleText.setText(getString(R.string.email_auth_work_detail_in_review_subtitle));
                }
                break;
            case 3:
                statusText.setText(getString(R.string.email_auth_item_status_rejected));
                if(authType == 0) { //university
                    subtitleText.setText(getString(R.string.email_auth_univ_detail_denied_subtitle));
                }else if (authType == 1) {  //work
                    subtitleText.setText(getString(R.string.email_auth_work_detail_denied_subtitle));
                }
                break;
            default:
                // An unknown status clears the subtitle for every `authType`.
                subtitleText.setText("");
                statusText.setText(getString(R.string.email_auth_item_status_none));
                break;
        }
        // setting listener for button click
        cancelButton.setOnClickListener(v -> onCancelClicked(v));
    }

    /**
     * cancelButton click listener.
     */
    private void onCancelClicked(View v) {
        showCancelDialog();
    }

    /* [BEGIN] ---- Helper Methods ---- */
    private void showCancelDialog() {
        String dialogMessage = getString(R.string.email_auth_cancel_auth_cancel_alert);
        // A verified auth (status 1) gets its own confirmation text; every other status uses the
        // generic cancel message.
        if (status == 1) {  // a completed auth gets its own confirmation message
            dialogMessage = getString(R.string.email_auth_cancel_auth_submit_alert);
        }

        TulipUtils.showConfirmDialog(this, dialogMessage, (dialog, which) -> {onCancelConfirmed(dialog, which);});
    }

    private void onCancelConfirmed(DialogInterface dialog, int which){
        cancelAuth();
    }

    /**
     * Call CancelAuth api
     */
    private void cancelAuth() {
        setLoading(true);

        RequestParams params = new RequestParams();
        // The record is identified only by its id, while `authType` selects which cancel endpoint
        // `cancelEmailAuthByType` uses.
        params.put("auth_id", authId);

        TULIP.getReporter().cancelEmailAuthByType(authType, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                setLoading(false);

                try {
                    // This local `status` shadows the field. The field keeps the value from the
                    // Intent and is not updated by the reply.
                    int status = responseBody.getInt("status");

                    if (status == 0) {
                        // Only a cancelled university auth (authType 0) clears the university flag.
                        if (authType == 0)
                            AppPreferences.setUniversityAuth(false);    // set false for cancel

                        TulipUtils.showOkDialog(EmailAuthDetailActivity.this,
                                getString(R.string.email_auth_auth_canceled_alert),
                                (dialog, which) -> finishAfterCancel(dialog, which));
                    } else if (status == 1) {   // not canceled
                        // The screen stays open so the user can try again; nothing local changes.
                        TulipUtils.showAlertDialog(EmailAuthDetailActivity.this, getString(R.string.email_auth_auth_not_canceled_alert));
                    } else
                        TulipUtils.showToast(EmailAuthDetailActivity.this, getString(R.string.network_error_retry));

                }
                catch (JSONException e) {
                    TulipUtils.showToast(EmailAuthDetailActivity.this, getString(R.string.network_error_retry));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthDetailActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthDetailActivity.this, getString(R.string.network_error_retry));
            }

            // The activity closes only after the user dismisses the success dialog.
            private void finishAfterCancel(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
    /* [END] ---- Helper Methods ---- */


}
