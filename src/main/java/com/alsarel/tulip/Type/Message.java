/*
 * Holds one chat message with its sender id, text, image, read state and date.
 */
package com.alsarel.tulip.Type;

public class Message implements TulipType {
    /**
     * `message_id` and the send and push flags start explicitly at zero or false.
     */
    public int message_id = 0;
    public int user_id;
    public String content;
    public String image;
    public boolean read;
    public String date;
    public boolean isPush = false;
    public boolean is_send = false;
    /**
     * Holds raw image bytes next to the string `image` field.
     */
    public byte[] stored_image;
}
