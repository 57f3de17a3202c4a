/*
 * Shows one chat room and keeps it in step with the server. onCreate builds a Room from the
 * launching intent. onResume calls initViews and then loadContent, whose server copy of the room
 * replaces the intent data and runs initViews again. Messages are drawn first from the local
 * MessageDatabase cache and then from a full fetch or a repeating poll. Outgoing text and photos
 * appear at once as placeholder views; renderMessages later swaps them for the confirmed server
 * messages, orders views by message id, inserts date dividers and caches messages and images. The
 * fields lastMessageId, lastReadId, unreadCount, pendingSendCount, pendingImageCount and paused
 * are the state that sending, polling, paging and the loading overlay share.
 */
package com.alsarel.tulip.Activity;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.ExitEmojiDialog;
import app.chat.SuperAcceptDialog;
import app.util.AppPreferences;
import app.util.Callback;
import app.util.Constants;
import app.util.MessageDatabase;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.CheckIn;
import com.alsarel.tulip.Type.Message;
import com.alsarel.tulip.Type.Messages;
import com.alsarel.tulip.Type.Room;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Utils.UpdateScrollView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;

import app.image.ImagePicker;

import cz.msebera.android.httpclient.Header;


/**
 * Screen for a single room. Its fields are shared by the network callbacks, the background image
 * tasks and the UI thread, so a change to one flow often affects the others through these counters
 * and lists.
 */
public class ChatRoomActivity extends TulipActivity {
    /**
     * Request code 8002 is the one onRequestPermissionsResult checks. Both this callback and that
     * handler end in openPhotoPicker, so the picker opens from whichever path completes.
     */
    private void requestPhotoPermission() {
        TulipUtils.requestStoragePermission(this, 8002, new Callback() {
            @Override
            public void onComplete() {
                openPhotoPicker();
            }
        });
    }

    /**
     * Returns an empty name while the room is missing or is a lucky room (chat_opened_type 4). The
     * toolbar title and the manner and report screens all take their name from here.
     */
    private String getTargetName() {
        return room != null && !isLuckyRoom() ? room.target_name : "";
    }

    /**
     * Searches messageList linearly by message_id and stops at the first match. A true result
     * tells renderMessages not to build a second view for the same id. Example: the list holds id
     * 57 with isPush true and a server copy of 57 arrives with isPush false. The push mark is
     * cleared in the database and in memory, and the method returns true.
     */
    private boolean updateExistingMessage(Message message) {
        for (Message existingMessage : messageList) {
            if (existingMessage.message_id != message.message_id) {
                continue;
            }

            if (existingMessage.isPush && !message.isPush) {
                // The database may not be open yet when this runs. messageDb itself must already
                // exist; renderMessages creates it before it calls this method.
                if (!messageDb.isReady()) {
                    messageDb.openDatabase();
                }

                messageDb.clearPush(message.message_id);
                existingMessage.isPush = false;
            }

            return true;
        }

        return false;
    }

    /**
     * Reads the close flag on the current user's own side: request_close for the requester,
     * response_close for the responder. isRoomClosed reads the opposite side's flag.
     */
    private boolean isOwnCloseRequested() {
        return isCurrentUserRequester() ? room.request_close : room.response_close;
    }

    /**
     * Lets the poll callbacks add the closed banner only once. While the view exists, later polls
     * skip adding another one.
     */
    private boolean hasClosedMessageView() {
        return findViewById(R.id.closed_message) != null;
    }

    /**
     * Vertical list of message views and date dividers. findInsertIndex starts its search at child
     * index 2, so the first two children are never treated as message slots.
     */
    LinearLayout messageContainer;
    /**
     * Both dates are taken from the first message rendered. firstMessageDate moves earlier when a
     * divider is placed before older messages. lastMessageDate moves forward when a divider is
     * appended at the end.
     */
    Date firstMessageDate;
    Date lastMessageDate;
    /**
     * Bar shown only when the other user super-accepted this room; initViews looks it up again
     * before showing it.
     */
    RelativeLayout superChatBar;
    EditText messageInput;
    /**
     * Records whether the global-layout listener last saw the keyboard open. The notice is only
     * restored on the change from shown to hidden.
     */
    boolean keyboardShown = false;
    /**
     * Room id taken from the intent. Every server call for messages, images, closing and
     * lucky-room unlocking uses it.
     */
    int roomId;
    Room room;
    ScrollView messageScroll;
    /**
     * Set from the intent's match_close extra and combined with the other side's close flag in
     * isChatClosed.
     */
    boolean matchClosed = false;
    /**
     * Cursor holding the highest non-push message id rendered so far, -1 before any. It is sent
     * with polls, older-message requests and posts. renderMessages only saves messages whose id is
     * above it.
     */
    int lastMessageId = -1;
    /**
     * Every message that has a view. It is used for duplicate detection, for the counts sent to
     * analytics and the close dialog, and for the first-message checks in the send button.
     */
    ArrayList<Message> messageList = new ArrayList<>();
    /**
     * Holds only views of the current user's own messages. The read marker loops over these, and
     * their count (more than 2) decides when the chat notice is hidden.
     */
    ArrayList<View> messageViews = new ArrayList<>();
    /**
     * Set in onPause and cleared in onResume. Every place that re-posts a poll checks it, so
     * polling stops rescheduling itself while the screen is paused.
     */
    boolean paused = false;
    /**
     * Delay in milliseconds between poll requests. It is raised by 100 after empty or failed
     * responses only while it is below 2000.
     */
    int retryDelayMs = 3000;
    boolean unusedFlag = false;
    boolean alreadyCommented = false;
    TextView profileOpenTimer;
    /**
     * Server time string at which the lucky-room profile opens. startProfileCountdown turns it
     * into seconds through TulipUtils.getSecondsUntil.
     */
    String profileOpenTime;
    int profileOpenSeconds;
    /**
     * Countdown value, reduced by countdownStepMs on every timer tick. For example, 3 seconds
     * becomes 3000 ms and runs for 30 ticks of 100 ms.
     */
    int remainingMillis;
    /**
     * Background timer for the profile countdown. It is cancelled in onPause and before a new one
     * starts, so timers do not stack across resumes.
     */
    Timer countdownTimer;
    /**
     * Local cache of messages and image bytes. It is created lazily in several places and closed
     * in onDestroy when open.
     */
    MessageDatabase messageDb;
    // temporary file name
    String tempFileName = "app_temp_file.jpg";
    int countdownStepMs = 100;
    /**
     * unreadCount is sent with each poll. lastReadId picks the own message that gets the read
     * marker. Both are overwritten by every server response.
     */
    int unreadCount = 0;
    int lastReadId = 0;

    // Number of sent messages the server is still processing
    int pendingSendCount = 0;

    // To prevent to send multiple time
    boolean checkInRequested = false;
    /**
     * Number of background image downloads started by renderMessages that have not finished. The
     * loading overlay and the hidden scroll view are only released when this reaches zero or less.
     */
    int pendingImageCount = 0;
    /**
     * Never reports closed while no room is loaded. Otherwise it is closed when either the
     * intent's match_close flag is set or the other side has closed.
     */
    private boolean isChatClosed() {
        if (room == null) {
            return false;
        }

        return matchClosed || isRoomClosed();
    }

    /**
     * Type 4 marks the lucky room. unlockProfile sets the type to 5 after a successful unlock,
     * after which this returns false.
     */
    private boolean isLuckyRoom() {
        return room != null && room.chat_opened_type == 4;
    }

    /**
     * An opened room counts at once. Otherwise, when either status is 100 or more, both must be at
     * least 100 and end in 1. Example: request 101 and response 201 gives 1 and 2 for the
     * hundreds, 1 and 1 for the units, so true. Request 101 and response 1 fails because 1/100 is
     * 0. When neither reaches 100, only the units digits are compared.
     */
    private boolean isChatEstablished() {
        if (room != null && room.is_opened) {
            return true;
        }

        if (hasStatusSet()) {
            return room.request_status / 100 > 0
                    && room.response_status / 100 > 0
                    && room.request_status % 10 == 1
                    && room.response_status % 10 == 1;
        }

        return room.request_status % 10 == 1 && room.response_status % 10 == 1;
    }

