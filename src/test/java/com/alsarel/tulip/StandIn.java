package com.alsarel.tulip;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.server.TulipServer;

/** Starts the backend stand-in once and points the app at it (the tulip.server setting). */
public final class StandIn {

    public static TulipServer server;

    private StandIn() {
    }

    /** Call from @BeforeClass: the setting must be in place before the app loads Constants. */
    public static synchronized TulipServer start() throws Exception {
        if (server == null) {
            server = new TulipServer().start(0);
            System.setProperty("tulip.server", "127.0.0.1:" + server.port());
        }
        return server;
    }

    /**
     * Runs the main looper until done holds: the HTTP client answers on its own threads and posts
     * the callbacks to the main thread.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
