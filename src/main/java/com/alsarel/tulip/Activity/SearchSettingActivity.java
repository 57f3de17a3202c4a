/*
 * Shows the user's search settings on one screen and saves each change to the server as soon as it
 * is made. loadContent fetches a SearchSetting through the reporter. On success, initViews fills a
 * distance bar, a login-recency bar, a custom age-range bar and four switches from it, and
 * attaches each listener only after the stored value is set. Each listener builds a small
 * key-to-string map and hands it to saveSetting, which logs an analytics event on success or shows
 * a retry toast on failure. A separate path, started by the update-location button, checks
 * location services and permissions, gets a fix from the fused location client, sends the
 * coordinates with putUserLocation and shows the region text the server returns.
 */
package com.alsarel.tulip.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.SearchSetting;
import com.alsarel.tulip.Type.TulipType;

import app.util.RangeSeekBar;
import app.util.ResultCallback;
import app.util.TulipUtils;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Settings screen built on TulipActivity, whose initViews and loadContent it overrides and whose
 * setLoading and setToolbar it calls.
 */
public class SearchSettingActivity extends TulipActivity {

    /**
     * Settings from the server; null until getSearchSetting succeeds, and initViews skips building
     * the screen while it is null.
     */
    SearchSetting setting;
    SwitchCompat sameReligionSwitch;
    SwitchCompat sameUniversitySwitch;
    SwitchCompat preferEmailAuthSwitch;
    SwitchCompat preferPhotoAuthSwitch;

    TextView seekingAgeText;
    /**
     * Built in code once in initViews and added to the wrapper layout, rather than inflated from
     * XML.
     */
    RangeSeekBar<Integer> seekingAgeBar;

    TextView currentLocationText;

    /**
     * Created in onCreate; requestLocation uses it first for the cached last location and, if that
     * is null, for a one-shot stream of updates.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Both are built only when no cached location exists; the callback unregisters itself after
     * its first result.
     */
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Registered in onCreate; its result is routed to onPermissionResult.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Last accepted age range. The defaults are replaced from setting in initViews, and the bar is
     * snapped back to these values whenever a too-narrow range is rejected.
     */
    int seekingAgeMin = 25;
    int seekingAgeMax = 35;

    ArrayList<String> itemList = new ArrayList<>();
    ArrayList<String> itemNames = new ArrayList<>();

    /**
     * Last rejected min/max pair, starting at 0. It is used so the alert toast appears only when a
     * rejected range changes and gets narrower, not on every repeated drag event.
     */
    int lastMinAge = 0;
    int lastMaxAge = 0;
    /**
     * Kept so a new alert cancels the previous one instead of queuing behind it.
     */
    Toast toast;

