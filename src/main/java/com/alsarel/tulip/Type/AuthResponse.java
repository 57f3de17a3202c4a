package com.alsarel.tulip.Type;

/**
 * Reply of the phone-token checks: status (0 new user / 1 needs a password renewal / ...), the
 * verified phone number and, for an existing account, its token and whether it uses a password.
 */
public class AuthResponse implements TulipType {
    /**
     * A plain number; callers compare it with the states named in the class comment.
     */
    public int status;
    public String phoneNumber;
    public String accountToken;
    /**
     * False by default, so a reply without this value reads as no password.
     */
    public boolean usePassword;
}
