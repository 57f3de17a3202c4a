/*
 * Fetches the report reasons for one category, shows them as a tappable single-choice list, and on
 * confirm either sends a profile report or hands off to ChatReportWriteActivity. onCreate reads
 * the target_id, report_category and show_profile_report_detail extras, wires the toolbar buttons
 * and calls loadContent. loadContent fills reportReasons and then calls initViews, which draws the
 * rows through refreshList. Selection lives in each reason's isSelect flag: onReasonClick toggles
 * it and submitReport counts it. Every successful server reply, and an OK result from the handoff
 * screen, ends in finish().
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.University;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.TulipUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

public class ProfileReportActivity extends TulipActivity {

    /**
     * Appended to by loadContent without being cleared first, then read by refreshList,
     * onReasonClick and submitReport.
     */
    List<University> reportReasons = new ArrayList<>();
    LinearLayout reportListWrapper;
    int reportCategory = 0;
    /**
     * Stays 0 when the extra is absent, and submitReport sends nothing unless it is above 0.
     */
    int targetId = 0;
    /**
     * False sends the report from this screen; true opens ChatReportWriteActivity with the chosen
     * reason instead.
     */
    Boolean showDetail = false;

    /**
     * These four handlers have the (DialogInterface, int) shape of a dialog click callback and are
     * passed by method reference to TulipUtils.showOkDialog, so the screen closes once the user
     * acknowledges the result.
     */
    private void finishAfterStartChat(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void finishAfterRequestChat(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void finishAfterDuplicate(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void finishAfterComplete(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void onSubmitClick(View v) {
        submitReport();
    }

    private void onCancelClick(View v) {
        onCancel();
    }

    private void onCancel() {
        finish();
    }

    /**
     * Counts the selected reasons and remembers the id of the last one. Zero selected gives one
     * alert and more than one gives another. Only exactly one selection, with both ids positive,
     * goes on to send or hand off.
     */
    private void submitReport() {
        int selectedCount = 0;
        int selectedId = 0;

        for (University reason : reportReasons) {
            if (reason.isSelect) {
                selectedCount ++;
                selectedId = reason.id;
            }
        }

        if (selectedCount == 0) {
            TulipUtils.showAlertDialog(ProfileReportActivity.this, getString(R.string.profile_report_no_select_alert));
        }
        else if (selectedCount > 1) {
            TulipUtils.showAlertDialog(ProfileReportActivity.this, getString(R.string.profile_report_multiple_select_alert));
        }
        else if (selectedId > 0 && targetId > 0) {
            if (showDetail == false) {
                // The spinner stays up until one of the three handler callbacks below clears it.
                setLoading(true);
                RequestParams params = new RequestParams();
                params.put("report_type", selectedId);
                params.put("target_id", targetId);

                TULIP.getReporter().sendProfileReport(params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        setLoading(false);

                        try {
                            // getInt throws JSONException when "status" is missing; the catch
                            // below turns that into the retry toast.
                            int status = response.getInt("status");

                            // Status 0 shows the complete alert, 1 the duplicate alert, 2 the
                            // request-chat alert and 3 the start-chat alert, and each closes the
                            // screen on OK. Any other value only shows a toast, so the screen
                            // stays open for another try.
                            if (status == 0) {
                                TulipUtils.showOkDialog(ProfileReportActivity.this, getString(R.string.profile_report_complete_alert), ProfileReportActivity.this::finishAfterComplete);
                            }
                            else if(status == 1) {
                                TulipUtils.showOkDialog(ProfileReportActivity.this, getString(R.string.profile_report_duplicate_alert), ProfileReportActivity.this::finishAfterDuplicate);
                            }
                            else if(status == 2) {
                                TulipUtils.showOkDialog(ProfileReportActivity.this, getString(R.string.profile_report_request_chat_alert), ProfileReportActivity.this::finishAfterRequestChat);
                            }
                            else if(status == 3) {
                                TulipUtils.showOkDialog(ProfileReportActivity.this, getString(R.string.profile_report_start_chat_alert), ProfileReportActivity.this::finishAfterStartChat);
                            }
                            else {
                                TulipUtils.showToast(ProfileReportActivity.this, getString(R.string.network_error_retry));
                            }
                        }
                        catch (JSONException e) {
                            TulipUtils.showToast(ProfileReportActivity.this, getString(R.string.network_error_retry));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        setLoading(false);
                        TulipUtils.showToast(ProfileReportActivity.this, getString(R.string.network_error_retry));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        setLoading(false);
                        TulipUtils.showToast(ProfileReportActivity.this, getString(R.string.network_error_retry));
                    }
                });
            }
            else {
                Intent intent = new Intent(ProfileReportActivity.this, ChatReportWriteActivity.class);
                // The target id goes out as a String under "user", while the reason id stays an
                // int.
                intent.putExtra("user", String.valueOf(targetId));
                intent.putExtra("chat_report_item_number", selectedId);
                // 3355 is the request code that onActivityResult checks for.
                startActivityForResult(intent, 3355);
            }
        }
    }

    private void onReasonClick(View v) {
        // refreshList sets each button's tag to the reason its row shows.
        University reason = (University)v.getTag();

        // Clearing every other reason by id and then toggling the tapped one keeps at most one
        // reason selected. Tapping the already-selected reason clears it, leaving none selected.
        for (University item : reportReasons) {
            if (reason.id != item.id) {
                item.isSelect = false;
            }
        }

        reason.isSelect = !reason.isSelect;
        refreshList();
    }

    private void refreshList() {
        // Old rows are removed first so each call rebuilds the list from the current isSelect
        // flags instead of stacking duplicates.
        reportListWrapper.removeAllViews();

        if (reportReasons.size() > 0) {
            for (University reason : reportReasons) {
                View view = getLayoutInflater().inflate(R.layout.layout_university_select, null);

                ((TextView)(view.findViewById(R.id.university_select_name))).setText(reason.name);
                Button button = ((Button)(view.findViewById(R.id.university_select_button)));
                button.setTag(reason);
                button.setOnClickListener(v -> onReasonClick(v));

                // A selected reason gets the green circle; every other reason gets the gray
                // border.
                if (reason.isSelect) {
                    button.setBackgroundResource(R.drawable.drawable_green_circle);
                }
                else {
                    button.setBackgroundResource(R.drawable.drawable_gray_circle_border);
                }

                reportListWrapper.addView(view);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // loadContent calls this only after the reasons arrive, so the list is drawn with data.
        refreshList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for request 3355 is passed on to this screen's caller and closes it; any
        // other result leaves the list open.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3355) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_report);

        setToolbarWithButtons("", getString(R.string.toolbar_cancel_button), getString(R.string.toolbar_ok_button));
        reportListWrapper = findViewById(R.id.profile_report_list_wrapper);
        // OK runs submitReport; cancel closes the screen without sending anything.
        menuButton.setOnClickListener(this::onSubmitClick);
        backButton.setOnClickListener(v -> onCancelClick(v));
        // The extras must be read before loadContent, which sends reportCategory.
        targetId = getIntent().getIntExtra("target_id", 0);
        reportCategory = getIntent().getIntExtra("report_category", 0);
        showDetail = getIntent().getBooleanExtra("show_profile_report_detail", false);
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void loadContent() {
        // Sends report_category. On status 0 it turns each report_list item into an unselected
        // reason, taking its id from "type" and its text from "name", and then draws the list.
        setLoading(true);

        RequestParams params = new RequestParams();
        params.put("report_category", reportCategory);

        TULIP.getReporter().getProfileReportList(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                setLoading(false);

                try {
                    int status = response.getInt("status");

                    if (status == 0) {
                        JSONArray array = response.getJSONArray("report_list");

                        for(int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            University reason = new University();
                            reason.id = object.getInt("type");
                            reason.name = object.getString("name");
                            reason.isSelect = false;
                            reportReasons.add(reason);
                        }

                        // The list is drawn only on this success path.
                        initViews();
                    }
                    else {
                        // A non-zero status leaves the list empty and shows the retry toast.
                        TulipUtils.showToast(ProfileReportActivity.this, getString(R.string.network_error_retry));
                    }
                }
                catch (JSONException e) {
                    TulipUtils.showToast(ProfileReportActivity.this, getString(R.string.network_error_retry));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setLoading(false);
                TulipUtils.showToast(ProfileReportActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(ProfileReportActivity.this, getString(R.string.network_error_retry));
            }
        });
    }
}
