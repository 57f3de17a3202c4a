/*
 * Collects a free-text feedback message and posts it through the reporter's postQna with a fixed
 * title and type 9. The submit button checks that the text is non-empty and at least minLength
 * characters long before sending. A successful reply shows a dialog whose button sets result 6003
 * and finishes. Back with text asks for confirmation and finishes without setting a result, while
 * back on an empty field sets 6003.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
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

public class FAQ2FeedbackActivity extends TulipActivity {

    private EditText contentInput;
    private Button submitButton;
    /**
     * Minimum message length in characters: a 9-character message is rejected and a 10-character
     * one is accepted.
     */
    private final int minLength = 10;

    /**
     * The empty case is checked first so it gets its own message. Each failing case moves focus
     * back to the field and shows a toast before returning false.
     */
    private boolean isContentValid() {
        String content = contentInput.getText().toString();
        if (content.isEmpty()) {
            contentInput.requestFocus();
            TulipUtils.showToast(FAQ2FeedbackActivity.this, getString(R.string.faq2_feedback_content_input_empty));
            return false;
        }

        if (content.length() < minLength) {
            contentInput.requestFocus();
            TulipUtils.showToast(FAQ2FeedbackActivity.this, getString(R.string.faq2_feedback_content_input_too_short));
            return false;
        }

        return true;
    }

    private void onSubmitClicked(View view) {
        if (isContentValid()) {
            sendFeedback();
        }
    }

    /**
     * The loading state stays on until one of the callbacks below clears it.
     */
    private void sendFeedback() {
        setLoading(true);
        RequestParams params = new RequestParams();
        params.put("title", getString(R.string.faq2_feedback_title));
        // The title comes from a string resource, so only the content varies between sends.
        params.put("type", 9);
        // Passes the Editable itself, not a String copy, so how it is serialized is left to
        // RequestParams.
        params.put("content", contentInput.getText());
        TULIP.getReporter().postQna(params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int pStatusCode, Header[] pHeaders, String pResponse, Throwable pThrowable) {
                setLoading(false);
                TulipUtils.showToast(FAQ2FeedbackActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int pStatusCode, Header[] pHeaders, Throwable pThrowable, JSONObject pResponse) {
                setLoading(false);
                TulipUtils.showToast(FAQ2FeedbackActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int pStatusCode, Header[] pHeaders, JSONObject pResponse) {
                setLoading(false);
                try {
                    // Only status 0 counts as sent; any other status, like a parse error, gets the
                    // network-error toast and leaves the text in place to retry.
                    if (pResponse.getInt("status") == 0) {
                        TulipUtils.showOkDialogWithTitle(
                                FAQ2FeedbackActivity.this,
                                getString(R.string.faq2_feedback_sent_title),
                                getString(R.string.faq2_feedback_sent_message),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent returnIntent = new Intent();
                                        // 6003 is the result code this screen returns after a
                                        // successful send.
                                        setResult(6003, returnIntent);
                                        finish();
                                    }
                                }
                        );

                    } else {
                        TulipUtils.showToast(FAQ2FeedbackActivity.this, getString(R.string.network_error_retry));
                    }

                } catch (JSONException pE) {
                    TulipUtils.showToast(FAQ2FeedbackActivity.this, getString(R.string.network_error_retry));
                }
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();

        setToolbar("", true);
        contentInput = findViewById(R.id.faq2_feedback_content_input);
        submitButton = findViewById(R.id.faq2_feedback_submit_button);
        // The lambda forwards the clicked view to onSubmitClicked.
        submitButton.setOnClickListener(view -> onSubmitClicked(view));
    }

    @Override
    public void onBackPressed() {
        // Confirming here finishes without setResult, so the caller gets the default
        // RESULT_CANCELED. Only the empty-field path and a successful send report 6003.
        if (contentInput.getText().length() > 0) {
            TulipUtils.showConfirmDialog(
                    FAQ2FeedbackActivity.this,
                    getString(R.string.faq2_feedback_cancel_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }
            );
        } else {
            Intent returnIntent= new Intent();
            setResult(6003, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadContent, because initViews looks up its views.
        setContentView(R.layout.activity_faq2_feedback);
        loadContent();
    }

    @Override
    protected void loadContent() {
        this.initViews();
    }
}
