/*
 * University entry with id, name, url and a nullable selection flag.
 */
package com.alsarel.tulip.Type;

public class University implements TulipType
{
    public int id;
    public String name;
    public String url;
    public Boolean isSelect;
}
