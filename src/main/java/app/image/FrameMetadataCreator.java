package app.image;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a FrameMetadata from a Parcel written by FrameMetadata.writeToParcel. It reads fields
 * by id instead of by position, so their order in the Parcel does not matter.
 */
public final class FrameMetadataCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        // Any field missing from the Parcel keeps its value of 0.
        int rotation = 0;
        int format = 0;
        long timestamp = 0;
        int width = 0;
        int height = 0;

        // The returned position is used as the end bound of the loop; fields are read until the
        // data position reaches it.
        int beginning = SafeParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < beginning) {
            int num = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(num)) {
                case 1:
                    width = SafeParcelReader.readInt(in, num);
                    break;
                case 2:
                    height = SafeParcelReader.readInt(in, num);
                    break;
                case 3:
                    format = SafeParcelReader.readInt(in, num);
                    break;
                case 4:
                    timestamp = SafeParcelReader.readLong(in, num);
                    break;
                case 5:
                    rotation = SafeParcelReader.readInt(in, num);
                    break;
                // Fields with an unknown id are skipped, so a Parcel that carries extra fields can
                // still be read.
                default:
                    SafeParcelReader.skipUnknownField(in, num);
                    break;
            }
        }
        // Checks that the data position ended exactly at the object's end.
        SafeParcelReader.ensureAtEnd(in, beginning);

        // The constructor takes format before timestamp and rotation, an order that differs from
        // the field declarations.
        return new FrameMetadata(width, height, format, timestamp, rotation);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FrameMetadata[size];
    }
}
