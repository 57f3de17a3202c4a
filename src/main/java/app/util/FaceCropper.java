/*
 * Crops face regions from a bitmap and judges whether a detected face is usable, both from eye,
 * nose-base and mouth landmarks. getCentroid and eyeDistance give the centre and scale that
 * cropFace and the positional checks build on, so changing either moves every crop and verdict.
 * The tuning values are public mutable fields read on each call, so changes affect the next call
 * on that instance.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import app.landmark.Face;
import app.landmark.FaceLandmark;

public class FaceCropper {

    public enum CropMode { PORTRAIT, PORTRAIT_MILD, MOUTH, EYE_TO_MOUTH }

    /**
     * Multiplies the raw eye gap in eyeDistance, so that value is the half-side of a portrait
     * crop: eyes 100 px apart give 260, a 520 px square.
     */
    public float eyeSpanScale = 2.6f;
    public float faceSizeRatio = 0.5f;
    public float faceWidthRatio = 1.1f;
    public float centerTolerance = 0.15f;
    public float chinOffsetRatio = 1.05f;
    public float pitchOffsetRatio = 0.15f;
    public float darkThreshold = 0.3f;
    public float tiltRatio = 0.8f;
    public float boundaryMargin = 0.5f;
    public float eyeOpenProbability = 0.5f;
    /**
     * Degree limits on Euler angles: yaw uses maxYaw above and maxYawLow below, and maxPitchLow
     * applies only in the strict pose check.
     */
    public int maxYaw = 15, maxYawLow = 15, maxPitch = 30, maxPitchLow = 10, maxRoll = 27;

    private Bitmap cropBitmap(Bitmap image, Rect rect) {
        return Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * The mean of both eyes and the nose base, used as the face centre.
     */
    private PointF getCentroid(Face face) {
        // No null check here; cropFace checks the landmarks first, while the is* checks rely on
        // the face having both eyes and the nose base.
        FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);
        FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark noseBase = face.getLandmark(FaceLandmark.NOSE_BASE);

        float x = (rightEye.getPosition().x + leftEye.getPosition().x + noseBase.getPosition().x) / 3;
        float y = (rightEye.getPosition().y + leftEye.getPosition().y + noseBase.getPosition().y) / 3;

        return new PointF(x, y);
    }

    private float eyeDistance(Face face) {
        FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);
        FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
        float dx = rightEye.getPosition().x - leftEye.getPosition().x;
        float dy = rightEye.getPosition().y - leftEye.getPosition().y;
        // Euclidean eye distance times eyeSpanScale: dx 60 and dy 80 give 100, then 260.
        return (float) Math.sqrt((float) Math.pow(dx, 2) + (float) Math.pow(dy, 2)) * eyeSpanScale;
    }


    public Bitmap cropFace(Bitmap image, Face face, CropMode mode) {
        FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);
        FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark noseBase = face.getLandmark(FaceLandmark.NOSE_BASE);
        FaceLandmark mouthBottom = face.getLandmark(FaceLandmark.MOUTH_BOTTOM);
        if (rightEye == null || leftEye == null || noseBase == null || mouthBottom == null) {
            return null;
        }

        int cropLeft, cropRight, cropTop, cropBottom;
        PointF centroid = getCentroid(face);
        float eyeDistance = eyeDistance(face);

        switch (mode) {
            case PORTRAIT:
                cropLeft = (int) (centroid.x - eyeDistance);
                cropRight = (int) (centroid.x + eyeDistance);
                // A square of side 2*eyeDistance; multiplying y by chinOffsetRatio moves its
                // centre down, so a centroid y of 400 becomes 420.
                cropTop = (int) (centroid.y * chinOffsetRatio - eyeDistance);
                cropBottom = (int) (centroid.y * chinOffsetRatio + eyeDistance);
                // If the square leaves the image on any side, it falls back to a full-width square
                // band centred on the same shifted y; the vertical part is clamped below.
                if (cropLeft < 0 || cropTop < 0 || cropRight > image.getWidth() || cropBottom > image.getHeight()) {
                    cropLeft = 0;
                    cropTop = (int) (centroid.y * chinOffsetRatio - image.getWidth() / 2);
                    cropRight = image.getWidth();
                    cropBottom = (int) (centroid.y * chinOffsetRatio + image.getWidth() / 2);
                }
                break;
            case PORTRAIT_MILD:
                // The half-side is capped at half the shorter image side, then the centre is slid
                // rather than clipped so the square stays inside: for a 1000x800 image and
                // eyeDistance 500, the cap is 400 and a centroid x of 300 moves to 400.
                eyeDistance = Math.min(eyeDistance, (float) (Math.min(image.getWidth(), image.getHeight()) / 2.0));
                centroid.y += pitchOffsetRatio * eyeDistance;
                if (centroid.x - eyeDistance < 0) centroid.x = eyeDistance;
                if (centroid.x + eyeDistance > image.getWidth()) centroid.x = image.getWidth() - eyeDistance;
                if (centroid.y - eyeDistance < 0) centroid.y = eyeDistance;
                if (centroid.y + eyeDistance > image.getHeight()) centroid.y = image.getHeight() - eyeDistance;

                cropLeft = (int) (centroid.x - eyeDistance);
                cropRight = (int) (centroid.x + eyeDistance);
                cropTop = (int) (centroid.y - eyeDistance);
                cropBottom = (int) (centroid.y + eyeDistance);
                break;
            case MOUTH:
                float secMouthPadding = (float) 0.8;
                // The width is 0.8 of the horizontal eye gap, centred on the mouth bottom.
                float size = (Math.abs(leftEye.getPosition().x - rightEye.getPosition().x)) * secMouthPadding;
                cropRight = (int) (mouthBottom.getPosition().x + size / 2);
                cropLeft = (int) (mouthBottom.getPosition().x - size / 2);
                // diff is positive when the mouth lies below the nose: nose y 500 and mouth y 560
                // give top 530 and bottom 566; a negative diff inverts the box and the size check
                // returns null.
                float diff = mouthBottom.getPosition().y - noseBase.getPosition().y;
                // The vertical extent is taken from the nose-to-mouth offset around the mouth bottom.
                cropTop = (int) (mouthBottom.getPosition().y - diff * 0.5f);
                cropBottom = (int) (mouthBottom.getPosition().y + diff * 0.1f);
                break;
            case EYE_TO_MOUTH:
                // Bounding box of the two eyes and the mouth bottom; the nose base is not
                // included.
                cropLeft = (int) Math.min(Math.min(rightEye.getPosition().x, leftEye.getPosition().x), mouthBottom.getPosition().x);
                cropRight = (int) Math.max(Math.max(rightEye.getPosition().x, leftEye.getPosition().x), mouthBottom.getPosition().x);
                cropTop = (int) Math.min(Math.min(rightEye.getPosition().y, leftEye.getPosition().y), mouthBottom.getPosition().y);
                cropBottom = (int) Math.max(Math.max(rightEye.getPosition().y, leftEye.getPosition().y), mouthBottom.getPosition().y);
                break;
            default:
                return null;
        }

        if (cropLeft < 0) {
            cropLeft = 0;
        }
        if (cropTop < 0) {
            cropTop = 0;
        }
        if (cropRight > image.getWidth()) {
            cropRight = image.getWidth();
        }
        if (cropBottom > image.getHeight()) {
            cropBottom = image.getHeight();
        }

        Rect rect = new Rect(cropLeft, cropTop, cropRight, cropBottom);
        // An empty or inverted rectangle returns null, since Bitmap.createBitmap rejects a width
        // or height of zero or less.
        if (rect.width() <= 0 || rect.height() <= 0) {
            return null;
        }

        return cropBitmap(image, rect);
    }

    public boolean isUnstable(Face face) {
        return face.getBoundsLeft() < boundaryMargin || face.getBoundsTop() < boundaryMargin;
    }

    public boolean isEyesClosed(Face face) {
        return face.getLeftEyeOpenProbability() < eyeOpenProbability || face.getRightEyeOpenProbability() < eyeOpenProbability;
    }

    public boolean isOutOfBounds(int width, int height, Face face) {
        // With faceSizeRatio 0.5 the factor 2 cancels, so the check compares eyeDistance itself
        // with each image side.
        float faceSize = eyeDistance(face) * faceSizeRatio * 2;
        return faceSize > width || faceSize > height;
    }

    public boolean isTooDark(Bitmap image) {
        float brightness = BrightnessEstimator.averageBrightness(image);
        // Written as "not greater", so brightness equal to the threshold, or NaN, counts as dark.
        return !(brightness > darkThreshold);
    }

    /**
     * Measures how far PORTRAIT_MILD would slide its square: both centre copies get the same
     * downward shift, only one is clamped into the image, and their distance is compared with
     * tiltRatio times the capped eyeDistance. For width 1000, eyeDistance 200 and centre x 100,
     * the slide is 100 against a limit of 160, so the result is false.
     */
    public boolean isOffCenterTilt(int width, int height, Face face) {
        PointF center = getCentroid(face);
        PointF centroid = getCentroid(face);
        float eyeDistance = eyeDistance(face);
        center.y += eyeDistance * pitchOffsetRatio;
        centroid.y += eyeDistance * pitchOffsetRatio;
        eyeDistance = Math.min(eyeDistance, (float) (Math.min(width, height) / 2.0));
        if (centroid.x - eyeDistance < 0) centroid.x = eyeDistance;
        if (centroid.x + eyeDistance > width) centroid.x = width - eyeDistance;
        if (centroid.y - eyeDistance < 0) centroid.y = eyeDistance;
        if (centroid.y + eyeDistance > height) centroid.y = height - eyeDistance;
        float offset = (float) Math.sqrt(Math.pow(centroid.x - center.x, 2) + Math.pow(centroid.y - center.y, 2));
        return offset > eyeDistance * tiltRatio;
    }

    public boolean isNotCentered(int width, int height, Face face) {
        PointF center = getCentroid(face);
        float eyeDistance = eyeDistance(face);
        // The tolerance comes from width alone and is used on both axes: width 1000 gives 150, so
        // the centre x must fall strictly between 350 and 650, and y within 150 of half the
        // height.
        float tol = width * centerTolerance;
        float size = eyeDistance * 2 * faceWidthRatio;
        int crop_left = (int) (center.x - eyeDistance);
        int crop_right = (int) (center.x + eyeDistance);
        int crop_top = (int) (center.y * chinOffsetRatio - eyeDistance);
        int crop_bottom = (int) (center.y * chinOffsetRatio + eyeDistance);
        if (center.x > width / 2f - tol && center.x < width / 2f + tol &&
            center.y > height / 2f - tol && center.y < height / 2f + tol) {
            // A centred face still fails when the image is wider than the face span and the
            // PORTRAIT square would leave the image; otherwise it passes.
            return width > size && (crop_left < 0 || crop_top < 0 || crop_right > width || crop_bottom > height);
        }
        return true;
    }

    public boolean isPoseOutOfRange(Face face) {
        // Pitch is symmetric at maxPitch here; the strict check below narrows it to maxPitchLow.
        return (face.getHeadEulerAngleY() > maxYaw || face.getHeadEulerAngleY() < -maxYawLow || face.getHeadEulerAngleX() > maxPitch || face.getHeadEulerAngleX() < -maxPitch);
    }

    public boolean isStrictPoseOutOfRange(Face face) {
        return (face.getHeadEulerAngleY() > maxYaw || face.getHeadEulerAngleY() < -maxYawLow || face.getHeadEulerAngleX() > maxPitchLow || face.getHeadEulerAngleX() < -maxPitchLow);
    }

    public boolean isRollOutOfRange(Face face) {
        return (face.getHeadEulerAngleZ() > maxRoll || face.getHeadEulerAngleZ() < -maxRoll);
    }
}
