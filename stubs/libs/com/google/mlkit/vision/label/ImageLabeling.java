/*
 * Stand-in for ML Kit image labeling's com.google.mlkit.vision.label.ImageLabeling (not served).
 * It computes labels from the image, simply, with the skin-toned regions the face stand-in uses:
 * "Skin" by the share of skin-toned pixels; "Hand" for a second skin-toned region beside the
 * largest one (the face), by its size against the face; "Sunglasses" when both eye areas of the
 * face are nearly black. Labels under the options' confidence threshold are left out.
 * It never gives "Hat" or "Mouth".
 */
package com.google.mlkit.vision.label;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.SkinRegions;

import java.util.ArrayList;
import java.util.List;

public class ImageLabeling {

    private ImageLabeling() {}

    public static ImageLabeler getClient(ImageLabelerOptionsBase options) {
        return new SkinImageLabeler(options);
    }

    private static final class SkinImageLabeler implements ImageLabeler {
        private final ImageLabelerOptionsBase options;
        private boolean closed;

        SkinImageLabeler(ImageLabelerOptionsBase options) {
            this.options = options;
        }

        @Override
        public Task<List<ImageLabel>> process(InputImage image) {
            if (closed) {
                return Tasks.forException(new MlKitException("This detector is already closed!", 14));
            }
            try {
                // The labels are worked out on the calling thread and the task is already
                // complete, unlike ML Kit, which runs the model on a worker thread.
                return Tasks.forResult(label(SkinRegions.uprightBitmap(image)));
            } catch (RuntimeException e) {
                return Tasks.forException(new MlKitException("Failed to run image labeler: " + e, 13));
            }
        }

        private List<ImageLabel> label(Bitmap bitmap) {
            List<ImageLabel> labels = new ArrayList<>();
            Rect whole = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            add(labels, "Skin", Math.min(1f, SkinRegions.skinFraction(bitmap, whole) / 0.6f));

            List<SkinRegions.Region> regions = SkinRegions.find(bitmap, 96);
            if (!regions.isEmpty()) {
                SkinRegions.Region face = regions.get(0);
                if (regions.size() > 1 && regions.get(1).areaFraction >= 0.08f * face.areaFraction) {
                    add(labels, "Hand", Math.min(1f, regions.get(1).areaFraction / face.areaFraction));
                }
                Rect box = face.box;
                float left = SkinRegions.darkFraction(bitmap,
                        SkinRegions.eyeArea(box, SkinRegions.leftEye(box), 0.28f), 60f);
                float right = SkinRegions.darkFraction(bitmap,
                        SkinRegions.eyeArea(box, SkinRegions.rightEye(box), 0.28f), 60f);
                if (Math.min(left, right) >= 0.55f) {
                    add(labels, "Sunglasses", Math.min(1f, Math.min(left, right) / 0.6f));
                }
            }
            return labels;
        }

        private void add(List<ImageLabel> labels, String text, float confidence) {
            if (confidence >= options.getConfidenceThreshold() && confidence > 0f) {
                labels.add(new ImageLabel(text, confidence));
            }
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
