/*
 * Holding screen for a signed-in user whose verified state is 8. Each time the screen resumes, it
 * fetches the current user from the server. If the state is still 8, it stays and wires
 * pull-to-refresh and logout. Any other state sends the user to the screen chosen for that state
 * and closes this one. A missing user or a failed fetch logs the user out, and back only exits
 * after confirmation.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import me.leolin.shortcutbadger.ShortcutBadger;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class ConfirmActivity extends TulipActivity {
    /**
     * Filled by loadContent's success callback before initViews runs; initViews reads verified
     * from it, so it must not run before a fetch succeeds.
     */
    TulipUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
    }

    @Override
    public void onBackPressed() {
        // Closes only when confirmExitOnBack returns true; otherwise back does nothing here.
        if(TulipUtils.confirmExitOnBack(this)) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on every resume, the first one after onCreate included, picks up a state that
        // changed while the screen was in the background.
        loadContent();
    }

    @Override
    protected void loadContent() {
        // Turned off again in initViews, on both the stay and the leave branch.
        setLoading(true);
        TULIP.getReporter().getMyUser(new ResultCallback() {
            @Override
            public void onSuccess(TulipType obj){
                // A null user is handled like a lost session and leads to logout rather than a
                // view update.
                if(obj != null) {
                    user = (TulipUser) obj;
                    initViews();
                } else {
                    TulipUtils.logoutUser(ConfirmActivity.this);
                }
            }

            @Override
            public void onFail(TulipType obj){
                TulipUtils.showToast(ConfirmActivity.this, getString(R.string.network_error_retry));
                TulipUtils.logoutUser(ConfirmActivity.this);
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Only state 8 keeps this screen; every other value is handed to createIntentForState
        // below.
        if(user.verified == 8) {
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.confirm_layout);
            refreshLayout.setColorSchemeResources(R.color.spinner_color);
            // A pull reruns the whole fetch, which calls initViews again, so listeners are
            // reattached on each refresh.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadContent();
                }
            });

            Button logoutButton = (Button) findViewById(R.id.logout_button);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TulipUtils.showConfirmDialog(ConfirmActivity.this, getString(R.string.confirm_logout), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tulip.getReporter().appLogout(new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    // Leaves the push topic named after the stored verified value
                                    // (for example, 8 becomes "8"); this happens before the stored
                                    // data is cleared.
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(String.valueOf(AppPreferences.getUserVerified()));
                                    AppPreferences.clearKeepGcmToken();
                                    TulipUtils.showToast(ConfirmActivity.this, getString(R.string.logout_success));
                                    // Resets the launcher icon badge to zero, since no user is
                                    // signed in any more.
                                    ShortcutBadger.applyCount(ConfirmActivity.this, 0);

                                    Intent intent = new Intent(ConfirmActivity.this, InitialActivity.class);
                                    // CLEAR_TASK works only together with NEW_TASK; both clear
                                    // the task so the start screen is the only one left.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                                    TulipUtils.showToast(ConfirmActivity.this, getString(R.string.network_error_retry));
                                }
                            });
                        }
                    });
                }
            });

            // Stops the pull-to-refresh spinner once a refresh has redrawn the screen.
            refreshLayout.setRefreshing(false);
            setLoading(false);
        } else {
            setLoading(false);
            // Opens the screen for the user's current state and finishes this one, so back does
            // not return here.
            startActivity(TulipUtils.createIntentForState(user.verified, this));
            finish();
        }
    }
}
