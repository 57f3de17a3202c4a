/*
 * Entry screen that decides where to send the user. If a session cookie and a stored user id
 * exist, the stored verification status either routes the user to the screen for that state or,
 * when it belongs to none of `group6Ids`, `group7Ids` or `group8Ids`, logs the user out. Otherwise
 * the screen shows the Facebook login and join buttons. A successful Facebook login feeds
 * `requestServerLogin`, which logs in to the server, subscribes to a messaging topic named by the
 * status, logs an analytics event and starts the next activity. `loadContent` creates the token
 * receiver, fetches the advertising id and routes the user. `onResume` then registers the receiver
 * when Play Services is available, or routes the user again when it is not.
 */
package com.alsarel.tulip.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipErrorResponse;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.installations.FirebaseInstallations;

import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import me.leolin.shortcutbadger.ShortcutBadger;

import app.util.AppPreferences;
import app.util.Constants;
import app.util.ResultCallback;
import app.util.TulipUtils;

public class WelcomeActivity extends TulipActivity{

    /**
     * Created in `initFacebookLogin`. `onActivityResult` recreates it when it is null, so Facebook
     * results always reach a registered callback.
     */
    CallbackManager callbackManager;
    BroadcastReceiver tokenReceiver;
    /**
     * Set only when request code 1001 returns `RESULT_OK`. It lets `routeUser` try a server login
     * even without a stored session.
     */
    boolean returnedFromPermission = false;
    /**
     * True after the login button and false after the join button. It is read when Facebook login
     * succeeds and passed on as the login-or-signup flag.
     */
    boolean loginMode = false;
    TulipUser user;
    boolean tokenReceived = false;

    /**
     * Rebuilding the views also re-registers the Facebook callback and all click listeners.
     */
    private void resetUi() {
        setLoading(false);
        initViews();
    }

