/*
 * Holds one manner comment: the reviewer, the reviewee, a score, text, a url and a created string.
 */
package com.alsarel.tulip.Type;

public class MannerComment implements TulipType {
    public String reviewer;
    public String reviewee;
    public int manner;
    public String comment;

    public String url;
    public String created;

    /**
     * Starts as false, unlike the other fields, which are left to their Java defaults.
     */
    public boolean deleted = false;
}
