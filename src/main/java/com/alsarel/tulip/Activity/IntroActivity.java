/*
 * Shows the first signup intro page. Its next button logs an event and moves on to ValueActivity,
 * and Back closes the screen only after TulipUtils.confirmExitOnBack approves.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alsarel.tulip.R;

import app.util.TulipUtils;

public class IntroActivity extends TulipActivity {

    @Override
    protected void initViews() {
        super.initViews();

        setToolbarTitle("");

        Button nextButton = (Button) findViewById(R.id.next_process);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("Signup", "signup_move_value");
                Intent nextIntent = new Intent(IntroActivity.this, ValueActivity.class);
                startActivity(nextIntent);
                // Finishing here keeps Back on ValueActivity from returning to this page.
                finish();
            }
        });

        setLoading(false);
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when confirmExitOnBack returns true; the default back handling
        // is never called.
        if(TulipUtils.confirmExitOnBack(IntroActivity.this)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }
}
