package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipErrorResponse;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import java.util.HashMap;
import java.util.Map;

import app.util.ResultCallback;
import app.util.TulipUtils;

/**
 * Password step after the phone check in PhoneAuthActivity. The number is proven by the
 * accountToken the server handed out for it. With action "signup" the password is set and the
 * account created; with "find_password" the password is reset and the user signed in. Either way
 * the user then goes to the screen for the returned state.
 */
public class SignupActivity extends TulipActivity {
    /**
     * Both come from PhoneAuthActivity's extras; the token is what proves the number to the
     * server.
     */
    String phoneNumber;
    String accountToken;
    /**
     * Whether the account behind the number already has a password; only read for the title of a
     * password reset.
     */
    boolean usePassword;
    /**
     * Only "find_password" resets the password; any other value, including none, signs up.
     */
    String action;

    EditText passwordInput, passwordCheckInput;

    private boolean isFindPassword() {
        return "find_password".equals(action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        accountToken = getIntent().getStringExtra("accountToken");
        usePassword = getIntent().getBooleanExtra("usePassword", false);
        action = getIntent().getStringExtra("action");
        setContentView(R.layout.activity_signup);
        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setToolbar("", true);

        TextView titleText = findViewById(R.id.signup_title);
        // Three titles: sign-up, reset when a password already exists, and new password when none
        // does.
        if (!isFindPassword()) {
            titleText.setText(getString(R.string.signup_password_title));
        } else if (usePassword) {
            titleText.setText(getString(R.string.signup_reset_password_title));
        } else {
            titleText.setText(getString(R.string.signup_new_password_title));
        }
        TextView phoneText = findViewById(R.id.signup_phone_number);
        phoneText.setText(phoneNumber);

        passwordInput = findViewById(R.id.password_input);
        passwordCheckInput = findViewById(R.id.password_check_input);

        Button signupButton = findViewById(R.id.signup_button);
        signupButton.setText(getString(isFindPassword() ? R.string.signup_reset_password_button : R.string.signup_button));
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordInput.getText().toString();
                // Length and strength rules are the server's; only an empty or mismatched entry is
                // stopped here.
                if (TextUtils.isEmpty(password)) {
                    TulipUtils.showToast(SignupActivity.this, getString(R.string.signup_password_empty_text));
                } else if (!password.equals(passwordCheckInput.getText().toString())) {
                    TulipUtils.showToast(SignupActivity.this, getString(R.string.signup_password_different_text));
                } else {
                    submit(password);
                }
            }
        });
    }

    private void submit(String password) {
        setLoading(true);
        // The same three keys go to either request.
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);
        params.put("accountToken", accountToken);
        params.put("password", password);

        // One callback serves both the reset and the sign-up request.
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                setLoading(false);
                // A nonzero status comes back here as a TulipErrorResponse.
                if (result.getClass() == TulipUser.class) {
                    TulipUser user = (TulipUser) result;
                    startActivity(TulipUtils.createIntentForState(user.verified, SignupActivity.this));
                    finish();
                } else {
                    TulipErrorResponse errorResponse = (TulipErrorResponse) result;
                    TulipUtils.showAlertDialog(SignupActivity.this,
                            TextUtils.isEmpty(errorResponse.detail) ? getString(R.string.unknown_error) : errorResponse.detail);
                }
            }

            @Override
            public void onFail(TulipType result) {
                // A network failure keeps the screen open with the entries, so the user can retry.
                setLoading(false);
                TulipUtils.showToast(SignupActivity.this, getString(R.string.network_error_retry));
            }
        };

        if (isFindPassword()) {
            TULIP.getReporter().resetPasswordAndLogin(params, callback);
        } else {
            TULIP.getReporter().signup(params, callback);
        }
    }
}
