/*
 * Records the state of one lucky match, linking a host, a guest, a room and its last message.
 */
package com.alsarel.tulip.Type;

public class Lucky implements TulipType {
    public boolean is_host;
    public boolean is_room_opened;
    public String created_time;
    public double remained_seconds;
    public String expiration_time;
    public int host_id;
    public int guest_id;
    public int room_id;
    public int chat_opened_type;
    public String room_opened_time;
    public String profile_open_time;
    public int new_message_count;
    public int match_id;
    public Message last_message;
    public boolean match_close;

    /**
     * Any positive host, guest or room id counts as existing. All three at their default of zero
     * give false.
     */
    public boolean exists() {
        return host_id > 0
                || guest_id > 0
                || room_id > 0;
    }
}
