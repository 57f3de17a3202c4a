/*
 * Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (vision-common). The served
 * library's factories log through ML Kit's runtime, which needs ML Kit's start-up provider and
 * so does not run here. This holds a bitmap or a camera image with its rotation, as the ML Kit
 * stand-in detectors read it.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Unlike ML Kit's InputImage, this has no fromByteBuffer, fromByteArray or fromFilePath factories,
 * and no getWidth or getHeight.
 */
public class InputImage {

    /** The format of an image made from a bitmap. */
    public static final int IMAGE_FORMAT_BITMAP = -1;

    private final Bitmap bitmap;
    private final Image mediaImage;
    private final int rotationDegrees;
    private final int format;

    private InputImage(Bitmap bitmap, Image mediaImage, int rotationDegrees, int format) {
        this.bitmap = bitmap;
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    /** rotationDegrees (0, 90, 180 or 270) turns the bitmap upright. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap must not be null");
        }
        checkRotation(rotationDegrees);
        return new InputImage(bitmap, null, rotationDegrees, IMAGE_FORMAT_BITMAP);
    }

    /** A camera image in YUV_420_888 (or JPEG) format; rotationDegrees turns it upright. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        checkRotation(rotationDegrees);
        if (image.getFormat() != ImageFormat.YUV_420_888 && image.getFormat() != ImageFormat.JPEG) {
            throw new IllegalArgumentException("Only JPEG and YUV_420_888 are supported now");
        }
        return new InputImage(null, image, rotationDegrees, image.getFormat());
    }

    private static void checkRotation(int rotationDegrees) {
        if (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180 && rotationDegrees != 270) {
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        }
    }

    /** The bitmap this image was made from, or null for a camera image. */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    /** The camera image this image was made from, or null for a bitmap. */
    public Image getMediaImage() {
        return mediaImage;
    }

    public Image.Plane[] getPlanes() {
        return mediaImage == null ? null : mediaImage.getPlanes();
    }

    /** Byte-buffer images are not made by this stand-in, so this is always null. */
    public ByteBuffer getByteBuffer() {
        return null;
    }

    /** IMAGE_FORMAT_BITMAP, or the camera image's ImageFormat. */
    public int getFormat() {
        return format;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
