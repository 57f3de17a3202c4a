package app.image;

import android.graphics.ImageFormat;
import android.graphics.Matrix;

import com.google.android.gms.common.internal.GmsLogger;
import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

/**
 * Utility class to wrap an image's bitmap, buffer or media image, measure its size and build rotation matrices.
 */
public class ImageUtils {

    /**
     * Tag shown on log output from this class.
     */
    private static final GmsLogger logger = new GmsLogger("MLKitImageUtils", "");
    /**
     * Single shared instance; the class holds no per-call state, so one copy serves every caller.
     */
    private static ImageUtils instance = new ImageUtils();

    public static ImageUtils getInstance() {
        return instance;
    }

    private ImageUtils() {}

    /** Wraps the image's bitmap, byte buffer or media image, depending on its format. */
    public IObjectWrapper toImage(InputImage image) throws MlKitException {
        // The format decides which of the image's sources is present; a bitmap image reports
        // InputImage.IMAGE_FORMAT_BITMAP (-1) instead of an ImageFormat constant.
        switch (image.getFormat()) {
            case ImageFormat.NV21:
            case ImageFormat.YV12:
                // NV21 and YV12 images carry their pixels in a byte buffer, so a missing buffer
                // fails here rather than inside the wrapper.
                return ObjectWrapper.wrap(Preconditions.checkNotNull(image.getByteBuffer()));
            case InputImage.IMAGE_FORMAT_BITMAP:
                return ObjectWrapper.wrap(Preconditions.checkNotNull(image.getBitmapInternal()));
            case ImageFormat.YUV_420_888:
                return ObjectWrapper.wrap(image.getMediaImage());
            default:
                // Any other format cannot be wrapped; the error carries the format so the caller
                // can see what arrived.
                throw new MlKitException(
                        "Unsupported image format: " + image.getFormat(),
                        3);
        }
    }

    public int getFormat(InputImage image) {
        return image.getFormat();
    }

    /**
     * Returns 0 for any format other than bitmap, NV21, YV12 or YUV_420_888.
     */
    public int getByteCount(InputImage image) {
        int size = 0;
        if (image.getFormat() == InputImage.IMAGE_FORMAT_BITMAP) {
            size = Preconditions.checkNotNull(image.getBitmapInternal()).getAllocationByteCount();
        } else if (image.getFormat() == ImageFormat.NV21 ||
                image.getFormat() == ImageFormat.YV12) {
            size = Preconditions.checkNotNull(image.getByteBuffer()).limit();
        } else if (image.getFormat() == ImageFormat.YUV_420_888) {
            // The first plane holds full-resolution luma; the chroma planes add half that again,
            // so 1000 bytes of luma gives 1500.
            return Preconditions.checkNotNull(image.getPlanes())[0].getBuffer().limit() * 3 / 2;
        }

        return size;
    }

    /**
     * Gets a matrix that rotates an image of the given size by the given number of quarter turns. Returns
     * {@code null} if no rotation is needed.
     */
    public Matrix getRotationMatrix(int width, int height, int rotation) {
        // A rotation of 0 needs no matrix; callers must treat null as "leave the image as is".
        if (rotation == 0) {
            return null;
        } else {
            // Rotation is given in quarter turns, so 1 means 90 degrees. For 640x480 at rotation 1
            // the image is centred at (-320, -240), turned, then moved by (240, 320) so it fits a
            // 480x640 frame.
            Matrix matrix = new Matrix();

            // Translate so that the image is centered at the origin based on width and height of the
            // original image.
            matrix.postTranslate(-width / 2.0f, -height / 2.0f);

            // Rotate around origin.
            matrix.postRotate(rotation * 90);

            // Translate the image based on the new width and height, which may have changed due to
            // rotation.
            matrix.postTranslate(
                    (rotation % 2 != 0 ? height : width) / 2.0f,
                    (rotation % 2 != 0 ? width : height) / 2.0f);

            return matrix;
        }
    }
}
