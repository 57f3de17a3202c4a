/*
 * Holds a package-private list of `Question` entries.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class Questions implements TulipType {
    ArrayList<Question> questions;

}
