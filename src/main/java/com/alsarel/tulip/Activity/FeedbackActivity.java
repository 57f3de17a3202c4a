/*
 * Collects free-text feedback and sends it to the server through the TULIP singleton. onCreate
 * sets the layout and calls loadContent, which only binds the views through initViews. A submit
 * tap runs validateInput, and only when it passes runs submitFeedback, whose JSON reply leads to a
 * closing dialog or a retry toast. Back press asks for confirmation only when the field holds
 * text.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

public class FeedbackActivity extends TulipActivity {
    /**
     * Minimum character count: a 9-character entry fails the second check in validateInput, and 10
     * passes.
     */
    private final int minLength = 10;
    private EditText contentInput;
    private Button submitButton;

    /**
     * Stops at the first failed rule, focuses the field and shows that rule's toast. Empty text is
     * tested first, so it gets its own message instead of the too-short one.
     */
    private boolean validateInput() {
        String content = contentInput.getText().toString();
        if (content.isEmpty()) {
            contentInput.requestFocus();
            TulipUtils.showToast(this, getString(R.string.faq2_feedback_content_input_empty));
            return false;
        }

        if (content.length() < minLength) {
            contentInput.requestFocus();
            TulipUtils.showToast(this, getString(R.string.faq2_feedback_content_input_too_short));
            return false;
        }

        return true;
    }

    private void onSubmitClicked(View button) {
        if (validateInput()) {
            submitFeedback();
        }
    }

    private void submitFeedback() {
        // The loading state is set before the request, and every callback path below clears it
        // again.
        setLoading(true);

        RequestParams params = new RequestParams();
        // The field's current text is sent under the key content.
        params.put("content", contentInput.getText());

        TULIP.getInstance().postPromptFeedback(params,new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                setLoading(false);

                try {
                    // Only status 0 counts as success. Any other value, or a reply without an
                    // integer status (which throws JSONException), gets the same retry toast and
                    // leaves the screen open.
                    int status = res.getInt("status");

                    if (status == 0) {
                        TulipUtils.showOkDialogWithTitle(
                                FeedbackActivity.this,
                                getString(R.string.faq2_feedback_sent_title),
                                getString(R.string.faq2_feedback_sent_message),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The activity closes only after the user dismisses the
                                        // sent dialog.
                                        finish();
                                    }
                                });
                    } else {
                        TulipUtils.showToast(FeedbackActivity.this, getString(R.string.network_error_retry));
                    }
                } catch (JSONException e) {
                    TulipUtils.showToast(FeedbackActivity.this, getString(R.string.network_error_retry));
                }
            }

            // Two onFailure overloads cover a plain-text failure body and a JSON one, and both
            // react the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                setLoading(false);
                TulipUtils.showToast(FeedbackActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject res) {
                setLoading(false);
                TulipUtils.showToast(FeedbackActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        setToolbar("", true);

        contentInput = findViewById(R.id.feedback_content_input);
        submitButton = findViewById(R.id.feedback_submit_button);
        submitButton.setOnClickListener(v -> onSubmitClicked(v));
    }

    @Override
    public void onBackPressed() {
        // Even one typed character makes back ask for confirmation, and the screen closes only if
        // the user confirms.
        if (contentInput.getText().length() > 0) {
            TulipUtils.showConfirmDialog(
                    FeedbackActivity.this,
                    getString(R.string.faq2_feedback_cancel_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // Nothing is fetched here, so loadContent just binds the views.
        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }
}
