/*
 * Shows the FAQ title and content passed as intent extras, and closes at once if either extra is
 * missing.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.widget.TextView;

import com.alsarel.tulip.R;

public class FAQDetailActivity extends TulipActivity {
	
	@Override
	protected void initViews() {
		super.initViews();
		setToolbar("", true);

		TextView titleText = (TextView) findViewById(R.id.faq_title);
		titleText.setText(getIntent().getStringExtra("title"));

		TextView contentText = (TextView) findViewById(R.id.faq_content);
		contentText.setText(getIntent().getStringExtra("content"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq_detail);
		
		loadContent();
	}
	
	@Override
	protected void loadContent() {
		// Both extras must be present; FAQActivity always sets both.
		if (!getIntent().hasExtra("title") || !getIntent().hasExtra("content")) {
			finish();
		} else {
			initViews();
		}
	}
}
