/*
 * Stand-in for Amplitude's com.amplitude.core.events.Identify (analytics-core; its servers can't
 * be reached): user properties to set.
 */
package com.amplitude.core.events;

import java.util.LinkedHashMap;
import java.util.Map;

public class Identify {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    public Identify set(String property, int value) {
        properties.put(property, value);
        return this;
    }

    public Identify set(String property, boolean value) {
        properties.put(property, value);
        return this;
    }

    /** The properties to set, in the order they were set. */
    public Map<String, Object> getProperties() {
        return properties;
    }
}
