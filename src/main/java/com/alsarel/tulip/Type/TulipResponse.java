/*
 * Generic reply with integer status, detail text and an extra string.
 */
package com.alsarel.tulip.Type;

public class TulipResponse implements TulipType
{
    public int status;
    public String detail;
    public String extra;
}
