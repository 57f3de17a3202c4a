/*
 * Shows a pushed title and message as a short-lived popup that can appear over the lock screen,
 * then closes itself. onCreate applies the window feature and flags before setContentView, reads
 * the extras, and shows either the toast panel (interactive) or a black full-screen dialog
 * (non-interactive). PushTracker is told when the popup appears and, from the timer, when it goes
 * away.
 */
package com.alsarel.tulip.Activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsarel.tulip.R;

import java.util.Timer;
import java.util.TimerTask;

import app.util.PushTracker;

public class PushPopupActivity extends Activity {
    boolean isInteractive;
    boolean isRunning;
    String title;
    String message;

    private void readExtras() {
        title = getIntent().getStringExtra("title");
        message = getIntent().getStringExtra("message");
        // A missing extra defaults to interactive, which gives the toast style and the longer
        // delay.
        isInteractive = getIntent().getBooleanExtra("isInteractive", true);
        isRunning = getIntent().getBooleanExtra("isRunning", true);
    }

    private void showPopup() {
        RelativeLayout background = (RelativeLayout) findViewById(R.id.popup_background);
        RelativeLayout dialog = (RelativeLayout) findViewById(R.id.popup_dialog);
        LinearLayout toast = (LinearLayout) findViewById(R.id.popup_toast);

        TextView dialogTitle = (TextView) findViewById(R.id.popup_dialog_title);
        TextView dialogMessage = (TextView) findViewById(R.id.popup_dialog_message);
        TextView toastTitle = (TextView) findViewById(R.id.popup_toast_title);
        TextView toastMessage = (TextView) findViewById(R.id.popup_toast_message);

        dialogTitle.setText(title);
        dialogMessage.setText(message);
        toastTitle.setText(title);
        toastMessage.setText(message);

        if (isInteractive) {
            toast.setVisibility(View.VISIBLE);
        }
        else {
            background.setBackgroundColor(Color.BLACK);
            // Making the black background clickable lets it absorb taps while the dialog is shown.
            background.setClickable(true);
            dialog.setVisibility(View.VISIBLE);
        }

        // The interactive toast stays for 5000 ms and the dialog for 2000 ms before the timer task
        // closes the screen.
        int delay = isInteractive ? 5000 : 2000;

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                PushTracker.onPopupDismissed();
                finish();
            }
        };

        PushTracker.onPopupShown();
        Timer t = new Timer();
        t.schedule(task, delay);
    }

    private void setupWindow() {
        // requestWindowFeature has to come before setContentView, which is why onCreate calls
        // setupWindow first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly; PushTracker.onPopupDismissed is called only from the
        // timer task.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWindow();
        setContentView(R.layout.activity_push_popup);
        readExtras();
        showPopup();
    }
}
