/*
 * Onboarding screen where the user either requests notification permission or skips it, both
 * leading to finishSignup. The update button passes request code 8004 and a
 * PermissionGrantCallback to TulipUtils.requestNotificationPermission. onRequestPermissionsResult
 * forwards results for that same code to TulipUtils with a second callback, and either callback
 * calls finishSignup. finishSignup reports the completed join, stores the verified state, and
 * leaves for the screen TulipUtils picks from it.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import app.util.AppPreferences;
import app.util.Callback;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

public class BasicNotificationActivity extends TulipActivity {
    private Button updateButton;
    private Button bypassButton;

    /**
     * The request code must stay equal to the one checked in onRequestPermissionsResult, or
     * results for this request are not forwarded.
     */
    private void onUpdateClick(View view) {
        TulipUtils.requestNotificationPermission(
                this,
                8004,
                new PermissionGrantCallback(this));
    }

    /**
     * Skipping asks for no permission and completes signup directly.
     */
    private void onBypassClick(View view) {
        finishSignup();
    }

    /**
     * Package-private so PermissionGrantCallback can call it; it can run more than once if both
     * callbacks fire, each time sending completeJoin.
     */
    final void finishSignup() {
        // Loading covers the server call and is cleared in both outcomes before any dialog, toast
        // or navigation.
        setLoading(true);
        logEvent("Signup", "signup_move_finish");

        TULIP.getReporter().completeJoin(new ResultCallback() {
            @Override
            public void onSuccess(TulipType tulipType) {
                setLoading(false);
                TulipUser signupUser = (TulipUser) tulipType;
                // Saved first, because both branches read it back through
                // AppPreferences.getUserVerified to choose the next screen.
                AppPreferences.setUserVerified(signupUser.verified);
                // Primary-list users must press OK on the welcome dialog before this activity
                // moves on and finishes.
                if (TulipUtils.isInPrimaryList()) {
                    TulipUtils.showOkDialog(BasicNotificationActivity.this, getString(R.string.bench_welcome_join_text),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TulipAmpli.track("onboarding: location update completed");
                                    dialog.dismiss();
                                    startActivity(TulipUtils.createIntentForState(
                                            AppPreferences.getUserVerified(), BasicNotificationActivity.this));
                                    finish();
                                }
                            });
                } else {
                    startActivity(TulipUtils.createIntentForState(AppPreferences.getUserVerified(),
                            BasicNotificationActivity.this));
                    finish();
                }
            }

            @Override
            public void onFail(TulipType tulipType) {
                setLoading(false);
                TulipUtils.showToast(BasicNotificationActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        updateButton = (Button) findViewById(R.id.basic_notification_update_button);
        updateButton.setOnClickListener(v -> onUpdateClick(v));
        bypassButton = (Button) findViewById(R.id.basic_notification_bypass_button);
        bypassButton.setOnClickListener(v -> onBypassClick(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_notification);
        loadContent();
    }

    /* パーミッション取得用 */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are left to the superclass alone.
        if (requestCode == 8004) {
            TulipUtils.handleNotificationPermissionResult(this, permissions, grantResults, new Callback() {
                @Override
                public void onComplete() {
                    finishSignup();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void loadContent() {
        initViews();
    }
}
