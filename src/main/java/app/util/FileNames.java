package app.util;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * Static pass-throughs to kotlin.io.FilesKt's file-name helpers: getExtension gives the extension
 * ("photo.jpg" gives "jpg"), getNameWithoutExtension the name without it ("photo.jpg" gives
 * "photo").
 */
public final class FileNames {

    public FileNames() { }

    /**
     * Only the last dot counts: "archive.tar.gz" gives "gz" here and "archive.tar" below.
     */
    public static String getExtension(File file) {
        return FilesKt.getExtension(file);
    }

    public static String getNameWithoutExtension(File file) {
        return FilesKt.getNameWithoutExtension(file);
    }

}
