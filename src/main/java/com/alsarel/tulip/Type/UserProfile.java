/*
 * Profile payload where region, job, university and major are plain strings, while religion,
 * smoking and education level are integer codes.
 */
package com.alsarel.tulip.Type;

public class UserProfile implements TulipType
{
    public int educationLevel;
    public int user;
    /**
     * The minimum and maximum together give the sought age range.
     */
    public int seekingAgeMin;
    public int seekingAgeMax;
    public boolean sameReligion;
    public boolean avoidFriends;
    public float height;
    public String region;
    public String regionText;
    public int religion;

    public String job;
   public String placeOfWork;
   public String university;
   public String major;

   public String tempJob;
   public String tempUniversity;
   public String tempMajor;

   public int smoking;

   /**
    * Five free-text answers plus a comment, all stored as strings.
    */
   public String question1;
   public String question2;
   public String question3;
   public String question4;
   public String question5;
   public String comment;

}
