/*
 * Holds a list of UserProfile records in the field profiles.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class UserProfiles implements TulipType
{
   public ArrayList<UserProfile> profiles;
}
