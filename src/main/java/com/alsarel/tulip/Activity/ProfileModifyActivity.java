/*
 * Loads the signed-in user's profile from the server, fills an edit form with it, and sends the
 * edited basic info back when the toolbar save button is pressed. onCreate calls loadContent,
 * which starts two requests: the profile fetch, whose callback calls initViews to build the form,
 * and the job-only list fetch, which fills jobOnlyList for job validation. Spinner listeners write
 * into the shared changedFields map as selections change, and saveProfile adds the text fields
 * just before the request. The job, university, major and company fields are edited in
 * ProfileModifyMultipleActivity, and onActivityResult writes its comma-separated result back into
 * the matching field.
 */
package com.alsarel.tulip.Activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Profile;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.SelectorAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.util.AppPreferences;
import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

/**
 * The form exists only after the profile arrives, so any code touching the views must run after
 * initViews has passed its null-profile guard.
 */
public class ProfileModifyActivity extends TulipActivity {
    
    TextView universityInput;
    TextView majorInput;
    EditText genderInput;
    EditText birthdayInput;
    EditText heightInput;
    TextView companyInput;
    TextView jobInput;
    
    /**
     * Each spinner's adapter has one extra hint row appended after its labels, so the position
     * equal to the label count means nothing is chosen.
     */
    Spinner smokingSpinner;
    Spinner educationSpinner;
    Spinner religionSpinner;
    
    EditText commentInput;
    EditText nicknameInput;
    
    ImageView birthdayLock;
    ImageView genderLock;
    ImageView heightLock;
    
    
    /**
     * Stays null until getProfileInfo returns a Profile; the change checks and initViews read it
     * without a null check, so they depend on it being set first.
     */
    Profile profile;
    /**
     * Request body for putAccountProfile, keyed by server field name; it is never cleared, so
     * entries from earlier selections or failed saves are sent again with later ones.
     */
    Map<String, String> changedFields = new HashMap<>();
    
    /**
     * Filled by the getJobOnlyList response; until then it is null and job validation falls back
     * to Constants.studentStatusLabels.
     */
    List<String> jobOnlyList;
    
    /**
     * Normalises ", " to "," before splitting, so "A, B" and "A,B" both become the list [A, B]; a
     * job name containing an inner comma would be split into two items.
     */
    private boolean isCommaListValid(String target) {
        target = target.replace(", ", ",");
        String[] items = target.split(",");
        List<String> list = new ArrayList<>(Arrays.asList(items));
        return isListValid(list);
    }
    
    /**
     * True only when the list is non-empty and every entry is in jobOnlyList, or in
     * studentStatusLabels while jobOnlyList is not loaded or empty; one unknown entry makes it
     * false.
     */
    private boolean isListValid(List<String> target) {
        if(target == null || target.isEmpty())
            return false;
        if(jobOnlyList == null || jobOnlyList.isEmpty()) {
            for(String job : target) {
                if(!Constants.studentStatusLabels.contains(job))
                    return false;
            }
        } else {
            for (String job : target) {
                if(!jobOnlyList.contains(job))
                    return false;
            }
        }
        return true;
    }
    
    
    /**
     * Date the birthday picker opens on, with a 0-based month as Calendar and DatePicker use;
     * 1990, 0, 1 opens on 1 January 1990 until a stored birthday is parsed in initViews.
     */
    int birthDay = 1;
    int birthMonth = 0;
    int birthYear = 1990;
    /**
     * Birthday in yyyy-MM-dd form, the format sent to the server; initViews sets it from the
     * profile, and a confirmed pick in showBirthdayPicker replaces it.
     */
    String selectedBirthday;
    
    SelectorAdapter smokingAdapter;
    SelectorAdapter educationAdapter;
    SelectorAdapter religionAdapter;
    
