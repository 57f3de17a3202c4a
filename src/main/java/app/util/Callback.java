/*
 * Declares a single no-argument notification for work that has finished.
 */
package app.util;

public interface Callback {
    void onComplete();
}
