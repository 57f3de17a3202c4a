/*
 * Carries the same fields as `SearchHistory`, except that `match` is a full `HistoryUser` object.
 * It also adds `showLimitTime`.
 */
package com.alsarel.tulip.Type;

public class SearchHistoryValue implements TulipType {
    public int pairID;
    public String created;
    public String searcher;
    public HistoryUser match;
    public String matchHistory;

    public boolean selected;
    public boolean deleted;
    public String showLimitTime;

    public String url;
}
