/*
 * Stand-in for the Facebook SDK's com.facebook.LoggingBehavior: kinds of the SDK's own log lines.
 */
package com.facebook;

public enum LoggingBehavior {
    /**
     * Facebook's enum has more kinds; this stub defines only APP_EVENTS.
     */
    APP_EVENTS
}
