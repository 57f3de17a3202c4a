package com.alsarel.tulip.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alsarel.tulip.Activity.ChatRoomActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Message;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.util.ResultCallback;
import standin.server.ChatRoutes;
import standin.server.Store;

/** Members for the chat tests, and switching the app between them through its own log-in. */
public final class Chatters {

    private Chatters() {
    }

    /**
     * Built over the server's store on every call, so all callers share its rooms.
     */
    static ChatRoutes chat() {
        return ChatRoutes.of(StandIn.server.store);
    }

    /** A new member the server holds (phone 0107070xxxx, password secret12), logged in. */
    static Store.User member(String name, int gender) throws Exception {
        Store.User user;
        // The fields are set under the store's lock, the same object that openRoom and the tests
        // lock on.
        synchronized (StandIn.server.store) {
            user = StandIn.server.store.newUser();
            // The id fills the last four digits, so id 7 gives "01070700007". Ids above 9999 make
            // the number longer.
            user.phoneNumber = String.format("0107070%04d", user.id);
            user.password = "secret12";
            user.name = name;
            user.genderInteger = gender;
            user.birthDay = "1994-05-01";
            user.regionText = "Seoul";
            user.verified = 1;
        }
        // The member made last is the one left signed in. A test that needs another member must
        // sign that member in afterwards.
        StandIn.logIn(user);
        return user;
    }

    /** The room of a match between asker and answerer, accepted by both. */
    static ChatRoutes.Room openRoom(Store.User asker, Store.User answerer) {
        ChatRoutes.Room room = chat().room(asker, answerer);
        synchronized (StandIn.server.store) {
            // 1 for both the request and the response is what this helper counts as accepted by
            // both sides.
            room.requestStatus = 1;
            room.responseStatus = 1;
        }
        return room;
    }

    /** The native room of the signed-in user with partner, started as the chat tab starts it. */
    static ActivityController<ChatRoomActivity> room(ChatRoutes.Room room, Store.User partner) {
        // request_user_id comes from the room's requester, who is not necessarily the signed-in
        // user.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class)
                .putExtra("id", room.id)
                .putExtra("target_id", partner.id)
                .putExtra("target_name", partner.name)
                .putExtra("is_opened", true)
                .putExtra("request_user_id", room.requestUser);
        // setup() takes the screen through create, start and resume before returning.
        return Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
    }

    /** The texts of the messages a room screen shows, in order. */
    public static List<String> shown(ChatRoomActivity screen) {
        List<String> texts = new ArrayList<>();
        ViewGroup container = screen.findViewById(R.id.message_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Only children tagged with a Message are counted; any other rows in the container are
            // skipped.
            if (child.getTag() instanceof Message) {
                TextView text = child.findViewById(R.id.message);
                // A message whose text view is not visible is listed as "[photo]".
                texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "[photo]");
            }
        }
        return texts;
    }

    /** The shown dialog fragment of that type, once the main looper has brought it up. */
    static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) throws Exception {
        // The fragment can be added before its Dialog exists, so the wait covers both.
        StandIn.waitFor(() -> find(activity, type) != null && find(activity, type).getDialog() != null);
        return find(activity, type);
    }

    private static <T extends DialogFragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
