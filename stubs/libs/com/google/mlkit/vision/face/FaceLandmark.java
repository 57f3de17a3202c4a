/*
 * Stand-in for ML Kit face detection's com.google.mlkit.vision.face.FaceLandmark (not served): a
 * point of a face found by the FaceDetection stand-in.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {

    public static final int MOUTH_BOTTOM = 0;
    public static final int LEFT_EYE = 4;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_EYE = 10;

    private final int type;
    private final PointF position;

    FaceLandmark(int type, PointF position) {
        this.type = type;
        this.position = position;
    }

    public int getLandmarkType() {
        return type;
    }

    /** The point in the upright image. */
    public PointF getPosition() {
        return position;
    }
}
