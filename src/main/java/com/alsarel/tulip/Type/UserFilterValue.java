/*
 * Filter record whose answer is a MultipleChoiceAnswer object, not text.
 */
package com.alsarel.tulip.Type;

public class UserFilterValue implements TulipType
  {
    public int id;
    public String user;
    public MultipleChoiceAnswer answer;
    public String url;
  }
