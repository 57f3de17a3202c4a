/*
 * User record with login token and profile basics.
 */
package com.alsarel.tulip.Type;

public class TulipUser implements TulipType
{
    public int id;
    public String name;
    public String phoneNumber;
    public String birthDay;
    public int age;
    public String access_token;
    /**
     * Stays -1 unless a value is assigned.
     */
    public int genderInteger=-1;
    public Boolean usePassword;
    public int verified;
}
