package com.alsarel.tulip.Type;

/**
 * An emoji offered when leaving a chat room; image is a stored path or url.
 */
public class ExitEmoji implements TulipType {
    public int id;
    /**
     * A path or url as text; loading it is up to the caller.
     */
    public String image;
}
