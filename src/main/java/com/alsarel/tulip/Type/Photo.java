/*
 * Holds a user's small photo with its status and auth and selfie flags.
 */
package com.alsarel.tulip.Type;

public class Photo implements TulipType {
    public int user;
    public String smallPhoto1;
    public int photoStatus;
    public boolean is_auth;
    public boolean is_selfie;
}
