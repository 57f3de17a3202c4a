/*
 * Runs a three-question essay step: loadContent fires three independent requests (draft essay,
 * basic profile, profile status), and every callback calls initViews, which does nothing until
 * essay, userProfile and dataLoaded are all set. Past that guard it prefills the inputs from the
 * draft, else from the profile, then wires length-capping watchers and the buttons. Next and Pass
 * both save through saveEssayData, which picks one of two endpoints by hasExistingEssay, and any
 * edit leaves hasChanges set so onDestroy saves silently. Instance state carries the trimmed texts
 * and both source flags across recreation.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Essay;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.UserProfileValue;

import java.util.HashMap;
import java.util.Map;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

/**
 * Activity to handle essays
 */
public class EssayActivity extends TulipActivity {
    // UI
    /**
     * input view to hold first answer
     */
    EditText essay1Input;
    /**
     * textview to display count for first answer
     */
    TextView essay1Count;
    /**
     * input view to hold second answer
     */
    EditText essay2Input;
    /**
     * textview to display count for second answer
     */
    TextView essay2Count;
    /**
     * input view to hold third answer
     */
    EditText essay3Input;
    /**
     * textview to display count for third answer
     */
    TextView essay3Count;
    // Data module
    /**
     * key for the first question
     */
    String questionKey1 = "QUESTION_1";
    /**
     * key for the second question
     */
    String questionKey2 = "QUESTION_2";
    /**
     * key for the third question
     */
    String questionKey3 = "QUESTION_3";
    /**
     * key for isPatch
     */
    String isPatchKey = "IS_PATCH";
    /**
     * key for isProfileExist
     */
    String isProfileExistKey = "IS_PROFILE_EXIST";
    /**
     * module to store essay data
     */
    Essay essay;
    /**
     * module to store basic profile data
     */
    UserProfileValue userProfile;
    /**
     * boolean key to ensure there is existing essay
     */
    boolean hasExistingEssay = false;
    /**
     * boolean key to ensure there is existing profile essay
     */
    boolean hasProfileEssay = false;
    /**
     * boolean key to ensure there is changes
     */
    boolean hasChanges = false;
    /**
     * boolean key to ensure essay has been passed
     */
    boolean passedEssay = false;
    /**
     * boolean key to ensure remote data have been loaded
     **/
    boolean dataLoaded = false;

    // initializers

