package com.alsarel.tulip.Type;

/**
 * One entry in the list of jobs.
 */
public class Job implements TulipType {
    public int id;
    public String name;
    /**
     * Kept as text and not checked here.
     */
    public String url;
}
