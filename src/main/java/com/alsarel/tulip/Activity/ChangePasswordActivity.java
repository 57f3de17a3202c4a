/*
 * Lets a signed-in user choose a new password. loadContent fetches the current user from TULIP,
 * stores its usePassword flag, and only then calls initViews, which hides the email field for
 * accounts that already use a password. The button checks that both password entries match before
 * submitPasswordChange sends the new password to resetPassword, plus the email for accounts
 * without a password. The returned status becomes a dialog or a toast. A network failure while
 * loading closes the screen, since the form depends on that flag.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.util.ResultCallback;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipResponse;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends TulipActivity {

    /**
     * Holds true until the user load replaces it; initViews and submitPasswordChange both read it,
     * so they must run after loadContent succeeds.
     */
    Boolean usePassword = true;
    EditText passwordInput, passwordCheckInput, emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        loadContent();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getInstance().getMyUser(new ResultCallback() {
            @Override
            public void onSuccess(TulipType resultInfo) {
                setLoading(false);
                // The class must match exactly: no user (null), a subclass of TulipUser or any other
                // TulipType result is handled as not signed in and logs the user out.
                if(resultInfo != null && resultInfo.getClass() == TulipUser.class) {
                    usePassword = ((TulipUser)resultInfo).usePassword;
                    initViews();
                } else {
                    TulipUtils.logoutUser(ChangePasswordActivity.this);
                }
            }

            @Override
            public void onFail(TulipType resultInfo) {
                setLoading(false);
                TulipUtils.showToast(ChangePasswordActivity.this, getString(R.string.network_error_retry));
                // Without the user the form cannot decide whether to ask for the email, so the
                // screen closes instead of offering a retry.
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        setToolbar("", true);
        // Accounts that already use a password don't need to confirm their email
        if(usePassword) {
            // INVISIBLE keeps the field's space in the layout, unlike GONE, so the rest of the
            // form does not shift.
            findViewById(R.id.email_input_layout).setVisibility(View.INVISIBLE);
        }

        passwordInput = findViewById(R.id.password_input);
        passwordCheckInput = findViewById(R.id.password_check_input);
        emailInput = findViewById(R.id.email_input);

        Button changePwButton = findViewById(R.id.change_password_button);
        changePwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordInput.getText().toString();
                String passwordCheck = passwordCheckInput.getText().toString();
                // Exact string comparison: two empty fields also count as matching and are
                // submitted.
                if(password.equals(passwordCheck)) {
                    submitPasswordChange();
                } else {
                    TulipUtils.showToast(ChangePasswordActivity.this, getString(R.string.signup_password_different_text));
                }
            }
        });
    }

    private void submitPasswordChange() {
        setLoading(true);
        Map<String, Object> data = new HashMap<>();
        data.put("password", passwordInput.getText().toString());
        // The email key is sent only when the email field is shown, that is when the account has
        // no password yet.
        if(!usePassword) data.put("email", emailInput.getText().toString());
        TULIP.getInstance().resetPassword(data, new ResultCallback() {
            @Override
            public void onSuccess(TulipType resultInfo) {
                setLoading(false);
                TulipResponse response = (TulipResponse) resultInfo;
                // Status 0 is success, 1 reports an incorrect email and 2 a weak password; any
                // other value falls to the generic error dialog.
                switch (response.status) {
                    case 0:
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                        // Not cancelable, so the activity finishes only through the OK button.
                        builder.setMessage(getString(R.string.change_password_success_alert_text))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    case 1:
                        TulipUtils.showToast(ChangePasswordActivity.this, getString(R.string.incorrect_email));
                        break;
                    case 2:
                        TulipUtils.showToast(ChangePasswordActivity.this, getString(R.string.weak_password));
                        break;
                    default:
                        TulipUtils.showAlertDialog(ChangePasswordActivity.this, getString(R.string.unknown_error));
                }
            }

            @Override
            public void onFail(TulipType resultInfo) {
                // Fields keep their text, so the user can press the button again to retry.
                TulipUtils.showToast(ChangePasswordActivity.this, getString(R.string.network_error_retry));
                setLoading(false);
            }
        });

    }
}