    /**
     * Has three outcomes. With a session cookie and a user id above 0, it routes by the stored
     * status, or clears the session if that status is in none of the three groups. With no session
     * but `returnedFromPermission` set, it runs a server login. Otherwise it just draws the
     * logged-out UI. For example, cookie set, user id 42 and a status in `group7Ids` goes to
     * `createIntentForState`.
     */
    private void routeUser() {
        if ((TULIP.getReporter().isSessionCookieSet() && AppPreferences.getUserMe() > 0) || returnedFromPermission) {
            if (TULIP.getReporter().isSessionCookieSet() && AppPreferences.getUserMe() > 0) {
                // A status outside groups 6, 7 and 8 forces a logout, unless the user has just
                // returned from the permission screen.
                if (!Constants.group7Ids.contains(AppPreferences.getUserVerified()) && !Constants.group8Ids.contains(AppPreferences.getUserVerified()) && !Constants.group6Ids.contains(AppPreferences.getUserVerified())&& !returnedFromPermission) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(String.valueOf(AppPreferences.getUserVerified()));
                    clearSessionAndRestart();
                } else {
                    // Already logged in, route user to handler page
                    Intent intent = TulipUtils.createIntentForState(AppPreferences.getUserVerified(), WelcomeActivity.this);
                    // When a "type" extra is present, all incoming extras are copied over, so the
                    // next screen receives the full payload.
                    if (getIntent().hasExtra("type")) {
                        intent.putExtras(getIntent().getExtras());
                    }
                    startActivity(intent);
                    setLoading(false);
                    finish();
                }
            }
            else{
                Log.d("check","long or user");
                // Passing `true` makes this a login rather than a signup request.
                TULIP.getReporter().appLogin(true, new ResultCallback() {
                    @Override
                    public void onSuccess(TulipType result) {
                        // The result's class tells success (`TulipUser`) apart from failure
                        // (`TulipErrorResponse`).
                        if (result.getClass() == TulipUser.class) {
                            user = (TulipUser) result;
                            Log.d("gender",AppPreferences.getUserGenderName());

                            FirebaseMessaging.getInstance().subscribeToTopic(String.valueOf(AppPreferences.getUserVerified()));
                            AppPreferences.setLoggedOut(false);
                            logLoginResult(true);
                            Intent intent;
                            // Statuses in `group9Ids` go to `ContinueActivity`, except 8 and 3.
                            // For example, status 8 falls through to `createIntentForState` even
                            // when it is in `group9Ids`.
                            if(Constants.group9Ids.contains(user.verified) && (user.verified != 8 && user.verified != 3)){
                                intent = new Intent(WelcomeActivity.this, ContinueActivity.class);
                            }else{
                                intent = TulipUtils.createIntentForState(user.verified, WelcomeActivity.this);
                            }
                            if (getIntent().hasExtra("type")) {
                                // Only the "type" extra is forwarded here, unlike the
                                // stored-session branch, which copies every extra.
                                intent.putExtra("type", getIntent().getStringExtra("type"));
                            }
                            startActivity(intent);
                            setLoading(false);
                            finish();
                        } else {
                            TulipErrorResponse errorResponse = ((TulipErrorResponse) result);
                            showLoginError(true, errorResponse);
                            TulipUtils.handleLoginError(WelcomeActivity.this, errorResponse);
                            resetUi();
                        }
                        resetUi();
                    }

                    @Override
                    public void onFail(TulipType result) {
                        TulipUtils.showToast(WelcomeActivity.this, getString(R.string.network_error_retry));
                        resetUi();
                    }
                });
            }
        } else {
            // User not logged in, set UI
            resetUi();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices() {
        // Status 0 is the Play Services success code. A user-resolvable error shows the platform
        // dialog with request code 9000. Both false results make `onResume` route the user
        // directly.
        GoogleApiAvailability playServicesChecker = GoogleApiAvailability.getInstance();
        int status = playServicesChecker.isGooglePlayServicesAvailable(this);
        if (status == 0) {
            return true;

        }
        if (playServicesChecker.isUserResolvableError(status)) {
            // User is able to remedy. Show play service dialog
            Dialog dialog = playServicesChecker.getErrorDialog(this, status, 9000);
            dialog.show();
            return false;
        }
        return false;
    }

    /**
     * Each call creates a new `CallbackManager` and registers it on the shared `LoginManager`,
     * replacing the callback that receives Facebook results.
     */
    private void initFacebookLogin() {
        // Init Login
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                    setLoading(false);
                    Log.d("fbtest","cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                // The message must match exactly. The retry logs out and starts the same
                // permission request, and its result comes back through this same callback.
                if (exception.getMessage().contentEquals("User logged in as different Facebook user.")) {
                    // Logout then relogin
                    LoginManager.getInstance().logOut();
                    LoginManager.getInstance().logInWithReadPermissions(WelcomeActivity.this, Constants.socialPermissions);
                } else {
                    TulipUtils.reportCrash(WelcomeActivity.this, exception);
                    exception.printStackTrace();
                }
                // Runs even after the retry has started, so the spinner hides while the new
                // Facebook flow is shown.
                setLoading(false);
                Log.d("fbtest","error");
            }

            @Override
            public void onSuccess(LoginResult result) {
                setLoading(true);

                // The Facebook session is saved before the server login, which follows right
                // after.
                AppPreferences.saveFacebookSession(result);
                requestServerLogin(loginMode);
                Log.d("fbtest","success");
            }
        });
    }

    /**
     * Runs off the main thread because the advertising-id client must not be called there. Any
     * exception is only logged, and the stored ad id is left as it was.
     */
    private void fetchAdvertisingId() {

        final Activity activity = this;

        // Fetch adid in background
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    AppPreferences.setAdId(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId());
                } catch (Exception e) {
                    Log.d("AdvertisingIdClient", String.valueOf(e.getMessage()));
                }

                return null;
            }
        }.execute();
    }

    /**
     * `isLogin` selects login or signup, both for the server request and for the analytics labels.
     */
    private void requestServerLogin(final boolean isLogin) {
        // Log-in to our server
        final WelcomeActivity activity = this;
        TULIP.getReporter().appLogin(isLogin, new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                if (result.getClass() == TulipUser.class) {
                    user = (TulipUser) result;
                    Log.d("gender",AppPreferences.getUserGenderName());
                    FirebaseMessaging.getInstance().subscribeToTopic(String.valueOf(AppPreferences.getUserVerified()));
                    logLoginResult(isLogin);
                    if(Constants.group9Ids.contains(user.verified) && (user.verified != 8 && user.verified != 3)){
                        startActivity(new Intent(WelcomeActivity.this, ContinueActivity.class));
                    }else{
                        startActivity(TulipUtils.createIntentForState(user.verified, activity));
                    }

                    // The activity is finished before the spinner is hidden, so the next screen is
                    // already starting.
                    finish();
                    setLoading(false);
                } else {
                    TulipErrorResponse errorResponse = ((TulipErrorResponse) result);
                    // On a server-side error the user stays on this screen: the failure is logged
                    // to analytics and then passed to `handleLoginError`.
                    showLoginError(isLogin, errorResponse);
                    TulipUtils.handleLoginError(activity, errorResponse);
                    setLoading(false);
                }
            }

            @Override
            public void onFail(TulipType result) {
                TulipUtils.showToast(activity, getString(R.string.network_error_retry));
                setLoading(false);
            }
        });
    }

    /**
     * The status topic is unsubscribed only when the stored status is positive. The badge is reset
     * to 0 only when the server logout succeeds; the UI is redrawn either way.
     */
    private void clearSessionAndRestart() {
        if (AppPreferences.getUserVerified() > 0) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(String.valueOf(AppPreferences.getUserVerified()));
        }
        AppPreferences.clearKeepGcmToken();
        // Two `onFailure` overloads are overridden because the HTTP library picks one depending on
        // whether the error body parsed as JSON. Covering both means every outcome redraws the UI.
        TULIP.getReporter().appLogout(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject body) {
                ShortcutBadger.applyCount(WelcomeActivity.this, 0);
                    resetUi();

            }
            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable e) {
                resetUi();
            }
            @Override
            public void onFailure(int status, Header[] headers, Throwable e, JSONObject body) {
                resetUi();
            }
        });

    }

    /**
     * Maps error codes 1 to 5 to an analytics label and action; only code 1 depends on `isLogin`.
     * For example, code 4 logs "Login"/"login_fail_no_account". Any other code leaves both values
     * null, so nothing is logged.
     */
    private void showLoginError(boolean isLogin, TulipErrorResponse error) {
        String logLabel = null;
        String logAction = null;
        if (error.code == 1) {
            if (isLogin) {
                logLabel = "Login";
                logAction = "login_fail_decline_permission";
            } else {
                logLabel = "Signup";
                logAction = "signup_fail_decline_permission";
            }
        } else if (error.code == 2) {
            logLabel = "Signup";
            logAction = "signup_fail_friends_limit";
        } else if (error.code == 3) {
            logLabel = "Signup";
            logAction = "signup_fail_age_limit";
        } else if (error.code == 4) {
            logLabel = "Login";
            logAction = "login_fail_no_account";
        } else if (error.code == 5) {
            logLabel = "Signup";
            logAction = "signup_fail_retry_limit";
        }

        if (!TextUtils.isEmpty(logLabel) && !TextUtils.isEmpty(logAction)) {
            logEvent(logLabel, logAction);
        }
    }

    /**
     * Reads the stored status when called. The primary-list check comes first, then the secondary
     * list with its status checks, and otherwise status 0 counts as blocked. Only signup adds
     * status 3. For example, signup in the secondary list with status 3 logs
     * "signup_success_start", while the same case on login logs "signup_success_continue".
     */
    private void logLoginResult(boolean isLogin) {
        int userState = AppPreferences.getUserVerified();
        String logLabel;
        String logAction;
        if (isLogin) {
            logLabel = "Login";
            if (TulipUtils.isInPrimaryList()) {
                logAction = "login_success_bench";
            } else if (TulipUtils.isInSecondaryList()) {
                if (userState == 8) {
                    logAction = "signup_success_complete";
                } else {
                    logAction = "signup_success_continue";
                }
            } else {
                if (userState == 0) {
                    logAction = "signup_success_block";
                } else {
                    logAction = "login_success_normal";
                }
            }
        } else {
            logLabel = "Signup";
            if (TulipUtils.isInPrimaryList()) {
                logAction = "login_success_bench";
            } else if (TulipUtils.isInSecondaryList()) {
                if (userState == 8) {
                    logAction = "signup_success_complete";
                } else if (userState == 3) {
                    logAction = "signup_success_start";
                } else {
                    logAction = "signup_success_continue";
                }
            } else {
                if (userState == 0) {
                    logAction = "signup_success_block";
                } else {
                    logAction = "login_success_normal";
                }
            }
        }
        logEvent(logLabel, logAction);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The launcher badge shows the sum of five stored unread counters.
        ShortcutBadger.applyCount(this, AppPreferences.getChatNewCount() +
                AppPreferences.getCardNewCount() +
                AppPreferences.getNewLikeCount() +
                AppPreferences.getNewVisitCount() +
                AppPreferences.getNewNoticeCount());

        // Facebook buttons

            // Login button
        Button fbLoginButton = (Button) findViewById(R.id.fb_login_button);
        // Registered before the buttons can be pressed, so a Facebook result always has a callback
        // waiting.
        initFacebookLogin();


        fbLoginButton.setVisibility(View.VISIBLE);
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                // Set before the Facebook flow starts, because `onSuccess` reads it later to
                // choose login or signup.
                loginMode = true;
                // This token check only writes a log entry; the login continues either way.
                if(AppPreferences.hasGcmRegistrationToken()){
                    Log.d("login","with_token");
                }
                else{
                    Log.d("login","no_token");

                }
                LoginManager.getInstance().logInWithReadPermissions(WelcomeActivity.this, Constants.socialPermissions);
            }
        });
        fbLoginButton.setVisibility(View.VISIBLE);
        // Join Button
        Button fbJoinButton = (Button) findViewById(R.id.fb_join_button);
        fbJoinButton.setVisibility(View.VISIBLE);
        fbJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                loginMode = false;
                LoginManager.getInstance().logInWithReadPermissions(WelcomeActivity.this, Constants.socialPermissions);
            }
        });
        fbJoinButton.setVisibility(View.VISIBLE);

        setLoading(false);

            // Test login for debug
        Button testLogin = (Button) findViewById(R.id.test_login);
        // The button is shown only in debug mode (see the check near the end of this method). With
        // a registration token, it logs in the test user by the trimmed id. Without one, it
        // deletes the Firebase installation and asks for a new token instead of logging in, so the
        // user has to press again.
        testLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText idInput = (EditText) findViewById(R.id.test_id);

                if(AppPreferences.hasGcmRegistrationToken()){
                    TULIP.getReporter().loginTestUser(idInput.getText().toString().trim(), new ResultCallback() {
                        @Override
                        public void onSuccess(TulipType result) {
                            AppPreferences.setLoggedOut(false);
                                user=(TulipUser) result;
                                FirebaseMessaging.getInstance().subscribeToTopic(String.valueOf(AppPreferences.getUserVerified()));
                                logLoginResult(true);
                            setLoading(false);
                            if(Constants.group9Ids.contains(user.verified) && (user.verified != 8 && user.verified != 3)){
                                startActivity(new Intent(WelcomeActivity.this, ContinueActivity.class));
                                finish();
                            }else {
                                if (user.verified == 12) {
                                    startActivity(TulipUtils.createIntentForState(user.verified, WelcomeActivity.this));
                                } else {
                                    startActivity(TulipUtils.createIntentForState(user.verified, WelcomeActivity.this));
                                }
                                finish();
                            }
                        }

                        @Override
                        public void onFail(TulipType result) {
                            TulipUtils.showToast(WelcomeActivity.this, getString(R.string.network_error_retry));
                        }
                    });
                }
                else {
                    FirebaseInstallations.getInstance().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            // The returned task is not observed here.
                            FirebaseMessaging.getInstance().getToken();
                        }
                    });
                }
            }
        });

        // Terms and privacy
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.company.example/policy/"));
                // Request code 1002 is not handled in `onActivityResult`, so returning from the
                // browser has no effect.
                startActivityForResult(browserIntent, 1002);
            }
        };

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.company.example/privacy/"));
                startActivityForResult(browserIntent, 1002);
            }
        };

        TextView termsText = (TextView) findViewById(R.id.terms_and_privacy);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        String termsAndPrivacyText = getString(R.string.welcome_terms_and_privacy);
        termsText.setText(termsAndPrivacyText, TextView.BufferType.SPANNABLE);
        // The cast works because the text was set with `BufferType.SPANNABLE`.
        Spannable mySpannable = (Spannable) termsText.getText();

        String termsString = getString(R.string.join_terms);
        // Both the terms string and the privacy string must occur inside
        // `welcome_terms_and_privacy`. `indexOf` would otherwise return -1, giving a span range
        // that `setSpan` rejects.
        int i = termsAndPrivacyText.indexOf(termsString);
        mySpannable.setSpan(termsSpan, i, i + termsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String privacyString = getString(R.string.join_privacy);
        i = termsAndPrivacyText.indexOf(privacyString);
        mySpannable.setSpan(privacySpan, i, i + privacyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (TULIP.isDebugMode()) {
            findViewById(R.id.test_login_wrapper).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.join_wrapper).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("intent","activityresult");
        // Facebook request codes are forwarded to the callback manager, which is recreated first
        // if it is null.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            if (callbackManager == null) {
                initFacebookLogin();
            }
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
                    returnedFromPermission = true;
                    routeUser();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Log.d("created","created");
        loadContent();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that `onResume` registered; the receiver itself is created in
        // `loadContent`.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Log.d("intent","intentCom");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register the token receiver only after checking the play service
        if (checkPlayServices()) {
            // If pass play service check, register receivers

            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
                    new IntentFilter("token_received"));
        } else {
            // Without play services, route the user directly
            routeUser();
        }
    }

    /**
     * The receiver must exist before `onResume` registers it, which is why it is created here
     * during `onCreate`. On receipt it only writes a log entry.
     */
    @Override
    protected void loadContent() {
        setLoading(true);

        // Receivers for Firebase
        tokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("service","receive");
            }
        };
        // Runs in the background and does not delay the routing below.
        fetchAdvertisingId();

        routeUser();
    }
}
