/*
 * Turns CameraX frames into bitmaps: toBitmapFromPlane decodes the first plane as an
 * already-encoded image, while imageToBitmap repacks the YUV planes into an NV21 buffer,
 * compresses it to JPEG at quality 100 and decodes that. Both can rotate the result by the frame's
 * reported rotation degrees.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ImageConverter {
    public static Bitmap toBitmapFromPlane(ImageProxy image, boolean rotate) {
        Bitmap bitmap;

        ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
        int bufferSize = byteBuffer.remaining();
        byte[] encodedBytes = new byte[bufferSize];
        // get advances the buffer's position, so a second read of the same plane finds no bytes
        // left.
        byteBuffer.get(encodedBytes);
        // decodeByteArray returns null for bytes it cannot decode, and rotation is then skipped.
        bitmap = BitmapFactory.decodeByteArray(encodedBytes, 0, encodedBytes.length, null);

        if (rotate && bitmap != null) {
            int rotation = image.getImageInfo().getRotationDegrees();
            bitmap = rotate(bitmap, rotation);
        }
        return bitmap;
    }

    public static Bitmap imageToBitmap(ImageProxy image, boolean rotate) {
        Bitmap bitmap;

        Image mediaImage = image.getImage();
        if (mediaImage == null) {
            return null;
        }

        int imgWidth = mediaImage.getWidth();
        int imgHeight = mediaImage.getHeight();

        YuvImage yuvImage = yuvFromImage(mediaImage, imgWidth, imgHeight);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Rect rect = new Rect(0, 0, imgWidth, imgHeight);
        yuvImage.compressToJpeg(rect, 100, out);
        byte[] outBytes = out.toByteArray();
        bitmap = BitmapFactory.decodeByteArray(outBytes, 0, outBytes.length);

        if (rotate) {
            int rotation = image.getImageInfo().getRotationDegrees();
            bitmap = rotate(bitmap, rotation);
        }
        return bitmap;
    }

    private static YuvImage yuvFromImage(Image mediaImage, int imgWidth, int imgHeight) {
        Image.Plane[] planes = mediaImage.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer cbBuffer = planes[1].getBuffer();
        ByteBuffer crBuffer = planes[2].getBuffer();

        int ySize = yBuffer.remaining();
        int cbSize = cbBuffer.remaining();
        int crSize = crBuffer.remaining();

        int yRowStride = planes[0].getRowStride();
        int uRowStride = planes[1].getRowStride();
        int vRowStride = planes[2].getRowStride();

        // Sizes use row stride times rows, with chroma at half height: stride 640 and height 480
        // give 307200 for Y and 153600 for each chroma plane, 614400 bytes in all.
        int yPlaneSize = yRowStride * imgHeight;
        int uPlaneSize = uRowStride * imgHeight / 2;
        int vPlaneSize = vRowStride * imgHeight / 2;

        byte[] nv21Bytes = new byte[uPlaneSize + yPlaneSize + vPlaneSize];
        // Y goes at offset 0, the Cr (V) plane after Y, and Cb (U) after that, each at the start
        // of its slot.
        yBuffer.get(nv21Bytes, 0, ySize);
        // U, V 채널을 NV21에 맞게 연결
        crBuffer.get(nv21Bytes, yPlaneSize, crSize);
        cbBuffer.get(nv21Bytes, yPlaneSize + vPlaneSize, cbSize);

        // The strides are passed in the same Y, V, U order as the bytes were laid out.
        YuvImage yuvImage = new YuvImage(nv21Bytes, ImageFormat.NV21, imgWidth, imgHeight, new int[]{yRowStride, vRowStride, uRowStride});
        return yuvImage;
    }

    // 이미지 회전
    private static Bitmap rotate(Bitmap bitmap, int degree) {
        // A zero angle returns the same bitmap object; otherwise a new filtered copy is made, with
        // width and height swapped for 90 or 270.
        if (degree != 0) {
            Matrix m = new Matrix();
            m.postRotate(degree);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        return bitmap;
    }
}
