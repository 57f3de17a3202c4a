/*
 * Holds a user's search preferences: range, region text, an age window, auth flags and
 * preferences, and same-school or work rules. A login limit is kept with them.
 */
package com.alsarel.tulip.Type;

public class SearchSetting implements TulipType {
    public boolean isUpdated;

    public int searchRange;
    public String regionText;
    /**
     * Min and max form the age window, and nothing in this class checks that min does not exceed
     * max.
     */
    public int seekingAgeMin;
    public int seekingAgeMax;

    /**
     * Each `is*Auth` flag is held separately from the matching `prefer*` flag.
     */
    public boolean isEmailAuth;
    public boolean preferEmailAuth;
    public boolean isPhotoAuth;
    public boolean preferPhotoAuth;
    public boolean isUniversityAuth;
    public boolean isWorkAuth;

    public int sameUniversity;
    public boolean sameReligion;
    public boolean blockSameWork;
    public boolean avoidFriends;

    public int searchLoginLimit;
}
