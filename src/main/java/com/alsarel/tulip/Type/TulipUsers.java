/*
 * Wraps a list of TulipUser records in the field tulipUsers.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class TulipUsers implements TulipType
{
    public ArrayList<TulipUser> tulipUsers;
}
