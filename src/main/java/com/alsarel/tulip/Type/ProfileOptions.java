/*
 * Holds a list of `ProfileOption` items.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class ProfileOptions implements TulipType {
    public ArrayList<ProfileOption> items;
}