    private void initPermissionLauncher() {
        // registerForActivityResult has to be called before the activity reaches STARTED,
        // otherwise it throws, so this must stay on the onCreate path.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onPermissionResult(result)
        );
    }

    private void initLocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * Handles the answer to the combined fine and coarse request. The map values are boxed and may
     * be absent, hence the null checks. Either grant is enough, because requestLocation accepts
     * either, so it simply calls requestLocation again, which now passes its permission check.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        Boolean fineGranted = result.get(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Boolean coarseGranted = result.get(android.Manifest.permission.ACCESS_COARSE_LOCATION);

        if (fineGranted != null && fineGranted) {
            requestLocation();
        } else if (coarseGranted != null && coarseGranted) {
            requestLocation();
        } else {

            // When both permissions are denied and the system offers no rationale for either, a
            // further request would not show a dialog. The user is therefore told and sent to the
            // app's settings page. If a rationale is still available nothing happens here, and the
            // next tap on the update button shows the rationale dialog from requestLocation.
            boolean shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                            || ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    );

            if (!shouldShowRationale) {
                TulipUtils.showNotice(this, getString(R.string.location_permission_denied));
                openAppSettings();
            }
        }
    }

    private void openAppSettings() {
        // Opens the system details screen for this app, addressed by a package URI built from
        // getPackageName, where location can be granted by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void initViews() {
        // Everything after this depends on setting, so it runs only once loadContent's callback
        // has stored it. Each control gets its stored value before its listener is attached, so
        // filling the screen sends nothing to the server.
        super.initViews();
        if (setting != null) {

            setToolbar("", true);

            // Progress is the range in km minus 10: a stored 50 becomes progress 40, and progress
            // 0 means 10km. The label follows every move, but the value is saved only when the
            // thumb is released, giving one request per drag.
            final SeekBar rangeBar = findViewById(R.id.search_range_seek_bar);
            rangeBar.setProgress(setting.searchRange - 10);
            final TextView rangeText = findViewById(R.id.search_range_text);
            rangeText.setText(String.format("%dkm", setting.searchRange));
            rangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    rangeText.setText(String.format("%dkm", progress + 10));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Map<String, String> param = new HashMap<>();
                    param.put("searchRange", String.valueOf(seekBar.getProgress() + 10));
                    saveSetting(param);
                }
            });

            // Progress is the login limit minus 1. A limit of 1 is progress 0 and shows a fixed
            // label. A limit of 7 is progress 6 and is shown through the day format. Like the
            // range bar, it saves only when the drag ends.
            final SeekBar loginBar = findViewById(R.id.search_login_seek_bar);
            loginBar.setProgress(setting.searchLoginLimit - 1);
            final TextView view = findViewById(R.id.search_login_text);
            if (setting.searchLoginLimit == 1) {
                view.setText("24시간");
            } else {
                view.setText(String.format("%d일", setting.searchLoginLimit));
            }
            loginBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress == 0) {
                        view.setText("24시간");
                    } else {
                        view.setText(String.format("%d일", progress + 1));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Map<String, String> param = new HashMap<>();
                    param.put("searchLoginLimit", String.valueOf(seekBar.getProgress() + 1));
                    saveSetting(param);
                }
            });

            currentLocationText = findViewById(R.id.current_location);
            // The stored region is shown only when setting marks it as updated; otherwise a prompt
            // to update is shown.
            if (setting.isUpdated) {
                currentLocationText.setText(setting.regionText);
            }
            else {
                currentLocationText.setText(getString(R.string.location_need_update));
            }

            Button updateLocationButton = findViewById(R.id.update_location_button);
            updateLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the whole permission-and-location flow.
                    requestLocation();
                }
            });

            RelativeLayout seekingAgeBarWrapper = findViewById(R.id.seeking_age_bar_wrapper);
            seekingAgeText = findViewById(R.id.seeking_age_text);


            // The bar spans 18 to 50. The null check keeps a second bar from being added to the
            // wrapper if initViews runs again, for example after another loadContent.
            if (seekingAgeBar == null) {
                seekingAgeBar = new RangeSeekBar<>(18, 50, this, ContextCompat.getColor(this, R.color.filter_background), ContextCompat.getColor(this, R.color.filter_green));
                seekingAgeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                    // Called during drags because notifyWhileDragging is enabled below. A range
                    // whose max minus min is below 2, such as 30 to 31, is rejected and the bar
                    // snaps back to the last accepted pair. An accepted range updates the label
                    // and becomes the new accepted pair, but it is not saved here.
                    @Override
                    public void onRangeSeekBarValuesChanging(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

                        // A range narrower than two years is rejected and the previous values are restored
                        if (maxValue - minValue < 2) {

                            // Starting from 0/0, a first rejection at 30–31 shows the toast
                            // because 0 < 30, and that pair is then recorded. Further events with
                            // the same 30–31 pair show nothing. A tighter 30–30 shows the toast
                            // again because 31 > 30.
                            if (lastMaxAge != maxValue || lastMinAge != minValue) {

                                if (lastMaxAge > maxValue || lastMinAge < minValue) {
                                    if (toast != null) {
                                        toast.cancel();
                                    }
                                    toast = Toast.makeText(SearchSettingActivity.this, R.string.seeking_age_alert, Toast.LENGTH_SHORT);
                                    toast.show();
                                }

                                lastMinAge = minValue;
                                lastMaxAge = maxValue;
                            }
                            seekingAgeBar.setSelectedMinValue(seekingAgeMin);
                            seekingAgeBar.setSelectedMaxValue(seekingAgeMax);
                        }
                        else {
                            // A maximum of 50, the top of the bar, uses a separate format string.
                            if (maxValue < 50)
                                seekingAgeText.setText(String.format(getString(R.string.seeking_age_format), minValue, maxValue));
                            else
                                seekingAgeText.setText(String.format(getString(R.string.seeking_age_format_max_value), minValue, maxValue));
                            seekingAgeMin = minValue;
                            seekingAgeMax = maxValue;
                        }
                    }

                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

                        if (maxValue - minValue < 2) {

                            if (lastMaxAge != maxValue || lastMinAge != minValue) {
                                if (lastMaxAge > maxValue || lastMinAge < minValue) {
                                    if (toast != null) {
                                        toast.cancel();
                                    }
                                    toast = Toast.makeText(SearchSettingActivity.this, R.string.seeking_age_alert, Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                                lastMinAge = minValue;
                                lastMaxAge = maxValue;
                            }
                            seekingAgeBar.setSelectedMinValue(seekingAgeMin);
                            seekingAgeBar.setSelectedMaxValue(seekingAgeMax);
                        }
                        else {
                            if (maxValue < 50)
                                seekingAgeText.setText(String.format(getString(R.string.seeking_age_format), minValue, maxValue));
                            else
                                seekingAgeText.setText(String.format(getString(R.string.seeking_age_format_max_value), minValue, maxValue));
                            seekingAgeMin = minValue;
                            seekingAgeMax = maxValue;
                        }

                        Map<String, String> param = new HashMap<>();
                        param.put("seekingAgeMin", String.valueOf(seekingAgeMin));
                        param.put("seekingAgeMax", String.valueOf(seekingAgeMax));
                        saveSetting(param);
                    }
                });
                seekingAgeBarWrapper.addView(seekingAgeBar);
            }
            // With this set, the label tracks the thumbs live through
            // onRangeSeekBarValuesChanging.
            seekingAgeBar.setNotifyWhileDragging(true);
            // The accepted pair is reset from setting on every initViews call, before the bar is
            // positioned, so later rejections snap back to the stored range.
            seekingAgeMin = setting.seekingAgeMin;
            seekingAgeMax = setting.seekingAgeMax;
            if (seekingAgeMax < 50)
                seekingAgeText.setText(String.format(getString(R.string.seeking_age_format), seekingAgeMin, seekingAgeMax));
            else
                seekingAgeText.setText(String.format(getString(R.string.seeking_age_format_max_value), seekingAgeMin, seekingAgeMax));
            seekingAgeBar.setSelectedMinValue(seekingAgeMin);
            seekingAgeBar.setSelectedMaxValue(seekingAgeMax);

            sameReligionSwitch = findViewById(R.id.same_religion_button);
            // The stored state is applied before the listener is attached so that loading does not
            // trigger a save.
            sameReligionSwitch.setChecked(setting.sameReligion);
            sameReligionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    Map<String, String> param = new HashMap<>();
                    param.put("sameReligion", String.valueOf(isChecked));
                    saveSetting(param);
                }
            });

            sameUniversitySwitch = findViewById(R.id.same_university_button);
            // sameUniversity is held as an int, 1 meaning on, and is sent as "1" or "0".
            sameUniversitySwitch.setChecked(setting.sameUniversity == 1);
            sameUniversitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Without university authentication the change is refused and the switch is
                    // turned back off; that setChecked(false) calls this listener again with false,
                    // which then does nothing.
                    if (setting.isUniversityAuth) {
                        Map<String, String> param = new HashMap<>();
                        param.put("sameUniversity", String.valueOf(isChecked ? 1 : 0));
                        saveSetting(param);
                    }
                    else if (isChecked) {
                        TulipUtils.showAlert(SearchSettingActivity.this, getString(R.string.setting_same_university_guide_alert));
                        sameUniversitySwitch.setChecked(false);
                    }
                }
            });

            preferEmailAuthSwitch = findViewById(R.id.prefer_email_auth_button);
            preferEmailAuthSwitch.setChecked(setting.preferEmailAuth);
            preferEmailAuthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    Map<String, String> param = new HashMap<>();
                    param.put("preferEmailAuth", String.valueOf(isChecked));
                    saveSetting(param);
                }
            });

            preferPhotoAuthSwitch = findViewById(R.id.prefer_photo_auth_button);
            preferPhotoAuthSwitch.setChecked(setting.preferPhotoAuth);
            preferPhotoAuthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Without photo authentication the switch is forced off, which re-enters this
                    // listener with false and then does nothing.
                    if (setting.isPhotoAuth) {
                        Map<String, String> param = new HashMap<>();
                        param.put("preferPhotoAuth", String.valueOf(isChecked));
                        saveSetting(param);
                    }
                    else if (isChecked) {
                        TulipUtils.showAlert(SearchSettingActivity.this, getString(R.string.setting_prefer_photo_auth_guide_alert));
                        preferPhotoAuthSwitch.setChecked(false);
                    }
                }
            });

            // Clears the loading state that loadContent turned on.
            setLoading(false);
        }
    }

    /**
     * Sends only the keys in params, so each control updates just its own fields; the age bar
     * sends two keys in one call. On success, one analytics event is logged, chosen by the first
     * matching key in the order below. Keys with no branch, such as searchRange, log nothing. On
     * failure only a retry toast is shown.
     */
    private void saveSetting(final Map<String, String> params) {
        TULIP.getReporter().putSearchSetting(params, new ResultCallback() {
            @Override
            public void onSuccess(TulipType type) {
                if (params.containsKey("sameReligion")) {
                    if (Boolean.parseBoolean(params.get("sameReligion"))) {
                        logEvent("Setting", "setting_search_religion_on");
                    } else {
                        logEvent("Setting", "setting_search_religion_off");
                    }
                }
                else if (params.containsKey("sameUniversity")) {
                    // The value is the "1" or "0" string built by the university switch listener.
                    if (Integer.parseInt(Objects.requireNonNull(params.get("sameUniversity"))) == 1) {
                        logEvent("Setting", "setting_search_same_university_on");
                    }
                    else {
                        logEvent("Setting", "setting_search_same_university_off");
                    }
                }
                else if (params.containsKey("preferEmailAuth")) {
                    if (Boolean.parseBoolean(params.get("preferEmailAuth"))) {
                        logEvent("Setting", "setting_search_prefer_email_auth_on");
                    } else {
                        logEvent("Setting", "setting_search_prefer_email_auth_off");
                    }
                }
                else if (params.containsKey("avoidFriends")) {
                    if (Boolean.parseBoolean(params.get("avoidFriends"))) {
                        logEvent("Setting", "setting_search_facebook_on");
                    } else {
                        logEvent("Setting", "setting_search_facebook_off");
                    }
                }
            }

            @Override
            public void onFail(TulipType type) {
                TulipUtils.showToast(SearchSettingActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before loadContent, whose success callback runs initViews
        // and its findViewById calls. The location client and permission launcher are also set up
        // here, and the launcher registration has to stay in onCreate.
        setContentView(R.layout.activity_search_setting);
        loadContent();
        initLocationClient();
        initPermissionLauncher();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void loadContent() {
        // Turns on the loading state until initViews finishes. On success the result is cast to
        // SearchSetting and initViews builds the screen. On failure the screen closes after a
        // toast, since it has nothing to show.
        setLoading(true);

        itemNames.clear();
        itemList.clear();

        TULIP.getReporter().getSearchSetting(new ResultCallback() {
            @Override
            public void onSuccess(TulipType type) {
                setting = (SearchSetting)type;
                initViews();
            }

            @Override
            public void onFail(TulipType type) {
                TulipUtils.showToast(SearchSettingActivity.this, getString(R.string.network_error_retry));
                finish();
            }
        });
    }

    /**
     * Device location services must be on first, then at least one location permission must be
     * held, and only then is a fix obtained and sent. When permission is missing it asks for it
     * and returns. A grant comes back through onPermissionResult, which calls this method again.
     */
    private void requestLocation() {
        if (!TulipUtils.isLocationEnabled(this)) {
            TulipUtils.showAlert(this, getString(R.string.basic_location_gps_disables));
            return;
        }

        boolean isFineGranted =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;

        boolean isCoarseGranted =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;


        if (!(isFineGranted || isCoarseGranted)) {
            boolean shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

            // With a rationale available, the request is launched only after the user confirms the
            // explanation dialog; otherwise it is launched straight away.
            if (shouldShowRationale) {
                TulipUtils.showConfirmAlert(this, getString(R.string.location_permission_rationale),
                        (dialog, which) -> permissionLauncher.launch(
                                new String[]{
                                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                                }
                        )
                );
            } else {
                permissionLauncher.launch(
                        new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION
                        }
                );
            }
            return;
        }

        // Request location
        setLoading(true);
        // Tries the cached last location first. The loading state set above is cleared by
        // updateLocation's handlers or by the null-result branch of the update callback.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            requestRegionByLocation(location);
                        } else {
                            // No cached fix exists, so updates are requested with a 300 ms
                            // interval and a 200 ms fastest interval. The callback below handles
                            // the first result and then removes itself, making this a one-shot
                            // request.
                            locationRequest = new LocationRequest()
                                    .setPriority(100)
                                    .setInterval(300L)
                                    .setFastestInterval(200L);

                            locationCallback = new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult locationResult) {
                                    if (locationResult != null && locationResult.getLastLocation() != null) {
                                        Location loc = locationResult.getLastLocation();
                                        requestRegionByLocation(loc);
                                    } else {
                                        setLoading(false);
                                        TulipUtils.showToast(SearchSettingActivity.this, getString(R.string.profile_location_is_null));
                                    }

                                    // stop location updates
                                    fusedLocationClient.removeLocationUpdates(locationCallback);
                                }
                            };

                            // Permission is checked again because this runs later in an
                            // asynchronous callback, and requestLocationUpdates needs a held
                            // location permission.
                            if (ContextCompat.checkSelfPermission(
                                    SearchSettingActivity.this,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                                    || ContextCompat.checkSelfPermission(
                                    SearchSettingActivity.this,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED) {

                                fusedLocationClient.requestLocationUpdates(
                                        locationRequest,
                                        locationCallback,
                                        null
                                );
                            }
                        }
                    }
                });
    }

    private void requestRegionByLocation(Location location) {
        // The latitude and longitude are sent as decimal strings.
        updateLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
    }

    private void updateLocation(String latitude, String longitude) {

        // On success the label shows the region_text field from the server's JSON reply. Both
        // onFailure overloads, one for a text body and one for a JSON body, show the same retry
        // toast and clear the loading state, so the indicator is removed whichever way the request
        // fails.
        TULIP.getReporter().putUserLocation(latitude, longitude, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                logEvent("Setting", "setting_location_update");
                currentLocationText.setText(TulipUtils.getJsonString(json, "region_text"));
                TulipUtils.showToast(SearchSettingActivity.this, getString(R.string.location_updated));
                setLoading(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                TulipUtils.showToast(SearchSettingActivity.this, getString(R.string.network_error_retry));
                setLoading(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json) {
                TulipUtils.showToast(SearchSettingActivity.this, getString(R.string.network_error_retry));
                setLoading(false);
            }

        });
    }
}
