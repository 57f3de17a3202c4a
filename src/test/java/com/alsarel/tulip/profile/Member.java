package com.alsarel.tulip.profile;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.main.MainScreenTest;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowDialog;

import standin.server.Store;

/** A member the server holds, logged in through the app's own phone-and-password log-in. */
final class Member {

    /**
     * Shared by every test in the run; each logIn takes the next number.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private Member() {
    }

    /** A regular member with a number of its own. */
    static Store.User logIn() throws Exception {
        // The counter fills five digits, so 1 becomes 010780 followed by 00001; past 99999 the
        // number grows a digit.
        return MainScreenTest.logIn(String.format("010780%05d", NEXT.getAndIncrement()), 0);
    }

    /** Taps a view the user can see. */
    static void tap(View view) {
        // Fails the test instead of clicking a view the user could not reach.
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
    }

    /** Types one character at a time, as a keyboard does (longer inserts count as pastes). */
    static void type(EditText input, String text) {
        for (char c : text.toCharArray()) {
            // One append per character, so no single insert is longer than one character and none
            // reads as a paste.
            input.append(String.valueOf(c));
        }
    }

    /** The app's latest alert (TulipUtils' dialogs) once it shows. */
    static AlertDialog waitForAlert() throws Exception {
        StandIn.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
