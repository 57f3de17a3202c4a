package app.landmark;

import com.google.android.gms.common.internal.Preconditions;
import com.google.mlkit.vision.face.FaceDetection;

/** A factory to create a {@link FaceDetector}. */
public class FaceDetectorFactory {

  public static FaceDetector create(final FaceDetectorOptions detectorOptions) {
    // Fails fast on null options before a detector is made.
    Preconditions.checkNotNull(detectorOptions, "You must provide a valid FaceDetectorOptions.");

    return FaceDetection.getClient(detectorOptions);
  }
}
