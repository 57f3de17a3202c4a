/*
 * Holds a user's store balances and notice state.
 */
package com.alsarel.tulip.Type;

public class StoreInfo implements TulipType {
    /**
     * The counts start at -1 rather than Java's default of 0, and `hideNotice` starts true.
     */
    public int tulips = -1;
    public int chatChances = -1;
    public int inUseChances = -1;
    public int notAnsweredCount;
    public String promotionCode;
    public boolean hideNotice = true;
}
