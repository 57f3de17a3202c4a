/*
 * Stand-in for ML Kit face detection's com.google.mlkit.vision.face.FaceDetection (the
 * face-detection library is not served). A detector computes from the image, simply: one face
 * over the largest skin-toned region (its box; the eyes where the dark spots of its eye band lie,
 * or at the usual proportions of the box when they don't show; nose base and mouth bottom at
 * those proportions; eyes-open probabilities from how dark the eye areas are; head angles: yaw
 * from where the eyes sit across the box, roll from the slope of the line between them, pitch 0
 * as it is not measured), and no face where there is no such region or it is narrower than the
 * minimum face size.
 * Detectors are made for the project's own copies of the face classes in app.landmark
 * (FaceDetectorOptions in, Face out).
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.SkinRegions;

import app.landmark.FaceLandmark;

import java.util.ArrayList;
import java.util.List;

public class FaceDetection {

    private FaceDetection() {}

    /**
     * Unlike ML Kit, there is no getClient() without options that uses the defaults.
     */
    public static app.landmark.FaceDetector getClient(final app.landmark.FaceDetectorOptions options) {
        if (options == null) {
            throw new NullPointerException("You must provide a valid FaceDetectorOptions.");
        }
        final Finder finder = new Finder(options.getPerformanceMode(), options.getLandmarkMode(),
                options.getClassificationMode(), options.getMinFaceSize(), options.isTrackingEnabled());
        return new app.landmark.FaceDetector() {
            @Override
            public Task<List<app.landmark.Face>> process(InputImage image) {
                if (finder.closed) {
                    return Tasks.forException(new MlKitException("This detector is already closed!", 14));
                }
                try {
                    // At most one face is reported here; ML Kit reports every face it finds.
                    List<app.landmark.Face> faces = new ArrayList<>();
                    Finder.Found found = finder.find(SkinRegions.uprightBitmap(image));
                    if (found != null) {
                        faces.add(new app.landmark.Face(found.box, found.trackingId, 0f, found.yaw, found.roll,
                                found.leftEyeOpen, found.rightEyeOpen, found.landmarks));
                    }
                    return Tasks.forResult(faces);
                } catch (RuntimeException e) {
                    return Tasks.forException(new MlKitException("Failed to run face detector: " + e, 13));
                }
            }

            @Override
            public void close() {
                finder.closed = true;
            }
        };
    }

    /** The detection, with one detector's tracking state. */
    private static final class Finder {
        /** landmark and classification mode ALL, and the accurate performance mode */
        private static final int ALL = 2;

        static final class Found {
            Rect box;
            Integer trackingId;
            Float leftEyeOpen;
            Float rightEyeOpen;
            float yaw;
            float roll;
            final SparseArray<PointF> landmarks = new SparseArray<>();
        }

        private final int performanceMode;
        private final int landmarkMode;
        private final int classificationMode;
        private final float minFaceSize;
        private final boolean tracking;
        volatile boolean closed;
        /** For tracking: the last face's box and id. */
        private Rect lastBox;
        private int lastTrackingId;

        Finder(int performanceMode, int landmarkMode, int classificationMode, float minFaceSize, boolean tracking) {
            this.performanceMode = performanceMode;
            this.landmarkMode = landmarkMode;
            this.classificationMode = classificationMode;
            this.minFaceSize = minFaceSize;
            this.tracking = tracking;
        }

        /** The face in the bitmap, or null. */
        synchronized Found find(Bitmap bitmap) {
            // the accurate mode looks at a finer grid
            List<SkinRegions.Region> regions = SkinRegions.find(bitmap, performanceMode == ALL ? 192 : 96);
            if (regions.isEmpty() || regions.get(0).box.width() < minFaceSize * bitmap.getWidth()) {
                return null;
            }
            Found found = new Found();
            found.box = regions.get(0).box;
            PointF[] eyes = SkinRegions.eyes(bitmap, found.box);
            PointF leftEye = eyes == null ? SkinRegions.leftEye(found.box) : eyes[0];
            PointF rightEye = eyes == null ? SkinRegions.rightEye(found.box) : eyes[1];
            // A turned head shows its eyes off the middle of its box by the sine of the turn
            // (toward the image's right side positive); roll is counter-clockwise positive.
            float turn = (leftEye.x + rightEye.x - 2 * found.box.exactCenterX()) / found.box.width();
            found.yaw = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, turn))));
            found.roll = (float) Math.toDegrees(Math.atan2(rightEye.y - leftEye.y, leftEye.x - rightEye.x));
            // Only four landmarks are set. ML Kit's ALL mode also gives the cheeks, ears and mouth
            // corners.
            if (landmarkMode == ALL) {
                found.landmarks.put(FaceLandmark.LEFT_EYE, leftEye);
                found.landmarks.put(FaceLandmark.RIGHT_EYE, rightEye);
                found.landmarks.put(FaceLandmark.NOSE_BASE, SkinRegions.noseBase(found.box));
                found.landmarks.put(FaceLandmark.MOUTH_BOTTOM, SkinRegions.mouthBottom(found.box));
            }
            if (classificationMode == ALL) {
                found.leftEyeOpen = SkinRegions.eyeOpenness(bitmap, found.box, leftEye);
                found.rightEyeOpen = SkinRegions.eyeOpenness(bitmap, found.box, rightEye);
            }
            if (tracking) {
                // the same face while its centre stays inside the last face's box
                if (lastBox == null || !lastBox.contains(found.box.centerX(), found.box.centerY())) {
                    lastTrackingId++;
                }
                lastBox = found.box;
                found.trackingId = lastTrackingId;
            }
            return found;
        }
    }
}
