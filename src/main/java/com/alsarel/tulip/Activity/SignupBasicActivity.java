/*
 * Collects a new account's basic profile and sends it in one updateBasicInfo call. The profile is
 * gender, birthday, last name, first name, nickname and an optional promotion code. The gender
 * buttons and the birthday picker write into fields that submit reads later, and birthDay is
 * assigned only in the picker's confirm listener, not from typed text. submit checks the inputs in
 * a fixed order and stops at the first failure with a toast. A TulipUser reply moves on to
 * ValueActivity, while an error reply chooses a message or a screen from its code.
 */
package com.alsarel.tulip.Activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.util.ResultCallback;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipErrorResponse;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SignupBasicActivity extends TulipActivity {
    Button maleButton;
    Button femaleButton;

    EditText promotionCodeInput;
    EditText firstNameInput;
    EditText lastNameInput;
    EditText nicknameInput;
    EditText birthDayInput;

    Button logoutButton;
    Button finishButton;

    /**
     * -1 means no gender button has been pressed yet; submit refuses to send while it is still -1,
     * and seekingGenderInteger only leaves -1 together with it in selectGender.
     */
    int genderInteger = -1;
    int seekingGenderInteger = -1;

    /**
     * The two gender codes sent to the server; selectGender compares against these fields, so
     * changing them changes both the stored and the sent values.
     */
    int maleGenderValue = 0;
    int femaleGenderValue = 1;

    String promotionCode;
    String firstName;
    String lastName;
    String nickname;
    String birthDay;

    /**
     * Picker state, with a 0-based month as DatePicker uses it; the first picker opens on 1
     * January 1990, and later pickers open on the last date picked.
     */
    int birthDayOfMonth = 1;
    int birthMonth = 0;
    int birthYear = 1990;

    /**
     * Reads the text fields on every call, so a retry after an error sends whatever the user has
     * edited since.
     */
    private void submit() {
        promotionCode = promotionCodeInput.getText().toString();
        firstName = firstNameInput.getText().toString();
        lastName = lastNameInput.getText().toString();
        nickname = nicknameInput.getText().toString();

        // Checks run in this order and only the first failing one is reported, e.g. with no gender
        // and an empty nickname the user sees only the gender toast.
        if (genderInteger == -1) {
            TulipUtils.showToast(this, getString(R.string.signupBasic_gender_check_text));
            return;
        }
        if (TextUtils.isEmpty(birthDay)) {
            TulipUtils.showToast(this, getString(R.string.signupBasic_birthday_check_text));
            return;
        }
        if (TextUtils.isEmpty(lastName)) {
            TulipUtils.showToast(this, getString(R.string.signupBasic_lastname_check_text));
            return;
        }
        if (TextUtils.isEmpty(firstName)) {
            TulipUtils.showToast(this, getString(R.string.signupBasic_firstname_check_text));
            return;
        }
        if (TextUtils.isEmpty(nickname)) {
            TulipUtils.showToast(this, getString(R.string.signupBasic_nickname_check_text));
            return;
        }
        // Counts UTF-16 chars: a 10-character nickname passes, and an 11-character one is rejected
        // before any request.
        if (nickname.length() > 10) {
            TulipUtils.showToast(this, getString(R.string.nickname_limit));
            return;
        }
        // An empty code is allowed and left out of the request; any other length than 8 (e.g. 5
        // chars) is rejected and the field is cleared, so only an exact 8-char code reaches
        // params.
        if (promotionCode.length() > 0 && promotionCode.length() != 8) {
            TulipUtils.showToast(this, getString(R.string.signupBasic_promotioncode_check_text));
            promotionCodeInput.setText(null);
            return;
        }

        // Loading is switched on only after every local check has passed, and every path of both
        // callbacks below switches it off again.
        setLoading(true);

        Map<String, Object> params = new HashMap<String, Object>();

        if (promotionCode.length() == 8) {
            params.put("promotionCode", promotionCode);
        }

        params.put("firstName", firstName);
        params.put("lastName", lastName);
        params.put("name", nickname);
        params.put("genderInteger", genderInteger);
        params.put("seekingGenderInteger", seekingGenderInteger);
        // birthDay is already in yyyy-MM-dd form, built by the picker's confirm listener.
        params.put("birthDay", birthDay);


        TULIP.getReporter().updateBasicInfo(params, new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // The reply type decides the branch: an exact TulipUser class match counts as
                // success, and any other reply is cast to TulipErrorResponse.
                if (result.getClass() == TulipUser.class) {
                    //Signup: move to Value
                    setLoading(false);
                    logEvent("Signup", "signup_move_value");
                    Intent intent = new Intent(SignupBasicActivity.this, ValueActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    setLoading(false);
                    TulipErrorResponse errorResponse = (TulipErrorResponse) result;
                    // Codes 1 and 2 clear the offending field so the user must retype it; any code
                    // other than 1 to 3 only shows a generic alert and stays on this screen.
                    if (errorResponse.code == 1) {
                        //duplicated name
                        nicknameInput.setText(null);
                        TulipUtils.showToast(SignupBasicActivity.this, getString(R.string.duplicated_nickname));
                    } else if (errorResponse.code == 2) {
                        //promotion code error
                        promotionCodeInput.setText(null);
                        TulipUtils.showToast(SignupBasicActivity.this, getString(R.string.promotion_code_invalid));
                    } else if (errorResponse.code == 3) {
                        //age range is not met
                        AlertDialog.Builder builder = new AlertDialog.Builder(SignupBasicActivity.this);
                        // Not cancelable, so the only way out is OK, which opens BlockedActivity
                        // and finishes this screen so back cannot return to the form.
                        builder.setMessage(SignupBasicActivity.this.getString(R.string.age_range_exceed))
                                .setCancelable(false)
                                .setPositiveButton(SignupBasicActivity.this.getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(SignupBasicActivity.this, BlockedActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        TulipUtils.showAlertDialog(SignupBasicActivity.this, getString(R.string.unknown_error));
                    }
                }
            }

            @Override
            public void onFail(TulipType result) {
                TulipUtils.showToast(SignupBasicActivity.this, getString(R.string.network_error_retry));
                setLoading(false);
            }
        });

    }

    /**
     * Picking one gender also sets the seeking gender to the other one, e.g. female (1) gives
     * seekingGenderInteger 0. The buttons are restyled as selected and unselected, and any other
     * value changes nothing.
     */
    private void selectGender(int genderIntegerValue) {
        if (genderIntegerValue == femaleGenderValue) {
            genderInteger = femaleGenderValue;
            seekingGenderInteger = maleGenderValue;
            femaleButton.setBackgroundResource(R.drawable.drawable_black_rect_border);
            femaleButton.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
            maleButton.setBackgroundResource(R.drawable.drawable_gray_rect_border);
            maleButton.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));
        } else if (genderIntegerValue == maleGenderValue) {
            genderInteger = maleGenderValue;
            seekingGenderInteger = femaleGenderValue;
            maleButton.setBackgroundResource(R.drawable.drawable_black_rect_border);
            maleButton.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
            femaleButton.setBackgroundResource(R.drawable.drawable_gray_rect_border);
            femaleButton.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));
        }
    }

    /**
     * The dialog opens on the stored year, month and day, so the user starts from the previous
     * choice.
     */
    private void showBirthDayPicker() {
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy년 M월 d일", Locale.getDefault());


                        //save year month day
                        birthDayOfMonth = dayOfMonth;
                        birthMonth = monthOfYear;
                        birthYear = year;

                        // Calendar keeps the current time of day, but both formats print only date
                        // fields, so that time never shows.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // The message adds 1 to the 0-based month, e.g. picking 7 March 1995
                        // passes monthOfYear 2 and shows 1995, 3, 7.
                        TulipUtils.showConfirmDialog(SignupBasicActivity.this, String.format(SignupBasicActivity.this.getString(R.string.signup_birthday_confirm_format), year, monthOfYear + 1, dayOfMonth), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The field shows the localized display pattern, while birthDay
                                // gets the machine form, e.g. 1995-03-07.
                                birthDayInput.setText(displayFormat.format(calendar.getTime()));
                                birthDay = dateFormat.format(calendar.getTime());
                            }
                        });
                    }
                }, birthYear, birthMonth, birthDayOfMonth);
        dialog.show();
    }

    @Override
    protected void initViews() {
        setToolbarTitle("");

        birthDayInput = (EditText) findViewById(R.id.birth_day_input);
        promotionCodeInput = (EditText) findViewById(R.id.promotion_code_input);
        nicknameInput = (EditText) findViewById(R.id.nickname_input);
        firstNameInput = (EditText) findViewById(R.id.firstname_input);
        lastNameInput = (EditText) findViewById(R.id.lastname_input);

        birthDayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthDayPicker();
            }
        });

        femaleButton = (Button) findViewById(R.id.female_button);

        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGender(femaleGenderValue);
            }
        });

        maleButton = (Button) findViewById(R.id.male_button);

        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGender(maleGenderValue);
            }
        });
        logoutButton = (Button) findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TulipUtils.logoutUser(SignupBasicActivity.this);
            }
        });

        finishButton = (Button) findViewById(R.id.finish_button);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The activity finishes only when confirmExitOnBack returns true; otherwise back leaves
        // the form as it is.
        if (TulipUtils.confirmExitOnBack(this)) {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadContent, because initViews looks up views in it.
        setContentView(R.layout.activity_signup_basic);
        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }

}
