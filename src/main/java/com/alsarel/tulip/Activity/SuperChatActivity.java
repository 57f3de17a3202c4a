/*
 * Lets the user write a short paid message for one match, confirm its price, and post it; the back
 * button asks before dropping typed text. The match id comes from the launching intent, and
 * initViews wires the send button and a text watcher that caps the length and keeps a character
 * counter current. Sending runs confirmSend, then a confirm dialog, then sendSuperChat, which
 * posts through TULIP.getReporter() and maps the response status to a dialog. Status 0 leads to
 * closing the screen; every other outcome leaves the user here to retry or edit.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipResponse;
import com.alsarel.tulip.Type.TulipType;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

public class SuperChatActivity extends TulipActivity {
  EditText messageInput;
  TextView messageCount;
  int maxMessageLength = 200;
  int matchHistoryId = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_super_chat);
    setToolbarWithBackButton("", getString(R.string.toolbar_cancel_button), false);
    // backButton is only assigned inside setToolbarWithBackButton, so this must follow it; it
    // replaces the onBackPressed listener installed there so the toolbar back goes through
    // confirmCancel.
    backButton.setOnClickListener(this::onCancelClick);

    // A missing extra leaves the id at 0, which sendSuperChat treats as not sendable and answers
    // with a retry toast.
    // Callers put the id as a String extra.
    String matchHistoryExtra = getIntent().getStringExtra("match_history_id");
    // A non-numeric extra makes parseInt throw here, in onCreate.
    matchHistoryId = matchHistoryExtra == null ? 0 : Integer.parseInt(matchHistoryExtra);
    // loadContent here only runs initViews, so all views and listeners are ready once onCreate
    // returns.
    loadContent();
  }

  @Override
  protected void loadContent() {
    initViews();
  }

  private void confirmSend() {
    // Any character counts, so a message of only spaces passes this check.
    if (messageInput.getText().length() > 0) {
      // The price shown comes from AppPreferences at the moment of tapping, not from the server
      // response.
      final String message = String.format(getString(R.string.detail_super_chat_confirm_format), AppPreferences.getSuperChatPrice());
      TulipUtils.showConfirmDialog(
          this,
          message,
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { sendSuperChat(); }
          });
    } else {
      final String message = getString(R.string.detail_super_chat_no_message_alert);
      TulipUtils.showAlertDialog(this, message);
    }
  }
  private void confirmCancel() {
    if (messageInput.getText().length() > 0) {
      final String message = getString(R.string.detail_super_chat_cancel_confirm);
      TulipUtils.showConfirmDialog(this, message, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) { finish(); }
      });
    } else {
      finish();
    }
  }

  private void onCancelClick(View v) {
    confirmCancel();
  }

  private void sendSuperChat() {
    // Only a positive id is sent; 0, including the default for a missing extra, falls through to
    // the toast at the bottom.
    if (matchHistoryId > 0) {
      // setLoading(true) also hides the keyboard before the overlay appears.
      setLoading(true);
      TULIP.getReporter().postSuperChatMatchRequest(
          matchHistoryId,
          messageInput.getText().toString(),
          new ResultCallback() {
            @Override
            public void onFail(TulipType body) {
              setLoading(false);
              TulipUtils.showToast(SuperChatActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(TulipType body) {
              // The cast assumes the reporter always hands back a TulipResponse; any other
              // TulipType subtype throws ClassCastException.
              TulipResponse r = (TulipResponse) body;
              int code = r.status;
              if (code == 0) {
                final String message = getString(R.string.detail_super_chat_success_alert);
                // The screen closes only when this dialog's button is pressed.
                TulipUtils.showConfirmDialog(SuperChatActivity.this, message, new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) { finish(); }
                });
              } else if (code == 1) {
                setLoading(false);
                // Status 1 shows a message formatted with the same price shown before sending.
                String message = String.format(getString(R.string.not_enough_tulip_text_format), AppPreferences.getSuperChatPrice());
                TulipUtils.showAlertDialog(SuperChatActivity.this, message);
              } else {
                setLoading(false);
                // need_refresh is the fallback for any status other than 0 through 4, such as 5 or
                // -1.
                String message = getString(R.string.need_refresh);
                if (r.status == 2) {
                  message = getString(R.string.send_request_error_2);
                } else if (r.status == 3) {
                  message = getString(R.string.send_request_error_3);
                } else if (r.status == 4) {
                  message = getString(R.string.send_request_error_4);
                }
                TulipUtils.showAlertDialog(SuperChatActivity.this, message);
              }
            }
          });
    } else {
      TulipUtils.showToast(this, getString(R.string.network_error_retry));
    }
  }

  private void updateMessageCount() {
    // The null check covers calls made before initViews has looked up both views.
    if (messageCount != null && messageInput != null) {
      messageCount.setText(String.format(getString(R.string.super_chat_message_count_format),
          messageInput.getText().length()));
    }
  }

  @Override
  protected void initViews() {
    super.initViews();

    messageInput = (EditText) findViewById(R.id.super_chat_message_input);
    messageCount = (TextView) findViewById(R.id.super_chat_message_count);

    Button sendButton = (Button) findViewById(R.id.super_chat_button);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmSend();
      }
    });

    messageInput.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Pasting 230 characters into an empty box gives s.length() 230, so the alert shows, the
        // text is cut to its first 200 characters and the caret goes to position 200.
        if (s.length() > maxMessageLength) {
          TulipUtils.showAlertDialog(
              SuperChatActivity.this,
              getString(R.string.super_chat_message_limit_exceeded));
          if (messageInput != null) {
            // setText fires onTextChanged again with length 200, which passes the check and only
            // refreshes the counter.
            messageInput.setText(s.subSequence(0, maxMessageLength));
            messageInput.setSelection(maxMessageLength);
          }
        }
        updateMessageCount();
       }
      @Override public void afterTextChanged(Editable s) { }
    });
    // Sets the counter once up front, since the watcher only runs after the first edit.
    updateMessageCount();
  }
}
