package com.alsarel.tulip.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.main.MainScreenTest;

import org.robolectric.shadows.ShadowDialog;

import standin.server.Store;

/** Members the server holds, logged in through the app's own log-in; and the dialogs screens show. */
public final class Members {

    private Members() {
    }

    /** A new regular member with this number and password "secret12", logged in. */
    public static Store.User logIn(String phone) throws Exception {
        return MainScreenTest.logIn(phone, 0);
    }

    /** Waits for a dialog other than the given one to be showing, and returns it. */
    public static AlertDialog nextDialog(Dialog before) throws Exception {
        // The dialog from before the tap may still be showing, so only a different one counts.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the view and returns the dialog that the tap leads to. */
    public static AlertDialog tapForDialog(android.view.View view) throws Exception {
        // Recorded before the click. A dialog shown during the click would otherwise be taken as
        // the old one, and the wait would never end.
        Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        return nextDialog(before);
    }

    public static String message(AlertDialog dialog) {
        // Throws NullPointerException if the dialog has no message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the dialog's OK button. */
    public static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, so the caller sees the dialog's effects,
        // such as a finished screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
