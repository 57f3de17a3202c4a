/*
 * Holds a list of `PhoneFilter` entries.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class PhoneFilters implements TulipType {
    public ArrayList<PhoneFilter> filters;
}
