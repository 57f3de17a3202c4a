/*
 * Account settings screen that links to three sub-screens: changing the phone number, changing the
 * password, and suspending or leaving. onCreate sets the layout and goes through loadContent to
 * initViews, and onResume calls initViews again, so the toolbar and click handlers are rebuilt
 * each time the screen returns to the front. Each click logs an event under the "Setting" category
 * before it starts the target activity.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsarel.tulip.R;

public class AccountActivity extends TulipActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first start this runs right after onCreate's own initViews, so setup happens twice
        // then. setOnClickListener replaces the earlier handler, so listeners do not pile up.
        initViews();
    }

    @Override
    protected void loadContent() {
        initViews();
    }

    @Override
    protected void initViews() {
        setToolbar("", true);

        LinearLayout changePhoneNumber = (LinearLayout) findViewById(R.id.change_phone_number);
        TextView changePassword = (TextView) findViewById(R.id.change_password);
        TextView suspendOrQuit = (TextView) findViewById(R.id.suspend_or_quit);

        changePhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("Setting", "setting_change_phone_number_menu");
                Intent intent = new Intent(AccountActivity.this, ChangePhoneNumberActivity.class);
                startActivity(intent);
            }
        });

        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("Setting", "setting_change_password_menu");
                Intent intent = new Intent(AccountActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        suspendOrQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("Setting", "setting_suspend_menu");
                Intent intent = new Intent(AccountActivity.this, SuspendActivity.class);
                startActivity(intent);
            }
        });
    }
}
