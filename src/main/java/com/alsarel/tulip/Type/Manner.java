/*
 * Holds one integer manner score.
 */
package com.alsarel.tulip.Type;

public class Manner implements TulipType {
    public int manner;
}
