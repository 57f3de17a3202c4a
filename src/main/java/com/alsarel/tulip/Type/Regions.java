/*
 * Holds a list of `Region` entries.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class Regions implements TulipType {
    public ArrayList<Region> regions;
}
