package com.alsarel.tulip.Type;

/**
 * One entry of the invite list: the invited contact, as sent by sendInvitation.
 */
public class InviteListItem implements TulipType {
    public int id;
    public String name;
    /**
     * The phone is kept as text, so leading zeros survive.
     */
    public String phone;
}
