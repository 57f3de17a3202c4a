/*
 * Stores one region option as an id, a name and a url.
 */
package com.alsarel.tulip.Type;

public class Region implements TulipType {
    public int id;
    public String name;
    public String url;
}
