/*
 * Stand-in for ML Kit pose detection's com.google.mlkit.vision.pose.PoseLandmark (not served):
 * one body point found by the PoseDetection stand-in.
 */
package com.google.mlkit.vision.pose;

import android.graphics.PointF;

public class PoseLandmark {

    public static final int LEFT_SHOULDER = 11;
    public static final int RIGHT_SHOULDER = 12;
    public static final int LEFT_PINKY = 17;
    public static final int RIGHT_PINKY = 18;
    public static final int LEFT_INDEX = 19;
    public static final int RIGHT_INDEX = 20;
    public static final int LEFT_THUMB = 21;
    public static final int RIGHT_THUMB = 22;

    private final int landmarkType;
    private final PointF position;
    private final float inFrameLikelihood;

    PoseLandmark(int landmarkType, PointF position, float inFrameLikelihood) {
        this.landmarkType = landmarkType;
        this.position = position;
        this.inFrameLikelihood = inFrameLikelihood;
    }

    public int getLandmarkType() {
        return landmarkType;
    }

    /** The point in the upright image; it may lie outside the image. */
    public PointF getPosition() {
        return position;
    }

    /** 0 to 1: how likely the point is inside the image. */
    public float getInFrameLikelihood() {
        return inFrameLikelihood;
    }
}
