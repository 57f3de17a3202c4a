/*
 * Wraps one static Amplitude client for analytics. init or initOnce builds it with the debug or
 * release key, and the sending methods first ask is_tracking, which needs a client and, outside
 * debug mode, the app-event preference. setupUser gathers profile values from AppPreferences into
 * an Identify, sends it through identify, then sets the numeric user id. The JSONObject form of
 * track copies its entries into a HashMap and hands off to the map form.
 */
package com.alsarel.tulip.Type;

import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.alsarel.tulip.Activity.TulipActivity;
import com.alsarel.tulip.TULIP;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.amplitude.android.Amplitude;
import com.amplitude.android.Configuration;
import com.amplitude.common.Logger;
import com.amplitude.core.events.Identify;
import com.amplitude.core.events.RevenueEvent;
import app.util.AppPreferences;

/**
 * Static facade over a single Amplitude client; every call except init, initOnce and setupUser is a
 * no-op until init has run and is_tracking allows it.
 */
public class TulipAmpli implements TulipType {
    /**
     * Shared by every method; null until init runs, and replaced by each later init call.
     */
    private static Amplitude amplitude = null;

    public static void groupIdentify(String groupType, String groupName, Identify properties) {
        if (is_tracking()) {
            amplitude.groupIdentify(groupType, groupName, properties);
        }
    }

    public static void identify(Identify properties) {
        if (is_tracking()) {
            amplitude.identify(properties);
            Log.d("test.amplitude", "User properties are set.");
        }
    }

    public static void init(Context context) {
        String apiKey = TULIP.isDebugMode() ? "YOUR_AMPLITUDE_DEBUG_API_KEY" : "YOUR_AMPLITUDE_API_KEY";

        Configuration config = new Configuration(apiKey, context);
        // A flush queue size of 1 makes the client upload as soon as one event is queued instead
        // of batching several.
        config.setFlushQueueSize(1);
        // Overwrites any earlier client, so a second init discards the first instance; initOnce
        // avoids that by checking for null first.
        amplitude = new Amplitude(config);
        Log.d("test.amplitude", "A new amplitude instance is initialized.");
    }

    public static void initOnce(Context context) {
        if (amplitude == null) {
            init(context);
        }
    }

    /**
     * In debug mode the preference is ignored and events go out whenever a client exists;
     * otherwise AppPreferences.isCheckAppEvent must also return true.
     */
    public static boolean is_tracking() {
        if (TULIP.isDebugMode()) {
            return amplitude != null;
        }
        return amplitude != null && AppPreferences.isCheckAppEvent();
    }

    public static void reset() {
        if (is_tracking()) {
            amplitude.reset();
            Log.d("test.amplitude", "User logged out.");
        }
    }

    public static void revenue(RevenueEvent revenueEvent) {
        if (is_tracking()) {
            amplitude.revenue(revenueEvent);
            Log.d("test.amplitude", "Revenue is tracked.");
        }
    }

    public static void setDeviceId() {
        if (is_tracking()) {
            // A new random UUID is made on every call, so each call gives the device a different
            // id.
            amplitude.setDeviceId(UUID.randomUUID().toString());
        }
    }

    public static void setGroup(String groupType, String groupName) {
        if (is_tracking()) {
            amplitude.setGroup(groupType, groupName);
        }
    }

    public static void setLogMode(Logger.LogMode logMode) {
        if (is_tracking()) {
            amplitude.getLogger().setLogMode(logMode);
        }
    }

    public static void setUserId(String userId) {
        if (is_tracking()) {
            amplitude.setUserId(userId);
        }
    }

    public static void setupUser(TulipActivity tulipActivity) {
        // The properties are built even when tracking is off; identify then drops them.
        Identify properties = new Identify();
        properties.set("userId", AppPreferences.getUserMe());
        properties.set("age", AppPreferences.getUserAge());
        properties.set("gender", AppPreferences.getUserGender());
        properties.set("verified", AppPreferences.getUserVerified());
        properties.set("is rejoined", AppPreferences.getRType());
        properties.set("essay status", AppPreferences.getEssayStatus());
        properties.set("info status", AppPreferences.getInfoStatus());
        properties.set("photo status", AppPreferences.getPhotoStatus());
        // Reads the system notification setting, using the activity as the context.
        properties.set("push enabled status", NotificationManagerCompat.from(tulipActivity).areNotificationsEnabled());
        identify(properties);
        int userMe = AppPreferences.getUserMe();
        // A zero user id is not passed to setUserId, though it was still sent as the userId
        // property above.
        if (userMe != 0) {
            setUserId(userMe);
        }
    }

    public static void track(String eventType) {
        if (is_tracking()) {
            amplitude.track(eventType);
            Log.d("test.amplitude", String.format("Event [%s] is tracked.", new Object[]{eventType}));
        }
    }

    public static void setGroup(String groupType, String[] groupNames) {
        if (is_tracking()) {
            // This overload puts the user in several groups of one type at once.
            amplitude.setGroup(groupType, groupNames);
        }
    }

    public static void setUserId(int i) {
        if (is_tracking()) {
            // Amplitude takes string user ids, so the int is converted, e.g. 42 becomes "42".
            amplitude.setUserId(String.valueOf(i));
            Log.d("test.amplitude", "User ID is set.");
        }
    }

    public static void track(String eventType, HashMap<String, Object> eventProperties) {
        if (is_tracking()) {
            amplitude.track(eventType, eventProperties);
            Log.d("test.amplitude", String.format("Event [%s] is tracked.", new Object[]{eventType}));
        }
    }

    public static void track(String eventType, JSONObject eventProperties) {
        if (is_tracking()) {
            // The raw HashMap is filled from the JSON keys and passed to the map form of track,
            // which checks is_tracking again.
            HashMap properties = new HashMap();
            Iterator keys = eventProperties.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    properties.put(key, eventProperties.get(key));
                } catch (JSONException ignored) {
                    // A JSONException on any key returns at once, so the event is not tracked at
                    // all, not even with the keys already copied.
                    return;
                }
            }
            track(eventType, properties);
        }
    }
}
