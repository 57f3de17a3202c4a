/*
 * Exercises the chat request flow of ChatDecisionActivity, MainActivity and NotificationActivity
 * against the server store shared by the class. Each test makes fresh members with
 * Chatters.member, prepares a match or room directly in the store under its lock, logs in as one
 * side with StandIn.logIn, then drives screens and dialogs and checks both what they show and what
 * the store's room records. The helpers chain: chatTab starts MainActivity, decisionFromChatTab
 * taps its single waiting room into a decision screen, openAccept and accept click through the
 * accept dialog, and send turns a callback API call into a waited-for result.
 */
package com.alsarel.tulip.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.Activity.ChatDecisionActivity;
import com.alsarel.tulip.Activity.ChatRoomActivity;
import com.alsarel.tulip.Activity.FeedbackActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.NotificationActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Room;
import com.alsarel.tulip.Type.TulipResponse;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.profile.SelfieCameraTest;
import com.alsarel.tulip.settings.Members;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Consumer;

import app.chat.ChatAcceptDialog;
import app.chat.SuperAcceptDialogFragment;
import app.chat.PromptDialog;
import app.util.AppPreferences;
import app.util.ResultCallback;
import standin.server.CardRoutes;
import standin.server.ChatRoutes;
import standin.server.PromptRoutes;
import standin.server.Store;

