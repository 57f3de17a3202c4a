/*
 * Holds a list of UserFilter records in the field filters.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class UserFilters implements TulipType
{
    public ArrayList<UserFilter> filters;
}
