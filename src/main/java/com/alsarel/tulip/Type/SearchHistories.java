/*
 * Holds a list of `SearchHistory` records.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class SearchHistories implements TulipType {
    public ArrayList<SearchHistory> histories;
}
