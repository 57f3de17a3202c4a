/*
 * Screen for a user whose account status keeps them out of the app, offering logout and account
 * deletion. Each resume calls loadContent, which fetches the current user; initViews runs only
 * once that result arrives, so user is set before it is read. If verified is 0, the page is wired
 * up, including pull-to-refresh, which repeats the fetch. Any other value sends the user to the
 * screen TulipUtils picks for that state. A null user or a failed fetch logs the user out.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import org.json.JSONObject;

public class BlockedActivity extends TulipActivity {
    /**
     * Set only in loadContent's success callback and replaced on every reload. It is null until
     * the first fetch returns.
     */
    TulipUser user;

    @Override
    protected void initViews() {
        super.initViews();

        // Zero keeps the user on this screen; any other value is passed to createIntentForState in
        // the else branch.
        if (user.verified == 0) {
            // Listeners are attached again on each successful load. setOnClickListener and
            // setOnRefreshListener replace the earlier ones rather than adding more.
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.blocked_layout);
            // setColorSchemeResources takes color resource ids, not resolved color values.
            int[] colors = new int[] {
                R.color.spinner_color
            };
            refreshLayout.setColorSchemeResources(colors);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull refetches the user and rebuilds this page. The spinner is stopped at
                    // the end of initViews.
                    loadContent();
                }
            });

            // ログアウトボタン
            Button button = (Button) findViewById(R.id.logout_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TulipUtils.showConfirmDialog(BlockedActivity.this, getString(R.string.confirm_logout),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // On success, the Firebase messaging topic named after the
                                    // stored verified value is unsubscribed,
                                    // AppPreferences.clearKeepGcmToken runs, and the launcher
                                    // badge is set to 0. InitialActivity then opens in a fresh
                                    // task, so no earlier screen remains.
                                    tulip.getReporter().appLogout(new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject results) {
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic(String.valueOf(AppPreferences.getUserVerified()));
                                            AppPreferences.clearKeepGcmToken();
                                            TulipUtils.showToast(BlockedActivity.this, getString(R.string.logout_success));
                                            ShortcutBadger.applyCount(BlockedActivity.this, 0);
                                            Intent intent = new Intent(BlockedActivity.this, InitialActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                                            // A failed logout keeps the user on this screen with a
                                            // retry toast.
                                            TulipUtils.showToast(BlockedActivity.this, getString(R.string.network_error_retry));
                                        }
                                    });
                                }
                            });
                }
            });

            // アカウント削除
            TextView leaveButton = (TextView) findViewById(R.id.blocked_quit_text);
            leaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logEvent("Setting", "setting_delete_account_click");
                    AlertDialog.Builder builder = new AlertDialog.Builder(BlockedActivity.this);
                    // The confirm text is formatted with AppPreferences.getRejoinLimitDay.
                    // setCancelable(false) means only the OK and Cancel buttons close the dialog.
                    builder.setMessage(String.format(getString(R.string.blocked_quit_confirm_text_format),
                            AppPreferences.getRejoinLimitDay()))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Loading covers the quit call and is cleared either way.
                                    // Success finishes this activity.
                                    setLoading(true);
                                    tulip.getReporter().quitAccount(new ResultCallback() {
                                        @Override
                                        public void onSuccess(TulipType tulipType) {
                                            logEvent("Setting", "setting_delete_account_ok");
                                            setLoading(false);
                                            finish();
                                        }

                                        @Override
                                        public void onFail(TulipType tulipType) {
                                            setLoading(false);
                                            TulipUtils.showToast(BlockedActivity.this,
                                                    getString(R.string.network_error_retry));
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(getString(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    logEvent("Setting", "setting_delete_account_cancel");
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();

                }
            });
            // Stops the pull-to-refresh spinner and clears the loading that loadContent turned on,
            // once the page is rebuilt.
            refreshLayout.setRefreshing(false);
            setLoading(false);
        } else {
            setLoading(false);
            // Finishing after starting the next screen keeps this one off the back stack.
            startActivity(TulipUtils.createIntentForState(user.verified, this));
            finish();

            // ユーザーの状態もし変わっていたら別の画面へ
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only when confirmExitOnBack returns true.
        if (TulipUtils.confirmExitOnBack(BlockedActivity.this))
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreate checks the status again each time the screen comes
        // to the front.
        loadContent();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getReporter().getMyUser(new ResultCallback() {
            @Override
            public void onSuccess(TulipType tulipType) {
                // A successful call with no user ends the session, as a failed fetch does.
                if (tulipType != null) {
                    user = (TulipUser) tulipType;
                    initViews();
                } else {
                    TulipUtils.logoutUser(BlockedActivity.this);
                }
            }

            @Override
            public void onFail(TulipType tulipType) {
                TulipUtils.showToast(BlockedActivity.this, getString(R.string.network_error_retry));
                // A network failure also logs the user out, after the retry toast.
                TulipUtils.logoutUser(BlockedActivity.this);
            }
        });
    }

}