    /**
     * Compares every editable control with the loaded profile; spinners are compared by position,
     * so a spinner still on its hint row counts as changed whenever its position differs from the
     * stored value.
     */
    private boolean hasUnsavedChanges() {
        // Check if the EditText values have changed
        return (profile.religion != religionSpinner.getSelectedItemPosition()
                || profile.smoking != smokingSpinner.getSelectedItemPosition()
                || profile.education != educationSpinner.getSelectedItemPosition()
                || isJobChanged()
                || isUniversityChanged()
                || isMajorChanged()
                || !profile.comment.contentEquals(commentInput.getText().toString().trim())
                || !profile.name.contentEquals(nicknameInput.getText().toString().trim())
                || !profile.work.contentEquals(companyInput.getText().toString())
                || isHeightChanged()
                || (selectedBirthday != null && !TextUtils.equals(profile.birthday, selectedBirthday)));
    }
    
    /**
     * Reports true only when a profile is loaded and the education spinner position differs from
     * the stored education value.
     */
    private boolean hasEducationChange() {
        if(hasProfile() && profile.education != educationSpinner.getSelectedItemPosition())
            return true;
        return false;
    }
    /**
     * True when the stored verification value is above 100, e.g. 101 gives true and 100 gives
     * false; the value is read at each call, so it reflects any update written by a save response.
     */
    private boolean isNewProfile() {
        // New 1st time
        return AppPreferences.getUserVerified() > 100 ? true : false;
    }
    /**
     * An empty field counts as unchanged; otherwise the text is parsed as a double, so "170"
     * matches a stored 170.0 and "171" does not.
     */
    private boolean isHeightChanged() {
        // Check if the EditText values have changed
        if(TextUtils.isEmpty(heightInput.getText().toString()))
            return false;
        return profile.height != Double.parseDouble(heightInput.getText().toString());
        
    }
    /**
     * Plain text comparison with the stored job string, so any difference in the comma-joined
     * selection counts as a change.
     */
    private boolean isJobChanged() {
        // Check if the EditText values have changed
        return !profile.job.contentEquals(jobInput.getText().toString());
        
    }
    private boolean hasProfile() {
        return profile != null;
    }
    /**
     * Text comparison against the stored university value, including the none placeholder if the
     * field currently shows it.
     */
    private boolean isUniversityChanged() {
        // Check if the EditText values have changed
        return !profile.university.contentEquals(universityInput.getText().toString());
        
    }
    /**
     * Text comparison against the stored major value, including the none placeholder if the field
     * currently shows it.
     */
    private boolean isMajorChanged() {
        // Check if the EditText values have changed
        return !profile.major.contentEquals(majorInput.getText().toString());
        
    }
    /**
     * Accepts a CharSequence such as TextView.getText() and compares its String form with the none
     * placeholder.
     */
    private boolean isNoneSequence(CharSequence seq){
        return isNoneValue(seq.toString());
    }
    
