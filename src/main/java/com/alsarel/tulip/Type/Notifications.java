/*
 * Holds a list of `Notification` entries.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class Notifications implements TulipType {
    public ArrayList<Notification> notifications;
}
