/*
 * Profile-editing menu that splits three sections (basic info, essay and photo) into a list still
 * to do and a list already done. The split depends on the user's verified state and the
 * per-section statuses stored in AppPreferences. onResume redraws from the stored values each time
 * the screen returns. loadContent also asks the server for the profile status once at creation and
 * redraws when that succeeds. Each row opens the editor for its section; rows in the to-do list
 * also send an analytics event.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppPreferences;
import app.util.ResultCallback;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;

public class EditProfileActivity extends TulipActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        initViews();
    }

    @Override
    protected void loadContent() {
        // A failed status check is ignored; the screen keeps what onResume last drew from stored
        // values.
        TULIP.getReporter().checkProfileStatus(new ResultCallback() {
            @Override
            public void onSuccess(TulipType object) {
                initViews();
            }

            @Override
            public void onFail(TulipType object) {

            }
        });
    }

    /**
     * Places one section's row by its status. 0 shows it in the to-do list without a status label,
     * and 1 shows it there with the label. Any other value, 2 and above or negative, hides the
     * to-do row and shows the done row; the label is left as it was.
     */
    private void setRowVisibility(int status, LinearLayout remainMenu, TextView statusView, LinearLayout completeMenu) {
        if(status == 0) {
            remainMenu.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
            completeMenu.setVisibility(View.GONE);
        } else if(status == 1) {
            remainMenu.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.VISIBLE);
            completeMenu.setVisibility(View.GONE);
        } else {
            remainMenu.setVisibility(View.GONE);
            completeMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recomputes every view from stored preferences, so it can be called repeatedly; each call
     * also reattaches all the click listeners.
     */
    @Override
    protected void initViews() {
        setToolbar("", true);

        // Read fresh on each call, so changes saved by the editor screens show when this screen
        // resumes.
        int userVerified = AppPreferences.getUserVerified();
        int essayStatus = AppPreferences.getEssayStatus();
        int photoStatus = AppPreferences.getPhotoStatus();
        int infoStatus = AppPreferences.getInfoStatus();

        LinearLayout remainView = (LinearLayout) findViewById(R.id.edit_profile_remain_view);
        LinearLayout remainInfoMenu = (LinearLayout) findViewById(R.id.edit_profile_remain_info_menu);
        LinearLayout remainEssayMenu = (LinearLayout) findViewById(R.id.edit_profile_remain_essay_menu);
        LinearLayout remainPhotoMenu = (LinearLayout) findViewById(R.id.edit_profile_remain_photo_menu);
        TextView remainTitle = (TextView) findViewById(R.id.edit_profile_remain_title);
        TextView remainInfoTitle = (TextView) findViewById(R.id.edit_profile_remain_info_title);
        TextView remainEssayTitle = (TextView) findViewById(R.id.edit_profile_remain_essay_title);
        TextView remainPhotoTitle = (TextView) findViewById(R.id.edit_profile_remain_photo_title);
        TextView remainInfoStatus = (TextView) findViewById(R.id.edit_profile_remain_info_status);
        TextView remainEssayStatus = (TextView) findViewById(R.id.edit_profile_remain_essay_status);
        TextView remainPhotoStatus = (TextView) findViewById(R.id.edit_profile_remain_photo_status);

        LinearLayout completeView = (LinearLayout) findViewById(R.id.edit_profile_complete_view);
        LinearLayout completeInfoMenu = (LinearLayout) findViewById(R.id.edit_profile_complete_info_menu);
        LinearLayout completeEssayMenu = (LinearLayout) findViewById(R.id.edit_profile_complete_essay_menu);
        LinearLayout completePhotoMenu = (LinearLayout) findViewById(R.id.edit_profile_complete_photo_menu);

        // Only verified states 108 and 101 get the per-section split; every other state shows all
        // three rows as to-do with default titles.
        if (userVerified == 108 || userVerified == 101) {
            setRowVisibility(infoStatus, remainInfoMenu, remainInfoStatus, completeInfoMenu);
            setRowVisibility(essayStatus, remainEssayMenu, remainEssayStatus, completeEssayMenu);
            setRowVisibility(photoStatus, remainPhotoMenu, remainPhotoStatus, completePhotoMenu);

            // Example: statuses 2, 1 and 0 are mixed, so both lists show. Info sits under done,
            // essay sits under to-do with its label, and photo sits under to-do without one.
            if(infoStatus >= 2 && essayStatus >= 2 && photoStatus >= 2) {
                remainView.setVisibility(View.GONE);
                completeView.setVisibility(View.VISIBLE);
            } else if(infoStatus < 2 && essayStatus < 2 && photoStatus < 2) {
                remainView.setVisibility(View.VISIBLE);
                completeView.setVisibility(View.GONE);
            } else {
                remainView.setVisibility(View.VISIBLE);
                completeView.setVisibility(View.VISIBLE);
            }
        } else {
            remainView.setVisibility(View.VISIBLE);
            completeView.setVisibility(View.GONE);

            // Titles are set to the default strings only on this branch; the 108/101 branch leaves
            // whatever text the layout holds.
            remainTitle.setText(getText(R.string.edit_profile_title));
            remainInfoTitle.setText(getText(R.string.edit_profile_info_menu));
            remainEssayTitle.setText(getText(R.string.edit_profile_essay_menu));
            remainPhotoTitle.setText(getText(R.string.edit_profile_photo_menu));

            // Status labels are hidden here because this branch does not use per-section statuses.
            remainInfoStatus.setVisibility(View.GONE);
            remainEssayStatus.setVisibility(View.GONE);
            remainPhotoStatus.setVisibility(View.GONE);

            remainInfoMenu.setVisibility(View.VISIBLE);
            remainEssayMenu.setVisibility(View.VISIBLE);
            remainPhotoMenu.setVisibility(View.VISIBLE);
        }

        // To-do rows send an analytics event before opening the editor; the matching done rows
        // open the same editor without one.
        remainInfoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: basic info settings started");

                Intent intent = new Intent(EditProfileActivity.this, ProfileModifyActivity.class);
                startActivity(intent);
            }
        });

        completeInfoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditProfileActivity.this, ProfileModifyActivity.class);
                startActivity(intent);
            }
        });

        remainPhotoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: photo settings started");

                // The photo step is set to 10 before the selfie screen opens, from both the to-do
                // row and the done row.
                tulip.getReporter().setPhotoStep(10);
                Intent intent = new Intent(EditProfileActivity.this, SelfieUpdateActivity.class);
                startActivity(intent);
            }
        });

        completePhotoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tulip.getReporter().setPhotoStep(10);
                Intent intent = new Intent(EditProfileActivity.this, SelfieUpdateActivity.class);
                startActivity(intent);
            }
        });

        remainEssayMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: essay writing started");

                Intent intent = new Intent(EditProfileActivity.this, EssayModifyActivity.class);
                startActivity(intent);
            }
        });

        completeEssayMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditProfileActivity.this, EssayModifyActivity.class);
                startActivity(intent);
            }
        });
    }
}
