package com.alsarel.tulip.Type;

/**
 * The three essay answers and the review status of the essay.
 */
public class Essay implements TulipType {
    public String question1;
    public String question2;
    public String question3;
    /**
     * One review state covers all three answers.
     */
    public int essayStatus;
}
