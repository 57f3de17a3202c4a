/*
 * Runs phone-number verification through Firebase Auth, then exchanges the resulting ID token with
 * the app server to decide between signup and password reset. A tap on the request button
 * validates the number and calls verifyPhoneNumber. The callbacks object then reveals the code
 * field and starts a 30-second resend countdown, or signs in directly when the code is detected
 * automatically. Sign-in, token refresh and the server call are chained through async listeners,
 * and each step clears the loading state on failure. The Firebase session is signed out after the
 * server replies, whatever the result. isSignupMode, read from the launching intent, decides which
 * follow-up screen or confirmation dialog appears.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

public class PhoneAuthActivity extends TulipActivity {
    /**
     * Set to true only in loadContent, when the "action" extra equals "signup". It then picks the
     * guide text, shows the terms links and chooses which branch of authenticateWithServer asks
     * for confirmation.
     */
    Boolean isSignupMode = false;
    TextView guideText;
    EditText phoneInput;
    LinearLayout confirmWrapper;
    EditText codeInput;
    Button requestButton;
    /**
     * Ticks on the Timer's own thread, so every view change it makes is posted back through
     * runOnUiThread.
     */
    Timer countdownTimer;
    int remainingSeconds;
    /**
     * Filled in by onCodeSent. verifyCode needs it to build a credential from the typed code.
     */
    String verificationId;

    /**
     * Firebase calls these during verifyPhoneNumber: when a code is sent, when verification
     * finishes without typing, or when the request fails.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            setLoading(false);
            PhoneAuthActivity.this.verificationId = verificationId;
            // Locks the phone field and starts the resend countdown now that a code is on its way.
            showCodeSentState();
        }

        @Override
        public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
            // Verification finished without the user typing anything, for example by automatic
            // code retrieval. The code is put into the field only for display, and sign-in starts
            // at once.
            codeInput.setText(credential.getSmsCode());
            setLoading(true);
            PhoneAuthActivity.this.signInWithCredential(credential);
        }

        @Override
        public void onVerificationFailed(@NonNull FirebaseException e) {
            setLoading(false);

            String message;
            // The raw Firebase message is matched by substring. Network and blocked-request errors
            // get localized text, and every other error is shown as Firebase worded it.
            if (e.getMessage().contains("network error")) {
                message = PhoneAuthActivity.this.getString(R.string.network_error);
            } else if (e.getMessage().contains("blocked")) {
                message = PhoneAuthActivity.this.getString(R.string.auth_request_blocked);
            } else {
                message = e.getMessage();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(PhoneAuthActivity.this);
            builder.setMessage(message).setCancelable(false)
                    .setPositiveButton(PhoneAuthActivity.this.getString(R.string.dialog_ok_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Signs in to Firebase with the credential, then force-refreshes the user's ID token and hands
     * it to authenticateWithServer. Each step runs in the listener of the one before, so the
     * server call only happens after both succeed.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser firebaseUser = task.getResult().getUser();
                            Log.d("verify_test", firebaseUser.getUid());
                            // Passing true forces a fresh token rather than a cached one.
                            firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(@NonNull Task<GetTokenResult> task) {
                                    if (!task.isSuccessful()) {
                                        TulipUtils.showToast(PhoneAuthActivity.this,
                                                PhoneAuthActivity.this.getString(R.string.network_error_retry));
                                        // Signs out so a Firebase session does not outlive the
                                        // failed token fetch, and leaves the user on this screen
                                        // to retry.
                                        FirebaseAuth.getInstance().signOut();
                                        setLoading(false);
                                        return;
                                    }
                                    String token = task.getResult().getToken();
                                    authenticateWithServer(token);
                                }
                            });
                        } else {
                            // A failed sign-in is treated as a wrong code, so the field is cleared
                            // for another try.
                            task.getException().printStackTrace();
                            codeInput.setText("");
                            TulipUtils.showToast(PhoneAuthActivity.this,
                                    PhoneAuthActivity.this.getString(R.string.incorrect_verify_code));
                            setLoading(false);
                        }
                    }
                });
    }

    private void verifyCode() {
        // An empty field only gets a toast. Any non-empty text is sent to Firebase, which judges
        // whether it is correct.
        if (!TextUtils.isEmpty(codeInput.getText().toString())) {
            setLoading(true);
            PhoneAuthCredential credential
                    = PhoneAuthProvider.getCredential(verificationId, codeInput.getText().toString());
            signInWithCredential(credential);
        } else {
            TulipUtils.showToast(this, getString(R.string.incorrect_verify_code));
        }
    }

    private void requestVerificationCode () {
        // Checked again here even though the button handler already validated the number. For
        // example, "01012345678" matches as 010, then 1234, then 5678. A number that fails is
        // silently ignored.
        if (phoneInput.getText().toString().matches("^(?:(010\\d{4})|(01[1|6|7|8|9]\\d{3,4}))(\\d{4})$")) {
            // The leading zero is kept, so "01012345678" becomes "+8201012345678".
            String phoneNumber = "+82" + phoneInput.getText().toString();
            // The 30-second timeout is the same length as the countdown that locks the resend
            // button.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 30L,
                            TimeUnit.SECONDS, this, verificationCallbacks);
        }
    }

    /**
     * Stops any running countdown and unlocks the phone field and the request button, which now
     * reads as a resend request. Called when the countdown ends and before the server exchange.
     */
    private void resetResendButton() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        phoneInput.setEnabled(true);
        phoneInput.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));

        requestButton.setEnabled(true);
        requestButton.setTextColor(ContextCompat.getColor(this, R.color.tulip_text));
        requestButton.setText(R.string.auth_again_request_text);
    }

    /**
     * Replaces any running countdown, then ticks every 1000 ms starting at once. The first tick
     * shows 30 and then decrements. After the thirtieth tick the count reaches 0 and
     * resetResendButton runs on the UI thread, which also cancels this timer.
     */
    private void startCountdown() {
        remainingSeconds = 30;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The text is posted to the UI thread, while the decrement below runs on
                        // the timer thread.
                        requestButton.setText(String.format(getString(R.string.auth_again_request_format),
                                remainingSeconds));
                    }
                });
                if ((--remainingSeconds) <= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetResendButton();
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * Called only from onCodeSent. It reveals the code entry and greys out the phone field and
     * request button until the countdown ends.
     */
    private void showCodeSentState() {
        guideText.setText(R.string.auth_requested_guide_text);
        confirmWrapper.setVisibility(View.VISIBLE);

        phoneInput.setEnabled(false);
        phoneInput.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));
        requestButton.setEnabled(false);
        requestButton.setTextColor(ContextCompat.getColor(this, R.color.tulip_unselected_text));

        startCountdown();
    }

    /**
     * Clears the code UI and unlocks the phone input before sending the Firebase ID token to the
     * app server. The server's status picks the next screen, and account details from the reply
     * are passed as intent extras.
     */
    private void authenticateWithServer(String token) {
        codeInput.setText("");
        confirmWrapper.setVisibility(View.GONE);
        resetResendButton();
        TULIP.getReporter().phoneTokenVerify(token, new ResultCallback() {
            @Override
            public void onSuccess(TulipType res) {
                AuthResponse authRes = (AuthResponse)res;

                Intent intent = new Intent(PhoneAuthActivity.this, SignupActivity.class);
                // Status 0 is a new user and 1 needs a password renewal. Any other value shows an
                // unknown-error dialog and stays on this screen.
                switch (authRes.status) {
                    case 0: // is new user
                        intent.putExtra("phoneNumber", authRes.phoneNumber);
                        intent.putExtra("accountToken", authRes.accountToken);
                        intent.putExtra("usePassword", authRes.usePassword);
                        intent.putExtra("action", "signup");
                        // In signup mode a new user goes straight to signup. In login mode the
                        // user must first confirm in a dialog.
                        if (isSignupMode) {
                            startActivity(intent);
                            finish();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PhoneAuthActivity.this);
                            builder.setMessage(getString(R.string.auth_new_user_alert_text))
                                    .setNegativeButton(R.string.dialog_cancel_button,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            })
                                    .setPositiveButton(getString(R.string.dialog_ok_button),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    TulipAmpli.track("onboarding: signup started");
                                                    // Start Signup
                                                    dialog.dismiss();
                                                    // Only the Firebase-login path opens SignupActivity
                                                    // with the token extras. Otherwise
                                                    // SignupIntroActivity opens with no extras.
                                                    if (AppPreferences.isFirebaseLogin()) {
                                                        startActivity(intent);
                                                    } else {
                                                        Intent intent = new Intent(PhoneAuthActivity.this, SignupIntroActivity.class);
                                                        startActivity(intent);
                                                    }
                                                    finish();
                                                }
                                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                        break;
                    case 1: // need password renewal
                        intent.putExtra("phoneNumber", authRes.phoneNumber);
                        intent.putExtra("accountToken", authRes.accountToken);
                        intent.putExtra("usePassword", authRes.usePassword);
                        intent.putExtra("action", "find_password");
                        // Here the confirmation is reversed: signup mode must confirm before
                        // resetting the password, while login mode goes straight there.
                        if (isSignupMode) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PhoneAuthActivity.this);
                            builder.setMessage(getString(R.string.auth_reset_password_alert_text))
                                    .setNegativeButton(R.string.dialog_cancel_button,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            })
                                    .setPositiveButton(getString(R.string.dialog_ok_button),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            startActivity(intent);
                            finish();
                        }
                        break;
                    default:
                        TulipUtils.showAlertDialog(PhoneAuthActivity.this,
                                getString(R.string.unknown_error));
                        break;
                }
                // Runs after every branch, including right after a dialog is shown and before the
                // user answers it. Later steps rely only on the account token carried in the
                // intent.
                FirebaseAuth.getInstance().signOut();
                setLoading(false);
            }

            @Override
            public void onFail(TulipType res) {
                TulipUtils.showToast(PhoneAuthActivity.this,
                        PhoneAuthActivity.this.getString(R.string.network_error_retry));
                FirebaseAuth.getInstance().signOut();
                setLoading(false);
            }
        });
    }

    @Override
    protected void initViews() {
        // Both modes set the same empty toolbar and differ only in the guide text.
        guideText = findViewById(R.id.auth_guide_text);
        if (isSignupMode) {
            // Toolbar
            setToolbar("", true);
            guideText.setText(R.string.auth_signup_guide_text);
        } else {
            // Toolbar
            setToolbar("", true);
            guideText.setText(R.string.auth_login_guide_text);
        }

        phoneInput = findViewById(R.id.phone_number_input);
        codeInput =findViewById(R.id.auth_confirm_input);
        confirmWrapper = findViewById(R.id.auth_confirm_wrapper);

        requestButton = findViewById(R.id.auth_request_button);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is validated before loading starts, so a malformed number gives a
                // toast instead of a stuck spinner.
                if (phoneInput.getText().toString().matches("^(?:(010\\d{4})|(01[1|6|7|8|9]\\d{3,4}))(\\d{4})$")) {
                    setLoading(true);
                    requestVerificationCode();
                } else {
                    TulipUtils.showToast(PhoneAuthActivity.this,
                            PhoneAuthActivity.this.getString(R.string.correct_phone_number));
                }
            }
        });

        Button confirmButton = findViewById(R.id.auth_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCode();
            }
        });

        // Terms and privacy links are shown only when signing up.
        if (isSignupMode) {
            findViewById(R.id.signup_terms_and_privacy_layout).setVisibility(View.VISIBLE);
            ClickableSpan termsSpan = new ClickableSpan() {
                @Override
                public void onClick(View tv) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://service.example/policy/"));
                    startActivity(intent);
                }
            };

            ClickableSpan privacySpan = new ClickableSpan() {
                @Override
                public void onClick(View tv) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://service.example/privacy/"));
                    startActivity(intent);
                }
            };

            TextView termsAndPrivacyTextView = findViewById(R.id.signup_terms_and_privacy);
            termsAndPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String termsAndPrivacyText = getString(R.string.welcome_terms_and_privacy);
            termsAndPrivacyTextView.setText(termsAndPrivacyText, TextView.BufferType.SPANNABLE);
            // Reading the text back gives the Spannable copy that the TextView now holds, which is
            // the one the spans must go on.
            Spannable spans = (Spannable) termsAndPrivacyTextView.getText();

            String terms = getString(R.string.join_terms);
            // The join_terms text must occur inside welcome_terms_and_privacy. indexOf locates it
            // so the span covers exactly those characters, and the same applies to the privacy
            // text below.
            int termsStart = termsAndPrivacyText.indexOf(terms);
            spans.setSpan(termsSpan, termsStart, termsStart+terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String privacy = getString(R.string.join_privacy);
            int privacyStart = termsAndPrivacyText.indexOf(privacy);
            spans.setSpan(privacySpan, privacyStart, privacyStart+privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            findViewById(R.id.signup_terms_and_privacy_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_auth);
        loadContent();
    }

    @Override
    protected void onDestroy() {
        // A Timer thread keeps running until cancelled, so the countdown is stopped before the
        // activity goes away.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onDestroy();
        Log.d("destroy", "PhoneAuthActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void loadContent() {
        // The mode has to be set before initViews, because initViews reads it to choose the text
        // and the terms layout.
        if (getIntent().hasExtra("action")
                && getIntent().getStringExtra("action").equals("signup")) {
            isSignupMode = true;
        }
        initViews();
    }
}
