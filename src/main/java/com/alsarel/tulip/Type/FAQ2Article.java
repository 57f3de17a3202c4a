package com.alsarel.tulip.Type;

import java.util.ArrayList;

/**
 * A FAQ article with its tags. The lowercased title, alias and content are kept for searching.
 * Natural order puts the most significant article first.
 */
public class FAQ2Article implements TulipType, Comparable<FAQ2Article> {
    public int id;
    public String title;
    public String alias;
    public int significance;
    public String content;
    public ArrayList<FAQ2Tag> tags = new ArrayList<>();

    /**
     * Lowercased once at construction; changing title, alias or content later leaves these stale.
     */
    public String titleLower;
    public String aliasLower;
    public String contentLower;

    public FAQ2Article(int id, String title, String alias, int significance, String content) {
        this.id = id;
        this.title = title;
        this.alias = alias;
        this.significance = significance;
        this.content = content;
        // All three must be non-null, or toLowerCase throws here. It uses the default locale, so
        // results follow the device language.
        this.titleLower = title.toLowerCase();
        this.aliasLower = alias.toLowerCase();
        this.contentLower = content.toLowerCase();
    }

    /**
     * The tag names, in the order of the tags.
     */
    public ArrayList<String> tagsToString() {
        ArrayList<String> names = new ArrayList<>();
        for (FAQ2Tag tag : tags) {
            names.add(tag.name);
        }
        return names;
    }

    public boolean containsTagId(int tagId) {
        for (FAQ2Tag tag : tags) {
            if (tag.id == tagId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(FAQ2Article other) {
        // Arguments swapped so higher significance sorts first. Example: 5 comes before 2. Equal
        // values keep their order under a stable sort.
        return Integer.compare(other.significance, this.significance);
    }
}
