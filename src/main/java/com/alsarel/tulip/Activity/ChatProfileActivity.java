/*
 * Shows a user's details in two swipeable tabs, a profile page and a values page, both built for
 * the user id in the "user" extra, with the profile page also given "room_id". A toolbar report
 * button, wired through setReportToolbar(), opens ProfileReportActivity. When the
 * "show_profile_report_detail" extra is true, the report is started for a result, and a successful
 * report closes this screen with RESULT_OK.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.alsarel.tulip.R;

import java.util.ArrayList;
import java.util.List;

import app.adapter.FragmentListAdapter;

import app.chat.ChatProfileFragment;
import app.chat.DetailValueFragment2;

public class ChatProfileActivity extends TulipActivity {

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * Inflates the custom tab view and sets its title; position 0 starts in the selected colour
     * because it is the page the pager opens on, and later colour changes come from the listener
     * in onCreate().
     */
    private void setTabTitle(List titles, TabLayout.Tab tab, int position) {
        tab.setCustomView(R.layout.layout_tab_item_search);
        TextView text = tab.getCustomView().findViewById(R.id.search_tab_title);
        text.setText((CharSequence) titles.get(position));
        if (position == 0) {
            text.setTextColor(getColor(R.color.search_tab_text_selected));
        }
    }

    /**
     * The "user" extra must be a decimal integer string, or Integer.parseInt throws. Without
     * details, the report screen opens without waiting for a result; with details, request 3377
     * lets a successful report close this screen too.
     */
    private void onReportClick(Boolean showDetail, View view) {
        int targetId = Integer.parseInt(getIntent().getStringExtra("user"));
        Intent intent = new Intent(ChatProfileActivity.this, ProfileReportActivity.class);
        intent.putExtra("target_id", targetId);
        intent.putExtra("report_category", 1);
        intent.putExtra("show_profile_report_detail", showDetail);
        if (!showDetail) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, 3377);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    /**
     * Reads show_profile_report_detail when called, defaulting to false, and binds that value into
     * the report button's handler.
     */
    public void setReportToolbar(String subTitle) {
        setToolbarWithMenuIcon(subTitle, true, R.drawable.report_bell);
        Boolean showDetail = getIntent().getBooleanExtra("show_profile_report_detail", false);
        menuButton.setOnClickListener((view) -> onReportClick(showDetail, view));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 3377) {
            setResult(RESULT_OK);
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_profile);

        // 为tabLayout添加相关配置操作逻辑代码
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.pager);

        // titles
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.detail_profile_title));
        titles.add(getString(R.string.detail_value_title));

        // fragments
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(ChatProfileFragment.newInstance(getIntent().getStringExtra("user"), getIntent().getStringExtra("room_id")));
        fragmentList.add(DetailValueFragment2.newInstance(getIntent().getStringExtra("user")));

        FragmentListAdapter fragmentListAdapter = new FragmentListAdapter(ChatProfileActivity.this, fragmentList);
        viewPager.setAdapter(fragmentListAdapter);
        // A limit equal to the page count, here 2, keeps both fragments alive while swiping.
        viewPager.setOffscreenPageLimit(fragmentList.size());

        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabTitle(titles, tab, position));
        mediator.attach();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView text = tab.getCustomView().findViewById(R.id.search_tab_title);
                text.setTextColor(getColor(R.color.search_tab_text));
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView text = tab.getCustomView().findViewById(R.id.search_tab_title);
                text.setTextColor(getColor(R.color.search_tab_text_selected));
            }
        });

        loadContent();
    }

    @Override
    protected void loadContent() {
        // Only the presence of "user" is checked, and only after onCreate() has already built the
        // pager and fragments from it.
        if (getIntent().hasExtra("user")) {
            initViews();
        } else {
            finish();
        }
    }
}
