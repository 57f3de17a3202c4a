/*
 * Stand-in for ML Kit pose detection's com.google.mlkit.vision.pose.Pose (not served): the body
 * points the PoseDetection stand-in found; none when no person was found.
 */
package com.google.mlkit.vision.pose;

import android.util.SparseArray;

import java.util.List;

public class Pose {

    private final SparseArray<PoseLandmark> landmarks = new SparseArray<>();

    Pose(List<PoseLandmark> found) {
        for (PoseLandmark landmark : found) {
            landmarks.put(landmark.getLandmarkType(), landmark);
        }
    }

    /** The point of the given PoseLandmark type, or null when no person was found. */
    public PoseLandmark getPoseLandmark(int landmarkType) {
        return landmarks.get(landmarkType);
    }
}
