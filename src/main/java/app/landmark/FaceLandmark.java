package app.landmark;

import android.graphics.PointF;

import com.google.android.gms.common.internal.Objects;

/**
 * Represents a landmark on a face, a point that facial features can be derived from.
 */
public class FaceLandmark {

  /** Landmark types, as Face.getLandmark takes them. */
  public static final int MOUTH_BOTTOM = 0;
  public static final int LEFT_EYE = 4;
  public static final int NOSE_BASE = 6;
  public static final int RIGHT_EYE = 10;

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
    Objects.ToStringHelper helper = Objects.toStringHelper(this);
    helper.add("type", type);
    helper.add("position", position);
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