    /**
     * Compares the room's requester id with the stored current user. Every check of one's own side
     * versus the other side hinges on this.
     */
    private boolean isCurrentUserRequester() {
        return room.request_user_id == AppPreferences.getUserMe();
    }

    /**
     * True when either status has a nonzero hundreds digit. Example: 5 and 12 give 0 and 0, so
     * false. 5 and 102 gives true.
     */
    private boolean hasStatusSet() {
        return room.request_status / 100 > 0 || room.response_status / 100 > 0;
    }

    /**
     * Only applies when a status has a hundreds digit. It then looks at the current user's own
     * side and returns true when that status is 100 or more and ends in 2. Example: a requester
     * with request_status 102 is pending; the same requester with 101 is not.
     */
    private boolean isPendingAcceptance() {
        if (!hasStatusSet()) {
            return false;
        }

        if (isCurrentUserRequester()
                && room.request_status / 100 > 0
                && room.request_status % 10 == 2) {
            return true;
        }

        return !isCurrentUserRequester()
                && room.response_status / 100 > 0
                && room.response_status % 10 == 2;
    }

    /**
     * True when the other side has closed: response_close for the requester, request_close for the
     * responder. A closed room disables input and greys out the profile entry.
     */
    private boolean isRoomClosed() {
        return isCurrentUserRequester() ? room.response_close : room.request_close;
    }

