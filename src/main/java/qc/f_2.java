package qc;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * File-name helpers that b_2 passes through, taken from kotlin.io's file utilities: a gives the
 * extension ("photo.jpg" gives "jpg"), b the name without it ("photo.jpg" gives "photo").
 */
public class f_2 {

    public static String a(File file) {
        return FilesKt.getExtension(file);
    }

    public static String b(File file) {
        return FilesKt.getNameWithoutExtension(file);
    }
}
