/*
 * Tests ChatRoomActivity between the two members of a room opened in the server store by
 * Chatters.openRoom. Each test logs in one side, opens the room screen with Chatters.room, acts on
 * it, then logs in the other side and checks the same room from its screen, from the local
 * MessageDatabase cache and from the store's messages and close flags. lastChild reads the newest
 * view in the message container, whose tag is the Message it shows.
 */
package com.alsarel.tulip.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.alsarel.tulip.Activity.ChatRoomActivity;
import com.alsarel.tulip.Activity.PhotoViewActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Message;
import com.alsarel.tulip.Type.Rooms;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.settings.Members;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.chat.ExitEmojiDialog;
import app.util.AppPreferences;
import app.util.Constants;
import app.util.MessageDatabase;
import app.util.ResultCallback;
import standin.server.ChatRoutes;
import standin.server.Store;

/** The native room: messages (text and image) between the two sides, and leaving it. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void messageSentByOneIsPolledByTheOtherAndCached() throws Exception {
        Store.User sender = Chatters.member("sender", 0);
        Store.User receiver = Chatters.member("receiver", 1);
        ChatRoutes.Room room = Chatters.openRoom(sender, receiver);

        StandIn.logIn(sender);
        ActivityController<ChatRoomActivity> senderRoom = Chatters.room(room, receiver);
        ChatRoomActivity screen = senderRoom.get();
        // The scroll view turns visible once the room has loaded, so the text is typed into a
        // loaded screen.
        StandIn.waitFor(() -> screen.findViewById(R.id.message_scroll).getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.message_input)).setText("hello there");
        // Sending shows a confirmation dialog, found as the one after the dialog noted here; its
        // OK does the send.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.send_button).performClick();
        Members.ok(Members.nextDialog(before));
        StandIn.waitFor(() -> room.messages.size() == 1);
        assertEquals("hello there", room.messages.get(0).content);
        // The newest bubble's tag carries the server's message id only once the send's answer has
        // come back.
        StandIn.waitFor(() -> ((Message) lastChild(screen).getTag()).message_id == room.messages.get(0).id);
        // The sender's screen is torn down before the logged-in user switches.
        senderRoom.pause().stop().destroy();

        StandIn.logIn(receiver);
        ActivityController<ChatRoomActivity> receiverRoom = Chatters.room(room, sender);
        ChatRoomActivity other = receiverRoom.get();
        StandIn.waitFor(() -> Chatters.shown(other).contains("hello there"));
        // This message is written straight into the store, so the receiver's screen can only learn
        // of it from the server.
        Chatters.chat().send(room, sender, "are you there?");
        // leaving the app asks check-in for the chat badge: one unread message
        receiverRoom.userLeaving();
        // The check-in after leaving must count the one message sent while the screen showed
        // "hello there".
        StandIn.waitFor(() -> AppPreferences.getChatNewCount() == 1);
        // Advancing the main looper by four seconds runs the tasks due in that time without real
        // waiting, which brings the second message onto the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        StandIn.waitFor(() -> Chatters.shown(other).equals(Arrays.asList("hello there", "are you there?")));

        MessageDatabase cache = new MessageDatabase(other);
        // The cache is opened only when it is not ready already.
        if (!cache.isReady()) {
            cache.openDatabase();
        }
        List<String> cached = new ArrayList<>();
        for (Message message : cache.getMessages(room.id)) {
            cached.add(message.content);
        }
        // The cache returns the newest message first, so the order is the reverse of the screen's.
        assertEquals(Arrays.asList("are you there?", "hello there"), cached);
    }

    @Test
    public void imageMessageReachesThePartner() throws Exception {
        Store.User sender = Chatters.member("photographer", 0);
        Store.User receiver = Chatters.member("viewer", 1);
        ChatRoutes.Room room = Chatters.openRoom(sender, receiver);
        // A 40 by 30 PNG is written to the cache directory to be handed back as the picker's
        // result.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Both read permissions are granted before the click, so the photo button leads to the
        // chooser intent checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);

        StandIn.logIn(sender);
        ActivityController<ChatRoomActivity> senderRoom = Chatters.room(room, receiver);
        ChatRoomActivity screen = senderRoom.get();
        StandIn.waitFor(() -> screen.findViewById(R.id.message_scroll).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.send_photo_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Dialog before = ShadowDialog.getLatestDialog();
        // receiveResult answers the chooser with the file's Uri, as if the user had picked it.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Members.ok(Members.nextDialog(before));
        StandIn.waitFor(() -> room.messages.size() == 1
                && ((Message) lastChild(screen).getTag()).message_id == room.messages.get(0).id);
        String image = room.messages.get(0).image;
        // The URL must start with the server URL, "/static/chat/" and the room id.
        assertTrue(image, image.startsWith(Constants.localServerUrl + "/static/chat/" + room.id + "/"));
        // "/static" has 7 characters, so the key starts at the slash after it; a URL ending in
        // "/static/chat/5/a.png" gives the key "/chat/5/a.png".
        assertTrue(StandIn.server.store.files.get(image.substring(image.indexOf("/static") + 7)).length > 0);
        senderRoom.pause().stop().destroy();

        StandIn.logIn(receiver);
        ChatRoomActivity other = Chatters.room(room, sender).get();
        // An image message is listed as "[photo]" by Chatters.shown.
        StandIn.waitFor(() -> Chatters.shown(other).equals(Arrays.asList("[photo]")));
        MessageDatabase cache = new MessageDatabase(other);
        if (!cache.isReady()) {
            cache.openDatabase();
        }
        assertEquals(image, cache.getMessages(room.id).get(0).image);

        // Tapping the photo starts PhotoViewActivity with the image URL under "imageURL", and the
        // viewer must not finish right away.
        lastChild(other).findViewById(R.id.photo).performClick();
        Intent view = shadowOf(other).getNextStartedActivity();
        assertEquals(image, view.getStringExtra("imageURL"));
        assertFalse(Robolectric.buildActivity(PhotoViewActivity.class, view).setup().get().isFinishing());
    }

    @Test
    public void leavingWithAnExitEmojiClosesTheRoomForBoth() throws Exception {
        Store.User leaver = Chatters.member("leaver", 0);
        Store.User stayer = Chatters.member("stayer", 1);
        ChatRoutes.Room room = Chatters.openRoom(leaver, stayer);
        // Two messages exist before the leave, so the exit emoji becomes the message at index 2.
        Chatters.chat().send(room, leaver, "nice to meet you");
        Chatters.chat().send(room, stayer, "you too");

        StandIn.logIn(leaver);
        AppPreferences.setExitEmojiStart(true);
        ActivityController<ChatRoomActivity> shown = Chatters.room(room, stayer);
        StandIn.waitFor(() -> Chatters.shown(shown.get()).size() == 2);
        shown.get().findViewById(R.id.close_wrapper).performClick();
        // The dialog is confirmed up, the screen is recreated with it showing, and the rebuilt
        // ExitEmojiDialog is the one used.
        Chatters.dialog(shown.get(), ExitEmojiDialog.class);
        ChatRoomActivity screen = shown.recreate().get(); // rotated with the dialog up
        Dialog exit = Chatters.dialog(screen, ExitEmojiDialog.class).getDialog();
        ViewPager2 pager = exit.findViewById(R.id.pager);
        // The pager fills asynchronously; the wait needs its three pages.
        StandIn.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 3);
        // show_next moves one page, OK sends that page's emoji, and the following confirmation is
        // accepted.
        exit.findViewById(R.id.show_next).performClick();
        exit.findViewById(R.id.ok_button).performClick();
        Members.ok(Members.nextDialog(exit));
        StandIn.waitFor(screen::isFinishing);
        // requestClose is set, and the emoji's image path ends the stored messages.
        assertTrue(room.requestClose);
        assertTrue(room.messages.get(2).image.endsWith("/static/exit_emojis/good_luck.png"));
        Rooms[] open = new Rooms[1];
        // onFail does nothing, so a failing call leaves open[0] null and the wait below decides
        // the test.
        TULIP.getReporter().getOpenedRoom(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                open[0] = (Rooms) result;
            }

            @Override
            public void onFail(TulipType error) {
            }
        });
        StandIn.waitFor(() -> open[0] != null);
        // After leaving, the leaver's open rooms must be empty.
        assertTrue(open[0].rooms.isEmpty());

        StandIn.logIn(stayer);
        ChatRoomActivity other = Chatters.room(room, leaver).get();
        // the banner comes with the messages, the disabled input with the room's own answer
        StandIn.waitFor(() -> other.findViewById(R.id.closed_message) != null
                && !other.findViewById(R.id.message_input).isEnabled() && !other.findViewById(R.id.send_button).isEnabled());
        // The stayer still sees all three messages, with the emoji listed as "[photo]".
        assertEquals(Arrays.asList("nice to meet you", "you too", "[photo]"), Chatters.shown(other));
    }

    @Test
    public void aMessageIntoARoomThePartnerHasLeftIsRefused() throws Exception {
        Store.User stayer = Chatters.member("staying", 0);
        Store.User leaver = Chatters.member("gone", 1);
        ChatRoutes.Room room = Chatters.openRoom(stayer, leaver);
        Chatters.chat().send(room, leaver, "bye");

        StandIn.logIn(stayer);
        ChatRoomActivity screen = Chatters.room(room, leaver).get();
        StandIn.waitFor(() -> Chatters.shown(screen).size() == 1);
        synchronized (StandIn.server.store) {
            room.responseClose = true; // the partner leaves from the other phone meanwhile
        }
        ((EditText) screen.findViewById(R.id.message_input)).setText("still there?");
        screen.findViewById(R.id.send_button).performClick();
        // The refused send shows the network_error_retry toast, and neither the screen nor the
        // store gains the message.
        StandIn.waitFor(() -> screen.getString(R.string.network_error_retry).equals(ShadowToast.getTextOfLatestToast())
                && Chatters.shown(screen).equals(Arrays.asList("bye")) && room.messages.size() == 1);
    }

    private static View lastChild(ChatRoomActivity screen) {
        ViewGroup container = screen.findViewById(R.id.message_container);
        // With an empty container the index is -1, and ViewGroup.getChildAt then returns null.
        return container.getChildAt(container.getChildCount() - 1);
    }
}
