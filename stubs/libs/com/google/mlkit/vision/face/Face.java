/*
 * Stand-in for ML Kit face detection's com.google.mlkit.vision.face.Face (not served): a face the
 * FaceDetection stand-in found.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

public class Face {

    private final Rect boundingBox;
    private final Integer trackingId;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final SparseArray<FaceLandmark> landmarks = new SparseArray<>();

    Face(Rect boundingBox, Integer trackingId, Float leftEyeOpenProbability, Float rightEyeOpenProbability,
         SparseArray<PointF> landmarkPositions) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        for (int i = 0; i < landmarkPositions.size(); i++) {
            int type = landmarkPositions.keyAt(i);
            landmarks.put(type, new FaceLandmark(type, landmarkPositions.valueAt(i)));
        }
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Null unless the detector was built with tracking enabled. */
    public Integer getTrackingId() {
        return trackingId;
    }

    /** Pitch in degrees; the stand-in sees every face from the front. */
    public float getHeadEulerAngleX() {
        return 0f;
    }

    /** Yaw in degrees; the stand-in sees every face from the front. */
    public float getHeadEulerAngleY() {
        return 0f;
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
