package com.alsarel.tulip.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Year;
import java.util.HashMap;
import java.util.Map;

import app.util.ResultCallback;
import standin.server.SearchRoutes;
import standin.server.Store;

/** The users and steps the search tests take. Each test places its users far from the others. */
final class Searchers {

    /** Question 1 of the seed questionnaire has the options 1 to 4. */
    static final int QUESTION = 1;

    private Searchers() {
    }

    /** A man member at the place given, logged in through the app's phone-and-password log-in. */
    static Store.User logIn(String phone, String latitude, String longitude, int tulips) throws Exception {
        Store.User user;
        // The fields are set under the store's lock, the same lock every helper here takes, so
        // they are filled in together.
        synchronized (StandIn.server.store) {
            user = StandIn.server.store.newUser();
            user.phoneNumber = phone;
            user.password = "secret12";
            user.name = "searcher" + user.id;
            user.verified = 1;
            user.genderInteger = 0;
            // Born on 1 January, 32 years before the current year, so the age is 32 on any day the
            // test runs.
            user.birthDay = (Year.now().getValue() - 32) + "-01-01";
            user.latitude = latitude;
            user.longitude = longitude;
            user.tulipAmount = tulips;
        }
        StandIn.logIn(user);
        return user;
    }

    /** A woman member, 32, at the place given, with her answer to question 1. */
    static Store.User member(String name, String latitude, String longitude, int option) {
        synchronized (StandIn.server.store) {
            Store.User user = StandIn.server.store.newUser();
            user.name = name;
            user.verified = 1;
            user.genderInteger = 1;
            // Born on 5 May, 31 years before the current year: age 30 before 5 May and 31 from
            // then on.
            user.birthDay = (Year.now().getValue() - 31) + "-05-05";
            user.latitude = latitude;
            user.longitude = longitude;
            answer(user, option);
            return user;
        }
    }

    /** The user's answer to question 1 (its option 1..4). */
    static void answer(Store.User user, int option) {
        synchronized (StandIn.server.store) {
            Store.Answer answer = new Store.Answer();
            answer.id = StandIn.server.store.nextId();
            answer.optionId = option;
            user.answers.put(QUESTION, answer);
        }
    }

    /** The search filter the server keeps for the user: option 1..4 of question 1. */
    static void filter(Store.User user, int option) {
        synchronized (StandIn.server.store) {
            Map<Integer, Integer> filter = new HashMap<>();
            // The key is a fresh id and the value is the option, so each call leaves the user with
            // a one-entry filter.
            filter.put(StandIn.server.store.nextId(), option);
            SearchRoutes.of(StandIn.server.store).filters.put(user.id, filter);
        }
    }

    /** The main screen once the search tab shows the user's filter. */
    static MainActivity mainWithFilter() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The recycler can be absent or hidden until the tab has loaded, so the wait checks that
        // it exists before checking that it is visible.
        StandIn.waitFor(() -> main.findViewById(R.id.search_filter_recycler) != null
                && main.findViewById(R.id.search_filter_recycler).getVisibility() == View.VISIBLE);
        return main;
    }

    /**
     * Returns the first attached fragment of the type, or null if there is none.
     */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The message of the dialog shown last, "" if none is showing. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed counts as none showing.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** The next screen the activity starts (permission requests aside). */
    static Intent next(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // Each poll takes the next started intent off the queue. Intents with no component, such
        // as permission requests, are skipped and dropped.
        StandIn.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        return next[0];
    }

    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // Fails the test if the intent names another screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
