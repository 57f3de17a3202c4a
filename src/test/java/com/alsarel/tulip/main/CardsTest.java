/*
 * Tests the card views of MainActivity and CardDetailActivity against the class's server store.
 * cardsTab starts MainActivity, waits for the stored search price, taps the card menu and waits
 * for the received-likes wrapper; tests then tap grid items, answer dialogs and compare the user's
 * tulipAmount and the match records in the CardRoutes state. Matches and users are made under the
 * store lock, and openedLike gives a like from member 1 that is already open. Several dialogs here
 * are fragments, which dialog finds among the activity's fragments.
 */
package com.alsarel.tulip.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alsarel.tulip.Activity.CardDetailActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.MatchHistoryAdapter;
import app.util.AppPreferences;
import app.chat.CardHeartActionDialog;
import app.chat.LuckyHostDialog;
import standin.server.CardRoutes;
import standin.server.Store;

/** The cards tab: the cards of the day, opening a like card, a request from a card, the balance. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void openingALikeCardChargesItAndShowsItsProfile() throws Exception {
        Store.User user = MainScreenTest.logIn("01040000001", 0);
        synchronized (StandIn.server.store) {
            // 20 tulips under the store lock, enough for the open price of 5.
            user.tulipAmount = 20;
        }
        MainActivity activity = cardsTab().get();
        GridView likes = activity.findViewById(R.id.receive_like_list);
        // The grid holds two like cards although this test made no match.
        assertEquals(2, likes.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.send_request_wrapper).getVisibility());

        likes.performItemClick(likes.getChildAt(0), 0, 0);
        // The confirm dialog names the price 5; its positive button sends the open.
        AlertDialog confirm = latestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.open_like_card_format, 5), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // name returns null on a closed card, so the wait ends when card 0 shows a name.
        StandIn.waitFor(() -> name(likes, 0) != null);

        // The match behind grid item 0 is looked up by id to compare the shown name with its
        // requestor's stored name.
        CardRoutes.Match opened = CardRoutes.state(StandIn.server.store).match(((MatchHistoryAdapter) likes.getAdapter()).getItem(0).id);
        assertEquals(StandIn.server.store.users.get(opened.requestor.user).name, name(likes, 0));
        // 20 tulips minus the price 5 leaves 15.
        assertEquals(15, user.tulipAmount);
        // the next check-in counts one new card
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new-card count is read from the fresh screen's badge text.
        StandIn.waitFor(() -> "1".equals(((TextView) next.findViewById(R.id.card_new_count)).getText().toString()));
    }

    @Test
    public void openingALikeCardWithTooFewTulipsAsksToBuyMore() throws Exception {
        // No tulips are set, so the balance is 0 below the price 5.
        Store.User user = MainScreenTest.logIn("01040000002", 1);
        MainActivity activity = cardsTab().get();
        GridView likes = activity.findViewById(R.id.receive_like_list);

        likes.performItemClick(likes.getChildAt(0), 0, 0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs a second shown dialog: the confirm plus the shortage notice.
        StandIn.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_enough_tulip_format, 5), message(latestDialog()));
        // Nothing is charged, and the match's likeOpen stays false.
        assertEquals(0, user.tulipAmount);
        assertFalse(CardRoutes.state(StandIn.server.store).match(((MatchHistoryAdapter) likes.getAdapter()).getItem(0).id).likeOpen);
    }

    @Test
    public void aHeartSentFromAnOpenCardMovesItToTheSentRequests() throws Exception {
        Store.User user = MainScreenTest.logIn("01040000003", 0);
        CardRoutes.Match card = openedLike(user);
        ActivityController<MainActivity> mainScreen = cardsTab();
        MainActivity main = mainScreen.get();
        GridView likes = main.findViewById(R.id.receive_like_list);
        CardDetailActivity activity = detail(main, card).get();
        // The detail loads asynchronously; both the heart button and the container must be visible
        // before the tap.
        StandIn.waitFor(() -> activity.findViewById(R.id.heart_button).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertEquals("서연", ((TextView) activity.findViewById(R.id.nickname)).getText().toString());
        activity.findViewById(R.id.heart_button).performClick();
        // The dialog's view exists only once the fragment is created, so both are awaited.
        StandIn.waitFor(() -> dialog(activity, CardHeartActionDialog.class) != null && dialog(activity, CardHeartActionDialog.class).getView() != null);
        TextView send = dialog(activity, CardHeartActionDialog.class).getView().findViewById(R.id.ok_button);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.card_heart_action_ok_format, 10), send.getText().toString());
        send.performClick();
        StandIn.waitFor(() -> card.respondent.chat);
        // 20 tulips minus the price 10 leaves 10.
        assertEquals(10, user.tulipAmount);

        // back on the cards tab
        activity.finish();
        // Pausing and resuming the main screen after finishing the detail makes the tab load its
        // lists again, which the wait below needs.
        mainScreen.pause().resume();
        GridView sent = main.findViewById(R.id.send_request_list);
        StandIn.waitFor(() -> sent.getCount() == 1);
        assertEquals(card.id, ((MatchHistoryAdapter) sent.getAdapter()).getItem(0).id);
        // position returns -1 when no item has the match id, so the card has left the likes grid.
        assertEquals(-1, position(likes, card.id));
    }

    @Test
    public void thePinkHeartDialogStaysPinkAndSendsWhenTheCardIsRecreated() throws Exception {
        Store.User user = MainScreenTest.logIn("01040000006", 0);
        CardRoutes.Match card = openedLike(user);
        ActivityController<CardDetailActivity> screen = detail(cardsTab().get(), card);
        StandIn.waitFor(() -> screen.get().findViewById(R.id.pink_heart_button).getVisibility() == View.VISIBLE
                && screen.get().findViewById(R.id.container).getVisibility() == View.VISIBLE);
        screen.get().findViewById(R.id.pink_heart_button).performClick();
        StandIn.waitFor(() -> dialog(screen.get(), CardHeartActionDialog.class) != null);

        // recreate rebuilds the detail screen and its dialog; the title must still be the pink
        // one.
        CardDetailActivity rotated = screen.recreate().get();
        StandIn.waitFor(() -> dialog(rotated, CardHeartActionDialog.class) != null && dialog(rotated, CardHeartActionDialog.class).getView() != null
                && rotated.findViewById(R.id.container) != null && rotated.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        TextView title = dialog(rotated, CardHeartActionDialog.class).getView().findViewById(R.id.title_text);
        assertEquals(rotated.getString(R.string.card_heart_action_request_pink_title), title.getText().toString());
        dialog(rotated, CardHeartActionDialog.class).getView().findViewById(R.id.ok_button).performClick();
        StandIn.waitFor(() -> {
            synchronized (StandIn.server.store) {
                // Both flags are read under the store lock.
                return card.pinkHeart && card.respondent.chat;
            }
        });
    }

    @Test
    public void aCardOfAMemberWithoutJobOrRegionShowsItsProfile() throws Exception {
        Store.User user = MainScreenTest.logIn("01040000005", 0);
        CardRoutes.Match card;
        synchronized (StandIn.server.store) {
            Store.User liker = StandIn.server.store.newUser(); // joined through the app, job and region never filled
            liker.name = "빈칸";
            liker.genderInteger = 1;
            liker.birthDay = "1996-02-02";
            liker.verified = 1;
            // likeOpen is set and likeOpenTime equals the creation time, so the card can be tapped
            // into the detail screen without an open step.
            card = CardRoutes.state(StandIn.server.store).newMatch(liker.id, user.id);
            card.requestor.like = 30;
            card.likeOpen = true;
            card.likeOpenTime = card.created;
        }
        CardDetailActivity activity = detail(cardsTab().get(), card).get();
        StandIn.waitFor(() -> activity.findViewById(R.id.container).getVisibility() == View.VISIBLE
                && "빈칸".equals(((TextView) activity.findViewById(R.id.nickname)).getText().toString()));
    }

    @Test
    public void hostingAFeelingLuckyInvitationChargesThePriceItShows() throws Exception {
        Store.User user = MainScreenTest.logIn("01040000004", 1);
        synchronized (StandIn.server.store) {
            user.tulipAmount = 20;
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait covers the button being absent as well as hidden.
        StandIn.waitFor(() -> activity.findViewById(R.id.lucky_host_button) != null
                && activity.findViewById(R.id.lucky_host_button).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.lucky_host_button).performClick();
        StandIn.waitFor(() -> dialog(activity, LuckyHostDialog.class) != null && dialog(activity, LuckyHostDialog.class).getView() != null);
        TextView ok = dialog(activity, LuckyHostDialog.class).getView().findViewById(R.id.ok_button);
        // The button text is kept before the click to compare it with the price afterwards.
        String shown = ok.getText().toString();
        ok.performClick();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lucky_hosting_succeeded_alert_guide), message(latestDialog()));
        // 5 tulips are left of 20, so the price is 15, and the button showed the format filled
        // with 20 - 5 = 15.
        assertEquals(5, user.tulipAmount);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lucky_host_dialog_ok_button_format, 20 - 5), shown);
        // The newest invitation is the last; its host must be the user, and its guest's
        // genderInteger 0.
        CardRoutes.Lucky invitation = CardRoutes.state(StandIn.server.store).luckies.get(CardRoutes.state(StandIn.server.store).luckies.size() - 1);
        assertEquals(user.id, invitation.host);
        assertEquals(0, StandIn.server.store.users.get(invitation.guest).genderInteger);
    }

    private static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the given type, or null, which callers keep waiting on.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** An opened like card of seed member 1 for the user, who gets 20 tulips. */
    private static CardRoutes.Match openedLike(Store.User user) {
        // The balance and the open match are set under one lock, so no request sees the match
        // before it is open.
        synchronized (StandIn.server.store) {
            user.tulipAmount = 20;
            CardRoutes.Match card = CardRoutes.state(StandIn.server.store).newMatch(1, user.id); // seed member 1 likes the user
            card.requestor.like = 40;
            card.likeOpen = true;
            card.likeOpenTime = card.created;
            return card;
        }
    }

    /** The detail screen the tap on an open like card starts. */
    private static ActivityController<CardDetailActivity> detail(MainActivity main, CardRoutes.Match card) {
        GridView likes = main.findViewById(R.id.receive_like_list);
        // The tap finds the card's grid position by match id.
        likes.performItemClick(likes.getChildAt(position(likes, card.id)), position(likes, card.id), 0);
        Intent detail = null;
        // The tap may start other intents too; the loop drains the queue and keeps the last one
        // whose component is CardDetailActivity.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && CardDetailActivity.class.getName().equals(intent.getComponent().getClassName())) {
                detail = intent;
            }
        }
        return Robolectric.buildActivity(CardDetailActivity.class, detail).setup();
    }

    private static int position(GridView grid, int matchId) {
        // A linear search by match id over the adapter's items, giving -1 when none matches.
        for (int i = 0; i < grid.getCount(); i++) {
            if (((MatchHistoryAdapter) grid.getAdapter()).getItem(i).id == matchId) {
                return i;
            }
        }
        return -1;
    }

    /** The main screen on the cards tab, its lists loaded. */
    private static ActivityController<MainActivity> cardsTab() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        StandIn.waitFor(() -> AppPreferences.getSearchPrice() > 0); // checked in: today's cards are drawn
        activity.findViewById(R.id.menu_card).performClick();
        // findViewById may return null before the tab is built, so the wait checks for null first.
        StandIn.waitFor(() -> {
            View list = activity.findViewById(R.id.receive_like_wrapper);
            return list != null && list.getVisibility() == View.VISIBLE;
        });
        return controller;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // Reads the standard message view of the AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The name an open card shows, null on a closed one. */
    private static String name(GridView grid, int position) {
        // getView with a null convertView builds a fresh view for the position, and a closed
        // card's view has no R.id.name.
        View card = grid.getAdapter().getView(position, null, grid);
        TextView name = card.findViewById(R.id.name);
        return name == null ? null : name.getText().toString();
    }
}
