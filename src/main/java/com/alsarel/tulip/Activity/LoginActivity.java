package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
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

import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

/**
 * Phone number and password log-in, opened from InitialActivity. On success the reporter has
 * already stored the user and subscribed the push topic, and the user is sent to the screen for
 * their state. A wrong phone number or password offers the password reset through phone
 * verification.
 */
public class LoginActivity extends TulipActivity {
    /**
     * The login status for a phone number or password that does not match an account.
     */
    private static final int STATUS_WRONG_PHONE_OR_PASSWORD = 1;

    EditText phoneInput;
    EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loadContent();
    }

    @Override
    protected void loadContent() {
        // There is nothing to fetch, so only the views are built.
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setToolbar(getString(R.string.login_title), true);

        phoneInput = (EditText) findViewById(R.id.login_phone_input);
        passwordInput = (EditText) findViewById(R.id.login_password_input);

        Button loginButton = (Button) findViewById(R.id.login_submit_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        TextView findPasswordText = (TextView) findViewById(R.id.login_find_password_text);
        findPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This link and the wrong-password dialog both open the same reset.
                openFindPassword();
            }
        });
    }

    /**
     * Both fields must be filled before the request is sent.
     */
    private void login() {
        // Only the phone is trimmed. Spaces count as part of the password.
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phoneInput.requestFocus();
            TulipUtils.showToast(this, getString(R.string.login_phone_empty));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordInput.requestFocus();
            TulipUtils.showToast(this, getString(R.string.login_password_empty));
            return;
        }

        // Both callbacks clear the loading state before doing anything else.
        setLoading(true);
        TULIP.getReporter().login(phone, password, new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                setLoading(false);
                if (result instanceof TulipUser) {
                    TulipUser user = (TulipUser) result;
                    Intent intent;
                    // As on the welcome screen, a user in the middle of signing up (group 9) is
                    // asked to continue or log out; states 8 and 3 use the normal routing.
                    if (Constants.group9Ids.contains(user.verified) && user.verified != 8 && user.verified != 3) {
                        intent = new Intent(LoginActivity.this, ContinueActivity.class);
                    } else {
                        intent = TulipUtils.createIntentForState(user.verified, LoginActivity.this);
                    }
                    // The entry screen is left behind, so Back does not return to it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (result instanceof TulipErrorResponse) {
                    // The server's error arrives through onSuccess, not onFail.
                    showLoginError((TulipErrorResponse) result);
                } else {
                    // Any other result type is treated as a network failure.
                    TulipUtils.showToast(LoginActivity.this, getString(R.string.network_error_retry));
                }
            }

            @Override
            public void onFail(TulipType result) {
                setLoading(false);
                TulipUtils.showToast(LoginActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    /**
     * A wrong phone number or password clears the password and offers the reset; any other code
     * shows the server's text.
     */
    private void showLoginError(TulipErrorResponse error) {
        if (error.code == STATUS_WRONG_PHONE_OR_PASSWORD) {
            // The password is cleared so it must be typed again, while the phone stays filled in.
            passwordInput.setText("");
            TulipUtils.showTitledConfirmDialog(this,
                    getString(R.string.login_wrong_password_title),
                    getString(R.string.login_wrong_password_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openFindPassword();
                        }
                    });
        } else {
            // Every other code is handled by the shared log-in error handler.
            TulipUtils.handleLoginError(this, error);
        }
    }

    /**
     * Phone verification in its log-in mode leads an existing account to setting a new password.
     */
    private void openFindPassword() {
        Intent intent = new Intent(this, PhoneAuthActivity.class);
        // The "action" extra selects the reset mode. The key and value must match what
        // PhoneAuthActivity reads.
        intent.putExtra("action", "find_password");
        startActivity(intent);
    }
}
