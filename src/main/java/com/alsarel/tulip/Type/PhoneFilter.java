/*
 * Holds one filtered phone number with its url and owning user.
 */
package com.alsarel.tulip.Type;

public class PhoneFilter implements TulipType {
    public String filterNumber;
    public String url;
    public String user;
}
