/*
 * Holds a list of UserProfileValue records in the field profileValues.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class UserProfileValues implements TulipType
{
    public ArrayList<UserProfileValue> profileValues;
}
