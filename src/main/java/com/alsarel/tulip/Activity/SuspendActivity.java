/*
 * Lets the user suspend their account, ask to end a suspension, or delete the account. Because
 * loadContent runs on every onResume, each return to the screen fetches the user with getMyUser,
 * then builds the screen or logs out when no user comes back. initViews reads the verified value
 * from AppPreferences and shows one of four layouts: suspended (11) with a release button, release
 * requested (17), in the primary list with a blocked suspend button, or free to suspend. A
 * successful suspend or release request PUTs a new verified value and calls initViews again to
 * redraw. The quit button and its confirm dialog are set up in every state.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

import java.util.HashMap;
import java.util.Map;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

public class SuspendActivity extends TulipActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Nothing is loaded here; onResume does it, so the state is fetched again each time the screen
    // returns.
    setContentView(R.layout.activity_suspend);
  }

  @Override
  public void onResume() {
    super.onResume();
    // "Suspend" is in TulipActivity's exempt list, so the base onResume skips refreshUser and this
    // fetch is the only user refresh here.
    loadContent();
  }

  @Override protected void loadContent() {
    // The overlay stays up until initViews ends with setLoading(false).
    setLoading(true);

    TULIP.getReporter().getMyUser(new ResultCallback() {
      @Override
      public void onFail(TulipType body) {
        TulipUtils.showToast(SuspendActivity.this, getString(R.string.network_error_retry));
        // A failed fetch closes the screen instead of showing stale state.
        finish();
      }

      @Override public void onSuccess(TulipType body) {
        // A null body is treated as no logged-in user.
        if (body != null) {
          initViews();
        } else {
          TulipUtils.logoutUser(SuspendActivity.this);
        }
      }
    });
  }

  @Override
  protected void initViews() {
    super.initViews();
    // Runs on every redraw, so the toolbar is set up again after each state change.
    setToolbar("", true);

    LinearLayout suspendWrapper = findViewById(R.id.suspend_request_wrapper);
    LinearLayout suspendReleaseWrapper = findViewById(R.id.suspend_release_wrapper);
    Button suspendReleaseButton = findViewById(R.id.suspend_release_button);
    Button suspendRequestButton = findViewById(R.id.suspend_request_button);

    // When the flag is false the two descriptions switch to the _2_0 strings; otherwise the
    // layout's own text stays.
    if (!AppPreferences.isSuperAcceptStart()) {
      TextView suspendText = findViewById(R.id.suspend_text_variable);
      TextView suspendReleaseText = findViewById(R.id.suspend_release_text_variable);
      suspendText.setText(getString(R.string.suspend_description_2_0));
      suspendReleaseText.setText(getString(R.string.suspend_release_description_2_0));
    }

    TextView quitText = findViewById(R.id.quit_text_variable);
    // The quit text states the rejoin limit in days from AppPreferences.
    String quitTextValue = String.format(getString(R.string.quit_request_description_2_format), AppPreferences.getRejoinLimitDay());
    quitText.setText(quitTextValue);

    // 11 is the value this screen PUTs when a suspension is requested, so this branch is the
    // already-suspended state.
    if (AppPreferences.getUserVerified() == 11) {
      suspendReleaseButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          final String message = getString(R.string.suspend_release_confirm);
          TulipUtils.showConfirmDialog(SuspendActivity.this, message, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              Map<String, String> params = new HashMap<>();
              // 17 is sent as the string "17", as putUser takes string parameters.
              params.put("verified", String.valueOf(17));
              setLoading(true);
              TULIP.getReporter().putUser(params, new ResultCallback() {
                @Override
                public void onFail(TulipType body) {
                  setLoading(false);
                  TulipUtils.showToast(SuspendActivity.this, getString(R.string.network_error_retry));
                }

                @Override
                public void onSuccess(TulipType body) {
                  logEvent("Setting", "setting_cancel_suspend");
                  setLoading(false);
                  TulipUtils.showToast(SuspendActivity.this, getString(R.string.suspend_release_complete));
                  // Redraws from AppPreferences; setOnClickListener replaces the listeners set on
                  // the last pass.
                  initViews();
                }
              });
            }
          });
        }
      });

      // suspend already applied
      suspendWrapper.setVisibility(View.GONE);
      suspendReleaseWrapper.setVisibility(View.VISIBLE);
    } else if (AppPreferences.getUserVerified() == 17) {
      // No click listener is set on the release button in this branch; only its label changes.
      suspendReleaseButton.setText(getString(R.string.suspend_release_requested));

      // release request pending
      suspendWrapper.setVisibility(View.GONE);
      suspendReleaseWrapper.setVisibility(View.VISIBLE);
    } else if (TulipUtils.isInPrimaryList()) {
      suspendRequestButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // In the primary list the request button only shows a toast and sends nothing.
          TulipUtils.showToast(SuspendActivity.this, getString(R.string.suspend_in_bench));
        }
      });

      // no option to suspend yet
      suspendWrapper.setVisibility(View.VISIBLE);
      suspendReleaseWrapper.setVisibility(View.GONE);
    } else {
      suspendRequestButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          final String message = getString(R.string.suspend_request_confirm);
          TulipUtils.showConfirmDialog(SuspendActivity.this, message, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              Map<String, String> params = new HashMap<>();
              params.put("verified", String.valueOf(11));
              setLoading(true);
              TULIP.getReporter().putUser(params, new ResultCallback() {
                @Override
                public void onFail(TulipType body) {
                  setLoading(false);
                  TulipUtils.showToast(SuspendActivity.this, getString(R.string.network_error_retry));
                }

                @Override
                public void onSuccess(TulipType body) {
                  // Suspending is also tracked through TulipAmpli, which releasing is not.
                  TulipAmpli.track("setting: account snoozed");
                  logEvent("Setting", "setting_apply_suspend");
                  setLoading(false);
                  TulipUtils.showToast(SuspendActivity.this, getString(R.string.suspend_request_complete));
                  initViews();
                }
              });
            }
          });
        }
      });

      // suspend option provided
      suspendWrapper.setVisibility(View.VISIBLE);
      suspendReleaseWrapper.setVisibility(View.GONE);
    }

    Button quitRequestButton = (Button) findViewById(R.id.quit_request_button);
    quitRequestButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        String message;
        // Only the message differs for users in the primary list; the OK button below calls
        // quitAccount in both cases.
        if (TulipUtils.isInPrimaryList()) {
          message = getString(R.string.quit_in_bench);
        } else {
          message = String.format(getString(R.string.quit_confirm_text_format), AppPreferences.getRejoinLimitDay());
        }
        logEvent("Setting", "setting_delete_account_click");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SuspendActivity.this);
        // setCancelable(false) stops back or an outside tap from closing the dialog, so one of the
        // two buttons must be used.
        dialogBuilder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, int id) {
                setLoading(true);
                TULIP.getReporter().quitAccount(new ResultCallback() {
                  @Override public void onFail(TulipType body) {
                    setLoading(false);
                    TulipUtils.showToast(SuspendActivity.this, getString(R.string.network_error_retry));
                  }

                  @Override public void onSuccess(TulipType body) {
                    TulipAmpli.track("setting: account deleted");
                    logEvent("Setting", "setting_delete_account_ok");
                    setLoading(false);
                    TulipUtils.showToast(SuspendActivity.this, getString(R.string.quit_2ulip_finished));
                    // Logout follows a successful quit; a failure only shows a toast and keeps the
                    // user here.
                    TulipUtils.logoutUser(SuspendActivity.this);
                  }
                });
              }
            })
            .setNegativeButton(getString(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, int id) {
                logEvent("Setting", "setting_delete_account_cancel");
                dialog.cancel();
              }
            });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
      }
    });

    View suspendBorder = findViewById(R.id.suspend_border);
    // Both the border and the quit section are shown on every pass, whatever the suspend state.
    suspendBorder.setVisibility(View.VISIBLE);
    View quitWrapper = findViewById(R.id.quit_wrapper);
    quitWrapper.setVisibility(View.VISIBLE);

    // Hides the overlay from loadContent; after a PUT it is already hidden, and hiding again is
    // harmless.
    setLoading(false);
  }
}
