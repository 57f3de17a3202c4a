/*
 * Shows why a signup was refused. It reads a refusal condition and optional text from the
 * launching intent, logs an analytics event, picks the description message for that condition, and
 * then wires the screen's two buttons. The description is set in onCreate before loadContent runs.
 * loadContent turns loading on, and initViews turns it off again at its end.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.TulipAmpli;

import java.util.HashMap;

import app.util.AppPreferences;
import app.util.TulipUtils;

public class SignupRefuseActivity extends TulipActivity {
    /**
     * Refusal code from the intent extra "refusal_condition". It is 0 when the extra is absent,
     * and 0 falls to the default message branch below.
     */
    int refusalCondition;
    /**
     * Optional free text from the intent, used only when the condition matches no case below; for
     * example, condition 7 with text present shows that text.
     */
    String refusalText;

    @Override
    protected void initViews() {
        super.initViews();

        TextView signupRefuseDescription = findViewById(R.id.signup_refuse_description);
        Button goMainButton = findViewById(R.id.go_main_button);
        TextView findIdButton = findViewById(R.id.find_id_button);

        goMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this screen and opens phone authentication with the "find_password"
                // action; finishing keeps this screen off the back stack.
                Intent intent = new Intent(SignupRefuseActivity.this, PhoneAuthActivity.class);
                intent.putExtra("action", "find_password");
                startActivity(intent);

                finish();
            }
        });

        setLoading(false);
    }

    @Override
    public void onBackPressed() {
        // Closes only when the exit confirmation helper returns true; otherwise the back press is
        // swallowed.
        if (TulipUtils.confirmExitOnBack(this)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_refuse);
        Intent intent = getIntent();
        refusalCondition = intent.getIntExtra("refusal_condition", 0);
        refusalText = intent.getStringExtra("refusal_text");

        // An unset condition (0) is reported as type 14
        TulipAmpli.track("onboarding: signup refused", new HashMap<String, Object>() {
            {
                if (refusalCondition == 0) {
                    put("type", 14);
                }
                else {
                    put("type", refusalCondition);
                }
            }
        });

        TextView signupRefuseDescription = findViewById(R.id.signup_refuse_description);
        switch (refusalCondition) {
            case 14:
                // The rejoin-restriction message embeds the day limit from preferences through the
                // format string.
                signupRefuseDescription.setText(String.format(getString(R.string.signup_refuse_text_rejoin_restriction_format), AppPreferences.getRejoinLimitDay()));
                break;
            case 1:
            case 2:
                signupRefuseDescription.setText(R.string.signup_refuse_text_auth_incomplete);
                break;
            case 3:
                signupRefuseDescription.setText(R.string.signup_refuse_text_auth_incomplete);
                break;
            case 4:
                signupRefuseDescription.setText(R.string.signup_refuse_text_already_migrated);
                break;
            case 11:
            case 12:
            case 13:
            	signupRefuseDescription.setText(R.string.signup_refuse_text_and_ask_login);
            	break;
            case 99:
                signupRefuseDescription.setText(R.string.signup_refuse_network_error);
                break;
            case 21:
                signupRefuseDescription.setText(R.string.age_range_exceed);
                break;
            default:
                // Codes without a case, including the unset 0, show the intent text when present
                // and otherwise the default refusal message.
                if (refusalText == null) {
                    signupRefuseDescription.setText(R.string.signup_refuse_text_default);
                }
                else {
                    signupRefuseDescription.setText(refusalText);
                }
                break;
        }

        loadContent();
    }

    @Override
    protected void loadContent() {
        // Loading goes on here and is turned off at the end of initViews, so the two calls must
        // stay paired.
        setLoading(true);
        initViews();
    }
}
