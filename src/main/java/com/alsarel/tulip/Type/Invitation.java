package com.alsarel.tulip.Type;

/**
 * One invitation. type 0 is one this user sent; 1 and 2 are received ones (1 once its reward was
 * taken, 2 while it can be claimed). is_sent is also set on the client after sending.
 */
public class Invitation implements TulipType {
    public int id;
    /**
     * Compared against 0, 1 and 2 as plain numbers; there is no enum.
     */
    public int type;
    public String sender_name;
    public String receiver_name;
    public String receiver_phone;
    public boolean is_sent;
}