    /**
     * Limits the pick to JPEG and PNG through the MIME-type extra. Result code 9999 is the branch
     * in onActivityResult that confirms and uploads the photo.
     */
    private void openPhotoPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png" });

        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_photo_picker)), 9999);
    }

    /**
     * Shows the text immediately as an own-message placeholder, then posts it. pendingSendCount is
     * raised first so pollNewMessages and fetchLatestMessages hold back rendering until the reply
     * arrives. Both the success path and the failure path lower the counter again.
     */
    private void sendTextMessage(final String text) {
        messageInput.setText("");
        pendingSendCount++;

        // show my message first
        final View messageView = getLayoutInflater().inflate(R.layout.layout_my_message, null);
        final TextView messageText = (TextView) messageView.findViewById(R.id.message);

        final Message sendMessage = new Message();

        // Text starting with an anchor tag is rendered as HTML. The placeholder keeps only the
        // plain text.
        if (text.startsWith("<a ")) {
            messageText.setText(Html.fromHtml(text));
            sendMessage.content = Html.fromHtml(text).toString();
            messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes the text between the "('" and "')" markers, drops the last two
                    // characters of that slice, and keeps what follows the last slash as an id for
                    // an external profile page. Nothing happens unless both markers are found
                    // after index 0.
                    int start = text.indexOf("('");
                    int end = text.indexOf("')");
                    if (start > 0 && end > 0) {
                        String url = text.substring(start, end + 1);
                        url = url.substring(0, url.length() - 2);
                        String id = url.substring(url.lastIndexOf("/") + 1);

                        Intent toWeb = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/app_scoped_user_id/" + id + "/"));
                        startActivity(toWeb);
                    }
                }
            });
        } else {
            messageText.setText(text);
            sendMessage.content = text;
        }
        ((TextView)messageView.findViewById(R.id.message_time)).setText(TulipUtils.formatDisplayDate(new Date()));
        if (lastMessageDate == null)
            sendMessage.date = TulipUtils.formatUtc(new Date());
        else
            sendMessage.date = TulipUtils.formatUtc(lastMessageDate);

        // The tag makes the placeholder look like a message to findInsertIndex and to the divider
        // checks in renderMessages.
        messageView.setTag(sendMessage);

        messageContainer.addView(messageView);

        // The scroll is posted after requestLayout so fullScroll runs once the new child has been
        // measured. Scrolling at once would stop short of the new bottom.
        messageScroll.requestLayout();

        messageScroll.post(new Runnable() {
            @Override
            public void run() {
                messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // The current lastMessageId goes with the post. The JSON reply is parsed into Messages and
        // passed to addMessagesReplacingView with the placeholder, so the confirmed message takes
        // over that view.
        TULIP.getReporter().postText(String.valueOf(roomId), text, String.valueOf(lastMessageId), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The daily flag in preferences limits this analytics event to one per day.
                if (!AppPreferences.wasMessageSentToday()) {
                    AppPreferences.saveLastMessageSent();

                    TulipAmpli.track("chat: message sent", new HashMap<String, Object>() {{
                        put("chat type", room.chat_opened_type);
                    }});
                }

                com.google.gson.Gson gson = new com.google.gson.Gson();
                Messages messages = gson.fromJson(response.toString(), Messages.class);

                addMessagesReplacingView(messages.messages, messageView);

                lastReadId = messages.last_read_id;
                unreadCount = messages.un_read_count;

                updateReadMarker();

                // The counter is lowered only after rendering, so a poll that fires during
                // rendering still sees the send as pending.
                pendingSendCount--;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The placeholder is removed. The input was already cleared at the start of the
                // send, so the text is not restored.
                messageContainer.removeView(messageView);
                TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.network_error_retry));

                pendingSendCount--;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The JSON failure variant forwards to the string variant, so both failure kinds
                // remove the placeholder and lower pendingSendCount.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    /**
     * Entry used by initViews for the first render of a room.
     */
    private void loadInitialMessages() {
        loadCachedMessages(false);
    }

    /**
     * Renders cached messages for the room and decides how to reach the server. A non-history load
     * hides the list and shows the loading overlay; renderMessages or the image callbacks release
     * them. With a non-empty cache on the first load after a resume, fewer than 20 cached messages
     * trigger a full fetch, otherwise a poll from lastMessageId. An empty cache always triggers a
     * full fetch.
     */
    private void loadCachedMessages(boolean isHistoryLoad) {
        if (messageDb == null) {
            messageDb = new MessageDatabase(this);
        }

        if (!messageDb.isReady()) {
            messageDb.openDatabase();
        }

        // Assumes room is set; the database is keyed by room.id, not by the intent's roomId field.
        ArrayList<Message> dbMessages = messageDb.getMessages(this.room.id);

        if (!isHistoryLoad) {
            setLoading(true);
            messageScroll.setVisibility(View.INVISIBLE);
        }

        if (dbMessages.size() > 0) {
            appendMessages(dbMessages);

            // When the server has not yet supplied lastReadId, the first own message marked read
            // in database order becomes the marker.
            if (lastReadId == 0) {
                for (Message message : dbMessages) {
                    if (message.user_id == AppPreferences.getUserMe() && message.read) {
                        lastReadId = message.message_id;
                        break;
                    }
                }
            }

            updateReadMarker();

            // firstLoad is reset to true in onResume. This branch therefore starts at most one
            // fetch or poll per resume, even though initViews runs several times.
            if (!isHistoryLoad && firstLoad) {
                firstLoad = false;

                // Example: 12 cached messages lead to fetchLatestMessages. 35 cached messages lead
                // to pollNewMessages from the cached lastMessageId.
                if (messageList.size() < 20) {
                    fetchLatestMessages();
                } else {
                    pollNewMessages();
                }
            }

            messageScroll.requestLayout();

            messageScroll.post(new Runnable() {
                @Override
                public void run() {
                    messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        } else {
            if (!isHistoryLoad) {
                fetchLatestMessages();
            }
        }
    }

    /**
     * Appends with no placeholder to replace and scrolls to the bottom afterwards.
     */
    private void appendMessages(ArrayList<Message> newMessages) {
        renderMessages(newMessages, null, true);
    }

    /**
     * Used after a send or photo upload. A confirmed message with is_send set takes over
     * targetView instead of getting a new view.
     */
    private void addMessagesReplacingView(ArrayList<Message> newMessages, View targetView) {
        renderMessages(newMessages, targetView, true);
    }

    /**
     * Renders a batch into messageContainer. A message that already exists only updates its push
     * state and, for an echoed send, drops the placeholder. A new message gets a position from
     * findInsertIndex, or the placeholder's slot, and may get a date divider. It then gets a view
     * and joins messageList. After the loop the view either scrolls to the bottom or keeps the
     * reader's position, and the swipe spinner is stopped.
     */
    private void renderMessages(ArrayList<Message> newMessages, View targetView, boolean scrollAfterVisible) {
        if (messageDb == null) {
            messageDb = new MessageDatabase(this);
        }

        // Offset and height are captured before anything is inserted. The keep-position branch at
        // the end needs both.
        int originY = messageScroll.getScrollY();
        messageScroll.measure(0, 0);
        int originHeight = messageScroll.getMeasuredHeight();

        for (Message message : newMessages) {
            // The id is already shown. When the server echoes the sent message, the placeholder is
            // removed instead of being replaced.
            if (updateExistingMessage(message)) {
                if (message.is_send && targetView != null) {
                    messageContainer.removeView(targetView);
                }
            } else {
                // Each date is only initialised from the first new message. Later updates happen
                // in the divider branches.
                if (firstMessageDate == null) {
                    firstMessageDate = TulipUtils.parseUtcDate(message.date);
                }
                if (lastMessageDate == null) {
                    lastMessageDate = TulipUtils.parseUtcDate(message.date);
                }

                int pos = 0;

                // The confirmed send keeps the placeholder's slot. Retagging the view with the
                // server message makes later position and date checks use the real id and date.
                if (message.is_send && targetView != null) {
                    targetView.setTag(message);
                    pos = messageContainer.indexOfChild(targetView);
                } else {
                    // find right position
                    pos = findInsertIndex(message);
                }


                // The message is appended on a different day than lastMessageDate. A divider is
                // added first and the message goes one slot after it. Example: last message on
                // Monday and a new message on Tuesday at the end gives a Tuesday divider, then the
                // message.
                if (pos == messageContainer.getChildCount() && !TulipUtils.isSameDay(TulipUtils.parseUtcDate(message.date), lastMessageDate)) {
                    LinearLayout dateDivider = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_chat_date_divider, null);
                    ((TextView)dateDivider.findViewById(R.id.divider_date)).setText(TulipUtils.formatKoreanDate(message.date));
                    messageContainer.addView(dateDivider, pos);
                    pos++;

                    lastMessageDate = TulipUtils.parseUtcDate(message.date);
                } else if (pos < messageContainer.getChildCount()
                        && messageContainer.getChildAt(pos).getTag() != null &&
                        !TulipUtils.isSameDay(TulipUtils.parseUtcDate(message.date), TulipUtils.parseUtcDate(((Message) messageContainer.getChildAt(pos).getTag()).date))) {
                    // The message is inserted before an existing message from another day. When
                    // the previous child is a message, a divider with the existing message's date
                    // goes at pos. The new message then lands before that divider, so the order
                    // becomes new message, divider, existing message. When the previous child is
                    // untagged (a divider) and pos is above 2, pos steps back onto it and no new
                    // divider is made.
                    boolean isNeedDivider = true;
                    if (messageContainer.getChildAt(pos - 1).getTag() != null) {
                        isNeedDivider = true;
                    } else {
                        if (pos > 2) {
                            isNeedDivider = false;
                            --pos;
                        }
                    }

                    if (isNeedDivider) {
                        LinearLayout dateDivider = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_chat_date_divider, null);
                        ((TextView) dateDivider.findViewById(R.id.divider_date)).setText(TulipUtils.formatKoreanDate(((Message) messageContainer.getChildAt(pos).getTag()).date));
                        messageContainer.addView(dateDivider, pos);

                        // A divider was placed for an older message, so firstMessageDate is moved
                        // back to that message's date when it is earlier.
                        if (firstMessageDate.after(TulipUtils.parseUtcDate(message.date)))
                            firstMessageDate = TulipUtils.parseUtcDate(message.date);
                    }
                }

                // The server confirmation of the user's own send. Clearing is_send stops it being
                // treated as a new send again. The view is then registered in both lists so read
                // markers and counts include it.
                if (targetView != null && message.is_send) {
                    message.is_send = false;

                    if (targetView != null) {
                        ((TextView) targetView.findViewById(R.id.message_time)).setText(TulipUtils.formatDateLabel(message.date));
                    }

                    messageViews.add(targetView);
                    messageList.add(message);

                    // A confirmed photo gets a viewer on click, and its bytes are cached in the
                    // database so later loads can decode them without downloading.
                    if (!TextUtils.isEmpty(message.image)) {
                        final String imageUrl = message.image;
                        ImageView imageView = (ImageView) targetView.findViewById(R.id.photo);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ChatRoomActivity.this, PhotoViewActivity.class);
                                intent.putExtra("imageURL", imageUrl);
                                startActivity(intent);
                            }
                        });

                        cacheMessageImage(message);
                    }
                } else {
                    // Only own messages enter messageViews, which holds what the read marker and
                    // the notice counter look at.
                    View msgView = null;
                    if (message.user_id == AppPreferences.getUserMe()) {
                        msgView = getLayoutInflater().inflate(R.layout.layout_my_message, null);
                        messageViews.add(msgView);
                    } else {
                        msgView = getLayoutInflater().inflate(R.layout.layout_other_message, null);
                    }
                    msgView.setTag(message);

                    TextView msgText = msgView.findViewById(R.id.message);
                    ImageView imageView = msgView.findViewById(R.id.photo);

                    // A message with content shows text. Without content it is an image, shown
                    // from stored bytes when cached and downloaded in the background otherwise.
                    if (!TextUtils.isEmpty(message.content)) {
                        if (message.content.startsWith("<a ")) {
                            final String text = message.content;
                            msgText.setText(Html.fromHtml(text));
                            msgText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int start = text.indexOf("('");
                                    int end = text.indexOf("')");
                                    if (start > 0 && end > 0) {
                                        String url = text.substring(start, end + 1);
                                        url = url.substring(0, url.length() - 2);
                                        String id = url.substring(url.lastIndexOf("/") + 1);

                                        Intent toWeb = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/app_scoped_user_id/" + id + "/"));
                                        startActivity(toWeb);
                                    }

                                }
                            });
                        } else {
                            msgText.setText(message.content);
                        }
                    } else {
                        // Cached JPEG bytes are decoded on the UI thread, and the remote URL is
                        // kept for the full-screen viewer.
                        if (message.stored_image != null) {
                            imageView.setImageBitmap(BitmapFactory.decodeByteArray(message.stored_image, 0, message.stored_image.length));
                            final String imageUrl = message.image;
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(ChatRoomActivity.this, PhotoViewActivity.class);
                                    intent.putExtra("imageURL", imageUrl);
                                    startActivity(intent);
                                }
                            });

                            imageView.setVisibility(View.VISIBLE);
                            msgText.setVisibility(View.GONE);
                        } else {
                            final String imageUrl = message.image;
                            final int messageId = message.message_id;
                            final View view = msgView;
                            // The count rises before the task starts, so the overlay release at
                            // the end of renderMessages waits for this download.
                            ++pendingImageCount;
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    try {
                                        // submit().get() blocks this background thread until Glide
                                        // delivers the bitmap. The scaled JPEG bytes are then
                                        // written to the database, so the next render takes the
                                        // stored_image branch.
                                        String url = TulipUtils.resolveImageUrl(imageUrl);

                                        Bitmap bitmap = Glide.with(ChatRoomActivity.this).asBitmap().load(url)
                                                .listener(new RequestListener<Bitmap>() {
                                                    @Override
                                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                        // A failed load lowers the count here. The exception
                                                        // that get() then raises is handled in the catch
                                                        // below.
                                                        pendingImageCount--;
                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                        return false;
                                                    }
                                                })
                                                .submit()
                                                .get();

                                        Bitmap targetBitmap = TulipUtils.scaleBitmapToLimit(bitmap);
                                        byte[] bytes = TulipUtils.bitmapToJpegBytes(targetBitmap);

                                        if (!messageDb.isReady()) {
                                            messageDb.openDatabase();
                                        }

                                        messageDb.updateStoredImage(messageId, bytes);

                                        // View changes must run on the UI thread. The scroll is
                                        // posted again so it happens after the new bitmap has been
                                        // laid out.
                                        ChatRoomActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((ImageView) view.findViewById(R.id.photo)).setImageBitmap(targetBitmap);

                                                messageScroll.requestLayout();

                                                messageScroll.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        messageScroll.fullScroll(ScrollView.FOCUS_DOWN);

                                                        // The last outstanding image to finish brings the
                                                        // overlay down and reveals the list.
                                                        if (--pendingImageCount <= 0) {
                                                            setLoading(false);
                                                            messageScroll.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        // The catch path only reveals the list when the count has
                                        // already reached zero, for example after onLoadFailed
                                        // lowered it from 1 to 0.
                                        if (pendingImageCount <= 0) {
                                            ChatRoomActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    messageScroll.requestLayout();

                                                    messageScroll.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                                                            setLoading(false);
                                                            messageScroll.setVisibility(View.VISIBLE);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }

                                    return null;
                                }
                            }.execute();

                            // The click opens the viewer with the remote URL even before the
                            // download has finished.
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ChatRoomActivity.this, PhotoViewActivity.class);
                                    intent.putExtra("imageURL", imageUrl);
                                    startActivity(intent);
                                }
                            });
                            imageView.setVisibility(View.VISIBLE);
                            msgText.setVisibility(View.GONE);
                        }
                    }

                    ((TextView) msgView.findViewById(R.id.message_time)).setText(TulipUtils.formatDateLabel(message.date));

                    // insert to right position
                    messageContainer.addView(msgView, pos);
                    // The message now counts for duplicate detection even though its image may
                    // still be loading.
                    messageList.add(message);
                }
            }

            // Messages above the cursor are saved. Push messages do not advance it, so the next
            // poll still asks from the older id. Example: cursor 40 and push message 45, which is
            // saved while the cursor stays 40. When the server copy of 45 later arrives, it is a
            // duplicate for display but is saved again and moves the cursor to 45.
            if (message.message_id > lastMessageId) {
                if (!messageDb.isReady()) {
                    messageDb.openDatabase();
                }

                messageDb.saveMessage(room.id, message, false);

                if (!message.isPush) {
                    lastMessageId = message.message_id;
                }
            }

            // A batch of 20 or more sets hasMoreOldMessages to false. The pull-to-refresh listener
            // reads false as leave to load another older page.
            if (newMessages.size() >= 20) {
                hasMoreOldMessages = false;
            }
        }

        if (newMessages.size() > 0) {
            messageScroll.requestLayout();
        }

        // Keep-position path used for older pages. Example: old height 1200 and offset 0, then 800
        // pixels of older messages arrive. The new height is 2000, so scrollTo(0, 800) keeps the
        // previously top message in place.
        if (scrollAfterVisible) {
            messageScroll.post(new Runnable() {
                @Override
                public void run() {
                    messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        } else {
            messageScroll.measure(0, 0);
            int newHeight = messageScroll.getMeasuredHeight();
            messageScroll.scrollTo(0, newHeight - originHeight + originY);
        }

        // With no downloads pending the list is revealed now; otherwise the image callbacks reveal
        // it.
        if (pendingImageCount <= 0) {
            setLoading(false);
            messageScroll.setVisibility(View.VISIBLE);
        }

        // The refresh spinner is stopped on every render, whether or not it was the swipe that led
        // here.
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.get_old_message_layout);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Used by loadOlderMessages with false, so the reader's position is kept instead of jumping to
     * the bottom.
     */
    private void renderFetchedMessages(ArrayList<Message> newMessages, boolean scrollAfterVisible) {
        renderMessages(newMessages, null, scrollAfterVisible);
    }

    /**
     * Stores the server's new-chat count in preferences and reports user properties.
     */
    private void handleCheckInResult(CheckIn checkIn) {
        AppPreferences.setChatNewCount(checkIn.newChatCount);
        TulipUtils.reportUserProperties(this);
    }

    /**
     * Shows the read_here marker only on the own message whose id equals lastReadId and hides it
     * on all others. With no own views or a lastReadId of 0 nothing is touched, so earlier markers
     * stay as they were.
     */
    private void updateReadMarker() {
        if (messageViews.size() > 0 && lastReadId > 0) {
            for (View view : messageViews) {
                Message message = (Message)view.getTag();
                View readView = view.findViewById(R.id.read_here);

                if (message.message_id == lastReadId) {
                    readView.setVisibility(View.VISIBLE);
                } else {
                    readView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds a provisional Room from intent extras before the server copy arrives in loadContent.
     * A missing or zero id, or a non-lucky room without a target id or name, calls exitNoRoom.
     * finish only schedules the end of the activity, so the rest of this method still runs.
     */
    private void loadRoomFromIntent() {
        room = new Room();

        if (!getIntent().hasExtra("id") || getIntent().getIntExtra("id", 0) == 0) {
            exitNoRoom();
        } else {
            roomId = getIntent().getIntExtra("id", 0);
            if (roomId == 0) {
                exitNoRoom();
            }

            room.id = roomId;
            room.target_id = getIntent().getIntExtra("target_id", 0);
            room.target_name = getIntent().getStringExtra("target_name");
            room.is_opened = getIntent().getBooleanExtra("is_opened", false);
            room.super_accept_user_id = getIntent().getIntExtra("super_accept_user_id", 0);
            room.chat_opened_type = getIntent().getIntExtra("chat_opened_type", 0);

            // match_close feeds matchClosed, which isChatClosed combines with the other side's
            // close flag.
            matchClosed = getIntent().getBooleanExtra("match_close", false);

            profileOpenTime = getIntent().getStringExtra("profile_open_time");

            // The room is recorded as current in preferences. onPause clears it and onResume and
            // initViews set it again.
            AppPreferences.setCurrentRoom(String.valueOf(roomId));
        }

        if (!isLuckyRoom()) {
            if (room.target_id == 0 || TextUtils.isEmpty(room.target_name)) {
                exitNoRoom();
            }
        }

        // When a type extra exists, is_opened is decided by membership in Constants.group3Ids and
        // overrides the boolean extra read above.
        if (getIntent().hasExtra("type")) {
            room.is_opened = Constants.group3Ids.contains(getIntent().getStringExtra("type"));
        } else {
            room.is_opened = getIntent().getBooleanExtra("is_opened", false);
        }
    }

    /**
     * Turns the seconds left until profileOpenTime into milliseconds. When the time has already
     * passed it unlocks at once. Otherwise it cancels any earlier timer and ticks every
     * countdownStepMs on a timer thread. Each tick posts a label update and lowers
     * remainingMillis. At zero or below the timer is cancelled and unlockProfile is posted to the
     * main looper.
     */
    private void startProfileCountdown() {
        profileOpenTimer = findViewById(R.id.profile_open_timer);
        profileOpenSeconds = TulipUtils.getSecondsUntil(profileOpenTime);
        remainingMillis = profileOpenSeconds * 1000;

        if (remainingMillis <= 0) {
            unlockProfile();
            return;
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ChatRoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Integer division shows whole seconds. For example, 2950 ms displays as 2
                        // seconds.
                        profileOpenTimer.setText(TulipUtils.formatDuration(remainingMillis / 1000));
                        if (remainingMillis <= 0 && countdownTimer != null) {
                            countdownTimer.cancel();
                        }
                    }
                });

                // The decrement happens on the timer thread after the label update was posted, so
                // the label can show the value from before this tick.
                if ((remainingMillis -= countdownStepMs) <= 0) {
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;

                        // unlockProfile changes views and shows dialogs, so it is handed to the
                        // main thread instead of running on the timer thread.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                unlockProfile();
                            }
                        }, 0);
                    }
                }
            }
        }, 0, countdownStepMs);
    }

    /**
     * Two menu entries that are swapped: the locked profile entry for an open lucky room and the
     * normal profile entry otherwise. unlockProfile swaps them after a successful unlock.
     */
    LinearLayout hiddenProfileWrapper;
    LinearLayout showProfileWrapper;

    /**
     * Wires the chat menu: profile entries, manner, report, close and the menu toggle. It runs
     * from initViews and again when a poll first detects that the room is closed, so the listeners
     * reflect the latest close state.
     */
    private void setupActionViews() {
        hiddenProfileWrapper = (LinearLayout) findViewById(R.id.hidden_profile_wrapper);
        showProfileWrapper = (LinearLayout) findViewById(R.id.show_profile_wrapper);

        // In an open lucky room the profile stays hidden. Tapping it explains the open limit read
        // from preferences.
        if (isLuckyRoom() && !isChatClosed()) {
            hiddenProfileWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TulipUtils.showOkDialogWithTitle(ChatRoomActivity.this,
                            String.format(getString(R.string.lucky_room_profile_hidden_alert_title_format),
                                    AppPreferences.getFeelingLuckyProfileOpenLimit()),
                            getString(R.string.lucky_room_profile_hidden_alert_guide),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    TulipAmpli.track("chat: in-depth profile lock confirmed");
                                }
                            });
                }
            });

            showProfileWrapper.setVisibility(View.GONE);
            hiddenProfileWrapper.setVisibility(View.VISIBLE);
        } else {
            showProfileWrapper.setVisibility(View.VISIBLE);
            hiddenProfileWrapper.setVisibility(View.GONE);
        }

        // The profile can be viewed only while the other side has not closed. Its result code 3366
        // leads into the close flow in onActivityResult. Once closed, the click is removed and the
        // label greyed.
        if (!isRoomClosed()) {
            showProfileWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TulipAmpli.track("chat: in-depth profile viewed");

                    Intent intent = new Intent(ChatRoomActivity.this, ChatProfileActivity.class);
                    intent.putExtra("user", String.valueOf(room.target_id));
                    intent.putExtra("room_id", String.valueOf(room.id));
                    intent.putExtra("show_profile_report_detail", true);
                    startActivityForResult(intent, 3366);
                    hideChatMenu();
                }
            });
        } else {
            showProfileWrapper.setOnClickListener(null);
            ((TextView) findViewById(R.id.show_profile_text))
                    .setTextColor(ContextCompat.getColor(this,
                            R.color.tulip_unselected_text));
        }

        LinearLayout mannerButton = (LinearLayout) findViewById(R.id.manner_wrapper);
        mannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMannerPage();
                hideChatMenu();
            }
        });
        LinearLayout reportButton = (LinearLayout) findViewById(R.id.report_wrapper);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReportPage();
                hideChatMenu();
            }
        });
        // The close entry has three paths. When the other side has already closed, only a
        // confirmation stands before leaveRoom. When every message so far is from the target,
        // including an empty room, a guide is shown and nothing closes. Otherwise either the emoji
        // dialog or a plain confirmation is shown, depending on the preference.
        LinearLayout closeButton = (LinearLayout) findViewById(R.id.close_wrapper);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isRoomClosed()) {
                    //finish the room
                    TulipUtils.showConfirmDialog(ChatRoomActivity.this, getString(R.string.close_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TulipAmpli.track("chat: chatroom exited", new HashMap<String, Object>() {{
                                put("num of messages", messageList.size());
                                put("chat type", room.chat_opened_type);
                            }});

                            leaveRoom();
                        }
                    });
                } else {
                    if (isOnlyTargetMessages()) {
                        TulipAmpli.track("chat: min message guide viewed", new HashMap<String, Object>() {{
                            put("chat type", room.chat_opened_type);
                        }});

                        TulipUtils.showOkDialogWithTitle(ChatRoomActivity.this,
                                getString(R.string.chat_room_quit_condition_dialog_title),
                                getString(R.string.chat_room_quit_condition_dialog_guide),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        hideChatMenu();
                                    }
                                });
                    } else {
                        if (AppPreferences.isExitEmojiStart()) {
                            showCloseOfferDialog();
                        } else {
                            TulipUtils.showConfirmDialog(ChatRoomActivity.this, getString(R.string.close_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TulipAmpli.track("chat: chatroom exited", new HashMap<String, Object>() {{
                                        put("num of messages", messageList.size());
                                        put("chat type", room.chat_opened_type);
                                    }});

                                    leaveRoom();
                                }
                            });
                        }
                    }
                }
            }
        });

        // menuButton is not declared here; the click shows or hides the chat menu wrapper.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View chatMenuWrapper = findViewById(R.id.chat_menu_wrapper);
                if (chatMenuWrapper.getVisibility() == View.GONE) {
                    chatMenuWrapper.setVisibility(View.VISIBLE);
                } else {
                    chatMenuWrapper.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Passes the room id, whether anyone super-accepted, the message count and the chat type to
     * ExitEmojiDialog, which then runs the rest of the close flow.
     */
    private void showCloseOfferDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ExitEmojiDialog dialog = ExitEmojiDialog.newInstance(roomId, this.room.super_accept_user_id > 0, messageList.size(), room.chat_opened_type);
        dialog.show(fm, null);
    }

    /**
     * Downloads a confirmed photo in the background and stores its scaled JPEG bytes under the
     * message id. Errors are only printed, so a failed download simply leaves nothing cached.
     */
    private void cacheMessageImage(final Message message) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    Bitmap bitmap = Glide.with(ChatRoomActivity.this).asBitmap().load(TulipUtils.resolveImageUrl(message.image)).submit().get();
                    Bitmap targetBitmap = TulipUtils.scaleBitmapToLimit(bitmap);
                    byte[] bytes = TulipUtils.bitmapToJpegBytes(targetBitmap);

                    if (!messageDb.isReady()) {
                        messageDb.openDatabase();
                    }

                    messageDb.updateStoredImage(message.message_id, bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Does nothing for a lucky room that is closed. Otherwise it asks the server to switch the
     * room type. A status of 0 shows a dialog whose confirm sets chat_opened_type to 5 and shows
     * the normal profile entry. Any other status shows a refresh toast. The overlay is cleared on
     * every outcome.
     */
    private void unlockProfile() {
        if (isLuckyRoom() && isChatClosed()) {
            return;
        }

        setLoading(true);
        TULIP.getReporter().putLuckyRoomType(String.valueOf(roomId), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                setLoading(false);
                if (TulipUtils.getJsonInt(response, "status") == 0) {
                    TulipUtils.showOkDialogWithTitle(ChatRoomActivity.this,
                            getString(R.string.lucky_room_profile_open_alert_title),
                            getString(R.string.lucky_room_profile_open_alert_guide),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TulipAmpli.track("chat: in-depth profile unlock confirmed");
                                    room.chat_opened_type = 5;
                                    hiddenProfileWrapper.setVisibility(View.GONE);
                                    showProfileWrapper.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.need_refresh));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setLoading(false);
                TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    /**
     * alreadyCommented remembers a positive server answer for the life of the activity, so later
     * taps skip the request. A null result means no comment exists yet and opens the manner screen
     * for the target.
     */
    private void openMannerPage() {
        // check before opening
        if (alreadyCommented) {
            TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.already_comment));
        } else {
            TULIP.getReporter().getMannerComments(String.valueOf(room.target_id), new ResultCallback() {
                @Override
                public void onFail(TulipType type) {
                    TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.network_error_retry));
                }

                @Override
                public void onSuccess(TulipType type) {
                    if (type != null) {
                        alreadyCommented = true;
                        TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.already_comment));
                    } else {
                        Intent intent = new Intent(ChatRoomActivity.this, MannerActivity.class);
                        intent.putExtra("user", String.valueOf(room.target_id));
                        intent.putExtra("name", getTargetName());
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * The flag blocks overlapping check-ins. It is cleared on both success and failure, so the
     * next leave hint can try again.
     */
    private void requestCheckIn() {
        if (!checkInRequested) {
            checkInRequested = true;

            TULIP.getReporter().checkIn(new ResultCallback() {
                @Override
                public void onFail(TulipType type) {
                    checkInRequested = false;
                }

                @Override
                public void onSuccess(TulipType type) {
                    handleCheckInResult((CheckIn) type);
                    checkInRequested = false;
                }
            });
        }
    }

    /**
     * Result code 3344 is handled in onActivityResult, where a successful report leads into the
     * close flow.
     */
    private void openReportPage() {
        Intent intent = new Intent(ChatRoomActivity.this, ChatReportActivity.class);
        intent.putExtra("user", String.valueOf(room.target_id));
        intent.putExtra("name", getTargetName());
        startActivityForResult(intent, 3344);
    }

    /**
     * Used after each menu action so the menu closes behind the chosen screen or dialog.
     */
    private void hideChatMenu() {
        findViewById(R.id.chat_menu_wrapper).setVisibility(View.GONE);
    }

    /**
     * Asks the server to close the room. A status of 0 finishes the activity and clears the
     * prompt-candidate preference. Any other status clears the overlay and asks for a refresh. On
     * network failure only a toast appears and the activity stays open.
     */
    private void leaveRoom() {
        TULIP.getReporter().putCloseRoomRequest(String.valueOf(roomId), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (TulipUtils.getJsonInt(response, "status") == 0) {
                    finish();
                    AppPreferences.setPromptCandidate(false);
                } else {
                    setLoading(false);
                    TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.chat_need_refresh));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    /**
     * chatNoticeWrapper is looked up in initViews and, when still null, in the keyboard listener.
     * Both the keyboard listener and the message-count checks toggle it.
     */
    LinearLayout chatWrapper;
    LinearLayout chatNoticeWrapper;
    LinearLayout chatNotice;
    LinearLayout chatNoticeLucky;

    /**
     * Copies a picked image into the private file app_original_origin.jpg. It opens the URI twice,
     * one stream for EXIF orientation and one for decoding, because reading EXIF consumes the
     * first. The bitmap is rotated and scaled, written as JPEG at quality 80, and returned as a
     * File. Any exception returns null. Each pick overwrites the same file name.
     */
    private File copyPhotoToFile(Uri uri) {
        try {
            InputStream inputStream = this.getContentResolver().openInputStream(uri);
            FileOutputStream fileOutputStream = openFileOutput("app_original_origin.jpg", MODE_PRIVATE);

            InputStream rotateStream = this.getContentResolver().openInputStream(uri);

            ExifInterface exif = new ExifInterface(rotateStream);
            // Orientation defaults to 1 when the tag is absent; TulipUtils turns the tag into a
            // rotation in degrees.
            int i = exif.getAttributeInt("Orientation", 1);
            rotateStream.close();

            int rotationAmount = TulipUtils.getExifRotationDegrees(i);

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            Bitmap resizedImage = TulipUtils.rotateAndScaleBitmap(bitmap, rotationAmount);

            resizedImage.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            fileOutputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return new File(getFilesDir(), "app_original_origin.jpg");
    }

    /**
     * Used when the intent lacks a usable room.
     */
    private void exitNoRoom() {
        TulipUtils.showToast(this, getString(R.string.no_room_exist));
        finish();
    }

    /**
     * Full fetch of the room's messages. On success it refreshes the read counters and marks the
     * other side closed when the server says so. It renders the batch only while no text send is
     * pending, then updates the read marker and the notice. It either adds the closed banner or
     * schedules the next poll. A failure schedules a poll unless the screen is paused.
     */
    private void fetchLatestMessages() {
        TULIP.getReporter().getMessages(String.valueOf(roomId), new ResultCallback() {
            @Override
            public void onFail(TulipType type) {
                if (retryDelayMs < 2000) {
                    retryDelayMs+=100;
                }

                if (!paused) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pollNewMessages();
                        }
                    }, retryDelayMs);
                }
            }

            @Override
            public void onSuccess(TulipType type) {
                Messages messages = (Messages) type;

                unreadCount = messages.un_read_count;
                lastReadId = messages.last_read_id;

                // is_target_closed sets the other side's flag, the one isRoomClosed reads, on
                // whichever side the current user is not.
                if (messages.is_target_closed) {
                    if (isCurrentUserRequester() && !room.response_close) {
                        room.response_close = true;
                    } else if (!isCurrentUserRequester() && !room.request_close) {
                        room.request_close = true;
                    }
                }

                // An empty batch or a pending send skips rendering, so the overlay is cleared here
                // instead of in renderMessages.
                if (messages.messages.size() > 0 && pendingSendCount <= 0) {
                    appendMessages(messages.messages);
                } else {
                    setLoading(false);
                    messageScroll.setVisibility(View.VISIBLE);

                    if (retryDelayMs < 2000) {
                        retryDelayMs+=100;
                    }
                }

                updateReadMarker();

                // More than two own message views hide the chat notice.
                if (messageViews.size() > 2 && chatNoticeWrapper != null) {
                    chatNoticeWrapper.setVisibility(View.GONE);
                }

                // Once the closed banner is added, no further poll is scheduled, so the polling
                // loop ends for this room. setupActionViews reruns to disable the profile entry.
                if (isRoomClosed() && !hasClosedMessageView()) {
                    View closedView = getLayoutInflater().inflate(R.layout.layout_closed_message, null);
                    messageContainer.addView(closedView);

                    setupActionViews();
                } else {
                    if (!paused) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pollNewMessages();
                            }
                        }, retryDelayMs);
                    }
                }

                // RESULT_OK is set after each successful fetch, as in onCreate.
                setResult(RESULT_OK);
            }
        });
    }

    /**
     * Returns the child index before which a message should go. It scans from index 2 for the
     * first message with a larger id. At the last child it inserts before a placeholder with id 0,
     * or appends when the last message is older. Example: children [x, x, 10, 20] and new id 15
     * gives index 3. New id 25 gives 4, the child count.
     */
    private int findInsertIndex(Message message) {
        for (int i = 2; i < messageContainer.getChildCount(); i++) {
            Message messageOnView = (Message) messageContainer.getChildAt(i).getTag();

            // add view to the right time place.
            if (null != messageOnView && messageOnView.message_id > message.message_id) {
                return i;
            } else if (i == messageContainer.getChildCount() - 1 && null != messageOnView && 0 == messageOnView.message_id) {
                // insert before the last message if it is still being sent
                return i;
            } else if (i == messageContainer.getChildCount() - 1 && null != messageOnView && messageOnView.message_id < message.message_id) {
                // add to last place if the last message is older than added
                return messageContainer.getChildCount();
            }
        }

        // Fallback when the scan found nothing. It returns 2 when there is no child at 2 or that
        // child is untagged, and 3 otherwise.
        if (null == messageContainer.getChildAt(2)) {
            // no message view yet
            return 2;
        } else if (null == messageContainer.getChildAt(2).getTag()) {
            // the first message is date divider
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * True for an empty list, or for fewer than 20 messages that all come from the target. Twenty
     * or more returns false without scanning. Example: 3 messages all from the target gives true,
     * and one own message among them gives false.
     */
    private boolean isOnlyTargetMessages() {
        if (messageList.isEmpty()) {
            return true;
        }

        if (messageList.size() < 20) {
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).user_id != room.target_id) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * True for an empty list, or for fewer than 20 messages with none from the target. Twenty or
     * more returns false. The send button combines this with isOnlyTargetMessages.
     */
    private boolean hasNoMessageFromTarget() {
        if (messageList.isEmpty()) {
            return true;
        }

        if (messageList.size() < 20) {
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).user_id == room.target_id) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Incremental poll from lastMessageId that also sends unreadCount. While a text send is
     * pending it makes no request and only reschedules itself. The success path mirrors
     * fetchLatestMessages, except that it renders any non-empty batch. Every path that reschedules
     * checks paused first.
     */
    private void pollNewMessages() {
        if (pendingSendCount <= 0) {
            TULIP.getReporter().getMessagesSince(
                    String.valueOf(roomId),
                    String.valueOf(lastMessageId),
                    String.valueOf(unreadCount),
                    new ResultCallback() {
                        @Override
                        public void onFail(TulipType type) {
                            if (retryDelayMs < 2000) {
                                retryDelayMs+=100;
                            }

                            if (!paused) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pollNewMessages();
                                    }
                                }, retryDelayMs);
                            }
                        }

                        @Override
                        public void onSuccess(TulipType type) {
                            Messages messages = (Messages) type;

                            unreadCount = messages.un_read_count;
                            lastReadId = messages.last_read_id;

                            if (messages.is_target_closed) {
                                if (isCurrentUserRequester() && !room.response_close) {
                                    room.response_close = true;
                                } else if (!isCurrentUserRequester() && !room.request_close) {
                                    room.request_close = true;
                                }
                            }

                            if (messages.messages.size() > 0) {
                                appendMessages(messages.messages);
                            } else {
                                if (retryDelayMs < 2000) {
                                    retryDelayMs+=100;
                                }
                            }

                            updateReadMarker();

                            if (messageViews.size() > 2 && chatNoticeWrapper != null) {
                                chatNoticeWrapper.setVisibility(View.GONE);
                            }

                            if (isRoomClosed() && !hasClosedMessageView()) {
                                View closedView = getLayoutInflater().inflate(R.layout.layout_closed_message, null);
                                messageContainer.addView(closedView);

                                setupActionViews();
                            } else {
                                if (!paused) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pollNewMessages();
                                        }
                                    }, retryDelayMs);
                                }
                            }

                            setResult(RESULT_OK);
                        }
                    });
        } else {
            if (!paused) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pollNewMessages();
                    }
                }, retryDelayMs);
            }
        }
    }

    /**
     * Loads a page of older messages. UpdateScrollView auto-scroll is turned off for the duration
     * and turned back on 100 ms after a successful reply. A page of under 20 messages, or none,
     * sets hasMoreOldMessages to true, which stops the refresh listener from requesting more.
     */
    private void loadOlderMessages() {
        ((UpdateScrollView) messageScroll).disableAutoScroll();

        TULIP.getReporter().getOldMessages(
                String.valueOf(roomId),
                String.valueOf(lastMessageId),
                String.valueOf(messageList.size()),
                new ResultCallback() {
                    @Override
                    public void onFail(TulipType type) {
                        TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.network_error_retry));
                    }

                    @Override
                    public void onSuccess(TulipType type) {
                        ArrayList<Message> newMessages = ((Messages) type).messages;

                        if (newMessages.size() > 0) {
                            renderFetchedMessages(newMessages, false);
                            if (newMessages.size() < 20) {
                                hasMoreOldMessages = true;
                            }
                        } else {
                            hasMoreOldMessages = true;
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((UpdateScrollView) messageScroll).enableAutoScroll();
                            }
                        }, 100);
                    }
                });

    }

    /**
     * Runs on every resume and again after loadContent replaces room. A room that is not
     * established, is still pending acceptance or has been closed by the current user finishes the
     * activity; finish does not return, so setup continues below. Repeated runs re-render the
     * cache, and updateExistingMessage filters out ids already shown.
     */
    @Override
    protected void initViews() {
        if (!isChatEstablished() || isPendingAcceptance() || isOwnCloseRequested()) {
            setResult(RESULT_OK);
            finish();
        }

        super.initViews();

        messageContainer = (LinearLayout) findViewById(R.id.message_container);
        superChatBar = (RelativeLayout) findViewById(R.id.super_chat_bar);
        chatWrapper = (LinearLayout) findViewById(R.id.chat_wrapper);
        messageScroll = (ScrollView) findViewById(R.id.message_scroll);
        // Everything from here on requires an established chat. Otherwise only the loading overlay
        // is cleared.
        if (isChatEstablished()) {
            if (messageDb == null) {
                messageDb = new MessageDatabase(this);
            }

            if (!messageDb.isReady()) {
                messageDb.openDatabase();
            }

            loadInitialMessages();

            chatWrapper.setVisibility(View.VISIBLE);
            chatNoticeWrapper = findViewById(R.id.chat_notice_wrapper);
            chatNotice = findViewById(R.id.chat_notice);
            chatNoticeLucky = findViewById(R.id.chat_notice_lucky);

            // Lucky rooms swap in the lucky notice, formatted with the open limit from
            // preferences.
            if (isLuckyRoom()) {
                chatNotice.setVisibility(View.GONE);

                TextView t = findViewById(R.id.chat_notice_lucky_message_2_text);
                t.setText(String.format(getString(R.string.chat_notice_lucky_message_2_format),
                        AppPreferences.getFeelingLuckyProfileOpenLimit()));

                chatNoticeLucky.setVisibility(View.VISIBLE);
            }

            messageInput = (EditText) findViewById(R.id.message_input);

            // Adds a global-layout listener that tracks keyboard visibility to show or hide the
            // chat notice.
            registerKeyboardListener();

            messageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TulipUtils.hideKeyboard(ChatRoomActivity.this);
                    View chatMenuWrapper = findViewById(R.id.chat_menu_wrapper);
                    if (chatMenuWrapper.getVisibility() == View.VISIBLE) {
                        chatMenuWrapper.setVisibility(View.GONE);
                    }
                }
            });

            setupToolbar(getTargetName(), true, true);

            // The super-chat bar and toolbar badge appear only to the user who did not do the
            // super accept.
            if (room.super_accept_user_id > 0 && room.super_accept_user_id != AppPreferences.getUserMe()) {
                setToolbarPostImage(R.drawable.chat_super_accept_small_v2);
                superChatBar = findViewById(R.id.super_chat_bar);
                superChatBar.setVisibility(View.VISIBLE);
                superChatBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TulipAmpli.track("chat: super chat guide viewed");

                        FragmentManager fm = getSupportFragmentManager();
                        SuperAcceptDialog dialog = SuperAcceptDialog.newInstance();
                        dialog.show(fm, null);
                    }
                });
            }

            SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.get_old_message_layout);
            swipeRefreshLayout.setColorSchemeResources(R.color.spinner_color);
            // Older pages are requested only while hasMoreOldMessages is false. Otherwise the
            // spinner is stopped at once.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (!hasMoreOldMessages) {
                        loadOlderMessages();
                    } else {
                        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.get_old_message_layout);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });

            // show the chat notice while there are few own messages
            if (messageViews.size() <= 2) {
                // chatNoticeWrapper was looked up above, so it is non-null in this branch.
                chatNoticeWrapper.setVisibility(View.VISIBLE);
            }

            setupActionViews();

            final TextView sendBtn = (TextView) findViewById(R.id.send_button);
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text is trimmed, so input made only of whitespace counts as empty and
                    // shows a toast.
                    final String text = messageInput.getText().toString().trim();

                    if (!TextUtils.isEmpty(text)) {
                        // The first message of a room needs confirmation through a two-button
                        // dialog. When own messages exist but none from the target, under 20 in
                        // all, only a wait dialog is shown and the text is not sent. Example: two
                        // own messages and none from the target is blocked.
                        if (messageList.isEmpty()) {
                            TulipAmpli.track("chat: first message guide viewed", new HashMap<String, Object>() {{
                                put("chat type", room.chat_opened_type);
                            }});

                            TulipUtils.showTwoButtonDialog(ChatRoomActivity.this,
                                    getString(R.string.chat_room_send_confirm_dialog_title),
                                    getString(R.string.chat_room_send_confirm_dialog_guide),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            TulipAmpli.track("chat: first message sent", new HashMap<String, Object>() {{
                                                put("chat type", room.chat_opened_type);
                                            }});

                                            sendTextMessage(text);
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            TulipAmpli.track("chat: first message guide canceled", new HashMap<String, Object>() {{
                                                put("chat type", room.chat_opened_type);
                                            }});

                                            dialog.cancel();
                                        }
                                    });
                        } else if (!isOnlyTargetMessages() && hasNoMessageFromTarget()) {
                            TulipAmpli.track("chat: second message guide viewed", new HashMap<String, Object>() {{
                                put("chat type", room.chat_opened_type);
                            }});

                            TulipUtils.showOkDialogWithTitle(ChatRoomActivity.this,
                                    getString(R.string.chat_room_wait_dialog_title),
                                    getString(R.string.chat_room_wait_dialog_guide),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                        } else {
                            sendTextMessage(text);
                        }
                    } else {
                        TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.chat_send_need_message));
                    }
                }
            });

            final TextView sendPhotoBtn = (TextView) findViewById(R.id.send_photo_button);
            sendPhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPhotoPermission();
                }
            });

            // When the other side has closed, the text field and both send buttons are disabled.
            if (isRoomClosed()) {
                //disable the input area
                messageInput.setEnabled(false);
                sendPhotoBtn.setEnabled(false);
                sendBtn.setEnabled(false);
            }

            // set current room
            if (TextUtils.isEmpty(AppPreferences.getCurrentRoom())
                    || !AppPreferences.getCurrentRoom().contentEquals(String.valueOf(room.id))) {
                // The current room in preferences is rewritten only when it is empty or different.
                AppPreferences.setCurrentRoom(String.valueOf(room.id));
            }
        } else {
            setLoading(false);
        }
    }

    /**
     * firstLoad lets loadCachedMessages start one fetch or poll per resume. hasMoreOldMessages
     * gates paging: false allows another older page and true stops it.
     */
    boolean firstLoad = true;
    boolean hasMoreOldMessages = true;
    BroadcastReceiver receiver;

    /**
     * Handles only RESULT_OK. Code 9999 is a picked photo, and 3344 (report) and 3366 (profile)
     * both lead into the close flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 9999) {
                // resumed comes from the parent activity and is set before the confirmation dialog
                // appears.
                final Uri uri = ImagePicker.getPickedImageUri(this, data);
                resumed = true;

                TulipUtils.showConfirmDialog(this, getString(R.string.confirm_send_photo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A null file means the copy failed, and the upload is abandoned with
                            // a toast.
                            final File file = copyPhotoToFile(uri);
                            if (file == null) {
                                TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.network_error_retry));
                                return;
                            }
                            // The file just written is decoded again for the placeholder, so the
                            // preview shows the rotated and scaled image that will be uploaded.
                            FileInputStream stream = openFileInput("app_original_origin.jpg");
                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                            stream.close();

                            final View myMessageLayout = getLayoutInflater().inflate(R.layout.layout_my_message, null);
                            final TextView msgText = (TextView) myMessageLayout.findViewById(R.id.message);
                            final ImageView photoView = (ImageView) myMessageLayout.findViewById(R.id.photo);

                            Message tempMessage = new Message();
                            msgText.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                            photoView.setImageBitmap(bitmap);

                            // The placeholder date follows the same rule as text sends. It does
                            // not raise pendingSendCount, so polling continues during uploads.
                            if (lastMessageDate == null)
                                tempMessage.date = TulipUtils.formatUtc(new Date());
                            else
                                tempMessage.date = TulipUtils.formatUtc(lastMessageDate);

                            myMessageLayout.setTag(tempMessage);
                            messageContainer.addView(myMessageLayout);

                            messageScroll.requestLayout();
                            messageScroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });

                            // Upload with the current cursor. Success clears the input, deletes
                            // the temporary file and lets the confirmed message take over the
                            // placeholder. Both failure variants remove the placeholder and delete
                            // the file.
                            TULIP.getReporter().postImage(String.valueOf(roomId), file, String.valueOf(lastMessageId), new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    messageInput.setText("");
                                    file.delete();

                                    com.google.gson.Gson gson = new com.google.gson.Gson();
                                    Messages messages = gson.fromJson(response.toString(), Messages.class);

                                    addMessagesReplacingView(messages.messages, myMessageLayout);

                                    lastReadId = messages.last_read_id;
                                    unreadCount = messages.un_read_count;

                                    updateReadMarker();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    messageContainer.removeView(myMessageLayout);
                                    TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.network_error_retry));
                                    file.delete();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                                }
                            });

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (requestCode == 3344) {

                // After a report, either the emoji dialog or a direct leaveRoom follows, depending
                // on the preference.
                if (AppPreferences.isExitEmojiStart()) {
                    showCloseOfferDialog();
                } else {
                    leaveRoom();
                }

            } else if (requestCode == 3366) {
                if (AppPreferences.isExitEmojiStart()) {
                    showCloseOfferDialog();
                } else {
                    leaveRoom();
                }
            }
        }
    }

    /**
     * Sets up emoji support and the layout, sets a default RESULT_OK and reads the room from the
     * intent. Views are wired later, from onResume through initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EmojiCompat.init(this);

        setContentView(R.layout.activity_chat_room);

        setResult(RESULT_OK);

        loadRoomFromIntent();
    }

    /**
     * The database is closed only when it was created and opened.
     */
    @Override
    protected void onDestroy() {
        if (messageDb != null && messageDb.isReady()) {
            messageDb.close();
        }

        super.onDestroy();
    }

    /**
     * Stops polls from rescheduling; a poll already posted still runs once. It also clears the
     * current-room preference, unregisters any receiver and cancels the profile countdown.
     */
    @Override
    protected void onPause() {
        paused = true;

        AppPreferences.setCurrentRoom("");

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        super.onPause();
    }

    /**
     * Code 8002 matches requestPhotoPermission. The media permission helper opens the picker
     * through its callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 8002) {
            TulipUtils.handleMediaPermissionResult(this, permissions, grantResults, new Callback() {
                @Override
                public void onComplete() {
                    openPhotoPicker();
                }
            });
        }
    }

    /**
     * For an opened room it resumes polling, restores the current room, restarts the lucky
     * countdown and resets firstLoad before rebuilding views. loadContent then fetches the room
     * from the server and runs initViews again.
     */
    @Override
    protected void onResume() {
        if (this.room != null && this.room.is_opened) {
            if (paused) {
                paused = false;
                AppPreferences.setCurrentRoom(String.valueOf(this.room.id));
            }

            if (isLuckyRoom()) {
                startProfileCountdown();
            }

            firstLoad = true;
            this.initViews();
        }

        loadContent();

        super.onResume();
    }

    /**
     * A check-in is sent whenever the user leaves through the home button or a similar action.
     */
    @Override
    protected void onUserLeaveHint() {
        requestCheckIn();

        super.onUserLeaveHint();
    }

    /**
     * The overlay is shown only for rooms not yet marked opened. The server's Room replaces the
     * whole object, including the intent's values, and initViews reruns with the fresh statuses.
     */
    @Override
    protected void loadContent() {
        if (!room.is_opened) {
            setLoading(true);
        }

        TULIP.getReporter().getRoom(String.valueOf(roomId), new ResultCallback() {
            @Override
            public void onFail(TulipType type) {
                TulipUtils.showToast(ChatRoomActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(TulipType type) {
                room = (Room) type;
                initViews();
            }
        });
    }

    /**
     * Treats the keyboard as open when the content view is more than a third shorter than the root
     * view. Example: root 2400 and content 1500 gives a difference of 900, above 800, so the
     * notice hides. When the keyboard closes and there are at most two own message views, the
     * notice returns.
     */
    public void registerKeyboardListener() {
        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (chatNoticeWrapper == null) {
                    chatNoticeWrapper = (LinearLayout) findViewById(R.id.chat_notice_wrapper);
                }

                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > rootView.getRootView().getHeight()/3) {
                    chatNoticeWrapper.setVisibility(View.GONE);
                    keyboardShown = true;
                } else {
                    if (keyboardShown) {
                        if (messageViews.size() <= 2) {
                            chatNoticeWrapper.setVisibility(View.VISIBLE);
                        }
                        keyboardShown = false;
                    }
                }
            }
        });
    }

}
