/*
 * Holds a list of `Notice` entries.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class Notices implements TulipType {
    public ArrayList<Notice> notices;
}
