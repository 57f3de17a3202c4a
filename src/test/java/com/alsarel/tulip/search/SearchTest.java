package com.alsarel.tulip.search;

import static com.alsarel.tulip.search.Searchers.answer;
import static com.alsarel.tulip.search.Searchers.filter;
import static com.alsarel.tulip.search.Searchers.fragment;
import static com.alsarel.tulip.search.Searchers.logIn;
import static com.alsarel.tulip.search.Searchers.mainWithFilter;
import static com.alsarel.tulip.search.Searchers.member;
import static com.alsarel.tulip.search.Searchers.message;
import static com.alsarel.tulip.search.Searchers.next;
import static com.alsarel.tulip.search.Searchers.open;
import static com.alsarel.tulip.search.Searchers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.Activity.FilterSelectActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.CardDetailActivity;
import com.alsarel.tulip.Activity.SearchResultActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;

import app.chat.SearchRetryDialog;
import app.chat.SearchStartDialogFragment;
import app.util.AppPreferences;
import standin.server.SearchRoutes;
import standin.server.Store;

/** The search tab on the main screen: filter, search, result cards, history, retry, first search, price. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void filterSearchFindsOnlyMatchingMembersAndHistoryListsThem() throws Exception {
        // The searcher answers option 2. The two members who also answer 2 should match, and the
        // nearby member answering 3 must be left out.
        Store.User me = logIn("01060000001", "35.82", "127.15", 0);
        answer(me, 2);
        Store.User first = member("Match A", "35.83", "127.15", 2);
        Store.User second = member("Match B", "35.81", "127.16", 2);
        member("Other answer", "35.82", "127.14", 3);
        // The controller is kept so the screen can be paused and resumed after the filter editor
        // closes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The empty-filter wrapper exists only once the tab is inflated, so the wait checks both
        // that it exists and that it is visible.
        StandIn.waitFor(() -> main.findViewById(R.id.search_filter_empty_wrapper) != null
                && main.findViewById(R.id.search_filter_empty_wrapper).getVisibility() == View.VISIBLE);

        // The empty filter opens the filter editor; my answer to question 1 becomes the filter.
        main.findViewById(R.id.search_filter_empty_wrapper).performClick();
        // next waits for the intent the click started, and open checks that it targets the filter
        // editor.
        FilterSelectActivity filter = open(next(main), FilterSelectActivity.class);
        StandIn.waitFor(() -> filter.findViewById(R.id.filter_list) != null);
        ListView list = filter.findViewById(R.id.filter_list);
        // populateItems makes the ListView lay out its rows, so getChildAt(0) has a view to tap.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.filter_button).performClick();
        filter.findViewById(R.id.save_filter_text).performClick();
        StandIn.waitFor(filter::isFinishing);
        // The server now holds exactly one filter entry for this searcher.
        assertEquals(1, SearchRoutes.of(StandIn.server.store).filters.get(me.id).size());

        // Pausing and resuming makes the screen load again, so the saved filter replaces the empty
        // wrapper.
        controller.pause().resume();
        StandIn.waitFor(() -> main.findViewById(R.id.search_filter_recycler).getVisibility() == View.VISIBLE);
        // The filter row shows question 1's own text.
        assertEquals("연인과 연락은 얼마나 자주 하고 싶나요?", text(main, R.id.item_name));
        // This searcher has no earlier search, so no price dialog comes before the result screen
        // opens.
        main.findViewById(R.id.search_user_button).performClick();
        Intent result = next(main);
        assertEquals(SearchResultActivity.class.getName(), result.getComponent().getClassName());
        // result1 and result2 are the two option-2 members in the order they were created, and the
        // option-3 member is absent.
        assertEquals(first.id, result.getBundleExtra("result1").getInt("user"));
        assertEquals(second.id, result.getBundleExtra("result2").getInt("user"));
        // The result screen is told that this search was the free one.
        assertTrue(result.getBooleanExtra("isFree", false));

        // The first card is picked (free): it opens the profile.
        SearchResultActivity cards = open(result, SearchResultActivity.class);
        StandIn.waitFor(() -> text(cards, R.id.nickname).equals("Match A"));
        cards.findViewById(R.id.select_button).performClick();
        // A free pick shows select_result_warning, and its positive button leads to the profile.
        StandIn.waitFor(() -> message().equals(cards.getString(R.string.select_result_warning)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent profile = next(cards);
        assertEquals(CardDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(first.id, profile.getBundleExtra("profile").getInt("user"));

        // The history tab lists both: the picked one and the other.
        ((TabLayout) main.findViewById(R.id.search_tabs)).getTabAt(1).select();
        ViewGroup picked = main.findViewById(R.id.selected_list_wrapper);
        ViewGroup others = main.findViewById(R.id.unselected_list_wrapper);
        // After the pick the history splits into a picked list and an unselected list, and the
        // wait needs one row in each.
        StandIn.waitFor(() -> picked.getChildCount() == 1 && others.getChildCount() == 1);
        assertEquals("Match A", ((TextView) picked.getChildAt(0).findViewById(R.id.profile_nickname)).getText().toString());
        assertEquals("Match B", ((TextView) others.getChildAt(0).findViewById(R.id.profile_nickname)).getText().toString());
    }

    @Test
    public void withoutFreeSearchTheSearchCostsItsPriceOrPointsToTheStore() throws Exception {
        Store.User me = logIn("01060000002", "37.75", "128.90", 0);
        // The filter is set directly on the server, so the filter editor is skipped.
        filter(me, 2);
        member("Paid A", "37.76", "128.90", 2);
        member("Paid B", "37.74", "128.91", 2);
        synchronized (StandIn.server.store) {
            // Marks the free search as used just now, so this search is priced at 10.
            SearchRoutes.of(StandIn.server.store).lastFreeSearch.put(me.id, Instant.now());
        }
        // mainWithFilter returns once the server-side filter is shown in the tab.
        MainActivity main = mainWithFilter();

        // No tulips: the price and the way to the store.
        main.findViewById(R.id.search_user_button).performClick();
        // With 0 tulips the message is the not-enough format with price 10. Dismissing it frees
        // the button for the next tap.
        StandIn.waitFor(() -> message().equals(main.getString(R.string.not_enough_tulip_extra_search_text_format, 10)));
        ShadowDialog.getLatestDialog().dismiss();

        // With 12 tulips the price is asked first; declining it leaves the screen usable.
        synchronized (StandIn.server.store) {
            // The balance is raised under the store lock, which the server's request handling
            // shares.
            me.tulipAmount = 12;
        }
        main.findViewById(R.id.search_user_button).performClick();
        StandIn.waitFor(() -> message().equals(main.getString(R.string.extra_search_text_format, 10)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The wait passes only once the loading overlay is gone from the window after declining.
        StandIn.waitFor(() -> main.getWindow().getDecorView().findViewById(R.id.utils_loading_overlay) == null);

        // Accepted, 10 are taken for the pair found.
        main.findViewById(R.id.search_user_button).performClick();
        StandIn.waitFor(() -> message().equals(main.getString(R.string.extra_search_text_format, 10)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent result = next(main);
        assertEquals("Paid A", result.getBundleExtra("result1").getString("name"));
        assertFalse(result.getBooleanExtra("isFree", true));
        // 12 - 10 = 2 is left after the accepted search.
        assertEquals(2, me.tulipAmount);
    }

    @Test
    public void noResultOffersRetryAndWiderDistanceFindsThem() throws Exception {
        // The members sit 0.35 degrees of latitude north, about 39 km away, which is too far for
        // the first search to find them.
        Store.User me = logIn("01060000004", "36.80", "127.80", 0);
        filter(me, 2);
        member("Far A", "37.15", "127.80", 2);
        member("Far B", "37.16", "127.80", 2);
        MainActivity main = mainWithFilter();

        main.findViewById(R.id.search_user_button).performClick();
        // The no-result dialog's positive button opens SearchRetryDialog.
        StandIn.waitFor(() -> message().equals(main.getString(R.string.no_search_result)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> fragment(main, SearchRetryDialog.class) != null);
        View retry = fragment(main, SearchRetryDialog.class).getView();
        ((SeekBar) retry.findViewById(R.id.distance_setting_seek_bar)).setProgress(2);
        retry.findViewById(R.id.search_retry_user_button).performClick();

        Intent result = next(main);
        assertEquals(SearchResultActivity.class.getName(), result.getComponent().getClassName());
        // The result screen is marked as the outcome of a retry.
        assertTrue(result.getBooleanExtra("isRetried", false));
        assertEquals("Far A", result.getBundleExtra("result1").getString("name"));
    }

    @Test
    public void benchUsersFirstSearchGoesFromTheStartDialogThroughTheFilterToTheResult() throws Exception {
        Store.User me = logIn("01060000005", "35.54", "129.31", 0);
        synchronized (StandIn.server.store) {
            // verified is set to 101 on the server and, through AppPreferences, in the app as
            // well, so the main screen opens the start dialog.
            me.verified = 101;
        }
        // The searcher's answer 3 is what the members share, so the first filter finds them.
        answer(me, 3);
        member("First A", "35.55", "129.31", 3);
        member("First B", "35.53", "129.32", 3);
        AppPreferences.setUserVerified(101);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> fragment(main, SearchStartDialogFragment.class) != null);

        // The start dialog's OK button starts the filter editor, and that intent is kept to return
        // its result later.
        fragment(main, SearchStartDialogFragment.class).getView().findViewById(R.id.ok_button).performClick();
        Intent editor = next(main);
        FilterSelectActivity filter = open(editor, FilterSelectActivity.class);
        StandIn.waitFor(() -> filter.findViewById(R.id.filter_list) != null);
        ListView list = filter.findViewById(R.id.filter_list);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.filter_button).performClick();
        filter.findViewById(R.id.save_filter_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(filter::isFinishing);
        // Robolectric does not deliver the editor's result by itself, so RESULT_OK is handed to
        // the main screen, which then starts the search.
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, null);

        Intent result = next(main);
        assertEquals(SearchResultActivity.class.getName(), result.getComponent().getClassName());
        // The result is flagged as the first search, and the start dialog is gone afterward.
        assertTrue(result.getBooleanExtra("isFirstTime", false));
        assertEquals("First A", result.getBundleExtra("result1").getString("name"));
        assertNull(fragment(main, SearchStartDialogFragment.class));
    }
}
