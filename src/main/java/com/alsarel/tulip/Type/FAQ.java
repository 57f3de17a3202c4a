package com.alsarel.tulip.Type;

/**
 * One question and its answer.
 */
public class FAQ implements TulipType {
    /**
     * No initializers, so either stays null until assigned.
     */
    public String title;
    public String content;
}
