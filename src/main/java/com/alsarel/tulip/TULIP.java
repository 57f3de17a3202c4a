/*
 * Application class that sets up process-wide state at start and watches the app's lifecycle.
 * attachBaseContext installs MultiDex. onCreate then installs a crash handler, records whether the
 * build is debuggable, starts Facebook app events and loads the default SharedPreferences into
 * AppPreferences. It also creates the single TulipApi that getReporter, getInstance and getApi all
 * return. onStateChanged stamps uptime for create, start and resume, resumes or pauses the chat
 * web interface, and tracks open and close events. CrashReporter logs a crash, posts a device and
 * version report through the same TulipApi, then passes the crash to the handler that was in place
 * before.
 */
package com.alsarel.tulip;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import app.badge.ChatRoomWebInterface;

import com.alsarel.tulip.Type.TulipAmpli;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import app.util.AppPreferences;
import app.util.TulipApi;

public class TULIP extends Application implements LifecycleEventObserver {

    private static Context appContext;
    /**
     * Null until onCreate runs initReporter; all three static getters return this same object.
     */
    private static TulipApi reporter;
    /**
     * Hold SystemClock.uptimeMillis readings from the last process create, start and resume, so
     * they exclude deep sleep and can only be compared with other uptime readings.
     */
    public static long createdTime;
    public static long startedTime;
    public static long resumedTime;
    private static boolean debugMode;
    private static boolean releaseMode;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public static TulipApi getReporter() {
        return reporter;
    }

    public static TulipApi getInstance() {
        return reporter;
    }

    public static TulipApi getApi() {
        return reporter;
    }

    /**
     * Prints the throwable and then each cause in the chain into one string, stopping when
     * getCause returns null.
     */
    private String getStackTraceText(Throwable e) {
        String stackTraceText;
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        while (e != null) {
            e.printStackTrace(printWriter);
            e = e.getCause();
        }
        stackTraceText = result.toString();
        printWriter.close();
        return stackTraceText;
    }

    public static Context getAppContext() {
        return appContext;
    }


    private static void initReporter() {
        reporter = new TulipApi();
    }

    private void initPreferences() {
        AppPreferences.setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isReleaseMode() {
        return releaseMode;
    }



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes in secondary dex files can load once
        // onCreate runs.
        MultiDex.install(this);
    }


    @Override  // ライフサイクルイベント
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // ProcessLifecycleOwner reports the app as a whole moving to the foreground or background,
        // not a single screen.
        if (source == ProcessLifecycleOwner.get()) {
            if (event == Lifecycle.Event.ON_CREATE) {
                createdTime = SystemClock.uptimeMillis();
            } else if (event == Lifecycle.Event.ON_START) {
                startedTime = SystemClock.uptimeMillis();
            } else if (event == Lifecycle.Event.ON_RESUME) {
                resumedTime = SystemClock.uptimeMillis();
            }

            Log.d("test.lifecycle", "App " + event.name().replace("ON_", ""));

            // On start, the chat web interface, if one exists, is told the native app resumed, and
            // an open event is tracked. On stop it is paused and a close event is tracked. Other
            // process events are only logged.
            if (event == Lifecycle.Event.ON_START) {
                ChatRoomWebInterface webInterface = ChatRoomWebInterface.getInstance();
                if (webInterface != null) {
                    webInterface.resumeNativeApp();
                }
                TulipAmpli.track("app opened");
            } else if (event == Lifecycle.Event.ON_STOP) {
                ChatRoomWebInterface webInterface = ChatRoomWebInterface.getInstance();
                if (webInterface != null) {
                    webInterface.pauseNativeApp();
                }
                TulipAmpli.track("app closed");
            }
        } else {
            // Any other owner is logged with a shortened name, its identity hash in hex and the
            // event, indented by kind. For example, a ChatRoomActivity reaching RESUME logs two
            // tabs, then ChatRoom.A, its hash and RESUME. replace acts on every occurrence, so a
            // name that contains the word twice is shortened twice.
            String baseClassName = source.getClass().getSimpleName();
            String objectID = Integer.toHexString(System.identityHashCode(source));
            String eventName = event.name().replace("ON_", "");
            String paddingString = "";

            if (baseClassName.endsWith("Activity")) {
                baseClassName = baseClassName.replace("Activity", ".A");
                paddingString = "\t\t";
            } else if (baseClassName.endsWith("Fragment")) {
                baseClassName = baseClassName.replace("Fragment", ".Fr");
                paddingString = "\t\t\t\t";
            }

            Log.d("test.lifecycle", paddingString + baseClassName + " " + objectID + " " + eventName);
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // The previous handler is kept so CrashReporter can pass the crash on after reporting it.
        // The replacement goes in first so that failures later in onCreate are caught too.
        this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        TULIP.appContext = getApplicationContext();
        // debugMode follows the debuggable flag of the build; it is set here before anything
        // loads Constants, whose hosts are chosen from it. releaseMode stays false.
        TULIP.debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (TULIP.debugMode) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }

        AppEventsLogger.activateApp(this);

        // プリファレンス
        initPreferences();

        // Reporter
        initReporter();

        // Registered last, after preferences and the reporter exist, so the lifecycle handling
        // runs with setup already done.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }


    class CrashReporter implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // The log carries the full cause chain, while the report below carries only the top
            // throwable's frames, one per line.
            Log.e("Error", getStackTraceText(throwable));
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String stackTrace = "";
                for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
                    stackTrace += stackTraceElement.toString() + "\n";
                }
                // Map
                Map<String, String> map = new HashMap<>();
                map.put("message", throwable.getMessage());
                map.put("versionName", pInfo.versionName);
                // versionCode is the int field from PackageInfo, converted to text so every map
                // value is a string.
                map.put("versionCode", String.valueOf(pInfo.versionCode));
                map.put("androidVersion", String.valueOf(Build.VERSION.SDK_INT));
                map.put("brand", Build.BRAND);
                map.put("model", Build.MODEL);
                map.put("stackTrace", stackTrace);

                // Uses the static reporter, which is null if a crash happens before initReporter
                // ran in onCreate; the report is skipped in that case.
                if (reporter != null) {
                    reporter.postCrashReport(map);
                }

            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // Passing the crash to the earlier handler keeps its usual handling after the report.
            // A failed package lookup skips only the report, not this step.
            defaultExceptionHandler.uncaughtException(thread, throwable);
        }
    }
}
