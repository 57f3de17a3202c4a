/*
 * Robolectric tests of the profile-modify screens against the server StandIn.start brings up.
 * memberWithProfile logs in a member and fills every profile field under the store's lock, since a
 * save needs them all. openProfile waits until the loaded comment shows, and save taps the toolbar
 * and confirms the dialog until the screen finishes. The tests check a field written and read
 * back, the comment on the nickname screen, and the job picker, which gets the chosen jobs as one
 * comma-joined extra and returns them the same way.
 */
package com.alsarel.tulip.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.Activity.InfoModifyActivity;
import com.alsarel.tulip.Activity.ProfileModifyActivity;
import com.alsarel.tulip.Activity.ProfileModifyMultipleActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.ProfileRoutes;
import standin.server.Store;

/** The basic-info screen: a field edited and read back, and the job list picked on its own screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileInfoTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** A member with a complete profile, as a save needs one. */
    private static Store.User memberWithProfile() throws Exception {
        Store.User user = Member.logIn();
        ProfileRoutes.Profile profile = ProfileRoutes.of(StandIn.server.store).profile(user.id);
        // Fields go into the server's profile under the store's lock, before any screen loads
        // them.
        synchronized (StandIn.server.store) {
            profile.job = "회사원";
            profile.work = "한빛전자";
            profile.university = "서울대학교";
            profile.major = "경영학";
            profile.comment = "안녕하세요";
            profile.education = 1;
            profile.religion = 0;
            profile.smoking = 0;
            // A height of 175.0 is shown as "175" on the screen.
            profile.height = 175.0;
        }
        return user;
    }

    private static ProfileModifyActivity openProfile() throws Exception {
        ProfileModifyActivity activity = Robolectric.buildActivity(ProfileModifyActivity.class).setup().get();
        // The input exists from the start, so a non-empty comment is what shows that the server's
        // profile has arrived.
        StandIn.waitFor(() -> activity.findViewById(R.id.modify_comment_input) != null
                && ((EditText) activity.findViewById(R.id.modify_comment_input)).length() > 0);
        return activity;
    }

    /** Saves through the toolbar button and confirms the "posted for review" dialog. */
    private static void save(ProfileModifyActivity activity) throws Exception {
        Member.tap(activity.findViewById(R.id.toolbar_menu_button));
        AlertDialog posted = Member.waitForAlert();
        posted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the dialog's positive button.
        StandIn.waitFor(activity::isFinishing);
    }

    @Test
    public void editedFieldIsSavedAndReadBack() throws Exception {
        Store.User user = memberWithProfile();
        ProfileModifyActivity activity = openProfile();

        EditText comment = activity.findViewById(R.id.modify_comment_input);
        comment.setText("주말엔 등산");
        EditText height = activity.findViewById(R.id.height_input);
        assertEquals("175", height.getText().toString());
        save(activity);

        // The server holds the new comment, and a fresh screen reads it back along with the
        // untouched company.
        assertEquals("주말엔 등산", ProfileRoutes.of(StandIn.server.store).profile(user.id).comment);
        ProfileModifyActivity again = openProfile();
        assertEquals("주말엔 등산", ((EditText) again.findViewById(R.id.modify_comment_input)).getText().toString());
        assertEquals("한빛전자", ((TextView) again.findViewById(R.id.company_input)).getText().toString());
    }

    @Test
    public void nicknameAndCommentScreenOpensWithTheComment() throws Exception {
        memberWithProfile();
        InfoModifyActivity activity = Robolectric.buildActivity(InfoModifyActivity.class).setup().get();
        // This screen shows the same comment field, filled from the seeded profile.
        StandIn.waitFor(() -> activity.findViewById(R.id.modify_comment_input) != null
                && "안녕하세요".equals(((EditText) activity.findViewById(R.id.modify_comment_input)).getText().toString()));
    }

    @Test
    public void addingAJobKeepsTheJobsAlreadyChosen() throws Exception {
        Store.User user = memberWithProfile();
        ProfileModifyActivity profile = openProfile();

        Member.tap(profile.findViewById(R.id.job_input));
        // The picker is started for a result, and the jobs already chosen go in the
        // selectedItemsComma extra.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("회사원", pick.getStringExtra("selectedItemsComma"));
        ProfileModifyMultipleActivity picker = Robolectric.buildActivity(ProfileModifyMultipleActivity.class, pick)
                .setup().get();
        RecyclerView chips = picker.findViewById(R.id.profile_modify_multiple_selected_items_recycler);
        // One chip for the one job already chosen.
        assertEquals(1, chips.getAdapter().getItemCount());

        // the options arrive from the server; until then a search matches nothing
        EditText search = picker.findViewById(R.id.profile_modify_multiple_search_input_field);
        RecyclerView matches = picker.findViewById(R.id.profile_modify_multiple_matched_items_recycler);
        // Text is set again on each poll, so the search runs once more after the options arrive; a
        // search typed only once before then would stay empty.
        StandIn.waitFor(() -> {
            search.setText("공무");
            return matches.getAdapter().getItemCount() == 1;
        });
        RecyclerView.ViewHolder match = matches.findViewHolderForAdapterPosition(0);
        assertNotNull(match);
        // Tapping the single match adds it as a second chip.
        Member.tap(match.itemView);
        assertEquals(2, chips.getAdapter().getItemCount());

        Member.tap(picker.findViewById(R.id.toolbar_menu_button));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The result joins the chips in order with a comma and a space.
        assertEquals("회사원, 공무원", result.getStringExtra("selectedItemsComma"));

        // The result goes back with the intent the profile screen started, and the job field shows
        // it before the save.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("회사원, 공무원", ((TextView) profile.findViewById(R.id.job_input)).getText().toString());
        save(profile);
        // After the save the server holds both jobs in the same joined form.
        assertEquals("회사원, 공무원", ProfileRoutes.of(StandIn.server.store).profile(user.id).job);
    }
}
