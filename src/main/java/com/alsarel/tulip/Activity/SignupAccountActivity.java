/*
 * Takes a new password, entered twice, and sends it to signup2 with the request number and any
 * stored accepted policies. A status 0 answer is read as a TulipUser. Its id and verified state
 * are saved to AppPreferences, its verified value also names a push topic, and the matching screen
 * then replaces this one. A nonzero status shows the server's detail in an alert, and failures
 * show a toast, leaving the form open.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipUser;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppPreferences;
import app.util.TulipUtils;

/**
 * Creates the account after a passed NICE identity check. The check is named by the "req_no" that
 * SignupNiceAuthActivity passes on; the password set here and the policies accepted in
 * SignupPolicyFragment go with it. The user then goes to the screen for the returned state.
 */
public class SignupAccountActivity extends TulipActivity {
    /**
     * Read once from the launching intent and sent unchanged as the identity check's reference.
     */
    String reqNo;
    EditText passwordInput, passwordCheckInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reqNo = getIntent().getStringExtra("req_no");
        setContentView(R.layout.activity_signup_account);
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

        passwordInput = findViewById(R.id.password_input);
        passwordCheckInput = findViewById(R.id.password_check_input);

        Button signupButton = findViewById(R.id.signup_account_button);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordInput.getText().toString();
                // Only an empty password or two differing entries are stopped here; for example,
                // "abc" and "abd" show the mismatch toast.
                if (TextUtils.isEmpty(password)) {
                    TulipUtils.showToast(SignupAccountActivity.this, getString(R.string.signup_password_empty_text));
                } else if (!password.equals(passwordCheckInput.getText().toString())) {
                    TulipUtils.showToast(SignupAccountActivity.this, getString(R.string.signup_password_different_text));
                } else {
                    createAccount(password);
                }
            }
        });
    }

    private void createAccount(String password) {
        setLoading(true);
        RequestParams params = new RequestParams();
        params.put("req_no", reqNo);
        params.put("password", password);
        // Only the new-policy sheet stores the accepted policies; the old flow leaves it unset.
        if (AppPreferences.getAcceptedPolicy() != null) {
            params.put("accepted_policy", AppPreferences.getAcceptedPolicy());
        }
        TULIP.getReporter().signup2(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                setLoading(false);
                try {
                    // Status 0 carries the new user, as the signup answer does; the user id and
                    // state are stored and the state's push topic joined.
                    if (response.getInt("status") == 0) {
                        // The whole response is parsed as a TulipUser, so the user's fields are
                        // read from the top level, next to status.
                        TulipUser user = new Gson().fromJson(response.toString(), TulipUser.class);
                        AppPreferences.setUserMe(user.id);
                        AppPreferences.setUserVerified(user.verified);
                        // The topic name is the verified value as text; a verified value of 2, for
                        // instance, joins topic "2".
                        FirebaseMessaging.getInstance().subscribeToTopic(String.valueOf(user.verified));

                        startActivity(TulipUtils.createIntentForState(user.verified, SignupAccountActivity.this));
                        // Finishing removes the password form from the back stack, so pressing
                        // back does not return to it.
                        finish();
                    } else {
                        // optString gives an empty string when detail is absent, which falls back
                        // to the generic error message.
                        String detail = response.optString("detail");
                        TulipUtils.showAlertDialog(SignupAccountActivity.this,
                                TextUtils.isEmpty(detail) ? getString(R.string.unknown_error) : detail);
                    }
                } catch (JSONException e) {
                    // Reached when status is missing or not a number, since getInt throws in that
                    // case.
                    TulipUtils.showToast(SignupAccountActivity.this, getString(R.string.unable_to_process_data_received_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
                // Network and server errors, with a JSON or a text body, only clear the loading
                // state and show a toast, leaving the form filled for another try.
                setLoading(false);
                TulipUtils.showToast(SignupAccountActivity.this, getString(R.string.network_error_retry_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(SignupAccountActivity.this, getString(R.string.network_error_retry_app));
            }
        });
    }
}
