/*
 * Links an id and user string to one chosen MultipleChoiceAnswer.
 */
package com.alsarel.tulip.Type;

public class UserMultipleAnswer implements TulipType
{
    public int id;
    public String user;
    public MultipleChoiceAnswer answer;
}
