/*
 * Records one search result pair, with the match and match history held as strings and selection
 * and deletion flags.
 */
package com.alsarel.tulip.Type;

public class SearchHistory implements TulipType {
    public int pairID;
    public String created;
    public String searcher;
    public String match;
    public String matchHistory;

    public boolean selected;
    public boolean deleted;

    public String url;
}
