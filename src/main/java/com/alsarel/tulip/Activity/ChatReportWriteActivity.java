/*
 * Lets the user write a free-text report about a chat partner, under a reason number taken from
 * the launching intent, and send it to the server. onCreate reads the reason number, and initViews
 * wires a text watcher and the report button. The watcher caps the message at maxMessageLength and
 * keeps the character counter current. The button goes to confirmReport, which requires a
 * non-empty message before asking for confirmation. After that, submitReport posts the target
 * user, the reason and the trimmed text. On success the screen sets RESULT_OK and closes after an
 * OK dialog.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.ResultCallback;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import java.util.HashMap;

public class ChatReportWriteActivity extends TulipActivity {
    EditText messageInput;
    TextView messageCountView;

    /**
     * Upper bound on message length enforced by the text watcher; pasted or typed text beyond it
     * is cut back to this many characters.
     */
    int maxMessageLength = 300;
    /**
     * Reason chosen on the previous screen; stays 0 when the intent carries no
     * "chat_report_item_number" extra.
     */
    int reportItemNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_report_write);
        setToolbar("", true);

        reportItemNumber = getIntent().getIntExtra("chat_report_item_number", 0);

        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        messageInput = (EditText) findViewById(R.id.chat_report_message_input);
        messageCountView = (TextView) findViewById(R.id.chat_report_message_count);

        Button reportButton = (Button) findViewById(R.id.chat_report_button);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracked on every tap, before the empty-message check and the confirmation
                // dialog, so taps that never submit are logged as well.
                TulipAmpli.track("chat: report submitted", new HashMap<String, Object>() { {
                    put("reason", reportItemNumber);
                }});

                confirmReport();
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: pasting text that makes 305 characters shows the alert, keeps the first
                // 300 and puts the cursor at the end. The setText call fires this listener again
                // with 300 characters, which is not over the limit, so it does not loop.
                if(s.length() > maxMessageLength) {
                    TulipUtils.showAlertDialog(ChatReportWriteActivity.this, getString(R.string.chat_report_message_limit_exceeded));
                    if(messageInput != null) {
                        messageInput.setText(s.subSequence(0, maxMessageLength));
                        messageInput.setSelection(maxMessageLength);
                    }
                }
                // Runs on every change, including the one caused by truncation, so the counter
                // always matches the field.
                updateMessageCount();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Shows the starting count before the user types anything.
        updateMessageCount();
    }

    /**
     * Formats the current field length with the count format string; does nothing until both views
     * have been looked up in initViews.
     */
    private void updateMessageCount() {
        if(messageCountView != null && messageInput != null) {
            messageCountView.setText(
                    String.format(
                            getString(R.string.chat_report_message_count_format),
                            messageInput.getText().length()
                    )
            );
        }
    }

    private void confirmReport() {
        // An empty field only shows an alert; nothing is sent and the screen stays open.
        if(messageInput.getText().length() > 0) {
            TulipUtils.showConfirmDialog(this, getString(R.string.chat_report_confirm_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitReport();
                }
            });
        } else {
            TulipUtils.showAlertDialog(this, getString(R.string.chat_report_no_message_alert));
        }
    }

    private void submitReport() {
        // The loading indicator stays on until one of the two callbacks below turns it off.
        setLoading(true);
        TULIP.getReporter().postUserReport(getIntent().getStringExtra("user"), String.valueOf(reportItemNumber), messageInput.getText().toString().trim(), new ResultCallback() {
            @Override
            public void onSuccess(TulipType object) {
                // Logs the reason into the event name; for example, reason 3 gives
                // "chat_report_3".
                logEvent("Chat", "chat_report_" + reportItemNumber);

                setLoading(false);
                // Set before the dialog so that the result is already in place when the OK button
                // calls finish.
                setResult(RESULT_OK);
                TulipUtils.showOkDialog(ChatReportWriteActivity.this, getString(R.string.chat_report_complete_alert), (DialogInterface dialog, int which) -> {
                    finish();
                });
            }

            @Override
            public void onFail(TulipType e) {
                // On failure the text is kept and the screen stays open, so the user can tap
                // report again.
                setLoading(false);
                TulipUtils.showToast(ChatReportWriteActivity.this, getString(R.string.network_error_retry));
            }
        });
    }
}
