/*
 * Shows two notification switches, new message and free search, and sends each change to the
 * server. loadContent runs from onResume, so the settings are fetched again every time the screen
 * comes into view. initViews reads settings, so it can only run after a fetch succeeds. Each
 * toggle sends a one-entry map and logs an on/off event only after the server accepts it.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.NotificationSetting;
import com.alsarel.tulip.Type.TulipType;

import java.util.HashMap;
import java.util.Map;

import app.util.ResultCallback;
import app.util.TulipUtils;

public class SMSSettingActivity extends TulipActivity {
    /**
     * Null until the first fetch succeeds; initViews reads its fields directly.
     */
    NotificationSetting settings;

    @Override
    protected void initViews() {
        super.initViews();

        setToolbar("", true);

        SwitchCompat chatSwitch = findViewById(R.id.sms_chat_button);
        // The stored value is applied before the listener is attached, so on the first build
        // setting it here sends no update.
        chatSwitch.setChecked(settings.smsNewMessage);
        chatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                String logString = (b) ? "setting_noti_message_on" : "setting_noti_message_off";

                Map<String, String> info = new HashMap<>();
                // The new state goes out as the string "true" or "false" under the single key
                // smsNewMessage.
                info.put("smsNewMessage", String.valueOf(b));

                tulip.getReporter().putNotificationSetting(info, new ResultCallback() {
                    @Override
                    public void onSuccess(TulipType result) {
                        logEvent("Setting", logString);
                    }

                    @Override
                    public void onFail(TulipType result) {
                        TulipUtils.showToast(SMSSettingActivity.this, getString(R.string.network_error_retry));
                        setLoading(false);
                    }
                });
            }
        });

        SwitchCompat freeSearchSwitch = findViewById(R.id.sms_free_search_button);
        freeSearchSwitch.setChecked(settings.freeSearch);
        freeSearchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                String logString = (b) ? "setting_noti_free_search_on" : "setting_noti_free_search_off";

                Map<String, String> info = new HashMap<>();
                // The same one-key pattern as the chat switch, under freeSearch.
                info.put("freeSearch", String.valueOf(b));

                tulip.getReporter().putNotificationSetting(info, new ResultCallback() {
                    @Override
                    public void onSuccess(TulipType result) {
                        logEvent("Setting", logString);
                    }

                    @Override
                    public void onFail(TulipType result) {
                        TulipUtils.showToast(SMSSettingActivity.this, getString(R.string.network_error_retry));
                        setLoading(false);
                    }
                });
            }
        });

        setLoading(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smssetting);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume rebuilds the switches from the server's current values.
        loadContent();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getReporter().getNotificationSetting(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                settings = (NotificationSetting)result;
                initViews();
            }

            @Override
            public void onFail(TulipType result) {
                TulipUtils.showToast(SMSSettingActivity.this, getString(R.string.network_error_retry));
                // Without settings the switches cannot be built, so a failed fetch closes the
                // screen.
                finish();
            }
        });
    }
}
