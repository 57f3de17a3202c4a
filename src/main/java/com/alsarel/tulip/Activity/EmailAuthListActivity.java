/*
 * Shows the user's university or work email verifications, chosen by the EMAIL_AUTH_TYPE extra (0
 * or 1), and lets them open one or start a new one. onResume calls loadContent, which fetches the
 * list, the maximum count and a migration flag. On success initViews fills up to three fixed rows,
 * unless the type is 0 and the migration flag is set; then EmailAuthMigrateActivity opens first
 * with request code 0. Rows open EmailAuthDetailActivity with request code 1, and onActivityResult
 * reloads or closes this screen from either result. authList and authMax are shared by the rows
 * and the request button's limit check, and only a successful load sets them.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class EmailAuthListActivity extends TulipActivity {
    LinearLayout pageLayout;
    TextView titleView;
    TextView subtitleView;
    Button requestButton;
    LinearLayout listLayout;
    /**
     * Entries of the last successful fetch, null until one arrives; each entry is read for id,
     * name, email and status.
     */
    JSONArray authList;
    /**
     * 0 selects the university texts and alerts, 1 the work ones; any other value leaves the
     * layout's own texts and shows no limit alert.
     */
    int authType = 0;
    /**
     * Three fixed row slots bound in onCreate; initViews writes row i from list entry i, so the
     * three arrays must stay in step by index.
     */
    LinearLayout[] itemLayouts = new LinearLayout[3];
    TextView[] itemTitles = new TextView[3];
    TextView[] itemStatuses = new TextView[3];
    /**
     * The server's cap on entries, compared with authList.length() before a new verification may
     * start.
     */
    int authMax = 0;
    Boolean isMigration = false;

    private void onRequestClicked(View view) {
        openVerifyOrShowLimit();
    }

    /**
     * Starts a new verification only while the list is below the cap: with authMax 3, two entries
     * open EmailAuthVerifyActivity, while three show the type's limit alert with 3 formatted in.
     */
    private void openVerifyOrShowLimit() {
        if (authList.length() >= authMax) {
            if (authType == 0) {
                TulipUtils.showAlertDialog(this, String.format(getString(R.string.email_auth_univ_max_alert_format), authMax));
            } else if (authType == 1) {
                TulipUtils.showAlertDialog(this, String.format(getString(R.string.email_auth_work_max_alert_format), authMax));
            }
        } else {
            Intent intent = new Intent(this, EmailAuthVerifyActivity.class);
            // Passes the type on so the verify screen works on the same category as this list.
            intent.putExtra("EMAIL_AUTH_TYPE", authType);
            startActivity(intent);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The page is revealed only once data has arrived, and every row is hidden first so rows
        // from a longer earlier list don't linger after a reload.
        pageLayout.setVisibility(View.VISIBLE);
        for (LinearLayout layout : itemLayouts) {
            layout.setVisibility(View.GONE);
        }
        if (authType == 0) {
            titleView.setText(getString(R.string.email_auth_univ_title));
            subtitleView.setText(String.format(getString(R.string.email_auth_univ_subtitle_format), authMax));
            requestButton.setText(getString(R.string.email_auth_univ_request));
        } else if (authType == 1) {
            titleView.setText(getString(R.string.email_auth_work_title));
            subtitleView.setText(String.format(getString(R.string.email_auth_work_subtitle_format), authMax));
            requestButton.setText(getString(R.string.email_auth_work_request));
        }
        // A JSONException on an entry prints its trace and leaves that row hidden, since the row
        // is made visible only after every field has been read.
        for (int i = 0; i < authList.length(); i++) {
            try {
                JSONObject authItem = authList.getJSONObject(i);
                // Kept in finals so the click listener below holds this entry's values after the
                // loop moves on.
                final int id = authItem.getInt("id");
                final String name = authItem.getString("name");
                final String email = authItem.getString("email");
                final int status = authItem.getInt("status");
                itemTitles[i].setText(name);

                // Status codes map to labels: 1 verified, 2 under review, 3 rejected, and any
                // other value the none label.
                switch (status) {
                    case 1:
                        itemStatuses[i].setText(getString(R.string.email_auth_item_status_verified));
                        break;
                    case 2:
                        itemStatuses[i].setText(getString(R.string.email_auth_item_status_under_review));
                        break;
                    case 3:
                        itemStatuses[i].setText(getString(R.string.email_auth_item_status_rejected));
                        break;
                    default:
                        itemStatuses[i].setText(getString(R.string.email_auth_item_status_none));
                        break;
                }
                itemLayouts[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(EmailAuthListActivity.this, EmailAuthDetailActivity.class);
                        intent.putExtra("EMAIL_AUTH_TYPE", authType);
                        intent.putExtra("ID", id);
                        intent.putExtra("NAME", name);
                        intent.putExtra("EMAIL", email);
                        intent.putExtra("STATUS", status);
                        // Request code 1 ties the detail screen's result to the reload branch in
                        // onActivityResult.
                        startActivityForResult(intent, 1);
                    }
                });
                itemLayouts[i].setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        listLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the detail screen, whose RESULT_OK reloads the list. Code 0 is the migration
        // screen: RESULT_OK reloads, while RESULT_CANCELED, which that screen reports unless
        // migration succeeded, closes this screen as well.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                loadContent();
            }
        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                loadContent();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_auth_list);
        setToolbar("", true);

        Intent intent = getIntent();
        // Falls back to 0, the university category, when the extra is missing.
        authType = intent.getIntExtra("EMAIL_AUTH_TYPE",0);

        pageLayout = (LinearLayout)findViewById(R.id.email_auth_list_page);
        titleView = (TextView)findViewById(R.id.email_auth_list_title);
        subtitleView = (TextView)findViewById(R.id.email_auth_list_subtitle);
        listLayout = (LinearLayout)findViewById(R.id.email_auth_list);
        requestButton = (Button)findViewById(R.id.email_auth_request);
        
        // Stays hidden until initViews runs on loaded data, so no half-filled page shows while the
        // fetch is pending.
        pageLayout.setVisibility(View.GONE);
        itemLayouts[0] = (LinearLayout)findViewById(R.id.email_auth_item1);
        itemLayouts[1] = (LinearLayout)findViewById(R.id.email_auth_item2);
        itemLayouts[2] = (LinearLayout)findViewById(R.id.email_auth_item3);
        itemTitles[0] = (TextView)findViewById(R.id.email_auth_item_title1);
        itemTitles[1] = (TextView)findViewById(R.id.email_auth_item_title2);
        itemTitles[2] = (TextView)findViewById(R.id.email_auth_item_title3);
        itemStatuses[0] = (TextView)findViewById(R.id.email_auth_item_status1);
        itemStatuses[1] = (TextView)findViewById(R.id.email_auth_item_status2);
        itemStatuses[2] = (TextView)findViewById(R.id.email_auth_item_status3);

        requestButton.setOnClickListener(view -> onRequestClicked(view));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the rows on each return before refetching, so stale entries aren't shown while the
        // new list loads.
        listLayout.setVisibility(View.GONE);
        loadContent();
    }

    @Override
    protected void loadContent() {
        // Each callback clears the loading state first, so it ends whatever the outcome.
        setLoading(true);
        TULIP.getApi().getEmailAuthList(authType, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int s, Header[] h, String t, Throwable th) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthListActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int s, Header[] h, Throwable e, JSONObject r) {
                setLoading(false);
                TulipUtils.showToast(EmailAuthListActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int s, Header[] h, JSONObject r) {
                setLoading(false);
                try {
                    // A nonzero status or a missing field shows the retry toast and leaves the
                    // views as they were.
                    if (r.getInt("status") == 0) {
                        authList = r.getJSONArray("auth_list");
                        authMax = r.getInt("auth_max_num");
                        isMigration = r.getBoolean("is_migration");

                        // Only the university type acts on the migration flag; the migration
                        // screen's result then decides, through onActivityResult with code 0,
                        // whether the list is reloaded or this screen closes.
                        if (authType == 0 && isMigration) {
                            Intent intent = new Intent(getApplicationContext(),EmailAuthMigrateActivity.class);
                            startActivityForResult(intent, 0);
                        } else {
                            initViews();
                        }
                    } else {
                        TulipUtils.showToast(EmailAuthListActivity.this, getString(R.string.network_error_retry));
                    }
                } catch (JSONException e) {
                    TulipUtils.showToast(EmailAuthListActivity.this, getString(R.string.network_error_retry));
                }
            }
        });
    }
}
