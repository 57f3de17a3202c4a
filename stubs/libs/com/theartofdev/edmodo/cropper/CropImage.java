/*
 * Stand-in for the Android Image Cropper's com.theartofdev.edmodo.cropper.CropImage (the library
 * is not served): reads the image a picker screen handed back.
 */
package com.theartofdev.edmodo.cropper;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    private CropImage() {}

    /**
     * The picked image's URI: the result intent's data, or the first item of its clip data.
     * Null when the intent carries no image.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        // Here null; the library returns its camera URI.
        if (data == null) {
            return null;
        }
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
