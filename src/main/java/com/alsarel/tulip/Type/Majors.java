/*
 * Holds a list of `Major` entries read as a single result.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class Majors implements TulipType {
    public ArrayList<Major> majors;
}
