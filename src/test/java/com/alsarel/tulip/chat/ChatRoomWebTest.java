/*
 * Tests the web chat room: that its page is set up with the nativeApp bridge and JavaScript on,
 * then the load handshake, the rules for leaving, Back during a page modal, and the partner
 * leaving. The test plays the page by calling ChatRoomWebInterface.receiveMessage with the JSON
 * the script would send. Every reply the app posts is caught by a WebView whose loadUrl parses the
 * JSON argument into the sent list. Checks run on the names and order of those replies and on
 * native effects: dialogs, the profile entry's colour and listener, and the activity started on
 * exit.
 */
package com.alsarel.tulip.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.alsarel.tulip.Activity.ChatRoomWebActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.settings.Members;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.badge.ChatRoomWebInterface;
import app.chat.ExitEmojiDialog;
import app.util.AppPreferences;
import standin.server.ChatRoutes;
import standin.server.Store;

/**
 * The web room: the page it loads, and the nativeApp bridge driven the way the page's script
 * drives it (Robolectric's WebView runs no JavaScript). What the app posts back to the page is
 * read from a web view that records it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomWebTest {

    /**
     * Runs once per class; the test makes its own members on the shared store.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void pageLoadsAndItsBridgeCallsReachTheNativeSide() throws Exception {
        Store.User me = Chatters.member("webber", 0);
        Store.User partner = Chatters.member("partner", 1);
        ChatRoutes.Room room = Chatters.openRoom(me, partner);
        Chatters.chat().send(room, partner, "hi from the other side");
        StandIn.logIn(me);
        // Set true here; the second tap on close below then brings up ExitEmojiDialog.
        AppPreferences.setExitEmojiStart(true);
        // The same extras Chatters.room puts on the native room's intent, with request_user_id set
        // to the signed-in member.
        Intent intent = new Intent().putExtra("id", room.id).putExtra("target_id", partner.id)
                .putExtra("target_name", partner.name).putExtra("is_opened", true).putExtra("request_user_id", me.id);
        ChatRoomWebActivity screen = Robolectric.buildActivity(ChatRoomWebActivity.class, intent).setup().get();

        WebView web = (WebView) ((ViewGroup) screen.findViewById(R.id.container)).getChildAt(0);
        ChatRoomWebInterface bridge = ChatRoomWebInterface.getInstance();
        // The screen registers the single shared bridge instance under the name nativeApp, so the
        // test's later calls on that instance are the ones the page would make.
        assertSame(bridge, shadowOf(web).getJavascriptInterface("nativeApp"));
        assertTrue(web.getSettings().getJavaScriptEnabled());

        List<JSONObject> sent = new ArrayList<>();
        // After attach, every message the bridge posts to the page goes through this view's
        // loadUrl and lands in sent.
        bridge.attach(screen, new WebView(screen) {
            @Override
            public void loadUrl(String url) {
                try {
                    // The JSON is the text between the first '(' and the last ')'; using
                    // lastIndexOf keeps any parentheses inside the JSON's strings, as in
                    // f({"a":"(b)"}), where the whole {"a":"(b)"} is parsed.
                    sent.add(new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')'))));
                } catch (Exception e) {
                    // A URL that does not parse fails the test with the URL itself in the message.
                    throw new AssertionError(url, e);
                }
            }
        });

        // (a token load the screen's own start began may still answer in between)
        bridge.receiveMessage("{\"name\":\"onWebAppDidLoad\"}");
        // The start may already have sent a connectSocket, so the wait needs a connectSocket after
        // the first fetchOpenRooms, not just any.
        StandIn.waitFor(() -> names(sent).contains("fetchOpenRooms")
                && names(sent).lastIndexOf("connectSocket") > names(sent).indexOf("fetchOpenRooms"));
        // inOrder skips unrelated messages between these and takes the first of each name after
        // the previous one found.
        List<JSONObject> load = inOrder(sent, "setUserId", "setShouldConnectSocket", "setToken", "setRoomId",
                "fetchOpenRooms", "connectSocket");
        assertEquals(me.id, load.get(0).getInt("value"));
        assertTrue(load.get(1).getBoolean("value"));
        JSONObject token = load.get(2).getJSONObject("params");
        // The token's decoded sub claim carries the member's id as a string.
        assertEquals(String.valueOf(me.id), token.getJSONObject("decoded").getString("sub"));
        assertEquals(room.id, load.get(3).getInt("value"));

        // leaving waits for a message of the user's own, which the page counts
        Dialog before = ShadowDialog.getLatestDialog();
        // With no message of the user's own yet counted, closing only shows the guide explaining
        // the condition.
        screen.findViewById(R.id.close_wrapper).performClick();
        AlertDialog guide = Members.nextDialog(before);
        assertEquals(screen.getString(R.string.chat_room_quit_condition_dialog_guide), Members.message(guide));
        Members.ok(guide);
        // Once the page reports one message from each side, closing goes on to the exit emoji
        // dialog.
        bridge.receiveMessage("{\"name\":\"setMessageCounts\",\"params\":{\"mine\":1,\"partner\":1}}");
        screen.findViewById(R.id.close_wrapper).performClick();
        Chatters.dialog(screen, ExitEmojiDialog.class).dismiss();

        // while the page shows a modal, Back closes the modal instead of the room
        bridge.receiveMessage("{\"name\":\"onModalDidShow\"}");
        // While the page reports a modal shown, Back sends hideModal and starts no activity.
        screen.onBackPressed();
        assertEquals("hideModal", names(sent).get(sent.size() - 1));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The modal is reported hidden so the next Back acts on the room again.
        bridge.receiveMessage("{\"name\":\"onModalDidHide\"}");

        // After the partner leaves, the profile entry turns the unselected colour and loses its
        // click listener.
        bridge.receiveMessage("{\"name\":\"onPartnerDidLeave\"}");
        TextView profile = screen.findViewById(R.id.show_profile_text);
        assertEquals(ContextCompat.getColor(screen, R.color.tulip_unselected_text), profile.getCurrentTextColor());
        assertFalse(screen.findViewById(R.id.show_profile_wrapper).hasOnClickListeners());

        // Back with no modal now sends exitRoom and returns to MainActivity.
        screen.onBackPressed();
        assertEquals("exitRoom", names(sent).get(sent.size() - 1));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The first message of each name, one after the other; fails if one is missing. */
    private static List<JSONObject> inOrder(List<JSONObject> sent, String... names) {
        List<JSONObject> found = new ArrayList<>();
        int at = 0;
        for (String name : names) {
            while (at < sent.size() && !name.equals(sent.get(at).optString("name"))) {
                at++;
            }
            // The failure message lists every name sent, in order.
            assertTrue(name + " in order in " + names(sent), at < sent.size());
            found.add(sent.get(at++));
        }
        return found;
    }

    /**
     * One name per message, so an index into this list is the index of the same message in sent.
     */
    private static List<String> names(List<JSONObject> sent) {
        List<String> names = new ArrayList<>();
        for (JSONObject message : sent) {
            names.add(message.optString("name"));
        }
        return names;
    }
}
