/*
 * Shows the time left on the user's coupon and hides each coupon row whose free feature is off in
 * preferences.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsarel.tulip.R;

import app.util.AppPreferences;
import app.util.TulipUtils;

public class StoreCouponActivity extends TulipActivity {

    private LinearLayout featureLuckyCouponLayout;
    private LinearLayout superAcceptCouponLayout;
    private TextView couponEndTimeText;

    @Override
    protected void initViews() {
        // The views must be found in onCreate before this runs; rows are only ever hidden here,
        // never made visible again.
        couponEndTimeText.setText(TulipUtils.formatTimeLeftDetailed(this, AppPreferences.getCouponEndDate()));
        if (!AppPreferences.isFreeFeelingLucky()) {
            featureLuckyCouponLayout.setVisibility(View.GONE);
        }
        if (!AppPreferences.isFreeSuperAccept()) {
            superAcceptCouponLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window extend past the screen limits; the flag is set before the content view
        // is inflated.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_store_coupon);

        setToolbar("", true);

        featureLuckyCouponLayout = findViewById(R.id.feeling_lucky_coupon);
        superAcceptCouponLayout = findViewById(R.id.super_accept_coupon);
        couponEndTimeText = findViewById(R.id.coupon_end_time_text);

        // loadContent only calls initViews, so the loading state is never changed on this screen.
        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }

}
