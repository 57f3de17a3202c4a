/*
 * Each logging method checks its own level flag and only then forwards the message to
 * android.util.Log under the stored tag. The flags start false, so nothing reaches Log until a
 * flag is true.
 */
package app.log;

import android.util.Log;

/**
 * Wraps android.util.Log with a switch per level; every level starts disabled.
 */
public class Logger {

    private String tag;
    private boolean debugEnabled;
    private boolean errorEnabled;
    private boolean infoEnabled;
    private boolean verboseEnabled;
    private boolean warnEnabled;

    /**
     * The tag is turned into a string once here; a null tag throws at construction.
     */
    public Logger(Object tag) {
        this.tag = tag.toString();
        debugEnabled = false;
        errorEnabled = false;
        verboseEnabled = false;
        warnEnabled = false;
        infoEnabled = false;

    }


    /**
     * toString is called only when the level is enabled, so a disabled call does no string
     * building, and a null message throws only when enabled.
     */
    public void debug(Object message) {
        if (isDebugEnabled()) {
            Log.d(tag, message.toString());
        }
    }

    public void debug(Object message, Throwable throwable) {
        if (isDebugEnabled()) {
            Log.d(tag, message.toString(), throwable);
        }
    }

    public void error(Object message) {
        if (isErrorEnabled()) {
            Log.e(tag, message.toString());
        }
    }

    public void error(Object message, Throwable t) {
        if (isErrorEnabled()) {
            Log.e(tag, message.toString(), t);
        }
    }

    public void info(Object message) {
        if (isInfoEnabled()) {
            Log.i(tag, message.toString());
        }
    }

    /**
     * Callers can check this first to avoid building an expensive message that would be dropped.
     */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    public boolean isInfoEnabled() {
        return infoEnabled;
    }

    public boolean isWarnEnabled() {
        return warnEnabled;
    }

    public void warn(Object message) {
        if (isWarnEnabled()) {
            Log.w(tag, message.toString());
        }
    }
}
