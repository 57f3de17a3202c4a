/*
 * Asks the server to migrate the user's existing university email verification, or to cancel it,
 * and reports the outcome to EmailAuthListActivity through its result code. Each onResume fetches
 * the current status, email and university name and shows them. The migrate button posts the
 * migration request; the cancel button asks for confirmation, then posts a cancel for the fetched
 * email. The success dialogs of both requests end in finish, where the migrated flag picks
 * RESULT_OK after a migration and RESULT_CANCELED otherwise, making the list screen reload or
 * close.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AppPreferences;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class EmailAuthMigrateActivity extends TulipActivity {
    EditText universityInput;
    TextView statusView;
    EditText emailInput;
    Button migrateButton;
    Button cancelButton;
    int authType = 0;
    /**
     * Status code from the last fetch: 1 verified, 2 under review, 3 rejected, other values the
     * none label; 1 also selects a different cancel confirmation message.
     */
    int authStatus = 0;
    /**
     * Filled by loadContent; cancelAuth sends whatever email the last status fetch returned.
     */
    String email = "";
    String university = "";
    /**
     * True only after a successful migration is confirmed; finish uses it to choose the result
     * code.
     */
    Boolean migrated = false;

    @Override
    protected void initViews() {
        super.initViews();

        // Uses the same status-to-label mapping as the rows of EmailAuthListActivity.
        switch (authStatus) {
            case 1:
                statusView.setText(getString(R.string.email_auth_item_status_verified));
                break;
            case 2:
                statusView.setText(getString(R.string.email_auth_item_status_under_review));
                break;
            case 3:
                statusView.setText(getString(R.string.email_auth_item_status_rejected));
                break;
            default:
                statusView.setText(getString(R.string.email_auth_item_status_none));
                break;
        }
        // Shows the fetched values in the two input fields; neither migrate nor cancelAuth reads
        // what is typed into them.
        universityInput.setText(university);
        emailInput.setText(email);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_auth_migrate);
        setToolbar("", true);

        universityInput = (EditText)findViewById(R.id.email_auth_univ_name);
        statusView = (TextView)findViewById(R.id.email_auth_status);
        emailInput = (EditText)findViewById(R.id.email_auth_univ_email);
        migrateButton = (Button)findViewById(R.id.email_auth_univ_migrate_button);
        cancelButton = (Button)findViewById(R.id.email_auth_univ_migrate_cancel_button);

        migrateButton.setOnClickListener(view -> onMigrateClicked(view));
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
    }

    private void onMigrateClicked(View view) {
        migrate();
    }

    private void onCancelClicked(View view) {
        confirmCancel();
    }

    private void migrate() {
        // Each callback clears loading first, so it ends on success, server error or parse error
        // alike.
        setLoading(true);
        // Sends no parameters: status 0 shows a dialog whose OK closes this screen with RESULT_OK,
        // and any other status shows a failure toast and keeps the screen open.
        TULIP.getApi().migrateOldUnivAuth(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int s, Header[] h, String t, Throwable th) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int s, Header[] h, Throwable e, JSONObject r) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int s, Header[] h, JSONObject r) {
                setLoading(false);
                try {
                    if (r.getInt("status") == 0) {
                        TulipUtils.showOkDialog(EmailAuthMigrateActivity.this, getString(R.string.email_auth_univ_migrate_complete_alert), (dialog, which) -> onMigrateComplete(dialog, which));
                    } else {
                        TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.email_auth_univ_migrate_failed_alert));
                    }
                } catch (JSONException e) {
                    TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.network_error_retry));
                }
            }

            private void onMigrateComplete(DialogInterface dialog, int which) {
                // Must be set before finish is called, since finish reads it to pick the result.
                migrated = true;
                finish();
            }
        });
    }

    private void confirmCancel() {
        String msg = getString(R.string.email_auth_cancel_auth_cancel_alert);
        // Status 1 gets its own confirmation message; every other status gets the general one.
        if (authStatus == 1) {
            msg = getString(R.string.email_auth_cancel_auth_complete_alert);
        }
        TulipUtils.showConfirmDialog(EmailAuthMigrateActivity.this, msg, (dialog, which) -> onCancelConfirmed(dialog, which));
    }

    private void onCancelConfirmed(DialogInterface dialog, int which) {
        cancelAuth();
    }

    private void cancelAuth() {
        setLoading(true);
        RequestParams params = new RequestParams();
        // The email from the last status fetch names the verification to cancel.
        params.put("email", email);
        TULIP.getApi().cancelEmailAuth(params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int s, Header[] h, String t, Throwable th) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int s, Header[] h, Throwable e, JSONObject r) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int s, Header[] h, JSONObject r) {
                setLoading(false);
                try {
                    // 0 means canceled: the local university-auth flag is cleared and the OK
                    // dialog closes the screen. 1 means the server refused and the user stays
                    // here; any other status shows the retry toast.
                    int status = r.getInt("status");
                    if (status == 0) {
                        // Cleared as soon as the server confirms, before the user answers the
                        // dialog.
                        AppPreferences.setUniversityAuth(false);
                        TulipUtils.showOkDialog(EmailAuthMigrateActivity.this, getString(R.string.email_auth_auth_canceled_alert), (dialog, which) -> onCancelComplete(dialog, which));
                    } else if (status == 1) {
                        TulipUtils.showAlertDialog(EmailAuthMigrateActivity.this, getString(R.string.email_auth_auth_not_canceled_alert));
                    } else {
                        TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.network_error_retry));
                    }
                } catch (JSONException e) {
                    TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.network_error_retry));
                }
            }

            private void onCancelComplete(DialogInterface dialog, int which) {
                // Kept false so finish reports RESULT_CANCELED and EmailAuthListActivity closes
                // itself too.
                migrated = false;
                finish();
            }
        });
    }

    /**
     * Sets RESULT_OK or RESULT_CANCELED for the list screen on every way out (dialogs and back),
     * before the result is handed back by super.finish.
     */
    @Override
    public void finish() {
        if (migrated) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so the shown status follows the server's current state.
        loadContent();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getApi().getEmailAuthStatus(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int s, Header[] h, String t, Throwable th) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int s, Header[] h, Throwable e, JSONObject r) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int s, Header[] h, JSONObject r) {
                setLoading(false);
                try {
                    // Only status 0 updates the fields and views; any other status or a missing
                    // key shows the retry toast and leaves the views unrefreshed.
                    if (r.getInt("status") == 0) {
                        authStatus = r.getInt("authStatus");
                        email = r.getString("email");
                        university = r.getString("university");
                        initViews();
                    } else {
                        TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.network_error_retry));
                    }
                } catch (JSONException e) {
                    TulipUtils.showToast(EmailAuthMigrateActivity.this, getString(R.string.network_error_retry));
                }
            }
        });
    }
}
