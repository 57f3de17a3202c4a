/*
 * Holds a page of messages with its unread count, last read id and a target-closed flag.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class Messages implements TulipType {
    public ArrayList<Message> messages;
    public int un_read_count;
    public int last_read_id;
    public boolean is_target_closed = false;
}
