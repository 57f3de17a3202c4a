/*
 * Shows one notice's title and content, both taken from the launching intent's "title" and
 * "content" extras. If either extra is missing, the screen closes right away.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.widget.TextView;

import com.alsarel.tulip.R;

public class NoticeDetailActivity extends TulipActivity {
    @Override
    protected void initViews() {
        super.initViews();
        // Toolbar
        setToolbar(getString(R.string.setting_notice), true);

        TextView title = findViewById(R.id.notice_title);
        title.setText(getIntent().getStringExtra("title"));
        TextView content = findViewById(R.id.notice_content);
        // Each "<br/>" marker becomes a line break, so "a<br/>b" shows as two lines.
        content.setText(getIntent().getStringExtra("content").replaceAll("<br/>", "\n"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        loadContent();
    }

    @Override
    protected void loadContent() {
        // Both extras must be present before initViews reads them.
        if (getIntent().hasExtra("title") && getIntent().hasExtra("content")) {
            initViews();
        } else {
            finish();
        }
    }
}
