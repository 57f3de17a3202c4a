package app.landmark;

import com.google.android.gms.common.internal.Preconditions;
import com.google.mlkit.common.sdkinternal.MlKitContext;

/** A factory to create a {@link FaceDetector}. */
public class FaceDetectorFactory {

  public static FaceDetector create(final FaceDetectorOptions detectorOptions) {
    // Fails fast on null options before any lookup in the ML Kit context.
    Preconditions.checkNotNull(detectorOptions, "You must provide a valid FaceDetectorOptions.");

    return MlKitContext
        .getInstance()
        .get(com.google.mlkit.vision.face.internal.c_2.class)
        .a(detectorOptions);
  }
}
