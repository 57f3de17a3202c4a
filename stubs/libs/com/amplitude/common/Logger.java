/*
 * Stand-in for Amplitude's com.amplitude.common.Logger (the Amplitude SDK's servers can't be
 * reached, so the SDK is a stand-in): the SDK's own log and its level.
 */
package com.amplitude.common;

public interface Logger {

    enum LogMode {
        DEBUG, INFO, WARN, ERROR, OFF
    }

    LogMode getLogMode();

    void setLogMode(LogMode logMode);

    void debug(String message);
}
