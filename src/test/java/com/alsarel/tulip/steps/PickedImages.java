package com.alsarel.tulip.steps;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's gallery, as a photo picker hands its images over: content URIs of PNG images. The
 * provider answers their type; their bytes are served through Robolectric's content resolver (a
 * provider's file descriptors can't be closed on this JVM).
 */
public class PickedImages extends ContentProvider {

    /**
     * Must match the authority used in every URI that add returns.
     */
    static final String AUTHORITY = "com.alsarel.tulip.steps.gallery";

    /** Puts the bitmap in the gallery and returns the URI a picker would return for it. */
    static Uri add(Bitmap image) throws IOException {
        // Registers the provider for the authority each time, so any test may call add first.
        Robolectric.setupContentProvider(PickedImages.class, AUTHORITY);
        // A new temp file for each image, so two images never share a name or URI.
        File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file name is the URI path, which makes each URI unique.
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getName()).build();
        // Every open gets a fresh stream from the start of the file, so an image can be read more
        // than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // The supplier cannot throw a checked exception, so the missing file is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI from this provider is reported as a PNG image.
        return "image/png";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
