/*
 * Stand-in for Amplitude's com.amplitude.android.Amplitude (analytics-android; its servers can't
 * be reached). It keeps the identity (user id, device id, groups, user properties) and the
 * tracked events in memory and writes each to the log (tag Amplitude) at the logger's level;
 * nothing leaves the machine.
 */
package com.amplitude.android;

import android.util.Log;

import com.amplitude.common.Logger;
import com.amplitude.core.events.Identify;
import com.amplitude.core.events.RevenueEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Amplitude {

    private final Configuration configuration;
    private final List<String> events = new ArrayList<>();
    private final Map<String, Object> userProperties = new LinkedHashMap<>();
    private final Map<String, Object> groups = new LinkedHashMap<>();
    private String userId;
    private String deviceId;

    private final Logger logger = new Logger() {
        private LogMode logMode = LogMode.WARN;

        @Override
        public synchronized LogMode getLogMode() {
            return logMode;
        }

        @Override
        public synchronized void setLogMode(LogMode logMode) {
            this.logMode = logMode;
        }

        @Override
        public void debug(String message) {
            if (getLogMode() == LogMode.DEBUG) {
                Log.d("Amplitude", message);
            }
        }
    };

    public Amplitude(Configuration configuration) {
        this.configuration = configuration;
    }

    public Logger getLogger() {
        return logger;
    }

    public Amplitude track(String eventType) {
        return track(eventType, null);
    }

    /**
     * Events only pile up in the list and are never flushed or uploaded, so the flush queue size
     * shows up just in the log line; the Amplitude SDK sends its queue once it reaches that size.
     */
    public synchronized Amplitude track(String eventType, Map<String, ?> eventProperties) {
        record(eventType + (eventProperties == null ? "" : " " + eventProperties));
        return this;
    }

    public synchronized Amplitude identify(Identify identify) {
        userProperties.putAll(identify.getProperties());
        record("$identify " + identify.getProperties());
        return this;
    }

    public synchronized Amplitude groupIdentify(String groupType, String groupName, Identify identify) {
        record("$groupidentify " + groupType + "=" + groupName + " " + identify.getProperties());
        return this;
    }

    public synchronized Amplitude revenue(RevenueEvent event) {
        record("revenue_amount " + event.getProductId() + " price " + event.getPrice()
                + " quantity " + event.getQuantity());
        return this;
    }

    public synchronized Amplitude setUserId(String userId) {
        this.userId = userId;
        logger.debug("user id " + userId);
        return this;
    }

    public synchronized Amplitude setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        logger.debug("device id " + deviceId);
        return this;
    }

    public synchronized Amplitude setGroup(String groupType, String groupName) {
        groups.put(groupType, groupName);
        record("$identify group " + groupType + "=" + groupName);
        return this;
    }

    public synchronized Amplitude setGroup(String groupType, String[] groupNames) {
        groups.put(groupType, Arrays.asList(groupNames));
        record("$identify group " + groupType + "=" + Arrays.toString(groupNames));
        return this;
    }

    /** Forgets the user: a new anonymous user with no id and no properties. */
    public synchronized Amplitude reset() {
        userId = null;
        // The device id is left null here, whereas the Amplitude SDK's reset gives the user a new
        // random device id.
        deviceId = null;
        userProperties.clear();
        groups.clear();
        logger.debug("reset");
        return this;
    }

    private void record(String event) {
        events.add(event);
        logger.debug("event " + event + " (user " + userId + ", device " + deviceId + ", queue size "
                + configuration.getFlushQueueSize() + ")");
    }
}
