/*
 * Collects a short message of at most 25 trimmed characters for the user identified by the "user"
 * extra and sends it in two server steps. The trimmed text is first checked by checkEucKr, and
 * only when the response reports is_valid is it passed to sendSMS. On a successful send the screen
 * shows a toast and finishes. While either request is pending the loading state is shown, and each
 * failure path clears it. Without a "user" extra the screen closes at once.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.TulipUtils;

import com.alsarel.tulip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class SendSMSActivity extends TulipActivity {
    @Override
    protected void initViews() {
        super.initViews();

        setToolbar(getString(R.string.chat_menu_send_sms), true);
        TextView txtTitle = (TextView) findViewById(R.id.sms_title);
        // The "name" extra fills the title format.
        txtTitle.setText(String.format(getString(R.string.sms_title_format), getIntent().getStringExtra("name")));

        final TextView counter = (TextView) findViewById(R.id.sms_counter);
        final EditText comment = (EditText) findViewById(R.id.sms_comment);
        // 25 is the length limit in the hint, the counter and the truncation below, so all of them
        // must change together.
        comment.setHint(String.format(getString(R.string.sms_hint), 25));
        counter.setText(String.format("%d/25", comment.getText().toString().trim().length()));
        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the trimmed length, but truncation cuts the raw text. For
                // example, 26 letters are cut to the first 25 with the cursor placed at the end.
                // setText fires this callback again, which now sees 25 and stops. By contrast, 24
                // letters followed by three spaces count as 24 and are not cut.
                counter.setText(String.format("%d/25", s.toString().trim().length()));
                if (s.toString().trim().length() > 25) {
                    comment.setText(s.subSequence(0, 25));
                    comment.setSelection(25);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.sms_report_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text counts as empty and gets a prompt instead of a request.
                if (comment.getText().toString().trim().length() > 0) {
                    setLoading(true);
                    // Validation and sending are chained, so sending happens only after the server
                    // reports is_valid. Network failure paths show a toast and clear the loading
                    // state.
                    tulip.getReporter().checkEucKr(comment.getText().toString().trim(), new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int rc, Header[] headers, String response, Throwable throwable) {
                            setLoading(false);
                            TulipUtils.showToast(SendSMSActivity.this, getString(R.string.network_error_retry));
                        }

                        @Override
                        public void onFailure(int rc, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            setLoading(false);
                            TulipUtils.showToast(SendSMSActivity.this, getString(R.string.network_error_retry));
                        }

                        @Override
                        public void onSuccess(int rc, Header[] headers, JSONObject response) {
                            try {
                                // A missing is_valid key throws JSONException, which is caught
                                // below and only clears the loading state, with no toast.
                                Boolean isValid = response.getBoolean("is_valid");
                                if (!isValid) {
                                    // The rejected characters are joined after the prefix with " /
                                    // ", so ["@", "#"] becomes the prefix followed by "@ / #".
                                    JSONArray array = response.getJSONArray("invalid_char");
                                    String character = getString(R.string.invalid_character);
                                    for (int i = 0; i < array.length(); i++) {
                                        if (i == 0)
                                            character += array.getString(i);
                                        else
                                            character += " / " + array.getString(i);
                                    }
                                    setLoading(false);
                                    TulipUtils.showToast(SendSMSActivity.this, getString(R.string.sms_invalid_character) + "\n" + character);
                                } else {
                                    // The field is read again here, so text edited while
                                    // validation was pending is sent without being checked.
                                    tulip.getReporter().sendSMS(getIntent().getStringExtra("user"), comment.getText().toString().trim(), new JsonHttpResponseHandler() {
                                        @Override
                                        public void onFailure(int rc, Header[] headers, String response, Throwable throwable) {
                                            setLoading(false);
                                            TulipUtils.showToast(SendSMSActivity.this, getString(R.string.network_error_retry));
                                        }

                                        @Override
                                        public void onFailure(int rc, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                            setLoading(false);
                                            TulipUtils.showToast(SendSMSActivity.this, getString(R.string.network_error_retry));
                                        }

                                        @Override
                                        public void onSuccess(int rc, Header[] headers, JSONObject response) {
                                            TulipUtils.showToast(SendSMSActivity.this, getString(R.string.sms_success));
                                            setLoading(false);
                                            finish();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                setLoading(false);
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    TulipUtils.showToast(SendSMSActivity.this, getString(R.string.need_sms_content));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        loadContent();
    }

    @Override
    protected void loadContent() {
        // A "user" extra is required because sendSMS sends to it; without one the screen closes
        // before any view is set up.
        if (getIntent().hasExtra("user"))
            initViews();
        else
            finish();
    }
}
