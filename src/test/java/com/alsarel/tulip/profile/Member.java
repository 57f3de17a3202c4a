package com.alsarel.tulip.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowDialog;

import app.util.ResultCallback;
import standin.server.Store;

/** A member the server holds, logged in through the app's own phone-and-password log-in. */
final class Member {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private Member() {
    }

    static Store.User logIn(int verified) throws Exception {
        String phone = String.format("010780%05d", NEXT.getAndIncrement());
        Store.User user;
        synchronized (StandIn.server.store) {
            user = StandIn.server.store.newUser();
            user.phoneNumber = phone;
            user.password = "secret12";
            user.name = "member" + user.id;
            user.birthDay = "1992-05-17";
            user.genderInteger = 0;
            user.verified = verified;
        }
        StandIn.logIn(user);
        return user;
    }

    /** Taps a view the user can see. */
    static void tap(View view) {
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
    }

    /** Types one character at a time, as a keyboard does (longer inserts count as pastes). */
    static void type(EditText input, String text) {
        for (char c : text.toCharArray()) {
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
