/*
 * Counts down in fixed steps, telling a listener about each step and about the end, and passing
 * back the token so one listener can tell several timers apart. start cancels any earlier
 * schedule, then fires a task at once and again every period milliseconds. Each firing moves to
 * the UI thread, where the remaining time is checked, reported and reduced.
 */
package app.util;

import android.app.Activity;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {
    private final Context context;
    private final CountdownListener listener;
    private final int period;
    private final int token;
    private int remainingMillis;
    private Timer timer;
    public CountdownTimer(Context context, CountdownListener listener, int period, int token) {
        this.context = context;
        this.listener = listener;
        this.period = period;
        this.token = token;
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * With seconds 2 and period 1000, the runs see 2000 and 1000 and tick, then see 0 and finish:
     * two ticks, then a finish about two seconds in.
     */
    public void start(int seconds) {
        remainingMillis = seconds * 1000;
        stop();

        // A non-positive duration reports a finish at once and starts no timer.
        if (remainingMillis <= 0) {
            if (listener != null)
                listener.onFinish(token);
            return;
        }

        timer = new Timer();
        final Timer current = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Runs posted before a restart or a stop see a different or null timer and
                        // do nothing.
                        if (timer != current) {
                            return;
                        }

                        if (remainingMillis <= 0) {
                            // Cancels the whole Timer and clears it, so later queued runs skip.
                            stop();
                            if (listener != null)
                                listener.onFinish(token);
                            return;
                        }
                        else if (listener != null)
                            listener.onTick(token);
                        remainingMillis -= period;
                    }
                });
            }
        }, 0, period);
    }

    public interface CountdownListener {
        void onTick(int token);
        void onFinish(int token);
    }
}
