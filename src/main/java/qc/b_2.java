package qc;

import java.io.File;

/**
 * Static pass-throughs to the matching f_2 methods.
 */
public final class b_2 extends f_2 {

    public b_2() { }

    public static String a(File file) {
        return f_2.a(file);
    }

    public static String b(File file) {
        return f_2.b(file);
    }

}
