/*
 * Links one option number and its text to a `Question`.
 */
package com.alsarel.tulip.Type;

public class MultipleChoiceAnswer implements TulipType {
    public Question question;
    public int id;
    public int optionNumber;
    public String optionText;
}