    /**
     * Exact, case-sensitive match against the localized R.string.sample_none text.
     */
    private boolean isNoneValue(String target){
        return target.equals(getString(R.string.sample_none));
    }
    
    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees one message at a
     * time; a true result means the form is complete, not that anything changed.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(nicknameInput.getText().toString())) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_nickname));
            return false;
        } else if (TextUtils.isEmpty(commentInput.getText().toString())) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_comment));
            return false;
        } else if(commentInput.getText().length() > 25) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_comment_detail));
            return false;
        } else if(religionSpinner.getSelectedItemPosition() == Constants.religionLabels.size()) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_religion));
            return false;
        } else if(smokingSpinner.getSelectedItemPosition() == Constants.smokingStatusLabels.size()) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_smoking));
            return false;
        } else if(educationSpinner.getSelectedItemPosition() == Constants.schoolTypeLabels.size()) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_education_level));
            return false;
        } else if (TextUtils.isEmpty(jobInput.getText().toString())) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_job));
            return false;
        } else if (TextUtils.isEmpty(universityInput.getText().toString())) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_university));
            return false;
        } else if (TextUtils.isEmpty(majorInput.getText().toString())) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_major));
            return false;
        } else if (TextUtils.isEmpty(companyInput.getText().toString())) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_company));
            return false;
        } else if(TextUtils.isEmpty(heightInput.getText().toString())) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_height));
            return false;
        } else if(Float.parseFloat(heightInput.getText().toString()) < 120.0F || Float.parseFloat(heightInput.getText().toString()) > 220.0F) {
            TulipUtils.showToast(this, getString(R.string.profile_wrong_height_detail));
            return false;
        } else if(jobInput.getText().toString().replace(" ","").equals(companyInput.getText().toString().replace(" ",""))) {
            TulipUtils.showAlertDialog(this, getString(R.string.profile_job_company_same));
            return false;
        }
        return true;
    }

    /**
     * Every picker uses request code 1, and onActivityResult tells them apart by the optionType
     * extra returned by ProfileModifyMultipleActivity.
     */
    private void openJobPicker(View view) {
        Intent intent = new Intent(this, ProfileModifyMultipleActivity.class);
        intent.putExtra("optionType", "job");
        intent.putExtra("isFirstTime", isNewProfile());
        intent.putExtra("selectedItemsComma", jobInput.getText().toString());
        startActivityForResult(intent, 1);
    }
    
    /**
     * Takes the alert branch when getText() equals the none string, and otherwise opens the
     * university picker with the current comma-joined value preselected.
     */
    private void openUniversityPicker(View view) {
        if(universityInput.getText().equals(getString(R.string.sample_none))){
            String educationTerm = educationSpinner.getSelectedItem().toString();
            TulipUtils.showAlertDialog(this, String.format(getString(R.string.profile_modify_alert_education_na_format), educationTerm));
        } else {
            Intent intent = new Intent(this, ProfileModifyMultipleActivity.class);
            intent.putExtra("optionType", "university");
            intent.putExtra("isFirstTime", isNewProfile());
            intent.putExtra("selectedItemsComma", universityInput.getText().toString());
            startActivityForResult(intent, 1);
        }
    }
    
    /**
     * Same flow as the university picker, using the major field and the currently selected
     * education term in the alert text.
     */
    private void openMajorPicker(View view) {
        if(majorInput.getText().equals(getString(R.string.sample_none))){
            String educationTerm = educationSpinner.getSelectedItem().toString();
            TulipUtils.showAlertDialog(this, String.format(getString(R.string.profile_modify_alert_education_na_format), educationTerm));
        } else {
            Intent intent = new Intent(this, ProfileModifyMultipleActivity.class);
            intent.putExtra("optionType", "major");
            intent.putExtra("isFirstTime", isNewProfile());
            intent.putExtra("selectedItemsComma", majorInput.getText().toString());
            startActivityForResult(intent, 1);
        }
    }
    
    /**
     * The alert text names the current job, since the company field is set to none by
     * onActivityResult when the selected jobs pass isCommaListValid.
     */
    private void openCompanyPicker(View view) {
        if(companyInput.getText().equals(getString(R.string.sample_none))){
            String txtJob = jobInput.getText().toString();
            TulipUtils.showAlertDialog(this, String.format(getString(R.string.profile_modify_alert_job_na_format), txtJob));
        } else {
            Intent intent = new Intent(this, ProfileModifyMultipleActivity.class);
            intent.putExtra("optionType", "work");
            intent.putExtra("isFirstTime", isNewProfile());
            intent.putExtra("selectedItemsComma", companyInput.getText().toString());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Runs validation first, then the change check, so an invalid form shows its error even when
     * nothing was edited; only when both pass is the request sent.
     */
    private void saveProfile() {
        if (validateInput()) {
            if(hasUnsavedChanges()) {
                TulipAmpli.track("settings: basic info settings saved");
                setLoading(true);
                TulipUtils.hideKeyboard(this);
                // Built before changedFields is filled so the same handler can go either straight
                // to putAccountProfile or through the confirmation dialog below.
                JsonHttpResponseHandler callback = new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        setLoading(false);
                        try {
                            // Status 0 means the save was accepted; the returned verification and
                            // review statuses are stored so later screens and isNewProfile see the
                            // new values.
                            if (response.getInt("status") == 0) {
                                AppPreferences.setUserVerified(response.getInt("verified"));
                                AppPreferences.setPhotoStatus(response.getInt("photoStatus"));
                                AppPreferences.setEssayStatus(response.getInt("essayStatus"));
                                AppPreferences.setInfoStatus(response.getInt("infoStatus"));
                                // Uses the trimmed nickname that was sent, not the field text, as
                                // the stored nickname.
                                AppPreferences.setUserNick(changedFields.get("name"));
                                logEvent("Setting", "setting_basic_modified");
                                // isNewProfile reads the verification value just stored above, so
                                // this branch follows the server's new status rather than the one
                                // at screen start.
                                if(isNewProfile()) {
                                    TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.profile_success));
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    TulipUtils.showOkDialogWithTitle(ProfileModifyActivity.this, getString(R.string.profile_modify_alert_profile_posted_title), getString(R.string.profile_modify_alert_profile_posted), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                }
                            } else if (response.getInt("status") == 1) {
                                // Status 1 means the nickname is taken; the field is reset to the
                                // stored name so the user starts from the last accepted value.
                                TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.profile_fail_duplicate_nickname));
                                if(profile.name != null)
                                    nicknameInput.setText(profile.name);
                            } else if (response.getInt("status") == 2) {
                                // Status 2 shows the server-provided detail text as-is.
                                TulipUtils.showAlertDialog(ProfileModifyActivity.this, response.getString("detail"));
                            }
                        } catch (JSONException e) {
                            // A missing or non-integer field in the response lands here and is
                            // shown as a network error, even if the server already stored the
                            // change.
                            e.printStackTrace();
                            TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.network_error_retry));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String str, Throwable t) {
                        setLoading(false);
                        TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.network_error_retry));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                        setLoading(false);
                        TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.network_error_retry));
                    }

                };

                // Text fields are read now rather than tracked while typing; spinner values are
                // already in the map from their selection listeners.
                putChangedField("job", jobInput.getText().toString());
                putChangedField("university", universityInput.getText().toString());
                putChangedField("major", majorInput.getText().toString());
                putChangedField("work", companyInput.getText().toString());
                putChangedField("height", heightInput.getText().toString());
                putChangedField("name", nicknameInput.getText().toString().trim());
                putChangedField("comment", commentInput.getText().toString().trim());
                // Falls back to the profile's stored birthday when no date was parsed or picked,
                // so the request always carries a birthday key.
                if(TextUtils.isEmpty(selectedBirthday)) {
                    putChangedField("birthday", profile.birthday);
                } else {
                    putChangedField("birthday", selectedBirthday);
                }

                // When isUserEleven is true the request is sent only after the user confirms the
                // suspension warning; cancelling the dialog sends nothing and leaves the loading
                // state as set above.
                if(TulipUtils.isUserEleven())
                    TulipUtils.showConfirmDialog(this, getString(R.string.profile_modify_suspended), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TULIP.getReporter().putAccountProfile(changedFields, callback);
                        }
                    });
                else
                    TULIP.getReporter().putAccountProfile(changedFields, callback);
            } else {
                // Reached only after validation passed, so this message never hides a validation
                // error.
                TulipUtils.showToast(this, getString(R.string.nothing_changed));
            }

        }
    }

    /**
     * Leaves exactly one entry per key holding the latest value, the same result a single put
     * would give.
     */
    private void putChangedField(String key, String value) {
        if(changedFields.containsKey(key))
            changedFields.remove(key);
        changedFields.put(key, value);
    }

    /**
     * The dialog opens on the stored birth fields, so it starts at the profile's birthday or at
     * the last date the user picked.
     */
    private void showBirthdayPicker() {
        new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                SimpleDateFormat sdfKor = new SimpleDateFormat("yyyy년 M월 d일", Locale.getDefault());
                // These fields are updated before the confirmation, so even a cancelled
                // confirmation makes the next picker open on this date.
                birthDay = dayOfMonth;
                birthMonth = monthOfYear;
                birthYear = year;

                // Built from the picked values so both display and server formats come from one
                // date; time-of-day fields keep the current time, which neither format shows.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                
                // The field text and selectedBirthday change only when the user confirms; for 5
                // March 1995 the picker gives month 2 and selectedBirthday becomes 1995-03-05.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        birthdayInput.setText(sdfKor.format(calendar.getTime()));
                        selectedBirthday = sdf.format(calendar.getTime());
                    }
                };
                
                // The month is shown plus one because DatePicker months are 0-based, so March
                // appears as 3 in the confirmation text.
                TulipUtils.showConfirmDialog(ProfileModifyActivity.this
                        , String.format(getString(R.string.signup_birthday_confirm_format), year, monthOfYear+1, dayOfMonth)
                        , listener);



            }
        }, birthYear, birthMonth, birthDay).show();
    }

    @Override
    protected void initViews() {
        // Returns without building the form when no profile was loaded, which is the case when
        // loadContent's callback calls initViews after a non-Profile result.
        if(!hasProfile())
            return;
        setContentView(R.layout.activity_profile_modify);
        super.initViews();
        setToolbarWithMenuText("", true, getString(R.string.toolbar_save_button));
        
        // Copies the label list before appending the hint, so the shared Constants lists are not
        // modified and label positions match stored indexes.
        ArrayList<String> smokingOptions = new ArrayList<String>(Constants.smokingStatusLabels);
        // 선택안된 상태의 글씨를 표시하기 위해 배열에 항상 포함
        smokingOptions.add(getString(R.string.modify_selector_hint));
    
    
        ArrayList<String> educationOptions = new ArrayList<String>(Constants.schoolTypeLabels);
        // 선택안된 상태의 글씨를 표시하기 위해 배열에 항상 포함
        educationOptions.add(getString(R.string.modify_selector_hint));
        
        ArrayList<String> religionOptions = new ArrayList<String>(Constants.religionLabels);
        // 선택안된 상태의 글씨를 표시하기 위해 배열에 항상 포함
        religionOptions.add(getString(R.string.modify_selector_hint));
    
        // Each adapter receives its label list plus the hint as the last row.
        smokingAdapter = new SelectorAdapter(this, smokingOptions);
        educationAdapter = new SelectorAdapter(this, educationOptions);
        religionAdapter = new SelectorAdapter(this, religionOptions);

        genderInput = (EditText) findViewById(R.id.modify_gender_input);
        birthdayInput = (EditText) findViewById(R.id.modify_birthday_input);
        heightInput = (EditText) findViewById(R.id.height_input);
        jobInput = (TextView) findViewById(R.id.job_input);
        universityInput = (TextView) findViewById(R.id.university_input);
        majorInput = (TextView) findViewById(R.id.major_input);
        companyInput = (TextView) findViewById(R.id.company_input);
        
        smokingSpinner = (Spinner) findViewById(R.id.smoking_input);
        educationSpinner = (Spinner) findViewById(R.id.education_input);
        religionSpinner = (Spinner) findViewById(R.id.religion_input);

        commentInput = (EditText) findViewById(R.id.modify_comment_input);
        nicknameInput = (EditText) findViewById(R.id.modify_nickname_input);

        birthdayLock = (ImageView) findViewById(R.id.modify_birthday_lock);
        genderLock = (ImageView) findViewById(R.id.modify_gender_lock);
        heightLock = (ImageView) findViewById(R.id.modify_height_lock);

        smokingSpinner.setAdapter(smokingAdapter);
        // Each spinner starts on its hint row, and only fields the profile actually holds are
        // moved off it below.
        smokingSpinner.setSelection(Constants.smokingStatusLabels.size());

        educationSpinner.setAdapter(educationAdapter);
        educationSpinner.setSelection(Constants.schoolTypeLabels.size());

        religionSpinner.setAdapter(religionAdapter);
        religionSpinner.setSelection(Constants.religionLabels.size());
        
        jobInput.setText(profile.job);
        
        universityInput.setText(profile.university);
        majorInput.setText(profile.major);
        companyInput.setText(profile.work);
        // The null flags keep an unset stored value from selecting label 0; the spinner then stays
        // on the hint and validateInput will ask for a choice.
        if(!profile.isSmokingNull) smokingSpinner.setSelection(profile.smoking);
        if(!profile.isEducationNull) {
            // Set right before the programmatic selection so the education listener's first
            // callback records the value but skips the none-field logic.
            suppressEducationListener = true;
            educationSpinner.setSelection(profile.education);
        }
        if(!profile.isReligionNull) religionSpinner.setSelection(profile.religion);

        // Height is shown as an integer, so a stored 172.6 appears as "172" and isHeightChanged
        // will then report a change.
        if(!profile.isHeightNull) heightInput.setText(String.valueOf((int) profile.height));
        
        nicknameInput.setText(profile.name);
        commentInput.setText(profile.comment);

        
        // Review status of the basic info
        int status = AppPreferences.getInfoStatus();
        // The status wrapper is shown only to users in the primary list; the info status comes
        // from the value stored by loadContent.
        LinearLayout basicStatusWrapper = findViewById(R.id.basic_status_wrapper);
        TextView basicStatusText = findViewById(R.id.basic_status_text);

        // Status 0 hides the wrapper, 1 shows the rejected text, 2 shows the in-review text, and 3
        // hides only the text; other values leave the layout as inflated.
        if(TulipUtils.isInPrimaryList()) {
            if (status == 0) basicStatusWrapper.setVisibility(View.GONE);
            else if (status == 1) {
                basicStatusWrapper.setVisibility(View.VISIBLE);
                basicStatusText.setText(getString(R.string.basic_modify_status_rejected));
            } else if (status == 2) {
                basicStatusWrapper.setVisibility(View.VISIBLE);
                basicStatusText.setText(getString(R.string.basic_modify_status_in_review));
            } else if (status == 3) basicStatusText.setVisibility(View.GONE);

            // The birthday field is disabled and shown with the lock icon in both branches.
            birthdayInput.setEnabled(false);
            birthdayInput.setTextColor(ContextCompat.getColor(this, R.color.tulip_light_gray_text));
            birthdayLock.setVisibility(View.VISIBLE);


            // Only users in the primary list may edit height; the else branch locks it like the
            // birthday.
            heightInput.setEnabled(true);
            heightInput.setTextColor(ContextCompat.getColor(this, R.color.tulip_gray_text));
            heightLock.setVisibility(View.GONE);
        } else {
            // Outside the primary list only the status text is hidden; the wrapper keeps its
            // layout visibility.
            basicStatusText.setVisibility(View.GONE);

            birthdayInput.setEnabled(false);
            birthdayInput.setTextColor(ContextCompat.getColor(this, R.color.tulip_light_gray_text));
            birthdayLock.setVisibility(View.VISIBLE);


            heightInput.setEnabled(false);
            heightInput.setTextColor(ContextCompat.getColor(this, R.color.tulip_light_gray_text));
            heightLock.setVisibility(View.VISIBLE);

        }



        // Gender is display-only text: 0 shows male and any other value shows female.
        if(profile.gender == 0)
            genderInput.setText(getString(R.string.modify_gender_male));
        else
            genderInput.setText(getString(R.string.modify_gender_female));


        // A birthday that is missing or not yyyy-MM-dd is caught here, leaving the picker on 1
        // January 1990 and selectedBirthday unset, so saveProfile sends the stored value.
        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            DateFormat sdfKor = new SimpleDateFormat("yyyy년 M월 d일", Locale.getDefault());
            Date birthdayDate = sdf.parse(profile.birthday);
            Calendar calendarCurrent = Calendar.getInstance();
            calendarCurrent.setTime(birthdayDate);
            birthDay = calendarCurrent.get(Calendar.DAY_OF_MONTH);
            birthMonth = calendarCurrent.get(Calendar.MONTH);
            birthYear = calendarCurrent.get(Calendar.YEAR);
            birthdayInput.setText(sdfKor.format(calendarCurrent.getTime()));
            // Re-formatting the parsed date gives the same yyyy-MM-dd form as the stored value, so
            // hasUnsavedChanges sees no birthday change until a new date is confirmed.
            selectedBirthday = sdf.format(calendarCurrent.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        

        // The listener is attached even though the field is disabled above; a disabled view does
        // not deliver clicks, so the picker opens only if the field is enabled again.
        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBirthdayPicker();
            }
        });

        // Enforces the 25-character limit while typing; the setText call re-enters this watcher
        // with 25 characters, which passes the check and ends the loop.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 25) {
                    TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.comment_limit_exceeded));
                    // Truncate the text to the limit
                    commentInput.setText(s.subSequence(0, 25));

                    // Move the cursor to the end of the text
                    commentInput.setSelection(25);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not needed
            }
        });
        
        // Job, university, major and company are not typed; clicks open pickers whose results
        // return through onActivityResult.
        jobInput.setOnClickListener((view)->{
            openJobPicker(view);
        });

        universityInput.setOnClickListener((view)->{
            openUniversityPicker(view);
        });

        majorInput.setOnClickListener((view)->{
            openMajorPicker(view);
        });
        
        companyInput.setOnClickListener((view)->{
            openCompanyPicker(view);
        });

        // Removes every dot as soon as one appears, so "170.5" becomes "1705"; the setText
        // re-enters the watcher without a dot and stops there.
        heightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(s) && s.toString().contains(".")) {
                    heightInput.setText(s.toString().replace(".", ""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Stores the label's index in smokingStatusLabels; the hint row is not in that list, so
        // picking it stores "-1", which validateInput blocks before sending.
        smokingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItemText = String.valueOf(parent.getItemAtPosition(position));
                putChangedField("smoking", String.valueOf(Constants.smokingStatusLabels.indexOf(selectedItemText)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        
        
        // Handles both the recorded education value and the knock-on changes to university and
        // major.
        educationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItemText = String.valueOf(parent.getItemAtPosition(position));
                // Recorded before the suppress check so even the initial programmatic selection is
                // saved in changedFields.
                putChangedField("education", String.valueOf(Constants.schoolTypeLabels.indexOf(selectedItemText)));
                
                // Consumes the flag on the first callback after initViews so loading a stored
                // education does not overwrite the stored university and major.
                if(suppressEducationListener) {
                    suppressEducationListener = false;
                    return;
                }
                // The label at index 4 puts both university and major into the none state.
                if(Constants.schoolTypeLabels.indexOf(selectedItemText) == 4) {
                    // Allowed when the profile is new or the position matches the stored
                    // education; an existing profile moving to index 4 gets an alert instead.
                    if(isNewProfile() || !hasEducationChange()) {
                        universityInput.setText(getString(R.string.sample_none));
                        majorInput.setText(getString(R.string.sample_none));
                    } else {
                        TulipUtils.showAlertDialog(ProfileModifyActivity.this, getString(R.string.profile_modify_alert_education_uneditable));
                        // Reverting the selection fires this listener again with the stored
                        // position, which then runs the branch for that label.
                        educationSpinner.setSelection(profile.education);
                    }
                } else {
                    // Any other education clears a none placeholder so the user must pick a real
                    // university and major; real values are kept.
                    if(isNoneSequence(universityInput.getText())) universityInput.setText("");
                    if(isNoneSequence(majorInput.getText())) majorInput.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same index mapping as smoking: the hint row stores "-1", which validateInput rejects.
        religionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItemText = String.valueOf(parent.getItemAtPosition(position));
                putChangedField("religion", String.valueOf(Constants.religionLabels.indexOf(selectedItemText)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Removes spaces first and caps length second; each setText re-enters the watcher, so a
        // pasted "ab cd" becomes "abcd" and is then checked against the 10-character limit.
        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Moves the cursor to the end of the space-free text, because setText would
                // otherwise reset it.
                if(s.toString().contains(" ")) {
                    nicknameInput.setText(s.toString().replace(" ", ""));
                    nicknameInput.setSelection(s.toString().replace(" ", "").length());
                } else if (s.length() > 10) {
                    TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.nickname_limit));
                    // Truncate the text to the limit
                    nicknameInput.setText(s.subSequence(0, 10));

                    // Move the cursor to the end of the text
                    nicknameInput.setSelection(10);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not needed
            }
        });

        // Asks for confirmation only when hasUnsavedChanges reports edits; both paths end in
        // onBackPressed, which logs the cancel event.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hasUnsavedChanges()) {
                    TulipUtils.showConfirmDialog(ProfileModifyActivity.this, getString(R.string.basic_modify_back_without_save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    });
                } else
                    onBackPressed();
            }
        });

        // The toolbar menu button set up by setToolbarWithMenuText acts as the save button.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });
        // Clears the loading state set by loadContent once the form is filled and wired.
        setLoading(false);
    }
    
    
    /**
     * True only between the programmatic education selection in initViews and the listener's first
     * callback.
     */
    boolean suppressEducationListener = false;
    
    /**
     * Only request code 1 with RESULT_OK and data is handled; a cancelled picker leaves the field
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Handle the selected option from ProfileModifyMultipleActivity
            switch(data.getStringExtra("optionType")) {
                // After storing the jobs, a list made only of recognised jobs sets the company to
                // none, and any other list clears a none company so a real one must be chosen.
                case "job": // 직업
                    String selectedJobs = data.getStringExtra("selectedItemsComma");
                    jobInput.setText(selectedJobs);
                    if(isCommaListValid(selectedJobs)) {
                        companyInput.setText(getString(R.string.sample_none));
                    } else if(isNoneSequence(companyInput.getText())) companyInput.setText("");
                    
                    break;
                // University, major and work results are written back unchanged as comma-joined
                // text.
                case "university":
                    String preferredUniversity = data.getStringExtra("selectedItemsComma");
                    universityInput.setText(preferredUniversity);
                    break;
                case "major":
                    String preferredMajor = data.getStringExtra("selectedItemsComma");
                    majorInput.setText(preferredMajor);
                    break;
                case "work":
                    String preferredWork = data.getStringExtra("selectedItemsComma");
                    companyInput.setText(preferredWork);
                    break;
            }
        }
    }

    /**
     * Logs the cancel event on every back navigation, including after the discard confirmation.
     */
    @Override
    public void onBackPressed() {
        TulipAmpli.track("settings: basic info settings canceled");
        super.onBackPressed();
    }


    /**
     * The profile fetch starts immediately; the layout is not set until its callback calls
     * initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadContent();
    }
    
    /**
     * Starts the profile and job-only list requests together, with no ordering between them; job
     * validation works before the second returns by using the student labels.
     */
    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getReporter().getProfileInfo(new ResultCallback() {
            @Override
            public void onSuccess(TulipType resultObject) {
                // The exact class is checked because the same callback type carries other
                // TulipType results; a non-Profile result shows an error and closes the screen.
                if(resultObject.getClass() == Profile.class) {
                    profile = (Profile) resultObject;
                    AppPreferences.setInfoStatus(profile.infoStatus);
                } else {
                    TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.network_error_retry));
                    finish();
                }
                // Called on both paths; when profile is still null, initViews returns at its
                // guard, so only a real Profile builds the form.
                initViews();
            }

            @Override
            public void onFail(TulipType t) {
                TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.network_error_retry));
                finish();
            }
        });

        
        // Its failure does not close the screen; the job picker still works and job validation
        // keeps using the student labels.
        TULIP.getReporter().getJobOnlyList(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("status") == 0) {
                        JSONArray jobOnlyArray = response.getJSONArray("job_only_list");
                        List<String> jobOnly = new ArrayList<>();
                        for(int i = 0; i < jobOnlyArray.length(); i++) {
                            // String.valueOf turns each array element into its string form, so
                            // non-string entries are matched by that text.
                            jobOnly.add(String.valueOf(jobOnlyArray.get(i)));
                        }
                        jobOnlyList = jobOnly;
                    } else {
                        TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.network_error_retry));
                    }
                } catch (JSONException e) {
                    TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.network_error_retry));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String str, Throwable t) {
                // Clears the loading state on failure, as the success path leaves it to initViews.
                setLoading(false);
                TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                setLoading(false);
                TulipUtils.showToast(ProfileModifyActivity.this, getString(R.string.network_error_retry));
            }
        });

    }

}
