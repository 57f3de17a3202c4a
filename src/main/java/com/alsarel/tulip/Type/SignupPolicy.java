package com.alsarel.tulip.Type;

/**
 * One signup policy; order gives its position in the list.
 */
public class SignupPolicy implements TulipType {
    public String name;
    public String url;
    public boolean required;
    public int order;
}
