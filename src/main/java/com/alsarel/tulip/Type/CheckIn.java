/*
 * A plain data holder with public fields and no methods, so it checks no ranges or invariants of
 * its own; a key missing from the JSON leaves its field at the Java default of 0, false or null.
 */
package com.alsarel.tulip.Type;

/**
 * Reply of POST /api/check_in/: the user's state, counters, prices and switches that MainActivity
 * stores in AppPreferences, plus the app versions and the current event. Gson fills the fields by
 * the JSON key names.
 */
public class CheckIn implements TulipType {
    public int verified;
    public int newCardsCount;
    public int newChatCount;
    public int newCommentCount;
    public int notAnsweredCount;
    public int invitationCount;
    /**
     * Prices are plain ints; no unit or range is checked here.
     */
    public int searchPrice;
    public int selectPrice;
    public int retryPrice;
    public int requestPrice;
    public int superChatPrice;
    public int pinkHeartPrice;
    public boolean noFBLoginRequirement;
    public int likeOpenPrice;
    public int infoStatus;
    public int photoStatus;
    public int essayStatus;
    public boolean responseEvent;
    public String responseEventMessage;
    public boolean requestEvent;
    public int invitationPrice;
    public boolean showNotification;
    public boolean superChatStart;
    public boolean pinkHeartStart;
    public int searchAgeExtraMax;
    public int searchAgeExtraUnit;
    public int searchDistanceExtraMax;
    public int searchDistanceExtraUnit;
    public int searchLoginExtraMax;
    public int searchLoginExtraUnit;
    public boolean isConsumeFirst;
    public int maxAlbumPhotoNum;
    public boolean showPhotoAuthMark;
    public int minStatusCode;
    public boolean isSmallPreview;
    public int invitationCreateLimit;
    public int minNotificationCode;
    public int age;
    public int gender;
    public int rejoinLimitDay;
    public boolean checkAppEvent;
    public int rType;
    public boolean superAcceptStart;
    public int superAcceptPrice;
    public boolean exitEmojiStart;
    public boolean feelingLuckyStart;
    public int feelingLuckyPrice;
    public int luckyProfileOpenLimit;
    public boolean showReviewRequest;
    public String reviewRequestTitle;
    public String reviewRequestSubtitle;
    public boolean showPolicyMenu;
    public boolean applyNewChatWeb;
    public boolean addStoreItem;
    public String profileRequestTitle;
    public boolean pinkHeartOnly;
    /**
     * Both versions arrive as strings, so any comparison between them is left to the code that
     * reads these fields.
     */
    public String latestVersionAndroid;
    public String minVersionAndroid;
    /**
     * Unlike the camelCase fields, this name has an underscore, so it is filled only from the key
     * last_event and stays null when the reply has none.
     */
    public TulipEvent last_event;
}
