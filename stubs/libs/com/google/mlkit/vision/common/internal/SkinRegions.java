/*
 * Part of the stand-in for ML Kit's face, pose and label detection (not served): the simple
 * image measure the stand-in detectors share. It finds the skin-toned regions of an upright
 * image (the largest is taken as the face), measures how dark parts of it are and finds where
 * a face's eyes show.
 */
package com.google.mlkit.vision.common.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.Image;

import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SkinRegions {

    /** One connected skin-toned region: its box in image pixels and its share of the image. */
    public static final class Region {
        public final Rect box;
        public final float areaFraction;

        Region(Rect box, float areaFraction) {
            this.box = box;
            this.areaFraction = areaFraction;
        }
    }

    private SkinRegions() {}

    /** The image as an upright ARGB bitmap (camera images are converted from YUV or JPEG). */
    public static Bitmap uprightBitmap(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            bitmap = fromMediaImage(image.getMediaImage());
        }
        int rotation = image.getRotationDegrees();
        return rotation == 0 ? bitmap : rotated(bitmap, rotation);
    }

    /** The bitmap turned clockwise by a multiple of 90 degrees, pixel by pixel. */
    private static Bitmap rotated(Bitmap source, int degrees) {
        int turns = ((degrees / 90) % 4 + 4) % 4;
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int newWidth = turns % 2 == 0 ? width : height;
        int newHeight = turns % 2 == 0 ? height : width;
        int[] turned = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int nx;
                int ny;
                if (turns == 1) {
                    nx = height - 1 - y;
                    ny = x;
                } else if (turns == 2) {
                    nx = width - 1 - x;
                    ny = height - 1 - y;
                } else if (turns == 3) {
                    nx = y;
                    ny = width - 1 - x;
                } else {
                    nx = x;
                    ny = y;
                }
                turned[ny * newWidth + nx] = pixels[y * width + x];
            }
        }
        return Bitmap.createBitmap(turned, newWidth, newHeight, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap fromMediaImage(Image image) {
        Image.Plane[] planes = image.getPlanes();
        if (image.getFormat() == ImageFormat.JPEG) {
            ByteBuffer buffer = planes[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = sample(planes[0], x, y);
                int u = sample(planes[1], x / 2, y / 2) - 128;
                int v = sample(planes[2], x / 2, y / 2) - 128;
                int r = clamp(Math.round(luma + 1.402f * v));
                int g = clamp(Math.round(luma - 0.344f * u - 0.714f * v));
                int b = clamp(Math.round(luma + 1.772f * u));
                pixels[y * width + x] = Color.rgb(r, g, b);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int sample(Image.Plane plane, int x, int y) {
        ByteBuffer buffer = plane.getBuffer();
        return buffer.get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xff;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** A common RGB rule for skin tones in daylight. */
    public static boolean isSkin(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }

    public static float luminance(int color) {
        return 0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color);
    }

    /**
     * The connected skin-toned regions of the bitmap, largest first, ignoring specks. The bitmap
     * is sampled on a grid whose longer side has about gridSize cells.
     */
    public static List<Region> find(Bitmap bitmap, int gridSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int step = Math.max(1, (Math.max(width, height) + gridSize - 1) / gridSize);
        int cols = (width + step - 1) / step;
        int rows = (height + step - 1) / step;
        boolean[] skin = new boolean[cols * rows];
        for (int row = 0; row < rows; row++) {
            int y = Math.min(height - 1, row * step + step / 2);
            for (int col = 0; col < cols; col++) {
                int x = Math.min(width - 1, col * step + step / 2);
                skin[row * cols + col] = isSkin(bitmap.getPixel(x, y));
            }
        }

        List<Region> regions = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        boolean[] seen = new boolean[skin.length];
        int[] stack = new int[skin.length];
        int minCells = Math.max(4, skin.length / 500);
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            int count = 0;
            int minCol = cols, minRow = rows, maxCol = -1, maxRow = -1;
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int cell = stack[--top];
                int col = cell % cols;
                int row = cell / cols;
                count++;
                minCol = Math.min(minCol, col);
                maxCol = Math.max(maxCol, col);
                minRow = Math.min(minRow, row);
                maxRow = Math.max(maxRow, row);
                if (col > 0) top = push(skin, seen, stack, top, cell - 1);
                if (col < cols - 1) top = push(skin, seen, stack, top, cell + 1);
                if (row > 0) top = push(skin, seen, stack, top, cell - cols);
                if (row < rows - 1) top = push(skin, seen, stack, top, cell + cols);
            }
            if (count < minCells) {
                continue;
            }
            Rect box = new Rect(minCol * step, minRow * step,
                    Math.min(width, (maxCol + 1) * step), Math.min(height, (maxRow + 1) * step));
            int at = 0;
            while (at < sizes.size() && sizes.get(at) >= count) {
                at++;
            }
            sizes.add(at, count);
            regions.add(at, new Region(box, count / (float) skin.length));
        }
        return Collections.unmodifiableList(regions);
    }

    private static int push(boolean[] skin, boolean[] seen, int[] stack, int top, int cell) {
        if (skin[cell] && !seen[cell]) {
            seen[cell] = true;
            stack[top++] = cell;
        }
        return top;
    }

    /** Where a face's features lie in its box, at the usual proportions of a face seen from the front. */
    public static PointF facePoint(Rect face, float xFraction, float yFraction) {
        return new PointF(face.left + xFraction * face.width(), face.top + yFraction * face.height());
    }

    /** The subject's left eye, on the right of the image. */
    public static PointF leftEye(Rect face) {
        return facePoint(face, 0.70f, 0.40f);
    }

    public static PointF rightEye(Rect face) {
        return facePoint(face, 0.30f, 0.40f);
    }

    public static PointF noseBase(Rect face) {
        return facePoint(face, 0.50f, 0.62f);
    }

    public static PointF mouthBottom(Rect face) {
        return facePoint(face, 0.50f, 0.82f);
    }

    /**
     * The eyes as the image shows them, the subject's left eye (on the right of the image) first:
     * the middle of the dark spots in the eye band of the face (a fifth to 55 % down its box) on
     * each side of the middle of them all. Null when a side shows none (eyes closed or hidden).
     */
    public static PointF[] eyes(Bitmap bitmap, Rect face) {
        float dark = skinLuminance(bitmap, face) * 0.55f;
        Rect band = new Rect(face.left, face.top + face.height() / 5, face.right, face.top + face.height() * 11 / 20);
        PointF middle = darkMiddle(bitmap, band, dark);
        if (middle == null) {
            return null;
        }
        int split = Math.round(middle.x);
        PointF left = darkMiddle(bitmap, new Rect(split, band.top, band.right, band.bottom), dark);
        PointF right = darkMiddle(bitmap, new Rect(band.left, band.top, split, band.bottom), dark);
        return left == null || right == null ? null : new PointF[] {left, right};
    }

    /** The mean position of the samples in the area darker than maxLuminance, or null if none. */
    private static PointF darkMiddle(Bitmap bitmap, Rect area, float maxLuminance) {
        int[] counts = count(bitmap, area, maxLuminance);
        return counts[0] == 0 ? null : new PointF(counts[2] / (float) counts[0], counts[3] / (float) counts[0]);
    }

    /** The area around an eye of the face, widthFraction of the face wide. */
    public static Rect eyeArea(Rect face, PointF eye, float widthFraction) {
        float halfWidth = face.width() * widthFraction / 2f;
        float halfHeight = face.height() * widthFraction * 0.3f;
        return new Rect(Math.round(eye.x - halfWidth), Math.round(eye.y - halfHeight),
                Math.round(eye.x + halfWidth), Math.round(eye.y + halfHeight));
    }

    /**
     * How open the eye looks, 0 to 1: an open eye shows a dark iris and pupil against the skin
     * around it, a closed one shows only skin.
     */
    public static float eyeOpenness(Bitmap bitmap, Rect face, PointF eye) {
        float skin = skinLuminance(bitmap, face);
        if (skin <= 0f) {
            return 0f;
        }
        float dark = darkFraction(bitmap, eyeArea(face, eye, 0.2f), skin * 0.55f);
        return Math.min(1f, dark / 0.12f);
    }

    /** The share of skin-toned pixels in the area (clipped to the bitmap). */
    public static float skinFraction(Bitmap bitmap, Rect area) {
        int[] counts = count(bitmap, area, -1f);
        return counts[1] == 0 ? 0f : counts[0] / (float) counts[1];
    }

    /** The share of pixels in the area darker than the given luminance (0-255). */
    public static float darkFraction(Bitmap bitmap, Rect area, float maxLuminance) {
        int[] counts = count(bitmap, area, maxLuminance);
        return counts[1] == 0 ? 0f : counts[0] / (float) counts[1];
    }

    /** The mean luminance of the skin-toned pixels in the area, or 0 if there are none. */
    public static float skinLuminance(Bitmap bitmap, Rect area) {
        Rect clip = clip(bitmap, area);
        if (clip == null) {
            return 0f;
        }
        int step = Math.max(1, Math.max(clip.width(), clip.height()) / 48);
        float sum = 0f;
        int n = 0;
        for (int y = clip.top; y < clip.bottom; y += step) {
            for (int x = clip.left; x < clip.right; x += step) {
                int color = bitmap.getPixel(x, y);
                if (isSkin(color)) {
                    sum += luminance(color);
                    n++;
                }
            }
        }
        return n == 0 ? 0f : sum / n;
    }

    /**
     * {matching, total, sum of x, sum of y of the matching} samples; matching = darker than
     * maxLuminance, or skin when it is < 0.
     */
    private static int[] count(Bitmap bitmap, Rect area, float maxLuminance) {
        Rect clip = clip(bitmap, area);
        if (clip == null) {
            return new int[] {0, 0, 0, 0};
        }
        int step = Math.max(1, Math.max(clip.width(), clip.height()) / 48);
        int matching = 0;
        int total = 0;
        int sumX = 0;
        int sumY = 0;
        for (int y = clip.top; y < clip.bottom; y += step) {
            for (int x = clip.left; x < clip.right; x += step) {
                int color = bitmap.getPixel(x, y);
                boolean hit = maxLuminance < 0 ? isSkin(color) : luminance(color) < maxLuminance;
                if (hit) {
                    matching++;
                    sumX += x;
                    sumY += y;
                }
                total++;
            }
        }
        return new int[] {matching, total, sumX, sumY};
    }

    private static Rect clip(Bitmap bitmap, Rect area) {
        Rect clip = new Rect(area);
        if (!clip.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        return clip;
    }
}
