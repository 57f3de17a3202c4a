/*
 * Holds an image frame's width, height, format, timestamp and rotation, and can rebuild the matrix
 * that rotates the frame. getTransformMatrix passes the frame's size and rotation to
 * ImageUtils.getRotationMatrix. The fields are written to a Parcel under ids 1 to 5, and
 * FrameMetadataCreator reads them back by the same ids, so the two classes must keep the same id
 * for each field.
 */
package app.image;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Parcelable size, format, timestamp and rotation of an image frame.
 */
public class FrameMetadata extends AbstractSafeParcelable {
    public final int width;
    public final int height;
    /**
     * Counted in quarter turns: getRotationMatrix rotates by rotation * 90 degrees and swaps width
     * and height when the rotation is odd.
     */
    public final int rotation;
    public final int format;
    public final long timestamp;

    public FrameMetadata(int width, int height, int format, long timestamp, int rotation) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.timestamp = timestamp;
        this.rotation = rotation;
    }

    /** Returns the rotation matrix for this frame, or null when no rotation is needed. */
    public Matrix getTransformMatrix() {
        // For a 640x480 frame with rotation 1, the matrix moves by (-320, -240), rotates 90
        // degrees and moves by (240, 320), so the rotated 480x640 image begins at the origin.
        return ImageUtils.getInstance().getRotationMatrix(width, height, rotation);
    }

    public static final Parcelable.Creator<FrameMetadata> CREATOR = new FrameMetadataCreator();

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The header marks where the object starts; finishObjectHeader then records its length so
        // that a reader knows where it ends.
        int beginning = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, width);
        SafeParcelWriter.writeInt(out, 2, height);
        SafeParcelWriter.writeInt(out, 3, format);
        SafeParcelWriter.writeLong(out, 4, timestamp);
        SafeParcelWriter.writeInt(out, 5, rotation);
        SafeParcelWriter.finishObjectHeader(out, beginning);
    }
}
