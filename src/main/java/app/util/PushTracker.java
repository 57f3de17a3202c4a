package app.util;

/**
 * Remembers whether a push popup is on screen, so a push that arrives while one is showing does
 * not stack a second popup on top of it. The popup closes on a timer thread, so access is
 * synchronized.
 */
public class PushTracker {
    /**
     * Static, so one flag for the whole process; it starts false.
     */
    private static boolean popupShowing = false;

    public static synchronized boolean isPopupShowing() {
        return popupShowing;
    }

    /** Called by the popup once it is on screen. */
    public static synchronized void onPopupShown() {
        popupShowing = true;
    }

    public static synchronized void onPopupDismissed() {
        // Also runs on the timer thread.
        popupShowing = false;
    }
}
