/*
 * Holds a list of UserFilterValue records in the field filters.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class UserFilterValues implements TulipType
{
   public ArrayList<UserFilterValue> filters;
}
