package com.alsarel.tulip.search;

import static com.alsarel.tulip.search.Searchers.logIn;
import static com.alsarel.tulip.search.Searchers.member;
import static com.alsarel.tulip.search.Searchers.message;
import static com.alsarel.tulip.search.Searchers.next;
import static com.alsarel.tulip.search.Searchers.open;
import static com.alsarel.tulip.search.Searchers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.Activity.CardDetailActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.OneSearchHistoryActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.server.SearchRoutes;
import standin.server.Store;

/** A found pair's cards opened from the search history: the first pick is free, the second costs. */
@RunWith(RobolectricTestRunner.class)
public class SearchCardTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void firstCardOfAPairIsFreeAndTheOtherCostsTheSelectPrice() throws Exception {
        // The searcher holds 7 tulips. Both members answer option 1 and sit within a few
        // hundredths of a degree of the searcher.
        Store.User me = logIn("01060000006", "34.81", "126.39", 7);
        Store.User first = member("Pick A", "34.82", "126.39", 1);
        Store.User second = member("Pick B", "34.80", "126.40", 1);
        // Writes the pair under the store's lock, the same lock the Searchers helpers take when
        // they seed users.
        synchronized (StandIn.server.store) {
            SearchRoutes.of(StandIn.server.store).keepPair(me, Arrays.asList(first, second));
        }
        // The screen is built only after the pair is stored, so its history load already includes
        // the pair.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tabs exist only once the screen has inflated them, so the test waits before
        // selecting index 1, the history tab.
        StandIn.waitFor(() -> main.findViewById(R.id.search_tabs) != null);
        ((TabLayout) main.findViewById(R.id.search_tabs)).getTabAt(1).select();
        ViewGroup rows = main.findViewById(R.id.unselected_list_wrapper);
        // Two rows, one per card of the pair, both in the unselected list because neither card is
        // picked yet.
        StandIn.waitFor(() -> rows.getChildCount() == 2);

        // Newest first: the pair's second card heads the list.
        assertEquals(first.id, pick(main, rows.getChildAt(1), "Pick A", main.getString(R.string.select_free_extra_warning)));
        // The free pick leaves the balance untouched.
        assertEquals(7, me.tulipAmount);
        // The second pick's message is an exact literal prefix followed by the
        // select_extra_warning string, and accepting it costs 5: 7 - 5 = 2.
        assertEquals(second.id, pick(main, rows.getChildAt(0), "Pick B", "\ucd94\uac00 \uce74\ub4dc \uc624\ud508 \uc2dc \ud2a4\ub9bd 5"
                + main.getString(R.string.select_extra_warning)));
        assertEquals(2, me.tulipAmount);
    }

    /** Opens a history row's card, picks it, confirms the message shown; the profile's user id. */
    private static int pick(MainActivity main, View row, String name, String confirm) throws Exception {
        // The click starts the card screen; next waits for that intent and open builds the
        // activity from it.
        row.performClick();
        OneSearchHistoryActivity card = open(next(main), OneSearchHistoryActivity.class);
        // The nickname fills in only after the card loads, so matching it also confirms that the
        // intended row was opened.
        StandIn.waitFor(() -> text(card, R.id.nickname).equals(name));
        card.findViewById(R.id.select_button).performClick();
        // The confirmation text must match exactly before the positive button of the latest dialog
        // is pressed.
        StandIn.waitFor(() -> message().equals(confirm));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting starts the profile screen, whose "profile" bundle must carry a match history
        // id and the user id that is returned.
        Intent profile = next(card);
        assertEquals(CardDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertNotNull(profile.getBundleExtra("profile").getString("match_history_id"));
        return profile.getBundleExtra("profile").getInt("user");
    }
}
