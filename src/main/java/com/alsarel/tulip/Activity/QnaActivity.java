/*
 * Collects a support inquiry: a category chosen with radio buttons, a comment and a reply email,
 * and posts them through the reporter. onCreate sets the layout, and loadContent just runs
 * initViews, which wires every listener. selectedReason holds the chosen category and stays 0
 * until an option is tapped. The submit handler checks the category, then the comment, then the
 * email, and shows a toast for the first check that fails.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.alsarel.tulip.R;

import org.json.JSONObject;

import app.util.TulipUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class QnaActivity extends TulipActivity {
    /**
     * Set to 1, 2, 3, 5 or 6 by the five option listeners; 0 means nothing has been chosen yet.
     */
    int selectedReason = 0;

    @Override
    protected void initViews() {
        super.initViews();

        setToolbar(getString(R.string.setting_qna), true);

        // Each button's listener only stores its own number in selectedReason; the number is sent
        // later as the request category.
        AppCompatRadioButton option1 = (AppCompatRadioButton) findViewById(R.id.qna_option_1);
        AppCompatRadioButton option2 = (AppCompatRadioButton) findViewById(R.id.qna_option_2);
        AppCompatRadioButton option3 = (AppCompatRadioButton) findViewById(R.id.qna_option_3);
        AppCompatRadioButton option5 = (AppCompatRadioButton) findViewById(R.id.qna_option_5);
        AppCompatRadioButton option6 = (AppCompatRadioButton) findViewById(R.id.qna_option_6);

        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedReason = 1;
            }
        });
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedReason = 2;
            }
        });
        option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedReason = 3;
            }
        });
        option5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedReason = 5;
            }
        });
        option6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedReason = 6;
            }
        });

        final EditText commentInput = (EditText) findViewById(R.id.qna_comment);
        final EditText emailInput = (EditText) findViewById(R.id.qna_email);
        Button reportButton = (Button) findViewById(R.id.report_qna_button);

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: category, then trimmed comment, then trimmed email. For
                // example, with a category chosen and a comment of only spaces, the comment toast
                // appears and the email is never checked.
                if (selectedReason > 0) {
                    if (TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                        TulipUtils.showToast(QnaActivity.this, getString(R.string.need_qna_comment));
                    }
                    else if (TextUtils.isEmpty(emailInput.getText().toString().trim())) {
                        TulipUtils.showToast(QnaActivity.this, getString(R.string.need_qna_email));
                    }
                    else {
                        setLoading(true);

                        tulip.getReporter().postQnaRequest(String.valueOf(selectedReason), commentInput.getText().toString().trim() + "\n\nemail : " + emailInput.getText().toString().trim(), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // The event name ends in the category, for example setting_1on1_5.
                                logEvent("Setting", ("setting_1on1_" + String.valueOf(selectedReason)));
                                setLoading(false);

                                TulipUtils.showToast(QnaActivity.this, getString(R.string.qna_success));
                                // The caller receives RESULT_OK before the screen closes; on
                                // either failure the screen stays open with the inputs kept, so
                                // the user can resend.
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                                setLoading(false);
                                TulipUtils.showToast(QnaActivity.this, getString(R.string.network_error_retry));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                setLoading(false);
                                TulipUtils.showToast(QnaActivity.this, getString(R.string.network_error_retry));
                            }
                        });
                    }
                }
                else {
                    TulipUtils.showToast(QnaActivity.this, getString(R.string.need_qna_reason));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qna);
        // This screen fetches nothing, so loadContent only builds the views.
        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }
}
