/*
 * Shows another user's profile in two swipeable tabs: the profile page and a values page, both
 * built from the "profile" bundle in the launching intent. onCreate looks up the views, builds one
 * fragment per tab title, and lets TabLayoutMediator create tabs with a custom view. A selection
 * listener then recolors titles as tabs change. showReportBell, hideTabs and showTabs are public
 * so other code can add a report icon to the toolbar or toggle the tab area.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.FragmentListAdapter;
import app.chat.CardDetailProfileFragment;
import app.chat.DetailValueFragment2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.alsarel.tulip.R;

import java.util.ArrayList;
import java.util.List;

public class CardDetailActivity extends TulipActivity {
    /**
     * Holds the tab strip and pager. hideTabs and showTabs change only its visibility.
     */
    private LinearLayout tabsWrapper;

    // ステータスがStoppedの時
    private LinearLayout stoppedWrapper;
    private Button stoppedRecoveryButton;
    private Button stoppedDeleteButton;
    private Button stoppedRejectButton;
    private Button stoppedBackButton;

    // ステータスがCanceledの時
    private LinearLayout canceledWrapper;
    private Button canceledConfirmButton;
    private Button canceledBackButton;

    // ステータスがClosedの時
    private LinearLayout closedWrapper;
    private Button closedConfirmButton;
    private Button closedBackButton;

    // タブ
    private TabLayout tabs;
    private ViewPager2 pager;

    /**
     * TabLayoutMediator calls this once per page when it builds tabs. position indexes tabTitles,
     * so the list needs as many entries as the adapter has fragments.
     */
    private void configureTab(List<String> tabTitles, TabLayout.Tab tab, int position) {
        tab.setCustomView(R.layout.layout_tab_item_search);

        TextView tabTitle = tab.getCustomView().findViewById(R.id.search_tab_title);
        tabTitle.setText(tabTitles.get(position));
        // とりあえず最初だけは色を変える
        if (position == 0) {
            // The selection listener is added after attach, so the tab selected at start must be
            // colored here.
            tabTitle.setTextColor(getColor(R.color.search_tab_text_selected));
        }
    }

    // 報告
    private void onReportClick(View view) {
        // The target is the user id read from the intent's "profile" bundle, the same one the
        // values tab was built with.
        int targetId = getIntent().getBundleExtra("profile").getInt("user");
        // 通報カテゴリ0で飛ばす
        Intent intent = new Intent(this, ProfileReportActivity.class);
        intent.putExtra("target_id", targetId);
        intent.putExtra("report_category", 0);
        startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    public void showReportBell(String title) {
        // menuButton comes from the superclass toolbar setup. Each call sets its click listener to
        // the report action.
        setToolbarWithMenuIcon(title, true, R.drawable.report_bell);
        menuButton.setOnClickListener(view -> onReportClick(view));
    }

    public void hideTabs() {
        tabsWrapper.setVisibility(View.GONE);
    }

    public void showTabs() {
        tabsWrapper.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);

        tabsWrapper = (LinearLayout) findViewById(R.id.tabs_pager_wrapper);

        stoppedWrapper = (LinearLayout) findViewById(R.id.stopped_wrapper);
        stoppedRecoveryButton = (Button) findViewById(R.id.stopped_recovery_button);
        stoppedDeleteButton = (Button) findViewById(R.id.stopped_delete_button);
        stoppedRejectButton = (Button) findViewById(R.id.stopped_reject_button);
        stoppedBackButton = (Button) findViewById(R.id.stopped_back_button);

        canceledWrapper = (LinearLayout) findViewById(R.id.canceled_wrapper);
        canceledConfirmButton = (Button) findViewById(R.id.canceled_confirm_button);
        canceledBackButton = (Button) findViewById(R.id.canceled_back_button);

        closedWrapper = (LinearLayout) findViewById(R.id.closed_wrapper);
        closedConfirmButton = (Button) findViewById(R.id.closed_confirm_button);
        closedBackButton = (Button) findViewById(R.id.closed_back_button);

        tabs = (TabLayout) findViewById(R.id.tabs);
        pager = (ViewPager2) findViewById(R.id.pager);
        // Titles and fragments are added in the same order, so position 0 is the profile page and
        // 1 the values page.
        List<String> tabTitleList = new ArrayList<String>();
        tabTitleList.add(getString(R.string.detail_profile_title));
        tabTitleList.add(getString(R.string.detail_value_title));

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(CardDetailProfileFragment.newInstance(
                getIntent().getBundleExtra("profile")));
        // The values page receives the user id as a string, while the profile page receives the
        // whole bundle.
        fragmentList.add(DetailValueFragment2.newInstance(String.valueOf(
                getIntent().getBundleExtra("profile").getInt("user"))));
        pager.setAdapter(new FragmentListAdapter(this, fragmentList));
        // A limit equal to the page count (2) keeps both fragments alive while switching tabs.
        pager.setOffscreenPageLimit(fragmentList.size());
        // attach must follow setAdapter, because the mediator builds its tabs from the adapter's
        // pages.
        new TabLayoutMediator(tabs, pager, (tab, position) -> configureTab(tabTitleList, tab, position)).attach();

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            // Unselecting restores the normal title color, and selecting applies the highlight.
            // Reselection changes nothing.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tabTitle = tab.getCustomView().findViewById(R.id.search_tab_title);
                tabTitle.setTextColor(getColor(R.color.search_tab_text));
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView tabTitle = tab.getCustomView().findViewById(R.id.search_tab_title);
                tabTitle.setTextColor(getColor(R.color.search_tab_text_selected));
            }
        });

        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }
}
