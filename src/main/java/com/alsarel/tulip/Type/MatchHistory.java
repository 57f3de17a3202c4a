/*
 * Describes one match between a requestor and a respondent. The requestor and respondent are held
 * as plain strings. Each side has its own like value, chat flag, new-item flags, delete and cancel
 * flags, and timestamps kept as strings. Shared fields at the top cover limits and mutual-friend
 * data.
 */
package com.alsarel.tulip.Type;

public class MatchHistory implements TulipType {
    public boolean likeAvailable;
    public int mutualType;
    public String mutualFriends;
    public String showLimitTime;
    public int remainLimit;
    public int deleteLimit;

    public int id;
    public String created;

    /**
     * Requestor-side state: `requestorLike` is an int, while chat, new, delete and cancel are
     * booleans, and each time is a string.
     */
    public String requestor;
    public int requestorLike;
    public String requestorLikeTime;
    public boolean requestorChat;
    public String requestorChatTime;
    public boolean requestorLikeNew;
    public boolean requestorChatNew;
    public boolean requestorDelete;
    public boolean requestorCancel;
    /**
     * These respondent-prefixed fields sit in the requestor block.
     */
    public boolean respondentLikeOpen;
    public String respondentLikeOpenTime;
    public boolean noRequestorReturn;

    /**
     * Respondent-side state mirrors the requestor block and adds the pink-heart and super-chat
     * fields.
     */
    public String respondent;
    public int respondentLike;
    public String respondentLikeTime;
    public boolean respondentChat;
    public String respondentChatTime;
    public boolean respondentLikeNew;
    public boolean respondentChatNew;
    public boolean respondentDelete;
    public boolean isPinkHeart;
    public boolean isSuperChat;
    public String superChatMessageValue;
    public boolean respondentCancel;
}
