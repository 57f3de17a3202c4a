/*
 * Loads a list of universities from the reporter, lets the user mark exactly one, and posts its id
 * to finish email authentication. onCreate binds the views and calls loadContent, which fills the
 * shared universities list and then calls initViews, which calls renderUniversities. Each row's
 * button carries its University object as a tag, so a tap flips flags on the list's own objects
 * and redraws every row. submitSelection counts flags and sends a request only when exactly one is
 * set; status 0 saves the auth flag in AppPreferences. The add link swaps this screen for
 * AuthRequestActivity.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppPreferences;
import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.University;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

public class AuthSelectActivity extends TulipActivity {
    LinearLayout universityListWrapper;
    TextView addUniversityButton;

    /**
     * Filled by loadContent and changed in place by row taps; rows' tags point at these same
     * objects.
     */
    List<University> universities = new ArrayList<>();
    /**
     * Taken from the list reply's "canAddUniversity" key.
     */
    Boolean canAddUniversity = false;

    private void openAddUniversity() {
        startActivity(new Intent(this, AuthRequestActivity.class));
        // Finishing removes this screen from the back stack, so leaving the request screen does
        // not return to this list.
        finish();
    }

    private void confirmCancel() {
        TulipUtils.showConfirmDialog(this, getString(R.string.auth_select_cancel_alert), this::onCancelConfirmed);
    }

    private void submitSelection() {
        // Counting is done rather than taking the first flag: flags [false, true, false] give a
        // count of 1 and that item's id, while [true, true] give 2 and the multiple-select alert.
        int selectCount = 0;
        int selectUniversityId = 0;

        for (University item : universities) {
            if (item.isSelect) {
                ++selectCount;
                // When several are set, the id kept is that of the last selected item in list
                // order.
                selectUniversityId = item.id;
            }
        }

        if (selectCount == 0) {
            TulipUtils.showAlertDialog(this, getString(R.string.auth_select_no_select_alert));
        } else if (selectCount > 1) {
            TulipUtils.showAlertDialog(this, getString(R.string.auth_select_multiple_select_alert));
        } else {
            setLoading(true);

            RequestParams params = new RequestParams();
            params.put("university_id", selectUniversityId);
            TULIP.getReporter().selectEmailAuthUniversity(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    setLoading(false);

                    try {
                        int status = response.getInt("status");

                        // 0: selection complete, 1: timeout
                        if (status == 0) {
                            // The flag is saved only for status 0, and before the dialog, so it
                            // does not wait on the user pressing OK.
                            AppPreferences.setUniversityAuth(true);
                            TulipUtils.showOkDialog(AuthSelectActivity.this, getString(R.string.auth_select_complete_alert), this::onCompleteConfirmed);
                        } else if (status == 1) {
                            TulipUtils.showOkDialog(AuthSelectActivity.this, getString(R.string.auth_select_timeout_alert), this::onTimeoutConfirmed);
                        } else {
                            TulipUtils.showToast(AuthSelectActivity.this, getString(R.string.network_error_retry));
                        }
                    } catch (JSONException e) {
                        TulipUtils.showToast(AuthSelectActivity.this, getString(R.string.network_error_retry));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    setLoading(false);

                    TulipUtils.showToast(AuthSelectActivity.this, getString(R.string.network_error_retry));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    setLoading(false);

                    TulipUtils.showToast(AuthSelectActivity.this, getString(R.string.network_error_retry));
                }

                private void onCompleteConfirmed(DialogInterface dialog, int which) {
                    finish();
                }

                private void onTimeoutConfirmed(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    private void onCancelConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void onSubmitClicked(View view) {
        submitSelection();
    }

    private void onCancelClicked(View view) {
        confirmCancel();
    }

    private void onAddClicked(View view) {
        openAddUniversity();
    }

    private void onUniversitySelected(View view) {
        // The tag is the same University object held in universities, so changing it changes the
        // list entry.
        University selectedUniversity = (University) view.getTag();
        for (University item : universities) {
            // Entries are matched by id, so every other entry is cleared before the tapped one
            // flips.
            if (selectedUniversity.id != item.id) {
                item.isSelect = false;
            }
        }

        // Toggling means a second tap deselects: with A selected, tapping B gives B only, and
        // tapping B again leaves none, which submit then refuses.
        selectedUniversity.isSelect = !selectedUniversity.isSelect;

        // Rows are redrawn from the flags, since backgrounds are fixed at inflation.
        renderUniversities();
    }

    private void renderUniversities() {
        // Old rows are dropped first, otherwise each render would add a second copy of every row.
        universityListWrapper.removeAllViews();

        if (universities.size() > 0) {
            for (University item : universities) {
                View universityItemView = getLayoutInflater().inflate(R.layout.layout_university_select, null);

                ((TextView) universityItemView.findViewById(R.id.university_select_name)).setText(item.name);
                Button selectButton = (Button) universityItemView.findViewById(R.id.university_select_button);
                // The tag lets onUniversitySelected recover the item without searching by
                // position.
                selectButton.setTag(item);
                selectButton.setOnClickListener(this::onUniversitySelected);
                // The background is the only visible sign of selection: green circle when
                // selected, gray border otherwise.
                if (item.isSelect) {
                    selectButton.setBackgroundResource(R.drawable.drawable_green_circle);
                } else {
                    selectButton.setBackgroundResource(R.drawable.drawable_gray_circle_border);
                }

                universityListWrapper.addView(universityItemView);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Rendering runs after the base setup; with an empty list it just leaves the wrapper
        // blank.
        renderUniversities();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth_select);

        setToolbarWithMenuText("", true, getString(R.string.toolbar_ok_button));

        universityListWrapper = (LinearLayout) findViewById(R.id.auth_select_university_list_wrapper);
        addUniversityButton = (TextView) findViewById(R.id.auth_select_add_university);
        menuButton.setOnClickListener(this::onSubmitClicked);
        backButton.setOnClickListener(this::onCancelClicked);
        addUniversityButton.setOnClickListener(this::onAddClicked);

        // The list stays empty until the reply arrives, so the screen starts with no rows.
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getReporter().getEmailAuthUniversityList(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                setLoading(false);

                try {
                    int status = response.getInt("status");
                    if (status == 0) {
                        // Each entry needs "id" and "name"; a missing key throws, shows the toast
                        // and skips rendering, while entries added before it stay in the list.
                        JSONArray universityArr = response.getJSONArray("university_list");
                        for (int i = 0; i < universityArr.length(); i++) {
                            JSONObject universityObj = universityArr.getJSONObject(i);
                            University universityItem = new University();
                            universityItem.id = universityObj.getInt("id");
                            universityItem.name = universityObj.getString("name");
                            // Every fetched entry starts unselected, so the user must pick one
                            // explicitly.
                            universityItem.isSelect = false;

                            // Entries are appended to whatever the list already holds; nothing
                            // clears it here.
                            universities.add(universityItem);
                        }

                        // This key is read after the loop, so if it is missing the parsed entries
                        // stay unrendered.
                        canAddUniversity = response.getBoolean("canAddUniversity");

                        // initViews calls renderUniversities, which draws the rows from the list
                        // just filled.
                        initViews();
                    } else {
                        TulipUtils.showToast(AuthSelectActivity.this, getString(R.string.network_error_retry));
                    }
                } catch (JSONException e) {
                    TulipUtils.showToast(AuthSelectActivity.this, getString(R.string.network_error_retry));
                }
            }

            // Both failure overloads, for a JSON body and for a text body, clear loading and show
            // the same toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setLoading(false);

                TulipUtils.showToast(AuthSelectActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);

                TulipUtils.showToast(AuthSelectActivity.this, getString(R.string.network_error_retry));
            }
        });
    }
}
