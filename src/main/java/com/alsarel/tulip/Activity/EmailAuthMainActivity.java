/*
 * Entry menu for email verification: each of its two menu items opens EmailAuthListActivity with
 * EMAIL_AUTH_TYPE 0 for university or 1 for work. onCreate reaches initViews through loadContent,
 * and onResume calls it again, so the toolbar and listeners are set up anew on each resume.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alsarel.tulip.R;

public class EmailAuthMainActivity extends TulipActivity {

    @Override
    protected void initViews() {
        setToolbar("", true);

        TextView universityMenu = (TextView)findViewById(R.id.email_auth_univ_menu);
        TextView workMenu = (TextView)findViewById(R.id.email_auth_work_menu);

        universityMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EmailAuthMainActivity.this, EmailAuthListActivity.class);
                // The list screen reads 0 as university and also falls back to 0 when the extra is
                // missing.
                intent.putExtra("EMAIL_AUTH_TYPE",0);
                EmailAuthMainActivity.this.startActivity(intent);
            }
        });

        workMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EmailAuthMainActivity.this, EmailAuthListActivity.class);
                intent.putExtra("EMAIL_AUTH_TYPE",1);
                EmailAuthMainActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_auth_main);
        
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds only the toolbar and click listeners; nothing is fetched here.
        initViews();
    }

    @Override
    protected void loadContent() {
        initViews();
    }
}
