/*
 * Passes control straight on: builds the intent for the user's verification state, copies this
 * intent's extras when a "type" extra exists, starts it with no animation and finishes at once.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;

import app.util.AppPreferences;
import app.util.TulipUtils;

public class PushClickActivity extends TulipActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = TulipUtils.createIntentForState(AppPreferences.getUserVerified(), this);
        if (getIntent().hasExtra("type")) intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