/**
 * A match of the cards becomes a waiting room in the chat tab: accepted in time, or too late; after
 * a room, the chat tab's rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRequestTest {

    /**
     * Runs once for all tests here; rooms and members from earlier tests remain in the store, so
     * each test finds its own room by its two members.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void matchedByARequestAndAnAcceptTheyGetARoom() throws Exception {
        Store.User asker = Chatters.member("asker", 0);
        Store.User answerer = Chatters.member("answerer", 1);
        // requested leaves the asker logged in, which is why the answerer is logged in next before
        // answering the match.
        CardRoutes.Match match = requested(asker, answerer);
        StandIn.logIn(answerer);
        // Status 0 is the success the test needs before a room can be looked up.
        assertEquals(0, send(cb -> TULIP.getReporter().postMatchResponse(match.id, cb)).status);
        // Filtering by request and response user picks this test's room among every room earlier
        // tests left in the store.
        ChatRoutes.Room room = Chatters.chat().rooms.values().stream()
                .filter(r -> r.requestUser == asker.id && r.responseUser == answerer.id).findFirst().get();

        // each side accepts the room from its waiting rooms; the second accept opens it
        AlertDialog waiting = accept(decisionFromChatTab());
        // After only the answerer's accept, the dialog shows the one-sided accepted guide and the
        // room is still not opened.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chat_decision_accepted_dialog_guide),
                Members.message(waiting));
        assertFalse(room.isOpened());
        // Switching the logged-in user lets the asker's chat tab list the same room, whose accept
        // then opens it.
        StandIn.logIn(asker);
        AlertDialog opened = accept(decisionFromChatTab());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chat_decision_accepted_both_dialog_guide),
                Members.message(opened));
        assertTrue(room.isOpened());

        // Once the room is opened, it is listed among the rooms and the waiting-room wrapper is
        // gone.
        MainActivity main = chatTab().get();
        // The adapter is set only after the room list has loaded, so reading the list before this
        // would find no items.
        StandIn.waitFor(() -> ((ListView) main.findViewById(R.id.room_list)).getAdapter() != null);
        ListView rooms = main.findViewById(R.id.room_list);
        assertEquals(room.id, ((Room) rooms.getItemAtPosition(0)).id);
        assertEquals(View.GONE, main.findViewById(R.id.waiting_room_wrapper).getVisibility());
        // The tap starts ChatRoomActivity with the room id under "id" and the partner's name under
        // "target_name".
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(room.id, chat.getIntExtra("id", 0));
        assertEquals("answerer", chat.getStringExtra("target_name"));
    }

    @Test
    public void aReceivedRequestIsListedInTheNotifications() throws Exception {
        Store.User asker = Chatters.member("knocker", 0);
        Store.User answerer = Chatters.member("notified", 1);
        requested(asker, answerer);
        StandIn.logIn(answerer);
        ListView list = Robolectric.buildActivity(NotificationActivity.class).setup().get().findViewById(R.id.notification_list);
        // The list loads asynchronously; the wait ends only when it holds exactly one entry whose
        // message view, built from the adapter, reads the expected text with the asker's name.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getCount() == 1 && "knocker님에게서 하트를 받았어요.".equals(
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.notification_message)).getText().toString()));
    }

    @Test
    public void superAcceptOpensTheRoomForBoth() throws Exception {
        Store.User asker = Chatters.member("hoping", 0);
        Store.User answerer = Chatters.member("deciding", 1);
        // The room is made straight in the store, and the answerer's 20 tulips are set under the
        // store lock before any screen reads the balance.
        ChatRoutes.Room room = Chatters.chat().room(asker, answerer);
        synchronized (StandIn.server.store) {
            answerer.tulipAmount = 20;
        }
        ChatDecisionActivity decision = decisionFromChatTab();
        // Clicking before the decision wrapper is visible would reach a screen whose room has not
        // loaded yet.
        StandIn.waitFor(() -> decision.findViewById(R.id.chat_decision_wrapper).getVisibility() == View.VISIBLE);
        decision.findViewById(R.id.super_accept_button).performClick();
        // The super accept dialog is a fragment, found among the activity's fragments; its OK
        // sends the answer, and the dialog shown after it carries the result guide.
        Dialog superAccept = Chatters.dialog(decision, SuperAcceptDialogFragment.class).getDialog();
        superAccept.findViewById(R.id.ok_button).performClick();
        assertEquals(decision.getString(R.string.chat_decision_accepted_super_dialog_guide),
                Members.message(Members.nextDialog(superAccept)));

        // the asker, who did not answer, finds it among the open rooms, and having had a room is
        // to be prompted on the next visit (waited for here, so the answer lands in this test and
        // not in the next one)
        StandIn.logIn(asker);
        // The first item must be a Room with this room's id, and the prompt-candidate flag must
        // also be set by this visit.
        ListView rooms = chatTab().get().findViewById(R.id.room_list);
        StandIn.waitFor(() -> rooms.getItemAtPosition(0) instanceof Room && ((Room) rooms.getItemAtPosition(0)).id == room.id
                && AppPreferences.isPromptCandidate());
    }

    @Test
    public void afterARoomTheChatTabPromptsAndANegativeAnswerSendsFeedback() throws Exception {
        Store.User me = Chatters.member("prompted", 0);
        Store.User partner = Chatters.member("partner", 1);
        ChatRoutes.Room room = Chatters.openRoom(me, partner);
        StandIn.logIn(me);
        ActivityController<MainActivity> tab = chatTab();
        MainActivity main = tab.get();
        ListView rooms = main.findViewById(R.id.room_list);
        // the chat tab has asked the server whether to prompt on a later visit
        StandIn.waitFor(() -> rooms.getAdapter() != null && AppPreferences.isPromptCandidate());

        // into the room and back
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        // The tab is paused while the room screen runs, so the resume() after leaving the room is
        // what shows the PromptDialog.
        tab.pause();
        // The room screen is built from the exact intent the tap on the list started.
        ActivityController<ChatRoomActivity> inRoom = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        StandIn.waitFor(() -> inRoom.get().findViewById(R.id.message_scroll).getVisibility() == View.VISIBLE);
        // The room screen is torn down fully before the tab resumes, in the order of a return from
        // the room.
        inRoom.pause().stop().destroy();
        tab.resume();
        PromptDialog prompt = Chatters.dialog(main, PromptDialog.class);
        prompt.getView().findViewById(R.id.cancel_button).performClick(); // not satisfied
        prompt.getView().findViewById(R.id.ok_button).performClick(); // tell what to improve
        // The second click leads to FeedbackActivity rather than closing the prompt.
        Intent toFeedback = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), toFeedback.getComponent().getClassName());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, toFeedback).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_content_input)).setText("more members nearby, please");
        // The latest dialog is noted before submitting so Members.nextDialog can tell the newly
        // shown dialog from it.
        Dialog before = ShadowDialog.getLatestDialog();
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        assertEquals(feedback.getString(R.string.faq2_feedback_sent_message), Members.message(Members.nextDialog(before)));
        // The newest feedback is the last entry; earlier entries may come from other tests.
        List<PromptRoutes.Feedback> feedbacks = PromptRoutes.of(StandIn.server.store).feedbacks;
        PromptRoutes.Feedback sent = feedbacks.get(feedbacks.size() - 1);
        assertEquals(me.id, sent.userId);
        assertEquals("more members nearby, please", sent.content);
    }

    @Test
    public void expiredRequestCannotBeAccepted() throws Exception {
        Store.User asker = Chatters.member("early", 0);
        Store.User late = Chatters.member("late", 1);
        ChatRoutes.Room room = Chatters.chat().room(asker, late);
        // Both status extras are 0, as a new room's responseStatus is checked against below.
        Intent decision = new Intent().putExtra("id", room.id).putExtra("target_id", asker.id)
                .putExtra("target_name", asker.name).putExtra("request_user_id", asker.id)
                .putExtra("request_status", 0).putExtra("response_status", 0);
        ChatDecisionActivity screen = Robolectric.buildActivity(ChatDecisionActivity.class, decision).setup().get();
        // the time runs out once the screen's countdown runs: loaded late, it would show its own timeout dialogs
        StandIn.waitFor(() -> ((TextView) screen.findViewById(R.id.chat_decision_timer)).length() > 0);
        synchronized (StandIn.server.store) {
            // Moving created back by requestLimitHours puts the room past its limit only after the
            // screen's countdown has started, so the accept call alone meets the expiry.
            room.created = room.created.minus(Chatters.chat().requestLimitHours, ChronoUnit.HOURS);
        }

        Dialog accept = openAccept(screen);
        // The server refuses the late accept: the screen shows the timeout_need_refresh toast, and
        // the room stays unopened with responseStatus 0.
        accept.findViewById(R.id.ok_button).performClick();
        StandIn.waitFor(() -> screen.getString(R.string.timeout_need_refresh).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(room.isOpened());
        assertEquals(0, room.responseStatus);

        // A second screen for the same intent, loaded after the expiry, shows the timeout dialog
        // at once, and its OK finishes the screen.
        ChatDecisionActivity again = Robolectric.buildActivity(ChatDecisionActivity.class, decision).setup().get();
        AlertDialog timeout = Members.nextDialog(null);
        assertEquals(again.getString(R.string.chat_decision_timeout_dialog_guide), Members.message(timeout));
        Members.ok(timeout);
        assertTrue(again.isFinishing());
    }

    @Test
    public void decisionDialogsKeepTheirRoomWhenTheScreenIsRecreated() throws Exception {
        // Set once before the loop, so it holds in all three rounds.
        AppPreferences.setSuperAcceptStart(true);
        int[] buttons = {R.id.accept_button, R.id.cancel_button, R.id.super_accept_button};
        // Each round makes new members and a new room, so no round's answer changes another
        // round's room.
        for (int button : buttons) {
            Store.User asker = Chatters.member("turning", 0);
            Store.User answerer = Chatters.member("turned", 1);
            ChatRoutes.Room room = Chatters.chat().room(asker, answerer);
            synchronized (StandIn.server.store) {
                answerer.tulipAmount = 20;
            }
            ActivityController<ChatDecisionActivity> screen = Robolectric.buildActivity(ChatDecisionActivity.class, decision(room, asker)).setup();
            StandIn.waitFor(() -> screen.get().findViewById(R.id.chat_decision_wrapper).getVisibility() == View.VISIBLE);
            screen.get().findViewById(button).performClick();
            // Checks that a dialog fragment is up before the recreate; the fragment found on the
            // recreated activity is the rebuilt one, and its OK must still answer this round's
            // room.
            Chatters.dialog(screen.get(), DialogFragment.class);
            // the system rebuilds the screen and its dialog (a rotation)
            Chatters.dialog(screen.recreate().get(), DialogFragment.class).getDialog().findViewById(R.id.ok_button).performClick();
            // responseStatus is read under the store lock, the same lock used when the tulips were
            // written.
            StandIn.waitFor(() -> {
                synchronized (StandIn.server.store) {
                    return room.responseStatus != 0;
                }
            });
            // Only the last decimal digit is compared: cancel expects 2, accept and super accept
            // expect 1, so for example 11 and 1 both pass as accepted.
            assertEquals(button == R.id.cancel_button ? 2 : 1, room.responseStatus % 10);
            // superAcceptUser must hold the answerer's id after a super accept and 0 after the
            // other two buttons.
            assertEquals(button == R.id.super_accept_button ? answerer.id : 0, room.superAcceptUser);
        }
    }

    @Test
    public void anAcceptClosedBeforeItsAnswerStillShowsTheAnswer() throws Exception {
        Store.User asker = Chatters.member("patient", 0);
        Store.User answerer = Chatters.member("hasty", 1);
        ChatRoutes.Room room = Chatters.chat().room(asker, answerer);
        ChatDecisionActivity screen = Robolectric.buildActivity(ChatDecisionActivity.class, decision(room, asker)).setup().get();
        Dialog accept = openAccept(screen);
        synchronized (StandIn.server.store) { // the answer waits until the dialog is gone
            accept.findViewById(R.id.ok_button).performClick();
            accept.onBackPressed();
            // Idling the main looper while still holding the lock runs the dismissal before the
            // accept's answer can be handled.
            shadowOf(screen.getMainLooper()).idle();
        }
        // nextDialog(accept) finds the dialog shown after the dismissed accept dialog, which must
        // still carry the accepted guide.
        assertEquals(screen.getString(R.string.chat_decision_accepted_dialog_guide), Members.message(Members.nextDialog(accept)));
        assertEquals(1, room.responseStatus);
    }

    @Test
    public void aRoomAnsweredWhilePausedStartsNoCountdownUntilResumed() throws Exception {
        Store.User asker = Chatters.member("counting", 0);
        Store.User answerer = Chatters.member("away", 1);
        ChatRoutes.Room room = Chatters.chat().room(asker, answerer);
        ActivityController<ChatDecisionActivity> screen;
        Object shownRoom;
        synchronized (StandIn.server.store) { // the room's answers wait until the screen is paused
            screen = Robolectric.buildActivity(ChatDecisionActivity.class, decision(room, asker)).setup().pause();
            // roomInfo is read by reflection through SelfieCameraTest.field, and only its identity
            // is kept for the comparison below.
            shownRoom = SelfieCameraTest.field(screen.get(), "roomInfo");
        }
        ChatDecisionActivity paused = screen.get();
        // A new roomInfo object shows that the room's answer was applied while paused, yet
        // countdownTimer must still be null.
        StandIn.waitFor(() -> SelfieCameraTest.field(paused, "roomInfo") != shownRoom);
        assertEquals(null, SelfieCameraTest.field(paused, "countdownTimer"));

        // After resume() the timer must exist and its text view must have text.
        screen.resume();
        StandIn.waitFor(() -> SelfieCameraTest.field(paused, "countdownTimer") != null
                && ((TextView) paused.findViewById(R.id.chat_decision_timer)).length() > 0);
    }

    /** The decision screen of the signed-in answerer for a room that asker requested. */
    private static Intent decision(ChatRoutes.Room room, Store.User asker) {
        // The asker's id goes under "target_id" and "request_user_id", and both statuses start at
        // 0.
        return new Intent().putExtra("id", room.id).putExtra("target_id", asker.id)
                .putExtra("target_name", asker.name).putExtra("request_user_id", asker.id)
                .putExtra("request_status", 0).putExtra("response_status", 0);
    }

    /** A card match of the two in which asker sent a heart through the app. */
    private static CardRoutes.Match requested(Store.User asker, Store.User answerer) throws Exception {
        CardRoutes.Match match;
        // The asker's 50 tulips and the new match are set under one lock before the asker logs in
        // and sends the request; the asker is still logged in when this returns.
        synchronized (StandIn.server.store) {
            asker.tulipAmount = 50;
            match = CardRoutes.state(StandIn.server.store).newMatch(asker.id, answerer.id);
        }
        StandIn.logIn(asker);
        assertEquals(0, send(cb -> TULIP.getReporter().postMatchRequest(match.id, cb)).status);
        return match;
    }

    private static ActivityController<MainActivity> chatTab() {
        // Nothing is waited for here, so each caller waits for the list it reads.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("type", "222")).setup();
    }

    /** The decision screen of the one waiting room the chat tab shows. */
    private static ChatDecisionActivity decisionFromChatTab() throws Exception {
        MainActivity main = chatTab().get();
        // Waits until exactly one waiting room is shown; any other count keeps the wait going.
        StandIn.waitFor(() -> ((RecyclerView) main.findViewById(R.id.waiting_room_list)).getChildCount() == 1);
        ((RecyclerView) main.findViewById(R.id.waiting_room_list)).getChildAt(0).performClick();
        Intent decision = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatDecisionActivity.class.getName(), decision.getComponent().getClassName());
        return Robolectric.buildActivity(ChatDecisionActivity.class, decision).setup().get();
    }

    /** A call of the app's API client, and its answer. */
    private static TulipResponse send(Consumer<ResultCallback> call) throws Exception {
        // A one-element array lets the anonymous callback store the answer that the waitFor lambda
        // then reads.
        TulipResponse[] answer = new TulipResponse[1];
        call.accept(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                answer[0] = (TulipResponse) result;
            }

            @Override
            public void onFail(TulipType error) {
                // A failure answer is turned into an AssertionError thrown from the callback.
                throw new AssertionError("request failed");
            }
        });
        StandIn.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private static Dialog openAccept(ChatDecisionActivity screen) throws Exception {
        // Waits for the loaded decision screen, taps accept, and returns the dialog of the
        // ChatAcceptDialog fragment without confirming it.
        StandIn.waitFor(() -> screen.findViewById(R.id.chat_decision_wrapper).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.accept_button).performClick();
        return Chatters.dialog(screen, ChatAcceptDialog.class).getDialog();
    }

    private static AlertDialog accept(ChatDecisionActivity screen) throws Exception {
        // Confirms the accept and returns the dialog shown after the accept dialog, which holds
        // the server's result guide.
        Dialog accept = openAccept(screen);
        accept.findViewById(R.id.ok_button).performClick();
        return Members.nextDialog(accept);
    }
}
