/*
 * A Robolectric test of an essay answer edited through three screens, each built from the intent
 * its parent started: the edit-profile hub, the modify list and the write screen. The length
 * minimum comes from the profile_status seed, and the app stores it in AppPreferences; answer
 * builds a text with exactly that many letters, spaces not counted. The test types one letter
 * short and checks that a paste is taken out again, that a save is refused, and that the server's
 * essay stays empty. Typing the last letter then makes the save succeed.
 */
package com.alsarel.tulip.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.Activity.EditProfileActivity;
import com.alsarel.tulip.Activity.EssayModifyActivity;
import com.alsarel.tulip.Activity.EssayWriteActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppPreferences;
import standin.server.ProfileRoutes;
import standin.server.Store;

/** An essay answer edited from the edit-profile hub. */
@RunWith(RobolectricTestRunner.class)
public class EssayTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void answerBelowTheMinimumIsRefusedAndOneAtTheMinimumSaved() throws Exception {
        // The minimum the server sends, read from the same seed, so the test follows any change to
        // it.
        int minimum = Store.seed("profile_status").get("firstEssayLength").getAsInt();
        Store.User user = Member.logIn();
        synchronized (StandIn.server.store) {
            // The first answer is empty, so it is the one written; the other two are already
            // there.
            user.essay = new String[]{"", "주말에는 산책을 하고 책을 읽어요", "다정한 사람"};
        }

        EditProfileActivity hub = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The hub's load has stored the server's minimum, so the later checks compare against the
        // value the app uses.
        StandIn.waitFor(() -> AppPreferences.getFirstEssayLength() == minimum);
        Member.tap(hub.findViewById(R.id.edit_profile_remain_essay_menu));
        Intent modifyIntent = shadowOf(hub).getNextStartedActivity();
        EssayModifyActivity modify = Robolectric.buildActivity(EssayModifyActivity.class, modifyIntent).setup().get();
        // The modify screen loads the answers from the server; a non-empty second answer shows
        // they have arrived.
        StandIn.waitFor(() -> AppPreferences.getSecondEssayAnswer().length() > 0);
        assertEquals("다정한 사람", ((TextView) modify.findViewById(R.id.essay_3_input)).getText().toString());

        Member.tap(modify.findViewById(R.id.essay_1_input));
        Intent writeIntent = shadowOf(modify).getNextStartedActivity();
        EssayWriteActivity write = Robolectric.buildActivity(EssayWriteActivity.class, writeIntent).setup().get();
        EditText input = write.findViewById(R.id.essay_write_input);
        String answer = answer(minimum);
        // spaces don't count: one character short of the minimum
        String typed = answer.substring(0, answer.length() - 1);
        Member.type(input, typed);
        // a paste is taken out again, and only the paste
        input.getText().insert(3, "붙여 넣은 글");
        StandIn.waitFor(() -> typed.equals(input.getText().toString()));
        // Taking out the paste brings up a warning, and it must be closed before the toolbar can
        // be tapped.
        AlertDialog pasteWarning = Member.waitForAlert();
        pasteWarning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> !pasteWarning.isShowing());
        Member.tap(write.findViewById(R.id.toolbar_menu_button));

        AlertDialog refused = Member.waitForAlert();
        // The refusal names the minimum through the app's format string.
        assertEquals(String.format(write.getString(R.string.essay_not_enough_format), minimum), Member.message(refused));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Neither the server's first answer nor the screen has changed.
        assertEquals("", ProfileRoutes.of(StandIn.server.store).essay(user.id)[0]);
        assertFalse(write.isFinishing());

        // answer always ends with a letter, so its last character is exactly the one letter the
        // typed text lacked.
        Member.type(input, answer.substring(answer.length() - 1));
        Member.tap(write.findViewById(R.id.toolbar_menu_button));
        StandIn.waitFor(() -> ProfileRoutes.of(StandIn.server.store).essay(user.id)[0].length() > 0);
        Member.waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(answer, ProfileRoutes.of(StandIn.server.store).essay(user.id)[0]);
        // After the save, the essay status reads 2 and the write screen closes.
        assertEquals(2, AppPreferences.getEssayStatus());
        StandIn.waitFor(write::isFinishing);
    }

    /** Words with a space between them, `letters` letters in all. */
    private static String answer(int letters) {
        // Cycles through words until letters non-space characters are taken; a space is added only
        // after a letter, so there is no leading or doubled space, and the loop stops on a letter,
        // so there is no trailing one. For example, 3 gives "저는 요": two letters, the space, then
        // the third letter. The continue still advances i, and 0 gives an empty string.
        String words = "저는 요리를 좋아해요 주말마다 빵을 굽고 친구들과 나눠 먹어요 ";
        StringBuilder text = new StringBuilder();
        int count = 0;
        for (int i = 0; count < letters; i = (i + 1) % words.length()) {
            char c = words.charAt(i);
            if (c != ' ') {
                count++;
            } else if (text.length() == 0 || text.charAt(text.length() - 1) == ' ') {
                continue;
            }
            text.append(c);
        }
        return text.toString();
    }
}
