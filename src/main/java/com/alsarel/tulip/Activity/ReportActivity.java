/*
 * Lets the user report the user named by the "user" extra: it first checks whether that user was
 * already reported, then shows five reason radio buttons and a comment box, and posts the report.
 * onCreate sets the layout and calls loadContent, and only a null history result leads on to
 * initViews. selectOption keeps optionButtons and selectedReason in step. A missing "user" extra,
 * an existing report or a failed check all close the screen.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;

import app.util.ResultCallback;
import app.util.TulipUtils;

public class ReportActivity extends TulipActivity {

    /**
     * Index i holds the button for option i + 1; selectOption depends on this order.
     */
    ArrayList<AppCompatRadioButton> optionButtons = new ArrayList<>();
    int selectedReason = 0;

    /**
     * Checks the button at index option − 1 and unchecks all the others. For example, option 3
     * checks index 2.
     */
    private void selectOption(int option) {
        selectedReason = option;

        for (AppCompatRadioButton optionButton : optionButtons) {
            if (optionButtons.indexOf(optionButton) == (option - 1)) {
                optionButton.setChecked(true);
            }
            else {
                optionButton.setChecked(false);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        setToolbar(getString(R.string.chat_menu_report), true);

        TextView title = (TextView) findViewById(R.id.chat_report_title);
        String name = getIntent().getStringExtra("name");

        // A null or empty name gives the plain title; otherwise the name is put into the format
        // string.
        if (name != null && !name.equals("")) {
            title.setText(String.format(getString(R.string.report_title_format), name));
        }
        else {
            title.setText(getString(R.string.report_title));
        }

        //--5 options
        AppCompatRadioButton option1 = (AppCompatRadioButton) findViewById(R.id.report_option_1);
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOption(1);
            }
        });
        // The explicit indices keep each button at the position selectOption expects for its
        // option number.
        optionButtons.add(0, option1);

        AppCompatRadioButton option2 = (AppCompatRadioButton) findViewById(R.id.report_option_2);
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOption(2);
            }
        });
        optionButtons.add(1, option2);

        AppCompatRadioButton option3 = (AppCompatRadioButton) findViewById(R.id.report_option_3);
        option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOption(3);
            }
        });
        optionButtons.add(2, option3);

        AppCompatRadioButton option4 = (AppCompatRadioButton) findViewById(R.id.report_option_4);
        option4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOption(4);
            }
        });
        optionButtons.add(3, option4);

        AppCompatRadioButton option5 = (AppCompatRadioButton) findViewById(R.id.report_option_5);
        option5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOption(5);
            }
        });
        optionButtons.add(4, option5);

        final EditText commentInput = (EditText) findViewById(R.id.report_comment);

        Button reportButton = (Button) findViewById(R.id.report_report_button);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reason is required before the comment is checked, and the comment must not be
                // blank after trimming.
                if (selectedReason > 0) {
                    if (!TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                        setLoading(true);

                        // Sends the "user" extra, the reason number as a String and the trimmed
                        // comment.
                        tulip.getReporter().postUserReport(getIntent().getStringExtra("user"), String.valueOf(selectedReason), commentInput.getText().toString().trim(), new ResultCallback() {
                            @Override
                            public void onSuccess(TulipType result) {
                                // The event name ends in the reason, for example chat_report_4.
                                logEvent("Chat", ("chat_report_" + String.valueOf(selectedReason)));
                                setLoading(false);
                                TulipUtils.showToast(ReportActivity.this, getString(R.string.comment_success));
                                finish();
                            }

                            @Override
                            public void onFail(TulipType result) {
                                setLoading(false);
                                TulipUtils.showToast(ReportActivity.this, getString(R.string.network_error_retry));
                            }
                        });
                    }
                    else {
                        TulipUtils.showToast(ReportActivity.this, getString(R.string.need_report_comment));
                    }
                }
                else {
                    TulipUtils.showToast(ReportActivity.this, getString(R.string.need_report_reason));
                }
            }
        });

        // Clears the spinner that loadContent turned on, because the history check's success path
        // leaves it running until the views are ready.
        setLoading(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        loadContent();
    }

    @Override
    protected void loadContent() {
        // Loading stays on until initViews or the already-reported branch turns it off.
        setLoading(true);

        if (getIntent().hasExtra("user")) {
            TULIP.getReporter().getUserReportHistory(getIntent().getStringExtra("user"), new ResultCallback() {
                @Override
                public void onSuccess(TulipType result) {
                    // a non-null result means this user was already reported
                    if (result == null) {
                        initViews();
                    }
                    else {
                        TulipUtils.showToast(ReportActivity.this, getString(R.string.already_report));
                        setLoading(false);
                        finish();
                    }
                }

                @Override
                public void onFail(TulipType result) {
                    // If the history check fails, the report form is never shown and the screen
                    // closes.
                    TulipUtils.showToast(ReportActivity.this, getString(R.string.network_error_retry));
                    finish();
                }
            });
        }
        else {
            // Without a "user" extra there is nobody to report, so the screen closes.
            setLoading(false);
            finish();
        }
    }
}
