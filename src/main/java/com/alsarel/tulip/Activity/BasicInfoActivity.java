/*
 * Collects the remaining sign-up details (a nickname, a birthday when the user record has none, a
 * verified phone number when the record has none, and an optional promotion code) and submits them
 * to the server. loadContent fetches the current user, and initViews then reveals only the
 * sections that user still needs and wires every listener. Phone verification runs from
 * sendVerificationCode through the Firebase SMS callbacks to verifyPhoneCode, signInWithCredential
 * and checkPhoneNumber, which asks the server to confirm the number with a Firebase ID token.
 * Three flags record the nickname, phone and code checks, and the next button proceeds only when
 * all three pass, going through applyPromotionCode or straight to signUp. Typed text, flags, IDs
 * and the user are saved to the instance state bundle and restored on recreation.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.Gson;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.PromotionCode;
import com.alsarel.tulip.Type.PromotionCodes;
import com.alsarel.tulip.Type.TulipResponse;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicInfoActivity extends TulipActivity {

    EditText phoneNumberInput;
    EditText phoneCodeInput;
    EditText nicknameInput;
    EditText promotionCodeInput;

    DatePicker birthDayPicker;

    LinearLayout phoneVerifyWrapper;
    LinearLayout phoneVerifyCheckWrapper;

    Button phoneVerifyButton;

    /**
     * Set in onCodeSent and later combined with the typed SMS code in verifyPhoneCode; it is also
     * kept across recreation under verificationIdKey.
     */
    String verificationId;

    /**
     * Last path segment of the URL of the last code returned by checkPromotionCode;
     * applyPromotionCode sends it along with the typed code.
     */
    String appliedCodeId;

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; the two methods must use
     * the same key for each value.
     */
    String promotionCodeInputKey = "CODE_INPUT";
    String nicknameInputKey = "NICKNAME_INPUT";
    String phoneNumberInputKey = "PHONE_NUMBER_INPUT";


    String isDuplicateKey = "IS_DUPLICATE";
    String isPhoneCheckedKey = "IS_PHONE_CHECKED";
    String isCodeCheckedKey = "IS_CODE_CHECKED";
    String appliedCodeIdKey = "APPLIED_CODE_ID";

    String userKey = "USER_ME_DATA";
    String verificationIdKey = "VERIFICATION_ID";

    /**
     * Gates for the next button. The nickname starts out as unaccepted and the phone as
     * unverified, while the code starts as checked because an empty promotion code needs no check.
     */
    boolean isNicknameDuplicate = true;
    boolean isPhoneChecked = false;
    boolean isCodeChecked = true;

    /**
     * Last accepted nickname length. The nickname watcher cuts the text back to this length when
     * the input grows past 10 characters.
     */
    int nicknameLength = 0;

    /**
     * Read throughout initViews, so it must be assigned (by loadContent or from the restored JSON)
     * before initViews runs.
     */
    TulipUser user;

    String fullPhoneNumber;

    /**
     * Passed to verifyPhoneNumber in sendVerificationCode. Firebase reports auto-verification,
     * failure or a sent SMS through these methods.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {
                    // Instant or automatic verification supplies a credential directly, which
                    // skips manual code entry.
                    signInWithCredential(credential);
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    // Only the loading state is cleared here, so the user can press the verify
                    // button again.
                    setLoading(false);
                    e.printStackTrace();
                }

                @Override
                public void onCodeSent(String verificationId,
                                       PhoneAuthProvider.ForceResendingToken token) {
                    // The SMS verification code has been sent; show the code input so the user
                    // can enter it and build a credential from it and the verification ID.

                    Log.d(screenName, "onCodeSent:" + verificationId);
                    AlertDialog.Builder builder = new AlertDialog.Builder(BasicInfoActivity.this);
                    builder.setMessage(getString(R.string.verify_requested))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // The code input stays hidden until an SMS has actually been requested.
                    phoneVerifyCheckWrapper.setVisibility(View.VISIBLE);
                    setLoading(false);

                    // Save verification ID so we can use it later
                    BasicInfoActivity.this.verificationId = verificationId;
                }
            };

    /**
     * The Firebase sign-in exists only to obtain an ID token for the server check.
     * checkPhoneNumber signs out again afterwards, so no Firebase session is meant to outlive the
     * check.
     */
    private void signInWithCredential(final PhoneAuthCredential credential) {

        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            final FirebaseUser firebaseUser = task.getResult().getUser();
                            Log.d("verify_test", firebaseUser.getUid());

                            // Passing true forces a fresh token, so the server receives one issued
                            // after this verification.
                            firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(Task<GetTokenResult> task) {
                                    if (task.isSuccessful()) {
                                        checkPhoneNumber(task.getResult().getToken());
                                    } else {
                                        // Signing out on token failure leaves no half-finished
                                        // Firebase session behind before the user retries.
                                        FirebaseAuth.getInstance().signOut();
                                        TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.network_error_retry));
                                        setLoading(false);
                                    }
                                }
                            });
                        } else {
                            task.getException().printStackTrace();
                            TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.incorrect_verify_code));
                        }
                        // This runs as soon as sign-in completes, before the token request
                        // returns. The token path clears loading again later through
                        // checkPhoneNumber or its own failure branch.
                        setLoading(false);
                    }
                });
    }

    /**
     * Server verdict on the token: status 0 accepts the number, status 2 means the number is
     * already in use, and any other status is treated as an error. Only status 0 sets
     * isPhoneChecked.
     */
    private void checkPhoneNumber(String token) {

        TULIP.getReporter().verifyPhoneNumber(token, new ResultCallback() {
            @Override
            public void onFail(TulipType tulipType) {
                TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(TulipType tulipType) {

                TulipResponse response = (TulipResponse) tulipType;
                if (response.status == 0) {

                    TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.verify_checked));

                    // The server's version of the number (extra) replaces what the user typed, and
                    // the field is locked so the verified number cannot be edited afterwards.
                    String processedPhoneNumber = response.extra;
                    phoneNumberInput.setText(processedPhoneNumber);
                    phoneNumberInput.setEnabled(false);
                    phoneNumberInput.setBackgroundResource(R.drawable.drawable_gray_background);
                    phoneVerifyButton.setVisibility(View.GONE);
                    isPhoneChecked = true;

                } else if (response.status == 2) {
                    TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.verify_duplicated));

                    phoneNumberInput.setText("");

                } else {
                    TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.network_error_retry));
                    phoneNumberInput.setText("");
                }

                // Every server answer ends the Firebase session and clears and hides the code
                // input, so a rejected number needs a fresh SMS request.
                FirebaseAuth.getInstance().signOut();
                phoneCodeInput.setText("");
                phoneVerifyCheckWrapper.setVisibility(View.GONE);
                setLoading(false);
            }
        });
    }

    /**
     * verificationId comes from onCodeSent. An empty code is rejected locally without contacting
     * Firebase.
     */
    private void verifyPhoneCode() {

        if (!TextUtils.isEmpty(phoneCodeInput.getText().toString())) {
            setLoading(true);
            signInWithCredential(PhoneAuthProvider.getCredential(verificationId,
                    phoneCodeInput.getText().toString()));
        } else {
            TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.incorrect_verify_code));
            setLoading(false);
        }
    }

    private void signUp() {

        // Spaces are removed again here, matching the nickname watcher, so the submitted name
        // carries no spaces.
        String nickname = nicknameInput.getText().toString().replace(" ", "");
        String birthday = user.birthDay;

        // The picker is only shown when the user has no birthday, so it is read only in that case.
        // Its month is zero-based and the fields are not zero-padded, so year 1995, month index 2,
        // day 7 yields "1995-3-7".
        if (birthday == null) {

            birthday = String.format("%d-%d-%d", birthDayPicker.getYear(), birthDayPicker.getMonth() + 1, birthDayPicker.getDayOfMonth());
        }

        TULIP.getReporter().updateUserNameAndBirthday(nickname, birthday, new ResultCallback() {
            @Override
            public void onFail(TulipType tulipType) {
                TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.network_error_retry));
                setLoading(false);
            }

            @Override
            public void onSuccess(TulipType tulipType) {
                logEvent("Signup", "signup_move_intro");
                // The next screen is chosen from the verified value in the server's response, not
                // from the value stored locally here.
                AppPreferences.setUserVerified(4);

                // This local variable shadows the user field and holds the server's updated user.
                TulipUser user = (TulipUser) tulipType;
                setLoading(false);
                startActivity(TulipUtils.createIntentForState(user.verified, BasicInfoActivity.this));
                finish();
            }
        });
    }

    /**
     * Loading stays on through the whole chain. On success it goes on to signUp, which clears
     * loading itself or leaves the screen.
     */
    private void applyPromotionCode() {
        setLoading(true);
        String promotionCode = promotionCodeInput.getText().toString();
        TULIP.getReporter().putPromotionCode(appliedCodeId, promotionCode, new ResultCallback() {
            @Override
            public void onFail(TulipType tulipType) {
                TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.network_error_retry));
                setLoading(false);
            }

            @Override
            public void onSuccess(TulipType tulipType) {
                signUp();
            }
        });
    }

    /**
     * The same pattern is checked in the button handler, so here a mismatch simply does nothing.
     * For "01012345678" the pattern splits into 010, 1234 and 5678, the leading zero is kept, and
     * the request goes to "+8201012345678" with a 120-second timeout bound to this activity.
     */
    private void sendVerificationCode() {
        String forCheckNumber = phoneNumberInput.getText().toString();
        // Allows 010 followed by 8 digits, or 011/016/017/018/019 followed by 7 or 8 digits.
        if (forCheckNumber.matches("^(?:(010\\d{4})|(01[16789]\\d{3,4}))(\\d{4})$")) {

            fullPhoneNumber = "+82" + phoneNumberInput.getText().toString();
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                    fullPhoneNumber,
                    120,
                    TimeUnit.SECONDS,
                    this,
                    verificationCallbacks);
        }
    }

    /**
     * Needs a non-null user. Sections already filled on the server stay hidden; for example, a
     * stored phone number keeps the phone section hidden and marks the phone as checked straight
     * away.
     */
    @Override
    protected void initViews() {

        super.initViews();
        setToolbarTitle(getString(R.string.join_process));
        birthDayPicker = findViewById(R.id.birth_day_picker);

        nicknameInput = findViewById(R.id.nickname_input);
        promotionCodeInput = findViewById(R.id.promotion_code_input);
        phoneNumberInput = findViewById(R.id.phone_verify_input);
        phoneCodeInput = findViewById(R.id.phone_verify_check_input);
        phoneVerifyButton = findViewById(R.id.phone_verify_button);
        Button phoneVerifyCheckButton = findViewById(R.id.phone_verify_check_button);
        View phoneBorder = findViewById(R.id.phone_border);
        phoneVerifyWrapper = findViewById(R.id.phone_verify_wrapper);
        phoneVerifyCheckWrapper = findViewById(R.id.phone_verify_check_wrapper);
        TextView phoneTitle = findViewById(R.id.phone_title);
        TextView phoneDescription = findViewById(R.id.phone_description);

        View birthDayBorder = findViewById(R.id.birth_day_border);
        TextView birthDayTitle = findViewById(R.id.birth_day_title);
        TextView birthDayDescription = findViewById(R.id.birth_day_description);

        Button nicknameCheckButton = findViewById(R.id.duplicate_button);
        Button promotionCodeCheckButton = findViewById(R.id.promotion_code_check_button);
        Button nextProcess = findViewById(R.id.next_process);

        if (user.birthDay == null) {

            birthDayTitle.setVisibility(View.VISIBLE);
            birthDayDescription.setVisibility(View.VISIBLE);

            birthDayPicker.setVisibility(View.VISIBLE);
            birthDayBorder.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(user.phoneNumber)) {

            phoneVerifyWrapper.setVisibility(View.VISIBLE);
            phoneTitle.setVisibility(View.VISIBLE);
            phoneDescription.setVisibility(View.VISIBLE);
            phoneBorder.setVisibility(View.VISIBLE);
        } else {
            isPhoneChecked = true;
        }

        if (!TextUtils.isEmpty(user.name)) {
            nicknameInput.setText(user.name);
            // Seeding the length with the existing name gives the nickname watcher's revert logic
            // a correct starting point.
            nicknameLength = user.name.length();
        }

        phoneVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String forCheckNumber = phoneNumberInput.getText().toString();
                // Validation happens before loading is turned on, so a badly formatted number only
                // shows a toast.
                if (forCheckNumber.matches("^(?:(010\\d{4})|(01[16789]\\d{3,4}))(\\d{4})$")) {

                    setLoading(true);
                    sendVerificationCode();
                } else {
                    TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.correct_phone_number));
                }
            }
        });

        phoneVerifyCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // verifyPhoneCode sets loading again or clears it when the code is empty.
                setLoading(true);
                verifyPhoneCode();
            }
        });

        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Spaces are stripped; growing past 10 characters reverts to the previous length
                if (s.toString().contains(" ")) {
                    // setText triggers this watcher again with the stripped text, and that second
                    // pass takes the else branch. For example, "ab c" becomes "abc" with the
                    // cursor at 3.
                    nicknameInput.setText(s.toString().replace(" ", ""));
                    nicknameInput.setSelection(s.toString().replace(" ", "").length());
                } else {
                    // Example: nicknameLength is 10 and a paste makes the text 12 characters long.
                    // Since 12 > 10 and 10 < 12, the text is cut back to its first 10 characters.
                    // The watcher is removed during setText so the cut does not re-enter it. Text
                    // longer than 10 characters that did not grow past the previous length is
                    // accepted.
                    if (s.length() > 10) {
                        if (nicknameLength < s.length()) {
                            TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.nickname_limit));

                            nicknameInput.removeTextChangedListener(this);
                            nicknameInput.setText(s.subSequence(0, nicknameLength));
                            nicknameInput.setSelection(nicknameLength);
                            nicknameInput.addTextChangedListener(this);
                        } else {
                            nicknameLength = s.length();
                        }

                    } else {
                        nicknameLength = s.length();
                    }
                    // Only a name equal to the user's existing one counts as accepted without a
                    // check. Any other text, or any text when the user has no name, must pass the
                    // duplicate button again.
                    isNicknameDuplicate = (TextUtils.isEmpty(user.name)) || !(nicknameInput.getText().toString().contentEquals(user.name));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nicknameCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Names over 10 characters never reach the server.
                if (nicknameInput.getText().toString().length() <= 10) {
                    setLoading(true);

                    // This is a two-stage server check: first for duplicates, then for characters
                    // the server accepts. isNicknameDuplicate ends up false only when both stages
                    // pass.
                    tulip.getReporter().checkDuplicate(nicknameInput.getText().toString(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            isNicknameDuplicate = TulipUtils.getJsonBoolean(response, "is_duplicate");
                            if (isNicknameDuplicate) {
                                TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.duplicated_nickname));
                                setLoading(false);
                            } else {

                                tulip.getReporter().checkEucKr(nicknameInput.getText().toString(), new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                        // The flag is reused with an inverted meaning here: a name
                                        // the server calls invalid counts as not accepted.
                                        isNicknameDuplicate = !TulipUtils.getJsonBoolean(response, "is_valid");

                                        if (isNicknameDuplicate) {


                                            try {

                                                // The rejected characters are joined with " / "
                                                // after the message text; for example, ["a","b"]
                                                // appends "a / b".
                                                JSONArray jsonArray = response.getJSONArray("invalid_char");

                                                String message = getString(R.string.invalid_character);

                                                for (int i = 0; i < jsonArray.length(); i++) {

                                                    if (i == 0) {
                                                        message += jsonArray.getString(i);
                                                    } else {
                                                        message += " / " + jsonArray.getString(i);
                                                    }
                                                }

                                                TulipUtils.showToast(BasicInfoActivity.this, message);
                                                setLoading(false);
                                            } catch (JSONException e) {
                                                // A response without invalid_char still clears
                                                // loading, but no toast is shown.
                                                setLoading(false);
                                                e.printStackTrace();
                                            }
                                        } else {
                                            setLoading(false);
                                            TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.available_nickname));
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                        setLoading(false);
                                        TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.network_error_retry));
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                                        setLoading(false);
                                        TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.network_error_retry));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            setLoading(false);
                            TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.network_error_retry));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                            setLoading(false);
                            TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.network_error_retry));
                        }
                    });
                } else {

                    TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.nickname_limit));
                }
            }
        });

        promotionCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Codes are capped at 8 characters. The truncating setText re-enters this watcher
                // with 8 characters and lands in the else branch, which marks the code as
                // unchecked.
                if (s.length() > 8) {

                    TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.promotion_code_length_invalid));
                    promotionCodeInput.setText(s.subSequence(0, 8));
                    promotionCodeInput.setSelection(8);
                } else {

                    // Any edit within the limit invalidates an earlier successful check, so the
                    // user must press the check button again.
                    isCodeChecked = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // afterTextChanged runs after onTextChanged, so clearing the field overrides the
                // false set there and makes an empty code acceptable again.
                if (TextUtils.isEmpty(s.toString())) {
                    isCodeChecked = true;
                }
            }
        });

        promotionCodeCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String promotionCode = promotionCodeInput.getText().toString();
                // Only a code of exactly 8 characters is sent for checking.
                if (promotionCode.length() == 8) {

                    setLoading(true);

                    tulip.getReporter().checkPromotionCode(promotionCode, new ResultCallback() {
                        @Override
                        public void onFail(TulipType tulipType) {
                            TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.network_error_retry));
                            setLoading(false);
                        }

                        @Override
                        public void onSuccess(TulipType tulipType) {

                            PromotionCodes codes = (PromotionCodes) tulipType;

                            // A non-empty list means the code is valid. The last entry supplies
                            // the ID that applyPromotionCode will use.
                            if (codes.promotionCodes.size() > 0) {

                                isCodeChecked = true;

                                ArrayList<PromotionCode> promotionCodes = codes.promotionCodes;
                                PromotionCode code = promotionCodes.get(promotionCodes.size() - 1);
                                appliedCodeId = TulipUtils.getLastPathSegment(code.url);

                                TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.promotion_code_valid));

                            } else {

                                TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.promotion_code_invalid));
                            }

                            setLoading(false);
                        }
                    });
                } else {
                    TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.promotion_code_length_invalid));
                }
            }
        });

        // The checks run in a fixed order (nickname, then promotion code, then phone), and only
        // the first failing check's message is shown.
        nextProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setLoading(true);

                String promotionCode = promotionCodeInput.getText().toString();

                if (!isNicknameDuplicate) {
                    if (isCodeChecked) {
                        if (isPhoneChecked) {
                            // The code is applied only when there is both typed text and an ID
                            // from a successful check; otherwise signup proceeds without a code.
                            if (!TextUtils.isEmpty(promotionCode) && !TextUtils.isEmpty(appliedCodeId)) {

                                applyPromotionCode();
                            } else {

                                signUp();
                            }
                        } else {
                            setLoading(false);
                            TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.check_phone_number));
                        }
                    } else {
                        setLoading(false);
                        TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.promotion_code_not_checked));
                    }
                } else {
                    setLoading(false);
                    TulipUtils.showToast(BasicInfoActivity.this, getString(R.string.check_duplicate));
                }
            }
        });

        // All listeners are in place, so the loading state from loadContent or the restore path is
        // cleared here.
        setLoading(false);
    }

    @Override
    public void onBackPressed() {

        // The activity finishes only when confirmExitOnBack returns true.
        if (TulipUtils.confirmExitOnBack(this)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No views are bound here. initViews runs only once a user is available, from loadContent
        // or from restored state.
        setContentView(R.layout.activity_basic_info);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs before onResume, so a user restored here keeps onResume from fetching the user
        // again.
        super.onRestoreInstanceState(savedInstanceState);

        // Views are looked up here because initViews has not run yet in a recreated activity.
        if (promotionCodeInput == null) {
            promotionCodeInput = findViewById(R.id.promotion_code_input);
        }

        if (phoneNumberInput == null) {
            phoneNumberInput = findViewById(R.id.phone_verify_input);
        }

        if (nicknameInput == null) {
            nicknameInput = findViewById(R.id.nickname_input);
        }

        promotionCodeInput.setText(savedInstanceState.getString(promotionCodeInputKey, ""));
        phoneNumberInput.setText(savedInstanceState.getString(phoneNumberInputKey, ""));
        nicknameInput.setText(savedInstanceState.getString(nicknameInputKey, ""));

        // Missing flags default to false, which leaves the nickname counted as accepted and the
        // code counted as unchecked.
        isNicknameDuplicate = savedInstanceState.getBoolean(isDuplicateKey, false);
        isPhoneChecked = savedInstanceState.getBoolean(isPhoneCheckedKey, false);
        isCodeChecked = savedInstanceState.getBoolean(isCodeCheckedKey, false);

        appliedCodeId = savedInstanceState.getString(appliedCodeIdKey, null);

        verificationId = savedInstanceState.getString(verificationIdKey, null);

        // With a saved user, the views are rebuilt from that JSON without a network call;
        // otherwise the user is fetched again.
        if (!TextUtils.isEmpty(savedInstanceState.getString(userKey, ""))) {

            user = (new Gson()).fromJson(savedInstanceState.getString(userKey, ""), TulipUser.class);
            initViews();
        } else {
            loadContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the user only while none is loaded, so a later resume keeps the typed values.
        if (user == null) {
            loadContent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (promotionCodeInput != null) {
            // Text is trimmed before saving. appliedCodeId is stored only while the code counts as
            // checked.
            outState.putString(promotionCodeInputKey, promotionCodeInput.getText().toString().trim());
            outState.putBoolean(isCodeCheckedKey, isCodeChecked);
            if (isCodeChecked) {
                outState.putString(appliedCodeIdKey, appliedCodeId);
            }
        }

        if (phoneNumberInput != null) {
            outState.putString(phoneNumberInputKey, phoneNumberInput.getText().toString().trim());
            outState.putBoolean(isPhoneCheckedKey, isPhoneChecked);
        }

        if (nicknameInput != null) {
            outState.putString(nicknameInputKey, nicknameInput.getText().toString().trim());
            outState.putBoolean(isDuplicateKey, isNicknameDuplicate);
        }

        if (user != null) {
            // The user is stored as Gson JSON under userKey, which onRestoreInstanceState reads
            // back with the same class.
            outState.putString(userKey, (new Gson()).toJson(user, TulipUser.class));
        }

        if (!TextUtils.isEmpty(verificationId)) {
            outState.putString(verificationIdKey, verificationId);
        }
    }

    @Override
    protected void loadContent() {
        // Loading stays on until initViews finishes, which happens only after a successful fetch.
        setLoading(true);

        TULIP.getReporter().getMyUser(new ResultCallback() {
            @Override
            public void onFail(TulipType tulipType) {
                // A failed fetch immediately calls loadContent again, with no delay or attempt
                // limit, until one succeeds.
                loadContent();
            }

            @Override
            public void onSuccess(TulipType tulipType) {
                if (tulipType != null) {

                    user = (TulipUser) tulipType;
                    initViews();
                } else {

                    // A successful call that returns no user logs the user out instead of showing
                    // the form.
                    TulipUtils.logoutUser(BasicInfoActivity.this);
                }
            }
        });
    }

}
