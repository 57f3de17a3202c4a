/*
 * Expanded profile where region, job, university and major are objects rather than the strings of
 * UserProfile, plus age, name, gender, verification and mutual-friend data.
 */
package com.alsarel.tulip.Type;

public class UserProfileValue implements TulipType
{
    public int educationLevel;
    public int user;
    public int seekingAgeMin;
    public int seekingAgeMax;
    public boolean sameReligion;
    public boolean avoidFriends;
    /**
     * mutualFriends starts empty and mutualType starts at -3, so these are the values read when
     * nothing assigns them.
     */
    public String mutualFriends="";
    public int mutualType=-3;
    /**
     * Stored as a double here, unlike the float in UserProfile.
     */
    public double height;
    public Region region;
    public String regionText;
    public int verified;
    public int religion;

    public Job job;

    public String placeOfWork;
    public University university;
    public Major major;

    public String tempJob;
    public String tempUniversity;
    public String tempMajor;

    public int smoking;

    public String question1;
    public String question2;
    public String question3;
    public String question4;
    public String question5;
    public String comment;
    public int age;
    public String name;
    public int genderInteger;

}
