/*
 * Filter record whose answer is kept as a plain string.
 */
package com.alsarel.tulip.Type;

public class UserFilter implements TulipType
  {
    public int id;
    public String user;
    public String answer;
    public String url;
  }
