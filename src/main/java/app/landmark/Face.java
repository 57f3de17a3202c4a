package app.landmark;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

/**
 * A face found in an image: its box, head angles, eye-open probabilities and landmarks.
 */
public class Face {

  /**
   * The box is stored as given, not copied: changing the Rect passed in or returned changes this
   * face.
   */
  private final Rect boundingBox;
  /**
   * Boxed types so null can stand for a value that was not computed. The angles are always set.
   */
  private final Integer trackingId;
  private final float headEulerAngleX;
  private final float headEulerAngleY;
  private final float headEulerAngleZ;
  private final Float leftEyeOpenProbability;
  private final Float rightEyeOpenProbability;
  /**
   * Filled once in the constructor and never exposed, so which landmarks a face has is fixed after
   * construction.
   */
  private final SparseArray<FaceLandmark> landmarks = new SparseArray<>();

  /**
   * landmarkPositions maps a FaceLandmark type to its position; a null tracking id or
   * probability means the detector was not asked for it.
   */
  public Face(Rect boundingBox, Integer trackingId, float headEulerAngleX, float headEulerAngleY,
      float headEulerAngleZ, Float leftEyeOpenProbability, Float rightEyeOpenProbability,
      SparseArray<PointF> landmarkPositions) {
    this.boundingBox = boundingBox;
    this.trackingId = trackingId;
    this.headEulerAngleX = headEulerAngleX;
    this.headEulerAngleY = headEulerAngleY;
    this.headEulerAngleZ = headEulerAngleZ;
    this.leftEyeOpenProbability = leftEyeOpenProbability;
    this.rightEyeOpenProbability = rightEyeOpenProbability;
    // Each position is wrapped in a FaceLandmark keyed by its type, so getLandmark looks it up
    // directly. landmarkPositions must not be null; an empty array gives a face with no landmarks.
    for (int i = 0; i < landmarkPositions.size(); i++) {
      int type = landmarkPositions.keyAt(i);
      landmarks.put(type, new FaceLandmark(type, landmarkPositions.valueAt(i)));
    }
  }

  /** The face's box in the coordinates of the upright image. */
  public Rect getBoundingBox() {
    return boundingBox;
  }

  /** The left edge of the face's box. */
  public int getBoundsLeft() {
    return boundingBox.left;
  }

  /** The top edge of the face's box. */
  public int getBoundsTop() {
    return boundingBox.top;
  }

  /** Null unless the detector was built with tracking enabled. */
  public Integer getTrackingId() {
    return trackingId;
  }

  /** Rotation up and down (pitch), in degrees. */
  public float getHeadEulerAngleX() {
    return headEulerAngleX;
  }

  /** Rotation left and right (yaw), in degrees. */
  public float getHeadEulerAngleY() {
    return headEulerAngleY;
  }

  /** Tilt in the image plane (roll), in degrees. */
  public float getHeadEulerAngleZ() {
    return headEulerAngleZ;
  }

  /** 0 to 1; null unless the detector was built with classification mode ALL. */
  public Float getLeftEyeOpenProbability() {
    return leftEyeOpenProbability;
  }

  /** 0 to 1; null unless the detector was built with classification mode ALL. */
  public Float getRightEyeOpenProbability() {
    return rightEyeOpenProbability;
  }

  /** The landmark of the given FaceLandmark type, or null if it was not found. */
  public FaceLandmark getLandmark(int landmarkType) {
    return landmarks.get(landmarkType);
  }
}
