/*
 * Acts as the entry screen, which either forwards a signed-in user to the screen for their
 * verification state or shows the login and signup buttons. loadContent fetches the advertising id
 * in the background and routes by login state; onNewIntent routes again using the new intent.
 * onResume refreshes server-provided settings into AppPreferences each time the screen is shown,
 * and the signup button reads one of them when it is clicked. A session whose verification value
 * is in none of the three allowed groups is logged out without notice and shown the entry buttons.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.firebase.messaging.FirebaseMessaging;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppPreferences;
import app.util.Constants;
import app.util.TulipUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import me.leolin.shortcutbadger.ShortcutBadger;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class InitialActivity extends TulipActivity  {
    /**
     * The advertising id lookup runs on a background thread because the client call blocks. Any
     * failure is only logged, and the stored id is left unchanged.
     */
    private void fetchAdId() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    AppPreferences.setAdId(AdvertisingIdClient.getAdvertisingIdInfo(InitialActivity.this).getId());
                } catch (Exception e) {
                    Log.d("AdvertisingIdClient", String.valueOf(e.getMessage()));
                }
                return null;
            }
        }.execute();
    }

    private void fetchSettings() {
        // Facebook login is turned off before and regardless of the settings request.
        AppPreferences.setFacebookLoginAvailable(false);
        TULIP.getInstance().getAppInfo(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int status = response.getInt("status");
                    // Settings are applied only for status 0. A missing key throws JSONException
                    // part-way, leaving the settings read before it already stored.
                    if (status == 0) {
                        AppPreferences.setFirebaseLogin(response.getBoolean("androidFirebaseLogin"));
                        AppPreferences.setCheckAppEvent(response.getBoolean("checkAppEvent"));
                        AppPreferences.setRejoinLimitDay(response.getInt("rejoinLimitDay"));
                        AppPreferences.setApplyNewPolicy(response.getBoolean("applyNewPolicy"));
                        AppPreferences.setSignupPolicyList(response.getJSONArray("policyList"));
                        AppPreferences.setValueColor1(response.getString("value_color_1"));
                        AppPreferences.setValueColor2(response.getString("value_color_2"));
                        AppPreferences.setValueColor3(response.getString("value_color_3"));
                        AppPreferences.setValueColor4(response.getString("value_color_4"));
                        AppPreferences.setValueColor5(response.getString("value_color_5"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void routeByLoginState() {
        // Both a session cookie and a positive stored user id are needed to count as signed in.
        if (TULIP.getInstance().isSessionCookieSet() && AppPreferences.getUserMe() > 0) {
            if (!Constants.group7Ids.contains(AppPreferences.getUserVerified()) &&
                    !Constants.group8Ids.contains(AppPreferences.getUserVerified()) &&
                    !Constants.group6Ids.contains(AppPreferences.getUserVerified())) {
                // The logout request is not awaited; the entry buttons are shown right away.
                logoutSilently();
                initViews();
            } else {

                Intent i;
                // A launch carrying a "type" extra gets the route intent with all original extras
                // copied over, so the destination can act on them.
                if (getIntent().hasExtra("type")) {
                    i = TulipUtils.createRouteIntent(AppPreferences.getUserVerified(), InitialActivity.this, true);
                    i.putExtras(getIntent().getExtras());
                } else {
                    i = TulipUtils.createIntentForState(AppPreferences.getUserVerified(), InitialActivity.this);
                }
                startActivity(i);
                // Finishing removes this screen, so Back from the destination does not return
                // here.
                finish();
            }
        } else {
            initViews();
        }
    }

    private void logoutSilently() {
        // Unsubscribes from the messaging topic named by the verification value, but only when
        // that value is positive.
        if (AppPreferences.getUserVerified() > 0) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(String.valueOf(AppPreferences.getUserVerified()));
        }

        AppPreferences.clearKeepGcmToken();

        TULIP.getInstance().appLogout(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("api", "logout");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });

    }


    @Override
    protected void initViews() {
        // Resets the launcher badge count to zero whenever the entry buttons are shown.
        ShortcutBadger.applyCount(this, 0);

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(InitialActivity.this, LoginActivity.class);
                startActivity(i);
            }
        });

        Button signupButton = (Button) findViewById(R.id.signup_button);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TulipAmpli.track("onboarding: signup started");
                Intent i;
                // This flag, set by fetchSettings, is read at click time, so a value from the
                // latest onResume refresh decides between phone auth and the intro flow.
                if (AppPreferences.isFirebaseLogin()) {
                    i = new Intent(InitialActivity.this, PhoneAuthActivity.class);
                } else {
                    i = new Intent(InitialActivity.this, SignupIntroActivity.class);
                }
                i.putExtra("action", "signup");
                startActivity(i);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);

        TulipAmpli.track("onboarding: first page viewed");

        loadContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("destroy", "InitialActivity");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent in routeByLoginState see the new extras, not
        // those from the first launch.
        setIntent(intent);
        routeByLoginState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchSettings();
    }

    @Override
    protected void loadContent() {
        fetchAdId();
        routeByLoginState();
    }
}
