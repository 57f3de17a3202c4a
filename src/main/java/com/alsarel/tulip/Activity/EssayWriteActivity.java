/*
 * Lets the user write and save the answer to one of three essay questions, chosen by the
 * "questionNumber" intent extra. initViews loads that question's stored answer, minimum length,
 * theme, question text and hint from AppPreferences and fills the field. It then attaches a
 * watcher that reverts large insertions and cuts text past 600 characters, while updateStatus
 * keeps the length counter current. The toolbar save button runs submitEssay, which checks the
 * text and calls saveEssay to send it to the server. On success the reply's account statuses are
 * stored and the answer is cached. savedText holds the last saved text and is compared with the
 * field to decide whether there are unsaved edits.
 */
package com.alsarel.tulip.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AppPreferences;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class EssayWriteActivity extends TulipActivity{

    /**
     * Holds 1, 2 or 3 once initViews matches questionNumber, and stays 0 if no name matches. It is
     * sent to the server as the question number and picks the AppPreferences slot in cacheAnswer.
     */
    int questionIndex = 0;
    /**
     * The length as counted by updateStatus, not the raw text length; submitEssay compares it with
     * requiredLength.
     */
    int currentLength = 0;
    /**
     * Minimum counted length. It is 90 until initViews replaces it with the stored value for the
     * question, and 0 turns the minimum off.
     */
    int requiredLength = 90;

    String questionNumber = "question1";
    /**
     * Last text known to be saved: the cached answer at start, then the field text after each
     * successful save.
     */
    String savedText;
    EditText inputField;
    TextView statusView;
    /**
     * Set right after the watcher shows a warning and reverts an edit; onTextChanged reads it to
     * decide whether to act on the next large insertion.
     */
    boolean warningShown;

    private void confirmBack() {
        // Asks before throwing away unsaved edits; with no edits it finishes at once.
        if (hasChanges()) {
            // Confirm leaving without saving
            TulipUtils.showConfirmDialog(this, getString(R.string.essay_write_back_without_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    TulipUtils.hideKeyboard(EssayWriteActivity.this);
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * True when the field text differs from savedText in any character, so retyping the original
     * text counts as no change.
     */
    private boolean hasChanges() {
        return !savedText.contentEquals(inputField.getText());
    }

    /**
     * Sends the current field text for questionIndex through the reporter and handles the reply.
     * The loading state stays on until one of the callbacks clears it. showDialog decides whether
     * a success dialog appears and closes the activity.
     */
    private void saveEssay(Boolean showDialog) {
        setLoading(true);
        TulipUtils.hideKeyboard(EssayWriteActivity.this);

        JsonHttpResponseHandler callback = new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int pStatusCode, Header[] pHeaders, String pResponse, Throwable pThrowable) {
                setLoading(false);
                TulipUtils.showToast(EssayWriteActivity.this, EssayWriteActivity.this.getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int pStatusCode, Header[] pHeaders, Throwable pThrowable, JSONObject pResponse) {
                setLoading(false);
                TulipUtils.showToast(EssayWriteActivity.this, EssayWriteActivity.this.getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int pStatusCode, Header[] pHeaders, JSONObject pResponse) {
                setLoading(false);
                try {
                    // Status 0 means saved, and status 1 means rejected with a message in
                    // "detail". Any other status only clears loading.
                    if (pResponse.getInt("status") == 0) {
                        // The reply carries the account's current statuses, which are copied into
                        // AppPreferences.
                        AppPreferences.setUserVerified(pResponse.getInt("verified"));
                        AppPreferences.setPhotoStatus(pResponse.getInt("photoStatus"));
                        AppPreferences.setEssayStatus(pResponse.getInt("essayStatus"));
                        AppPreferences.setInfoStatus(pResponse.getInt("infoStatus"));
                        // Updating savedText makes hasChanges false, so a later back press or save
                        // sees nothing unsaved.
                        savedText = inputField.getText().toString();
                        cacheAnswer(savedText);
                        // With showDialog false, as in the short-text save from submitEssay, the
                        // activity stays open.
                        if (showDialog) {
                            TulipUtils.showOkDialog(EssayWriteActivity.this, getString(R.string.essay_success_long), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    finish();
                                }
                            });
                        }

                        // This local questionIndex hides the field of the same name and is
                        // 0-based: "question1" gives 0 here while the field holds 1. It is used
                        // only to pick the analytics event.
                        int questionIndex = -1;
                        switch (questionNumber) {
                            case "question1":
                                questionIndex = 0;
                                break;
                            case "question2":
                                questionIndex = 1;
                                break;
                            case "question3":
                                questionIndex = 2;
                                break;
                        }
                        HashMap<String, Object> eventProperties = new HashMap<String, Object>() {
                            {
                                // The value under "word count" is the field's length in
                                // characters.
                                put("word count", inputField.getText().length());
                            }
                        };
                        switch (questionIndex) {
                            case 0:
                                TulipAmpli.track("settings: essay dream saved", eventProperties);
                                break;
                            case 1:
                                TulipAmpli.track("settings: essay taste saved", eventProperties);
                                break;
                            case 2:
                                TulipAmpli.track("settings: essay love saved", eventProperties);
                                break;
                            // A question name outside the three known ones logs no event.
                            default:
                                break;
                        }
                    } else if (pResponse.getInt("status") == 1) {
                        TulipUtils.showAlertDialog(EssayWriteActivity.this, pResponse.getString("detail"));
                    }
                } catch (JSONException pE) {
                    // A missing or mistyped key in the reply lands here and is reported with the
                    // same retry toast as a network failure.
                    pE.printStackTrace();
                    TulipUtils.showToast(EssayWriteActivity.this, EssayWriteActivity.this.getString(R.string.network_error_retry));
                }
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        // Sends the 1-based field value, so "question1" goes out as "1".
        params.put("questionNumber", String.valueOf(questionIndex));
        params.put("questionAnswer", inputField.getText().toString());
        TULIP.getReporter().putAccountEssay(params, callback);
    }

    private void showKeyboard(final View view) {
        // The keyboard is requested only if the view took focus, and the request is posted to the
        // view to run 100 ms later rather than at once.
        if (view.requestFocus()) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, 0);
                }
            }, 100);
        }
    }

    /**
     * Checks run in this order: empty text, unchanged text, too short, then the suspended-user
     * confirmation. For example, with requiredLength 90 and a counted length of 85, the not-enough
     * dialog shows 90 and the success dialog never appears.
     */
    private void submitEssay() {
        if (this.inputField.getText().length() > 0) {
            if (hasChanges()) {

                // A text of exactly requiredLength is long enough, as updateStatus shows by hiding
                // the counter at that length. A requiredLength of 0 skips the check.
                if (currentLength < requiredLength && requiredLength != 0) {
                    // Not enough characters
                    if (TulipUtils.isInPrimaryList()) {
                        // When isInPrimaryList is true, the short text is still saved, without a
                        // success dialog, and the user sees the same not-enough dialog as everyone
                        // else.
                        this.saveEssay(Boolean.FALSE);
                    }

                    // Show alert
                    TulipUtils.showOkDialog(EssayWriteActivity.this, String.format(getString(R.string.essay_not_enough_format), this.requiredLength),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Just dismiss dialog
                                }
                            });
                } else {
                    // Notify suspended status
                    if (TulipUtils.isUserEleven()) {
                        // When isUserEleven is true, the user must confirm a warning first, and
                        // the save runs only from the confirm button.
                        TulipUtils.showConfirmDialog(this, getString(R.string.profile_modify_suspended), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                saveEssay(Boolean.TRUE);
                            }
                        });
                    } else {
                        this.saveEssay(Boolean.TRUE);
                    }
                }

            } else {
                // The text equals savedText, so nothing is sent.
                TulipUtils.showToast(this, getString(R.string.nothing_changed));
            }
        } else {
            TulipUtils.showToast(this, getString(R.string.essay_empty));
        }
    }

    private void cacheAnswer(String text) {
        // Stores the text in the slot for the field questionIndex (1, 2 or 3); any other value
        // stores nothing.
        if (questionIndex == 1) {
            AppPreferences.setFirstEssayAnswer(text);
        } else if (questionIndex == 2) {
            AppPreferences.setSecondEssayAnswer(text);
        } else if (questionIndex == 3) {
            AppPreferences.setThirdEssayAnswer(text);
        }
    }

    private void updateStatus(String text) {
        // Above level 1 the count comes from countNonJamo. Otherwise spaces and newlines are
        // removed before counting, so "ab c\nd" counts as 4.
        if (AppPreferences.getEssayDetectApplyLevel() > 1) {
            this.currentLength = TulipUtils.countNonJamo(text);
        } else {
            this.currentLength = text.replace(" ", "").replace("\n", "").length();
        }

        // There are three ranges. Below requiredLength the counter shows "counted/required". From
        // requiredLength up to 499 the counter is hidden. From 500 on it shows the length against
        // 600.
        if (this.currentLength < this.requiredLength) {

            // Display simple progress status
            if (this.requiredLength > 0) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(String.format(getString(R.string.essay_status_format), this.currentLength, this.requiredLength));
            } else
                statusView.setVisibility(View.INVISIBLE);

        } else if (this.currentLength < 500) {

            // Hide status
            statusView.setVisibility(View.INVISIBLE);

        } else {

            // Display 600 length limit
            statusView.setVisibility(View.VISIBLE);
            // This branch uses the raw length, spaces included, because the 600 cut in the watcher
            // applies to raw length. A text counted as 520 but 560 long shows 560 against 600.
            statusView.setText(String.format(getString(R.string.essay_status_format), text.length(), 600));
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Set appearance
        this.setToolbarWithMenuText("", true, getString(R.string.toolbar_save_button));

        // Set data
        Intent intent = getIntent();
        // This extra decides which question's data is loaded below and which analytics names are
        // used.
        this.questionNumber = intent.getStringExtra("questionNumber");

        final TextView themeView = (TextView)this.findViewById(R.id.essay_write_theme);
        final TextView questionView = (TextView)this.findViewById(R.id.essay_write_question);
        this.inputField = (EditText) findViewById(R.id.essay_write_input);
        this.statusView = (TextView)this.findViewById(R.id.essay_write_status);

        // Initial essay form settings
        if (this.questionNumber.contentEquals("question1")) {
            // Each branch loads one question's 1-based index, saved answer, minimum length, theme,
            // question and hint.
            this.questionIndex = 1;
            this.savedText = AppPreferences.getFirstEssayAnswer();
            this.requiredLength = AppPreferences.getFirstEssayLength();
            themeView.setText(AppPreferences.getFirstEssayTheme());
            questionView.setText(AppPreferences.getFirstEssayQuestion());
            this.inputField.setHint(AppPreferences.getFirstEssayPlaceholder());
        } else if (this.questionNumber.contentEquals("question2")) {
            this.questionIndex = 2;
            this.savedText = AppPreferences.getSecondEssayAnswer();
            this.requiredLength = AppPreferences.getSecondEssayLength();
            themeView.setText(AppPreferences.getSecondEssayTheme());
            questionView.setText(AppPreferences.getSecondEssayQuestion());
            this.inputField.setHint(AppPreferences.getSecondEssayPlaceholder());
        } else if (this.questionNumber.contentEquals("question3")) {
            this.questionIndex = 3;
            this.savedText = AppPreferences.getThirdEssayAnswer();
            this.requiredLength = AppPreferences.getThirdEssayLength();
            themeView.setText(AppPreferences.getThirdEssayTheme());
            questionView.setText(AppPreferences.getThirdEssayQuestion());
            this.inputField.setHint(AppPreferences.getThirdEssayPlaceholder());
        }

        // The field is filled before the watcher is attached, so loading a long saved answer is
        // not taken as a paste or cut at 600. That is also why updateStatus is called by hand
        // below.
        this.inputField.setText(this.savedText);

        // Display initial length count
        updateStatus(this.savedText);

        // Reopen keyboard
        this.inputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field shows the keyboard again after it has been hidden.
                showKeyboard(EssayWriteActivity.this.inputField);
            }
        });

        // Set watcher

        this.warningShown = false;

        this.inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // count minus before is the net number of characters added by one change, and more
            // than 2 at once counts as a paste when the detect level is above 0. Example: pasting
            // "WORLD" at index 6 of "hello " gives start 6, before 0 and count 5, and the field is
            // set back to "hello " with the cursor at 6.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validate copy-paste
                if ((count - before) > 2 && AppPreferences.getEssayDetectApplyLevel() > 0) {

                    // The first large insertion is reverted and sets the flag. If another arrives
                    // while the flag is still set, it is kept and the flag is cleared.
                    if (!EssayWriteActivity.this.warningShown) {

                        EssayWriteActivity.this.warningShown = true;

                        TulipUtils.showOkDialog(EssayWriteActivity.this, EssayWriteActivity.this.getString(R.string.essay_copy_paste), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Refreshes the counter once the dialog is dismissed, after the
                                // reverted text is in place.
                                updateStatus(EssayWriteActivity.this.inputField.getText().toString());
                            }
                        });

                        // Revert copy paste input
                        EssayWriteActivity.this.inputField.setText(s.subSequence(0, start).toString() + s.subSequence(start + count, s.length()));
                        // Puts the cursor back where the removed insertion began.
                        EssayWriteActivity.this.inputField.setSelection(start);

                    } else {
                        EssayWriteActivity.this.warningShown = false;
                    }

                } else {

                    // Any ordinary edit clears the flag, so the next paste is caught again.
                    EssayWriteActivity.this.warningShown = false;

                    // Validate over 600 length
                    if (s.length() > 600) {

                        EssayWriteActivity.this.warningShown = true;

                        TulipUtils.showOkDialog(EssayWriteActivity.this, EssayWriteActivity.this.getString(R.string.essay_limit_exceeded), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                updateStatus(EssayWriteActivity.this.inputField.getText().toString());
                            }
                        });

                        // Revert essay input
                        EssayWriteActivity.this.inputField.setText(s.subSequence(0, 600));
                        // Keeps the first 600 characters and puts the cursor at the end. This
                        // limit uses the raw length, spaces included, unlike the counted length.
                        EssayWriteActivity.this.inputField.setSelection(600);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the reverting setText calls above, so the
                // counter follows the field.
                updateStatus(s.toString());
            }
        });

        // menuButton is the toolbar's save text set up at the start of initViews.
        this.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEssay();
            }
        });

        // Open keyboard immediately
        showKeyboard(this.inputField);

    }

    @Override
    public void onBackPressed() {

        // The cancel event is logged before confirmBack, so it is logged even if the user then
        // chooses to stay.
        switch(this.questionNumber) {
            case "question1": TulipAmpli.track("settings: essay dream canceled"); break;
            case "question2": TulipAmpli.track("settings: essay taste canceled"); break;
            case "question3": TulipAmpli.track("settings: essay love canceled"); break;
        }

        confirmBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadContent, because initViews looks up its views.
        setContentView(R.layout.activity_essay_write);
        loadContent();
    }

    @Override
    protected void loadContent() {
        this.initViews();
    }
}
