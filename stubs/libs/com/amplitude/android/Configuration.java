/*
 * Stand-in for Amplitude's com.amplitude.android.Configuration (analytics-android; its servers
 * can't be reached): the settings an Amplitude client is made with.
 */
package com.amplitude.android;

import android.content.Context;

public class Configuration {

    private final String apiKey;
    private final Context context;
    private int flushQueueSize = 30;

    public Configuration(String apiKey, Context context) {
        this.apiKey = apiKey;
        this.context = context;
    }

    /** How many events are queued before they are sent. */
    public int getFlushQueueSize() {
        return flushQueueSize;
    }

    public void setFlushQueueSize(int flushQueueSize) {
        this.flushQueueSize = flushQueueSize;
    }
}
