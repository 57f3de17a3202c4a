/*
 * Holds a list of `MatchHistory` records.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class MatchHistories implements TulipType {
    public ArrayList<MatchHistory> histories;
}
