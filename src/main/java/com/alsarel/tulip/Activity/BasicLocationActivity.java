/*
 * Onboarding screen that sends the device's location to the server when the user taps the update
 * button, then moves on. A tap runs requestLocationUpdate, which checks GPS, then permissions,
 * then reads the last known location or, if there is none, asks for one fresh fix. The permission
 * launcher registered in onCreate feeds its result back into requestLocationUpdate. Every location
 * found goes through handleLocation to sendLocationUpdate, and success leads to
 * navigateAfterLocation: on Android 13 and later it opens the notification screen, and below that
 * it completes signup here. Upload and signup failures clear the loading state so the button can
 * be tapped again.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.loopj.android.http.JsonHttpResponseHandler;
import androidx.activity.result.contract.ActivityResultContracts;
import cz.msebera.android.httpclient.Header;
import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import java.util.Map;

import org.json.JSONObject;

public class BasicLocationActivity extends TulipActivity {
    /**
     * Bound in initViews. Its taps and granted permission results are the only calls into
     * requestLocationUpdate.
     */
    Button updateButton;

    // フュージドロケーション
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Created only when no last known location exists. It is kept in a field so the callback can
     * unregister itself after its first result.
     */
    private LocationCallback locationCallback;
    /**
     * Built in the same fallback path as locationCallback and replaced on each such tap.
     */
    private LocationRequest locationRequest;

    // パーミッションリクエストの結果
    private androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Must run in onCreate, because registerForActivityResult has to be called before the activity
     * is started. Until it runs, permissionLauncher is null.
     */
    private void registerPermissionLauncher() {
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
    }

    // ロケーションクライアントの初期化
    private void initLocationClient() {
        // Set in onCreate so the client exists before any tap reaches getLastLocation.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    // パーミッションの許可拒否
    private void onPermissionResult(Map<String, Boolean> result) {
        // The map is keyed by permission name and holds only the requested permissions. A missing
        // entry comes back null, which is why both values are null-checked before unboxing.
        Boolean fineLocationGranted = result.get("android.permission.ACCESS_FINE_LOCATION");
        Boolean coarseLocationGranted = result.get("android.permission.ACCESS_COARSE_LOCATION");

        // Fine location is tested first, but either grant leads to the same retry, so granting
        // only approximate location is enough.
        if (fineLocationGranted != null && fineLocationGranted) {
            // 許可の場合再度ロケーション取得
            requestLocationUpdate();
        } else if (coarseLocationGranted != null && coarseLocationGranted) {
            // 許可の場合再度ロケーション取得
            requestLocationUpdate();
        } else {
            // 両方とも拒否した場合の処理
            // 「ユーザーが今後、リクエストを表示させないように指定した場合」がここ
            if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_COARSE_LOCATION") &&
                    !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                // 設定への遷移
                TulipUtils.showShortToast(this, getString(R.string.location_permission_denied));
                // Reached only when neither permission may show a rationale. After a denial, that
                // means the system prompt will not appear again, so the user must grant access in
                // the app settings. If a rationale is still allowed, this branch does nothing and
                // the next tap shows the rationale dialog.
                TulipUtils.openAppSettings(this);
            }
        }
    }

    /**
     * Used when navigateAfterLocation runs below Android 13. It logs the finish event, reports the
     * completed join, stores the returned verified state, and leaves for the screen chosen by that
     * state.
     */
    private void sendSignupFinished() {
        logEvent("Signup", "signup_move_finish");
        TULIP.getReporter().completeJoin(new ResultCallback() {
            @Override
            public void onSuccess(TulipType tulipType) {
                // The callback hands over a TulipType, and the cast assumes completeJoin always
                // reports a TulipUser.
                TulipUser signupUser = (TulipUser) tulipType;
                // Stored before navigating, because both branches read it back through
                // AppPreferences.getUserVerified to pick the next screen.
                AppPreferences.setUserVerified(signupUser.verified);
                // Users in the primary list get a welcome dialog first. The move and finish happen
                // only when they press OK, so this activity stays open until then.
                if (TulipUtils.isInPrimaryList()) {
                    TulipUtils.showOkDialog(BasicLocationActivity.this, getString(R.string.bench_welcome_join_text),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TulipAmpli.track("onboarding: location update completed");
                                    dialog.dismiss();
                                    startActivity(TulipUtils.createIntentForState(
                                            AppPreferences.getUserVerified(), BasicLocationActivity.this));
                                    finish();
                                }
                            });

                } else {
                    startActivity(TulipUtils.createIntentForState(AppPreferences.getUserVerified(), BasicLocationActivity.this));
                    finish();
                }
            }

            @Override
            public void onFail(TulipType tulipType) {
                // Loading is turned off, as in the location upload failures below, so the user
                // can try again.
                TulipUtils.showToast(BasicLocationActivity.this, getString(R.string.network_error_retry));
                setLoading(false);
            }
        });
    }

    // ロケーション更新成功後の画面遷移
    private void navigateAfterLocation() {
        // On Android 13 and later, notification permission is granted at runtime, so the user goes
        // to that screen, whose own code completes signup. The NEW_TASK and CLEAR_TASK flags start
        // it in a fresh task, so back does not return here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent(BasicLocationActivity.this, BasicNotificationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            sendSignupFinished();
        }
    }

    // ロケーションが取得できた時の共通処理
    private void handleLocation(Location location) {
        // Coordinates travel as decimal strings; for example, a latitude of 35.681 is sent as
        // "35.681".
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        sendLocationUpdate(latitude, longitude);
    }

    // API送信部分
    private void sendLocationUpdate(String latitude, String longitude) {
        // Success shows a toast and moves on through navigateAfterLocation. Both failure overloads
        // only show a retry toast and clear loading, leaving the user on this screen.
        TULIP.getReporter().putUserLocation(latitude, longitude, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject obj) {
                TulipUtils.showToast(BasicLocationActivity.this, getString(R.string.basic_location_updated_alert));
                navigateAfterLocation();
            }

            // JsonHttpResponseHandler calls this overload when the error body cannot be parsed as
            // JSON.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String errorResponse, Throwable e) {
                TulipUtils.showToast(BasicLocationActivity.this, getString(R.string.network_error_retry));
                setLoading(false);
            }

            // This overload receives an error body that parsed as a JSON object.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse) {
                TulipUtils.showToast(BasicLocationActivity.this, getString(R.string.network_error_retry));
                setLoading(false);
            }
        });
    }

    /**
     * Checks run in order: GPS, then permission, then location. A failed GPS or permission check
     * returns before loading is turned on.
     */
    private void requestLocationUpdate() {
        // With location services off no fix can be had, so only an alert is shown.
        if (!TulipUtils.isGpsEnabled(this)) {
            TulipUtils.showAlertDialog(this, getString(R.string.basic_location_gps_disables));
            return;
        }

        // 権限がない場合の処理
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") !=
                PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") !=
                        PackageManager.PERMISSION_GRANTED) {

            // 「ユーザーに対して権限が必要である理由を示す UI を表示する」
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_COARSE_LOCATION") ||
                    androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                // The permission request is launched from the dialog's click listener, after the
                // user has seen the rationale.
                TulipUtils.showConfirmDialog(this, getString(R.string.location_permission_rationale),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                permissionLauncher.launch(new String[] {
                                        "android.permission.ACCESS_FINE_LOCATION",
                                        "android.permission.ACCESS_COARSE_LOCATION"
                                });
                            }
                        });
            } else {
                // 権限をリクエスト
                permissionLauncher.launch(new String[] {
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"
                });
            }
        }

        else {
            // ここからは権限あり
            setLoading(true);
            // Loading is shown first because the rest is asynchronous. getLastLocation can yield
            // null when the device holds no cached fix. Passing the activity ties the listener to
            // its lifecycle, so it is dropped once the activity stops.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // With no cached location, a request with intervals of 300 and 200
                            // milliseconds is started to obtain a fresh fix.
                            if (location != null) {
                                handleLocation(location);
                            } else {
                                // ロケーション生成は下記のとおり
                                locationRequest = new LocationRequest()
                                        .setPriority(100)
                                        .setInterval(300L)
                                        .setFastestInterval(200L);

                                // ロケーションコールバック
                                locationCallback = new LocationCallback() {
                                    // Handles one delivery only. The callback unregisters itself
                                    // after either branch, so each such tap uploads at most one
                                    // fresh location.
                                    @Override
                                    public void onLocationResult(LocationResult locationResult) {
                                        // A missing result or location ends the wait with a toast
                                        // and clears loading. A real location goes to the upload,
                                        // whose callbacks handle loading.
                                        if (locationResult != null && locationResult.getLastLocation() != null) {
                                            Location locateData = locationResult.getLastLocation();
                                            handleLocation(locateData);
                                        } else {
                                            setLoading(false);
                                            TulipUtils.showToast(BasicLocationActivity.this,
                                                    getString(R.string.profile_location_is_null));
                                        }
                                        // Removing the callback after either branch stops further
                                        // results, so handleLocation cannot upload twice from one
                                        // request.
                                        fusedLocationClient.removeLocationUpdates(locationCallback);
                                    }
                                };
                                // 権限がある場合はここでロケーション取得
                                if (androidx.core.content.ContextCompat.checkSelfPermission(
                                        BasicLocationActivity.this,
                                        "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                        androidx.core.content.ContextCompat.checkSelfPermission(
                                                BasicLocationActivity.this,
                                                "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                                    // Permission is checked again because requestLocationUpdates
                                    // needs it at call time. A null Looper delivers results on the
                                    // calling thread's looper, here the main thread.
                                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Called through loadContent from onCreate. It wires the single button.
     */
    @Override
    protected void initViews() {
        super.initViews();
        updateButton = (Button) findViewById(R.id.basic_location_update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLocationUpdate();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_location);
        loadContent();
        initLocationClient();
        // Registered in onCreate, the latest point at which registerForActivityResult is allowed.
        // The client and launcher are only used after a tap, so setting them after loadContent
        // works.
        registerPermissionLauncher();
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
