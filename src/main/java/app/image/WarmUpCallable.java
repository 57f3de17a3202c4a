package app.image;

import com.google.mlkit.vision.common.internal.MobileVisionBase;

import java.util.concurrent.Callable;

/**
 * A single shared Callable whose call reads a static field of MobileVisionBase and always returns
 * null.
 */
public final class WarmUpCallable implements Callable {

    public static final WarmUpCallable instance = new WarmUpCallable();

    @Override
    public final Object call() {
        int value = MobileVisionBase.k;
        return null;
    }

    private WarmUpCallable() {}
}
