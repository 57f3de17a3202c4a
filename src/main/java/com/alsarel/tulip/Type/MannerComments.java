/*
 * Holds a list of `MannerComment` entries.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class MannerComments implements TulipType {
    public ArrayList<MannerComment> comments;
}
