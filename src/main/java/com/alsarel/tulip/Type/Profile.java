/*
 * Holds a user's profile fields. Coded choices such as gender, education, religion and smoking are
 * stored as ints, and height is a double. A separate set of booleans sits beside the numeric
 * fields.
 */
package com.alsarel.tulip.Type;

public class Profile implements TulipType {
    public String name;
    public String birthday;
    public int gender;
    public String job;
    public String work;
    public int education;
    public String major;
    public String university;
    public int religion;
    public double height;
    public int smoking;
    public String comment;
    public int infoStatus;

    /**
     * Each flag matches one primitive field above (height, education, smoking, religion). Those
     * fields default to zero and cannot themselves hold null.
     */
    public boolean isHeightNull;
    public boolean isEducationNull;
    public boolean isSmokingNull;
    public boolean isReligionNull;
}
