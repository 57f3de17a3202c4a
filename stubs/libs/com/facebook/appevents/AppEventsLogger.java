/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (its event servers
 * can't be reached). Events are kept in memory and written to the log (tag AppEventsStandIn);
 * nothing leaves the machine.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    private static final String TAG = "AppEventsStandIn";
    private static final List<String> events = new ArrayList<>();

    private AppEventsLogger() {}

    /** Starts the app-launch event; the app's start is logged like any event. */
    public static void activateApp(Application application) {
        record("fb_mobile_activate_app " + application.getPackageName());
    }

    /**
     * The context is ignored here; every logger writes to the one static list.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        record(eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName + (parameters == null ? "" : " " + parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        record("fb_mobile_purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }

    private static void record(String event) {
        synchronized (events) {
            events.add(event);
        }
        Log.d(TAG, event);
    }
}
