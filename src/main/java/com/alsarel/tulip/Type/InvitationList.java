package com.alsarel.tulip.Type;

import java.util.List;

/**
 * The invitation list with the time of the last invitation sent.
 */
public class InvitationList implements TulipType {
    /**
     * Kept as text, not a parsed time; null until assigned.
     */
    public String last_invited_time;
    public List<Invitation> invitationList;
}
