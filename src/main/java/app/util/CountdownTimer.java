package app.util;

import android.app.Activity;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts down on a background Timer and delivers ticks and the finish on the UI thread; context
 * must be an Activity.
 */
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

    public void start(int seconds) {
        remainingMillis = seconds * 1000;

        // A non-positive duration reports a finish at once, yet the timer is still started below
        // and fires another finish on its first run.
        if (remainingMillis <= 0) {
            if (listener != null)
                listener.onFinish(token);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Skips runs queued on the UI thread after stop() has cleared the timer.
                        if (timer == null) {
                            return;
                        }

                        if (remainingMillis <= 0) {
                            // Cancels only this task; the Timer object stays referenced until
                            // stop() or the next start().
                            cancel();
                            if (listener != null)
                                listener.onFinish(token);
                        }
                        else if (listener != null)
                            listener.onTick(token);
                    }
                });
                // Runs on the timer thread, possibly before the queued UI runnable reads the
                // value.
                remainingMillis -= period;
            }
        }, 0, period);
    }

    public interface CountdownListener {
        void onTick(int token);
        void onFinish(int token);
    }
}
