package com.alsarel.tulip.Type;

/**
 * A user embedded in a match or search history entry, with the user's profile values.
 */
public class HistoryUser implements TulipType {
    public int id;
    /**
     * A nested object; it stays null until assigned, so check it before reading.
     */
    public UserProfileValue profile;
}
