/*
 * Screen with two choices for a signed-in user: continue or log out. Continue fetches the current
 * user and opens the screen that createIntentForState picks for the user's verified state, then
 * closes this one. Log out asks for confirmation and calls the server. On success it leaves the
 * push topic, clears the stored token flag and the launcher badge, and restarts at the initial
 * screen with the task cleared. Network failures only show a retry toast.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.util.ResultCallback;
import app.util.TulipUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import app.util.AppPreferences;
import me.leolin.shortcutbadger.ShortcutBadger;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class ContinueActivity extends TulipActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continue);

        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Clears the toolbar title, so the toolbar shows no text on this screen.
        setToolbarTitle("");

        Button continueButton = (Button) findViewById(R.id.continue_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks the screen while the user is fetched; on a non-user result the indicator
                // is never turned off.
                setLoading(true);
                tulip.getReporter().getMyUser(new ResultCallback() {
                    @Override
                    public void onSuccess(TulipType object) {
                        // Any result that is not a TulipUser (a missing user too) does nothing,
                        // and the loading indicator stays on.
                        if(object instanceof TulipUser) {
                            TulipUser user = (TulipUser) object;

                            // Routes by the fetched verified state and closes this screen so it is
                            // not kept in the back stack.
                            startActivity(TulipUtils.createIntentForState(user.verified, ContinueActivity.this));
                            finish();

                            // Runs after finish on the closing instance; finish does not stop the
                            // rest of this callback.
                            setLoading(false);
                        }
                    }

                    @Override
                    public void onFail(TulipType object) {
                        // On failure the user stays here and can tap continue again.
                        setLoading(false);
                        TulipUtils.showToast(ContinueActivity.this, getString(R.string.network_error_retry));
                    }
                });
            }
        });

        Button logoutButton = (Button) findViewById(R.id.continue_logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server logout runs only after the user accepts the confirmation dialog.
                TulipUtils.showConfirmDialog(ContinueActivity.this, getString(R.string.confirm_logout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tulip.getReporter().appLogout(new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // Unsubscribes from the topic named by the stored verified value,
                                // e.g. a stored 101 becomes topic "101".
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(String.valueOf(AppPreferences.getUserVerified()));
                                // Clears the kept push token flag so the next sign-in starts
                                // without it.
                                AppPreferences.clearKeepGcmToken();
                                TulipUtils.showToast(ContinueActivity.this, getString(R.string.logout_success));

                                // Resets the launcher badge count to zero.
                                ShortcutBadger.applyCount(ContinueActivity.this, 0);

                                Intent intent = new Intent(ContinueActivity.this, InitialActivity.class);
                                // CLEAR_TASK works only together with NEW_TASK.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                                // Closes this instance too; the new task already holds only the
                                // initial screen.
                                finish();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                                TulipUtils.showToast(ContinueActivity.this, getString(R.string.network_error_retry));
                            }
                        });
                    }
                });
            }
        });
    }
}
