package com.alsarel.tulip.Type;

import java.util.ArrayList;

/**
 * Wrapper for the FAQ articles; the list starts empty so items can be added at once.
 */
public class FAQ2Articles implements TulipType {
    /**
     * Starts empty, so a new instance needs no null check before add.
     */
    public ArrayList<FAQ2Article> items = new ArrayList<>();
}
