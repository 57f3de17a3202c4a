/*
 * Stand-in for ML Kit pose detection's com.google.mlkit.vision.pose.PoseDetection (not served).
 * It computes from the image, simply: the largest skin-toned region is the face; the shoulders
 * lie half a face below it and a face width to each side; a further skin-toned region to one
 * side of the face is that side's hand (fingertips at its top), otherwise the hand hangs below
 * the shoulder. A point outside the image has a low in-frame likelihood. No face, no pose.
 */
package com.google.mlkit.vision.pose;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.SkinRegions;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;

import java.util.ArrayList;
import java.util.List;

public class PoseDetection {

    private PoseDetection() {}

    public static PoseDetector getClient(PoseDetectorOptions options) {
        return new SkinPoseDetector(options);
    }

    private static final class SkinPoseDetector implements PoseDetector {
        private final PoseDetectorOptions options;
        private boolean closed;

        SkinPoseDetector(PoseDetectorOptions options) {
            this.options = options;
        }

        @Override
        public Task<Pose> process(InputImage image) {
            if (closed) {
                return Tasks.forException(new MlKitException("This detector is already closed!", 14));
            }
            try {
                // The pose is found on the calling thread and the task is already complete; ML Kit
                // runs detection on a worker thread.
                return Tasks.forResult(detect(SkinRegions.uprightBitmap(image)));
            } catch (RuntimeException e) {
                return Tasks.forException(new MlKitException("Failed to run pose detector: " + e, 13));
            }
        }

        private Pose detect(Bitmap bitmap) {
            int grid = options.getDetectorMode() == PoseDetectorOptions.SINGLE_IMAGE_MODE ? 192 : 96;
            List<SkinRegions.Region> regions = SkinRegions.find(bitmap, grid);
            List<PoseLandmark> found = new ArrayList<>();
            if (regions.isEmpty()) {
                return new Pose(found);
            }
            SkinRegions.Region face = regions.get(0);
            Rect box = face.box;
            float shoulderY = box.bottom + 0.5f * box.height();
            PointF leftShoulder = new PointF(box.centerX() + 1.1f * box.width(), shoulderY);
            PointF rightShoulder = new PointF(box.centerX() - 1.1f * box.width(), shoulderY);

            // the subject's left hand is on the right of the image
            Rect leftHand = null;
            Rect rightHand = null;
            for (int i = 1; i < regions.size(); i++) {
                SkinRegions.Region region = regions.get(i);
                if (region.areaFraction < 0.08f * face.areaFraction) {
                    continue;
                }
                if (region.box.centerX() > box.centerX()) {
                    if (leftHand == null) leftHand = region.box;
                } else if (rightHand == null) {
                    rightHand = region.box;
                }
            }

            // Only shoulder and hand points are set, so other types give null, unlike ML Kit,
            // which gives all 33 once a person is found.
            add(found, bitmap, PoseLandmark.LEFT_SHOULDER, leftShoulder);
            add(found, bitmap, PoseLandmark.RIGHT_SHOULDER, rightShoulder);
            addHand(found, bitmap, leftHand, leftShoulder, box, true);
            addHand(found, bitmap, rightHand, rightShoulder, box, false);
            return new Pose(found);
        }

        private void addHand(List<PoseLandmark> found, Bitmap bitmap, Rect hand, PointF shoulder, Rect face, boolean left) {
            if (hand == null) {
                PointF resting = new PointF(shoulder.x, face.bottom + 3.5f * face.height());
                add(found, bitmap, left ? PoseLandmark.LEFT_THUMB : PoseLandmark.RIGHT_THUMB, resting);
                add(found, bitmap, left ? PoseLandmark.LEFT_INDEX : PoseLandmark.RIGHT_INDEX, resting);
                add(found, bitmap, left ? PoseLandmark.LEFT_PINKY : PoseLandmark.RIGHT_PINKY, resting);
                return;
            }
            // the thumb is on the side towards the face, the little finger on the far side
            float towardFace = left ? hand.left : hand.right;
            float awayFromFace = left ? hand.right : hand.left;
            add(found, bitmap, left ? PoseLandmark.LEFT_THUMB : PoseLandmark.RIGHT_THUMB,
                    new PointF(towardFace, hand.top + 0.35f * hand.height()));
            add(found, bitmap, left ? PoseLandmark.LEFT_INDEX : PoseLandmark.RIGHT_INDEX,
                    new PointF(hand.centerX(), hand.top));
            add(found, bitmap, left ? PoseLandmark.LEFT_PINKY : PoseLandmark.RIGHT_PINKY,
                    new PointF(awayFromFace, hand.top + 0.25f * hand.height()));
        }

        private void add(List<PoseLandmark> found, Bitmap bitmap, int type, PointF position) {
            boolean inside = position.x >= 0 && position.y >= 0
                    && position.x < bitmap.getWidth() && position.y < bitmap.getHeight();
            found.add(new PoseLandmark(type, position, inside ? 0.95f : 0.05f));
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
