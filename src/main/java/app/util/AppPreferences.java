/*
 * Keeps the app's persisted settings and server-sent values in one static SharedPreferences store:
 * prices, limits, free-use flags, unread counters, profile-check settings, tokens, filter answers
 * and billing prices. setPreferences must run before any other method, since every getter and
 * setter goes through the shared preferences field. Most setters open their own editor, write one
 * key and commit at once. The bulk savers, saveCheckBalance and saveCheckProfileStatus, write many
 * keys in a single commit, and only when the response status is zero. Their keys are the same ones
 * the single getters read, so a later single setter overwrites what a bulk save wrote, and the
 * other way round.
 */
package app.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.alsarel.tulip.Type.CheckBalance;
import com.alsarel.tulip.Type.CheckProfileStatus;
import com.alsarel.tulip.Type.MultipleChoiceAnswer;
import com.alsarel.tulip.Type.Question;
import com.alsarel.tulip.Type.UserFilterValue;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class AppPreferences {

    /**
     * The single store behind every method here. It stays null until setPreferences is called, and
     * any earlier call dereferences it and throws a NullPointerException.
     */
    private static SharedPreferences preferences;

    /**
     * Each call returns a fresh editor. Changes made on it reach the store only after commit,
     * which is why every setter below calls commit on the same editor it filled.
     */
    public static SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    /**
     * Must be called once, before anything else in this class. Calling it again switches all later
     * reads and writes to the new store, and the old one is left untouched.
     */
    public static void setPreferences(SharedPreferences preferences) {
        AppPreferences.preferences = preferences;
    }


    /**
     * Defaults to zero until a balance is saved. In this class the amount is written only by
     * saveCheckBalance.
     */
    public static int getTulipAmount() {
        return preferences.getInt("TULIP_AMOUNT", 0);
    }

    /**
     * Written by saveCheckBalance and by setFree, which checkFreeSearch calls. Whichever ran last
     * decides the value.
     */
    public static boolean isFreeSearch() {
        return preferences.getBoolean("IS_FREE_SEARCH", false);
    }

    /**
     * In this class this flag, isFreePinkHeart and isChatOpen are written only by
     * saveCheckBalance, so each stays false until a balance with status zero has been saved.
     */
    public static boolean isFreeChat() {
        return preferences.getBoolean("IS_FREE_CHAT", false);
    }

    public static boolean isFreePinkHeart() {
        return preferences.getBoolean("IS_FREE_PINK_HEART", false);
    }

    /**
     * Set by saveCheckBalance and by setFreePFeelingLucky. The last writer wins.
     */
    public static boolean isFreeFeelingLucky() {
        return preferences.getBoolean("IS_FREE_FEELING_LUCKY", false);
    }

    public static boolean isFreeSuperAccept() {
        return preferences.getBoolean("IS_FREE_SUPER_ACCEPT", false);
    }

    public static boolean isChatOpen() {
        return preferences.getBoolean("IS_CHAT_OPEN", false);
    }

    /**
     * The default of 3 is also the value setSearchPrice stores for a zero or negative price. A
     * never-set key and a rejected price therefore read back the same.
     */
    public static int getSearchPrice() {
        return preferences.getInt("SEARCH_PRICE", 3);
    }

    public static int getSelectPrice() {
        return preferences.getInt("SELECT_PRICE", 1);
    }

    public static int getSuperAcceptPrice() {
        return preferences.getInt("SUPER_ACCEPT_PRICE", 5);
    }

    public static int getPinkHeartPrice() {
        return preferences.getInt("PINK_HEART_PRICE", 1);
    }

    public static int getRequestPrice() {
        return preferences.getInt("REQUEST_PRICE", 1);
    }

    public static int getInvitationPrice() {
        return preferences.getInt("INVITATION_PRICE", 10);
    }

    /**
     * Defaults to 24. setInvitationCreateLimit stores any int, zero and negatives included.
     */
    public static int getInvitationCreateLimit() {
        return preferences.getInt("INVITATION_CREATE_LIMIT", 24);
    }

    public static  int getFeelingLuckyPrice() {
        return preferences.getInt("FEELING_LUCKY_PRICE", 2);
    }

    /**
     * Unlike most price setters here, the value is stored as given, with no check for zero or
     * negative.
     */
    public static void setFeelingLuckyPrice(int price) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("FEELING_LUCKY_PRICE", price);
        editor.commit();
    }

    public static  int getFeelingLuckyProfileOpenLimit() {
        return preferences.getInt("FEELING_LUCKY_PROFILE_OPEN_LIMIT", 12);
    }

    public static void setFeelingLuckyProfileOpenLimit(int limit) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("FEELING_LUCKY_PROFILE_OPEN_LIMIT", limit);
        editor.commit();
    }

    public static int getLikeOpenPrice() {
        return preferences.getInt("LIKE_OPEN_PRICE", 2);
    }

    /**
     * A price of zero or below is swapped for 2, the same value getLikeOpenPrice returns when
     * nothing is stored. For example, a server value of 0 reads back as 2, and a value of 4 reads
     * back as 4.
     */
    public static void setLikeOpenPrice(int price) {
        SharedPreferences.Editor editor = getEditor();
        if ( price > 0 ) {
            editor.putInt("LIKE_OPEN_PRICE", price);
        } else {
            editor.putInt("LIKE_OPEN_PRICE", 2);
        }
        editor.commit();
    }

    /**
     * Both intervals come from saveCheckBalance. The pink heart default is 24*60 = 1440.
     * checkFreeSearch passes the search interval to TulipUtils.getRemainingSeconds.
     */
    public static int getFreeSearchInterval() {
        return preferences.getInt("FREE_SEARCH_INTERVAL", 360);
    }

    public static int getFreePinkHeartInterval() {
        return preferences.getInt("FREE_PINK_HEART_INTERVAL", 24*60);
    }

    /**
     * Returns the empty string when no balance has been saved. checkFreeSearch treats that as "no
     * search time" and leaves the free-search flag as it is.
     */
    public static String getLastSearchTime() {
        return preferences.getString("LAST_SEARCH_TIME", "");
    }

    public static String getLastChatTime() {
        return preferences.getString("LAST_CHAT_TIME", "");
    }

    public static int getRType() {
        return preferences.getInt("R_TYPE", 0);
    }

    /**
     * Falls back to Constants.unusedLabel, not to an empty string, when setAcceptedPolicy has
     * never run.
     */
    public static String getAcceptedPolicy() {
        return preferences.getString("ACCEPTED_POLICY", Constants.unusedLabel);
    }

    /**
     * This is the only flag here that defaults to true. The primitive result is boxed, so the
     * returned Boolean is never null.
     */
    public static Boolean isSmallPreview() {
        return preferences.getBoolean("IS_SMALL_PREVIEW", true);
    }

    /**
     * Stores the value as given, with no range check.
     */
    public static void setRType(int rType) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("R_TYPE", rType);
        editor.commit();
    }

    public static int getRejoinLimitDay() {
        return preferences.getInt("REJOIN_LIMIT_DAY", 30);
    }

    public static void setRejoinLimitDay(int days) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("REJOIN_LIMIT_DAY", days);
        editor.commit();
    }

    /**
     * The three new-item counters are plain overwrites, with no increment helpers. Each defaults
     * to 0.
     */
    public static void setCardNewCount(int newCount) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("CARD_NEW_COUNT", newCount);
        editor.commit();
    }

    public static int getCardNewCount() {
        return preferences.getInt("CARD_NEW_COUNT", 0);
    }

    public static void setChatNewCount(int newCount) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("CHAT_NEW_COUNT", newCount);
        editor.commit();
    }

    public static int getChatNewCount() {
        return preferences.getInt("CHAT_NEW_COUNT", 0);
    }

    public static void setStoreNewCount(int newCount) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("STORE_NEW_COUNT", newCount);
        editor.commit();
    }

    public static int getStoreNewCount() {
        return preferences.getInt("STORE_NEW_COUNT", 0);
    }


    /**
     * This key is separate from minNotificationCode, which shouldShowNotification reads. Setting
     * one has no effect on the other.
     */
    public static int getMinStatusCode() {
        return preferences.getInt("MIN_STATUS_CODE", 0);
    }
    public static void setMinStatusCode(int code) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("MIN_STATUS_CODE", code);
        editor.commit();
    }
    /**
     * A code is shown when it is at or above the stored minimum and has not been hidden one by
     * one. For example, with a minimum of 3, code 2 is refused, and code 5 is shown until
     * hideNotification(5) writes hideNotification_5.
     */
    public static boolean shouldShowNotification(int code) {
        return preferences.getInt("minNotificationCode", 0) <= code &&
                !preferences.getBoolean("hideNotification_" + code, false);
    }
    /**
     * Raises or lowers the shared threshold for all codes at once. Per-code hide flags are kept
     * either way.
     */
    public static void setMinNotificationCode(int code) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("minNotificationCode", code);
        editor.commit();
    }
    /**
     * Writes one key per code, such as hideNotification_7. Within this class the flag is only ever
     * set to true, and clearKeepGcmToken is the only method here that removes it.
     */
    public static void hideNotification(int code) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("hideNotification_" + code, true);
        editor.commit();
    }


    /**
     * This token is the one value that clearKeepGcmToken carries across a full wipe.
     */
    public static void setGcmRegistrationToken(String GcmRegistrationToken) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("GCM_REGISTRATION_TOKEN", GcmRegistrationToken);
        editor.commit();
    }

    public static String getGcmRegistrationToken() {
        return preferences.getString("GCM_REGISTRATION_TOKEN", "");
    }

    /**
     * TextUtils.isEmpty is true for both null and the empty string, so a token stored as "" counts
     * as absent.
     */
    public static boolean hasGcmRegistrationToken() {
        return !TextUtils.isEmpty(preferences.getString("GCM_REGISTRATION_TOKEN", ""));
    }

    public static void setNotificationShow(boolean show) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("NOTIFICATION_SHOW", show);
        editor.commit();
    }

    /**
     * Defaults to false until setNotificationChannelCreated(true) is committed.
     */
    public static boolean isNotificationChannelCreated() {
        return preferences.getBoolean("NOTIFICATION_CHANNEL_CREATED", false);
    }

    public static void setNotificationChannelCreated(boolean created) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("NOTIFICATION_CHANNEL_CREATED", created);
        editor.commit();
    }

    public static void setNotAnsweredCount(int notAnswered) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("NOT_ANSWERED_COUNT", notAnswered);
        editor.commit();
    }

    public static int getNotAnsweredCount() {
        return preferences.getInt("NOT_ANSWERED_COUNT", 0);
    }

    /**
     * Never drops below zero: with a count of 0 nothing is written, and a count of 3 becomes 2.
     * The value is read twice, once for the test and once for the subtraction, with no lock
     * between the reads.
     */
    public static void decrementNotAnsweredCount() {
        if ( preferences.getInt("NOT_ANSWERED_COUNT", 0) > 0 ) {
            SharedPreferences.Editor editor = getEditor();
            editor.putInt("NOT_ANSWERED_COUNT", preferences.getInt("NOT_ANSWERED_COUNT", 0) - 1);
            editor.commit();
        }
    }

    public static void setNewCommentCount(int newCommentCount) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("NEW_COMMENT_COUNT", newCommentCount);
        editor.commit();
    }

    public static int getNewCommentCount() {
        return preferences.getInt("NEW_COMMENT_COUNT", 0);
    }

    /**
     * getAcceptedPolicy returns what is stored here. Until this runs, it returns
     * Constants.unusedLabel.
     */
    public static void setAcceptedPolicy(String acceptedPolicy) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("ACCEPTED_POLICY", acceptedPolicy);
        editor.commit();
    }

    public static void setSmallPreview(boolean smallPreview) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("IS_SMALL_PREVIEW", smallPreview);
        editor.commit();
    }

    /**
     * A zero or negative price is stored as 3, matching getSearchPrice's default.
     */
    public static void setSearchPrice(int price) {
        SharedPreferences.Editor editor = getEditor();
        if ( price > 0 ) {
            editor.putInt("SEARCH_PRICE", price);
        } else {
            editor.putInt("SEARCH_PRICE", 3);
        }
        editor.commit();
    }

    /**
     * Zero or negative falls back to 1, the same as getSelectPrice's default.
     */
    public static void setSelectPrice(int price) {
        SharedPreferences.Editor editor = getEditor();
        if ( price > 0 ) {
            editor.putInt("SELECT_PRICE", price);
        } else {
            editor.putInt("SELECT_PRICE", 1);
        }
        editor.commit();
    }

    /**
     * Stored without the positive-value check the neighbouring price setters apply.
     */
    public static void setSuperAcceptPrice(int price) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("SUPER_ACCEPT_PRICE", price);
        editor.commit();
    }

    /**
     * Zero or negative falls back to 1, matching getPinkHeartPrice's default.
     */
    public static void setPinkHeartPrice(int price) {
        SharedPreferences.Editor editor = getEditor();
        if ( price > 0 ) {
            editor.putInt("PINK_HEART_PRICE", price);
        } else {
            editor.putInt("PINK_HEART_PRICE", 1);
        }
        editor.commit();
    }

    /**
     * A zero or negative price is replaced by a fixed fallback instead of being stored.
     */
    public static void setRequestPrice(int price) {
        SharedPreferences.Editor editor = getEditor();
        if ( price > 0 ) {
            editor.putInt("REQUEST_PRICE", price);
        } else {
            editor.putInt("REQUEST_PRICE", 10);
        }
        editor.commit();
    }

    public static void setRetryPrice(int price) {
        SharedPreferences.Editor editor = getEditor();
        if ( price > 0 ) {
            editor.putInt("RETRY_PRICE", price);
        } else {
            editor.putInt("RETRY_PRICE", 5);
        }
        editor.commit();
    }

    /**
     * Zero or negative falls back to 10, matching getInvitationPrice's default.
     */
    public static void setInvitationPrice(int price) {
        SharedPreferences.Editor editor = getEditor();
        if ( price > 0 ) {
            editor.putInt("INVITATION_PRICE", price);
        } else {
            editor.putInt("INVITATION_PRICE", 10);
        }
        editor.commit();
    }

    /**
     * Writes only the free-search flag, the same key isFreeSearch reads and checkFreeSearch
     * recomputes.
     */
    public static void setFree(boolean free) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("IS_FREE_SEARCH", free);
        editor.commit();
    }

    public static void setFreePFeelingLucky(boolean free) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("IS_FREE_FEELING_LUCKY", free);
        editor.commit();
    }

    public static void setFreeSuperAccept(boolean free) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("IS_FREE_SUPER_ACCEPT", free);
        editor.commit();
    }

    /**
     * Copies the whole balance snapshot in one commit, and only when status is zero. Any other
     * status leaves every stored value untouched, so readers keep seeing the last good snapshot.
     * The balance must be non-null, because its status field is read first.
     */
    public static void saveCheckBalance(CheckBalance balance) {
        if ( balance.status == 0 ) {
            SharedPreferences.Editor editor = getEditor();
            editor.putInt("TULIP_AMOUNT", balance.tulipAmount);
            editor.putBoolean("IS_FREE_SEARCH", balance.isFreeSearch);
            editor.putBoolean("IS_FREE_CHAT", balance.isFreeChat);
            editor.putBoolean("IS_FREE_PINK_HEART", balance.isFreePinkHeart);
            editor.putBoolean("IS_CHAT_OPEN", balance.isChatOpen);
            editor.putString("LAST_SEARCH_TIME", balance.lastSearchTime);
            editor.putString("LAST_CHAT_TIME", balance.lastChatTime);
            editor.putInt("FREE_SEARCH_INTERVAL", balance.freeSearchInterval);
            editor.putInt("FREE_CHAT_INTERVAL", balance.freeChatInterval);
            editor.putInt("FREE_PINK_HEART_INTERVAL", balance.freePinkHeartInterval);
            editor.putBoolean("FREE_CHAT_MODE", balance.freeChatMode);
            editor.putBoolean("FREE_PINK_HEART_MODE", balance.freePinkHeartMode);
            editor.putBoolean("IS_FREE_FEELING_LUCKY", balance.isFreeFeelingLucky);
            editor.putBoolean("IS_FREE_SUPER_ACCEPT", balance.isFreeSuperAccept);
            editor.putString("COUPON_END_DATE", balance.couponEndDate);
            editor.commit();
        }
    }

    /**
     * Saves profile review states, the three essay prompts with their length limits, and the
     * face-check thresholds, all in one commit and only for status zero. A non-zero status writes
     * nothing. The essay and face getters further down return their defaults until this has run
     * once with status zero.
     */
    public static void saveCheckProfileStatus(CheckProfileStatus status) {
        if ( status.status == 0 ) {
            SharedPreferences.Editor editor = getEditor();
            editor.putInt("USER_VERIFIED", status.verified);
            editor.putInt("ESSAY_STATUS", status.essayStatus);
            editor.putInt("PHOTO_STATUS", status.photoStatus);
            editor.putInt("INFO_STATUS", status.infoStatus);
            editor.putInt("FIRST_ESSAY_LENGTH", status.firstEssayLength);
            editor.putInt("SECOND_ESSAY_LENGTH", status.secondEssayLength);
            editor.putInt("THIRD_ESSAY_LENGTH", status.thirdEssayLength);
            editor.putString("FIRST_ESSAY_THEME", status.firstEssayTheme);
            editor.putString("FIRST_ESSAY_QUESTION", status.firstEssayQuestion);
            editor.putString("FIRST_ESSAY_PLACEHOLDER", status.firstEssayPlaceholder);
            editor.putString("SECOND_ESSAY_THEME", status.secondEssayTheme);
            editor.putString("SECOND_ESSAY_QUESTION", status.secondEssayQuestion);
            editor.putString("SECOND_ESSAY_PLACEHOLDER", status.secondEssayPlaceholder);
            editor.putString("THIRD_ESSAY_THEME", status.thirdEssayTheme);
            editor.putString("THIRD_ESSAY_QUESTION", status.thirdEssayQuestion);
            editor.putString("THIRD_ESSAY_PLACEHOLDER", status.thirdEssayPlaceholder);
            editor.putInt("MAX_HEAD_ANGLE_X", status.maxHeadAngleX);
            editor.putInt("MAX_HEAD_ANGLE_Y", status.maxHeadAngleY);
            editor.putFloat("MIN_FACE_RATIO", status.minFaceRatio);
            editor.putFloat("MIN_EYE_OPEN_PROB", status.minEyeOpenProb);
            editor.putInt("FACE_DETECT_APPLY_LEVEL", status.faceDetectApplyLevel);
            editor.putInt("ESSAY_DETECT_APPLY_LEVEL", status.essayDetectApplyLevel);
            editor.commit();
        }
    }

    /**
     * Filled only by saveCheckBalance. It is the empty string before that.
     */
    public static String getCouponEndDate() {
        return preferences.getString("COUPON_END_DATE", "");
    }

    public static boolean isFreeChatMode() {
        return preferences.getBoolean("FREE_CHAT_MODE", false);
    }

    public static boolean isFreePinkHeartMode() {
        return preferences.getBoolean("FREE_PINK_HEART_MODE", false);
    }

    /**
     * Zero or negative falls back to 10, the getter's default. The login and distance setters
     * below follow the same pattern, with fallbacks of 15 and 3, and 100 and 20.
     */
    public static void setSearchAgeExtraMax(int max) {
        SharedPreferences.Editor editor = getEditor();
        if ( max > 0 ) {
            editor.putInt("SEARCH_AGE_EXTRA_MAX", max);
        } else {
            editor.putInt("SEARCH_AGE_EXTRA_MAX", 10);
        }
        editor.commit();
    }

    public static void setSearchAgeExtraUnit(int unit) {
        SharedPreferences.Editor editor = getEditor();
        if ( unit > 0 ) {
            editor.putInt("SEARCH_AGE_EXTRA_UNIT", unit);
        } else {
            editor.putInt("SEARCH_AGE_EXTRA_UNIT", 2);
        }
        editor.commit();
    }

    public static int getSearchAgeExtraMax() {
        return preferences.getInt("SEARCH_AGE_EXTRA_MAX", 10);
    }

    public static int getSearchAgeExtraUnit() {
        return preferences.getInt("SEARCH_AGE_EXTRA_UNIT", 2);
    }

    public static void setSearchLoginExtraMax(int max) {
        SharedPreferences.Editor editor = getEditor();
        if ( max > 0 ) {
            editor.putInt("SEARCH_LOGIN_EXTRA_MAX", max);
        } else {
            editor.putInt("SEARCH_LOGIN_EXTRA_MAX", 15);
        }
        editor.commit();
    }

    public static void setSearchLoginExtraUnit(int unit) {
        SharedPreferences.Editor editor = getEditor();
        if ( unit > 0 ) {
            editor.putInt("SEARCH_LOGIN_EXTRA_UNIT", unit);
        } else {
            editor.putInt("SEARCH_LOGIN_EXTRA_UNIT", 3);
        }
        editor.commit();
    }

    public static int getSearchLoginExtraMax() {
        return preferences.getInt("SEARCH_LOGIN_EXTRA_MAX", 15);
    }

    public static int getSearchLoginExtraUnit() {
        return preferences.getInt("SEARCH_LOGIN_EXTRA_UNIT", 3);
    }

    public static void setSearchDistanceExtraMax(int max) {
        SharedPreferences.Editor editor = getEditor();
        if ( max > 0 ) {
            editor.putInt("SEARCH_DISTANCE_EXTRA_MAX", max);
        } else {
            editor.putInt("SEARCH_DISTANCE_EXTRA_MAX", 100);
        }
        editor.commit();
    }

    public static void setSearchDistanceExtraUnit(int unit) {
        SharedPreferences.Editor editor = getEditor();
        if ( unit > 0 ) {
            editor.putInt("SEARCH_DISTANCE_EXTRA_UNIT", unit);
        } else {
            editor.putInt("SEARCH_DISTANCE_EXTRA_UNIT", 20);
        }
        editor.commit();
    }

    public static int getSearchDistanceExtraMax() {
        return preferences.getInt("SEARCH_DISTANCE_EXTRA_MAX", 100);
    }

    public static int getSearchDistanceExtraUnit() {
        return preferences.getInt("SEARCH_DISTANCE_EXTRA_UNIT", 20);
    }

    /**
     * Stores the current access token and user id from the login result in one commit. The
     * long-lived token is kept under a separate key and is not touched here.
     */
    public static void saveFacebookSession(LoginResult loginResult) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("FB_ACCESS_TOKEN", loginResult.getAccessToken().getToken());
        editor.putString("FB_ID", loginResult.getAccessToken().getUserId());
        editor.commit();
    }

    public static String getFbAccessToken() {
        return preferences.getString("FB_ACCESS_TOKEN", "");
    }

    /**
     * Separate from the key saveFacebookSession writes, so the two tokens can differ.
     */
    public static void setFbLongAccessToken(String token) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("FB_LONG_ACCESS_TOKEN", token);
        editor.commit();
    }

    public static String getFbLongAccessToken() {
        return preferences.getString("FB_LONG_ACCESS_TOKEN", "");
    }

    /**
     * Returns to the empty string only after clearKeepGcmToken or after an explicit empty value is
     * set.
     */
    public static void setCurrentRoom(String currentRoom) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("CURRENT_ROOM", currentRoom);
        editor.commit();
    }

    public static String getCurrentRoom() {
        return preferences.getString("CURRENT_ROOM", "");
    }

    /**
     * Values below zero are ignored, so the previous gender stays. For example, setUserGender(-1)
     * after setUserGender(1) still leaves 1.
     */
    public static void setUserGender(int userGender) {
        if ( userGender > -1 ) {
            SharedPreferences.Editor editor = getEditor();
            editor.putInt("USER_GENDER", userGender);
            editor.commit();
        }
    }

    /**
     * Flattens the answers into indexed keys plus a count, all in one commit. For example, two
     * answers give CURRENT_FILTER_COUNT = 2 and keys FILTER_0_ANSWER_ID through
     * FILTER_1_ANSWER_QUESTION_QUESTION. Slots from an earlier, longer list stay stored but are
     * past the new count, so readers never reach them. Every answer and its question must be
     * non-null.
     */
    public static void saveFilterAnswers(ArrayList<MultipleChoiceAnswer> answers) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("CURRENT_FILTER_COUNT", answers.size());
        for ( int i = 0; i < answers.size(); i++ ) {
            MultipleChoiceAnswer answer = answers.get(i);
            editor.putInt(String.format("FILTER_%d_ANSWER_ID", i), answer.id);
            editor.putString(String.format("FILTER_%d_ANSWER_OPTION_TEXT", i), answer.optionText);

            editor.putInt(String.format("FILTER_%d_ANSWER_QUESTION_ID", i), answer.question.id);
            editor.putString(String.format("FILTER_%d_ANSWER_QUESTION_QUESTION", i), answer.question.question);
        }
        editor.commit();
    }

    /**
     * Sets the loop bound for getFilterAnswers and updateFilterAnswer.
     */
    public static int getCurrentFilterCount() {
        return preferences.getInt("CURRENT_FILTER_COUNT", 0);
    }

    /**
     * Finds slots by question id and rewrites only the answer id and option text. The stored
     * question text stays. Every slot that matches is updated, not just the first. With no match
     * the commit still runs but changes nothing.
     */
    public static void updateFilterAnswer(MultipleChoiceAnswer updatedAnswer) {
        SharedPreferences.Editor editor = getEditor();

        // The bound and the question ids come from the committed store, not from this editor, so
        // the loop sees the state from before this call.
        for ( int i = 0; i < preferences.getInt("CURRENT_FILTER_COUNT", 0); i++ ) {
            int questionID = preferences.getInt( String.format("FILTER_%d_ANSWER_QUESTION_ID", i), 0);
            if ( updatedAnswer.question.id == questionID ) {
                editor.putInt(String.format("FILTER_%d_ANSWER_ID", i), updatedAnswer.id);
                editor.putString(String.format("FILTER_%d_ANSWER_OPTION_TEXT", i), updatedAnswer.optionText);
            }
        }
        editor.commit();
    }

    /**
     * Saves, for each product, its display price under the product id and its whole-unit price
     * under the id plus "Value". For example, product "gold" gets keys "gold" and "goldValue".
     * These keys share the namespace with every other key in the store.
     */
    public static void saveBillingPurchases(List<ProductDetails> purchases) {
        SharedPreferences.Editor editor = getEditor();
        for ( ProductDetails purchase : purchases ) {
            String id = purchase.getProductId();
            String value;
            long valueValue;

            // The division below is integer division and drops the fraction. For example,
            // 1,990,000 micros is stored as 1, and 990,000 micros as 0.
            ProductDetails.OneTimePurchaseOfferDetails skuDetails = purchase.getOneTimePurchaseOfferDetails();
            value = skuDetails.getFormattedPrice();
            // price is given in micros
            valueValue = (skuDetails.getPriceAmountMicros()/1000000);
            String currency = skuDetails.getPriceCurrencyCode();
            editor.putString(id, value);
            editor.putLong(id + "Value", valueValue);
        }
        editor.commit();
    }

    /**
     * Pairs with saveBillingPurchases. Passing the product id reads its truncated whole-unit
     * price, or 0 when no such product was saved.
     */
    public static long getLongValue(String key) {
        return preferences.getLong(key + "Value", 0L);
    }


    public static void setPassCheckIn(boolean checked) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("IS_PASS_CHECK_IN", checked);
        editor.commit();
    }

    public static boolean isPassCheckIn() {
        return preferences.getBoolean("IS_PASS_CHECK_IN", false);
    }


    public static void setAccountCreationDate(String date) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("ACCOUNT_CREATION_DATE", date);
        editor.commit();
    }


    public static void setUserNick(String userNick) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("USER_NICK", userNick);
        editor.commit();
    }

    public static String getUserNick() {
        return preferences.getString("USER_NICK", "");
    }

    public static void setAddStoreItem(boolean addStoreItem) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("ADD_STORE_ITEM", addStoreItem);
        editor.commit();
    }

    public static boolean isAddStoreItem() {
        return preferences.getBoolean("ADD_STORE_ITEM", false);
    }


    public static void setShowPolicyMenu(boolean policy) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("SHOW_POLICY_MENU", policy);
        editor.commit();
    }

    public static boolean isShowPolicyMenu() {
        return preferences.getBoolean("SHOW_POLICY_MENU", false);
    }


    public static void setBlockSelectAlbum(boolean block) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("BLOCK_SELECT_ALBUM", block);
        editor.commit();
    }

    public static boolean isBlockSelectAlbum() {
        return preferences.getBoolean("BLOCK_SELECT_ALBUM", false);
    }


    public static void setShowReviewRequest(boolean show) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("SHOW_REVIEW_REQUEST", show);
        editor.commit();
    }

    public static boolean isShowReviewRequest() {
        return preferences.getBoolean("SHOW_REVIEW_REQUEST", false);
    }


    public static void setProfileRequestTitle(String title) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("PROFILE_REQUEST_TITLE", title);
        editor.commit();
    }

    public static String getProfileRequestTitle() {
        return preferences.getString("PROFILE_REQUEST_TITLE", "");
    }


    public static void setReviewRequestTitle(String title) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("REVIEW_REQUEST_TITLE", title);
        editor.commit();
    }

    public static String getReviewRequestTitle() {
        return preferences.getString("REVIEW_REQUEST_TITLE", "");
    }


    public static void setReviewRequestSubtitle(String subtitle) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("REVIEW_REQUEST_SUBTITLE", subtitle);
        editor.commit();
    }

    public static String getReviewRequestSubtitle() {
        return preferences.getString("REVIEW_REQUEST_SUBTITLE", "");
    }


    public static void setApplyNewPolicy(boolean apply) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("APPLY_NEW_POLICY", apply);
        editor.commit();
    }

    public static boolean isApplyNewPolicy() {
        return preferences.getBoolean("APPLY_NEW_POLICY", false);
    }


    public static void setApplyNewChatWeb(boolean apply) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("APPLY_NEW_CHAT_WEB", apply);
        editor.commit();
    }

    public static boolean isApplyNewChatWeb() {
        return preferences.getBoolean("APPLY_NEW_CHAT_WEB", false);
    }


    public static void setShowPhotoAuthMark(boolean show) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("SHOW_PHOTO_AUTH_MARK", show);
        editor.commit();
    }

    public static Boolean getShowPhotoAuthMark() {
        return preferences.getBoolean("SHOW_PHOTO_AUTH_MARK", false);
    }


    public static void setPinkHeartStart(boolean pinkHeartStart) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("PINK_HEART_START", pinkHeartStart);
        editor.commit();
    }

    public static boolean isPinkHeartStart() {
        return preferences.getBoolean("PINK_HEART_START", false);
    }


    public static void setPinkHeartOnly(boolean pinkHeartOnly) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("PINK_HEART_ONLY", pinkHeartOnly);
        editor.commit();
    }

    public static boolean isPinkHeartOnly() {
        return preferences.getBoolean("PINK_HEART_ONLY", false);
    }


    public static void setExitEmojiStart(boolean exitEmojiStart) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("EXIT_EMOJI_START", exitEmojiStart);
        editor.commit();
    }

    public static boolean isExitEmojiStart() {
        return preferences.getBoolean("EXIT_EMOJI_START", false);
    }


    public static void setFeelingLuckyStart(boolean feelingLuckyStart) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("FEELING_LUCKY_START", feelingLuckyStart);
        editor.commit();
    }

    public static boolean isFeelingLuckyStart() {
        return preferences.getBoolean("FEELING_LUCKY_START", false);
    }


    public static void setSuperAcceptStart(boolean superAcceptStart) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("SUPER_ACCEPT_START", superAcceptStart);
        editor.commit();
    }

    public static boolean isSuperAcceptStart() {
        return preferences.getBoolean("SUPER_ACCEPT_START", false);
    }


    public static void setSuperChatStart(boolean superChatStart) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("SUPER_CHAT_START", superChatStart);
        editor.commit();
    }


    public static void setCheckAppEvent(boolean checked) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("CHECK_APP_EVENT", checked);
        editor.commit();
    }

    public static boolean isCheckAppEvent() {
        return preferences.getBoolean("CHECK_APP_EVENT", false);
    }


    /**
     * Each event code gets its own key. For example, code 7 maps to EVENT_7.
     */
    public static void setEventEnabled(int eventCode, boolean enabled) {
        SharedPreferences.Editor editor = getEditor();
        String key = String.format("EVENT_%d", eventCode);
        editor.putBoolean(key, enabled);
        editor.commit();
    }

    /**
     * Codes that were never set read as disabled.
     */
    public static boolean isEventEnabled(int eventCode) {
        String key = String.format("EVENT_%d", eventCode);
        return preferences.getBoolean(key, false);
    }


    public static void setResponseEvent(boolean responseEvent) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("RESPONSE_EVENT", responseEvent);
        editor.commit();
    }


    public static void setResponseEventMessage(String message) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("RESPONSE_EVENT_MESSAGE", message);
        editor.commit();
    }


    public static void setRequestEvent(boolean requestEvent) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("REQUEST_EVENT", requestEvent);
        editor.commit();
    }


    public static void setAdId(String adId) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("AD_ID", adId);
        editor.commit();
    }

    public static String getAdId() {
        return preferences.getString("AD_ID", "");
    }

    /**
     * An empty or missing id counts as absent.
     */
    public static boolean hasAdId() {
        return !TextUtils.isEmpty(preferences.getString("AD_ID", ""));
    }


    public static void setSkipFaceBlockDetection(boolean skip) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("SKIP_FACE_BLOCK_DETECTION", skip);
        editor.commit();
    }

    public static boolean isSkipFaceBlockDetection() {
        return preferences.getBoolean("SKIP_FACE_BLOCK_DETECTION", false);
    }


    public static void setInvitationCount(int invitationCount) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("INVITATION_COUNT", invitationCount);
        editor.commit();
    }

    public static int getInvitationCount() {
        return preferences.getInt("INVITATION_COUNT", 0);
    }


    public static void setStopShowSelfieHelp(boolean stop) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("STOP_SHOW_SELFIE_HELP", stop);
        editor.commit();
    }

    public static Boolean isStopShowSelfieHelp() {
        return preferences.getBoolean("STOP_SHOW_SELFIE_HELP", false);
    }


    /**
     * Zero or negative falls back to 5, matching getAlbumMaxPhotoNum's default.
     */
    public static void setAlbumMaxPhotoNum(int max) {
        SharedPreferences.Editor editor = getEditor();
        if ( max > 0 ) {
            editor.putInt("ALBUM_MAX_PHOTO_NUM", max);
        } else {
            editor.putInt("ALBUM_MAX_PHOTO_NUM", 5);
        }
        editor.commit();
    }

    public static int getAlbumMaxPhotoNum() {
        return preferences.getInt("ALBUM_MAX_PHOTO_NUM", 5);
    }


    public static void setNoFbLoginRequired(boolean noFbLoginRequired) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("NO_FBLOGIN_REQUIRED", noFbLoginRequired);
        editor.commit();
    }


    /**
     * The array is stored as its JSON text. getSignupPolicyList returns that text unparsed, and an
     * empty string when nothing was saved.
     */
    public static void setSignupPolicyList(JSONArray policyList) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("SIGNUP_POLICY_LIST", policyList.toString());
        editor.commit();
    }

    public static String getSignupPolicyList() {
        return preferences.getString("SIGNUP_POLICY_LIST", "");
    }


    public static void setFacebookLoginAvailable(boolean flag) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("IS_FACEBOOK_LOGIN_AVAILABLE", flag);
        editor.commit();
    }

    public static boolean isFacebookLoginAvailable() {
        return preferences.getBoolean("IS_FACEBOOK_LOGIN_AVAILABLE", false);
    }


    /**
     * ESSAY_STATUS is also written by saveCheckProfileStatus, so this value holds only until the
     * next successful profile status save. The info, photo and user-verified setters share their
     * keys the same way.
     */
    public static void setEssayStatus(int essayStatus) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("ESSAY_STATUS", essayStatus);
        editor.commit();
    }

    public static int getEssayStatus() {
        return preferences.getInt("ESSAY_STATUS", 0);
    }


    public static void setInfoStatus(int infoStatus) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("INFO_STATUS", infoStatus);
        editor.commit();
    }

    public static int getInfoStatus() {
        return preferences.getInt("INFO_STATUS", 0);
    }


    public static void setPhotoStatus(int photoStatus) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("PHOTO_STATUS", photoStatus);
        editor.commit();
    }

    public static int getPhotoStatus() {
        return preferences.getInt("PHOTO_STATUS", 0);
    }


    /**
     * saveCheckProfileStatus does not write this key, so only this setter changes it.
     */
    public static void setPhotoAuthStatus(int photoAuthStatus) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("PHOTO_AUTH_STATUS", photoAuthStatus);
        editor.commit();
    }

    public static int getPhotoAuthStatus() {
        return preferences.getInt("PHOTO_AUTH_STATUS", 0);
    }


    public static void setUserVerified(int userVerified) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("USER_VERIFIED", userVerified);
        editor.commit();
    }

    public static int getUserVerified() {
        return preferences.getInt("USER_VERIFIED", 0);
    }


    public static void setProfilePhotoUrl(String result) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("PROFILE_PHOTO_URL", result);
        editor.commit();
    }

    public static String getProfilePhotoUrl() {
        return preferences.getString("PROFILE_PHOTO_URL", "");
    }


    /**
     * Defaults to -1 when no gender has been stored. setUserGender never writes values below zero.
     */
    public static int getUserGender() {
        return preferences.getInt("USER_GENDER", -1);
    }

    /**
     * Maps 0 to "male" and 1 to "female". Anything else, including the unset -1, gives "none".
     */
    public static String getUserGenderName() {
        int gender = preferences.getInt("USER_GENDER", -1);
        if ( gender == 0 ) {
            return "male";
        } else if ( gender == 1 ) {
            return "female";
        }
        return "none";
    }

    /**
     * Stored as given. getUserAge returns -1 until this runs.
     */
    public static void setUserAge(int age) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("USER_AGE", age);
        editor.commit();
    }

    public static int getUserAge() {
        return preferences.getInt("USER_AGE", -1);
    }

    public static void setUserMe(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("USER_ME", value);
        editor.commit();
    }

    /**
     * Defaults to 0. saveLastMessageSent stores this value, and wasMessageSentToday needs it above
     * zero.
     */
    public static int getUserMe() {
        return preferences.getInt("USER_ME", 0);
    }


    /**
     * Both apply levels default to 2 and are written only by saveCheckProfileStatus in this class.
     */
    public static int getFaceDetectApplyLevel() {
        return preferences.getInt("FACE_DETECT_APPLY_LEVEL", 2);
    }


    public static int getEssayDetectApplyLevel() {
        return preferences.getInt("ESSAY_DETECT_APPLY_LEVEL", 2);
    }


    /**
     * The defaults of 15 and 40 hold until saveCheckProfileStatus writes server values.
     */
    public static int getMaxHeadAngleX() {
        return preferences.getInt("MAX_HEAD_ANGLE_X", 15);
    }

    public static int getMaxHeadAngleY() {
        return preferences.getInt("MAX_HEAD_ANGLE_Y", 40);
    }


    /**
     * Float defaults of 0.5 and 0.6 hold until saveCheckProfileStatus writes the server
     * thresholds.
     */
    public static float getMinFaceRatio() {
        return preferences.getFloat("MIN_FACE_RATIO", 0.5f);
    }


    public static float getMinEyeOpenProb() {
        return preferences.getFloat("MIN_EYE_OPEN_PROB", 0.6f);
    }


    // First Essay Method ********************************************************************************
    public static String getFirstEssayTheme() {
        // The theme, question, placeholder and length for each essay come from
        // saveCheckProfileStatus. Only the answer is written by a setter of its own. The second
        // and third essays follow the same layout.
        return preferences.getString("FIRST_ESSAY_THEME", "");
    }

    public static String getFirstEssayQuestion() {
        return preferences.getString("FIRST_ESSAY_QUESTION", "");
    }

    public static void setFirstEssayAnswer(String firstEssayAnswer) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("FIRST_ESSAY_ANSWER", firstEssayAnswer);
        editor.commit();
    }

    public static String getFirstEssayAnswer() {
        return preferences.getString("FIRST_ESSAY_ANSWER", "");
    }

    /**
     * Defaults to 90 until a profile status with status zero is saved. The same holds for the
     * other two essays.
     */
    public static int getFirstEssayLength() {
        return preferences.getInt("FIRST_ESSAY_LENGTH", 90);
    }

    public static String getFirstEssayPlaceholder() {
        return preferences.getString("FIRST_ESSAY_PLACEHOLDER", "");
    }


    // Second Essay Method ********************************************************************************
    public static String getSecondEssayTheme() {
        return preferences.getString("SECOND_ESSAY_THEME", "");
    }

    public static String getSecondEssayQuestion() {
        return preferences.getString("SECOND_ESSAY_QUESTION", "");
    }

    public static void setSecondEssayAnswer(String SecondEssayAnswer) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("SECOND_ESSAY_ANSWER", SecondEssayAnswer);
        editor.commit();
    }

    public static String getSecondEssayAnswer() {
        return preferences.getString("SECOND_ESSAY_ANSWER", "");
    }

    public static int getSecondEssayLength() {
        return preferences.getInt("SECOND_ESSAY_LENGTH", 90);
    }

    public static String getSecondEssayPlaceholder() {
        return preferences.getString("SECOND_ESSAY_PLACEHOLDER", "");
    }


    // Third Essay Method ********************************************************************************
    public static String getThirdEssayTheme() {
        return preferences.getString("THIRD_ESSAY_THEME", "");
    }

    public static String getThirdEssayQuestion() {
        return preferences.getString("THIRD_ESSAY_QUESTION", "");
    }

    public static void setThirdEssayAnswer(String thirdEssayAnswer) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("THIRD_ESSAY_ANSWER", thirdEssayAnswer);
        editor.commit();
    }

    public static String getThirdEssayAnswer() {
        return preferences.getString("THIRD_ESSAY_ANSWER", "");
    }

    public static int getThirdEssayLength() {
        return preferences.getInt("THIRD_ESSAY_LENGTH", 90);
    }

    public static String getThirdEssayPlaceholder() {
        return preferences.getString("THIRD_ESSAY_PLACEHOLDER", "");
    }


    /**
     * True only when a positive user id is stored and the stored date string equals today's string
     * from TulipUtils.formatYyyyMmDd. The stored user id is only tested for being positive and is
     * not compared with getUserMe. The date has to match exactly, so a save from the previous day
     * gives false.
     */
    public static boolean wasMessageSentToday() {
        int userId = preferences.getInt("LAST_MESSAGE_SENT_USER", 0);
        String dateString = preferences.getString("LAST_MESSAGE_SENT_DATE", "");
        String today = TulipUtils.formatYyyyMmDd(new Date());
        return userId > 0 && !dateString.equals("") && dateString.equals(today);
    }

    /**
     * Stores getUserMe and today's formatted date in one commit. If getUserMe is still 0,
     * wasMessageSentToday keeps returning false.
     */
    public static void saveLastMessageSent() {
        SharedPreferences.Editor editor = getEditor();
        String dateString = TulipUtils.formatYyyyMmDd(new Date());
        editor.putInt("LAST_MESSAGE_SENT_USER", getUserMe());
        editor.putString("LAST_MESSAGE_SENT_DATE", dateString);
        editor.commit();
    }

    public static Boolean isPromptCandidate() {
        return preferences.getBoolean("IS_PROMPT_CANDIDATE", false);
    }

    /**
     * The Boolean is unboxed for putBoolean, so a null argument throws a NullPointerException.
     */
    public static void setPromptCandidate(Boolean promptCandidate) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("IS_PROMPT_CANDIDATE", promptCandidate);
        editor.commit();
    }


    /**
     * Zero or negative falls back to 3, matching getSuperChatPrice's default.
     */
    public static void setSuperChatPrice(int price) {
        SharedPreferences.Editor editor = getEditor();
        if ( price > 0 ) {
            editor.putInt("SUPER_CHAT_PRICE", price);
        } else {
            editor.putInt("SUPER_CHAT_PRICE", 3);
        }
        editor.commit();
    }

    public static int getSuperChatPrice() {
        return preferences.getInt("SUPER_CHAT_PRICE", 3);
    }


    public static boolean isSelfie() {
        return preferences.getBoolean("IS_SELFIE", false);
    }

    public static void setSelfie(boolean isSelfie) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("IS_SELFIE", isSelfie);
        editor.commit();
    }


    public static void setUniversityAuth(boolean isUniversityAuth) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("IS_UNIVERSITY_AUTH", isUniversityAuth);
        editor.commit();
    }



    /**
     * All five color getters share the same default string until their setter stores a value. The
     * setters do not check the format.
     */
    public static String getValueColor1() {
        return preferences.getString("VALUE_COLOR_1", "#F4F4F4");
    }

    public static void setValueColor1(String valueColor1) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("VALUE_COLOR_1", valueColor1);
        editor.commit();
    }


    public static String getValueColor2() {
        return preferences.getString("VALUE_COLOR_2", "#F4F4F4");
    }

    public static void setValueColor2(String valueColor2) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("VALUE_COLOR_2", valueColor2);
        editor.commit();
    }


    public static String getValueColor3() {
        return preferences.getString("VALUE_COLOR_3", "#F4F4F4");
    }

    public static void setValueColor3(String valueColor3) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("VALUE_COLOR_3", valueColor3);
        editor.commit();
    }


    public static String getValueColor4() {
        return preferences.getString("VALUE_COLOR_4", "#F4F4F4");
    }

    public static void setValueColor4(String valueColor4) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("VALUE_COLOR_4", valueColor4);
        editor.commit();
    }


    public static String getValueColor5() {
        return preferences.getString("VALUE_COLOR_5", "#F4F4F4");
    }

    public static void setValueColor5(String valueColor5) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("VALUE_COLOR_5", valueColor5);
        editor.commit();
    }


    public static void setFirebaseLogin(boolean login) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("FIREBASE_LOGIN", login);
        editor.commit();
    }

    public static boolean isFirebaseLogin() {
        return preferences.getBoolean("FIREBASE_LOGIN", false);
    }


    /**
     * The signature and the JSON receipt are stored under separate keys and committed one by one,
     * so a reader can see one updated before the other.
     */
    public static void setPurchaseSignature(String signature) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("PURCHASE_SIGNATURE", signature);
        editor.commit();
    }

    public static String getPurchaseSignature() {
        return preferences.getString("PURCHASE_SIGNATURE", "");
    }


    public static void setPurchaseJsonReceipt(String jsonReceipt) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("PURCHASE_JSON_RECEIPT", jsonReceipt);
        editor.commit();
    }

    public static String getPurchaseJsonReceipt() {
        return preferences.getString("PURCHASE_JSON_RECEIPT", "");
    }


    public static void setConsumeFirst(boolean consumeFirst) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("IS_CONSUME_FIRST", consumeFirst);
        editor.commit();
    }


    /**
     * Stored as given, with no positive-value fallback, unlike most limit setters here.
     */
    public static void setInvitationCreateLimit(int limit) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("INVITATION_CREATE_LIMIT", limit);
        editor.commit();
    }


    /**
     * Keeps only the answer of each filter value and drops the rest of UserFilterValue. On reading
     * back, getFilterAnswers fills in just the answer. saveFilterAnswers opens and commits its
     * own editor.
     */
    public static void setFilterAnswers(ArrayList<UserFilterValue> filterValues) {
        // A null entry in the list would pass this step but make saveFilterAnswers throw when it
        // reads the answer's fields.
        ArrayList<MultipleChoiceAnswer> answers = new ArrayList<>(filterValues.size());
        for ( UserFilterValue userFilterValue : filterValues ) {
            answers.add(userFilterValue.answer);
        }
        saveFilterAnswers(answers);
    }

    /**
     * Rebuilds new objects from the indexed keys written by saveFilterAnswers. A missing key gives
     * 0 or "", and a count of 0 gives an empty list. Only the answer and its question id and text
     * are filled.
     */
    public static ArrayList<UserFilterValue> getFilterAnswers() {
        ArrayList<UserFilterValue> filterValues = new ArrayList<>();
        for (int i = 0; i < preferences.getInt("CURRENT_FILTER_COUNT", 0); i++ ) {
            UserFilterValue filterValue = new UserFilterValue();
            filterValue.answer = new MultipleChoiceAnswer();
            filterValue.answer.question = new Question();

            filterValue.answer.id = preferences.getInt( String.format("FILTER_%d_ANSWER_ID", i), 0);
            filterValue.answer.optionText = preferences.getString( String.format("FILTER_%d_ANSWER_OPTION_TEXT", i), "");
            filterValue.answer.question.id = preferences.getInt( String.format("FILTER_%d_ANSWER_QUESTION_ID", i), 0);
            filterValue.answer.question.question = preferences.getString( String.format("FILTER_%d_ANSWER_QUESTION_QUESTION", i), "");

            filterValues.add(filterValue);
        }
        return filterValues;
    }


    /**
     * Reads any string key directly. This includes the formatted prices that saveBillingPurchases
     * stores under product ids. An unknown key gives "".
     */
    public static String getStringValue(String key) {
        return preferences.getString(key, "");
    }


    /**
     * The token is read before the wipe and written back in the same editor. SharedPreferences
     * applies clear before the puts on commit, so the token survives and every other key goes back
     * to its getter's default. Returns whether the commit succeeded.
     */
    public static boolean clearKeepGcmToken() {
        String gcmToken = preferences.getString("GCM_REGISTRATION_TOKEN", "");
        SharedPreferences.Editor editor = getEditor();
        editor.clear();
        editor.putString("GCM_REGISTRATION_TOKEN", gcmToken);
        return editor.commit();
    }


    /**
     * Recomputes the free-search flag from the last search time and the free-search interval (in
     * minutes): free once the interval has passed. Without a last search time the stored flag is
     * kept.
     */
    public static void checkFreeSearch() {
        String lastSearchTime = getLastSearchTime();
        if (!TextUtils.isEmpty(lastSearchTime)) {
            // A remaining value of exactly zero already counts as free. The result overwrites
            // whatever saveCheckBalance stored for the flag.
            setFree(TulipUtils.getRemainingSeconds(lastSearchTime, getFreeSearchInterval()) <= 0);
        }
    }

    /**
     * No method in this class writes STORE_PAUSED, so it reads false unless written through
     * getEditor.
     */
    public static boolean isStorePaused() {
        return preferences.getBoolean("STORE_PAUSED", false);
    }

    public static void setLoggedOut(boolean loggedOut) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("LOGGED_OUT", loggedOut);
        editor.commit();
    }

    /**
     * USER_KEY, the unread flags and the new like, visit and notice counts are only read in this
     * class. They return their defaults until written through getEditor.
     */
    public static String getUserKey() {
        return preferences.getString("USER_KEY", "");
    }

    public static boolean hasUnreadCall() {
        return preferences.getBoolean("HAS_UNREAD_CALL", false);
    }

    public static boolean hasUnreadMessage() {
        return preferences.getBoolean("HAS_UNREAD_MESSAGE", false);
    }

    /**
     * Stored as given. No getter for it appears in this class.
     */
    public static void setBadgeCount(int badgeCount) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("BADGE_COUNT", badgeCount);
        editor.commit();
    }

    public static int getNewLikeCount() {
        return preferences.getInt("NEW_LIKE_COUNT", 0);
    }

    public static int getNewVisitCount() {
        return preferences.getInt("NEW_VISIT_COUNT", 0);
    }

    public static int getNewNoticeCount() {
        return preferences.getInt("NEW_NOTICE_COUNT", 0);
    }

}
