/*
 * Drives the native chat room's menu entries: a report that goes from room to reason list to write
 * screen and back, the partner's profile, and a manner rating the reviewee later sees in the
 * settings tab. Each test makes its own pair of members with Chatters.member, opens an accepted
 * room between them, logs one in and builds the room screen. It then waits until the menu entry
 * under test has a click listener before tapping it. Screens started for a result are built by
 * hand from the recorded intent, and their results are handed back up with receiveResult in the
 * order the real back stack would deliver them. Server state is checked by reading the store's
 * lists directly.
 */
package com.alsarel.tulip.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.Activity.ChatProfileActivity;
import com.alsarel.tulip.Activity.ChatReportActivity;
import com.alsarel.tulip.Activity.ChatReportWriteActivity;
import com.alsarel.tulip.Activity.ChatRoomActivity;
import com.alsarel.tulip.Activity.MannerActivity;
import com.alsarel.tulip.Activity.MyMannerActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.Type.MannerComment;
import com.alsarel.tulip.settings.Members;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.AppPreferences;
import standin.server.ChatRoutes;
import standin.server.Store;

/** The room menu's report and manner screens, and the manner screen of the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest {

    /**
     * Runs once before any test in the class, so all three tests share one server and one store;
     * that is why every test makes fresh members instead of using fixed ids.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void reportIsStoredAndEndsTheChat() throws Exception {
        // Gender 0 and 1 put the two members on opposite sides of the match; Chatters.member also
        // logs each one in, so the explicit logIn below decides who is signed in when the room
        // opens.
        Store.User reporter = Chatters.member("reporter", 0);
        Store.User rude = Chatters.member("rude", 1);
        ChatRoutes.Room room = Chatters.openRoom(reporter, rude);
        StandIn.logIn(reporter);
        // The preference is fixed here so the room's exit at the end of the test does not depend
        // on what an earlier test in the same process stored.
        AppPreferences.setExitEmojiStart(false);
        ChatRoomActivity screen = Chatters.room(room, rude).get();
        // The entry is tapped only once it has a listener; tapped earlier, it would start nothing
        // and getNextStartedActivityForResult would return null.
        StandIn.waitFor(() -> screen.findViewById(R.id.report_wrapper).hasOnClickListeners());

        screen.findViewById(R.id.report_wrapper).performClick();
        ShadowActivity.IntentForResult toReport = shadowOf(screen).getNextStartedActivityForResult();
        // The room starts the reason list with request code 3344; receiveResult at the end finds
        // that code again through toReport.intent, so the same intent must be passed back there.
        assertEquals(3344, toReport.requestCode);
        ChatReportActivity reasons = Robolectric.buildActivity(ChatReportActivity.class, toReport.intent).setup().get();
        // The third reason is chosen, and the stored report's reportType is asserted as 3 below.
        reasons.findViewById(R.id.chat_report_item_3).performClick();
        ShadowActivity.IntentForResult toWrite = shadowOf(reasons).getNextStartedActivityForResult();
        ChatReportWriteActivity write = Robolectric.buildActivity(ChatReportWriteActivity.class, toWrite.intent).setup().get();
        ((EditText) write.findViewById(R.id.chat_report_message_input)).setText("  keeps insulting me ");
        // Remembering the latest dialog lets Members.nextDialog tell the dialog that appears next
        // apart from any earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        // Two alerts follow the tap: a confirmation, then, after its OK, the completion alert; the
        // store is read only after both are answered.
        write.findViewById(R.id.chat_report_button).performClick();
        AlertDialog confirm = Members.nextDialog(before);
        Members.ok(confirm);
        AlertDialog done = Members.nextDialog(confirm);
        assertEquals(write.getString(R.string.chat_report_complete_alert), Members.message(done));
        Members.ok(done);
        // OK on the completion alert is what finishes the write screen.
        assertTrue(write.isFinishing());

        // Takes the last report, since earlier tests in the same store may already have added
        // some.
        ChatRoutes.Report report = Chatters.chat().reports.get(Chatters.chat().reports.size() - 1);
        assertEquals(reporter.id, report.reporter);
        assertEquals(rude.id, report.target);
        assertEquals(3, report.reportType);
        // The input was typed as "  keeps insulting me " and is stored as "keeps insulting me", so
        // the text is trimmed at both ends before it is sent.
        assertEquals("keeps insulting me", report.comment);

        // the OK goes back up the screens: the reasons close, and the room is left
        shadowOf(reasons).receiveResult(toWrite.intent, shadowOf(write).getResultCode(), null);
        // Handing the write screen's result code to the reason list makes that screen finish as
        // well.
        assertTrue(reasons.isFinishing());
        shadowOf(screen).receiveResult(toReport.intent, shadowOf(reasons).getResultCode(), null);
        // The room reacts to the result asynchronously, so its finishing is polled rather than
        // asserted at once.
        StandIn.waitFor(screen::isFinishing);
        // requestClose set on the server's room shows that leaving after a report also asks the
        // server to close the room.
        assertTrue(room.requestClose);
    }

    @Test
    public void profileFromTheRoomShowsThePartner() throws Exception {
        Store.User viewer = Chatters.member("viewer", 0);
        Store.User shown = Chatters.member("shown", 1);
        // The store is locked while these fields are set because the server thread reads the same
        // objects.
        synchronized (StandIn.server.store) {
            shown.job = "florist";
            // Three essay answers are stored; only the first is checked against detail_essay_1.
            shown.essay = new String[]{"I grow tulips.", "Weekends outdoors.", "Someone kind."};
        }
        ChatRoutes.Room room = Chatters.openRoom(viewer, shown);
        StandIn.logIn(viewer);
        ChatRoomActivity screen = Chatters.room(room, shown).get();
        StandIn.waitFor(() -> screen.findViewById(R.id.show_profile_wrapper).hasOnClickListeners());

        screen.findViewById(R.id.show_profile_wrapper).performClick();
        ShadowActivity.IntentForResult toProfile = shadowOf(screen).getNextStartedActivityForResult();
        // 3366 is the request code the room uses for the partner's profile, distinct from the
        // report's 3344.
        assertEquals(3366, toProfile.requestCode);
        ChatProfileActivity profile = Robolectric.buildActivity(ChatProfileActivity.class, toProfile.intent).setup().get();
        // The profile's data arrives asynchronously; the container is checked for null before its
        // visibility so the poll does not throw while the layout is still empty.
        StandIn.waitFor(() -> profile.findViewById(R.id.container) != null
                && profile.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertEquals("shown", ((TextView) profile.findViewById(R.id.nickname)).getText().toString());
        // The first profile row holds more than the job, hence contains rather than equals.
        assertTrue(((TextView) profile.findViewById(R.id.profile_row_1)).getText().toString().contains("florist"));
        assertEquals("I grow tulips.", ((TextView) profile.findViewById(R.id.detail_essay_1)).getText().toString());
    }

    @Test
    public void mannerCommentIsPostedAndListed() throws Exception {
        Store.User reviewer = Chatters.member("reviewer", 0);
        Store.User reviewee = Chatters.member("reviewee", 1);
        ChatRoutes.Room room = Chatters.openRoom(reviewer, reviewee);
        StandIn.logIn(reviewer);
        ChatRoomActivity screen = Chatters.room(room, reviewee).get();
        StandIn.waitFor(() -> screen.findViewById(R.id.manner_wrapper).hasOnClickListeners());

        screen.findViewById(R.id.manner_wrapper).performClick();
        // The manner screen is not started at once; peekNextStartedActivity leaves the intent
        // queued so getNextStartedActivity can still take it on the next line.
        StandIn.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent toManner = shadowOf(screen).getNextStartedActivity();
        assertEquals(MannerActivity.class.getName(), toManner.getComponent().getClassName());
        MannerActivity manner = Robolectric.buildActivity(MannerActivity.class, toManner).setup().get();
        // The fourth star sets the rating that later shows as a score of 4 in the reviewee's own
        // manner screen.
        manner.findViewById(R.id.manner_star_4).performClick();
        ((EditText) manner.findViewById(R.id.manner_comment_input)).setText("kind and on time");
        Dialog before = ShadowDialog.getLatestDialog();
        manner.findViewById(R.id.manner_submit_button).performClick();
        // A single alert follows the submit; its OK finishes the screen with RESULT_OK.
        Members.ok(Members.nextDialog(before));
        assertTrue(manner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manner).getResultCode());

        // one comment per partner: the room's menu now says so
        screen.findViewById(R.id.manner_wrapper).performClick();
        // A second tap after commenting shows the already_comment toast instead of starting the
        // manner screen, so the test waits for that toast text.
        StandIn.waitFor(() -> screen.getString(R.string.already_comment).equals(ShadowToast.getTextOfLatestToast()));

        // Switching to the reviewee makes MyMannerActivity load the comments written about them.
        StandIn.logIn(reviewee);
        MyMannerActivity mine = Robolectric.buildActivity(MyMannerActivity.class).setup().get();
        ListView comments = mine.findViewById(R.id.my_manner_comment_list);
        StandIn.waitFor(() -> comments.getAdapter() != null);
        // With one rating of 4 as the only one, the score text is the format string filled with 4.
        assertEquals(String.format(mine.getString(R.string.my_manner_score_format), 4),
                ((TextView) mine.findViewById(R.id.my_manner_score)).getText().toString());
        // Exactly one comment is listed, the one just posted.
        assertEquals(1, comments.getAdapter().getCount());
        assertEquals("kind and on time", ((MannerComment) comments.getAdapter().getItem(0)).comment);
    }
}
