/*
 * Holds a list of `MatchHistoryValue` records.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class MatchHistoryValues implements TulipType {
    public ArrayList<MatchHistoryValue> histories;
}
