/*
 * Shows a refreshable list of notices fetched from the server, and opens a notice's title and
 * content in NoticeDetailActivity when a row is tapped. onCreate and each swipe-to-refresh call
 * loadContent, which shows the loading state and asks the reporter for notices. A successful reply
 * stores the list in the notices field and calls initViews, which rebuilds the adapter from that
 * field and clears both spinners. Any failure shows a toast and closes the screen.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Notice;
import com.alsarel.tulip.Type.Notices;
import com.alsarel.tulip.Type.TulipType;

import java.util.ArrayList;

import app.adapter.NoticeAdapter;

import app.util.ResultCallback;
import app.util.TulipUtils;

public class NoticeActivity extends TulipActivity {
    ArrayList<Notice> notices;

    /**
     * Runs after every successful load, not once at startup, so everything here must tolerate
     * being repeated on the same views.
     */
    @Override
    protected void initViews() {
        super.initViews();
        // Toolbar
        setToolbar(getString(R.string.setting_notice), true);

        // Swipe Refresh Layout
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.notice_list_wrapper);
        swipeRefreshLayout.setColorSchemeResources(R.color.spinner_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadContent();
            }
        });

        // Notice List
        ListView listView = findViewById(R.id.notice_list);
        // A new adapter is built from the latest notices on each load instead of updating the old
        // one.
        NoticeAdapter adapter = new NoticeAdapter(this, notices);
        // Footers persist on the ListView across reloads, so the count check keeps a refresh from
        // stacking a second spacer.
        if (listView.getFooterViewsCount() == 0) {
            View footer = new View(NoticeActivity.this);
            footer.setBackgroundResource(R.drawable.drawable_top_line);
            // Passing false for isSelectable keeps the spacer from taking clicks, so the item
            // listener only receives notice rows.
            listView.addFooterView(footer, null, false);
            // The layout params are set after addFooterView, giving the spacer full width and a
            // height of 100 dp converted to pixels.
            footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, TulipUtils.dpToPx(100)));
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Notice notice = (Notice) adapterView.getItemAtPosition(position);

                Intent intent = new Intent(NoticeActivity.this, NoticeDetailActivity.class);
                intent.putExtra("title", notice.title);
                intent.putExtra("content", notice.content);
                startActivity(intent);
            }
        });

        // Ends the pull-to-refresh spinner once the new list is attached.
        swipeRefreshLayout.setRefreshing(false);
        setLoading(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        loadContent();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        // 인터넷 연결 테스트 후 실패시 이전 액티비티로 이동
        TULIP.getReporter().getNotices(new ResultCallback() {
            @Override
            public void onSuccess(TulipType res) {
                // The cast assumes getNotices always answers success with a Notices instance.
                notices = ((Notices)res).notices;
                initViews();
            }

            @Override
            public void onFail(TulipType res) {
                TulipUtils.showToast(NoticeActivity.this, getString(R.string.network_error_retry));
                finish();
            }
        });
    }
}
