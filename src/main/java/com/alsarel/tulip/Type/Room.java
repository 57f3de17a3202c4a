/*
 * Describes one chat room between a requesting user and a responding user. Each side has its own
 * status, new flag and close flag, plus remaining time and limit counters and the last message.
 * The `target_*` fields describe the other participant for display. Several flags and counters
 * start explicitly at zero or false.
 */
package com.alsarel.tulip.Type;

public class Room implements TulipType {
    public int id;
    public String latest_time;
    /**
     * The requesting and responding users are held both as strings and as int ids.
     */
    public String request_user;
    public String response_user;
    public int response_user_id;
    public int request_user_id;
    public int request_status;
    public int response_status;
    public boolean request_new;
    public boolean response_new;
    public int remain_time;
    public int remain_limit;
    public Message last_message;

    /**
     * `target_id` starts at 0. It is paired with the display fields below for the other user.
     */
    public int target_id = 0;
    public String target_name;
    public String target_nickname;
    public String target_photo;
    public String target_region;
    public String target_job;
    public int target_gender;
    public int target_age;

    public int chat_opened_type;
    public String profile_open_time;
    public String created_time;

    public int new_message_count = 0;

    /**
     * Flags for opening, free use, lucky mode and per-side closing follow. Only some of them have
     * explicit false defaults.
     */
    public int super_accept_user_id;
    public boolean is_opened;
    public boolean is_free_response = false;
    public boolean is_free_request = false;
    public boolean is_lucky = false;
    public boolean request_close;
    public boolean response_close;

    public boolean match_close = false;

    public boolean show_photo_auth;
    public String retry_message;
}
