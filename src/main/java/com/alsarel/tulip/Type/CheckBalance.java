package com.alsarel.tulip.Type;

/**
 * Reply of GET /api/accounts/check_balance/: the tulip balance and the free-use switches and
 * intervals. AppPreferences.saveCheckBalance stores it when status is 0.
 */
public class CheckBalance implements TulipType {
    /**
     * Read before the other fields; AppPreferences stores them only when this is 0.
     */
    public int status;
    public int tulipAmount;
    public boolean isFreeSearch;
    public boolean isFreeChat;
    public boolean isFreePinkHeart;
    public boolean isChatOpen;
    /**
     * Times are kept as the text received and are not parsed here.
     */
    public String lastSearchTime;
    public String lastChatTime;
    /**
     * Plain ints; this class fixes no unit for them.
     */
    public int freeSearchInterval;
    public int freeChatInterval;
    public int freePinkHeartInterval;
    public boolean freeChatMode;
    public boolean freePinkHeartMode;
    public boolean isFreeFeelingLucky;
    public boolean isFreeSuperAccept;
    public String couponEndDate;
}