    /**
     * initialize all views on screen
     */
    @Override
    protected void initViews() {
        // Calls made before all three loads have reported, including the one from
        // onRestoreInstanceState, return here; only after that are views bound and listeners
        // attached.
        if(essay == null || userProfile == null || !dataLoaded) return;
        super.initViews();
        TextView q1 = findViewById(R.id.essay_question_1), q2 = findViewById(R.id.essay_question_2), q3 = findViewById(R.id.essay_question_3);
        essay1Input = findViewById(R.id.essay_1_input);
        essay1Count = findViewById(R.id.essay_1_count);
        essay2Input = findViewById(R.id.essay_2_input);
        essay2Count = findViewById(R.id.essay_2_count);
        essay3Input = findViewById(R.id.essay_3_input);
        essay3Count = findViewById(R.id.essay_3_count);
        if (dataLoaded) {
            // Question labels get a "Q. " prefix, and the labels and hints are read from
            // AppPreferences at this moment.
            q1.setText("Q. " + AppPreferences.getFirstEssayQuestion());
            q2.setText("Q. " + AppPreferences.getSecondEssayQuestion());
            q3.setText("Q. " + AppPreferences.getThirdEssayQuestion());
            essay1Input.setHint(AppPreferences.getFirstEssayPlaceholder());
            essay2Input.setHint(AppPreferences.getSecondEssayPlaceholder());
            essay3Input.setHint(AppPreferences.getThirdEssayPlaceholder());
        } else {
            q1.setText(getString(R.string.essay_question_1) + getString(R.string.essay_min_limit));
            q2.setText(getString(R.string.essay_question_2) + getString(R.string.essay_min_limit));
            q3.setText(getString(R.string.essay_question_3) + getString(R.string.essay_min_limit));
        }
        // if patching essay or profile is not empty, fill inputs with value.
        if (hasExistingEssay) {
            // The saved draft wins over the profile answers when both exist; with neither, the
            // inputs keep any text they already hold, such as text put there by
            // onRestoreInstanceState.
            essay1Input.setText(essay.question1);
            essay2Input.setText(essay.question2);
            essay3Input.setText(essay.question3);
        } else if (hasProfileEssay) {
            essay1Input.setText(userProfile.question1);
            essay2Input.setText(userProfile.question2);
            essay3Input.setText(userProfile.question3);
        }
        //updating count
        essay1Count.setText(formatCountLabel(essay1Input.getText().toString(), AppPreferences.getFirstEssayLength()));
        essay2Count.setText(formatCountLabel(essay2Input.getText().toString(), AppPreferences.getSecondEssayLength()));
        essay3Count.setText(formatCountLabel(essay3Input.getText().toString(), AppPreferences.getThirdEssayLength()));
        //initiate input change flags with command.
        essay1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // if length of content exceeds limit, get substring and replace.
                if (s.length() > 600) {
                    TulipUtils.showToast(EssayActivity.this, getString(R.string.essay_limit_exceeded));
                    // setText re-enters this watcher with exactly 600 characters, which takes the
                    // else branch, so the label is refreshed and hasChanges is set there too.
                    // Example: pasting until the text is 650 characters keeps the first 600.
                    essay1Input.setText(s.subSequence(0, 600));
                    essay1Count.setText(formatCountLabel(s.toString().substring(0, 600), AppPreferences.getFirstEssayLength()));
                    // setText moves the cursor back to the start, so it is put at the end of the
                    // kept text.
                    essay1Input.setSelection(600);
                } else {
                    essay1Count.setText(formatCountLabel(s.toString(), AppPreferences.getFirstEssayLength()));
                    hasChanges = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        essay2Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same cap and label rule as the first input, using the second question's minimum.
                if (s.length() > 600) {
                    TulipUtils.showToast(EssayActivity.this, getString(R.string.essay_limit_exceeded));
                    essay2Input.setText(s.subSequence(0, 600));
                    essay2Count.setText(formatCountLabel(s.toString().substring(0, 600), AppPreferences.getSecondEssayLength()));
                    essay2Input.setSelection(600);
                } else {
                    essay2Count.setText(formatCountLabel(s.toString(), AppPreferences.getSecondEssayLength()));
                    hasChanges = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        essay3Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same cap and label rule as the first input, using the third question's minimum.
                if (s.length() > 600) {
                    TulipUtils.showToast(EssayActivity.this, getString(R.string.essay_limit_exceeded));
                    essay3Input.setText(s.subSequence(0, 600));
                    essay3Count.setText(formatCountLabel(s.toString().substring(0, 600), AppPreferences.getThirdEssayLength()));
                    essay3Input.setSelection(600);
                } else {
                    essay3Count.setText(formatCountLabel(s.toString(), AppPreferences.getThirdEssayLength()));
                    hasChanges = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        Button passButton = findViewById(R.id.pass_button),
                nextButton = findViewById(R.id.next_button),
                prevButton = findViewById(R.id.prev_button);
        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing skips the minimum-length check in isEssayComplete. passedEssay only
                // changes which signup event saveEssayData logs after a successful save.
                TulipUtils.showConfirmDialog(
                        EssayActivity.this,
                        getString(R.string.pass_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                passedEssay = true;
                                submitEssay(false);
                            }
                        }
                );
            }
        });
        // Activate next button.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next saves only when every input meets its own minimum as counted by
                // countNonJamo; otherwise a toast is shown and nothing is sent.
                if(isEssayComplete()) {
                    submitEssay(false);
                } else {
                    TulipUtils.showToast(EssayActivity.this, getString(R.string.essay_limited));
                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The essay is not posted here. If hasChanges is still set when the activity
                // finishes, onDestroy saves it silently.
                openValueScreen();
            }
        });
        ScrollView scrollView = findViewById(R.id.essay_wrapper);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch on the scroll area hands interception back to the parents, so dragging
                // outside the inputs scrolls the page. Returning false lets the ScrollView handle
                // the event as usual.
                essay1Input.getParent().requestDisallowInterceptTouchEvent(false);
                essay2Input.getParent().requestDisallowInterceptTouchEvent(false);
                essay3Input.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        setLoading(false);
        essay1Input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching an input stops its parent from intercepting the gesture, so a long
                // answer scrolls inside the field instead of moving the page. Returning false
                // keeps the normal text handling.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        essay2Input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        essay3Input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        setLoading(false);
    }

    /** 
     * load essay and profile data from server 
     **/
    @Override
    protected void loadContent() {
        // The three requests run independently and may finish in any order. Each callback fills
        // its own part of the state and then retries initViews.
        setLoading(true);
        setupToolbarWithoutMenu(getString(R.string.essay_process), false);
        TULIP.getReporter().getTempEssay(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // An essay that is already set, for example by onRestoreInstanceState, is kept. A
                // null result yields an empty Essay with hasExistingEssay left false, so the first
                // save goes through postTempEssayAll.
                if(essay == null && result != null) {
                    essay = (Essay) result;
                    hasExistingEssay = true;
                } else if(essay == null) {
                    essay = new Essay();
                }
                initViews();
            }

            @Override
            public void onFail(TulipType error) {
                TulipUtils.showToast(EssayActivity.this, getString(R.string.network_error_retry));
                // On failure an empty essay is used, as for the profile below, so the screen
                // can still be built.
                if(essay == null) essay = new Essay();
                initViews();
            }
        });
        TULIP.getReporter().getUserBasicProfilesValue(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // Same rule for the profile: an existing object is kept, and hasProfileEssay
                // becomes true only when the server returned a value.
                if(userProfile == null && result != null) {
                    userProfile = (UserProfileValue) result;
                    hasProfileEssay = true;
                } else if(userProfile == null) {
                    userProfile = new UserProfileValue();
                }
                initViews();
            }

            @Override
            public void onFail(TulipType error) {
                TulipUtils.showToast(EssayActivity.this, getString(R.string.network_error_retry));
                if(userProfile == null) userProfile = new UserProfileValue();
                initViews();
            }
        });
        TULIP.getReporter().checkProfileStatus(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // If this request never completes, dataLoaded stays false, initViews never gets past
                // its guard, and the loading state is never cleared.
                dataLoaded = true;
                initViews();
            }

            @Override
            public void onFail(TulipType error) {
                TulipUtils.showToast(EssayActivity.this, getString(R.string.network_error_retry));
                // Failure still marks the data as loaded, so the screen is built with the question
                // texts stored in AppPreferences.
                dataLoaded = true;
                initViews();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when confirmExitOnBack returns true; otherwise this method does
        // nothing more.
        if(TulipUtils.confirmExitOnBack(this)) {
            finish();
        }
    }

    // Lifecycle callbacks 
    /**
     * initializes view on create and sets data listeners
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_essay);
        loadContent();
    }

    @Override
    protected void onDestroy() {
        // if exits with non-empty input, do silent save.
        if (hasChanges) {
            // Both flags are true, so success does not navigate, and neither success nor failure
            // shows a toast.
            saveEssayData(true, true);
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
        // questionKey1 is written only when essay1Input was bound at save time, so a missing key
        // means there is no input state to restore.
        if (!savedInstance.containsKey(questionKey1)) return;
        // Once these objects exist, load callbacks that arrive afterwards keep them instead of
        // taking the server data, so the restored text is what initViews prefills.
        if(essay == null && userProfile == null) {
            essay = new Essay();
            userProfile = new UserProfileValue();
        }
        hasExistingEssay = savedInstance.getBoolean(isPatchKey, false);
        hasProfileEssay = savedInstance.getBoolean(isProfileExistKey, false);
        // Restored text goes into whichever source initViews will prefill from, with the same
        // order: draft first, then profile.
        if (hasExistingEssay) {
            essay.question1 = savedInstance.getString(questionKey1, "");
            essay.question2 = savedInstance.getString(questionKey2, "");
            essay.question3 = savedInstance.getString(questionKey3, "");
        } else if (hasProfileEssay) {
            userProfile.question1 = savedInstance.getString(questionKey1, "");
            userProfile.question2 = savedInstance.getString(questionKey2, "");
            userProfile.question3 = savedInstance.getString(questionKey3, "");
        } else {
            // With neither source flag set, initViews does not overwrite the inputs, so the text
            // is put straight into the views from the layout.
            essay1Input = findViewById(R.id.essay_1_input);
            essay2Input = findViewById(R.id.essay_2_input);
            essay3Input = findViewById(R.id.essay_3_input);
            essay1Input.setText(savedInstance.getString(questionKey1, ""));
            essay2Input.setText(savedInstance.getString(questionKey2, ""));
            essay3Input.setText(savedInstance.getString(questionKey3, ""));
        }
        // Returns early unless the loads have already completed; otherwise the views are rebuilt
        // from the restored values.
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Texts are trimmed before saving, so leading and trailing spaces and line breaks are lost
        // across recreation. The keys are absent when the inputs were never bound.
        if (essay1Input != null)
            outState.putString(questionKey1, essay1Input.getText().toString().trim());
        if (essay2Input != null)
            outState.putString(questionKey2, essay2Input.getText().toString().trim());
        if (essay3Input != null)
            outState.putString(questionKey3, essay3Input.getText().toString().trim());
        // The flags are saved so onRestoreInstanceState can put each text back into the same
        // source it came from.
        outState.putBoolean(isPatchKey, hasExistingEssay);
        outState.putBoolean(isProfileExistKey, hasProfileEssay);
    }

    /**
     * Below the input's own minimum the label shows "count/minimum". Between that minimum and 499
     * the label is empty. From 500 it shows raw length out of 600, for example "512/600", and raw
     * length here includes spaces and jamo.
     */
    private String formatCountLabel(String s, int minLength) {
        // Thresholds use the countNonJamo count, while the last branch prints raw length. Example:
        // a minimum of 150 with 200 counted characters gives an empty label, and 520 counted
        // characters in a 540-character text gives "540/600".
        int count = TulipUtils.countNonJamo(s);
        if(count < minLength)
            return String.format("%d/%d", count, minLength);
        else if(count < 500) return "";
        else return String.format("%d/%d", s.length(), 600);
    }

    private Boolean isEssayComplete() {
        // Uses the same countNonJamo measure as formatCountLabel, so any input whose label reads
        // "count/minimum" blocks Next.
        int c1 = TulipUtils.countNonJamo(essay1Input.getText().toString());
        int c2 = TulipUtils.countNonJamo(essay2Input.getText().toString());
        int c3 = TulipUtils.countNonJamo(essay3Input.getText().toString());
        return c1 >= AppPreferences.getFirstEssayLength() &&
                c2 >= AppPreferences.getSecondEssayLength() &&
                c3 >= AppPreferences.getThirdEssayLength();
    }

    private void openValueScreen() {
        Map<String, String> params = new HashMap<>();
        // Sets the user's verified field to 4 on the server before leaving. The screen changes
        // only if that call succeeds; on failure it stays with a toast.
        params.put("verified", String.valueOf(4));
        TULIP.getReporter().putUser(params, new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                Intent intent = new Intent(EssayActivity.this, ValueActivity.class);
                // Clearing the task leaves ValueActivity as the only screen, so back from there
                // does not return here. finish then leads to onDestroy, which saves silently if
                // hasChanges is set.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFail(TulipType error) {
                TulipUtils.showToast(EssayActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    private void submitEssay(boolean silence) {
        // This is never an exit save, so a failure shows a toast.
        saveEssayData(silence, false);
    }

    /**
     * save essay data
     *
     * @param silence silent save
     * @param isExit  is closing
     */
    private void saveEssayData(final boolean silence, boolean isExit) {
        // Loading is shown for every save, including the silent one from onDestroy, and both
        // callbacks clear it.
        setLoading(true);
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // After any successful save a draft exists, so later saves use postTempEssay.
                // Clearing hasChanges stops onDestroy from saving the same text again.
                hasExistingEssay = true;
                hasChanges = false;
                setLoading(false);
                if(silence) {
                    if (!isExit) TulipUtils.showToast(EssayActivity.this, getString(R.string.temp_save_finished));
                } else {
                    if(passedEssay) logEvent("Signup", "signup_move_info_incomplete");
                    else logEvent("Signup", "signup_move_info_complete");
                    // Non-silent saves log which signup path was taken and then navigate by the
                    // verified value 7. The save endpoint does not depend on passedEssay.
                    TulipUtils.navigateByVerified(EssayActivity.this, 7);
                }
            }

            @Override
            public void onFail(TulipType error) {
                // hasChanges stays set on failure, so leaving the screen later still triggers the
                // silent save.
                setLoading(false);
                if (!isExit) TulipUtils.showToast(EssayActivity.this, getString(R.string.network_error_retry));
            }
        };
        // hasExistingEssay picks the endpoint: postTempEssay once a draft is known to exist,
        // postTempEssayAll otherwise. Both get the untrimmed input text.
        if (hasExistingEssay) {
            TULIP.getReporter().postTempEssay(
                    essay1Input.getText().toString(),
                    essay2Input.getText().toString(), 
                    essay3Input.getText().toString(), 
                    resultCallback
            );
        } else {
            TULIP.getReporter().postTempEssayAll(
                    essay1Input.getText().toString(),
                    essay2Input.getText().toString(),
                    essay3Input.getText().toString(),
                    resultCallback
            );
        }
    }
}
