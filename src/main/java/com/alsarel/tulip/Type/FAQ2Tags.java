package com.alsarel.tulip.Type;

import java.util.ArrayList;

/**
 * Wrapper for the FAQ tags; the list starts empty so items can be added at once.
 */
public class FAQ2Tags implements TulipType {
    /**
     * Starts empty, so a new instance needs no null check before add.
     */
    public ArrayList<FAQ2Tag> items = new ArrayList<>();
}
