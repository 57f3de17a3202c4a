/*
 * Collects a display name for an email verification whose category comes from the EMAIL_AUTH_TYPE
 * extra (0 university, 1 work) and posts it to the server. onCreate sets the type's title,
 * subtitle and hint and wires the toolbar: the text button submits, and the back button asks for
 * confirmation before leaving. submitName checks the length locally, then posts the name. Statuses
 * 0, 1 and 2 each show their own dialog whose OK closes the screen; other outcomes leave it open
 * for another try.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class EmailAuthNameAddActivity extends TulipActivity {
    TextView titleView;
    TextView subtitleView;
    EditText nameInput;
    /**
     * Falls back to 0 when the extra is missing; a value other than 0 or 1 keeps the layout's own
     * texts and logs no analytics event, yet is still sent with the request.
     */
    int authType = 0;

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_auth_name_add);
        setToolbarWithMenuText("", true, getString(R.string.toolbar_ok_button));

        Intent intent = getIntent();
        authType = intent.getIntExtra("EMAIL_AUTH_TYPE",0);

        titleView = (TextView)findViewById(R.id.email_auth_name_add_title);
        subtitleView = (TextView)findViewById(R.id.email_auth_name_add_subtitle);
        nameInput = (EditText)findViewById(R.id.email_auth_name_add_input);

        if (authType == 0) {
            titleView.setText(getString(R.string.email_auth_univ_name_add_title));
            subtitleView.setText(getString(R.string.email_auth_univ_name_add_subtitle));
            nameInput.setHint(getString(R.string.email_auth_univ_name_add_hint));
        } else if (authType == 1) {
            titleView.setText(getString(R.string.email_auth_work_name_add_title));
            subtitleView.setText(getString(R.string.email_auth_work_name_add_subtitle));
            nameInput.setHint(getString(R.string.email_auth_work_name_add_hint));
        }

        // The toolbar's text button submits, while the back button goes through a confirmation
        // instead of leaving at once.
        menuButton.setOnClickListener(view -> onSubmitClicked(view));
        backButton.setOnClickListener(view -> onCancelClicked(view));
        // loadContent only calls initViews, which adds nothing beyond super, so all type-specific
        // setup happens above.
        loadContent();
    }

    private void onSubmitClicked(View view) {
        submitName();
    }

    private void onCancelClicked(View view) {
        confirmCancel();
    }

    /**
     * Leaving through the back button goes through this dialog's listener, which finishes without
     * sending the name.
     */
    private void confirmCancel() {
        TulipUtils.showConfirmDialog(EmailAuthNameAddActivity.this, getString(R.string.email_auth_name_add_cancel_alert), (dialog, which) -> onCancelConfirmed(dialog, which));
    }

    private void onCancelConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void submitName() {
        // The check counts the raw, untrimmed text: "A" gets the alert, while "Ab" or two spaces
        // are sent.
        if (nameInput.getText().toString().length() < 2) {
            TulipUtils.showAlertDialog(this, getString(R.string.email_auth_name_add_enter_valid_alert));
        } else {
            setLoading(true);
            RequestParams params = new RequestParams();
            // Sent as typed, in the same untrimmed form that passed the check.
            params.put("name", nameInput.getText().toString());
            // The type picks which category on the server the name is added to.
            TULIP.getApi().addEmailAuthName(authType, params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int s, Header[] h, String t, Throwable th) {
                    setLoading(false);
                    TulipUtils.showToast(EmailAuthNameAddActivity.this, getString(R.string.network_error_retry));
                }

                @Override
                public void onFailure(int s, Header[] h, Throwable e, JSONObject r) {
                    setLoading(false);
                    TulipUtils.showToast(EmailAuthNameAddActivity.this, getString(R.string.network_error_retry));
                }

                @Override
                public void onSuccess(int s, Header[] h, JSONObject r) {
                    setLoading(false);
                    try {
                        // Status 0 is success: it logs the type's analytics event and shows the
                        // completion dialog. 1 shows the timeout message and 2 the limit message,
                        // and all three dialogs close the screen on OK. Any other status or a
                        // missing field shows the retry toast and keeps the screen open.
                        int status = r.getInt("status");
                        if (status == 0) {
                            if (authType == 0) {
                                TulipAmpli.track("setting: univ email verified");
                            } else if (authType == 1) {
                                TulipAmpli.track("setting: work email verified");
                            }
                            TulipUtils.showOkDialog(EmailAuthNameAddActivity.this, getString(R.string.email_auth_name_add_complete_alert), (dialog, which) -> onCompleteConfirm(dialog, which));
                        } else if (status == 1) {
                            TulipUtils.showOkDialog(EmailAuthNameAddActivity.this, getString(R.string.email_auth_name_add_timeout_alert), (dialog, which) -> onTimeoutConfirm(dialog, which));
                        } else if (status == 2) {
                            TulipUtils.showOkDialog(EmailAuthNameAddActivity.this, getString(R.string.email_auth_name_add_max_limit_alert), (dialog, which) -> onMaxLimitConfirm(dialog, which));
                        } else {
                            TulipUtils.showToast(EmailAuthNameAddActivity.this, getString(R.string.network_error_retry));
                        }
                    } catch (JSONException e) {
                        TulipUtils.showToast(EmailAuthNameAddActivity.this, getString(R.string.network_error_retry));
                    }
                }

                private void onCompleteConfirm(DialogInterface dialog, int which) {
                    finish();
                }

                private void onTimeoutConfirm(DialogInterface dialog, int which) {
                    finish();
                }

                private void onMaxLimitConfirm(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void loadContent() {
        initViews();
    }
}
