/*
 * Stand-in for the Android Image Cropper's com.theartofdev.edmodo.cropper.CropImageView (the
 * library is not served). It shows the image fitted in the view with a square crop window that
 * the user drags, turns the image in quarter turns, and crops the bitmap under the window.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

/**
 * Unlike the library's view, the crop window here never changes size. Each new or turned bitmap
 * resets it to a centred square with sides nine tenths of the shorter image side, and dragging
 * only moves it, whereas the library's window can be resized by its edges and corners.
 */
public class CropImageView extends View {

    /** Called when an image set with setImageUriAsync has loaded, or failed to. */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    /** Called with the result of getCroppedImageAsync. */
    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The cropped bitmap, or the error that kept it from being made. */
    public static class CropResult {
        /**
         * The library's result also carries the source URI, the crop rectangle and the rotation;
         * this one holds only the bitmap or the error.
         */
        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }

    /** Images are read at most this many pixels on a side. */
    private static final int MAX_SIDE = 2048;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint();

    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;
    private Bitmap bitmap;
    /** The crop window, in bitmap pixels. */
    private final RectF window = new RectF();
    private float lastTouchX;
    private float lastTouchY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(Color.argb(150, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        this.onSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.onCropImageCompleteListener = listener;
    }

    /** Reads the image on a worker thread, turned upright by its EXIF orientation. */
    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = null;
                Exception error = null;
                try {
                    loaded = load(uri);
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = loaded;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            setBitmap(result);
                        }
                        if (onSetImageUriCompleteListener != null) {
                            onSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, failure);
                        }
                    }
                });
            }
        }, "CropImageView-load").start();
    }

    private Bitmap load(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IllegalArgumentException("Failed to load image from " + uri);
        }
        int degrees = 0;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            degrees = new ExifInterface(in).getRotationDegrees();
        } catch (Exception ignored) {
            // no EXIF: the image is taken as upright
        }
        return degrees == 0 ? decoded : rotated(decoded, degrees);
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

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        float side = 0.9f * Math.min(bitmap.getWidth(), bitmap.getHeight());
        float left = (bitmap.getWidth() - side) / 2f;
        float top = (bitmap.getHeight() - side) / 2f;
        window.set(left, top, left + side, top + side);
        invalidate();
    }

    /** Turns the image clockwise by the given degrees (a multiple of 90). */
    public void rotateImage(int degrees) {
        if (bitmap != null && degrees % 360 != 0) {
            setBitmap(rotated(bitmap, degrees));
        }
    }

    /** Crops the image under the window and hands the result to the crop listener on the main thread. */
    public void getCroppedImageAsync() {
        // The library crops on a background thread, but here the bitmap is cut on the calling
        // thread, and only the listener call is posted to the main thread.
        CropResult result;
        if (bitmap == null) {
            result = new CropResult(null, new IllegalStateException("No image to crop"));
        } else {
            int left = Math.max(0, Math.round(window.left));
            int top = Math.max(0, Math.round(window.top));
            int width = Math.min(bitmap.getWidth() - left, Math.round(window.width()));
            int height = Math.min(bitmap.getHeight() - top, Math.round(window.height()));
            result = new CropResult(Bitmap.createBitmap(bitmap, left, top, width, height), null);
        }
        final CropResult cropResult = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCropImageCompleteListener != null) {
                    onCropImageCompleteListener.onCropImageComplete(CropImageView.this, cropResult);
                }
            }
        });
    }

    /** Bitmap pixels per view pixel, with the image fitted and centred in the view. */
    private float scale() {
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = scale();
        float offsetX = (getWidth() - bitmap.getWidth() * scale) / 2f;
        float offsetY = (getHeight() - bitmap.getHeight() * scale) / 2f;
        RectF image = new RectF(offsetX, offsetY, offsetX + bitmap.getWidth() * scale, offsetY + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, image, imagePaint);
        RectF shown = new RectF(offsetX + window.left * scale, offsetY + window.top * scale,
                offsetX + window.right * scale, offsetY + window.bottom * scale);
        canvas.drawRect(image.left, image.top, image.right, shown.top, shadePaint);
        canvas.drawRect(image.left, shown.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, shown.top, shown.left, shown.bottom, shadePaint);
        canvas.drawRect(shown.right, shown.top, image.right, shown.bottom, shadePaint);
        canvas.drawRect(shown, borderPaint);
    }

    /** Dragging moves the crop window, kept inside the image. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float scale = scale();
                float dx = (event.getX() - lastTouchX) / scale;
                float dy = (event.getY() - lastTouchY) / scale;
                dx = Math.max(-window.left, Math.min(bitmap.getWidth() - window.right, dx));
                dy = Math.max(-window.top, Math.min(bitmap.getHeight() - window.bottom, dy));
                window.offset(dx, dy);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
