/*
 * Holds a list of `Room` entries.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class Rooms implements TulipType {
    public ArrayList<Room> rooms;
}
