/*
 * Holds one user's notification switches. There is one group for email alerts and one for SMS
 * alerts, each covering likes, chat requests, new messages and chat opening. Rejection and
 * free-feature flags sit alongside them.
 */
package com.alsarel.tulip.Type;

public class NotificationSetting implements TulipType {
    public int user;
    public boolean smsReject;
    public boolean freeSearch;
    public boolean freeChat;
    public boolean emailLike;
    public boolean emailChatRequest;
    public boolean emailNewMessage;
    public boolean emailChatOpen;

    /**
     * These SMS flags mirror the four email flags above, one for one.
     */
    public boolean smsLike;
    public boolean smsChatRequest;
    public boolean smsNewMessage;
    public boolean smsChatOpen;

}
