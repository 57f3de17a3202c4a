/*
 * Holds one notification message with its created string.
 */
package com.alsarel.tulip.Type;

public class Notification implements TulipType {
    public String created;
    public String message;
}
