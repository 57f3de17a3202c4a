/*
 * Shows the location signup layout and adds no behaviour of its own.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;

import com.alsarel.tulip.R;

public class SignupLocationActivity extends TulipActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_location);
    }
}
