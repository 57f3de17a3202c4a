/*
 * Holds one promotion code with its id and url.
 */
package com.alsarel.tulip.Type;

public class PromotionCode implements TulipType {
    public int id;
    public String url;
    public String code;
}
