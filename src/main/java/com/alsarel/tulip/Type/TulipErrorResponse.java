/*
 * Error payload carrying a detail message and an integer code.
 */
package com.alsarel.tulip.Type;

public class TulipErrorResponse implements TulipType
{
    public String detail;
    public int code;
}
