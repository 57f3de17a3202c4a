package app.util;

/**
 * Remembers whether a push popup is on screen, so a push that arrives while one is showing does
 * not stack a second popup on top of it. The popup closes on a timer thread, so access is
 * synchronized.
 */
public class PushTracker {
    private static boolean popupShowing = false;

    /**
     * Marks a popup as showing; returns false, and marks nothing, when one is already up.
     */
    public static synchronized boolean onPopupRequested() {
        if (popupShowing) {
            return false;
        }
        popupShowing = true;
        return true;
    }

    public static synchronized void onPopupDismissed() {
        popupShowing = false;
    }
}
