package com.alsarel.tulip.Type;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * A file attached to a FAQ request. Image files carry their decoded bitmap for the preview;
 * attachId is the server's file id once the upload succeeded.
 */
public class FAQ2File {
    public File file;
    public int attachId;
    public Bitmap bitmap;

    public FAQ2File(File file) {
        this.file = file;
        if (isImage()) {
            // Decoded once, at construction. decodeFile returns null for an unreadable image,
            // leaving bitmap null.
            this.bitmap = BitmapFactory.decodeFile(file.getPath());
        }
    }

    public String getContentType() {
        String name = file.getName().toLowerCase();
        // Only the extension decides; it is lowercased first, so ".JPG" counts as jpeg.
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        // Any other extension is sent as generic binary.
        return "application/octet-stream";
    }

    public boolean isImage() {
        return getContentType().startsWith("image/");
    }
}
