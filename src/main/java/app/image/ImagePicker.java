package app.image;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Reads the image a picker screen handed back in its result intent.
 */
public class ImagePicker {

    /**
     * Static helpers only.
     */
    private ImagePicker() {}

    /**
     * Returns the picked image's URI: the intent's data, or the first item of its clip data when
     * the picker returned the choice that way. Returns null when the intent carries no image.
     */
    public static Uri getPickedImageUri(Context context, Intent data) {
        if (data == null) {
            return null;
        }
        // The intent's data wins over clip data. With several images in the clip data, only the
        // first is returned.
        if (data.getData() != null) {
            return data.getData();
        }
        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            return clipData.getItemAt(0).getUri();
        }
        return null;
    }
}
