package app.landmark;

import android.graphics.PointF;

import com.google.android.gms.internal.mlkit_vision_face.zzv;
import com.google.android.gms.internal.mlkit_vision_face.zzw;

/**
 * Represents a landmark on a face, a point that facial features can be derived from.
 */
public class FaceLandmark {

  private final int type;
  private final PointF position;

  /**
   * Returns the 2D position of the landmark.
   */
  public PointF getPosition() {
    // Returns the stored PointF itself, not a copy. A caller that mutates it changes this
    // landmark's position and its toString output.
    return position;
  }

  @Override
  public String toString() {
    zzv helper = zzw.zza("FaceLandmark");
    helper.zzb("type", type);
    helper.zzc("position", position);
    return helper.toString();
  }

  /**
   * Creates a FaceLandmark object with the given type and position.
   */
  FaceLandmark(int type, PointF position) {
    this.type = type;
    this.position = position;
  }
}
