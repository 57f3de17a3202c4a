package com.alsarel.tulip.Type;

import java.util.List;

/**
 * Wrapper for the invite list.
 */
public class InviteList implements TulipType {
    /**
     * No initializer, unlike the FAQ2 wrappers, so this may be null.
     */
    public List<InviteListItem> inviteList;
}
