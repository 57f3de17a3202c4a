package qc;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * Static pass-throughs to kotlin.io.FilesKt's file-name helpers: a gives the extension
 * ("photo.jpg" gives "jpg"), b the name without it ("photo.jpg" gives "photo").
 */
public final class b_2 {

    public b_2() { }

    public static String a(File file) {
        return FilesKt.getExtension(file);
    }

    public static String b(File file) {
        return FilesKt.getNameWithoutExtension(file);
    }

}
