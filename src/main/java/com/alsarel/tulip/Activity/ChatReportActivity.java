/*
 * Lists six report reasons; tapping one opens ChatReportWriteActivity with that reason's number, 1
 * to 6, and the "user" extra passed through unchanged. A RESULT_OK from that screen is handed on
 * to this screen's caller and closes this screen, so a finished report ends the whole flow; any
 * other result keeps the list open. onCreate() sets the layout and reaches initViews() through
 * loadContent().
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.alsarel.tulip.R;

public class ChatReportActivity extends TulipActivity {

    /**
     * Looks up the six item rows by id, so the layout must contain all of them, and gives each a
     * handler that differs only in the item number it sends.
     */
    @Override
    protected void initViews() {
        setToolbar("", true);

        LinearLayout itemNumber1 = (LinearLayout) findViewById(R.id.chat_report_item_1);
        LinearLayout itemNumber2 = (LinearLayout) findViewById(R.id.chat_report_item_2);
        LinearLayout itemNumber3 = (LinearLayout) findViewById(R.id.chat_report_item_3);
        LinearLayout itemNumber4 = (LinearLayout) findViewById(R.id.chat_report_item_4);
        LinearLayout itemNumber5 = (LinearLayout) findViewById(R.id.chat_report_item_5);
        LinearLayout itemNumber6 = (LinearLayout) findViewById(R.id.chat_report_item_6);

        itemNumber1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatReportActivity.this, ChatReportWriteActivity.class);
                // All six handlers share request code 3355, so onActivityResult() treats every
                // reason the same way.
                intent.putExtra("chat_report_item_number", 1);
                intent.putExtra("user", getIntent().getStringExtra("user"));
                startActivityForResult(intent, 3355);
            }
        });

        itemNumber2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatReportActivity.this, ChatReportWriteActivity.class);
                intent.putExtra("chat_report_item_number", 2);
                intent.putExtra("user", getIntent().getStringExtra("user"));
                startActivityForResult(intent, 3355);
            }
        });

        itemNumber3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatReportActivity.this, ChatReportWriteActivity.class);
                intent.putExtra("chat_report_item_number", 3);
                intent.putExtra("user", getIntent().getStringExtra("user"));
                startActivityForResult(intent, 3355);
            }
        });

        itemNumber4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatReportActivity.this, ChatReportWriteActivity.class);
                intent.putExtra("chat_report_item_number", 4);
                intent.putExtra("user", getIntent().getStringExtra("user"));
                startActivityForResult(intent, 3355);
            }
        });

        itemNumber5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatReportActivity.this, ChatReportWriteActivity.class);
                intent.putExtra("chat_report_item_number", 5);
                intent.putExtra("user", getIntent().getStringExtra("user"));
                startActivityForResult(intent, 3355);
            }
        });

        itemNumber6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatReportActivity.this, ChatReportWriteActivity.class);
                intent.putExtra("chat_report_item_number", 6);
                intent.putExtra("user", getIntent().getStringExtra("user"));
                startActivityForResult(intent, 3355);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both conditions are needed: a cancelled write screen or another request code leaves this
        // list open.
        if (resultCode == RESULT_OK && requestCode == 3355) {
            setResult(RESULT_OK);
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_report);
        loadContent();
    }

    /**
     * No data is fetched here; loading only draws the rows and binds their handlers.
     */
    @Override
    protected void loadContent() {
        initViews();
    }
}
