/*
 * Holds one notice with a title, content and a created string.
 */
package com.alsarel.tulip.Type;

public class Notice implements TulipType {
    public String title;
    public String content;
    public String created;
}
