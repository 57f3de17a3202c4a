/*
 * A FAQ tag holding an id, display name and significance, all set by the constructor.
 */
package com.alsarel.tulip.Type;

/**
 * A FAQ category tag.
 */
public class FAQ2Tag implements TulipType {
    public int id;
    public String name;
    public int significance;

    public FAQ2Tag(int id, String name, int significance) {
        this.id = id;
        this.name = name;
        this.significance = significance;
    }
}
