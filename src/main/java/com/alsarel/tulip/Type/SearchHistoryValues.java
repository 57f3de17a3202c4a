/*
 * Holds a list of `SearchHistoryValue` records.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class SearchHistoryValues implements TulipType {
    public ArrayList<SearchHistoryValue> histories;
}
