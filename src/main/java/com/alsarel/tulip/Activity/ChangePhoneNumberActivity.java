/*
 * Changes the account's phone number after proving ownership through Firebase SMS verification.
 * loadContent stores the current user's number and initViews shows it, then wires a request button
 * that validates the typed number and starts verification, and a confirm button that turns the
 * typed code into a credential. Firebase callbacks either deliver a verification id, which reveals
 * the code field and starts a 30-second countdown that locks the request button, or complete
 * verification on their own. After a successful Firebase sign-in, a fresh ID token goes to the
 * TULIP server through updatePhoneNumber, and the Firebase session is signed out once that
 * exchange or the token refresh ends.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.AuthResponse;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import app.util.ResultCallback;
import app.util.TulipUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePhoneNumberActivity extends TulipActivity {

    TextView phoneNumberText;
    EditText phoneNumberInput, authConfirmInput;
    Button authRequestButton;
    LinearLayout authConfirmWrapper;
    Timer timer;

    /**
     * Number from the server's user record, used only for the label; the number being verified is
     * read from phoneNumberInput.
     */
    String phoneNumber;
    /**
     * Set by onCodeSent; verifyCode pairs it with the typed code to build the credential.
     */
    String verificationId;
    /**
     * Countdown value for the request button, set to 30 by startCountdown and decremented once per
     * timer tick.
     */
    int remainingSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_number);
        loadContent();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getInstance().getMyUser(new ResultCallback() {
            @Override
            public void onSuccess(TulipType resultInfo) {
                setLoading(false);
                // Only an exact TulipUser result proceeds; null or any other type logs the user
                // out.
                if(resultInfo != null && resultInfo.getClass() == TulipUser.class) {
                    phoneNumber = ((TulipUser)resultInfo).phoneNumber;
                    initViews();
                } else {
                    TulipUtils.logoutUser(ChangePhoneNumberActivity.this);
                }
            }

            @Override
            public void onFail(TulipType resultInfo) {
                setLoading(false);
                TulipUtils.showToast(ChangePhoneNumberActivity.this, getString(R.string.network_error_retry));
                // The screen needs the current number for its label, so a load failure closes it.
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        setToolbar("", true);
        phoneNumberText = findViewById(R.id.phone_number_text);

        // An empty number or the placeholder number counts as no number set
        if(phoneNumber == null) {
            phoneNumberText.setText(R.string.change_phone_number_guide_text2);
        } else if (phoneNumber.length()==0 || phoneNumber.equals("01012345678")) {
            phoneNumberText.setText(R.string.change_phone_number_guide_text2);
        } else {
            phoneNumberText.setText(phoneNumber);
        }

        phoneNumberInput = findViewById(R.id.phone_number_input);
        authConfirmInput = findViewById(R.id.auth_confirm_input);
        authConfirmWrapper = findViewById(R.id.auth_confirm_wrapper);

        authRequestButton = findViewById(R.id.auth_request_button);
        authRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts domestic mobile numbers without dashes, for example 01012345678 (11
                // digits) or 0111234567 (10 digits).
                Pattern pattern = Pattern.compile("^(?:(010\\d{4})|(01[16789]\\d{3,4}))(\\d{4})$");
                Matcher matcher = pattern.matcher(phoneNumberInput.getText().toString());
                if(!matcher.matches()) {
                    // The button stays enabled and no loading state starts, so the user can
                    // correct the number.
                    TulipUtils.showToast(ChangePhoneNumberActivity.this, getString(R.string.correct_phone_number));
                } else {
                    setLoading(true);
                    requestVerificationCode();
                }
            }
        });

        Button authConfirmButton = findViewById(R.id.auth_confirm_button);
        authConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });
    }

    private void requestVerificationCode() {
        // Re-checks the pattern used by the click handler, so nothing is sent unless the field
        // holds a valid number. The text keeps its leading 0 after the prefix: 01012345678 becomes
        // +8201012345678.
        if (phoneNumberInput.getText().toString().matches("^(?:(010\\d{4})|(01[16789]\\d{3,4}))(\\d{4})$")) {
            // Korean mobile number in international format
            String number = "+82" + (phoneNumberInput.getText().toString());
            // The 30-second timeout matches the length of the countdown that startCountdown runs.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 30, TimeUnit.SECONDS, this, verificationCallbacks);
        }
    }

    private void verifyCode() {
        // An empty code is rejected locally with a toast instead of being sent to Firebase.
        if (!TextUtils.isEmpty(authConfirmInput.getText().toString())) {
            setLoading(true);
            // The credential combines the id from onCodeSent with the typed code; Firebase checks
            // it during sign-in, not here.
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, authConfirmInput.getText().toString());
            signInWithCredential(credential);
        }
        else TulipUtils.showToast(ChangePhoneNumberActivity.this, getString(R.string.incorrect_verify_code));
    }

    private void showCodeSent() {
        // Reveals the code entry and locks both the number field and the request button, so the
        // number cannot change while a code is pending; resetRequestButton undoes this.
        authConfirmWrapper.setVisibility(View.VISIBLE);
        phoneNumberInput.setEnabled(false);
        phoneNumberInput.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));
        authRequestButton.setEnabled(false);
        authRequestButton.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));
        startCountdown();
    }

    private void resetRequestButton() {
        // Cancelling the timer first stops further ticks from overwriting the button label set
        // below.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        phoneNumberInput.setEnabled(true);
        phoneNumberInput.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
        authRequestButton.setEnabled(true);
        authRequestButton.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
        authRequestButton.setText(R.string.auth_again_request_text);
    }

    private void startCountdown() {
        // Ticks start at once and repeat every second; each one updates the label and decrements,
        // so after the 30th tick the counter reaches 0 and resetRequestButton unlocks the button.
        remainingSeconds= 30;
        // Cancelling any previous timer keeps a second request from running two countdowns on the
        // same counter.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so view changes are posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        authRequestButton.setText(String.format(getString(R.string.auth_again_request_format), remainingSeconds));
                    }
                });
                --remainingSeconds;
                if (remainingSeconds < 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetRequestButton();
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * Firebase reports progress here: onCodeSent when an SMS code is on its way,
     * onVerificationCompleted when Firebase verifies the number itself, onVerificationFailed
     * otherwise.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            // The code field is filled for display only; the credential itself goes straight to
            // sign-in without the confirm button.
            authConfirmInput.setText(credential.getSmsCode());
            setLoading(true);
            signInWithCredential(credential);
        }
        @Override
        public void onVerificationFailed(FirebaseException e) {
            setLoading(false);
            String errorMessage = e.getMessage();
            // Only network and blocked errors map to localized text; any other Firebase message is
            // shown as it arrives.
            if(errorMessage.contains("network error")) {
                errorMessage = getString(R.string.network_error);
            } else if(errorMessage.contains("blocked")) {
                errorMessage = getString(R.string.auth_request_blocked);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ChangePhoneNumberActivity.this);
            builder.setMessage(errorMessage)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            setLoading(false);
            // Stored for verifyCode; showCodeSent then opens the code field and starts the
            // countdown.
            verificationId = s;
            showCodeSent();
        }
    };

    private void signInWithCredential(PhoneAuthCredential credential) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // The Firebase user only proves the number; the server call below needs its ID
                    // token.
                    FirebaseUser user = task.getResult().getUser();
                    Log.d("verify_test", user.getUid());

                    // Passing true forces a token refresh instead of returning a cached one.
                    user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            // A failed token refresh closes the Firebase session and stops here.
                            if (!task.isSuccessful()) {
                                FirebaseAuth.getInstance().signOut();
                                TulipUtils.showToast(ChangePhoneNumberActivity.this, getString(R.string.network_error_retry));
                                setLoading(false);
                                return;
                            }
                            String idToken = task.getResult().getToken();
                            updatePhoneNumber(idToken);
                        }
                    });
                } else {
                    // A rejected code clears the code field so the user can type it again; the
                    // countdown keeps running.
                    task.getException().printStackTrace();
                    authConfirmInput.setText("");
                    TulipUtils.showToast(ChangePhoneNumberActivity.this, getString(R.string.incorrect_verify_code));
                    setLoading(false);
                }
            }
        });
    }

    private void updatePhoneNumber(String idToken) {
        // The form is reset before the server answers, so every outcome below starts from a fresh
        // request state with the countdown stopped.
        authConfirmInput.setText("");
        authConfirmWrapper.setVisibility(View.GONE);
        resetRequestButton();
        TULIP.getInstance().updatePhoneNumber(idToken, new ResultCallback() {
            @Override
            public void onSuccess(TulipType resultInfo) {
                AuthResponse response = (AuthResponse) resultInfo;
                // Status 0 accepts the number, 1 clears the typed number and shows the duplicate
                // alert without closing, and any other value gets the generic error.
                switch (response.status) {
                    case 0:
                        // Shows the number the server returned rather than the typed text.
                        phoneNumberText.setText(response.phoneNumber);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChangePhoneNumberActivity.this);
                        builder.setMessage(getString(R.string.change_phone_number_finish_alert))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // The screen closes only after the user confirms the
                                        // success dialog.
                                        finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    case 1:
                        phoneNumberInput.setText("");
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(ChangePhoneNumberActivity.this);
                        builder2.setMessage(getString(R.string.change_phone_number_duplicate_alert))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert2 = builder2.create();
                        alert2.show();
                        break;
                    default:
                        TulipUtils.showAlertDialog(ChangePhoneNumberActivity.this, getString(R.string.unknown_error));
                }
                // Every server outcome, including onFail below, signs out of Firebase, so the
                // phone sign-in does not outlive this exchange.
                FirebaseAuth.getInstance().signOut();
                setLoading(false);
            }

            @Override
            public void onFail(TulipType resultInfo) {
                TulipUtils.showToast(ChangePhoneNumberActivity.this, getString(R.string.network_error_retry));
                FirebaseAuth.getInstance().signOut();
                setLoading(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no tick posts view updates after the activity is destroyed.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
