/*
 * Carries the same match data as `MatchHistory`, but the requestor and respondent are full
 * `HistoryUser` objects instead of strings. It adds cancel times for both sides and has no
 * mutual-friend fields. Likes are ints, flags are booleans, and times are strings.
 */
package com.alsarel.tulip.Type;

public class MatchHistoryValue implements TulipType {
    public boolean likeAvailable;
    public String showLimitTime;
    public int remainLimit;
    public int deleteLimit;

    public int id;
    public String created;

    /**
     * Requestor-side fields, including `requestorCancelTime`, which `MatchHistory` lacks.
     */
    public HistoryUser requestor;
    public int requestorLike;
    public String requestorLikeTime;
    public boolean requestorChat;
    public String requestorChatTime;
    public boolean requestorLikeNew;
    public boolean requestorChatNew;
    public boolean requestorDelete;
    public boolean requestorCancel;
    public String requestorCancelTime;
    public boolean respondentLikeOpen;
    public String respondentLikeOpenTime;
    public boolean noRequestorReturn;

    /**
     * Respondent-side fields, with its own cancel time and the super-chat message.
     */
    public HistoryUser respondent;
    public int respondentLike;
    public String respondentLikeTime;
    public boolean respondentChat;
    public String respondentChatTime;
    public boolean respondentLikeNew;
    public boolean respondentChatNew;
    public boolean respondentDelete;
    public boolean respondentCancel;
    public String respondentCancelTime;
    public boolean isPinkHeart;
    public boolean isSuperChat;
    public String superChatMessageValue;
}
