/*
 * Holds in-progress profile choices. Region, job, major and university are held as option objects,
 * and job, major and university also have free-text `temp` alternatives. Numeric profile fields
 * sit alongside them.
 */
package com.alsarel.tulip.Type;

public class TempProfile implements TulipType {
    public Region region;

    /**
     * Each chosen option object sits next to its free-text `temp` field. For jobs there is also a
     * separate place of work.
     */
    public Job job;
    public String tempJob;
    public String placeOfWork;

    public Major major;
    public String tempMajor;

    public University university;
    public String tempUniversity;

    public int user;
    public int educationLevel;
    public float height;
    public int smoking;
    public int religion;
}
