/*
 * Describes one question with its group, theme, text and answer type.
 */
package com.alsarel.tulip.Type;

public class Question implements TulipType {
    public int id;
    public String group;
    public String theme;
    public String question;
    public int answerType;
    /**
     * This is a boxed `Boolean`, so it can be null, unlike the primitive flags.
     */
    public Boolean requirement;
}
