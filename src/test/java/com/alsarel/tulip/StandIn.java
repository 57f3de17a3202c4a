package com.alsarel.tulip;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import java.util.function.BooleanSupplier;

import app.util.ResultCallback;
import standin.server.Store;
import standin.server.TulipServer;

/** Starts the backend stand-in once and points the app at it (the tulip.server setting). */
public final class StandIn {

    public static TulipServer server;

    private StandIn() {
    }

    /** Call from @BeforeClass: the setting must be in place before the app loads Constants. */
    public static synchronized TulipServer start() throws Exception {
        // Started once per test run; later classes reuse it, and the lock keeps two callers from
        // starting two servers.
        if (server == null) {
            server = new TulipServer().start(0);
            // The property carries whatever port server.port() reports, so it must be set after
            // start and before the app first reads Constants.
            System.setProperty("tulip.server", "127.0.0.1:" + server.port());
        }
        return server;
    }

    /**
     * Runs the main looper until done holds: the HTTP client answers on its own threads and posts
     * the callbacks to the main thread.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 10-second wall-clock limit, so a condition that never holds fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more pass, so callbacks posted in the same run that made done true have also run
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer of the app's own phone-and-password log-in: a TulipUser, or a TulipErrorResponse. */
    public static TulipType logIn(String phone, String password) throws InterruptedException {
        // A one-element array, because the anonymous callback may only write through an
        // effectively final local.
        TulipType[] result = new TulipType[1];
        TULIP.getInstance().login(phone, password, new ResultCallback() {
            @Override
            public void onSuccess(TulipType answer) {
                result[0] = answer;
            }

            @Override
            public void onFail(TulipType error) {
                // Thrown on the main looper during waitFor's idle, so it surfaces in the calling
                // test.
                throw new AssertionError("log-in failed");
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Logs a user the server holds in through the app; the tests give their users "secret12". */
    public static void logIn(Store.User user) throws InterruptedException {
        // The cast throws ClassCastException when the answer is an error response rather than a
        // TulipUser.
        assertEquals(user.id, ((TulipUser) logIn(user.phoneNumber, "secret12")).id);
    }
}
