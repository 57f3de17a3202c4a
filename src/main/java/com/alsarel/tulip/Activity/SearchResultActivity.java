/*
 * Shows two search results as a two-page swipe view with circle tab markers, and sends analytics
 * once both pages have reported their match counts. onCreate sets the layout and calls
 * loadContent, which reads both result bundles and the flags from the launching intent, closes the
 * activity if either bundle is absent, and otherwise calls initViews to build the pager. Each
 * TargetCardFragment reports back through onCountReceived, which stores the counts in
 * resultCounts. Tracking is sent once at least two counts have arrived.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.UserFilterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import app.adapter.FragmentListAdapter;
import app.chat.TargetCardFragment;
import app.util.AppPreferences;
import app.util.TulipUtils;

public class SearchResultActivity extends TulipActivity
        implements TargetCardFragment.FilterCountListener {
    /**
     * Result bundles for the two pages; loadContent reads them from the intent only while either
     * is still null.
     */
    Bundle firstResultBundle;
    Bundle secondResultBundle;

    /**
     * Counts in the order the callbacks arrive, created lazily on the first call; index 0 is
     * whichever page reported first.
     */
    ArrayList<Integer> resultCounts;

    boolean isFree = false;
    boolean isRetried = false;

    boolean isFirstTime = false;

    private void onCancelClick(View view){
        onBackPressed();
    }

    /**
     * TabLayoutMediator calls this once per tab; position 0 starts black because the pager opens
     * on the first page, and the selection listener below handles later changes.
     */
    private void styleTab(TabLayout.Tab tab, int position){
        tab.setCustomView(R.layout.layout_tab_item_circle);

        View circleView = tab.getCustomView().findViewById(R.id.item_circle);
        if(position == 0)
            circleView.setBackground(getDrawable(R.drawable.drawable_black_circle));
        else
            circleView.setBackground(getDrawable(R.drawable.drawable_gray_circle));
    }

    @Override
    protected void initViews(){
        super.initViews();

        TextView cancelButton = findViewById(R.id.search_cancel_button);
        cancelButton.setOnClickListener(this::onCancelClick);

        TabLayout tabs = findViewById(R.id.search_result_tabs);
        ViewPager2 viewPager = findViewById(R.id.search_result_pager);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(TargetCardFragment.newInstance(firstResultBundle, true));
        fragments.add(TargetCardFragment.newInstance(secondResultBundle, true));
        viewPager.setAdapter(new FragmentListAdapter(this, fragments));
        // With the limit equal to the page count, the second page is built without the user
        // swiping to it.
        viewPager.setOffscreenPageLimit(fragments.size());

        new TabLayoutMediator(tabs, viewPager, this::styleTab).attach();

        // styleTab only sets the starting look, so this listener swaps the black and gray circles
        // whenever the selection changes.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.item_circle).setBackground(getDrawable(R.drawable.drawable_gray_circle));
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.item_circle).setBackground(getDrawable(R.drawable.drawable_black_circle));
            }
        });
    }

    @Override
    public void onCountReceived(int count) {
        if(resultCounts == null)
            resultCounts = new ArrayList<>();

        resultCounts.add(count);

        // Track only once both result pages have reported their counts
        if(resultCounts.size() < 2)
            return;

        // Both values are read only after the size check above guarantees two entries.
        int firstCount = resultCounts.get(0);
        int secondCount = resultCounts.get(1);

        // The payload holds the question ids from the stored filter answers, both counts and their
        // mean, where 2.0 keeps fractions, so counts 3 and 4 give 3.5 rather than 3. Price is 0
        // when free and 3 otherwise.
        TulipAmpli.track("search: search performed", new HashMap<String, Object>(){
            {
                put("questions", new JSONArray(){
                    {
                        for(UserFilterValue filterAnswer : AppPreferences.getFilterAnswers()){
                            put(filterAnswer.answer.question.id);
                        }
                    }
                });
                put("num of same values", new JSONArray(){
                    {
                        put(firstCount);
                        put(secondCount);
                    }
                });
                put("average of same values", (firstCount + secondCount) / 2.0);
                put("user verified status", AppPreferences.getUserVerified());
                put("is free", isFree);
                put("is retried", isRetried);
                put("is successful", true);
                put("price", isFree ? 0 : 3);
            }
        });

        // The event name follows free versus paid and primary list versus not, giving four names;
        // its value is the first count only.
        if(isFree){
            if(TulipUtils.isInPrimaryList())
                logEventWithValue("Search", "search_free_success_bench", firstCount);
            else
                logEventWithValue("Search", "search_free_success_normal", firstCount);
        }else{
            if(TulipUtils.isInPrimaryList())
                logEventWithValue("Search", "search_pay_success_bench", firstCount);
            else
                logEventWithValue("Search", "search_pay_success_normal", firstCount);
        }
    }

    @Override
    public void onBackPressed() {
        // Tracked before calling super, which closes the activity.
        TulipAmpli.track("search: card view canceled");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result_pager);

        loadContent();
    }

    @Override
    protected void loadContent() {
        super.loadContent();

        if(firstResultBundle == null || secondResultBundle == null) {
            firstResultBundle = getIntent().getBundleExtra("result1");
            secondResultBundle = getIntent().getBundleExtra("result2");
        }

        // Returning here skips initViews, so no pager is built for a missing result.
        if(firstResultBundle == null || secondResultBundle == null) {
            finish();
            return;
        }

        // Each flag falls back to false when the intent lacks that extra.
        isFree = getIntent().getBooleanExtra("isFree", false);
        isRetried = getIntent().getBooleanExtra("isRetried", false);
        isFirstTime = getIntent().getBooleanExtra("isFirstTime", false);

        initViews();
    }
}
