/*
 * Holds a list of `PromotionCode` entries.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class PromotionCodes implements TulipType {
    public ArrayList<PromotionCode> promotionCodes;
}
