/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk (its login and event servers can't be
 * reached): the settings the app sets and the check of Facebook's activity request codes.
 */
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {

    /** Facebook's activity request codes start here and take the next 100. */
    private static final int CALLBACK_REQUEST_CODE_OFFSET = 0xface;

    private static boolean debugEnabled;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {}

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= CALLBACK_REQUEST_CODE_OFFSET && requestCode < CALLBACK_REQUEST_CODE_OFFSET + 100;
    }

    public static synchronized void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
