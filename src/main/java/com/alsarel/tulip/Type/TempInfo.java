/*
 * Holds a user id with a temporary name and comment.
 */
package com.alsarel.tulip.Type;

public class TempInfo implements TulipType {
    public int user;
    public String name;
    public String comment;
}
