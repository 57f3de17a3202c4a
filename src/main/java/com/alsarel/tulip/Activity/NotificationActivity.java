/*
 * Shows a refreshable list of notifications fetched through the reporter. onCreate and each
 * swipe-to-refresh call loadContent, which shows the loading state and requests the data. On
 * success the list is stored in the notifications field and initViews rebuilds the adapter and
 * clears both spinners. On failure a retry toast is shown and the screen finishes.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Notification;
import com.alsarel.tulip.Type.Notifications;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;

import app.adapter.NotificationAdapter;

import app.util.ResultCallback;
import app.util.TulipUtils;

public class NotificationActivity extends TulipActivity {
    ArrayList<Notification> notifications;

    /**
     * Runs after every successful load, so each refresh attaches a fresh adapter built from the
     * latest notifications list.
     */
    @Override
    protected void initViews() {
        super.initViews();
        // Toolbar
        setToolbar(getString(R.string.setting_notification), true);
        // Swipe Refresh Layout
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.notification_list_wrapper);
        swipeRefreshLayout.setColorSchemeResources(R.color.spinner_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadContent();
            }
        });
        // Notification List
        ListView notificationList = findViewById(R.id.notification_list);
        NotificationAdapter adapter = new NotificationAdapter(this, notifications);
        notificationList.setAdapter(adapter);
        // Stops the pull-to-refresh indicator after the new data is attached.
        swipeRefreshLayout.setRefreshing(false);
        setLoading(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        loadContent();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        TULIP.getReporter().getNoti(new ResultCallback() {
            @Override
            public void onSuccess(TulipType res) {
                // The cast assumes a successful getNoti result is always a
                // Notifications.
                notifications = ((Notifications)res).notifications;
                // Views are set up only after data arrives, so the list is never built from a null
                // field.
                initViews();
            }
            @Override
            public void onFail(TulipType res) {
                TulipUtils.showToast(NotificationActivity.this,
                        NotificationActivity.this.getString(R.string.network_error_retry));
                // Any failed request closes the screen instead of leaving an empty list.
                finish();
            }
        });
    }
}
